/*
 * Turns a ksoap2 response into an in-memory cursor and reads rows and columns from it. A single
 * primitive becomes one column in one row. A list gives one row per contained SoapObject, or a
 * single row made of its primitives, and a lone SoapObject gives one row. Nested lists and objects
 * become child SOAResultSets stored as cell values, built with the same statement and flags.
 * Callers move with next or moveTo and check EOF; when no cursor was built, the readers return
 * null, -1 or false, except getInt, which throws.
 */
package com.pelvera.db.soa;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SOAResultSet implements ResultSet {
    private SOAStatement _stmt;
    /**
     * The flags are kept here only to be handed to nested SOAResultSets built from this one.
     */
    private int _flags = 0;
    /**
     * Holds the single column name used when the response is one primitive.
     */
    private Vector<String> _column_names = new Vector<>();
    private ExtendedMatrixCursor _cursor;

    /**
     * A null response leaves _cursor null, which EOF, next and the getters treat as an empty
     * result.
     */
    public SOAResultSet(SOAStatement stmt, Object data, int flags) throws Exception {
        this._stmt = stmt;
        this._flags = flags;
        _cursor = null;

        if (data != null)
            CreateCursorFromData(data);
        else
            _cursor = null;
    }

    /**
     * Each SoapObject item adds a row to _cursor through CreateCursorFromClass. Primitive items
     * are gathered side by side into a single row, one column each. Each column is named from the
     * item's attached PropertyInfo, or else VALUE_ plus the item's 1-based position in the list,
     * so an unnamed third item becomes VALUE_3.
     */
    private void CreateCursorFromArray(List<Object> data) throws Exception {
        ArrayList<String> lColNames = new ArrayList<>();
        ArrayList<Object> lValues = new ArrayList<>();

        for (int iLoop = 0; iLoop < data.size(); iLoop++) {
            Object item = data.get(iLoop);

            if (item instanceof SoapObject) {
                CreateCursorFromClass((SoapObject) item);
            } else if (item instanceof SoapPrimitive) {
                SoapPrimitive p = (SoapPrimitive) item;
                if (p.mInfo != null)
                    lColNames.add(p.mInfo.name);
                else
                    lColNames.add("VALUE_" + String.valueOf(iLoop + 1));
                lValues.add(p);
            }
        }

        if (lColNames.size() > 0) {
            _cursor = new ExtendedMatrixCursor(lColNames.toArray(new String[lColNames.size()]));
            _cursor.addRow(lValues.toArray());
        }
    }

    /**
     * The first object with properties fixes the columns from its property names. Later objects in
     * the same list are read by position up to that column count, so they must list their
     * properties in the same order and have at least as many.
     */
    private void CreateCursorFromClass(SoapObject data) throws Exception {
        ArrayList<String> lColNames = new ArrayList<>();

        // An object with no properties adds no row. In a list the rows collected so far are kept.
        if (data.getPropertyCount() == 0) {
            return;
        }

        if (_cursor == null) {
            for (int iLoop = 0; iLoop < data.getPropertyCount(); iLoop++) {
                PropertyInfo info = new PropertyInfo();
                data.getPropertyInfo(iLoop, null, info);
                lColNames.add(info.name);
            }
            _cursor = new ExtendedMatrixCursor(lColNames.toArray(new String[lColNames.size()]));
        }

        ArrayList<Object> lValues = new ArrayList<>();

        for (int iLoop = 0; iLoop < _cursor.getColumnCount(); iLoop++) {
            Object oValue = data.getProperty(iLoop);

            // A list value becomes a nested result set stored in that cell.
            if (oValue instanceof java.util.List) {
                lValues.add(new SOAResultSet(_stmt, data.getProperty(iLoop), _flags));
            } else if (oValue instanceof SoapObject) {
                SoapObject value = (SoapObject) oValue;
                // An object without properties is stored as null. One with properties becomes a
                // nested result set of its children, and each primitive child is tagged with its
                // PropertyInfo so CreateCursorFromArray can use the real property name as the
                // column name.
                if (value.getPropertyCount() == 0)
                    lValues.add(null);
                else {
                    List<Object> properties = new ArrayList<>();
                    Object item;

                    for (int jLoop = 0, jCount = value.getPropertyCount(); jLoop < jCount; jLoop++) {
                        item = value.getProperty(jLoop);
                        if (item instanceof SoapPrimitive) {
                            ((SoapPrimitive) item).mInfo = value.getPropertyInfo(jLoop);
                        }
                        properties.add(item);
                    }
                    lValues.add(new SOAResultSet(_stmt, properties, _flags));
                }
            } else
                lValues.add(oValue);
        }

        _cursor.addRow(lValues.toArray());
    }

    /**
     * Anything that is neither a primitive nor a List is cast to SoapObject, so any other type
     * fails with a ClassCastException.
     */
    private void CreateCursorFromData(Object data) throws Exception {
        if (data == null)
            return;
        if (data instanceof SoapPrimitive) {
            SoapPrimitive p = (SoapPrimitive) data;

            if (_column_names == null)
                _column_names = new Vector<>();
            else
                _column_names.clear();

            // A primitive with no PropertyInfo gives one column named Result.
            if (p.mInfo != null)
                _column_names.add(p.mInfo.name);
            else
                _column_names.add("Result");
            _cursor = new ExtendedMatrixCursor(new String[]{_column_names.get(0)});
            _cursor.addRow(new Object[]{p});
        } else if (data instanceof List) {
            CreateCursorFromArray((java.util.List<Object>) data);
        } else {
            CreateCursorFromClass((SoapObject) data);
        }
    }

    @Override
    public boolean EOF() throws SQLException {

        // Reports end of data when the response was null, because the cursor is then null.
        return _cursor == null || _cursor.isAfterLast();
    }

    @Override
    public void close() throws SQLException {
        Utils.closeCursorSafely(_cursor);
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        // Errors become android.database.SQLException with the message ClassName(): message, so an
        // IllegalStateException saying bad gives IllegalStateException(): bad. The constructor
        // that takes a cause exists only from API 16, so on older devices the cause is not
        // attached.
        try {
            return _cursor == null ? null : _cursor.getBlob(_cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            String sMsg = e.getClass().getSimpleName();
            if (!TextUtils.isEmpty(e.getMessage()))
                sMsg = sMsg + "(): " + e.getMessage();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                throw new android.database.SQLException(sMsg);
            else
                throw new android.database.SQLException(sMsg, e);
        }
    }

    @Override
    public int getColumnCount() {
        try {
            // Returns -1 when no cursor was built, and 0 when reading the count throws.
            return _cursor == null ? -1 : _cursor.getColumnCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public String getColumnName(int index) {
        try {
            // Indexes here are 0-based, and any index at or past the count gives null. With no
            // cursor the count is -1, so every non-negative index gives null.
            if (index >= getColumnCount())
                return null;
            return _cursor == null ? null : _cursor.getColumnName(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        try {
            // A missing cursor throws Column not found, and the catch below wraps that exception
            // again through createException.
            if (_cursor == null)
                throw SQLException.createException("Column not found");
            return _cursor.getInt(_cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(int index) throws SQLException {
        try {
            int iIndex;

            if (_cursor == null)
                return null;

            // Positive indexes are 1-based: 1 reads column 0 and 2 reads column 1, while 0 also
            // reads column 0.
            iIndex = index > 0 ? (index - 1) : index;

            return _cursor.getString(iIndex);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(String columnName) throws SQLException {
        try {
            return _cursor == null ? null : _cursor.getString(_cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object getValue(String columnName) throws SQLException {
        try {
            // Returns the raw cell, which may be a SoapPrimitive, another value from the response,
            // or a nested SOAResultSet.
            return _cursor == null ? null : _cursor.get(_cursor.getColumnIndex(columnName));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object getValue(int index) throws SQLException {
        try {
            int iIndex;

            if (_cursor == null)
                return null;

            iIndex = index > 0 ? (index - 1) : index;

            return _cursor.get(iIndex);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        try {
            // Returns false when there is no cursor, so a loop over next ends at once on a null
            // response.
            return _cursor != null && _cursor.moveToNext();
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Object getValue(String name, int mode) throws SQLException {
        // Mode 0 gives the raw cell through getValue; any other mode gives its text through
        // getString.
        if (mode == 0)
            return getValue(name);
        else
            return getString(name);
    }

    @Override
    public Object getValue(int index, int mode) throws SQLException {
        if (mode == 0)
            return getValue(index);
        else
            return getString(index);
    }

    @Override
    public boolean moveTo(int index) throws SQLException {
        try {
            // The row position is 0-based and goes straight to the cursor, unlike the 1-based
            // column index of getString(int) and getValue(int).
            return _cursor != null && _cursor.moveToPosition(index);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }

    }

    @Override
    public Date getDate(String sName) {
        // Dates are not parsed from the response; this always returns null.
        return null;
    }
}
