package com.pelvera.android.framework.activities;

/**
 * Same as MainListCollectionActivity, chosen by getTargetMainListCollection for "portrait".
 */
public class MainListCollectionActivityPortrait extends MainListCollectionActivity {
}
