/*
 * Extends SQLiteCursor so that isString, isLong and isFloat look only at values changed in memory
 * on the current row and return false for columns with no such change, while getValue reads that
 * changed value. A changed value of null counts as every type, so all three checks return true for
 * it.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class SqliteCursor extends SQLiteCursor {
	/**
	 * Lock held while each type check tests and reads the changed field, so the test and the read
	 * see the same state.
	 */
	private Object mUpdatedRows = new Object();
	
	public SqliteCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}

	@Override
	public boolean isString(int column) {
        // Throws when the cursor is not on a valid row, before any value is read.
        checkPosition();
        synchronized (mUpdatedRows)
        {
	        if (isFieldUpdated(column)) {
	            Object object = getUpdatedField(column);
	            return object == null || object instanceof String;
	        }
	        return false;
        }

	}
	
	@Override
	public boolean isLong(int column) {
        checkPosition();
        synchronized (mUpdatedRows)
        {
	        if (isFieldUpdated(column)) {
	            Object object = getUpdatedField(column);
	            // Only Integer and Long count as long; a changed Short or Byte returns false.
	            return object == null || object instanceof Integer || object instanceof Long;
	        }
	        return false;
        }
	}
	
	@Override
	public boolean isFloat(int column) {
        checkPosition();
        synchronized (mUpdatedRows)
        {
	        if (isFieldUpdated(column)) {
	            Object object = getUpdatedField(column);
	            return object == null || object instanceof Float || object instanceof Double;
	        }
	        return false;
        }
		
	}
	
	public Object getValue(int columnIndex) 
	{
		return super.getUpdatedField(columnIndex);
	}

}
