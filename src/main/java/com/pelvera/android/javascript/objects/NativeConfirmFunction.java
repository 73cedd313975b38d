/*
 * Exposes a script-callable confirm. It converts the first argument to a string, hands the whole
 * argument array to the user-interface object's confirm method through reflection, and returns
 * that method's result to the script.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;

public class NativeConfirmFunction extends BaseFunction {
    private IXoneAndroidApp app;
    private Method methodConfirm;

    public NativeConfirmFunction(IXoneAndroidApp app) {
        this.app = app;
        if(this.app == null) {
            throw new NullPointerException("NativeConfirmFunction(): app == null");
        }
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        args[0] = Context.jsToJava(args[0], String.class);
        IRuntimeObject uiInterface = this.app.appData().getUserInterface();

        try {
            if(methodConfirm == null) {
                // Resolved once and cached, which assumes the user-interface object's class does
                // not change between calls.
                methodConfirm = uiInterface.getClass().getMethod("confirm", new Class[]{Object[].class});
            }

            // The args array is wrapped so that reflection passes it as the one Object[] parameter
            // rather than spreading it. Any arguments after the first travel unchanged.
            return methodConfirm.invoke(uiInterface, new Object[]{args});
        } catch (NoSuchMethodException ne) {
            // Every reflection failure surfaces as a RuntimeException wrapping the original
            // exception.
            throw new RuntimeException(ne);
        } catch (InvocationTargetException ite) {
            throw new RuntimeException(ite);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }


}
