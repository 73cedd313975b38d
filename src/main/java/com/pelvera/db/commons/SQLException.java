/*
 * The constructors are private, so instances come only from the createException factories.
 */
package com.pelvera.db.commons;

import androidx.annotation.NonNull;

public class SQLException extends Exception {
    private SQLException(Throwable cause) {
        super(cause);
    }

    private SQLException(String cause) {
        super(cause);
    }

    private SQLException(String sDetailMessage, Throwable cause) {
        super(sDetailMessage, cause);
    }

    @NonNull
    public static SQLException createException(String cause) {
        return new SQLException(cause);
    }

    @NonNull
    public static SQLException createException(Throwable e) {
        // An existing SQLException is returned unchanged rather than wrapped. This stops
        // exceptions nesting when rethrown through several layers.
        if (e instanceof SQLException) {
            return (SQLException) e;
        }

        return new SQLException(e);
    }

    @NonNull
    public static SQLException createException(String sDetailMessage, Throwable e) {
        // When the cause is already an SQLException, it is returned as is and sDetailMessage is
        // dropped.
        if (e instanceof SQLException) {
            return (SQLException) e;
        }

        return new SQLException(sDetailMessage, e);
    }
}
