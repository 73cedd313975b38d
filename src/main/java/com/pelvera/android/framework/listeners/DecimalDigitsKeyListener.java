package com.pelvera.android.framework.listeners;

import android.text.method.DigitsKeyListener;

/**
 * Signed decimal input that takes both ',' and '.' as separators, whatever the locale; the typed
 * text is normalised to the locale's decimal mark when the value is read.
 */
public class DecimalDigitsKeyListener extends DigitsKeyListener {

    private static final char[] ACCEPTED_CHARS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', ','
    };

    public DecimalDigitsKeyListener() {
        // Sign and decimal point allowed.
        super(true, true);
    }

    /**
     * Replacing the accepted set lets ',' through even where the locale's own separator is '.'.
     */
    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }
}
