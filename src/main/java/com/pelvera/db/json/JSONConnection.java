/*
 * Holds the settings of an HTTP JSON data source parsed from a connection string and hands them to
 * JSONStatement objects that perform the requests. Each query or execute call builds a new
 * JSONStatement, except while a transaction is open. During a transaction, one shared statement
 * receives every execute call as well as the begin, commit and rollback calls. A nesting counter
 * ensures that only the outermost begin and commit reach that statement. When the auth option is
 * set, a token and client and server key buffers are fetched through a statement, stored here and
 * exposed through getters.
 */
package com.pelvera.db.json;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Represents a JSON connection
 *
 */
public class JSONConnection implements  Connection {

    //JSON SQL format, the default
    private static final int FLAG_XONEJSONSQL = 0x00000001;
    //Results in a format compatible with OData
    public final static int FLAG_XONEJSONODATA  = 0x00000002;
    //Results in a custom format similar to built-in "JSON REST"
    private static final int FLAG_XONEJSONCUSTOM    = 0x00000004;

    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Random per-instance identifier with hyphens replaced by underscores; it stays fixed for the
     * lifetime of the connection.
     */
    private final String sSessionId = UUID.randomUUID().toString().replace("-", "_");
    private String sUrlAddress = "";
    private int nSecurityLevel;
    private int nTimeout = 60;
    /**
     * Bit set of result formats; the SQL bit is present from the start, and parseConnectionString
     * only ORs further bits in, so it is never cleared.
     */
    private int nFlags = FLAG_XONEJSONSQL;
    /**
     * Nesting depth of beginTrans calls; only the first call, made while this is zero, starts a
     * transaction on the shared statement.
     */
    private int nTransactionCounter = 0;
    /**
     * Shared statement for transactional work; beginTrans or execute creates it lazily, and it is
     * kept afterwards.
     */
    private JSONStatement transactionStatement = null;
    private String sUsername;
    private String sPassword;
    private String sEndpoint;
    private String sMethod = "POST";
    private boolean bIsCertificatePinningEnabled = false;
    private String sLocalCertPath = null;
    private boolean bIsSqlQuery = true;
    private boolean bPostUrlEncode = false;
    private String sContentType = DEFAULT_CONTENT_TYPE;

    private XoneStatementHolder statementHolder = new XoneStatementHolder();
    private HashMap<String,Object> cryptoData;
    private boolean bAllowUnsafeCertificates = false;
    private boolean bIsLoginCall;
    private boolean bAuthenticate;
    private String sAuthenticationUsername;
    private String sAuthenticationPassword;
    private String sAuthenticationToken;
    /**
     * Key buffers decoded from the token response; both stay null until getTokenFromAuth reads
     * them.
     */
    private byte [] clientKeyBuffer;
    private byte [] serverKeyBuffer;

    private boolean bUseRemoteBroker;
    private String sRemoteMapped;
    private String sRemoteDest;
    private boolean bStartTransaction;

    private Context context;
    private String sAppName;
    private String sExecutionPath;

    /**
     * Creates a JSON connection from a connection string
     *
     * @param strConnectionString   Connection string
     * @param context               Android context
     * @param appName               Application name
     * @param executionPath         Application execution path
     */
    public JSONConnection (String strConnectionString, Context context, String appName, String executionPath ) {
        this.context = context;
        this.sAppName = appName;
        this.sExecutionPath = executionPath;
        // Set before parsing, which then overwrites it from the logincall entry; a missing entry
        // parses as false.
        this.bIsLoginCall = false;

        parseConnectionString ( strConnectionString );
    }

    public JSONConnection (String strConnectionString, Context context, String appName, String executionPath, HashMap<String, Object> cryptoData) {
        this.context = context;
        this.sAppName = appName;
        this.sExecutionPath = executionPath;
        this.bIsLoginCall = false;
        // Crypto data is stored before parsing; unlike setCryptoData, this constructor requests no
        // token, even when auth is enabled.
        this.cryptoData = cryptoData;

        parseConnectionString(strConnectionString);
    }

    @Override
    public void setCryptoData(HashMap<String, Object> cryptoData) throws Exception {
        this.cryptoData = cryptoData;

        if ( bAuthenticate ) {
            // Uses the credentials read from the connection string to fetch a fresh token that
            // replaces the stored one; if the request fails, the exception propagates and the
            // previous token stays in place.
            sAuthenticationToken = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
        }
    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return cryptoData;
    }

    @Override
    public String getTokenFromAuth (String user, String password) throws Exception {
        JSONObject jobj = new JSONStatement(this).getTokenFromAuth(user, password);

        // A missing hasError key counts as success.
        if ( JsonUtils.SafeGetBoolean ( jobj, "hasError", false ) ) {
            throw new SecurityException("An error has happened while obtaining security token");
        }

        // The keys are stored before the token is checked, so they stay set even when an empty
        // token then raises an exception; a missing ck, sk or token key makes getString throw a
        // JSONException.
        clientKeyBuffer = Base64.decode ( jobj.getString ( "ck" ) );
        serverKeyBuffer = Base64.decode ( jobj.getString ( "sk" ) );

        String token = jobj.getString ( "token" );

        if ( TextUtils.isEmpty ( token ) ) {
            throw new SecurityException ( "An error has happened while obtaining security token, empty token received" );
        }

        return token;
    }

    @Override
    public Statement createStatement() {
        return new JSONStatement(this);
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        return new JSONStatement(this).executeQuery(sql, 1000);
    }

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public boolean isSqlQueryDisabled() {
        return !bIsSqlQuery;
    }

    public boolean isPostUrlEncode() {
        return bPostUrlEncode;
    }

    public File getLocalCertPath() {
        // Resolves to the certificates folder under the execution path, then to the
        // localcertificatepath entry inside it.
        File f = new File(sExecutionPath, "certificates");
        return new File(f, sLocalCertPath);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppName() {
        return this.sAppName;
    }

    public String getExecutionPath() {
        return this.sExecutionPath;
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
    public boolean cryptoSupported() {
        return true;
    }

    @Override
    public boolean outerJoinsSupported() {
        return false;
    }

    @Override
    public String getDBMS() {
        return "JSON";
    }

    @Override
    public int executeUpdate(String sql) {
        return 0;
    }

    @Override
    public Object execute(String sql) throws Exception {

        // Plain SQL is parsed with ROWID as the parser argument and handed to the parsed overload,
        // so transaction handling applies to both forms.
        SqlParser parser = new SqlParser("ROWID");
        parser.ParseSqlString(sql);

        return execute(parser);
    }

    @Override
    public Object execute(SqlParser sql) throws Exception {

        // Outside a transaction every call gets its own statement; inside one, the shared
        // statement is reused, and it is created here if beginTrans has not yet made it.
        if ( !bStartTransaction ) {
            return new JSONStatement (this).execute(sql);
        } else {
            if ( transactionStatement == null ) {
                transactionStatement = new JSONStatement (this);
            }
        }

        return transactionStatement.execute(sql);
    }

    @Override
    public Object execute(CallParameter cp, int mode) throws Exception {
        // Only IXoneObject parameters run as a query; any other parameter yields null.
        Object param = cp.getParameter();
        if ( param instanceof IXoneObject) {
            final IXoneObject object = (IXoneObject) param;
            return new JSONStatement(this).executeQuery(object, mode);
        }
        return null;
    }

    @Override
    public int executeUpdate(SqlParser sql) {
        return 0;
    }

    @Override
    public int executeOperation(int operation, String tableName,
                                ContentValues updateValues, String strWhere) {
        return 0;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public ResultSet executeQuery(SqlParser sql) throws Exception {
        return new JSONStatement(this).executeQuery(sql, 1000);
    }

    @Override
    public long LastRowsAffected() {
        return -1L;
    }

    @Override
    public long LastInsertedRowId() {
        return -1L;
    }

    @Override
    public void beginTrans() {
        bStartTransaction = true;

        if ( transactionStatement == null ) {
            transactionStatement = new JSONStatement (this);
        }

        // Example: two nested beginTrans calls send a single beginTrans to the statement and leave
        // the counter at 2.
        if ( nTransactionCounter == 0 ) {
            transactionStatement.beginTrans ( );
        }
        nTransactionCounter++;
    }

    @Override
    public void rollback() {
        final JSONStatement transactionStatement = this.transactionStatement;
        if ( transactionStatement != null ) {
            transactionStatement.rollback();
        }
        // Rollback discards every nesting level at once and clears the flag, so later execute
        // calls go back to one-off statements.
        nTransactionCounter = 0;
        bStartTransaction = false;
    }

    @Override
    public Object commit() throws Exception {
        // Example: after two beginTrans calls, the first commit drops the counter to 1 and returns
        // null; the second drops it to 0 and returns the statement's commit result. The
        // transaction flag and the shared statement are left unchanged.
        nTransactionCounter--;
        if ( nTransactionCounter <= 0) {
            final JSONStatement transactionStatement = this.transactionStatement;
            if ( transactionStatement != null ) {
                return transactionStatement.commit();
            }
        }
        return null;
    }

    public int getTimeout() {
        return nTimeout;
    }

    private void parseConnectionString (@NonNull String connectionString) {
        HashMap<String, String> entries = ConnectionStringUtils.parseConnectionString ( connectionString );

        bIsLoginCall = Boolean.parseBoolean ( entries.get ( "logincall" ) );

        // Example: odataformat=true with no customformat entry gives 1 | 2 | 1 = 3; a false or
        // missing value ORs in the SQL bit, which is already set.
        nFlags |= Boolean.parseBoolean ( entries.get ( "odataformat" ) ) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL;
        nFlags |= Boolean.parseBoolean ( entries.get ( "customformat" ) ) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL;

        nTimeout = NumberUtils.SafeToInt ( entries.get ( "timeout" ), 60 );
        nSecurityLevel = NumberUtils.SafeToInt(entries.get("security level"), 0);

        // Stays null when there is no data source entry; otherwise surrounding whitespace and one
        // trailing question mark are removed.
        sUrlAddress = entries.get ( "data source" );

        if ( sUrlAddress != null ) {
            sUrlAddress  = sUrlAddress.trim ( );
            if ( sUrlAddress.endsWith("?") ) {
                sUrlAddress = sUrlAddress.substring ( 0, sUrlAddress.length ( ) - 1 );
            }
        }

        // Missing method, user, password and endpoint entries fall back to POST or to an empty
        // string, so their getters never return null.
        sMethod = entries.get("method");
        if ( sMethod == null ) {
            sMethod = "POST";
        }

        sUsername = entries.get("xoneuser");
        if ( sUsername == null ) {
            sUsername = "";
        }

        sPassword = entries.get("xonepass");
        if ( sPassword == null ) {
            sPassword = "";
        }
        sEndpoint = entries.get("endpoint");
        if ( sEndpoint == null ) {
            sEndpoint = "";
        }

        sContentType = StringUtils.SafeToString ( entries.get ( "content-type" ), DEFAULT_CONTENT_TYPE );
        bIsSqlQuery = StringUtils.ParseBoolValue ( entries.get ( "sqlquery" ), true );
        bPostUrlEncode = StringUtils.ParseBoolValue ( entries.get ( "postencode" ), false );

        bIsCertificatePinningEnabled = Boolean.parseBoolean(entries.get("enablecertificatepinning"));
        sLocalCertPath = StringUtils.SafeToString ( entries.get ( "localcertificatepath" ) );

        bAuthenticate = StringUtils.ParseBoolValue ( entries.get ( "auth" ), false );
        // Credentials are read only when auth is on; otherwise they stay null and setCryptoData
        // requests no token.
        if ( bAuthenticate ) {
            sAuthenticationUsername = entries.get ( "user id" );
            sAuthenticationPassword = entries.get ( "password" );
        }

        bUseRemoteBroker = StringUtils.ParseBoolValue ( entries.get ( "remote broker" ), false );
        sRemoteMapped = StringUtils.SafeToString ( entries.get ( "remote mapped" ) );
        sRemoteDest = StringUtils.SafeToString ( entries.get ( "remote destination" ) );

        bAllowUnsafeCertificates = StringUtils.ParseBoolValue ( entries.get ( "allowunsafecertificates" ), false );
    }

    @Override
    public int cancelProcesses(int op) {
        // Cancellation is delegated to the statement holder; the return value is always 0.
        statementHolder.cancelAll( op );
        return 0;
    }

    public XoneStatementHolder getHolder() {
        return statementHolder;
    }

    public int getSecurityLevel() {
        return nSecurityLevel;
    }

    public boolean isLoginCall() {
        return bIsLoginCall;
    }

    public String getUserName() {
        return sUsername;
    }

    public String getUserPass() {
        return sPassword;
    }

    public String getEndPoint() {
        return sEndpoint;
    }

    public String getMethod() {
        return sMethod;
    }

    public String getSessionId() {
        return sSessionId;
    }

    public boolean useRemoteBroker() {
        return bUseRemoteBroker;
    }

    public String getRemoteMapped() {
        return sRemoteMapped;
    }

    public String getRemoteDest() {
        return sRemoteDest;
    }

    public String getAuthToken ( ) {
        return sAuthenticationToken;
    }

    public byte [] getClientKey ( ) {
        return clientKeyBuffer;
    }

    public byte [] getServerKey ( ) {
        return serverKeyBuffer;
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }

    public int getFlags() {
        return nFlags;
    }

    public boolean isAllowingUnsafeCertificates() {
        return bAllowUnsafeCertificates;
    }

    public String getContentType() {
        return sContentType;
    }
}
