/*
 * Checked exception for replication failures. The constructors that take an error code build a
 * multi-line message containing the code and the texts, and one of them also keeps the cause.
 */
package com.jaltemex.common;

public class ReplicationException extends Exception {
    public ReplicationException(CharSequence message){
        // The message is converted with toString, so a null message throws here.
        super(message.toString());
    }

    public ReplicationException(int nErrorCode, Throwable e, String sMessage) {
        super("ReplicationException()\n" + "nErrorCode: " + nErrorCode + "\n" + sMessage, e);
    }

    public ReplicationException(int nErrorCode, String sMessage, String sDetailMessage) {
        super("ReplicationException()\n" + "nErrorCode: " + nErrorCode + "\n" + "Message: " +sMessage + "\n" + sDetailMessage);
    }
}
