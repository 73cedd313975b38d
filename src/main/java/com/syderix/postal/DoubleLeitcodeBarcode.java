/*
 * Postal symbology with symbol id 34 and the alternate left quiet zone. encode can extend the
 * codes through appendCheckDigit, then packs them with BitPacker into a single TextItem offset to
 * the current height.
 */
package com.syderix.postal;

import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.util.BitPacker;

public class DoubleLeitcodeBarcode extends PostalBarcode {

    public DoubleLeitcodeBarcode() {
        symbolId = 34;
        quietLeft = ALT_QUIET;
    }

    @Override
    public TextItem[] encode(int[] data, boolean appendCheckDigit) {
        int[] workingData = data;
        // The appendCheckDigit parameter decides whether check digits are
        // added.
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
        // The second mod-10 pass sums over the array that already ends in the first check
        // character, so that character is weighted too.
        int[] stage = appendMod10Check(data);
        return appendMod10Check(stage);
    }
}
