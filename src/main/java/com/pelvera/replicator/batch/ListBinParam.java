package com.pelvera.replicator.batch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Lista de parámetros nombre/valor de una operación (los mapeos campo -> ROWID), con el mismo
 * formato que RplCommand.SerializeBinParam: [CNT][KEY][0x00][VAL][0x00]..., CNT como entero
 * little-endian de 4 bytes.
 */
public class ListBinParam {

    private static final Charset CHARSET = Charset.forName("UTF-8");

    public static byte[] Serialize(Hashtable<String, String> maps) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(bos);

        // The count goes first and must equal the pairs written. Hashtable enumeration order is
        // unspecified, so pair order may vary between calls.
        dos.writeInt(maps.size());
        final Enumeration<String> keys = maps.keys();
        while (keys.hasMoreElements()) {
            final String strKey = keys.nextElement();
            // Keys and values must contain no zero byte, because Deserialize takes each zero as
            // the end of a text.
            dos.write(strKey.getBytes(CHARSET));
            dos.writeByte(0);
            dos.write(maps.get(strKey).getBytes(CHARSET));
            dos.writeByte(0);
        }
        dos.flush();
        return bos.toByteArray();
    }

    /**
     * Adds the pairs to maps and returns true when CNT pairs were found. Bytes after the last
     * pair (the batch adds a trailing zero) are ignored.
     */
    public static boolean Deserialize(byte[] data, Hashtable<String, String> maps) throws IOException {
        if (data == null || data.length < 4)
            return false;

        final int nCount = new LittleEndianDataInputStream(new ByteArrayInputStream(data)).readInt();
        int nRead = 0;
        int nStart = 4;
        String strKey = null;

        // Each zero byte ends a text, and texts alternate key, value. For example, CNT 1 followed
        // by "a\0b\0" gives a=b.
        for (int i = nStart; i < data.length && nRead < nCount; i++) {
            if (data[i] != 0)
                continue;

            final String strText = new String(data, nStart, i - nStart, CHARSET);
            if (strKey == null) {
                strKey = strText;
            } else {
                maps.put(strKey, strText);
                strKey = null;
                nRead++;
            }
            nStart = i + 1;
        }
        // False when the data ends before CNT pairs. The pairs already read stay in maps. A
        // negative CNT also gives false.
        return nRead == nCount;
    }
}
