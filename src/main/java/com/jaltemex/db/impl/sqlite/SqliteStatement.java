/*
 * Runs SQL against the database held by a SqliteConnection. A plain SQL string is compiled into a
 * one-off SQLiteStatement that is closed after one run, passed to rawQuery, or passed to execSQL.
 * A parsed SqlParser goes through the connection's own operation methods instead. Result sets from
 * executeQuery keep a reference to this object and close it when they are closed.
 */
package com.jaltemex.db.impl.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

public class SqliteStatement implements Statement {
    private SqliteConnection sqliteConnection;
    private SQLiteStatement sqliteStatement = null;

    public SqliteStatement(SqliteConnection c) {
        sqliteConnection = c;
    }

    public void close() {
        if (sqliteStatement != null) {
            sqliteStatement.close();
            sqliteStatement = null;
        }
    }

    public Object execute(String sSql) throws SQLException {
        try {
            final SQLiteStatement statement = sqliteConnection.getDatabase().compileStatement(sSql);
            statement.execute();

            statement.close();

            return true;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object executeInsert(String sSql) throws SQLException {
        try {
            final SQLiteStatement statement = sqliteConnection.getDatabase().compileStatement(sSql);
            final long lRet = statement.executeInsert();

            statement.close();

            // Boxes the row ID returned by executeInsert as a Long.
            return new Long(lRet);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @NonNull
    public ResultSet executeQuery(String sSql, int tenthOfSecondsWaiting) throws SQLException {
        Cursor c;

        try {
            c = sqliteConnection.getDatabase().rawQuery(sSql, null);
            return new SqliteResultSet(c, this);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public int executeUpdate(String sSql) throws SQLException {
        try {
            sqliteConnection.getDatabase().execSQL(sSql);
            // Reports 1 after any successful execSQL, because execSQL returns no affected-row
            // count.
            return 1;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public void setRecordListener(RecordListener recordListener) {

    }

    /**
     * When the parsed fields convert to ContentValues, the connection runs the operation with the
     * table name, those values and the fields of the WHERE clause. Otherwise the whole parser goes
     * to executeUpdate. An insert that reports zero rows becomes an SQLException, while other
     * statement types return their count even when it is zero.
     */
    public Object execute(SqlParser sqlParser) throws SQLException {
        int iRet;
        int iSqlType = sqlParser.GetSqlType();

        final ContentValues fieldsToInsert =
                SqlParser.convertFieldsToContentValues(sqlParser.GetFields());

        if (fieldsToInsert != null) {
            iRet = sqliteConnection.executeOperation(iSqlType, sqlParser.GetTableName(),
                    fieldsToInsert, SqlParser.getWhereOnlyFields(sqlParser.GetWhereSentence()));
        } else {
            iRet = sqliteConnection.executeUpdate(sqlParser);
        }

        // Type 1 is an insert
        if (iSqlType == 1 && iRet == 0) {
            throw SQLException.createException("Insert Error. No records Affected.");
        }

        return iRet;
    }

    public int cancelProcess(int timeout) {
        return 0;
    }
}
