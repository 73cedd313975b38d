package com.syderix.qr;

/**
 * Selects one of the eight mask patterns by penalty score and builds the final masked matrix.
 * Cells in matrix are codes: 0 and 1 are fixed bits, 2 to 9 pass through unmasked, and 10 or more
 * point to a bit of formatBits. size must be set with setSize to the matrix side length before
 * selectBestMask or generate, because neither method sets it.
 */
class QrMaskSelector {

    private static final int DIGIT_GROUP     = 3;
    private static final int SEGMENT_LENGTH  = 3;
    /**
     * Added once per eleven-module window that matches either finder-like sequence.
     */
    private static final int FINDER_PENALTY  = 40;
    private static final int ESCAPE_LIMIT    = 10;

    /**
     * -1 means no pattern chosen yet. Any value outside 0 to 7 leaves every mask condition false,
     * so nothing is flipped.
     */
    private int maskPattern = -1;
    private int size        =  0;

    private int[][]     matrix       = null;
    private int[][]     baseModules  = null;
    private int[][]     resultMatrix = null;

    // Các nhóm bit được computeBaseModules() đọc cho cell có value >= 10.
    private int[]       formatBits   = null;

    private boolean[][] maskCondition = null;

    public QrMaskSelector() {
    }

    // =========================================================================
    // computeMaskCondition()
    //
    // Tạo mảng boolean[n][n] — cell nào cần XOR bit.
    //
    //   true  → mask pattern thỏa điều kiện → cell (value >= 10) bị flip
    //   false → giữ nguyên bit gốc
    //
    // Cell có value < 2 LUÔN nhận maskCondition = false.
    // =========================================================================

    private void computeMaskCondition() {

        // A fresh array each call, so flags from the previous pattern never carry over. Cells
        // coded 2 to 9 also get a flag here, but applyMask ignores it for them.
        this.maskCondition = new boolean[size][size];

        // i is the row and j is the column, matching the formulas below. Swapping them changes
        // patterns 2 and 4, which are not symmetric in i and j.
        for (int i = 0; i < size; i++) {

            for (int j = 0; j < size; j++) {

                // Cell có value < 2: không xét điều kiện mask.
                if (this.matrix[i][j] < 2) {
                    this.maskCondition[i][j] = false;
                    continue;
                }

                // Logic:
                // Quy luật: cell có tổng hai chỉ số chẵn thì i+j chẵn
                // -> (i+j) % 2 == 0.
                if (this.maskPattern == 0)
                    this.maskCondition[i][j] = ((i + j) % 2 == 0);

                // Logic:
                // Quy luật: cell nằm ở hàng chẵn thì i chẵn -> i % 2 == 0.
                if (this.maskPattern == 1)
                    this.maskCondition[i][j] = (i % 2 == 0);

                // Logic:
                // Quy luật: cell nằm ở cột là bội số của 3 thì j % 3 == 0.
                if (this.maskPattern == 2)
                    this.maskCondition[i][j] = (j % 3 == 0);

                // Logic:
                // Quy luật: cell có tổng hàng và cột chia hết cho 3 thì
                // (i+j) % 3 == 0.
                if (this.maskPattern == 3)
                    this.maskCondition[i][j] = ((i + j) % 3 == 0);

                // Logic:
                // Quy luật: chia bản đồ thành ô 2 dòng x 3 cột, cell thuộc ô
                // chẵn thì (floor(i/2) + floor(j/3)) % 2 == 0.
                if (this.maskPattern == 4)
                    this.maskCondition[i][j] = ((i / 2 + j / 3) % 2 == 0);

                // Logic:
                // Quy luật: tích tọa độ i*j chia hết cho cả 2 và 3.
                // -> (i*j) % 2 + (i*j) % 3 == 0.
                // Công thức tạo mask: ((i*j) % 2) + ((i*j) % 3).
                if (this.maskPattern == 5)
                    this.maskCondition[i][j] = ((i * j) % 2 + (i * j) % 3 == 0);

                // Logic:
                // Quy luật: tổng (i*j) % 2 + (i*j) % 3 là số chẵn.
                // -> ((i*j) % 2 + (i*j) % 3) % 2 == 0.
                // Công thức tạo mask: (((i*j) % 2) + ((i*j) % 3)) % 2.
                // Chữ "mod 2" dùng để lấy đuôi kết quả tổng của (i*j) mod 2 và (i*j) mod 3.
                if (this.maskPattern == 6)
                    this.maskCondition[i][j] = (((i * j) % 2 + (i * j) % 3) % 2 == 0);

                // Logic:
                // Quy luật: tổng (i+j) % 2 + (i*j) % 3 là số chẵn.
                // -> ((i+j) % 2 + (i*j) % 3) % 2 == 0.
                // Công thức tạo mask: (((i+j) % 2) + ((i*j) % 3)) % 2.
                // Chữ "mod 2" dùng để lấy đuôi kết quả tổng của (i+j) mod 2 với (i*j) mod 3.
                if (this.maskPattern == 7)
                    this.maskCondition[i][j] = (((i + j) % 2 + (i * j) % 3) % 2 == 0);

            }

        }

    }


    // =========================================================================
    // computeBaseModules()
    //
    // Đọc bit gốc và tạo ma trận baseModules để applyMask() XOR.
    //
    // value < 2    → baseModules = value%10 (giữ nguyên)
    // value ≥ 10   → baseModules = bit (value%10 - 1) của formatBits[value/10 - 1]
    // còn lại      → baseModules = 0
    //
    // =========================================================================

    private void computeBaseModules(int version) {

        // Only cells coded 10 or more need formatBits. If such cells exist, formatBits must be set
        // first, and it must have at least value/10 elements.
        this.baseModules = new int[size][size];

        for (int i = 0; i < size; i++) {

            for (int j = 0; j < size; j++) {

                if (this.matrix[i][j] < 2)
                    // Logic:
                    // Quy luật: cell có value 0 hoặc 1 thì giữ bit gốc.
                    // -> baseModules[i][j] = matrix[i][j] % 10.
                    this.baseModules[i][j] = this.matrix[i][j] % 10;

                else if (this.matrix[i][j] >= 10) {
                    // Logic:
                    // Quy luật: group = matrix[i][j] / 10 chọn phần tử của formatBits,
                    // order = matrix[i][j] % 10 là vị trí bit (bắt đầu từ 1).
                    // Công thức tạo base bit: baseModules = (formatBits[group - 1] >> (order - 1)) & 1.
                    int group;
                    int order;

                    // Example: a cell coded 23 gives group 2 and order 3, so it reads bit 2
                    // (counting from 0) of formatBits[1]. This works because order is at most 9,
                    // which leaves room for one group per tens digit.
                    group = this.matrix[i][j] / 10;

                    order = this.matrix[i][j] % 10;

                    // In Java, >> binds tighter than &, so this shifts first and then keeps the
                    // low bit.
                    this.baseModules[i][j] = this.formatBits[group - 1] >> (order - 1) & 1;
                }

                else
                    this.baseModules[i][j] = 0;

            }

        }

    }


    // =========================================================================
    // applyMask()
    //
    // Tạo resultMatrix từ matrix + baseModules + maskCondition:
    //
    //   Cell value < 2   → lấy bit gốc từ baseModules
    //   Cell value ≥ 10:
    //     mask = false   → lấy bit gốc từ baseModules
    //     mask = true    → đảo bit gốc: result = baseModules XOR 1
    //   Cell còn lại     → lấy bit gốc từ baseModules
    //
    // =========================================================================

    private void applyMask() {

        // The result depends on baseModules and maskCondition being rebuilt for the current matrix
        // and pattern first. selectBestMask and generate call the three steps in this order.
        this.resultMatrix = new int[size][size];

        for (int i = 0; i < size; i++) {

            for (int j = 0; j < size; j++) {

                if (this.matrix[i][j] < 2)
                    // Logic:
                    // Quy luật: cell có giá trị 0 hoặc 1 lấy bit gốc đã tính sẵn
                    // trong baseModules.
                    // -> resultMatrix[i][j] = baseModules[i][j].
                    this.resultMatrix[i][j] = this.baseModules[i][j];

                else if (this.matrix[i][j] >= 10)
                    // Logic:
                    // Quy luật: cell có giá trị từ 10 trở lên được áp mask.
                    // -> nếu mask false thì resultMatrix[i][j] = baseModules[i][j],
                    //    nếu mask true thì resultMatrix[i][j] = baseModules[i][j] XOR 1.
                    // Trong đó baseModules là bit gốc, còn phần XOR với 1 dùng để đảo bit.
                    if (this.maskCondition[i][j])
                        // Reverse bit.
                        this.resultMatrix[i][j] = this.baseModules[i][j] == 1 ? 0 : 1;

                    else
                        this.resultMatrix[i][j] = this.baseModules[i][j];
                else
                    // Logic:
                    // Quy luật: cell 2->9 lấy bit gốc trong baseModules.
                    // -> resultMatrix[i][j] = baseModules[i][j].
                    this.resultMatrix[i][j] = this.baseModules[i][j];

            }

        }

    }


    // =========================================================================
    // computePenalty()
    // =========================================================================

    private long computePenalty() {

        // Lower is better. The four terms are added with equal weight, so changing any constant
        // shifts which pattern wins.
        long penalty = this.runPenalty()
                + this.blockPenalty()
                + this.finderPenalty()
                + this.balancePenalty();

        return penalty;

    }


    // =========================================================================
    // runPenalty()
    //
    // Quét hàng ngang i rồi hàng dọc j đếm chuỗi module liên tiếp cùng màu.
    //   theo hàng i → bucket = resultMatrix[i]
    //   theo cột j → bucket = transpose(resultMatrix)[j] = resultMatrix[r][j] với r = 0..n-1
    //
    // =========================================================================

    private long runPenalty() {

        // A run of n equal modules, with n at least 5, adds 3 + (n - 5). For example, a run of 7
        // adds 5. This counts rows first, then columns.
        long score = 0;

        for (int i = 0; i < this.size; i++) {

            int current   = this.resultMatrix[i][0];
            int scale = 1;

            for (int j = 1; j < this.size; j++) {

                // The test j != size - 1 forces the else branch at the last column, so any run
                // still open is scored before the row ends.
                if (this.resultMatrix[i][j] == current && j != this.size - 1)
                    scale++;

                else {

                    if (scale >= 5)
                        score += this.SEGMENT_LENGTH + scale - 5;

                    current   = this.resultMatrix[i][j];
                    scale = 1;

                }

            }

        }

        // Same scan as for rows, but down each column with the indices swapped.
        for (int j = 0; j < this.size; j++) {

            int current   = this.resultMatrix[0][j];
            int scale = 1;

            for (int i = 1; i < this.size; i++) {

                if (this.resultMatrix[i][j] == current && i != this.size - 1)
                    scale++;

                else {

                    if (scale >= 5)
                        score += this.SEGMENT_LENGTH + scale - 5;

                    current   = this.resultMatrix[i][j];
                    scale = 1;

                }

            }

        }

        return score;

    }


    // =========================================================================
    // blockPenalty()
    // =========================================================================

    private long blockPenalty() {

        long bonus = 0;

        // Each 2x2 window with all four modules equal adds 3. Windows overlap, so a 3x3
        // single-colour block counts four times.
        for (int i = 0; i < this.size - 1; i++) {

            for (int j = 0; j < this.size - 1; j++)

                if (this.resultMatrix[i][j] == this.resultMatrix[i][j + 1]
                        && this.resultMatrix[i][j] == this.resultMatrix[i + 1][j]
                                && this.resultMatrix[i][j] == this.resultMatrix[i + 1][j + 1])

                    bonus += this.SEGMENT_LENGTH;

        }

        return bonus;

    }


    // =========================================================================
    // finderPenalty()
    //
    // Mẫu 1: đen trắng đen đen đen trắng đen trắng trắng trắng trắng
    // Mẫu 2: trắng trắng trắng trắng đen trắng đen đen đen trắng đen
    //
    // =========================================================================

    private long finderPenalty() {

        // Each window is 11 modules long (j to j+10), so nothing is counted when size is 10 or
        // less. The two checks cannot both match one window, because the first needs position j+10
        // dark and the second needs it light.
        long bonus = 0;

        for (int i = 0; i < this.size; i++) {

            for (int j = 0; j < this.size - 10; j++) {

                if (this.resultMatrix[i][j]     == 0
                        && this.resultMatrix[i][j + 1] == 0
                        && this.resultMatrix[i][j + 2] == 0
                        && this.resultMatrix[i][j + 3] == 0)

                    // Đủ 4 trắng trước, kiểm tra 7 bit sau.
                    if (this.resultMatrix[i][j + 4] == 1
                            && this.resultMatrix[i][j + 5] == 0
                            && this.resultMatrix[i][j + 6] == 1
                            && this.resultMatrix[i][j + 7] == 1
                            && this.resultMatrix[i][j + 8] == 1
                            && this.resultMatrix[i][j + 9] == 0
                            && this.resultMatrix[i][j + 10] == 1) {

                        bonus += this.FINDER_PENALTY;

                    }

                if (this.resultMatrix[i][j + 7] == 0
                        && this.resultMatrix[i][j + 8] == 0
                        && this.resultMatrix[i][j + 9] == 0
                        && this.resultMatrix[i][j + 10] == 0)

                    // Đủ 4 trắng sau, kiểm tra 7 bit trước.
                    if (this.resultMatrix[i][j]     == 1
                            && this.resultMatrix[i][j + 1] == 0
                            && this.resultMatrix[i][j + 2] == 1
                            && this.resultMatrix[i][j + 3] == 1
                            && this.resultMatrix[i][j + 4] == 1
                            && this.resultMatrix[i][j + 5] == 0
                            && this.resultMatrix[i][j + 6] == 1)

                        bonus += this.FINDER_PENALTY;

            }

        }

        // Same as the row scan with indices transposed: i is the column and j is the starting row.
        for (int i = 0; i < this.size; i++) {

            for (int j = 0; j < this.size - 10; j++) {

                if (this.resultMatrix[j][i]     == 0
                        && this.resultMatrix[j + 1][i] == 0
                        && this.resultMatrix[j + 2][i] == 0
                        && this.resultMatrix[j + 3][i] == 0)

                    // Đủ 4 trắng trước, kiểm tra 7 bit sau.
                    if (this.resultMatrix[j + 4][i] == 1
                            && this.resultMatrix[j + 5][i] == 0
                            && this.resultMatrix[j + 6][i] == 1
                            && this.resultMatrix[j + 7][i] == 1
                            && this.resultMatrix[j + 8][i] == 1
                            && this.resultMatrix[j + 9][i] == 0
                            && this.resultMatrix[j + 10][i] == 1) {

                        bonus += this.FINDER_PENALTY;

                    }

                if (this.resultMatrix[j + 7][i] == 0
                        && this.resultMatrix[j + 8][i] == 0
                        && this.resultMatrix[j + 9][i] == 0
                        && this.resultMatrix[j + 10][i] == 0)

                    // Đủ 4 trắng sau, kiểm tra 7 bit trước.
                    if (this.resultMatrix[j][i]     == 1
                            && this.resultMatrix[j + 1][i] == 0
                            && this.resultMatrix[j + 2][i] == 1
                            && this.resultMatrix[j + 3][i] == 1
                            && this.resultMatrix[j + 4][i] == 1
                            && this.resultMatrix[j + 5][i] == 0
                            && this.resultMatrix[j + 6][i] == 1)

                        bonus += this.FINDER_PENALTY;

            }

        }

        return bonus;

    }


    // =========================================================================
    // balancePenalty()
    // =========================================================================

    private long balancePenalty() {

        // Counts dark modules, where 1 means dark.
        int black = 0;

        for (int i = 0; i < this.size; i++)

            for (int j = 0; j < this.size; j++)

                if (this.resultMatrix[i][j] == 1)
                    black++;

        // Integer arithmetic at every step. Example: 60% dark gives |60-50| / 5 * 10 = 20. For 230
        // dark of 441 cells, 23000 / 441 = 52, and |52-50| / 5 = 0, so the result is 0. The score
        // rises only in whole 5% steps.
        return Math.abs(black * 100 / (this.size * this.size) - 50) / 5 * 10;

    }


    // =========================================================================
    // selectBestMask()
    //
    // Thử lần lượt cả 8 mask pattern, tính penalty score,
    // trả về mask có score thấp nhất.
    //
    // Với mỗi mask pattern, ma trận được dựng lại bằng MatrixBuilder.build()
    // rồi tính computeBaseModules() + computeMaskCondition() + applyMask()
    // qua this.matrix.
    //
    // =========================================================================

    public int selectBestMask(int version, int correctionLevel) {

        MatrixBuilder builder = new MatrixBuilder();

        // -1 marks that no score has been recorded yet, since real scores are never negative.
        long minPenaltyScore = -1;
        int  bestMask   =  0;

        for (int i = 0; i < 8; i++) {

            this.maskPattern = i;
            // version is 1-based, so VERSION_DATA is indexed with version - 1. The matrix is
            // rebuilt for each pattern, because build takes the pattern as an argument.
            this.matrix      = builder.build(
                    version,
                    correctionLevel,
                    this.maskPattern,
                    Constants.VERSION_DATA[version - 1]);

            this.computeBaseModules(version);
            this.computeMaskCondition();
            this.applyMask();

            long penaltyScore = computePenalty();

            // The strict < keeps the earlier pattern on a tie, so the lowest index wins among
            // equal scores.
            if (penaltyScore < minPenaltyScore || minPenaltyScore == -1) {

                minPenaltyScore = penaltyScore;
                bestMask   = i;

            }

        }

        return bestMask;

    }


    // =========================================================================
    // generate()
    //
    // Nhận mask pattern được chọn từ selectBestMask(), tái tạo ma trận kết quả
    // cuối cùng.
    //
    // Gán this.maskPattern và this.matrix từ MatrixBuilder.build(version,
    // correctionLevel, chosenMask, roleArray), rồi tính baseModules +
    // maskCondition + resultMatrix.
    //
    // =========================================================================

    public int[][] generate(int chosenMask, int version, int correctionLevel) {

        // Rebuilds everything for the chosen pattern, so the result does not depend on which
        // pattern selectBestMask evaluated last.
        this.maskPattern = chosenMask;
        this.matrix      = new MatrixBuilder().build(
                version,
                correctionLevel,
                this.maskPattern,
                Constants.VERSION_DATA[version - 1]);

        this.computeBaseModules(version);
        this.computeMaskCondition();
        this.applyMask();

        // Returns the internal array itself. A later generate or selectBestMask call replaces the
        // field but does not alter an array already returned.
        return this.resultMatrix;

    }


    // =========================================================================
    // Setter methods
    // =========================================================================

    public void setFormatBits(int[] formatBits) {

        this.formatBits = formatBits;

    }

    public void setMatrix(int[][] matrix) {

        this.matrix = matrix;

    }

    public void setMaskPattern(int maskPattern) {

        this.maskPattern = maskPattern;

    }

    public void setSize(int size) {

        this.size = size;

    }


    // =========================================================================
    // Getter methods
    // =========================================================================

    public int getMaskPattern() {

        return this.maskPattern;

    }

    public int getSize() {

        return this.size;

    }

    public int[] getFormatBits() {

        return this.formatBits;

    }

    public int[][] getMatrix() {

        return this.matrix;

    }

}
