package com.pelvera.replicator.batch;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lee enteros en orden little-endian (el byte menos significativo primero), como los escribe
 * LittleEndianDataOutputStream en las batch y su cabecera.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

    public LittleEndianDataInputStream(InputStream src) {
        super(src);
    }

    /**
     * Throws EOFException at the end of the stream instead of returning -1 as a byte.
     */
    public byte readByte() throws IOException {
        // read() gives 0 to 255, or -1 at the end.
        int nValue = in.read();
        if (nValue < 0)
            throw new EOFException();
        return (byte) nValue;
    }

    /**
     * Four bytes, least significant first; each byte is masked, so 00 80 00 00 gives 0x8000.
     */
    public int readInt() throws IOException {
        int nResult = 0;
        for (int i = 0; i < 4; i++) {
            // Byte i is shifted by i*8, so 78 56 34 12 gives 0x12345678.
            nResult |= (readByte() & 0xff) << (i * 8);
        }
        return nResult;
    }
}
