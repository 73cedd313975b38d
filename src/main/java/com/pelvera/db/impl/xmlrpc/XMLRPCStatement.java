/*
 * Runs SQL text and data objects as XML-RPC calls against the connection's URL, using the table
 * name, or the connection's method name, as the remote method. Insert-style statements become a
 * positional array of their field values, read from "##n##" field keys, while query statements
 * become the values found in their WHERE clause, in order. Between beginTrans and commit, execute
 * only buffers rows per table, and commit sends them all in one call. Each call goes through
 * getRPCData, which runs the request on a worker thread, polls until it ends and leaves the reply
 * in _rpcresult to be wrapped in an XMLRPCResultSet.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.utils.Base64;

public class XMLRPCStatement implements Statement
{
    /**
     * Supplies the URL, method name, flags, timeout and Android context; close() closes it as
     * well.
     */
    XMLRPCConnection _cnn;
    /**
     * True between beginTrans and commit or rollback; while set, execute(SqlParser) buffers rows
     * instead of calling the server.
     */
    private boolean _startTrans = false;
    /**
     * Buffered rows per table name during a transaction; each row is the positional value array
     * built by createObjectLevel.
     */
    private Hashtable<String, Vector<Object[]>> _tableData;
    /**
     * Table names in the order their first row was buffered, since the Hashtable keeps no order;
     * commit treats the first entry as the main table.
     */
    private List<String> _tableIndex;
    /**
     * Reply of the last finished call, read when each XMLRPCResultSet is built; cleared on failure
     * and by cleanAllData.
     */
    private Object _rpcresult;
    /**
     * Token of the newest request; a worker thread writes its result, error or end flag only while
     * its own token is still the current one.
     */
    private Object _currentRequest;
    /**
     * Set by the worker when its call ends, whether it succeeded or failed; polled by getRPCData.
     */
    protected boolean _endRequest;
    /**
     * Error text of the current request, or null; a non-empty value stops the polling and is
     * rethrown.
     */
    protected String sLastErrorMessage;

    public XMLRPCStatement(XMLRPCConnection cnn)
    {
        _cnn = cnn;
    }

    /**
     * Closing the statement closes the shared connection too.
     */
    public void close()
    {
        _cnn.close();
    }

    public Object execute(String sSql) throws Exception
    {
        SqlParser sp = new SqlParser("ROWID");
        sp.ParseSqlString(sSql);
        return execute(sp);
    }

    /**
     * Parses the text after the first two characters of a field key, up to the next "##" or the
     * end. "##3##" gives 3 and "##12" gives 12; "NAME" yields "ME", which fails to parse, and a
     * key shorter than two characters throws inside substring, so both return -1.
     */
    private int getIndexFromMacro(String sKey)
    {
        int nIndex = -1;
        int nEndMacro = sKey.indexOf("##", 2);
        if (nEndMacro < 0)
            nEndMacro = sKey.length();
        try
        {
            nIndex = Integer.parseInt(sKey.substring(2, nEndMacro));
        }
        catch (Exception e)
        {
            nIndex = -1;
        }
        return nIndex;
    }

    /**
     * Counts keys that carry a valid index. This is only the starting array length, because
     * indexes may skip numbers and the callers grow the array when they do.
     */
    private int getIndexFieldsCount(SqlParser sp)
    {
        Enumeration<String> eKeys = sp.GetFields().keys();
        int nCount = 0;
        while (eKeys.hasMoreElements())
        {
            String sKey = eKeys.nextElement();
            int nIndex = getIndexFromMacro(sKey);
            if (nIndex >= 0)
                nCount++;
        }
        return nCount;
    }

    /**
     * Builds one positional row the same way execute(SqlParser) does and appends it to the buffer
     * for the statement's table, creating that table's list and its place in _tableIndex on first
     * use.
     */
    private void createObjectLevel(SqlParser sp)
    {
        String sTableName = sp.GetTableName();
        int nDataLength = getIndexFieldsCount(sp);
        if (nDataLength == 0)
            return;
        // Slots start as "" so that indexes covered by the count but set by no key still send an
        // empty string.
        Vector oValues = new Vector<Object>();
        oValues.setSize(nDataLength);
        for (int nInit = 0; nInit < nDataLength; nInit++)
            oValues.set(nInit, "");
        Enumeration<String> eKeys = sp.GetFields().keys();
        while (eKeys.hasMoreElements())
        {
            String sKey = eKeys.nextElement();
            int nIndex = getIndexFromMacro(sKey);
            if (nIndex >= 0)
            {
                String sValue = sp.GetFields().get(sKey);
                // SQL NULL becomes an empty string, then one quote is removed from each end, so
                // 'abc' gives abc.
                if (TextUtils.equals("NULL", sValue))
                    sValue = "";
                if (sValue.startsWith("'"))
                    sValue = sValue.substring(1);
                if (sValue.endsWith("'"))
                    sValue = sValue.substring(0, sValue.length() - 1);
                // With keys ##0## and ##5## the count is 2, so index 5 grows the array to 6; slots
                // 2 to 4 are added as null, not "".
                if (nIndex >= nDataLength)
                {
                    nDataLength = nIndex + 1;
                    oValues.setSize(nDataLength);
                }
                Integer nType;
                nType = sp.GetFieldType(sKey);
                // Type 1 values are Base64 text decoded to bytes; if decoding throws, the error is
                // printed and the slot keeps its earlier value.
                if (nType == 1)
                {
                    try
                    {
                        oValues.set(nIndex, Base64.decode(sValue));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    oValues.set(nIndex, sValue);
            }
        }
        Object oRetValues[] = new Object[nDataLength];
        oValues.copyInto(oRetValues);

        if (_tableIndex == null)
            _tableIndex = new ArrayList<>();

        if (_tableData == null)
            _tableData = new Hashtable<>();

        if (!_tableData.containsKey(sTableName))
            _tableData.put(sTableName, new Vector<Object[]>());

        if (!_tableIndex.contains(sTableName))
            _tableIndex.add(sTableName);

        _tableData.get(sTableName).add(oRetValues);
    }

    /**
     * Outside a transaction, sends the statement's indexed field values as one positional array to
     * the remote method named after its table and wraps the reply with flags 0. Returns null for a
     * null parser or a statement with no indexed fields; inside a transaction it only buffers the
     * row and returns true.
     */
    public Object execute(SqlParser sp) throws Exception
    {
        if (sp == null)
            return null;
        if (_startTrans)
        {
            createObjectLevel(sp);
            return true;
        }
        int nDataLength = getIndexFieldsCount(sp);
        if (nDataLength == 0)
            return null;
        Vector oValues = new Vector<Object>();
        oValues.setSize(nDataLength);
        for (int nInit = 0; nInit < nDataLength; nInit++)
            oValues.set(nInit, "");
        String sTableName = sp.GetTableName();
        Enumeration<String> eKeys = sp.GetFields().keys();
        while (eKeys.hasMoreElements())
        {
            String sKey = eKeys.nextElement();
            int nIndex = getIndexFromMacro(sKey);
            if (nIndex >= 0)
            {
                String sValue = sp.GetFields().get(sKey);
                if (TextUtils.equals("NULL", sValue))
                    sValue = "";
                if (sValue.startsWith("'"))
                    sValue = sValue.substring(1);
                if (sValue.endsWith("'"))
                    sValue = sValue.substring(0, sValue.length() - 1);
                if (nIndex >= nDataLength)
                {
                    nDataLength = nIndex + 1;
                    oValues.setSize(nDataLength);
                }
                Integer nType;
                nType = sp.GetFieldType(sKey);
                // Unlike in createObjectLevel, a Base64 decoding error here propagates to the
                // caller.
                if (nType == 1)
                {
                    oValues.set(nIndex, Base64.decode(sValue));
                }
                else
                    oValues.set(nIndex, sValue);
            }
        }

        Object oRetValues[] = new Object[nDataLength];
        oValues.copyInto(oRetValues);

        getRPCData(_cnn._urlAddress, sTableName, oRetValues);
        return new XMLRPCResultSet(this, _rpcresult, 0, 0);
    }

    /**
     * Looks up a string resource through the connection's context; returns "" when there is no
     * connection.
     */
    public String getLocalizateMessage(int resId)
    {
        if (_cnn != null)
        {
            return _cnn.getContext().getString(resId);
        } else
            return "";
    }

    /**
     * Turns the WHERE clause into an ordered list of values and calls the remote method named
     * after the FROM table with them; only values are sent, not keys. For A.ID = 5 AND NAME = 'x
     * y' the scan gives ["5", "x y"]: A.ID becomes a pending key at its space, '=' makes it the
     * key, the space after 5 emits "5", AND resets the state, and the quoted value is added after
     * the loop.
     */
    public ResultSet executeQuery(String sSql, int processId) throws Exception
    {
        StringBuilder sSBData = new StringBuilder();
        // Uso el SQLParser para parsear el Where
        SqlParser sp = new SqlParser("ROWID");
        sp.ParseSqlString(sSql);
        // Recupero lo que haya en el where
        String sTableName = sp.getTableFrom().getTableName();
        String sWhereSentence = sp.GetWhereSentence();
        int nIt = 0;
        StringBuffer sData = new StringBuffer();
        Vector oArrayValues = new Vector();

        if (!TextUtils.isEmpty(sWhereSentence))
        {
            String sKeyValue = "";
            String sPendingKey = "";
            String sValue;
            boolean bLookingCommaString = false;
            for (nIt = 0; nIt < sWhereSentence.length(); nIt++)
            {
                char cChar = sWhereSentence.charAt(nIt);
                switch (cChar)
                {
                    // Character 39 is a single quote; it toggles quoted mode and is itself
                    // dropped, so spaces, '=' and parentheses inside quotes stay part of the text.
                    case 39:
                        bLookingCommaString = !bLookingCommaString;
                        break;
                    // Character 32 is a space. Outside quotes it ends a word: AND or OR resets the
                    // key, a word after a key becomes that key's value, and any other word is kept
                    // as a pending key for a following '='.
                    case 32:
                        if (!bLookingCommaString)
                        {
                            // Leading and repeated spaces are skipped, but a space right after a
                            // closing quote is kept, so an empty quoted value '' still emits "".
                            if (sData.length() == 0 && (nIt == 0 || sWhereSentence.charAt(nIt - 1) != 39))
                                continue;
                            if ("AND".equalsIgnoreCase(sData.toString()) || "OR".equalsIgnoreCase(sData.toString()))
                            {
                                sData = new StringBuffer();
                                sKeyValue = "";
                            }
                            else
                            {
                                if (!"".equals(sKeyValue))
                                {
                                    sValue = sData.toString();
                                    sData = new StringBuffer();
                                    if (!"".equals(sKeyValue))
                                    {
                                        // Only the part after the first dot is kept as the key,
                                        // and a '>' or '<' left over from operators such as >=
                                        // becomes a space and is trimmed away.
                                        if (sKeyValue.indexOf('.') != -1)
                                            sKeyValue = sKeyValue.substring(sKeyValue.indexOf('.')+1);
                                        sKeyValue = sKeyValue.replace('>', ' ').replace('<', ' ');
                                        if (sSBData.length() > 0)
                                        {
                                            sSBData.append("&");
                                        }
                                        sSBData.append(java.net.URLEncoder.encode(sKeyValue.trim()));
                                        sSBData.append("=");
                                        sSBData.append(java.net.URLEncoder.encode(sValue));
                                        oArrayValues.add(sValue);
                                    }
                                    sKeyValue = "";
                                    continue;
                                }
                                sPendingKey = sData.toString();
                                sData = new StringBuffer();
                            }
                            sKeyValue = "";
                            continue;
                        }
                        else
                        {
                            sData.append(cChar);
                            continue;
                        }
                    // Character 61 is '='. Outside quotes, the text so far, or else the last word
                    // before it, becomes the key.
                    case 61:
                        if (!bLookingCommaString)
                        {
                            sKeyValue = sData.length() > 0 ? sData.toString() : sPendingKey;
                            sData = new StringBuffer();
                            continue;
                        }
                        else
                        {
                            sData.append(cChar);
                            continue;
                        }
                    // Characters 40 and 41 are parentheses; outside quotes they end a pending
                    // value just as a space does, and otherwise they are dropped without clearing
                    // the text gathered so far.
                    case 40:
                    case 41:
                        if (!bLookingCommaString)
                        {
                            if (!"".equals(sKeyValue))
                            {
                                sValue = sData.toString();
                                sData = new StringBuffer();
                                if (!"".equals(sKeyValue))
                                {
                                    if (sKeyValue.indexOf('.') != -1)
                                        sKeyValue = sKeyValue.substring(sKeyValue.indexOf('.')+1);
                                    sKeyValue = sKeyValue.replace('>', ' ').replace('<', ' ');
                                    if (sSBData.length() > 0)
                                    {
                                        sSBData.append("&");
                                    }
                                    sSBData.append(java.net.URLEncoder.encode(sKeyValue.trim()));
                                    sSBData.append("=");
                                    sSBData.append(java.net.URLEncoder.encode(sValue));
                                    oArrayValues.add(sValue);
                                }
                                sKeyValue = "";
                                break;
                            }
                        }
                        else
                        {
                            sData.append(cChar);
                        }
                        break;
                    default:
                        sData.append(cChar);
                }
            }
            if (!"".equals(sKeyValue))
                oArrayValues.add(sData.toString());
        }

        // A value that ends the clause with no following space or parenthesis is added after the
        // scan, because pairs are otherwise emitted only on a delimiter.
        Object oRetValues[] = new Object[oArrayValues.size()];
        oArrayValues.copyInto(oRetValues);

        getRPCData(_cnn._urlAddress, sTableName, oRetValues);

        // Query results carry the connection's flags, whereas execute passes 0.
        return new XMLRPCResultSet(this, _rpcresult, _cnn._flags, 0);
    }

    /**
     * Calls sMethodName at sMethodURLService on a new thread and waits by polling every 100 ms.
     * The poll limit is getTimeout() * 10, so a timeout of 30 allows 300 polls, about 30 seconds;
     * with no connection the limit is 600 polls. A reported error is rethrown as XMLRPCException,
     * an unfinished call ends in a localized timeout error, and any exception clears _rpcresult
     * before it propagates.
     */
    private void getRPCData(final String sMethodURLService, final String sMethodName, final Object[] oParameters) throws Exception
    {
        int nTimeout = 10 * 60;
        if (_cnn != null)
            nTimeout = _cnn.getTimeout() * 10;
        // A fresh token per call means a worker still running from an earlier timed-out call sees
        // a different _currentRequest and cannot overwrite this call's result or error.
        final Object oRequest = new Object();
        synchronized (this)
        {
            _currentRequest = oRequest;
            sLastErrorMessage = null;
            _endRequest = false;
        }
        try
        {
            new Thread(new Runnable()
            {

                public void run()
                {
                    URI uri = URI.create(sMethodURLService);
                    // The client takes the connection's certificate setting.
                    XMLRPCClient client = new XMLRPCClient(uri, _cnn.isAllowingUnsafeCertificates());
                    try
                    {
                        Object oResult = client.callEx(sMethodName, oParameters);
                        synchronized (XMLRPCStatement.this)
                        {
                            if (oRequest == _currentRequest)
                                _rpcresult = oResult;
                        }
                    } catch (XMLRPCException e)
                    {
                        e.printStackTrace();
                        synchronized (XMLRPCStatement.this)
                        {
                            if (oRequest == _currentRequest)
                                sLastErrorMessage = Utils.getThrowableMessage(e);
                        }
                    } finally
                    {
                        synchronized (XMLRPCStatement.this)
                        {
                            if (oRequest == _currentRequest)
                                _endRequest = true;
                        }
                    }
                }
            }).start();
            int i = 0;
            // Stops as soon as the worker ends, an error is reported, or the poll count is used
            // up.
            while (!_endRequest && (i++) < nTimeout & TextUtils.isEmpty(sLastErrorMessage))
            {
                Thread.sleep(100);
                Thread.yield();
            }
            // The error check comes before the end check because a failed call also sets
            // _endRequest in its finally block.
            if (!TextUtils.isEmpty(sLastErrorMessage))
                throw new XMLRPCException(sLastErrorMessage);
            if (!_endRequest)
                throw new XMLRPCException(getLocalizateMessage(R.string.xmlrpc_timeout));
        }
        catch (Exception e)
        {
            _rpcresult = null;
            throw e;
        }
    }

    /**
     * Applies the same WHERE scan as executeQuery(String, int) to an already parsed statement; the
     * remote method is sql.GetTableName() rather than the FROM table, and a value left at the end
     * of the clause is added after the loop.
     */
    public ResultSet executeQuery(SqlParser sql) throws Exception
    {
        StringBuilder sSBData = new StringBuilder();
        String sWhereSentence = sql.GetWhereSentence();
        int nIt = 0;
        StringBuffer sData = new StringBuffer();
        Vector oArrayValues = new Vector();

        if (!TextUtils.isEmpty(sWhereSentence))
        {
            String sKeyValue = "";
            String sPendingKey = "";
            String sValue;
            boolean bLookingCommaString = false;
            for (nIt = 0; nIt < sWhereSentence.length(); nIt++)
            {
                char cChar = sWhereSentence.charAt(nIt);
                switch (cChar)
                {
                    case 39:
                        bLookingCommaString = !bLookingCommaString;
                        break;
                    case 32:
                        if (!bLookingCommaString)
                        {
                            if (sData.length() == 0 && (nIt == 0 || sWhereSentence.charAt(nIt - 1) != 39))
                                continue;
                            if ("AND".equalsIgnoreCase(sData.toString()) || "OR".equalsIgnoreCase(sData.toString()))
                            {
                                sData = new StringBuffer();
                                sKeyValue = "";
                            }
                            else
                            {
                                if (!"".equals(sKeyValue))
                                {
                                    sValue = sData.toString();
                                    sData = new StringBuffer();
                                    if (!"".equals(sKeyValue))
                                    {
                                        if (sKeyValue.indexOf('.') != -1)
                                            sKeyValue = sKeyValue.substring(sKeyValue.indexOf('.')+1);
                                        sKeyValue = sKeyValue.replace('>', ' ').replace('<', ' ');
                                        if (sSBData.length() > 0)
                                        {
                                            sSBData.append("&");
                                        }
                                        sSBData.append(java.net.URLEncoder.encode(sKeyValue.trim()));
                                        sSBData.append("=");
                                        sSBData.append(java.net.URLEncoder.encode(sValue));
                                        oArrayValues.add(sValue);
                                    }
                                    sKeyValue = "";
                                    continue;
                                }
                                sPendingKey = sData.toString();
                                sData = new StringBuffer();
                            }
                            sKeyValue = "";
                            continue;
                        }
                        else
                        {
                            sData.append(cChar);
                            continue;
                        }
                    case 61:
                        if (!bLookingCommaString)
                        {
                            sKeyValue = sData.length() > 0 ? sData.toString() : sPendingKey;
                            sData = new StringBuffer();
                            continue;
                        }
                        else
                        {
                            sData.append(cChar);
                            continue;
                        }
                    case 40:
                    case 41:
                        if (!bLookingCommaString)
                        {
                            if (!"".equals(sKeyValue))
                            {
                                sValue = sData.toString();
                                sData = new StringBuffer();
                                if (!"".equals(sKeyValue))
                                {
                                    if (sKeyValue.indexOf('.') != -1)
                                        sKeyValue = sKeyValue.substring(sKeyValue.indexOf('.')+1);
                                    sKeyValue = sKeyValue.replace('>', ' ').replace('<', ' ');
                                    if (sSBData.length() > 0)
                                    {
                                        sSBData.append("&");
                                    }
                                    sSBData.append(java.net.URLEncoder.encode(sKeyValue.trim()));
                                    sSBData.append("=");
                                    sSBData.append(java.net.URLEncoder.encode(sValue));
                                    oArrayValues.add(sValue);
                                }
                                sKeyValue = "";
                                break;
                            }
                        }
                        else
                        {
                            sData.append(cChar);
                        }
                        break;
                    default:
                        sData.append(cChar);
                }
            }
            if (!"".equals(sKeyValue))
                oArrayValues.add(sData.toString());
        }

        Object oRetValues[] = new Object[oArrayValues.size()];
        oArrayValues.copyInto(oRetValues);

        getRPCData(_cnn._urlAddress, sql.GetTableName(), oRetValues);
        return new XMLRPCResultSet(this, _rpcresult, _cnn._flags, 0);
    }

    /**
     * Drops anything buffered by an earlier transaction before buffering starts.
     */
    public void beginTrans()
    {
        cleanAllData();
        _startTrans = true;
    }

    /**
     * Discards the buffered rows without calling the server.
     */
    public void rollback()
    {
        cleanAllData();
        _startTrans = false;
    }

    /**
     * Sends all buffered rows in one call to the remote method named after the first buffered
     * table. The parameters are that table's first row spread flat, followed by one nested array
     * of rows for each further table. With HEAD holding one row of 3 values and LINES holding 2
     * rows, the length is 3 + 2 - 1 = 4 and the call gets [h0, h1, h2, [row1, row2]].
     */
    public Object commit() throws Exception
    {
        // Transaction mode ends first, so it is off even when the call fails; nothing buffered
        // returns null.
        _startTrans = false;
        if (_tableData == null)
            return null;

        int nLength = 0;
        nLength = _tableData.get(_tableIndex.get(0)).get(0).length + _tableIndex.size() - 1;
        Object[] oData = new Object[nLength];
        int nIndex = 0;
        for (int nIt = 0; nIt < _tableIndex.size(); nIt++)
        {
            if (nIt == 0)
            {
                Object oRow[] = _tableData.get(_tableIndex.get(nIt)).get(0);
                for (Object o : oRow)
                {
                    oData[nIndex] = o;
                    nIndex++;
                }
            }
            else
            {
                Vector vRows = _tableData.get(_tableIndex.get(nIt));
                Object oRetValues[] = new Object[vRows.size()];
                vRows.copyInto(oRetValues);
                oData[nIndex] = oRetValues;
                nIndex++;
            }
        }

        getRPCData(_cnn._urlAddress, _tableIndex.get(0), oData);
        // The result set is built before cleanAllData clears _rpcresult; if getRPCData throws, the
        // buffer is kept.
        XMLRPCResultSet results = new XMLRPCResultSet(this, _rpcresult, _cnn._flags, 0);
        cleanAllData();
        return results;
    }

    /**
     * Empties and releases both buffers and clears the last reply; each exception is printed and
     * does not stop the remaining steps.
     */
    private void cleanAllData()
    {
        try
        {
            if (this._tableIndex != null)
            {
                this._tableIndex.clear();
                this._tableIndex = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            if (this._tableData != null)
            {
                this._tableData.clear();
                this._tableData = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        _rpcresult = null;
    }

    /**
     * Cancels nothing and returns 0.
     */
    public int cancelProcess(int pReq)
    {
        return 0;
    }

    /**
     * Inserts go through execute, so inside a transaction they are buffered.
     */
    public Object executeInsert(String sSql) throws Exception
    {
        return execute(sSql);
    }

    /**
     * Updates are not sent to the server; the count is 0.
     */
    public int executeUpdate(String sSql) throws Exception
    {
        return 0;
    }

    /**
     * Serializes the object's properties into one map with XmlRPCSerializer and sends it as the
     * single struct parameter of the connection's configured method; a null object returns null
     * without any call.
     */
    public ResultSet executeQuery(IXoneObject dataObject, int processId) throws Exception
    {
        if (dataObject == null)
            return null;
        HashMap<String, Object> hObjectValues = XmlRPCSerializer.getValuesFromDataObject(dataObject);
        getRPCData(_cnn._urlAddress, _cnn._methodName, new Object[]{hObjectValues});
        return new XMLRPCResultSet(this, _rpcresult, _cnn._flags, 0);
    }

    public void setRecordListener(RecordListener recordListener)
    {
    }

}
