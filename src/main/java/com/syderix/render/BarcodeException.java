/*
 * Checked exception whose text lives in its own field, read with getErrorMessage; the no-argument
 * constructor takes defaultMessage as that shared public field stands at construction time.
 */
package com.syderix.render;

public class BarcodeException extends Exception {
	public static String errorPrefix = decode("");
	public static String errorSuffix = decode("");
	public static String defaultMessage = decode("");
	/**
	 * The superclass constructor never receives this text, so getMessage() returns null and
	 * callers must use getErrorMessage instead.
	 */
	private String message = null;

	public BarcodeException() {
		this.message = defaultMessage;
	}

	public BarcodeException(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return this.message;
	}

	// Reverses the string obfuscation: each character is XORed with a five-step rotating key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int keyStep = index % 5;
			chars[index] = (char) (chars[index] ^ (keyStep == 0 ? 120 : keyStep == 1 ? 48 : keyStep == 2 ? 107 : keyStep == 3 ? 96 : 103));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
