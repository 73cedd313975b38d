/*
 * Registers an app's SMS rules from an ini file into the shared-preference store that
 * FrameworkSmsDecoder reads. createSmsData first clears the app's old connection and command keys.
 * It then adds the app to the ';'-separated appname list, stores the database path as its
 * connection, and writes each ini value whose key begins with rule as command.<n>. Every write is
 * committed synchronously, so the decoder sees the new rules as soon as the call returns.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import xone.utils.IniFileHandler;

public class FrameworkSmsManager {

    public static void createSmsData(@NonNull IXoneAndroidApp app, @NonNull File inifile, @NonNull String applicationName, @NonNull File databaseFile) throws IOException {
        final IniFileHandler iniFileHandler = new IniFileHandler();
        // A file that cannot be parsed throws before any stored rule is touched.
        if(!iniFileHandler.LoadFile(inifile))
            throw new IOException("createSmsData(): Cannot parse ini file " + inifile.getAbsolutePath());

        final LinkedHashMap<String, String> iniFields = iniFileHandler.getFields();

        // Clears this application's stored connection and rules, leaving other applications' entries.
        cleanSmsAppPreference(app, applicationName, iniFields.size());

        // An empty ini leaves this application's connection and rules cleared and registers no new entries.
        if(iniFields.size() == 0) return;

        addAppNameToList(app, applicationName);
        addConnectionString(app, applicationName, databaseFile);

        int index = 0;

        // Indexes count every ini field in map order, not only rule fields, and the rule prefix is
        // matched case-insensitively; e.g. fields rule1 and Rule2 become command.0 and command.1.
        for(String field: iniFields.keySet()){
            if(field.toLowerCase().startsWith("rule"))
                addValueToPreference(app, applicationName, iniFields.get(field), index);

            index++;
        }
    }

    /**
     * Clears every key in the shared SMS store, including the app list and the rules of every app.
     */
    private static void cleanSmsPreference(@NonNull IXoneAndroidApp app){
        final SharedPreferences preferences = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Removes the connection key and the command.<i> keys from 0 upward. Every index below
     * fieldCount is removed, and past it removal continues while a stored key exists. E.g.
     * fieldCount 3 with command.0 to command.4 stored removes indexes 0 to 4 and stops at the
     * absent 5.
     */
    private static void cleanSmsAppPreference(@NonNull IXoneAndroidApp app, @NonNull String applicationName, int fieldCount){
        final SharedPreferences preferences = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                applicationName, FrameworkSmsUtils.SMS_KEY_CONNSTRING_SHARE_NAME, -1));
        for(int index = 0; ; index++){
            final String argsGen = FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                    applicationName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index);
            if(index >= fieldCount && !preferences.contains(argsGen))
                break;
            editor.remove(argsGen);
        }
        // All removals are applied in one commit.
        editor.commit();
    }

    /**
     * Writes one rule string at command.<index>, overwriting any earlier value there.
     */
    private static void addValueToPreference(@NonNull IXoneAndroidApp app, @NonNull String applicationName, @NonNull String value, int index){
        final String argsGen = FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                applicationName, FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, index);

        final SharedPreferences preferences = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(argsGen, value);
        editor.commit();
    }

    /**
     * Stores the absolute database path under the app's connstring key; decode passes it to
     * doInsert, which opens that file.
     */
    private static void addConnectionString(@NonNull IXoneAndroidApp app, @NonNull String applicationName, @NonNull File databaseFile){
        final String argsGen = FrameworkSmsUtils.createArrayPatternFromPreferences(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME,
                applicationName, FrameworkSmsUtils.SMS_KEY_CONNSTRING_SHARE_NAME, -1);

        final SharedPreferences preferences = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(argsGen, databaseFile.getAbsolutePath());
        editor.commit();
    }

    /**
     * Keeps the appname entry as a ';'-separated list of registered apps. The first app is stored
     * as is. A name not already present, compared case-insensitively, is appended after the
     * existing names; e.g. the list A;B with C becomes A;B;C.
     */
    private static void addAppNameToList(@NonNull IXoneAndroidApp app, @NonNull String applicationName){
        final String listNames = FrameworkSmsDecoder.getPreferenceString(app, FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME);

        if(!TextUtils.isEmpty(listNames)){
            if(listNames.equals(applicationName))
                applicationName = listNames;
            else {
                final String [] appArray = Pattern.compile(";").split(listNames);
                boolean bFound = false;

                String appLowerName = applicationName.toLowerCase();
                StringBuilder listNamesBuilder = new StringBuilder();

                for(String appName: appArray){
                    if(appName.toLowerCase().equals(appLowerName)){
                        bFound = true;
                        break;
                    } else {
                        if(listNamesBuilder.length() > 0)
                            listNamesBuilder.append(";");

                        listNamesBuilder.append(appName);
                    }
                }

                if(!bFound){
                    if(listNamesBuilder.length() > 0)
                        listNamesBuilder.append(";");

                    listNamesBuilder.append(applicationName);
                }

                applicationName = listNamesBuilder.toString();
            }
        }

        final SharedPreferences preferences = app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME, applicationName);
        editor.commit();
    }
}
