/*
 * Immutable pair of barcode data text and format name, set in the constructor and only read
 * afterwards.
 */
package com.pelvera.interfaces;

public class BarcodeData {

    private final String sData;
    private final String sFormat;

    public BarcodeData(String sData, String sFormat) {
        this.sData = sData;
        this.sFormat = sFormat;
    }

    public String getData() {

        return sData;
    }

    public String getFormat() {

        return sFormat;
    }
}
