/*
 * Holds three static byte arrays and combines them into 64-byte outputs for key derivation.
 * getData XORs each byte of the first array with the second array read back to front.
 * getData(index) adds the first array byte by byte to a 64-byte window of the third array that
 * starts at index.
 */
package com.pelvera.android.securelib;

import java.io.ByteArrayOutputStream;

public class CryptoData
{
    // Key material
    private static byte [] firstData = new byte[64];

    private static byte [] secondData = new byte[64];

    private static byte [] thirdData = new byte[128];


    public static byte [] getData()
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        try
        {
            for (int i=0; i<firstData.length; i++)
            {
                os.write((byte) (firstData[i] ^ secondData[firstData.length - i - 1]));
            }

            return os.toByteArray();
        }
        finally
        {
            CryptoUtils.closeSafely(os);
        }
    }

    public static byte [] getData(int index)
    {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        try
        {
            for (int i=0; i<firstData.length; i++)
            {
                // The index must lie between 0 and 64 so that i + index stays inside the 128-byte
                // third array; each sum wraps modulo 256.
                os.write((byte) (thirdData[i + index] + firstData[i]));
            }

            return os.toByteArray();
        }
        finally
        {
            CryptoUtils.closeSafely(os);
        }
    }
}
