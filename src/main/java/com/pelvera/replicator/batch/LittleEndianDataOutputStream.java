package com.pelvera.replicator.batch;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Escribe enteros en orden little-endian (el byte menos significativo primero), el formato de las
 * batch de operaciones y de su cabecera.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream {

    public LittleEndianDataOutputStream(OutputStream dst) {
        super(dst);
    }

    public void writeByte(int nValue) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits, so writeInt needs no masking.
        out.write(nValue);
    }

    /**
     * For example, 0x12345678 is written as 78 56 34 12.
     */
    public void writeInt(int nValue) throws IOException {
        out.write(nValue);
        out.write(nValue >>> 8);
        out.write(nValue >>> 16);
        out.write(nValue >>> 24);
    }

    @Override
    public void write(byte[] data, int nOffset, int nLength) throws IOException {
        // FilterOutputStream writes arrays one byte at a time. This passes the whole block to the
        // underlying stream in one call.
        out.write(data, nOffset, nLength);
    }
}
