/*
 * Stand-in for androsmex (de.tsenger.androsmex.mrtd.DG2), which is not served. Takes the facial
 * image out of the biometric data block (tag 5F2E or 7F2E) of the DG2 bytes it is given, from the
 * start of its JPEG 2000 or JPEG data.
 */
package de.tsenger.androsmex.mrtd;

public class DG2 {
    private static final byte[][] IMAGE_STARTS = {
            {0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20},
            {(byte) 0xFF, 0x4F, (byte) 0xFF, 0x51},
            {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}
    };

    private final byte[] imageBytes;

    public DG2(byte[] rawBytes) {
        byte[] block = Tlv.find(rawBytes, 0x5F2E);
        if (block == null)
            block = Tlv.find(rawBytes, 0x7F2E);
        imageBytes = block == null ? null : fromImageStart(block);
    }

    private static byte[] fromImageStart(byte[] block) {
        for (int i = 0; i < block.length; i++) {
            for (byte[] start : IMAGE_STARTS) {
                int j = 0;
                while (j < start.length && i + j < block.length && block[i + j] == start[j])
                    j++;
                if (j == start.length) {
                    byte[] image = new byte[block.length - i];
                    System.arraycopy(block, i, image, 0, image.length);
                    return image;
                }
            }
        }
        return block;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
