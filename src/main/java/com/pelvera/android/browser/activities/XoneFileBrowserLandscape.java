/*
 * Reuses the whole file browser unchanged under its own activity class.
 */
package com.pelvera.android.browser.activities;

public class XoneFileBrowserLandscape extends XoneFileBrowser {
}
