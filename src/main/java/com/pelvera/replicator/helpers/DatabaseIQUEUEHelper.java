/*
 * Keeps a per-license SQLite queue of replication operations, whose rows carry STATUS 0 while a
 * batch is loading and 1 once executable. addNewOperationsToIQueue drains a BatchOperations, skips
 * operations whose OPERID is already stored, then promotes the load to status 1.
 * getPendingIQueueRows returns the executable rows for one application name, and the delete
 * methods drop one row by ID or every row. The public data methods are synchronized on the helper,
 * and each closes the database handle it opened before returning.
 */
package com.pelvera.replicator.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.RplService;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.Base64;

public class DatabaseIQUEUEHelper extends SQLiteOpenHelper {

	private static final String FILES_DATABASE = "bloques.db";
	private static final int DB_VERSION = 3;
	private static final String MASTER_REPLICA_IQUEUE_TABLE_NAME = "master_replica_iqueue";
	/**
	 * Fresh schema for version 3; onUpgrade adds DMIDPR to older files. MAP holds Base64 of the
	 * serialized mappings.
	 */
	private static final String FILES_TABLE_CREATE = "CREATE TABLE " + MASTER_REPLICA_IQUEUE_TABLE_NAME + "(" + "ID integer PRIMARY KEY AUTOINCREMENT NOT NULL," + "IDSERVER integer," + "ROWID text,"
			+ "OPERID text," + "TIMESTAMP text," + "OPER integer," + "DMID integer," + "PMAP integer," + "MAP text," + "SQL text," + "STATUS integer," + "APPNAME text," + "DMIDPR integer" + ")";
	/**
	 * One cached helper per license name.
	 */
	private static final ConcurrentHashMap<String, DatabaseIQUEUEHelper> mapInstances = new ConcurrentHashMap<>();
	
	/**
	 * Returns the cached helper or creates one; license "abc" opens the file abc_bloques.db.
	 */
	public static DatabaseIQUEUEHelper getInstance(@NonNull Context context, @NonNull String sLicName) {
		DatabaseIQUEUEHelper dbHelper;
		
		if (mapInstances.containsKey(sLicName)) {
			dbHelper = mapInstances.get(sLicName);
		} else {
			dbHelper = new DatabaseIQUEUEHelper(context, sLicName);
			mapInstances.put(sLicName, dbHelper);
		}
		
		return dbHelper;
	}
	
	private DatabaseIQUEUEHelper(@NonNull Context context, @NonNull String sLicName) {
		// Keeps only the application context, so the cached helper holds no reference to the
		// caller's context.
		super(context.getApplicationContext(), sLicName + "_" + FILES_DATABASE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(FILES_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only for databases older than version 2, which do not have DMIDPR yet.
		if (oldVersion < 2) {
			// Añadir columna DMIDPR
			db.execSQL("ALTER TABLE " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " ADD COLUMN DMIDPR integer");
		}
	}

	/**
	 * True when any row already has this OPERID; a null cursor counts as not found.
	 */
	private static boolean operIdExists(@NonNull SQLiteDatabase pSQLDB, @NonNull String operid) {
		Cursor dbCursor = pSQLDB.query(MASTER_REPLICA_IQUEUE_TABLE_NAME, new String[] {"ID"}, "OPERID=?", new String[] {operid}, null, null, null, null);
		if (null==dbCursor) {
			return false;
		}
			
		// Devolver true si se ha posicionado correctamente en el cursor (true) o false en caso contrario
		try {
			return dbCursor.moveToFirst();
		} finally {
			Utils.closeCursorSafely(dbCursor);
		}
	}

	public synchronized ArrayList<MasterReplicaIQueueRow> getPendingIQueueRows(String sLicName) {
		ArrayList<MasterReplicaIQueueRow> dataPathArr = new ArrayList<>();

		Cursor dbCursor = null;
		SQLiteDatabase myDB = null;

		try {
			myDB = getReadableDatabase();

			// Returns only status 1 rows of this app: DMID rows first, then higher DMIDPR, then
			// ascending IDSERVER.
			String sentenciaSQL = "Select ID,IDSERVER,OPERID,MAP,SQL,DMID,DMIDPR FROM master_replica_iqueue WHERE STATUS=1 AND APPNAME=? ORDER BY DMID DESC,DMIDPR DESC,IDSERVER";
			dbCursor = myDB.rawQuery(sentenciaSQL, new String[] {String.valueOf(sLicName)});
				
			while (dbCursor.moveToNext()) {
				MasterReplicaIQueueRow oMasterReplicaIQueue = new MasterReplicaIQueueRow();
		
				oMasterReplicaIQueue.setId(dbCursor.getInt(0));
				oMasterReplicaIQueue.setServerId(dbCursor.getInt(1));
				oMasterReplicaIQueue.setOperId(dbCursor.getString(2));
				oMasterReplicaIQueue.setMap(dbCursor.getString(3));
				oMasterReplicaIQueue.setSql(dbCursor.getString(4));
				oMasterReplicaIQueue.setIsDmid(dbCursor.getInt(5) == 1);
				oMasterReplicaIQueue.setDmidpr(dbCursor.getInt(6));
				
				dataPathArr.add(oMasterReplicaIQueue);                                                    
            }
		} finally {
			Utils.closeCursorSafely(dbCursor);
			Utils.closeSQLiteDatabaseSafely(myDB);
		}

		return dataPathArr;
	}
	
	/**
	 * The argument is matched against the ID column, so it must hold a row ID.
	 */
	public synchronized void deleteFromMasterReplicaIQueue(String p_SQL) {
		SQLiteDatabase myDB = getWritableDatabase();
		try {
			myDB.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME, "ID=?",new String[] {p_SQL});
		} finally {
			Utils.closeSQLiteDatabaseSafely(myDB);
		}
	}

	public synchronized void deleteAllFromMasterReplicaIQueue() {
		SQLiteDatabase myDB = getWritableDatabase();
		try {
			myDB.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME,null,null);
		} finally {
			Utils.closeSQLiteDatabaseSafely(myDB);
		}
	}

	/**
	 * Stops when the batch returns null or the service reports a pause. The count includes skipped
	 * duplicates: 3 operations with 1 OPERID already stored insert 2 rows and return 3.
	 */
	synchronized public int addNewOperationsToIQueue(RplService pRplService, BatchOperations oOPBatch, String pRplLicName, int pDebugLvl) throws Exception {
		SQLiteDatabase myDB = getWritableDatabase();

		int recordsLoaded = 0;
		
		try {

			SqlData iBatchRow;
			while (((iBatchRow = oOPBatch.GetNextOperation())!=null) && (!pRplService.checkIfBatchDownloadPaused())) {

				// Operation already loaded ?
				String operid = iBatchRow.getOperId();
				if (operIdExists(myDB, operid)) {
					// Operation already loaded
					if (pDebugLvl>0) RplLogger.LogDebug(" *** RPL REC: OperID: " + operid + " exists. Continue.");
				} else {
					// SQL operaton reconstruction
					String sql = iBatchRow.RegenerateSql();

					// Build INSERT sentence
					String insertSQL = "Insert Into master_replica_iqueue (IDSERVER,OPERID,TIMESTAMP,OPER,DMID,PMAP,MAP,SQL,STATUS,APPNAME,DMIDPR) Values("
										+ iBatchRow.getRecordId() + ",?,?," + iBatchRow.getSqlType() + "," + (iBatchRow.getIsDmId() ? 1 : 0) + "," + iBatchRow.getPriorityMap() + ",?,?,0,?," + iBatchRow.getDmIdPr() + ")";
					
					// Run INSERT
					myDB.execSQL(insertSQL, new Object[] {String.valueOf(iBatchRow.getOperId()), String.valueOf(iBatchRow.getTimestamp()),
							Base64.encodeBytes(ListBinParam.Serialize(iBatchRow.getMappings())), sql, String.valueOf(pRplLicName)});
	
					if (pDebugLvl>0) RplLogger.LogDebug(" *** RPL REC: Operations: " + sql);
				}
				recordsLoaded++;
			}
			
			int maxRetrys = 10;
			int retrys = 0;

			// Update all records in "master_replica_iqueue" with status 0 to status 1 --> executable (10 intents)
			while (retrys < maxRetrys) {
				try {
					// Promotes status 0 rows of every APPNAME at once, trying up to 10 times 100
					// ms apart; if every try fails the method still returns and the rows stay at
					// 0.
					myDB.execSQL("Update master_replica_iqueue set STATUS=1 WHERE STATUS=0");
					break;
				} catch (Exception e) {
					e.printStackTrace();
	
					retrys++;
	
					Thread.sleep(100);
				}
			}
			
		} finally {
			Utils.closeSafely(myDB);
		}
		
		return recordsLoaded;
	}
}
