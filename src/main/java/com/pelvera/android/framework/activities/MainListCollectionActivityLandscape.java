package com.pelvera.android.framework.activities;

/**
 * Same as MainListCollectionActivity, chosen by getTargetMainListCollection for "landscape".
 */
public class MainListCollectionActivityLandscape extends MainListCollectionActivity {
}
