/*
 * Opens the fixed database debug.db at schema version 1 and creates two tables on first creation,
 * master_replica_queue for logged statements and error_log for error codes and messages. onUpgrade
 * does nothing, so raising the version leaves the schema unchanged.
 */
package com.pelvera.android.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseDebugHelper extends SQLiteOpenHelper {

	public static final String TP_DATABASE_NAME = "debug.db";

	/**
	 * Alias of the same file name for callers.
	 */
	public static final String DEBUG_DATABASE = TP_DATABASE_NAME;

	public DatabaseDebugHelper(Context context) {
		super(context, TP_DATABASE_NAME, null, 1);
	}

	private static final String QUEUE_TABLE_CREATE =
			"CREATE TABLE master_replica_queue ( ID integer  PRIMARY KEY AUTOINCREMENT NOT  NULL ,"
					+"ROWID varchar(255) NULL ,"
					+"     OPERID varchar(255) NULL ,"
					+"     TIMESTAMP varchar(50) NULL ,"
					+"     OPER integer NULL ,"
					+"     MID integer NULL ,"
					+"     SQL text NULL ,"
					+"     DMID integer NULL ,"
					+"     CONDITIONAL integer NULL ,"
					+"     TBL varchar(255) NULL ,"
					+"     TYPE integer NULL ,"
					+"     APPNAME varchar(150) NULL)";

	private static final String ERROR_TABLE_CREATE = "CREATE TABLE error_log ( ID integer  PRIMARY KEY AUTOINCREMENT NOT  NULL ,"
			+"CODE varchar(255) NULL ,"
			+"     MODULO varchar(255) NULL ,"
			+"   MESSAGE text NULL ,"
			+"     APPNAME varchar(150) NULL)";

	@Override
	public void onCreate(SQLiteDatabase db) {

		if (db==null){return;}

		// Any exception is swallowed. If the first CREATE fails, the second does not run and
		// onCreate still returns normally.
		try {
			db.execSQL(QUEUE_TABLE_CREATE);
			db.execSQL(ERROR_TABLE_CREATE);
		}catch (Exception e){}


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public String getDatabaseName(){
		// Returns the same constant passed to the constructor.
		return TP_DATABASE_NAME;
	}


}
