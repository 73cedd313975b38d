/*
 * Exposes replication controls to scripts: session and total record counters kept in shared
 * preferences, the replica queue's pending count, the replicator log, values and restrictions in
 * the app's license.ini, starting and stopping the replicator, and connection and logon checks.
 * Scripts reach each operation in one of two ways: by name through Invoke, which matches names
 * without regard to case, or through JavaScript function properties that wrap every @ScriptAllowed
 * method. License values are read once into a cached IniFileHandler. Calls that change
 * restrictions reload that cache from disk, edit it, then write it back. Queue processing polls
 * the queue's SQLite table, restarting the replicator until the table is empty or a timeout
 * passes.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Scripting object named "Replica". It extends BaseFunction so Rhino can both call it and hold the
 * per-method function properties set up in the constructor. Public members are synchronized, so
 * calls on one instance run one at a time and share the cached license data.
 */
@ScriptAllowed
public class XoneReplicaConsole extends BaseFunction implements IRuntimeObject {
    /**
     * Marker that opens a new run inside the replicator log; populateDataFromFile returns only the
     * text from the last marker onward.
     */
    private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
    /**
     * Prefix joined to every restriction name to form its license.ini key; for example restriction
     * "Sales" is stored under "RestrictionSales".
     */
    private static final String RESTRICTION = "Restriction";
    /**
     * Type info keyed by lowercase function name, built once per class; GetTypeInfo looks entries
     * up here.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneReplicaConsole.class, ScriptAllowed.class);
    /**
     * Cached license.ini contents; null until loadLicenseIni first runs, and set back to null by
     * reloadLicenseFile to force a fresh read.
     */
    private IniFileHandler ifhLicense;
    /**
     * Host app; getContext and the replicator start/stop calls cast it to android.content.Context,
     * so it must also be a Context.
     */
    private IXoneAndroidApp app;
    private IScriptRuntime scriptRuntime;

    public IRuntimeScope getScope() {
        return scriptRuntime.getCurrentScope();
    }

    /**
     * Builds one type-info entry per script-visible function, stored under its lowercase name so
     * lookups ignore case; only GetHostname, Start, SetRestriction, ClearRestrictions,
     * ProcessReplicatorQueue and GetReplicaQueuePendingOperations declare parameters.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> functions = new Hashtable<>();

        XoneVBSTypeInfoHolder holderInfo = new XoneVBSTypeInfoHolder("RecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("RecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("TotalRecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("TotalRecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("RecordsPend", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("LastError", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("CurrentState", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("Log", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetHostname", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("index", RuntimeParameterType.RTTI_PARAM_INT, true);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetLicense", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetMid", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetDatabaseId", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetFileDownloadUrl", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("type", RuntimeParameterType.RTTI_PARAM_STRING, true);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("SetRestriction", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("restriction", RuntimeParameterType.RTTI_PARAM_STRING, false);
        holderInfo.AddParam("options", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("ClearRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("restriction", RuntimeParameterType.RTTI_PARAM_STRING, false);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("ClearAllRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("ProcessReplicatorQueue", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("GetReplicaQueuePendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("appName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("TestConnection", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("TestAuthentication", RuntimeTypeInfoType.RTTI_FUNCTION);
        functions.put(holderInfo.getName().toLowerCase(), holderInfo);

        return functions;
    }

    /**
     * Registers the JavaScript function properties at construction time, so script code can call
     * methods such as getLicense() on a new instance right away.
     */
    public XoneReplicaConsole(@NonNull IXoneAndroidApp androidApp, IScriptRuntime scriptRuntime) {
        app = androidApp;
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    /**
     * Each property is a BaseFunction named after its Java method that forwards the script
     * arguments to RuntimeObjectTools.invokeJsMethod on this instance. The deprecated upper-case
     * variants such as getRecordsRX are annotated too, so they become properties of their own.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (Method method : lstScriptAllowedMethods) {
            putProperty(this, method.getName(), new BaseFunction() {
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XoneReplicaConsole.this, method, args);
                }
            });
        }
    }

    /**
     * Calling the object as a function from JavaScript returns a fresh console bound to the same
     * app and runtime; its license cache starts empty.
     */
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XoneReplicaConsole(app, scriptRuntime);
    }

    @Override
    public Object GetPropertyManager(String Name, Object[] Params) {
        return null;
    }

    /**
     * Dispatch path for the VBScript-style runtime: the lowercased name picks the matching Java
     * method, and Params goes on only to the methods that take arguments. A name not matched here
     * throws IllegalArgumentException naming this object as "Replica".
     */
    @Override
    public Object Invoke(String Name, int SubIndex, Object[] Params) throws IOException, JSONException {
        //Remember all names in lowercase -> Comparison is case-insensitive
        final String lcName = Name.toLowerCase();

        if (lcName.equals("recordsrx"))
            return getRecordsRx();
        if (lcName.equals("recordstx"))
            return getRecordsTx();
        if (lcName.equals("totalrecordsrx"))
            return getTotalRecordsRx();
        if (lcName.equals("totalrecordstx"))
            return getTotalRecordsTx();
        if (lcName.equals("recordspend"))
            return getRecordsPend();
        if (lcName.equals("log"))
            return getLog();
        if (lcName.equals("gethostname"))
            return getHostname(Params);
        if (lcName.equals("getlicense"))
            return getLicense();
        if (lcName.equals("getmid"))
            return getMid();
        if (lcName.equals("getdatabaseid"))
            return getDatabaseId();
        if (lcName.equals("getfiledownloadurl"))
            return getFileDownloadUrl();
        if (lcName.equals("start"))
            return start(Params);
        if (lcName.equals("stop"))
            return stop();
        if (lcName.equals("setrestriction"))
            return setRestriction(Params);
        if (lcName.equals("clearrestrictions"))
            return clearRestrictions(Params);
        if (lcName.equals("clearallrestrictions"))
            return clearAllRestrictions();
        if (lcName.equals("processreplicatorqueue"))
            return processReplicatorQueue(Params);
        if (lcName.equals("getreplicaqueuependingoperations"))
            return getReplicaQueuePendingOperations(Params);
        if (lcName.equals("testconnection"))
            return testConnection();
        if (lcName.equals("testauthentication"))
            return testAuthentication();

        throw new IllegalArgumentException(getName() + "(): Function " + Name + " not implemented.");
    }

    @Override
    public String getName() {
        return "Replica";
    }

    public String getDefaultMethod() {
        return "";
    }

    /**
     * Case-insensitive lookup; returns null for a name with no entry, for example "GETLICENSE"
     * finds the "getlicense" entry while "foo" yields null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String Name) {
        String szName = Name.toLowerCase();

        if (lstTypeInfoList.containsKey(szName)) {
            return lstTypeInfoList.get(szName);
        }

        return null;
    }

    /**
     * Counters live in a private preferences file whose name ends with the app name, so each app
     * keeps its own values; "rxsession" holds the current session's received count and defaults to
     * 0 when unset.
     */
    @ScriptAllowed
    public synchronized int getRecordsRx() {
        SharedPreferences sp = app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), android.content.Context.MODE_PRIVATE);
        return sp.getInt("rxsession", 0);
    }

    @ScriptAllowed
    public synchronized int getRecordsTx() {
        SharedPreferences sp = app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), android.content.Context.MODE_PRIVATE);
        return sp.getInt("txsession", 0);
    }

    /**
     * "rx" holds the running total of received records as opposed to the session value under
     * "rxsession"; 0 when never written.
     */
    @ScriptAllowed
    public synchronized int getTotalRecordsRx() {
        SharedPreferences sp = app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), android.content.Context.MODE_PRIVATE);
        return sp.getInt("rx", 0);
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsRX() {
        return getRecordsRx();
    }

    /**
     * "tx" holds the total sent count; 0 when the key is absent.
     */
    @ScriptAllowed
    public synchronized int getTotalRecordsTx() {
        SharedPreferences sp = app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), android.content.Context.MODE_PRIVATE);
        return sp.getInt("tx", 0);
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getRecordsTX() {
        return getRecordsTx();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsRX() {
        return getTotalRecordsRx();
    }

    @ScriptAllowed
    @Deprecated
    public synchronized int getTotalRecordsTX() {
        return getTotalRecordsTx();
    }

    /**
     * Counts rows of master_replica_queue through the app's own connection rather than opening the
     * SQLite file directly. When appData is null, or any step throws, the exception is printed and
     * 0 is returned, so callers cannot tell an empty queue from a failure.
     */
    @ScriptAllowed
    public synchronized int getRecordsPend() {
        int nCount = 0;

        ResultSet rs = null;
        try {
            IXoneApp app = this.app.appData();
            if (app != null) {
                XoneConnectionData connData = (XoneConnectionData) app.GetConnection();

                String szSql = "SELECT COUNT(id) AS N FROM master_replica_queue";
                // The result set is closed in the finally block even when the query or getInt
                // throws.
                rs = connData.GetNewConnection(true).executeQuery(szSql);
                if (rs.next()) {
                    nCount = rs.getInt("N");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //Free resources
            closeResultSetSafely(rs);
        }
        return nCount;

    }

    /**
     * Reads log_replicator.log from the app's files directory; returns null if the file cannot be
     * opened.
     */
    @ScriptAllowed
    public synchronized String getLog() {
        return populateLogData(app.getFilesDir().getPath());
    }

    /**
     * Accepts zero or one argument. Index 0, 1 or no argument reads key "hostname"; index 2 reads
     * "hostname2", index 5 reads "hostname5". Negative values throw.
     */
    @ScriptAllowed
    public synchronized String getHostname(Object... Params) throws IOException {
        Utils.CheckIncorrectParamRange("GetHostname", Params, 0, 1);
        int nIndex = 0;
        if (Params != null && Params.length > 0)
            nIndex = NumberUtils.SafeToInt(Params[0]);
        if (nIndex < 0)
            throw new IllegalArgumentException("GetHostname" + "(): Incorrect parameter");

        // Uses the cached license data, so edits made to license.ini by other code after the first
        // load are not seen here until a restriction call reloads it.
        loadLicenseIni();
        if (nIndex == 0 || nIndex == 1)
            return ifhLicense.getValue("hostname");

        return ifhLicense.getValue("hostname" + nIndex);
    }

    @ScriptAllowed
    public synchronized String getLicense() throws IOException {
        loadLicenseIni();
        return ifhLicense.getValue("license");
    }

    /**
     * Takes characters 18 to 21 of the license string and parses them as an int. The license must
     * therefore hold at least 22 characters, and those four must be digits, otherwise substring or
     * parseInt throws.
     */
    @ScriptAllowed
    public synchronized int getMid() throws IOException {
        final String methodName = "GetMid";

        loadLicenseIni();
        String szLicense = ifhLicense.getValue("license");
        doLicenseNumberCheck(methodName, szLicense);
        
        int nRet = Integer.parseInt(szLicense.substring(18, 22));
      
        return nRet;
    }

    /**
     * Same scheme as getMid but uses characters 22 and 23, so the license needs at least 24
     * characters with digits in that span.
     */
    @ScriptAllowed
    public synchronized int getDatabaseId() throws IOException {
        final String methodName = "GetDatabaseId";

        loadLicenseIni();
        String szLicense = ifhLicense.getValue("license");
        doLicenseNumberCheck(methodName, szLicense);
        
        int nRet = Integer.parseInt(szLicense.substring(22, 24));
     
        return nRet;
    }

    @ScriptAllowed
    public synchronized String getFileDownloadUrl() throws IOException {
        loadLicenseIni();
        return ifhLicense.getValue("filedownloadurl");
    }

    /**
     * With no argument the replicator starts with a null bundle. "Files" or "DATA" are lowercased
     * and passed under key "type". Any other value, including an empty string, throws before the
     * replicator is touched. The caller source is tagged "Script".
     */
    @ScriptAllowed
    public synchronized boolean start(Object... Params) {
        Utils.CheckIncorrectParamRange("Start", Params, 0, 1);
        Bundle bBundle = null;

        if (Params != null && Params.length > 0) {
            String szType = StringUtils.SafeToString(Params[0]).toLowerCase();
            if (szType.compareTo("files") == 0 || szType.compareTo("data") == 0) {
                bBundle = new Bundle();
                bBundle.putString("type", szType);
            } else
                throw new IllegalArgumentException("Unknown replica type " + szType);
        }
        return Utils.startReplicator((android.content.Context) app, "Script", null, bBundle);
    }

    @ScriptAllowed
    public synchronized boolean stop() {
        return Utils.stopReplicator((android.content.Context) app);
    }

    /**
     * Needs exactly two non-null arguments: a non-empty restriction name and its options, either a
     * JavaScript object or a VBScript array of "key:value" strings.
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole setRestriction(Object... Params) throws JSONException, IOException {
        Utils.CheckNullParameters("SetRestriction", Params);
        Utils.CheckIncorrectParamCount("SetRestriction", Params, 2);

        String szRestriction = StringUtils.SafeToString(Params[0]);
        if (TextUtils.isEmpty(szRestriction))
            throw new IllegalArgumentException("SetRestriction" + "(): Restriction name is empty");

        String szRestrictionName = RESTRICTION + szRestriction;

        if (Params[1] == null)
            throw new IllegalArgumentException("SetRestriction" + "(): Empty options");

        // Reloads from disk before editing so the write starts from the current file rather than a
        // possibly stale cache.
        reloadLicenseFile();

        String sValues = toJson(Params[1]);

        ifhLicense.setValue(szRestrictionName, sValues);

        // Save to a temporary file first, then rename it over the license file
        File fLicense = getLicenseFile();

        final File fLicenseTemp = new File(fLicense.getParentFile(), "license_temp.ini");
        ifhLicense.save(fLicenseTemp);
        Utils.renameFile(fLicenseTemp, fLicense);

        return this;
    }

    /**
     * Takes one comma-separated list of names, for example "Sales,Stock" removes RestrictionSales
     * and RestrictionStock. Names are not trimmed, so "Sales, Stock" targets "Restriction Stock".
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole clearRestrictions(Object... Params) throws IOException {
        Utils.CheckNullParameters("ClearRestrictions", Params);
        Utils.CheckIncorrectParamCount("ClearRestrictions", Params, 1);

        int i = 0;

        String szRestrictions = StringUtils.SafeToString(Params[0]);
        // String.split drops trailing empty strings, so an input of "," yields zero elements and
        // triggers the exception. An empty string still yields one empty element and removes key
        // "Restriction".
        String[] lstRestrictions = szRestrictions.split(",");
        if (lstRestrictions.length <= 0)
            throw new IllegalArgumentException("ClearRestrictions" + "(): Restriction name is empty");

        reloadLicenseFile();

        for (i = 0; i < lstRestrictions.length; i++) {
            String szRestrictionName = RESTRICTION + lstRestrictions[i];
            ifhLicense.removeValue(szRestrictionName);
        }

        // Saves straight to license.ini without the temporary-file step used by setRestriction.
        saveLicenseFile();

        return this;
    }

    /**
     * Drops every key that starts with "Restriction", ignoring case, and keeps all other license
     * entries.
     */
    @ScriptAllowed
    public synchronized XoneReplicaConsole clearAllRestrictions() throws IOException {
        reloadLicenseFile();

        final LinkedHashMap<String, String> entryLicense = ifhLicense.getFields();
        Set<String> keys = entryLicense.keySet();
        // Matching keys are gathered first and removed in a second loop so the key set is not
        // modified while it is being iterated.
        ArrayList<String> toDelete = new ArrayList<>();

        for (String key : keys) {
            if (StringUtils.StartsWithIgnoreCase(key, RESTRICTION))
                toDelete.add(key);
        }
        for (String key : toDelete) {
            entryLicense.remove(key);
        }
        saveLicenseFile();
        return this;
    }

    /**
     * Waits until the replicator queue of the given database is empty, starting the replicator
     * while it is not. When given a {@link LiveSecureProvisioningResponse}, Live is notified
     * once the queue is empty.
     *
     * @return true if the queue was emptied, false on failure or timeout.
     */
    @ScriptAllowed
    public synchronized boolean processReplicatorQueue(Object... Params) {
        // Exactly one non-null argument is required; its runtime type picks the branch below, and
        // both branches wait up to 60 seconds.
        Utils.CheckNullParameters("ProcessReplicatorQueue", Params);
        Utils.CheckIncorrectParamCount("ProcessReplicatorQueue", Params, 1);

        boolean result = false;

        // Provisioning branch: the database path comes from the response object, and only a queue
        // emptied in time triggers the broadcast back to Live carrying the app name and task id.
        if (Params[0] instanceof LiveSecureProvisioningResponse) {
            final LiveSecureProvisioningResponse lspr = (LiveSecureProvisioningResponse) Params[0];

            // Process the replicator queue.
            result = processReplicatorQueue(getContext(), lspr.getDatabasePath(), 60);

            if (result) {
                Utils.DebugLog("XoneAndroidFramework", "Replicator queue is empty. Notifiying live and finishing job.");

                // Notify Live to continue and finish job.
                notifyLive(getContext(), lspr.getLivePackageName(), lspr.getLiveReceiver(), lspr.getAppName(),
                        lspr.getIdTask());
            } else {
                Utils.DebugLog("XoneAndroidFramework", "Failure processing replicator queue!");
            }

            return result;
        }

        // Script branch: the text is resolved against the app's execution path, with "gestion.db"
        // as the fallback name, and no broadcast is sent.
        if (Params[0] instanceof CharSequence) {
            // Database path, "gestion.db" by default
            final String databasePath = Utils.getAbsolutePath(
                    Params[0].toString(),
                    app.getExecutionPath(),
                    "gestion.db",
                    4
            );

            // This synchronized method blocks the calling thread through the whole wait, and every
            // other synchronized call on this instance waits with it.
            result = processReplicatorQueue(getContext(), databasePath, 60);

            if (result) {
                Utils.DebugLog("XoneAndroidFramework", "Replicator queue is empty. Nothing to do here.");
            } else {
                Utils.DebugLog("XoneAndroidFramework", "Failure processing replicator queue!");
            }

            return result;
        }

        throw new IllegalArgumentException("ProcessReplicatorQueue" + "(): Invalid parameter");
    }

    /**
     * Opens the given SQLite file directly and returns the number of rows in master_replica_queue.
     * The path is resolved like processReplicatorQueue's. A database file that does not exist
     * gives 0.
     */
    @ScriptAllowed
    public synchronized int getReplicaQueuePendingOperations(Object... Params) {
        Utils.CheckNullParameters("GetReplicaQueuePendingOperations", Params);
        Utils.CheckIncorrectParamCount("GetReplicaQueuePendingOperations", Params, 1);

        final String databasePath = Utils.getAbsolutePath(
                Params[0].toString(),
                app.getExecutionPath(),
                "gestion.db",
                4
        );

        if (TextUtils.isEmpty(databasePath)) {
            throw new NullPointerException("GetReplicaQueuePendingOperations" +
                    "(): Cannot obtain database path");
        }

        int count = 0;
        final File database = new File(databasePath);
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            if (!database.exists()) {
                Utils.DebugLog("XoneAndroidFramework", "GetReplicaQueuePendingOperations(): Database " +
                        database.getAbsolutePath() + " doesn't  exist, returning " + count);
                return count;
            }

            // Opened with NO_LOCALIZED_COLLATORS so no locale collator setup is needed. Exceptions
            // from opening or querying propagate to the script after the finally block closes what
            // was opened.
            db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cursor = db.rawQuery("SELECT ID FROM master_replica_queue", null);

            // The cursor's row count is the result, so every row's ID is fetched rather than a
            // single COUNT value.
            count = cursor.getCount();
        } finally {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(db);
        }

        return count;
    }

    /**
     * Returns a script object with "result" (boolean) and "error" (message, empty on success). The
     * app descriptor is obtained by reflection from the static AppDescriptor.get(Context,
     * appName); when that yields null the object reports "Application descriptor not found".
     */
    @ScriptAllowed
    public synchronized NativeObject testConnection() {

        NativeObject result = new NativeObject();
        Socket socket = null;

        Object appDescriptor = WrapReflection.SafeStaticInvoke(
                WrapReflection.SafeGetMethod(
                        "com.pelvera.replicator.AppDescriptor",
                        "get",
                        new Class<?>[]{android.content.Context.class, String.class}),
                getContext(),
                app.getAppName());

        if (appDescriptor == null)
        {
            ScriptableObject.putProperty(result, "result", false);
            ScriptableObject.putProperty(result, "error", "Application descriptor not found");
            return result;
        }

        // Hosts are tried in order and the loop stops at the first one that accepts a connection.
        // If all fail, the properties hold the last host's error. An empty address list returns an
        // object with no properties.
        for (String host : ((IAppDescriptor)appDescriptor).getReplicaAddress())
        {
            try {
                socket = new Socket();
                socket.setSoTimeout(60000);

                // Connect timeout is the descriptor's timeout in seconds times 1000, for example
                // 30 gives 30000 ms. The socket is closed right after connecting because only
                // reachability is tested.
                socket.connect(
                        new InetSocketAddress(host, ((IAppDescriptor)appDescriptor).getReplicaPort()),
                        1000 * ((IAppDescriptor)appDescriptor).getTimeOut());

                ScriptableObject.putProperty(result, "result", true);
                ScriptableObject.putProperty(result, "error", "");
                Utils.closeSocketSafely(socket);
                break; //success, no need to test more servers
            }
            catch (Exception e)
            {
                Utils.closeSocketSafely(socket);
                ScriptableObject.putProperty(result, "result", false);
                ScriptableObject.putProperty(result, "error", Utils.getThrowableMessage(e));
            }
        }
        return result;
    }

    /**
     * Uses the same reflective descriptor lookup as testConnection, then reports doLogon's
     * outcome: "Logon failed" when it returns false, or the exception message when it throws.
     */
    @ScriptAllowed
    public synchronized NativeObject testAuthentication()
    {
        NativeObject result = new NativeObject();
        Object appDescriptor = WrapReflection.SafeStaticInvoke(
                WrapReflection.SafeGetMethod(
                        "com.pelvera.replicator.AppDescriptor",
                        "get",
                        new Class<?>[]{android.content.Context.class, String.class}),
                getContext(),
                app.getAppName());

        if (appDescriptor == null)
        {
            ScriptableObject.putProperty(result, "result", false);
            ScriptableObject.putProperty(result, "error", "Application descriptor not found");
            return result;
        }

        try {
            boolean ret = ((IAppDescriptor) appDescriptor).doLogon();

            ScriptableObject.putProperty(result, "result",ret);
            if (!ret)
            {
                ScriptableObject.putProperty(result, "error", "Logon failed");
            }
            else
            {
                ScriptableObject.putProperty(result, "error", "");
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            ScriptableObject.putProperty(result, "result", false);
            ScriptableObject.putProperty(result, "error", Utils.getThrowableMessage(e));
        }
        return result;
    }

    /**
     * Sends an explicit broadcast to the named receiver class in the given package, with extras
     * "app-name" and "id-task". The application context is used so the caller's own context is not
     * held by the send.
     */
    public static void notifyLive(
            android.content.Context context,
            String livePackageName,
            String liveReceiver,
            String appName,
            String idTask
    ) {
        final android.content.Context appContext = context.getApplicationContext();

        final Intent okIntent = new Intent();
        okIntent.setClassName(livePackageName, liveReceiver);

        okIntent.putExtra("app-name", appName);
        okIntent.putExtra("id-task", idTask);

        appContext.sendBroadcast(okIntent);
    }

    /**
     * Polls the queue until it is empty. Each loop iteration restarts the replicator, then sleeps
     * 10 seconds before checking again. Timeout is in seconds, and zero or less waits with no
     * limit. With 60, the elapsed-time check first exceeds 60000 ms after about six sleeps, giving
     * roughly six or seven restart attempts before returning false. A database that does not exist
     * counts as empty, so the method returns true at once.
     */
    public static boolean processReplicatorQueue(
            android.content.Context context,
            CharSequence databasePath,
            int timeout) {

        final android.content.Context appContext = context.getApplicationContext();

        final long timeoutMillis = TimeUnit.SECONDS.toMillis(timeout);
        final long startTime = System.currentTimeMillis();

        /**
         * Check for replica queue.
         */
        while (!isReplicaQueueEmpty(databasePath)) {

            Utils.DebugLog("XoneAndroidFramework", "Replicator queue is not empty. Starting replicator and sleeping...");

            // Started on every pass because the replicator may have stopped between checks; the
            // source tag lets it know the request came from secure provisioning.
            Utils.startReplicator(appContext,
                    "replicator-source-secure-provisioning",
                    null,
                    null
            );

            try {
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException I) {
                Thread.currentThread().interrupt();
                I.printStackTrace();

                return false;
            }

            // Checked only after sleeping, so even a timeout of 1 second allows one full 10-second
            // wait.
            if (timeout > 0 && System.currentTimeMillis() - startTime > timeoutMillis) {
                return false;
            }
        }

        return true;
    }

    private static boolean isReplicaQueueEmpty(CharSequence databasePath) {
        return isReplicaQueueEmpty(new File(databasePath.toString()));
    }

    /**
     * Treats a missing file as empty, and returns false only when COUNT(id) is above zero.
     * Exceptions from opening the database or running the query are not caught here and reach
     * processReplicatorQueue's caller.
     */
    private static boolean isReplicaQueueEmpty(File database) {
        Cursor cursor = null;
        boolean result = true;
        SQLiteDatabase db = null;

        try {
            if (!database.exists()) {
                Utils.DebugLog("XoneAndroidFramework", "isReplicaQueueEmpty(): Database " +
                        database.getAbsolutePath() + " doesn't  exist, returning " + result);
                return result;
            }

            db = SQLiteDatabase.openDatabase(database.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            cursor = db.rawQuery("Select count(id) AS N from master_replica_queue", null);

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) > 0) {
                    result = false;
                }
            }
        } finally {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(db);
        }

        return result;

    }

    /**
     * Does nothing if the license was never loaded, so a save cannot create license.ini from empty
     * data.
     */
    private synchronized void saveLicenseFile() throws IOException {
        if (ifhLicense == null)
            return;

        File fLicense = getLicenseFile();
        ifhLicense.save(fLicense);
    }

    /**
     * Drops the cache and reads license.ini again; the restriction methods call it before each
     * edit.
     */
    private synchronized void reloadLicenseFile() throws IOException {
        ifhLicense = null;
        loadLicenseIni();
    }

    /**
     * Loads at most once per instance; later calls return immediately while the cache is set.
     */
    private synchronized void loadLicenseIni() throws IOException {
        if (ifhLicense != null)
            return;

        File fLicense = getLicenseFile();

        ifhLicense = new IniFileHandler();
        ifhLicense.LoadFileUnsafe(fLicense);
    }

    /**
     * license.ini lives in the app data's path. A missing app data object or an empty path throws
     * RuntimeException, and both cases carry the same message.
     */
    private synchronized File getLicenseFile() {
        IXoneApp appData = app.appData();
        if (appData == null)
            throw new RuntimeException("getLicenseFile(): appData == null");
        
        String szPath = appData.getAppPath();
        if (TextUtils.isEmpty(szPath))
            throw new RuntimeException("getLicenseFile(): appData == null");

        return new File(szPath, "license.ini");
    }


    private static String populateLogData(String szPath) {
        File fLogFile = new File(szPath, "log_replicator.log");
        return populateDataFromFile(fLogFile);
    }

    /**
     * Reads until the first empty line or end of file, since readLine returns null at end and
     * TextUtils.isEmpty treats null as empty. Each line containing the marker closes the previous
     * block and starts a new one from that line with the marker and any " null" text removed. For
     * example, lines "a", "##XONEREPLICATORTAG## run", "b" return " run" and "b" joined by a
     * newline. Returns null if the file cannot be opened, and "" for an empty file.
     */
    private static String populateDataFromFile(File fLog) {
        String sLog = null;

        FileReader fr = null;
        BufferedReader br = null;
        StringBuilder sbData;
        try {
            fr = new FileReader(fLog);
            br = new BufferedReader(fr);

            String szLine = "";
            sbData = new StringBuilder();
            sLog = "";

            try {
                while (!TextUtils.isEmpty(szLine = br.readLine())) {
                    if (szLine.contains(INIT_LOG_TAG)) {
                        // The text gathered so far becomes the fallback result, so a log with
                        // nothing after the final marker still returns its previous block.
                        if (sbData.length() > 0) sLog = sbData.toString();
                        szLine = szLine.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
                        sbData = new StringBuilder();
                    }
                    if (sbData.length() > 0) sbData.append("\n");
                    sbData.append(szLine);
                }
                if (sbData.length() > 0) sLog = sbData.toString();
            } catch (EOFException eofe) {
                //Ignore
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception fnfe) {
            fnfe.printStackTrace();
        } finally {
            Utils.closeSafely(br, fr);
        }
        return sLog;
    }


    /**
     * A JavaScript object is converted by RhinoUtils. A VBScript array must hold strings of the
     * form "key:v1,v2". One value is stored as a scalar and several as a JSON array, for example
     * "days:1,2" becomes {"days":[1.0,2.0]} and "on:true" becomes {"on":true}. Any other type
     * throws IllegalArgumentException.
     */
    private String toJson(@Nullable final Object dispatch) throws JSONException {

        if (dispatch instanceof NativeObject) {
            return RhinoUtils.toJson(dispatch, false);
        }

        if (!(dispatch instanceof XoneVBSVariable))
            throw new IllegalArgumentException("Incorrect parameter type");

        JSONObject jsonObject = null;

        final Vector<Object> oData = ((XoneVBSVariable) dispatch).GetContents();
        jsonObject = new JSONObject();
        for (Object obj : oData) {
            String voData = StringUtils.SafeToString(obj);
            // Empty elements are skipped. Every other element needs a colon, since the key is
            // everything before the first ":" and the value everything after it; later colons stay
            // in the value.
            if (TextUtils.isEmpty(voData))
                continue;
            int nIdx = voData.indexOf(":");
            final String keyName = voData.substring(0, nIdx);
            final String szValue = voData.substring(nIdx + 1);
            final String[] vData = szValue.split(",");
            final Object[] rValues = reconvertValues(vData);
            if (vData.length == 1) jsonObject.put(keyName, rValues[0]);
            else {
                final JSONArray jArray = new JSONArray();

                for (Object rValue : rValues) jArray.put(rValue);
                jsonObject.put(keyName, jArray);
            }
        }
        return jsonObject.toString();
    }

    /**
     * Converts each string to a Boolean or a Double when it parses as one, else keeps the string.
     */
    @NonNull
    private static Object[] reconvertValues(@NonNull final String[] vData) {
        // "TRUE" and "False" both match the case-insensitive pattern and Boolean.parseBoolean
        // ignores case, so they become true and false. "3.5" becomes the Double 3.5, and "abc"
        // stays a String.
        final Object[] rValues = new Object[vData.length];

        for (int j = 0; j < vData.length; j++) {
            final String vDatum = vData[j];
            Pattern pattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(vDatum);
            if (matcher.matches()) {
                rValues[j] = Boolean.parseBoolean(vDatum);
            } else if (isDouble(vDatum)) {
                rValues[j] = Double.parseDouble(vDatum);
            } else {
                rValues[j] = vDatum;
            }
        }
        return rValues;
    }


    /**
     * Swallows and prints any close failure so cleanup in a finally block never replaces the
     * original exception.
     */
    private void closeResultSetSafely(@Nullable ResultSet rs) {
        try {
            if (rs == null) return;
            rs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null text is rejected before parsing; otherwise the string counts as a double
     * exactly when Double.parseDouble accepts it, which includes forms such as "1e3".
     */
    private static boolean isDouble(@NonNull final String finalObject) {

        if (TextUtils.isEmpty(finalObject))
            return false;

        try {
            Double.parseDouble(finalObject);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Relies on the host app object also being an Android Context; otherwise the cast throws
     * ClassCastException.
     */
    private @NonNull android.content.Context getContext(){
        return (android.content.Context) this.app;
    }

    /**
     * Only rejects a null or empty license; it does not check length or digits, which the
     * substring and parseInt calls in getMid and getDatabaseId still depend on.
     */
    private void doLicenseNumberCheck(@NonNull final String methodName, @Nullable final String szLicense) {
        if(TextUtils.isEmpty(szLicense))
            throw new NullPointerException(methodName + "(): Empty license number");

    }
}
