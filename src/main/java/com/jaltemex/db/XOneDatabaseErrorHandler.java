/*
 * A DatabaseErrorHandler for SQLite corruption that only writes debug log lines: one on entry, one
 * if the database object is null, and one with the path when the path is not empty. It neither
 * deletes nor repairs the database file.
 */
package com.jaltemex.db;

import android.annotation.TargetApi;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class XOneDatabaseErrorHandler implements DatabaseErrorHandler {

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {

        Utils.DebugLog("XoneAndroidFramework", "XOneDatabaseErrorHandler: onCorruption()");

        if (dbObj == null) {
            Utils.DebugLog("XoneAndroidFramework", "XOneDatabaseErrorHandler: database == null!");
            return;
        }

        String sDBPath = dbObj.getPath();

        if (!TextUtils.isEmpty(sDBPath)) {
            Utils.DebugLog("XoneAndroidFramework", "XOneDatabaseErrorHandler: Database is corrupted, path: " + sDBPath);
        }
    }
}
