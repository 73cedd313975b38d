/*
 * Adapts a SQLite database to the generic connection layer: it reads its settings from an XML
 * node, opens one cached read-only and one cached read-write connection, and runs queries and
 * statements on them. When replicating, a write that needs key retrieval is parsed and each change
 * is first written as a row of master_replica_queue, then executed. An UPDATE or DELETE is split
 * into one queued copy per affected row. If the queue table has a SESSIONID column, the queue rows
 * of one write share a session id, which is cleared to NULL when the write succeeds or deleted
 * when it fails. Per-thread fields keep the statement and the last insert's table, id and affected
 * count, which RetrieveNumericKey and LastAffectedRecords read back on the same thread.
 */
package xone.runtime.core;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.debug.ReplicaDebug;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.sqlparser.SqlType;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Connection data reported under the "sqlite" dbms tag; setNodeData fills the connection string
 * that GetLocalConnection opens.
 */
@ScriptAllowed
public class XoneDbConnectionData extends XoneConnectionData {

	/**
	 * Optional dbms description; while null, EscapeString returns its input unchanged,
	 * HasEscapeChars reports false and ReplaceCustomOper finds no filter definitions.
	 */
	protected XoneDbmsHolder  m_dbms;
	
	/**
	 * Row cap that the two-argument CreateRecordset passes on; defaults to 50.
	 */
	protected int m_nMaxRows = 50;	

	/**
	 * Last id handed out by GenerateRowId, so the same id is never returned twice in a row; the
	 * public GenerateRowId also locks on it.
	 */
	protected String          m_strLastRowId       = "";
	protected String          m_strUserName        = "PBPUBLIC";
	protected String          m_strPassword        = "PBPUBLIC";

	/**
	 * Set by the probe in setNodeData when master_replica_queue accepts a SESSIONID query; every
	 * session-id method is a no-op while it is false.
	 */
	protected boolean 		  m_bHasSessionId;	
	protected boolean 		  m_bSessionIdChecked;
    /**
     * Source of session ids, reset to 0 by each setNodeData so the first id handed out afterwards
     * is 1.
     */
    protected AtomicLong  	  m_nSessionIdCounter;

	/**
	 * Per-thread results of the last ExecuteParsedSql; -1 and "" mean no result, and
	 * RetrieveNumericKey resets them after each read.
	 */
	protected ThreadLocal<Long>      m_nLastInsertedId;
	protected ThreadLocal<Long>      m_nLastRecordsAffected;
	protected ThreadLocal<String>    m_strLastInsertedTable;
	/**
	 * Statement shared by the steps of one call on the current thread; every path that finishes
	 * with it closes it and sets it back to null.
	 */
	protected ThreadLocal<Statement> m_stmt;

    private Context _context;

	/**
	 * Both connections are opened lazily from the same connection string and closed by Terminate.
	 */
	protected SqliteConnection m_localConnRo;
	protected SqliteConnection m_localConnRw;
	
	public XoneDbConnectionData(Context context, String strConnectionName, IXoneApp owner) {
		super(strConnectionName, owner);

        _context = context;

		m_nSessionIdCounter     = new AtomicLong(0);
		m_nLastInsertedId       = new ThreadLocal<Long>();
		m_nLastRecordsAffected  = new ThreadLocal<Long>();
		m_strLastInsertedTable  = new ThreadLocal<String>();
		m_stmt                  = new ThreadLocal<Statement>();
	}

	@Override
	public String getDbmsTag() {
		return "sqlite";
	}

	@ScriptAllowed
	public int getMaxRows(){
		return m_nMaxRows;
	}
	
	public void setMaxRows(int nMaxRows){
		m_nMaxRows = nMaxRows;
	}

	@Override
	public IXmlNode getNodeData() {
		return m_xmlNodeData;
	}

	@Override
	public void setNodeData(IXmlNode pNodeData) {
		
		m_xmlNodeData = pNodeData;
		
		// A null node keeps the current settings, but the session-id reset and rollback below
		// still run.
		if (m_xmlNodeData != null) {

			m_strConnString = XmlUtils.GetNodeAttr(
								m_xmlNodeData, "connstring");

			// A relative path is resolved against the application path and prefixed only if the
			// file exists, e.g. "data/app.db" becomes "sqlite:" plus the absolute path of that
			// file; a missing file leaves the string as given.
			if (!TextUtils.isEmpty(m_strConnString) && !m_strConnString.toLowerCase().startsWith("sqlite:")) {
				File fConn = new File(
						Utils.fixPath(m_owner.getAppPath(), false),
					m_strConnString);

				if (fConn.exists()) {
					m_strConnString = "sqlite:" + fConn.getAbsolutePath();
				}
			}

			// Prefix falls back to "gen" when the node has no prefix attribute.
			m_strPrefix     = XmlUtils.GetNodeAttr(
						m_xmlNodeData, "prefix", "gen");

			ReadNodeParams(m_xmlNodeData);
		}

		//Connect and check whether the replica queue supports session ids
        m_nSessionIdCounter.set(0);
        // Support is reset on every call, but the probe below runs only on the first one, so a
        // later setNodeData leaves session ids off.
        m_bHasSessionId = false;
        if (!m_bSessionIdChecked) {
            try {
                //Check for optimistic replication capabilities
                ResultSet rs = CreateRecordset("SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL");
                // Preparing the query is enough to prove the column exists; a missing column or
                // table raises an exception, which leaves session ids off.
                if (rs != null) {
                    rs.close();
                    m_bHasSessionId = true;
                }
            } catch (Exception ex) {
                // Failing to open the database is rethrown rather than read as missing session
                // support; on Jelly Bean and later the message is wrapped in an SQLiteException
                // that names this connection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        ex instanceof SQLiteCantOpenDatabaseException) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        String strMessage = ex.getMessage();
                        StringBuilder sbExMsg = new StringBuilder();
                        sbExMsg.append("Cannot open connection ").append(getName()).append(": ");
                        if (!TextUtils.isEmpty(strMessage))
                            sbExMsg.append(strMessage);
                        else {
                            sbExMsg.append(Utils.getThrowableMessage(ex));
                        }
                        throw new SQLiteException(sbExMsg.toString(), ex);
                    } else {
                        throw (SQLiteCantOpenDatabaseException) ex;
                    }
                }
                m_bHasSessionId = false;
            }
            m_bSessionIdChecked = true;
        }
        // Removes queue rows that still hold a positive session id, i.e. operations whose session
        // was never committed.
        RollbackSessionIds();
    }

	/**
	 * Only the datemask attribute is read; an empty or absent value keeps the current mask.
	 */
	private void ReadNodeParams( IXmlNode pNode ) {
		
		String strDatemask = XmlUtils.GetNodeAttr(
								pNode, "datemask");
		
		if (!TextUtils.isEmpty(strDatemask)) {
			setDatemask(strDatemask);
		}		
	}
	
	public ResultSet CreateRecordset(Connection conn, String pstrSqlCmd)
			throws Exception {
		return CreateRecordset(conn, pstrSqlCmd, m_nMaxRows);
	}

	/**
	 * A null conn means the cached read-only connection; when profiling is on, the query plan is
	 * logged on the same connection before the query runs.
	 */
	public ResultSet CreateRecordset(Connection conn, String pstrSqlCmd, int nMaxRows) throws Exception {

		ResultSet rs = null;
		Connection connection;
		
		if (conn == null) {
			connection = GetLocalConnection(true);
		} else {
			connection = conn;
		}

		if (connection == null){
			throw SQLException.createException("Cannot obtain connection while executing SQL sentence "+pstrSqlCmd);
		}
		
		if (isProfilerEnabled()){
			runSqlProfiler (connection, pstrSqlCmd);
		}

		rs = connection.executeQuery(pstrSqlCmd);

		return rs;
	}
	
	/**
	 * Opens on first use and caches the result per mode; if DriverManager returns null nothing is
	 * cached and the next call tries again.
	 */
	private Connection GetLocalConnection(boolean bReadOnly){
		
		if(bReadOnly){
			if(m_localConnRo != null) return m_localConnRo;

			m_localConnRo = DriverManager.getConnection(m_strConnString);
			return m_localConnRo;
		}
		else{
			if(m_localConnRw != null) return m_localConnRw;
			
			m_localConnRw = DriverManager.getConnection(m_strConnString);
			return m_localConnRw;
		}
	}
	
	public String EscapeString(String sql) {
		
		if (m_dbms == null){
			return sql;
		}
		
		return m_dbms.EscapeString(sql);
	}

	/**
	 * A null conn means the cached read-write connection; if that cannot be opened the method
	 * returns false instead of throwing.
	 */
	@Override
	public Object ExecuteSqlString(Connection conn, String pstrSqlCmd,
			boolean bRetrieveKey) throws Exception {

		Connection connection;
		Statement stmt;
		
		if (conn == null) {
			connection = GetLocalConnection(false);
			if (connection == null) {
				return Boolean.valueOf(false);
			}
		} else {
			connection = conn;
		}

		// Reuses a statement this thread already holds, so a replicated write and its queue
		// inserts share one statement.
		stmt = m_stmt.get();
		
		if(stmt == null){
			stmt = connection.createStatement();
			m_stmt.set(stmt);
		}
		
		// Only replicated writes that need a key are parsed and queued; every other sentence is
		// executed directly below.
		if (m_bIsReplicating && bRetrieveKey) { // La réplica debe parsear las sentencias

			SqlParser parser = new SqlParser(m_strRowIdFieldName);

			if (-1 == parser.ParseSqlString(pstrSqlCmd)) {
				// The statement is dropped before throwing so the thread's next call creates a
				// fresh one.
				stmt.close();
				m_stmt.set(null);

				StringBuilder builder = new StringBuilder( "Cannot parse SQL sentence." );
				if( !TextUtils.isEmpty( pstrSqlCmd ) )
					builder.append( " SQL: " ).append( pstrSqlCmd );
				else builder.append( " Empty SQL sentence." );

				throw new ReplicationException( ReplicationErrorCodes.RPLR_SYNTAX_ERROR, "SQL syntax error",
						builder.toString() );
			}

			// The caller's conn, possibly null, is passed on; ExecuteParsedSql resolves a null
			// connection again.
			return ExecuteParsedSql(conn, parser, true);
		}

		if (m_owner.isReplicaDebugMode()) {
            ReplicaDebug.LogNonReplicaRecord(_context, m_owner.getApplicationName(), pstrSqlCmd);
        }
		// Direct execution writes nothing to the queue, and the statement is closed and cleared
		// afterwards.
		stmt.execute(pstrSqlCmd);

		stmt.close();
		
		m_stmt.set(null);
		
		return true;
	}
	
	private boolean InsertOperInQueue(SqlParser p,
			String strRowId, long lSessionId) throws Exception {
		
		try {
	
			// The operation id is the row id, a dash and two random ints, e.g. row id "3-7-1-AB12"
			// with 41 and -5 gives "3-7-1-AB12-41-5".
			final Random r = new Random();  
	
			int nRand1 = r.nextInt();
			int nRand2 = r.nextInt();
			
			String rawOperId = strRowId + '-'
					+ StringUtils.SafeToString(Integer.valueOf(nRand1))
					+ StringUtils.SafeToString(Integer.valueOf(nRand2));
			
			
			// Ids longer than m_nOperIdLength are cut to its value minus one characters; shorter
			// ones stay whole.
			String strOperId = rawOperId.length() > m_nOperIdLength ?
						rawOperId.substring(0, this.m_nOperIdLength -1): rawOperId;
	
			strOperId = strOperId.toUpperCase();
					
			String strTimestamp = StringUtils.GetCurrentDateString();
			String strSql = p.RegenerateSql();
			
			// An empty regenerated sentence raises NullPointerException, with the parser's source
			// sentence in the message when there is one.
			if (TextUtils.isEmpty(strSql)) {
				StringBuilder builder = new StringBuilder(
						"Error inserting operation in queue, " +
								"regenerated SQL sentence is empty.");
				String strSource = p.GetSentence();
				
				if (!TextUtils.isEmpty(strSource)) {
					builder.append(" Source raw SQL is: ").append(strSource);
				} else {
					builder.append(" Source raw SQL is empty.");
				}
				throw new NullPointerException(builder.toString());
			}
			
			// The sentence is stored inside a quoted literal, so its quotes are doubled, e.g.
			// WHERE A='x' becomes WHERE A=''x''.
			strSql = strSql.replace("'", "''");
			
			String strOperStatement = "INSERT INTO master_replica_queue "
                    + "(";

            // With a positive session id the row is tagged so CommitSessionId or RollbackSessionId
            // can find it; otherwise the SESSIONID column is left out.
            if (lSessionId > 0) {
                strOperStatement = String.format(
                        strOperStatement + "%s,OPERID,TIMESTAMP,OPER,SESSIONID,MID,%s) "
                                + "VALUES ('%s','%s','%s',%d, %d, 99999,'%s')",
                        m_strRowIdFieldName, m_strSqlFieldName, escapeLiteral(strRowId), escapeLiteral(strOperId),
                        strTimestamp, p.GetSqlType(), lSessionId,
                        strSql);
            } else {
                strOperStatement = String.format(
                        strOperStatement + "%s,OPERID,TIMESTAMP,OPER,MID,%s) "
                                + "VALUES ('%s','%s','%s',%d, 99999,'%s')",
                        m_strRowIdFieldName, m_strSqlFieldName, escapeLiteral(strRowId), escapeLiteral(strOperId),
                        strTimestamp, p.GetSqlType(),
                        strSql);
            }

            // A failure while writing the debug log is only printed, so it cannot stop the
            // operation being queued.
            try {
                if (m_owner.isReplicaDebugMode()) {
                    ReplicaDebug.LogReplicaRecord(_context, m_owner.getApplicationName(), strOperStatement);
                }
            } catch (Exception exLog) {
                exLog.printStackTrace();
            }
            // Uses the thread's statement, so the caller must have set m_stmt first, as
            // ExecuteParsedSql does.
            Object res  = m_stmt.get().executeInsert(strOperStatement);
            // A Long result of zero or less reports failure; any other result counts as success.
            if (res instanceof Long) {
            	return ((Long)res) <= 0 ? false : true;
            }
            return true;
        } catch (Exception ex) {
            // Errors are logged in replica debug mode and rethrown to the caller.
            if(m_owner.isReplicaDebugMode())
                ReplicaDebug.LogError(_context, m_owner.getApplicationName(), ex);
            throw ex;
        }
	}
	
	/**
	 * Builds the id from a header "dbId-mid-1-" plus hex UUID digits, cut to m_nRowIdLength and
	 * uppercased; e.g. ids 3 and 7 with length 20 give "3-7-1-" followed by 14 hex digits.
	 */
	public String GenerateRowId(String pstrTableName) {

		synchronized (m_strLastRowId) {

			String strRowId = "";

			// Draws again while the result equals the previous id.
			do {
				String strHeader = String.format("%d-%d-1-",
						Integer.valueOf(m_nDbId), Integer.valueOf(m_nMid));

				UUID newKey = UUID.randomUUID();
				StringBuilder keyBuilder = new StringBuilder(newKey.toString()
						.replaceAll("-", ""));

				// More UUIDs are appended until the key alone reaches m_nRowIdLength, so the cut
				// below always has enough characters.
				while (keyBuilder.length() < m_nRowIdLength) {
					keyBuilder
							.append(UUID.randomUUID().toString().replace("-", ""));
				}
				strRowId = strHeader + keyBuilder.toString();
				strRowId = strRowId.substring(0, m_nRowIdLength).toUpperCase();
			} while (strRowId.equals(m_strLastRowId));

			m_strLastRowId = strRowId;
			return m_strLastRowId;
		}
	}
	
	/**
	 * Stores the generated id as a quoted SQL literal in the parser's row-id field.
	 */
	private void GenerateRowId(SqlParser pSqlParser) {

		String strHeader = GenerateRowId(pSqlParser.GetTableName());
		strHeader = String.format("'%s'", strHeader);
		pSqlParser.SetFieldValue(m_strRowIdFieldName, strHeader);
	}
		
	/**
	 * Returns the cached connection for the mode, opening it only on the first call.
	 */
	public Connection GetNewConnection(boolean bReadOnly) throws Exception {
		return GetLocalConnection(bReadOnly);
	}
	
	public boolean HasEscapeChars() {
		
		if(m_dbms == null){
			return false;
		}
		
		return m_dbms.getHasEscapeChars();
	}

	/**
	 * The sentence comes back unchanged, and LimitAllowed and TopAllowed both report false.
	 */
	@Override
	public String InsertTop(String pstrSqlCmd, int nMaxRows) {
		return pstrSqlCmd;
	}
	
	@Override
	public boolean LimitAllowed() {
		return false;
	}
		
	/**
	 * Sentences holding custom operators are returned as the base class prepared them;
	 * ReplaceCustomOper expands them.
	 */
	public String PrepareSqlString(String strSqlCmd, boolean bFreeFormatAllowed,
			boolean bMasterDb) throws Exception {
		
		String strSql = super.PrepareSqlString(strSqlCmd, bFreeFormatAllowed, bMasterDb);
		
		if(strSql.contains("##")){
			//Custom operators are not replaced here.
		}
		
		return strSql;
	}


	/**
	 * Wraps the name in whichever quote strings are set, e.g. "[" and "]" give "[NAME]"; empty
	 * quotes leave the name bare.
	 */
	public String QuoteFieldName(String strFieldName) {
		
		String strQuotedField = "";
		
		if(!StringUtils.IsEmptyString(m_strFieldQuoteOpen)){
			strQuotedField +=  m_strFieldQuoteOpen;
		}
		
		strQuotedField += strFieldName;
		
		if(!StringUtils.IsEmptyString(m_strFieldQuoteClose)){
			strQuotedField +=  m_strFieldQuoteClose;
		}
		
		return strQuotedField;	
	}
	
	/**
	 * Expands each ##BIT##(field, value) occurrence into a bit test; any other operator name is
	 * returned unchanged after the first match is looked at.
	 */
	@Override
	public String ReplaceCustomOper(IFieldProperties pFp, String pstrSql,
			String pstrOperName) throws Exception {
		
		//Veo si hay alguna instrucción.
		if( !pstrSql.contains(pstrOperName)){
			return pstrSql;
		}
		
		String strExpr = null;
		String strValue = null;
		IXmlNode pNodeFilters = null;
		IXmlNode pNodeOper = null;
		
		// Among the oper nodes named after the operator, a node of type "N" is preferred as the
		// native expression; failing that, the first node without a type attribute serves as the
		// default.
		if (m_dbms !=null){
			//Vemos si tengo valores definidos.
			pNodeFilters = m_dbms.getData().SelectSingleNode("filter");
			
			if (pNodeFilters != null){
				//Busco todos los oper para la expresión
				IXmlNodeList listOper = pNodeFilters.SelectNodes("oper", "name", pstrOperName);
				
				//Buscamos si hay Nativo
				for(int nNodeCount = 0; nNodeCount < listOper.count(); nNodeCount++){
					pNodeOper   = listOper.get(nNodeCount);
					String strType = XmlUtils.GetNodeAttr(pNodeOper, "type");
					
					if (strType.equals("N")){
						break;
					}
					pNodeOper = null;
				}
				
				//Leemos el valor que corresponde
				if (pNodeOper != null){
					strExpr = XmlUtils.GetNodeAttr(pNodeOper, "value");
				}else{
					//No encontramos la Native, así que usamos la default
					for(int nNodeCount = 0; nNodeCount < listOper.count(); nNodeCount++){
						pNodeOper   = listOper.get(nNodeCount);
						if (!pNodeOper.attrExists("type")){
							break;
						}
						pNodeOper = null;
					}
					
					if (pNodeOper != null){
						strExpr = XmlUtils.GetNodeAttr(pNodeOper, "value");
					}
				}				
			}
		}
		
		//Si encontramos el QT, pues nos quedamos con el propio de la base de datos.
		//Si no, dejamos el global
		if (pNodeFilters != null){
			// A node of type "T" supplies the expression used for fields whose type starts with T.
			IXmlNodeList listOper = pNodeFilters.SelectNodes("oper", "name", pstrOperName);
		
			//Buscamos si hay QT
			for(int nNodeCount = 0; nNodeCount < listOper.count(); nNodeCount++){
				pNodeOper   = listOper.get(nNodeCount);
				String strType = XmlUtils.GetNodeAttr(pNodeOper, "type");
				
				if (strType.equals("T")){
					break;
				}
				pNodeOper = null;
			}
				
			if (pNodeOper != null){
				strValue = XmlUtils.GetNodeAttr(pNodeOper, "value");
			}
		}
		
		// Without a configured expression, ##BIT## falls back to shifting the field right by the
		// bit index and masking with 1.
		if (StringUtils.IsEmptyString(strExpr) && pstrOperName.equals("##BIT##")){
			//En caso de BIT, le pongo un valor por defecto
            strExpr = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";
        }
		
		String strSql = pstrSql;
		
		while (strSql.contains(pstrOperName)){
						
			int xOperPos = strSql.indexOf(pstrOperName);			
			// The operator runs to the first ")" after it, e.g. "##BIT##(F,1) AND X" gives
			// "##BIT##(F,1)".
			int xOperEnd = strSql.indexOf(")", xOperPos + 1) + 1;

			String strFullOper = strSql.substring(xOperPos, xOperEnd);			
			
			if (strFullOper.startsWith("##BIT##")){
			
				String strOper = strFullOper.substring(0, pstrOperName.length());
				
	            //Once identified the operator, we will unescape it
	            if (strOper.equals(pstrOperName)) {
	            	String strParams = strFullOper.substring(pstrOperName.length(), strFullOper.length()).trim();
	                
            		// Any malformed occurrence stops the loop, leaving it and every later
            		// occurrence unexpanded.
            		if ((strParams.charAt(0) != '(') || 
                			(strParams.charAt(strParams.length() - 1) != ')')){
                		break;
            		}
                
                    //Which params does it have
                    String strFieldAndIndex = strParams.substring(1, strParams.length() - 1);  //Removing top braces
                    // The text before the comma is a logical field name, and the text after it is
                    // the value the bit is compared with.
                    int xFieldComma = strFieldAndIndex.indexOf(",");
                    
                    if (-1 == xFieldComma){
                    	break;
                    }
                    
                    String strFieldName = strFieldAndIndex.substring(0, xFieldComma).trim();
                    String strBitIndex = strFieldAndIndex.substring(xFieldComma + 1, strFieldAndIndex.length()).trim();
                    
                    if (StringUtils.IsEmptyString(strFieldName)||
                    		StringUtils.IsEmptyString(strBitIndex)){
                    	break;
                    }
                    
                    //Ahora buscamos a qué campo real está asociado.
                    String strRealFieldName = pFp.FieldPropertyValue(strFieldName, "linkedto");
                    // The logical field must link to a real field, which the expression tests.
                    if(StringUtils.IsEmptyString(strRealFieldName)){
                    	break;
                    }
                    
                    //Obtengo el tipo del campo.
                   	String strRealFieldType = pFp.FieldPropertyValue(strRealFieldName, "type");
                   	String strExpr1 = strExpr;
                   	
                   	//Si es nativo uso el lenguaje nativo, si no, uso el de la qt
                   	if (strRealFieldType.charAt(0)=='T'){
                   		// For a field whose type starts with T, the "T" expression replaces the
                   		// native one.
                   		strExpr1 = strValue;                   		
                   	}
                   	
                   	//Cambio el nombre del campo.
                   	strExpr1 = StringUtils.Replace(strExpr1, "##BIT_FIELD##", pFp.QualifyField(strRealFieldName));
                   	
                   	//Le damos el valor del bit
                   	String strBitIndex1 = pFp.FieldPropertyValue(strFieldName, "bit");
                    if( StringUtils.IsEmptyString( strBitIndex1 ))
                        break;
                   	// The bit position comes from the field's "bit" property, not from the
                   	// operator's second parameter.
                   	int nBit = NumberUtils.SafeToInt(strBitIndex1);
                   	
                   	strExpr1 = StringUtils.Replace(strExpr1, "##BIT_INDEX##", strBitIndex1);

                    if (strExpr1.contains("##FILLER##")){
                    	String strFiller = "";
                    	// The filler is one space more than the bit number, e.g. bit 3 gives 4
                    	// spaces.
                    	for(int nFiller= 0; nFiller < nBit + 1; nFiller++){
                    		strFiller += " ";
                    	}
                    	
                    	strExpr1 = StringUtils.Replace(strExpr1, "##FILLER##", strFiller);
                    }
                    
                    // With the default expression, field FLAG linked to BITS with bit 3 and
                    // ##BIT##(FLAG, 1) becomes "((BITS >>3) & 1) = 1", with BITS qualified by pFp.
                    String strExpr2 = strExpr1 +  " = " + strBitIndex;
                    String strTemp = "";
                    if (xOperPos > 0) {
                    	strTemp = strSql.substring(0, xOperPos); 
                    }
                    strTemp += strExpr2;
                    strTemp += strSql.substring(xOperEnd, strSql.length());
                    strSql = strTemp;
                    // The search restarts on the rewritten sentence, so every well-formed
                    // occurrence is expanded in turn.
                    continue;
	            } 
			}
			break;
		}	
		return strSql;
	}
	
	/**
	 * Close errors are ignored and both fields are nulled, so the next GetLocalConnection opens
	 * new connections.
	 */
	public void Terminate() {
		//Intentamos cerrar el db.
		if (m_localConnRo != null){
			try{
				m_localConnRo.close();
			}catch(Exception ex){				
			}
			m_localConnRo = null;
		}
		if (m_localConnRw != null){
			try{
				m_localConnRw.close();
			}catch(Exception ex){				
			}
			m_localConnRw = null;
		}
	}


	/**
	 * Asks only the read-only connection, and reports false until it has been opened.
	 */
	@Override
	public boolean IsOuterJoinSupported() {
		if(m_localConnRo != null){
			return m_localConnRo.outerJoinsSupported();
		}
		else return false;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}	
	
	@Override
	public boolean retrievesAutonumericKeys() {
		return true;
	}
	
	@Override
	public boolean TopAllowed() {
		return false;
	}
	
	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser pSqlParser,
			int nMaxRows) throws Exception {

		return CreateRecordset(conn, pSqlParser.RegenerateSql(), nMaxRows);
	}	
	
	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser pSqlParser)
			throws Exception {

		return CreateRecordset(conn, pSqlParser.RegenerateSql());
	}

	/**
	 * Stored-procedure calls are not run on this connection; the result is always null.
	 */
	@Override
	public ResultSet CreateRecordset(Connection conn,
			CallParameter pCallParameter, int nMaxrows) {
		return null;
	}
	
	@Override
	public Object ExecuteParsedSql(Connection conn, SqlParser pSqlParser,	boolean bRetrieveKey) throws Exception {
		
		Connection connection = conn;
		Statement stmt;
		ResultSet rs1;
		
		//当前线程内的会话控制
		long lSessionId = 0;;
		
		// Resetting the per-thread results first means a failing call cannot leave an earlier
		// call's values for RetrieveNumericKey to read.
		m_strLastInsertedTable.set("");
		m_nLastInsertedId.set(Long.valueOf(-1));
		m_nLastRecordsAffected.set(Long.valueOf(-1));
			
		if (conn == null) {
			connection = GetNewConnection(false);
			if (connection == null) {
				return Boolean.valueOf(false);
			}
		}
		
		// Without key retrieval the sentence runs directly and nothing is queued.
		if (!bRetrieveKey)  {
			return ExecuteSqlString(conn, pSqlParser.RegenerateSql(), false);
		}
		
		// An INSERT without a row id gets one now, so the queued sentence and the executed one
		// carry the same id.
		if (pSqlParser.GetSqlType() == SqlType.SQLTYPE_INSERT
				&& StringUtils.IsEmptyString(pSqlParser
						.GetFieldValue(m_strRowIdFieldName))) { // Obtiene ROWID
			GenerateRowId(pSqlParser);
		}		
		
		stmt = m_stmt.get();
		
		if (stmt == null){
			stmt = connection.createStatement();
			m_stmt.set(stmt);
		}

        // Without session support lSessionId stays 0 and queue rows are written without SESSIONID.
        if (m_bHasSessionId)
		    lSessionId = GenerateSessionId();

		// An UPDATE or DELETE is queued once per affected row, e.g. UPDATE T SET A=1 WHERE B=2
		// matching rows R1 and R2 queues the UPDATE twice, with WHERE set to R1's and then R2's
		// row id.
		if (pSqlParser.GetSqlType() == SqlType.SQLTYPE_UPDATE || pSqlParser.GetSqlType() == SqlType.SQLTYPE_DELETE){

			// The copy carries the per-row WHERE clauses, so the sentence executed below keeps its
			// original WHERE.
			SqlParser p1 = new SqlParser(pSqlParser);
			
			//Obtengo la lista de registros afectados.
			rs1 = connection.executeQuery(String.format("SELECT %s FROM %s %s",
					m_strRowIdFieldName, pSqlParser.GetTableName(),
					pSqlParser.GetWhereSentence()));
			
			List<String> list = new ArrayList<String>();
			
			while(rs1.next()){
				list.add(DataUtils.RsReadString(rs1, m_strRowIdFieldName));
			}
			
			rs1.close();
			
			if(list.size() > 0){
				for(int nRow = 0; nRow < list.size(); nRow++){
					String strRowId = list.get(nRow);
					
					p1.SetWhereSentence(String.format(" WHERE %s='%s'",
							m_strRowIdFieldName, escapeLiteral(strRowId)));
	
					// A failed queue insert deletes this session's queued rows, drops the
					// statement and throws before the sentence runs.
					if (!InsertOperInQueue(p1, strRowId, lSessionId)) {
						RollbackSessionId(lSessionId);
						stmt.close();
						
						m_stmt.set(null);
						
                        throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, "Error insertando la operaci\u00ef\u00bf\u00bdn en la cola.",
                                "No se ha podido insertar la operaci\u00ef\u00bf\u00bdn en la cola.");
					}
				}
			}else if (m_owner.isReplicaDebugMode()) {
                // With no matching rows nothing is queued; the sentence still executes below.
                ReplicaDebug.LogError(_context, m_owner.getApplicationName(), "-1011", "Not record found for resolve ROWID.");
            }
		}else if (!InsertOperInQueue(pSqlParser, pSqlParser.GetRowId(), lSessionId)) {
			stmt.close();
			
			m_stmt.set(null);
			
            throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR, "Error insertando la operaci\u00ef\u00bf\u00bdn en la cola.",
                    "No se ha podido insertar la operaci\u00ef\u00bf\u00bdn en la cola.");
		}
		
		// The sentence is regenerated once more so a generated row id is part of the executed
		// text.
		pSqlParser.RegenerateSql();

		try {
			stmt.execute(pSqlParser);
			
			m_strLastInsertedTable.set(pSqlParser.GetTableName());
			
			// Type 1 stores the new row id and the affected count; types 2 and 3 store only the
			// affected count.
			switch (pSqlParser.GetSqlType()) {

			case 1:
				m_nLastInsertedId.set(Long.valueOf(connection.LastInsertedRowId()));
				m_nLastRecordsAffected.set(connection.LastRowsAffected());
				break;
			case 2:
			case 3:
				m_nLastRecordsAffected.set(connection.LastRowsAffected());
			}
			
			// Only a successful execution commits the session's queue rows.
			CommitSessionId(lSessionId);

		} catch (Exception ex) {
			// On failure the session's queued rows are deleted before the exception is rethrown.
			RollbackSessionId(lSessionId);
			throw ex;
		}
		finally{
			// Runs on both paths, so a thread never keeps a statement after this method.
			stmt.close();
			m_stmt.set(null);
		}
		
		
		return true;
	}


	/**
	 * Returns the thread's last inserted id when that insert targeted the same table, compared
	 * without case, and gave an id above 0; otherwise reads the field back through the filter,
	 * which is inserted as given, so text values must arrive already quoted.
	 */
	@Override
	public long RetrieveNumericKey(String pstrTableName,
			String pstrOutputFieldName, String pstrFilterField,
			String pstrFilterValue) throws Exception {
		
		long nIdentity = -1;
		ResultSet rs;		
		
		try{

			//Vemos si la última operación fue sobre la tabla y falta el autonumérico
			if ((pstrTableName.equalsIgnoreCase(m_strLastInsertedTable.get())) &&
					(m_nLastInsertedId.get().longValue() > 0))
			{
				return m_nLastInsertedId.get().longValue();
			}
			
			//Trying to obtain by original method.
			rs = CreateRecordset("SELECT " + pstrOutputFieldName +
					" FROM " + pstrTableName + " WHERE " + pstrFilterField +
					"=" + pstrFilterValue);
			
			// A failed read deletes the filtered row and throws error -1999.
			if (rs == null) {				
				ExecuteSqlString( "DELETE FROM " + 
						pstrTableName + " WHERE " + pstrFilterField + "=" +
						pstrFilterValue ); // Por si la hubiera insertado
				
				String strMessage = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL",
						"{0} failed. Cannot get Object ID.");
				strMessage = strMessage.replace("{0}",  "RetrieveNumericKey");
				throw new XoneGenericException(-1999, strMessage);
			}

			if(rs.next()){
				
				nIdentity = NumberUtils.SafeToLong(rs.getValue(pstrOutputFieldName, 0));			
				
				// A value of 0 means the field was not filled; the row is deleted and error -19899
				// is thrown.
				if(nIdentity == 0){
					
					String strDelete = "DELETE FROM " + 
							pstrTableName + " WHERE " + pstrFilterField + "=" +
							pstrFilterValue;
					
					// Por si la hubiera insertado
					if (ExecuteSqlString(strDelete) == null){
						throw new XoneGenericException(-19887,"Error getting autonumeric ID.");
					}
					
					// El movimiento pudo haber sido insertado pero no todos los datos
					String strMessage = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02",
							"{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
					strMessage = strMessage.replace("{0}",  "RetrieveNumericKey");
					strMessage = strMessage.replace("{1}", pstrOutputFieldName);
					throw new XoneGenericException(-19899, strMessage);
				}
			}else{
				// No matching row yields -1 without an error.
				nIdentity = -1;
			}
			
			rs.close();

			return nIdentity;
		}
		finally{
			// Runs on every path, so the stored id is returned at most once after each insert.
			m_nLastInsertedId.set(Long.valueOf(-1));
			m_nLastRecordsAffected.set(Long.valueOf(-1));
			
			m_strLastInsertedTable.set("");
		}		
	}
	
	/**
	 * Uses the thread's count when the table, compared without case, was the target of the last
	 * parsed write; otherwise defers to the base class.
	 */
	@Override
	public long LastAffectedRecords(String strTableName) {
		
		if (strTableName.equalsIgnoreCase(m_strLastInsertedTable.get())) {
			return m_nLastRecordsAffected.get().longValue();
		}

		return super.LastAffectedRecords(strTableName);
	}	
	

	
	
	/**
	 * Reports true when no row of the table holds the id; on an error the result set is closed,
	 * ignoring close errors, and the exception is rethrown.
	 */
	@Override
	public boolean isUniqueRowID(String pstrTableName, String pstrRowId)
			throws Exception {

		ResultSet rs = null;
		
		try {
			rs = CreateRecordset("SELECT " + getRowIdFieldName() + " FROM "
					+ pstrTableName + " WHERE " + getRowIdFieldName() + "='"
					+ escapeLiteral(pstrRowId) + "'");

			if (rs == null) {
				String strMessage = m_messages.GetMessage("SYS_MSG_DATASRCFAIL",
						"{0} failed. Cannot open data source.");
				strMessage = strMessage.replace("{0}",  "CXoneDataCollection::IsUniqueRowId");
				throw new XoneGenericException(-1999, strMessage);
			}

			boolean bOk = rs.next();
			rs.close();

			return !bOk;

		} catch (Exception ex) {
			
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) { 
				}
				
			throw ex;
		}
	}
	
	/**
	 * Id 0 makes RollbackSessionId delete every queue row with a positive session id.
	 */
	public void RollbackSessionIds() {
    	RollbackSessionId(0);
    }
    
    /*
	 * 排队用SessionId
	 * */

    protected long GenerateSessionId() {

        if (!m_bHasSessionId)
            return 0;

        return m_nSessionIdCounter.incrementAndGet();
    }

    protected void RollbackSessionId(long lSessionId) {

        if (!m_bHasSessionId)
            return;

        String strDeleteSql;

        // A positive id deletes only that session's rows; 0 or a negative id deletes every row
        // with a positive session id. Errors are ignored.
        if (lSessionId > 0) {
            strDeleteSql =
                    String.format("DELETE FROM master_replica_queue WHERE SESSIONID=%d", lSessionId);
        } else {
            strDeleteSql = "DELETE FROM master_replica_queue WHERE (SESSIONID IS NOT NULL) AND (SESSIONID>0)";
        }

        try {
            ExecuteLocalSqlString(strDeleteSql);
        } catch (Exception ex) {
            //Nada
        }
    }

    protected void CommitSessionId(long lSessionId) {

        if (!m_bHasSessionId)
            return;

        // Setting SESSIONID to NULL marks the rows as committed, so the startup rollback keeps
        // them. Errors are ignored.
        String strCommitSql = String.format("UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=%d", lSessionId);

        try {
            ExecuteLocalSqlString(strCommitSql);
        } catch (Exception ex) {
            //Nada
        }
    }
    
    private boolean isProfilerEnabled() {
    	return m_owner != null && m_owner.isSqlProfilerMode();
    }

    /**
     * Doubles single quotes for use inside a SQL literal, e.g. O'Brien becomes O''Brien; null
     * stays null.
     */
    private static String escapeLiteral(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    
	/**
	 * Logs SQLite's query plan for the sentence, one "detail" line per row; empty sentences are
	 * skipped, and errors are only logged so the query still runs.
	 */
	private void runSqlProfiler(Connection connection, String sql) {
		
		if (TextUtils.isEmpty(sql)) {
			return;
		}
		
		try {
						
			CustomLog.v("PerformanceTests", "Profiling SQL sentence " + sql);
			
			final String PREFIX = "EXPLAIN QUERY PLAN ";
			
			ResultSet rs = connection.executeQuery(PREFIX + sql);
			
			try {
				// The first row is read before rs.next() is called, which is why a do-while is
				// used.
				rs.moveTo(0);
				
				do {
					String line = rs.getString("detail");
					
					if (TextUtils.isEmpty(line)) {
						line = "SQL profiler returned no results";
					}
					
					CustomLog.v("PerformanceTests", line);
				} while (rs.next());
				
				CustomLog.v("PerformanceTests", "Profiling SQL sentence finished OK.");
				
			} finally {	
				if (rs != null) {
					rs.close();
				}				
			}
		} catch (Exception ex) {
			CustomLog.v("PerformanceTests", "Profiling SQL sentence finished with an exception.");
			ex.printStackTrace();
		}
    }
}
