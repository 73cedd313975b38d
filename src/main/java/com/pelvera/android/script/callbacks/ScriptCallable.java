/*
 * Wraps a JavaScript function and its arguments as a Callable. While the call runs, the global
 * "self" property of the function's parent scope points at a given object, and it is put back
 * afterwards. Any exception is passed to the app's last edit view, or printed when there is none,
 * and call then returns null.
 */
package com.pelvera.android.script.callbacks;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptCallable implements Callable<Object> {
    private final Function jsCallback;
    private final Object[] params;
    private final IXoneObject selfObject;
    private final IXoneAndroidApp app;

    public ScriptCallable(final IXoneAndroidApp app, final IXoneObject selfObject, final Function jsCallback, final Object[] params) {
        this.app = app;
        this.selfObject = selfObject;
        this.jsCallback = jsCallback;
        this.params = params;
    }

    @Override
    public Object call() {
        try {
            // With no parent scope there is nowhere to bind self, so the function runs unchanged.
            final Scriptable globalScope = jsCallback.getParentScope();
            if(globalScope == null) {
                return XOneJavascript.run(jsCallback, params);
            }
            else {
                final String sSelfKey = "self";
                // The previous self is saved and restored in finally, so later scripts see their
                // own self again even when this one throws.
                final Object oldSelf = ScriptableObject.getProperty(globalScope, sSelfKey);
                ScriptableObject.putProperty(globalScope, sSelfKey, selfObject);
                try {
                    return XOneJavascript.run(jsCallback, params);
                }
                finally {
                    ScriptableObject.putProperty(globalScope, sSelfKey, oldSelf);
                }
            }
        }
        catch(final Exception e) {
            handleError(e);
            return null;
        }
    }

    private void handleError(@NonNull final Exception e) {
        // Guards against a null exception despite the annotation, so a null never reaches the
        // activity.
        if(e == null) {
            return;
        }

        final IXoneActivity activity;
        activity = (IXoneActivity) app.getLastEditView();
        if(activity != null) {
            activity.handleError(e);
        }
        else {
            e.printStackTrace();
        }
    }
}
