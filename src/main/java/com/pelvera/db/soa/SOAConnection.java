/*
 * Connects the database layer to a SOAP web service. The constructor parses a connection string
 * into the endpoint, credentials, timeout and format flags. downloadData runs each SOAP call on a
 * worker thread, either directly or through a remote broker, and blocks until the call finishes or
 * the timeout passes. getSecurityHeader builds a WS-Security UsernameToken with a SHA-1 password
 * digest when a username and password are set. While a transaction is open, execute sends parsed
 * statements to one shared SOAStatement, and beginTrans and commit keep a nesting counter around
 * it.
 */
package com.pelvera.db.soa;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;

import xone.utils.StringUtils;

public class SOAConnection implements Connection {
    /**
     * These are bit values combined into _flags, so one connection can carry several format bits
     * at once. FLAG_XONEJSONSQL is set on every connection because _flags starts at 1.
     */
    public static int FLAG_XONEJSONSQL = 1;
    public static int FLAG_XONEJSONODATA = 2;
    public static int FLAG_XONEJSONCUSTOM = 4;
    /**
     * The session id is generated once per connection: a random UUID whose hyphens become
     * underscores, giving five hex groups joined by underscores.
     */
    private final String _sessionId = UUID.randomUUID().toString().replace("-", "_");

    private Context _context;
    private String _appName;
    private String _executionPath;

    private String sUsername;
    private String sPassword;
    private String _authUser, _authPassword;
    private boolean bAuthenticate;
    private String sBasicHttpUsername;
    private String sBasicHttpPassword;
    String _urlAddress = "";
    public String _SOANameSpace;
    private String _SOAAction;
    /**
     * The timeout is in seconds and is used by waitForResponse. The timeout key in the connection
     * string replaces it, and 60 is restored when that key is missing or not a number.
     */
    private int _timeout = 60;
    private String _httpmethod;
    boolean _cache = false;
    boolean _loadall = false;
    public int _flags = 1;
    /**
     * _transCounter counts nested beginTrans calls not yet matched by commit. _stmTrans is the
     * statement they share; it is created by the first beginTrans or by the first execute inside a
     * transaction.
     */
    private int _transCounter = 0;
    private SOAStatement _stmTrans = null;
    private boolean bIsCertificatePinningEnabled = false;
    private String sLocalCertPath = null;
    private XoneStatementHolder m_stmts = new XoneStatementHolder();

    private boolean _startTrans;
    private boolean _useRemoteBroker;
    private String _remoteMapped;
    private String _remoteDest;
    private String _authToken;
    private byte[] _ck;
    private byte[] _sk;

    /**
     * The context, app name and path are stored before parsing, so getContext works as soon as the
     * object exists. Any key missing from the connection string leaves its default.
     */
    public SOAConnection(String connectionString, Context context, String appName, String executionPath) {
        _context = context;
        _appName = appName;
        _executionPath = executionPath;
        parseConnectionString(connectionString);
    }

    @Override
    public Statement createStatement() throws Exception {
        return new SOAStatement(this);
    }

    @Override
    public ResultSet executeQuery(String query) throws Exception {
        // Each call gets a new SOAStatement outside any open transaction. It passes a fixed 1000
        // in the position where execute(CallParameter, int) passes its maxRows.
        return new SOAStatement(this).executeQuery(query, 1000);
    }

    /**
     * Reads a localized resource through the current context, so it fails if the context was set
     * to null.
     */
    private String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * Returns null, meaning no header, unless both username and password are non-empty. Otherwise
     * it returns one wsse:Security element whose UsernameToken carries the username, the digest,
     * the nonce in Base64 and the creation time. Each call makes a fresh nonce and timestamp.
     */
    public Element[] getSecurityHeader() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Element[] headers = null;

        if (!TextUtils.isEmpty(sUsername) && !TextUtils.isEmpty(sPassword)) {
            String nonce = getNewNonce();
            String created = getCreationDate();
            String digest = getPasswordDigest(sPassword, nonce, created);
            headers = new Element[1];
            headers[0] = new Element().createElement(null, "wsse:Security");
            headers[0].setAttribute(null, "soap:mustUnderstand", "1");
            headers[0].setAttribute(null, "xmlns:soap", "http://www.w3.org/2003/05/soap-envelope");
            headers[0].setAttribute(null, "xmlns:wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
            headers[0].setAttribute(null, "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

            Element usernameToken = new Element().createElement(null, "wsse:UsernameToken");
            usernameToken.setAttribute(null, "wsu:Id", "UsernameToken-1");
            // Username
            Element username = new Element().createElement(null, "wsse:Username");
            username.addChild(Element.TEXT, sUsername);
            usernameToken.addChild(Element.ELEMENT, username);

            // Password
            Element password = new Element().createElement(null, "wsse:Password");
            password.setAttribute(null, "Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
            password.addChild(Element.TEXT, digest);
            usernameToken.addChild(Element.ELEMENT, password);

            // Nonce
            Element pass_nonce = new Element().createElement(null, "wsse:Nonce");
            pass_nonce.setAttribute(null, "EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
            // android.util.Base64 exists only from API 8, so on older devices the Nonce element
            // gets no text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                pass_nonce.addChild(Element.TEXT, Base64.encodeToString(nonce.getBytes("UTF-8"), Base64.NO_WRAP));
            usernameToken.addChild(Element.ELEMENT, pass_nonce);

            // Created
            Element pass_created = new Element().createElement(null, "wsu:Created");
            pass_created.addChild(Element.TEXT, created);
            usernameToken.addChild(Element.ELEMENT, pass_created);

            headers[0].addChild(Element.ELEMENT, usernameToken);
        }

        return headers;
    }

    /**
     * The nonce is returned as decimal digits, e.g. a draw of 123 gives 10000000 + 123 =
     * "10000123". getSecurityHeader sends these digit bytes in Base64 and getPasswordDigest hashes
     * the same bytes raw, so a receiver that decodes the Nonce gets exactly the bytes that went
     * into the digest.
     */
    private static String getNewNonce()
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        SecureRandom prng = SecureRandom.getInstance("SHA1PRNG");
        // Eight-digit number in [10000000, 100000000)
        int nextInt = prng.nextInt(90000000) + 10000000;
        return String.valueOf(nextInt);
    }

    @SuppressLint("SimpleDateFormat")
    private static String getCreationDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date nowDate = new Date();
        return format.format(nowDate);
    }

    /**
     * The digest is Base64(SHA-1(nonce + created + password)) over UTF-8 bytes, in that order.
     * Changing the order or the encoding would make it differ from the receiver's own computation
     * under the password-digest profile.
     */
    private static String getPasswordDigest(String password, String nonce, String created)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] nonceBytes = nonce.getBytes("UTF-8");
        byte[] createdBytes = created.getBytes("UTF-8");
        byte[] passwordBytes = password.getBytes("UTF-8");

        MessageDigest SHA1 = MessageDigest.getInstance("SHA-1");
        SHA1.update(nonceBytes, 0, nonceBytes.length);
        SHA1.update(createdBytes, 0, createdBytes.length);
        SHA1.update(passwordBytes, 0, passwordBytes.length);
        return org.kobjects.base64.Base64.encode(SHA1.digest());
    }

    /**
     * Without the remote broker the request goes straight to the data source URL through a
     * KsoaThread. With it, a BrokerThread posts to the data source URL with /SendMessage/
     * appended, so a data source of base becomes base/SendMessage/.
     */
    public Object downloadData(String op, List<Pair<String, Object>> params) throws Exception {
        if (!_useRemoteBroker)
            return waitForResponse(new KsoaThread(this, _context, null, _urlAddress, _SOANameSpace, _SOAAction, op, params, bIsCertificatePinningEnabled, sLocalCertPath));
        else
            return waitForResponse(new BrokerThread(this, _context, null, _urlAddress + "/SendMessage/", _SOANameSpace, _SOAAction, op, params, bIsCertificatePinningEnabled, _httpmethod, null, sLocalCertPath));
    }

    /**
     * Starts the worker and polls it every 100 ms, up to timeout × 10 times, so the default of 60
     * s gives 600 polls. When the polls run out, the worker is interrupted and a TimeoutException
     * is thrown. Otherwise any exception the worker stored is rethrown on the caller's thread, and
     * only a clean finish returns the worker's buffer.
     */
    private Object waitForResponse(BaseThread thread) throws Exception {
        thread.start();
        int count = 0;
        int finishCount = getTimeout() * 10;
        while (!thread.isFinish() && count < finishCount) {
            count++;
            try {
                Thread.sleep(100);
                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (count >= finishCount) {
            thread.interrupt();
            throw new TimeoutException(getString(R.string.soa_timeout));
        } else {
            Exception e = thread.clearLastException();
            if (e != null)
                throw e;
        }
        return thread.getBuffer();
    }

    /**
     * In this variant the caller builds the SoapObject request itself. Both paths pass the basic
     * HTTP credentials, and the broker path uses the data source URL unchanged.
     */
    public Object downloadData(SoapObject request) throws Exception {
        if (!_useRemoteBroker)
            return waitForResponse(new KsoaThread(this, _context, null, _urlAddress, _SOAAction, request, bIsCertificatePinningEnabled, sLocalCertPath, sBasicHttpUsername, sBasicHttpPassword));
        else
            return waitForResponse(new BrokerThread(this, _context, null, _urlAddress, _SOAAction, request, "", bIsCertificatePinningEnabled, _httpmethod, null, sLocalCertPath, sBasicHttpUsername, sBasicHttpPassword));
    }

    public void setContext(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    public void setAppName(String appName) {
        _appName = appName;
    }

    public String getAppName() {
        return _appName;
    }

    public String getExecutionPath() {
        return _executionPath;
    }

    /**
     * Row ids and affected-row counts are not reported by this connection; both methods always
     * return -1.
     */
    @Override
    public long LastInsertedRowId() {
        return -1;
    }

    @Override
    public long LastRowsAffected() {
        return -1;
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public void setCryptoData(HashMap<String, Object> data) {

    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    /**
     * Outside a transaction each call runs on a new statement of its own. Between beginTrans and
     * its end, all calls share _stmTrans, so they join the same transaction.
     */
    @Override
    public Object execute(SqlParser sqlParser) throws Exception {
        //No transaction
        if (!_startTrans) return new SOAStatement(this).execute(sqlParser);

        //Create transaction
        if (_stmTrans == null)
            _stmTrans = new SOAStatement(this);

        return _stmTrans.execute(sqlParser);
    }

    @Override
    public ResultSet executeQuery(SqlParser query) throws Exception {
        return new SOAStatement(this).executeQuery(query, 1000);
    }

    @Override
    public void beginTrans() throws Exception {
        // Only the outermost call starts the transaction on the statement; inner calls just raise
        // the counter. For example, two beginTrans calls leave _transCounter at 2 and call
        // _stmTrans.beginTrans once.
        _startTrans = true;

        if (_stmTrans == null)
            _stmTrans = new SOAStatement(this);

        if (_transCounter == 0)
            _stmTrans.beginTrans();

        _transCounter++;
    }

    @Override
    public void rollback() throws Exception {
        // Undoes the whole nesting at once: the counter drops to 0 and execute stops using the
        // shared statement, which is kept for the next beginTrans.
        if (_stmTrans != null)
            _stmTrans.rollback();

        _transCounter = 0;
        _startTrans = false;
    }

    @Override
    public Object commit() throws Exception {
        // Each commit lowers the counter, and only the commit that brings it to 0 or below commits
        // _stmTrans and returns its result; inner commits return null. Continuing the example
        // above, the first commit leaves 1 and returns null, and the second one commits.
        _transCounter--;
        if (_transCounter <= 0 && _stmTrans != null)
            return _stmTrans.commit();

        return null;
    }

    public int getTimeout() {
        return _timeout;
    }

    /**
     * Settings are read by key from the parsed map. A missing key gives null, which becomes a
     * default: the POST method, an empty namespace and soapaction, a timeout of 60, and false for
     * the boolean options.
     */
    private void parseConnectionString(String connectionString) {
        HashMap<String, String> hLocal;

        hLocal = ConnectionStringUtils.parseConnectionString(connectionString);
        _cache = java.lang.Boolean.parseBoolean(hLocal.get("cache"));
        _loadall = java.lang.Boolean.parseBoolean(hLocal.get("loadall"));
        // _flags starts at 1 (FLAG_XONEJSONSQL) and the requested format flags are added to it, so
        // odataformat=true gives 3 and both formats true give 7.
        _flags |= (java.lang.Boolean.parseBoolean(hLocal.get("odataformat")) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL);
        _flags |= (java.lang.Boolean.parseBoolean(hLocal.get("customformat")) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL);

        try {
            // Integer.parseInt throws on null or non-numeric text, so a missing or malformed
            // timeout falls back to 60.
            _timeout = Integer.parseInt(hLocal.get("timeout"));
        } catch (Exception ex) {
            _timeout = 60;
        }
        _urlAddress = hLocal.get("data source");

        if (_urlAddress != null) {
            _urlAddress = _urlAddress.trim();
            // A trailing ? is dropped, so base? becomes base and paths appended later, such as
            // /SendMessage/, extend the path itself.
            if (_urlAddress.endsWith("?"))
                _urlAddress = _urlAddress.substring(0, _urlAddress.length() - 1);
        }

        _httpmethod = hLocal.get("method");
        if (_httpmethod == null)
            _httpmethod = "POST";
        sUsername = hLocal.get("username");
        sPassword = hLocal.get("password");
        sBasicHttpUsername = hLocal.get("basichttpusername");
        sBasicHttpPassword = hLocal.get("basichttppassword");

        _SOANameSpace = hLocal.get("namespace");
        if (_SOANameSpace == null)
            _SOANameSpace = "";

        _SOAAction = hLocal.get("soapaction");
        if (_SOAAction == null)
            _SOAAction = "";

        bIsCertificatePinningEnabled = Boolean.parseBoolean(hLocal.get("enablecertificatepinning"));
        sLocalCertPath = StringUtils.SafeToString(hLocal.get("localcertificatepath"));
        bAuthenticate = StringUtils.ParseBoolValue(hLocal.get("auth"), false);

        // Auth credentials come from the user id key and from the same password key that the
        // WS-Security header uses.
        if (bAuthenticate) {
            _authUser = hLocal.get("user id");
            _authPassword = hLocal.get("password");
        }

        // These three settings choose and address the remote broker used by downloadData, and the
        // getters below expose them.
        _useRemoteBroker = StringUtils.ParseBoolValue(hLocal.get("remote broker"), false);
        _remoteMapped = StringUtils.SafeToString(hLocal.get("remote mapped"));
        _remoteDest = StringUtils.SafeToString(hLocal.get("remote destination"));
    }

    @Override
    public int executeUpdate(String query) throws Exception {
        return 0;
    }

    @Override
    public int executeUpdate(SqlParser query) throws Exception {
        return 0;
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
    public boolean outerJoinsSupported() {
        return false;
    }

    @Override
    public Object execute(CallParameter sp, int maxRows) throws Exception {
        // Only an IXoneObject parameter is sent, as a query on a new statement limited by maxRows.
        // Any other parameter type returns null.
        Object param = sp.getParameter();

        if (param instanceof IXoneObject)
            return new SOAStatement(this).executeQuery((IXoneObject) param, maxRows);

        return null;
    }

    @Override
    public int cancelProcesses(int iPid) {
        // Passes the process id to the statement holder so it can cancel that id's statements,
        // then reports 0.
        m_stmts.cancelAll(iPid);
        return 0;
    }

    @Override
    public void close() {

    }

    @Override
    public String getDBMS() {
        return "JSON";
    }

    @Override
    public boolean isClosed() throws Exception {
        return true;
    }

    @Override
    public String getTokenFromAuth(String mapped, String user) {
        return null;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public boolean useRemoteBroker() {
        return _useRemoteBroker;
    }

    public String getRemoteMapped() {
        return _remoteMapped;
    }

    public String getRemoteDest() {
        return _remoteDest;
    }

    public String getAuthToken() {
        return _authToken;
    }

    @Override
    public int executeOperation(int operation, String objectName, ContentValues values, String where) throws Exception {
        return 0;
    }

    @Override
    public Object execute(String sql) throws Exception {
        // Parses the text with ROWID as the parser's argument and reuses execute(SqlParser), so
        // transaction routing applies to raw SQL as well.
        SqlParser sqlParser = new SqlParser("ROWID");
        sqlParser.ParseSqlString(sql);

        return execute(sqlParser);
    }

    public byte[] getClientKey() {
        return _ck;
    }

    public byte[] getServerKey() {
        return _sk;
    }

    public String getUrlAddress() {
        return _urlAddress;
    }

    /**
     * This is the bitmask built in parseConnectionString, to be tested against the FLAG_
     * constants.
     */
    public int getFlags() {
        return _flags;
    }
}
