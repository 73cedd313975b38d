/*
 * Implements the RM4SCC bar code on the shared symbology base for digits and upper-case letters. A
 * check character is computed from each character's row and column in a 6x6 table. Every character
 * becomes four bars, placed between a single start bar and a single stop bar. appendCheckChar
 * produces the extended token list and toSymbols shows the tokens as text. encode builds the bar
 * elements with writeSymbol, which sets each bar's top, centre or bottom height from its type and
 * advances a running offset.
 */
package com.syderix.engine.core.symbology.postal;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.calnodor.rules.RuleTokenizer;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;

public class Rm4sccSymbology extends AbstractSymbology {

    private static int ONE_TYPE = 1;
    private static int TWO_TYPE = 2;
    private static int THREE_TYPE = 3;
    private static int FOUR_TYPE = 4;

    private static int DEFAULT_WIDTH = 1;
    private static int BARS_PER_CHAR = 4;

    public static boolean loopGuard;

    /**
     * Position i sits at row i / 6 + 1 and column i % 6 + 1 of the 6x6 table that appendCheckChar
     * uses, and appendCheckChar also picks the check character from this array.
     */
    private static char[] ALPHABET = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z'
    };

    private static int[] START_PATTERN = {TWO_TYPE};
    private static int[] STOP_PATTERN = {FOUR_TYPE};

    /**
     * Indexed by digit value, or by letter offset plus 10, in the same order as ALPHABET.
     */
    private static int[][] CHAR_PATTERNS = {
            {ONE_TYPE, ONE_TYPE, FOUR_TYPE, FOUR_TYPE},     // 0
            {ONE_TYPE, THREE_TYPE, TWO_TYPE, FOUR_TYPE},   // 1
            {ONE_TYPE, THREE_TYPE, FOUR_TYPE, TWO_TYPE},   // 2
            {THREE_TYPE, ONE_TYPE, TWO_TYPE, FOUR_TYPE},   // 3
            {THREE_TYPE, ONE_TYPE, FOUR_TYPE, TWO_TYPE},   // 4
            {THREE_TYPE, THREE_TYPE, TWO_TYPE, TWO_TYPE},   // 5
            {ONE_TYPE, TWO_TYPE, THREE_TYPE, FOUR_TYPE},   // 6
            {ONE_TYPE, FOUR_TYPE, ONE_TYPE, FOUR_TYPE},     // 7
            {ONE_TYPE, FOUR_TYPE, THREE_TYPE, TWO_TYPE}, // 8
            {THREE_TYPE, TWO_TYPE, ONE_TYPE, FOUR_TYPE},  // 9
            {THREE_TYPE, TWO_TYPE, THREE_TYPE, TWO_TYPE}, // 10 - A
            {THREE_TYPE, FOUR_TYPE, ONE_TYPE, TWO_TYPE},  // 11 - B
            {ONE_TYPE, TWO_TYPE, FOUR_TYPE, THREE_TYPE}, // 12 - C
            {ONE_TYPE, FOUR_TYPE, TWO_TYPE, THREE_TYPE}, // 13 - D
            {ONE_TYPE, FOUR_TYPE, FOUR_TYPE, ONE_TYPE},     // 14 - E
            {THREE_TYPE, TWO_TYPE, TWO_TYPE, THREE_TYPE}, // 15 - F
            {THREE_TYPE, TWO_TYPE, FOUR_TYPE, ONE_TYPE},  // 16 - G
            {THREE_TYPE, FOUR_TYPE, TWO_TYPE, ONE_TYPE},  // 17 - H
            {TWO_TYPE, ONE_TYPE, THREE_TYPE, FOUR_TYPE},  // 18 - I
            {TWO_TYPE, THREE_TYPE, ONE_TYPE, FOUR_TYPE},  // 19 - J
            {TWO_TYPE, THREE_TYPE, THREE_TYPE, TWO_TYPE},  // 20 - K
            {FOUR_TYPE, ONE_TYPE, ONE_TYPE, FOUR_TYPE},   // 21 - L
            {FOUR_TYPE, ONE_TYPE, THREE_TYPE, TWO_TYPE},  // 22 - M
            {FOUR_TYPE, THREE_TYPE, ONE_TYPE, TWO_TYPE},   // 23 - N
            {TWO_TYPE, ONE_TYPE, FOUR_TYPE, THREE_TYPE},   // 24 - O
            {TWO_TYPE, THREE_TYPE, TWO_TYPE, THREE_TYPE},  // 25 - P
            {TWO_TYPE, THREE_TYPE, FOUR_TYPE, ONE_TYPE},  // 26 - Q
            {FOUR_TYPE, ONE_TYPE, TWO_TYPE, THREE_TYPE},   // 27 - R
            {FOUR_TYPE, ONE_TYPE, FOUR_TYPE, ONE_TYPE},     // 28 - S
            {FOUR_TYPE, THREE_TYPE, TWO_TYPE, ONE_TYPE},  // 29 - T
            {TWO_TYPE, TWO_TYPE, THREE_TYPE, THREE_TYPE}, // 30 - U
            {TWO_TYPE, FOUR_TYPE, ONE_TYPE, THREE_TYPE},   // 31 - V
            {TWO_TYPE, FOUR_TYPE, THREE_TYPE, ONE_TYPE},  // 32 - W
            {FOUR_TYPE, TWO_TYPE, ONE_TYPE, THREE_TYPE},   // 33 - X
            {FOUR_TYPE, TWO_TYPE, THREE_TYPE, ONE_TYPE},  // 34 - Y
            {FOUR_TYPE, FOUR_TYPE, ONE_TYPE, ONE_TYPE} // 35 - Z
    };

    public Rm4sccSymbology() {
        symbologyId = 39;
        barHeight = 7.4f;
        aspectRatio = 1.24f;
        // These are the centre, top and bottom heights that writeSymbol assigns according to bar
        // type.
        centerBarHeight = 0.333333f;
        topBarHeight = 0.666666f;
        bottomBarHeight = 0.666666f;
        textMode = MODE_NONE;
        alignMode = MODE_AUTO;
        heightMode = MODE_FIXED;
        widthMode = MODE_AUTO;
        quietZone = 2;
        rotation = 0;
    }

    @Override
    protected boolean isValidChar(int c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z';
    }

    @Override
    public final int[] normalize(int[] tokens) {
        // Only filters to plain tokens; unlike Postnet there is no length limit.
        return RuleTokenizer.filterPlainTokens(tokens);
    }

    @Override
    public TextItem[] toSymbols(int[] tokens, boolean useLabels) {
        TextItem[] items = new TextItem[1];
        items[0] = new TextItem();
        items[0].text = BitPacker.toText(tokens);
        items[0].offsetY = textOffsetY;
        return items;
    }

    @Override
    public final int[] appendCheckChar(int[] tokens) {
        boolean flag = loopGuard;
        int row = 0;
        int col = 0;

        // sums of the row and column each character occupies in the 6x6 alphabet table
        for (int i = 0; i < tokens.length; i++) {
            int c = tokens[tokens.length - 1 - i];
            if (c >= '0' && c <= '9') {
                int v = c - '0';
                col += (v + 1) % 6;
                row += v / 6 + 1;
            }
            if (c >= 'A' && c <= 'Z') {
                int v = c - 'A';
                col += (v + 11) % 6;
                row += (v + 10) / 6 + 1;
            }
            if (flag) break;
        }

        // The table is 1-based, so a zero after reduction means the sixth row or column.
        col %= 6;
        row %= 6;
        if (col == 0) col = 6;
        if (row == 0) row = 6;

        int[] result = new int[tokens.length + 1];
        result[tokens.length] = ALPHABET[(row - 1) * 6 + col - 1];
        System.arraycopy(tokens, 0, result, 0, tokens.length);
        if (AbstractSymbology.controlFlag != 0) {
            loopGuard = !flag;
        }
        return result;
    }

    @Override
    public int[] readDigits(RuleTokenizer tokenizer) {
        return tokenizer.selectPayload(true);
    }

    @Override
    public BarElement[] encode(int[] tokens) {
        boolean flag = loopGuard;
        // Every element is created first because writeSymbol only sets heights on existing
        // entries.
        BarElement[] elements = new BarElement[barCount(tokens)];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = new BarElement();
            if (flag) break;
        }

        int offset = 0;
        offset = writeSymbol(elements, offset, START_PATTERN, false);

        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] >= '0' && tokens[i] <= '9') {
                offset = writeSymbol(elements, offset, CHAR_PATTERNS[tokens[i] - '0'], false);
            }
            // Letters index past the ten digit rows, so 'A' uses row 10.
            if (tokens[i] >= 'A' && tokens[i] <= 'Z') {
                offset = writeSymbol(elements, offset, CHAR_PATTERNS[tokens[i] - 'A' + 10], false);
            }
            if (flag) break;
        }

        writeSymbol(elements, offset, STOP_PATTERN, true);
        return elements;
    }

    /**
     * Start bar, stop bar and four bars per token: 3 tokens need 14 elements.
     */
    private int barCount(int[] tokens) {
        return START_PATTERN.length
                + STOP_PATTERN.length
                + tokens.length * BARS_PER_CHAR;
    }

    /**
     * Clears the top height, then sets one part according to bar type: type 4 gets a bottom height
     * of 1, type 2 gets topBarHeight, type 3 gets bottomBarHeight and any other type gets
     * centerBarHeight. Returns the offset after the last element written. Only the last stop-bar
     * element has no gap after it.
     */
    private int writeSymbol(BarElement[] elements, int offset, int[] pattern, boolean isLast) {
        boolean flag = loopGuard;
        for (int i = 0; i < pattern.length; i++) {
            elements[offset].setTopHeight(0);
            bar:
            {
                if (pattern[i] == FOUR_TYPE) {
                    elements[offset].setBottomHeight(1);
                    if (!flag) break bar;
                }
                if (pattern[i] == TWO_TYPE) {
                    elements[offset].setTopHeight(topBarHeight);
                    if (!flag) break bar;
                }
                if (pattern[i] == THREE_TYPE) {
                    elements[offset].setBottomHeight(bottomBarHeight);
                    if (flag) {
                        elements[offset].setCenterHeight(centerBarHeight);
                    }
                } else {
                    elements[offset].setCenterHeight(centerBarHeight);
                }
            }
            elements[offset].setWidth(DEFAULT_WIDTH);
            elements[offset].setGapAfter(!(i >= pattern.length - 1 && isLast));
            offset++;
            if (flag) break;
        }

        return offset;
    }
}
