package com.pelvera.replicator.batch;

import com.pelvera.android.sqlparser.SqlParser;

import java.util.Hashtable;

/**
 * Una operación de una batch: la SQL (a través de su parser), sus mapeos, el OPERID, el
 * timestamp y los datos de la cabecera de la operación. En el envío también lleva el resultado de
 * su lectura de master_replica_queue (0 correcto, 202 sin más operaciones, 220 error).
 */
public class SqlData {

    /**
     * Bound to the ROWID field given at construction. All SQL parsing and regeneration of this
     * operation go through it.
     */
    private final SqlParser m_parser;

    private int m_nCmdResult;
    private String m_strCmdResultDsc;

    // ID de master_replica_queue de la operación
    private int m_nLastId;

    // Posición en la batch (envío) o ID del servidor (recepción)
    private int m_nRecordId;

    private String m_strOperId;
    private String m_strTimestamp;
    private Hashtable<String, String> m_mappings;
    private int m_nPriorityMap;
    private boolean m_bIsDmId;
    private int m_nDmIdPr;

    public SqlData(String strRowIdField) {
        m_parser = new SqlParser(strRowIdField);
        // Starts empty rather than null, like the strings below, so a new operation can be
        // serialized and compared without null checks.
        m_mappings = new Hashtable<String, String>();
        m_strOperId = "";
        m_strTimestamp = "";
        m_strCmdResultDsc = "";
    }

    public SqlParser getParser() {
        return m_parser;
    }

    public int ParseSqlString(String strSql) {
        return m_parser.ParseSqlString(strSql);
    }

    public String RegenerateSql() {
        return m_parser.RegenerateSql();
    }

    public int getSqlType() {
        return m_parser.GetSqlType();
    }

    public int getCmdResult() {
        return m_nCmdResult;
    }

    public void setCmdResult(int nCmdResult) {
        m_nCmdResult = nCmdResult;
    }

    public String getCmdResultDsc() {
        return m_strCmdResultDsc;
    }

    public void setCmdResultDsc(String strCmdResultDsc) {
        m_strCmdResultDsc = strCmdResultDsc;
    }

    public int getLastId() {
        return m_nLastId;
    }

    public void setLastId(int nLastId) {
        m_nLastId = nLastId;
    }

    public int getRecordId() {
        return m_nRecordId;
    }

    public void setRecordId(int nRecordId) {
        m_nRecordId = nRecordId;
    }

    public String getOperId() {
        return m_strOperId;
    }

    public void setOperId(String strOperId) {
        m_strOperId = strOperId;
    }

    public String getTimestamp() {
        return m_strTimestamp;
    }

    public void setTimestamp(String strTimestamp) {
        m_strTimestamp = strTimestamp;
    }

    public Hashtable<String, String> getMappings() {
        // The live table. Changes made by the caller become this operation's mappings.
        return m_mappings;
    }

    public void setMappings(Hashtable<String, String> mappings) {
        // The given table is kept as it is, not copied.
        m_mappings = mappings;
    }

    public int getPriorityMap() {
        return m_nPriorityMap;
    }

    public void setPriorityMap(int nPriorityMap) {
        m_nPriorityMap = nPriorityMap;
    }

    public boolean getIsDmId() {
        // Set together with getDmIdPr by the code that builds the operation. This class only
        // stores them.
        return m_bIsDmId;
    }

    public void setIsDmId(boolean bIsDmId) {
        m_bIsDmId = bIsDmId;
    }

    public int getDmIdPr() {
        return m_nDmIdPr;
    }

    public void setDmIdPr(int nDmIdPr) {
        m_nDmIdPr = nDmIdPr;
    }
}
