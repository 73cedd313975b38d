/*
 * Sends SQL text, WHERE filters or serialized objects to an HTTP JSON endpoint described by the
 * connection, and turns each reply into a JSONResultSet or an affected-row count. Every request
 * goes through getJSONObject, which picks one of three paths from the connection settings: an
 * encrypted query message for security level above 1, a plain wrapped message for a remote broker,
 * or the raw body. Each path downloads through a JsonDownloadThread polled by downloadData, then
 * normalizes the reply into the shared jsonObject field, which callers read straight afterwards.
 * Writes collect in lstSqls; between beginTrans and commit they are only queued, otherwise each
 * execute is sent at once. The secure path sends nothing until the connection holds an auth token,
 * and getTokenFromAuth is the request that asks the /Auth/ endpoint for one.
 */
package com.pelvera.db.json;

import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.securelib.CryptoHelper;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.json.messages.LoginMessage;
import com.pelvera.db.json.messages.QueryMessage;
import com.pelvera.db.json.messages.WrapperMessage;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.ByteArrayBuffer;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class JSONStatement implements Statement {
  /**
   * Key "d"; when a reply object has this as its only key, its value is moved under "##ROWS##" so
   * result sets find rows in one place.
   */
  private static final String WCF_DATASERVICE_TAG = "d";

  private JSONConnection connection;
  /**
   * Latest normalized reply, overwritten by each get*JSONObject call and read right after by the
   * caller; it is null after a cancelled download or when the secure path gets no decryptable
   * body.
   */
  private JSONObject jsonObject;

  /**
   * While true, execute only queues statements; beginTrans sets it, and commit and rollback clear
   * it.
   */
  private boolean bStartTransaction;
  /**
   * Set by cancelProcess; while it is set, downloadData stops waiting and returns null instead of
   * a buffer.
   */
  private boolean bCancelProcess;
  /**
   * Statements waiting to be sent as one newline-joined batch by executeSqlsList.
   */
  private ArrayList<String> lstSqls;

  public JSONStatement(@NonNull JSONConnection p_Con)
  {
    connection = p_Con;
    bCancelProcess = false;
    lstSqls = new ArrayList<String>();
  }

  @Override
  public void close()
  {
    // Closes the whole connection, not only this statement.
    connection.close();
  }

  @Override
  public void setRecordListener(RecordListener p_RecordListener)
  {
  }

  @Override
  public Object execute(String p_Sql) throws Exception
  {
    // Inside a transaction nothing goes over the network; the statement waits for commit and true
    // is returned in place of a row count.
    if (bStartTransaction)
    {
      lstSqls.add(p_Sql);

      return true;
    }

    // Outside a transaction the list is empty here, because every send path clears it, so this
    // sends a one-item batch.
    lstSqls.add(p_Sql);

    int retValue;
    try {
      retValue = executeSqlsList(connection.getUrlAddress(), lstSqls);
    } finally {
      // Clearing in finally keeps a failed statement from being sent again with the next one.
      cleanAllData();
    }
    return retValue;
  }

  @Override
  public Object execute(SqlParser theSql) throws Exception
  {
    // A null parser yields null; otherwise the parser's regenerated SQL text is executed like
    // plain SQL.
    return(theSql==null)?null:execute(theSql.RegenerateSql());
  }

  @Override
  public int cancelProcess(int theFlags)
  {
    // Only raises the flag read by downloadData; the result is 0 whether or not a download was
    // running.
    bCancelProcess = true;
    return 0;
  }

  @Override
  public ResultSet executeQuery(String theSql, int theFlags) throws Exception
  {

    // When bit 2 of the connection flags is set, SQL queries are disabled, or the method is GET,
    // the endpoint cannot take raw SQL, so the text is parsed (the parser gets "ROWID") and
    // executeQuery(SqlParser) turns its WHERE clause into parameters; otherwise the SQL text is
    // posted as is.
    if ((connection.getFlags() & 2) > 0 ||
            connection.isSqlQueryDisabled() || "GET".equals(connection.getMethod())) {

      SqlParser sqlParser = new SqlParser("ROWID");
      sqlParser.ParseSqlString(theSql);
      return executeQuery(sqlParser, theFlags);
    } else {
      getJSONObject(connection.getUrlAddress(), theSql);
      return(new JSONResultSet(this, jsonObject, connection.getFlags()));
    }
  }

  @Override
  public Object executeInsert(String theSql) throws Exception
  {
    // Going through execute means inserts also wait inside a transaction and otherwise return the
    // affected count.
    return execute(theSql);
  }

  @Override
  public int executeUpdate(String theSql)
  {
    return 0;
  }

  /**
   * Returns 0 when there is no connection, no reply, or no "recordsaffected" key; a reply carrying
   * "error" becomes an SQLException.
   */
  private int executeSqlsList(String strUrl, List<String> lstSql) throws Exception {
    int retValue = 0;
    if (connection == null) {
      return retValue;
    }

    String sqlstring = "";

    // Joins the statements with newlines, e.g. ["A","B"] becomes "A\nB"; a single statement is
    // sent unchanged.
    for (int i = 0; i < lstSql.size(); i++) {

      if (i > 0) {
        sqlstring = sqlstring + '\n';
      }

      sqlstring = sqlstring + lstSql.get(i);
    }

    getJSONObject(strUrl, sqlstring);
    JSONObject jobj = this.jsonObject;

    // A null reply comes from cancellation or an empty secure result and counts as 0 rows.
    if (jobj == null) {
      return retValue;
    }

    if (jobj.has("error")) {
      throw new SQLException(jobj.getString("error"));
    }

    if (jobj.has("recordsaffected")) {
      // SafeToInt falls back to 0 when the value cannot be read as a number.
      retValue = NumberUtils.SafeToInt(jobj.get("recordsaffected"), 0);
    }
    return retValue;
  }

  /**
   * Security level above 1 wins over the remote broker setting; only when neither applies is the
   * content posted directly to strUrl.
   */
  private void getJSONObject(String strUrl, String strContent) throws Exception {
    if (connection == null) {
      return;
    }
    else if (connection.getSecurityLevel() > 1) {
      getSecureJSONObject(strContent);
      return;
    }
    else if (connection.useRemoteBroker()) {
      getRemoteJSONObject(strUrl, strContent);
      return;
    }

    ByteArrayBuffer strBuffer = downloadData(strUrl, strContent);

    // Runs once the download returns; if downloadData throws, this removal is skipped.
    connection.getHolder().remove(this);

    if (strBuffer == null) {
      jsonObject = null;
      return;
    }

    // Bytes are decoded with the platform default charset before trimming.
    String strAux = (new String(strBuffer.buffer())).trim();

    // Skip any leading text before the JSON payload
    int i = 0;
    // Finds the first '{' or '['; e.g. "OK {\"a\":1}" gives i = 3, so only "{\"a\":1}" is parsed.
    while (i < strAux.length() && '{' != strAux.charAt(i) && '[' != strAux.charAt(i)) {
      ++i;
    }

    if (i<strAux.length()) {

      if (i > 0) {
        strAux = strAux.substring(i);
      }

      // A top-level array is wrapped under "##ROWS##" so JSONResultSet is always handed an object.
      if (strAux.startsWith("[")) {
        jsonObject = new JSONObject();
        jsonObject.put("##ROWS##", new JSONArray(strAux));
      } else{

        jsonObject = new JSONObject(strAux);

        if (jsonObject.has("error")) {
          throw new SQLException(jsonObject.getString("error"));
        }

        // Applies only when "d" is the sole key, so replies with other fields beside "d" are left
        // as they are.
        if (jsonObject.has(WCF_DATASERVICE_TAG) && jsonObject.length() == 1) {
          jsonObject.put("##ROWS##", jsonObject.get(WCF_DATASERVICE_TAG));
          jsonObject.remove(WCF_DATASERVICE_TAG);
        }
      }
    } else {
      // Text with no '{' or '[' is kept whole under "result", e.g. "OK" becomes {"result":"OK"}
      // and an empty reply becomes {"result":""}.
      jsonObject = new JSONObject();
      jsonObject.put("result", strAux);
    }
  }

  /**
   * Broker path: the content goes unencrypted inside a WrapperMessage marked "block" and is posted
   * to the base URL plus "/SendMessage/"; only the reply block is decrypted, with the "logonkey"
   * crypto value.
   */
  private void getRemoteJSONObject(String strUrl, String strContent) throws Exception {
    if (connection == null) {
      return;
    }

    WrapperMessage message = new WrapperMessage(connection.getSessionId(),
                              connection.getRemoteMapped(),
                              connection.getRemoteDest(),
                              strContent,
                              "block");

    ByteArrayBuffer strBuffer = downloadData(connection.getUrlAddress()+ "/SendMessage/", message.toJsonString());

    connection.getHolder().remove(this);

    if (strBuffer == null) {
      jsonObject = null;
      return;
    }

    String strAux = new String(strBuffer.buffer()).trim();
    JSONObject errJson = new JSONObject(strAux);

    String body = null;

    // A reply counts as a result only if its "data" object carries the same "id" as the message
    // sent and a "block"; the decrypted block must be JSON whose "data" string is the real body.
    if (errJson.has("data")) {
      errJson = errJson.getJSONObject("data");

      if (errJson.has("id") && errJson.getString("id").equals(message.getID()) &&
              errJson.has("block")) {

        /* It needs to decrypt body */
        body = createDecryptBody(StringUtils.SafeToString(connection.getCryptoData().get("logonkey")),
                errJson.getString("block"));

        if (!TextUtils.isEmpty(body)) {
          errJson = new JSONObject(body);
          body = errJson.getString("data");
        }
      }
    }

    // Unlike the secure path, a reply without a usable body is kept as the result itself (the
    // inner "data" object when there was one), so server errors reach the result set.
    if (TextUtils.isEmpty(body)) {
      jsonObject = errJson;
      return;
    }

    // Same normalization as the plain path: skip leading text, wrap arrays under "##ROWS##", throw
    // on "error", unwrap a lone "d", or store non-JSON text under "result".
    int i = 0;
    while (i < body.length() && '{' != body.charAt(i) && '[' != body.charAt(i)) {
      ++i;
    }

    if (i<body.length()) {
      if (i > 0) {
        body = body.substring(i);
      }

      if (body.startsWith("[")) {
        jsonObject = new JSONObject();
        jsonObject.put("##ROWS##", new JSONArray(body));
      } else{

        jsonObject = new JSONObject(body);

        if (jsonObject.has("error")) {
          throw new SQLException(jsonObject.getString("error"));
        }

        if (jsonObject.has(WCF_DATASERVICE_TAG) && jsonObject.length() == 1) {
          jsonObject.put("##ROWS##", jsonObject.get(WCF_DATASERVICE_TAG));
          jsonObject.remove(WCF_DATASERVICE_TAG);
        }
      }
    } else {
      jsonObject = new JSONObject();
      jsonObject.put("result", body);
    }
  }

  /**
   * Secure path: the query is packed into a QueryMessage with app name, session id, auth token and
   * device id, encrypted with the "logonkey" crypto value, wrapped, posted to "/Action/", and the
   * reply block is decrypted the same way.
   */
  private void getSecureJSONObject(String strContent) throws Exception {
    if (connection == null) {
      return;
    }

    // Without an auth token no request is sent and no result is left.
    if (TextUtils.isEmpty(connection.getAuthToken())) {
      jsonObject = null;
      return;
    }

    QueryMessage queryMessage = new QueryMessage(connection.getAppName(),
                               connection.getSessionId(),
                               connection.getAuthToken(),
                               Utils.getDeviceId(connection.getContext()),
                               strContent);

    WrapperMessage message;

    // With a broker the wrapper also names the remote mapping and destination; otherwise it holds
    // only the session id and the encrypted body.
    if (connection.useRemoteBroker()) {
      message = new WrapperMessage(connection.getSessionId(),
                                   connection.getRemoteMapped(),
                                   connection.getRemoteDest(),
                                   createEncryptBody(StringUtils.SafeToString(connection.getCryptoData().get("logonkey")),
                                   queryMessage.toJsonObject().toString()));
    } else {
      message = new WrapperMessage(connection.getSessionId(),
                                   createEncryptBody(StringUtils.SafeToString(connection.getCryptoData().get("logonkey")),
                                   queryMessage.toJsonObject().toString()));
    }

    ByteArrayBuffer strBuffer = downloadData(connection.getUrlAddress()+ "/Action/", message.toJsonString());

    connection.getHolder().remove(this);

    if (strBuffer == null) {
      jsonObject = null;
      return;
    }

    String strAux = (new String(strBuffer.buffer())).trim();
    JSONObject errJson = new JSONObject(strAux);

    String body = null;

    // The reply "id" must equal the id of the message just sent, so a block answering another
    // message is not decrypted.
    if (errJson.has("data")) {
      errJson = errJson.getJSONObject("data");

      if (errJson.has("id") && errJson.getString("id").equals(message.getID()) &&
              errJson.has("block")) {

        /* It needs to decrypt body */
        body = createDecryptBody(StringUtils.SafeToString(connection.getCryptoData().get("logonkey")),
                errJson.getString("block"));

        if (!TextUtils.isEmpty(body)) {
          errJson = new JSONObject(body);
          body = errJson.getString("data");
        }
      }
    }

    // Here a missing body leaves null, not the raw reply, so result sets built from it see no
    // data.
    if (TextUtils.isEmpty(body)) {
      jsonObject = null;
      return;
    }

    int i = 0;
    while (i < body.length() && '{' != body.charAt(i) && '[' != body.charAt(i)) {
      ++i;
    }

    if (i<body.length()) {
      if (i > 0) {
        body = body.substring(i);
      }

      if (body.startsWith("[")) {
        jsonObject = new JSONObject();
        jsonObject.put("##ROWS##", new JSONArray(body));
      } else{

        jsonObject = new JSONObject(body);

        if (jsonObject.has("error")) {
          throw new SQLException(jsonObject.getString("error"));
        }

        if (jsonObject.has(WCF_DATASERVICE_TAG) && jsonObject.length() == 1) {
          jsonObject.put("##ROWS##", jsonObject.get(WCF_DATASERVICE_TAG));
          jsonObject.remove(WCF_DATASERVICE_TAG);
        }
      }
    } else {
      jsonObject = new JSONObject();
      jsonObject.put("result", body);
    }

  }

  /**
   * Turns WHERE text into form-encoded pairs. Trace "NAME='Ann Lee' AND AGE=3": '=' makes "NAME"
   * the field; the quotes toggle string mode so the inner space stays in the token; the next space
   * closes the pair as "NAME=Ann+Lee"; "AND" just resets; "AGE=3" is flushed after the loop,
   * giving "NAME=Ann+Lee&AGE=3".
   */
  private static String createUrlQueryParameters(String strSql) {
    if (TextUtils.isEmpty(strSql)) {
      return "";
    }

    final StringBuilder sBuilder = new StringBuilder();
    boolean bStartString = false;
    String field = "";
    StringBuffer sbToken = new StringBuffer();

    if (!TextUtils.isEmpty(strSql)) {
      for (int i=0; i<strSql.length(); i++) {
        char c = strSql.charAt(i);
        switch(c) {
          case ' ':
            if (bStartString) {
              sbToken.append(c);
            } else {
              if ("AND".equalsIgnoreCase(sbToken.toString()) || "OR".equalsIgnoreCase(sbToken.toString())) {
                sbToken = new StringBuffer();
                field = "";
                continue;
              }

              // A field name waiting for its operator, or the gap between an operator and its
              // value, is kept.
              if ("".equals(field) ? StringUtils.IsOperatorNext(strSql, i)
                      : sbToken.length() == 0 && strSql.charAt(i - 1) != '\'') {
                break;
              }

              String value = sbToken.toString();
              sbToken = new StringBuffer();

              if (!"".equals(field)) {
                if (field.indexOf('.') != -1) { //Gestionamos los alias o utilizar el mismo nombre
                  field = field.substring(field.indexOf('.')+1);
                }

                // Comparison signs left in the field are blanked and trimmed away, e.g. "AGE>=5"
                // yields field "AGE>" and the pair "AGE=5".
                field = field.replace('>', ' ').replace('<', ' ');

                if (sBuilder.length()>0) {
                  sBuilder.append("&");
                }

                sBuilder.append(URLEncoder.encode(field.trim())).append("=").append(URLEncoder.encode(value));
              }

              field = "";
            }
            break;
          // Outside quotes a bracket closes a pending condition, e.g. "(A=1)" yields "A=1"; the
          // brackets are never copied.
          case '(':
          case ')':
            if (bStartString) {
              sbToken.append(c);
            } else {
              if (!"".equals(field)) {
                String value = sbToken.toString();
                sbToken = new StringBuffer();

                if (field.indexOf('.') != -1) { //Gestionamos los alias o utilizar el mismo nombre
                  field = field.substring(field.indexOf('.')+1);
                }

                field = field.replace('>', ' ').replace('<', ' ');

                if (sBuilder.length()>0) {
                  sBuilder.append("&");
                }

                sBuilder.append(URLEncoder.encode(field.trim())).append("=").append(URLEncoder.encode(value));

                field = "";
              }
            }
            break;
          // Outside quotes the token so far becomes the field name, and the value starts
          // collecting afresh.
          case '=':
            if (bStartString) {
              sbToken.append(c);
            } else {
              field = sbToken.toString();
              sbToken = new StringBuffer();
            }
            break;
          // Quotes only switch string mode and are never copied into the value.
          case '\'':
            bStartString = !bStartString;
           break;
          default:
            sbToken.append(c);
            break;
        }
      }

      // A condition that ends the filter has no space or bracket after it, so it is added here.
      if (!"".equals(field)) {
        if (field.indexOf('.') != -1) {
          field = field.substring(field.indexOf('.')+1);
        }

        field = field.replace('>', ' ').replace('<', ' ');

        if (sBuilder.length()>0) {
          sBuilder.append("&");
        }

        // Whatever is left in the token after the loop is the value of that last condition.
        sBuilder.append(URLEncoder.encode(field.trim())).append("=").append(URLEncoder.encode(sbToken.toString()));
      }
    }

    return sBuilder.toString();
  }

  /**
   * Same tokenizer as createUrlQueryParameters, but field names are dropped and only the encoded
   * values are joined with '/', e.g. "ID=5 AND TYPE='x'" gives "5/x".
   */
  private static String createGetUrlQueryParameters(String strSql) {
    if (TextUtils.isEmpty(strSql)) {
      return "";
    }

    final StringBuilder sBuilder = new StringBuilder();
    boolean bStartString = false;
    String field = "";
    StringBuffer sbToken = new StringBuffer();

    if (!TextUtils.isEmpty(strSql)) {
      for (int i=0; i<strSql.length(); i++) {
        char c = strSql.charAt(i);
        switch(c) {
          case ' ':
            if (bStartString) {
              sbToken.append(c);
            } else {
              if ("AND".equalsIgnoreCase(sbToken.toString()) || "OR".equalsIgnoreCase(sbToken.toString())) {
                sbToken = new StringBuffer();
                field = "";
                continue;
              }

              // As in the POST version, a space that precedes an operator or sits before a value
              // does not close the condition.
              if ("".equals(field) ? StringUtils.IsOperatorNext(strSql, i)
                      : sbToken.length() == 0 && strSql.charAt(i - 1) != '\'') {
                break;
              }

              String value = sbToken.toString();
              sbToken = new StringBuffer();

              if (!"".equals(field)) {
                if (field.indexOf('.') != -1) { //Gestionamos los alias o utilizar el mismo nombre
                  field = field.substring(field.indexOf('.')+1);
                }

                field = field.replace('>', ' ').replace('<', ' ');

                if (sBuilder.length()>0) {
                  sBuilder.append("/");
                }

                sBuilder.append(URLEncoder.encode(value));
              }

              field = "";
            }
            break;
          case '(':
          case ')':
            if (bStartString) {
              sbToken.append(c);
            } else {
              if (!"".equals(field)) {
                String value = sbToken.toString();
                sbToken = new StringBuffer();

                if (field.indexOf('.') != -1) { //Gestionamos los alias o utilizar el mismo nombre
                  field = field.substring(field.indexOf('.')+1);
                }

                field = field.replace('>', ' ').replace('<', ' ');

                if (sBuilder.length()>0) {
                  sBuilder.append("/");
                }

                sBuilder.append(URLEncoder.encode(value));

                field = "";
              }
            }
            break;
          case '=':
            if (bStartString) {
              sbToken.append(c);
            } else {
              field = sbToken.toString();
              sbToken = new StringBuffer();
            }
            break;
          case '\'':
            bStartString = !bStartString;
            break;
          default:
            sbToken.append(c);
            break;
        }
      }

      // A condition that ends the filter has no space or bracket after it, so it is added here.
      if (!"".equals(field)) {
        if (sBuilder.length()>0) {
          sBuilder.append("/");
        }

        // The trailing value is added without the field trimming done above, since the field name
        // is not emitted here.
        sBuilder.append(URLEncoder.encode(sbToken.toString()));
      }
    }

    return sBuilder.toString();
  }

  /**
   * Picks how the parsed query reaches the server: form pairs from the WHERE sentence when bit 2
   * of the flags is set, a bare filter when SQL queries are disabled, '/'-joined values for GET,
   * and the regenerated SQL otherwise.
   */
  public ResultSet executeQuery(SqlParser theSql, int theFlags) throws Exception
  {
    if (theSql==null) {
      return null;
    }

    if ((connection.getFlags() & 2) > 0) {
      // In this branch the WHERE sentence is passed to the tokenizer without removing a leading
      // "where ".
      String url = createUrlQueryParameters(theSql.GetWhereSentence());
      getJSONObject(connection.getUrlAddress(), url);
      return(new JSONResultSet(this, jsonObject, connection.getFlags()));
    }

    if (connection.isSqlQueryDisabled()) {

      String extractedFrom = "";

      // If the filter cannot be read, an empty filter is used and the table-name fallback below
      // applies.
      try {
        String queryFilter = theSql.GetWhereSentence();
        if (!TextUtils.isEmpty(queryFilter)) {
          extractedFrom = queryFilter.trim();
        }
      } catch (Exception ex) {
        //No se puede recuperar el filtro del query. Dejamos tal cual
        ex.printStackTrace();
      }

      // The check wants "where " with a trailing space, in any case, so "WHERE A=1" becomes "A=1".
      if (extractedFrom.toLowerCase().startsWith("where ")) {
        extractedFrom = extractedFrom.substring("where ".length()).trim();
      } else if (TextUtils.isEmpty(extractedFrom)) {
        // With no filter at all, the table name alone is sent as the request body.
        extractedFrom = theSql.getTableFrom().getTableName();
      }

      // Only when the connection asks for URL-encoded posts is the filter turned into name=value
      // pairs; otherwise the bare condition text is sent.
      if (connection.isPostUrlEncode()) {
        extractedFrom = createUrlQueryParameters(extractedFrom);
      }

      getJSONObject(connection.getUrlAddress(), extractedFrom);

      return(new JSONResultSet(this, jsonObject, connection.getFlags()));
    }

    else if ("GET".equals(connection.getMethod())) {

      String extractedFrom = "";

      try {
        String queryFilter = theSql.GetWhereSentence();
        if (!TextUtils.isEmpty(queryFilter)) {
          extractedFrom = queryFilter.trim();
        }
      } catch (Exception ex) {
        //No se puede recuperar el filtro del query. Dejamos tal cual
        ex.printStackTrace();
      }

      if (extractedFrom.toLowerCase().startsWith("where ")) {
        extractedFrom = extractedFrom.substring("where ".length()).trim();
      }

      // For GET the values become a '/'-separated string handed to the download as its content.
      extractedFrom = createGetUrlQueryParameters(extractedFrom);
      getJSONObject(connection.getUrlAddress(), extractedFrom);
    } else {
      getJSONObject(connection.getUrlAddress(), theSql.RegenerateSql());
    }
    return(new JSONResultSet(this, jsonObject, connection.getFlags()));
  }

  /**
   * Sends the object in the form JSONSerializer.getObjecttoString gives it, and wraps the reply
   * like any query; a null object returns null without a request.
   */
  public ResultSet executeQuery(IXoneObject theObject, int theFlags) throws Exception
  {
    if (theObject==null) {
      return null;
    }

    //Obtenemos el objeto mapeado y se lo pasamos al application
    getJSONObject(connection.getUrlAddress(), JSONSerializer.getObjecttoString(theObject));

    return(new JSONResultSet(this, jsonObject, connection.getFlags()));
  }

  public void beginTrans() {
    // Drops anything already queued, so a new transaction starts empty.
    cleanAllData();
    bStartTransaction = true;
  }

  public void rollback()
  {
    // Discards queued statements without sending them.
    cleanAllData();
    bStartTransaction = false;
  }

  public Object commit() throws Exception {
    // The flag is cleared before sending, so later execute calls go straight out even if this
    // commit throws.
    bStartTransaction = false;

    // An empty transaction returns 0 without any request.
    if (lstSqls.size() == 0) {
      return 0;
    }

    int retValue;
    try {
      retValue = executeSqlsList(connection.getUrlAddress(), lstSqls);
    } finally {
      cleanAllData();
    }
    return retValue;
  }

  private void cleanAllData() {
    try {
      // Recreates the list if it is null, otherwise empties it in place.
      if (lstSqls == null) {
        lstSqls = new ArrayList<String>();
      } else {
        lstSqls.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Only security level 1 sends credentials as headers: a "LoginCall" marker for login calls,
   * otherwise Basic auth over Base64 of "user:pass" (user "u", password "p" encodes "u:p"). Higher
   * levels carry identity inside the encrypted messages instead.
   */
  private ArrayList<Pair<String, String>> getHeaders() {

    ArrayList<Pair<String, String>> headList = new ArrayList<Pair<String, String>>();

    if (connection.getSecurityLevel() == 1) {
      if (connection.isLoginCall()) {
        headList.add(new Pair<String, String>("LoginCall", "true"));
      } else {
        String userPassword = connection.getUserName() + ':' + connection.getUserPass();

        userPassword = Base64.encodeBytes(userPassword.getBytes());

        headList.add(new Pair<String, String>("Authorization", "Basic " + userPassword));
      }
    }

    // The "EndPoint" header is added for every security level whenever the connection has one.
    if (!TextUtils.isEmpty(connection.getEndPoint())) {
      headList.add(new Pair<String, String>("EndPoint", connection.getEndPoint()));
    }

    return headList;
  }

  private ByteArrayBuffer downloadData(String strUrl,
                                       String post) throws Exception {

    // The thread takes all transport settings from the connection: method, content type, headers
    // and certificate options.
    JsonDownloadThread downThread = new JsonDownloadThread(connection.getContext(),
                                                          strUrl,
                                                          connection.getMethod(),
                                                          post,
                                                          getHeaders(),
                                                          connection.isCertificatePinningEnabled(),
                                                          connection.getLocalCertPath(),
                                                          connection.isAllowingUnsafeCertificates(),
                                                          connection.getContentType());

    return downloadData(downThread);
  }

  @Nullable
  private ByteArrayBuffer downloadData(JsonDownloadThread downThread) throws Exception {
    int counter = 0;
    // The loop sleeps 100 ms per step, so a timeout of 30 gives 300 steps, about 30 seconds of
    // waiting.
    int maxTimeout = connection.getTimeout() * 10;

    downThread.start();

    while (!downThread.isFinished() && (counter < maxTimeout) && !bCancelProcess) {
      try {
        Thread.sleep(100);
        Thread.yield();
        counter++;
      } catch (InterruptedException e) {
        break;
      }
    }

    // A cancelled download is interrupted if still running, and null is returned even when it had
    // already finished.
    if (bCancelProcess && !downThread.isFinished()) {
      downThread.interrupt();
    }

    if (bCancelProcess) {
      return null;
    }

    // Reaching the step limit interrupts the thread and raises TimeoutException with the localized
    // json_timeout text.
    if (counter >= maxTimeout) {
      downThread.interrupt();
      throw new TimeoutException(getString(R.string.json_timeout));
    }

    // An exception caught on the download thread is rethrown here on the caller's thread.
    Exception eThread = downThread.getAndClearLastException();
    if (eThread != null) {
      throw eThread;
    }

    return downThread.getBuffer();
  }

  /**
   * Produces Base64 of salt (16 bytes), IV (16 bytes) and AES ciphertext, with the key from
   * CryptoHelper.deriveKey over userKey and the fresh salt; createDecryptBody(String, String)
   * reads the same layout back.
   */
  private String createEncryptBody(String userKey, String body) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException,
          IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {

    ByteArrayOutputStream out = null;
    try {
      /* We generate a random salt*/
      byte[] salt = CryptoHelper.generateRandomByteArray(16);

      /* Let's create an IV*/
      byte[] iv = CryptoHelper.generateRandomByteArray(16);

      // deriveKey gets the same 1000 and 128 arguments as in createDecryptBody, which both sides
      // need in order to arrive at the same key.
      SecretKeySpec secretKey = CryptoHelper.deriveKey(userKey, salt, 1000, 128);

      /* Since we want to save the salt along side the encrypted text we will write an output stream */
      out = new ByteArrayOutputStream();

      out.write(salt);

      /* We are including the IV in a second block*/
      out.write(iv);

      /* We save the encrypted plain text data situated in data byte array starting from position 0 up to data length */
      byte[] encodedData = CryptoHelper.encryptAesData(body.getBytes(), secretKey, iv);
      out.write(encodedData);

      return Base64.encodeBytes(out.toByteArray());

    } finally {
      Utils.closeSafely(out);
    }
  }

  @NonNull
  private String createDecryptBody(String userKey, String header) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException,
          IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {

    byte[] secCrypto = Base64.decode(header);

    /* Let's get the salt and the encrypted buffer */
    ByteArrayInputStream buffDec = new ByteArrayInputStream(secCrypto);
    // The first 16 bytes are the salt and the next 16 the IV, mirroring createEncryptBody.
    byte[] salt = new byte[16];
    buffDec.read(salt);

    /* Now let's get iv*/
    byte[] iv = new byte[16];
    buffDec.read(iv);

    /* Now let's get data*/
    byte[] encData = new byte[secCrypto.length - 32];
    buffDec.read(encData);

    SecretKeySpec key = CryptoHelper.deriveKey(userKey, salt, 1000, 128);

    byte[] decData = CryptoHelper.decryptAesData(encData, key, iv);

    return new String(decData);
  }

  /**
   * Variant for a raw key with no salt: the block is IV (16 bytes) followed by ciphertext, and the
   * key bytes are used directly as the AES key; getTokenFromAuth uses it with the login message's
   * client key.
   */
  @NonNull
  private String createDecryptBody(byte[] key, String header) throws IOException, NoSuchPaddingException,
          InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

    byte[] secCrypto = Base64.decode(header);

    /* Let's get the encrypted buffer */
    ByteArrayInputStream buffDec = new ByteArrayInputStream(secCrypto);

    /* Now let's get iv*/
    byte[] iv = new byte[16];
    buffDec.read(iv);

    /* Now let's get data*/
    byte[] encData = new byte[secCrypto.length - 16];
    buffDec.read(encData);

    SecretKeySpec sks = new SecretKeySpec(key, "AES");

    byte[] decData = CryptoHelper.decryptAesData(encData, sks, iv);

    return new String(decData);
  }

  /**
   * Login: a LoginMessage encrypted with the "logonkey" crypto value is posted to "/Auth/", and
   * the reply block is decrypted with the client key returned by logonMessage.getCK(). It returns
   * the decrypted object only when it holds "token"; every other outcome throws SecurityException.
   */
  @NonNull
  public JSONObject getTokenFromAuth(String p_User, String p_Password) throws Exception {
    JSONObject retObj;

    LoginMessage logonMessage = new LoginMessage(connection.getAppName(),
                                 connection.getSessionId(),
                                 Utils.getDeviceId(connection.getContext()),
                                 p_User, p_Password);

    String body = createEncryptBody(StringUtils.SafeToString(connection.getCryptoData().get("logonkey")),
                                    logonMessage.toJsonString());
    WrapperMessage message;

    if (connection.useRemoteBroker()) {
      // No session exists yet, so the broker wrapper is given an empty session id.
      message = new WrapperMessage("",
              connection.getRemoteMapped(),
              connection.getRemoteDest(),
              body);
    } else {
      message = new WrapperMessage(body);
    }

    ByteArrayBuffer strBuffer = downloadData(connection.getUrlAddress()+ "/Auth/", message.toJsonString());

    // A cancelled download leaves no reply, which is treated as a failed login.
    if (strBuffer == null) {
      throw new SecurityException("Cannot get security auth token!");
    }

    String strAux = (new String(strBuffer.buffer())).trim();
    retObj = new JSONObject(strAux);

    // An explicit false "result" fails at once with the server's "err" text, or a generic message
    // when that text is empty.
    if (retObj.has("result") && !JsonUtils.SafeGetBoolean(retObj, "result", false)) {

      String errMsg = retObj.getString("err");

      if (TextUtils.isEmpty(errMsg)) {
        errMsg = "Cannot get security auth token!";
      }

      throw new SecurityException(errMsg);
    }

    if (retObj.has("data")) {
      retObj = retObj.getJSONObject("data");

      // The block is only trusted when its "id" matches the message just sent.
      if (retObj.has("id") && retObj.getString("id").equals(message.getID()) &&
              retObj.has("block")) {

        /* It needs to decrypt body */
        String data = createDecryptBody(logonMessage.getCK(),
                        retObj.getString("block"));
        retObj = new JSONObject(data);

        if (retObj.has("token")) {
          // The client key is added as Base64 under "ck", so the caller gets back the key needed
          // for this login's replies.
          retObj.put("ck", Base64.encodeBytes(logonMessage.getCK()));
          return retObj;
        }
      }
    }

    //Cuando da error el token
    if (retObj.has("err")) {
      String err = JsonUtils.SafeGetString(retObj, "err", null);

      if (!TextUtils.isEmpty(err)) {
        // A non-empty "err" in the reply becomes the exception message; otherwise the generic
        // failure below is thrown.
        throw new SecurityException("Cannot get security auth token. Error returned: " + err);
      }
    }

    throw new SecurityException("Cannot get security auth token!");
  }

  @NonNull
  private String getString(int nStringResourceId) {
    // Resolves the resource through the connection's Android context.
    return connection.getContext().getString(nStringResourceId);
  }
}
