/*
 * Maps a Rhino debuggable script to its source text as a string.
 */
package com.pelvera.android.javascript.interfaces;

import org.mozilla.javascript.debug.DebuggableScript;

public interface SourceProvider {
    String getSource(DebuggableScript debuggableScript);
}
