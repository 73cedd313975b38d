/*
 * Answers the smart-card library's password prompts with one fixed PIN, and tells the DNIe manager
 * about an invalid password on every prompt after the first. It provides no Android context and
 * returns 0 for confirmation dialogs.
 */
package com.pelvera.android.dniemanager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import es.gob.jmulticard.ui.passwordcallback.DialogUIHandler;

public class PasswordHandler implements DialogUIHandler {

    private final DnieManagerImplementation dnieManager;
    private final CharSequence pin;

    /**
     * Stays true until the first PIN request, so only later requests count as rejections.
     */
    private boolean first;


    public PasswordHandler(@NonNull DnieManagerImplementation dnieManager, @NonNull CharSequence pin) {
        if (null == dnieManager) {
            throw new NullPointerException("DnieManager instance cannot be null");
        }
        // An empty PIN is also rejected with a NullPointerException.
        if (TextUtils.isEmpty(pin)) {
            throw new NullPointerException("PIN code cannot be null");
        }

        this.dnieManager = dnieManager;
        this.pin = pin;
        this.first = true;
    }

    @Override
    public Context getAndroidContext() {
        return null;
    }

    @Override
    public int showConfirmDialog(String message) {
        return 0;
    }

    @Override
    public char[] showPasswordDialog(int passwordCallbackType) {
        // Any request after the first means the previous PIN was rejected
        if (!first) {
            dnieManager.onInvalidPassword();
        }
        first = false;
        // A new char array is built from the stored PIN on each call.
        return pin.toString().toCharArray();
    }
}
