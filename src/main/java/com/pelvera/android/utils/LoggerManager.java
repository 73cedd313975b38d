/*
 * Routes JavaScript and VBScript debug messages either to the local debug log or, when listeners
 * are registered, to each registered LoggerCallback as a JSONObject. The public DebugLogJs and
 * DebugLogVbs overloads take a plain message, or a file, code and line, and build a JSON record
 * from it. That record passes through createDebugLog*, which writes it to the local log and stamps
 * type, source and tag. It then goes to debugLog*Internal, which adds an id and timestamp and
 * calls the listeners in turn. The static listener map is shared by all calls and is created by
 * the first addLoggerListener; while it is null or empty, the entry points fall back to the local
 * log or, for plain VBScript messages, drop the message.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public class LoggerManager {

    /**
     * Keys and source values of the JSON records handed to listeners; listeners read records by
     * these keys, so renaming one changes the record format they see.
     */
    private static final String VBS_TAG = "vbs";
    private static final String JS_TAG = "js";
    private static final String ID_TAG = "id";
    private static final String CODE_TAG = "code";
    private static final String LINE_TAG = "line";
    private static final String MESSAGE_TAG = "msg";
    private static final String SOURCE_TAG = "source";
    private static final String TAG_TAG = "tag";
    private static final String TYPE_TAG = "type";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String LOGGER_TAG = "logger";
    private static final String FILENAME_TAG = "filename";

    /**
     * Timestamp pattern with millisecond precision; the dispatchers format it with Locale.US so
     * digits and separators don't vary with the device locale.
     */
    private static final String DATEFORMAT_TAG = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Receives finished log records; an exception it throws is printed and the remaining listeners
     * still run, except InterruptedException, which stops dispatch.
     */
    public interface LoggerCallback {

        void onLogMessage(@NonNull JSONObject message) throws Exception;
    }

    /**
     * Listeners keyed by a caller-chosen id; stays null until the first listener is added, and
     * null or empty both mean nobody is listening.
     */
    private static ConcurrentHashMap<String, LoggerCallback> loggerCallbacks;

    /**
     * Registering under an id already in use replaces that listener; a null callback is ignored.
     */
    public static void addLoggerListener(@NonNull String id, @NonNull LoggerCallback callback) {

        if (callback == null) {
            return;
        }

        if (loggerCallbacks == null) {
            loggerCallbacks = new ConcurrentHashMap<>();
        }

        loggerCallbacks.put(id, callback);
    }

    /**
     * Does nothing before any listener was ever added; the map itself is kept even after it
     * becomes empty.
     */
    public static void removeLoggerListener(@NonNull String id) {

        if (loggerCallbacks == null) {
            return;
        }

        loggerCallbacks.remove(id);
    }

    /**
     * Without listeners the message goes straight to the local log, even when empty; with
     * listeners, empty messages are dropped and others become a record with line -1.
     */
    public static void DebugLogJs(@NonNull String sMessage) {

        if (isNotAnyoneListening()) {

            Utils.DebugLog("XoneJavaScript", TextUtils.isEmpty(sMessage) ? "" : sMessage);
            return;
        }

        if (TextUtils.isEmpty(sMessage)) {
            return;
        }

        final JSONObject oDebugInfo = createDebugLogJs(sMessage);

        debugLogJsInternal(oDebugInfo);
    }

    public static void DebugLogJs(@Nullable String sFileName, @Nullable String code, int line) {

        if (isNotAnyoneListening()) {

            Utils.DebugLog("XoneJavaScript", "Executing line (" + line + "): " + (TextUtils.isEmpty(code) ? "" : code));
            return;
        }

        if (sFileName == null) {
            sFileName = "";
        }
        if (code == null) {
            code = "";
        }

        final JSONObject oError = new JSONObject();
        final StringBuilder sBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(sFileName)) {
            sBuilder.append(sFileName).append(": ");
            JsonUtils.SafePutString(oError, FILENAME_TAG, sFileName);
        } else {
            JsonUtils.SafePutString(oError, FILENAME_TAG, "");
        }

        sBuilder.append("Executing line (").append(String.valueOf(line)).append("): ").append(code);
        JsonUtils.SafePutInt(oError, LINE_TAG, line);
        // Only the code field is trimmed; msg keeps the code exactly as passed.
        JsonUtils.SafePutString(oError, CODE_TAG, code.trim());
        JsonUtils.SafePutString(oError, MESSAGE_TAG, sBuilder.toString());

        DebugLogJs(oError);
    }

    /**
     * Shared tail of the record-based JS overloads; with no listeners only the code field reaches
     * the local log, so a record without code logs an empty line.
     */
    private static void DebugLogJs(@NonNull JSONObject oError) {

        if (isNotAnyoneListening()) {

            Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(oError, CODE_TAG, ""));
            return;
        }

        if (oError == null) {
            return;
        }

        final JSONObject oDebugInfo = createDebugLogJs(oError);

        debugLogJsInternal(oDebugInfo);
    }

    /**
     * Plain VBScript messages are only delivered to listeners; with none registered they are
     * discarded.
     */
    public static void DebugLogVbs(@NonNull String sMessage) {

        if (isNotAnyoneListening()) {
            // Um, this is Visual Basic Script debug log message. There is no another log place
            return;
        }

        if (TextUtils.isEmpty(sMessage)) {
            return;
        }

        final JSONObject oDebugInfo = createDebugLogVbs(sMessage);

        debugLogVbsInternal(oDebugInfo);
    }

    /**
     * A null code yields a record holding only an error entry naming the line, with no msg, code
     * or filename; unlike the JS overload, the file name is never put into msg.
     */
    public static void DebugLogVbs(@Nullable String sFileName, @Nullable String code, int line) {

        if (code == null) {

            final JSONObject oError = new JSONObject();
            JsonUtils.SafePutString(oError, "error", "No debug info for line number : " + String.valueOf(line));
            DebugLogVbs(oError);
            return;
        }

        final JSONObject oError = new JSONObject();
        final StringBuilder sBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(sFileName)) {
            JsonUtils.SafePutString(oError, FILENAME_TAG, sFileName);
        } else {
            JsonUtils.SafePutString(oError, FILENAME_TAG, "");
        }

        sBuilder.append("Executing line (").append(String.valueOf(line)).append("): ").append(code);
        JsonUtils.SafePutInt(oError, LINE_TAG, line);
        JsonUtils.SafePutString(oError, CODE_TAG, code.trim());
        JsonUtils.SafePutString(oError, MESSAGE_TAG, sBuilder.toString());

        DebugLogVbs(oError);
    }

    /**
     * The listener check here means the VBScript file/line overload still writes the code field to
     * the local log when nobody listens.
     */
    private static void DebugLogVbs(@NonNull JSONObject oError) {

        if (isNotAnyoneListening()) {

            Utils.DebugLog("XoneScript", JsonUtils.SafeGetString(oError, CODE_TAG, ""));
            return;
        }

        if (oError == null) {
            return;
        }

        final JSONObject oDebugInfo = createDebugLogVbs(oError);

        debugLogVbsInternal(oDebugInfo);
    }

    /**
     * Base record for a plain message: the message fills both msg and code, line is -1 and
     * filename is empty, so listeners see the same keys as for file/line records.
     */
    @NonNull
    private static JSONObject getDebugLogInfo(CharSequence sMessage) {

        final JSONObject oError = new JSONObject();

        JsonUtils.SafePutString(oError, MESSAGE_TAG, sMessage);
        JsonUtils.SafePutInt(oError, LINE_TAG, -1); // Unknown line.
        JsonUtils.SafePutString(oError, CODE_TAG, sMessage);
        JsonUtils.SafePutString(oError, FILENAME_TAG, "");

        return oError;
    }

    /**
     * Writes the message to the local log before adding the routing fields, so having listeners
     * never suppresses local output.
     */
    @NonNull
    private static JSONObject createDebugLogJs(CharSequence sMessage) {

        final JSONObject oError = getDebugLogInfo(sMessage);

        Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(oError, MESSAGE_TAG, "Unknown javascript error"));

        JsonUtils.SafePutString(oError, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(oError, SOURCE_TAG, JS_TAG);
        JsonUtils.SafePutString(oError, TAG_TAG, "XoneJavaScript");

        return oError;
    }

    /**
     * Adds type, source and tag to the given object in place and returns it; a null object is
     * replaced by one carrying a placeholder message.
     */
    @NonNull
    private static JSONObject createDebugLogJs(@Nullable JSONObject oError) {

        if (oError == null) {

            oError = new JSONObject();
            JsonUtils.SafePutString(oError, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(oError, MESSAGE_TAG, "Unknown javascript error"));

        JsonUtils.SafePutString(oError, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(oError, SOURCE_TAG, JS_TAG);
        JsonUtils.SafePutString(oError, TAG_TAG, "XoneJavaScript");

        return oError;
    }

    @NonNull
    private static JSONObject createDebugLogVbs(String sMessage) {

        final JSONObject oError = getDebugLogInfo(sMessage);

        Utils.DebugLog("XoneScript", JsonUtils.SafeGetString(oError, MESSAGE_TAG));

        JsonUtils.SafePutString(oError, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(oError, SOURCE_TAG, VBS_TAG);
        JsonUtils.SafePutString(oError, TAG_TAG, "XoneScript");

        return oError;
    }

    /**
     * VBScript counterpart of the record-based JS builder, differing only in tag, source value and
     * fallback message.
     */
    @NonNull
    private static JSONObject createDebugLogVbs(@Nullable JSONObject oError) {

        if (oError == null) {

            oError = new JSONObject();
            JsonUtils.SafePutString(oError, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        Utils.DebugLog("XoneScript", JsonUtils.SafeGetString(oError, MESSAGE_TAG, "Unknown vbscript error"));

        JsonUtils.SafePutString(oError, TYPE_TAG, LOGGER_TAG);
        JsonUtils.SafePutString(oError, SOURCE_TAG, VBS_TAG);
        JsonUtils.SafePutString(oError, TAG_TAG, "XoneScript");

        return oError;
    }

    /**
     * Final JS dispatch step: adds an id and the current time, then calls each listener
     * synchronously on the caller's thread.
     */
    private static void debugLogJsInternal(@Nullable JSONObject oError) {

        // Thread.interrupted clears the flag, so it is set again before throwing; an interrupted
        // thread aborts logging with an unchecked exception while keeping its interrupt status.
        if (Thread.interrupted()) {

            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        // Listeners can be removed between the caller's check and this one, so the check is
        // repeated before the map is iterated.
        if (isNotAnyoneListening()) {

            Utils.DebugLog("XoneJavaScript", JsonUtils.SafeGetString(oError, CODE_TAG, ""));
            return;
        }

        if (oError == null) {

            oError = new JSONObject();
            JsonUtils.SafePutString(oError, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        // Keeps the first 20 of the 36 UUID characters: eight hex digits, hyphen, four, hyphen,
        // four, hyphen and one more digit.
        JsonUtils.SafePutString(oError, ID_TAG, UUID.randomUUID().toString().substring(0, 20));
        JsonUtils.SafePutString(oError, TIMESTAMP_TAG, new SimpleDateFormat(DATEFORMAT_TAG, Locale.US).format(Calendar.getInstance().getTime()));

        //noinspection ConstantConditions
        for (LoggerCallback loggerCallback : loggerCallbacks.values()) {

            // The same record object is passed to every listener, so a change made by one listener
            // is visible to the next.
            try {
                loggerCallback.onLogMessage(oError);

            } catch (InterruptedException ie) {

                // Restores the interrupt flag and rethrows wrapped, so listeners after the
                // interrupted one are not called.
                Thread.currentThread().interrupt();
                throw new RuntimeException(ie);
            } catch (Exception e) {
                // Any other listener failure is only printed, and dispatch moves on to the next
                // listener.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the JS dispatcher, except that without listeners nothing is written to the
     * local log.
     */
    private static void debugLogVbsInternal(@Nullable JSONObject oError) {

        if (Thread.interrupted()) {

            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        if (isNotAnyoneListening()) {
            return;
        }

        if (oError == null) {

            oError = new JSONObject();
            JsonUtils.SafePutString(oError, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        JsonUtils.SafePutString(oError, ID_TAG, UUID.randomUUID().toString().substring(0, 20));
        JsonUtils.SafePutString(oError, TIMESTAMP_TAG, new SimpleDateFormat(DATEFORMAT_TAG, Locale.US).format(Calendar.getInstance().getTime()));

        //noinspection ConstantConditions
        for (LoggerCallback loggerCallback : loggerCallbacks.values()) {

            try {
                loggerCallback.onLogMessage(oError);

            } catch (InterruptedException ie) {

                Thread.currentThread().interrupt();
                throw new RuntimeException(ie);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * True when no listener map exists yet or when it is empty.
     */
    private static boolean isNotAnyoneListening() {

        return loggerCallbacks == null || (loggerCallbacks.size() > 0 ? false : true);
    }
}
