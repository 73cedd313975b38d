/*
 * Singleton that builds and posts notifications through NotificationCompat and records, for each
 * notification ID, an XOneNotification holding the runnables that XOneNotificationClickReceiver
 * later executes. doShowNotification sets up the channel, appearance, lights, sound and vibration.
 * It then registers the body handler with a broadcast PendingIntent, and gives each button its own
 * PendingIntent whose request code is the button ID. The map returned by getPostedNotifications
 * links posting to click handling, and dismissNotification removes entries and cancels the shown
 * notification. LED settings must be set before posting to affect it.
 */
package com.pelvera.android.framework.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;

public class XOneNotificationManager {
    public static final String NOTIFICATION_CHANNEL_ID = "XOneFrameworkNotificationChannel";
    public static final String NOTIFICATION_CHANNEL_NAME = "XOneFramework notification channel";
    /**
     * Extra keys shared with the click receiver. Both sides read them from PendingIntents and from
     * the relaunch bundle, so they must stay in step.
     */
    public static final String NOTIFICATION_ID_EXTRA = "notificationId";
    public static final String NOTIFICATION_BUTTON_ID_EXTRA = "notificationButtonId";
    public static final String NOTIFICATION_BUTTON_REPLY_EXTRA = "notificationButtonReply";
    public static final String NOTIFICATION_PARAMETERS_EXTRA = "notificationParameters";
    /**
     * Keyed by notification ID. An entry stays until it is dismissed or its body tap is handled,
     * or until the receiver clears the whole map because the app data is gone.
     */
    private final HashMap<Integer, XOneNotification> mapNotifications;
    private static XOneNotificationManager instance;

    private int nLedOnMilliseconds;
    private int nLedOffMilliseconds;
    private int nLedColor;

    private XOneNotificationManager() {
        // A colour of 0 means no custom LED colour, so posting falls back to white at 1000/1000
        // ms.
        this.nLedColor = 0;
        this.mapNotifications = new HashMap<>();
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    public static XOneNotificationManager getInstance() {
        if (instance == null)
            instance = new XOneNotificationManager();

        return instance;
    }

    public void doShowNotification(@NonNull Context context,
                                   @NonNull CharSequence sTitle,
                                   @NonNull CharSequence sNotificationText,
                                   @Nullable CharSequence sTicker,
                                   @Nullable IXoneObject dataObject,
                                   @Nullable CharSequence sNodeName,
                                   int nNotificationId,
                                   @Nullable File soundFile,
                                   @Nullable String vibratePattern,
                                   @Nullable Serializable parameters,
                                   @Nullable XOneNotificationButton[] notificationButtons) {
        Context appContext = context.getApplicationContext();

        // On Android O and above the channel must exist before posting. Its ID depends on the
        // sound file, so each distinct sound gets its own channel, because Android fixes a
        // channel's sound once the channel is created.
        addNotificationChannel(soundFile);

        NotificationManagerCompat notificationManagerCompat = getNotificationManagerCompat();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, getNotificationChannelId(soundFile));

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.iconfornotifications);

        if (!TextUtils.isEmpty(sTicker)) {
            notificationBuilder.setTicker(sTicker);
        }

        notificationBuilder.setContentText(sNotificationText);
        notificationBuilder.setContentTitle(sTitle);

        // Auto-cancel removes the notification from the shade when its body is tapped.
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Custom lights apply only when the colour, on-time and off-time are all set. For
            // example, a set colour with on 500 and off 0 falls back to white at 1000/1000.
            if (nLedColor != 0) {
                if (nLedOnMilliseconds > 0) {
                    if (nLedOffMilliseconds > 0) {
                        notificationBuilder.setLights(nLedColor, nLedOnMilliseconds, nLedOffMilliseconds);
                    } else {
                        notificationBuilder.setLights(Color.WHITE, 1000, 1000);
                    }
                } else {
                    notificationBuilder.setLights(Color.WHITE, 1000, 1000);
                }
            } else {
                notificationBuilder.setLights(Color.WHITE, 1000, 1000);
            }
        }

        if (soundFile != null) {
            // A sound file that is missing or is a directory is ignored.
            if (soundFile.exists() && soundFile.isFile()) {
                notificationBuilder.setSound(Uri.fromFile(soundFile));
            }
        }

        if (!TextUtils.isEmpty(vibratePattern)) {
            // The pattern is comma-separated milliseconds, so "0,300,200,300" becomes
            // {0,300,200,300}. Each entry goes through NumberUtils.SafeToLong.
            String[] vibrateTimes = vibratePattern.split(",");
            long[] i_vibrateTimes = new long[vibrateTimes.length];

            for (int i = 0; i < vibrateTimes.length; i++) {
                i_vibrateTimes[i] = NumberUtils.SafeToLong(vibrateTimes[i]);
            }

            notificationBuilder.setVibrate(i_vibrateTimes);
        }

        // BigTextStyle lets the full text show when the notification is expanded.
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sNotificationText));

        // Collects the notification ID and every button ID seen so far. Each of these IDs is also
        // a PendingIntent request code, and each button ID is also a RemoteInput key, so the same
        // value used twice would make the PendingIntents collide.
        ArrayList<Integer> listIds = new ArrayList<>();
        listIds.add(nNotificationId);

        // Reposting under the same ID reuses the existing entry. Earlier buttons stay in it and
        // are replaced only by a new button with the same ID.
        XOneNotification xOneNotification = this.mapNotifications.get(nNotificationId);
        if (xOneNotification == null) {
            xOneNotification = new XOneNotification();

            this.mapNotifications.put(nNotificationId, xOneNotification);
        }

        // Without both a data object and a node name, no new body handler is set. A handler from
        // an earlier post under this ID is kept; with none, a body tap does nothing.
        if (dataObject != null && !TextUtils.isEmpty(sNodeName)) {
            xOneNotification.setOnClick(new NotificationExecuteNodeRunnable(dataObject, sNodeName, nNotificationId, parameters));
        }

        Intent intent = new Intent(appContext, XOneNotificationClickReceiver.class);
        intent.putExtra(NOTIFICATION_ID_EXTRA, nNotificationId);
        // The request code is the notification ID, so different notifications get distinct
        // PendingIntents. FLAG_CANCEL_CURRENT replaces the one from an earlier post with the same
        // ID.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, nNotificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        // Buttons are added only on Lollipop and above; below that none are registered in the map
        // or shown.
        if (notificationButtons != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Action.Builder
                    notificationActionBuilder;

            for (XOneNotificationButton notificationButton : notificationButtons) {
                Integer nId = notificationButton.getId();
                CharSequence sButtonTitle = notificationButton.getTitle();
                IXoneObject buttonDataObject = notificationButton.getDataObject();
                String sButtonNodeName = notificationButton.getNodeName();
                Serializable buttonParameters = notificationButton.getParameters();

                // Example: notification 5 with buttons 6 and 5 fails on the second button, because
                // 5 is taken. Button 6 and the body handler are already registered by then, but
                // nothing is posted.
                if (listIds.contains(nId)) {
                    StringBuilder errMsg = new StringBuilder("All notification IDs must be different. Notification ID ")
                            .append(nId).append(" is repeated.");

                    if (!TextUtils.isEmpty(sButtonTitle)) {
                        errMsg.append("\nNotification title: ").append(sButtonTitle);
                    }

                    throw new IllegalArgumentException(errMsg.toString());
                } else {
                    listIds.add(nId);
                }

                // Each button gets a fresh runnable carrying its own ID, replacing any handler set
                // on the button object before.
                notificationButton.setOnClick(new NotificationExecuteNodeRunnable(buttonDataObject, sButtonNodeName, nId, buttonParameters));

                Intent intentButton = new Intent(appContext, XOneNotificationClickReceiver.class);
                intentButton.putExtra(NOTIFICATION_ID_EXTRA, nNotificationId);
                intentButton.putExtra(NOTIFICATION_BUTTON_ID_EXTRA, nId);
                // The parameters also travel in the intent, so the receiver can put them in the
                // relaunch bundle when the map no longer has this notification.
                intentButton.putExtra(NOTIFICATION_PARAMETERS_EXTRA, buttonParameters);

                PendingIntent pendingIntentButton = PendingIntent.getBroadcast(appContext, nId, intentButton, PendingIntent.FLAG_CANCEL_CURRENT);

                // An icon resource of 0 gives the action no icon.
                notificationActionBuilder = new NotificationCompat.Action.Builder(0, sButtonTitle, pendingIntentButton);

                if (notificationButton.isDirectReply() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    // The button ID as a string is the result key that the receiver's
                    // getReplyMessage reads back.
                    RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder(String.valueOf(nId));

                    remoteInputBuilder.setLabel(notificationButton.getDirectReplyLabel());

                    RemoteInput remoteInput = remoteInputBuilder.build();

                    notificationActionBuilder.addRemoteInput(remoteInput);
                }

                notificationBuilder.addAction(notificationActionBuilder.build());

                xOneNotification.addButton(nId, notificationButton);
            }
        }

        // Posting under an ID already shown replaces that notification.
        notificationManagerCompat.notify(nNotificationId, notificationBuilder.build());
    }

    /**
     * Example: an existing file ding.mp3 gives XOneFrameworkNotificationChannelSoundding.mp3, and
     * a null file gives the base channel ID.
     */
    private String getNotificationChannelId(File soundFile) {
        if (soundFile != null) {
            if (soundFile.exists() || soundFile.isFile()) {
                return NOTIFICATION_CHANNEL_ID + "Sound" + soundFile.getName();
            }
        }

        return NOTIFICATION_CHANNEL_ID;
    }

    private void addNotificationChannel(File soundFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager;

        String sNotificationChannelId = getNotificationChannelId(soundFile);

        notificationManager = getNotificationManager();

        // An existing channel is reused unchanged, so its importance, lights and sound stay as
        // they were when it was first created.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(sNotificationChannelId);
        if (notificationChannel != null) {
            return;
        }

        notificationChannel = new NotificationChannel(sNotificationChannelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);

        if (soundFile != null) {
            if (soundFile.exists() && soundFile.isFile()) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                AudioAttributes audioAttributes = builder.build();

                notificationChannel.setSound(Uri.fromFile(soundFile), audioAttributes);
            }
        }

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Any exception is printed and swallowed, so the caller continues either way.
     */
    public void dismissNotification(Integer nId) {
        try {
            mapNotifications.remove(nId);

            NotificationManagerCompat notificationManagerCompat = getNotificationManagerCompat();

            notificationManagerCompat.cancel(nId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private static NotificationManagerCompat getNotificationManagerCompat() {
        return NotificationManagerCompat.from(xoneApp.get());
    }

    @NonNull
    private static NotificationManager getNotificationManager() {
        Object systemService = xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (systemService == null) {
            throw new NullPointerException("Cannot obtain notification manager");
        }

        return (NotificationManager) systemService;
    }

    /**
     * Takes effect on the next doShowNotification call; notifications already posted keep their
     * lights.
     */
    public void setLedColor(int nLedColor) {
        this.nLedColor = nLedColor;
    }

    public void setLedOnMilliseconds(int nLedOnMilliseconds) {
        this.nLedOnMilliseconds = nLedOnMilliseconds;
    }

    public void setLedOffMilliseconds(int nLedOffMilliseconds) {
        this.nLedOffMilliseconds = nLedOffMilliseconds;
    }

    @NonNull
    public HashMap<Integer, XOneNotification> getPostedNotifications() {
        return mapNotifications;
    }
}
