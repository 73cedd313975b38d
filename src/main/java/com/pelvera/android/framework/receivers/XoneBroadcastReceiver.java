package com.pelvera.android.framework.receivers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.SystemMessageAsyncTask;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.notify.ReplicaOkThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import xone.utils.BundleUtils;

/**
 * Dispatches four broadcast actions. An intent is dropped with a log line if it is null, has no
 * action or has no extras, since every handler reads its input from the extras.
 */
@TargetApi(9)
public class XoneBroadcastReceiver extends BroadcastReceiver  {

    private static final String TAG = "XoneBroadcastReceiver";

    public static final String ACTION_REPLICA_OK = "com.pelvera.replicator.replicaok";
    public static final String ACTION_SYSTEM_MESSAGE = "com.pelvera.framework.systemmessage";
    public static final String ACTION_COMMAND = "XONESPECIALCOMMAND";

    public static final String INTENT_EXTRA_COMMAND = "command";
    public static final String INTENT_EXTRA_FORCE_QUIT = "bForce";
    public static final String INTENT_EXTRA_CONNECTION_STRING = "connectionstring";

    public static final String COMMAND_EXIT_FRAMEWORK = "exitframework";
    public static final String COMMAND_CLOSE_DATABASE_CONNECTIONS = "closedatabaseconnections";

    public static final int SECURE_PROVISIONING_SYS_MESSAGE = 1003;

    public static final String LOCKED = "locked";
    private static final int NOTIFICATION_ID_COUNTDOWN = 652201;

    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {

        if (intent == null ) {
            DebugLog("Invoked with null intent parameter, ignoring");
            return;
        }

        String action = intent.getAction();

        if(TextUtils.isEmpty(action)) {
            DebugLog("Invoked with no action set, ignoring");
            return;
        }

        Bundle extras = intent.getExtras();

        if(extras == null) {
            DebugLog("Invoked with no extras set, ignoring");
            return;
        }

        // Any exception from a handler, including the NullPointerException thrown by doReplicaOk,
        // is printed here and never leaves onReceive.
        try {
                switch(action) {
                    case ACTION_REPLICA_OK:
                        String sourcePackageName = BundleUtils.SafeGetString(extras, "sourcePackageName", "");
                        String packageName = context.getPackageName();

                        // Only replica broadcasts that name this exact package are handled; an
                        // empty or different name is logged and dropped.
                        if(TextUtils.isEmpty(sourcePackageName)) {
                            DebugLog("Empty source package name, this intent comes from an old replicator client. Ignoring.");
                            return;
                        }

                        if(!sourcePackageName.equals(packageName)) {
                            DebugLog("Source package name (" + sourcePackageName + ") does not match current proccess package name(" + packageName + "). Ignoring.");
                            return;
                        }

                        // May be null. The list refresh runs first, so it still starts even when
                        // doReplicaOk then throws for a missing app name.
                        ArrayList<String> tables = intent.getStringArrayListExtra("tables");
                        refreshListCollectionActivities(tables);
                        doReplicaOk(extras, tables);
                        break;
                    case ACTION_SYSTEM_MESSAGE:
                        doSystemMessage(context, extras);
                        break;
                    case ACTION_COMMAND:
                        doCommand(context, extras);
                        break;
                    case "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING":
                        doSetFrameworkLockedBySecureProvisioning(extras);
                        break;
                    default:
                        DebugLog("Unknown action " + action);
                }

        } catch(Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Looks for MainListCollectionActivity instances and
     * launches the thread that refreshes the UI of the list with
     * the new incoming data from replicator
     * @param tables The incoming changes in the database from replicator
     */
    private void refreshListCollectionActivities(@Nullable ArrayList<String> tables) throws Exception {

        // Without a table list there is nothing to match against, so no refresh.
        if(tables == null) {
            return;
        }

        xoneApp app = this.getApp();
        Activity currentActivity = app.getCurrentActivity();

        // Only the foreground activity is checked; list activities further back in the stack are
        // not refreshed here.
        if(!(currentActivity instanceof MainListCollectionActivity)) {
            return;
        }

        MainListCollectionActivity activity = (MainListCollectionActivity)currentActivity;
        String collectionName = activity.getCollectionName();
        // Avoid sending wrong intents to Collection lists that have just been rebond
        // after user hit the home and was redirected to the framework home
        if(TextUtils.isEmpty(collectionName)) {
            return;
        }

        Object appData = app.appData();

        // May not happen, but be sure
        if(appData == null) {
            return;
        }

        IXoneCollection xoneCollection = XoneBaseActivity.SafeGetCollection(collectionName);

        if(xoneCollection == null) {
            return;
        }

        // We get the fixed update object name as the first source of which table to get the objectId from.
        // Replicator may send changes about a completely different object that it is not on this list
        String fixedUpdateObjectName = xoneCollection.getFixedUpdateObjectName();

        if(TextUtils.isEmpty(fixedUpdateObjectName)) {
            return;
        }

        // If updates for the fixed update object name, then it may be due to changes in the objects
        // that are shown in the list, so we launch the refresh thread.
        if(tables.contains(fixedUpdateObjectName.toLowerCase(Locale.US))) {
            activity.startProgressThread();
        }

    }

    /**
     * Intent received after replicator finishes updating the local SQLite database with changes provenient from Xone Web
     *
     * @param tables String ArrayList with the changed tables from Xone Web on this transaction
     */
    private void doReplicaOk(@NonNull Bundle incomingData,
                             @NonNull ArrayList<String> tables) {

        // The key is "appname" here, while system messages use "app-name".
        String appName = incomingData.getString("appname", null);

        if(TextUtils.isEmpty(appName)) {
            throw new NullPointerException("doReplicaOk(): Malformed intent received, the app name cannot be null. Cancelling request.");
        }

        (new ReplicaOkThread(appName, tables)).start();

    }

    /**
     * Intent received from replicator with the payload about the reason that makes us to perform certain actions
     * like closing the application or logging in again the user
     *
     * @param bundle The payload with the data from the received intent
     */
    private void doSystemMessage(@NonNull Context context, @NonNull Bundle bundle) {

        // A missing "code" reads as 0 and missing strings read as null.
        int code = bundle.getInt("code");
        String message = bundle.getString("message");
        String databasePath = bundle.getString("database-path");
        String liveReceiver = bundle.getString("live-receiver");
        String livePackageName = bundle.getString("live-package-name");
        String appName = bundle.getString("app-name");
        String idTask = bundle.getString("id-task");

        SystemMessageAsyncTask task = new SystemMessageAsyncTask(code, message, databasePath,
                livePackageName, liveReceiver, appName, idTask);

        // If there is no app data and this is a secure provisioning message, close after 100 ms.
        // If the task cannot run yet, warn for 30 s and then close. Otherwise run the task if it
        // can; any other message that cannot run is dropped.
        if(xoneApp.getAppData() == null &&
                task.getCode() == SECURE_PROVISIONING_SYS_MESSAGE) {
            CloseFrameworkJob.scheduleNew(100L, databasePath, livePackageName, liveReceiver, appName, idTask);
        } else if(!task.canBeRun() && task.getCode() == SECURE_PROVISIONING_SYS_MESSAGE) {
            // 30 s is 30000 ms. The same value drives the close job and the notification removal,
            // so the warning disappears when the close is due.
            long ms = TimeUnit.SECONDS.toMillis(30);
            showCountdownNotification(context, ms);
            CloseFrameworkJob.scheduleNew(ms, databasePath, livePackageName, liveReceiver, appName, idTask);
        } else if(task.canBeRun()) {
            task.start();
        }

    }

    /**
     * Shows a warning with a running chronometer and removes it after delay ms.
     */
    private void showCountdownNotification(@NonNull Context appContext, long delay) {

        Context context = appContext.getApplicationContext();

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(context.getString(R.string.secure_provisioning_in_progress_please_close_app));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.iconfornotifications)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setVibrate(new long[]{100, 100, 100})
                .setContentTitle(context.getString(R.string.warning))
                .setContentText(context.getString(R.string.secure_provisioning_in_progress_please_close_app))
                .setStyle(textStyle);

        NotificationManagerCompat notificationManager = getNotificationManager();
        // The fixed ID makes a repeated message replace the current notification instead of adding
        // another.
        notificationManager.notify(NOTIFICATION_ID_COUNTDOWN, builder.build());

        /**
         * Remove the notification once the given delay has elapsed
         */
        final NotificationManagerCompat notificationManagerCopy = notificationManager;

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManagerCopy.cancel(NOTIFICATION_ID_COUNTDOWN);
            }
        }, delay);

    }

    /**
     * Sets the Locked property of the framework through a custom intent coming from SecureProvisioning application
     * @param incomingData The data coming with the intent that tells whether to lock the framework
     */
    private void doSetFrameworkLockedBySecureProvisioning(@NonNull Bundle incomingData) {

        // A missing extra reads as false, which stores "unlocked".
        boolean isLocked = incomingData.getBoolean(LOCKED);

        xoneApp app = xoneApp.get();
        Context context = app;

        // Readers of this flag must use the same preferences file name and the LOCKED key.
        SharedPreferences preferences = context.getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(LOCKED, isLocked);

        // commit writes synchronously on the receiver thread; its success result is not checked.
        editor.commit();

    }

    /**
     * Parses the action field to perform a corresponding action with the incoming data
     *
     * @param context The context of the broadcast
     * @param incomingData Extra data set in the intent
     */
    private void doCommand(@NonNull Context context, @NonNull Bundle incomingData) {

        Context appContext = context.getApplicationContext();

        String command = incomingData.getString(INTENT_EXTRA_COMMAND);

        if (TextUtils.isEmpty(command)) {
            return;
        }

        switch (command) {
            case COMMAND_EXIT_FRAMEWORK:
                // When the extra is absent, the exit is forced.
                boolean bForce = incomingData.getBoolean(INTENT_EXTRA_FORCE_QUIT, true);
                Utils.DebugLog("XoneAndroidFramework", "Closing framework. bForce = " + bForce);
                CloseFrameworkJob.exitFramework(bForce);
                break;
            case COMMAND_CLOSE_DATABASE_CONNECTIONS:
                String connectionString = incomingData.getString(INTENT_EXTRA_CONNECTION_STRING);

                if (TextUtils.isEmpty(connectionString)) {
                    Utils.DebugLog("XoneAndroidFramework", "No connection string sent to broadcast receiver, cancelling");
                    return;
                }

                Utils.DebugLog("XoneAndroidFramework", "Force closing connection to " + connectionString);

                // The connection string is treated as a file path. The -wal and -shm files are
                // SQLite's write-ahead log and shared-memory files and are deleted together with
                // the database.
                File database = new File(connectionString);
                File wal = new File(connectionString + "-wal");
                File shm = new File(connectionString + "-shm");

                // A missing path or a directory ends the command without deleting anything or
                // restarting the replicator.
                if (!database.exists()) {
                    return;
                }

                if (!database.isFile()) {
                    return;
                }

                // Any connection to this file is disposed before the files are deleted.
                SqliteConnection connection = DriverManager.getConnection("sqlite:" + database.getAbsolutePath());

                if (connection != null) {
                    connection.dispose();
                }

                Utils.deleteFilesSafely(database, wal, shm);
                // The replicator is restarted only after the database files have been removed.
                doCleanReplicatorRestart(appContext);
                break;
            default:
                Utils.DebugLog("XoneAndroidFramework", "Unknown command: " + command);
        }

    }

    /**
     * Envía un intent a XOneReplicator para que borre la base de datos y vuelva a conectar con Xone Web
     */
    private void doCleanReplicatorRestart(@NonNull Context context) {

        Utils.startReplicator(context, "XOneBroadcastReceiver", "clean-restart", null);

    }

    /**
     * Visualización de un trazo de depuración en el visualizador LogCat.
     *
     * @param dataDump Texto a mostrar en la consola.
     */
    private void DebugLog(@NonNull CharSequence dataDump) {

        // Empty messages are not logged.
        if (TextUtils.isEmpty(dataDump)) {
            return;
        }

        Utils.DebugLog(TAG, dataDump);

    }

    @NonNull
    private static NotificationManagerCompat getNotificationManager() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApp());

        if(manager == null) {
            throw new NullPointerException("Cannot obtain NotificationManager service");
        }

        return manager;
    }

    @NonNull
    private static xoneApp getApp() {
        return xoneApp.get();
    }

}
