/*
 * Parses a decimal or hexadecimal integer from a slice of a string and returns the value together
 * with the index where parsing stopped, or null on overflow or an empty range.
 */
package com.pelvera.android.svgparser;

class IntegerParser {
    private long value;
    private int pos;

    IntegerParser(long value, int pos) {
        super();
        this.value = value;
        this.pos = pos;
    }

    int getEndPos() {
        return pos;
    }

    /**
     * The end index is exclusive and parsing stops at the first non-digit, so parseInt("12a", 0,
     * 3, false) gives 12 with end position 2.
     */
    static IntegerParser parseInt(String s, int start, int end, boolean allowSign) {
        if (start >= end)
            return null;

        int p = start;
        long val = 0;
        boolean neg = false;
        if (allowSign) {
            char c = s.charAt(start);
            if (c == '-') {
                neg = true;
                p++;
            } else if (c == '+') {
                p++;
            }
        }
        // Check for digits
        char c = 0;
        for (; p < end; p++) {
            c = s.charAt(p);
            if (c < '0' || c > '9')
                break;
            // Negatives accumulate downward, so -2147483648 fits without ever passing through
            // +2147483648.
            if (neg) {
                val = val * 10 - (c - '0');
                if (val < Integer.MIN_VALUE)
                    return null;
            } else {
                val = val * 10 + (c - '0');
                if (val > Integer.MAX_VALUE)
                    return null;
            }
        }
        if (p == start)
            return null;
        return new IntegerParser(val, p);
    }

    /**
     * The cast keeps the low 32 bits, so hex FFFFFFFF reads as -1.
     */
    public int value() {
        return (int) value;
    }

    static IntegerParser parseHex(String s, int start, int end) {
        if (start >= end)
            return null;

        int p = start;
        long val = 0;
        // Check for digits
        char c = 0;
        for (; p < end; p++) {
            c = s.charAt(p);
            if (c >= '0' && c <= '9') {
                val = val * 16 + (c - '0');
            } else if (c >= 'A' && c <= 'F') {
                val = val * 16 + (c - 'A' + 10);
            } else if (c >= 'a' && c <= 'f') {
                val = val * 16 + (c - 'a' + 10);
            } else
                break;
            // Caps the value at 32 unsigned bits; a ninth significant hex digit returns null.
            if (val > 0xFFFFFFFFL)
                return null;
        }
        if (p == start)
            return null;
        return new IntegerParser(val, p);
    }
}
