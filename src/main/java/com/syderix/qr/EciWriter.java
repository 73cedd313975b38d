/*
 * Writes indicator 7 and then the value. Below 128 it uses one byte; below 16384 it uses two bytes
 * after adding 0x8000; otherwise it uses three bytes after adding 0xC00000. For example, 1000
 * becomes 0x83E8 and is written as 0x83 then 0xE8. With toggled set the method falls through and
 * writes every applicable form.
 */
package com.syderix.qr;

class EciWriter {

    public static void appendEci(BitWriter writer, int eciValue) {
        boolean looper = QrBarcode.toggled;

        writer.appendBits(7, 4); // Mode indicator

        if (eciValue < 128) {
            writer.appendBits(eciValue, 8); // Single-byte ECI
            if (!looper) return;
        }

        if (eciValue < 16384) {
            int twoByteValue = 32768 + eciValue;
            writer.appendBits((twoByteValue >> 8) & 0xFF, 8); // High byte
            writer.appendBits(twoByteValue & 0xFF, 8);         // Low byte
            if (!looper) return;
        }

        int threeByteValue = eciValue + 12582912;
        writer.appendBits((threeByteValue >> 16) & 0xFF, 8); // Highest byte
        writer.appendBits((threeByteValue >> 8) & 0xFF, 8);  // Middle byte
        writer.appendBits(threeByteValue & 0xFF, 8);         // Lowest byte
    }
}
