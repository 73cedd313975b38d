/*
 * Replays SQL operations queued in the local incoming-queue table for the app, then deletes each
 * row once it has been handled. run calls doIqueueCheck. doIqueueCheck walks the pending rows, and
 * each one whose operid is not in appDescriptor's operid cache goes through processOperation. That
 * method parses the SQL, applies it with rplService.processSingleOper and, when flagged, asks the
 * server for history. Progress and error state live in shared rplService fields: the pause and
 * exit flags, the error code and the last processed ids. A failing row stops the pass and stays in
 * the queue along with every row after it.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;

import xone.utils.Base64;

public class BatchThread extends Thread {
    private static final String TAG = "BatchThread";
    private final Context context;
    private final AppDescriptor appDescriptor;
    private final RplService rplService;


    public BatchThread(@NonNull final Context context,
                       @NonNull final AppDescriptor appDescriptor,
                       @NonNull final RplService rplService) {
        // TAG doubles as the thread name.
        super(TAG);
        this.context = context;
        this.appDescriptor = appDescriptor;
        this.rplService = rplService;
    }

    /**
     * Returns true when the operation was applied, or when the server reports no history for it;
     * the caller then deletes the row. It returns false on a syntax error, on a failure with no
     * history request, or after history was fetched. Exceptions are rethrown after recording the
     * message and clearing the pause flag.
     */
    private boolean processOperation(String strSQL, String operid, Hashtable<String, String> map, boolean bDMID, int nDMIDPR) {
        boolean rc = false;
        SqlParser parser = null;
        int HistResult = -1;

        try {
            parser = new SqlParser("ROWID");

            // ParseSqlString signals a syntax error with -1, and nothing is applied in that case.
            if (-1 == parser.ParseSqlString(strSQL)) {
                RplLogger.LogError(" *** RPL IN: Syntax error in operation. ***");
                rc = false;
            } else {
                rc = this.rplService.processSingleOper(parser, operid, map, nDMIDPR);

                if (!rc) {
                    // Only when the service has m_bAskHistory set is a failure turned into a
                    // history request rather than an error.
                    if (!this.rplService.m_bAskHistory) {
                        RplLogger.LogError( " *** RPL IN: Error processing received operation. ***");
                        rc = false;
                    } else {
                        RplLogger.LogError( " *** RPL IN: Need history. ***");

                        // Batch download stays paused while the history request runs. The error
                        // code -1 remains if the request fails.
                        this.rplService._BatchDownloadPaused = true;
                        this.rplService._ERROR_CODE = -1;

                        // DMID rows pass their priority plus one and other rows pass 0; for
                        // example, a DMID row with nDMIDPR 3 sends 4.
                        HistResult = this.rplService.requestHistoric(parser.GetRowId(), parser.GetTableName(), operid, (bDMID ? nDMIDPR + 1 : 0));

                        if ((HistResult == 0) || (HistResult == RplCommand.RPLR_NO_HISTORY)) {
                            this.rplService._BatchDownloadPaused = false;
                            this.rplService._LAST_ERROR = "";
                            this.rplService._LAST_SQL   = "";

                            // With no history available the row counts as done (code 0, rc true),
                            // so the caller deletes it and moves on, and the server is told
                            // through sendError.
                            if (HistResult == RplCommand.RPLR_NO_HISTORY) {
                                this.rplService._ERROR_CODE = 0;

                                rc = true;

                                RplLogger.LogError( " *** RPL IN: No history can be resolved in server. Continuing to next ***");
                                this.rplService.sendError("No history in server. Continue to next", strSQL);
                            } else if (HistResult == 0) {
                                this.rplService._ERROR_CODE = -2;

                                rc = false;

                                if( this.appDescriptor.getLogLevel() > 0 ) {
                                    RplLogger.LogDebug( " *** RPL IN: History OK. Download new Block.");
                                }
                            }
                        } else {
                            // A lost session is re-initialised before the request is reported as
                            // failed.
                            if (HistResult == RplCommand.RPLR_NO_SESSION) {
                                this.rplService.initSid();
                            }

                            this.rplService._BatchDownloadPaused = false;

                            rc = false;
                            RplLogger.LogError(" *** RPL IN: Error requesting history. ***");
                        }
                    }
                } else {
                    rc = true;

                    // File fields are checked only with file support on. A failure here is printed
                    // and leaves rc true.
                    if (this.rplService.m_bFilesSupport) {
                        try {
                            this.rplService.checkFileFields(this.context, parser, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            this.rplService._LAST_ERROR = e.getMessage();
            this.rplService._BatchDownloadPaused = false;

            // Rethrown so doIqueueCheck's catch sets error code -1 and reports it.
            throw e;
        }
        return rc;
    }

    /**
     * Decodes the Base64 map string into a key/value table. A null or empty string gives an empty
     * table, and a decode IOException is logged and the table is returned as it stands.
     */
    private Hashtable<String, String> getMappings(String map) {
        Hashtable<String, String> maps = new Hashtable<>();
        if (TextUtils.isEmpty(map)) {
            return maps;
        }

        try {
            ListBinParam.Deserialize(Base64.decode(map), maps);
        } catch (IOException e) {
            RplLogger.LogError(e);
        }

        return maps;
    }

    /**
     * Tries the delete up to 10 times, sleeping 100 ms after each failure. After the tenth failure
     * it returns quietly and the row remains. An interrupt during the sleep propagates to the
     * caller.
     */
    private void deleteProcessOperation(DatabaseIQUEUEHelper databaseIQUEUEHelper, String id) throws InterruptedException {
        for(int i=0; i<10; i++) {
            try {
                databaseIQUEUEHelper.deleteFromMasterReplicaIQueue(id);
                return;
            } catch(Exception e) {
                e.printStackTrace();
                Thread.sleep(100);
            }
        }
    }

    /**
     * A null cache or any exception yields false, so the row is processed rather than skipped.
     */
    private boolean checkIfProcOperid(String strOperid) {
        try {
            LinkedHashSet<String> operids = appDescriptor.getOperids();
            if(operids == null) {
                return false;
            }

            return operids.contains(strOperid);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void addProcOperId(String strOperid) {
        try {
            LinkedHashSet<String> operids = appDescriptor.getOperids();
            if(operids == null) {
                return;
            }

            operids.add(strOperid);

            if(appDescriptor.getLogLevel()>0) {
                RplLogger.LogDebug("*** RPL IN: Add to cache OperID: " + strOperid + ".");
            }

            // Descartar el OperID más antiguo si se supera el máximo de la caché.
            if(operids.size() > appDescriptor.getMaxCacheOpers()) {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest
                // cached operid. For example, with a maximum of 100, adding the 101st evicts the
                // first one added.
                String strOperidDel = operids.iterator().next();
                operids.remove(strOperidDel);

                if(appDescriptor.getLogLevel()>0) {
                    RplLogger.LogDebug("*** RPL IN: Drop from cache OperID: " + strOperidDel + ".");
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Processes the pending rows in the order the helper returns them, stopping at the first row
     * that fails.
     */
    private void doIqueueCheck() {
        try {
            DatabaseIQUEUEHelper databaseIQUEUEHelper = DatabaseIQUEUEHelper.getInstance(
                this.context, this.appDescriptor.getReplicaLicense());

            List<MasterReplicaIQueueRow> lst = databaseIQUEUEHelper.getPendingIQueueRows(
                this.appDescriptor.getAppName());

            for (MasterReplicaIQueueRow masterReplicaIQueueRow : lst) {
                boolean bOperIDInCache = checkIfProcOperid(masterReplicaIQueueRow.getOperId());
                if(!bOperIDInCache) {
                    Hashtable<String, String> mappings = getMappings(masterReplicaIQueueRow.getMap());
                    boolean bRes = processOperation(masterReplicaIQueueRow.getSql(),
                        masterReplicaIQueueRow.getOperId(), mappings,
                        masterReplicaIQueueRow.getIsDmid(), masterReplicaIQueueRow.getDmidpr());
                    if (bRes) {
                        // The last processed server id and operid are recorded before the row is
                        // deleted, for both processed and skipped rows.
                        updateDmidOrId(masterReplicaIQueueRow);

                        // Borar la operación ya procesada.
                        deleteProcessOperation(databaseIQUEUEHelper,
                            String.valueOf(masterReplicaIQueueRow.getId()));

                        // _recordsTX is not changed here; the widget is refreshed whenever it is a
                        // multiple of 10, for example at 20 but not at 21.
                        if (this.rplService._recordsTX.intValue() % 10 == 0) {
                            this.rplService.updateFixedRecordsWidget(this.context,
                                this.appDescriptor.getAppName());
                            RplLogger.updateWidget(this.context, "Enviando operaciones.");
                        }

                        // The operid is cached only after successful processing and deletion, so
                        // later duplicates of it are skipped.
                        addProcOperId(masterReplicaIQueueRow.getOperId());
                    } else {
                        RplLogger.LogError("*** RPL IN: Error processing operation.");
                        // The exit flag tells the service the batch stopped on an error. The break
                        // leaves the failed row and the ones after it in the queue.
                        this.rplService._BatchDownloadExit = true;
                        break;
                    }
                } else {
                    // An operid already in the cache is treated as done: the ids are recorded and
                    // the row is deleted without replaying the SQL.
                    updateDmidOrId(masterReplicaIQueueRow);

                    // Borar la operación ya procesada.
                    deleteProcessOperation(databaseIQUEUEHelper, String.valueOf(masterReplicaIQueueRow.getId()));
                    RplLogger.LogDebug("*** RPL IN: OperID: " + masterReplicaIQueueRow.getOperId() + " already exists.");

                    if(this.appDescriptor.getSendWarning()) {
                        RplService.sendError(this.appDescriptor, this.rplService._REPLICA_URL,
                            "OperID: " + masterReplicaIQueueRow.getOperId() + " already exist. Skip operation in client.",
                            masterReplicaIQueueRow.getOperId());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including one rethrown by processOperation or an interrupt during
            // delete retries, ends the pass with error code -1.
            e.printStackTrace();
            this.rplService._ERROR_CODE = -1;
            this.rplService.sendError(e);
        }
    }

    /**
     * DMID rows update the DMID pair of last processed ids, and all other rows update the ID pair.
     */
    private void updateDmidOrId(@NonNull final MasterReplicaIQueueRow row) {
        if (row.getIsDmid()) {
            this.rplService._lastDMIDServerProc = row.getServerId();
            this.rplService._lastDMIDOperIDProc = row.getOperId();
        } else {
            this.rplService._lastIDServerProc = row.getServerId();
            this.rplService._lastIDOperIDProc = row.getOperId();
        }
    }

    @Override
    public void run() {
        doIqueueCheck();
        // Cleared after the pass returns, including when doIqueueCheck caught a failure, marking
        // the queue pass as no longer running.
        this.rplService._BatchIQUEUERunning = false;
    }

}
