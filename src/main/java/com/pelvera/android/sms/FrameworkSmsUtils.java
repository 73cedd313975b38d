/*
 * Holds the constants shared by the SMS classes: the preference file and key names, the rule
 * condition and action names, the result codes and the notification id. It also holds the builder
 * of per-app preference keys.
 */
package com.pelvera.android.sms;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

@SuppressWarnings("WeakerAccess")
public class FrameworkSmsUtils {
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    public static final int SMS_REC_ID = 1015;

    public static final String SMS_FILE = "sms.ini";
    public static final String SMS_APP_SHARE_NAME = "com.pelvera.sms.apps";

    public static final String SMS_KEY_APP_SHARE_NAME = "appname";
    public static final String SMS_KEY_COMMAND_SHARE_NAME = "command";
    public static final String SMS_KEY_CONNSTRING_SHARE_NAME = "connstring";

    /**
     * Result codes from isCommandAction: 0 means no match, 1 a match whose broadcast the receiver
     * aborts, and 2 a match that keeps the message.
     */
    public static final int NO_COMMAND_ACTION = 0;
    public static final int COMMAND_EXTRA_DELETESMS = NO_COMMAND_ACTION + 1;
    public static final int COMMAND_EXTRA_KEEPSMS = COMMAND_EXTRA_DELETESMS + 1;

    public static final String COMMAND_STARTWITH   = "startwith";
    public static final String COMMAND_ENDWITH     = "endwith";
    public static final String COMMAND_EQUALS      = "equals";
    public static final String COMMAND_CONTAINS    = "contains";
    public static final String COMMAND_SENDER      = "sender";

    public static final String ACTION_INSERT = "insert";
    public static final String ACTION_NOTIFY = "notify";

    /**
     * Builds keys of the form name.app.base.index, leaving out the index when it is negative. E.g.
     * (appname, Shop, command, 0) gives appname.Shop.command.0, and (appname, Shop, connstring,
     * -1) gives appname.Shop.connstring. An empty preferenceName yields an empty key.
     */
    @NonNull
    public static String createArrayPatternFromPreferences(String preferenceName, String appName, String baseName, int index){
        if(TextUtils.isEmpty(preferenceName))
            return "";
        else {
            final StringBuilder builder = new StringBuilder(preferenceName);
            builder.append('.');
            builder.append(appName);
            builder.append('.');
            builder.append(baseName);

            if(index >= 0){
                builder.append('.');
                builder.append(index);
            }

            return builder.toString();
        }
    }

    public static void DebugLog(String text){
        Utils.DebugLog("XOneSMS", text);
    }
}
