/*
 * Stand-in for android-xmlrpc (org.xmlrpc.android.XMLRPCException), which is not served.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
    public XMLRPCException(String sMessage) {
        super(sMessage);
    }

    public XMLRPCException(Exception e) {
        super(e);
    }
}
