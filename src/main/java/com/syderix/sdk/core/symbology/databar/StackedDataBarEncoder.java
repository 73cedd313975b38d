/*
 * Encodes a list of values, each 0 to 4191, as a sequence of eight-width symbols separated by
 * five-width finder groups, and decodes through the symbol decoder. encode turns every value into
 * eight widths through symbolTable and PatternDivider. It then computes a mod-211 checksum whose
 * weights depend on which finder groups the layout will use, and encodes that checksum as one more
 * symbol. Finally it lays out the checksum, finders and symbols in a single width array. For n
 * symbols, checksum and buildPatternRows both use row n / 2 - 1 of stackRowSequence, so the
 * weights match the finders buildRows places.
 */
package com.syderix.sdk.core.symbology.databar;

import com.syderix.sdk.core.decoding.symbols.DecodedSymbol;
import com.syderix.sdk.core.decoding.symbols.SymbolDecoder;

class StackedDataBarEncoder {
    private static int symbolWidth = 8;
    private static int groupSize = 4;

    /**
     * Twelve five-width finder groups in mirrored pairs: each odd row is the preceding even row
     * reversed, e.g. {1, 8, 4, 1, 1} and {1, 1, 4, 8, 1}.
     */
    private static int[][] symbolPatterns = new int[][]{{1, 8, 4, 1, 1}, {1, 1, 4, 8, 1}, {3, 6, 4, 1, 1}, {1, 1, 4, 6, 3}, {3, 4, 6, 1, 1}, {1, 1, 6, 4, 3}, {3, 2, 8, 1, 1}, {1, 1, 8, 2, 3}, {2, 6, 5, 1, 1}, {1, 1, 5, 6, 2}, {2, 2, 9, 1, 1}, {1, 1, 9, 2, 2}};
    /**
     * Row k lists the k + 2 finder indices used when there are k + 2 finders, so between 2 and 11
     * finders are covered.
     */
    private static int[][] stackRowSequence = new int[][]{{0, 1}, {0, 3, 2}, {0, 5, 2, 7}, {0, 9, 2, 7, 4}, {0, 9, 2, 7, 6, 11}, {0, 9, 2, 7, 8, 11, 10}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1, 2, 3, 4, 5, 6, 9, 8}, {0, 1, 2, 3, 4, 5, 6, 9, 10, 11}, {0, 1, 2, 3, 4, 7, 6, 9, 8, 11, 10}};
    /**
     * Indexed by finder index and then by the parity of a symbol's position, giving that symbol's
     * starting checksum weight.
     */
    private static int[][] widthPairs = new int[][]{{0, 1}, {20, 189}, {193, 62}, {185, 113}, {150, 46}, {76, 43}, {16, 109}, {70, 134}, {148, 6}, {120, 79}, {103, 161}, {55, 45}};

    private static int valueOffsetIndex = 0;
    private static int upperBoundIndex = 1;
    private static int widthIndexA = 2;
    private static int widthIndexB = 3;
    private static int widthIndexC = 4;
    private static int widthIndexD = 5;
    private static int moduleIndex = 6;
    private static int divisorIndex = 7;

    /**
     * Each row spans column 6 times column 7 values, e.g. 348 to 1387 is 1040 = 52 * 20, and A
     * plus B is 17 in every row; values past 4191 match no row.
     */
    private static int[][] symbolTable = new int[][]{
            {0, 347, 12, 5, 7, 2, 87, 4},
            {348, 1387, 10, 7, 5, 4, 52, 20},
            {1388, 2947, 8, 9, 4, 5, 30, 52},
            {2948, 3987, 6, 11, 3, 6, 10, 104},
            {3988, 4191, 4, 13, 1, 8, 1, 204}
    };

    public static int[] decode(int[] pattern) {
        DecodedSymbol symbolReader = SymbolDecoder.decode(pattern);
        if (symbolReader == null) {
            return null;
        }

        StackedRowLayout layout = new StackedRowLayout(symbolReader, false);
        if (!layout.parse()) {
            return null;
        }

        return layout.getData();
    }

    public static int[] encode(int[] data) {
        int[][] symbols = StackedDataBarEncoder.encodeSymbols(data);
        int checksum = StackedDataBarEncoder.checksum(symbols);
        int[] checksumValues = new int[] { checksum };
        int[][] checksumSymbols = StackedDataBarEncoder.encodeSymbols(checksumValues);
        return StackedDataBarEncoder.buildRows(symbols, checksumSymbols);
    }

    private static int[][] encodeSymbols(int[] symbols) {
        boolean flag = Config.flag;
        int x;
        int z;
        int y;

        int[][] eSymbols = new int[symbols.length][StackedDataBarEncoder.symbolWidth];
        z = 0;
        do {
            if (z < symbols.length) {
                x = StackedDataBarEncoder.findTableIndex(symbols[z]);
                // The quotient by column 7 drives the widths at even slots and the remainder those
                // at odd slots. Example: 1000 lies in row 1, and 1000 - 348 = 652 gives 32 and 12
                // by 20.
                long even = (symbols[z] - StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.valueOffsetIndex]) / (long)StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.divisorIndex];
                long odd = (symbols[z] - StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.valueOffsetIndex]) % (long)StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.divisorIndex];

                // Get the widths.
                int[] evenWidths = PatternDivider.divide((int)even, StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.widthIndexA], StackedDataBarEncoder.groupSize, StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.widthIndexC], false);
                int[] oddWidths = PatternDivider.divide((int)odd, StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.widthIndexB], StackedDataBarEncoder.groupSize, StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.widthIndexD], true);

                y = 0;

                do {
                    if (y < StackedDataBarEncoder.groupSize) {
                        eSymbols[z][y * 2] = evenWidths[y];
                        eSymbols[z][y * 2 + 1] = oddWidths[y];
                        if (!flag) {
                            y++;
                            continue;
                        }
                    }
                    break;
                }
                while (true);
                if (!flag) {
                    z++;
                    continue;
                }
            }
            break;
        }
        while (true);

        return eSymbols;
    }

    /**
     * Returns the first row whose upper bound is at least symbol, or -1 above 4191; e.g. 347 gives
     * 0 and 348 gives 1.
     */
    private static int findTableIndex(int symbol) {
        boolean flag = Config.flag;
        for (int x = 0; x < StackedDataBarEncoder.symbolTable.length; x++) {
            if (symbol <= StackedDataBarEncoder.symbolTable[x][StackedDataBarEncoder.upperBoundIndex]) {
                return x;
            }

            if (flag) {
                break;
            }
        }

        return -1;
    }

    private static int checksum(int[][] symbolWidths) {
        boolean flag = Config.flag;
        int x = 0;
        // y is the finder count (n + 2) / 2, written as n / 2 + 1. Row y - 2 of stackRowSequence
        // has y entries, and position / 2 is at most n / 2 = y - 1, so it stays in range; n below
        // 2 makes y - 2 negative.
        int y = symbolWidths.length / 2 + 1;
        int checksum = 0;

        // stackRowSequence selects the weights used for each symbol.
        int row = 0;
        while (row < symbolWidths.length) {
            int position = row + 1;
            // Example with n = 3: y = 2 uses {0, 1}. Symbol 0 (position 1) starts at
            // widthPairs[0][1] = 1, symbol 1 at widthPairs[1][0] = 20 and symbol 2 at
            // widthPairs[1][1] = 189, each weight then tripling modulo 211.
            int row_to_use = StackedDataBarEncoder.stackRowSequence[y - 2][position / 2];
            int length = StackedDataBarEncoder.widthPairs[row_to_use][position % 2];

            x = 0;
            while (x < StackedDataBarEncoder.symbolWidth) {
                checksum += symbolWidths[row][x] * length;
                length = length * 3 % 211;
                checksum %= 211;
                if (flag) {
                    break;
                }
                x++;
            }

            if (flag) {
                break;
            }

            row++;
        }

        // The running sum stays in 0 to 210, and each symbol beyond three adds 211, e.g. five
        // symbols add 422; with two symbols the offset is -211. The result is encoded by
        // encodeSymbols, so it must not exceed 4191.
        return checksum + (symbolWidths.length - 3) * 211;
    }

    private static int[] buildRows(int[][] symbolWidths, int[][] checksumWidths) {
        boolean flag = Config.flag;
        int writeIndex = 0;
        int symbolIndex = 0;
        // The output holds the checksum symbol plus n symbols at 8 widths each and (n + 2) / 2
        // finders at 5 widths each, e.g. 32 + 10 = 42 for n = 3.
        int lengthDivisor = 3;

        // Create the 'rows' array.
        int[] rows = new int[(symbolWidths.length + 1) * 8 + (symbolWidths.length + 1 + 1) / 2 * 5];
        // Build the pattern rows.
        int[][] patternRows = StackedDataBarEncoder.buildPatternRows((symbolWidths.length + 1 + 1) / 2);
        int x;
        int y;

        // Example with n = 3 and two finders: x = 0 checksum, 1 finder 0, 2 symbol 0 reversed, 3
        // symbol 1, 4 finder 1, 5 symbol 2 reversed; writeIndex ends at the array length.
        for(x = 0; x < symbolWidths.length + 1 + patternRows.length; x++) {
            element: {
                if (x == 0) {
                    // Start with the checksum symbol.
                    for(y = 0; y < 8; y++) {
                        rows[writeIndex++] = checksumWidths[0][y];
                        if (flag) {
                            break;
                        }
                    }

                    if (!flag) {
                        break element;
                    }
                }

                // After the checksum at x = 0, slots cycle: 1 is a finder, 0 is a symbol written
                // forward, and 2 is a symbol written reversed. symbolIndex counts only the symbols.
                int position = x % lengthDivisor;
                if (position == 1) {
                    for(y = 0; y < 5; y++) {
                        // x / 3 numbers the finders: x = 1, 4 and 7 give finders 0, 1 and 2.
                        rows[writeIndex++] = patternRows[x / 3][y];
                        if (flag) {
                            break;
                        }
                    }

                    if (!flag) {
                        break element;
                    }
                }

                symbol: {
                    if (position == 0) {
                        for(y = 0; y < 8; y++) {
                            rows[writeIndex++] = symbolWidths[symbolIndex][y];
                            if (flag) {
                                break;
                            }
                        }

                        // Leaving the block here skips the reversed copy, so a forward symbol is
                        // written once.
                        if (!flag) {
                            break symbol;
                        }
                    }

                    // The remaining positions take the symbol reversed.
                    for(y = 0; y < 8; y++) {
                        rows[writeIndex++] = symbolWidths[symbolIndex][7 - y];
                        if (flag) {
                            break;
                        }
                    }
                }

                // Only symbol slots reach this line, because the checksum and finder branches
                // leave the element block first.
                symbolIndex++;
            }

            if (flag) {
                break;
            }
        }

        return rows;
    }

    /**
     * Needs between 2 and 11 rows, the range stackRowSequence covers; its row rows - 2 has exactly
     * rows entries. Example: 2 rows give finders 0 and 1, {1, 8, 4, 1, 1} and {1, 1, 4, 8, 1}.
     */
    private static int[][] buildPatternRows(int rows) {
        // Create the 'pattern' array.
        int[][] patterns = new int[rows][5];

        // Build out the rows.
        int rowIndex = 0;
        while (rowIndex < rows) {
            int row_to_use = StackedDataBarEncoder.stackRowSequence[rows - 2][rowIndex];

            // Get the row.
            int[] row = StackedDataBarEncoder.symbolPatterns[row_to_use];

            // Add the row values to the 'pattern' array.
            int column = 0;
            while (column < 5) {
                patterns[rowIndex][column] = row[column];
                if (Config.flag) {
                    break;
                }
                column++;
            }

            if (Config.flag) {
                break;
            }

            rowIndex++;
        }

        return patterns;
    }
}
