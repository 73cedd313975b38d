/*
 * A callback registered through Statement.setRecordListener that is handed a ResultSet.
 */
package com.pelvera.db.commons;

public interface RecordListener {
    void recordAdded(ResultSet rs);
}
