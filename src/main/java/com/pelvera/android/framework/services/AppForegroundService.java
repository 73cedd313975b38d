package com.pelvera.android.framework.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

// Foreground service that keeps a persistent notification while it runs.
public class AppForegroundService extends Service {
    private final static String NOTIFICATION_CHANNEL = "AppForegroundService";
    private final static int NOTIFICATION_ID = 19149;

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the Foreground Service
        startForeground(NOTIFICATION_ID, getNewNotification());
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /**
     * Title and text are read from preferences because the service builds its notification on its
     * own, without the caller's arguments.
     */
    @SuppressWarnings( "deprecation" )
    private static Notification getNewNotification() {
        String sNotificationTitle = getNotificationTitle();
        String sNotificationText = getNotificationText();
        // The empty intent opens nothing specific; it is immutable so no one can fill it in, and
        // newer Android versions require an explicit mutability flag here.
        PendingIntent pIntent = PendingIntent.getActivity(xoneApp.get(), 0, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The channel must exist before the builder uses its id on Android O and later.
            addNotificationChannel();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(xoneApp.get(),NOTIFICATION_CHANNEL);

            builder.setSmallIcon(R.drawable.iconfornotifications);
            builder.setContentTitle(sNotificationTitle);
            builder.setContentText(sNotificationText);
            builder.setContentIntent(pIntent);
            builder.setPriority(Notification.PRIORITY_MIN);

            notification = builder.build();
        } else {
            Utils.DebugLog("XoneAndroidFramework", "SDK is " + Build.VERSION.SDK_INT
                    + ", foreground service may not work.");
            // The bare notification has no icon, so older systems may not show it in the
            // foreground.
            notification = new Notification();
        }

        return notification;
    }

    /**
     * One private preferences file named after this class holds the pending title and text.
     */
    private static SharedPreferences getSharedPreferences(){
        return xoneApp.get().getSharedPreferences(AppForegroundService.class.getSimpleName(),
                MODE_PRIVATE);
    }
    /**
     * Stores the title used by the next notification
     *
     * @param sNotificationTitle notification title
     */
    private static void putNewNotificationTitle(String sNotificationTitle) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("sNotificationTitle", sNotificationTitle);
        // commit writes synchronously so that onCreate reads the new values.
        editor.commit();
    }

    /**
     * Stores the text used by the next notification
     *
     * @param sNotificationContent notification text
     */
    private static void putNewNotificationText(String sNotificationContent) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("sNotificationText", sNotificationContent);
        editor.commit();
    }

    private static String getNotificationTitle(){
        // A single space is the default when nothing was stored.
        return getSharedPreferences().getString("sNotificationTitle", " ");
    }

    private static String getNotificationText(){
        return getSharedPreferences().getString("sNotificationText", " ");
    }
    /**
     * Static method to allow starting this service from Xone framework.
     *
     * @param sNotificationTitle the title to use in the notification bar. Needed to build the notification bar.
     * @param sNotificationContent String to use as content. Needed to build the notification bar.
     */
    public static void startAppForegroundService(String sNotificationTitle,
                                                 String sNotificationContent) {
        xoneApp app = xoneApp.get();
        // Values are stored before the service starts because onCreate reads them.
        putNewNotificationTitle(sNotificationTitle);
        putNewNotificationText(sNotificationContent);

        Intent intent = new Intent();
        // The "text" extra is never read by this service.
        intent.putExtra("text", sNotificationContent);
        intent.setClass(app, AppForegroundService.class);

        ContextCompat.startForegroundService(app, intent);

    }
    /**
     * Static method to allow stopping this service from Xone framework.
     */
    public static void stopAppForegroundService() {
        xoneApp app = xoneApp.get();

        Intent intent = new Intent();
        intent.setClass(app, AppForegroundService.class);

        app.stopService(intent);
    }
    
    private static void addNotificationChannel(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notificationManager = xoneApp.getNotificationManager();
        NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
        // The channel is created only once; later importance changes are not applied to an
        // existing channel.
        if(channel != null) return;
        NotificationChannel newChannel = new NotificationChannel(NOTIFICATION_CHANNEL,
                NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(newChannel);
    }
}
