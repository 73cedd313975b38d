/*
 * Corrects errors in place in interleaved Reed–Solomon codewords over GF(256), doing all
 * arithmetic through exponent and logarithm tables. decode picks a block layout from the static
 * tables by format index. For each interleaved block, loadMatrix builds syndromes and a linear
 * system, and eliminate's rank gives the error count. backSubstitute then yields locator
 * coefficients, findRoots searches for their roots, and a second solve through buildErrorMatrix,
 * eliminate and backSubstitute gives the error values, which are XORed into the words. The steps
 * pass results through the matrix, solution, syndromes, errorLocations and rowIndex fields, so
 * they must run in this order.
 */
package com.evtanex.bignum;

public class ReedSolomonDecoder {
    /**
     * Parallel tables indexed by format index: rowOffsets plus colOffsets gives the words per
     * block, colOffsets halved gives the unknown count, and rowCounts gives how many blocks are
     * interleaved.
     */
    private static final int[] rowOffsets;
    private static final int[] colOffsets;
    private static final int[] rowCounts;
    /**
     * Word count of the block being decoded; decodeWords sets it, and findRoots and the correction
     * step read it.
     */
    private int rowIndex;
    private int primitivePoly;
    private final int maxExponent;
    private final int groupOrder;
    private final int fieldSize;
    private final int matrixSize;
    private final int logTableSize;
    private int[] expTable;
    private int[] logTable;
    private int[] workRow;
    private int[] spare;
    private int[] syndromes;
    /**
     * Augmented linear system stored row by row with stride matrixSize; row r keeps its unknowns'
     * coefficients in columns 0..n-1 and the right-hand side in column n.
     */
    private int[] matrix;
    private int[] solution;
    /**
     * Exponents found by findRoots; 0 stands for an exponent equal to groupOrder.
     */
    private int[] errorLocations;

    /**
     * Solves the upper-triangular system left by eliminate from the last row upward, subtracting
     * known terms by XOR, since addition in GF(2^8) is XOR.
     */
    private void backSubstitute(final int syndromeCount) {
        for (int row = syndromeCount - 1; row >= 0; --row) {
            int value = this.matrix[this.matrixSize * row + syndromeCount];
            for (int col = syndromeCount - 1; col > row; --col) {
                value ^= this.multiply(this.solution[col], this.matrix[this.matrixSize * row + col]);
            }
            this.solution[row] = this.divide(value, this.matrix[this.matrixSize * row + row]);
        }
    }

    /**
     * Each term's exponent grows by its location once per equation, so equation e holds
     * alpha^(loc*(e+1)); a location and an exponent are both at most 254, so a single subtraction
     * of groupOrder keeps the sum in table range.
     */
    private void buildErrorMatrix(final int syndromeCount) {
        final int[] indices = new int[this.matrixSize];
        final int[] stringIndices = new int[this.matrixSize];
        for (int i = 0; i < syndromeCount; ++i) {
            indices[i] = (stringIndices[i] = this.errorLocations[i]);
        }
        for (int eqn = 0; eqn < syndromeCount; ++eqn) {
            for (int term = 0; term < syndromeCount; ++term) {
                this.matrix[this.matrixSize * eqn + term] = this.expTable[stringIndices[term]];
                stringIndices[term] += indices[term];
                if (stringIndices[term] > this.maxExponent) {
                    stringIndices[term] -= this.groupOrder;
                }
            }
            // The right-hand side is the matching syndrome, so the solution is the error
            // magnitudes.
            this.matrix[syndromeCount + this.matrixSize * eqn] = this.syndromes[eqn];
        }
        for (int i = 0; i < this.matrix.length; ++i) {
            System.out.println((i + 1) + "" + this.matrix[i]);
        }
    }

    private int decodeWords(final int[] receivedWords, final int formatInfo) {
        // Example: format index 0 gives j 3, colOffset 5 and rowCount 1, so one block of 8 words
        // with 2 unknowns.
        int j = ReedSolomonDecoder.rowOffsets[formatInfo];
        final int colOffset = ReedSolomonDecoder.colOffsets[formatInfo];
        final int rowCount = ReedSolomonDecoder.rowCounts[formatInfo];
        for (int i = 0; i < 16; ++i) {
            System.out.println((i + 1) + "" + this.matrix[i]);
        }
        int errors = 0;
        for (int rowOffset = 0; rowOffset < rowCount; ++rowOffset) {
            // From the ninth interleaved block on, each block holds one word fewer.
            if (rowOffset == 8) {
                --j;
            }
            this.rowIndex = j + colOffset;
            final int numSyndromes = colOffset / 2;
            this.loadMatrix(receivedWords, this.rowIndex, numSyndromes, rowCount, rowOffset);
            // The rank of the syndrome system is taken as the number of errors in this block; 0
            // leaves the block untouched.
            final int numDataRows = this.eliminate(numSyndromes);
            if (numDataRows > 0) {
                if (this.matrix[0] == 0) {
                    return -1;
                }
                this.backSubstitute(numDataRows);
                if (!this.findRoots(numDataRows)) {
                    return -1;
                }
                this.buildErrorMatrix(numDataRows);
                if (this.eliminate(numDataRows) != numDataRows) {
                    return -1;
                }
                this.backSubstitute(numDataRows);
                for (int col = 0; col < numDataRows; ++col) {
                    // Location e maps to block position rowIndex - e. For example, rowIndex 8 and
                    // e 3 fix block word 5, stored at 5*rowCount+rowOffset in the interleaved
                    // array.
                    final int row = this.rowIndex - ((this.errorLocations[col] != 0) ? this.errorLocations[col] : this.groupOrder);
                    final int index = row * rowCount + rowOffset;
                    receivedWords[index] ^= this.solution[col];
                }
            }
            errors += numDataRows;
        }
        return errors;
    }

    /**
     * Subtracts logarithms, then wraps a negative result by adding groupOrder. For example,
     * divide(2,4) gives 1-2 = -1, which becomes 254, that is alpha^-1.
     */
    private int divide(final int b, final int c) {
        if (b == 0 || c == 0) {
            return 0;
        }
        int sum = this.logTable[b] - this.logTable[c];
        if (sum < 0) {
            sum += this.groupOrder;
        }
        if (sum > this.maxExponent) {
            sum -= this.groupOrder;
        }
        return this.expTable[sum];
    }

    /**
     * Forward Gaussian elimination on the first numSyndromes rows; it returns how many pivot rows
     * were found.
     */
    private int eliminate(final int numSyndromes) {
        int row = 0;
        for (int col = 0; col < numSyndromes; ++col, ++row) {
            if (this.matrix[this.matrixSize * row + col] == 0) {
                int swapRow;
                for (swapRow = row + 1; swapRow < numSyndromes && this.matrix[this.matrixSize * swapRow + col] == 0; ++swapRow) {}
                // No nonzero pivot remains in this column, so the row is stepped back and the next
                // column reuses it; the final row count is therefore the rank.
                if (swapRow == numSyndromes) {
                    --row;
                    continue;
                }
                for (int c = col; c <= numSyndromes; ++c) {
                    final int ofs = this.matrixSize * swapRow + c;
                    final int temp = this.matrix[ofs];
                    this.matrix[this.matrixSize * swapRow + c] = this.matrix[this.matrixSize * row + c];
                    this.matrix[this.matrixSize * row + c] = temp;
                }
            }
            for (int r = row + 1; r < numSyndromes; ++r) {
                if (this.matrix[this.matrixSize * r + col] != 0) {
                    final int factor = this.divide(this.matrix[this.matrixSize * r + col], this.matrix[this.matrixSize * row + col]);
                    this.matrix[this.matrixSize * r + col] = 0;
                    for (int c = col + 1; c <= numSyndromes; ++c) {
                        final int ofs = this.matrixSize * r + c;
                        this.matrix[ofs] ^= this.multiply(factor, this.matrix[this.matrixSize * row + c]);
                    }
                }
            }
        }
        return row;
    }

    private boolean findRoots(final int errorCount) {
        final int[] errorIndices = new int[this.matrixSize];
        for (int l = 0; l < errorCount; ++l) {
            // Holds each coefficient as a logarithm so each search step is a subtraction; a zero
            // coefficient is masked at the XOR below.
            errorIndices[l] = this.logTable[this.solution[errorCount - 1 - l]];
        }
        int n = 0;
        for (int exponent = 1; exponent <= this.rowIndex; ++exponent) {
            int locatorValue = 1;
            for (int i = 0; i < errorCount; ++i) {
                // Term i is multiplied by alpha^-(i+1) each step, so at step k it is coefficient
                // times alpha^-(k(i+1)).
                errorIndices[i] -= i + 1;
                if (errorIndices[i] < 0) {
                    errorIndices[i] += this.groupOrder;
                }
                locatorValue ^= this.solution[errorCount - 1 - i] != 0 ? this.expTable[errorIndices[i]] : 0;
            }
            if (locatorValue == 0) {
                // A zero sum marks a root; the search stops early once as many roots as errors are
                // found.
                this.errorLocations[n++] = ((exponent < this.groupOrder) ? exponent : 0);
                if (n >= errorCount) {
                    break;
                }
            }
        }
        return n >= errorCount;
    }

    private int multiply(final int b, final int c) {
        if (b == 0 || c == 0) {
            return 0;
        }
        // Both logarithms are at most 254, so one subtraction brings any sum up to 508 below 255.
        // For example, logs 200 and 100 give 300, which becomes 45.
        int sum = this.logTable[b] + this.logTable[c];
        if (sum > this.maxExponent) {
            sum -= this.groupOrder;
        }
        return this.expTable[sum];
    }

    private void loadMatrix(final int[] receivedWords, final int numDataRows, final int numSyndromes, final int step, final int dataOffset) {
        System.out.println("" + receivedWords.length + "" + numDataRows + "" + numSyndromes + "" + step + "" + dataOffset);
        for (int i = 0; i < numDataRows; ++i) {
            int dataIndex = i * step + dataOffset;
            // Zero has no logarithm, so groupOrder marks it. Any other word is pre-multiplied by
            // alpha^(n-i), where n is numDataRows.
            int val = (receivedWords[dataIndex] != 0) ? this.logTable[receivedWords[dataIndex]] : this.groupOrder;
            if (val != this.groupOrder) {
                val += numDataRows - i;
                if (val > this.maxExponent) {
                    val -= this.groupOrder;
                }
            }
            this.workRow[i] = val;
        }
        for (int row = 0; row < numSyndromes * 2; ++row) {
            this.syndromes[row] = 0;
            for (int col = 0; col < numDataRows; ++col) {
                if (this.workRow[col] != this.groupOrder) {
                    this.syndromes[row] ^= this.expTable[this.workRow[col]];
                    // Advancing by n-col multiplies again, so syndrome r sums
                    // c_i*alpha^((n-i)(r+1)); 2*numSyndromes syndromes are made, enough for
                    // numSyndromes+1 columns in every row.
                    this.workRow[col] += numDataRows - col;
                    if (this.workRow[col] > this.maxExponent) {
                        this.workRow[col] -= this.groupOrder;
                    }
                }
            }
        }
        // Each matrix row holds a window of consecutive syndromes, shifted by one per row.
        int dest = 0;
        int src = 0;
        while (dest < this.matrixSize * numSyndromes) {
            for (int k = 0; k <= numSyndromes; ++k) {
                this.matrix[dest + k] = this.syndromes[src + k];
            }
            dest += this.matrixSize;
            ++src;
        }
    }

    public static void main(final String[] args) throws Exception {
        final int[] words = {};
        // Format index 26 selects j 16, colOffset 14 and rowCount 1: a single block of 30 words
        // with 7 unknowns.
        new ReedSolomonDecoder().decode(words, 26);
        for (int i = 0; i < words.length; ++i) {
            System.out.println((i + 1) + "" + words[i]);
        }
    }

    int decode(final int[] receivedWords, final int formatInfo) {
        return this.decodeWords(receivedWords, formatInfo);
    }

    ReedSolomonDecoder() {
        // 301 keeps bit 8, so XOR clears it after a shift overflows: 128 shifts to 256, and
        // 256^301 is 45.
        this.primitivePoly = 301;
        this.maxExponent = 254;
        this.groupOrder = 255;
        this.fieldSize = 256;
        this.matrixSize = 37;
        this.logTableSize = this.fieldSize;
        this.expTable = new int[this.groupOrder];
        this.logTable = new int[this.logTableSize];
        for (int i = 0; i < this.fieldSize; ++i) {
            // Leaves logTable[0] at 0, a value that never counts, since multiply and divide return
            // 0 for zero operands first.
            this.logTable[i] = 0;
        }
        // Build the GF(256) exponent and logarithm tables.
        int arg = 1;
        for (int exponent = 0; exponent < this.groupOrder; ++exponent) {
            this.expTable[exponent] = arg;
            this.logTable[arg] = exponent;
            arg <<= 1;
            if (arg > this.groupOrder) {
                arg ^= this.primitivePoly;
            }
        }
        this.workRow = new int[this.logTableSize];
        this.spare = new int[this.logTableSize];
        this.syndromes = new int[this.logTableSize];
        // Rows have stride matrixSize, with ten rows beyond matrixSize as headroom.
        this.matrix = new int[(this.matrixSize + 10) * this.matrixSize];
        this.solution = new int[this.matrixSize];
        this.errorLocations = new int[this.matrixSize];
    }
    static {
        rowOffsets = new int[] { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175, 163, 156, 5, 10, 16, 22, 32, 49 };
        colOffsets = new int[] { 5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7, 11, 14, 18, 24, 28 };
        rowCounts = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1 };
    }
}
