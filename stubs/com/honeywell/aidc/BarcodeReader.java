/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReader), a device SDK that is not
 * served. No scanner is present: listeners are never called, and claim() fails.
 */
package com.honeywell.aidc;

import java.util.Map;

public final class BarcodeReader {
    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
    }

    public void addTriggerListener(TriggerListener listener) {
    }

    public void setProperty(String sName, String sValue) throws UnsupportedPropertyException {
    }

    public void setProperties(Map<String, Object> mapProperties) {
    }

    public void claim() throws ScannerUnavailableException {
        throw new ScannerUnavailableException("No Honeywell scanner present");
    }

    public void release() {
    }

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }
}
