/*
 * Postal symbology with symbol id 35 and the alternate left quiet zone. encode can append a mod-11
 * and then a mod-10 check character before packing the codes with BitPacker into one TextItem
 * placed at the current height.
 */
package com.syderix.postal;

import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.util.BitPacker;

public class IdentLeitcodeBarcode extends PostalBarcode {

    public IdentLeitcodeBarcode() {
        symbolId = 35;
        quietLeft = ALT_QUIET;
    }

    @Override
    public TextItem[] encode(int[] data, boolean appendCheckDigit) {
        int[] workingData = data;
        // The appendCheckDigit parameter decides whether check characters are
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
        // Order matters: the mod-10 character is computed over the data plus the mod-11 character.
        int[] stage = appendMod11Check(data);
        return appendMod10Check(stage);
    }
}
