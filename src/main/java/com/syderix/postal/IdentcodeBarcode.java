/*
 * Postal symbology with symbol id 33 and the alternate left quiet zone, whose appendCheckDigit
 * adds one mod-11 character. encode applies it on request and packs the codes with BitPacker into
 * one TextItem at the current height.
 */
package com.syderix.postal;

import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.util.BitPacker;

public class IdentcodeBarcode extends PostalBarcode {

    public IdentcodeBarcode() {
        symbolId = 33;
        quietLeft = ALT_QUIET;
    }

    @Override
    public TextItem[] encode(int[] data, boolean appendCheckDigit) {
        int[] workingData = data;
        // The appendCheckDigit parameter decides whether the check character
        // is added.
        if (appendCheckDigit) {
            workingData = appendCheckDigit(data);
        }
        TextItem[] results = new TextItem[]{new TextItem()};
        results[0].text = BitPacker.pack(workingData);
        results[0].offsetY = height;
        return results;
    }

    @Override
    public final int[] appendCheckDigit(int[] data) {
        return appendMod11Check(data);
    }
}
