package com.syderix.sdk.core.decoding.symbols;

/**
 * Reads a stacked DataBar width pattern: a checksum character and n data characters of 8 widths,
 * with a 5-width finder for every two characters.
 */
public class SymbolDecoder {

    /**
     * Returns null when a width is not positive or the length fits no character count, e.g. 55
     * widths hold 4 data characters: (4 + 1) * 8 + (4 + 2) / 2 * 5.
     */
    public static DecodedSymbol decode(int[] pattern) {
        if (pattern == null) {
            return null;
        }
        // Every element is at least one module wide, so a zero or negative width rejects the whole
        // pattern.
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] < 1) {
                return null;
            }
        }
        // Counts start at 2. Each step adds at least 8 widths, so the bound ends the search once
        // the characters alone outgrow the pattern.
        for (int count = 2; (count + 1) * 8 <= pattern.length; count++) {
            if ((count + 1) * 8 + (count + 2) / 2 * 5 == pattern.length) {
                return new DecodedSymbol(pattern, count);
            }
        }
        return null;
    }
}
