/*
 * Unchecked exception for permission failures that carries its message as a String.
 */
package com.pelvera.android.utils;

import androidx.annotation.NonNull;

public class PermissionsException extends RuntimeException {
    public PermissionsException(@NonNull CharSequence message) {
        super(message.toString());
    }
}
