/*
 * Runs SMS rule decoding off the broadcast thread as queued JobIntentService work. The receiver
 * enqueues each SMS intent, and onHandleWork keeps only SMS_RECEIVED actions. It rebuilds the
 * sender and the full text from the message parts, then calls FrameworkSmsDecoder.decode when
 * isCommand reports a match. Exceptions are printed and dropped, so a failing rule does not crash
 * the app.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class FrameworkSmsReceiverJobIntentService extends JobIntentService {
    /**
     * All work for this service is queued under this one job id; JobIntentService requires the
     * same id on every enqueue for a given service class.
     */
    private static final int FRAMEWORK_SMS_JOB_ID = 2000;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context.getApplicationContext(), FrameworkSmsReceiverJobIntentService.class, FRAMEWORK_SMS_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        FrameworkSmsCommandReceiver.DebugLog("FrameworkSmsReceiverJobIntentService(): onHandleWork()");

        try {
            if(FrameworkSmsUtils.ACTION_SMS_RECEIVED.equals(intent.getAction()))
                handleSmsReceived(intent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void handleSmsReceived(Intent intent) throws Exception {
        FrameworkSmsCommandReceiver.DebugLog("SMSReceiver: Intercept SMS");

        if (intent == null) return;
        String address;
        final SparseArray<String> bodies = new SparseArray<>();
        final StringBuilder bodyBuilder = new StringBuilder();
        SmsMessage sms;

        if (intent.getExtras() != null) {
            final SmsMessage[] messages = Utils.getMessagesFromIntent(intent);

            if (messages != null){
                sms = messages[0];

                // The first part decides: class 0 messages and messages flagged to replace an
                // earlier one are ignored and run no rule.
                if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0 || sms.isReplace())
                    return;
                else{
                    address = sms.getOriginatingAddress();

                    for (int i = 0; i < messages.length; i++) {
                        bodies.put(i, messages[i].getMessageBody());
                        bodyBuilder.append(messages[i].getMessageBody());
                    }
                }

                processCommand(address, bodyBuilder.toString());
            }
        }
    }
    private void processCommand(String address, String message) throws Exception{
        if(TextUtils.isEmpty(message))
            return;
        else{
            // isCommand runs first, so decode, which rescans the same preferences, runs only for a
            // text that matches some rule.
            final int isSmsCommand = FrameworkSmsDecoder.isCommand(getApp(), address, message);
            if(isSmsCommand > 0)
                FrameworkSmsDecoder.decode(getApp(), address, message);
        }
    }

    private IXoneAndroidApp getApp(){
        return (IXoneAndroidApp) getApplicationContext();
    }
}
