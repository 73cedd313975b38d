package com.syderix.sdk.core.symbology.databar;

import com.syderix.sdk.core.decoding.symbols.DecodedSymbol;

import java.util.Arrays;

/**
 * Walks a decoded stacked DataBar symbol in the order StackedDataBarEncoder lays it out (checksum
 * character, then finder, character, reversed character ...) and turns each character's widths back
 * into its value.
 */
class StackedRowLayout {
    /**
     * Per value range: first value, even modules, widest even element, widest odd element and the
     * even divisor, as in StackedDataBarEncoder's table.
     */
    private static int[][] valueRanges = new int[][]{
            {0, 12, 7, 2, 4},
            {348, 10, 5, 4, 20},
            {1388, 8, 4, 5, 52},
            {2948, 6, 3, 6, 104},
            {3988, 4, 1, 8, 204}
    };

    private DecodedSymbol symbol;
    private boolean reversed;
    private int[] data = null;

    /**
     * reversed reads the widths from the right-hand end.
     */
    public StackedRowLayout(DecodedSymbol symbol, boolean reversed) {
        this.symbol = symbol;
        this.reversed = reversed;
    }

    /**
     * Returns false when a character has no value or the checksum and finders don't match.
     */
    public boolean parse() {
        int count = symbol.getCharacterCount();
        // For a count of 4 this gives 3 finders, and the loop reads finders at x = 1 and 4 and
        // characters at 2, 3, 5 and 6, exactly 4 values.
        int finders = (count + 2) / 2;
        if (reversed) {
            int[] widths = symbol.getWidths();
            int[] forward = new int[widths.length];
            for (int i = 0; i < widths.length; i++) {
                forward[i] = widths[widths.length - 1 - i];
            }
            // The mirrored widths replace the symbol and reversed is cleared, so calling parse()
            // again does not flip them back.
            symbol = new DecodedSymbol(forward, count);
            reversed = false;
        }
        int[] values = new int[count];
        int valueIndex = 0;
        // The first eight widths, the checksum character, are not decoded; they are checked only
        // through the re-encoding below.
        symbol.read(8);
        for (int x = 1; x < count + 1 + finders; x++) {
            if (x % 3 == 1) {
                symbol.read(5);
                continue;
            }
            int[] widths = symbol.read(8);
            // The character right after a finder is stored mirrored, so its eight widths are
            // flipped in place before decoding.
            if (x % 3 == 2) {
                for (int i = 0; i < 4; i++) {
                    int swap = widths[i];
                    widths[i] = widths[7 - i];
                    widths[7 - i] = swap;
                }
            }
            values[valueIndex] = characterValue(widths);
            if (values[valueIndex] < 0) {
                return false;
            }
            valueIndex++;
        }
        // Re-encoding the values must reproduce every width read, which checks the checksum and
        // the finders in one step.
        if (!Arrays.equals(StackedDataBarEncoder.encode(values), symbol.getWidths())) {
            return false;
        }
        // data stays null until a parse succeeds.
        data = values;
        return true;
    }

    public int[] getData() {
        return data;
    }

    // Even widths sit at 0, 2, 4, 6 and odd widths at 1, 3, 5, 7; -1 when no range fits.
    private static int characterValue(int[] widths) {
        int[] even = new int[]{widths[0], widths[2], widths[4], widths[6]};
        int[] odd = new int[]{widths[1], widths[3], widths[5], widths[7]};
        int modules = even[0] + even[1] + even[2] + even[3];
        for (int[] range : valueRanges) {
            if (range[1] == modules) {
                // With 10 even modules the value is 348 + evenValue * 20 + oddValue, e.g. 2 and 3
                // give 391; the even module counts 12, 10, 8, 6 and 4 are distinct, so at most one
                // range matches.
                return range[0] + PatternDivider.value(even, range[2], false) * range[4] + PatternDivider.value(odd, range[3], true);
            }
        }
        return -1;
    }
}
