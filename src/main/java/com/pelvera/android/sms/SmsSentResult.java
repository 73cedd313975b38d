/*
 * Handles the sent-result broadcasts that SmsDatabase.sendUnsentSms attaches to each SMS part. It
 * reads the row ID from the intent extra and updates the queue through the shared SmsDatabase.
 * Success goes through deleteSentSms. Each listed failure code goes through retry, which marks the
 * row and queues the sender service again.
 */
package com.pelvera.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.pelvera.interfaces.IXoneAndroidApp;

import xone.utils.IntentUtils;

/**
 * Receives the per-part sent result: RESULT_OK deletes the row once every part is sent, the listed
 * errors mark it ERROR and restart the sender after the retry interval.
 */
public class SmsSentResult extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final IXoneAndroidApp app = (IXoneAndroidApp) context.getApplicationContext();

        // Result codes not listed fall through the switch and leave the row unchanged.
        int resultCode = getResultCode();
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                FrameworkSmsUtils.DebugLog(getMessageStatus(intent, "RESULT_ERROR_NO_SERVICE"));
                retry(app, intent);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                FrameworkSmsUtils.DebugLog(getMessageStatus(intent, "RESULT_ERROR_NULL_PDU"));
                retry(app, intent);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                FrameworkSmsUtils.DebugLog(getMessageStatus(intent, "RESULT_ERROR_RADIO_OFF"));
                retry(app, intent);
                break;
            case Activity.RESULT_OK:
                FrameworkSmsUtils.DebugLog(getMessageStatus(intent, "RESULT_OK"));
                SmsDatabase smsDb = SmsDatabase.getInstance(app);
                smsDb.deleteSentSms(getMessageId(intent));
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                FrameworkSmsUtils.DebugLog(getMessageStatus(intent, "RESULT_ERROR_GENERIC_FAILURE"));
                retry(app, intent);
                break;
        }
    }

    private String getMessageStatus(Intent intent, String messageStatus) {
        return "Message ID: " + getMessageId(intent) + " Status: " + messageStatus;
    }

    /**
     * Returns an empty string when the extra is missing. The database methods bind it as an
     * argument, so it then matches no row.
     */
    private String getMessageId(Intent intent) {
        return IntentUtils.SafeGetString(intent, SmsConstants.KEY_INTENT_ID, "");
    }

    /**
     * Runs once per failing part. Starting without an explicit wait makes the next pass wait the
     * script's retry interval, 30 seconds by default.
     */
    private void retry(IXoneAndroidApp app, Intent intent) {
        SmsDatabase smsDb = SmsDatabase.getInstance(app);
        smsDb.setRetryByErrorStatus(getMessageId(intent));
        SmsSenderService.start(app, false);
    }
}
