/*
 * Wraps one SQLite database file behind the Connection interface and shares a single
 * SQLiteDatabase handle among several users through an open count. open checks the file and either
 * reuses the live handle or opens it, with write-ahead logging where the API level allows. close
 * undoes one open, and only the last one checkpoints the log and closes the handle, while dispose
 * closes at once. Transactions run as beginTrans followed by commit or rollback, and executeUpdate
 * and executeOperation reset and then record, per calling thread, the last inserted row id and
 * affected row count.
 */
package com.jaltemex.db.impl.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.annotation.NonNull;

import com.jaltemex.db.XOneDatabaseErrorHandler;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SqliteConnection implements Connection, IDisposable{

	/**
	 * Number of open calls not yet matched by close; the handle is really closed only when this
	 * drops to zero.
	 */
	private final AtomicInteger m_nOpenInstances ;

	private SQLiteDatabase database;
	private final File fDatabase;  

	/**
	 * Per thread, so one thread's insert never overwrites another thread's result. The constructor
	 * seeds only the creating thread; other threads start at null.
	 */
	private final ThreadLocal<Long> m_nLastInsertedRowId;
	private final ThreadLocal<Long> m_nLastRecordAffected;

	public SqliteConnection(File fFileName) {
		fDatabase = fFileName;
		m_nOpenInstances = new AtomicInteger(0);  

		m_nLastInsertedRowId = new ThreadLocal<Long>();
		m_nLastInsertedRowId.set(-1L);
		m_nLastRecordAffected = new ThreadLocal<Long>();
		m_nLastRecordAffected.set(-1L);
	}

	@SuppressLint("NewApi")
	public void open() {
		if (fDatabase == null) {
			throw new IllegalArgumentException(
					"Empty database file parameter");
		}

		if (!fDatabase.exists()) {
			throw new IllegalArgumentException("Database file " + fDatabase.getAbsolutePath() + " not found");
		}

		if (!fDatabase.isFile()) {
			throw new IllegalArgumentException("Path " +  fDatabase.getAbsolutePath() + " is not a database file");
		}

		// Two open calls leave the count at 2: the first close drops it to 1 and returns, and the
		// second reaches 0 and closes the handle.
		if (database != null && database.isOpen()) {
			// Already open: share the existing handle and count this user.
			incrementOpenInstanceCount();
			return;
		}
		
		try {
			if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
				// From Jelly Bean, WAL is requested through the open flags together with
				// read-write mode. Between Honeycomb and Jelly Bean it is switched on after
				// opening. Before Honeycomb WAL is not used and no error handler is passed.
				if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN ) {
					database = SQLiteDatabase.openDatabase(fDatabase.getAbsolutePath(),
							null, SQLiteDatabase.OPEN_READWRITE | 
							SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING |
							SQLiteDatabase.NO_LOCALIZED_COLLATORS,
							new XOneDatabaseErrorHandler());
				}
				else {
					database = SQLiteDatabase.openDatabase(fDatabase.getAbsolutePath(),
							null, SQLiteDatabase.NO_LOCALIZED_COLLATORS,
							new XOneDatabaseErrorHandler());
					database.enableWriteAheadLogging();
				}
			}
			else {
				database = SQLiteDatabase.openDatabase(fDatabase.getAbsolutePath(),
						null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}

			// Counted only after a successful open, so a failed open leaves the count unchanged.
			incrementOpenInstanceCount();
		}
		catch (Exception ex) {
			// A partly opened handle is closed and cleared, so the next open starts from scratch.
			Utils.closeSQLiteDatabaseSafely(database);
			database = null;
			throw ex;
		}
	}

	public void incrementOpenInstanceCount() {
		m_nOpenInstances.incrementAndGet(); 
	}

	@Override
	public synchronized void close() {
		// close and dispose are both synchronized on this connection, so they never run at the
		// same time.
		if ( m_nOpenInstances.decrementAndGet() > 0) {
			// Still opened in another instance
			return;
		}
		
		if ( database == null ) {
			return;
		}
		
		if ( !database.isOpen() ) {
			return;
		}
		
		Cursor cursor = null;
		try {
			Utils.DebugLog("XoneAndroidFramework", "Executing pragma PRAGMA wal_checkpoint before closing database." );
			// Moves the contents of the write-ahead log into the main database file before the
			// handle is closed.
			cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
		}
		finally{
			Utils.closeCursorSafely(cursor);
			Utils.DebugLog("XoneAndroidFramework", "Cursor closed." );
			Utils.closeSQLiteDatabaseSafely(database);
			Utils.DebugLog("XoneAndroidFramework", "Database closed." );
		}
	}

	@Override
	public Object commit() {
		try {
			if(database != null){
				// endTransaction runs in finally, so the transaction is ended even if marking it
				// fails, and in that case SQLite rolls it back.
				database.setTransactionSuccessful();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally {
			if(database != null){
				database.endTransaction();
			}
		}
		return null;
	}

	@Override
	public Statement createStatement() throws SQLException {
		try {
			// Returns null rather than throwing when open has not produced a handle.
			if (database == null)
				return null;
			
			return new SqliteStatement(this);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public Object execute(String sentence) {
		if(database == null){
			return null;
		}
		database.execSQL(sentence);
		return true;
	}

	@Override
	@NonNull
	public ResultSet executeQuery(String query) throws SQLException {
		return new SqliteStatement(this).executeQuery(query, 100);
	}

	@Override
	public int executeUpdate(String query) throws SQLException {
		try {
			// Reset first, so values left by an earlier operation on this thread are never
			// reported for this one.
			m_nLastInsertedRowId.set(-1L);
			m_nLastRecordAffected.set(-1L);
			if(database == null){
				return 0;
			}
			database.execSQL(query);
			// Reports 1 on success, whatever the number of rows changed.
			return 1;
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int executeOperation(int operation, String table,
			ContentValues values, String where) throws SQLException {
		long nResult = 0;
		try {
			m_nLastInsertedRowId.set(-1L);
			m_nLastRecordAffected.set(-1L);
			if(database == null){
				return 0;
			}
			// 1: insert, 2: delete, 3: update
			switch(operation) {
			case 1:
				// insertOrThrow throws on a constraint failure instead of returning -1, so the
				// error reaches the caller as an SQLException.
				nResult = database.insertOrThrow(table, null, values);
				m_nLastInsertedRowId.set(nResult);
				break;
			case 2:
				nResult = database.delete(table, where, null);
				m_nLastRecordAffected.set(nResult);
				break;
			case 3:
				nResult = database.update(table, values, where, null);
				m_nLastRecordAffected.set(nResult);
				break;
			}
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
		// A row id above the int range is narrowed here; LastInsertedRowId still returns the full
		// long value.
		return (int) nResult;
	}

	@Override
	public boolean isClosed() {
		if(database == null){
			return true;
		}
		return !database.isOpen();
	}

	@Override
	public Object execute(SqlParser sqlParser) throws Exception {
		return execute(sqlParser.RegenerateSql());
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlParser) throws SQLException {
		return executeQuery(sqlParser.RegenerateSql());
	}

	@Override
	public int executeUpdate(SqlParser sqlParser) throws SQLException {
		return executeUpdate(sqlParser.RegenerateSql());
	}	

	@SuppressLint("NewApi")
	@Override
	public void beginTrans() {
		if ( database != null ) {
			if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
				// Starts an IMMEDIATE-mode transaction, so with WAL other connections can keep
				// reading while this one writes.
				database.beginTransactionNonExclusive();
			}
			else {
				database.beginTransaction();
			}
		}
	}

	@Override
	public boolean outerJoinsSupported() {
		return true;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	@Override
	public void rollback() {
		if(database != null){
			// Ends without setTransactionSuccessful, so SQLite discards the changes.
			database.endTransaction();
		}
	}

	public SQLiteDatabase getDatabase() { return database; }

	@Override
	public int cancelProcesses(int pidList) {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		// A thread other than the constructing one sees null until it runs an operation, and it is
		// given -1 here.
		Long nRows = m_nLastRecordAffected.get();
		if ( nRows == null ) {
			m_nLastRecordAffected.set(-1L);
			return -1L;
		}
		else 
			return nRows;
	}

	@Override
	public long LastInsertedRowId() {
		Long nRowId = m_nLastInsertedRowId.get();
		if ( nRowId == null ) {
			m_nLastInsertedRowId.set(-1L);
			return -1L;
		}
		else 
			return nRowId;
	}
	
	@Override
	public synchronized boolean dispose() {
		// Closes at once, whatever the number of open calls, and resets the count so the next open
		// starts again from one.
		m_nOpenInstances.set(0);
		Utils.closeSQLiteDatabaseSafely(database);
		return true;
	}

	@Override
	public Object execute(CallParameter procName, int timeout)
			throws Exception {
		return null;
	}

	@Override
	public boolean cryptoSupported() {
		return false;
	}

	@Override
	public void setCryptoData(HashMap<String, Object> cryptoData) {
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public String getTokenFromAuth(String sSecretId, String sPassword) {
		return null;
	}
	
	@Override
	public String getDBMS() {
		return "SQLite";
	}
}
