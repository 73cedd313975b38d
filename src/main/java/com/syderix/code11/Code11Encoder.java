/*
 * Turns a string of digits and dashes into Code 11 bar and space elements and a readable caption.
 * encodeData sizes an element array from the input length. It then writes the start pattern, one
 * five-element pattern per character and the stop pattern, and encodePattern advances a shared
 * write index through the array. addCheckDigits appends a C check character and, for inputs longer
 * than nine characters, a K check character computed over the data plus C. createBarcodes puts
 * those check characters in the caption only when sub-text is requested and checksumRequired is
 * set. All width tables are static and shared by every instance.
 */
package com.syderix.code11;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;
import com.calnodor.rules.RuleTokenizer;

/**
 * Code 11 条码编码器
 * USD-8 码（Code 11），仅支持数字 0~9 和短横线 -
 */
public class Code11Encoder extends AbstractSymbology {

    /**
     * Widths are in modules: narrow elements are one module and wide ones two. Bars and spaces
     * have separate constants but the same values.
     */
    private static int narrowWidth = 1;
    private static int narrowGap = 1;
    private static int wideWidth = 2;
    private static int wideGap = 2;
    /**
     * Number of bar and space elements in each character pattern, used by computeWidth to size the
     * element array.
     */
    private static int modulesPerChar = 5;

    public static boolean loopGuard = false;

    private static char[] dataChars = new char[]{'0','1','2','3','4','5','6',
                                                  '7','8','9','-'};
    /**
     * Start and stop patterns are identical: bar, space, wide bar, wide space, bar.
     */
    private static int[] startPattern = new int[]{narrowWidth, narrowGap,
                                                   wideWidth, wideGap, narrowWidth};
    private static int[] stopPattern = new int[]{narrowWidth, narrowGap,
                                                  wideWidth, wideGap, narrowWidth};
    /**
     * Indexed by digit value (character code minus 48). The dash has no row here and is drawn with
     * checkPattern instead.
     */
    private static int[][] charPatterns = new int[][]{
            {narrowWidth, narrowGap, narrowWidth, narrowGap, wideWidth},   // 0
            {wideWidth, narrowGap, narrowWidth, narrowGap, wideWidth},     // 1
            {narrowWidth, wideGap, narrowWidth, narrowGap, wideWidth},     // 2
            {wideWidth, wideGap, narrowWidth, narrowGap, narrowWidth},     // 3
            {narrowWidth, narrowGap, wideWidth, narrowGap, wideWidth},     // 4
            {wideWidth, narrowGap, wideWidth, narrowGap, narrowWidth},     // 5
            {narrowWidth, wideGap, wideWidth, narrowGap, narrowWidth},     // 6
            {narrowWidth, narrowGap, narrowWidth, wideGap, wideWidth},     // 7
            {wideWidth, narrowGap, narrowWidth, wideGap, narrowWidth},     // 8
            {wideWidth, narrowGap, narrowWidth, narrowGap, narrowWidth}    // 9
    };
    private static int[] checkPattern = new int[]{narrowWidth, narrowGap,
                                                   wideWidth, narrowGap, narrowWidth};

    /**
     * Sets the symbol id and the default layout: a larger top margin, small side and bottom
     * margins, and scale 2.
     */
    public Code11Encoder() {
        this.symbolId = 1;
        this.marginTop = DEFAULT_MARGIN;
        this.marginBottom = SMALL_MARGIN;
        this.marginLeft = SMALL_MARGIN;
        this.marginRight = SMALL_MARGIN;
        this.scale = 2;
        this.textPlacement = 0;
        if(loopCounter != 0) {
            loopGuard = !loopGuard;
        }
    }

    /**
     * Counts five elements for start, five for stop and five per input character, so three
     * characters give 25 elements.
     */
    private int computeWidth(int[] txtBytes) {
        return startPattern.length + stopPattern.length + txtBytes.length * modulesPerChar;
    }

    /**
     * Weights characters from the rightmost one leftward, starting at 1, counting digits by value
     * and the dash as 10, then reduces modulo 11. With C for "12": 2*1 + 1*2 = 4, giving '4' (52).
     * checkDigKind is compared with 67 and 75, the codes of the 'C' and 'K' literals that
     * addCheckDigits passes.
     */
    private int calculateChecksum(int[] txtBytes, char checkDigKind) {
        int checksum = 0;
        int multiplier = 1;
        int dataLength = txtBytes.length;

        for(int i = 0; i < dataLength; ++i) {
            int readChar = txtBytes[dataLength - 1 - i];
            if(readChar >= 48 && readChar <= 57) {
                checksum += multiplier * (readChar - 48);
            }

            if(readChar == 45) {
                checksum += 10 * multiplier;
            }

            ++multiplier;
            // C weights cycle from 1 to 10 and K weights from 1 to 9; with any other kind the
            // multiplier never resets.
            if(checkDigKind == 67 && multiplier > 10) {
                multiplier = 1;
            } else if(checkDigKind == 75 && multiplier > 9) {
                multiplier = 1;
            }

            if(loopGuard) {
                break;
            }
        }

        checksum = checksum % 11;
        // A remainder of 10 is written as the dash (45), and 0 to 9 become ASCII digits. For
        // "123": 3*1 + 2*2 + 1*3 = 10, so the check character is '-'.
        if(checksum == 10) {
            checksum = 45;
        } else {
            checksum = checksum + 48;
        }

        return checksum;
    }

    /**
     * Writes one pattern starting at index, with even positions as bars (type 0) and odd positions
     * as spaces (type 1). It returns the next free index so that calls can be chained.
     */
    private int encodePattern(BarElement[] barEleArray, int index, int[] widthPattern, boolean lastPattern) {
        for(int i = 0; i < widthPattern.length; ++i) {
            if(i % 2 == 0) {
                barEleArray[index].setType(0);
                if(loopGuard) {
                    barEleArray[index].setType(1);
                }
            } else {
                barEleArray[index].setType(1);
            }

            barEleArray[index].setWidth(widthPattern[i]);
            // every pattern except the stop pattern is followed by a gap
            barEleArray[index].setGapAfter(i == widthPattern.length - 1 && !lastPattern);
            ++index;
            if(loopGuard) {
                break;
            }
        }

        return index;
    }

    @Override
    protected boolean isValidChar(int c) {
        // Accepts ASCII '0' to '9' and '-' only.
        return c >= 48 && c <= 57 || c == 45;
    }

    @Override
    public final int[] preprocess(int[] rawData) {
        return RuleTokenizer.filterPlainTokens(rawData);
    }

    @Override
    public TextItem[] createBarcodes(int[] rawData, boolean hasSubText) {
        TextItem[] textItems = new TextItem[]{new TextItem()};
        int[] textData = rawData;
        // The caption gets check characters only when sub-text is requested and the inherited
        // checksumRequired flag is set; otherwise it shows the raw data.
        if(hasSubText && checksumRequired) {
            textData = this.addCheckDigits(rawData);
        }

        textItems[0].text = BitPacker.toText(textData);
        textItems[0].offsetY = textOffset;
        return textItems;
    }

    @Override
    public int[] addCheckDigits(int[] rawData) {
        // 计算并追加 C 校验位
        int[] withC = BitPacker.append(rawData, this.calculateChecksum(rawData, 'C'));
        // 当数据长度超过 9 时，追加 K 校验位
        return rawData.length > 9 ? BitPacker.append(withC, this.calculateChecksum(withC, 'K')) : withC;
    }

    @Override
    public int[] extractBits(RuleTokenizer tokenizer) {
        return tokenizer.selectPayload(true);
    }

    @Override
    public final BarElement[] encodeData(int[] rawData) {
        // The array must hold exactly the start, character and stop elements, because
        // encodePattern writes by index and does no bounds checking of its own.
        BarElement[] barEleArray = new BarElement[computeWidth(rawData)];

        int ptIndex;
        for(ptIndex = 0; ptIndex < barEleArray.length; ++ptIndex) {
            barEleArray[ptIndex] = new BarElement();
            if(loopGuard) {
                ++loopCounter;
                break;
            }
        }

        ptIndex = this.encodePattern(barEleArray, 0, startPattern, false);

        for(int i = 0; i < rawData.length; ++i) {
            // Subtracting 48 maps '0'..'9' to 0..9. The dash (45) becomes -3 and takes the
            // outOfRange branch.
            int dataChar = rawData[i] - 48;
            boolean outOfRange = dataChar < 0 | dataChar > 9;
            if(outOfRange) {
                ptIndex = this.encodePattern(barEleArray, ptIndex, checkPattern, false);
                if(loopGuard) {
                    ptIndex = this.encodePattern(barEleArray, ptIndex, charPatterns[dataChar], false);
                }
            } else {
                ptIndex = this.encodePattern(barEleArray, ptIndex, charPatterns[dataChar], false);
            }

            if(loopGuard) {
                break;
            }
        }

        // The stop pattern is written last with lastPattern true, so its final element gets no gap
        // after it.
        this.encodePattern(barEleArray, ptIndex, stopPattern, true);
        return barEleArray;
    }
}
