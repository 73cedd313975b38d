package com.pelvera.android.blelibrary.core.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Formats raw GATT byte values as readable hex for logging.
 */
public class ParserUtils {
    protected final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Parse BluetoothGattCharacteristic input to hex string.
     *
     * @param characteristic characteristic from which you've to extract the string.
     */
    public static String parse(final BluetoothGattCharacteristic characteristic) {
        final byte[] data = characteristic.getValue();

        // A null value from the characteristic falls through to the empty-string case below.
        return parse(data);
    }

    public static String parse(final BluetoothGattDescriptor descriptor) {
        final byte[] data = descriptor.getValue();

        return parse(data);
    }


    /**
     * Parse byte array to string.
     *
     * @param data byte array from which you've to extract the string.
     */
    public static String parse(final byte[] data) {
        // Null and empty input both yield "" rather than the "(0x) " prefix.
        if (data == null || data.length == 0)
            return "";

        // Two hex digits per byte plus a dash between bytes, no trailing dash: 3 bytes need 3*3-1
        // = 8 chars.
        final char[] out = new char[data.length * 3 - 1];
        for (int j = 0; j < data.length; j++) {
            // Masking with 0xFF keeps negative bytes in 0..255 so the shifts index HEX_ARRAY in
            // range; -1 becomes 255 and prints "FF".
            int v = data[j] & 0xFF;
            out[j * 3] = HEX_ARRAY[v >>> 4];
            out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];

            if (j != data.length - 1)
                out[j * 3 + 2] = '-';


        }

        // For bytes 0x0A and 0xFF the result is "(0x) 0A-FF".
        return "(0x) " + new String(out);
    }


}
