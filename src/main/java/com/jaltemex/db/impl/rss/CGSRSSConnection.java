/*
 * Reads a semicolon-separated connection string of key=value pairs into a feed URL, a cache flag
 * and a cache timeout in minutes. It also keeps the Android context, app name and execution path
 * that statements and result sets need. Queries go to a new CGSRSSStatement. The other Connection
 * operations return fixed values, and the SqlParser-based ones throw.
 */
package com.jaltemex.db.impl.rss;

import android.content.ContentValues;
import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

public class CGSRSSConnection implements Connection {
    /**
     * Defaults apply when the connection string omits a key: empty URL, caching off, 30-minute
     * timeout.
     */
    private String sUrlAddress = "";
    private boolean bCache = false;
    private int nCacheTimeout = 30;
    private String sAppName = "";
    private String sExecutionPath = "";
    private Context context = null;

    public CGSRSSConnection(String connectionString, Context context, String appName, String executionPath) {
        this.context = context;
        this.sAppName = appName;
        this.sExecutionPath = executionPath;

        String[] aProperties = connectionString.split(";");
        for (int j = 0; j < aProperties.length; j++) {
            String sKeyValue = aProperties[j];
            String[] aKeyValue = sKeyValue.split("=");
            if (aKeyValue.length == 2) {
                String sKey = aKeyValue[0].toLowerCase().trim();
                String sValue = aKeyValue[1];
                if (sKey.equals("data source")) {
                    sUrlAddress = sValue.trim();

                    // Por si la url es una página html y al final viene con ?,
                    // quitarlo
                    if (sUrlAddress.endsWith("?")) {
                        sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
                    }
                }

                if (sKey.equals("cache")) {
                    // Se pueden cachear los resultados (true/false)
                    try {
                        // parseBoolean does not throw; any value other than "true" in any case,
                        // including " true" with a space, gives false.
                        bCache = Boolean.parseBoolean(sValue);
                    } catch (Exception ex) {
                        bCache = false;
                    }
                }

                if (sKey.equals("cache-timeout")) {
                    // ¿Minutos de cache?: X (Número de minutos)
                    try {
                        // A value that is not a number sets 60 minutes, not the 30-minute default;
                        // "cache-timeout=abc" gives 60.
                        nCacheTimeout = Integer.parseInt(sValue);
                    } catch (Exception ex) {
                        nCacheTimeout = 60;
                    }
                }
            }
        }
    }

    @Override
    public void beginTrans() {
    }

    @Override
    public void close() {
        // Closing only delegates to cancelProcesses with id 0.
        cancelProcesses(0);
    }

    @Override
    public Statement createStatement() {
        return new CGSRSSStatement(this);
    }

    @Override
    public Object commit() {
        return null;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public void rollback() {
    }

    @Override
    public boolean outerJoinsSupported() {
        return false;
    }

    @Override
    public Object execute(String sSql) throws Exception {
        return true;
    }

    @Override
    public int executeUpdate(String sSql) {
        return 0;
    }

    @Override
    public ResultSet executeQuery(String sSql) throws Exception {
        // Each call builds a fresh statement and asks it for at most 1000 rows.
        return (new CGSRSSStatement(this)).executeQuery(sSql, 1000);
    }

    @Override
    public int cancelProcesses(int procId) {
        return 0;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return false;
    }

    @Override
    public String getDBMS() {
        // The reported DBMS name is the fixed string "Online".
        return "Online";
    }

    @Override
    public String getTokenFromAuth(String sUser, String sPassword) {
        return null;
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public Object execute(CallParameter parameter, int nMode) throws Exception {
        return null;
    }

    @Override
    public void setCryptoData(HashMap<String, Object> cryptoData) {
    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    @Override
    public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) {
        return 0;
    }

    @Override
    public long LastInsertedRowId() {
        // Insert ids are not tracked here, and -1 is returned.
        return -1;
    }

    @Override
    public long LastRowsAffected() {
        // Affected-row counts are not tracked either, and -1 is returned.
        return -1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public void setAppName(String appName) {
        this.sAppName = appName;
    }

    public String getAppName() {
        return this.sAppName;
    }

    public String getExecutionPath() {
        return this.sExecutionPath;
    }

    @Override
    public Object execute(SqlParser parser) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public ResultSet executeQuery(SqlParser parser) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public int executeUpdate(SqlParser parser) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    /**
     * Returns the data source with surrounding spaces and one trailing '?' removed.
     */
    public String getUrlAddress() {
        return this.sUrlAddress;
    }

    /**
     * Minutes a cached feed file stays usable, either parsed from the string or the 30 or 60
     * fallback.
     */
    public int getCacheTimeout() {
        return this.nCacheTimeout;
    }

    public boolean getUseCache() {
        return this.bCache;
    }
}
