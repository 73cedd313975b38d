/*
 * A script function bound to one reserved-object name. It fetches the object from the app's object
 * factory on the first call and returns the same cached instance after that.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

public class ReservedObjectGetter extends BaseFunction {
    /**
     * Being transient, it is dropped on serialization and fetched again on the next call.
     */
    private transient Object object;
    private final transient IXoneAndroidApp app;
    private final String sReservedObjectName;

    public ReservedObjectGetter(IXoneAndroidApp app, String sReservedObjectName) {
        this.app = app;
        this.sReservedObjectName = sReservedObjectName;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // A null result is not cached, so the factory is asked again on each call until it returns
        // an object.
        if(object == null) {
            object = ((IScriptRuntime)app.appData()).getObjectFactory().GetReservedObject(StringUtils.SafeToString(sReservedObjectName));
        }

        return object;
    }
}
