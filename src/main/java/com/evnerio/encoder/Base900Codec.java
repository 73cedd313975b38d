package com.evnerio.encoder;

/**
 * Writes an ECI assignment as PDF417 codewords.
 */
class Base900Codec {

    /**
     * 0..899 gives 927 and the number; up to 810899 gives 926 and two base-900 words; up to 811799
     * gives 925 and the number less 810900. For example 26 (UTF-8) gives {927, 26}.
     */
    static int[] toCodewords(int eci) {
        if (eci < 900) {
            return new int[] { 927, eci };
        }
        if (eci < 810900) {
            // For example, 1000 gives {926, 0, 100}: 1000 / 900 - 1 = 0 and 1000 % 900 = 100. The
            // largest value, 810899, gives {926, 899, 899}.
            return new int[] { 926, eci / 900 - 1, eci % 900 };
        }
        return new int[] { 925, eci - 810900 };
    }
}
