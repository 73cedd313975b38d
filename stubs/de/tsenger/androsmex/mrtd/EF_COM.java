/*
 * Stand-in for androsmex (de.tsenger.androsmex.mrtd.EF_COM), which is not served. Reads the list of
 * data group tags (tag 5C) from the EF.COM bytes it is given.
 */
package de.tsenger.androsmex.mrtd;

public class EF_COM {
    private final byte[] tagList;

    public EF_COM(byte[] rawBytes) {
        byte[] value = Tlv.find(rawBytes, 0x5C);
        tagList = value == null ? new byte[0] : value;
    }

    public byte[] getTagList() {
        return tagList;
    }
}
