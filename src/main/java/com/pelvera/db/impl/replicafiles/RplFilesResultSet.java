/*
 * Adapts an Android Cursor to the shared ResultSet interface for rows read through
 * RplFilesStatement. Callers step with next or moveTo, which record end of data in bEndOfFile,
 * then read columns by name or by a one-based index. Most readers wrap cursor failures in
 * SQLException. close releases the cursor and the owning statement, and the statement in turn
 * closes the connection.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class RplFilesResultSet implements ResultSet
{
    /**
     * Stays false until next or moveTo fails to position the cursor; EOF reports it.
     */
    private boolean bEndOfFile;
    private Cursor cursor;
    private RplFilesStatement statement;
    
    public RplFilesResultSet(@NonNull Cursor cursor, @NonNull RplFilesStatement statement) throws SQLException 
    {
        // Guards against a null cursor even though the parameter is annotated NonNull.
        if (cursor == null)    
            throw SQLException.createException("RplFilesResultSet(): cursor == null");

        this.cursor = cursor;        
        this.statement = statement;
    }

    public boolean EOF()
    {
        return bEndOfFile;
    }

    public void close() 
    {
        // After the fields are nulled, later reads hit a null cursor inside their try blocks and
        // surface as SQLException.
        Utils.closeCursorSafely(cursor);
        if (statement != null)
            statement.close();
    
        cursor = null;
        statement = null;
    }

    public byte[] getBytes(String columnTitle) throws SQLException 
    {
        try
        {
            return cursor.getBlob(cursor.getColumnIndex(columnTitle));
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }
    }

    public int getColumnCount() throws SQLException 
    {
        try
        {
            // The count comes from the length of the cursor's column name array.
            return cursor.getColumnNames().length;
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }
    }

    public String getColumnName(int columnIndex) throws SQLException 
    {
        try
        {
            return cursor.getColumnName(columnIndex);
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public int[] getColumnTypes() 
    {
        return null;
    }

    @SuppressWarnings("deprecation")
    public Date getDate(String columnTitle) throws SQLException 
    {
        try
        {
            String strDate = cursor.getString(cursor.getColumnIndex(columnTitle));
            // An empty or null string gives a null Date rather than an exception.
            if (StringUtils.IsEmptyString(strDate))
                return null;
    
            // Date(int, int, int, int, int) expects years since 1900 and a zero-based month
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            int iLength = strDate.length();
            // Only lengths 10 (year-month-day) and 19 (with hours, minutes and seconds) are
            // parsed, taking the year from characters 0-3, the month from 5-6 and the day from
            // 8-9. For example, a year field of 2000 becomes 100 and a month of 03 becomes 2.
            if (iLength == 10)
            {
                year = NumberUtils.SafeToInt(strDate.substring(0, 4)) - 1900;
                month = NumberUtils.SafeToInt(strDate.substring(5, 7)) - 1;
                day = NumberUtils.SafeToInt(strDate.substring(8, 10));
            }
            else
                if (iLength == 19)
                {
                    year = NumberUtils.SafeToInt(strDate.substring(0, 4)) - 1900;
                    month = NumberUtils.SafeToInt(strDate.substring(5, 7)) - 1;
                    day = NumberUtils.SafeToInt(strDate.substring(8, 10));
                    hour = NumberUtils.SafeToInt(strDate.substring(11, 13));
                    minute = NumberUtils.SafeToInt(strDate.substring(14, 16));
                }
    
            // Any other length leaves every field at zero, so a Date is still returned instead of
            // null.
            return new Date(year, month, day, hour, minute);
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public int getInt(String columnTitle) throws SQLException 
    {
        try
        {
            return cursor.getInt(cursor.getColumnIndex(columnTitle));
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public String getString(int columnIndex) throws SQLException 
    {
        try
        {
            // Shifts a one-based index to the cursor's zero-based one: 1 reads column 0 and 2
            // reads column 1, while 0 is left as is, so 0 and 1 both read the first column.
            if (columnIndex > 0)
                columnIndex--;
    
            return cursor.getString(columnIndex);
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public String getString(String columnTitle) throws SQLException 
    {
        try
        {
            return cursor.getString(cursor.getColumnIndex(columnTitle));
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public Object getValue(String sColumn, int sqlColumnType) throws SQLException 
    {
        try
        {
            int iIndex = cursor.getColumnIndex(sColumn);
            // A column name the cursor does not know gives a negative index, which is answered
            // with null instead of an error.
            if (iIndex < 0)
                return null;
            
            if (cursor.isNull(iIndex))
                return null;
    
            // 0 = integer, 1 = string, 2 = double
            switch (sqlColumnType)
            {
                case 0:
                    // Integers come back boxed as Long and doubles as Double, and an unknown type
                    // code gives null.
                    return cursor.getLong(iIndex);
                case 1:
                    return cursor.getString(iIndex);
                case 2:
                    return cursor.getDouble(iIndex);
                default:
                    return null;
            }
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }    
    }

    public Object getValue(int columnIndex, int sqlColumnType) throws SQLException 
    {
        // Applies the same one-based shift as getString(int), but before the try, so a negative
        // index reaches the cursor unchanged.
        if (columnIndex > 0)
            columnIndex--;

        try
        {
            if (cursor.isNull(columnIndex))
                return null;
        
            // 0 = integer, 1 = string, 2 = double
            switch (sqlColumnType)
            {
                case 0:
                    return cursor.getLong(columnIndex);
                case 1:
                    return cursor.getString(columnIndex);
                case 2:
                    return cursor.getDouble(columnIndex);
                default:
                    return null;
            }
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }
    }

    public boolean next() throws SQLException 
    {    
        try
        {
            // A cursor starts before its first row, so the first call lands on row 0; EOF then
            // mirrors the result of the last move.
            this.bEndOfFile = !cursor.moveToNext();
            return !bEndOfFile;
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }        
    }

    public boolean moveTo(int iPosition)
    {
        // Takes an absolute zero-based position; unlike next, a cursor error here is not wrapped
        // in SQLException.
        this.bEndOfFile = !cursor.moveToPosition(iPosition);
        return !bEndOfFile;
    }
}
