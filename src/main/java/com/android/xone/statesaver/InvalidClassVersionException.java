package com.android.xone.statesaver;

/**
 * Saved data was written by another version of the class (or of Android) than the one reading it,
 * so its layout cannot be trusted.
 */
public class InvalidClassVersionException extends RuntimeException {

    /**
     * Unchecked, so callers of read() must catch it in addition to the declared exceptions.
     */
    public InvalidClassVersionException() {
        super("Saved data was written by a different class version");
    }
}
