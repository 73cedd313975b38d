/*
 * Exposes an Android Cursor through the ResultSet interface. The constructor takes the cursor and
 * the SqliteStatement that produced it, and close() releases both together, so closing the result
 * set also ends that statement. After close() both fields are null, and reads through the cursor
 * fail. Rows are reached through next() or moveTo(), which also set the end-of-data flag that
 * EOF() reports. Getters rethrow cursor failures as SQLException; integer column numbers are
 * 1-based, and column names are resolved with getColumnIndex.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class SqliteResultSet implements ResultSet {
    private Cursor cursor;
    /**
     * Stays false until next() or moveTo() fails to reach a row, and is recomputed on each of
     * those calls.
     */
    private boolean bEndOfFile;
    private SqliteStatement sqliteStatement;

    public SqliteResultSet(@NonNull Cursor cursor, @NonNull SqliteStatement sqliteStatement) throws SQLException {
        if (cursor == null) {
            throw SQLException.createException("SqliteResultSet(): Empty cursor received");
        }

        this.cursor = cursor;
        this.sqliteStatement = sqliteStatement;
    }

    public boolean EOF() {
        return bEndOfFile;
    }

    public void close() {
        Utils.closeCursorSafely(cursor);
        Utils.closeSafely(sqliteStatement);

        cursor = null;
        sqliteStatement = null;
    }

    public byte[] getBytes(String sColumn) throws SQLException {
        try {
            return cursor.getBlob(cursor.getColumnIndex(sColumn));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public int getColumnCount() throws SQLException {
        try {
            String[] columNames = cursor.getColumnNames();
            return columNames != null ? columNames.length : 0;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public String getColumnName(int nColumn) throws SQLException {
        try {
            return cursor.getColumnName(nColumn);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    /**
     * Reads the column as text and decodes it by length. Ten characters give year, month and day
     * from offsets 0-4, 5-7 and 8-10. Nineteen characters add hour and minute from 11-13 and
     * 14-16; seconds are ignored. A null or empty value returns null, but any other length leaves
     * every part at zero and still builds a Date.
     */
    public Date getDate(String sColumn) throws SQLException {
        try {
            final String sData = cursor.getString(cursor.getColumnIndex(sColumn));
            if (StringUtils.IsEmptyString(sData)) {
                return null;
            }

            int iYear = 0;
            int iMonth = 0;
            int iDay = 0;
            int iHour = 0;
            int iMinute = 0;

            final int iLen = sData.length();
            switch (iLen) {
                case 10: //"yyyy-mm-dd"
                    iYear = NumberUtils.SafeToInt(sData.substring(0, 4));
                    iMonth = NumberUtils.SafeToInt(sData.substring(5, 7));
                    iDay = NumberUtils.SafeToInt(sData.substring(8, 10));
                    break;

                case 19: //"yyyy-mm-dd hh:mm:ss"
                    iYear = NumberUtils.SafeToInt(sData.substring(0, 4));
                    iMonth = NumberUtils.SafeToInt(sData.substring(5, 7));
                    iDay = NumberUtils.SafeToInt(sData.substring(8, 10));

                    iHour = NumberUtils.SafeToInt(sData.substring(11, 13));
                    iMinute = NumberUtils.SafeToInt(sData.substring(14, 16));
                    break;
                default:
                    break;
            }

            // The legacy Date constructor treats year as an offset from 1900 and month as 0-based,
            // so the parsed numbers are adjusted accordingly.
            return new Date(iYear - 1900, iMonth - 1, iDay, iHour, iMinute);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public int getInt(String sColumn) throws SQLException {
        try {
            return cursor.getInt(cursor.getColumnIndex(sColumn));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    /**
     * Column numbers from 1 upward are shifted down by one, and 0 is passed unchanged. So
     * getString(1) and getString(0) both read cursor column 0, and getString(3) reads column 2.
     * getColumnName(int) does not apply this shift.
     */
    public String getString(int nColumn) throws SQLException {
        try {
            return cursor.getString(nColumn > 0 ? nColumn - 1 : nColumn);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public String getString(String sColumn) throws SQLException {
        try {
            return cursor.getString(cursor.getColumnIndex(sColumn));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    /**
     * Returns null for an unknown column name or an SQL NULL. A column that SQLiteCursor reports
     * as a blob comes back as bytes whatever dataType asks for. Otherwise dataType 0 gives a Long,
     * 1 and 3 give a String, 2 gives a Double, and any other value gives null.
     */
    public Object getValue(String sColumn, int dataType) throws SQLException {
        try {
            int iColumnIndex = cursor.getColumnIndex(sColumn);

            if (iColumnIndex < 0) {
                return null;
            } else if (cursor.isNull(iColumnIndex)) {
                return null;
            } else if (cursor instanceof SQLiteCursor && ((SQLiteCursor) cursor).isBlob(iColumnIndex)) {
                return cursor.getBlob(iColumnIndex);
            } else {
                switch (dataType) {
                    case 0:
                        return cursor.getLong(iColumnIndex);

                    case 1:
                        return cursor.getString(iColumnIndex);

                    case 2:
                        return cursor.getDouble(iColumnIndex);

                    case 3:
                        return cursor.getString(iColumnIndex);

                    default:
                        return null;
                }
            }
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object getValue(int nColumn, int dataType) throws SQLException {
        // Uses the same 1-based shift as getString(int), so 1 means cursor column 0.
        int iColumnIndex = nColumn > 0 ? nColumn - 1 : nColumn;
        try {
            if (cursor.isNull(iColumnIndex)) {
                return null;
            } else if (cursor instanceof SQLiteCursor && ((SQLiteCursor) cursor).isBlob(iColumnIndex)) {
                return cursor.getBlob(iColumnIndex);
            } else {
                switch (dataType) {
                    case 0:
                        return cursor.getLong(iColumnIndex);

                    case 1:
                        return cursor.getString(iColumnIndex);

                    case 2:
                        return cursor.getDouble(iColumnIndex);

                    case 3:
                        return cursor.getString(iColumnIndex);

                    default:
                        return null;
                }
            }
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    /**
     * Moves forward one row. The cursor starts before its first row, so next() must be called once
     * before the first read.
     */
    public boolean next() throws SQLException {
        try {
            bEndOfFile = !cursor.moveToNext();
            return !bEndOfFile;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    /**
     * Takes an absolute 0-based row position, unlike the 1-based column numbers. A position
     * outside the rows sets the end flag.
     */
    public boolean moveTo(int index) {
        bEndOfFile = !cursor.moveToPosition(index);
        return !bEndOfFile;
    }

    public int[] getColumnTypes() {
        return null;
    }
}
