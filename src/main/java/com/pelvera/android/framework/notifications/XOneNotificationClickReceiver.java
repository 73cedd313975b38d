/*
 * Handles the broadcasts fired by notification body and button taps: it looks up the handlers the
 * manager stored in its posted-notifications map and runs them on a NotificationExecuteNodeThread.
 * When the notification ID is not in the map, for instance because the map was emptied after the
 * application data was lost, it packs the IDs, reply text and parameters into a bundle and
 * relaunches the app if its main entry is gone. Direct-reply text is read from the RemoteInput
 * results using the button ID as key, and reading it also dismisses the notification.
 */
package com.pelvera.android.framework.notifications;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.android.framework.threads.NotificationExecuteNodeThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneApp;

import java.io.Serializable;
import java.util.HashMap;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

public class XOneNotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        int nNotificationId = IntentUtils.SafeGetInteger(intent, XOneNotificationManager.NOTIFICATION_ID_EXTRA, -1);
        int nNotificationButtonId = IntentUtils.SafeGetInteger(intent, XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA, -1);
        Serializable parameters = IntentUtils.SafeGetSerializable(intent, XOneNotificationManager.NOTIFICATION_PARAMETERS_EXTRA, null);

        XOneNotificationManager notificationManager = XOneNotificationManager.getInstance();

        // A missing notification ID extra yields the -1 default, and nothing is done.
        if (nNotificationId == -1) return;

        final HashMap<Integer, XOneNotification> mapNotifications = notificationManager.getPostedNotifications();

        // With no application data the stored runnables are treated as stale, so the map is
        // emptied and every tap falls through to the relaunch path below.
        if (xoneApp.getAppData() == null) {
            mapNotifications.clear();
        }

        XOneNotification notification = mapNotifications.get(nNotificationId);
        if (notification == null) {
            //Notification not known in memory: relaunch the application passing the click data
            Bundle bundle = new Bundle();
            BundleUtils.SafePutInteger(bundle, XOneNotificationManager.NOTIFICATION_ID_EXTRA, nNotificationId);
            BundleUtils.SafePutInteger(bundle, XOneNotificationManager.NOTIFICATION_BUTTON_ID_EXTRA, nNotificationButtonId);
            BundleUtils.SafePutString(bundle, XOneNotificationManager.NOTIFICATION_BUTTON_REPLY_EXTRA, getReplyMessage(intent, nNotificationId, nNotificationButtonId));
            BundleUtils.SafePutSerializable(bundle, XOneNotificationManager.NOTIFICATION_PARAMETERS_EXTRA, parameters);

            runAppIfDead(bundle);
        } else {
            // A button ID of -1 means the body intent, which carries only the notification ID.
            if (nNotificationButtonId != -1) {
                XOneNotificationButton notificationButton = notification.getButton(nNotificationButtonId);
                if (notificationButton == null) return;

                NotificationExecuteNodeRunnable onClick = notificationButton.getOnClick();
                if (onClick == null) return;

                if (notificationButton.isDirectReply()) {
                    onClick.setDirectReply(getReplyMessage(intent, nNotificationId, nNotificationButtonId));
                }

                // Parameters from the intent replace those the runnable was built with; a null
                // extra keeps the original ones.
                if (parameters != null) {
                    onClick.setParameters(parameters);
                }

                // Unlike a body tap, a button tap leaves the notification entry in the map.
                new NotificationExecuteNodeThread(onClick).start();
            } else {
                //Click over notification body
                NotificationExecuteNodeRunnable onClick = notification.getOnClick();
                if (onClick == null) return;

                new NotificationExecuteNodeThread(onClick).start();
                //Remove the notification from the map
                mapNotifications.remove(nNotificationId);
            }

        }

    }

    @Nullable
    private CharSequence getReplyMessage(Intent intent, int nNotificationId, int nNotificationButtonId) {
        // Returns null when the reply key is absent from the results, and the empty string when
        // the intent has no RemoteInput results at all, such as a tap on a button without direct
        // reply.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence reply = remoteInput.getCharSequence(String.valueOf(nNotificationButtonId));

            // Dismiss the notification once the reply was received.
            XOneNotificationManager.getInstance().dismissNotification(nNotificationId);

            return reply;
        }

        return "";
    }

    public static void runAppIfDead(Bundle bundle) {
        if (isAppDead()) {
            runApp(bundle);
        }
    }

    /**
     * The app counts as dead when the application data is null, or when the main entry is missing
     * or destroyed.
     */
    public static boolean isAppDead() {
        if (xoneApp.getAppData() == null) return true;

        IMainEntry mainEntry = xoneApp.get().getMainEntry();

        return mainEntry == null || mainEntry.isDestroyedCompat();
    }

    @TargetApi(11)
    public static void runApp(Bundle bundle) {
        Intent intent = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(xoneApp.getContext().getPackageName());
        if (intent == null) {
            throw new NullPointerException("Cannot obtain launch intent");
        }

        // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task. The
        // click data travels in the intentBundle extra, alongside the executeOnRecovery and
        // executeOnMessage flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("executeOnRecovery", true);
        intent.putExtra("executeOnMessage", false);
        intent.putExtra("intentBundle", bundle);

        xoneApp.getContext().startActivity(intent);
    }
}
