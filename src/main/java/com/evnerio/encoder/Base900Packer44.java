/*
 * Packs a run of ASCII digits into base-900 codewords. Each group of 44 digits, prefixed by a
 * leading 1, becomes 15 codewords, and a final shorter group of r digits becomes r / 3 + 1
 * codewords. Element 0 of the returned array holds how many codewords follow. Codewords from
 * emitter entries found at the run's offset, and after each full 44-digit group, are spliced in at
 * those points through Base900Codec.
 */
package com.evnerio.encoder;

import com.evtanex.bignum.Int256;
import com.calnodor.rules.Emitter;
import com.calnodor.rules.SymbolEntry;

class Base900Packer44 {

    private static long digitValue(int c) {
        return c - 48;
    }

    public static int[] packFortyFourDigits(int[] data, int offset, int count, Emitter emitter) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int[] output = new int[count + 1];
        int fullGroups = count / 44;
        int remainder = count % 44;
        int position = 0;

        SymbolEntry entry = emitter.getEntryAt(offset);
        if (entry != null) {
            int[] headerCodes = Base900Codec.toCodewords(entry.getValue());
            System.arraycopy(headerCodes, 0, output, 1, headerCodes.length);
            position += headerCodes.length;
        }

        for (int i = 0; i < fullGroups; i++) {
            // Starting at 1 keeps leading zeros in the value. A 1 followed by 44 digits stays
            // below 900 to the 15th power, so 15 codewords always suffice.
            Int256 n = new Int256("1");
            for (int j = 0; j < 44; j++) {
                Int256 tenMulti = new Int256(10L);
                n = Int256.add(Int256.multiply(n, tenMulti), new Int256(digitValue(data[offset + (i * 44 + j)])));
                if (lfg != 0) {
                    break;
                }
            }

            // The lowest base-900 digit comes out first, so the next loop writes the digits
            // reversed to put the most significant one first.
            int[] groupBits = new int[15];
            for (int k = 0; k < 15; k++) {
                groupBits[k] = Int256.remainderInt(n, 900);
                n = Int256.divideInt(n, 900);
                if (lfg != 0) {
                    break;
                }
            }

            for (int k = 0; k < 15; k++) {
                position++;
                output[position] = groupBits[14 - k];
                if (lfg != 0) {
                    break;
                }
            }

            // entries placed at the start of the next group
            entry = emitter.getEntryAt((i + 1) * 44 + offset);
            if (entry != null) {
                int[] extraCodes = Base900Codec.toCodewords(entry.getValue());
                System.arraycopy(extraCodes, 0, output, position + 1, extraCodes.length);
                position += extraCodes.length;
            }

            if (lfg != 0) {
                break;
            }
        }

        if (remainder > 0) {
            Int256 n = new Int256("1");
            for (int i = 0; i < remainder; i++) {
                Int256 tenMulti = new Int256(10L);
                n = Int256.add(Int256.multiply(n, tenMulti), new Int256(digitValue(data[fullGroups * 44 + i + offset])));
                if (lfg != 0) {
                    break;
                }
            }

            // Example: 5 leftover digits with the leading 1 are at most 199999, which is below 900
            // squared, so 5 / 3 + 1 = 2 codewords.
            int chunkSize = remainder / 3 + 1;
            int[] groupBits = new int[chunkSize];
            for (int k = 0; k < chunkSize; k++) {
                groupBits[k] = Int256.remainderInt(n, 900);
                n = Int256.divideInt(n, 900);
                if (lfg != 0) {
                    break;
                }
            }

            for (int k = 0; k < chunkSize; k++) {
                position++;
                output[position] = groupBits[chunkSize - 1 - k];
                if (lfg != 0) {
                    break;
                }
            }
        }

        output[0] = position;
        return output;
    }
}
