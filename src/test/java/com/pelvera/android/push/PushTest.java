package com.pelvera.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.xone.xonepushlibrary.R;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.framework.mainEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * Push messages as the host hands them to the manifest's messaging service, the work it queues
 * run by FrameworkPushIntentService, and the notification's click.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A message as FCM delivers it: its data keys are the extras of the host's intent. */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        // These are keys a delivered FCM message carries, on top of its data keys.
        bundle.putString("from", "1234");
        bundle.putString("google.message_id", "0:1");
        // Arguments come as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    /** Runs the work as the JobIntentService queue would hand it over. */
    private static void handle(RemoteMessage message) {
        // onHandleWork runs synchronously on the test thread, without going through the job
        // scheduler.
        Robolectric.buildService(FrameworkPushIntentService.class).create().get().onHandleWork(message.toIntent());
    }

    private Notification notification(int nId) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nId);
    }

    private String startedServiceSource() {
        Intent intent = shadowOf(app).getNextStartedService();
        // getNextStartedService removes the intent it returns, so every call checks only services
        // started since the previous call. It returns null when none was started.
        return intent == null ? null : intent.getComponent().getClassName() + " " + intent.getStringExtra("com.pelvera.android.replicator.source");
    }

    @Test
    public void pushServerMessagePostsNotificationWhoseClickOpensMainEntry() throws Exception {
        RemoteMessage message = message("source", "push_server", "title", "Orders", "message", "New order", "order", "42");
        Robolectric.buildService(XOneFirebaseMessagingService.class).create().get().onMessageReceived(message);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The messaging service hands the work over as job 1500 for FrameworkPushIntentService,
        // not by handling it itself.
        assertEquals(FrameworkPushIntentService.class.getName(), scheduler.getPendingJob(1500).getService().getClassName());

        handle(message);
        // Every push in these tests posts under notification id 888, so the absence of 888 means
        // nothing was posted.
        Notification notification = notification(888);
        assertEquals("Orders", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New order", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // No app running: the click starts the launcher with the message's data
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(mainEntry.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("executeOnRecovery", false));
        Bundle extras = started.getBundleExtra("intentBundle");
        assertEquals("42", extras.getString("order"));
        // The message's data reaches mainEntry without its "source" key.
        assertNull(extras.getString("source"));
    }

    @Test
    public void clickWhileTheAppRunsRunsItsCompanyNode() throws Exception {
        File dir = TestApp.write(null, null);
        File mappings = new File(dir, "mappings.xml");
        String sMappings = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8);
        // The click node goes at the end of the collection just before Clientes. If this exact
        // text is not found, replace changes nothing and the assertion on NAME fails.
        Files.write(mappings.toPath(), sMappings.replace("</coll>\n<coll name=\"Clientes\"", "<onpushnotificationclick><param name=\"e\"/>"
                + "<script language=\"vbscript\">self(\"NAME\") = e.order</script></onpushnotificationclick>\n</coll>\n<coll name=\"Clientes\"")
                .getBytes(StandardCharsets.UTF_8));
        XoneApplication appData = TestApp.load(dir);
        appData.LogonUser(TestApp.USER, TestApp.PASSWORD, null);

        handle(message("source", "push_server", "title", "Orders", "order", "42"));
        notification(888).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // With an app running, the click starts no activity. It runs the company node's script
        // instead, which copies e.order into NAME.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("42", appData.getCurrentCompany().get("NAME"));
    }

    @Test
    public void replicatorPushIsMappedToTheAppByItsDatabaseKey() throws Exception {
        // license.ini's database=DB7 is what ties a replicator message's database_id to this app
        // folder.
        File dir = new File(app.getApplicationInfo().dataDir, "app_sales");
        dir.mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "database=DB7\nhostname=127.0.0.1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.ini").toPath(), "title=Sales\n".getBytes(StandardCharsets.UTF_8));

        handle(message("source", "replicator_server", "database_id", "DB9", "message", "3 new orders"));
        // DB9 matches no installed app, so neither a notification nor the replicator service
        // follows.
        assertNull(notification(888));
        assertNull(startedServiceSource());

        handle(message("source", "replicator_server", "database_id", "DB7", "message", "3 new orders"));
        Notification notification = notification(888);
        assertNotNull(notification);
        // The title comes from the matched app's app.ini.
        assertEquals("Sales", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new orders", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("com.pelvera.replicator.ReplicatorIntentService Push", startedServiceSource());
    }

    @Test
    public void cloudPushSendsTheAppDatabaseToTheLogServer() throws Exception {
        TestApp.load();
        final ArrayBlockingQueue<String> uploads = new ArrayBlockingQueue<>(1);
        // The log server of R.string.default_log_server_url
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8765), 0);
        server.createContext("/log", exchange -> {
            // ISO-8859-1 maps every byte to one char, so the zip bytes in the multipart body
            // cannot break the text checks.
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // The response length 2 is the byte count of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        server.start();
        try {
            handle(message("source", "cloud", "app_name", "test", "send_database", "true"));
            // poll returns null after 20 s without an upload, and the next assertion then fails.
            String sUpload = uploads.poll(20, TimeUnit.SECONDS);
            assertNotNull(sUpload);
            assertTrue(sUpload.contains("name=\"uploadedfile\";filename=\"/framework_"));
            // The zip holds the app's database
            assertTrue(sUpload.contains("gestion.db"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void otherSources() throws Exception {
        // A push server asking for a replica, with nothing to show
        handle(message("source", "push_server", "start_replica", "true"));
        assertNull(notification(888));
        assertEquals("com.pelvera.replicator.ReplicatorIntentService Push", startedServiceSource());

        // Google's own messages and CloudStudio's in a release build are ignored
        handle(message("message_type", "deleted_messages"));
        handle(message("source", "cloudstudio", "start_hotswap_server", "true"));
        assertNull(notification(888));
        assertNull(startedServiceSource());
        assertNull(ShadowToast.getLatestToast());

        // A push server waking the live apps installed on the device
        PackageInfo live = new PackageInfo();
        live.packageName = "com.example.live";
        live.applicationInfo = new ApplicationInfo();
        live.applicationInfo.packageName = live.packageName;
        live.applicationInfo.metaData = new Bundle();
        live.applicationInfo.metaData.putBoolean("isXOneLive", true);
        shadowOf(app.getPackageManager()).installPackage(live);
        handle(message("source", "push_server", "start_live", "true"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.example.live/com.pelvera.live.services.LiveUpdateService", started.getComponent().flattenToString());

        // CloudStudio's in a debuggable build
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        handle(message("source", "cloudstudio", "start_hotswap_server", "true"));
        // The toast is posted to the main looper, so it only shows after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.starting_hotswap_server_by_corestudio_push_request), ShadowToast.getTextOfLatestToast());
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;

        // A message with no source is the old replicator's
        handle(message("message", "Replica pending"));
        // With no source and no app title, the notification's title is "XOne".
        assertEquals("XOne", notification(888).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.pelvera.replicator.ReplicatorIntentService Push", startedServiceSource());
    }
}
