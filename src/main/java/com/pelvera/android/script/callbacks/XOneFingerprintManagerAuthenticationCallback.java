/*
 * Turns FingerprintManager authentication events into calls on XOneFingerprintManager. Each
 * handler starts a new thread, so the script callbacks run apart from the thread that delivered
 * the event. A canceled error is dropped, and help is forwarded only when a help script is set.
 * Success builds a FingerprintAuthenticationResult from the application context and the manager's
 * keys. Failures without a code use the no-argument failure call, and exceptions on the worker
 * threads go to fm.handleError.
 */
package com.pelvera.android.script.callbacks;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidx.annotation.NonNull;

import com.pelvera.android.script.runtimeobjects.FingerprintAuthenticationResult;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;

@TargetApi(23)
public class XOneFingerprintManagerAuthenticationCallback extends FingerprintManager.AuthenticationCallback {
    private final XOneFingerprintManager fm;
    private final Context appContext;

    public XOneFingerprintManagerAuthenticationCallback(@NonNull final Context context, @NonNull final XOneFingerprintManager fm) {
        // The application context is kept, so the callback holds no reference to the activity
        // context passed in.
        this.appContext = context.getApplicationContext();
        this.fm = fm;
    }

    @Override
    public void onAuthenticationError(final int nErrorCode, final CharSequence sError) {
        // A canceled authentication is not reported, so cancelling never runs the failure script.
        if(nErrorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    fm.invokeOnFailureCallback(nErrorCode, sError);
                } catch (Exception ex) {
                    fm.handleError(ex);
                }
            }
        }.start();
    }

    @Override
    public void onAuthenticationHelp(final int nHelpCode, final CharSequence sHelp) {
        // Checked before a thread is started, so no thread is created when no help script exists.
        if(fm.getScriptOnHelpCallback() == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    fm.invokeOnHelpCallback(nHelpCode, sHelp);
                } catch (Exception ex) {
                    fm.handleError(ex);
                }
            }
        }.start();
    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The result passed to the script is built from fm's public and private keys
                    // and the application context.
                    fm.invokeOnSuccessCallback(new FingerprintAuthenticationResult(appContext, fm.getPublicKey(), fm.getPrivateKey()));
                } catch (Exception ex) {
                    fm.handleError(ex);
                }
            }
        }.start();
    }

    @Override
    public void onAuthenticationFailed() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A read fingerprint that was not recognised carries no code, so the
                    // no-argument failure overload is used.
                    fm.invokeOnFailureCallback();
                } catch (Exception ex) {
                    fm.handleError(ex);
                }
            }
        }.start();
    }
}
