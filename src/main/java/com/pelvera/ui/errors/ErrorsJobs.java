/*
 * Turns exceptions and the app's pending error into messages posted to a UI Handler. The Throwable
 * and app overload picks the code, title, message and critical flag, reading and clearing the
 * app's error object, then hands them to the six-argument overload. That overload strips control
 * markers from the message and sends a Bundle with "code", "title", "message", an optional
 * "throwable" and "critical" under HANDLE_ERRORS. NotifyErrorMessage sends the same first three
 * keys under SHOW_INFO_MESSAGE. A true result means a message was queued or there was nothing to
 * show; false means no handler or a failure while building it.
 */
package com.pelvera.ui.errors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import java.util.Arrays;
import java.util.List;

import xone.utils.BundleUtils;

public class ErrorsJobs {

    /**
     * App error numbers in this list are posted as non-critical and without the failed SQL text.
     * Every other nonzero number is posted as critical.
     */
    private static final List<Integer> ERROR_MESSAGE_CODES = Arrays.asList(
            -11888,
            -8100,
            -666,
            100);

    private ErrorsJobs () {
    }

    public static boolean isKnownErrorCode (int code) {
        return ERROR_MESSAGE_CODES.contains(code);
    }

    /**
     * Only widens the exception to Throwable so both overloads share one path.
     */
    public static boolean ErrorMessage(Handler handlerUI, String sTitle, Exception ex, @Nullable IXoneApp xoneapp) {
        return ErrorMessage(handlerUI, sTitle, (Throwable) ex, xoneapp);
    }

    public static boolean ErrorMessage(final Handler handlerUI, CharSequence sTitle, Throwable ex, @Nullable final IXoneApp xoneApp) {
        try {
            String sErrMsg = null;
            if (ex != null) {
                // The stack trace is printed before the handler check, so it is logged even when
                // nothing can be posted.
                ex.printStackTrace();
                sErrMsg = ex.getMessage();
            }
            if (handlerUI == null)
                return false;
            // With no app error the exception wins over the title, using code -1 and title
            // "Error". A null exception message becomes "No extra message".
            if (xoneApp == null || xoneApp.getError() == null) {
                if (ex != null) {
                    return ErrorMessage(handlerUI, -1, ex, "Error", sErrMsg == null ? "No extra message" : sErrMsg, true);
                } else if (!TextUtils.isEmpty(sTitle)) {
                    // The caller's title is sent as the message text, and the title is empty.
                    return ErrorMessage(handlerUI, -1, "", sTitle, true);
                } else {
                    return true;
                }
            } else {
                int id = xoneApp.getError().getNumber();
                // Code -666 is always swallowed, and -8100 only when it has no description. Both
                // return true without posting and without clearing the app error.
                if (id == -666 ||
                        (id == -8100 && TextUtils.isEmpty(xoneApp.getError().getDescription())))
                    return true;

                if (id != 0) {
                    String sErrorMessage = xoneApp.getError().getDescription();
                    // Message priority is the app description, then a fixed text for
                    // NullPointerException, then the exception message or a single space. With no
                    // exception the builder is empty. Example: an empty description and an NPE
                    // give "Null pointer exception. Check logcat output for details.".
                    StringBuilder sError = TextUtils.isEmpty(sErrorMessage) ? (ex != null ?
                            (ex instanceof NullPointerException ? new StringBuilder("Null pointer exception. Check logcat output for details.") :
                                    new StringBuilder(!TextUtils.isEmpty(sErrMsg) ? sErrMsg : " ")) : new StringBuilder()) :
                            new StringBuilder(sErrorMessage);
                    // The error is cleared before posting, so the app's error state is already
                    // reset when the handler runs.
                    xoneApp.getError().Clear();
                    if (isKnownErrorCode(id)) {
                        return ErrorMessage(handlerUI, id, sTitle, sError.toString(), false);
                    } else {
                        String sFailedSql = xoneApp.getError().getFailedSql();
                        // For unlisted codes any failed SQL goes after a CRLF on its own line.
                        if (!TextUtils.isEmpty(sFailedSql)) {
                            sError.append("\r\n");
                            sError.append(sFailedSql);
                        }
                        return ErrorMessage(handlerUI, id, sTitle, sError.toString(), true);
                    }
                } else {
                    // Number 0 counts as no active error and uses the same fallback as a missing
                    // error object.
                    if (ex != null) {
                        return ErrorMessage(handlerUI, -1, ex, "Error", sErrMsg == null ? "No extra message" : sErrMsg, true);
                    } else if (!TextUtils.isEmpty(sTitle)) {
                        return ErrorMessage(handlerUI, -1, "", sTitle, true);
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception _ex) {
            // Any failure while reading the error or posting is logged and reported as false.
            _ex.printStackTrace();
            return false;
        }
    }

    public static boolean ErrorMessage(Handler handler, int position, CharSequence sTitle, CharSequence sMessage) {
        // The four-argument form is always non-critical.
        return ErrorMessage(handler, position, sTitle, sMessage, false);
    }

    public static void startReplicator(Handler handler) {
        // The handler must be non-null, or obtainMessage throws.
        Message msg = handler.obtainMessage();
        msg.what = Utils.START_REPLICATOR; // iniciaReplicacion
        handler.sendMessage(msg);
    }

    public static boolean ErrorMessage(Handler handler, int position, CharSequence sTitle, CharSequence sMessage, boolean critical) {
        // No throwable is attached on this path.
        return ErrorMessage(handler, position, null, sTitle, sMessage, critical);
    }

    public static boolean ErrorMessage(Handler handler, int position, Throwable e, CharSequence sTitle, CharSequence sMessage, boolean critical) {
        try {
            // A null title stays null in the Bundle. The message is never null or empty because it
            // falls back to a single space.
            String sTitleF = sTitle != null ? sTitle.toString() : null;
            String sMessageF = sMessage != null ? sMessage.toString() : null;
            if (TextUtils.isEmpty(sMessageF)) sMessageF = " ";
            // The replicator message is sent before the error message, so it is queued first on
            // the same handler.
            if (sMessageF.contains("##STARTREPLICA##")) {
                sMessageF = sMessageF.replace("##STARTREPLICA##", "");
                startReplicator(handler);
            }
            // These markers are only removed from the text; nothing else acts on them here.
            if (sMessageF.contains("##SOUND##"))
                sMessageF = sMessageF.replace("##SOUND##", "");
            if (sMessageF.contains("##WIFION##"))
                sMessageF = sMessageF.replace("##WIFION##", "");
            if (sMessageF.contains("##WIFIOFF##"))
                sMessageF = sMessageF.replace("##WIFIOFF##", "");
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("code", position);
            b.putString("title", sTitleF);
            b.putString("message", sMessageF);
            if (e != null)
                BundleUtils.SafePutSerializable(b, "throwable", e);
            b.putBoolean("critical", critical);
            msg.setData(b);
            // Receivers tell errors from info messages by this what value.
            msg.what = Utils.HANDLE_ERRORS;
            handler.sendMessage(msg);
            return true;
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike ErrorMessage, no markers are stripped and no critical flag is sent. The message may
     * be null, and failures are only logged because nothing is returned.
     */
    public static void NotifyErrorMessage(Handler handler, int position, CharSequence sTitle, CharSequence sMessage) {
        try {
            String sTitleF = sTitle != null ? sTitle.toString() : null;
            String sMessageF = sMessage != null ? sMessage.toString() : null;
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("code", position);
            b.putString("title", sTitleF);
            b.putString("message", sMessageF);
            msg.setData(b);
            msg.what = Utils.SHOW_INFO_MESSAGE;
            handler.sendMessage(msg);
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }
}
