/*
 * Decrypts AES/CBC data, read whole from a file or stream, using a key derived from CryptoData's
 * stored bytes and an optional caller array. getDecryptedInputStream opens the file, hands it to
 * getDecryptedByteArray and wraps the plaintext in an in-memory stream. getDecryptedByteArray
 * buffers all of its input and then asks generateOwnData for a SHA-1 digest. The first 16 bytes of
 * that digest become the AES key.
 */
package com.pelvera.android.securelib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoFiles
{
	public static ByteArrayInputStream getDecryptedInputStream(final @NonNull File src, final @NonNull byte [] logonKeyArray)
			throws IOException, NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException
	{
		final FileInputStream fis = new FileInputStream(src);
		
		try
		{
			// The whole plaintext is held in memory; the file stream is closed in finally even if
			// reading or decryption throws.
			return new ByteArrayInputStream(getDecryptedByteArray(fis, logonKeyArray));
		}
		finally
		{
			CryptoUtils.closeSafely(fis);
		}
	}
	
	public static byte [] getDecryptedByteArray(final @NonNull InputStream is, final @Nullable byte [] logonKeyArray)
            throws IOException, NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException
    {
        final byte [] inputArray;

        final byte [] buff = new byte[4096];

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
        	int read;
            
        	do
        	{
        		// Copies the stream in 4 KB chunks until read signals end of stream with -1.
        		read = is.read(buff, 0, buff.length);

        		if (read > 0)
        			baos.write(buff, 0, read);
        	}
        	while (read > 0);
            
            inputArray = baos.toByteArray();
        }
        finally
        {
        	CryptoUtils.closeSafely(baos);
        }

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // A null array makes generateOwnData use its default window index of 0x11.
        final byte logonKey [] = generateOwnData(logonKeyArray);

        // The AES block size is 16, so the key is the first 16 of the 20 digest bytes, giving
        // AES-128.
        final byte [] keyBytes = new byte[cipher.getBlockSize()];
        final byte [] ivBytes = new byte[keyBytes.length];

        for (int i=0; i<keyBytes.length; i++)
        {
            keyBytes[i] = logonKey[i];
            ivBytes[i] = (byte)0;
        }

        final IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        final SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");

        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);

        return cipher.doFinal(inputArray);
    }

    private static byte [] generateOwnData(final @Nullable byte isv []) throws NoSuchAlgorithmException
    {
        final byte [] firstData = CryptoData.getData();

        byte index = (byte)0x11;

        if (isv != null)
        {
            byte temp = (byte)0;

            for (int i=0; i<isv.length; i++)
                temp += isv[i];

            temp = (byte)(temp & (byte)isv.length);
            temp |= (byte)isv.length;
            
            // Example: an isv of 3 bytes summing to 10 gives temp = 10 & 3 = 2, then 2 | 3 = 3,
            // and index = (3 << 3) % 64 = 24. For isv shorter than 128 bytes, temp stays within
            // 0..127, so index is one of 0, 8, ..., 56, which is a valid window for
            // getData(index).
            index = (byte)(((int)temp<<3)%64);
        }

        final byte [] secondData = CryptoData.getData(index);

        for (int i=0; i<firstData.length; i++)
        {
            // Each byte is the sum of the first output and the second output read back to front,
            // with its 8 bits reversed; e.g. a sum of 0x01 becomes 0x80.
            final int reflected = reflect((byte)(firstData[i] + secondData[secondData.length - i - 1]),8);

            firstData[i] = (byte) reflected;
        }

        // firstData is a fresh array from CryptoData.getData, so overwriting it in place leaves no
        // shared state; the result is 20 bytes.
        return MessageDigest.getInstance("SHA1").digest(firstData);
    }

    // Reverses the order of the lowest nBits bits of d
    private static int reflect(int d, int nBits)
    {
        int temp = 0;

        // Example with nBits 8: d = 0b00000110 yields 0b01100000, and bits above nBits are never
        // read.
        for (int i=1; i<(nBits + 1); i++)
        {
            if ((d & 0x01)!=0)
                temp |= 1 << (nBits - i);

            d >>>= 0x01;
        }

        return temp;
    }
}
