/*
 * Packs byte values six at a time into five base-900 codewords, treating each group as a base-256
 * number. It copies the up to five leftover bytes unchanged, one per codeword. Element 0 of the
 * result holds the codeword count; for 8 bytes that is 5 + 2 = 7.
 */
package com.evnerio.encoder;

import com.evtanex.bignum.Int128;

class Base900Packer6 {

    public static int[] packSixDigits(int[] data, int offset, int count) {
        int lfg = Pdf417Encoder.sCompatFlag;
        int[] output = new int[count + 1];
        int fullGroups = count / 6;
        int remainder = count % 6;
        int position = 0;

        for (int i = 0; i < fullGroups; i++) {
            Int128 n = new Int128();
            for (int j = 0; j < 6; j++) {
                Int128 shiftValue = new Int128(256L);
                n = Int128.add(Int128.multiply(n, shiftValue), new Int128(data[i * 6 + j + offset]));
                if (lfg != 0) {
                    break;
                }
            }

            // 256 to the 6th is below 900 to the 5th, so five codewords hold any six bytes. They
            // are produced least significant first and written reversed.
            int[] groupBits = new int[5];
            for (int k = 0; k < 5; k++) {
                groupBits[k] = Int128.remainderInt(n, 900);
                n = Int128.divideInt(n, 900);
                if (lfg != 0) {
                    break;
                }
            }

            for (int k = 0; k < 5; k++) {
                position++;
                output[position] = groupBits[4 - k];
                if (lfg != 0) {
                    break;
                }
            }
            if (lfg != 0) {
                break;
            }
        }

        for (int i = 0; i < remainder; i++) {
            position++;
            output[position] = data[count - remainder + i + offset];
            if (lfg != 0) {
                break;
            }
        }

        output[0] = position;
        return output;
    }
}
