/*
 * Handles the boot-completed, screen-on and custom start actions. Each one calls
 * Utils.startReplicator with the application context and this receiver's name as the caller label.
 * The only difference is the third argument: null for boot, the screen-on action string, or the
 * custom action.
 */
package com.pelvera.replicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

/**
 * Arranca el replicador al terminar el inicio del sistema, al encenderse la
 * pantalla o al recibir la orden externa de inicio.
 * */
public class ReplicatorBroadcastReceiver extends BroadcastReceiver {

    /**
     * Custom action that other components broadcast to request a replicator start.
     */
    private final static String INTENT_ACTION_START_REPLICA= "com.pelvera.replica.command.start";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intent_action= intent.getAction();
        if (TextUtils.isEmpty(intent_action)) {
            RplLogger.LogDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked without action. Ignoring");
            return;
        }

        try {
            // Any other action matches no case and is ignored.
            switch (intent_action) {
                case Intent.ACTION_BOOT_COMPLETED:
                    RplLogger.LogDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the device initial boot has been completed. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                        "ReplicatorBroadcastReceiver", null, null);
                    break;

                case Intent.ACTION_SCREEN_ON:
                    RplLogger.LogDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked because the screen is now on. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                        "ReplicatorBroadcastReceiver", intent.getAction(), null);
                    break;

                case INTENT_ACTION_START_REPLICA:
                    RplLogger.LogDebug(" *** RPL: ReplicatorBroadcastReceiver.onReceive() invoked by an external source. Starting replicator");
                    Utils.startReplicator(context.getApplicationContext(),
                        "ReplicatorBroadcastReceiver", INTENT_ACTION_START_REPLICA, null);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
