package com.pelvera.android.javascript;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.ClassShutter;

/**
 * Scripts may only touch Java classes that carry the ScriptAllowed annotation.
 */
public class JavascriptAllowedClassShutter implements ClassShutter {
    @Override
    public boolean visibleToScripts(java.lang.Class<?> clazz) {
        return clazz.getAnnotation(ScriptAllowed.class) != null;
    }

    @Override
    public boolean isPackageVisibleToScripts(java.lang.String fullClassName) {
        // Every package name passes here; the annotation check above is the only gate.
        return true;
    }
};
