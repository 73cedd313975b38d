package com.syderix.writer.core.symbology;

import com.a.a.a.b.BarElement;
import com.a.a.a.b.TextItem;
import com.calnodor.rules.RuleTokenizer;
import com.onbarcode.barcode.android.AndroidColor;

/**
 * Base of every linear symbology encoder. encode(RuleTokenizer) checks the input and turns it into
 * symbol values, check characters included; Panel then asks for the bars and the text.
 * <p>
 * The encoders were written against several names for each step. Each step keeps all of them: the
 * first name is the one the pipeline calls, and each name falls back to the next, so an encoder
 * overrides whichever name its file uses.
 * </p>
 */
public abstract class AbstractSymbology {

    // Guards the encoders test in their loops and branches; they stay at zero.
    public static int counter = 0;
    public static int Counter = 0;
    public static int loopCounter = 0;
    public static int controlFlag = 0;
    public static int flowCounter = 0;
    public static int marker = 0;
    public static int guardFlag = 0;
    public static boolean LOOP_CAP = false;

    protected static final int DEFAULT_MARGIN = 10;
    protected static final int SMALL_MARGIN = 5;
    protected static final int DEFAULT_QUIET = 10;
    protected static final int ALT_QUIET = 5;
    protected static final int MODE_NONE = 0;
    protected static final int MODE_AUTO = 1;
    protected static final int MODE_FIXED = 2;
    protected static final int ALIGN_DEFAULT = 0;
    protected static final int ALIGN_CENTER = 1;
    protected static final int defaultPlacement = 0;
    protected static final int defaultPosition = 0;
    protected static final int BASE_TOP_OFFSET = 5;

    /**
     * Check characters are added to the symbol values; Code 11 also shows them in its text.
     */
    public boolean checksumRequired = true;
    /**
     * Postal variants: whether the text shows the check digits.
     */
    public boolean appendCheck = true;
    public boolean drawsText = true;
    public AndroidColor barColor = AndroidColor.black;
    /**
     * Gap between the bars and the text below them, under each name the encoders read it by.
     */
    public int textOffset = BASE_TOP_OFFSET;
    public int textOffsetY = BASE_TOP_OFFSET;
    public int caption = BASE_TOP_OFFSET;
    public int height = BASE_TOP_OFFSET;
    /**
     * Wide to narrow ratio, and the height of the digit bars as a share of the guard bars (the
     * add-on row takes that share of the row height).
     */
    public float ratio = 2.0f;
    public float digitBarHeight = 1.0f;
    public float topBarHeight = 1.0f;
    public float centerBarHeight = 1.0f;
    public float bottomBarHeight = 1.0f;

    // Set by the encoders to describe themselves; no step reads them.
    protected int symbolId, symbologyId, capacity, placement, scale, textPlacement, state;
    protected int marginTop, marginBottom, marginLeft, marginRight;
    protected int quietLeft, quietTop, quietRight, quietBottom, quietZone, rotation, mode, options;
    protected int textMode, alignMode, heightMode = MODE_AUTO, widthMode;
    protected int placementAbove, placementLeft, placementRight, textGap, textShift;
    protected int leftTextPlacement, rightTextPlacement, leftTextPosition, rightTextPosition;
    protected float barHeight, aspectRatio, moduleWidth;
    protected boolean optionEnabled, inverted, requiresAddOn, wideBars, autoLength, extended;

    /**
     * Checks the input characters, splits off the add-on and returns the symbol values with their
     * check characters. Throws IllegalArgumentException for data the symbology can't encode.
     */
    public int[] encode(RuleTokenizer tokenizer) {
        int[] tokens = tokenizer.getTokens();
        // Every token is checked before any preprocessing, so one bad character rejects the whole
        // input.
        for (int i = 0; i < tokens.length; i++) {
            // Values above the character range are the tokenizer's markers, not characters.
            if (tokens[i] <= 0xFFFF && !isValidChar(tokens[i])) {
                throw new IllegalArgumentException("Invalid character '" + (char) tokens[i] + "' for this symbology");
            }
        }
        // By this point every character has passed isValidChar, so a null result can only mean a
        // length the symbology cannot take.
        int[] data = preprocess(tokens);
        if (data == null) {
            throw new IllegalArgumentException("Invalid data length for this symbology");
        }
        // splitPayload must come before extractBits, whose base chain reads the payload back with
        // tokenizer.selectPayload.
        tokenizer.splitPayload(data);
        int[] codes = extractBits(tokenizer);
        // Check characters are added last, over the final symbol values. With checksumRequired
        // false the values go out as they are.
        return checksumRequired ? computeChecksum(codes) : codes;
    }

    public BarElement[] buildBars(int[] codes) {
        return encodeData(codes);
    }

    /**
     * Matrix symbologies give their modules row by row; the linear ones here give none.
     */
    public BarElement[][] buildGridBars(int[] codes) {
        return null;
    }

    public BarElement[] encodeRow(int[] values, int minLength) {
        return encodeAddOn(values, minLength);
    }

    public TextItem[] buildItems(int[] data, boolean reversed) {
        // reversed is not passed on. The base always builds the text with check characters.
        return createBarcodes(data, true);
    }

    public TextItem[] buildFooterItems(int[] data, boolean reversed, int placement) {
        // reversed is dropped here as well, and the text flag is always true.
        return buildSymbols(data, true, placement);
    }

    public int[] reverseRows(int[] codes) {
        // Returns a new array and leaves codes as it was. An empty array gives an empty array.
        int[] reversed = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            reversed[i] = codes[codes.length - 1 - i];
        }
        return reversed;
    }

    public boolean resolveReversed(boolean reversed) {
        return reversed;
    }

    public int resolveSpacingMode(int spacingMode) {
        return spacingMode;
    }

    public int resolveAlignment(int alignment) {
        return alignment;
    }

    public boolean resolveVisible(boolean visible) {
        // The text shows only when both the caller and this symbology allow it.
        return visible && drawsText;
    }

    /**
     * Linear rows take the height Panel gives them.
     */
    public float getRatio() {
        return 0.0f;
    }

    public AndroidColor getColor() {
        return barColor;
    }

    public float getSpacing() {
        return ratio;
    }

    /**
     * A gap after a character is one module wide.
     */
    public float getLineSpacing() {
        return 1.0f;
    }

    public float getPaddingScale() {
        return digitBarHeight;
    }

    public void setTextOffset(int offset) {
        // Sets all four names at once, because different encoders read different ones.
        textOffset = textOffsetY = caption = height = offset;
    }

    // Which characters the symbology takes
    protected boolean isValidChar(int c) {
        // Digits only, unless an encoder overrides isValidChar.
        return isDigit(c);
    }

    protected boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    // Input tokens to data values
    public int[] preprocess(int[] tokens) {
        // This chain and the ones below end in a base step. An encoder overrides one link, and the
        // links before it still lead there.
        return normalize(tokens);
    }

    public int[] normalize(int[] tokens) {
        return normalizeData(tokens);
    }

    public int[] normalizeData(int[] tokens) {
        return fromPatternIndices(tokens);
    }

    public int[] fromPatternIndices(int[] tokens) {
        return RuleTokenizer.filterPlainTokens(tokens);
    }

    // Human readable text
    public TextItem[] createBarcodes(int[] data, boolean withCheck) {
        return toSymbols(data, withCheck);
    }

    public TextItem[] toSymbols(int[] data, boolean withCheck) {
        return buildEanSymbols(data, withCheck);
    }

    public TextItem[] buildEanSymbols(int[] data, boolean withCheck) {
        return buildBarcodes(data, withCheck);
    }

    public TextItem[] buildBarcodes(int[] data, boolean withCheck) {
        return encode(data, withCheck);
    }

    public TextItem[] encode(int[] data, boolean withCheck) {
        // An encoder that shows text overrides a link of this chain. Without one the result is
        // null.
        return null;
    }

    // Check characters
    public int[] computeChecksum(int[] codes) {
        return addCheckDigits(codes);
    }

    public int[] addCheckDigits(int[] codes) {
        return appendCheckChar(codes);
    }

    public int[] appendCheckChar(int[] codes) {
        return appendCheckDigit(codes);
    }

    public int[] appendCheckDigit(int[] codes) {
        // The end of the check chain adds nothing, so an encoder without check characters returns
        // codes unchanged.
        return codes;
    }

    // Data values to symbol values
    public int[] extractBits(RuleTokenizer tokenizer) {
        return readDigits(tokenizer);
    }

    public int[] readDigits(RuleTokenizer tokenizer) {
        return getRawData(tokenizer);
    }

    public int[] getRawData(RuleTokenizer tokenizer) {
        return extractData(tokenizer);
    }

    public int[] extractData(RuleTokenizer tokenizer) {
        // Reads back what splitPayload set aside in encode.
        return tokenizer.selectPayload(true);
    }

    // Symbol values to bars
    public BarElement[] encodeData(int[] codes) {
        return encode(codes);
    }

    public BarElement[] encode(int[] codes) {
        return encodeModules(codes);
    }

    public BarElement[] encodeModules(int[] codes) {
        return encodeDigits(codes);
    }

    public BarElement[] encodeDigits(int[] codes) {
        return encodeBars(codes);
    }

    public BarElement[] encodeBars(int[] codes) {
        // Each encoder must override one link of this chain, or no bars are drawn.
        return null;
    }

    // Add-on row
    public BarElement[] encodeAddOn(int[] values, int minLength) {
        return null;
    }

    public TextItem[] buildSymbols(int[] data, boolean text, int placement) {
        return null;
    }
}
