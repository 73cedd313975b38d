/*
 * Matches received SMS text against rules stored in shared preferences and runs the actions those
 * rules list. Each rule is one ';'-separated string: a first step such as contains('PIN') or
 * startwith*('X') tests the message or sender, and the later steps are insert(...) or notify(...)
 * actions. isCommand only reports the first matching rule, while decode runs the first matching
 * rule of each registered app. Both read the app list and each app's command.<n> keys, stopping at
 * the first empty index. Quoted arguments are split by getParams and getNextStringPosition; insert
 * writes a row through a database connection and notify posts a notification on a fixed id.
 */
package com.pelvera.android.sms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class FrameworkSmsDecoder {
    private final static String NOTIFICATION_CHANNEL_SMS = "notification_channel_sms";

    /**
     * Local time as 24-hour text with seconds, stored in the date column of each inserted row.
     */
    @NonNull
    private static String getCurrentStringDate(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Removes leading and trailing copies of strim one character per step, which matches the
     * single-character quote callers pass; e.g. "'tbl" with "'" gives "tbl", and null or empty
     * input gives "".
     */
    private static String trimCharacter(String value, String strim){
        if(!TextUtils.isEmpty(value)){
            while (value.startsWith(strim) && value.length() > 0){
                value = value.substring(1);
            }
            while (value.endsWith(strim) && value.length() > 0){
                value = value.substring(0, value.length() - 1);
            }
            return value.equals(strim) ? "" : value;
        } else
            return "";
    }

    /**
     * Returns the comma-separated quoted arguments after the first '(' with the quotes removed.
     * Trace for insert('tbl','col'): after '(' the text is 'tbl','col'), the first field ends at
     * the closing quote at index 4, giving "'tbl" and then "tbl". The text after the first comma,
     * 'col'), yields "col", and no comma remains, so the result is [tbl, col]. The closing ')'
     * never joins a field because each field ends at its closing quote.
     */
    @NonNull
    private static String[] getParams(String command){
        List<String> list = new ArrayList<>();
        int starOffset;
        int fieldOffset;
        int fieldEnd;

        starOffset = command.indexOf('(');
        if (starOffset < 0)
            starOffset = 0;

        command = command.substring(starOffset + 1);

        fieldOffset = getNextStringPosition(command, 0);
        // A position of 0 (empty text) or -1 (offset past the end) ends the scan.
        while (fieldOffset > 0){
            final String fieldParam = command.substring(0, fieldOffset);
            list.add(trimCharacter(fieldParam, "'"));

            fieldEnd = command.indexOf(',');
            if (fieldEnd < 0)
                break;

            command = command.substring(fieldEnd + 1);
            fieldOffset = getNextStringPosition(command, 0);
        }

        return list.toArray(new String[0]);
    }

    /**
     * Inserts one row for the SMS. Up to five quoted arguments name the table and the columns for
     * the text, a flag set to 1, the sender and the date, with gen_recsms, TEXTO, ACTUALIZADO,
     * REMITENTE and FECHA as defaults. E.g. insert('msgs','body') writes into table msgs with the
     * text in column body and the other columns at their defaults. ROWID always gets a fresh
     * random UUID.
     */
    private static void doInsert(String message, String sender, String filepath, String command) throws Exception{
        final ContentValues values = new ContentValues();
        String[] fieldarray = new String[0];
        String strField;
        String insertTableName;

        if (command.indexOf('(') >= 0){
            fieldarray = getParams(command);
        }

        if (fieldarray.length >= 1)
            insertTableName = fieldarray[0];
        else
            insertTableName = "gen_recsms";

        if (fieldarray.length >= 2)
            strField = fieldarray[1];
        else
            strField = "TEXTO";

        values.put(strField, message);

        if (fieldarray.length >= 3)
            strField = fieldarray[2];
        else
            strField = "ACTUALIZADO";

        values.put(strField, 1);

        if (fieldarray.length >= 4)
            strField = fieldarray[3];
        else
            strField = "REMITENTE";

        values.put(strField, sender);

        if (fieldarray.length >= 5)
            strField = fieldarray[4];
        else
            strField = "FECHA";

        values.put(strField, getCurrentStringDate());

        values.put("ROWID", UUID.randomUUID().toString());

        // The database must already exist at the stored path. A missing file or no connection
        // throws, which stops the remaining steps of the rule.
        final File databaseFile = new File(filepath);
        if(!databaseFile.exists())
            throw new FileNotFoundException("Database not found in path " + filepath);

        final Connection connection = DriverManager.getConnection(databaseFile);
        if(connection == null)
            throw new SQLException("Cannot obtain database connection");

        // Operation 1 is an insert
        if(connection.executeOperation(1, insertTableName, values, null) == -1)
            throw new SQLException("doInsert(): Error inserting row in table " + insertTableName + ", values: " + values.toString());
    }

    /**
     * Posts an auto-cancelling notification on the SMS channel. classintent only decides whether
     * tapping opens something: when it is non-empty, the tap launches the package's activity whose
     * name ends in .mainEntry, with the app name as the appname extra, whatever class text was
     * given.
     */
    private static void showNotification(IXoneAndroidApp app, String appname, CharSequence title, CharSequence body, int ico, int icoGrande, String classintent){
        PendingIntent pending = null;
        final Context context = (Context) app;

        if (!TextUtils.isEmpty(classintent)) {
            String itemClass = getFrameworkEntryPointClass(app);
            String packageName = app.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, itemClass);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("appname", appname);

            pending = PendingIntent.getActivity(context, 0, intent, 0);
        }

        CharSequence tickerText = body;
        long when = System.currentTimeMillis();

        // On Android O and later the channel must exist before the notification is posted, so it
        // is created here on each call if absent.
        NotificationManagerCompat notificationManager = getNotificationManagerCompat(app);
        FrameworkSmsDecoder.addNotificationChannels(app);
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_SMS);

        Notification notification;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            notificationCompatBuilder.setContentIntent(pending);
            notificationCompatBuilder.setSmallIcon(ico).setTicker(tickerText);
            notificationCompatBuilder.setWhen(when);
            notificationCompatBuilder.setAutoCancel(true);

            notificationCompatBuilder.setContentTitle(title);
            notificationCompatBuilder.setContentText(body);

            notification = notificationCompatBuilder.build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notificationCompatBuilder.setContentTitle(title);
            notificationCompatBuilder.setContentText(body);
            notificationCompatBuilder.setWhen(when);
            notificationCompatBuilder.setSmallIcon(ico);
            notificationCompatBuilder.setAutoCancel(true);

            // The large icon resource is decoded and scaled to a square of 48 units converted by
            // Utils.toPixels.
            int bitmapSizeH = (int) Utils.toPixels(context.getResources(), 48);
            notificationCompatBuilder.setLargeIcon(Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context.getResources(), icoGrande), bitmapSizeH, bitmapSizeH, false));

            if(pending != null)
                notificationCompatBuilder.setContentIntent(pending);

            notification = notificationCompatBuilder.build();
        }

        // Every SMS notification shares SMS_REC_ID, so a new one replaces the previous one instead
        // of stacking.
        notificationManager.notify(FrameworkSmsUtils.SMS_REC_ID, notification);
    }

    /**
     * Arguments are a title, a text and an optional third that enables the tap action; without
     * them the notification reads SMS and DATA IN.
     */
    private static void doNotify(IXoneAndroidApp app, String appname, String command){
        final String[] fieldarray = getParams(command);

        String title;
        String text;
        String classintent = null;

        if (fieldarray.length >= 1)
            title = fieldarray[0];
        else
            title = "SMS";

        if (fieldarray.length >= 2)
            text = fieldarray[1];
        else
            text = "DATA IN";

        if (fieldarray.length >= 3)
            classintent = fieldarray[2];

        showNotification(app, appname, title, text, R.drawable.newsms48px, R.drawable.newsms128px, classintent);
    }

    private static void doSteps(IXoneAndroidApp app, String appname, String message, String sender, String filepath, String[] commands) throws Exception{
        String sAction;

        // Index 0 is the rule's condition, already checked by isCommandAction, so actions start at
        // 1 and run in order. An unrecognised action name is skipped silently, and an exception
        // from an insert stops the steps after it.
        for(int i = 1; i < commands.length; i++){
            int index = commands[i].indexOf('(');

            if (index < 0)
                index = commands[i].length();

            // The action name is the text before '(', or the whole step, lowercased, so
            // INSERT(...) and insert(...) match alike.
            sAction = commands[i].substring(0, index).toLowerCase();

            if (sAction.equals(FrameworkSmsUtils.ACTION_INSERT))
                doInsert(message, sender, filepath, commands[i]);
            else if (sAction.equals(FrameworkSmsUtils.ACTION_NOTIFY))
                doNotify(app, appname, commands[i]);
        }
    }

    @NonNull
    public static String getPreferenceString(IXoneAndroidApp app, String name){
        final SharedPreferences sp = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        // A missing key reads as an empty string, which callers treat as the end of a list or as
        // no configuration.
        return sp.contains(name) ? sp.getString(name, "") : "";
    }

    private static void doCommandActions(IXoneAndroidApp app, String appname, String message, String sender, String connstring, String command) throws Exception{
        // Steps are split on every ';', so no quoted argument can contain one.
        final String[] steps = Pattern.compile(";").split(command);
        doSteps(app, appname, message, sender, connstring, steps);
    }

    /**
     * Tests only the first step of a rule. Returns 0 for no match, 2 (the same value as
     * COMMAND_EXTRA_KEEPSMS) for a match, or COMMAND_EXTRA_DELETESMS (1) when the condition name
     * ends with '*'. The condition name is matched case-insensitively, but the message comparison
     * is case-sensitive.
     */
    private static int isCommandAction(String message, String sender, String command){
        final String[] steps = Pattern.compile(";").split(command);

        if(steps == null || steps.length == 0) return 0;

        final String firstStep = steps[0];
        final int indexParams = firstStep.indexOf('(');
        // A step with no '(' or one that starts with '(' has no condition name and never matches.
        if(indexParams <= 0)
            return 0;

        String saction = firstStep.substring(0, indexParams).toLowerCase();
        // Trace: the rule contains*('PIN') on the message "PIN 1234" sets bAutoDelete, and the
        // name becomes contains. fieldarray is [PIN] and the text contains PIN, so the result 2
        // becomes 1 and the receiver aborts the broadcast.
        final boolean bAutoDelete = saction.endsWith("*");

        saction = saction.replace("*", "");

        int offset = getNextStringPosition(firstStep, indexParams);
        if(offset <= indexParams)
            return 0;

        final String[] fieldarray = getParams(firstStep);
        int result = 2;

        switch (saction) {
            case FrameworkSmsUtils.COMMAND_STARTWITH:
                result = fieldarray.length > 0 && message.startsWith(fieldarray[0]) ? result : 0;
                break;
            case FrameworkSmsUtils.COMMAND_ENDWITH:
                result = fieldarray.length > 0 && message.endsWith(fieldarray[0]) ? result : 0;
                break;
            case FrameworkSmsUtils.COMMAND_EQUALS:
                result = fieldarray.length > 0 && message.equals(fieldarray[0]) ? result : 0;
                break;
            case FrameworkSmsUtils.COMMAND_CONTAINS:
                result = fieldarray.length > 0 && message.contains(fieldarray[0]) ? result : 0;
                break;
            case FrameworkSmsUtils.COMMAND_SENDER:
                result = !TextUtils.isEmpty(sender) && sender.equals(fieldarray[0]) ? result : 0;
                break;
            default:
                result = 0;
                break;
        }

        if(result > 0 && bAutoDelete)
            result = FrameworkSmsUtils.COMMAND_EXTRA_DELETESMS;

        return result;
    }

    /**
     * Returns the index of the closing quote of the next quoted field at or after offset. It
     * returns the text length when no quote pair follows and offset is inside the text, -1 when
     * offset is at or past the end, and 0 for empty text. An empty pair '' is skipped: the search
     * restarts at its second quote, which then opens the next field.
     */
    private static int getNextStringPosition(String value, int offset){
        if(TextUtils.isEmpty(value) ) return 0;

        final int fstQuote = value.indexOf('\'', offset);

        if(fstQuote < 0)
            return offset < value.length() ? value.length() : -1;

        final int endQuote = value.indexOf('\'', fstQuote + 1);
        if(endQuote < fstQuote)
            return offset < value.length() ? value.length() : -1;
        else if(endQuote > fstQuote + 1 && value.getBytes()[endQuote - 1] != '\'')
            return endQuote;
        else
            return getNextStringPosition(value, endQuote);
    }

    /**
     * Runs, for each app in the ';'-separated appname list, the actions of the first of its rules
     * whose condition matches, using that app's stored database path. Rules are read from
     * command.0 upward, and the scan stops at the first missing index. Apps without a matching
     * rule are skipped, and an exception from any action ends decoding for the remaining apps.
     */
    public static void decode(IXoneAndroidApp app,  String address, String message) throws Exception{
        String appname = getPreferenceString(app, FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME);

        if(TextUtils.isEmpty(appname))
            return;

        final String[] appArray = Pattern.compile(";").split(appname);

        for(String sAppName: appArray){
            String connstring = FrameworkSmsDecoder.getPreferenceString(app,
                    FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                            sAppName, FrameworkSmsUtils.SMS_KEY_CONNSTRING_SHARE_NAME, -1));

            String command;
            int index = 0;

            command = FrameworkSmsDecoder.getPreferenceString(app,
                    FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                    sAppName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index));

            while(!TextUtils.isEmpty(command)){
                if(isCommandAction(message, address, command) > 0){
                    doCommandActions(app, sAppName, message, address, connstring, command);
                    break;
                }

                index++;
                command = FrameworkSmsDecoder.getPreferenceString(app,
                        FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                                sAppName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index));
            }
        }
    }

    /**
     * Scans the same rules as decode without running actions. Returns the first positive result
     * from isCommandAction across all apps in list order, or 0 when nothing matches or no app is
     * registered.
     */
    public static int isCommand(IXoneAndroidApp app, String address, String message){
        String appname = getPreferenceString(app, FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME);

        if(TextUtils.isEmpty(appname))
            return 0;

        final String[] appArray = Pattern.compile(";").split(appname);

        for(String sAppName: appArray){
            String command;
            int index = 0;

            command = FrameworkSmsDecoder.getPreferenceString(app,
                    FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                        sAppName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index));

            while(!TextUtils.isEmpty(command)){
                final int isCommand = isCommandAction(message, address, command);
                if(isCommand > 0)
                    return isCommand;

                index++;
                command = FrameworkSmsDecoder.getPreferenceString(app,
                        FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                                sAppName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index));
            }
        }
        return 0;
    }

    @NonNull
    private static NotificationManagerCompat getNotificationManagerCompat(IXoneAndroidApp app){
        return NotificationManagerCompat.from((Context) app);
    }

    @NonNull
    private static NotificationManager getNotificationManager(IXoneAndroidApp app){
        // Throws when the service is unavailable, so addNotificationChannels fails on every
        // Android version in that case.
        final Object objectNotificationManager = ((Context) app).getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(objectNotificationManager instanceof NotificationManager)) {
            throw new NullPointerException("Cannot obtain NotificationManager");
        }

        return (NotificationManager) objectNotificationManager;
    }
    /**
     * Finds the first declared activity of the package whose class name ends in .mainEntry. A
     * package lookup failure is rethrown unchecked, and a missing activity throws
     * NullPointerException; either one stops the notification.
     */
    @NonNull
    private static String getFrameworkEntryPointClass(IXoneAndroidApp app){
        try {
            final ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            final String entryPointName = ".mainEntry";

            if(activities.length > 0){
                for(ActivityInfo curActivity: activities){
                    if(curActivity.name.endsWith(entryPointName)){
                        return curActivity.name;
                    }
                }
            }

            throw new NullPointerException("Cannot find framework entry point activity!");
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void addNotificationChannels(@NonNull IXoneAndroidApp app){
        NotificationManager notificationManager = getNotificationManager(app);

        // Channels exist only from Android O; on older versions the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_SMS) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_SMS,
                        "CloudStudio", NotificationManager.IMPORTANCE_LOW);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_SMS) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_SMS,
                        "CloudStudio", NotificationManager.IMPORTANCE_HIGH);

                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.RED);

                final AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
                audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);

                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        audioAttributesBuilder.build());

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

}
