/*
 * Stand-in for androsmex (de.tsenger.androsmex.mrtd.DG1_Dnie), which is not served. Reads the DNIe's
 * machine readable zone (tag 5F1F, three lines of 30 characters) from the DG1 bytes it is given.
 * Dates are given as in the MRZ, YYMMDD.
 */
package de.tsenger.androsmex.mrtd;

public class DG1_Dnie {
    private final String sMrz;

    public DG1_Dnie(byte[] rawBytes) {
        String sValue = Tlv.findString(rawBytes, 0x5F1F);
        StringBuilder sb = new StringBuilder(sValue == null ? "" : sValue);
        while (sb.length() < 90)
            sb.append('<');
        sMrz = sb.toString();
    }

    private String field(int nStart, int nEnd) {
        return sMrz.substring(nStart, nEnd).replace('<', ' ').trim();
    }

    public String getDocType() {
        return field(0, 2);
    }

    public String getIssuer() {
        return field(2, 5);
    }

    public String getDocNumber() {
        return field(5, 14);
    }

    public String getOptData() {
        return field(15, 30);
    }

    public String getDateOfBirth() {
        return field(30, 36);
    }

    public String getSex() {
        return field(37, 38);
    }

    public String getDateOfExpiry() {
        return field(38, 44);
    }

    public String getNationality() {
        return field(45, 48);
    }

    public String getSurname() {
        String sName = sMrz.substring(60, 90);
        int nSeparator = sName.indexOf("<<");
        return (nSeparator < 0 ? sName : sName.substring(0, nSeparator)).replace('<', ' ').trim();
    }

    public String getName() {
        String sName = sMrz.substring(60, 90);
        int nSeparator = sName.indexOf("<<");
        return nSeparator < 0 ? "" : sName.substring(nSeparator + 2).replace('<', ' ').trim();
    }
}
