/*
 * Adds nothing to ScanActivity; launched for non-portrait orientations.
 */
package com.pelvera.android.barcodeplugin;

public class ScanActivityLandscape extends ScanActivity {
}
