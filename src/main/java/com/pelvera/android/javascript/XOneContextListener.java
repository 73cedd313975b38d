/*
 * Configures each Rhino Context as it is created: installs the allowed-class shutter, selects ES6,
 * makes Java primitives reach scripts unwrapped, then picks the optimization level.
 */
package com.pelvera.android.javascript;

import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptRuntime;

public class XOneContextListener implements ContextFactory.Listener {

    @NonNull
    private IXoneAndroidApp app;

    public XOneContextListener(@NonNull IXoneAndroidApp app) {
        this.app = app;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void contextCreated(@NonNull Context cx) {
        // Rhino 1.7.15 keeps its own default message provider (ScriptRuntime.messageProvider is final).

        final Context.ClassShutterSetter classShutterSetter = cx.getClassShutterSetter();
        // Sets a shutter only when the Context allows it and has none yet, because an installed
        // shutter cannot be replaced.
        if (classShutterSetter != null && classShutterSetter.getClassShutter() == null)
            classShutterSetter.setClassShutter(new JavascriptAllowedClassShutter());
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Java strings, numbers and booleans returned to scripts become JavaScript primitives.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);

        // Compiled mode is used only with no debugger and on Lollipop or later; otherwise -1
        // selects the interpreter.
        if (XOneJavascript.getDebugImpl() == null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            int optimizationLevel = 9; //Default to level 9
            IXoneApp xoneApp = app.appData();
            if (xoneApp != null)
                optimizationLevel = xoneApp.getScriptOptimizationLevel();
            //Cap optimization level at 9
            optimizationLevel = optimizationLevel > 9 ? 9 : optimizationLevel;
            // Only the upper bound is capped, so an app level of 12 becomes 9 while -1 passes
            // through unchanged.
            cx.setOptimizationLevel(optimizationLevel);
        } else {
            cx.setOptimizationLevel(-1);
        }

    }

    @Override
    @SuppressWarnings("deprecation")
    public void contextReleased(@NonNull Context cx) {
    }

}
