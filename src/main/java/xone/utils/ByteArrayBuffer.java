package xone.utils;

/**
 * Growable byte array. buffer() hands out the backing array itself, so a stream can read straight
 * into it and setLength then marks how many bytes are valid.
 */
public class ByteArrayBuffer {

    private byte[] m_buffer;
    private int m_nLength;

    public ByteArrayBuffer(int nCapacity) {
        m_buffer = new byte[nCapacity];
    }

    private void expand(int nNewLength) {
        // Doubles the capacity, or grows to exactly nNewLength when doubling is too little:
        // capacity 16 needing 40 gives 40, needing 20 gives 32. A capacity of 0 still grows, since
        // the max takes nNewLength. Only the m_nLength valid bytes are copied.
        byte[] newBuffer = new byte[Math.max(m_buffer.length << 1, nNewLength)];
        System.arraycopy(m_buffer, 0, newBuffer, 0, m_nLength);
        m_buffer = newBuffer;
    }

    public void append(byte[] data, int nOffset, int nLength) {
        int nNewLength = m_nLength + nLength;
        if (nNewLength > m_buffer.length)
            expand(nNewLength);
        System.arraycopy(data, nOffset, m_buffer, m_nLength, nLength);
        m_nLength = nNewLength;
    }

    public void append(byte[] data) {
        append(data, 0, data.length);
    }

    /**
     * Appends the low byte of nByte, so both a byte and the int of InputStream.read fit.
     */
    public void append(int nByte) {
        int nNewLength = m_nLength + 1;
        if (nNewLength > m_buffer.length)
            expand(nNewLength);
        m_buffer[m_nLength] = (byte) nByte;
        m_nLength = nNewLength;
    }

    /**
     * Keeps the capacity; later appends overwrite the old bytes.
     */
    public void clear() {
        m_nLength = 0;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[m_nLength];
        System.arraycopy(m_buffer, 0, result, 0, m_nLength);
        return result;
    }

    /**
     * The backing array, its whole capacity, not only the valid bytes.
     */
    public byte[] buffer() {
        return m_buffer;
    }

    /**
     * The caller keeps nLength between 0 and buffer().length, as after reading into buffer();
     * toByteArray and toString copy that many bytes.
     */
    public void setLength(int nLength) {
        m_nLength = nLength;
    }

    /**
     * The valid bytes as text in the platform default charset.
     */
    @Override
    public String toString() {
        return new String(m_buffer, 0, m_nLength);
    }
}
