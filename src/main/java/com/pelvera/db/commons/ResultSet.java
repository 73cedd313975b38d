/*
 * A cursor over query rows that does not depend on a specific database. Values are read by column
 * name or by index. Every method throws this package's own SQLException, not java.sql's.
 */
package com.pelvera.db.commons;

import java.util.Date;

public interface ResultSet {
    /**
     * Both getValue forms take an extra int type code along with the column, next to the typed
     * getters below.
     */
    Object getValue(String sColumn, int sqlColumnType) throws SQLException;
    Object getValue(int columnIndex, int sqlColumnType) throws SQLException;
    int getInt(String columnTitle) throws SQLException;
    Date getDate(String columnTitle) throws SQLException;
    String getString(String columnTitle) throws SQLException;
    byte[] getBytes(String columnTitle) throws SQLException;
    String getString(int columnIndex) throws SQLException;
    int getColumnCount() throws SQLException;
    String getColumnName(int columnIndex) throws SQLException;
    int[] getColumnTypes() throws SQLException;
    boolean moveTo(int rowNum) throws SQLException;
    boolean next() throws SQLException;
    void close() throws SQLException;
    boolean EOF() throws SQLException;
}
