/*
 * Rhino class shutter that lets scripts see only classes carrying the ScriptAllowed annotation.
 */
package com.pelvera.android.javascript;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.ClassShutter;

public class JavascriptAllowedClassShutter implements ClassShutter {
    @Override
    public boolean visibleToScripts(java.lang.String fullClassName) {
        try {
            // The class is looked up without being initialized, and a name that cannot be found is
            // hidden rather than raising an error.
            return Class.forName(fullClassName, false, JavascriptAllowedClassShutter.class.getClassLoader()).getAnnotation(ScriptAllowed.class) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isPackageVisibleToScripts(java.lang.String fullClassName) {
        return true;
    }
};
