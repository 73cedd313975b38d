/*
 * Reports an error given either a Throwable or a message text, each optionally with a dialog click
 * listener.
 */
package com.pelvera.interfaces;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

public interface IErrorHandler {
    void handleError(@NonNull Throwable e);

    void handleError(@NonNull Throwable e, final DialogInterface.OnClickListener listener);

    void handleError(@NonNull CharSequence message);

    void handleError(@NonNull CharSequence message, final DialogInterface.OnClickListener listener);
}
