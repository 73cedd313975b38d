package com.pelvera.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Stores location fixes and provider status changes for one application database, and queues each
 * row as SQL text in the replica queue so it can be sent to the server.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess", "SynchronizeOnNonFinalField", "FieldCanBeLocal", "SameParameterValue"})
public class UpdateTrackingHelper extends SQLiteOpenHelper
{
    private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING = "adm_location_tracking";
    private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING_STATUS = "adm_location_tracking_status";

    private static final String KEY_DATABASE_ID = "ID";
    private static final String KEY_DATABASE_PROVIDER = "PROVIDER";
    private static final String KEY_DATABASE_ACCURACY = "ACCURACY";
    private static final String KEY_DATABASE_ALTITUDE = "ALTITUDE";
    private static final String KEY_DATABASE_LATITUDE = "LATITUDE";
    private static final String KEY_DATABASE_LONGITUDE = "LONGITUDE";
    private static final String KEY_DATABASE_BEARING = "BEARING";
    private static final String KEY_DATABASE_SPEED = "SPEED";
    private static final String KEY_DATABASE_DATE = "DATE";
    private static final String KEY_DATABASE_TIME = "TIME";
    private static final String KEY_DATABASE_STATUS = "STATUS";
    private static final String KEY_DATABASE_MID = "MID";
    private static final String KEY_DATABASE_LICENSE = "LICENSE";
    private static final String KEY_DATABASE_PIN = "PIN";
    private static final String KEY_DATABASE_ROWID = "ROWID";

    private static final String TABLE_MASTER_REPLICA_QUEUE = "master_replica_queue";

    // These are read from license.ini and app.ini once, in the constructor, so any change to the
    // ini files only applies to helpers built after the change.
    private final LicenseInfo licenseInfo;
    private final String sLocationTrackingTableName;
    private final String sLocationTrackingStatusTableName;
    private final boolean bSaveOnLocalDatabase;
    private final boolean bReplicate;
    private final float nMinimumAccuracy;

    // The database file must already exist, because this class only adds the tracking tables to
    // it. Each tracking-enabled application folder gets one instance.
    public UpdateTrackingHelper(@NonNull final Context appContext, @NonNull final File dbFile, @NonNull final IniFileHandler ifhApp, @NonNull final IniFileHandler ifhLicense)
            throws FileNotFoundException
    {
        // The schema version is 1 and onCreate and onUpgrade are empty. The tracking tables are
        // created by the explicit calls further down, not by the helper lifecycle.
        super(appContext.getApplicationContext(), dbFile.getAbsolutePath(), null, 1);

        if (ifhApp == null)
            throw new NullPointerException("ifhApp == null");

        if (ifhLicense == null)
            throw new NullPointerException("ifhLicense == null");

        // An empty table name turns off that kind of row. The create and insert methods all return
        // early when their table name is empty.
        this.licenseInfo = new LicenseInfo(appContext, ifhLicense.getValue("license"));
        this.sLocationTrackingTableName =
                StringUtils.SafeToString(
                        ifhLicense.getValue("LocationTrackingTableName"),
                        ""
                );

        this.sLocationTrackingStatusTableName =
                StringUtils.SafeToString(
                        ifhLicense.getValue("LocationTrackingStatusTableName"),
                        ""
                );

        // A value of -1 means accuracy is not filtered. This is also the default when the key is
        // missing or cannot be parsed, so every fix is accepted.
        this.nMinimumAccuracy =
                (float) NumberUtils.SafeToDouble(
                        ifhApp.getValue("LocationTrackingMinimumAccuracy"),
                        -1d
                );

        // Local storage is off by default and replication is on by default. With these defaults,
        // rows go only to the replica queue.
        this.bSaveOnLocalDatabase =
                NumberUtils.SafeToBool(
                        ifhApp.getValue("LocationTrackingSaveOnLocalDatabase"),
                        false
                );

        this.bReplicate =
                NumberUtils.SafeToBool(
                        ifhApp.getValue("LocationTrackingReplicate"),
                        true
                );

        if (!dbFile.exists())
            throw new FileNotFoundException(dbFile.getAbsolutePath() + " does not exist");

        if (dbFile.isDirectory())
            throw new FileNotFoundException(dbFile.getAbsolutePath() + " is a directory");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setWriteAheadLoggingEnabled(true);

        // Both tables are created once at construction, using IF NOT EXISTS, so this is harmless
        // on a database that already has them. The connection is closed straight away, and each
        // insert opens its own connection.
        synchronized (this)
        {
            final SQLiteDatabase db = getWritableDatabase();
            try
            {
                createTrackingTable(db);
                createTrackingStatusTable(db);
            }
            finally
            {
                Utils.closeSQLiteDatabaseSafely(db);
            }
        }
    }

    @Override
    public void onConfigure(@NonNull final SQLiteDatabase db)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // This creates the local fix table with an autoincrement ID. Any table that already exists
    // under this name is left as it is.
    private synchronized void createTrackingTable(@NonNull final SQLiteDatabase db)
    {
        if (TextUtils.isEmpty(sLocationTrackingTableName))
            return;

        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ").append(sLocationTrackingTableName).append("(")
                .append("ID INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
                .append("PROVIDER TEXT").append(", ")
                .append("ACCURACY REAL").append(", ")
                .append("ALTITUDE REAL").append(", ")
                .append("LATITUDE REAL").append(", ")
                .append("LONGITUDE REAL").append(", ")
                .append("BEARING REAL").append(", ")
                .append("SPEED REAL").append(", ")
                .append("DATE TEXT").append(", ")
                .append("TIME TEXT").append(")");

        db.execSQL(sb.toString());
    }

    private synchronized void createTrackingStatusTable(@NonNull final SQLiteDatabase db)
    {
        if (TextUtils.isEmpty(sLocationTrackingStatusTableName))
            return;

        final StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE IF NOT EXISTS ").append(sLocationTrackingStatusTableName).append("(")
                .append("ID INTEGER PRIMARY KEY AUTOINCREMENT").append(", ")
                .append("PROVIDER TEXT").append(", ")
                .append("STATUS TEXT").append(", ")
                .append("DATE TEXT").append(", ")
                .append("TIME TEXT").append(")");

        db.execSQL(sb.toString());
    }

    // A fix is stored locally only when bSaveOnLocalDatabase is set, and queued only when
    // bReplicate is set. If the local insert fails, the method returns, so that fix is not queued
    // either.
    public synchronized void insertTrackingRow(final Location location)
            throws IOException
    {
        if (TextUtils.isEmpty(sLocationTrackingTableName))
            return;

        if (location == null)
        {
            TrackingUtils.DebugLog("insertTrackingRow(): Error, location == null");
            return;
        }

        // Locale.US keeps the digits ASCII whatever the device language is. The time zone is the
        // device default. Date is dd/MM/yyyy and time is HH:mm:ss; for example, 5 March 2024 at
        // 14:07:09 gives "05/03/2024" and "14:07:09".
        final SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        // The time stamp comes from the fix itself, not from the time the row is written.
        final Date d = new Date(location.getTime());
        final String sDate = dfDate.format(d);
        final String sTime = dfTime.format(d);

        final SQLiteDatabase db = getWritableDatabase();
        try
        {
            final String sProvider = location.getProvider();
            final float nAccuracy = location.getAccuracy();
            final double nAltitude = location.getAltitude();
            final double nLatitude = location.getLatitude();
            final double nLongitude = location.getLongitude();
            final float nBearing = location.getBearing();
            final float nSpeed = location.getSpeed();

            if (bSaveOnLocalDatabase)
            {
                final ContentValues cv = new ContentValues();
                cv.put(KEY_DATABASE_PROVIDER, sProvider);
                cv.put(KEY_DATABASE_ACCURACY, nAccuracy);
                cv.put(KEY_DATABASE_ALTITUDE, nAltitude);
                cv.put(KEY_DATABASE_LATITUDE, nLatitude);
                cv.put(KEY_DATABASE_LONGITUDE, nLongitude);
                cv.put(KEY_DATABASE_BEARING, nBearing);
                cv.put(KEY_DATABASE_SPEED, nSpeed);
                cv.put(KEY_DATABASE_DATE, sDate);
                cv.put(KEY_DATABASE_TIME, sTime);

                final long nId = db.insert(sLocationTrackingTableName, null, cv);
                if (nId == -1)
                {
                    TrackingUtils.DebugLog("insertTrackingRow(): Error inserting new tracking row, nId == -1");
                    return;
                }
            }

            if (!bReplicate)
                return;

            // The replicated statement is built as text and kept in the queue. It is not run
            // against this database here. Text values are wrapped in single quotes and numbers go
            // in unquoted.
            final String sNewRowId = generateRowId(licenseInfo.getDbId(), licenseInfo.getMid());
            String sql =    "INSERT INTO " + sLocationTrackingTableName +
                    "(" + KEY_DATABASE_ROWID + ","+KEY_DATABASE_PROVIDER+","+KEY_DATABASE_ACCURACY+","+KEY_DATABASE_ALTITUDE+","+KEY_DATABASE_LATITUDE+","+KEY_DATABASE_LONGITUDE+","+KEY_DATABASE_BEARING+","+KEY_DATABASE_SPEED+","+KEY_DATABASE_DATE+","+KEY_DATABASE_TIME+",MID,LICENSE,PIN) VALUES "+
                    "('" + sNewRowId + "'," +
                    "'" + sProvider + "'," +
                    nAccuracy + "," +
                    nAltitude +
                    "," + nLatitude +
                    "," + nLongitude +
                    "," + nBearing +
                    "," + nSpeed +
                    ",'" + sDate + "'," +
                    "'" + sTime + "'," +
                    licenseInfo.getMid() + "," +
                    "'" + licenseInfo.getLicenseNumber() + "'," +
                    "'" + licenseInfo.getDeviceId() + "')";

            // If this fails it throws IOException, which ends the call after any local row has
            // already been written.
            insertRowInReplicaQueue(db, sLocationTrackingTableName, sNewRowId, sql);
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    // Status rows use the current time, not a fix time. An empty provider or status string is
    // logged and ignored.
    public synchronized void insertProviderStatusRow(@NonNull final String sProvider, @NonNull final String sStatus)
            throws IOException
    {
        if (TextUtils.isEmpty(sLocationTrackingStatusTableName))
            return;

        if (TextUtils.isEmpty(sProvider))
        {
            TrackingUtils.DebugLog("insertProviderStatusRow(): Error, sProvider == null");
            return;
        }

        if (TextUtils.isEmpty(sStatus))
        {
            TrackingUtils.DebugLog("insertProviderStatusRow(): Error, sStatus == null");
            return;
        }

        final SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        final SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss", Locale.US);

        final Date d = new Date();
        final String sDate = dfDate.format(d);
        final String sTime = dfTime.format(d);

        final SQLiteDatabase db = getWritableDatabase();
        try
        {
            if (bSaveOnLocalDatabase)
            {
                final ContentValues cv = new ContentValues();
                cv.put(KEY_DATABASE_PROVIDER, sProvider);
                cv.put(KEY_DATABASE_STATUS, sStatus);
                cv.put(KEY_DATABASE_DATE, sDate);
                cv.put(KEY_DATABASE_TIME, sTime);

                final long nId = db.insert(sLocationTrackingStatusTableName, null, cv);
                if (nId == -1)
                {
                    TrackingUtils.DebugLog("insertProviderEnabledRow(): Error inserting new tracking row, nId == -1");
                    return;
                }
            }

            if (!bReplicate)
                return;

            final String sNewRowId = generateRowId(licenseInfo.getDbId(), licenseInfo.getMid());
            String sql =    "INSERT INTO " + sLocationTrackingStatusTableName +
                    "(" + KEY_DATABASE_ROWID + ","+KEY_DATABASE_PROVIDER+","+KEY_DATABASE_STATUS+","+KEY_DATABASE_DATE+","+KEY_DATABASE_TIME+",MID,LICENSE,PIN) VALUES "+
                    "('" + sNewRowId + "'," +
                    "'" + sProvider + "'," +
                    "'" +  sStatus + "'," +
                    "'" + sDate + "'," +
                    "'" + sTime + "'," +
                    licenseInfo.getMid() + "," +
                    "'" + licenseInfo.getLicenseNumber() + "'," +
                    "'" + licenseInfo.getDeviceId() + "')";

            insertRowInReplicaQueue(db, sLocationTrackingStatusTableName, sNewRowId, sql);
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    // The OPER value 1 marks the queued statement as an insert. The same ROWID goes in both the
    // queue row and the queued SQL, which ties the two together.
    private synchronized void insertRowInReplicaQueue(@NonNull final SQLiteDatabase db, @NonNull final String sTableName, @NonNull final String sNewRowId, @NonNull final String sql)
            throws IOException
    {
        final long nId;
        final String sNewTimestamp = StringUtils.GetCurrentDateString();
        String sNewOperId = generateOperId(sNewRowId);

        ContentValues cv = new ContentValues();
        cv.put(KEY_DATABASE_ROWID, sNewRowId);
        cv.put("OPERID", sNewOperId);
        cv.put("TIMESTAMP", sNewTimestamp);
        cv.put("OPER", 1);
        cv.put(KEY_DATABASE_MID, licenseInfo.getMid());
        cv.put("SQL",sql);
        cv.put("TBL",sTableName);

        nId = db.insert(TABLE_MASTER_REPLICA_QUEUE, null, cv);
        if (nId == -1)
            throw new IOException("insertRowInReplicaQueue(): Error inserting replica row, nId == -1");
    }

    // The ID format is "<dbId>-<mid>-1-" followed by uppercase hex from random UUIDs, cut to
    // exactly 35 characters. For example, dbId 12 and mid 345 give the 9-character prefix
    // "12-345-1-" plus 26 hex characters. The loop always appends a second UUID, because one UUID
    // without dashes is 32 characters, less than 35. A prefix longer than 35 characters would
    // itself be cut short.
    private static String generateRowId(int nDbId, int nMid)
    {
        final String DASH = "-";

        final StringBuilder sbRowId = new StringBuilder();
        sbRowId.append(String.format(Locale.US,"%d-%d-1-", nDbId,nMid));

        final UUID uuid = UUID.randomUUID();
        final StringBuilder sb = new StringBuilder(uuid.toString().replaceAll(DASH,""));

        while (sb.length() < 35)
            sb.append(UUID.randomUUID().toString().replace(DASH,""));

        sbRowId.append(sb.toString());

        final String sNewRowId = sbRowId.toString();

        return sNewRowId.substring(0, 35).toUpperCase();
    }

    // The operation ID is the row ID, a dash, then two random ints in decimal, either of which may
    // carry a minus sign. For example: "12-345-1-ABC...-123-456".
    @NonNull
    private static String generateOperId(String sNewRowId)
    {
        final Random rnd = new Random();
        final String sNewOperId =
                sNewRowId + "-" +
                StringUtils.SafeToString(rnd.nextInt()) + StringUtils.SafeToString(rnd.nextInt());

        return sNewOperId.toUpperCase();
    }

    // A fix passes when the filter is off (-1) or when its accuracy radius is no larger than the
    // threshold, with equality counting as a pass. A fix that has no accuracy fails whenever the
    // filter is on.
    public boolean hasMinimumAccuracy(final Location location)
    {
        if (nMinimumAccuracy == -1)
            return true;

        if (!location.hasAccuracy())
            return false;

        return !(location.getAccuracy() > nMinimumAccuracy);
    }

}
