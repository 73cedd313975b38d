/*
 * Exposes one Android Intent that an implementer designates as its target.
 */
package com.pelvera.interfaces;

import android.content.Intent;

public interface IAndroidIntent {
    public Intent getTargetIntent();
}
