/*
 * Wraps one HTTP proxy connection, built from the connection string on first need and shared by
 * every call that passes no connection of its own. SQL text goes to the proxy unchanged, and
 * parsed SqlParser objects are sent as objects when the proxy accepts them, or otherwise as
 * regenerated text. Row ids and numeric keys are not produced here. The dialect hooks report no
 * escaping, quoting, TOP, LIMIT or outer joins, and names and operators pass through as given.
 */
package xone.runtime.core;

import com.jaltemex.db.impl.http.CGSProxyConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

public class CXoneRemoteConnectionData extends XoneConnectionData {

	/**
	 * Shared proxy, created by GetNewConnection and released by Terminate.
	 */
	private CGSProxyConnection m_conn = null;

	public CXoneRemoteConnectionData(final String connection_string, IXoneApp owner) {
		super(connection_string, owner);
	}

	/**
	 * bAutocommit is ignored, and later calls return the same proxy instance.
	 */
	public Connection GetNewConnection(boolean bAutocommit) throws Exception {
		if (m_conn == null)
			m_conn = new CGSProxyConnection(m_strConnString);
		return m_conn;
	}

	/**
	 * May build the proxy as a side effect; a failed creation is printed and reported as false.
	 */
	public boolean acceptsParsedSentences() {
		// Soporta proxy
		if (m_conn != null)
			return m_conn.acceptsParsedSentences();
		else {
			Connection con = null;
			try {
				con = GetNewConnection(true);
			} catch (Exception e) { e.printStackTrace(); }
			if (con != null)
				return con.acceptsParsedSentences();
			return false;
		}
	}

	public boolean acceptsEmptyQueries() {
		// Soporta proxy
		if (m_conn != null)
			return m_conn.acceptsEmptyQueries();
		else {
			Connection con = null;
			try {
				con = GetNewConnection(true);
			} catch (Exception e) { e.printStackTrace(); }
			if (con != null)
				return con.acceptsEmptyQueries();
			return false;
		}
	}

	public ResultSet CreateRecordset(Connection conn, String strSqlText) throws Exception {
		Connection scope_conn = conn;

		// A null connection uses the shared proxy, building it if needed.
		if (scope_conn == null) {
			scope_conn = GetNewConnection(true);
		}
		return scope_conn.createStatement().executeQuery(strSqlText, 10);
	}

	public Object ExecuteSqlString(Connection conn, String strSqlText, boolean bTrace) throws Exception {
		// When conn is null the statement runs on the shared proxy.
		Connection scope_conn = conn;
		if (scope_conn == null) {
			scope_conn = GetNewConnection(true);
		}

		return scope_conn.execute(strSqlText);
	}

	/**
	 * Returns the SQL as given, with no preparation step.
	 */
	public String PrepareSqlString(String lpctszSql, boolean bUpdate, boolean bWriteMode) throws Exception {
		return lpctszSql;
	}

	/**
	 * No row id is generated; null is returned for every table.
	 */
	public String GenerateRowId(String szTableName) {
		return null;
	}

	/**
	 * Close errors are printed and swallowed, and the field is cleared even when no proxy was
	 * open.
	 */
	public void Terminate() {
		if (m_conn != null) {
			try {
				m_conn.close();
			} catch(Exception e) { e.printStackTrace(); }
		}
		m_conn = null;
	}

	/**
	 * nMode is not used, and the parsed-or-text choice follows the shared proxy's capability, not
	 * that of the passed conn.
	 */
	public ResultSet CreateRecordset(Connection conn, SqlParser objSql, int nMode) throws Exception {
		Connection scope_conn = conn;

		if (scope_conn == null)
			scope_conn = GetNewConnection(false);

		if (acceptsParsedSentences())
			return scope_conn.executeQuery(objSql);
		else
			return scope_conn.executeQuery(objSql.RegenerateSql());
	}

	public Object ExecuteParsedSql(Connection conn, SqlParser objSql, boolean bTrace) throws Exception {
		Connection scope_conn = conn;

		if (scope_conn == null)
			scope_conn = GetNewConnection(false);

		if (acceptsParsedSentences())
			return scope_conn.execute(objSql);
		else
			return scope_conn.execute(objSql.RegenerateSql());
	}

	public ResultSet CreateRecordset(Connection conn, SqlParser objSql) throws Exception {
		return CreateRecordset(conn, objSql, 1);
	}

	/**
	 * Always throws; retrievesAutonumericKeys below returns false.
	 */
	public long RetrieveNumericKey(String tableName, String szFieldName, String szWhereClause, String szNumKeyColumn) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	/**
	 * The stored-procedure result from execute is cast to ResultSet.
	 */
	public ResultSet CreateRecordset(Connection conn, CallParameter oSp, int nType) throws Exception {
		Connection scope_conn = conn;

		if (scope_conn == null)
			scope_conn = GetNewConnection(false);

		return (ResultSet)scope_conn.execute(oSp, nType);
	}
	public String getDbmsTag() {
		return "http";
	}
	@Override
	public ResultSet CreateRecordset(Connection conn, String strSqlText,
			int nMode) throws Exception {
		return null;
	}
	public boolean retrievesAutonumericKeys(){
		return false;
	}
	/**
	 * This and the hooks below pass strings through unchanged and report no TOP, LIMIT or
	 * outer-join support.
	 */
	@Override
	public boolean HasEscapeChars() {
		return false;
	}

	@Override
	public String EscapeString(String szOriginal) {
		//No soporta escapes
		if (!HasEscapeChars())
			return szOriginal;
		return szOriginal;
	}

	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override
	public String InsertTop(String strSql, int nLimit) {
		return strSql;
	}

	@Override
	public boolean TopAllowed() {
		return false;
	}

	@Override
	public String QuoteFieldName(String _szFieldName) {
		return _szFieldName;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties propInicial, String szValInicial, String szOperExpr) throws Exception {
		return szValInicial;
	}

	@Override
	public String FixObjectName(String szName) {
		return szName;
	}

	@Override
	public boolean isUniqueRowID(String szTableName, String szRowID) {
		return true;
	}

}
