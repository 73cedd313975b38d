/*
 * Console-style logging object for scripts. log, debug, error and info all send the message to the
 * same JavaScript debug log, with no level distinction.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.utils.LoggerManager;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

@ScriptAllowed
public class NativeConsole {
    /**
     * The app argument is unused. Every method is static and keeps no state.
     */
    public NativeConsole(IXoneAndroidApp appData) {}

    @ScriptAllowed
    public static void log(String msg) {
        LoggerManager.DebugLogJs(msg);
    }

    @ScriptAllowed
    public static void debug(String msg) {
        LoggerManager.DebugLogJs(msg);
    }

    @ScriptAllowed
    public static void error(String msg) {
        LoggerManager.DebugLogJs(msg);
    }

    @ScriptAllowed
    public static void info(String msg) {
        LoggerManager.DebugLogJs(msg);
    }
}
