/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.ScannerUnavailableException), a device
 * SDK that is not served.
 */
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String sMessage) {
        super(sMessage);
    }
}
