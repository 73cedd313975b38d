package com.syderix.writer.core.symbology.util;

/**
 * Array helpers for the encoders: symbol values to text, and a value appended to an array.
 */
public class BitPacker {

    /**
     * Each value is taken as one character, e.g. {49, 50} gives "12".
     */
    public static String pack(int[] values) {
        StringBuilder text = new StringBuilder(values.length);
        for (int i = 0; i < values.length; i++) {
            // Each value is cast to one UTF-16 unit. A value above 0xFFFF keeps only its low 16
            // bits.
            text.append((char) values[i]);
        }
        return text.toString();
    }

    public static String toText(int[] values) {
        return pack(values);
    }

    /**
     * Returns a copy one longer, with value last; the input is not changed.
     */
    public static int[] append(int[] values, int value) {
        int[] result = new int[values.length + 1];
        // Works on an empty array too, giving {value}.
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    public static int[] appendChecksum(int[] values, int checksum) {
        return append(values, checksum);
    }
}
