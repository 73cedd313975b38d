/*
 * A Rhino function bound to one fixed object name. Each call asks the app's object factory to
 * create an object of that name and ignores all script arguments.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

public class CreateObjectGetter extends BaseFunction {
    private final transient IXoneAndroidApp app;
    private final String sCreateObjectName;

    public CreateObjectGetter(IXoneAndroidApp app, String sCreateObjectName) {
        this.app = app;
        this.sCreateObjectName = sCreateObjectName;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Nothing is cached, unlike ReservedObjectGetter, so each call goes back to the factory.
        // appData() must implement IScriptRuntime or the cast fails.
        return ((IScriptRuntime)app.appData()).getObjectFactory().CreateObject(StringUtils.SafeToString(sCreateObjectName));
    }
}
