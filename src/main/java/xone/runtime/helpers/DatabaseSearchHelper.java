/*
 * Keeps one SQLite search database per name and builds in it full-text (FTS3/FTS4) or plain tables
 * that copy chosen fields of a data collection, then returns the positions of matching records.
 * Callers build a table with createVirtualTable, which first drops any table of the same name,
 * fill it with insertRecordVirtualTable, then query it with doSearch or doComplexSearch. Creation
 * and insertion must agree on the column layout: each comma-joined field group becomes a text
 * column named content, content1, content2 and so on, holding the joined values, and every other
 * field gets a column typed from its property type. TABLE_NAMES caches tables known to exist, and
 * the public methods lock on the instance.
 */
package xone.runtime.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class DatabaseSearchHelper extends SQLiteOpenHelper
{

	private static final String FILES_DATABASE = "searchdb.db";
	private static final String TEXT_FIELD_TYPE = "TEXT";
	private static final String SEARCH_VIRTUAL_TABLE_CREATE = "CREATE VIRTUAL TABLE ";
	private static final String CONTENT_FIELD_NAME = "content";
	private static final String[] VIRTUAL_TYPE = { "", "USING fts3", "USING fts4" };
	private static final int DB_VERSION = 1;

	/**
	 * Helpers shared by database name, so every caller asking for the same name works on the same
	 * file and the same lock.
	 */
	private static final ConcurrentHashMap<String, DatabaseSearchHelper> mapInstances = new ConcurrentHashMap<>();
	private final CopyOnWriteArrayList<String> TABLE_NAMES = new CopyOnWriteArrayList<>();
	/**
	 * Maps property types to SQLite column types; any type not listed falls back to TEXT in
	 * getDatabaseType.
	 */
	private static final Map<String, String> XONE_DATATYPE = Collections.unmodifiableMap(new HashMap<String, String>()
	{
		{
			put("D", "TEXT");
			put("DT", "TEXT");
			put("N", "INTEGER");
			put("N2", "REAL");
		}
	});

	/**
	 * Synchronized so that two threads asking for a new name cannot each build and store their own
	 * helper.
	 */
	public static synchronized DatabaseSearchHelper getInstance(@NonNull Context context, @NonNull String dbName)
	{
		if (mapInstances.containsKey(dbName))
		{
			return mapInstances.get(dbName);
		}

		DatabaseSearchHelper dbSearchHelper = new DatabaseSearchHelper(context, dbName);

		mapInstances.put(dbName, dbSearchHelper);

		return dbSearchHelper;
	}

	private DatabaseSearchHelper(@NonNull Context context, @NonNull String dbname)
	{
		// The file name is derived from dbName, so "orders" opens "orders_searchdb.db".
		super(context.getApplicationContext(), dbname + "_" + FILES_DATABASE, null, DB_VERSION);
	}


	/**
	 * The schema is built at runtime by createVirtualTable, so there is nothing to set up when the
	 * file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase)
	{
		//Does nothing

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion)
	{
		//Does nothing

	}


	private synchronized boolean isVirtualTableCreated(String tableName)
	{
		SQLiteDatabase dbWrite = null;
		Cursor cursor = null;

		try
		{
			// The cache is checked first; a table found only through sqlite_master is reported but
			// not added to the cache.
			if (TABLE_NAMES.contains(tableName))
				return true;
			
			
			dbWrite = this.getReadableDatabase();

			String queryCreated = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";

			cursor = dbWrite.rawQuery(queryCreated, null);

			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.close();
				cursor = null;
				return true;
			}

			return false;
		}
		finally
		{
			Utils.closeCursorSafely(cursor);
			Utils.closeSQLiteDatabaseSafely(dbWrite);			
		}
	}

	public synchronized void deleteVirtualTable(String tableName)
	{
		SQLiteDatabase dbWrite = this.getWritableDatabase();

		try
		{
			String query = "DROP TABLE ";

			query += tableName;

			dbWrite.execSQL(query);
			
			// The table is dropped before the cache entry is removed, so if execSQL throws, the
			// name stays cached.
			int pos = TABLE_NAMES.indexOf(tableName);
			
			if (pos >= 0)
				TABLE_NAMES.remove(pos);
			
		}
		finally
		{
			 Utils.closeSQLiteDatabaseSafely(dbWrite);
		}
		
	}

	private static String getDatabaseType(String xonePropType)
	{
		if (XONE_DATATYPE.containsKey(xonePropType))
			return XONE_DATATYPE.get(xonePropType);

		return TEXT_FIELD_TYPE;
	}

	public synchronized void createVirtualTable(String tableName, IXoneCollection xdc, String [] fieldsArray,int virtualType) throws Exception
	{
		SQLiteDatabase dbWrite = null;

		if (fieldsArray == null)
			return;
		
		if (fieldsArray.length == 0)
			return;

		try
		{

			if (this.isVirtualTableCreated(tableName))
			{
				this.deleteVirtualTable(tableName);
			}

			dbWrite = this.getWritableDatabase();

			// virtualType indexes VIRTUAL_TYPE, where 1 and 2 select fts3 and fts4; any value
			// outside 0..2 throws before the statement is built.
			StringBuilder query = new StringBuilder(virtualType > 0 ? SEARCH_VIRTUAL_TABLE_CREATE : "CREATE TABLE ");

			query.append(tableName).append(" ").append(VIRTUAL_TYPE[virtualType]);
			
			// A single field always becomes one column named content, whatever the field is
			// called. insertRecordVirtualTable fills that column with the field's value.
			if (fieldsArray.length == 1)
			{
			    query.append(" (").append(CONTENT_FIELD_NAME).append(virtualType > 0 ? ",tokenize=simple)" : ")").append(";");	
			}
			else
			{
			    query.append(" (");
			    
			    int nFields = 0;
			    
			    for(String name: fieldsArray)
		    	{
			    	// For {"name,city","age"} with type 2 and age of type N, the loop builds
			    	// "CREATE VIRTUAL TABLE t USING fts4 (content TEXT,age
			    	// INTEGER,tokenize=simple);".
			    	if (name.indexOf(',') >= 0)
			    	{
			    		query.append(CONTENT_FIELD_NAME);
			    		
			    		if (nFields > 0)
			    			query.append(nFields);
			    		
			    		query.append(" ").append(getDatabaseType(TEXT_FIELD_TYPE)).append(",");
			    		nFields++;
			    	}
			    	else
			    	{
			    		query.append(name).append(" ").append(getDatabaseType(xdc.PropType(name))).append(",");
			    	}
		    	}
			    
			    // The FTS form ends with the tokenize option after the trailing comma, so only the
			    // plain table needs the last comma removed.
			    if (virtualType > 0)
			    {
				    query.append("tokenize=simple);");
			    }
			    else
			    {
				    query.deleteCharAt(query.length() - 1);	
				    query.append(");");
			    }
			    
			}
			
			dbWrite.execSQL(query.toString());
			TABLE_NAMES.add(tableName);
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(dbWrite);
		}
	}

	@NonNull
	private String concatFields(@NonNull XoneDataObject xdo, @NonNull String[] array) throws Exception
	{
		StringBuilder builder = new StringBuilder();

		for(String item: array)
		{
			// Single quotes are doubled before joining, so values "O'Neil" and "x" give "O''Neil
			// x" once the trailing space is removed.
			builder.append(StringUtils.SafeToString(xdo.GetRawStringField(item)).replaceAll("'", "''")).append(" ");
		}

		if (builder.length() > 0)
		{
			builder.deleteCharAt(builder.length() - 1);
		}

		return builder.toString();
	}

	private void setInsertValue(@NonNull ContentValues cv, @NonNull XoneDataCollection xdc, @NonNull String fieldName, @Nullable Object value) throws Exception
	{
		String propType = xdc.PropType(fieldName);

		// The NC check must stay before startsWith("N"), or NC values would be stored as doubles.
		// A bare N is stored as an int and N2 as a double.
		if (propType.startsWith("D"))
		{
			Calendar calendar = ObjUtils.SafeToDate(value);
			if (calendar != null)
			{
				Date date = calendar.getTime();
				// Dates are stored as "yyyy-MM-dd HH:mm:ss" text, and a value that does not
				// convert is stored as NULL.
				SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String strDate = sdfDate.format(date);
				cv.put(fieldName, strDate);
			}else
			{
				cv.putNull(fieldName);
			}
		}
		else if ("NC".equals(propType))
		{
			cv.put(fieldName, StringUtils.UnsafeParseBoolValue(value));
		}
		else if (propType.startsWith("N"))
		{
			if (propType.length() == 1)
			{
				cv.put(fieldName, NumberUtils.SafeToInt(value));
			}
			else
			{
				cv.put(fieldName, NumberUtils.SafeToDouble(value));
			}
		}
		else
		{
			cv.put(fieldName, StringUtils.SafeToString(value).replaceAll("'", "''"));
		}
	}

	public synchronized void insertRecordVirtualTable(String tableName, XoneDataCollection xdc, String [] fieldsArray,Vector<XoneDataObject> records) throws Exception
	{
		// Records are silently skipped when the table does not exist yet, so createVirtualTable
		// must run first.
		if (!this.isVirtualTableCreated(tableName))
		{
			return;
		}

		SQLiteDatabase dbWrite = null;

		try
		{
			dbWrite = this.getWritableDatabase();

			for(XoneDataObject xdo: records)
			{
				ContentValues cv = new ContentValues();
				int nFields = 0;

				for(String fieldName : fieldsArray)
				{
					// Content columns are numbered in the same order as in createVirtualTable, so
					// the second comma group fills content1.
					if (fieldName.indexOf(',') >= 0 || fieldsArray.length == 1)
					{
						cv.put(nFields > 0 ? CONTENT_FIELD_NAME + nFields : CONTENT_FIELD_NAME, this.concatFields(xdo, fieldName.split(",")));
						nFields++;
					}
					else
					{
						Object value = xdo.get(fieldName);

						this.setInsertValue(cv, xdc, fieldName, value);
					}
				}

				dbWrite.insert(tableName, null, cv);
			}
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(dbWrite);
		}
	}

	private boolean isComplexCriteria(@NonNull String criteria)
	{
		// Only a <, > or = after position 0 counts, so "price>5" is complex but "=5" is not.
		return criteria.indexOf('<') > 0 || criteria.indexOf('>') > 0 || criteria.indexOf('=') > 0;
	}

	public ArrayList<Integer> doSearch(String tableName,@NonNull String search)
	{
		// Complex criteria skip full-text matching and are used directly as a WHERE clause.
		if (isComplexCriteria(search))
		{
			return doComplexSearch(tableName, search);
		}

		ArrayList<Integer> rowids = new ArrayList<>();
		Cursor cursorResult = null;
		SQLiteDatabase db = null;

		synchronized(this)
		{
			try
			{
				db = this.getReadableDatabase();
				SQLiteDatabase dbRead = db;

				String query = "select rowid,* from " + tableName + " where " + tableName + " match ?";

				// This is a prefix match on the content column: searching "ana" binds
				// "content:ana*".
				cursorResult = dbRead.rawQuery(query, new String[] { CONTENT_FIELD_NAME + ":" + search + "*" });

				if (cursorResult.moveToFirst())
				{
					do
					{
						// A table rebuilt by createVirtualTable gives its first row rowid 1, so
						// subtracting one turns it into the record's zero-based position in
						// insertion order.
						rowids.add(cursorResult.getInt(0) - 1);
					}
					while (cursorResult.moveToNext());
				}
				else
				{
					// Full-text match found nothing, fall back to a substring search
					Utils.closeCursorSafely(cursorResult);

					// The fallback matches the text anywhere in content, so "ana" also finds
					// "banana".
					query = "select rowid from " + tableName + " where " + CONTENT_FIELD_NAME + " like ?";

					cursorResult = dbRead.rawQuery(query, new String[] { "%" + search + "%" });

					if (cursorResult.moveToFirst())
					{
						do
						{
							rowids.add(cursorResult.getInt(0) - 1);
						}
						while (cursorResult.moveToNext());
					}
				}
			}
			catch(Exception e)
			{
				// On any failure the error is printed and the ids gathered so far are returned,
				// which may be an empty list.
				e.printStackTrace();
			}finally
			{
				Utils.closeCursorSafely(cursorResult);
				Utils.closeSQLiteDatabaseSafely(db);
			}

			return rowids;
		}
	}

	@NonNull
	public synchronized ArrayList<Integer> doComplexSearch(@NonNull String tableName, @NonNull String search)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;

		try
		{
			// The search string is added to the query unchanged, so it must be valid SQL over this
			// table's columns.
			String query = "select rowid,* from " + tableName + " where " + search;

			cursor = db.rawQuery(query, null);
			ArrayList<Integer> rowids = new ArrayList<>();

			if (cursor.moveToFirst())
			{
				do
				{
					rowids.add(cursor.getInt(0) - 1);
				}
				while (cursor.moveToNext());
			}

			return rowids;
		}
		finally
		{
			Utils.closeCursorSafely(cursor);
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
}
