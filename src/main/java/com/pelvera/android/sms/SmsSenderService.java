/*
 * Runs queued SMS sending as background work. start packs the initial-launch flag and a wait in
 * seconds into an intent and enqueues it. onHandleWork then resets rows left mid-send if this is
 * the initial launch, sleeps for the wait, and sends every ready or failed row in the queue
 * database.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;

public class SmsSenderService extends JobIntentService {

    public static void start(@NonNull IXoneAndroidApp app, boolean bInitialLaunch) {
        // The wait comes from the script object's retry interval, or 30 seconds if it cannot be
        // read.
        long nRetryInterval = getRetryInterval(app);
        start(app, bInitialLaunch, nRetryInterval);
    }

    public static void start(@NonNull IXoneAndroidApp app, boolean bInitialLaunch, long nRetryInterval) {
        Context context = (Context) app;
        Intent intent = new Intent(context, SmsSenderService.class);
        intent.putExtra(SmsConstants.KEY_INTENT_WAIT_BEFORE_SEND, nRetryInterval);
        intent.putExtra(SmsConstants.KEY_INTENT_INITIAL_LAUNCH, bInitialLaunch);
        // JobIntentService handles enqueued work one item at a time on a background thread, so the
        // sleep below also delays any work queued after this item.
        enqueueWork(context, SmsSenderService.class, R.id.sms_sender_service_id, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            FrameworkSmsUtils.DebugLog("extras == null");
            return;
        }

        // The reset has to come before sending. Otherwise rows stranded at a part count by an
        // earlier process would never be selected again.
        if (extras.getBoolean(SmsConstants.KEY_INTENT_INITIAL_LAUNCH, false) == true) {
            SmsDatabase db = SmsDatabase.getInstance((IXoneAndroidApp) getApplicationContext());
            db.resetSendingSmsStatus();
        }

        long nWaitBeforeSend = extras.getLong(SmsConstants.KEY_INTENT_WAIT_BEFORE_SEND);
        if (nWaitBeforeSend > 0) {
            try {
                // If the sleep is interrupted, the exception is logged and sending goes ahead at
                // once.
                TimeUnit.SECONDS.sleep(nWaitBeforeSend);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        SmsDatabase db = SmsDatabase.getInstance((IXoneAndroidApp) getApplicationContext());
        db.sendUnsentSms();
    }

    private static long getRetryInterval(IXoneAndroidApp app) {
        String OBJECT_NAME = "SmsService";
        long result = 30L;

        try {
            // A missing object, a null result or a result that is not a Long throws or skips the
            // assignment, which leaves the 30-second default.
            IRuntimeObject smsObject = app.GetReservedObject(OBJECT_NAME);
            if (smsObject != null) {
                result = (Long) smsObject.Invoke("GetRetryInterval", 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
