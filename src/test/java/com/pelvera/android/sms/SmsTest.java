/*
 * Exercises SMS handling under Robolectric in both directions. Outgoing: a script's smsService
 * sends either directly or through a queue table that SmsSenderService works through, and
 * sent-result broadcasts decide whether a queued row is kept for a retry (status -1) or removed.
 * Incoming: messages are built as raw 3GPP PDUs and delivered as an ordered SMS_RECEIVED
 * broadcast, and FrameworkSmsReceiverJobIntentService then applies the rules of the app's sms.ini.
 * Helpers run the services' work on the test thread and read the queue or gen_recsms back as
 * compact strings for the assertions.
 */
package com.pelvera.android.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import xone.runtime.core.TestApp;

/**
 * SMS sent from a script through the queue and SmsManager, and SMS received by the manifest's
 * receiver running the app's sms.ini rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * Runs a script in the app's JavaScript engine under the name "test", with no parameters and
     * no include files.
     */
    private static Object run(String sScript) throws Exception {
        return XOneJavascript.run(xoneApp.get(), "test", sScript, new HashMap<String, Object>(), new Hashtable<String, JavascriptIncludeFile>());
    }

    /** Runs the queue's work as the JobIntentService queue would hand it over. */
    private static void runSender() {
        Intent intent = new Intent(xoneApp.get(), SmsSenderService.class);
        // The wait before sending is set to 0 ms. onHandleWork is called directly on the created
        // service, so the send happens on the test thread before runSender returns.
        intent.putExtra(SmsConstants.KEY_INTENT_WAIT_BEFORE_SEND, 0L);
        Robolectric.buildService(SmsSenderService.class, intent).create().get().onHandleWork(intent);
    }

    private static ShadowSmsManager.TextSmsParams lastSent() {
        ShadowSmsManager shadow = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = shadow.getLastSentTextMessageParams();
        // Clearing after the read keeps the next lastSent from returning this same message again.
        shadow.clearLastSentTextMessageParams();
        return params;
    }

    /** The queue's rows as text:status. */
    private static String queued() {
        SQLiteDatabase db = SmsDatabase.getInstance(xoneApp.get()).getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        // Each row becomes text:status; a single row "Queued" with status 0 gives "Queued:0;".
        try (Cursor c = db.rawQuery("SELECT SMSTEXT, STATUS FROM " + SmsConstants.TABLE_NAME, null)) {
            while (c.moveToNext())
                sb.append(c.getString(0)).append(':').append(c.getInt(1)).append(';');
            return sb.toString();
        } finally {
            db.close();
        }
    }

    /** The sent-result broadcast, with the result code the radio gives it. */
    private static void sentResult(ShadowSmsManager.TextSmsParams params, int nResult) {
        sentResult(params.getSentIntent(), nResult);
    }

    private static void sentResult(PendingIntent sentIntent, int nResult) {
        Intent intent = shadowOf(sentIntent).getSavedIntent();
        // The PendingIntent's saved intent goes out as an ordered broadcast whose initial result
        // code is nResult, so the receiver reads nResult as the radio's result. Idling the main
        // looper delivers it before this returns.
        xoneApp.get().sendOrderedBroadcast(intent, null, null, null, nResult, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scriptSmsIsSentQueuedAndRetried() throws Exception {
        TestApp.load();
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        // The phone is reported in service to XOnePhoneServiceListener before any message is sent.
        XOnePhoneServiceListener.getInstance().onServiceStateChanged(state);
        // The device's SMS service, which SmsManager asks for its subscription
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public boolean isImsSmsSupportedForSubscriber(int nSubId) {
                return false;
            }
        });

        assertEquals(1, ((Number) run("smsService.send('600111222', 'Direct');")).intValue());
        ShadowSmsManager.TextSmsParams direct = lastSent();
        assertEquals("600111222 Direct", direct.getDestinationAddress() + " " + direct.getText());

        // With a zero retry interval the row waits in the queue with status 0 until runSender
        // handles it; after the send its status is 1.
        run("smsService.setRetryInterval(0); smsService.sendRetry('600111222', 'Queued');");
        assertEquals("Queued:0;", queued());
        runSender();
        ShadowSmsManager.TextSmsParams params = lastSent();
        assertEquals("600111222", params.getDestinationAddress());
        assertEquals("Queued", params.getText());
        assertEquals("Queued:1;", queued());

        // A failed send is kept for a retry and sent again
        sentResult(params, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("Queued:-1;", queued());
        runSender();
        params = lastSent();
        assertEquals("Queued", params.getText());

        // Once sent, it leaves the queue
        sentResult(params, Activity.RESULT_OK);
        assertEquals("", queued());

        // A long message leaves only when every part is sent; a failed part keeps it for a retry
        String sLong = new String(new char[200]).replace('\0', 'x');
        run("smsService.sendRetry('600111222', '" + sLong + "');");
        runSender();
        ShadowSmsManager shadow = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams multipart = shadow.getLastSentMultipartTextMessageParams();
        shadow.clearLastSentMultipartTextMessageParams();
        // Only the first part reports success here, and the row stays at status 1. The second
        // part's failure then turns it to -1.
        sentResult(multipart.getSentIntents().get(0), Activity.RESULT_OK);
        assertEquals(sLong + ":1;", queued());
        sentResult(multipart.getSentIntents().get(1), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(sLong + ":-1;", queued());
    }

    /** A GSM SMS-DELIVER PDU from a national number, with a 7-bit text of plain letters. */
    private static byte[] pdu(String sSender, String sText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No service-centre address is given, so its length octet is 0.
        out.write(0);
        out.write(0x04);
        // The address length counts digits, not octets: "600111222" gives 9.
        out.write(sSender.length());
        out.write(0x81);
        // An odd digit count gets an F filler so the digits pair up: "600111222" becomes
        // "600111222F".
        String sDigits = sSender.length() % 2 == 0 ? sSender : sSender + "F";
        for (int i = 0; i < sDigits.length(); i += 2)
            out.write(Integer.parseInt("" + sDigits.charAt(i + 1) + sDigits.charAt(i), 16));
        // Protocol identifier 0, then data coding scheme 0, which selects the GSM 7-bit default
        // alphabet that the packing below writes.
        out.write(0);
        out.write(0);
        // Seven fixed octets fill the timestamp field; no test here reads the received date back.
        out.write(new byte[] {0x62, 0x21, 0x31, 0x12, 0x00, 0x00, 0x00}, 0, 7);
        // The user-data length counts characters (septets), not octets: "ORDER 42" gives 8, packed
        // into 7 octets.
        out.write(sText.length());
        int nBits = 0;
        int nAcc = 0;
        for (int i = 0; i < sText.length(); i++) {
            // Each character's low seven bits go above the bits still pending. This matches the
            // GSM code only for the letters, digits and spaces the tests use.
            nAcc |= (sText.charAt(i) & 0x7f) << nBits;
            nBits += 7;
            // Whole octets are flushed low byte first: for "OR", 0x4F is written on the second
            // character, leaving 0x29 in six pending bits.
            while (nBits >= 8) {
                out.write(nAcc & 0xff);
                nAcc >>>= 8;
                nBits -= 8;
            }
        }
        // Any leftover bits, fewer than 8, make one last, partly filled octet.
        if (nBits > 0)
            out.write(nAcc & 0xff);
        return out.toByteArray();
    }

    /**
     * Delivers an SMS as the host does (an ordered SMS_RECEIVED broadcast) and runs the work the
     * receiver queues; returns whether a later receiver still got the broadcast.
     */
    private static boolean receive(String sSender, String sText) {
        final AtomicBoolean bReached = new AtomicBoolean();
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bReached.set(true);
            }
        };
        IntentFilter filter = new IntentFilter(FrameworkSmsUtils.ACTION_SMS_RECEIVED);
        // Priority -1 is below the default 0, so this receiver runs after receivers left at the
        // default, and it is reached only if none of them aborts the broadcast.
        filter.setPriority(-1);
        xoneApp.get().registerReceiver(later, filter);

        Intent intent = new Intent(FrameworkSmsUtils.ACTION_SMS_RECEIVED);
        intent.putExtra("pdus", new Object[] {pdu(sSender, sText)});
        intent.putExtra("format", "3gpp");
        xoneApp.get().sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps each receive call's receiver from hearing the next call's broadcast.
        xoneApp.get().unregisterReceiver(later);

        // The copy keeps the action and the pdus and format extras. Calling onHandleWork directly
        // runs the rule work on the test thread before the flag is read.
        Intent work = new Intent(intent);
        work.setClass(xoneApp.get(), FrameworkSmsReceiverJobIntentService.class);
        Robolectric.buildService(FrameworkSmsReceiverJobIntentService.class, work).create().get().onHandleWork(work);
        return bReached.get();
    }

    private static String rows(File dir) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // One row per received SMS in insertion order, as TEXTO,ACTUALIZADO,REMITENTE; the
        // database is opened read-only and closed each time.
        try (Cursor c = db.rawQuery("SELECT TEXTO, ACTUALIZADO, REMITENTE FROM gen_recsms ORDER BY ID", null)) {
            while (c.moveToNext())
                sb.append(c.getString(0)).append(',').append(c.getInt(1)).append(',').append(c.getString(2)).append(';');
        } finally {
            db.close();
        }
        return sb.toString();
    }

    @Test
    public void receivedSmsRunsTheMatchingRule() throws Exception {
        File dir = TestApp.write(null, "CREATE TABLE gen_recsms (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), "
                + "TEXTO TEXT, ACTUALIZADO INTEGER, REMITENTE TEXT, FECHA TEXT)");
        File ini = new File(dir, FrameworkSmsUtils.SMS_FILE);
        // rule1 inserts messages starting with ORDER, rule2 inserts those containing WIPE into
        // gen_recsms.TEXTO, and rule3 notifies for sender 600999888.
        Files.write(ini.toPath(), ("rule1=startwith('ORDER');insert\n"
                + "rule2=contains*('WIPE');insert('gen_recsms','TEXTO')\n"
                + "rule3=sender('600999888');notify('Alert','From the office')\n").getBytes(StandardCharsets.UTF_8));
        TestApp.load(dir);
        // As the app's load (LoadDatabaseCallable) registers its rules
        FrameworkSmsManager.createSmsData(xoneApp.get(), ini, "test", new File(dir, "bd/gestion.db"));

        assertEquals(true, receive("600111222", "ORDER 42"));
        assertEquals("ORDER 42,1,600111222;", rows(dir));

        // A rule with '*' deletes the SMS: no later receiver gets it
        assertEquals(false, receive("600111222", "Please WIPE"));
        assertEquals("ORDER 42,1,600111222;Please WIPE,1,600111222;", rows(dir));

        NotificationManager manager = (NotificationManager) xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only rule3 matches this sender; its notification is read back under
        // FrameworkSmsUtils.SMS_REC_ID with the title Alert.
        assertEquals(true, receive("600999888", "Hello"));
        Notification notification = shadowOf(manager).getNotification(FrameworkSmsUtils.SMS_REC_ID);
        assertEquals("Alert", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A message that matches no rule changes nothing
        assertEquals(true, receive("600111222", "Hello"));
        // Neither Hello message, from either sender, added a row, so the two rows from before are
        // all there is.
        assertEquals("ORDER 42,1,600111222;Please WIPE,1,600111222;", rows(dir));
    }

    @Test
    public void rulesStayWhenAnotherAppRegistersItsOwn() throws Exception {
        File dir = TestApp.write(null, "CREATE TABLE gen_recsms (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), "
                + "TEXTO TEXT, ACTUALIZADO INTEGER, REMITENTE TEXT, FECHA TEXT)");
        File ini = new File(dir, FrameworkSmsUtils.SMS_FILE);
        Files.write(ini.toPath(), "rule1=startwith('ORDER');insert\n".getBytes(StandardCharsets.UTF_8));
        File otherIni = new File(dir, "other.ini");
        // The second app's file has its own rule1, for STOCK.
        Files.write(otherIni.toPath(), "rule1=startwith('STOCK');insert\n".getBytes(StandardCharsets.UTF_8));
        TestApp.load(dir);
        FrameworkSmsManager.createSmsData(xoneApp.get(), ini, "test", new File(dir, "bd/gestion.db"));
        // A second app on the device loads and registers its rules
        FrameworkSmsManager.createSmsData(xoneApp.get(), otherIni, "other", new File(dir, "bd/other.db"));

        assertEquals(true, receive("600111222", "ORDER 42"));
        // ORDER 42 still runs the first app's rule1 and lands in the first app's gestion.db, so
        // registering other.ini did not replace the rules of test.
        assertEquals("ORDER 42,1,600111222;", rows(dir));
    }
}
