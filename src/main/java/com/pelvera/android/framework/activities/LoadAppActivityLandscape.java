/*
 * Orientation-specific launch target that getTargetLoadApp selects for "landscape".
 */
package com.pelvera.android.framework.activities;

public class LoadAppActivityLandscape extends LoadAppActivity {
}
