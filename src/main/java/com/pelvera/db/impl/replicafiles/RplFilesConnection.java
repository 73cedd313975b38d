/*
 * Wraps an Android SQLite database, opened through DatabaseFilesHelper, behind the shared
 * Connection interface, and keeps a Context and an app name. createStatement opens or reopens the
 * writable database in the public _conn field. The statement and result set built later read that
 * field directly and release it through close(). Transaction, update and operation calls act on
 * _conn only when it is set and otherwise return defaults, while the feature queries report false
 * or null.
 */
package com.pelvera.db.impl.replicafiles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.util.HashMap;

public class RplFilesConnection implements Connection 
{
    private Context _context;
    private String _appName;
    
    /**
     * Read directly by RplFilesStatement.executeQuery; it is null before the first createStatement
     * and again after close().
     */
    public SQLiteDatabase _conn;
   
    public RplFilesConnection(String connName, Context context,  String appName, String dbName)
    {
        _context = context;
        _appName = appName;
    }
    
    public ContentResolver getContentResolver() 
    {
        return _context.getContentResolver();
    }    
    
    public Context getContext() 
    {
        return _context;
    }
    
    public String getAppName() 
    {
        return _appName;
    }
    
    public boolean acceptsParsedSentences()
    {
        return false;
    }

    public boolean acceptsEmptyQueries()
    {
        return false;
    }

    public boolean cryptoSupported()
    {
        return false;
    }

    public boolean outerJoinsSupported()
    {
        return false;
    }

    public String getDBMS()
    {
        return null;
    }

    public Statement createStatement()
    {
        // A null or closed handle is replaced by a fresh writable database and an open one is
        // reused, so calling this after close() reopens the connection.
        if (_conn == null)
            _conn = new DatabaseFilesHelper(_context).getWritableDatabase();
        else if (!_conn.isOpen())
            _conn = new DatabaseFilesHelper(_context).getWritableDatabase();

        return (new RplFilesStatement(this));
    }

    /**
     * Reports closed both before the first createStatement and after close(), since close() nulls
     * the field.
     */
    public boolean isClosed()
    {
        if (_conn == null)
            return true;
        else
            return !_conn.isOpen();
    }

    public HashMap<String, Object> getCryptoData()
    {
        return null;
    }

    /**
     * Marks the transaction from beginTrans successful and always ends it in finally, so a failure
     * while marking still ends the transaction. Errors are printed, not thrown, and null is
     * returned either way.
     */
    public Object commit()
    {
        try
        {
            if (_conn != null)
                _conn.setTransactionSuccessful();            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally    
        {
            if (_conn != null)
                _conn.endTransaction();            
        }
        
        return null;
    }

    public void beginTrans()
    {
        if (_conn != null)
            _conn.beginTransaction();            
    }

    /**
     * Ending without setTransactionSuccessful makes SQLiteDatabase discard the transaction's
     * changes.
     */
    public void rollback()
    {
        if(_conn != null)
            _conn.endTransaction();            
    }

    public void close()
    {    			
        Utils.closeSQLiteDatabaseSafely(_conn);
        _conn = null;
    }

    public long LastInsertedRowId()
    {
        return -1;
    }

    public long LastRowsAffected()
    {
        return -1;
    }

    /**
     * Runs through the static helper rather than _conn, then closes this connection in finally
     * even when the helper throws; true is returned only when the helper returns normally.
     */
    public Object execute(String sql)
    {
        try
        {
            DatabaseFilesHelper.execute(_context, sql); 
            
        }
        finally
        {
            close();
        }
        
        return true;
    }

    public ResultSet executeQuery(String sql) throws Exception
    {
        // Builds a statement without going through createStatement, so _conn must already be open
        // for the query to run.
        return new RplFilesStatement(this).executeQuery(sql, 100);
    }

    public int executeUpdate(String sql) throws Exception
    {
        try
        {
            // With no database nothing runs and 0 is returned; on success 1 is reported no matter
            // how many rows the SQL touched.
            if (_conn == null)
                return 0;
    
            _conn.execSQL(sql);
            
            return 1;
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);            
        }
    }

    public int executeOperation(int operation, String tableName, ContentValues values, String where) throws Exception
    {
        try
        {
            if (_conn == null)
                return 0;

            // 1 = insert, 2 = delete, 3 = update
            switch(operation)
            {
                case 1:
                    // insertOrThrow returns the new row id, which is narrowed here to int; a
                    // failed insert throws and is wrapped below.
                    return (int)_conn.insertOrThrow(tableName, null, values);
                case 3:
                    // The where text is passed with no bind arguments, so it must carry literal
                    // values; a null where applies to every row of the table.
                    return _conn.update(tableName, values, where, null);
                case 2:
                    return _conn.delete(tableName, where, null);
                default:
                    break;
            }            
            return 0;
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }
    }

    public int cancelProcesses(int mode)
    {
        return 0;
    }

    /**
     * Each parser overload regenerates SQL text from the parser and delegates to the matching
     * string version.
     */
    public Object execute(SqlParser parser)
    {
        return execute(parser.RegenerateSql());
    }

    public ResultSet executeQuery(SqlParser parser) throws Exception
    {        
        return executeQuery(parser.RegenerateSql());
    }

    public int executeUpdate(SqlParser parser) throws Exception
    {
        return executeUpdate(parser.RegenerateSql());
    }

    public String getTokenFromAuth(String authTable, String userId)
    {
        return null;
    }

    public void setCryptoData(HashMap<String, Object> cryptoData)
    {
    }

    @Override
    public Object execute(CallParameter cp, int iTransaction) 
    {
        return null;
    }
}
