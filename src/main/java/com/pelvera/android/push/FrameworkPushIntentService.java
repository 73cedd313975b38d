/*
 * Handles incoming push messages as queued JobIntentService work. onHandleWork reads the intent
 * extras and logs the send time and priority in debuggable builds. It then dispatches on the
 * "source" extra to handlers that start the replicator, start live-update services, show
 * notifications, forward hotswap commands, or upload logs and databases. A push with no source
 * takes the older replicator path. A static cache shared by all instances in the process maps
 * database ids to application info, found by scanning the app_ directories of the data directory.
 * Exceptions from any handler reach the last edit view's error handler, or the stack trace when no
 * view exists.
 */
package com.pelvera.android.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.android.xone.xonepushlibrary.R;
import com.pelvera.absclass.HotswapMessage;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.bugreporter.SendDatabaseTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class FrameworkPushIntentService extends JobIntentService {
    private static final String TAG_PUSH = "FrameworkPushService";
    /**
     * The same channel id is used both to create the channel and to build notifications on API
     * 26+, so the two uses must stay equal.
     */
    private static final String PUSH_NOTIFICATION_CHANNEL = "FrameworkPushIntentServiceChannel";

    /**
     * Pushes that reuse this id replace each other's notification instead of stacking.
     */
    private static final int PUSH_NOTIFICATION_ID_DEFAULT = 888;
    /**
     * The key is the license database id. Entries are only added, on a successful directory match,
     * and this class never removes them.
     */
    private static final HashMap<String, XOneApplicationInfo>
            lstApplications = new HashMap<>();

    @Override
    protected void onHandleWork (@NonNull final Intent intent) {
        if (intent == null)
            return;

        try {
            if (Utils.isDebuggable (getApplicationContext ()))
                Utils.inspectIntent (TAG_PUSH, intent);

            Bundle extras = intent.getExtras ();
            // This exception is caught below and reported like any handler failure.
            if (extras == null)
                throw new NullPointerException ("Push notification error, no extras received on intent");

            logSentDate (getApplicationContext (), extras);
            logPriority (getApplicationContext (), extras);

            String source = getSource (extras);

            // compareTo(...) == 0 means an exact match. For example, extras holding only
            // message_type become "gcm" and are ignored, while extras with neither key go to
            // doOldReplicatorPush.
            if (!TextUtils.isEmpty (source)) {
                if (source.compareTo ("replicator_server") == 0)
                    doNewReplicatorPush (intent);
                else if (source.compareTo ("push_server") == 0)
                    doPushServer (intent);
                else if (source.compareTo ("cloudstudio") == 0)
                    doCloudStudioPush (intent);
                else if (source.compareTo ("cloud") == 0)
                    doCloudPush (intent);
                else if (source.compareTo ("gcm") == 0)
                    DebugLog ("Push notification received from GCM. No need to do anything with it, ignoring.");
                else
                    DebugLog ("Unknown push source " + source + ", ignoring push message.");
            }
            else
                doOldReplicatorPush (intent);
        }
        catch (final Exception e) {
            // getLastEditView may be null when no view is open, and then the error is only
            // printed.
            final IXoneActivity v = (IXoneActivity) getApp ().getLastEditView ();
            if (v != null)
                v.handleError(e);
            else
                e.printStackTrace ();
        }
    }

    private void doPushServer (@NonNull final Intent intent) {
        final Bundle extras = intent.getExtras ();

        // Flags arrive as string extras and default to false, so an absent key leaves the
        // replicator and the live service alone.
        boolean start_replica = BundleUtils.SafeGetStringAsBoolean (extras, "start_replica", false);
        if (start_replica)
            Utils.startReplicator (getApplicationContext (), "Push", null, null);

        boolean start_live = BundleUtils.SafeGetStringAsBoolean (extras, "start_live", false);
        if (start_live) {
            startXOneLive ();
        }

        // The notification_* keys win over the plain keys. For example, {title: "A",
        // notification_title: ""} gives the title "A", and neither key gives "".
        String title = BundleUtils.SafeGetString (extras, "notification_title");
        if (TextUtils.isEmpty (title))
            title = BundleUtils.SafeGetString (extras, "title", "");

        String message = BundleUtils.SafeGetString (extras, "notification_message");
        if (TextUtils.isEmpty (message))
            message = BundleUtils.SafeGetString (extras, "message", "");

        // The id also serves as the PendingIntent request code. FLAG_CANCEL_CURRENT drops an
        // earlier pending intent with the same id, so a click always carries the latest push.
        int notificationId = BundleUtils.SafeGetInteger (extras, "notification_id", PUSH_NOTIFICATION_ID_DEFAULT);

        // A notification is shown only when at least one of title and message is non-empty.
        if (!TextUtils.isEmpty (title) || !TextUtils.isEmpty (message)) {
            Intent clickIntent = new Intent (getApplicationContext (), PushNotificationClickReceiver.class);
            // The whole original intent travels as a parcelable extra, and the click receiver
            // reads it back under the same key.
            clickIntent.putExtra (PushNotificationClickReceiver.PUSH_SERVER_INTENT, intent);

            PendingIntent pendingIntent = PendingIntent.getBroadcast (getApplicationContext (),
                    notificationId,
                    clickIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            showNotification (notificationId, title, message, pendingIntent);
        }
    }

    private void doCloudStudioPush (@NonNull final Intent intent) throws Exception {
        // Studio commands are acted on only in debuggable builds.
        if (!Utils.isDebuggable (getApplicationContext ())) {
            DebugLog ("doCloudStudioPush(): Push message received, but this is not a debuggable build. Ignoring push notification.");
            return;
        }

        final IXoneAndroidApp app = getApp ();
        final Bundle extras = intent.getExtras ();
        if (extras == null) {
            DebugLog ("doCloudStudioPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        boolean start_hotswap_server = BundleUtils.SafeGetStringAsBoolean (extras, "start_hotswap_server", false);
        // A start request ends handling of this push once the toast is shown, so
        // command_json_string in the same message is not processed.
        if (start_hotswap_server) {
            Utils.showToast (
                getApplicationContext (),
                R.string.starting_hotswap_server_by_corestudio_push_request
            );

            return;
        }

        if (extras.containsKey ("command_json_string")) {

            // Any exception thrown while parsing or handling the command propagates to the catch
            // in onHandleWork.
            final JSONObject commandObject = BundleUtils.UnsafeGetStringAsJsonObject (extras, "command_json_string");
            final HotswapServer hotswapServer = getHotswapServer ();
            final HotswapServerTransport hotswapServerTransport = app.getHotswapServerTransport ();

            HotswapMessage response = hotswapServer.handleClientResponse (commandObject);

            // Commands that produce no response send nothing back through the transport.
            if (response != null) {
                hotswapServerTransport.send (response);
            }
        }
    }

    private void doCloudPush (@NonNull final Intent intent) {
        if (intent == null) {
            DebugLog ("doCloudPush(): Empty intent, ignoring push notification.");
            return;
        }

        final Bundle extras = intent.getExtras ();
        if (extras == null) {
            DebugLog ("doCloudPush(): Empty extras bundle on intent, ignoring push notification.");
            return;
        }

        String appName = BundleUtils.SafeGetString (extras, "app_name", "");
        boolean sendAllDebugInfo = BundleUtils.SafeGetStringAsBoolean (extras, "send_all_debug_info", false);
        boolean sendLog = BundleUtils.SafeGetStringAsBoolean (extras, "send_log", false);
        boolean sendDatabase = BundleUtils.SafeGetStringAsBoolean (extras, "send_database", false);

        // The sentinel applies the request to every app folder that holds a database. If sendLog
        // or sendAllDebugInfo is set, sendLog runs once for each app found.
        if (appName.compareTo ("##ALL_APPS##") == 0) {
            ArrayList<String> appsWithDatabase = getAppsWithDatabase ();

            for (String app : appsWithDatabase) {
                doCloudPushForApp (app, sendAllDebugInfo, sendLog, sendDatabase);
            }
        }
        else
            doCloudPushForApp (appName, sendAllDebugInfo, sendLog, sendDatabase);
    }

    private void doCloudPushForApp (String appName, boolean sendAllDebugInfo, boolean sendLog, boolean sendDatabase) {
        // sendAllDebugInfo overrides the separate flags and sends the database even when appName
        // is empty. Otherwise the database is sent only for a non-empty name.
        if (sendAllDebugInfo) {
            sendLog ();
            sendDatabase (appName);
        } else {
            if (sendLog)
                sendLog ();

            if (!TextUtils.isEmpty (appName) && sendDatabase)
                sendDatabase (appName);
        }
    }

    private void sendLog () {
        IXoneAndroidApp app = getApp ();
        IXoneActivity v = (IXoneActivity) app.getLastEditView ();
        View root = null;

        // The content root is passed only when a last edit view exists, and that view is cast to
        // Activity.
        if (v != null)
            root = ((Activity) v).findViewById (android.R.id.content);

        SendBugReportTask sendBugReportTask = new SendBugReportTask (app, root, null, null);

        // On API 11+ the task runs on the shared thread pool instead of the serial default
        // executor, so it can run alongside the database task.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            sendBugReportTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendBugReportTask.execute ();
    }

    private void sendDatabase (String appName) {
        SendDatabaseTask sendDatabaseTask = new SendDatabaseTask (getApp (), appName);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            sendDatabaseTask.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        else
            sendDatabaseTask.execute ();
    }

    @NonNull
    private File getDataDirectory () {
        ApplicationInfo appInfo = getApp ().getApplicationInfo ();
        return new File (appInfo.dataDir);
    }

    @NonNull
    public ArrayList<String> getAppsWithDatabase () {
        ArrayList<String> apps = new ArrayList<> ();

        // A directory such as "app_sales" that contains bd/gestion.db yields "sales", because
        // substring(4) strips the "app_" prefix. Directories without that file are skipped.
        for (File file : getDataDirectory ().listFiles ()) {
            String appName = file.getName ();

            if (file.isDirectory () && appName.startsWith ("app_")) {
                File dbFile = new File (file, "bd/gestion.db");
                if (dbFile.exists ())
                    apps.add (appName.substring (4));
            }
        }

        return apps;
    }



    @NonNull
    private static String getSource (@NonNull final Bundle extras) {
        // Any non-empty message_type maps to "gcm". If both keys are empty, the result is "",
        // which sends the push down the old replicator path.
        String source = BundleUtils.SafeGetString (extras, "source", "");
        if (TextUtils.isEmpty (source)) {
            //Source not defined, check whether this is a GCM push notification
            source = BundleUtils.SafeGetString (extras, "message_type", "");

            if (!TextUtils.isEmpty (source))
                source = "gcm";
        }

        return source;
    }

    private void doNewReplicatorPush (@NonNull final Intent intent)
            throws  IOException, NoSuchAlgorithmException {

        Bundle extras = intent.getExtras ();
        // This path prefers "message" over "notification_message", the reverse of the order
        // doPushServer uses for its text.
        String message = BundleUtils.SafeGetString (extras, "message");
        if (TextUtils.isEmpty (message))
            message = BundleUtils.SafeGetString (extras, "notification_message");

        String databaseId = BundleUtils.SafeGetString (extras, "database_id");
        if (TextUtils.isEmpty (databaseId)) {
            DebugLog ("A new replicator push has been received, but no database id has been set. Cancelling.");
            return;
        }

        // The builder is filled with the app title by getXOneApplicationInfo and stays empty when
        // nothing is appended.
        StringBuilder appTitle = new StringBuilder ();

        XOneApplicationInfo appInfo = getXOneApplicationInfo (databaseId, appTitle);
        if (appInfo == null) {
            DebugLog (
                    "Push received from replicator server (database id is " + databaseId +
                    ") but application is not installed...");
            return;
        }

        // A cached entry whose directory has vanished stops here, without a notification and
        // without starting the replicator.
        if (!appInfo.isInstalled ())
            //The application directory no longer exists, cancel
            return;

        // shownotify comes from license.ini and defaults to true.
        if (appInfo.getShowNotify ()) {
            if (TextUtils.isEmpty (message))
                DebugLog ("A new replicator push has been received, but no notification message has been set. Not showing any notification.");
            else
                showNotification (PUSH_NOTIFICATION_ID_DEFAULT, appTitle.toString (), message);
        }

        // The replicator starts even when no notification is shown.
        Utils.startReplicator (getApplicationContext(), "Push", null, null);
    }

    private void doOldReplicatorPush (@NonNull final Intent intent) {
        Bundle extras = intent.getExtras ();
        String message = BundleUtils.SafeGetString (extras, "message");

        // The title is always "XOne". A null or empty message leaves the notification without
        // content text.
        showNotification (PUSH_NOTIFICATION_ID_DEFAULT, "XOne", message);
        Utils.startReplicator (getApplicationContext(), "Push", null, null);
    }

    @Nullable
    private XOneApplicationInfo getXOneApplicationInfo (@NonNull final String databaseId,
                                                        @NonNull StringBuilder appNameBuilder)
            throws IOException, NoSuchAlgorithmException {

        // A cached entry is reused only while isSameCrcChecksum returns true. Otherwise the full
        // directory scan below runs again.
        XOneApplicationInfo info = lstApplications.get (databaseId);
        if (info != null && info.isSameCrcChecksum ()) {
            File dir = info.getPath();
            if (dir.exists () && dir.isDirectory ()) {
                // The title is appended only when the directory still exists. Otherwise the entry
                // is returned with installed set to false and the builder left empty.
                appNameBuilder.append (info.getTitle ());
                info.setInstalled (true);
                return  info;
            }

            info.setInstalled (false);
            return info;
        }

        ApplicationInfo ai = getApplicationInfo ();
        File dataDir = new File (ai.dataDir);

        final File [] dirContent = dataDir.listFiles ();

        //Check which application corresponds to the database id we obtained from push
        for (File dir : dirContent) {
            if (!dir.isDirectory ())
                continue;

            String dirName = dir.getName ();
            if (!dirName.startsWith ("app_"))
                continue;

            File appFile = new File (dir, "app.ini");
            File licenseFile = new File (dir, "license.ini");

            // A candidate needs both app.ini and license.ini present as regular files, and both
            // must load.
            if (!appFile.exists () || !appFile.isFile () || !licenseFile.exists () || !licenseFile.isFile ())
                continue;

            IniFileHandler appIni = new IniFileHandler ();
            if (!appIni.LoadFile (appFile))
                continue;

            IniFileHandler licenseIni = new IniFileHandler ();
            if (!licenseIni.LoadFile (licenseFile))
                continue;

            String caption = getAppNameFromIniFiles (appIni, licenseIni);
            String databaseBID = licenseIni.getValue ("database");
            boolean showNotify = StringUtils.ParseBoolValue (licenseIni.getValue ("shownotify"), true);

            if (TextUtils.isEmpty (databaseBID))
                continue;

            // An info object is built for every valid candidate, but only a matching one is cached
            // and returned.
            info = new XOneApplicationInfo (caption, showNotify, dir);

            // The first directory whose license database equals the pushed id wins. If none
            // matches, the method returns null.
            if (databaseId.compareTo (databaseBID) == 0) {
                lstApplications.put (databaseBID, info);
                appNameBuilder.append (caption);
                info.setInstalled (true);
                return  info;
            }
        }

        return null;
    }

    private String getAppNameFromIniFiles (@NonNull final IniFileHandler appIni,
                                           @NonNull final IniFileHandler licenseIni) {
        // The caption falls back from app.ini title to app.ini caption, then to license.ini name,
        // then to "XOne".
        String caption = appIni.getValue ("title");
        if (TextUtils.isEmpty (caption)) {
            caption = appIni.getValue ("caption");
            if (TextUtils.isEmpty (caption)) {
                caption = licenseIni.getValue ("name");
                if (TextUtils.isEmpty (caption))
                    caption = "XOne";
            }
        }

        return caption;
    }

    private void showNotification (int notificationId,
                                   @Nullable final String title,
                                   @Nullable final String message) {
        showNotification (notificationId, title, message, null);
    }

    private void showNotification (int notificationId,
                                   @Nullable final String title,
                                   @Nullable final String message,
                                   @Nullable final PendingIntent pendingIntent) {

        // The channel is registered before every notification, so it exists when notify runs on
        // API 26+.
        addNotificationChannel ();
        NotificationManager notificationManager =
                getNotificationManager ();

        NotificationCompat.Builder notificationBuilder;

        // API 26+ requires a channel id on the builder. Older versions use the builder without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext (),
                    PUSH_NOTIFICATION_CHANNEL);
        }
        else
            notificationBuilder = new NotificationCompat.Builder (getApplicationContext ());

        notificationBuilder.setLights (1000, 1000, 1000);
        notificationBuilder.setSmallIcon (R.drawable.iconfornotifications);
        notificationBuilder.setAutoCancel (true);
        if (pendingIntent != null)
            notificationBuilder.setContentIntent (pendingIntent);

        // The message fills the collapsed text, the ticker and the expandable big-text view.
        if (!TextUtils.isEmpty (message)) {
            notificationBuilder.setContentText (message);
            notificationBuilder.setTicker (message);
            notificationBuilder.setStyle (new NotificationCompat.BigTextStyle ().bigText (message));
        }

        if (!TextUtils.isEmpty (title))
            notificationBuilder.setContentTitle (title);

        // Sound and vibration come from the system defaults. Lights are not in the defaults, so
        // the setLights call above stays in effect.
        int defaults =  (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        notificationBuilder.setDefaults (defaults);

        notificationManager.notify (notificationId, notificationBuilder.build ());
    }

    private void addNotificationChannel () {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationChannel channel = new NotificationChannel(
            PUSH_NOTIFICATION_CHANNEL
            , "XOne Android Framework"
            , NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription ("General notifications channel");

        NotificationManager notificationManager =
                getNotificationManager ();

        notificationManager.createNotificationChannel (channel);
    }

    private void startXOneLive () {
        // If this APK declares isXOneLive in its own manifest meta-data, the embedded service
        // runs. Otherwise every installed package that declares it receives a launch.
        if (isXOneLiveEmbedded ())
            launchEmbeddedXOneLive ();
        else {
            ArrayList<String> liveApplications = findXOneLiveApps ();

            for (String liveApp : liveApplications)
                launchXOneLive (liveApp);
        }
    }

    public ArrayList<String> findXOneLiveApps () {
        // GET_META_DATA is needed so that applicationInfo.metaData is filled in for the check
        // below.
        List<PackageInfo> packages = getApplicationContext ()
                .getPackageManager ()
                .getInstalledPackages (PackageManager.GET_META_DATA);

        ArrayList<String> appList = new ArrayList<> ();

        for (PackageInfo packageInfo : packages) {
            ApplicationInfo info = packageInfo.applicationInfo;
            if (info == null)
                continue;

            Bundle metaData = info.metaData;
            // A package qualifies only when the key exists and its boolean value is true.
            if (metaData == null || !metaData.containsKey ("isXOneLive"))
                continue;

            if (metaData.getBoolean ("isXOneLive"))
                appList.add (packageInfo.packageName);
        }

        return appList;
    }

    public void launchXOneLive (@NonNull final String packageName) {
        Utils.runLiveService (getApplicationContext (),
                packageName,
                "com.pelvera.live.services.LiveUpdateService",
                false,
                TAG_PUSH);
    }

    private void launchEmbeddedXOneLive () {
        // The class is looked up by name. A null result means this APK does not include it, so the
        // launch is skipped after logging.
        final Class<?> targetClass = WrapReflection.SafeGetClass ("com.pelvera.live.services.LiveUpdateService");
        if (targetClass == null) {

            DebugLog (
                    "Error in launchEmbeddedXOneLive(), cannot find LiveUpdateService class");
            return;
        }

        Utils.runLiveService (getApplicationContext (),
                targetClass,
                false,
                TAG_PUSH);
    }

    /**
     * A missing entry for this app's own package is rethrown unchecked and ends in the catch of
     * onHandleWork.
     */
    private boolean isXOneLiveEmbedded () {
        try {
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            Bundle extras = ai.metaData;

            return BundleUtils.SafeGetBoolean (extras, "isXOneLive", false);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException (e);
        }
    }

    /**
     * The hotswap server is started lazily, on the first command that needs it.
     */
    private HotswapServer getHotswapServer () throws Exception {
        IXoneAndroidApp app = getApp ();
        HotswapServer server = app.getHotswapServer ();

        if (server != null)
            return server;

        //The hotswap server has not been started on this instance. Start it.
        return app.startHotswapServer ();
    }

    private void logSentDate (@NonNull final Context context, @Nullable final Bundle extras) {
        if (extras == null || !Utils.isDebuggable (context))
            return;

        try {
            final long milliseconds = System.currentTimeMillis ();
            // The sender's timestamp is read from "google.sent_time". The default -1, or any value
            // of zero or less, counts as absent.
            final long intentMilliseconds = BundleUtils.SafeGetLong (extras, "google.sent_time", -1);
            if (intentMilliseconds <= 0) {
                DebugLog ("Push notification does not contain the date when it was sent");
                return;
            }

            // sentDate holds the current device time and intentDate the sender's time, and both
            // are printed with Date.toString.
            Date sentDate = new Date (milliseconds);
            Date intentDate = new Date (intentMilliseconds);

            DebugLog ("Push notification date sent from google: " + intentDate.toString () + ". Current date: " + sentDate.toString ());
        }
        catch (final Exception e) {
            e.printStackTrace ();
        }
    }

    private void logPriority (@NonNull final Context context, @Nullable final Bundle extras) {
        if (extras == null || !Utils.isDebuggable (context))
            return;

        try {
            final String originalPriority = BundleUtils.SafeGetString (
                    extras,
                    "google.original_priority",
                    ""
            );

            final String deliveredPriority = BundleUtils.SafeGetString (
                    extras,
                    "google.delivered_priority",
                    ""
            );

            if (!TextUtils.isEmpty (originalPriority)) {
                DebugLog ("Push notification original priority set by source: " + originalPriority);
            }

            if (!TextUtils.isEmpty (deliveredPriority)) {
                DebugLog ("Push notification delivered priority by google: " + deliveredPriority);
            }
        }
        catch (final Exception e) {
            e.printStackTrace ();
        }
    }

    @NonNull
    private NotificationManager getNotificationManager () {
        Object service = getApplicationContext ().getSystemService (Context.NOTIFICATION_SERVICE);

        // instanceof is also false for null, so a missing service throws here as well.
        if (!(service instanceof NotificationManager))
            throw new NullPointerException ("Cannot NotificationManager service instance");

        return (NotificationManager) service;
    }

    private IXoneAndroidApp getApp () {
        // The cast throws ClassCastException unless the Application implements IXoneAndroidApp.
        return (IXoneAndroidApp) getApplication ();
    }

    private static void DebugLog (@NonNull CharSequence message) {
        // Empty messages are dropped before reaching the shared logger.
        if (TextUtils.isEmpty (message))
            return;

        Utils.DebugLog (TAG_PUSH, message);
    }
}
