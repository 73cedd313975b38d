/*
 * A Connection backed by the device's GPS position rather than a database. The constructor reads
 * the data source, timeout and port from a semicolon-separated connection string. executeQuery
 * creates a CGSGPSStatement, which calls downloadData; downloadData runs a CGSGPSDownloadThread
 * and polls it for about 20 seconds before handing its buffer to CGSGPSResultSet. Most other
 * operations do nothing or return fixed values, and the methods that take a SqlParser throw
 * UnsupportedOperationException.
 */
package com.jaltemex.db.impl.gps;

import android.content.ContentValues;
import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

public class CGSGPSConnection implements Connection {
	
	private String sUrlAddress = "";
	private int nTimeout = 30;
	private int nPort = 4242;
    private final Context context;
	
	public CGSGPSConnection(Context context, String connectionString) {

        // Keeps the application context, which CGSGPSDownloadThread casts to IXoneAndroidApp.
        this.context = context.getApplicationContext();

		String[] arrParams = StringUtils.Split(connectionString, ';');
        for(String connectionParam: arrParams) {
            String[] arrParam = StringUtils.Split(connectionParam, '=');
            // An entry that does not split into exactly two parts on '=' is ignored.
            if (arrParam.length == 2) {
                String sName = arrParam[0];
                String sValue = arrParam[1];

                // Keys match by substring in the default locale and are tested in this order, so
                // "Connect Timeout" sets the timeout, and a key containing both "timeout" and
                // "port" counts only as a timeout.
                String sNameLower = sName.toLowerCase();
                if (sNameLower.contains("data source")) {
                    sUrlAddress = sValue.trim();

                    // One trailing '?' is removed, so "host?" becomes "host".
                    if (sUrlAddress.endsWith("?"))
                        sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
                } else if (sNameLower.contains("timeout")) {
                    try {
                        // The value is not trimmed, so " 45" fails to parse and the timeout falls
                        // back to 30.
                        nTimeout = Integer.parseInt(sValue);
                    } catch(Exception e) {
                        nTimeout = 30;
                    }
                } else if (sNameLower.contains("port")) {
                    try {
                        // A port that does not parse, for example "abc", falls back to 4242.
                        nPort = Integer.parseInt(sValue);
                    } catch(Exception e) {
                        nPort = 4242;
                    }
                }
            }
        }
	}

	public String getUrlAddress() {
		return sUrlAddress;
	}

	/**
	 * downloadData does not read this value; it uses its own fixed limit of 40 polls.
	 */
	public int getTimeout() {
		return nTimeout;
	}
	
	@Override
	public boolean acceptsEmptyQueries() {
		return true;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public void beginTrans() {

	}

	@Override
	public void close() {
		// close only calls cancelProcesses, which does nothing and returns 0.
		cancelProcesses(0);
	}

	@Override
	public int cancelProcesses(int nProcessType) {
		return 0;
	}

	@Override
	public Object commit() {
		return null;
	}

	@Override
	public Object execute(String sqlSentence) {
		// Reports success without running anything.
		return true;
	}

	@Override
	public Object execute(SqlParser sqlParser) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public Object execute(CallParameter cp, int nType) {
		return null;
	}

	@Override
	public int executeOperation(int operation, String sql, ContentValues values,
			String id) {
		return 0;
	}

	@Override
	public ResultSet executeQuery(String strTable) {
		CGSGPSStatement statement = new CGSGPSStatement(this);
		// The table name is ignored, so every query returns the current position. The 1000 passed
		// as a timeout is not used by CGSGPSStatement.
		return statement.executeQuery(strTable, 1000);
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlParser) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int executeUpdate(SqlParser sqlParser) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public int executeUpdate(String strTable) {
		return 0;
	}

	@Override
	public boolean isClosed() {
		// Always reports closed, even while queries succeed.
		return true;
	}

	@Override
	public long LastInsertedRowId() {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		// -1 is returned because no rows are ever affected.
		return -1;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public void rollback() {

	}

	@Override
	public Statement createStatement() {
		return new CGSGPSStatement(this);
	}

	public ByteArrayBuffer downloadData(String sUrl) {
		CGSGPSDownloadThread thread = new CGSGPSDownloadThread(context, sUrl, nPort);
		thread.start();
		
		// Wait up to 40 * 500 ms for the worker to finish
		int nLoops = 0;
		// At most 40 polls of 500 ms, about 20 seconds, using the thread's volatile finished flag.
		// An interruption of the sleep is printed and the wait goes on.
		while(!thread.isFinished() && nLoops < 40) {
			nLoops++;
			try {
				Thread.sleep(500);
				Thread.yield();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// On timeout the worker is interrupted and null is returned; CGSGPSResultSet.setData turns
		// null into an empty result.
		if (!thread.isFinished()) {
			thread.interrupt();
			return null;
		} else {
			return thread.getBuffer();
		}
	}

    @Override
    public void setCryptoData(HashMap<String, Object> cryptoData) {

    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    @Override
    public String getTokenFromAuth(String username, String password) {
        return null;
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public String getDBMS() {
        return "Online";
    }
}
