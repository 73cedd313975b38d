package com.pelvera.db.soa;

import android.database.CursorIndexOutOfBoundsException;
import android.database.MatrixCursor;

import java.util.ArrayList;

/**
 * MatrixCursor that also hands back the raw value of a column, so a cell can hold an object (a
 * SoapPrimitive, a nested SOAResultSet) and not only its text. The rows are kept a second time
 * here, because MatrixCursor keeps its own store private.
 */
public class ExtendedMatrixCursor extends MatrixCursor {
    /**
     * One entry per addRow call, in call order, so the cursor position indexes it directly.
     */
    private final ArrayList<Object[]> lstRows = new ArrayList<>();

    public ExtendedMatrixCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void addRow(Object[] columnValues) {
        super.addRow(columnValues);
        // A shallow copy: later changes to the caller's array do not reach the stored row, but
        // objects held in the cells are shared.
        lstRows.add(columnValues.clone());
    }

    /**
     * Raw value of the column in the current row. Throws like the other getters when the cursor is
     * before the first or after the last row, or the column is out of range.
     */
    public Object get(int column) {
        if (column < 0 || column >= getColumnCount())
            throw new CursorIndexOutOfBoundsException("Requested column: " + column + ", # of columns: " + getColumnCount());
        if (getPosition() < 0)
            throw new CursorIndexOutOfBoundsException("Before first row.");
        if (getPosition() >= lstRows.size())
            throw new CursorIndexOutOfBoundsException("After last row.");

        // The position is used as the index into lstRows, so both stores must hold the same rows
        // in the same order.
        return lstRows.get(getPosition())[column];
    }
}
