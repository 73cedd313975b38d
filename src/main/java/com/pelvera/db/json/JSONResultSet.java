/*
 * Presents JSON rows as a result set with a cursor. The constructors turn their input into a
 * JSONArray of row objects, kept under ROWS_TAG in a base object, and addColumnNames builds the
 * column list from the keys of all rows in first-seen order. The cursor starts before the first
 * row, so next() or moveTo() must succeed before any getter reads, because the getters index the
 * array by the current position. getString and getValue take 1-based column numbers, and the name
 * overloads map names through the column list. getValue wraps nested arrays or objects in child
 * result sets, and getDate parses strings through the two date-format helpers, while close() drops
 * the data so later moves fail and EOF() turns true.
 */
package com.pelvera.db.json;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultSet implements ResultSet {
    public final static String ROWS_TAG = "##ROWS##";
    /**
     * Marks that no move has failed; -1000 differs from the -1 start and from any row index, so
     * EOF() stays false until a move fails.
     */
    private int nLastPosition = -1000;
    /**
     * -1 places the cursor before the first row, so the first next() lands on index 0.
     */
    private int nCurrentPosition = -1;
    private JSONArray jsonList;
    private final JSONStatement jsonStatement;
    /**
     * Holds the columns in the order their keys were first seen across rows; getColumnName indexes
     * this list from 0, while the getters take 1-based numbers.
     */
    private final ArrayList<String> lstColumnNames;
    private final int nFlags;
    private JSONObject jsonBaseObject;

    //region Constructor
    //region Main Constructor
    public JSONResultSet(@NonNull JSONStatement jsonStatement,
                         JSONArray jsonList, int nFlags) throws Exception {
        this.jsonStatement = jsonStatement;
        this.nFlags = nFlags;
        lstColumnNames = new ArrayList<>();
        // A null list leaves both fields null, which next() and moveTo() treat as having no rows
        // and the getters answer with an empty string.
        if(jsonList != null) {
            jsonBaseObject = new JSONObject();
            this.jsonList = jsonList;
            // Storing the array under ROWS_TAG gives the base object the same shape the secondary
            // constructor accepts as already wrapped.
            jsonBaseObject.put(ROWS_TAG, this.jsonList);
            if(this.jsonList.length() > 0) {
                addColumnNames(this.jsonList);
            }
        } else {
            jsonBaseObject = null;
            this.jsonList = null;

        }
    }
    //endregion

    //region Secondary Constructor
    public JSONResultSet(@NonNull JSONStatement jsonStatement,
                         JSONObject jsonBaseObject, int nFlags) throws JSONException {
        this.jsonStatement = jsonStatement;
        this.nFlags = nFlags;
        lstColumnNames = new ArrayList<>();
        if(jsonBaseObject != null) {
            // An object that carries ROWS_TAG is taken as an already wrapped result, and any other
            // object becomes a single-row result in the else branch.
            if(jsonBaseObject.has(ROWS_TAG)) {
                this.jsonBaseObject = jsonBaseObject;
                this.jsonList = this.jsonBaseObject.getJSONArray(ROWS_TAG);
                if(this.jsonList != null && this.jsonList.length() > 0) {
                    addColumnNames(this.jsonList);
                }
            } else {
                this.jsonBaseObject = new JSONObject();
                this.jsonList = new JSONArray();
                this.jsonList.put(jsonBaseObject);
                this.jsonBaseObject.put(ROWS_TAG, this.jsonList);
                if(this.jsonList.length() > 0) {
                    addColumnNames(this.jsonList);
                }
            }
        } else {
            this.jsonBaseObject = null;
            this.jsonList = null;
        }
    }
    //endregion
    //endregion

    //region -- Private Methods --
    private void addColumnNames(JSONArray jsonList) throws JSONException {
        JSONObject jsonObject;
        // Clearing first keeps repeated calls from adding names twice. Entries that are not
        // objects are skipped, and a key seen in several rows is listed once; for example, rows
        // with keys a,b and b,c give the columns a, b, c.
        lstColumnNames.clear();
        for (int i = 0; i < jsonList.length(); i++) {
            jsonObject = jsonList.optJSONObject(i);
            if (jsonObject == null)
                continue;
            Iterator<String> jsonIterator = jsonObject.keys();
            while (jsonIterator.hasNext()) {
                String key = jsonIterator.next();
                if (!lstColumnNames.contains(key))
                    lstColumnNames.add(key);
            }
        }
    }
    //endregion

    //region Implementation for Interface ResultSet
    @Override
    public boolean EOF() {
        // True only after next() or moveTo() fails, or after either is called on a null list.
        // Failing sets the last position to the current one; the next successful move clears the
        // last position and makes this false again.
        return nLastPosition == nCurrentPosition;
    }

    @Override
    public void close() throws SQLException {
        try {
            // After this, next() and moveTo() see a null list and fail, the column count is 0, and
            // the getters return an empty string.
            jsonList = null;
            jsonBaseObject = null;
            lstColumnNames.clear();
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public int getColumnCount() throws SQLException {
        try {
            return lstColumnNames.size();
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    @Override
    public String getColumnName(int i) throws SQLException {
        try {
            // An index past the end gives null rather than an error; a negative index throws from
            // the list and comes back as SQLException.
            if (i >= lstColumnNames.size()) {
                return null;
            }
            return lstColumnNames.get(i);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(int column) throws SQLException {
        try {
            if(jsonList == null)
                return "";
            // Column 1 reads the first name in lstColumnNames; a zero, negative or too large
            // number falls through to the empty string.
            if(column > 0 && column-1 < lstColumnNames.size()) {
                // Only the upper bound is checked, so the cursor must already sit on a row;
                // reading at the -1 start makes getJSONObject throw, which surfaces as
                // SQLException.
                if(jsonList.length() > nCurrentPosition) {
                    JSONObject currentObject = jsonList.getJSONObject(nCurrentPosition);
                    String columnName = getColumnName(column - 1);
                    // A column that exists in other rows but not in this one yields the empty
                    // string, while an explicit JSON null yields null, so callers can tell the two
                    // apart.
                    if (!TextUtils.isEmpty(columnName) && currentObject.has(columnName)) {
                        if (currentObject.isNull(columnName))
                            return null;
                        return currentObject.getString(columnName);
                    }
                } else
                    throw new android.database.SQLException("Over rows limit.");
            }
            return "";
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object getValue(int column) throws SQLException {
        try {
            if(jsonList == null)
                return "";
            if(column > 0 && column-1 < lstColumnNames.size()) {
                if(jsonList.length() > nCurrentPosition) {
                    JSONObject currentObject = jsonList.getJSONObject(nCurrentPosition);
                    String columnName = getColumnName(column - 1);
                    if (!TextUtils.isEmpty(columnName) && currentObject.has(columnName)) {
                        if (currentObject.isNull(columnName))
                            return null;
                        // Nested arrays and objects come back as child result sets that share this
                        // statement and these flags. The caller must call next() on the child
                        // before reading from it.
                        Object objValue = currentObject.get(columnName);
                        if (objValue instanceof JSONArray)
                            return new JSONResultSet(jsonStatement, (JSONArray) objValue, this.nFlags);
                        else if (objValue instanceof JSONObject)
                            return new JSONResultSet(jsonStatement, (JSONObject) objValue, this.nFlags);
                        return objValue;
                    }
                } else
                    throw new android.database.SQLException("Over rows limit.");
            }
            return "";
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(String columnName) throws SQLException {
        try {
            // The lookup is an exact, case-sensitive match through indexOf; for an unknown name
            // indexOf gives -1, and -1 + 1 is 0, which reads as the empty string.
            return getString(lstColumnNames.indexOf(columnName) + 1);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    public Object getValue(String columnName) throws SQLException {
        try {
            return getValue(lstColumnNames.indexOf(columnName) + 1);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Object getValue(String columnName, int valueType) throws SQLException {
        // Codes 0 and 2 return the raw value, possibly a child result set, code 1 returns a string
        // and code 3 a Date; any other code falls back to a string.
        switch (valueType) {
            case 0:
            case 2:
                return getValue(columnName);
            case 1:
                return getString(columnName);
            case 3:
                return getDate(columnName);
        }
        return getString(columnName);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public Object getValue(int columnIndex, int valueType) throws SQLException {
        switch (valueType) {
            case 0:
            case 2:
                return getValue(columnIndex);
            case 1:
                return getString(columnIndex);
            case 3:
                return getDate(columnIndex);
        }
        return getString(columnIndex);
    }

    @Override
    public boolean next() throws SQLException {
        try {
            if (jsonList == null) {
                nCurrentPosition = -1;
                nLastPosition = nCurrentPosition;
                return false;
            }
            // The cursor advances only while a following row exists; with 3 rows, next() succeeds
            // three times, landing on 0, 1 and 2. The fourth call returns false, leaves the cursor
            // on 2 and makes EOF() true.
            if (jsonList.length() > nCurrentPosition + 1) {
                nCurrentPosition++;
                nLastPosition = -1000;
                return true;
            }
            nLastPosition = nCurrentPosition;
            return false;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public boolean moveTo(int nPosition) throws SQLException {
        try {
            if (jsonList == null) {
                nCurrentPosition = -1;
                nLastPosition = nCurrentPosition;
                return false;
            }
            // Any position below the row count is accepted. On failure the cursor keeps its old
            // row and EOF() reports true.
            if (jsonList.length() > nPosition) {
                nCurrentPosition = nPosition;
                nLastPosition = -1000;
                return true;
            }
            nLastPosition = nCurrentPosition;
            return false;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public byte[] getBytes(String columnName) throws SQLException {
        try {
            // Both paths return null.
            if (jsonList == null)
                return null;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
        return null;
    }

    @Override
    public int getInt(String columnName) throws SQLException {
        try {
            // This parses the string form, so a missing column (an empty string), a JSON null or
            // non-integer text all throw and surface as SQLException; a number such as 2.5 fails
            // too.
            return Integer.parseInt(getString(columnName));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Date getDate(String columnName) throws SQLException {
        // Uses getValue rather than getString, so a Date or Calendar value passes through
        // unchanged.
        return getDateObject(getValue(columnName));
    }

    private Date getDate(int columnIndex) throws SQLException {
        return getDateObject(getValue(columnIndex));
    }

    @Nullable
    private Date getDateObject(Object objValue) throws SQLException {
        try {
            if (objValue instanceof Calendar) {
                Calendar objCalendar = (Calendar) objValue;
                return objCalendar.getTime();
            } else if (objValue instanceof Date) {
                return (Date) objValue;
            } else if (objValue instanceof CharSequence) {
                String strDate = objValue.toString();
                // An empty string, including what getValue returns for an unknown column, maps to
                // time 0 instead of null.
                if (TextUtils.isEmpty(strDate)) {
                    Calendar objCalendar = Calendar.getInstance();
                    objCalendar.setTimeInMillis(0);
                    return objCalendar.getTime();
                }
                strDate = strDate.trim();
                // The format is chosen by where the first separator sits: a '-' or '/' at index 4
                // puts the year first, and a '-' at index 2 means month first with dashes.
                // Anything else is tried as month/day/year with slashes, and a parse failure
                // surfaces as SQLException.
                if (strDate.indexOf("-") == 4) {
                    return formatYearMonthDay(strDate, "-");
                } else if (strDate.indexOf("/") == 4) {
                    return formatYearMonthDay(strDate, "/");
                } else if (strDate.indexOf("-") == 2) {
                    return formatMonthDayYear(strDate, "-");
                }
                return formatMonthDayYear(strDate, "/");
            }
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
        // Values of other types, such as numbers, booleans or child result sets, give null.
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private Date formatMonthDayYear(String strDate, String strSeparator) throws ParseException {
        Calendar objCalendar;
        objCalendar = Calendar.getInstance();
        // Builds a pattern such as MM/dd/yyyy; SimpleDateFormat is lenient by default, and
        // parse(String) ignores any text after the part it matched.
        String strJavaDateFormat = "MM" + strSeparator + "dd" + strSeparator + "yyyy";
        SimpleDateFormat objFormatter = new SimpleDateFormat(strJavaDateFormat);
        objCalendar.setTime(objFormatter.parse(strDate));
        return objCalendar.getTime();
    }

    @NonNull
    @SuppressLint("SimpleDateFormat")
    private Date formatYearMonthDay(String strDate, String strSeparator) throws ParseException {
        Calendar objCalendar;
        String strJavaDateFormat = "yyyy" + strSeparator + "MM" + strSeparator + "dd";
        // The bare date part, for example yyyy-MM-dd, is exactly 10 characters, so any longer
        // string is read as carrying a time.
        boolean bIsTime = (strDate.length() > 10);
        if (bIsTime) {
            // The 'T' is quoted so SimpleDateFormat treats it as literal text; otherwise a space
            // separates the date and the time. Seconds are required, and a '.' adds milliseconds.
            strJavaDateFormat = strJavaDateFormat + (strDate.indexOf('T') >= 0 ? "'T'" : " ") + "HH:mm:ss";
            if (strDate.indexOf('.') > 0)
                strJavaDateFormat += ".SSS";
            // The date's own dashes sit at indexes 4 and 7, so nZone > 10 keeps them from being
            // read as an offset. A trailing Z uses X, and an offset containing ':' uses XXX.
            // Otherwise the length from the sign decides: '+hhmm' leaves 5 characters, over 3, so
            // XX, while '+hh' leaves 3, so X.
            int nZone = Math.max(strDate.lastIndexOf('+'), strDate.lastIndexOf('-'));
            if (strDate.endsWith("Z"))
                strJavaDateFormat += "X";
            else if (nZone > 10)
                strJavaDateFormat += strDate.indexOf(':', nZone) > 0 ? "XXX"
                        : (strDate.length() - nZone > 3 ? "XX" : "X");
        }
        SimpleDateFormat objFormatter = new SimpleDateFormat(strJavaDateFormat);
        objCalendar = Calendar.getInstance();
        objCalendar.setTime(objFormatter.parse(strDate));
        return objCalendar.getTime();
    }
    //endregion
}
