/*
 * Holds the settings read from a connection string (target URL, timeout, HTTP method, cache flags,
 * SQL-query flag and certificate options) and exposes them through getters. Queries run through a
 * new CGSProxyStatement bound to this connection. downloadData starts a CGSProxyDownloadThread
 * with the stored method and certificate settings, then waits for it by polling once a second.
 * Transactions, updates, crypto and the SqlParser overloads are not carried out here: they return
 * fixed values, do nothing or throw.
 */
package com.jaltemex.db.impl.http;

import android.content.ContentValues;
import android.database.SQLException;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyConnection implements com.pelvera.db.commons.Connection
{
	private HashMap<String, String> mKeyValuePair;
	private String sUnparsedConnectionString;

	public String getUnparsedConnectionString()
	{
		return sUnparsedConnectionString;
	}

	public HashMap<String, String> getParsedConnectionString()
	{
		return mKeyValuePair;
	}

	private boolean bOfflineCache;
	public boolean isOfflineCacheEnabled()
	{
		return bOfflineCache;
	}

	private boolean bAlwaysUseOfflineCache;
	public boolean isAlwaysUseOfflineCache()
	{
		return bAlwaysUseOfflineCache;
	}

	private int _timeout;
	private String _method;
	private String _urlAddress;

	/**
	 * Reads every setting once here, and the getters later return these stored values. "data
	 * source" must be present, since trim() on a missing value throws NullPointerException.
	 * Boolean.parseBoolean yields true only for the text "true" in any letter case, so a missing
	 * cache or certificate key means false.
	 */
	public CGSProxyConnection(String connectionString)
	{
		sUnparsedConnectionString = connectionString;
		mKeyValuePair = ConnectionStringUtils.parseConnectionString(sUnparsedConnectionString);

		_urlAddress = mKeyValuePair.get("data source");
		_urlAddress = _urlAddress.trim();

		// 30 and "GET" are passed to the helpers as fallbacks. The timeout is counted in seconds
		// by the one-second polling in downloadData.
		_timeout = NumberUtils.SafeToInt(mKeyValuePair.get("timeout"), 30);
		_method = StringUtils.SafeToString(mKeyValuePair.get("method"), "GET");
		bOfflineCache = Boolean.parseBoolean(mKeyValuePair.get("cache"));
		bAlwaysUseOfflineCache = Boolean.parseBoolean(mKeyValuePair.get("alwaysusecache"));
		_SQLQuery = StringUtils.ParseBoolValue(mKeyValuePair.get("sqlquery"), true);

		bIsCertificatePinningEnabled = Boolean.parseBoolean(mKeyValuePair.get("enablecertificatepinning"));
		bIsUseLocalCertificate = Boolean.parseBoolean(mKeyValuePair.get("uselocalcertificate"));
		sLocalCertPath = StringUtils.SafeToString(mKeyValuePair.get("localcertificatepath"));
	}

	@Override
	public Statement createStatement()
	{
		return new CGSProxyStatement(this);
	}

	@Override
	public Object execute(String sql) throws Exception
	{
		return true;
	}

	@Override
	public void close()
	{
		cancelProcesses(0);
	}

	@Override
	public int cancelProcesses(int i)
	{
		return 0;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception
	{
		// Each call builds a fresh statement tied to this connection, and the 1000 is passed to it
		// unchanged.
		CGSProxyStatement stmt = new CGSProxyStatement(this);
		return stmt.executeQuery(sql, 1000);
	}

	@Override
	public boolean isClosed()
	{
		return true;
	}

	@Override
	public boolean acceptsParsedSentences()
	{
		return false;
	}

	@Override
	public String getDBMS()
	{
		return "Online";
	}

	@Override
	public int executeUpdate(String sql)
	{
		return 0;
	}

	@Override
	public long LastInsertedRowId()
	{
		return -1;
	}

	@Override
	public long LastRowsAffected()
	{
		return -1;
	}

	@Override
	public boolean acceptsEmptyQueries()
	{
		return true;
	}

	@Override
	public boolean outerJoinsSupported()
	{
		return false;
	}

	private boolean _SQLQuery;

	@Override
	public void beginTrans()
	{
	}

	@Override
	public void rollback()
	{
	}

	@Override
	public Object commit()
	{
		return null;
	}

	public boolean isCertificatePinningEnabled()
	{
		return bIsCertificatePinningEnabled;
	}

	public String getLocalCertPath()
	{
		return sLocalCertPath;
	}

	private boolean bIsCertificatePinningEnabled;
	private boolean bIsUseLocalCertificate;
	private String sLocalCertPath;

	/**
	 * Blocks the caller until the thread sets its finish flag or the timeout passes. count rises
	 * by one per one-second sleep, so with a timeout of 30 the loop breaks once count reaches 31,
	 * after roughly 31 seconds. The result is whatever buffer the thread left, which is null when
	 * the response was not HTTP 200 or the request failed.
	 */
	public ByteArrayBuffer downloadData(String url, String requestBody)
	{
		CGSProxyDownloadThread theThread = new CGSProxyDownloadThread(url, _method, requestBody,
				bIsCertificatePinningEnabled, bIsUseLocalCertificate, sLocalCertPath);
		theThread.start();
		int wait_secs = _timeout;
		int count = 0;
		while (theThread.isFinish() == false)
		{
			count++;
			try
			{
				Thread.sleep(1000);
				Thread.yield();
				if (count > wait_secs)
					break; // Cancelamos el proceso, y lanzaremos el error de
							// timeout.
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Only the break path leaves count above the timeout, so this check tells a timeout apart
		// from a normal finish and turns it into an SQLException.
		if (count > wait_secs)
			throw new SQLException("Connection timeout.");
		return theThread.getBuffer();
	}

	@Override
	public void setCryptoData(HashMap<String, Object> hmCryptoData)
	{
	}

	@Override
	public HashMap<String, Object> getCryptoData()
	{
		return null;
	}

	@Override
	public boolean cryptoSupported()
	{
		return false;
	}

	public boolean isSQLQueryEnabled()
	{
		return _SQLQuery;
	}

	@Override
	public Object execute(SqlParser parser) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}

	@Override
	public ResultSet executeQuery(SqlParser parser) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}

	@Override
	public int executeUpdate(SqlParser parser) throws Exception
	{
		throw new Exception("Unsupported feature.");
	}

	/**
	 * The method is copied into each download thread when the thread is created, so a change
	 * affects only later downloads.
	 */
	public void setMethod(String method)
	{
		_method = method;
	}

	public String getMethod()
	{
		return _method;
	}

	public String getUrlAddress()
	{
		return _urlAddress;
	}

	@Override
	public int executeOperation(int opType, String Table, ContentValues Values, String Filter)
	{
		return 0;
	}

	@Override
	public String getTokenFromAuth(String user, String password)
	{
		return null;
	}

	@Override
	public Object execute(CallParameter callParam, int tries) throws Exception
	{
		return null;
	}
}
