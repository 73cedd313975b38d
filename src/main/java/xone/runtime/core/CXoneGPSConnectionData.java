/*
 * Adapts a GPS-backed data source to XoneConnectionData by delegating queries and statements to a
 * CGSGPSConnection that is created lazily and cached in a field. The SQL dialect hooks return
 * their input or false, so SQL text and names reach the connection unchanged. On each call, the
 * cached connection decides whether a SqlParser is passed as-is or regenerated into SQL text.
 * Terminate closes and discards the cached connection, and the next call creates a fresh one.
 */
package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

public class CXoneGPSConnectionData extends XoneConnectionData {
    /**
     * Stored as the application context, which lives as long as the process.
     */
    private final Context context;

    private CGSGPSConnection m_conn = null;

    public CXoneGPSConnectionData(Context context, String sConnString, IXoneApp oApp) {
        super(sConnString, oApp);
        this.context = context.getApplicationContext();
    }

    @Override
    public String getDbmsTag(){ return "gps"; }

    @Override
    public boolean retrievesAutonumericKeys(){ return false; }

    @Override
    public boolean isUniqueRowID(String sObjectName, String sFieldName){
        return true;
    }

    @Override
    public CGSGPSConnection GetNewConnection(boolean bContinue) {
        // Created once and then reused; bContinue has no effect.
        if(m_conn == null) {
            m_conn = new CGSGPSConnection(context, this.m_strConnString);
        }
        return m_conn;
    }
    
    @Override
    public Object ExecuteSqlString(Connection conn, String strSql, boolean bReturnId) {
        // A null connection reuses the cached one, creating it only when none exists; any connection
        // passed in is ignored and the cached field is used.
        if (conn == null) {
            m_conn = GetNewConnection(true);
        }
        return m_conn.execute(strSql);
    }
    
    @Override
    public ResultSet CreateRecordset(Connection conn, String sSql) throws Exception {
        Connection oConn = conn;
    
        // With a null argument, the cached connection is used or created. A connection that is
        // passed in is used directly, unlike in ExecuteSqlString.
        if (oConn == null) {
            if (m_conn == null) {
                oConn = m_conn = new CGSGPSConnection(context, m_strConnString);
            } else oConn = m_conn;
        }
        return oConn.createStatement().executeQuery(sSql, 10);
    }

    @Override
    public void Terminate() {
        if (m_conn != null){
            try{
                m_conn.close();
            }
            catch(Exception exc){
                exc.printStackTrace();
            }
    
        }
        // Cleared even when close throws, so the next call builds a new connection.
        m_conn = null;
    }

    @Override
    public String FixObjectName(String sRaw){ return sRaw;  }

    @Override
    public String DevelopObjectValue(Object objValue, boolean bReplaceSleshes) {
        return null;
    }

    @Override
    public boolean LimitAllowed(){ return false; }

    @Override
    public boolean TopAllowed(){ return false; }

    @Override
    public boolean IsOuterJoinSupported(){ return false; }

    @Override
    public String PrepareSqlString(String sSqlString, boolean bPrepare, boolean bInsertSentence) {
        return sSqlString;
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser sqlParser, int nCursorType) throws Exception {
        Connection oConn = conn;
    
        if (oConn == null) {
            // A null argument reuses the cached connection, creating and caching one only when
            // none exists.
            oConn = m_conn = GetNewConnection(true);
        }
        ResultSet result;
        // acceptsParsedSentences asks the cached connection, not oConn. A connection that is
        // passed in is therefore sent whichever form the cached one supports.
        if (acceptsParsedSentences()) {
            result = oConn.executeQuery(sqlParser);
        } else {
            // Otherwise the parser is turned back into SQL text.
            String sSql = sqlParser.RegenerateSql();
            result = oConn.executeQuery(sSql);
        }
        
        return result;
    }
    

    @Override
    public String EscapeString(String sValue) {
        return sValue;
    }
    

    @Override
    public String ReplaceCustomOper(IFieldProperties oProps, String sField, String sOp) {
        return sField;
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, CallParameter oParameter, int nCursorType) {
        return null;
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, String sSql, int nCursorType) throws Exception {
        return null;
    }


    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser oSql) throws Exception {
        // Passes cursor type 1, which the three-argument parsed overload does not use.
        return CreateRecordset(conn, oSql, 1);
    }


    @Override
    public Object ExecuteParsedSql(Connection conn, SqlParser sqlParser, boolean bReturnId) throws Exception {
        Connection oConn = conn;
    
        if (oConn == null) {
            // Uses the same connection choice and the same split between parsed and text forms as
            // the parsed CreateRecordset.
            oConn = m_conn = GetNewConnection(true);
        }
        Object oReturn;
        if (acceptsParsedSentences()) {
            oReturn = oConn.execute(sqlParser);
        } else {
            String sSql = sqlParser.RegenerateSql();
            oReturn = oConn.execute(sSql);
        }
        return oReturn;
    }
    
    @Override
    public String GenerateRowId(String sObjectName) {
        return null;
    }

    @Override
    public long RetrieveNumericKey(String sTableName, String sFieldName, String sFilter, String sOrderBy) {
        // Always throws; retrievesAutonumericKeys reports false for this source as well.
        throw new UnsupportedOperationException("Not implemented");
    }


    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    @Override
    public String QuoteFieldName(String sFieldName) {
        return sFieldName;
    }

    @Override
    public boolean acceptsParsedSentences() {
        // Even this capability check creates the connection. If creation throws, the error is
        // printed and the answer is false.
        if (m_conn == null)
            try {
                m_conn = this.GetNewConnection(true);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        if (m_conn == null || !m_conn.acceptsParsedSentences()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        if (m_conn == null)
            try {
                m_conn = GetNewConnection(true);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        // True only when a connection exists and it accepts empty queries.
        return !(m_conn == null || !m_conn.acceptsEmptyQueries());
    }


    @Override
    public String InsertTop(String s, int count) {
        // Row limits are never inserted; TopAllowed and LimitAllowed both report false.
        return s;
    }
}
