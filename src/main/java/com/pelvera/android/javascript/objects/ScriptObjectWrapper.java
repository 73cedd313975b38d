/*
 * Immutable holder that passes a single value of any type to scripts, which read it back through
 * getObject.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public class ScriptObjectWrapper<T> {
    private final T value;

    public ScriptObjectWrapper(T value) {
        this.value = value;
    }

    public T getObject() {
        return value;
    }
}
