/*
 * Unchecked exception with four constructor forms; CharSequence messages are turned into Strings
 * before reaching RuntimeException.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;

public class CssParseException extends RuntimeException {
    public CssParseException() {
        super();
    }

    public CssParseException(@NonNull CharSequence message) {
        super(message.toString());
    }

    public CssParseException(@NonNull Throwable cause) {
        super(cause);
    }

    public CssParseException(@NonNull CharSequence message, @NonNull Throwable cause) {
        super(message.toString(), cause);
    }
}
