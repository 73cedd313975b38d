/*
 * Unchecked exception that requires both a message, turned from any CharSequence into a String,
 * and a cause.
 */
package com.pelvera.exceptions;

import androidx.annotation.NonNull;

public class FormulaParseException extends RuntimeException {
    public FormulaParseException(@NonNull CharSequence message,
                                 @NonNull Throwable cause) {
        super(message.toString(), cause);
    }
}
