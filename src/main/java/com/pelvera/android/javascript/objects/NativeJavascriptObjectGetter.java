/*
 * A script function that builds a new instance of a given class on every call. It uses that
 * class's constructor taking an IXoneAndroidApp and passes the stored app. The constructor is
 * resolved once and then cached, and script arguments are ignored.
 */
package com.pelvera.android.javascript.objects;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Constructor;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NativeJavascriptObjectGetter extends BaseFunction {
    /**
     * Null until the first call. Being transient, it is looked up again after deserialization.
     */
    private transient Constructor<?> constructor;
    private final Class<?> cls;
    private final transient IXoneAndroidApp app;

    public NativeJavascriptObjectGetter(@NonNull IXoneAndroidApp app, @NonNull Class<?> cls) {
        this.app = app;
        this.cls = cls;
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        if(constructor == null) {
            constructor = WrapReflection.SafeGetConstructor(cls, IXoneAndroidApp.class);

            // When the lookup returns null, the call fails with a NullPointerException naming the
            // class.
            if(constructor == null) {
                throw new NullPointerException("Cannot get constructor for class "+ cls.getName());
            }
        }

        Object ret = WrapReflection.SafeNewInstance(constructor, app);
        // A null result from instantiation is reported the same way, naming the constructor.
        if(ret == null) {
            throw new NullPointerException("Cannot instantiate object of type "+ constructor.getName());
        }

        return ret;
    }
}
