/*
 * Declares the contract for a closeable database connection. It covers transaction calls, queries
 * that return a ResultSet, updates that return an int count, creation of a Statement, and flags
 * that report what the back end supports. Since it extends Closeable, an implementation can be
 * used in try-with-resources.
 */
package com.pelvera.db.commons;

import android.content.ContentValues;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.interfaces.CallParameter;

import java.io.Closeable;
import java.util.HashMap;

public interface Connection extends Closeable {
    int cancelProcesses(int pReq);
    void beginTrans() throws Exception;
    Object commit() throws Exception;
    void rollback() throws Exception;
    ResultSet executeQuery(String statement) throws Exception;
    /**
     * The execute, executeQuery and executeUpdate methods each come in two forms: one takes raw
     * SQL text and the other a parsed SqlParser.
     */
    ResultSet executeQuery(SqlParser statement) throws Exception;
    Object execute(String statement) throws Exception;
    Object execute(CallParameter callParam, int storageLocation) throws Exception;
    Object execute(SqlParser statement) throws Exception;
    int executeUpdate(String statement) throws Exception;
    int executeUpdate(SqlParser statement) throws Exception;
    boolean cryptoSupported();
    HashMap<String, Object> getCryptoData();
    /**
     * Crypto settings pass in and out as the same HashMap shape that getCryptoData returns.
     */
    void setCryptoData(HashMap<String, Object> cryptoData) throws Exception;
    Statement createStatement() throws Exception;
    int executeOperation(int hOpcode, String sTabNombre, ContentValues cv, String sClau) throws Exception;
    String getTokenFromAuth(String sCredential, String sUser) throws Exception;
    long LastRowsAffected();
    long LastInsertedRowId();
    String getDBMS();
    boolean isClosed() throws Exception;
    boolean outerJoinsSupported();
    boolean acceptsParsedSentences();
    boolean acceptsEmptyQueries();
}
