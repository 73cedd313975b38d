/*
 * Receives Firebase Cloud Messaging callbacks for the app. Each incoming message is turned into an
 * Intent and handed to FrameworkPushIntentService through enqueueWork, so the work happens there
 * rather than inside this callback. New tokens, upstream send results, send errors and
 * deleted-message notices are only written to the debug log. toHuman turns a SendException error
 * code into its constant name for the send-error log line.
 */
package com.pelvera.android.push;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;
import com.pelvera.android.utils.Utils;

public class XOneFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Job id passed with every enqueued push message; the same value is used on each call.
     */
    private static final int FIXED_JOB_FRAMEWORK_PUSH_INTENT_SERVICE = 1500;

    @Override
    public void onNewToken(String token) {
        // The token value itself never reaches the log, only whether it is empty.
        Utils.DebugLog("XoneAndroidFramework", "New push token received: " + (TextUtils.isEmpty(token) ? "Empty" : "[redacted]"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Utils.DebugLog("XoneAndroidFramework", "New push message received");

        // The whole remote message is carried over as an Intent for the worker service.
        Intent fsIntent = remoteMessage.toIntent();

        // Uses the application context rather than the service itself when enqueuing.
        FrameworkPushIntentService.enqueueWork(getApplicationContext(),
                                               FrameworkPushIntentService.class,
                                               FIXED_JOB_FRAMEWORK_PUSH_INTENT_SERVICE,
                                               fsIntent);
    }

    //
    // The following methods handle upstream messages sent to the
    // Firebase Cloud Messaging system
    //
    @Override
    public void onMessageSent(String msgId) {
        Utils.DebugLog("XoneAndroidFramework",
                "Upstream push message sent successfully. Message ID: " + (TextUtils.isEmpty(msgId) ? "Empty" : msgId));
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        // A null or empty id is logged as "Empty".
        final String sMsgId = (TextUtils.isEmpty(msgId) ? "Empty" : msgId);

        StringBuilder sb = new StringBuilder();
        sb.append("Error sending upstream push message. Message ID: ").append(sMsgId);

        // Only a SendException carries an error code; any other exception adds no extra text and
        // is reported through its stack trace below.
        if (exception instanceof SendException) {
            sb.append("\nError message returned from Firebase: ").append(toHuman((SendException) exception));
        }

        Utils.DebugLog("XoneAndroidFramework", sb);

        // The exception may be null, so the stack trace is printed only when one was supplied.
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        Utils.DebugLog("XoneAndroidFramework",
                "Firebase has deleted pending push messages for this app because the device "
                        + "was inactive for a long time or because too many push messages were "
                        + "sent when the device was offline. You should do a full data "
                        + "synchronization with the server");
    }

    /**
     * Maps each known SendException code to its constant's name, e.g. ERROR_SIZE gives
     * "ERROR_SIZE"; any other code gives an empty string, leaving nothing after the label in the
     * log.
     */
    private static String toHuman(@NonNull SendException exception) {
        int errorCode = exception.getErrorCode();

        switch (errorCode) {
            case SendException.ERROR_SIZE:
                return "ERROR_SIZE";

            case SendException.ERROR_TOO_MANY_MESSAGES:
                return "ERROR_TOO_MANY_MESSAGES";

            case SendException.ERROR_TTL_EXCEEDED:
                return "ERROR_TTL_EXCEEDED";

            case SendException.ERROR_INVALID_PARAMETERS:
                return "ERROR_INVALID_PARAMETERS";

            case SendException.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";

            default:
                return "";

        }
    }
}
