/*
 * Wraps an Android Cursor so script code running under Rhino can walk and read query results. The
 * constructor stores the cursor and registers one named function property per operation. Each
 * registered function is an anonymous BaseFunction whose call forwards the script's argument array
 * to a private method, and that method acts on the shared cursor field. Value getters take a
 * column name as their first argument and resolve it with getColumnIndex. The script must move the
 * cursor onto a row before reading values, and call close when done.
 */
package com.pelvera.android.script.runtimeobjects;

import android.database.Cursor;
import android.text.TextUtils;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ScriptCursorWrapper extends BaseFunction {

    /**
     * Shared by every registered function; each call reads this field when it runs, so they all
     * act on the same cursor position.
     */
    private Cursor cursor;

    public ScriptCursorWrapper(Cursor _cursor) {

        cursor = _cursor;
        // Registration happens in the constructor, so every property exists before a script first
        // sees this object.
        addJavascriptFunctions();
    }

    private int getCount() {

        return cursor.getCount();
    }

    private boolean moveToFirst() {

        return cursor.moveToFirst();
    }

    private boolean moveToNext() {

        return cursor.moveToNext();
    }

    private boolean moveToPrevious() {

        return cursor.moveToPrevious();
    }

    private boolean moveToLast() {

        return cursor.moveToLast();
    }

    /**
     * Reads _args[0] directly, so the script must pass at least one argument. SafeToInt converts
     * it to an int row index, and the cursor's own result reports whether that row exists.
     */
    private boolean moveToPosition(Object[] _args) {

        return cursor.moveToPosition(NumberUtils.SafeToInt(_args[0]));
    }

    /**
     * Wraps the cursor's column name array, so scripts get a JavaScript array in the cursor's
     * column order.
     */
    private NativeArray getColumnNames() {

        return new NativeArray(cursor.getColumnNames());
    }

    /**
     * All value getters share this pattern: the first script argument names the column, and the
     * cursor converts that column's value for the current row.
     */
    private String getString(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getString(columnIndex);
    }

    private int getInteger(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getInt(columnIndex);
    }

    private long getLong(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getLong(columnIndex);
    }

    private short getShort(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getShort(columnIndex);
    }

    private float getFloat(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getFloat(columnIndex);
    }

    private double getDouble(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        return cursor.getDouble(columnIndex);
    }

    /**
     * Null and zero-length blobs both come back as an empty array, so a script cannot tell them
     * apart.
     */
    private NativeArray getBlob(Object[] _args) {

        int columnIndex = getColumnIndex(_args);
        byte[] blobValue = cursor.getBlob(columnIndex);
        if ((blobValue == null) || (blobValue.length == 0)) {
            return new NativeArray(0);
        }

        // Box each byte so the script sees a plain array of numbers
        Object[] objectValue = new Object[blobValue.length];
        // Java bytes are signed, so a stored byte of 200 reaches the script as -56 (200 - 256);
        // scripts needing 0 to 255 must add 256 to negative values.
        for (int i = 0; i < blobValue.length; i++) {
            objectValue[i] = blobValue[i];
        }
        return new NativeArray(objectValue);
    }

    /**
     * Returns false only when the wrapper was built with a null cursor; otherwise it closes the
     * cursor and returns true.
     */
    private boolean close() {

        if (cursor == null) {
            return false;
        }

        cursor.close();

        return true;
    }

    /**
     * Requires at least one argument. An empty or blank-to-empty name is rejected here before any
     * lookup, and an unknown name makes getColumnIndexOrThrow throw IllegalArgumentException, so a
     * misspelled column fails loudly instead of reading column -1.
     */
    private int getColumnIndex(Object[] _args) {

        // SafeToString turns the script value into a Java string, so a non-string argument can
        // still name a column.
        String columnName = StringUtils.SafeToString(_args[0]);
        if (TextUtils.isEmpty(columnName)) {
            throw (new IllegalArgumentException("Empty column name"));
        }

        return cursor.getColumnIndexOrThrow(columnName);
    }

    // Exposes the cursor operations to scripts as callable properties
    private void addJavascriptFunctions() {

        // Each property name matches the private method it forwards to; the cx, scope and thisObj
        // parameters are ignored.
        ScriptableObject.putProperty(this, "getCount", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getCount();
            }
        });

        ScriptableObject.putProperty(this, "moveToFirst", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return moveToFirst();
            }
        });

        ScriptableObject.putProperty(this, "moveToNext", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return moveToNext();
            }
        });

        ScriptableObject.putProperty(this, "moveToPrevious", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return moveToPrevious();
            }
        });

        ScriptableObject.putProperty(this, "moveToLast", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return moveToLast();
            }
        });

        // This entry and the value getters below pass the full args array through, so their index
        // checks happen in the private methods.
        ScriptableObject.putProperty(this, "moveToPosition", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return moveToPosition(args);
            }
        });

        ScriptableObject.putProperty(this, "getColumnNames", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getColumnNames();
            }
        });

        ScriptableObject.putProperty(this, "getString", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getString(args);
            }
        });

        ScriptableObject.putProperty(this, "getInteger", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getInteger(args);
            }
        });

        ScriptableObject.putProperty(this, "getLong", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getLong(args);
            }
        });

        ScriptableObject.putProperty(this, "getShort", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getShort(args);
            }
        });

        ScriptableObject.putProperty(this, "getFloat", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getFloat(args);
            }
        });

        ScriptableObject.putProperty(this, "getDouble", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getDouble(args);
            }
        });

        ScriptableObject.putProperty(this, "getBlob", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return getBlob(args);
            }
        });

        // Registered last, like the others; after a script calls it, the other functions still
        // forward to the closed cursor.
        ScriptableObject.putProperty(this, "close", new BaseFunction() {
            public java.lang.Object call(Context cx, Scriptable scope, Scriptable thisObj, java.lang.Object[] args) {
                return close();
            }
        });
    }
}
