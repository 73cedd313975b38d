package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Runs a script the way XoneApplication.RunScript runs JavaScript, with the app's globals
 * (createObject and the reserved objects) but without the ui object, which Rhino's class shutter
 * refuses (XoneUserInterface carries no @ScriptAllowed).
 */
final class JsRunner {

    private JsRunner() {
    }

    /**
     * Each call passes new empty maps for the variables and include files, so runs share no map
     * instances. The returned value is the script's last expression.
     */
    static Object run(String sScript) throws Exception {
        return XOneJavascript.run(xoneApp.get(), "test", sScript, new HashMap<String, Object>(), new Hashtable<String, JavascriptIncludeFile>());
    }
}
