/*
 * A script-callable createObject. Each call converts the first argument to a string and asks the
 * app's object factory to create the object it names.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

public class NativeCreateObjectFunction extends BaseFunction {
    private final transient IXoneAndroidApp app;

    public NativeCreateObjectFunction(IXoneAndroidApp app) {
        this.app = app;
        // Rejects a null app at construction rather than on the first call.
        if(this.app == null) {
            throw new NullPointerException("NativeCreateObjectFunction(): app == null");
        }
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Needs at least one argument, and appData() must be an IScriptRuntime for the cast to
        // succeed.
        return ((IScriptRuntime)app.appData()).getObjectFactory().CreateObject(StringUtils.SafeToString(args[0]));
    }
}
