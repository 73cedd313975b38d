/*
 * Orientation-specific launch target that getTargetLoadApp selects for "portrait".
 */
package com.pelvera.android.framework.activities;

public class LoadAppActivityPortrait extends LoadAppActivity {
}
