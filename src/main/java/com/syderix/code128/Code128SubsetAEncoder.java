/*
 * Code 128 encoder for subset A. It accepts ASCII 0 to 95 and maps each character to its subset A
 * value after a start A code, leaving the check value and drawing to the base class.
 */
package com.syderix.code128;

import com.calnodor.rules.RuleTokenizer;

public class Code128SubsetAEncoder extends Code128Encoder {

    public Code128SubsetAEncoder() {
        this.symbolId = 23;
    }

    @Override
    protected boolean isValidChar(int c) {
        return c >= 0 && c <= 95;
    }

    @Override
    public final int[] preprocess(int[] rawData) {
        return RuleTokenizer.filterPlainTokens(rawData);
    }

    @Override
    public final int[] extractBits(RuleTokenizer tokenizer) {
        int[] data = tokenizer.selectPayload(true);
        int[] codes = new int[data.length + 1];
        codes[0] = startA;
        for(int i = 0; i < data.length; ++i) {
            int val = data[i];
            // Control characters 0 to 31 become values 64 to 95, and 32 to 95 shift down to 0 to
            // 63. For example, NUL becomes 64 and 'A' (65) becomes 33.
            if(val < 32) {
                val += 64;
            } else {
                val -= 32;
            }

            codes[i + 1] = val;
            if(loopGuard) {
                break;
            }
        }

        return codes;
    }
}
