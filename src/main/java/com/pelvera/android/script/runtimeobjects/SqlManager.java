/*
 * Exposes an SQLite database to scripts. A script first calls openDatabase with an options object.
 * That call resolves the path, then either opens a connection or borrows the one DriverManager
 * holds, and stores it in the database field. The raw query, batch, insert, update, delete,
 * getVersion and close calls all read that field. Scripts reach the methods two ways: JavaScript
 * sees each @ScriptAllowed method as a property that forwards through
 * RuntimeObjectTools.invokeJsMethod, and the VBS-style runtime goes through Invoke, which
 * dispatches by lowercased name and describes the methods with lstTypeInfoList. The instance also
 * serves as the connection's DatabaseErrorHandler, so corruption that SQLite reports lands in
 * onCorruption and runs the script callback given at open time.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SqlManager extends BaseFunction implements IRuntimeObject, DatabaseErrorHandler {

    /**
     * Calling the object as a JavaScript function yields a new SqlManager that shares app and
     * appData but has no database open, so each instance holds its own connection and corruption
     * callback.
     */
    @Override
    public Object call(
            Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args) {
        return new SqlManager(app, appData);
    }

    /**
     * Supplies the app name and execution path used to resolve database files, and the last edit
     * view used to report corruption errors.
     */
    private final IXoneAndroidApp app;
    /**
     * Must also implement IScriptRuntime, since getScope casts it to that type.
     */
    private final IXoneApp appData;

    public SqlManager(@NonNull IXoneAndroidApp app, IXoneApp appData) {
        super();
        this.app = app;
        this.appData = appData;
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() > 0) {

            for (final Method method : lstScriptAllowedMethods) {

                ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return RuntimeObjectTools.invokeJsMethod(SqlManager.this, method, args);
                    }
                });
            }
        }
    }

    /**
     * Built once per class by reflection and shared by all instances. doBatchRawQueries and
     * doBatchParseSqls carry the annotation but have no branch in Invoke, so scripts reach them
     * only as JavaScript properties.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SqlManager.class, ScriptAllowed.class);
    private SQLiteDatabase database;
    /**
     * True when database is the connection DriverManager holds, which close leaves open.
     */
    private boolean existingConnection;
    /**
     * Replaced on every openDatabase call, before any validation, with null when the options carry
     * no onDatabaseCorrupted function. A failed open therefore still clears or swaps the previous
     * callback.
     */
    private Function onDatabaseCorruptedCallback;

    /**
     * Type info for the seven methods Invoke dispatches, keyed by their mixed-case names such as
     * "OpenDatabase".
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> runtimeMap = new Hashtable<>();


        XoneVBSTypeInfoHolder objParam1 = new XoneVBSTypeInfoHolder("OpenDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam1.AddParam("Data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        runtimeMap.put(objParam1.getName(), objParam1);

        XoneVBSTypeInfoHolder objParam2 = new XoneVBSTypeInfoHolder("DoRawQuery", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam2.AddParam("RawQuery", RuntimeParameterType.RTTI_PARAM_STRING, false);
        runtimeMap.put(objParam2.getName(), objParam2);

        XoneVBSTypeInfoHolder objParam3 = new XoneVBSTypeInfoHolder("Insert", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam3.AddParam("Data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        runtimeMap.put(objParam3.getName(), objParam3);

        XoneVBSTypeInfoHolder objParam4 = new XoneVBSTypeInfoHolder("Update", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam4.AddParam("Data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        runtimeMap.put(objParam4.getName(), objParam4);

        XoneVBSTypeInfoHolder objParam5 = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam5.AddParam("Data", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        runtimeMap.put(objParam5.getName(), objParam5);

        XoneVBSTypeInfoHolder objParam6 = new XoneVBSTypeInfoHolder("GetVersion", RuntimeTypeInfoType.RTTI_FUNCTION);
        runtimeMap.put(objParam6.getName(), objParam6);

        XoneVBSTypeInfoHolder objParam7 = new XoneVBSTypeInfoHolder("Close", RuntimeTypeInfoType.RTTI_FUNCTION);
        runtimeMap.put(objParam7.getName(), objParam7);

        return runtimeMap;

    }

    /**
     * Returns the current scope of the script runtime that appData is cast to.
     */
    @Override
    public IRuntimeScope getScope() {
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    /**
     * Entry point for the VBS-style runtime. Names match case-insensitively, so "DORAWQUERY" and
     * "DoRawQuery" both reach doRawQuery, with the params array passed through unchanged.
     */
    @Override
    public Object Invoke(String name, int nInvokeType, Object[] params) {

        // Only method invocations (type 0) are supported
        if (nInvokeType != 0) {
            throw new UnsupportedOperationException("This object has no properties, only methods");
        }

        // Locale.US keeps lowercasing stable under locales such as Turkish, where "I" would
        // otherwise not become "i".
        String wantedName = name.toLowerCase(Locale.US);

        if (wantedName.equals("opendatabase")) {
            return openDatabase(params);
        } else if (wantedName.equals("dorawquery")) {
            return doRawQuery(params);
        } else if (wantedName.equals("insert")) {
            return insert(params);

        } else if (wantedName.equals("update")) {
            return update(params);

        } else if (wantedName.equals("delete")) {
            return delete(params);

        } else if (wantedName.equals("getversion")) {
            return getVersion();

        } else if (wantedName.equals("close")) {
            return close();
        } else {
            throw new UnsupportedOperationException("Method " + name + " not implemented");

        }

    }


    /**
     * Compares lowercased keys one by one because the table keys keep their mixed case. For
     * "getversion" the entry "GetVersion" matches, and an unknown name returns null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String wantedValue = name.toLowerCase(Locale.US);
        for (Map.Entry<String, IRuntimeTypeInfo> entry : lstTypeInfoList.entrySet())
            if (entry.getKey().toLowerCase(Locale.US).equals(wantedValue))
                return entry.getValue();

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] Params) {
        return null;
    }

    /**
     * Must run before the query and write methods, which use the connection it stores. It returns
     * this so a script can chain further calls. The options object holds databasePath (required),
     * enableWal, readOnly, createIfNeeded, noLocalizedCollators, useExistingConnection and
     * onDatabaseCorrupted.
     */
    @ScriptAllowed
    public SqlManager openDatabase(Object... params) {
        Utils.CheckNullParameters("OpenDatabase", params);
        Utils.CheckIncorrectParamCount("OpenDatabase", params, 1);
        NativeObject params_obj = (NativeObject) params[0];
        String databasePath = RhinoUtils.SafeGetString(params_obj, "databasePath");
        // WAL defaults to on, so a read-only open must pass enableWal false explicitly;
        // {databasePath: "a.db", readOnly: true} fails the check below.
        boolean enableWal = RhinoUtils.SafeGetBoolean(params_obj, "enableWal", true);
        boolean readOnly = RhinoUtils.SafeGetBoolean(params_obj, "readOnly", false);
        boolean createIfNeeded = RhinoUtils.SafeGetBoolean(params_obj, "createIfNeeded", false);
        boolean noLocalizedCollators = RhinoUtils.SafeGetBoolean(params_obj, "noLocalizedCollators", false);
        boolean useExistingConnection = RhinoUtils.SafeGetBoolean(params_obj, "useExistingConnection", false);
        this.onDatabaseCorruptedCallback = RhinoUtils.SafeGetFunction(params_obj, "onDatabaseCorrupted", (Function) null);

        if (enableWal && readOnly)
            throw new IllegalArgumentException("OpenDatabase" + "(): WAL mode cannot be used when a read only connection is requested");

        if (TextUtils.isEmpty(databasePath)) {
            throw new IllegalArgumentException("OpenDatabase" + "(): Empty database path");

        }

        // Path resolution goes through Utils.getFile, and the resolved file must already exist as
        // a regular file before any open is attempted.
        final File file = getDatabaseFile(databasePath);
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("OpenDatabase(): File " + file.getAbsolutePath() + " doesn't exist");

        }

        // Example: readOnly false, enableWal true and createIfNeeded true give OPEN_READWRITE |
        // ENABLE_WRITE_AHEAD_LOGGING | CREATE_IF_NECESSARY.
        int flags = readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE;

        if (enableWal)
            flags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;

        if (createIfNeeded)
            flags |= SQLiteDatabase.CREATE_IF_NECESSARY;

        if (noLocalizedCollators)
            flags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;

        // The borrowed connection is used exactly as DriverManager opened it, so the flags
        // computed above apply only to the other branch. Close later leaves this connection open.
        if (useExistingConnection) {
            database = DriverManager.getRealConnection(file);
            if (database == null)
                throw new IllegalStateException("OpenDatabase" + "(): Cannot find an open connection");

        } else {
            // Passing this as the error handler routes corruption reports for this connection to
            // onCorruption.
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, flags, this);

        }

        if (database == null)
            throw new IllegalStateException("OpenDatabase" + "(): Error opening database file");

        // Recorded only after a successful open, so that close knows whether it owns the
        // connection.
        existingConnection = useExistingConnection;
        return this;
    }

    /**
     * Every argument after the SQL becomes a bind value for its ? placeholders, turned to a
     * string, in order. With only the SQL given, the argument array stays null. The returned
     * cursor is wrapped for script use.
     */
    @ScriptAllowed
    public ScriptCursorWrapper doRawQuery(Object... args) {
        Utils.CheckNullParameters("DoRawQuery", args);
        Utils.CheckMinimumParamCount("DoRawQuery", args, 1);
        String sql = StringUtils.SafeToString(args[0], "").trim();
        String[] parameterArray = null;

        if (args.length > 1) {
            parameterArray = new String[args.length - 1];
            for (int x = 1; x < args.length; x++) {
                parameterArray[x - 1] = StringUtils.SafeToString(args[x]);
            }
        }

        if (TextUtils.isEmpty(sql)) {
            throw new IllegalArgumentException("DoRawQuery" + "(): Empty SQL parameter");
        }

        if (database == null) {
            throw new IllegalStateException("DoRawQuery" + "(): Database not open yet");
        }

        Cursor rQuery = database.rawQuery(sql, parameterArray);
        return new ScriptCursorWrapper(rQuery);
    }

    /**
     * Runs every statement of the given array with execSQL inside one transaction, so the batch
     * applies completely or not at all.
     */
    @ScriptAllowed
    public void doBatchRawQueries(Object... args) {
        final String method_name = "DoBatchRawQueries";
        Utils.CheckNullParameters(method_name, args);
        Utils.CheckIncorrectParamCount(method_name, args, 1);

        final NativeArray sqlArray = (NativeArray) args[0];
        String sqlStr;

        if (sqlArray == null) {
            throw new IllegalArgumentException(method_name + "(): Empty SQL parameter");
        }

        if (database == null) {
            throw new IllegalStateException(method_name + "(): Database not open yet");
        }

        int total = sqlArray.size();

        // If an entry is null or empty, or execSQL throws, setTransactionSuccessful is skipped and
        // endTransaction rolls back. For ["INSERT INTO t VALUES(1)", "", "INSERT INTO t
        // VALUES(2)"] the first insert is undone and the error names position 1.
        database.beginTransaction();
        try {
            for (int x = 0; x < total; x++) {

                Object sqlObject = sqlArray.get(x);
                if (sqlObject == null)
                    throw new IllegalArgumentException(method_name + "(): Null SQL sentence at array position " + x);

                sqlStr = sqlObject.toString();
                if (TextUtils.isEmpty(sqlStr))
                    throw new IllegalArgumentException(method_name + "(): Empty SQL sentence at array position " + x);

                database.execSQL(sqlStr);
            }

            database.setTransactionSuccessful();

        } finally {
            // Sits in finally so the transaction ends even when an exception leaves the loop.
            database.endTransaction();
        }
    }

    /**
     * Only checks that each statement in the array parses, with a new SqlParser per entry. It
     * never touches the database, so it works before openDatabase. The first entry that fails
     * stops the loop with an exception.
     */
    @ScriptAllowed
    public void doBatchParseSqls(Object... args) {
        final String method_name = "DoBatchParseSqls";
        Utils.CheckNullParameters(method_name, args);
        Utils.CheckIncorrectParamCount(method_name, args, 1);

        final Object sqlObjectParam = args[0];

        if (sqlObjectParam == null) {
            throw new IllegalArgumentException(method_name + "(): Empty SQL parameter");
        } else if (sqlObjectParam instanceof Undefined) {
            throw new IllegalArgumentException(method_name + "(): SQL parameter must not be undefined");
        }

        final NativeArray sqlArray = (NativeArray) sqlObjectParam;
        String sqlStr;
        int parseResult;

        final int total = sqlArray.size();

        for (int x = 0; x < total; x++) {

            Object sqlObject = sqlArray.get(x);
            if (sqlObject == null)
                throw new IllegalArgumentException(method_name + "(): Null SQL sentence at array position " + x);

            sqlStr = sqlObject.toString();
            if (TextUtils.isEmpty(sqlStr))
                throw new IllegalArgumentException(method_name + "(): Empty SQL sentence at array position " + x);

            SqlParser parser = new SqlParser("ROWID");
            parseResult = parser.ParseSqlString(sqlStr);
            // Only -1 counts as a failure; any other parse result lets the loop continue.
            if (parseResult == -1)
                throw new IllegalArgumentException("Error parsing " + parseResult);
        }
    }

    /**
     * Expects {tableName, fields}. It returns the new row id from insertOrThrow, which throws
     * SQLException rather than returning -1 when the insert fails.
     */
    @ScriptAllowed
    public long insert(Object... args) {
        final String method_name = "Insert";
        Utils.CheckNullParameters(method_name, args);
        Utils.CheckIncorrectParamCount(method_name, args, 1);

        final NativeObject params_obj = (NativeObject) args[0];

        final String table_name = RhinoUtils.SafeGetString(params_obj, "tableName");
        if (TextUtils.isEmpty(table_name))
            throw new IllegalArgumentException(method_name + "(): Table name is empty");

        final NativeObject fieldObjects = RhinoUtils.SafeGetNativeObject(params_obj, "fields");
        if (fieldObjects == null)
            throw new IllegalArgumentException(method_name + "(): Empty fields object");

        final ContentValues localValues = getValues(fieldObjects);
        return database.insertOrThrow(table_name, null, localValues);
    }

    /**
     * Expects {tableName, fields} plus optional whereClause and whereArguments, whose strings fill
     * the clause's ? placeholders. A missing whereClause updates every row. Returns the number of
     * rows changed.
     */
    @ScriptAllowed
    public long update(Object... args) {

        final String method_name = "Update";
        Utils.CheckNullParameters(method_name, args);
        Utils.CheckIncorrectParamCount(method_name, args, 1);

        final NativeObject params_obj = (NativeObject) args[0];
        final String table_name = RhinoUtils.SafeGetString(params_obj, "tableName");

        if (TextUtils.isEmpty(table_name))
            throw new IllegalArgumentException(method_name + "(): Table name is empty");

        final String whereClause = RhinoUtils.SafeGetString(params_obj, "whereClause", null);
        final String[] whereArgs = RhinoUtils.SafeGetStringArray(params_obj, "whereArguments", null);
        final NativeObject fieldObjects = RhinoUtils.SafeGetNativeObject(params_obj, "fields");

        if (fieldObjects == null)
            throw new IllegalArgumentException(method_name + "(): Empty fields object");

        final ContentValues localValues = getValues(fieldObjects);
        // CONFLICT_ROLLBACK makes a constraint violation abort the update and roll back the
        // surrounding transaction.
        return database.updateWithOnConflict(table_name, localValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
    }

    /**
     * Follows the same whereClause and whereArguments rules as update. With no whereClause every
     * row is deleted; the return value is the count of deleted rows.
     */
    @ScriptAllowed
    public long delete(Object... args) {

        final String method_name = "Delete";
        Utils.CheckNullParameters(method_name, args);
        Utils.CheckIncorrectParamCount(method_name, args, 1);

        final NativeObject params_obj = (NativeObject) args[0];

        final String table_name = RhinoUtils.SafeGetString(params_obj, "tableName");
        if (TextUtils.isEmpty(table_name))
            throw new IllegalArgumentException(method_name + "(): Table name is empty");

        final String whereClause = RhinoUtils.SafeGetString(params_obj, "whereClause", null);
        final String[] whereArgs = RhinoUtils.SafeGetStringArray(params_obj, "whereArguments", null);

        return database.delete(table_name, whereClause, whereArgs);
    }

    /**
     * Returns the schema version stored in the database file, SQLite's user_version.
     */
    @ScriptAllowed
    public int getVersion() {
        return database.getVersion();
    }

    /**
     * Returns this so scripts can chain calls.
     */
    @ScriptAllowed
    public SqlManager close() {
        // The database field keeps pointing at the connection; later calls act on that closed
        // object, or on DriverManager's, which belongs to it and stays open.
        if (!existingConnection)
            this.database.close();
        return this;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "SqlManager";
    }

    /**
     * Delegates resolution to Utils.getFile, passing the app name and execution path as the base.
     */
    private File getDatabaseFile(String databasePath) {
        return Utils.getFile(app.getAppName(), app.getExecutionPath(), databasePath, false, 4);
    }

    /**
     * Turns a script object's properties into ContentValues, column by column. null becomes SQL
     * NULL, and strings and the listed boxed types keep their type. A value of any other type,
     * such as a Long or a nested object, matches no branch, and its column is left out of the
     * result.
     */
    private ContentValues getValues(NativeObject fields) {

        ContentValues localValues = new ContentValues();
        String key;
        Object valueObject;

        for (Map.Entry<Object, Object> entry : fields.entrySet()) {

            key = entry.getKey().toString();
            valueObject = entry.getValue();

            if (valueObject == null) {
                localValues.putNull(key);
                continue;
            }

            // CharSequence also covers string values that are not java.lang.String instances.
            if (valueObject instanceof CharSequence) {
                localValues.put(key, valueObject.toString());
                continue;
            }

            if (valueObject instanceof Integer) {
                localValues.put(key, (Integer) valueObject);
                continue;
            }

            if (valueObject instanceof Short) {
                localValues.put(key, (Short) valueObject);
                continue;
            }

            if (valueObject instanceof Float) {
                localValues.put(key, (Float) valueObject);
                continue;
            }

            if (valueObject instanceof Double) {
                localValues.put(key, (Double) valueObject);
                continue;
            }

            if (valueObject instanceof Boolean) {
                localValues.put(key, (Boolean) valueObject);
                continue;
            }

            if (valueObject instanceof Byte) {
                localValues.put(key, (Byte) valueObject);
                continue;
            }

            if (valueObject instanceof byte[]) {
                localValues.put(key, (byte[]) valueObject);
                continue;
            }

        }

        // An object with no usable properties yields empty ContentValues.
        return localValues;
    }

    /**
     * Android calls this when SQLite reports corruption on a connection opened with this handler.
     * It runs the script callback, never deletes or reopens the file, and lets no exception
     * escape.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {

        try {

            // Without a callback, an SQLException is built only so that it goes through the same
            // reporting path as a failing callback.
            if (this.onDatabaseCorruptedCallback == null) {
                throw new SQLException("Error, database " + dbObj.getPath() + " is corrupted");
            }

            XOneJavascript.run(this.onDatabaseCorruptedCallback);

        } catch (Exception exception) {

            exception.printStackTrace();
            // Errors go to the last edit view's handleError when one exists; otherwise only the
            // stack trace is printed.
            final IXoneActivity activity = (IXoneActivity) app.getLastEditView();
            if (activity != null)
                activity.handleError(exception);
            else
                exception.printStackTrace();
        }

    }

}
