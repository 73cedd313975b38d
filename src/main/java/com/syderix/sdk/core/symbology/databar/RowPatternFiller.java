/*
 * Expands 42 run widths into rows of 50 binary cells in a caller-supplied grid. fillRowsEven
 * writes three rows: row 0 from the first 21 runs and row 2 from the last 21, each framed by two
 * fixed cells at either end, and row 1 computed cell by cell from them. fillRowsOdd writes five
 * rows: rows 0 and 4 are built the same way, rows 1 and 3 mostly invert them, and row 2
 * alternates. Both assume rows of at least 50 cells and at least 42 runs.
 */
package com.syderix.sdk.core.symbology.databar;

import com.syderix.writer.core.symbology.AbstractSymbology;

class RowPatternFiller {
    private static int oneValue;
    private static int zeroValue;
    private static int moduleLimit;
    private static int halfRowCount;
    private static int patternLength;

    static {
        RowPatternFiller.oneValue = 1;
        RowPatternFiller.zeroValue = 0;
        // The runs are split 21 and 21 between the top and bottom rows, and each row holds 2 + 46
        // + 2 = 50 cells when each half's runs sum to 46.
        RowPatternFiller.moduleLimit = 42;
        RowPatternFiller.halfRowCount = 21;
        RowPatternFiller.patternLength = 50;
    }

    /**
     * Runs with an even index become 0 cells and odd-indexed runs become 1 cells, so the data
     * starts with 0 after the 0, 1 frame. The fixed cells at 48 and 49 expect runs 0 to 20 to sum
     * to exactly 46; a larger sum runs into or past the end cells.
     */
    public static void fillRowsEven(int[][] something, int[] valueChanges) {
        int x;
        something[0][0] = RowPatternFiller.zeroValue;
        something[0][1] = RowPatternFiller.oneValue;
        int counter = 2;

        boolean flag = Config.flag;
        int y = 0;
        while(true) {
            if (y >= RowPatternFiller.halfRowCount) {
                break;
            }

            // Add the cells with the specified value.
            for(x = 0; ; x++) {
                if (x >= valueChanges[y]) {
                    break;
                }

                int nextItem = counter++;
                something[0][nextItem] = y % 2;
                if (flag) {
                    break;
                }
            }

            y++;
            if (flag) {
                break;
            }
        }

        something[0][RowPatternFiller.patternLength - 2] = RowPatternFiller.oneValue;
        something[0][RowPatternFiller.patternLength - 1] = RowPatternFiller.zeroValue;
        something[2][0] = RowPatternFiller.oneValue;
        something[2][1] = RowPatternFiller.zeroValue;
        counter = 2;

        // Run 21 is odd-indexed, so the bottom row's data starts with 1 cells after its inverted
        // 1, 0 frame.
        y = RowPatternFiller.halfRowCount;
        do {
            if (y >= RowPatternFiller.moduleLimit) {
                break;
            }

            for(x = 0; ; x++) {
                if (x >= valueChanges[y]) {
                    break;
                }

                int nextItem = counter++;
                something[2][nextItem] = y % 2;
                if (flag) {
                    break;
                }
            }

            y++;
        }
        while (!flag);

        something[2][RowPatternFiller.patternLength - 2] = RowPatternFiller.zeroValue;
        something[2][RowPatternFiller.patternLength - 1] = RowPatternFiller.oneValue;
        y = 0;

        // Derive row 1 from rows 0 and 2; the four cells at each end stay zero.
        do {
            if (y >= RowPatternFiller.patternLength) {
                return;
            }

            fill: {
                if (y < 4 || y >= RowPatternFiller.patternLength - 4) {
                    something[1][y] = RowPatternFiller.zeroValue;
                    if (!flag) {
                        break fill;
                    }
                }

                // Where rows 0 and 2 agree, row 1 takes the opposite value; where they differ, it
                // flips its own previous cell, which exists because y is at least 4 here. Example:
                // with row1[3] = 0 and rows 0 and 2 differing at 4 and 5, row 1 gets 1 then 0.
                if (something[0][y] == something[2][y]) {
                    something[1][y] = something[0][y] == RowPatternFiller.zeroValue ? RowPatternFiller.oneValue : RowPatternFiller.zeroValue;
                    if (!flag) {
                        break fill;
                    }
                }

                something[1][y] = something[1][y - 1] == RowPatternFiller.zeroValue ? RowPatternFiller.oneValue : RowPatternFiller.zeroValue;
            }

            y++;
        }
        while (!flag);
    }

    /**
     * Row 1 is the inverse of row 0 and row 3 the inverse of row 4, except inside runs 8, 10 and
     * 32, where each cell after a run's first flips the previous cell instead. Example: a run of
     * three 0 cells at y = 8 gives row 1 the cells 1, 0, 1 rather than 1, 1, 1.
     */
    public static void fillRowsOdd(int[][] something, int[] valueChanges) {
        int x;
        int y;
        boolean flag = Config.flag;
        something[0][0] = RowPatternFiller.zeroValue;
        something[0][1] = RowPatternFiller.oneValue;
        int counter = 2;

        for(y = 0; ; y++) {
            if (y >= RowPatternFiller.halfRowCount) {
                break;
            }

            for(x = 0; ; x++) {
                if (x >= valueChanges[y]) {
                    break;
                }

                int valFill = counter;
                something[0][counter++] = (y % 2);
                something[1][valFill] = ((something[0][valFill] == RowPatternFiller.zeroValue ? 1 : 0));

                if ((y == 8 || y == 10) && x != 0) {
                    // counter has already advanced, so counter - 2 is valFill - 1, the cell just
                    // before this one.
                    something[1][valFill] = ((something[1][counter - 2] == RowPatternFiller.zeroValue ? 1 : 0));
                }

                if (flag) {
                    break;
                }
            }

            if (flag) {
                break;
            }
        }

        something[0][RowPatternFiller.patternLength - 2] = RowPatternFiller.oneValue;
        something[0][RowPatternFiller.patternLength - 1] = RowPatternFiller.zeroValue;
        something[4][0] = RowPatternFiller.oneValue;
        something[4][1] = RowPatternFiller.zeroValue;
        counter = 2;
        y = RowPatternFiller.halfRowCount;
        do {
            if (y >= RowPatternFiller.moduleLimit) {
                break;
            }

            for (x = 0; ; x ++) {
                if (x >= valueChanges[y]) {
                    break;
                }

                int nextItem = counter;
                something[4][counter++] = (y % 2);
                something[3][nextItem] = ((something[4][nextItem] == RowPatternFiller.zeroValue ? 1 : 0));

                if (y == RowPatternFiller.halfRowCount + 11 && x != 0) {
                    something[3][nextItem] = ((something[3][counter - 2] == RowPatternFiller.zeroValue ? 1 : 0));
                }

                if (flag) {
                    break;
                }
            }

            y++;
            if (flag) {
                break;
            }
        }
        while (true);

        something[4][RowPatternFiller.patternLength - 2] = RowPatternFiller.zeroValue;
        something[4][RowPatternFiller.patternLength - 1] = RowPatternFiller.oneValue;
        // Row 2 alternates 0 and 1 by column parity. The four cells at each end of rows 1, 2 and 3
        // are cleared, which also overwrites the inverted values written at columns 2, 3, 46 and
        // 47 of rows 1 and 3.
        for(y = 0; ; y++) {
            if (y >= RowPatternFiller.patternLength) {
                break;
            }

            if (y < 4 || y >= RowPatternFiller.patternLength - 4) {
                something[1][y] = RowPatternFiller.zeroValue;
                something[2][y] = RowPatternFiller.zeroValue;
                something[3][y] = RowPatternFiller.zeroValue;
                if (flag) {
                    something[2][y] = y % 2;
                }
            }
            else {
                something[2][y] = y % 2;
            }

            if (flag) {
                break;
            }
        }

        if (AbstractSymbology.marker != 0) {
            Config.flag = !flag;
        }
    }
}
