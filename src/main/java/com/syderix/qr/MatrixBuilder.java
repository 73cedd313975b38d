package com.syderix.qr;

/**
 * Lays out a QR Code symbol as the cell codes QrMaskSelector reads: 0 and 1 for the light and dark
 * function modules (finders, separators, timing, alignment, dark module, format and version
 * information), 2 for the remainder bits, and (k + 1) * 10 + b for bit b - 1 of codeword k, where
 * b runs from 8 (the most significant bit) down to 1 in placement order.
 */
class MatrixBuilder {

    private static final int EMPTY = -1;

    private int[][] cells;
    private int size;

    public MatrixBuilder() {
    }

    /**
     * correctionLevel is 0 for L, 1 for M, 2 for Q and 3 for H; alignCenters is the version's row
     * of Constants.VERSION_DATA.
     */
    public int[][] build(int version, int correctionLevel, int maskPattern, int[] alignCenters) {
        // Version 1 gives 21 modules per side, and version 40 gives 177.
        size = 17 + 4 * version;
        cells = new int[size][size];
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                cells[i][j] = EMPTY;
            }
        }
        addFinder(0, 0);
        addFinder(0, size - 7);
        addFinder(size - 7, 0);
        for (int i = 0; i < alignCenters.length; i++) {
            for (int j = 0; j < alignCenters.length; j++) {
                // the three corners taken by finders get none
                if (cells[alignCenters[i]][alignCenters[j]] == EMPTY) {
                    addAlignment(alignCenters[i], alignCenters[j]);
                }
            }
        }
        // Timing is written after the alignment patterns. Where they cross row or column 6, both
        // make even indexes dark, so with even centre positions the values agree.
        for (int k = 8; k < size - 8; k++) {
            // Even indexes are dark: k = 8 gives 1, k = 9 gives 0.
            cells[6][k] = (k + 1) % 2;
            cells[k][6] = (k + 1) % 2;
        }
        addFormat(correctionLevel, maskPattern);
        if (version >= 7) {
            addVersion(version);
        }
        // Data goes last, because it fills only the cells every earlier step left EMPTY.
        addData();
        return cells;
    }

    // Finder with its light separator, clipped at the symbol edge.
    private void addFinder(int top, int left) {
        for (int i = -1; i <= 7; i++) {
            for (int j = -1; j <= 7; j++) {
                int row = top + i;
                int column = left + j;
                if (row < 0 || row >= size || column < 0 || column >= size) {
                    continue;
                }
                // ring is the distance from the centre cell. 0 and 1 form the dark 3 x 3 core, 2
                // the light ring, 3 the dark border and 4 the light separator.
                int ring = Math.max(Math.abs(i - 3), Math.abs(j - 3));
                cells[row][column] = (ring == 2 || ring == 4) ? 0 : 1;
            }
        }
    }

    private void addAlignment(int centerRow, int centerColumn) {
        for (int i = -2; i <= 2; i++) {
            for (int j = -2; j <= 2; j++) {
                // Dark centre, a light ring at distance 1 and a dark border at distance 2.
                cells[centerRow + i][centerColumn + j] = Math.max(Math.abs(i), Math.abs(j)) == 1 ? 0 : 1;
            }
        }
    }

    /**
     * 15 bits: level and mask with a BCH(15,5) remainder, XOR 0x5412. Bit 0 goes to row 0 of
     * column 8 and to the last cell of row 8; the dark module sits above the lower copy.
     */
    private void addFormat(int correctionLevel, int maskPattern) {
        // The format field codes L, M, Q and H as 01, 00, 11 and 10, hence the lookup. With M and
        // mask 0 the data is 0, the remainder is 0, and the result is 0x5412.
        int data = ((new int[]{1, 0, 3, 2})[correctionLevel] << 3) | maskPattern;
        int bits = ((data << 10) | bchRemainder(data << 10, 0x537)) ^ 0x5412;
        for (int k = 0; k < 15; k++) {
            int bit = (bits >> k) & 1;
            // Row 6 and column 6 are skipped so the bits step over the timing patterns.
            int row = k < 6 ? k : (k < 8 ? k + 1 : 8);
            int column = k < 8 ? 8 : (k == 8 ? 7 : 14 - k);
            cells[row][column] = bit;
            if (k < 8) {
                cells[8][size - 1 - k] = bit;
            } else {
                cells[size - 15 + k][8] = bit;
            }
        }
        cells[size - 8][8] = 1;
    }

    // 18 bits: the version with a BCH(18,6) remainder, in the two 6 x 3 blocks.
    private void addVersion(int version) {
        // Version 7 gives 0x7000 plus remainder 0xC94, which is 0x7C94.
        int bits = (version << 12) | bchRemainder(version << 12, 0x1F25);
        for (int k = 0; k < 18; k++) {
            int bit = (bits >> k) & 1;
            // The top-right block is 6 rows by 3 columns, starting 11 columns from the right edge;
            // the bottom-left block is its transpose.
            cells[k / 3][size - 11 + k % 3] = bit;
            cells[size - 11 + k % 3][k / 3] = bit;
        }
    }

    /**
     * Subtracts shifted copies of the generator until value is shorter than it, leaving at most 10
     * bits for 0x537 and 12 for 0x1F25. A value of 0 returns 0.
     */
    private static int bchRemainder(int value, int generator) {
        int generatorLength = 32 - Integer.numberOfLeadingZeros(generator);
        while (32 - Integer.numberOfLeadingZeros(value) >= generatorLength) {
            value ^= generator << (32 - Integer.numberOfLeadingZeros(value) - generatorLength);
        }
        return value;
    }

    /**
     * Fills the free cells two columns at a time from the bottom right, going up and down in turn
     * and stepping over the vertical timing column.
     */
    private void addData() {
        int bitIndex = 0;
        int capacity = 0;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                if (cells[i][j] == EMPTY) {
                    capacity++;
                }
            }
        }
        // Only whole codewords count, and the leftover cells become remainder bits. Version 2 has
        // 359 free cells, which gives 44 codewords and 7 remainder bits.
        int dataBits = capacity / 8 * 8;
        boolean upward = true;
        for (int right = size - 1; right > 0; right -= 2) {
            // Column 6 is the vertical timing pattern. After it the pairs are (5, 4), (3, 2) and
            // (1, 0).
            if (right == 6) {
                right--;
            }
            for (int step = 0; step < size; step++) {
                int row = upward ? size - 1 - step : step;
                for (int j = 0; j < 2; j++) {
                    // Cells taken by function patterns are skipped without using a bit.
                    if (cells[row][right - j] != EMPTY) {
                        continue;
                    }
                    // bitIndex 0 gives 18 (codeword 0, b 8), bitIndex 7 gives 11 and bitIndex 8
                    // gives 28.
                    cells[row][right - j] = bitIndex < dataBits ? (bitIndex / 8 + 1) * 10 + 8 - bitIndex % 8 : 2;
                    bitIndex++;
                }
            }
            upward = !upward;
        }
    }
}
