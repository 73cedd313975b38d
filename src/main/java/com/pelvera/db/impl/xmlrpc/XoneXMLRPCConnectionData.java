/*
 * Adapts the generic connection-data layer to an XML-RPC backend. It lazily builds one
 * XMLRPCConnection from the stored connection string and the owner's application name and path,
 * and caches it in m_conn. Execute and query methods fall back to that cached connection whenever
 * the caller passes null. The capability checks ask the cached connection whether parsed SqlParser
 * objects can be sent as they are or must first be regenerated into SQL text. Terminate closes and
 * drops the cache, so the next request builds a new connection. Most dialect hooks pass names and
 * values through unchanged or report a feature as unsupported.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import xone.utils.ObjectDeveloper;

public class XoneXMLRPCConnectionData extends XoneConnectionData {

    private Context _context;

    /**
     * Cached connection used by every method that receives a null connection; it is created on
     * first need by GetNewConnection and cleared by Terminate.
     */
    private XMLRPCConnection m_conn = null;

    /**
     * Formats values into SQL text; both DevelopObjectValue overloads delegate to it.
     */
    protected ObjectDeveloper m_developer = new ObjectDeveloper ( );

    public XoneXMLRPCConnectionData(String conStr, IXoneApp owner, Context context) {
        super(conStr, owner);
        this._context = context;
    }

    @Override
    public Connection GetNewConnection(boolean transact) throws Exception {
        
        // The transact flag does not change the outcome: after the first call, every call returns
        // the same cached instance until Terminate resets it.
        if (m_conn == null) {
            m_conn = new XMLRPCConnection ( m_strConnString, _context, m_owner.getApplicationName ( ), m_owner.getAppPath ( ) );
        }
        return m_conn;
    }

    @Override
    public Object ExecuteSqlString(Connection conn, String sql, boolean fillRS) throws SQLException, Exception {
        
        // A null connection falls back to the shared cached connection; otherwise the statement
        // runs on the connection passed in.
        if (conn == null) {
            conn = GetNewConnection ( false );
        }
        
        return conn.execute ( sql );
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, String sql) throws Exception {
        if ( conn == null ) {
            // The shared cached connection is used, so calls with a null connection run on it
            // instead of opening yet another.
            conn = GetNewConnection ( false );
        }
        // Unlike the SqlParser overloads, this path goes through a statement object from the
        // resolved connection instead of calling executeQuery on the connection directly.
        return conn.createStatement ( ).executeQuery ( sql, 10 );
    }

    @Override
    public String QuoteFieldName(String fieldName) {
    	return fieldName;
    }

    @Override
    public String DevelopObjectValue(Object value) {
    	return m_developer.DevelopObjectValue ( value );
    }

    @Override
    public void Terminate() {
        if ( m_conn != null ) {
            try {
                // Close failures are swallowed so the cache is still reset below and Terminate
                // itself does not throw.
                m_conn.close ( );
            } catch ( Exception localException ) {
            }
        }
        m_conn = null;
    }

    @Override
    public String getDbmsTag() {
        return "xmlrpc";
    }

    @Override
    public boolean acceptsParsedSentences() {
        // When no connection exists yet, answering this creates and caches one as a side effect;
        // if creation throws, the stack trace is printed and false is returned.
        if (m_conn != null) {
            return ( m_conn.acceptsParsedSentences ( ) );
        } else {
            Connection c = null; 
            try {
                c = GetNewConnection ( true );
            } catch (Exception e) {
                e.printStackTrace ( );
            }
            
            return (c == null) ? false : c.acceptsParsedSentences ( ); 
        }
    }
    
    @Override
    public boolean acceptsEmptyQueries() {
        // Follows the same lazy creation and false-on-failure rule as acceptsParsedSentences.
        if (m_conn != null) {
            return ( m_conn.acceptsEmptyQueries ( ) );
        } else {
            Connection c = null; 
            try {
                c = GetNewConnection ( true );
            } catch (Exception e) {
                e.printStackTrace ( );
            }
            
            return (c == null) ? false : c.acceptsEmptyQueries ( ); 
        }
    }
    
    @Override
    public String DevelopObjectValue(Object parameterValue, boolean forText) {
    	// Adds the date mask held by the base class so date values follow the configured mask;
    	// forText is passed through unchanged.
    	return m_developer.DevelopObjectValue ( parameterValue, m_strDatemask, forText );
    }

	@Override
	public boolean TopAllowed() {
		return false; 
	}

	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override
	public boolean HasEscapeChars() {
	    return false;
	}
	
	@Override
    public String FixObjectName(String objName) {
        return objName;
    }

	@Override 
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String sql, int acceptsParsedSentence) throws Exception {
		return null;
	}

    @Override
    public Object ExecuteParsedSql(Connection conn, SqlParser sql, boolean fillRS) throws SQLException, Exception {
        if ( conn == null ) {
            conn = GetNewConnection ( false );
        }
    
        // The capability is read from the cached connection, not from conn; when parsed sentences
        // are not accepted, the parser is turned back into SQL text before execution.
        if ( acceptsParsedSentences ( ) ) {
            return conn.execute ( sql );
        }
    
        return conn.execute ( sql.RegenerateSql ( ) );
    }


    @Override
    public ResultSet CreateRecordset(Connection conn, CallParameter callParameter, int mode) throws Exception {
        return null;
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser sql, int mode) throws Exception {
        if ( conn == null ) {
            conn = GetNewConnection ( false );
        }

        if ( acceptsParsedSentences ( ) ) {
            return conn.executeQuery ( sql );
        }

        return conn.executeQuery ( sql.RegenerateSql ( ) );
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser sql) throws Exception {
        // Mode 1 is passed on, but the three-argument overload never inspects mode, so any value
        // gives the same result.
        return CreateRecordset ( conn, sql, 1 );
    }


    @Override
    public String PrepareSqlString(String sqlValue, boolean retrieveLast, boolean isEntity) throws Exception {
        return sqlValue;
    }

    @Override
    public boolean isUniqueRowID(String tableName, String colName) throws Exception {
        // Reports every column as a unique row identifier, whatever the table or column.
        return true;
    }

    @Override
    public String GenerateRowId(String tableName) {
        return null;
    }

    @Override
    public String InsertTop(String Sql, int nTop) {
        return Sql;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return false;
    }

    @Override
    public long RetrieveNumericKey(String tableName, String colName, String SequenceKey, String strSelect) throws Exception {
        // This always throws, so callers must check retrievesAutonumericKeys, which returns false,
        // before asking for a generated key.
        throw new Exception ( "Unsupported feature." );
    }

    @Override
    public String EscapeString(String strValue) { return strValue; }

    @Override
    public String ReplaceCustomOper(IFieldProperties property, String fieldName, String strVal) throws Exception {
        return fieldName;
    }
}
