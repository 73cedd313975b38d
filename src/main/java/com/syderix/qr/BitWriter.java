/*
 * Accumulates a bit stream, most significant bit first, in 32-bit ints and reads it back as bytes.
 * byteIndex is the current int, and bitOffset is the next bit position in it, counting down from
 * 31.
 */
package com.syderix.qr;

class BitWriter {

    private int[] buffer;
    private int byteIndex;
    private int bitOffset;
    private static final int SEED = 3706;
    /**
     * The buffer never grows: 1000 ints hold 32000 bits.
     */
    private static final int INITIAL_CAPACITY = 1000;

    public BitWriter() {
        this.buffer = new int[INITIAL_CAPACITY];
        this.reset();
    }

    /**
     * ORs into the buffer, so it depends on the target bit being 0. reset rewinds the position but
     * keeps the earlier contents.
     */
    private void appendBit(int bit) {
        this.buffer[this.byteIndex] = this.buffer[this.byteIndex] | (bit << this.bitOffset);
        this.advance(1);
    }

    private void advance(int stride) {
        this.byteIndex += stride / 32;
        this.bitOffset -= stride % 32;
        if (this.bitOffset < 0) {
            this.byteIndex++;
            this.bitOffset += 32;
        }
    }

    public void reset() {
        this.byteIndex = 0;
        this.bitOffset = 31;
    }

    /**
     * Writes the low bitCount bits of value, highest first: appendBits(5, 4) writes 0101.
     */
    public void appendBits(int value, int bitCount) {
        boolean looper = QrBarcode.toggled;
        int i = 0;
        while (i < bitCount) {
            this.appendBit((value >> (bitCount - i - 1)) & 1);
            i++;
            if (looper) break;
        }
    }

    public void appendAll(int[] values, int bitCount) {
        boolean looper = QrBarcode.toggled;
        int i = 0;
        while (i < values.length) {
            this.appendBits(values[i], bitCount);
            i++;
            if (looper) break;
        }
    }

    /**
     * Counts the bits used in the current int, 31 - bitOffset, rounded up to whole bytes.
     * byteIndex 2 with bitOffset 20 holds 11 bits, giving 8 + 1 + 1 = 10.
     */
    public int getByteCount() {
        int byteCount = 0;

        if (this.bitOffset == 31) {
            byteCount = this.byteIndex * 4;
        } else if ((31 - this.bitOffset) % 8 == 0) {
            byteCount = (this.byteIndex * 4) + ((31 - this.bitOffset) / 8);
        } else {
            byteCount = (this.byteIndex * 4) + ((31 - this.bitOffset) / 8) + 1;
        }

        return byteCount;
    }

    /**
     * Returns null, not an empty array, when nothing was written. Each int yields its bytes high
     * byte first.
     */
    public int[] toByteArray() {
        boolean looper = QrBarcode.toggled;
        int byteCount = this.getByteCount();
        int[] result = null;

        if (byteCount != 0) {
            result = new int[byteCount];
            int i = 0;
            while (i < byteCount) {
                result[i] = (this.buffer[i / 4] >> ((3 - i % 4) * 8)) & 0xff;
                i++;
                if (looper) break;
            }
        }

        return result;
    }
}
