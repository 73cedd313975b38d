/*
 * Stand-in for androsmex (de.tsenger.androsmex.mrtd.DG7), which is not served. Takes the displayed
 * signature image (tag 5F43) from the DG7 bytes it is given.
 */
package de.tsenger.androsmex.mrtd;

public class DG7 {
    private final byte[] imageBytes;

    public DG7(byte[] rawBytes) {
        imageBytes = Tlv.find(rawBytes, 0x5F43);
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
