/*
 * A Statement over a CGSGPSConnection whose only real work is executeQuery: it downloads from the
 * connection's data source address and wraps the result in a CGSGPSResultSet, ignoring the SQL
 * text and the timeout. close closes the shared connection. The other methods return fixed values
 * or do nothing.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

public class CGSGPSStatement implements Statement {

    private CGSGPSConnection gpsConnection = null;

    public CGSGPSStatement(CGSGPSConnection gpsConnection) {
        this.gpsConnection = gpsConnection;
    }

    @Override
    public void close() {
        gpsConnection.close();
    }

    @Override
    public Boolean execute(String sqlSentence) {
        return true;
    }

    @Override
    public Object execute(SqlParser sqlParser) {
        return true;
    }

    @Override
    public ResultSet executeQuery(String sqlSentence, int nTimeOut) {
        CGSGPSResultSet resultSet = new CGSGPSResultSet();
        // A null download, such as after a timeout, yields an empty result set rather than an
        // exception.
        resultSet.setData(gpsConnection.downloadData(gpsConnection.getUrlAddress()));

        return resultSet;
    }

    @Override
    public Object executeInsert(String sqlSentence) {
        return true;
    }

    @Override
    public int executeUpdate(String sqlSentence) {
        return 0;
    }

    @Override
    public int cancelProcess(int nProcessType) {
        return 0;
    }

    @Override
    public void setRecordListener(RecordListener recordListener) {
        // Not supported
    }
}
