/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.BarcodeReader), a device SDK that is not
 * served. No scanner is present: claim() fails, and the listeners hear a code only when a test
 * hands one to scan().
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BarcodeReader {
    private static final List<BarcodeReader> lstReaders = new ArrayList<BarcodeReader>();
    private final List<BarcodeListener> lstListeners = new ArrayList<BarcodeListener>();

    BarcodeReader() {
        lstReaders.add(this);
    }

    /**
     * Stands for the device's scanner reading sData: every reader's listeners get the event.
     */
    public static void scan(String sData) {
        for (BarcodeReader reader : lstReaders) {
            for (BarcodeListener listener : reader.lstListeners)
                listener.onBarcodeEvent(new BarcodeReadEvent(sData));
        }
    }

    public void addBarcodeListener(BarcodeListener listener) {
        lstListeners.add(listener);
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

    /**
     * Frees nothing, unlike the SDK, and a released reader still hears scan().
     */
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
