/*
 * An in-memory byte buffer that writes 32-bit ints least significant byte first, matching the
 * layout LittleEndianDataInputStream.readInt reads.
 */
package com.jaltemex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class LittleEndianDataOutputStream extends ByteArrayOutputStream {
    public LittleEndianDataOutputStream() {
        super();
    }

    public LittleEndianDataOutputStream(int size) {
        super(size);
    }

    public void writeByte(int data) throws IOException {
        write(data);
    }

    public void writeInt(int data) throws IOException {
        writeByte((byte)(data & 0xff));
        writeByte((byte)((data & 0xff00) >> 8));
        writeByte((byte)((data & 0xff0000) >> 16));
        // The byte cast keeps only the low eight bits after the sign-extending shift, so
        // 0x12345678 is written as 78 56 34 12.
        writeByte((byte)((data & 0xff000000) >> 24));
    }
}
