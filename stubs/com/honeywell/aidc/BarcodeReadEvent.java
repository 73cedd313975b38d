/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReadEvent), a device SDK that is
 * not served.
 */
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private final String sBarcodeData;

    public BarcodeReadEvent(String sBarcodeData) {
        this.sBarcodeData = sBarcodeData;
    }

    public String getBarcodeData() {
        return sBarcodeData;
    }
}
