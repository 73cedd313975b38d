/*
 * Wraps another InputStream and reads single bytes from it, building 32-bit ints least significant
 * byte first.
 */
package com.jaltemex.common;

import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends InputStream {

    private InputStream m_source;

    public LittleEndianDataInputStream(InputStream src){
        m_source = src;
    }

    public byte readByte() throws IOException {
        return (byte)read();
    }

    public int readInt() throws IOException {
        // Java evaluates the operands left to right, so the first byte read is the lowest: bytes
        // 01 00 00 00 give 1.
        return readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | readByte() << 24;
    }

    @Override
    public int read() throws IOException {
        return m_source.read();
    }
}
