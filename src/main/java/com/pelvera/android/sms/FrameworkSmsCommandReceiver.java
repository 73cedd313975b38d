/*
 * Handles incoming SMS broadcasts in two steps. It first hands every intent to
 * FrameworkSmsReceiverJobIntentService for background decoding. It then checks on the spot,
 * through FrameworkSmsDecoder.isCommand, whether the text matches a stored rule, so it can abort
 * the broadcast for rules marked to delete the message.
 */
package com.pelvera.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class FrameworkSmsCommandReceiver extends BroadcastReceiver {
    private final static String CLASS_TAG = "FrameworkSmsCommandReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final Context appContext = context.getApplicationContext();
            DebugLog(CLASS_TAG + ".onReceive()");

            // setClass only replaces the target component, so the action stays the SMS_RECEIVED
            // action the service filters on. The service is enqueued before the check below, so it
            // gets the message even when the broadcast is later aborted.
            intent.setClass(appContext, FrameworkSmsReceiverJobIntentService.class);
            intent.putExtra("result", getResultCode());

            FrameworkSmsReceiverJobIntentService.enqueueWork(appContext, intent);

            // The cast throws when the application object does not implement IXoneAndroidApp, and
            // the catch below swallows that after the work is already enqueued.
            final int isSmsCommand = isCommandSms((IXoneAndroidApp)appContext, intent);

            if(isSmsCommand > 0){
                // Only value 1, from a rule whose condition name ends in '*', aborts the
                // broadcast; value 2 lets other receivers see the message.
                if(isSmsCommand == FrameworkSmsUtils.COMMAND_EXTRA_DELETESMS){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        DebugLog("Error, android version >= KitKat. Cannot abort command SMS broadcast.");

                    abortBroadcast();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private int isCommandSms(IXoneAndroidApp app, Intent intent){
        if (intent.getExtras() == null)
            return 0;

        final SmsMessage[] messages = Utils.getMessagesFromIntent(intent);
        if(messages == null || messages.length < 1)
            return 0;

        // The sender is taken from the first part only, and the bodies of all parts are joined in
        // order so a rule sees the whole text.
        final String address = messages[0].getOriginatingAddress();
        final StringBuilder bodyText = new StringBuilder();
        for (SmsMessage message : messages)
            bodyText.append(message.getMessageBody());

        return isCommand(app, address, bodyText.toString());
    }

    private int isCommand(IXoneAndroidApp app, String sender, String message){
        if(TextUtils.isEmpty(message))
            return 0;
        else{
            final int isSmsCommand = FrameworkSmsDecoder.isCommand(app, sender, message);

            if(isSmsCommand > 0)
                return isSmsCommand;
            else
                return 0;
        }
    }

    public static void DebugLog(CharSequence text){
        Utils.DebugLog("XoneAndroidFramework", text);
    }
}
