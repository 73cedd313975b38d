/*
 * Exposes a script-callable alert that forwards its first argument, converted to a string, to the
 * app's user-interface object by calling that object's msgBox method through reflection.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;

public class NativeAlertFunction extends BaseFunction {
    private IXoneAndroidApp app;
    /**
     * Looked up on the first call and reused afterwards, which assumes the user-interface object
     * keeps the same class.
     */
    private Method mMsgBox;

    public NativeAlertFunction(IXoneAndroidApp app) {
        this.app = app;
        if(this.app == null) {
            throw new NullPointerException("NativeAlertFunction(): app == null");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // A call with no arguments throws ArrayIndexOutOfBoundsException. The converted string
        // overwrites the caller's array entry.
        args[0] = Context.jsToJava(args[0], String.class);
        IRuntimeObject uiInterface = app.appData().getUserInterface();

        try {
            if (mMsgBox == null) {
                mMsgBox = uiInterface.getClass().getMethod("msgBox", new Class[]{Object[].class});
            }

            // msgBox receives one Object[] holding the message, an empty string and zero. It is
            // wrapped again so that reflection passes it as a single argument.
            return mMsgBox.invoke(uiInterface, new Object[]{new Object[]{args[0], "", 0}});
        } catch (NoSuchMethodException ne) {
            throw new RuntimeException(ne);
        } catch (InvocationTargetException ite) {
            // Restores the thread's interrupt flag when the dialog was interrupted, so callers can
            // still detect the interruption beneath the wrapped exception.
            if(ite.getCause() instanceof  InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new RuntimeException(ite);
        } catch (IllegalAccessException iae) {
            throw new RuntimeException(iae);
        }
    }
}
