/*
 * Code 128 encoder for subset B. It accepts ASCII 32 to 127 and emits a start B code followed by
 * each character minus 32, leaving the check value and drawing to the base class.
 */
package com.syderix.code128;

import com.calnodor.rules.RuleTokenizer;

public class Code128SubsetBEncoder extends Code128Encoder {

    public Code128SubsetBEncoder() {
        this.symbolId = 24;
    }

    @Override
    protected boolean isValidChar(int c) {
        return c >= 32 && c <= 127;
    }

    @Override
    public final int[] preprocess(int[] rawData) {
        return RuleTokenizer.filterPlainTokens(rawData);
    }

    @Override
    public final int[] extractBits(RuleTokenizer tokenizer) {
        int[] data = tokenizer.selectPayload(true);
        int[] codes = new int[data.length + 1];
        codes[0] = startB;
        for(int i = 0; i < data.length; ++i) {
            // Maps 32 to 127 onto values 0 to 95; for example 'a' (97) becomes 65.
            codes[i + 1] = data[i] - 32;
            if(loopGuard) {
                break;
            }
        }

        return codes;
    }
}
