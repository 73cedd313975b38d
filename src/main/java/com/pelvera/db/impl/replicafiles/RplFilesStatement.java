/*
 * Runs SQL for an RplFilesConnection and rewrites queries before they reach its SQLite database.
 * executeQuery parses the SQL. For the master_replica_files table it puts an APPNAME filter for
 * the connection's app name ahead of any existing WHERE. It then runs the regenerated SQL with
 * rawQuery on the connection's _conn and wraps the cursor in an RplFilesResultSet that holds this
 * statement. Closing the statement closes the connection and drops the reference, so later calls
 * that need the connection fail.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

public class RplFilesStatement implements Statement    
{
    private RplFilesConnection rplFilesConnection;
    
    public RplFilesStatement(RplFilesConnection connection)
    {
        this.rplFilesConnection = connection;
    }
    
    public void close()
    {
        // The null check makes a second close, for example from the result set, a no-op.
        if (rplFilesConnection != null)
        {
            rplFilesConnection.close();
            rplFilesConnection = null;
        }
    }

    public Object execute(String sql) throws SQLException
    {
        try
        {
            return rplFilesConnection.execute(sql);
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }
    }

    public ResultSet executeQuery(String sql, int maxItems) throws SQLException
    {
        try
        {
            // A fresh parser is built for each query, so no WHERE or table state carries over
            // between calls.
            SqlParser parser = new SqlParser("ROWID");
            parser.Clear();
            parser.ParseSqlString(sql);
            
            String strWhere = parser.GetWhereSentence();
            String sTableName = parser.getTableFrom().getTableName();
            StringBuilder filter = new StringBuilder();
            
            // With app name A and WHERE x=1 the filter becomes APPNAME = 'A' AND (x=1); with no
            // WHERE it is just APPNAME = 'A'. The parentheses keep an OR in the original clause
            // from widening past the app filter.
            if (sTableName.compareTo("master_replica_files") == 0)
            {
                filter.append("APPNAME");
                filter.append(" = ");
                filter.append('\'').append(rplFilesConnection.getAppName()).append('\'');
                
                if (!TextUtils.isEmpty(strWhere))
                {
                    filter.append(" AND ");
                    strWhere = "(" + strWhere + ")";
                }
            }
            
            // For other tables the filter is just the original WHERE, or empty when there was
            // none.
            if (!TextUtils.isEmpty(strWhere))
                filter.append(strWhere);
            
            parser.SetWhereSentence(filter);
            try 
            {
                // Reads _conn directly, so the connection must already be open, as createStatement
                // leaves it.
                Cursor cursor = rplFilesConnection._conn.rawQuery(parser.RegenerateSql(), null);
                return new RplFilesResultSet(cursor, this);
            } 
            catch (Exception e) 
            {
                // On a failed query an open connection is closed before the error is rethrown, so
                // a retry needs createStatement to reopen the database.
                if (rplFilesConnection != null) 
                    if (!rplFilesConnection.isClosed())
                        rplFilesConnection.close();

                throw SQLException.createException(e);
            }            
        }
        catch(Exception e)
        {
            throw SQLException.createException(e);
        }        
    }

    public Object executeInsert(String sql) throws SQLException
    {
        return execute(sql);
    }

    public int executeUpdate(String sql) throws SQLException
    {
        return 1;
    }

    public Object execute(SqlParser parser) throws SQLException
    {
        // A null parser gives null instead of an exception.
        if (parser == null)
            return null;

        return execute(parser.RegenerateSql());
    }

    public int cancelProcess(int pReq)
    {
        return 0;
    }

    public void setRecordListener(RecordListener recordListener)
    {
    }
}
