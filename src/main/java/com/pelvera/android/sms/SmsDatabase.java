/*
 * Keeps a persistent SQLite queue of outgoing SMS, one row per message, and drives the sending.
 * SmsService.sendRetry inserts a row, SmsSenderService calls sendUnsentSms, and SmsSentResult
 * handles each part's result by counting the row down and deleting it, or by marking it ERROR for
 * another pass. The STATUS column is the state they share: -1 for error, 0 for ready, and a
 * positive number for parts still awaiting a result. Each public method is synchronized on the
 * single instance and opens and closes the writable database within the call.
 */
package com.pelvera.android.sms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SmsManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;

public class SmsDatabase extends SQLiteOpenHelper {

    /**
     * Serves as the Context for the helper and the result intents, and answers whether the mobile
     * network is up before each send.
     */
    private final IXoneAndroidApp app;
    private static SmsDatabase instance;

    private SmsDatabase(IXoneAndroidApp app) {
        super((Context) app, SmsConstants.DATABASE_FILE_NAME, null, SmsConstants.DATABASE_VERSION);
        this.app = app;
    }

    /**
     * Creates one shared helper on first use. The app passed on later calls is ignored, so every
     * caller shares the first app's context.
     */
    public static synchronized SmsDatabase getInstance(IXoneAndroidApp app) {
        if (instance == null) {
            instance = new SmsDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID autoincrements, so SQLite never reuses a deleted row's ID, and each ID can serve as a
        // distinct PendingIntent request code.
        String CREATE_TABLE_QUERY =
                "CREATE TABLE " + SmsConstants.TABLE_NAME +
                        "("
                        + SmsConstants.KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + SmsConstants.KEY_DATABASE_PHONE_NUMBER + " TEXT, "
                        + SmsConstants.KEY_DATABASE_SMS_TEXT + " TEXT, "
                        + SmsConstants.KEY_DATABASE_STATUS + " INTEGER"
                        + ")";
        db.execSQL(CREATE_TABLE_QUERY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and rebuilds the table, so any queued messages are discarded when DATABASE_VERSION
        // rises.
        String DROP_TABLE_QUERY = "DROP TABLE IF EXISTS " + SmsConstants.TABLE_NAME;
        db.execSQL(DROP_TABLE_QUERY);
        onCreate(db);
    }

    public synchronized void addNewSms(String phoneNumber, String smsText) {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(SmsConstants.KEY_DATABASE_PHONE_NUMBER, phoneNumber);
            values.put(SmsConstants.KEY_DATABASE_SMS_TEXT, smsText);
            // New rows start READY_TO_SEND. Nothing is sent here, so the caller has to start the
            // sender service itself.
            values.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND);
            db.insert(SmsConstants.TABLE_NAME, null, values);
        } finally {
            // Runs in finally, so the close is attempted even when insert throws.
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Sends every READY_TO_SEND or ERROR row and marks each one with its count of parts in flight
     * (SENDING for one part); a row only leaves the table when SmsSentResult gets RESULT_OK for
     * every part.
     */
    public synchronized void sendUnsentSms() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = null;
        try {
            // Rows with status 1 or more already have parts awaiting results. They are left out so
            // they are not sent twice.
            String where = SmsConstants.KEY_DATABASE_STATUS
                    + " = " + SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND
                    + " OR " + SmsConstants.KEY_DATABASE_STATUS
                    + " = " + SmsConstants.VALUE_DATABASE_STATUS_ERROR;
            c = db.query(SmsConstants.TABLE_NAME, null, where, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    // Checked before each row. Without a network, the remaining rows keep their
                    // status, the service is queued again with the configured retry interval, and
                    // this pass ends.
                    if (!app.isMobileNetworkAvailable()) {
                        FrameworkSmsUtils.DebugLog("sendUnsentSms(): Mobile network is not available, scheduling for later");
                        SmsSenderService.start(app, false);
                        break;
                    } else {
                        String id = c.getString(c.getColumnIndex(SmsConstants.KEY_DATABASE_ID));
                        String phoneNumber = c.getString(c.getColumnIndex(SmsConstants.KEY_DATABASE_PHONE_NUMBER));
                        String textMessage = c.getString(c.getColumnIndex(SmsConstants.KEY_DATABASE_SMS_TEXT));
                        SmsManager smsManager = SmsManager.getDefault();
                        // The part count chooses between single and multipart sending, and it
                        // later becomes the row's status.
                        ArrayList<String> parts = smsManager.divideMessage(textMessage);
                        if (parts.size() <= 1) {
                            Intent sentResultIntent = new Intent((Context) app, SmsSentResult.class);
                            sentResultIntent.putExtra(SmsConstants.KEY_INTENT_ID, id);
                            // Using the row ID as the request code keeps each row's PendingIntent
                            // distinct. If rows shared a code, FLAG_UPDATE_CURRENT would merge
                            // them into one and overwrite the ID extra.
                            PendingIntent sentResultPendingIntent = PendingIntent.getBroadcast((Context) app, Integer.parseInt(id), sentResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            smsManager.sendTextMessage(phoneNumber, null, textMessage, sentResultPendingIntent, null);
                        } else {
                            ArrayList<PendingIntent> sentResultPendingIntentsList = new ArrayList<>();
                            // sendMultipartTextMessage takes one sent intent per part, and each
                            // one carries the row ID.
                            for (int i = 0; i < parts.size(); i++) {
                                Intent sentResultIntent = new Intent((Context) app, SmsSentResult.class);
                                sentResultIntent.putExtra(SmsConstants.KEY_INTENT_ID, id);
                                sentResultPendingIntentsList.add(PendingIntent.getBroadcast((Context) app, Integer.parseInt(id), sentResultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }
                            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentResultPendingIntentsList, null);
                        }

                        // Marked with its part count only after the send call, so an exception
                        // before this point leaves the row in its retryable state; the catch below
                        // stops the loop for all later rows.
                        ContentValues values = new ContentValues();
                        // Example: a text divided into 3 parts stores 3. Math.max keeps the stored
                        // value at 1 or more even if divideMessage returns an empty list.
                        values.put(SmsConstants.KEY_DATABASE_STATUS, Math.max(parts.size(), SmsConstants.VALUE_DATABASE_STATUS_SENDING));
                        db.update(SmsConstants.TABLE_NAME, values, SmsConstants.KEY_DATABASE_ID + " = " + id, null);
                    }
                } while (c.moveToNext());
            } else {
                FrameworkSmsUtils.DebugLog("No queued messages to send.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeCursorSafely(c);
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    public synchronized int deleteUnsentSms() {

        SQLiteDatabase db = this.getWritableDatabase();

        try {
            String where = SmsConstants.KEY_DATABASE_STATUS
                    + " = " + SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND
                    + " OR " + SmsConstants.KEY_DATABASE_STATUS
                    + " = " + SmsConstants.VALUE_DATABASE_STATUS_ERROR;
            // Only queued and failed rows are removed and counted in the return value. Rows with
            // parts in flight stay, so the results that arrive later still act on them.
            return db.delete(SmsConstants.TABLE_NAME, where, null);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Returns rows stuck with parts in flight to READY_TO_SEND, for rows whose result broadcast never
     * arrived before the process ended; run on the initial launch only.
     */
    public synchronized void resetSendingSmsStatus() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_READY_TO_SEND);
            // The >= 1 condition covers both single messages and multipart rows with several parts
            // pending.
            String where = SmsConstants.KEY_DATABASE_STATUS + " >= " + SmsConstants.VALUE_DATABASE_STATUS_SENDING;
            int affectedRows = db.update(SmsConstants.TABLE_NAME, values, where, null);
            if (affectedRows != 0) {
                FrameworkSmsUtils.DebugLog("resetSendingSmsStatus(): " + affectedRows + " rows affected.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Uses a bound argument so an empty or non-numeric ID matches nothing instead of breaking the
     * SQL. Deletes the row on its last part in flight and counts down the others; a row a failed
     * part marked ERROR stays for the retry.
     */
    public synchronized void deleteSentSms(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            int affectedRows = db.delete(SmsConstants.TABLE_NAME, SmsConstants.KEY_DATABASE_ID + " = ? AND " + SmsConstants.KEY_DATABASE_STATUS + " = " + SmsConstants.VALUE_DATABASE_STATUS_SENDING, new String[]{id});
            // Worked example for a row holding 3: the first OK result finds no row at 1 and
            // decrements 3 to 2, the second decrements 2 to 1, and the third deletes the row.
            if (affectedRows == 0) {
                // Decrements only rows above 1. A row at ERROR or READY_TO_SEND is left alone.
                db.execSQL("UPDATE " + SmsConstants.TABLE_NAME + " SET " + SmsConstants.KEY_DATABASE_STATUS + " = " + SmsConstants.KEY_DATABASE_STATUS + " - 1 WHERE "
                        + SmsConstants.KEY_DATABASE_ID + " = ? AND " + SmsConstants.KEY_DATABASE_STATUS + " > " + SmsConstants.VALUE_DATABASE_STATUS_SENDING, new Object[]{id});
            }
            if (affectedRows == 1) {
                FrameworkSmsUtils.DebugLog("deleteSentSms(): Sms deleted correctly");
            } else {
                FrameworkSmsUtils.DebugLog("deleteSentSms(): Rows affected: " + affectedRows);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    public synchronized void setRetryByErrorStatus(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(SmsConstants.KEY_DATABASE_STATUS, SmsConstants.VALUE_DATABASE_STATUS_ERROR);
            // Sets ERROR whatever the current status, which drops any remaining part count, so the
            // next sendUnsentSms pass selects the row again. The ID is bound, so an empty ID
            // matches no row.
            int affectedRows = db.update(SmsConstants.TABLE_NAME, values, SmsConstants.KEY_DATABASE_ID + " = ?", new String[]{id});
            if (affectedRows == 1) {
                FrameworkSmsUtils.DebugLog("setRetryByErrorStatus(): Sms set to retry correctly");
            } else {
                FrameworkSmsUtils.DebugLog("setRetryByErrorStatus(): Error, rows affected: " + affectedRows);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }
}
