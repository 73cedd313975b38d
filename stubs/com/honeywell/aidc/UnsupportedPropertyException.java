/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.UnsupportedPropertyException), a device
 * SDK that is not served.
 */
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {
    public UnsupportedPropertyException(String sMessage) {
        super(sMessage);
    }
}
