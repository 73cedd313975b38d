/*
 * Runs a broadcast's extras through script code on its own thread. It calls the given script
 * function, or, when none was given, the onmessage node of the first record in the Empresas
 * collection. Exceptions from either path go to the last edit view's handleError, or are printed
 * when there is no such view.
 */
package com.pelvera.android.script.threads;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;

@SuppressWarnings("unused")
public class ScriptBroadcastReceiverThread extends Thread {
    private static final String TAG = "ScriptBroadcastReceiverThread";

    private final ScriptBundleWrapper extrasWrapper;
    private final Function jsOnReceive;
    private final IXoneAndroidApp app;


    public ScriptBroadcastReceiverThread(Context context, Function jsOnReceive, @NonNull ScriptBundleWrapper extrasWrapper) {
        super("ScriptBroadcastReceiverThread");
        this.app = (IXoneAndroidApp) context.getApplicationContext();
        this.jsOnReceive = jsOnReceive;
        this.extrasWrapper = extrasWrapper;
    }

    @Override
    public void run() {
        try {
            if (this.jsOnReceive != null) {
                // The extras wrapper is the only argument the script function receives.
                XOneJavascript.run(jsOnReceive, extrasWrapper);
            } else {
                IXoneCollection collection = app.appData().GetCollection("Empresas");
                // The whole collection is loaded before index 0 is taken, so the node runs on the
                // first record as loaded.
                collection.LoadAll();
                IXoneObject company = collection.get(0);
                company.ExecuteNode("onmessage", new Object[]{extrasWrapper});
            }
        } catch (Exception exception) {
            // The last edit view is cast to IXoneActivity. When it is null, the stack trace is
            // printed instead.
            IXoneActivity xoneActivity = (IXoneActivity) this.app.getLastEditView();
            if (xoneActivity != null) {
                xoneActivity.handleError(exception);
            } else {
                exception.printStackTrace();
            }
        }
    }
}
