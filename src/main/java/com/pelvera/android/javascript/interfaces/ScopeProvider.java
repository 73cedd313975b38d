/*
 * Supplies a Rhino Scriptable scope to whoever asks for one.
 */
package com.pelvera.android.javascript.interfaces;

import org.mozilla.javascript.Scriptable;

public interface ScopeProvider {
    Scriptable getScope();
}
