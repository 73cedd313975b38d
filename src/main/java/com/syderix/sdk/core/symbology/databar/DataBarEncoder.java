/*
 * Turns a string of decimal digit characters into a fixed list of 42 element widths. encode splits
 * the number into four values using BigInteger division by modulusString and then by 1597. It maps
 * each value through the even or odd range table to eight bar and space widths via PatternDivider,
 * and folds all 32 widths into a checksum. It then interleaves the four width groups with two
 * five-width groups chosen by that checksum. The tables are only read after the static block has
 * set modulusString at class load.
 */
package com.syderix.sdk.core.symbology.databar;

import java.math.BigInteger;

class DataBarEncoder {
    /**
     * Output length of buildPattern: 8 + 5 + 8 + 8 + 5 + 8 = 42.
     */
    private static int moduleCount = 42;
    private static int segmentCount = 8;
    private static int groupSize = 4;
    private static int fillerCount = 5;
    /**
     * Nine five-width rows; buildPattern picks one by checksum / 9 and one by checksum % 9, which
     * is why checksum must stay within 0 to 80.
     */
    private static int[][] checksumWeights = new int[][] {
        { 3, 8, 2, 1, 1 }, { 3, 5, 5, 1, 1 }, { 3, 3, 7, 1, 1 },
        { 3, 1, 9, 1, 1 }, { 2, 7, 4, 1, 1 }, { 2, 5, 6, 1, 1 },
        { 2, 3, 8, 1, 1 }, { 1, 5, 7, 1, 1 }, { 1, 3, 9, 1, 1 }
    };

    // Used to determine the character widths.
    private static int valueOffsetIndex = 0;
    private static int upperBoundIndex = 1;
    private static int widthIndexA = 2;
    private static int widthIndexB = 3;
    private static int widthIndexC = 4;
    private static int widthIndexD = 5;
    private static int moduleIndex = 6;
    private static int divisorIndex = 7;

    /**
     * Rows are contiguous ranges from offset to upper bound, and each row spans exactly column 6
     * times column 7 values, e.g. 161 to 960 is 800 = 80 * 10. Columns A and B sum to 16 in every
     * row. Symbols 0 and 2 use this table, so their values may reach 2840.
     */
    private static int[][] evenSymbolTable = new int[][] {
        // Value Upper Bound	A   B  C  D  Modulo Divisor
        { 0, 160, 12, 4, 8, 1, 161, 1 },
        { 161, 960, 10, 6, 6, 3, 80, 10 },
        { 961, 2014, 8, 8, 4, 5, 31, 34 },
        { 2015, 2714, 6, 10, 3, 6, 10, 70 },
        { 2715, 2840, 4, 12, 1, 8, 1, 126 }
    };
    /**
     * Symbols 1 and 3 use this table; their values are remainders by 1597, so they lie in 0 to
     * 1596, the last upper bound. A plus B is 15 in every row, and each row again spans column 6
     * times column 7 values, e.g. 0 to 335 is 336 = 4 * 84.
     */
    private static int[][] oddSymbolTable = new int[][] {
        { 0, 335, 5, 10, 2, 7, 4, 84 },
        { 336, 1035, 7, 8, 4, 5, 20, 35 },
        { 1036, 1515, 9, 6, 6, 3, 48, 10 },
        { 1516, 1596, 11, 4, 8, 1, 81, 1 }
    };

    private static int patternCount = 4;
    private static String modulusString;
    /**
     * Splits each BigInteger part into a quotient (symbols 0 and 2) and a remainder below 1597
     * (symbols 1 and 3).
     */
    private static int groupDivisor = 1597;

    static {
        // Builds modulusString once at class load by XOR-ing each character with a key chosen by
        // its position modulo 5; splitToLongs parses the result as a decimal divisor.
        String str = "}BKpj~@";
        char[] chars = str.toCharArray();

        int count = chars.length;
        int index = 0;
        if (count <= 1 || count > index) {
            do {
                int key = index % 5;
                chars[index] = ((char)(chars[index] ^ (key == 0 ? 'I' : (key == 1 ? 'w' : (key == 2 ? 'x' : (key == 3 ? 'G' : 'Z'))))));
                index++;
            }
            while (count > index);
        }

        modulusString = new String(chars).intern();
    }

    public static int[] encode(int[] data) {
        long[] symbols = DataBarEncoder.splitToLongs(data);
        int[][] pattern = DataBarEncoder.encodePairs(symbols);
        int checksum = DataBarEncoder.checksum(pattern);
        return DataBarEncoder.buildPattern(pattern, checksum);
    }

    /**
     * Each int is taken as a character code and appended, so data must hold the codes of decimal
     * digits; BigInteger throws NumberFormatException for an empty array or any non-digit. The
     * result order is high quotient, high remainder, low quotient, low remainder.
     */
    private static long[] splitToLongs(int[] data) {
        String s = "";
        for(int x = 0; ; x++) {
            if (x >= data.length) {
                break;
            }

            char c = (char)data[x];
            s += c;
            if (Config.flag) {
                break;
            }
        }

        BigInteger integer = new BigInteger(s);
        BigInteger highPart = integer.divide(new BigInteger(DataBarEncoder.modulusString));
        BigInteger modulus = integer.mod(new BigInteger(DataBarEncoder.modulusString));
        // longValue keeps only the low 64 bits, so the quotient is assumed to fit in a long.
        long longValue = highPart.longValue();
        long modulusLong = modulus.longValue();
        long[] number = new long[DataBarEncoder.patternCount];
        number[0] = longValue / (long)DataBarEncoder.groupDivisor;
        number[1] = longValue % (long)DataBarEncoder.groupDivisor;
        number[2] = modulusLong / (long)DataBarEncoder.groupDivisor;
        number[3] = modulusLong % (long)DataBarEncoder.groupDivisor;
        return number;
    }

    private static int[][] encodePairs(long[] symbols) {
        boolean flag = Config.flag;
        int widthCount = DataBarEncoder.patternCount;
        int[][] widths = new int[widthCount][DataBarEncoder.segmentCount];

        // For each segment / bar pair.
        for(int x = 0; ; x++) {
            int tableIndex;
            int[] blackWidths;
            int[] whiteWidths;

            if (x >= DataBarEncoder.patternCount) {
                break;
            }

            // The even branch divides by column 7, giving black from the quotient and white from
            // the remainder. The odd branch divides by column 6 the other way round: black from
            // the remainder, white from the quotient.
            packing: {
                if (DataBarEncoder.isEvenSymbol(x)) {
                    // Even symbol packing.
                    tableIndex = DataBarEncoder.findTableIndex(symbols[x], x);
                    // Example: value 500 falls in even row 1 (161 to 960); 500 - 161 = 339 gives
                    // quotient 33 and remainder 9 by 10.
                    long oddRight = (symbols[x] - DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.valueOffsetIndex]) / (long)DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.divisorIndex];
                    long oddLeft = (symbols[x] - DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.valueOffsetIndex]) % (long)DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.divisorIndex];

                    // Calculate the widths.
                    blackWidths = PatternDivider.divide((int)oddRight, DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.widthIndexA], DataBarEncoder.groupSize, DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.widthIndexC], true);
                    whiteWidths = PatternDivider.divide((int)oddLeft, DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.widthIndexB], DataBarEncoder.groupSize, DataBarEncoder.evenSymbolTable[tableIndex][DataBarEncoder.widthIndexD], false);
                    // Without this exit, the odd-table code below would overwrite the even widths.
                    if (!flag) {
                        break packing;
                    }
                }

                // Odd symbol packing.
                tableIndex = DataBarEncoder.findTableIndex(symbols[x], x);
                // Example: value 400 falls in odd row 1 (336 to 1035); 400 - 336 = 64 gives even =
                // 64 % 20 = 4 and odd = 64 / 20 = 3.
                long even = (symbols[x] - DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.valueOffsetIndex]) % (long)DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.moduleIndex];
                long odd = (symbols[x] - DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.valueOffsetIndex]) / (long)DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.moduleIndex];

                // Calculate the widths.
                blackWidths = PatternDivider.divide((int)even, DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.widthIndexA], DataBarEncoder.groupSize, DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.widthIndexC], false);
                whiteWidths = PatternDivider.divide((int)odd, DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.widthIndexB], DataBarEncoder.groupSize, DataBarEncoder.oddSymbolTable[tableIndex][DataBarEncoder.widthIndexD], true);
            }

            // Add the black and white widths to each of the pairs.
            for(int y = 0; ; y++) {
                // Bars and spaces alternate, so black width y goes to slot 2y and white width y to
                // slot 2y + 1; only the first four entries of each divide result are read.
                if (y >= DataBarEncoder.groupSize) {
                    break;
                }

                widths[x][y * 2] = blackWidths[y];
                widths[x][y * 2 + 1] = whiteWidths[y];
                if (flag) {
                    break;
                }
            }

            if (flag) {
                break;
            }
        }

        return widths;
    }

    /**
     * Returns the first row whose upper bound is at least value, scanning the even table for
     * symbols 0 and 2 and the odd table otherwise; a value above the last bound yields -1.
     * Example: 2014 gives even row 2 and 2015 gives row 3.
     */
    private static int findTableIndex(long value, int symbol) {
        boolean flag = Config.flag;
        int y;
        int z;

        // Find the appropriate symbol table index.
        if (DataBarEncoder.isEvenSymbol(symbol)) {
            for(y = 0; ; y++) {
                if (y >= DataBarEncoder.evenSymbolTable.length) {
                    break;
                }

                if (value <= DataBarEncoder.evenSymbolTable[y][DataBarEncoder.upperBoundIndex]) {
                    return y;
                }

                if (flag) {
                    break;
                }
            }

            if (!flag) {
                return -1;
            }
        }

        for(z = 0; ; z++) {
            y = -1;
            if (z >= DataBarEncoder.oddSymbolTable.length) {
                return y;
            }

            if (value <= DataBarEncoder.oddSymbolTable[z][DataBarEncoder.upperBoundIndex]) {
                return z;
            }

            if (flag) {
                return y;
            }
        }
    }

    // Determine if the symbol is even.
    private static boolean isEvenSymbol(int symbol) {
        return symbol == 0 || symbol == 2;
    }

    // Calculate the checksum for the pattern.
    private static int checksum(int[][] pattern) {
        int x;
        // Each of the 32 widths, read row by row, is multiplied by a weight that starts at 1 and
        // triples modulo 79 (1, 3, 9, 27, 2, ...), keeping the sum in 0 to 78.
        int weight = 1;

        int checksum = 0;
        int y = 0;
        do {
            if (y >= DataBarEncoder.patternCount) {
                break;
            }

            // Multiply the corresponding bars.
            for(x = 0; ; x++) {
                if (x >= DataBarEncoder.segmentCount) {
                    break;
                }

                checksum += pattern[y][x] * weight;
                weight = (weight * 3) % 79;
                checksum %= 79;
                if (Config.flag) {
                    break;
                }
            }

            y++;
            if (Config.flag) {
                break;
            }
        }
        while (true);
        // Skipping 8 and 72 maps 0 to 78 onto 0 to 80: 7 stays 7, 8 becomes 9, 70 becomes 71 and
        // 71 becomes 73. The top value 80 still gives checksum / 9 = 8, a valid row.
        if (checksum >= 8) checksum++;
        if (checksum >= 72) checksum++;
        return checksum;
    }

    // Put the pattern together.
    private static int[] buildPattern(int[][] widths, int checksum) {
        // Segment order is widths[0] forward, row checksum / 9 forward, widths[1] reversed,
        // widths[3] forward, row checksum % 9 reversed, then widths[2] reversed, leaving pos at
        // 42. Example: checksum 23 places {3, 3, 7, 1, 1} after the first group and {1, 1, 6, 5,
        // 2} after the fourth.
        int x;
        int y;
        int pos = 0;
        boolean flag = Config.flag;

        // Create a 1D array for the return value.
        int[] pattern = new int[DataBarEncoder.moduleCount];

        // Calculate the widths and assemble the pattern.
        for(x = 0; x < DataBarEncoder.segmentCount; x++) {
            pattern[pos++] = widths[0][x];
            if (flag) {
                break;
            }
        }
        for(y = 0; y < DataBarEncoder.fillerCount; y++) {
            pattern[pos++] = DataBarEncoder.checksumWeights[checksum / 9][y];
            if (flag) {
                break;
            }
        }
        for(x = 0; x < DataBarEncoder.segmentCount; x++) {
            pattern[pos++] = widths[1][DataBarEncoder.segmentCount - x - 1];
            if (flag) {
                break;
            }
        }
        for (y = 0; y < DataBarEncoder.segmentCount; y++) {
            pattern[pos++] = widths[3][y];
            if (flag) {
                break;
            }
        }
        for(y = 0; y < DataBarEncoder.fillerCount; y++) {
            pattern[pos++] = DataBarEncoder.checksumWeights[checksum % 9][DataBarEncoder.fillerCount - y - 1];
            if (flag) {
                break;
            }
        }
        for(x = 0; x < DataBarEncoder.segmentCount; x++) {
            pattern[pos++] = widths[2][DataBarEncoder.segmentCount - x - 1];
            if (flag) {
                break;
            }
        }
        return pattern;
    }
}
