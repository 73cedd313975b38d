/*
 * A closeable statement that runs SQL given as text or as a SqlParser. It can hold one
 * RecordListener.
 */
package com.pelvera.db.commons;

import com.pelvera.android.sqlparser.SqlParser;

import java.io.Closeable;

public interface Statement extends Closeable {
    void setRecordListener(RecordListener recordListener);
    int cancelProcess(int pReq);
    Object execute(String sSql) throws Exception;
    Object execute(SqlParser sql) throws Exception;
    Object executeInsert(String sSql) throws Exception;
    int executeUpdate(String sSql) throws Exception;
    ResultSet executeQuery(String sSql, int processId) throws Exception;
}
