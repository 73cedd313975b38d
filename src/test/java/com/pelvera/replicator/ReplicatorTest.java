/*
 * Runs replicator cycles against a replica server that setUp starts anew for each test, using real
 * SQLite files for each app under the framework's data folder. Helpers write an app's database and
 * license.ini, and put rows into the table and into master_replica_queue as the runtime writes
 * them. They start ReplicatorIntentService or ReplicatorIntentFiles by calling their handlers
 * directly, so each cycle finishes before its assertions. Tests then read the app tables, what the
 * server recorded, and the broadcasts, alarms, notifications and preferences that follow. tearDown
 * stops the server and awaits replica-ok threads before the next test.
 */
package com.pelvera.replicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.jaltemex.db.DriverManager;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.MainEntryStartTest;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.notify.ReplicaOkThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.connections.WebSocketTransport;
import com.pelvera.replicator.connections.WebSocketTransportV2;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;
import com.pelvera.replicator.protocol.RplCommand;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The replicator against the replica server stand-in on 127.0.0.1. The apps' license.ini hold
 * no licence value (License is empty), hostname 127.0.0.1 and the stand-in's port.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicatorTest {

    /**
     * exec splits this at ';' because execSQL runs one statement per call, so no statement here
     * may hold a ';' inside a literal.
     */
    private static final String RPL_SQL = "CREATE TABLE Rl (ID INTEGER PRIMARY KEY, T1 TEXT, F1 TEXT, T2 TEXT, F2 TEXT);"
            + "CREATE TABLE master_replica_fields (TBL TEXT, FLD TEXT)";
    /**
     * Eva (ROWID R1) is written on the device, while Pablo (ROWID S1) comes from the server
     * through addOperation.
     */
    private static final String INSERT_EVA = "INSERT INTO gen_Clientes (ROWID,NAME,CITY) VALUES ('R1','Eva','Bilbao')";
    private static final String INSERT_PABLO = "INSERT INTO gen_Clientes (ROWID,NAME,CITY) VALUES ('S1','Pablo','Vigo')";

    private Application m_context;
    private ReplicaServerStandIn m_server;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        // Each test gets a new server with its own temporary folder; its port is read back through
        // getPort for license.ini.
        m_server = new ReplicaServerStandIn(m_context, Files.createTempDirectory("rplserver").toFile(), 0);
    }

    @After
    public void tearDown() throws Exception {
        m_server.stop();
        TestApp.awaitReplicaOkThreads();
    }

    /** The app "test" of TestApp, with the replicator's tables and a license.ini. */
    private File writeTestApp(String sIni) throws Exception {
        final File dir = TestApp.write(null, RPL_SQL);
        writeIni(dir, m_server.getPort(), sIni);
        return dir;
    }

    private static void writeIni(File dir, int nPort, String sIni) throws Exception {
        final File fLicense = new File(dir, "license.ini");
        try (FileWriter writer = new FileWriter(fLicense)) {
            // The sIni lines come after License, hostname and port, so each must end in \n, as the
            // callers' strings do.
            writer.write("License=\nhostname=127.0.0.1\nport=" + nPort + "\n" + sIni);
        }
        fLicense.setLastModified(System.currentTimeMillis() + 10000);
    }

    /** A row written as the runtime writes it: the table and the replica queue. */
    private static void insert(File dir, String sOperId, String sSql) {
        // The queue row always has ROWID R1, OPER 1, MID 99999 and a fixed timestamp, whatever
        // sSql is. Every caller inserts an R1 row, and the queued SQL is the same statement just
        // run.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0);
        db.execSQL(sSql);
        db.execSQL("INSERT INTO master_replica_queue (ROWID,OPERID,TIMESTAMP,OPER,MID,SQL) VALUES (?,?,?,1,99999,?)",
                new Object[]{"R1", sOperId, "13-12-2026 10:00:00", sSql});
        db.close();
    }

    private static void exec(File dir, String sSql) {
        // openOrCreateDatabase also creates gestion.db for app_dos, which has no database before
        // its first exec.
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "bd/gestion.db"), null);
        for (String sPart : sSql.split(";"))
            db.execSQL(sPart);
        db.close();
    }

    /** A second app, "dos", with the replicator's tables, whose FOTO field holds a replicated file. */
    private File writeAppDos() throws Exception {
        final File dirDos = new File(Utils.getFrameworkDataDir(m_context), "app_dos");
        new File(dirDos, "bd").mkdirs();
        new File(dirDos, "files").mkdirs();
        // dos gets its own gen_Clientes with a FOTO column and a master_replica_queue with
        // SESSIONID, and FOTO is listed in master_replica_fields as a replicated file field.
        exec(dirDos, RPL_SQL + ";CREATE TABLE gen_Clientes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CITY TEXT, FOTO TEXT)"
                + ";CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, MID INTEGER, SQL TEXT, SESSIONID INTEGER)"
                + ";INSERT INTO master_replica_fields (TBL,FLD) VALUES ('gen_Clientes','FOTO')");
        // filedownloadurl points at the same server's /files/ path, which the dos files cycle uses
        // to fetch FOTO's file.
        writeIni(dirDos, m_server.getPort(), "filedownloadurl=http://127.0.0.1:" + m_server.getPort() + "/files/\n");
        return dirDos;
    }

    private static long count(File dir, String sSql) {
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "bd/gestion.db").getPath(), null, 0);
        try {
            // longForQuery returns the first column of the first row, which here is always a
            // COUNT(*).
            return DatabaseUtils.longForQuery(db, sSql, null);
        } finally {
            db.close();
        }
    }

    /** A cycle as the replicator's alarm or Utils.startReplicator starts it for one app. */
    private void runCycle(String sAppName) {
        final Intent intent = new Intent(m_context, ReplicatorIntentService.class);
        intent.putExtra("com.pelvera.android.framework.appname", sAppName);
        // onHandleIntent is called directly on the created service, so the whole cycle finishes on
        // the test thread before runCycle returns. A null app name runs a cycle for every app.
        Robolectric.buildService(ReplicatorIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private int getErrorRepeat() {
        // Reads the error-repeat counter of app test, 0 when unset; tests see 1 after a failed
        // cycle and 0 again after a successful one.
        return RplUtils.getPreferenceValue(m_context, "test", RplUtils.SHARED_COMMON_TAG, RplUtils.TAG_ERROR_REPEAT, 0);
    }

    @Test
    public void rowReachesOtherDeviceThroughServerAndServerChangeComesBack() throws Exception {
        final File dirTest = writeTestApp("");
        insert(dirTest, "OP1", INSERT_EVA);
        m_server.addOperation("SRV1", INSERT_PABLO);

        final File dirDos = writeAppDos();

        runCycle("test");
        // The cycle empties the local queue, delivers OP1 to the server and applies the server's
        // SRV1 locally.
        assertEquals(0, count(dirTest, "SELECT COUNT(*) FROM master_replica_queue"));
        // OP1 is at index 1 of lstOpers here, and at index 0 in tests that add no server operation
        // first.
        assertEquals("OP1", m_server.lstOpers.get(1)[1]);
        assertEquals(1, count(dirTest, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='S1' AND NAME='Pablo'"));

        // dos then receives both rows from the server: Eva, sent by test, and Pablo, added by the
        // server.
        runCycle("dos");
        assertEquals(1, count(dirDos, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='R1' AND NAME='Eva' AND CITY='Bilbao'"));
        assertEquals(1, count(dirDos, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='S1'"));

        // After a cycle that changed tables the replica-ok broadcast goes out.
        Intent replicaOk = null;
        // The loop keeps the last replica-ok broadcast, which is the one from the dos cycle; the
        // table names in its extras are lower case.
        for (Intent intent : shadowOf(m_context).getBroadcastIntents()) {
            if ("com.pelvera.replicator.replicaok".equals(intent.getAction()))
                replicaOk = intent;
        }
        assertEquals("dos", replicaOk.getStringExtra("appname"));
        assertTrue(replicaOk.getStringArrayListExtra("tables").contains("gen_clientes"));
    }

    @Test
    public void serverChangeArrivesAfterUpgradeFromIncomingQueueVersion2() throws Exception {
        final File dir = writeTestApp("");
        // The incoming queue of the app's licence (empty) as version 2 of the replicator left it,
        // DMIDPR included.
        final DatabaseIQUEUEHelper queue = DatabaseIQUEUEHelper.getInstance(m_context, "");
        // The helper is opened only to learn the file path, then closed and the file deleted, so
        // the table below is the only schema the file holds.
        final File fQueue = new File(queue.getWritableDatabase().getPath());
        queue.close();
        SQLiteDatabase.deleteDatabase(fQueue);
        final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fQueue, null);
        db.execSQL("CREATE TABLE master_replica_iqueue(ID integer PRIMARY KEY AUTOINCREMENT NOT NULL,IDSERVER integer,ROWID text,OPERID text,"
                + "TIMESTAMP text,OPER integer,DMID integer,PMAP integer,MAP text,SQL text,STATUS integer,APPNAME text,DMIDPR integer)");
        // User version 2 is what the helper finds when the cycle opens the file again.
        db.setVersion(2);
        db.close();
        m_server.addOperation("SRV1", INSERT_PABLO);

        runCycle("test");
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='S1' AND NAME='Pablo'"));
    }

    /** The files cycle ReplicatorIntentService enqueues after each replica cycle. */
    private void runFilesCycle(String sAppName) {
        // No component is set, and onHandleWork is called directly, so the files cycle runs on the
        // test thread.
        final Intent intent = new Intent().putExtra("com.pelvera.android.framework.appname", sAppName);
        Robolectric.buildService(ReplicatorIntentFiles.class).create().get().onHandleWork(intent);
    }

    @Test
    public void fileReachesOtherDeviceAndDamagedBlockIsSentAgain() throws Exception {
        final File dirTest = writeTestApp("");
        // The test app's gen_Clientes gets a FOTO column marked as a replicated file field, and
        // files/foto.jpg holds the nine bytes of "JPEG data".
        exec(dirTest, "ALTER TABLE gen_Clientes ADD FOTO TEXT;INSERT INTO master_replica_fields (TBL,FLD) VALUES ('gen_Clientes','FOTO')");
        final byte[] foto = "JPEG data".getBytes("UTF-8");
        new File(dirTest, "files").mkdirs();
        Files.write(new File(dirTest, "files/foto.jpg").toPath(), foto);
        insert(dirTest, "OP1", "INSERT INTO gen_Clientes (ROWID,NAME,FOTO) VALUES ('R1','Eva','foto.jpg')");
        final File dirDos = writeAppDos();

        // The replica cycle sends the row, and only the files cycle afterwards moves foto.jpg.
        runCycle("test");
        m_server.bDamageNextBlock = true;
        runFilesCycle("test");
        // With one block damaged, the server answers RPLR_CRC_ERROR and keeps no file; the next
        // files cycle sends the file again whole.
        assertTrue(m_server.lstResults.contains(RplCommand.RPLR_CRC_ERROR));
        assertTrue(m_server.mapFiles.isEmpty());
        runFilesCycle("test");
        assertArrayEquals(foto, m_server.mapFiles.get("foto.jpg"));

        runCycle("dos");
        // The dos replica cycle brings the row that names foto.jpg, and its files cycle then
        // writes the file into the dos files folder.
        runFilesCycle("dos");
        assertArrayEquals(foto, Files.readAllBytes(new File(dirDos, "files/foto.jpg").toPath()));
    }

    @Test
    public void syncsOverWebSocket() throws Exception {
        final File dir = writeTestApp("");
        // license.ini is rewritten with the WebSocket port that startWebSocket returns, plus
        // websocket=true.
        writeIni(dir, m_server.startWebSocket(), "websocket=true\n");
        insert(dir, "OP1", INSERT_EVA);
        m_server.addOperation("SRV1", INSERT_PABLO);

        runCycle("test");
        assertEquals(0, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals("OP1", m_server.lstOpers.get(1)[1]);
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='S1'"));
    }

    @Test
    public void fileDownloadOverWebSocketFallsBackToTheNextUrl() throws Exception {
        final int nClosedPort;
        // Opening a ServerSocket on port 0 and closing it gives a free port with nothing
        // listening, used for the first URL, which must fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            nClosedPort = socket.getLocalPort();
        }
        final AsyncHttpServer server = new AsyncHttpServer();
        // The /rpl socket answers every text message with result true, fixed data and the
        // request's own transacid. A message that is not JSON with a transacid closes the socket.
        server.websocket("/rpl", (webSocket, request) -> webSocket.setStringCallback(s -> {
            try {
                webSocket.send(new JSONObject().put("result", true).put("data", "QUJD")
                        .put("transacid", new JSONObject(s).getString("transacid")).toString());
            } catch (JSONException e) {
                webSocket.close();
            }
        }));
        final AsyncServerSocket socket = AsyncServer.getDefault().listen(InetAddress.getByName("127.0.0.1"), 0, server.getListenCallback());
        try {
            // The closed port comes first, so both transports must move on to the second URL to
            // get the data.
            final String[] urls = {"ws://127.0.0.1:" + nClosedPort + "/rpl", "ws://127.0.0.1:" + socket.getLocalPort() + "/rpl"};
            assertEquals("QUJD", new WebSocketTransport(m_context, null, new RemoteBrokerParams())
                    .DownloadFile(urls, "a.txt", null, 4).optString("data"));
            assertEquals("QUJD", new WebSocketTransportV2(m_context, null, new RemoteBrokerParams())
                    .downloadFile(urls, "a.txt", 4).optString("data"));
        } finally {
            // stop() runs even when an assertion fails, so the listening socket does not outlive
            // the test.
            socket.stop();
        }
    }

    @Test
    public void replicaOkBroadcastRunsTheTableNodeAndNotifiesTheReplicatedRow() throws Exception {
        final File dir = TestApp.write("<coll name=\"Avisos\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\" "
                + "notify=\"true\" notify_title=\"New customers\"><prop name=\"NAME\" type=\"T\"/></coll>", RPL_SQL);
        // The company's replica-ok-<table> node, run for each table the cycle changed.
        final File fMappings = new File(dir, "mappings.xml");
        // The replace puts the replica-ok-gen_clientes node right after the opening tag of the
        // gen_Empresas collection; its script sets CITY to Seen for ROWID S1.
        Files.write(fMappings.toPath(), new String(Files.readAllBytes(fMappings.toPath()), "UTF-8").replace("FROM gen_Empresas\" idfieldname=\"ID\">",
                "FROM gen_Empresas\" idfieldname=\"ID\"><replica-ok-gen_clientes><script language=\"vbscript\">appData.GetCollection(\"Clientes\")"
                + ".ExecuteSqlString \"UPDATE gen_Clientes SET CITY='Seen' WHERE ROWID='S1'\"\r\n</script></replica-ok-gen_clientes>").getBytes("UTF-8"));
        final XoneApplication app = TestApp.load(dir);
        app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
        xoneApp.get().setAppisLoad(true);
        writeIni(dir, m_server.getPort(), "");
        final NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The rows already there are seen once.
        new ReplicaOkThread("test", null).run();
        // Clearing the notifications from that first pass leaves only those caused by the cycle
        // below.
        notificationManager.cancelAll();

        m_server.addOperation("SRV1", INSERT_PABLO);
        runCycle("test");
        // The manifest's XoneBroadcastReceiver gets the replicator's replica-ok broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls for up to 10 s (100 × 100 ms), since the notification can arrive after the looper
        // is idle.
        for (int i = 0; i < 100 && shadowOf(notificationManager).getAllNotifications().isEmpty(); i++)
            Thread.sleep(100);
        xoneApp.get().setAppisLoad(false);
        final Notification notification = shadowOf(notificationManager).getNotification(155555);
        assertEquals("New customers\n", shadowOf(notification).getContentText().toString());
        // The replica-ok-gen_clientes script also ran, so Pablo's row now has CITY Seen.
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM gen_Clientes WHERE ROWID='S1' AND CITY='Seen'"));
    }

    @Test
    public void replicaOkAsksMainEntryToRefreshItsPanel() throws Exception {
        // mainEntry loads the app behind the licence, logs on and shows its menu.
        final mainEntry me = MainEntryStartTest.startBehindLicence(writeTestApp(""),
                "<app name=\"test\" autologon=\"true\" autologon-password=\"" + TestApp.PASSWORD + "\"/>",
                "<appwizard><menus name=\"main\"><item name=\"page\"><props caption=\"Main\"/>"
                + "<item name=\"clientes\"><props caption=\"Customers\"/><coll name=\"Clientes\" mode=\"0\"/></item></item></menus></appwizard>",
                "FROM gen_Empresas\" idfieldname=\"ID\">", "FROM gen_Empresas\" idfieldname=\"ID\"><replica-ok/>");
        // as the load task does
        xoneApp.get().setAppisLoad(true);
        // The autologon set in the app definition has completed logon.
        assertTrue(xoneApp.get().bLoginFinished);

        m_server.addOperation("SRV1", INSERT_PABLO);
        runCycle("test");
        // The broadcast starts the replica-ok thread; the main looper runs only until the thread's
        // message is queued, so that it is not handled before it is seen.
        while (!shadowOf(Looper.getMainLooper()).isIdle() && !me.getHandler().hasMessages(2012))
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The replica-ok thread asks mainEntry's handler to refresh the panel (2012).
        for (int i = 0; i < 100 && !me.getHandler().hasMessages(2012); i++)
            Thread.sleep(100);
        xoneApp.get().setAppisLoad(false);
        assertTrue(me.getHandler().hasMessages(2012));
        // Idling the main looper lets the handler take message 2012, so the message is no longer
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(me.getHandler().hasMessages(2012));
    }

    @Test
    public void consoleReportsRecordsAndAuthentication() throws Exception {
        final File dir = writeTestApp("");
        insert(dir, "OP1", INSERT_EVA);
        m_server.addOperation("SRV1", INSERT_PABLO);
        // The console mainEntry's menu opens (showReplicaConsole), refreshed after the cycle.
        final Intent intent = new Intent(m_context, ReplicaConsoleActivity.class).putExtra("appname", "test");
        // The activity is set up before the cycle, so clicking refresh after the cycle is what
        // makes it read the figures again.
        final ReplicaConsoleActivity activity = Robolectric.buildActivity(ReplicaConsoleActivity.class, intent).setup().get();
        runCycle("test");
        activity.findViewById(R.id.replicaconsolerefresh).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.replicaconsolerecords)).getText().toString()
                .startsWith("Sent: 1 (total 1)\nReceived: 1 (total 1)"));

        final XoneReplicaConsole console = new XoneReplicaConsole(xoneApp.get(), null);
        // One record sent (OP1) and one received (SRV1), matching the console's text.
        assertEquals(1, console.Invoke("RecordsTx", 0, new Object[0]));
        assertEquals(1, console.Invoke("RecordsRx", 0, new Object[0]));

        NativeObject result = console.testAuthentication();
        assertEquals(true, ScriptableObject.getProperty(result, "result"));
        // Once the server refuses logons through nRefuseLogon, the same check returns result false
        // with the error "Logon failed".
        m_server.nRefuseLogon = 210;
        result = console.testAuthentication();
        assertEquals(false, ScriptableObject.getProperty(result, "result"));
        assertEquals("Logon failed", ScriptableObject.getProperty(result, "error"));
    }

    @Test
    public void operationQueuedWhileServerIsDownIsSentLater() throws Exception {
        final int nClosedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            nClosedPort = socket.getLocalPort();
        }
        final File dir = writeTestApp("");
        writeIni(dir, nClosedPort, "");
        insert(dir, "OP1", INSERT_EVA);

        // The first cycle cannot connect, so OP1 stays queued and the error-repeat counter becomes
        // 1.
        runCycle("test");
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals(1, getErrorRepeat());
        // Backoff: the next cycle in 5 seconds instead of the frequency (300 s).
        final AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        // Delay from now to the next alarm, in elapsed-realtime milliseconds.
        final long nDelay = shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue(nDelay > 0 && nDelay <= 5000);

        // Pointing license.ini at the live server lets the second cycle send OP1 and reset the
        // counter to 0.
        writeIni(dir, m_server.getPort(), "");
        runCycle("test");
        assertEquals(0, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals("OP1", m_server.lstOpers.get(0)[1]);
        assertEquals(0, getErrorRepeat());
    }

    @Test
    public void slowServerAnswerWithinTheTimeoutIsWaitedFor() throws Exception {
        final File dir = writeTestApp("timeout=14\n");
        insert(dir, "OP1", INSERT_EVA);
        // The logon answer comes past half of the 14 s timeout, well within the whole of it.
        m_server.nDelayNextAnswer = 8000;

        runCycle("test");
        assertEquals(0, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals("OP1", m_server.lstOpers.get(0)[1]);
    }

    @Test
    public void unknownSessionLogsOnAgain() throws Exception {
        final File dir = writeTestApp("");
        // The first cycle logs on with nothing queued; forgetSessions then makes the server forget
        // that session.
        runCycle("test");
        m_server.forgetSessions();
        insert(dir, "OP1", INSERT_EVA);

        runCycle("test");
        // The server answers RPLR_NO_SESSION, and the cycle logs on again and still sends OP1.
        assertTrue(m_server.lstResults.contains(RplCommand.RPLR_NO_SESSION));
        assertEquals(0, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertEquals("OP1", m_server.lstOpers.get(0)[1]);
    }

    @Test
    public void refusedLogonSendsNothing() throws Exception {
        final File dir = writeTestApp("");
        insert(dir, "OP1", INSERT_EVA);
        m_server.nRefuseLogon = 210;

        runCycle("test");
        // The refused logon leaves OP1 queued, sends no command 46 and counts one error.
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
        assertFalse(m_server.lstCommands.contains(46));
        assertEquals(1, getErrorRepeat());
    }

    @Test
    public void cycleOfAllAppsSchedulesTheNextCycleOfEachApp() throws Exception {
        writeTestApp("");
        writeAppDos();

        // As Utils.startReplicator starts it: no app name, a cycle for every app.
        runCycle(null);
        final AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        final ArrayList<String> lstApps = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            lstApps.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.pelvera.android.framework.appname"));
        assertEquals(2, lstApps.size());
        assertTrue(lstApps.contains("test") && lstApps.contains("dos"));
    }

    @Test
    public void noDataOverMobileNetworkWhenRestricted() throws Exception {
        final File dir = writeTestApp("RestrictionWithMobileNetwork={\"data\":false}\n");
        insert(dir, "OP1", INSERT_EVA);
        final ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected mobile one, which RestrictionWithMobileNetwork
        // {"data":false} rules out for data.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        runCycle("test");
        // No command at all reached the server, and OP1 stays queued for a later cycle.
        assertTrue(m_server.lstCommands.isEmpty());
        assertEquals(1, count(dir, "SELECT COUNT(*) FROM master_replica_queue"));
    }

    @Test
    public void mapsAnRlRowWhoseIdIsBeyondTheIntRange() throws Exception {
        final File dir = writeTestApp("");
        // 5000000000 is above Integer.MAX_VALUE, 2147483647, so this Rl ID fits only in a long.
        exec(dir, "INSERT INTO Rl (ID,T1,F1,T2,F2) VALUES (5000000000,'gen_Pedidos','IDCLIENTE','gen_Clientes','ID')");
        final SqlMapper mapper = new SqlMapper("ROWID");
        assertTrue(mapper.Initialize(DriverManager.getConnection(new File(dir, "bd/gestion.db")), false));
        // Initialize must still succeed and build the mapping from gen_Pedidos.IDCLIENTE to
        // gen_Clientes.ID.
        assertNotNull(mapper.GetTableMapping("gen_Pedidos"));
    }

    @Test
    public void preparsedSqlWithLongWhereRoundTrips() throws Exception {
        final StringBuilder builder = new StringBuilder();
        // Builds a 40000-character literal for the WHERE clause.
        for (int i = 0; i < 40000; i++)
            builder.append('x');
        final SqlParser parser = new SqlParser("ROWID");
        parser.ParseSqlString("UPDATE gen_Clientes SET NAME='Eva' WHERE NAME='" + builder + "'");

        final SqlParser copy = new SqlParser("ROWID");
        // Deserialize must accept what Serialize produced and give back the same WHERE sentence.
        assertTrue(copy.Deserialize(parser.Serialize()));
        assertEquals(parser.GetWhereSentence(), copy.GetWhereSentence());
    }
}
