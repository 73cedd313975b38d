/*
 * Defines event type codes 100 to 102; register returns true and logEvent ignores its arguments.
 */
package com.pelvera.replicator;

public class EventLogger {

    public static final int VIEWER_STRING = 100;
    public static final int INFORMATION = 101;
    public static final int ERROR = 102;

    public static Boolean register(long id, String appName, int type) {
        return true;
    }

    public static void logEvent(long id, byte[] msg, int type) {
    }
}
