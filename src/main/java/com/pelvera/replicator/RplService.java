/*
 * Runs replication for one application's SQLite database against a remote server. In each pass,
 * runCycle logs on when no session key is held, sends a device inventory, uploads queued local
 * operations in blocks through SendMultipleRecords, and then receives server operations either one
 * at a time or as blocks handed to a queue thread started by runBatch. getInstance keeps one
 * initialized instance per application name; initialize loads table mappings and file-bearing
 * fields before any cycle runs. Each incoming operation goes through executeSqlIn, which adjusts
 * it by whether its ROWID exists and resolves mapped ids, asking the server for a row's history
 * when a referenced row is missing. Steps share state through instance fields: _ERROR_CODE, the
 * batch pause, exit and running flags, and the RX/TX counters, while logoff zeroes the session key
 * held by the descriptor.
 */
package com.pelvera.replicator;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.jaltemex.common.ReplicationException;
import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.batch.BatchHeader;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.StringUtils;

public class RplService {

    /**
     * Return codes of doReplicaInNewBlock. doReplicaIn keeps calling it while it returns
     * REPLICA_IN_REPEAT, and reports success only for REPLICA_IN_OK.
     */
    private static final int REPLICA_IN_OK = 1;
    private static final int REPLICA_IN_FATAL_ERROR = 0;
    private static final int REPLICA_IN_REPEAT = 2;
    /**
     * Milliseconds doReplicaInNewBlock sleeps before asking for a repeat after a history error
     * (_ERROR_CODE -2).
     */
    private static final int BLOCK_REPLICA_IN_TIMEOUT = 1000;
    /**
     * Action of the broadcast sent at the end of runCycle when at least one table was changed by
     * incoming operations.
     */
    private static final String REPLICA_OK = "com.pelvera.replicator.replicaok";

    /**
     * Keyed by application name. The pair keeps the descriptor object the instance was built with,
     * so getInstance can tell when a different descriptor arrives under the same name.
     */
    private static final ConcurrentHashMap<String, Pair<AppDescriptor, RplService>> mapInstances = new ConcurrentHashMap<>();

    /**
     * Ends the runCycle loop when set. The retry logic at the end of each pass can clear it again
     * after a caught exception.
     */
    boolean _stop = false;
    private boolean _running = false;
    boolean _dbCorrupted = false;
    /**
     * Only read by runCycle here: a value of RPLR_NO_SESSION makes the pass log off and end the
     * cycle with an error.
     */
    int _lastRPL_CODE = 0;
    /**
     * With _LAST_ROWID and _LAST_TIME, holds details of the last failed incoming operation, as
     * written by setReplicaLog. The receive loops clear the SQL and error at the start of each
     * step.
     */
    String _LAST_SQL = "";
    String _LAST_ERROR = "";
    String _LAST_ROWID = "";
    String _LAST_TIME = "";
    /**
     * Outcome of incoming processing. 0 lets block download continue; -1 is fatal and makes
     * doReplicaInNewBlock empty the input queue; -2 follows a history request and makes the
     * receive cycle repeat.
     */
    int _ERROR_CODE = 0;
    /**
     * Both come from the descriptor's connection string: _DB_NAME is used as the file path checked
     * by initialize, and _DB_CNNSTR adds the "sqlite:" prefix that DriverManager receives.
     */
    String _DB_NAME = "";
    String _DB_CNNSTR = "";
    /**
     * Server addresses, taken from the descriptor at the start of every runCycle pass. They are
     * null before the first pass, so the send and receive methods depend on runCycle having run.
     */
    String[] _REPLICA_URL = null;
    String _FILE_PATH = "";
    Hashtable _operatinsByTable = new Hashtable();
    HashMap<String, String> _rlTable = new HashMap<>();
    private Context _context;

    /**
     * Mappings loaded by initRL. buildMappings and resolveMappings look up the operation's table
     * here, and a table with no mapping is left untouched.
     */
    private SqlMapper m_mapper;
    /**
     * Set to "ROWID" by SendMultipleRecords before GetNextOperation builds each SqlData with it.
     */
    private String m_strRowIdField;
    /**
     * Passed to every BatchOperations, both for blocks written to the server and for blocks read
     * from it.
     */
    private static final int BLOCK_VERSION = 2;

    /**
     * Lower-case names of tables changed by incoming operations in the current cycle, each stored
     * once. runCycle clears the list at its start and broadcasts it at its end.
     */
    private final ArrayList<String> lstReplicaTables = new ArrayList<>();

    /**
     * Chooses block download over single-operation download in doReplicaIn. initialize overwrites
     * it from the descriptor, so the initial true only lasts until then.
     */
    private boolean m_bBlockDownload = true;

    private AppDescriptor appDescriptor;

    /**
     * Set by runCycle and read by addBatteryInfo, so doInventary only works once a cycle has
     * supplied it.
     */
    private BatteryData batteryData;

    /**
     * Set by executeSqlIn when an UPDATE targets a row that does not exist. doReplicaInSingle then
     * requests history, and requestHistoric clears the flag.
     */
    public boolean m_bAskHistory;
    /**
     * True when master_replica_fields lists at least one field; enables the file queuing done for
     * sent and received operations.
     */
    public boolean m_bFilesSupport = false;
    /**
     * While _BatchDownloadPaused is true, checkIfBatchDownloadPaused keeps its caller waiting, and
     * afterwards returns _BatchDownloadExit. runBatch sets _BatchIQUEUERunning, and the receive
     * methods sleep while it stays true.
     */
    public boolean _BatchDownloadPaused;
    public boolean _BatchDownloadExit;
    public boolean _BatchIQUEUERunning;

    /**
     * Last server ids and operation ids that were processed. doReplicaInNewBlock resets them to -1
     * and empty; doReplicaInBlock sends them as the confirmation when _ERROR_CODE is -2.
     */
    public int _lastIDServerProc;
    public int _lastDMIDServerProc;
    public String _lastDMIDOperIDProc;
    public String _lastIDOperIDProc;

    /**
     * Counts of operations received and sent in this session. The Global fields hold the totals
     * loaded by getRecordsCount, and updateFixedRecordsWidget adds the session counts to them when
     * saving.
     */
    private Integer _recordsRX = 0;
    public Integer _recordsTX = 0;
    private Integer _recordsRXGlobal = 0;
    private Integer _recordsTXGlobal = 0;
    /**
     * Lower-case "table.field" keys read from master_replica_fields. The values of these fields
     * are file names to queue for transfer.
     */
    private ArrayList<String> m_fieldsForFiles;

    /**
     * Instances are created only through getInstance, which also runs initialize.
     */
    private RplService() {
    }

    /**
     * Returns the cached instance for the descriptor's application name, building and initializing
     * one on first use. A cached instance is reused only when the very same descriptor object is
     * passed, because the check is by identity. A different object with the same name removes the
     * entry, and the recursive call builds a fresh instance. The map entry is put only after
     * initialize succeeds, so a thrown exception leaves nothing cached and the next call tries
     * again.
     */
    @NonNull
    public static synchronized RplService getInstance(@NonNull AppDescriptor appDescriptor)
            throws FileNotFoundException, ReplicationException, SQLException {

        final String llave = appDescriptor.getAppName();
        final Pair<AppDescriptor, RplService> pair = mapInstances.get(llave);
        if (pair == null) {
            final RplService rplService = new RplService();
            rplService.setApplicationDescriptor(appDescriptor);
            rplService.initialize();
            mapInstances.put(llave, new Pair<>(appDescriptor, rplService));
            return rplService;
        }
        if (appDescriptor == pair.first) {
            return pair.second;
        }
        mapInstances.remove(llave);
        return getInstance(appDescriptor);
    }

    /**
     * Drops every cached instance, so later getInstance calls rebuild and reinitialize from their
     * descriptors.
     */
    public static synchronized void clearAllInstances() {
        mapInstances.clear();
    }

    /**
     * Checks that the database file exists, loads mappings through initRL, opens a connection to
     * confirm the connection string works, and then reads the file-bearing fields. Every failure
     * throws, which is what keeps getInstance from caching a half-built instance.
     */
    private void initialize() throws FileNotFoundException, ReplicationException, SQLException {

        this._DB_CNNSTR = "sqlite:" + this.appDescriptor.getConnString();
        this._DB_NAME = this.appDescriptor.getConnString();
        this._FILE_PATH = this.appDescriptor.getFilesPath();

        final File dbFile = new File(this._DB_NAME);
        if (!dbFile.exists()) {
            throw new FileNotFoundException(" *** RPL: database not found ");
        }

        if (appDescriptor.getLogLevel() > 0) {
            RplLogger.LogDebug(" *** RPL: Initializing RL. ***");
        }

        // initRL opens its own connection from _DB_CNNSTR, so the fields above must be assigned
        // before this call.
        final boolean initColumn = initRL();
        if (!initColumn) {
            throw new ReplicationException(" *** RPL: Cannot initialize RL. ***");
        }

        if (appDescriptor.getLogLevel() > 0) {
            RplLogger.LogDebug(" *** RPL: RL initialization done. ***");
        }

        // A null connection is reported with the connection string, or with a note that it is
        // empty.
        final SqliteConnection conn = DriverManager.getConnection(this._DB_CNNSTR);
        if (conn == null) {
            final StringBuilder builder = new StringBuilder("*** RPL: Error initializing database. ***");
            if (!TextUtils.isEmpty(this._DB_CNNSTR)) {
                builder.append("\nCannot initialize connection to database ").append(this._DB_CNNSTR);
            } else {
                builder.append("\nEmpty database parameter");
            }
            throw new ReplicationException(builder);
        }

        m_bBlockDownload = appDescriptor.getSupportBatch();

        // Each row names a table and a field whose values are file names. The list is emptied
        // before reading, so running initialize again does not keep old keys.
        final ResultSet rs = conn.executeQuery("SELECT * FROM master_replica_fields");
        try {

            if (m_fieldsForFiles == null)
                m_fieldsForFiles = new ArrayList<>();
            else
                m_fieldsForFiles.clear();

            while (rs.next()) {

                // For example, TBL "Orders" with FLD "Photo" gives the key "orders.photo", which
                // checkFileFields compares against the lower-cased table and field names of an
                // operation.
                final String key = DataUtils.RsReadString(rs, "TBL").toLowerCase() + "." + DataUtils.RsReadString(rs, "FLD").toLowerCase();

                if (!m_fieldsForFiles.contains(key)) {
                    m_fieldsForFiles.add(key);
                }
            }

            // Turns file queuing on only when at least one key was read.
            m_bFilesSupport = m_fieldsForFiles.size() > 0;
        } finally {
            // Both are closed on success and when reading throws.
            closeResultSetSafely(rs);
            closeConnectionSafely(conn);
        }
    }

    public void setApplicationDescriptor(@NonNull AppDescriptor appDescriptor) {
        this.appDescriptor = appDescriptor;
    }

    /**
     * Gives the current local time as dd/MM/yyyy HH:mm:ss and is sent as the "ts" parameter of
     * most commands. The fixed Locale.US keeps the digits and separators the same on every device
     * locale.
     */
    public static String getTs() {
        // fecha local en formato español dd/MM/yyyy HH:mm:ss
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        // fecha local en ingles
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Clears the session key of this instance's descriptor.
     */
    public void initSid() {
        initSid(this.appDescriptor);
    }

    /**
     * Zeroes the session key array in place; isValidSid reports false while every byte is zero.
     * Any exception, including a null array, is only printed.
     */
    public static void initSid(AppDescriptor appDescriptor) {
        try {
            for (int i = 0; i < appDescriptor.get_sid().length; i++) {
                appDescriptor.get_sid()[i] = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True as soon as any byte of the session key is nonzero. isOnline delegates here, so this
     * check decides whether runCycle logs on.
     */
    protected boolean isValidSid() {
        for (int i = 0; i < this.appDescriptor.get_sid().length; i++) {
            if (this.appDescriptor.get_sid()[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stamps the command with the time and the session key, serializes it and sends it. Any
     * exception gives null, which callers treat the same as no reply.
     */
    private static RplCommand sendCommand(final RplCommand cmd, @NonNull final AppDescriptor appDescriptor, final String[] serverUrl) {
        try {
            cmd.setParam("ts", getTs());
            cmd.setSID(appDescriptor.get_sid());
            byte[] op = cmd.prepareBuffer(appDescriptor);
            return appDescriptor.transferData(serverUrl, op, appDescriptor.getTimeOut());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void sendError(Throwable e) {
        String err = Utils.getThrowableMessage(e);
        sendError(this.appDescriptor, this._REPLICA_URL, err, null);
    }

    public void sendError(String err, String sql) {
        sendError(this.appDescriptor, this._REPLICA_URL, err, sql);
    }

    /**
     * Reports an error with the RPERR command, adding the SQL only when it is not empty. A missing
     * reply or a nonzero status zeroes the session key, so isOnline turns false and a later
     * runCycle pass logs on again. All exceptions are swallowed, so reporting never fails the
     * caller.
     */
    public static void sendError(AppDescriptor appDescriptor, String[] serverUrl, String err, String sql) {
        try {

            DebugLog(" *** RPL: sending error to server: " + err);

            final RplCommand cmd = new RplCommand();
            cmd.setCommand(RplCommand.RPLC_RPERR);
            cmd.setParam("err", err);
            if (!TextUtils.isEmpty(sql)) {
                cmd.setParam("sql", sql);
            }

            final RplCommand retCmd = sendCommand(cmd, appDescriptor, serverUrl);
            if (retCmd == null) {
                initSid(appDescriptor);
            } else if (retCmd.getRetStatus() != 0) {
                initSid(appDescriptor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In block mode it calls doReplicaInNewBlock again for as long as a repeat is requested and
     * succeeds only on REPLICA_IN_OK; otherwise it downloads operations one at a time.
     */
    public boolean doReplicaIn(String appName) throws InterruptedException {

        if (m_bBlockDownload) {
            int ret = REPLICA_IN_REPEAT;
            while (ret == REPLICA_IN_REPEAT) {
                ret = doReplicaInNewBlock(appName, appDescriptor.isDoSyncReplicaIn());
            }
            return (ret == REPLICA_IN_OK);
        } else {
            return doReplicaInSingle();
        }
    }

    /**
     * Pulls operations one per request. The first request is RRS; each later request is RROKEX,
     * carrying the oid and ROWID of the operation just applied, so it acknowledges that one while
     * asking for the next. It returns true only when the server reports no records. A missing
     * reply or a bad status logs off and returns false, while a malformed operation returns false
     * without logging off.
     */
    private boolean doReplicaInSingle() {

        if (appDescriptor.getLogLevel() > 0) {
            RplLogger.LogDebug(" *** RPL IN: starting to receive operations (single) ***");
        }

        try {
            int cmdId = RplCommand.RPLC_RRS;
            String oid = "";
            SqlParser sql = null;
            while (true) {
                _LAST_ERROR = "";
                _LAST_SQL = "";

                final RplCommand cmd = new RplCommand();
                cmd.setCommand(cmdId);
                cmd.setParam("ts", getTs());
                // RROKEX reads oid and sql from the previous pass. cmdId only switches to it after
                // an operation was parsed and applied, so sql is set by then.
                if (cmdId == RplCommand.RPLC_RROKEX) {
                    cmd.setParam("oid", oid);
                    cmd.setParam("rid", sql.GetRowId());
                }
                cmd.setSID(this.appDescriptor.get_sid());

                byte[] data = cmd.prepareBuffer(this.appDescriptor);
                final RplCommand retCmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
                if (retCmd == null) {
                    RplLogger.LogError(" *** RPL IN: No data return.");
                    logoff();
                    return false;
                } else if (retCmd.getRetStatus() == RplCommand.RPLR_NO_RECORDS) {
                    //Fin de operaciones
                    return true;
                } else if (retCmd.getRetStatus() == RplCommand.RPLR_NO_SESSION) {
                    RplLogger.LogError(" *** RPL IN: invalid session");
                    //Se cierra la session.
                    logoff();
                    return false;
                } else if (retCmd.getRetStatus() != 0) {
                    RplLogger.LogError(retCmd.getStringResult() + "\r\n" + retCmd.getParam("error"));
                    //Se cierra la session.
                    logoff();
                    return false;
                }

                // An operation needs an id, SQL text and a map parameter; any missing piece ends
                // the receive.
                oid = retCmd.getParam("oid");
                if (StringUtils.IsEmptyString(oid)) {
                    RplLogger.LogError(" *** RPL IN: Missing OperID. *** ");
                    return false;
                }

                String op = retCmd.getParam("sql");
                if (StringUtils.IsEmptyString(op)) {
                    RplLogger.LogError(" *** RPL IN: Missing SQL operation. *** ");
                    return false;
                }

                if (retCmd.getBinParam("map") == null) {
                    RplLogger.LogError(" *** RPL IN: Missing MAP for operation. *** ");
                    return false;
                }
                Hashtable<String, String> maps = retCmd.unSerializeBinParam("map");

                // The parser uses ROWID as the row id field, which is what the acknowledgment and
                // the history request send back.
                sql = new SqlParser("ROWID");
                if (-1 == sql.ParseSqlString(op)) {
                    RplLogger.LogError(" *** RPL IN: Sintax error in operation. ***");
                    return false;
                }

                // When the apply fails because an UPDATE hit a missing row, the row's history is
                // requested and the loop restarts with RRS, so the failed operation is not
                // acknowledged. Any other failure ends the receive.
                if (!processSingleOper(sql, oid, maps, 0)) {
                    if (m_bAskHistory) {
                        m_bAskHistory = false;
                        int retValue = requestHistoric(sql.GetRowId(), sql.GetTableName(), oid, 1);
                        if (retValue != 0) {
                            RplLogger.LogError(" *** RPL IN: Error requesting history. ***");
                            return false;
                        }
                        cmdId = RplCommand.RPLC_RRS;
                        _LAST_ERROR = "";
                        _LAST_SQL = "";
                        continue;
                    } else {
                        RplLogger.LogError(" *** RPL IN: Error processing received operation. ***");
                        return false;
                    }
                }
                // Errors while queuing files are printed and do not fail the operation.
                if (m_bFilesSupport) {
                    try {
                        checkFileFields(_context, sql, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs only when the received count is a multiple of 10 (0, 10, 20 …), which
                // limits preference writes and widget refreshes.
                if (_recordsRX % 10 == 0) {
                    updateFixedRecordsWidget(_context, appDescriptor.getAppName());
                    RplLogger.updateWidget(_context, R.string.receiving_operations);
                }
                // From here on every request acknowledges the operation just applied.
                cmdId = RplCommand.RPLC_RROKEX;
            }
        } catch (Exception e) {
            RplLogger.LogError(" *** RPL IN: Error in doReplicaInSingle()", e);
        }
        return false;
    }

    /**
     * Applies one received operation. level is the history depth, which is passed on to
     * resolveMappings and to further history requests.
     */
    public boolean processSingleOper(SqlParser sql, String operId, Hashtable<String, String> maps, int level) {
        return executeSqlIn(sql, maps, operId, level);
    }

    /**
     * For each mapped field of the operation's table that holds a value, finds the local ROWID of
     * the referenced row and stores it under the field name. The stored value is the ROWID found,
     * "##NOMAP##" when the matching row has an empty ROWID, or "##DELETED##" when no row matches;
     * these are the markers resolveMappings acts on. A table without mappings gives an empty
     * table, and any failed query discards every entry.
     */
    @NonNull
    public Hashtable<String, String> buildMappings(Connection _con, SqlParser sql) {

        final Hashtable<String, String> localMaps = new Hashtable<>();
        Enumeration enumKeys;
        ResultSet rs = null;

        try {

            final TableMapping tableMapping = m_mapper.GetTableMapping(sql.GetTableName());
            if (tableMapping == null) {
                return localMaps;
            }
            enumKeys = tableMapping.getMappings().keys();

            while (enumKeys.hasMoreElements()) {

                final String field = (String) enumKeys.nextElement();
                final MapItem item = tableMapping.getMappings().get(field);

                final boolean bHasValue;
                // Fields that are absent, empty or the literal NULL are skipped and get no entry.
                if (!sql.FieldExists(field)) {
                    bHasValue = false;
                } else {
                    final String tmpId = sql.GetFieldValue(field);
                    bHasValue = !StringUtils.IsEmptyString(tmpId) && !tmpId.equals("NULL");
                }

                if (bHasValue) {

                    final boolean bCondition = item.HasConditions();

                    // Conditional mappings choose the target table from a "field=value" string,
                    // for example "TYPE=2". For UPDATE and DELETE operations whose SQL lacks the
                    // value, it is read from the stored row by ROWID, and "NULL" is used when the
                    // row or the value is missing.
                    String strQuery = null;
                    if (bCondition) {
                        final String condField = item.getConditionField();
                        if (!StringUtils.IsEmptyString(condField)) {
                            final StringBuilder builder = new StringBuilder(condField);
                            builder.append("=");
                            if (sql.GetSqlType() == SqlType.SQLTYPE_INSERT) {
                                // Como estamos en un inser, evidentemente la fila puede no existir en BD.
                                // Buscamos la condicion en el sql que tenemos.
                                if (sql.FieldExists(field)) {
                                    builder.append(sql.GetFieldValue(item.getConditionField()));
                                } else {
                                    builder.append("NULL");
                                }
                            } else {
                                if (sql.FieldExists(field)) {
                                    builder.append(sql.GetFieldValue(field));
                                } else {
                                    // Nos interesa recuperar la condicion de BD

                                    final StringBuilder query = new StringBuilder("SELECT ")
                                            .append(tableMapping.GetConditionField(field)).append(" AS __CND__ ")
                                            .append("FROM ").append(sql.GetTableName()).append(" WHERE ROWID=")
                                            .append(DatabaseUtils.sqlEscapeString(sql.GetRowId()));

                                    rs = _con.executeQuery(query.toString());
                                    // A null result set means the query failed, and the whole
                                    // mapping set is abandoned.
                                    if (rs == null) {
                                        //sql incorrecta
                                        return new Hashtable<>();
                                    }
                                    if (rs.next()) {
                                        final String sCondition = DataUtils.RsReadString(rs, "__CND__");
                                        if (StringUtils.IsEmptyString(sCondition)) {
                                            builder.append("NULL");
                                        } else {
                                            builder.append(sCondition);
                                        }
                                    } else {
                                        //No se encuentra el registro, o no tiene valor la condición
                                        builder.append("NULL");
                                    }
                                    rs.close();
                                    rs = null;
                                }
                            }
                            final String strCondition = builder.toString();

                            // When no map table exists for this condition, strQuery stays null and
                            // the unconditional mapping below is used.
                            if (!StringUtils.IsEmptyString(tableMapping.GetMapTable(field, strCondition))) {
                                strQuery = "SELECT ROWID FROM " + tableMapping.GetMapTable(field, strCondition)
                                        + " WHERE " + tableMapping.GetMapField(field, strCondition) + "=" + sql.GetFieldValue(field);
                            }
                        }
                    }

                    // Example: field CUST_ID mapped to table customers and field CODE, with value
                    // 15, gives SELECT ROWID FROM customers WHERE CODE=15.
                    if (StringUtils.IsEmptyString(strQuery)) {
                        strQuery = "SELECT ROWID FROM " + tableMapping.GetMapTable(field) + " WHERE "
                                + tableMapping.GetMapField(field) + "=" + sql.GetFieldValue(field);
                    }
                    rs = _con.executeQuery(strQuery);
                    if (rs == null) {
                        //sql incorrecta
                        return new Hashtable<>();
                    }

                    String tid;
                    if (!rs.next()) {
                        tid = "##DELETED##";
                    } else {
                        tid = DataUtils.RsReadString(rs, "ROWID");
                        if (StringUtils.IsEmptyString(tid)) {
                            tid = "##NOMAP##";
                        }
                    }
                    localMaps.put(field, tid);
                    rs.close();
                }
            }
            return localMaps;
        } catch (Exception e) {
            e.printStackTrace();
            closeResultSetSafely(rs);
        }
        return new Hashtable<>();
    }

    /**
     * Collects device facts — OS, model, display size, root and battery-optimization status,
     * versions, battery, memory and storage — into a property list and sends it with SETPM. It
     * returns true only for status 0. A lost session logs off, and runCycle then tries to log on
     * again.
     */
    private boolean doInventary(Context context) {

        try {

            final Hashtable params = new Hashtable();

            final StringBuilder osBuilder = new StringBuilder();
            // Text values are wrapped in double quotes, while flags and numbers are sent bare.
            osBuilder.append("\"").append(Build.VERSION.RELEASE).append("\"");

            // Example: "MAKER MODEL PRODUCT Display:1080X1920", with quotes. DEVICE is used only
            // when MODEL is empty.
            final StringBuilder deviceInfo = new StringBuilder("\"");
            deviceInfo.append(Build.MANUFACTURER).append(" ");
            if (!TextUtils.isEmpty(Build.MODEL)) {
                deviceInfo.append(Build.MODEL);
            } else if (!TextUtils.isEmpty(Build.DEVICE)) {
                deviceInfo.append(Build.DEVICE);
            }
            deviceInfo.append(" ").append(Build.PRODUCT);

            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            deviceInfo.append(" Display:").
                    append(displayMetrics.widthPixels)
                    .append("X").append(displayMetrics.heightPixels).append("\"");

            params.put("OS", "\"Android\"");
            params.put("OSVERSION", osBuilder.toString());
            params.put("DEVICEINFO", deviceInfo.toString());

            // "1" when the device is rooted, else "0".
            if (Utils.isDeviceRooted(context)) {
                params.put("ISDEVICEROOTED", "1");
            } else {
                params.put("ISDEVICEROOTED", "0");
            }

            // The flag is inverted: a device that ignores battery optimizations reports "0" under
            // ISTASKKILLERINSTALLED.
            if (Utils.isIgnoringBatteryOptimizations(context)) {
                params.put("ISTASKKILLERINSTALLED", "0");
            } else {
                params.put("ISTASKKILLERINSTALLED", "1");
            }

            final StringBuilder frameworkVersion = new StringBuilder("\"");
            // Paquete del framework
            RplUtils.addFrameworkVersion(context, frameworkVersion);
            // Paquete live del replicador
            RplUtils.addLiveVersion(context, frameworkVersion);
            frameworkVersion.append("\"");

            params.put("FRAMEWORKVERSION", frameworkVersion.toString());

            StringBuilder sbTxt;
            final Calendar gc = GregorianCalendar.getInstance();
            sbTxt = new StringBuilder("\"");
            sbTxt.append(gc.getTime().toLocaleString());
            sbTxt.append("\"");

            params.put("INVENTARYDATE", sbTxt.toString());

            // addBatteryInfo needs batteryData, and any exception in these helpers makes
            // doInventary return false.
            addBatteryInfo(params);
            addMemoryInfo(context, params);
            addSdcardInfo(params);

            final RplCommand cmd = new RplCommand();
            cmd.setCommand(RplCommand.RPLC_SETPM);
            cmd.SerializeBinParam("plist", params);
            cmd.setParam("ts", getTs());

            cmd.setSID(this.appDescriptor.get_sid());
            byte[] data = cmd.prepareBuffer(this.appDescriptor);
            final RplCommand retCmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
            if (retCmd == null) {
                return false;
            } else if (retCmd.getRetStatus() == 0) {
                return true;
            } else if (retCmd.getRetStatus() == RplCommand.RPLR_NO_SESSION) {
                logoff();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Total and used bytes of external storage. Block counts and block size are cast to long
     * before multiplying so large volumes do not overflow int; for example, 1,000,000 blocks of
     * 4096 bytes give 4,096,000,000 for SDTOTAL.
     */
    private void addSdcardInfo(Hashtable params) {
        final StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        final long sdTotal = ((long) stat.getBlockCount()) * ((long) stat.getBlockSize());
        final long sdAvail = ((long) stat.getAvailableBlocks()) * ((long) stat.getBlockSize());
        final long sdUsed = sdTotal - sdAvail;
        params.put("SDTOTAL", String.valueOf(sdTotal));
        params.put("SDUSED", String.valueOf(sdUsed));
    }

    /**
     * TEMPERATURE is the reported value divided by 10 with integer division, so 305 is sent as 30.
     */
    private void addBatteryInfo(Hashtable params) {
        params.put("BATTERY", String.valueOf(this.batteryData.getBatteryLevel()));
        params.put("TEMPERATURE", String.valueOf(this.batteryData.getBatteryTemperature() / 10));
    }

    /**
     * MEMTOTAL carries the system's available memory from ActivityManager. MEMUSED is this
     * process's total PSS plus private dirty plus shared dirty, multiplied by 1000.
     */
    private void addMemoryInfo(Context context, Hashtable params) {
        ActivityManager activityManager = getActivityManager(context.getApplicationContext());
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        long usedMegs = (memInfo.getTotalPss() + memInfo.getTotalPrivateDirty() + memInfo.getTotalSharedDirty()) * 1000;
        params.put("MEMTOTAL", String.valueOf(mi.availMem));
        params.put("MEMUSED", String.valueOf(usedMegs));
    }

    /**
     * Throws instead of returning null, so addMemoryInfo can use the result directly; doInventary
     * catches the exception and fails.
     */
    @NonNull
    private ActivityManager getActivityManager(Context context) {
        Object oService = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (oService instanceof ActivityManager) {
            return (ActivityManager) oService;
        }
        throw new NullPointerException("Cannot obtain ActivityManager service");
    }

    /**
     * Queues a file for each field of the operation whose lower-cased "table.field" key is in
     * m_fieldsForFiles, using the field's value as the file name. For example, an operation on
     * Orders with field Photo='a.jpg' queues a.jpg when "orders.photo" is listed. level goes to
     * the queue unchanged.
     */
    public void checkFileFields(Context context, SqlParser sql, int level) {

        if (m_fieldsForFiles == null) {
            return;
        }

        final String _sTable = sql.GetTableName().toLowerCase();
        final Enumeration oEnum = sql.GetFields().keys();

        while (oEnum.hasMoreElements()) {

            final String strKey = (String) oEnum.nextElement();
            final StringBuilder sCompound = new StringBuilder(_sTable);
            sCompound.append(".").append(strKey.toLowerCase());

            if (m_fieldsForFiles.contains(sCompound.toString())) {
                addFileToQueue(context, sql.GetFieldValue(strKey), level);
            }
        }
    }

    /**
     * Passes license, application name and files path from the descriptor along with the file
     * name.
     */
    @SuppressLint("NewApi")
    private void addFileToQueue(Context context, String fileName, int level) {
        DatabaseFilesHelper.addFileToQueue(context, fileName, level,
                appDescriptor.getReplicaLicense(), appDescriptor.getAppName(), appDescriptor.getFilesPath());
    }

    /**
     * Records the last failure together with the current time as text.
     */
    void setReplicaLog(String rowId, String sql, String err) {
        this._LAST_ROWID = rowId;
        this._LAST_SQL = sql;
        this._LAST_ERROR = err;
        this._LAST_TIME = Calendar.getInstance().getTime().toString();
    }

    /**
     * Tells whether a row with that ROWID exists in the table. Any failure is rethrown as a plain
     * "SQLERROR" exception, after setting _dbCorrupted when the message mentions a disk image.
     */
    private boolean rowidExists(String rowId, String tableName) throws Exception {
        ResultSet rs = null;
        Connection con = null;
        try {
            con = DriverManager.getConnection(this._DB_CNNSTR);
            rs = con.executeQuery("SELECT ID FROM " + tableName + " WHERE ROWID=" + DatabaseUtils.sqlEscapeString(rowId));
            return rs.next();
        } catch (Exception e) {
            // The message is lower-cased first, so the match ignores case.
            if (Utils.getThrowableMessage(e).toLowerCase().contains("disk image")) {
                this._dbCorrupted = true;
            }
            throw new Exception("SQLERROR");
        } finally {
            closeResultSetSafely(rs);
            closeConnectionSafely(con);
        }
    }

    /**
     * The running flag is set before the thread starts, so loops that wait on _BatchIQUEUERunning
     * cannot see false before the thread has begun.
     */
    private void runBatch() {
        _BatchIQUEUERunning = true;
        if (appDescriptor.getLogLevel() > 1) {
            RplLogger.LogDebug(" *** RPL REC: Start Batch Process Operation.");
        }
        final BatchThread batchThread = new BatchThread(_context, appDescriptor, this);
        batchThread.start();
    }

    /**
     * Realiza la ejecución SQL de las operaciones recibidas.
     */
    private boolean executeSqlIn(SqlParser sql, Hashtable maps, String szOperId, int level) {

        // The real action depends on whether the ROWID exists. An INSERT on an existing row
        // becomes an UPDATE by that ROWID, a DELETE on a missing row counts as done, and an UPDATE
        // on a missing row returns false with m_bAskHistory set. After that, mappings are
        // resolved, the statement is run and the table is recorded.
        final String rowId;
        final boolean ridexists;

        try {
            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL GET ROWID: Table name: " + sql.GetTableName() + "\r\nSQL:" + sql.GetSentence());
            }
            rowId = sql.GetRowId();
            // A lookup failure is reported to the server and sets _ERROR_CODE to -1, which makes
            // block receive empty the input queue.
            ridexists = this.rowidExists(rowId, sql.GetTableName());
        } catch (Exception e) {
            final String err = "Error while trying to get ROWID.\nTable name: " + sql.GetTableName() + "\nSQL:" + sql.GetSentence() + "\n" + Utils.getThrowableMessage(e);
            RplLogger.LogError(err, e);
            sendError("Error try to get ROWID.", err);
            this._ERROR_CODE = -1;
            return false;
        }

        int sqlType = sql.GetSqlType();
        switch (sqlType) {
            case SqlType.SQLTYPE_INSERT:

                // Example: an INSERT with ROWID 'A1' where A1 exists becomes an UPDATE with WHERE
                // ROWID='A1'. The ROWID field is removed from the values so it is not written
                // again.
                if (ridexists) {
                    // Si el ROWID ya existe, en realidad nos está pidiendo de hacer un update
                    sqlType = SqlType.SQLTYPE_UPDATE;
                    sql.SetSqlType(sqlType);
                    sql.GetFields().remove(sql.GetRowIdFieldName());
                    sql.SetWhereSentence(" WHERE " + sql.GetRowIdFieldName() + "=" + DatabaseUtils.sqlEscapeString(rowId));
                }
                break;

            case SqlType.SQLTYPE_DELETE:
                if (!ridexists) {
                    // Only a warning is sent, and returning true lets the stream move past a
                    // deletion of a row that is already gone.
                    if (this.appDescriptor.getSendWarning()) {
                        sendError("ROWID Not exist in DELETE OPERATION.", "Table Name: " + sql.GetTableName() + "   ROWID: " + rowId);
                    }
                    return true;
                }
                break;

            case SqlType.SQLTYPE_UPDATE:
                // false here, with m_bAskHistory set, is the signal doReplicaInSingle uses to
                // request the row's history.
                if (!ridexists) {
                    // si el registro no existe...
                    // SE PIDE LA IMAGEN DEL MISMO AL SERVIDOR
                    m_bAskHistory = true;
                    return false;
                }
                break;
        }

        // Incoming values never write the local ID column.
        sql.GetFields().remove("ID");
        // Mapped fields are rewritten only when the server sent mappings.
        if (maps.size() > 0) {
            if (!resolveMappings(sql, maps, szOperId, level)) {
                sendError("Error Resolve Mappings", "");
                return false;
            }
        }

        final String strSql = sql.RegenerateSql();
        try {

            final String strTable = sql.GetTableName();
            // A null result, which the log lines below tie to formulas or functions in the values,
            // makes the code run the raw SQL instead of a table operation with content values.
            final ContentValues contentValues = SqlParser.convertFieldsToContentValues(sql.GetFields());
            Connection con = null;
            final String whereFields;

            if (contentValues != null) {
                whereFields = SqlParser.getWhereOnlyFields(sql.GetWhereSentence());
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug(" *** RPL SQL: No formula or functions. Using Content Values.");
                }
            } else {
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug(" *** RPL SQL: SQL contain formulas or functions. Using direct SQL.");
                }
                whereFields = null;
            }

            try {

                con = DriverManager.getConnection(this._DB_CNNSTR);
                final int result;
                if (contentValues == null) {
                    result = con.executeUpdate(strSql);
                } else {
                    result = con.executeOperation(sqlType, strTable, contentValues, whereFields);
                }
                con.close();

                // A zero row count counts as failure, for example an UPDATE whose WHERE matches
                // nothing.
                if (result == 0) {
                    throw new Exception("No records affected after command execution.");
                }

                // Only statements that change rows increase the received count.
                _recordsRX++;
            } catch (Exception e) {
                if (con != null) {
                    con.close();
                }
                final String err = Utils.getThrowableMessage(e);
                RplLogger.LogError(" *** RPL IN: operation failed: " + err + "\nSQL:" + strSql);
                sendError("SQL error: " + err, strSql);
                this._ERROR_CODE = -1;
                return false;
            }

            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL IN: operation success: " + strSql);
            }

            // Each table is stored once, in lower case, for the broadcast at the end of the cycle.
            if (!StringUtils.IsEmptyString(sql.GetTableName())) {
                if (!lstReplicaTables.contains(sql.GetTableName().toLowerCase())) {
                    lstReplicaTables.add(sql.GetTableName().toLowerCase());
                }
            }
        } catch (Exception e) {
            // Reached by failures outside the execution block, such as converting the fields. The
            // failure is recorded with setReplicaLog and reported.
            e.printStackTrace();
            String err = e.getMessage();
            if (TextUtils.isEmpty(err)) {
                err = Utils.getThrowableMessage(e);
            }
            setReplicaLog(rowId, strSql, err);
            RplLogger.LogError(" *** RPL IN: operation failed: " + strSql);
            sendError("SQL error: " + err, strSql);
            this._ERROR_CODE = -1;
            return false;
        }

        return true;
    }

    /**
     * Only INSERT and UPDATE operations on mapped tables are handled. Each mapped field value,
     * which is a ROWID sent by the server, is replaced with the local id read from the mapped
     * table. "##DELETED##" sets the field to NULL and "##NOMAP##" leaves it as is. When no local
     * row is found, history is requested one level deeper: no history nulls the field and
     * continues, while a successful request sets _ERROR_CODE to -2 and stops this operation.
     */
    private boolean resolveMappings(SqlParser sql, Hashtable maps, String szOperId, int level) {

        final int sqlType = sql.GetSqlType();
        if (sqlType != SqlType.SQLTYPE_INSERT && sqlType != SqlType.SQLTYPE_UPDATE) {
            return true;
        }

        final TableMapping tableMapping = m_mapper.GetTableMapping(sql.GetTableName());
        if (tableMapping == null) {
            return true;
        }

        // Opened once and reused for every mapped field of the operation.
        final Connection con = DriverManager.getConnection(this._DB_CNNSTR);
        ResultSet rs = null;

        try {

            final Enumeration enumKeys = maps.keys();
            while (enumKeys.hasMoreElements()) {
                final String strKey = (String) enumKeys.nextElement();
                final String strId = (String) maps.get(strKey);

                if (strId.equals("##DELETED##")) {
                    sql.SetFieldValue(strKey, "NULL");
                    continue;
                }
                if (strId.equals("##NOMAP##")) {
                    continue;
                }
                String strQuery = null;
                // Conditional mappings build a "field=value" condition, such as "TYPE=2", to
                // choose the table and field that hold the id for this row.
                if (tableMapping.HasConditions(strKey)) {
                    final String tmpCondField = tableMapping.GetConditionField(strKey);
                    if (!StringUtils.IsEmptyString(tmpCondField)) {
                        final StringBuilder builder = new StringBuilder(tmpCondField);
                        builder.append("=");
                        if (sqlType == SqlType.SQLTYPE_INSERT) {
                            // Como estamos en un inser, evidentemente la fila puedo no existir en BD.
                            // Buscamos la condicion en el sql que tenemos.
                            if (sql.FieldExists(strKey)) {
                                builder.append(sql.GetFieldValue(tableMapping.GetConditionField(strKey)));
                            } else {
                                builder.append("NULL");
                            }
                        } else {
                            if (sql.FieldExists(strKey)) {
                                builder.append(sql.GetFieldValue(strKey));
                            } else {
                                // Nos interesa recuperar la condicion de BD
                                final StringBuilder query = new StringBuilder("SELECT ").
                                        append(tableMapping.GetConditionField(strKey)).
                                        append(" AS __CND__ ").
                                        append("FROM ").
                                        append(sql.GetTableName()).
                                        append(" WHERE ROWID=").
                                        append(DatabaseUtils.sqlEscapeString(strId));
                                rs = con.executeQuery(query.toString());
                                if (rs == null) {
                                    builder.append("NULL");
                                } else {
                                    if (rs.next()) {
                                        final String sCondition = DataUtils.RsReadString(rs, "__CND__");
                                        if (StringUtils.IsEmptyString(sCondition)) {
                                            builder.append("NULL");
                                        } else {
                                            builder.append(sCondition);
                                        }
                                    } else {
                                        //No se encuentra el registro, o no tiene valor la condición
                                        builder.append("NULL");
                                    }
                                    rs.close();
                                    rs = null;
                                }
                            }
                        }
                        final String strCondition = builder.toString();

                        if (!StringUtils.IsEmptyString(tableMapping.GetMapTable(strKey, strCondition))) {
                            final StringBuilder queryBuilder = new StringBuilder("SELECT ").
                                    append(tableMapping.GetMapField(strKey, strCondition)).append(" AS ID FROM ").
                                    append(tableMapping.GetMapTable(strKey, strCondition)).append(" WHERE ROWID=").
                                    append(DatabaseUtils.sqlEscapeString(strId));
                            strQuery = queryBuilder.toString();
                        }
                    }
                }

                // Los mapeos con condición resuelta usan la consulta ya construida
                if (StringUtils.IsEmptyString(strQuery) && StringUtils.IsEmptyString(tableMapping.GetMapTable(strKey))) {
                    // With neither a conditional query nor a default map table there is nowhere to
                    // look the id up, so the operation fails and the server is told.
                    RplLogger.LogError(String.format("MAPERR: No hay mapeo para el campo %s en el cliente.", strKey));
                    sendError("Mapping Error for field " + strKey, "");
                    closeConnectionSafely(con);
                    return false;
                }
                String queryMap = tableMapping.GetMapField(strKey);
                if (StringUtils.IsEmptyString(queryMap)) {
                    queryMap = "ID";
                }
                // The default query reads the mapped field, or ID when none is set, from the
                // mapped table by the sent ROWID; for example, SELECT CODE AS ID FROM customers
                // WHERE ROWID='R7'.
                queryMap = !StringUtils.IsEmptyString(strQuery) ? strQuery : String.format("SELECT %s AS ID FROM %s WHERE ROWID=%s", queryMap, tableMapping.GetMapTable(strKey), DatabaseUtils.sqlEscapeString(strId));
                rs = con.executeQuery(queryMap);
                if (rs == null) {
                    //SQL Error
                    closeConnectionSafely(con);
                    sendError("SQL Error", queryMap);
                    return false;
                }

                if (rs.next()) {
                    String idField = StringUtils.IsEmptyString(strQuery) ? tableMapping.GetMapField(strKey) : "ID";
                    if (StringUtils.IsEmptyString(idField)) {
                        idField = "ID";
                    }

                    // Written back as the decimal text of a long, so the regenerated SQL gets an
                    // unquoted number.
                    final long cntFld = DataUtils.RsReadLong(rs, idField);
                    sql.SetFieldValue(strKey, StringUtils.SafeToString(Long.valueOf(cntFld)));
                } else {
                    // Se va a pedir el historico del campo que ha fallado,
                    // si el historico retorna un id, se cambiara el campo a ese nuevo id
                    // pero debemos permitir continuar si estado de la operacion original
                    // a la nueva que se lanza para conseguir el historico.
                    RplLogger.LogError(" *** RPL IN: Need history. ***");
                    // Pausing holds the block download in checkIfBatchDownloadPaused while the
                    // history request runs. Every outcome below clears the pause again.
                    this._BatchDownloadPaused = true;
                    this._ERROR_CODE = -1;
                    // level + 1 tells the server how deep this history request is nested.
                    final int iRet = requestHistoric(strId, tableMapping.GetMapTable(strKey), szOperId, level + 1);
                    if (iRet != 0 && iRet != RplCommand.RPLR_NO_HISTORY) {
                        // A lost session zeroes the key, so a later pass logs on again.
                        if (iRet == RplCommand.RPLR_NO_SESSION) {
                            this.initSid();
                        }
                        this._BatchDownloadPaused = false;
                        RplLogger.LogError(" *** RPL IN: Error requesting history. ***");
                        closeResultSetSafely(rs);
                        return false;
                    } else {
                        this._BatchDownloadPaused = false;
                        // Se resetean estos valores
                        _LAST_ERROR = "";
                        _LAST_SQL = "";
                        // No history for this row: the field is set to NULL, the server is warned,
                        // and the next mapped field is processed.
                        if (iRet == RplCommand.RPLR_NO_HISTORY) {
                            this._ERROR_CODE = 0;
                            sql.SetFieldValue(strKey, "NULL");
                            sendError("No history can resolve in server for mapping. Continue to next", queryMap);
                            closeResultSetSafely(rs);
                            // Moves on to the next mapped field of this operation.
                            continue;
                        } else {
                            // -2 ends this operation without a fatal error; doReplicaInNewBlock
                            // then waits and repeats the receive cycle.
                            this._ERROR_CODE = -2;
                            closeResultSetSafely(rs);
                            return false;
                        }
                    }
                }
                closeResultSetSafely(rs);
            }
        } catch (Exception e) {
            // Any exception closes what is open, reports the message and fails the operation.
            closeResultSetSafely(rs);
            closeConnectionSafely(con);
            sendError("SQL Error.", Utils.getThrowableMessage(e));
            return false;
        }
        closeConnectionSafely(con);
        return true;
    }

    /**
     * Keeps the caller waiting, checking every 200 ms, while the download is paused, then tells it
     * whether the download should end.
     */
    public boolean checkIfBatchDownloadPaused() throws InterruptedException {
        if (this._BatchDownloadPaused) {
            while (this._BatchDownloadPaused) {
                Thread.sleep(200);
            }
        }
        return _BatchDownloadExit;
    }

    /**
     * Builds the query for the smallest queued id above lastId; lastId 0 gives SELECT MIN(ID) AS
     * ID FROM master_replica_queue WHERE ID >0. Stepping through ids this way also passes over
     * gaps in the numbering.
     */
    private String BuildNextOperationQuery(int lastId) {

        final StringBuilder cmd = new StringBuilder("SELECT MIN(ID) AS ID ");
        cmd.append("FROM master_replica_queue ");
        cmd.append("WHERE ID >").append(lastId);
        return cmd.toString();
    }

    /**
     * Loads the queued operation that follows prevId into an SqlData: its parsed SQL, its OPERID
     * (a new random UUID when empty), its TIMESTAMP (now when empty) and the mappings from
     * buildMappings. The end of the queue is marked with RPLR_NO_RECORDS, and read errors with
     * RPLR_DATA_ERROR plus the message. A read error also closes the caller's connection, so the
     * caller has to stop using it.
     */
    private SqlData GetNextOperation(Connection con, int prevId) {

        ResultSet rs = null;
        String strSQLCmd;
        final SqlData pSqlData = new SqlData(m_strRowIdField);

        try {

            strSQLCmd = BuildNextOperationQuery(prevId);
            rs = con.executeQuery(strSQLCmd);

            if (!rs.next()) {
                closeResultSetSafely(rs);
                pSqlData.setCmdResult(RplCommand.RPLR_NO_RECORDS);
                return pSqlData;
            }
            //Nos quedamos con el primer registro
            final int nextOp = DataUtils.RsReadInt(rs, "ID");
            // An empty queue gives either no row or an ID read as 0, and both end the scan.
            if (nextOp == 0) {
                closeResultSetSafely(rs);
                pSqlData.setCmdResult(RplCommand.RPLR_NO_RECORDS);
                return pSqlData;
            }
            pSqlData.setLastId(nextOp);
            rs.close();
        } catch (Exception e) {
            closeResultSetSafely(rs);
            closeConnectionSafely(con);
            pSqlData.setCmdResult(RplCommand.RPLR_DATA_ERROR);
            pSqlData.setCmdResultDsc(Utils.getThrowableMessage(e));
            return pSqlData;
        }

        try {
            // Provisional record id; SendMultipleRecords replaces it with the position in the
            // block.
            pSqlData.setRecordId(pSqlData.getLastId());

            //Obtenemos el contenido.
            strSQLCmd = "SELECT * FROM master_replica_queue WHERE ID=" + pSqlData.getLastId();
            try {
                rs = con.executeQuery(strSQLCmd);
                if (!rs.next()) {
                    closeResultSetSafely(rs);
                    pSqlData.setCmdResult(RplCommand.RPLR_DATA_ERROR);
                    return pSqlData;
                }
                final String sql = DataUtils.RsReadString(rs, "SQL");
                pSqlData.ParseSqlString(sql);
                final String szOperId = DataUtils.RsReadString(rs, "OPERID");
                if (TextUtils.isEmpty(szOperId)) {
                    pSqlData.setOperId(UUID.randomUUID().toString());
                } else {
                    pSqlData.setOperId(szOperId);
                }
                final String szTimeStamp = DataUtils.RsReadString(rs, "TIMESTAMP");
                if (TextUtils.isEmpty(szTimeStamp)) {
                    pSqlData.setTimestamp(RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance().getTime()));
                } else {
                    pSqlData.setTimestamp(szTimeStamp);
                }
                rs.close();
            } catch (Exception e) {
                closeResultSetSafely(rs);
                closeConnectionSafely(con);
                pSqlData.setCmdResult(RplCommand.RPLR_DATA_ERROR);
                pSqlData.setCmdResultDsc(Utils.getThrowableMessage(e));
                return pSqlData;
            }

            final SqlParser sqlParse = pSqlData.getParser();
            // Mappings travel with the operation so the receiving side can translate the
            // referenced ids.
            final Hashtable tMaps = buildMappings(con, sqlParse);
            pSqlData.setMappings(tMaps);

            // Files referenced by outgoing operations are queued with level 1; errors are only
            // printed.
            if (m_bFilesSupport) {
                try {
                    checkFileFields(_context, sqlParse, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            closeResultSetSafely(rs);
            //No debemos llegar aquí, algo ha hecho peta.
            pSqlData.setCmdResult(RplCommand.RPLR_DATA_ERROR);
            pSqlData.setCmdResultDsc(Utils.getThrowableMessage(e));
            RplLogger.LogError(" *** RPL: GetNextOperation() error", e);
        }
        return pSqlData;
    }

    /**
     * Deletes every queued entry with ID up to and including lastId; with lastId 57, all entries
     * with ID ≤ 57 are removed.
     */
    private boolean CompleteSentOperation(Connection con, int lastId) {

        final StringBuilder cmd = new StringBuilder("DELETE FROM master_replica_queue WHERE ID <=").append(lastId);
        try {
            con.execute(cmd.toString());
            return true;
        } catch (Exception ex) {
            //No debemos llegar aquí, algo ha hecho peta.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the local queue in blocks of up to getBatch() operations. Each block is filled in id
     * order from GetNextOperation, sent with command 46, and then queued entries up to the one
     * whose OPERID the server returns as "loid" are deleted. The loop returns true when a block
     * comes out empty. It returns false on read errors, transport failures, a nonzero status or a
     * confirmation mismatch, and logs off only on a nonzero status.
     */
    private boolean SendMultipleRecords() {

        Connection con = null;

        try {

            boolean stopCycle;
            this.m_strRowIdField = "ROWID";
            final int nBatch = this.appDescriptor.getBatch();

            con = DriverManager.getConnection(this._DB_CNNSTR);
            // lastID moves forward with each operation read, so the next block starts after the
            // last one read, even before the server confirms it.
            int lastID = 0;

            do {

                final BatchOperations batchOper = new BatchOperations(BLOCK_VERSION, this.m_strRowIdField, new LangModule(), this.appDescriptor);
                batchOper.getHeader().setCompression(0);
                batchOper.setPreparsedSqls(false);
                int count = 0;

                // With getBatch() at 50, for example, at most 50 operations go into one block.
                while (count < nBatch) {
                    final SqlData pSqlData = GetNextOperation(con, lastID);
                    if (pSqlData == null) {
                        sendError("GetNextOperation failed.", "");
                        return false;
                    }
                    if (pSqlData.getCmdResult() == RplCommand.RPLR_DATA_ERROR) {
                        sendError(pSqlData.getCmdResultDsc(), "");
                        return false;
                    } else if (pSqlData.getCmdResult() == RplCommand.RPLR_NO_RECORDS) {
                        // Running out of records after some were read still sends the partly
                        // filled block.
                        if (count > 0) {
                            break;
                        }
                        if (pSqlData.getCmdResult() == 0) {
                            if (this.appDescriptor.getLogLevel() > 0) {
                                RplLogger.LogDebug(" *** RPL OUT: no more operations to send");
                            }
                            return true;
                        }
                    }
                    if (pSqlData.getCmdResult() == 0) {
                        lastID = pSqlData.getLastId();
                        // Inside a block, operations are numbered from 0 by position.
                        pSqlData.setRecordId(count);
                        if (this.appDescriptor.getLogLevel() > 0) {
                            RplLogger.LogDebug("*** RPL BATCH: Add operation: " + pSqlData.RegenerateSql());
                        }
                        batchOper.AddOperation(pSqlData);
                        count++;
                    } else {
                        // Resultado inesperado.
                        final int sqlCmdResult = pSqlData.getCmdResult();
                        // Retry, no-records and input-hold results are tolerated up to three times
                        // per block; the fourth ends filling. A block that is still empty at that
                        // point fails when the last result was input-hold.
                        if (sqlCmdResult != RplCommand.RPLR_RETRY_OPER && sqlCmdResult != RplCommand.RPLR_NO_RECORDS && sqlCmdResult != RplCommand.RPLR_INPUT_HOLD) {
                            return false;
                        }
                        batchOper.setFillRetry(batchOper.getFillRetry() + 1);
                        stopCycle = batchOper.getFillRetry() > 3;
                        if (stopCycle) {
                            if (batchOper.getHeader().getNumOpers() == 0 && pSqlData.getCmdResult() == RplCommand.RPLR_INPUT_HOLD) {
                                return false;
                            }
                            break;
                        }
                    }
                }

                // An empty block means the queue has been fully sent.
                if (batchOper.getHeader().getNumOpers() == 0) {
                    //No hay operaciones por enviar.
                    return true;
                }

                // null means the block could not be serialized.
                final byte[] opers = batchOper.Write();
                if (opers == null) {
                    return false;
                }
                final RplCommand cmd = new RplCommand();
                cmd.setCommand(46);
                cmd.setSID(this.appDescriptor.get_sid());
                final String szTs = RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance().getTime());
                cmd.setParam("ts", szTs);
                cmd.setBinParam("data", opers);

                byte[] data = cmd.prepareBuffer(this.appDescriptor);
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug("*** RPL BATCH: sending.");
                }
                final RplCommand ret = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
                if (ret == null) {
                    return false;
                }
                if (ret.getRetStatus() != 0) {
                    RplLogger.LogError(ret.getStringResult());
                    //Se cierra la session.
                    logoff();
                    return false;
                }

                // The server names the last operation it stored. Only entries up to that one are
                // deleted, so unconfirmed operations stay queued for a later cycle.
                final String szLastOper = ret.getParam("loid");
                if (StringUtils.IsEmptyString(szLastOper)) {
                    RplLogger.LogError("Error, server did not respond with the last OPERID received. Possible version mismatch between server and client.");
                    return false;
                }
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug("*** RPL BATCH: Send OK.");
                }

                // The OPERID is mapped back to its local queue ID, which is needed by the ID-based
                // delete below.
                final String sqlCmd = "SELECT ID FROM master_replica_queue WHERE OPERID=" + DatabaseUtils.sqlEscapeString(szLastOper);
                ResultSet rs = con.executeQuery(sqlCmd);
                if (rs == null) {
                    RplLogger.LogError("Error sending data block to server. Confirmation stage failed.");
                    return false;
                }
                if (!rs.next()) {
                    RplLogger.LogError("Error sending data block to server. No operations with confirmed OPERID were found.");
                    rs.close();
                    return false;
                }

                final int lastIdSend = DataUtils.RsReadInt(rs, "ID");
                rs.close();
                if (lastIdSend <= 0) {
                    RplLogger.LogError("The ID of the last operation sent by server is not correct.");
                    return false;
                }

                if (!CompleteSentOperation(con, lastIdSend)) {
                    RplLogger.LogError("Error while completing send operation.");
                    return false;
                }
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug("*** RPL BATCH: Last Send OperID: " + szLastOper);
                }

                // The sent count grows by the block size, and the totals are saved after each
                // confirmed block.
                this._recordsTX += batchOper.getHeader().getNumOpers();
                updateFixedRecordsWidget(_context, this.appDescriptor.getAppName());

                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug("*** RPL: Block sent correctly.");
                }
            } while (true);

        } catch (Exception e) {
            RplLogger.LogError(" *** RPL OUT SendMultipleRecords, error while trying to complete send operation", e);
            return false;
        } finally {
            closeConnectionSafely(con);
        }
    }

    /**
     * Limpia la IQUEUE, por un error, x ejemplo
     */
    private void removeAllIQueue() {
        // Called after a fatal receive error, so no operations from the failed cycle remain
        // queued.
        DatabaseIQUEUEHelper.getInstance(_context, appDescriptor.getReplicaLicense()).deleteAllFromMasterReplicaIQueue();
    }

    /**
     * Codigo de retorno: -1 cuando falle
     */
    private int addNewOperationsToIQueue(BatchOperations batchOpers, String szOrigin) {
        // doReplicaInBlock fails the receive whenever the result is negative.
        try {
            return DatabaseIQUEUEHelper.getInstance(_context, appDescriptor.getReplicaLicense()).addNewOperationsToIQueue(this, batchOpers, szOrigin, this.appDescriptor.getLogLevel());

        } catch (Exception e) {
            RplLogger.LogError(e);
        }
        return -1;
    }

    /**
     * Se procesan los bloques de operaciones de la respuesta del servidor
     *
     * @param msgBlock block de mensajes a procesar
     * @return true si todo ha ido bien
     */
    public boolean doReplicaInBlock(String appName, RplCommand msgBlock, boolean isSync) {

        // Handles one block per loop pass: check the status, decode the "data" blob, append the
        // operations to the input queue, start the queue thread if it is not running, and request
        // the next block with RRBOK carrying this block's last ids. When _ERROR_CODE is -2, the
        // request instead confirms the ids stored in the _last*Proc fields. The loop ends on no
        // records, an empty block, a pause that ends with exit, or a sync-mode error. The result
        // is true while _ERROR_CODE is 0; otherwise it tells whether the end of records was
        // reached.
        RplCommand retCmd;
        BatchOperations batchOpers;
        BatchHeader header;
        String lastId;
        String lastDMId;
        String lastOperId;
        String lastOperDMId;
        byte[] data;
        boolean success = false;

        if (appDescriptor.getLogLevel() > 0) {
            RplLogger.LogDebug(" *** RPL IN BLOCK: starting to receive operations");
        }
        retCmd = msgBlock;
        if (retCmd == null) {
            RplLogger.LogDebug(" *** RPL IN BLOCK: retCmd is null.");
            return false;
        }
        try {
            do {
                // Also returns once the pause is over, and stops the loop when exit was requested.
                if (checkIfBatchDownloadPaused()) {
                    break;
                }
                this._LAST_ERROR = "";
                this._LAST_SQL = "";

                if (retCmd == null) {
                    this._ERROR_CODE = -1;
                    RplLogger.LogError(" *** RPL IN: Error in doReplicaInBlock(), retCmd == null");
                    break;
                } else if (retCmd.getRetStatus() == RplCommand.RPLR_NO_RECORDS) {
                    //Fin de operaciones
                    if (this.appDescriptor.getLogLevel() > 0) {
                        RplLogger.LogDebug(" *** RPL IN: no records to receive");
                    }
                    success = true;
                    break;
                } else if (retCmd.getRetStatus() == RplCommand.RPLR_NO_SESSION) {
                    RplLogger.LogDebug(" *** RPL IN: invalid session");
                    //Se cierra la session.
                    logoff();
                    return false;
                } else if (retCmd.getRetStatus() != 0) {
                    RplLogger.LogError(retCmd.getStringResult());
                    //Se cierra la session.
                    logoff();
                    return false;
                }

                data = retCmd.getBinParam("data");
                if (data == null) {
                    RplLogger.LogError("*** RPL IN ERROR: Data empty.");
                    logoff();
                    return false;
                }
                batchOpers = new BatchOperations(BLOCK_VERSION, "ROWID", new LangModule(), this.appDescriptor);
                // The block is decoded as little-endian data.
                batchOpers.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(data)));

                header = batchOpers.getHeader();
                if (this.appDescriptor.getLogLevel() > 0) {
                    RplLogger.LogDebug(" *** RPL IN: Batch Operations: " + header.getNumOpers());
                }

                // An empty block ends the download just like no records.
                if (header.getNumOpers() == 0) {
                    break;
                }

                // A nonzero _ERROR_CODE from any earlier step also stops the receive here.
                if (addNewOperationsToIQueue(batchOpers, appName) < 0 || this._ERROR_CODE != 0) {
                    return false;
                }

                // Starts the queue thread only when it is not already running, so only one works
                // on the queue at a time.
                if (!this._BatchIQUEUERunning) {
                    this.runBatch();
                }
                lastId = String.valueOf(batchOpers.getLastID());
                lastDMId = String.valueOf(batchOpers.getLastDMID());
                lastOperId = batchOpers.getLastOperID();
                lastOperDMId = batchOpers.getLastOperDMID();

                if (checkIfBatchDownloadPaused()) {
                    break;
                }

                // In sync mode each block is fully processed before the next is requested, and a
                // fatal error ends the loop.
                if (isSync) {
                    while (_BatchIQUEUERunning) {
                        Thread.sleep(100);
                    }
                    if (_ERROR_CODE == -1) {
                        break;
                    }
                }

                // 0 requests the next block right after this one; any other value except -2 sends
                // nothing, so the loop reads the same reply again.
                if (this._ERROR_CODE == 0) {
                    //
                    // Se pide el siguiente bloque
                    //
                    RplCommand cmd = new RplCommand();
                    cmd.setCommand(RplCommand.RPLC_RRBOK);
                    cmd.setParam("ts", getTs());
                    cmd.setSID(this.appDescriptor.get_sid());
                    cmd.setParam("ldmid", lastDMId);
                    cmd.setParam("lid", lastId);
                    cmd.setParam("ldoid", lastOperDMId);
                    cmd.setParam("loid", lastOperId);
                    cmd.setParam("nxt", "1");
                    if (this.appDescriptor.getLogLevel() > 4) {
                        RplLogger.LogDebug(" *** RPL IN: Current SID: " + RplUtils.getByteArrayRepresentation(this.appDescriptor.get_sid()) + " appname: " + appName);
                    }
                    data = cmd.prepareBuffer(this.appDescriptor);
                    retCmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
                    // The reply is not checked here; the next loop pass deals with a null reply or
                    // its status.
                    if (retCmd != null) {
                        if (retCmd.getRetStatus() != 0) {
                            if (!TextUtils.isEmpty(retCmd.getStringResult())) {
                                RplLogger.LogDebug(retCmd.getStringResult());
                            }
                        }
                    }
                } else if (this._ERROR_CODE == -2) {
                    //
                    // Se confirma la ultima operación procesada.
                    //
                    if (this.appDescriptor.getLogLevel() > 0) {
                        RplLogger.LogDebug(" *** RPL IN: Confirm historic: to SID: " + RplUtils.getByteArrayRepresentation(this.appDescriptor.get_sid()) + " appname: " + appName);
                    }
                    // After a history request the confirmation carries the ids last processed, not
                    // the ones of this block.
                    RplCommand cmd = new RplCommand();
                    cmd.setCommand(RplCommand.RPLC_RRBOK);
                    cmd.setParam("ts", getTs());
                    cmd.setSID(this.appDescriptor.get_sid());
                    cmd.setParam("ldmid", String.valueOf(_lastDMIDServerProc));
                    cmd.setParam("lid", String.valueOf(_lastIDServerProc));
                    cmd.setParam("ldoid", _lastDMIDOperIDProc);
                    cmd.setParam("loid", _lastIDOperIDProc);
                    cmd.setParam("nxt", "1");
                    data = cmd.prepareBuffer(this.appDescriptor);
                    retCmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
                    if (retCmd != null) {
                        if (retCmd.getRetStatus() != 0) {
                            if (!TextUtils.isEmpty(retCmd.getStringResult())) {
                                RplLogger.LogDebug(retCmd.getStringResult());
                            }
                        }
                    }
                }
            }
            while (true);
        } catch (Exception e) {
            this._ERROR_CODE = -1;
            RplLogger.LogError(" *** RPL IN: Error in doReplicaInBlock()", e);
            RplLogger.updateWidgetWithError(_context, e);
        }
        // For example, _ERROR_CODE -2 after records remained returns false, while 0 returns true
        // even when the loop ended on an empty block.
        return (this._ERROR_CODE == 0 ? true : success);
    }

    /**
     * Inicializa las variables globales, genera el hilo de procesamiento de la IQUEUE
     * y descarga los bloques de operaciones
     *
     * @return REPLICA_IN_OK, REPLICA_IN_FATAL_ERROR o REPLICA_IN_REPEAT
     */
    public int doReplicaInNewBlock(String appName, boolean isSync) throws InterruptedException {

        // Resets shared state and opens the block stream with RRSB, then hands the reply to
        // doReplicaInBlock. In async mode the queue thread starts before the download; in sync
        // mode doReplicaInBlock starts it per block, and the thread is started here if it never
        // ran. After waiting for the thread to finish, _ERROR_CODE decides the result: -1 empties
        // the input queue and is fatal, and -2 waits one second and asks for a repeat.
        byte[] data;
        boolean bSyncOk;

        //Inicializa las variables globales.
        this._ERROR_CODE = 0;
        this._BatchIQUEUERunning = false;
        this._BatchDownloadPaused = false;
        this._BatchDownloadExit = false;
        this._lastIDServerProc = -1;
        this._lastDMIDServerProc = -1;
        this._lastDMIDOperIDProc = "";
        this._lastIDOperIDProc = "";

        // The thread is started before the session check, so it is already running even when that
        // check fails.
        if (!isSync) {
            this.runBatch();    // Thread de procesamiento de la IQUEUE
        }

        // An all-zero session key cannot open the stream, so this check fails at once.
        if (!this.appDescriptor.isValidSid()) {
            RplLogger.LogError(" *** RPL IN: Session Error -> Empty session key. ***");
            return REPLICA_IN_FATAL_ERROR;
        }

        RplCommand cmd = new RplCommand();
        cmd.setCommand(RplCommand.RPLC_RRSB);
        cmd.setParam("ts", getTs());
        cmd.setSID(this.appDescriptor.get_sid());
        if (this.appDescriptor.getLogLevel() > 4) {
            RplLogger.LogDebug(" *** RPL IN: Current SID: " + RplUtils.getByteArrayRepresentation(this.appDescriptor.get_sid()) + " appname: " + appName);
        }
        data = cmd.prepareBuffer(this.appDescriptor);
        cmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());

        bSyncOk = (cmd != null);
        if (bSyncOk) {
            bSyncOk = doReplicaInBlock(appName, cmd, this.appDescriptor.isDoSyncReplicaIn());
        }
        // Runs the queue thread at least once, so operations queued earlier are processed even
        // when no new block arrived.
        if (!this._BatchIQUEUERunning && this._ERROR_CODE == 0) {
            this.runBatch();
        }

        // Waits in 100 ms steps until the queue thread finishes, so _ERROR_CODE below holds its
        // final value.
        while (this._BatchIQUEUERunning) {
            Thread.sleep(100);
        }

        if (this._ERROR_CODE == -1) {
            RplLogger.LogError(" *** RPL IN: Clean iqueue by error. ***");
            removeAllIQueue();
            return REPLICA_IN_FATAL_ERROR;
        } else if (this._ERROR_CODE == -2) {
            this._ERROR_CODE = 0;
            RplLogger.LogError(" *** RPL IN: repeat cycle by historic error. ***");
            Thread.sleep(BLOCK_REPLICA_IN_TIMEOUT);
            return REPLICA_IN_REPEAT;
        }
        // A receive that succeeded but left the session key cleared still counts as fatal.
        if (bSyncOk && !this.appDescriptor.isValidSid()) {
            RplLogger.LogError(" *** RPL IN Block: Session Error -> Empty session key. ***");
            return REPLICA_IN_FATAL_ERROR;
        }
        return bSyncOk ? REPLICA_IN_OK : REPLICA_IN_FATAL_ERROR;
    }

    /**
     * Asks the server with RHST to send the history of one row, giving the table, the originating
     * operation id and the nesting level as "dmidpr". It returns 0 on success, the server status
     * on rejection, and a fixed nonzero code when no reply comes. An exception zeroes the session
     * key.
     */
    public int requestHistoric(String rowId, String tableName, String oid, int level) {

        String sError;
        int result = 0;

        try {
            if (this.appDescriptor.getLogLevel() > 0) {
                sError = " *** RPL IN: requesting historic od record: " + rowId + " Tbl: " + tableName;
                RplLogger.LogDebug(sError);
            }
            if (this.appDescriptor.getLogLevel() > 4) {
                sError = " *** RPL IN: Current SID: " + RplUtils.getByteArrayRepresentation(this.appDescriptor.get_sid()) + " appname: " + this.appDescriptor.getAppName();
                RplLogger.LogDebug(sError);
            }
            RplCommand cmd = new RplCommand();
            cmd.setCommand(RplCommand.RPLC_RHST);
            cmd.setParam("rid", rowId);
            cmd.setParam("tbl", tableName);
            cmd.setParam("oid", oid);
            cmd.setParam("dmidpr", String.valueOf(level));
            cmd.setParam("ts", getTs());
            cmd.setSID(this.appDescriptor.get_sid());
            byte[] data = cmd.prepareBuffer(this.appDescriptor);
            RplCommand retCmd = this.appDescriptor.transferData(this._REPLICA_URL, data, this.appDescriptor.getTimeOut());
            // Cleared here, before the reply is examined.
            m_bAskHistory = false;

            if (retCmd == null) {
                return 182;
            } else if (retCmd.getRetStatus() == 0) {
                return 0;
            } else {
                RplLogger.LogDebug(retCmd.getStringResult());
            }
            return retCmd.getRetStatus();

        } catch (Exception e) {
            e.printStackTrace();
            initSid();
        }
        return result;
    }

    /**
     * Builds a new SqlMapper with ROWID as the row id field and loads its mappings from the
     * database. It returns true only when Initialize succeeds; errors are logged and give false,
     * which makes initialize throw.
     */
    public boolean initRL() {

        boolean result = false;
        Connection con = null;

        _rlTable.clear();
        try {
            con = DriverManager.getConnection(this._DB_CNNSTR);
            try {
                m_mapper = new SqlMapper("ROWID");
                if (m_mapper.Initialize(con, false)) {
                    result = true;
                }
            } catch (Exception e) {
                RplLogger.LogError(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeConnectionSafely(con);
        }
        return result;
    }

    /**
     * Closes without throwing and accepts null, for use in finally blocks and error paths;
     * failures are logged.
     */
    private static void closeResultSetSafely(ResultSet rs) {

        if (rs == null) {
            return;
        }

        try {
            rs.close();
        } catch (Exception e) {
            RplLogger.LogError(e);
        }
    }

    /**
     * Same as closeResultSetSafely, for connections.
     */
    private static void closeConnectionSafely(Connection con) {

        if (con == null) {
            return;
        }

        try {
            con.close();
        } catch (Exception e) {
            RplLogger.LogError(e);
        }
    }

    /**
     * Runs a replication cycle in passes. Each pass refreshes the server addresses, logs on if
     * needed, sends the inventory and the queued operations, and then receives operations unless
     * the source is a secure provisioning cycle. Errors that break out of a pass end the cycle at
     * once; an exception caught in a pass is retried, up to three retries. At the end it records
     * the result, logs off unless the session is kept, and broadcasts the changed tables to the
     * app's own package.
     */
    public boolean runCycle(Context context, BatteryData batteryData, String source) {

        boolean hasSomeError = false;
        int nReplicaCount = 0;

        // Kept for doInventary, the widget updates and the queue thread started from runBatch.
        _context = context;
        this.batteryData = batteryData;

        lstReplicaTables.clear();
        this._stop = false;

        // Loads the saved totals, so the counts written during this cycle add to them.
        getRecordsCount(context, appDescriptor.getAppName());

        do {

            if (this._stop) {
                break;
            }

            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL: starting main ");
            }
            this._running = true;
            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL: start database connection ");
            }

            // Se limpia la tabla de operaciones
            this._operatinsByTable.clear();

            try {

                // With no radio the pass is skipped entirely; see the else branch.
                if (RplUtils.isRadioOn(this._context)) {
                    this._REPLICA_URL = this.appDescriptor.getReplicaAddress();
                    RplLogger.updateWidget(context, R.string.startconnection);

                    // Without server addresses, nothing can be sent or received, so the cycle
                    // stops.
                    if (this._REPLICA_URL == null) {
                        final String errNoServerUrl = context.getString(R.string.noserverurl);
                        RplLogger.LogDebug(" *** RPL: " + errNoServerUrl);
                        RplLogger.updateWidget(context, R.string.noserverurl);
                        this._stop = true;
                        hasSomeError = true;
                        break;
                    }

                    // No session key means logging on; a failed logon ends the cycle.
                    if (!isOnline()) {
                        hasSomeError = !this.appDescriptor.doLogon();
                        if (hasSomeError) {
                            DatabaseFilesHelper.updateLogonStatus(this._context, "logon error", appDescriptor.getAppName());
                            break;
                        }
                    } else {
                        hasSomeError = false;
                    }
                    DatabaseFilesHelper.updateLogonStatus(this._context, appDescriptor.getAppName());

                    if (isOnline()) {
                        // An inventory failure is not fatal; it only leads to another logon when
                        // it cost the session.
                        if (!doInventary(context)) {
                            if (!isOnline()) {
                                hasSomeError = !this.appDescriptor.doLogon();
                                if (hasSomeError) {
                                    break;
                                }
                            }
                        }
                        // Sending happens before receiving, and a send failure ends the cycle
                        // without receiving.
                        if (!SendMultipleRecords()) {
                            RplLogger.LogError(" *** RPL: Send failed. *** ");
                            this._stop = true;
                            RplLogger.updateWidgetWithError(context, new ReplicationException("Ha fallado el envío."));
                            DatabaseFilesHelper.updateStatus(this._context, "send", "Send failed.", appDescriptor.getAppName());
                            //Se cierra la session.
                            logoff();
                            hasSomeError = true;
                            break;
                        }
                        updateFixedRecordsWidget(context, appDescriptor.getAppName());
                        RplLogger.updateWidget(context, R.string.sendoper);
                    }

                    // This check runs between sending and receiving, so a lost session stops the
                    // cycle before any receive.
                    if (this._lastRPL_CODE == RplCommand.RPLR_NO_SESSION) {
                        RplLogger.LogError(" *** RPL Cycle: Session Error. No Session. *** ");
                        DatabaseFilesHelper.updateStatus(this._context, "session", "Session Error. No Session.", appDescriptor.getAppName());
                        // Se cierra la session.
                        logoff();
                        hasSomeError = true;
                        break;
                    }

                    if (isOnline()) {

                        // A secure provisioning source skips only the receive step; sending has
                        // already happened.
                        if (isSecureProvisioningCycle(source)) {
                            RplLogger.LogVerbose(" *** RPL IN: Skipping replica in because of secure provisioning cycle. ***");
                        } else if (!doReplicaIn(this.appDescriptor.getAppName())) {
                            RplLogger.LogError(" *** RPL IN: Error receiving operations. ***");
                            DatabaseFilesHelper.updateStatus(this._context, "receive", "Error receiving operations.", appDescriptor.getAppName());
                            this._stop = true;
                            //Se cierra la session.
                            logoff();
                            hasSomeError = true;
                            break;
                        }
                        updateFixedRecordsWidget(context, appDescriptor.getAppName());
                    }
                } else {
                    RplLogger.LogError(" *** RPL MAIN: Error connecting. Radio Off. Wifi Off ***");
                    DatabaseFilesHelper.updateLogonStatus(this._context, "radio off", appDescriptor.getAppName());
                    // With no radio the pass counts as error-free, so the loop ends without
                    // retrying.
                    hasSomeError = false;
                }
            } catch (Exception e) {
                RplLogger.LogError(e);
                this._stop = true;
                hasSomeError = true;
            }
            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL: close database connections");
            }
            if (this.appDescriptor.getLogLevel() > 0) {
                RplLogger.LogDebug(" *** RPL: main proc completed. ");
            }
            // Example: an exception in the first pass gives nReplicaCount 1 and another pass; once
            // the count reaches 3, a further error stops the loop.
            if (hasSomeError && nReplicaCount < 3) {
                this._stop = false;
                nReplicaCount++;
            } else {
                this._stop = true;
            }
        } while (true);
        if (!hasSomeError) {
            DatabaseFilesHelper.updateLastSyncOK(context, appDescriptor.getAppName());
            RplLogger.updateWidget(context, R.string.replica_cycle_finished);
        } else {
            RplLogger.updateWidget(context, R.string.replica_cycle_finished_with_error);
        }

        // Unless the descriptor keeps the session, the key is cleared after every cycle, so the
        // next cycle logs on again.
        if (!this.appDescriptor.isKeepSession()) {
            logoff();
        }

        // Sent only when some incoming operation changed a table. Setting the package limits
        // delivery to this application.
        if (this.lstReplicaTables.size() > 0) {
            final Intent replicaOkIntent = new Intent();
            replicaOkIntent.setAction(REPLICA_OK);
            final String strPackage = context.getPackageName();
            replicaOkIntent.setPackage(strPackage);
            replicaOkIntent.putExtra("sourcePackageName", strPackage);
            replicaOkIntent.putStringArrayListExtra("tables", this.lstReplicaTables);
            // Only the first 8 characters of the license are broadcast as the database name.
            final String sLicense = this.appDescriptor.getReplicaLicense();
            replicaOkIntent.putExtra("database", sLicense.substring(0, Math.min(8, sLicense.length())));
            replicaOkIntent.putExtra("appname", this.appDescriptor.getAppName());
            context.sendBroadcast(replicaOkIntent);
        }
        this._running = false;
        return (!hasSomeError);
    }

    /**
     * True only for the exact source string; null or empty sources are normal cycles.
     */
    private boolean isSecureProvisioningCycle(String source) {

        // provisioning seguro
        if (!TextUtils.isEmpty(source)) {
            //Server side provisioning.
            return (source.compareTo("replicator-source-secure-provisioning") == 0);
        }
        return false;
    }

    /**
     * Reads the saved totals from per-application private preferences, the same file
     * updateFixedRecordsWidget writes. Errors leave the previous totals in place.
     */
    public void getRecordsCount(Context context, String appName) {
        try {
            SharedPreferences pref;

            pref = context.getSharedPreferences("com.pelvera.replicator.shared." + appName, Context.MODE_PRIVATE);
            this._recordsTXGlobal = pref.getInt("tx", 0);
            this._recordsRXGlobal = pref.getInt("rx", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the totals as stored global plus session counts (100 + 5 gives 105), and the session
     * counts on their own. commit writes synchronously.
     */
    public void updateFixedRecordsWidget(Context context, String appName) {

        try {

            final SharedPreferences pref = context.getSharedPreferences("com.pelvera.replicator.shared." + appName, Context.MODE_PRIVATE);
            final int iTX = this._recordsTXGlobal + this._recordsTX;
            final int iRX = this._recordsRXGlobal + this._recordsRX;

            // When a sum equals Integer.MAX_VALUE, the session count is saved in place of the
            // total.
            final int finalrx = (iRX >= Integer.MAX_VALUE ? this._recordsRX : iRX);
            final int finaltx = (iTX >= Integer.MAX_VALUE ? this._recordsTX : iTX);

            final SharedPreferences.Editor edit = pref.edit();
            edit.putInt("tx", finaltx);
            edit.putInt("rx", finalrx);
            edit.putInt("txsession", this._recordsTX);
            edit.putInt("rxsession", this._recordsRX);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes the session key and the descriptor's cached keys. isOnline is false afterwards, so
     * the next runCycle pass logs on again.
     */
    private void logoff() {
        try {
            this.initSid();
            this.appDescriptor.cleanCachedKeys();
            RplLogger.LogError(" *** RPL Oper: Logoff *** ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A session counts as open while the key has any nonzero byte.
     */
    private boolean isOnline() {
        return isValidSid();
    }

    /**
     * True from the first pass of runCycle until it finishes.
     */
    public boolean isRunning() {
        return this._running;
    }

    /**
     * Writes debug text under this component's fixed log tag.
     */
    private static void DebugLog(CharSequence sz) {
        Utils.DebugLog("XOneReplicator", sz);
    }

}
