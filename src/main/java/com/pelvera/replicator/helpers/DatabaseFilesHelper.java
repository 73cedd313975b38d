/*
 * Stores, in SQLite, a queue of files and a per-application command log, all through one lazily
 * created helper. Each static method, directly or through the private log writers, takes the class
 * lock, fetches the shared helper with getInstance, and opens a writable or readable database. It
 * then runs one lookup, insert or update and passes the database to closeSQLiteDatabaseSafely in a
 * finally block. Queue rows are found by absolute file path, with replica type and license added
 * when queueing; log rows are found by application name. Schema changes run through onCreate,
 * onUpgrade and onDowngrade against DB_VERSION.
 */
package com.pelvera.replicator.helpers;

import static com.pelvera.android.utils.Utils.DebugLog;
import static com.pelvera.android.utils.Utils.closeCursorSafely;
import static com.pelvera.android.utils.Utils.closeSQLiteDatabaseSafely;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.FileDataList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatabaseFilesHelper extends SQLiteOpenHelper {
  /**
   * Column names for both tables: HASERROR, LASTCMD, LASTERROR, CMDTIME and LASTSYNCOKTIME exist
   * only in the command log, ID and APPNAME in both, and the rest only in the files table.
   */
  public static final String STATUS_COLUMN           = "STATUS";
  public static final String BLOCK_COLUMN            = "BLOCK";
  public static final String ID_COLUMN               = "ID";
  public static final String COMPRESS_COLUMN         = "COMPRESS";
  public static final String TIMESTAMP_COLUMN        = "TIMESTAMP";
  public static final String FILENAME_COLUMN         = "FILENAME";
  public static final String CPX_COLUMN              = "CPX";
  public static final String BLOCKSIZE_COLUMN        = "BLOCKSIZE";
  public static final String HASH_COLUMN             = "HASH";
  public static final String IDSERVER_COLUMN         = "IDSERVER";
  public static final String HASERROR_COLUMN         = "HASERROR";
  public static final String LASTCMD_COLUMN          = "LASTCMD";
  public static final String MID_COLUMN              = "MID";
  public static final String LASTERROR_COLUMN        = "LASTERROR";
  public static final String BLOCKS_COLUMN           = "BLOCKS";
  public static final String TMPFILE_COLUMN          = "TMPFILE";
  public static final String CMDTIME_COLUMN          = "CMDTIME";
  public static final String DELAY_COLUMN            = "DELAY";
  public static final String MIDF_COLUMN             = "MIDF";
  public static final String MAXRETRY_COLUMN         = "MAXRETRY";
  public static final String LICENSE_COLUMN          = "LICENSE";
  public static final String REPLICATYPE_COLUMN      = "REPLICATYPE";
  public static final String LASTSYNCOKTIME_COLUMN   = "LASTSYNCOKTIME";
  public static final String FILENAMEF_COLUMN        = "FILENAMEF";

  public static final String MASTER_REPLICA_FILES_TABLE_NAME = "master_replica_files";
  public static final String MASTER_REPLICA_CMDLOG_TABLE_NAME = "master_replica_cmdlog";
  public static final String APPNAME_COLUMN = "APPNAME";

  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, or onDowngrade when the file on disk is
   * newer; onUpgrade only has cases for old versions 1 to 5.
   */
  private static final int DB_VERSION = 6;
  private static final String TAG = "DatabaseFilesHelper";

  private static final String SQL_TYPE_DATE = "DATE";
  private static final String SQL_TYPE_INTEGER = "INTEGER";
  private static final String SQL_TYPE_TEXT = "TEXT";

  private static final String FILES_DATABASE = "files.db";

  /**
   * Run by onUpgrade only when coming from version 5, after the log rows have been deleted.
   */
  private static final String MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME = "ALTER TABLE " +
      MASTER_REPLICA_CMDLOG_TABLE_NAME + " ADD " + "APPNAME" + " " + SQL_TYPE_TEXT;
  /**
   * Current shape of the log table; onUpgrade rebuilds the table with this statement when coming
   * from versions 1 to 4, so those rows are lost.
   */
  private static final String MASTER_REPLICA_CMDLOG_TABLE_CREATE = "CREATE TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" +
      "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
      "HASERROR INTEGER NOT NULL," +
      "LASTCMD TEXT NOT NULL," +
      "LASTERROR TEXT," +
      "CMDTIME DATE NOT NULL," +
      "LASTSYNCOKTIME DATE,"+
      "APPNAME TEXT"+
      ")";

  /**
   * Lists the same 20 columns in the same order as MASTER_REPLICA_FILES_TABLE_CREATE; getFileList
   * hands each row of this query to FileData.
   */
  private static final String MASTER_REPLICA_FILES_SQL_SELECT="SELECT ID,FILENAME,MID,STATUS,BLOCK,TMPFILE,TIMESTAMP,BLOCKS,MAXRETRY,BLOCKSIZE,MIDF,FILENAMEF,DELAY,IDSERVER,HASH,COMPRESS,CPX,REPLICATYPE,LICENSE,APPNAME FROM "+MASTER_REPLICA_FILES_TABLE_NAME;
  private static final String MASTER_REPLICA_FILES_SQL_FIELDS="ID,FILENAME,MID,STATUS,BLOCK,TMPFILE,TIMESTAMP,BLOCKS,MAXRETRY,BLOCKSIZE,MIDF,FILENAMEF,DELAY,IDSERVER,HASH,COMPRESS,CPX,REPLICATYPE,LICENSE,APPNAME";
  /**
   * STATUS is 0 when addFileToQueue inserts a row, and getFileList skips rows whose STATUS is 201.
   */
  private static final String MASTER_REPLICA_FILES_TABLE_CREATE = "CREATE TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + "(" +
      "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
      "FILENAME TEXT," +
      "MID INTEGER," +
      "STATUS INTEGER," +
      "BLOCK INTEGER," +
      "TMPFILE TEXT," +
      "TIMESTAMP TEXT," +
      "BLOCKS INTEGER," +
      "MAXRETRY INTEGER," +
      "BLOCKSIZE INTEGER," +
      "MIDF INTEGER," +
      "FILENAMEF TEXT," +
      "DELAY INTEGER," +
      "IDSERVER INTEGER," +
      "HASH TEXT," +
      "COMPRESS INTEGER," +
      "CPX TEXT," +
      "REPLICATYPE INTEGER," +
      "LICENSE TEXT,"+
      "APPNAME TEXT"+
      ")";
  /**
   * Passes the application context rather than the caller's, so the static instance does not keep
   * a shorter-lived context alive; no cursor factory is given.
   */
  public DatabaseFilesHelper(@NonNull final Context context) {
    super(context.getApplicationContext(), FILES_DATABASE, null, DB_VERSION);
  }

  /**
   * Table list read from sqlite_master by getDatabaseData and used by onDowngrade to decide which
   * tables to drop.
   */
  private static class DatabaseData extends ArrayList<DatabaseTable> {
  }

  /**
   * Column names are set in a second pass, after the cursor that listed the table names is closed.
   */
  private static class DatabaseTable {
    private String sTableName;
    private String[] sColumnNames;

    public DatabaseTable(final String sTableName) {
      this.sTableName = sTableName;
    }

    public String getTableName() {
      return sTableName;
    }
    public void setColumnNames(final String[] aNames) {
      sColumnNames = aNames;
    }
    public String[] getColumnNames() {
      return sColumnNames;
    }
  }

  /**
   * The lint warning is silenced because the helper is built only from the application context.
   */
  @SuppressLint("StaticFieldLeak")
  private static DatabaseFilesHelper instance;
  /**
   * Uses the same class lock as the public static methods, so two threads cannot create two
   * helpers; the first caller's context wins and later contexts are ignored.
   */
  private static synchronized DatabaseFilesHelper getInstance(@NonNull Context context) {
    if (instance == null)
    instance = new DatabaseFilesHelper(context);
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // With a null database the tables are not created and the call returns after logging.
    if (database == null) {
      DebugLog(TAG, "Error creating database helper, SQLiteDatabase is null!");
      return;
    }

    // Creates both tables at the current version on a fresh file, and again from onDowngrade once
    // the old tables are dropped.
    database.execSQL(MASTER_REPLICA_FILES_TABLE_CREATE);
    database.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
  }

  @Override
  public void onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion) {
    // Filled at most once, since each case that uses it ends with break.
    final StringBuilder sb = new StringBuilder();
    // From 2, 3 or 4 only the log table is rebuilt; from 1 the files table also gains APPNAME;
    // from 5 nothing is rebuilt; any other value returns untouched. Example: old 3 gives DROP
    // TABLE IF EXISTS master_replica_cmdlog, then CREATE, break, delete (no rows), and oldVersion
    // >= 5 is false.
    switch (oldVersion) {
      case 4:
      case 3:
      case 2:
        sb.append("DROP TABLE IF EXISTS ");
        sb.append(MASTER_REPLICA_CMDLOG_TABLE_NAME);
        database.execSQL(sb.toString());
        database.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
        break;
      case 1:
        // Adds APPNAME in place so queued file rows from version 1 survive, with APPNAME null.
        database.execSQL("ALTER TABLE "+MASTER_REPLICA_FILES_TABLE_NAME+ " ADD COLUMN " + APPNAME_COLUMN + " "+SQL_TYPE_TEXT);

        sb.append("DROP TABLE IF EXISTS ");
        sb.append(MASTER_REPLICA_CMDLOG_TABLE_NAME);
        database.execSQL(sb.toString());
        database.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
        break;
      // From 5 the log table is kept; below, its rows are deleted and APPNAME is added to it.
      case 5:
        break;
      default:
        return;
    }
    //Borra todos los registros de la tabla de estatus.
    database.delete(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, null);

    // Only old version 5 can get here with oldVersion >= 5, since 6 and above return in default;
    // rows were cleared first, so the new column starts on an empty table.
    if (oldVersion >= 5)
      database.execSQL(MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME);
  }

  @Override
  public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Keep a copy of the newer database files, then drop its tables and recreate them
    final String sDBPath = database.getPath();
    DebugLog(
        "XoneAndroidFramework",
        "Oops, onDowngrade called for database " +
            sDBPath +
            " from version " +
            oldVersion +
            " to version " +
            newVersion +
            ". This is bad and probably" +
            " means that this framework version has replaced a newer one. We will now copy the" +
            " newer database and create a new one."
    );

    // Builds backup names beside the database: a files.db opened as version 7 is copied to
    // files_v7.db, files_v7.db-wal and files_v7.db-shm.
    final File oldFile = new File(sDBPath);
    final String sFileShort = oldFile.getName();
    // lastIndexOf('.') would be -1 for a name with no dot and substring would then throw; the name
    // given to the constructor, files.db, has one.
    final String sFileBase = sFileShort.substring(0, sFileShort.lastIndexOf('.'));
    final File newFile = new File(oldFile.getParent(), sFileBase + "_v" + oldVersion + ".db");

    final File oldFileWAL = new File(oldFile.getAbsolutePath() + "-wal");
    final File newFileWAL = new File(oldFileWAL.getParent(), sFileBase + "_v" + oldVersion + ".db-wal");

    final File oldFileSHM = new File(oldFile.getAbsolutePath() + "-shm");
    final File newFileSHM = new File(oldFileSHM.getParent(), sFileBase + "_v" + oldVersion + ".db-shm");

    DebugLog("XoneAndroidFramework", "Closing newer database...");

    // Get the database structure
    final DatabaseData aData = getDatabaseData(database);

    // The table list is read before copying; WAL and SHM files exist only in WAL mode, and each
    // copy result is only logged, so the drop below runs whether or not the backup worked.
    final boolean bCopyMain = Utils.copyFileSafely(oldFile, newFile);
    final boolean bCopyWAL = Utils.copyFileSafely(oldFileWAL, newFileWAL);
    final boolean bCopySHM = Utils.copyFileSafely(oldFileSHM, newFileSHM);

    DebugLog(
        "XoneAndroidFramework",
        "Copy result:\n" +
            oldFile.getAbsolutePath() + " " + bCopyMain + "\n" +
            oldFileWAL.getAbsolutePath() + " " + bCopyWAL + "\n" +
            oldFileSHM.getAbsolutePath() + " " + bCopySHM
    );

    // Drops only tables whose names start with master_, then onCreate rebuilds the two current
    // tables empty, so old rows remain only in the _v copies.
    for (final DatabaseTable table : aData) {
      DebugLog("XoneAndroidFramework", "Dropping table " + table.getTableName() + " if exists...");
      database.execSQL("DROP TABLE IF EXISTS " + table.getTableName());
    }
    onCreate(database);
  }

  @NonNull
  private DatabaseData getDatabaseData(@NonNull final SQLiteDatabase database) {
    // Two passes: collect master_ table names from sqlite_master and close that cursor, then open
    // one query per table only to read its column names.
    DatabaseTable aTable;
    final DatabaseData aData = new DatabaseData();
    final String sQuery = "SELECT name FROM sqlite_master WHERE type='table'";
    final Cursor aCursor = database.rawQuery(sQuery, null);
    try {
      if (aCursor.moveToFirst()) {
        do {
          final String sTableName = aCursor.getString(0);
          // Lower-cases with Locale.US so the prefix test does not depend on the device locale;
          // sqlite_sequence and android_metadata fail this test and are left alone.
          if (sTableName.toLowerCase(Locale.US).startsWith("master_")) {
            aTable = new DatabaseTable(sTableName);
            aData.add(aTable);
          }
        }
        while (aCursor.moveToNext());
      }
    }
    finally {
      closeCursorSafely(aCursor);
    }

    // Set columns for each table
    for (final DatabaseTable table : aData) {
      // A query with no column list returns every column; only the cursor's column names are read,
      // and it is closed in finally.
      final Cursor aTemp = database.query(table.getTableName(), null, null, null, null, null, null);
      try {
        table.setColumnNames(aTemp.getColumnNames());
      }
      finally {
        closeCursorSafely(aTemp);
      }
    }

    return aData;
  }
  @Override
  public void onOpen(SQLiteDatabase database) {
    super.onOpen(database);
  }

  @Override
  public SQLiteDatabase getWritableDatabase() {
    return super.getWritableDatabase();
  }

  @Override
  public SQLiteDatabase getReadableDatabase() {
    return super.getReadableDatabase();
  }

  /**
   * Always stores the command with HASERROR 1 and the given error text for one application.
   */
  public static synchronized void updateStatus(Context context, String sLastCmd, String sLastError, String application) {
    updateMasterReplicaCmdLog(context, sLastCmd, true, sLastError, application);
  }

  /**
   * Records a failed logon for one application.
   */
  public static synchronized void updateLogonStatus(Context context, String sLastError, String application) {
    updateMasterReplicaCmdLog(context, "logon", true, sLastError, application);
  }

  /**
   * Marks a failed logon on every existing log row, whatever its APPNAME; no row is inserted.
   */
  public static synchronized void updateLogonStatusForAllApps(Context context, String sLastError) {
    updateMasterReplicaCmdLogForAllApps(context, "logon", true, sLastError);
  }

  /**
   * Records a successful logon: HASERROR 0, and LASTERROR is not written, so an update keeps the
   * previous error text.
   */
  public static synchronized void updateLogonStatus(Context context, String application) {
    updateMasterReplicaCmdLog(context, "logon", application);
  }

  private static synchronized void updateMasterReplicaCmdLog(Context context, String sLastCmd, String application) {
    updateMasterReplicaCmdLog(context, sLastCmd, false, null, application);
  }

  /**
   * The update has no WHERE clause, so it touches every row; on an empty table it affects 0 rows
   * and only logs that count.
   */
  private static synchronized void updateMasterReplicaCmdLogForAllApps(Context context, String sLastCmd, boolean bHasError, String sLastError) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      // A fixed pattern with Locale.US and a 24 hour clock keeps CMDTIME text in an order that
      // sorts by time.
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      final String sCurrentDate = sdf.format(new Date());
      ContentValues args = new ContentValues();
      args.put(HASERROR_COLUMN, bHasError ? 1 : 0);
      args.put(CMDTIME_COLUMN, sCurrentDate);
      args.put(LASTCMD_COLUMN, sLastCmd);
      // Without an error, LASTERROR is left out of the values, so an update leaves that column as
      // it was.
      if (bHasError)
        args.put(LASTERROR_COLUMN, sLastError);
      int result = sqLiteDatabase.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, args, null, null);
      Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Rows affected == "+result);
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }
  /**
   * Upsert by APPNAME: looks up an ID for the application, inserts a row carrying APPNAME when
   * none is found, otherwise updates every row with that APPNAME.
   */
  private static synchronized void updateMasterReplicaCmdLog(Context context, String sLastCmd, boolean bHasError, String sLastError, String application) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      final String sCurrentDate = sdf.format(new Date());

      ContentValues args = new ContentValues();
      args.put(HASERROR_COLUMN, bHasError ? 1 : 0);
      args.put(CMDTIME_COLUMN, sCurrentDate);
      args.put(LASTCMD_COLUMN, sLastCmd);
      if (bHasError)
        args.put(LASTERROR_COLUMN, sLastError);

      Cursor aCursor = null;
      int rowId = -1;
      try {
        aCursor = sqLiteDatabase.query(MASTER_REPLICA_CMDLOG_TABLE_NAME, new String[]{ID_COLUMN}, APPNAME_COLUMN+"=?", new String[]{application}, null, null, null, null );
        if (aCursor != null && aCursor.moveToFirst()) {
          rowId = aCursor.getInt(0);
        }
      }
      finally {
        closeCursorSafely(aCursor);
      }

      if (rowId==-1) {
        args.put(APPNAME_COLUMN, application);
        // insertOrThrow throws on failure instead of returning -1, and the finally below still
        // runs.
        sqLiteDatabase.insertOrThrow(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, args);
      }
      else {
        final int result = sqLiteDatabase.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, args, APPNAME_COLUMN+"=?", new String[]{application});
        // More than one row for the same application is not treated as an error here; the count is
        // only logged.
        if (result!=1) {
            Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Rows affected == " + result);
        }
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  /**
   * Sets LASTSYNCOKTIME for one application; with no log row for it the update changes 0 rows and
   * nothing is inserted.
   */
  public static synchronized void updateLastSyncOK(Context context, String application) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      final String sCurrentDate = sdf.format(new Date());
      final ContentValues args = new ContentValues();
      args.put(LASTSYNCOKTIME_COLUMN, sCurrentDate);
      final int result = sqLiteDatabase.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, args, APPNAME_COLUMN+"=?", new String[] {application});
      // Two or more matching rows throw, after the update has already been applied to them.
      if (result != 0 && result != 1 )
        throw new RuntimeException("Inconsistent number of rows in "+MASTER_REPLICA_CMDLOG_TABLE_NAME);
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  @NonNull
  public static synchronized FileDataList getFileList(Context context, String license) {
    // Builds SELECT ... WHERE LICENSE=? AND STATUS<>201, with the license bound as a parameter and
    // 201 as a fixed literal.
    final StringBuilder sbSql = new StringBuilder();
    sbSql.append(MASTER_REPLICA_FILES_SQL_SELECT);
    sbSql.append(" WHERE ");
    sbSql.append(LICENSE_COLUMN);
    sbSql.append("=?");
    sbSql.append(" AND ");
    sbSql.append(STATUS_COLUMN);
    sbSql.append("<>201");

    final DatabaseFilesHelper db = getInstance(context);
    Cursor cursor = null;
    SQLiteDatabase sqLiteDatabase = null;
    try {
      sqLiteDatabase = db.getReadableDatabase();
      // String.valueOf turns a null license into the text "null", which then matches only rows
      // storing that text.
      cursor = sqLiteDatabase.rawQuery(sbSql.toString(), new String[]{String.valueOf(license)});
      final FileDataList listFile = new FileDataList();
      // Rows are read from before the first; an empty result gives an empty list, never null.
      while (cursor.moveToNext()) {
        final FileData fileData = new FileData(cursor);
        listFile.add(fileData);
      }
      // The list is fully built before return, so closing the cursor in finally does not affect
      // it.
      return listFile;
    } finally {
      closeCursorSafely(cursor);
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  /**
   * Like the other synchronized file writers, this does not run alongside them on the shared
   * helper.
   */
  public static synchronized void setBlocksTransferred(final Context context, final File aFile, final int iBlock) {
    // Matches on the absolute path of aFile and throws SQLiteException when no row has that
    // FILENAME.
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final ContentValues args = new ContentValues();
      args.put(BLOCK_COLUMN, iBlock);
      if (sqLiteDatabase.update(MASTER_REPLICA_FILES_TABLE_NAME, args, FILENAME_COLUMN + "=?", new String[]{aFile.getAbsolutePath()}) <= 0) {
        throw new SQLiteException("setBlocksTransferred(): No rows were affected!");
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  /**
   * sFile is compared to FILENAME as given, with no path normalisation, so it must equal the
   * stored absolute path.
   */
  public static synchronized void setBlocksData(final Context context, final String sFile, final int blocks, final int blockSize) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final ContentValues args = new ContentValues();
      args.put(BLOCKS_COLUMN, blocks);
      args.put(BLOCKSIZE_COLUMN, blockSize);
      if (sqLiteDatabase.update(MASTER_REPLICA_FILES_TABLE_NAME, args, FILENAME_COLUMN + "=?", new String[]{sFile}) <= 0) {
        throw new SQLiteException("setBlocksData(): No rows were affected!");
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  /**
   * Same matching as setBlocksData; setting status 201 hides the file from getFileList.
   */
  public static synchronized void markFileWithStatus(Context context, String sFile, final int newStatus) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final ContentValues args = new ContentValues();
      args.put(STATUS_COLUMN, newStatus);
      if (sqLiteDatabase.update(MASTER_REPLICA_FILES_TABLE_NAME, args, FILENAME_COLUMN + "=?", new String[]{sFile}) <= 0) {
        throw new SQLiteException("markFileWithStatus(): No rows were affected!");
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }
  @Override
  public String getDatabaseName() {
    return FILES_DATABASE;
  }

  /**
   * Queues a file once per path, replica type and license; rejected names return before the
   * database is opened.
   */
  public static synchronized void addFileToQueue(
      final Context context,
      String sFile,
      final int replicaType,
      final String licence,
      final String appName,
      final String sInstanceName
  ) {
    // Rejects empty names, the literal NULL and any name of two characters or fewer, e.g. "''" has
    // length 2 and is rejected before quotes could be stripped.
    if (TextUtils.isEmpty(sFile))
      return;
    if (TextUtils.equals("NULL", sFile))
      return;
    if (sFile.length() <= 2)
      return;

    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      // Quotes around the whole name are removed, e.g. "'a.txt'" becomes "a.txt"; sInstanceName is
      // then prefixed with no separator, so "/data/app/" plus "a.txt" gives "/data/app/a.txt".
      if (sFile.startsWith("'") && sFile.endsWith("'"))
        sFile = sFile.substring(1, sFile.length() - 1);

      final String sConcat = sInstanceName + sFile;
      final File aFile = new File(sConcat);
      final StringBuilder sbSql = new StringBuilder();
      sbSql.append("SELECT * FROM ");
      sbSql.append(MASTER_REPLICA_FILES_TABLE_NAME);
      sbSql.append(" WHERE ");
      sbSql.append(FILENAME_COLUMN);
      sbSql.append("=?");
      sbSql.append(" AND ");
      sbSql.append(REPLICATYPE_COLUMN);
      sbSql.append("=");
      // replicaType is an int, so appending it directly puts only digits into the SQL text.
      sbSql.append(replicaType);
      sbSql.append(" AND ");
      sbSql.append(LICENSE_COLUMN);
      sbSql.append("=?");
      Cursor cursor = sqLiteDatabase.rawQuery(sbSql.toString(), new String[]{aFile.getAbsolutePath(), String.valueOf(licence)});

      boolean bExist = false;
      try {
        // Any error while reading the cursor counts as not queued, so the insert below is
        // attempted.
        bExist = cursor.moveToFirst();
      }
      catch (Exception e) {
        e.printStackTrace();
        bExist = false;
      }
      finally {
        closeCursorSafely(cursor);
      }

      if (!bExist) {
        final ContentValues args = new ContentValues();
        args.put(FILENAME_COLUMN, aFile.getAbsolutePath().replace("\\", "\\\\"));
        args.put(STATUS_COLUMN, 0);
        args.put(MAXRETRY_COLUMN, 0);//Implementar MAXRETRY
        // TIMESTAMP uses the default locale's date and time style, unlike the fixed pattern used
        // in the log table.
        args.put(TIMESTAMP_COLUMN, SimpleDateFormat.getDateTimeInstance().format(new GregorianCalendar().getTime()));
        args.put(LICENSE_COLUMN, licence);
        args.put(REPLICATYPE_COLUMN, replicaType);
        args.put(APPNAME_COLUMN, appName);

        // insert returns -1 on failure rather than throwing, so that value is turned into an
        // exception.
        if (sqLiteDatabase.insert(MASTER_REPLICA_FILES_TABLE_NAME, null, args) == -1)
          throw new SQLiteException("addFileToQueue(): Error inserting new row!");
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  public static synchronized void renameFileInQueue(final @NonNull Context context, final @NonNull File oldFile, final @NonNull File newFile) {
    // The annotations are not enforced at run time, so nulls are rejected explicitly with a
    // message.
    if (oldFile == null || newFile == null)
      throw new NullPointerException("renameFileInQueue(): Paths must not be null");

    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      final StringBuilder sbSql = new StringBuilder();
      sbSql.append("SELECT * FROM ");
      sbSql.append(MASTER_REPLICA_FILES_TABLE_NAME);
      sbSql.append(" WHERE ");
      sbSql.append(FILENAME_COLUMN);
      sbSql.append("=?");
      // Only FILENAME is checked, not replica type or license; a path that is not queued leaves
      // the table unchanged.
      Cursor cursor = sqLiteDatabase.rawQuery(sbSql.toString(), new String[]{oldFile.getAbsolutePath()});

      boolean bExist = false;
      try {
        bExist = cursor.moveToFirst();
      }
      catch (Exception e) {
        e.printStackTrace();
        bExist = false;
      }
      finally {
        closeCursorSafely(cursor);
      }

      if (bExist) {
        final ContentValues args = new ContentValues();
        args.put(FILENAME_COLUMN, newFile.getAbsolutePath().replace("\\", "\\\\"));
        int result = sqLiteDatabase.update(MASTER_REPLICA_FILES_TABLE_NAME, args, FILENAME_COLUMN + "=?", new String[]{oldFile.getAbsolutePath()});
        // Expects exactly one matching row; with duplicates, no transaction wraps the update, so
        // all of them are already renamed when the exception is thrown.
        if (result != 1)
          throw new SQLiteException("Error in renameFileInQueue(), rows affected == " + result);
      }
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }

  /**
   * Runs the given statement text as is, with no bind arguments, on the writable database under
   * the class lock; execSQL is for statements that return no rows.
   */
  public static synchronized void execute(final Context context, final String sSql) {
    final DatabaseFilesHelper db = getInstance(context);
    final SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
    try {
      sqLiteDatabase.execSQL(sSql);
    }
    finally {
      closeSQLiteDatabaseSafely(sqLiteDatabase);
    }
  }
}
