/*
 * Adds nothing to ScanActivity; launched when the activity is in portrait.
 */
package com.pelvera.android.barcodeplugin;

public class ScanActivityPortrait extends ScanActivity {

}
