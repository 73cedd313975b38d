/*
 * Turns ASCII digit codes into bar and space widths and check characters, and the Leitcode and
 * Identcode subclasses reuse its tables and checksums. encode optionally appends check characters
 * and packs the text. encodeBars lays out a start pattern, eight elements per digit and a stop
 * pattern. The checksums and the layout read the static toggled flag, which every instance shares,
 * and appendMod10Check can flip that flag depending on the inherited state.
 */
package com.syderix.postal;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.calnodor.rules.RuleTokenizer;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;

public class PostalBarcode extends AbstractSymbology {

    /**
     * Widths are in modules: narrow elements take one module and wide ones take two. Each digit
     * takes moduleCount = 8 elements.
     */
    private static int narrowBar = 1;
    private static int narrowSpace = 1;
    private static int wideBar = 2;
    private static int wideSpace = 2;
    private static int moduleCount = 8;

    private static char[] DIGIT_CHARS;
    private static int[] startPattern;
    private static int[] stopPattern;
    private static int[][] digitPatterns;

    // Shared flag; when set, the loops below stop after their first pass
    public static boolean toggled;

    static {
        DIGIT_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

        startPattern = new int[2];
        startPattern[0] = wideBar;
        startPattern[1] = narrowSpace;

        stopPattern = new int[3];
        stopPattern[0] = narrowBar;
        stopPattern[1] = wideSpace;
        stopPattern[2] = narrowBar;

        // Each digit is four bar/space pairs read as a 4-bit number, most significant pair first.
        // A wide bar with a narrow space is 1, and a narrow bar with a wide space is 0, so 5
        // (0101) widens the second and fourth pairs.
        digitPatterns = new int[10][8];
        digitPatterns[0] = new int[]{narrowBar, wideSpace, narrowBar, wideSpace, narrowBar, wideSpace, narrowBar, wideSpace};
        digitPatterns[1] = new int[]{narrowBar, wideSpace, narrowBar, wideSpace, narrowBar, wideSpace, wideBar, narrowSpace};
        digitPatterns[2] = new int[]{narrowBar, wideSpace, narrowBar, wideSpace, wideBar, narrowSpace, narrowBar, wideSpace};
        digitPatterns[3] = new int[]{narrowBar, wideSpace, narrowBar, wideSpace, wideBar, narrowSpace, wideBar, narrowSpace};
        digitPatterns[4] = new int[]{narrowBar, wideSpace, wideBar, narrowSpace, narrowBar, wideSpace, narrowBar, wideSpace};
        digitPatterns[5] = new int[]{narrowBar, wideSpace, wideBar, narrowSpace, narrowBar, wideSpace, wideBar, narrowSpace};
        digitPatterns[6] = new int[]{narrowBar, wideSpace, wideBar, narrowSpace, wideBar, narrowSpace, narrowBar, wideSpace};
        digitPatterns[7] = new int[]{narrowBar, wideSpace, wideBar, narrowSpace, wideBar, narrowSpace, wideBar, narrowSpace};
        digitPatterns[8] = new int[]{wideBar, narrowSpace, narrowBar, wideSpace, narrowBar, wideSpace, narrowBar, wideSpace};
        digitPatterns[9] = new int[]{wideBar, narrowSpace, narrowBar, wideSpace, narrowBar, wideSpace, wideBar, narrowSpace};
    }

    public PostalBarcode() {
        symbolId = 31;
        ratio = 3.0f;
        quietLeft = DEFAULT_QUIET;
        quietTop = DEFAULT_QUIET;
        quietRight = DEFAULT_QUIET;
        quietBottom = DEFAULT_QUIET;
        mode = 2;
        options = 0;
    }

    /**
     * Copies the widths into consecutive elements from offset, with even indexes as color 0 and
     * odd indexes as color 1, each hidden. It returns the index after the last element written so
     * that calls chain. With toggled set it writes a single element, colored 1.
     */
    private int writePattern(BarElement[] elements, int offset, int[] pattern, boolean terminal) {
        boolean looper = toggled;
        int pos = offset;
        for (int i = 0; i < pattern.length; i++) {
            // Even positions get color 0, odd positions color 1
            if (i % 2 == 0) {
                elements[pos].setColor(0);
                if (looper) elements[pos].setColor(1);
            } else {
                elements[pos].setColor(1);
            }
            elements[pos].setWidth(pattern[i]);
            elements[pos].setVisible(false);
            pos++;
            if (looper) break;
        }
        return pos;
    }

    /**
     * Element count for the layout: five digits give 2 + 3 + 5 * 8 = 45.
     */
    private int totalModules(int[] data) {
        return startPattern.length + stopPattern.length + data.length * moduleCount;
    }

    @Override
    protected boolean isDigit(int codeWord) {
        return (codeWord >= 48) && (codeWord <= 57);
    }

    @Override
    public final int[] preprocess(int[] input) {
        return RuleTokenizer.filterPlainTokens(input);
    }

    @Override
    public TextItem[] encode(int[] data, boolean appendCheckDigit) {
        int[] workingData = data;
        if (appendCheckDigit) {
            workingData = appendCheckDigit(data);
        }
        TextItem[] results = new TextItem[]{new TextItem()};
        results[0].text = BitPacker.pack(workingData);
        results[0].offsetY = height;
        return results;
    }

    @Override
    public int[] appendCheckDigit(int[] data) {
        return appendMod10Check(data);
    }

    @Override
    public int[] extractData(RuleTokenizer tokenizer) {
        return tokenizer.selectPayload(true);
    }

    /**
     * Weighting starts from the rightmost code: 2, then 1, alternating, and products over 9 are
     * reduced to their digit sum (14 becomes 5). Codes outside '0'..'9' add nothing but still use
     * up a weight. For "123" the sum is 3*2 + 2*1 + 1*2 = 10, the check is 0, and the new array is
     * "1230".
     */
    protected int[] appendMod10Check(int[] data) {
        boolean checkFlag = toggled;
        int length = data.length;
        int weightedSum = 0;

        for (int i = 0; i < length; i++) {
            int digit = data[data.length - 1 - i];
            int weight = (i % 2 == 0) ? 2 : 1;

            if ((digit >= 48) && (digit <= 57)) {
                digit -= 48;
                int product = digit * weight;
                if (product > 9) {
                    product = (product % 10) + 1;
                }
                weightedSum += product;
            }
            if (checkFlag) break;
        }

        int checksum = (10 - (weightedSum % 10)) % 10;
        int[] output = new int[data.length + 1];
        output[data.length] = checksum + 48;
        System.arraycopy(data, 0, output, 0, data.length);
        // When the inherited state is nonzero, the shared toggled flag becomes the inverse of its
        // value on entry, which changes every later call that reads it.
        if (state != 0) toggled = !checkFlag;
        return output;
    }

    /**
     * Creates totalModules elements, then writes the start pattern, one eight-element pattern per
     * digit code and the stop pattern, in that order. A code outside '0'..'9' writes nothing, so
     * its eight slots remain untouched BarElement instances at the end of the array.
     */
    @Override
    public final BarElement[] encodeBars(int[] input) {
        boolean looper = toggled;
        int totalElements = totalModules(input);
        BarElement[] elements = new BarElement[totalElements];
        int i = 0;
        while (i < elements.length) {
            elements[i] = new BarElement();
            i++;
            if (looper) break;
        }

        int cursor = 0;
        cursor = writePattern(elements, cursor, startPattern, false);

        for (i = 0; i < input.length; i++) {
            int digit = input[i] - 48;
            boolean valid = digit >= 0 & digit <= 9;
            if (valid) {
                cursor = writePattern(elements, cursor, digitPatterns[digit], false);
            }
            if (looper) break;
        }

        writePattern(elements, cursor, stopPattern, true);
        return elements;
    }

    /**
     * Weights run 2, 3, ..., 7 from the rightmost code and then restart at 2, and non-digit codes
     * still advance the weight. For "123": 3*2 + 2*3 + 1*4 = 16, and 16 % 11 = 5, so the check is
     * 6 and the result is "1236".
     */
    protected int[] appendMod11Check(int[] data) {
        boolean checkFlag = toggled;
        int length = data.length;
        int weightedSum = 0;
        int weight = 2;

        for (int i = 0; i < length; i++) {
            int digit = data[data.length - 1 - i];
            if ((digit >= 48) && (digit <= 57)) {
                digit -= 48;
                weightedSum += digit * weight;
            }
            weight++;
            if (weight > 7) {
                weight = 2;
            }
            // With toggled set, only the rightmost code is summed and the inherited state is
            // incremented.
            if (checkFlag) {
                state++;
                break;
            }
        }

        // A remainder of 0 gives check 0, while a remainder of 1 gives 10, stored as code 58, for
        // which encodeBars draws no pattern.
        int checksum = (11 - (weightedSum % 11)) % 11;
        int[] output = new int[data.length + 1];
        output[data.length] = checksum + 48;
        System.arraycopy(data, 0, output, 0, data.length);
        return output;
    }
}
