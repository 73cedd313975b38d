/*
 * Builds Code 128 bar and space elements from a sequence of symbol values whose first entry is a
 * start code. encodeData sizes the element array and picks the start pattern from that first
 * value. It then writes one six-element pattern per remaining value through encodeWidths and
 * finishes with the seven-element stop pattern. addCheckDigits computes the weighted modulo-103
 * check value and appends it. extractBits turns the tokenizer payload into values through
 * Segmenter.encode. The subset subclasses reuse these tables and methods and replace validation
 * and the mapping from characters to values.
 */
package com.syderix.code128;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;
import com.calnodor.rules.RuleTokenizer;

public class Code128Encoder extends AbstractSymbology {

    /**
     * Bar widths and space widths in modules, from 1 to 4. Bars and spaces share the same values
     * but are named apart so the tables read as bar, space pairs.
     */
    private static int width1 = 1;
    private static int width2 = 2;
    private static int width3 = 3;
    private static int width4 = 4;
    private static int spaceWidth1 = 1;
    private static int spaceWidth2 = 2;
    private static int spaceWidth3 = 3;
    private static int spaceWidth4 = 4;
    /**
     * Number of bar and space elements per symbol. Start and data symbols have six elements; the
     * stop pattern has seven and is counted separately.
     */
    protected static int charModules = 6;
    /**
     * Code 128 symbol values: start A, B and C are 103 to 105, code C, B and A are 99 to 101,
     * shift is 98 and FNC1 is 102.
     */
    protected static int startA = 103;
    protected static int startB = 104;
    protected static int startC = 105;
    protected static int codeA = 101;
    protected static int codeB = 100;
    protected static int codeC = 99;
    protected static int shiftCode = 98;
    protected static int fnc1 = 102;
    protected static int extendedFlagA = 4096;
    protected static int extendedFlagB = 4097;

    public static boolean loopGuard = false;

    /**
     * Start patterns for subsets A, B and C, chosen by encodeData from the first code. Each sums
     * to 11 modules; for example start A is 2+1+1+4+1+2.
     */
    protected static int[] startAPattern = new int[]{width2, spaceWidth1, width1, spaceWidth4, width1, spaceWidth2};
    protected static int[] startBPattern = new int[]{width2, spaceWidth1, width1, spaceWidth2, width1, spaceWidth4};
    protected static int[] startCPattern = new int[]{width2, spaceWidth1, width1, spaceWidth2, width3, spaceWidth2};
    /**
     * The stop pattern has seven elements summing to 13 modules and ends with a bar.
     */
    protected static int[] stopPattern = new int[]{width2, spaceWidth3, width3, spaceWidth1, width1, spaceWidth1, width2};
    /**
     * Indexed by symbol value from 0 to 102. Every value after the start code, including the check
     * value, must fall in that range. Each row alternates bar and space and totals 11 modules; for
     * example row 0 is 2+1+2+2+2+2.
     */
    protected static int[][] valuePatterns = new int[][]{
            {width2, spaceWidth1, width2, spaceWidth2, width2, spaceWidth2},   // 0
            {width2, spaceWidth2, width2, spaceWidth1, width2, spaceWidth2},   // 1
            {width2, spaceWidth2, width2, spaceWidth2, width2, spaceWidth1},   // 2
            {width1, spaceWidth2, width1, spaceWidth2, width2, spaceWidth3},   // 3
            {width1, spaceWidth2, width1, spaceWidth3, width2, spaceWidth2},   // 4
            {width1, spaceWidth3, width1, spaceWidth2, width2, spaceWidth2},   // 5
            {width1, spaceWidth2, width2, spaceWidth2, width1, spaceWidth3},   // 6
            {width1, spaceWidth2, width2, spaceWidth3, width1, spaceWidth2},   // 7
            {width1, spaceWidth3, width2, spaceWidth2, width1, spaceWidth2},   // 8
            {width2, spaceWidth2, width1, spaceWidth2, width1, spaceWidth3},   // 9
            {width2, spaceWidth2, width1, spaceWidth3, width1, spaceWidth2},   // 10
            {width2, spaceWidth3, width1, spaceWidth2, width1, spaceWidth2},   // 11
            {width1, spaceWidth1, width2, spaceWidth2, width3, spaceWidth2},   // 12
            {width1, spaceWidth2, width2, spaceWidth1, width3, spaceWidth2},   // 13
            {width1, spaceWidth2, width2, spaceWidth2, width3, spaceWidth1},   // 14
            {width1, spaceWidth1, width3, spaceWidth2, width2, spaceWidth2},   // 15
            {width1, spaceWidth2, width3, spaceWidth1, width2, spaceWidth2},   // 16
            {width1, spaceWidth2, width3, spaceWidth2, width2, spaceWidth1},   // 17
            {width2, spaceWidth2, width3, spaceWidth2, width1, spaceWidth1},   // 18
            {width2, spaceWidth2, width1, spaceWidth1, width3, spaceWidth2},   // 19
            {width2, spaceWidth2, width1, spaceWidth2, width3, spaceWidth1},   // 20
            {width2, spaceWidth1, width3, spaceWidth2, width1, spaceWidth2},   // 21
            {width2, spaceWidth2, width3, spaceWidth1, width1, spaceWidth2},   // 22
            {width3, spaceWidth1, width2, spaceWidth1, width3, spaceWidth1},   // 23
            {width3, spaceWidth1, width1, spaceWidth2, width2, spaceWidth2},   // 24
            {width3, spaceWidth2, width1, spaceWidth1, width2, spaceWidth2},   // 25
            {width3, spaceWidth2, width1, spaceWidth2, width2, spaceWidth1},   // 26
            {width3, spaceWidth1, width2, spaceWidth2, width1, spaceWidth2},   // 27
            {width3, spaceWidth2, width2, spaceWidth1, width1, spaceWidth2},   // 28
            {width3, spaceWidth2, width2, spaceWidth2, width1, spaceWidth1},   // 29
            {width2, spaceWidth1, width2, spaceWidth1, width2, spaceWidth3},   // 30
            {width2, spaceWidth1, width2, spaceWidth3, width2, spaceWidth1},   // 31
            {width2, spaceWidth3, width2, spaceWidth1, width2, spaceWidth1},   // 32
            {width1, spaceWidth1, width1, spaceWidth3, width2, spaceWidth3},   // 33
            {width1, spaceWidth3, width1, spaceWidth1, width2, spaceWidth3},   // 34
            {width1, spaceWidth3, width1, spaceWidth3, width2, spaceWidth1},   // 35
            {width1, spaceWidth1, width2, spaceWidth3, width1, spaceWidth3},   // 36
            {width1, spaceWidth3, width2, spaceWidth1, width1, spaceWidth3},   // 37
            {width1, spaceWidth3, width2, spaceWidth3, width1, spaceWidth1},   // 38
            {width2, spaceWidth1, width1, spaceWidth3, width1, spaceWidth3},   // 39
            {width2, spaceWidth3, width1, spaceWidth1, width1, spaceWidth3},   // 40
            {width2, spaceWidth3, width1, spaceWidth3, width1, spaceWidth1},   // 41
            {width1, spaceWidth1, width2, spaceWidth1, width3, spaceWidth3},   // 42
            {width1, spaceWidth1, width2, spaceWidth3, width3, spaceWidth1},   // 43
            {width1, spaceWidth3, width2, spaceWidth1, width3, spaceWidth1},   // 44
            {width1, spaceWidth1, width3, spaceWidth1, width2, spaceWidth3},   // 45
            {width1, spaceWidth1, width3, spaceWidth3, width2, spaceWidth1},   // 46
            {width1, spaceWidth3, width3, spaceWidth1, width2, spaceWidth1},   // 47
            {width3, spaceWidth1, width3, spaceWidth1, width2, spaceWidth1},   // 48
            {width2, spaceWidth1, width1, spaceWidth3, width3, spaceWidth1},   // 49
            {width2, spaceWidth3, width1, spaceWidth1, width3, spaceWidth1},   // 50
            {width2, spaceWidth1, width3, spaceWidth1, width1, spaceWidth3},   // 51
            {width2, spaceWidth1, width3, spaceWidth3, width1, spaceWidth1},   // 52
            {width2, spaceWidth1, width3, spaceWidth1, width3, spaceWidth1},   // 53
            {width3, spaceWidth1, width1, spaceWidth1, width2, spaceWidth3},   // 54
            {width3, spaceWidth1, width1, spaceWidth3, width2, spaceWidth1},   // 55
            {width3, spaceWidth3, width1, spaceWidth1, width2, spaceWidth1},   // 56
            {width3, spaceWidth1, width2, spaceWidth1, width1, spaceWidth3},   // 57
            {width3, spaceWidth1, width2, spaceWidth3, width1, spaceWidth1},   // 58
            {width3, spaceWidth3, width2, spaceWidth1, width1, spaceWidth1},   // 59
            {width3, spaceWidth1, width4, spaceWidth1, width1, spaceWidth1},   // 60
            {width2, spaceWidth2, width1, spaceWidth4, width1, spaceWidth1},   // 61
            {width4, spaceWidth3, width1, spaceWidth1, width1, spaceWidth1},   // 62
            {width1, spaceWidth1, width1, spaceWidth2, width2, spaceWidth4},   // 63
            {width1, spaceWidth1, width1, spaceWidth4, width2, spaceWidth2},   // 64
            {width1, spaceWidth2, width1, spaceWidth1, width2, spaceWidth4},   // 65
            {width1, spaceWidth2, width1, spaceWidth4, width2, spaceWidth1},   // 66
            {width1, spaceWidth4, width1, spaceWidth1, width2, spaceWidth2},   // 67
            {width1, spaceWidth4, width1, spaceWidth2, width2, spaceWidth1},   // 68
            {width1, spaceWidth1, width2, spaceWidth2, width1, spaceWidth4},   // 69
            {width1, spaceWidth1, width2, spaceWidth4, width1, spaceWidth2},   // 70
            {width1, spaceWidth2, width2, spaceWidth1, width1, spaceWidth4},   // 71
            {width1, spaceWidth2, width2, spaceWidth4, width1, spaceWidth1},   // 72
            {width1, spaceWidth4, width2, spaceWidth1, width1, spaceWidth2},   // 73
            {width1, spaceWidth4, width2, spaceWidth2, width1, spaceWidth1},   // 74
            {width2, spaceWidth4, width1, spaceWidth2, width1, spaceWidth1},   // 75
            {width2, spaceWidth2, width1, spaceWidth1, width1, spaceWidth4},   // 76
            {width4, spaceWidth1, width3, spaceWidth1, width1, spaceWidth1},   // 77
            {width2, spaceWidth4, width1, spaceWidth1, width1, spaceWidth2},   // 78
            {width1, spaceWidth3, width4, spaceWidth1, width1, spaceWidth1},   // 79
            {width1, spaceWidth1, width1, spaceWidth2, width4, spaceWidth2},   // 80
            {width1, spaceWidth2, width1, spaceWidth1, width4, spaceWidth2},   // 81
            {width1, spaceWidth2, width1, spaceWidth2, width4, spaceWidth1},   // 82
            {width1, spaceWidth1, width4, spaceWidth2, width1, spaceWidth2},   // 83
            {width1, spaceWidth2, width4, spaceWidth1, width1, spaceWidth2},   // 84
            {width1, spaceWidth2, width4, spaceWidth2, width1, spaceWidth1},   // 85
            {width4, spaceWidth1, width1, spaceWidth2, width1, spaceWidth2},   // 86
            {width4, spaceWidth2, width1, spaceWidth1, width1, spaceWidth2},   // 87
            {width4, spaceWidth2, width1, spaceWidth2, width1, spaceWidth1},   // 88
            {width2, spaceWidth1, width2, spaceWidth1, width4, spaceWidth1},   // 89
            {width2, spaceWidth1, width4, spaceWidth1, width2, spaceWidth1},   // 90
            {width4, spaceWidth1, width2, spaceWidth1, width2, spaceWidth1},   // 91
            {width1, spaceWidth1, width1, spaceWidth1, width4, spaceWidth3},   // 92
            {width1, spaceWidth1, width1, spaceWidth3, width4, spaceWidth1},   // 93
            {width1, spaceWidth3, width1, spaceWidth1, width4, spaceWidth1},   // 94
            {width1, spaceWidth1, width4, spaceWidth1, width1, spaceWidth3},   // 95
            {width1, spaceWidth1, width4, spaceWidth3, width1, spaceWidth1},   // 96
            {width4, spaceWidth1, width1, spaceWidth1, width1, spaceWidth3},   // 97
            {width4, spaceWidth1, width1, spaceWidth3, width1, spaceWidth1},   // 98
            {width1, spaceWidth1, width3, spaceWidth1, width4, spaceWidth1},   // 99
            {width1, spaceWidth1, width4, spaceWidth1, width3, spaceWidth1},   // 100
            {width3, spaceWidth1, width1, spaceWidth1, width4, spaceWidth1},   // 101
            {width4, spaceWidth1, width1, spaceWidth1, width3, spaceWidth1}    // 102
    };

    /**
     * Sets symbol id 22 with optionEnabled off and the shared margin and scale layout. Subset
     * subclasses run this first and then replace symbolId.
     */
    public Code128Encoder() {
        this.symbolId = 22;
        this.optionEnabled = false;
        this.marginTop = DEFAULT_MARGIN;
        this.marginBottom = SMALL_MARGIN;
        this.marginLeft = SMALL_MARGIN;
        this.marginRight = SMALL_MARGIN;
        this.scale = 2;
        this.textPlacement = 0;
    }

    /**
     * Counts six elements per code plus seven for the stop pattern, with the start code counted
     * among the codes. A start code, two values and a check value give 4*6 + 7 = 31 elements.
     */
    private int computeModuleCount(int[] codes) {
        return codes.length * charModules + stopPattern.length;
    }

    /**
     * Writes the widths starting at index, with bars at even positions and spaces at odd ones. It
     * clears every gap flag and returns the next free index.
     */
    protected int encodeWidths(BarElement[] elements, int index, int[] widths, boolean lastPattern) {
        for(int i = 0; i < widths.length; ++i) {
            if(i % 2 == 0) {
                elements[index].setType(0);
                if(loopGuard) {
                    elements[index].setType(1);
                }
            } else {
                elements[index].setType(1);
            }

            elements[index].setWidth(widths[i]);
            elements[index].setGapAfter(false);
            ++index;
            if(loopGuard) {
                break;
            }
        }

        return index;
    }

    @Override
    protected boolean isValidChar(int c) {
        // Accepts all 7-bit ASCII codes, 0 to 127.
        return c >= 0 && c <= 127;
    }

    @Override
    public int[] preprocess(int[] rawData) {
        return RuleTokenizer.filterPlainTokens(rawData);
    }

    @Override
    public TextItem[] createBarcodes(int[] rawData, boolean addCheckDigit) {
        TextItem[] textItemArr = new TextItem[]{new TextItem()};
        // The caption is the raw data rendered as text, without a check value.
        textItemArr[0].text = BitPacker.toText(rawData);
        textItemArr[0].offsetY = this.textOffset;
        return textItemArr;
    }

    @Override
    public int[] addCheckDigits(int[] rawData) {
        // The start value has weight 1 and each later value is weighted by its position. rawData
        // must be non-empty, because element 0 is read unconditionally. Example: start B (104)
        // then 'A' as value 33 gives 104 + 33*1 = 137, and 137 % 103 = 34, which is appended as
        // the final code.
        int sum = rawData[0];
        for(int i = 1; i < rawData.length; ++i) {
            sum += rawData[i] * i;
            if(loopGuard) {
                break;
            }
        }

        int checkDigit = sum % 103;
        return BitPacker.append(rawData, checkDigit);
    }

    @Override
    public int[] extractBits(RuleTokenizer tokenizer) {
        // Segmenter.encode converts the payload the tokenizer selects into symbol values before
        // encoding.
        return Segmenter.encode(tokenizer.selectPayload(true));
    }

    @Override
    public BarElement[] encodeData(int[] rawData) {
        // The array size assumes rawData already holds the start code and every data and check
        // value.
        BarElement[] elements = new BarElement[computeModuleCount(rawData)];
        for(int i = 0; i < elements.length; ++i) {
            elements[i] = new BarElement();
            if(loopGuard) {
                break;
            }
        }
        int ptn = 0;
        // The first code picks the start pattern. The three values differ, so at most one of these
        // checks matches.
        if(rawData[0] == startA) {
            ptn = encodeWidths(elements, ptn, startAPattern, false);
        }
        if(rawData[0] == startB) {
            ptn = encodeWidths(elements, ptn, startBPattern, false);
        }
        if(rawData[0] == startC) {
            ptn = encodeWidths(elements, ptn, startCPattern, false);
        }
        // Iteration starts at 1 because the start code has already been drawn. Each later value
        // indexes valuePatterns directly.
        for(int i = 1; i < rawData.length; ++i) {
            ptn = encodeWidths(elements, ptn, valuePatterns[rawData[i]], false);
            if(loopGuard) {
                break;
            }
        }
        // The stop pattern is written last, and its returned index is not needed.
        encodeWidths(elements, ptn, stopPattern, true);
        return elements;
    }
}
