/*
 * Sends queries to a remote XML-RPC service through XMLRPCStatement instead of a local database.
 * The constructor reads a semicolon-separated key=value string into the service address, timeouts,
 * cache settings, data-layout flags and level settings, which the statements read back from this
 * object. Each query or execute call creates its own statement, except while a transaction is
 * open, when execute calls share the one held in _stmTrans. downloadData runs an HTTP POST on a
 * separate thread and waits for it up to the configured timeout.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashMap;
import java.util.Vector;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XMLRPCConnection implements Connection {
	/**
	 * These are bit flags combined into _flags. For example "data arrange=true;data rowarray=true"
	 * gives 1 | 16 = 17.
	 */
	public static int FLAG_DATA_ARRANGE = 1;
	public static int FLAG_DATA_COLUMN = 2;
	public static int FLAG_DATA_ALWAYS_CONTENT = 4;
	public static int FLAG_DATA_ONELEVEL = 8;
	public static int FLAG_DATA_ROWARRAY = 16;
	
	
	String _urlAddress = "";
	/**
	 * In seconds. downloadData waits about this long before giving up.
	 */
	private int _timeout = 60;
	boolean _cache = false;
	int _cache_timeout = 30;
	boolean _loadall = false;
	int _flags = 0;
	private int _transCounter = 0;
	private boolean _startTrans;
	
	private XMLRPCStatement _stmTrans = null;	
	
	public int _data_in_level = 0;
	public int _data_row_in_level = -1;
	public String[] _levelList = null;
	
	private Context _context;
	private String _appName;
	private String _executionPath;
	
	String _methodName;
	
	private boolean bAllowUnsafeCertificates = false;
	
	
	public XMLRPCConnection(String sParamList, Context context, String appName, String executionPath) {
		_context = context;
		_appName = appName;
		_executionPath = executionPath;
		
		// Each segment is split at its first '=', so a value may itself contain '=', and segments
		// without '=' are skipped. Keys are lowercased and trimmed, but values are not trimmed,
		// except the data source.
		String[] sParams = sParamList.split(";");
		   String[] keyvalue = null;
		   _levelList = null;
		   
		   for(String sParam : sParams)
		   {
			   int iPos = sParam.indexOf('=');
			   if(iPos == -1)
				   continue;
			   
			   keyvalue = new String [2];
			   keyvalue[0] = sParam.substring(0,iPos);
			   keyvalue[1] = sParam.substring(iPos + 1, sParam.length());
			   
			   if(keyvalue.length != 2)
				   continue;
			   
			   String prop = keyvalue[0].toLowerCase().trim();
			   String val = keyvalue[1];
	           if (prop.equals("data source")) {
					_urlAddress = val.trim();
					if (_urlAddress.endsWith("?"))
					{
						_urlAddress = _urlAddress.substring(0, _urlAddress.length() - 1);
					}
			   
	           } else if (prop.equals("timeout")) {
	        	   _timeout = NumberUtils.SafeToInt(val, 60);
	           } else if (prop.equals("cache")) {
	           	 	_cache = Boolean.parseBoolean(val);
	           } else if (prop.equals("data arrange")) {
	        	   _flags |= (Boolean.parseBoolean(val)?FLAG_DATA_ARRANGE:0);
	           }  else if (prop.equals("data column")) {
	        	   _flags |= (Boolean.parseBoolean(val)?FLAG_DATA_COLUMN:0);
	           }  else if (prop.equals("data contents")) {
	        	   _flags |= (Boolean.parseBoolean(val)?FLAG_DATA_ALWAYS_CONTENT:0);
	           }  else if (prop.equals("data level")) {
	        	   // Unlike timeout, both level values use Integer.parseInt, so a non-numeric
	        	   // value throws out of the constructor.
	        	   _data_in_level = Integer.parseInt(val);
	           } else if (prop.equals("data rowarray")) {
	        	   _flags |= (Boolean.parseBoolean(val)?FLAG_DATA_ROWARRAY:0);
	           }  else if (prop.equals("data rowlevel")) {
	        	   _data_row_in_level = Integer.parseInt(val);
	           } else if (prop.equals("data onelevel")) {
	        	   _flags |= (Boolean.parseBoolean(val)?FLAG_DATA_ONELEVEL:0);
	           } else if (prop.equals("data level list")) {
	        	   // Takes a comma-separated list; for example "a,b,c" gives three entries. An
	        	   // empty value leaves the list null.
	        	   if(!TextUtils.isEmpty(val))
	        		   _levelList = val.split(",");
	           } else if (prop.equals("cache-timeout")) {
	        	   _cache_timeout = NumberUtils.SafeToInt(val, 60);
	           }
	           else if (prop.equals("loadall")) {
	        	   _loadall = StringUtils.ParseBoolValue(val, false);
	           } else if (prop.equals("methodname")) {
	        	   _methodName = val;
	           }
	           else if (prop.equals("allowunsafecertificates")) {
	        	   bAllowUnsafeCertificates = Boolean.parseBoolean(val);
	           } 
		   }
	}
	
	@Override
	public Statement createStatement() throws Exception {
		return new XMLRPCStatement(this);
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		return new XMLRPCStatement(this).executeQuery(sql, 1000);
	}

	
	
	/**
	 * Polls every half second until the connection timeout (in seconds) has passed, then returns
	 * null while the thread may still be running.
	 */
	public ByteArrayBuffer downloadData(final String sData, final String data_body) throws InterruptedException {
		
		final String _method = "POST";
		
		XMLRPCDownloadThread downloadThread = new XMLRPCDownloadThread(sData, _method, data_body);
		downloadThread.start();

		// Each pass sleeps 500 ms and nTime counts the passes. With the default timeout of 60, the
		// loop returns null on the 121st pass, after about 60.5 seconds.
		int nTime = 0;
		while(!downloadThread.isFinished())
		{
			nTime++;
			Thread.sleep(500);
			Thread.yield();
			if (nTime > _timeout * 2)
			{
				return null;
			}
		}
		
		// The buffer is null if the thread failed or the server did not answer with HTTP 200.
		return downloadThread.getBuffer();
	}	

	@Override
	public int cancelProcesses(int iProcessType) {
		return 0;
		// No hay nada que cancelar
	}

	@Override
	public boolean isClosed() throws Exception {
		return true;
	}

	

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public void setCryptoData(HashMap<String, Object> cryptoData) {
		
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	public void setContext(Context context){
		_context = context;
	}
	
	public Context getContext(){
		return _context;
	}
	
	public void setAppName(String appName)
	{
		_appName = appName;
	}
	
	public String getAppName()
	{
		return _appName;
	}
	
	public void seExecutionPath(String executionPath)
	{
		_executionPath = executionPath;
	}
	
	public String getExecutionPath()
	{
		return _executionPath;
	}
	
	public boolean isAllowingUnsafeCertificates()
	{
		return bAllowUnsafeCertificates;
	}
	
	@Override
	public Object execute(String sql) throws Exception {
		// Parses the SQL text with "ROWID" passed to the parser, then runs it through the parsed
		// overload so an open transaction is honored.
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(sql);
		return execute(parser);
	}

	@Override
	public Object execute(SqlParser parser) throws Exception {
		// Outside a transaction every call gets a new statement. Inside one, all calls go through
		// _stmTrans, the same statement that began the transaction.
		if (!_startTrans)
		return new XMLRPCStatement(this).execute(parser);
		else
		{
			if (_stmTrans == null)
				_stmTrans = new XMLRPCStatement(this);
			
			return _stmTrans.execute(parser);
			
		}
	}

	@Override
	public ResultSet executeQuery(SqlParser parser) throws Exception {
		return new XMLRPCStatement(this).executeQuery(parser);
	}

	@Override
	public void beginTrans() throws Exception {
		_startTrans = true;
		
		if (_stmTrans == null)
			_stmTrans = new XMLRPCStatement(this);
		
		// Transactions nest by counting, and only the outermost beginTrans reaches the statement.
		// For example, begin, begin, commit leaves the counter at 1 and returns null without
		// committing; the next commit brings it to 0 and commits.
		if (_transCounter == 0)
			_stmTrans.beginTrans();
		_transCounter++;
	}

	@Override
	public void rollback() throws Exception {
		// Rollback ends the transaction at any nesting depth and resets the counter to zero.
		if(_stmTrans != null)
			_stmTrans.rollback();
		_transCounter = 0;		
		_startTrans = false;
	}

	@Override
	public Object commit() throws Exception {
		_transCounter--;
		if (_transCounter <=0 && _stmTrans != null)
			return _stmTrans.commit();
		
		return null;
	}

	@Override
	public String getDBMS() {
		
		return "Online";
	}

	@Override
	public void close() {
		
	}

	public void setTimeout(int timeout){
		_timeout = timeout;
	}
	
	public int getTimeout(){
		return _timeout;
	}

	public boolean executeBatchUpdate(Vector<Object> vInsertData)
			throws Exception {
		return false;
	}

	@Override
	public int executeOperation(int iOperation, String sTable,
			ContentValues contentValues, String sWhere) throws Exception {
		return 0;
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	@Override
	public int executeUpdate(SqlParser parser) throws Exception {
		return 0;
	}

	public boolean rowidExist(String tableWhere, String sRowid)
			throws Exception {
		return false;
	}

	@Override
	public boolean cryptoSupported() {
		return false;
	}

	@Override
	public String getTokenFromAuth(String url, String sData) {
		return null;
	}

	@Override
	public Object execute(CallParameter callparameter, int maxRows) throws Exception {
		Object object = callparameter.getParameter();
		// Only an IXoneObject parameter runs a query; any other parameter yields null.
		if(object instanceof IXoneObject)
			return new XMLRPCStatement(this).executeQuery((IXoneObject)object, maxRows);
		
		return null;
	}

	@Override
	public long LastInsertedRowId() {
		return -1;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}	
}
