/*
 * Loads a data connector class by its prog id through reflection and keeps one shared Connection,
 * created on first need and closed by Terminate. Queries, statements, stored-procedure calls and
 * transactions go to the connection passed in, or to the shared one when none is passed. The
 * connection string is extended with the extended list's key/value pairs before the connector is
 * built. Parsed SqlParser objects are passed as objects when the shared connection accepts them,
 * and otherwise as regenerated SQL text. Row ids are built from the database id, a mid value and
 * random UUID hex, and the dialect hooks report no escaping, quoting, TOP, LIMIT or outer joins.
 */
package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import xone.utils.ObjectDeveloper;

public class CXoneReflectionConnectionData extends XoneConnectionData {

	private Context context;
	/**
	 * Fully qualified class name of the connector; the error messages also test it for the
	 * substrings "JSONConnection" and "SOAConnection".
	 */
	private String sProgId;
	/**
	 * Shared connection, created by GetNewConnection, ExecuteSqlString or beginTrans and cleared
	 * by Terminate.
	 */
	private Connection m_conn = null;
	/**
	 * Last id returned by GenerateRowId; it starts empty, so the first generated id is never
	 * rejected as a repeat.
	 */
	private String m_strLastRowId;
	private final ObjectDeveloper m_developer = new ObjectDeveloper();
	
	public CXoneReflectionConnectionData(final String progid, final String connection_string, IXoneApp owner, Context context) {
		super(connection_string, owner);
		this.context = context;
		sProgId = progid;
		m_strLastRowId = "";
	}
	
	/**
	 * Appends each extended entry as ";key=value" to the base string, so base "a=1" with {b:2}
	 * gives "a=1;b=2". A null or empty list returns the base unchanged, and entries follow the
	 * Hashtable's key order, not insertion order.
	 */
	private String addConnStringExtended() {
		Hashtable<String,Object> extendedData = getExtendedList();
		StringBuilder sb = new StringBuilder(m_strConnString);
		if (extendedData == null || extendedData.size() <= 0)
			return m_strConnString;

		Set<String> keys = extendedData.keySet();
		String[] keyNames = keys.toArray(new String[0]);
		for (String key:keyNames) {
			sb.append(";"); sb.append(key); sb.append("="); sb.append(extendedData.get(key));
		}
		return sb.toString();
	}

	@NonNull
	private Connection createConnection() throws Exception {
		// A null class means the connector is not in this build, and the error text names the JSON
		// or SOA connector when the prog id contains those words.
		Class<?> dataconnection_class = WrapReflection.SafeGetClass(sProgId);

		if (dataconnection_class == null) {
			if (sProgId.contains("JSONConnection"))
				throw new XoneGenericException(0, "JSON data connector is not present on this framework build");
			else if (sProgId.contains("SOAConnection"))
				throw new XoneGenericException(0, "SOA data connector is not present on this framework build");
			else
				throw new XoneGenericException(0, "Data connector " + sProgId + " is not present on this framework build");
		}

		// The connector must have a constructor taking the connection string, the Context, the
		// application name and the app path, in that order, matching the newInstance call below.
		Class<?>[] constructor_params = new Class[] {String.class, Context.class, String.class, String.class};
		Constructor<?> constructor = WrapReflection.SafeGetConstructor(dataconnection_class, constructor_params);

		if (constructor == null)
			throw new IllegalStateException("Cannot find an appropiate constructor for data connector " + sProgId);

		Object obj_conn = constructor.newInstance(addConnStringExtended(), context, m_owner.getApplicationName(), m_owner.getAppPath());

		if (!(obj_conn instanceof Connection))
			throw new ClassCastException("Object is not an instance of the Connection interface");

		Connection conn_to_return = (Connection)obj_conn;

		// Crypto data is handed over only to connectors that report they support it.
		if (conn_to_return.cryptoSupported())
			conn_to_return.setCryptoData(m_owner.getCryptoData());

		return conn_to_return;
	}

	@Override
	public Connection GetNewConnection(boolean bAutocommit) throws Exception {
		if (m_conn == null)
			m_conn = createConnection();
		return m_conn;
	}
	
	/**
	 * May create the shared connection as a side effect; a failed creation is printed and reported
	 * as false.
	 */
	public boolean acceptsParsedSentences() {
		if (m_conn != null)
			return m_conn.acceptsParsedSentences();
		else {
			Connection conn = null;
			try {
				conn = GetNewConnection(true);
			} catch (Exception e) { e.printStackTrace(); }
			return conn != null && conn.acceptsParsedSentences();
		}
	}
	
	public boolean acceptsEmptyQueries() {
		if (m_conn != null)
			return m_conn.acceptsEmptyQueries();
		else {
			Connection conn = null;
			try {
				conn = GetNewConnection(true);
			} catch (Exception e) { e.printStackTrace(); }
			return conn != null && conn.acceptsEmptyQueries();
		}
	}
	
	public ResultSet CreateRecordset(Connection conn, String strSqlText) throws Exception {
		Connection scope_conn = conn;
	    
		// A null connection uses the shared one, which is created when none exists yet.
		if (scope_conn == null) {
			scope_conn = GetNewConnection(false);
			m_conn = scope_conn;
		}
		return scope_conn.createStatement().executeQuery(strSqlText, 10);
	}
	
	/**
	 * Both conn and bTrace are ignored, so the statement always runs on the shared connection,
	 * which is created here if missing.
	 */
	public Object ExecuteSqlString(Connection conn, String strSqlText, boolean bTrace) throws Exception {
		Object result = null;

		if (m_conn == null)
			m_conn = createConnection();
		
		result = m_conn.execute(strSqlText);
		return result;
	}
	
	public String PrepareSqlString(String lpctszSql, boolean bUpdate, boolean bWriteMode) throws Exception {
		return super.PrepareSqlString(lpctszSql, bUpdate, bWriteMode);
	}
	
	/**
	 * Builds "dbId-mid-1-" followed by the hex of random UUIDs with dashes removed, cut to
	 * m_nRowIdLength and uppercased. With dbId 3, mid 7 and length 20 this gives "3-7-1-" plus 14
	 * hex characters. Padding the hex part alone to the full length ensures the substring never
	 * runs past the end.
	 */
	public String GenerateRowId(String szTableName) {
        String szReturn = null;
        
        synchronized(m_strLastRowId) {
        	do {
	            String szMid = String.format("%d-%d-1-", m_nDbId, m_nMid);
	            UUID uidGenerado = UUID.randomUUID();
	            String szGen = uidGenerado.toString().replaceAll("-", "");
	            
	            StringBuilder sb = new StringBuilder(szGen);
	            while (sb.length() < m_nRowIdLength)
	                sb.append(UUID.randomUUID().toString().replace("-", ""));
	            
	            szReturn = (szMid + sb.toString()).substring(0, m_nRowIdLength).toUpperCase();
        	} while(szReturn.equals(m_strLastRowId));
        	m_strLastRowId = szReturn;
        }
        
        return szReturn;
	}
	
	public String DevelopObjectValue(Object oValue, boolean bFieldValue) {
		// Falls back to the "dmy" mask when no date mask is configured.
		String szDateFormat = getDatemask();
		if (TextUtils.isEmpty(szDateFormat))
			szDateFormat = "dmy";
		return m_developer.DevelopObjectValue(oValue, szDateFormat, bFieldValue);
	}
	
    public boolean retrievesAutonumericKeys() {
    	return true;
    }
    
    /**
     * Returns 0 for every table, filter and key name.
     */
    public long RetrieveNumericKey(String tableName, String szFilter, String fieldKeyName, String szIDName) {
        return 0;
    }
    
    /**
     * Close errors are printed and swallowed; clearing the field makes the next use create a new
     * connection.
     */
    public void Terminate() {
    	if (m_conn != null) {
    		try {
	    		m_conn.close();
    		} catch (Exception e) { e.printStackTrace(); }
    		m_conn = null;
    	}
    }

	/**
	 * nMode is not used. The choice between the parsed object and regenerated text is made by the
	 * shared connection's capability, even when a different conn is passed.
	 */
	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser objSql, int nMode)
			throws Exception {
		Connection scope_conn = conn;
		
		if (scope_conn == null)
			scope_conn = GetNewConnection(false);
		
		if (acceptsParsedSentences())
			return scope_conn.executeQuery(objSql);
		else
			return scope_conn.executeQuery(objSql.RegenerateSql());
	}

	/**
	 * bTrace is not used; the statement is sent as a parsed object or as regenerated text, with
	 * the same capability check as the parsed CreateRecordset.
	 */
	@Override
	public Object ExecuteParsedSql(Connection conn, SqlParser objSql,
			boolean bTrace) throws Exception {
		Connection scope_conn = conn;
		
		if (scope_conn == null)
			scope_conn = GetNewConnection(false);
		
		if (acceptsParsedSentences())
			return scope_conn.execute(objSql);
		else
			return scope_conn.execute(objSql.RegenerateSql());
	}

	@Override
	public String getDbmsTag() {
		return "generic";
	}
    
    public boolean isUniqueRowID(String szTableName, String szRowID) {
        return true;
    }
    
	@Override
    public ResultSet CreateRecordset(Connection conn, SqlParser objSql)
			throws Exception {
		return CreateRecordset(conn, objSql, 1);
	}
	
	/**
	 * This and the hooks below describe the dialect: no escape characters, no field quoting, no
	 * LIMIT or TOP, no outer joins. EscapeString and InsertTop return their input unchanged.
	 */
	public boolean HasEscapeChars() {
		return false;
	}

	public String EscapeString(String szOriginal) {
		//No soporta escapes
		if (!HasEscapeChars())
			return szOriginal;
		return szOriginal;
	}

	public boolean LimitAllowed() {
		return false;
	}
	
	public boolean TopAllowed() {
        return false;
    }
    
    public String QuoteFieldName(String szFieldName) {
    	// Este objeto no lo soporta
        return szFieldName;
    }
    
    public boolean IsOuterJoinSupported() {
    	return false;
    }

	public String InsertTop(String strSql, int nLimit) {
		return strSql;
	}
	
	/**
	 * Returns null when no connection exists, without creating one.
	 */
	public Object commit() throws Exception {
		if (m_conn == null)
			return null;
		return m_conn.commit();
	}

	@Override
	public void beginTrans() throws Exception {
		if (m_conn == null)
			m_conn = createConnection();

		m_conn.beginTrans();
	}

	@Override
	public void rollBack() throws Exception {
		m_conn.rollback();
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, CallParameter oSp, int nType) throws Exception {
		Connection scope_conn = conn;
		
		if (scope_conn == null)
			scope_conn = GetNewConnection(false);
		
		return (ResultSet)scope_conn.execute(oSp, nType);
	}
	
	@Override
    public synchronized int cancelProcesses(int nId) {
      if (m_conn != null)
        m_conn.cancelProcesses(nId);
      return 0;
    }

	@Override
	public ResultSet CreateRecordset(Connection conn, String strSqlText,
			int nMode) throws Exception {
		return null;
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties propInicial, String szOperator, String szValue) {
		return szOperator;
	}

	@Override
	public String getTokenFromAuth(String username, String password) throws Exception {
		String szToken = "";
		Connection conn = m_conn;
		if (conn != null) {
			szToken = conn.getTokenFromAuth(username, password);
		}
		return szToken;
	}
}
