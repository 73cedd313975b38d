/*
 * Static helpers for script runtime objects: invokeJsMethod calls a reflected method and rethrows
 * any failure as a Rhino WrappedException for the JavaScript engine, and getBluetoothPreferences
 * opens the private "BluetoothSerialPort" shared preferences.
 */
package com.pelvera.android.script;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.WrapReflection;

import java.lang.reflect.Method;

import org.mozilla.javascript.WrappedException;

public class RuntimeObjectTools {
    public static <T> T invokeJsMethod(Object runtimeObject, Method method, Object[] args) {
        try {
            // An empty argument array is replaced by null before the call; a null array stays
            // null.
            if (args != null && args.length <= 0) {
                args = null;
            }

            // The cast to T is unchecked, so a wrong result type shows up as a ClassCastException
            // only where the caller assigns the result.
            Object result = WrapReflection.UnsafeInvoke(runtimeObject, method, args);

            //noinspection unchecked
            return (T) result;
        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions reach the script as a
            // WrappedException.
            throw new WrappedException(e);
        }
    }

    public static SharedPreferences getBluetoothPreferences(@NonNull Context context) {
        // Going through the application context makes every caller open the same preferences file.
        Context appContext = context.getApplicationContext();

        return appContext.getSharedPreferences("BluetoothSerialPort", Context.MODE_PRIVATE);
    }
}
