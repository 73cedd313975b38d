/*
 * Exposes a script-callable prompt that converts its first two arguments to strings. It passes the
 * full argument array to the user-interface object's prompt method through reflection and returns
 * whatever that method yields.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;

public class NativePromptFunction extends BaseFunction {
    private IXoneAndroidApp mApp;
    private Method mPrompt;

    public NativePromptFunction(IXoneAndroidApp app) {
        this.mApp = app;
        if(this.mApp == null) {
            throw new NullPointerException("NativePromptFunction(): mApp == null");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calls with fewer than two arguments throw ArrayIndexOutOfBoundsException. The
        // conversions overwrite the caller's array in place.
        args[0] = Context.jsToJava(args[0], String.class);
        args[1] = Context.jsToJava(args[1], String.class);

        IRuntimeObject uiInterface = this.mApp.appData().getUserInterface();
        try {
            if (mPrompt == null) {
                // Looked up once and cached, which assumes the user-interface object's class stays
                // the same.
                mPrompt = uiInterface.getClass().getMethod("prompt", new Class[]{Object[].class});
            }

            // Wrapped in an outer array so that reflection treats args as the single Object[]
            // parameter.
            return mPrompt.invoke(uiInterface, new Object[]{args});
        } catch (NoSuchMethodException ne) {
            throw new RuntimeException(ne);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }
}
