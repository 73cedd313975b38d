/*
 * Postal symbology with symbol id 32 and the alternate left quiet zone. When asked, encode appends
 * one mod-10 check character, then packs the codes with BitPacker into a single TextItem at the
 * current height.
 */
package com.syderix.postal;

import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.util.BitPacker;

public class LeitcodeBarcode extends PostalBarcode {

    public LeitcodeBarcode() {
        symbolId = 32;
        quietLeft = ALT_QUIET;
    }

    @Override
    public TextItem[] encode(int[] data, boolean appendCheckDigit) {
        int[] workingData = data;
        // The appendCheckDigit parameter decides whether check digits are added.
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
        return appendMod10Check(data);
    }
}
