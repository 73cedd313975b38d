/*
 * Adapts an RSS data source to XoneConnectionData by delegating to one CGSRSSConnection. The
 * connection is created on first use from the connection string, the context, and the owning app's
 * name and path, then cached. The SQL dialect hooks return their input or false, leaving SQL and
 * names unchanged. Parsed statements are sent as SqlParser objects or regenerated into text,
 * depending on what the cached connection accepts. CreateRecordset with a CallParameter passes the
 * parameter straight to the connection's execute and casts the result.
 */
package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import xone.utils.ObjectDeveloper;

public class CXoneRSSConnectionData  extends XoneConnectionData {
	    private CGSRSSConnection m_conn = null;
	    protected ObjectDeveloper m_developer = new ObjectDeveloper();
	    
	    /**
	     * Passed unchanged to the connection constructor.
	     */
	    private Context _context;

	    public CXoneRSSConnectionData(String sConnString, IXoneApp oApp, Context ctx) {
	        super(sConnString, oApp);
	        this._context = ctx;
	    }

	    @Override
	    public String getDbmsTag(){ return "rss"; }

	    @Override
	    public boolean retrievesAutonumericKeys(){ return false; }

	    @Override
	    public boolean isUniqueRowID(String sObjectName, String sFieldName){
	        return true;
	    }

	    @Override
	    public Connection GetNewConnection(boolean bContinue) throws Exception {
	        if(m_conn == null) {
	            // Reads the application name and path from m_owner, the app given to the
	            // superclass constructor. bContinue is not used.
	            m_conn = new CGSRSSConnection(this.m_strConnString, _context, m_owner.getApplicationName(), m_owner.getAppPath());
	        }
	        return m_conn;
	    }

	    @Override
	    public Object ExecuteSqlString(Connection conn, String strSql, boolean bReturnId) throws Exception {
	        // The cached connection is used, created through GetNewConnection when none exists yet;
	        // the passed connection is never used.
	        GetNewConnection(false);
	        return m_conn.execute(strSql);
	    }
	    
	    @Override
	    public ResultSet CreateRecordset(Connection conn, String sSql) throws Exception {
	        Connection oConn = conn;

	        if (oConn == null) {
	            // A null-argument query reuses the cached connection through GetNewConnection.
	            oConn = GetNewConnection(false);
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
	            // Cleared even when close throws, so the next call to GetNewConnection creates a
	            // new connection.
	            m_conn =  null;
	        }
	    }

	    @Override
	    public String FixObjectName(String sRaw){ return sRaw;  }

	    @Override
	    public boolean LimitAllowed(){ return false; }

	    @Override
	    public boolean TopAllowed(){ return false; }

	    @Override
	    public boolean IsOuterJoinSupported(){ return false; }

	    @Override
	    public String PrepareSqlString(String sSqlString, boolean bPrepare, boolean bInsertSentence) throws Exception {
	        return sSqlString;
	    }

	    @Override
	    public ResultSet CreateRecordset(Connection conn, SqlParser sqlParser, int nCursorType) throws Exception {
	        Connection oConn = conn;

	        if (oConn == null) {
	            oConn = GetNewConnection(false);
	        }
	        ResultSet result;
	        // The choice between parsed and text forms follows the cached connection, even when a
	        // different connection was passed in.
	        if (acceptsParsedSentences()) {
	            result = oConn.executeQuery(sqlParser);
	        } else {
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
	    public String ReplaceCustomOper(IFieldProperties oProps, String sField, String sOp)
	    throws Exception {
	        return sField;
	    }

	    @Override
	    public ResultSet CreateRecordset(Connection conn, CallParameter oParameter, int nCursorType) throws Exception {
	    	// A null connection falls back to the cached one. The result of execute must be a
	    	// ResultSet, or the cast throws ClassCastException.
	    	Connection oConn = conn == null ? GetNewConnection(false) : conn;
	    	return (ResultSet) oConn.execute(oParameter, nCursorType);
	    }

	    @Override
	    public ResultSet CreateRecordset(Connection conn, String sSql, int nCursorType) throws Exception {
	        return null;
	    }


	    @Override
	    public ResultSet CreateRecordset(Connection conn, SqlParser oSql) throws Exception {
	        // Cursor type 1 is not used by the three-argument parsed overload.
	        return CreateRecordset(conn, oSql, 1);
	    }


	    @Override
	    public Object ExecuteParsedSql(Connection conn, SqlParser sqlParser, boolean bReturnId) throws Exception {
	        Connection oConn = conn;

	        if (oConn == null) {
	            oConn = GetNewConnection(false);
	        }
	        Object oReturn = null;

	        // Decided by the cached connection, as in the parsed CreateRecordset.
	        if (acceptsParsedSentences()) {
	            oReturn = oConn.execute(sqlParser);
	        } 
	        else {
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
	    public long RetrieveNumericKey(String sTableName, String sFieldName, String sFilter, String sOrderBy)
	    throws Exception{
	    	// Always fails; retrievesAutonumericKeys reports false as well.
	    	throw new Exception("Unsupported feature.");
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
	    	// Answers from the cached connection when it exists; otherwise it creates the
	    	// connection first. A creation failure is printed and answers false.
	    	if(m_conn != null)
	    		return m_conn.acceptsParsedSentences();
	    	
	    	Connection conn = null;
	    	    	    
	    	try{
	    		conn = GetNewConnection(true);

	    	}
		    catch(Exception exc){
		    	exc.printStackTrace();
		    }
		    
	        return conn != null && conn.acceptsParsedSentences();
	    }

	    @Override
	    public boolean acceptsEmptyQueries() {
	    	// True only if a connection can be obtained and it accepts empty queries.
	    	if(m_conn != null)
	    		return m_conn.acceptsEmptyQueries();
	    	
	    	Connection conn = null;
	    	    	    
	    	try{
	    		conn = GetNewConnection(true);

	    	}
		    catch(Exception exc){
		    	exc.printStackTrace();
		    }
		    
	        return !(conn == null || !conn.acceptsEmptyQueries());
	    }


		@Override
		public String InsertTop(String sSql, int nCount) {
			// Row limits are never inserted; TopAllowed and LimitAllowed both report false.
			return sSql;
		}
	    
}
