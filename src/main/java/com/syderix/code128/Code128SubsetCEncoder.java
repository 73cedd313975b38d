/*
 * Code 128 encoder for subset C, which packs two decimal digits into one symbol value. preprocess
 * pads the digits to an even count, and extractBits pairs them after a start C code.
 */
package com.syderix.code128;

import com.calnodor.rules.RuleTokenizer;

public class Code128SubsetCEncoder extends Code128Encoder {

    public Code128SubsetCEncoder() {
        this.symbolId = 25;
    }

    @Override
    protected boolean isValidChar(int c) {
        return c >= 48 && c <= 57;
    }

    @Override
    public final int[] preprocess(int[] rawData) {
        int[] filtered = RuleTokenizer.filterPlainTokens(rawData);
        // An odd digit count gets a trailing '0' (48), so "123" becomes "1230" and pairs into 12
        // and 30.
        if(filtered.length % 2 != 0) {
            int[] padded = new int[filtered.length + 1];
            System.arraycopy(filtered, 0, padded, 0, filtered.length);
            padded[filtered.length] = 48;
            filtered = padded;
        }

        return filtered;
    }

    @Override
    public final int[] extractBits(RuleTokenizer tokenizer) {
        int[] data = tokenizer.selectPayload(true);
        // Allocates one code per digit pair, rounded up, plus the start code; "1234" yields [105,
        // 12, 34].
        int[] codes = new int[(data.length + 1) / 2 + 1];
        codes[0] = startC;
        for(int i = 0; i < data.length; i += 2) {
            int high = data[i] - 48;
            // A lone final digit is paired with 0, which covers payloads that arrive with an odd
            // digit count.
            int low = i + 1 < data.length ? data[i + 1] - 48 : 0;
            codes[i / 2 + 1] = high * 10 + low;
            if(loopGuard) {
                break;
            }
        }

        return codes;
    }
}
