package com.pelvera.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

/**
 * Handles taps on push-server notifications. It forwards the original push extras to the company's
 * onpushnotificationclick node.
 */
public class PushNotificationClickReceiver extends BroadcastReceiver {
    public final static String PUSH_SERVER_INTENT = "push_server_intent";

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent == null)
            return;

        final Intent pushServerIntent = intent.getParcelableExtra (PUSH_SERVER_INTENT);
        if (pushServerIntent == null)
            return;

        final Bundle extras = pushServerIntent.getExtras ();
        if (extras == null)
            return;

        // This is a copy, so removing the transport keys leaves the forwarded intent's own extras
        // as they were. Only payload fields reach the script.
        final Bundle notificationData = new Bundle (extras);
        notificationData.remove ("from");
        notificationData.remove ("android.support.content.wakelockid");
        notificationData.remove ("collapse_key");
        notificationData.remove ("source");

        final IXoneApp app = runAppIfDead (context, notificationData);
        // A null app means the app was just launched. The payload then travels in the launch
        // intent instead of being run here.
        if (app == null)
            return;

        try {
            app.getCurrentCompany ().ExecuteNode (
                    "onpushnotificationclick",
                    new Object[] {
                            new ScriptBundleWrapper (notificationData)
                    }
            );
        }
        catch (Exception e) {
            e.printStackTrace ();
        }
    }

    /**
     * Runs the application, if not already running, to be able to execute code on the company
     * when the user presses a push notification that should launch the application
     * @param context application context from the broadcast receiver
     * @param intentBundle The bundle received from the push notification, to be able to
     *        fill the event argument on {@code onPushNotificationClick} with its values
     * @return the {@link IXoneApp} instance or null if we launch the app for the first time (because it´s not running)
     */

    @Nullable
    public static IXoneApp runAppIfDead (@NonNull final Context context, @NonNull final Bundle intentBundle) {
        IXoneAndroidApp androidApp = (IXoneAndroidApp) context.getApplicationContext ();
        IXoneApp app = androidApp.appData ();

        if (app != null)
            return app;

        Intent appIntent = context.getPackageManager ().getLaunchIntentForPackage (context.getPackageName ());
        if (appIntent == null) {
            Utils.DebugLog ("XoneAndroidFramework", "PushNotificationClickReceiver.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }

        // A receiver context has no task, so starting an activity from it needs NEW_TASK. From
        // Honeycomb on, CLEAR_TASK also drops any stale task.
        appIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            appIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // These extras are read by the launched activity when it recovers.
        appIntent.putExtra ("executeOnRecovery",true);
        appIntent.putExtra ("executeOnMessage",false);
        appIntent.putExtra ("intentBundle", intentBundle);

        context.startActivity (appIntent);

        return null; // We just launched the app, it´s not running.
    }
}
