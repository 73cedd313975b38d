/*
 * Part of the stand-in for androsmex (de.tsenger.androsmex.mrtd), which is not served: finds a tag
 * in BER-TLV encoded data group bytes, looking inside constructed tags too.
 */
package de.tsenger.androsmex.mrtd;

final class Tlv {
    private Tlv() {
    }

    static byte[] find(byte[] data, int nTag) {
        return data == null ? null : find(data, 0, data.length, nTag);
    }

    private static byte[] find(byte[] data, int nStart, int nEnd, int nTag) {
        int nPos = nStart;
        while (nPos < nEnd) {
            int nFirst = data[nPos++] & 0xFF;
            int nCurrentTag = nFirst;
            if ((nFirst & 0x1F) == 0x1F) {
                int b;
                do {
                    b = data[nPos++] & 0xFF;
                    nCurrentTag = (nCurrentTag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            int nLength = data[nPos++] & 0xFF;
            if (nLength > 0x80) {
                int nBytes = nLength & 0x7F;
                nLength = 0;
                for (int i = 0; i < nBytes; i++)
                    nLength = (nLength << 8) | (data[nPos++] & 0xFF);
            }
            if (nPos + nLength > nEnd)
                return null;
            if (nCurrentTag == nTag) {
                byte[] value = new byte[nLength];
                System.arraycopy(data, nPos, value, 0, nLength);
                return value;
            }
            if ((nFirst & 0x20) != 0) {
                byte[] value = find(data, nPos, nPos + nLength, nTag);
                if (value != null)
                    return value;
            }
            nPos += nLength;
        }
        return null;
    }

    static String findString(byte[] data, int nTag) {
        byte[] value = find(data, nTag);
        return value == null ? null : new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }
}
