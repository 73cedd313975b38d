/*
 * Static helpers for password-based AES keys, AES/CBC encryption and decryption, random bytes and
 * strings, JSON-to-byte conversion, and MD5 digests in hex or Base64. deriveKey turns a passphrase
 * and salt into a key with PBKDF2 using HMAC-SHA1. encryptAesData and decryptAesData then use that
 * key with an IV supplied by the caller, and generateRandomByteArray can provide the salt or the
 * IV. The string tags are public constants for callers and are not read anywhere in this class.
 */
package com.pelvera.android.securelib;

import android.annotation.TargetApi;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class CryptoHelper
{
	public static final String LOGONKEY_TAG = "logonkey";
	public static final String SALT_TAG = "salt";
	public static final String MASK_TAG = "mask";
	public static final String ISV_TAG = "isv";
	public static final String PASSPHRASE_TAG = "passphrase";

	@NonNull
    public static SecretKeySpec deriveKey(final @NonNull String passPhrase,
                                          final @NonNull byte [] salt,
                                          final int iterations,
                                          final int derivatedKeySizeInBit) throws InvalidKeySpecException, NoSuchAlgorithmException
	{
		final String algorithm = "PBKDF2WithHmacSHA1";

        // The key length comes from derivatedKeySizeInBit, e.g. 256 for AES-256, and the iteration
        // count sets how much work each derivation takes.
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterations, derivatedKeySizeInBit);

        final SecretKey secretKey  = SecretKeyFactory.getInstance(algorithm).generateSecret(pbeKeySpec);

        // Re-wraps the derived bytes as an AES key so that Cipher accepts it.
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
	}
	
	public static byte [] encryptAesData(final @NonNull byte [] data,
                                         final @NonNull SecretKeySpec keySpec,
                                         final @NonNull byte [] iv)
		throws NoSuchPaddingException, NoSuchAlgorithmException,
		InvalidAlgorithmParameterException, InvalidKeyException,
		BadPaddingException, IllegalBlockSizeException
	{
		// A null key can still arrive at run time despite the annotation; it is rejected with an
		// unchecked SecurityException before any cipher is created.
		if (keySpec == null)
			throw new SecurityException("Cryptography error. Key not initialized, cannot perform operation.");
		
        // The IV must be 16 bytes, the AES block size, or init throws
        // InvalidAlgorithmParameterException.
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);

        final Cipher encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of input give 32 bytes of output
        // and 16 give 32.
        return encryptCipher.doFinal(data);
	}
	
	@NonNull
    public static byte [] decryptAesData(final @NonNull byte [] data,
                                  final @NonNull SecretKeySpec secretKeySpec,
                                  final @NonNull byte [] iv)
		throws NoSuchPaddingException, NoSuchAlgorithmException,
		InvalidAlgorithmParameterException, InvalidKeyException,
		BadPaddingException, IllegalBlockSizeException
	{
		if (secretKeySpec == null)
			throw new SecurityException("Cryptography error. Key not initialized, cannot perform operation.");
		
        final IvParameterSpec ivSpec = new IvParameterSpec(iv);

        final Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);

        // A wrong key or IV usually shows up here as BadPaddingException, because the padding
        // check on the last block fails.
        return decryptCipher.doFinal(data);
	}

	public static byte [] generateRandomByteArray(final int keySizeInBytes)
	{
		final SecureRandom secureRandom = new SecureRandom();

		// A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
		final byte [] salt = new byte[keySizeInBytes];

		secureRandom.nextBytes(salt);

		return salt;
	}

	@NonNull
    public static String generateRandomStringByteArray(final int keySizeInBytes)
	{
		// Returns the bracketed decimal form, e.g. "[12, -5, 100]", rather than Base64 or hex;
		// once parsed as a JSONArray, toByteArray turns it back into bytes.
		return Arrays.toString(generateRandomByteArray(keySizeInBytes));
	}

	@NonNull
    public static String generateRandomPassword(final int radix)
	{
		final SecureRandom secureRandom = new SecureRandom();

		// Produces a random non-negative number of up to 130 bits in the given radix; with radix
		// 32 that is at most 26 characters.
		return new BigInteger(130, secureRandom).toString(radix);
	}
	
	public static byte [] toByteArray(final @NonNull JSONArray jsonArray) throws JSONException
	{
		final byte [] output = new byte[jsonArray.length()];
		
		for (int i=0; i<output.length; i++)
		{
			// Values outside -128..127 wrap, e.g. 200 becomes -56; a non-numeric element throws
			// JSONException.
			output[i] = (byte) jsonArray.getInt(i);
		}
		
		return output;
	}
	
	@NonNull
    @TargetApi(8)
	public static String md5(final @NonNull String string, final int opcode) throws NoSuchAlgorithmException
	{
		final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		messageDigest.update(string.getBytes());
		
		final byte [] messageDigestMD5 = messageDigest.digest();

		// Opcode 1 returns Base64 with flag 0 (DEFAULT), whose output ends in a newline; any other
		// value returns 32 lowercase hex characters.
		if (opcode == 1)
			return Base64.encodeToString(messageDigestMD5, 0);
		
		final StringBuilder stringBuffer = new StringBuilder();

		for (final byte b : messageDigestMD5)
		{
			final StringBuilder s = new StringBuilder(Integer.toHexString(0xFF & b));

			// Pads single-digit values so that 0x0A becomes "0a" rather than "a", which keeps
			// every byte at two characters.
			while(s.length() < 2)
			{
				s.insert(0, "0");
			}

			stringBuffer.append(s);
		}

		return stringBuffer.toString();
	}
}
