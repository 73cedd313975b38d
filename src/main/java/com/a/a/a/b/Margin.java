/*
 * Holds four edge insets alongside the inherited box and a color that starts black. Panel treats
 * it as the border ring: it offsets the inner box by left and top, and sizes the ring as left plus
 * inner size plus right. The static block builds the seven describe pieces by XOR-ing each
 * character with a key that cycles through five values by index mod 5. It then interns each
 * result.
 */
package com.a.a.a.b;

import com.onbarcode.barcode.android.AndroidColor;

class Margin extends LayoutElement {

    /**
     * These thicknesses are separate from the inherited bounds, which hold the ring's own position
     * and size.
     */
    public int left = 0;

    public int top = 0;

    public int right = 0;

    public int bottom = 0;

    /**
     * describe reads all seven entries, in the order 0, 1, 3, 2, 5, 4, 6.
     */
    private static final String[] DESCRIPTION_PARTS;

    static {
        // XOR-decodes the string constants
        String[] strings = new String[7];
        char[] chars = "".toCharArray();
        int index = 0;
        // The length check keeps the do-while from indexing a zero-length array.
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[0] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[1] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[2] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[3] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[4] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[5] = new String(chars).intern();
        chars = "".toCharArray();
        index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 68 : key == 1 ? 85 : key == 2 ? 99 : key == 3 ? 104 : 24));
            index++;
        } while (index < chars.length);
        strings[6] = new String(chars).intern();
        DESCRIPTION_PARTS = strings;
    }

    public Margin() {
        super(AndroidColor.black);
    }

    /**
     * Joins the pieces with width, height, color and the four insets; a null color makes toString
     * throw.
     */
    protected String describe() {
        return DESCRIPTION_PARTS[0] + getWidth() + DESCRIPTION_PARTS[1] + getHeight() + DESCRIPTION_PARTS[3] + color.toString() + DESCRIPTION_PARTS[2] + left + DESCRIPTION_PARTS[5] + right + DESCRIPTION_PARTS[4] + top + DESCRIPTION_PARTS[6] + bottom;
    }

    /**
     * Multiplies in place, so repeated calls compound, e.g. left 3 after scale(2, 1) twice is 12.
     * Top and bottom take only the vertical factor.
     */
    public void scale(int horizontalScale, int verticalScale) {
        left *= horizontalScale;
        right *= horizontalScale;
        top *= verticalScale;
        bottom *= verticalScale;
    }

}
