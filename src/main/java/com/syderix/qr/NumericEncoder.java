package com.syderix.qr;

/**
 * Numeric-mode helpers. Input characters are int codes, and digits are expected to be ASCII '0' to
 * '9'.
 */
class NumericEncoder {

    // =========================================================================
    // appendNumericGroups()
    //
    // Nhóm digit thành chuỗi bit.
    //
    //   3 digit  → 10 bit  (digit1×100 + digit2×10 + digit3)
    //   2 digit  →  7 bit
    //   1 digit  →  4 bit
    //
    // =========================================================================

    protected static void appendNumericGroups(int[] characterCount, int start, int length, BitWriter bitWriter) {

        // groups always has one extra trailing element that holds the leftover digits, or 0 when
        // length is a multiple of 3.
        int[] groups     = NumericEncoder.toDigitGroups(characterCount, start, length);
        int leftover = 0;

        // Every element except the last is a full three-digit group worth at most 999, so 10 bits
        // fit.
        for (int i = 0; i < groups.length - 1; i++) {

            bitWriter.appendBits(groups[i], 10);

        }

        int lastGroup = groups[groups.length - 1];

        // A multiple of 3 leaves leftover at 0, so the trailing 0 element is never written. One
        // leftover digit (at most 9) takes 4 bits, and two (at most 99) take 7.
        if (length % 3 != 0)

            if (length % 3 == 1)          leftover  = 4;

            else                               leftover  = 7;

        if (leftover == 4)

            bitWriter.appendBits(lastGroup, 4);

        if (leftover == 7)
            bitWriter.appendBits(lastGroup, 7);

    }


    // =========================================================================
    // isDigit()
    // =========================================================================

    protected static boolean isDigit(int c) {

        // c is an int code point, so the comparison uses the ASCII values of the characters.
        return c >= '0' && c <= '9';

    }


    // =========================================================================
    // allDigits()
    // =========================================================================

    protected static boolean allDigits(int[] list) {

        // An empty array returns true.
        for (int i : list)

            if (!NumericEncoder.isDigit(i))
                return false;

        return true;

    }


    // =========================================================================
    // toDigitGroups() — private
    //
    // Nhóm digit của dữ liệu thành mảng số nguyên: mỗi phần tử là giá trị của
    // 3 digit liên tiếp, phần tử cuối chứa các digit còn dư (0 nếu không dư).
    //
        // Ví dụ dữ liệu = 1234567, start = 0, length = 7:
        //   groupCount = length(7) / 3 = 2
        //   groups = new int[groupCount + 1] = new int[3]
        //
        //     groups[0] = 1×100 + 2×10 + 3 = 123   (digit thứ 1,2,3)
        //     groups[1] = 4×100 + 5×10 + 6 = 456   (digit thứ 4,5,6)
        //     groups[2] = 7                          (số dư length % 3 = 1 digit cuối)
        //
    // =========================================================================

    private static int[] toDigitGroups(int[] characterCount, int start, int length) {

        // Example: length 7 gives 2 full groups plus one remainder element, so the array has
        // length 3.
        int groupCount = length / 3;
        int[] groups     = new int[groupCount + 1];

        for (int i = 0; i < groupCount; i++) {

            groups[i] = NumericEncoder.digitValue(characterCount[start + i * 3])     * 100
                    + NumericEncoder.digitValue(characterCount[start + i * 3 + 1]) *  10
                            + NumericEncoder.digitValue(characterCount[start + i * 3 + 2]);

        }

        int remainder = length % 3;
        // The remainder digits are folded most-significant first. Example: trailing "45" gives
        // 0*10+4 = 4, then 4*10+5 = 45.
        groups[groupCount] = 0;

        for (int i = 0; i < remainder; i++) {

            groups[groupCount] *= 10;
            groups[groupCount]  += NumericEncoder.digitValue(characterCount[start + groupCount * 3 + i]);

        }

        return groups;

    }


    // =========================================================================
    // digitValue() — private
    //
    // Chuyển ký tự ASCII '0'-'9' thành số nguyên 0-9, lấy giá trị thực để thực hiện tính.
    //
    // =========================================================================

    private static int digitValue(int c) {

        // Assumes c is already a digit. Any other character gives a value outside 0 to 9.
        return c - '0';

    }

}
