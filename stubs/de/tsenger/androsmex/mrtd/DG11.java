/*
 * Stand-in for androsmex (de.tsenger.androsmex.mrtd.DG11), which is not served. Reads the
 * additional personal details (ICAO 9303 tags 5F0E to 5F18, 5F42) from the DG11 bytes it is given;
 * a missing field is null.
 */
package de.tsenger.androsmex.mrtd;

public class DG11 {
    private final byte[] rawBytes;

    public DG11(byte[] rawBytes) {
        this.rawBytes = rawBytes;
    }

    public String getIcaoName() {
        return Tlv.findString(rawBytes, 0x5F0E);
    }

    public String getOtherInfo() {
        return Tlv.findString(rawBytes, 0x5F0F);
    }

    public String getPersonalNumber() {
        return Tlv.findString(rawBytes, 0x5F10);
    }

    public String getBirthPlace() {
        return Tlv.findString(rawBytes, 0x5F11);
    }

    public String getPhone() {
        return Tlv.findString(rawBytes, 0x5F12);
    }

    public String getProfession() {
        return Tlv.findString(rawBytes, 0x5F13);
    }

    public String getTitle() {
        return Tlv.findString(rawBytes, 0x5F14);
    }

    public String getSummary() {
        return Tlv.findString(rawBytes, 0x5F15);
    }

    public String getCustodyInfo() {
        return Tlv.findString(rawBytes, 0x5F18);
    }

    /**
     * The address lines are separated by '<'; null past the last one.
     */
    public String getAddress(int nIndex) {
        String sAddress = Tlv.findString(rawBytes, 0x5F42);
        if (sAddress == null)
            return null;
        String[] lines = sAddress.split("<");
        return nIndex < lines.length ? lines[nIndex] : null;
    }
}
