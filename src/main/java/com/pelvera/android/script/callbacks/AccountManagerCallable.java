/*
 * Waits for the result of an account-manager request and reports it to script functions: success
 * with the result bundle, cancellation, or failure with a message. getResult blocks, so call()
 * holds its thread until the account operation ends. When the result holds an "intent", the
 * outcome is decided later: that intent is started from the last edit view, and the activity
 * result either repeats the original request (getAuthToken or addAccount with the saved
 * parameters) or sends a failure string through the account-manager executor. Errors thrown by the
 * script handlers go to the activity's error handler, or to the stack trace when no activity is
 * found.
 */
package com.pelvera.android.script.callbacks;

import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

public class AccountManagerCallable implements Callable<Void> {
    private final Context context;
    private final ScriptAccountManager scriptAccountManager;
    private final AccountManagerFuture<Bundle> resultFuture;
    private final Function jsOnSuccess;
    private final Function jsOnCancelled;
    private final Function jsOnFailure;
    /**
     * Passed unchanged to the repeated getAuthToken or addAccount call; may be null.
     */
    @Nullable
    private final Object[] retryParams;
    /**
     * Only "getAuthToken" and "addAccount" cause a retry; with any other value, an OK result that
     * asks for a retry invokes nothing.
     */
    @NonNull
    private final String sRetryMethod;

    public AccountManagerCallable(Context context,
                                  ScriptAccountManager scriptAccountManager,
                                  AccountManagerFuture<Bundle> resultFuture,
                                  Function jsOnSuccess,
                                  Function jsOnCancelled,
                                  Function jsOnFailure,
                                  @NonNull String sRetryMethod,
                                  @Nullable Object[] retryParams) {
        // getLastEditView finds an activity only when this application context implements
        // IXoneAndroidApp.
        this.context = context.getApplicationContext();
        this.scriptAccountManager = scriptAccountManager;
        this.resultFuture = resultFuture;
        this.jsOnSuccess = jsOnSuccess;
        this.jsOnCancelled = jsOnCancelled;
        this.jsOnFailure = jsOnFailure;
        this.sRetryMethod = sRetryMethod;
        this.retryParams = retryParams;
    }

    @Override
    public Void call() {
        try {
            // A null future and a null result both become an empty bundle, so jsOnSuccess still
            // runs, with an empty wrapper.
            Bundle result = resultFuture != null ? resultFuture.getResult() : null;
            if (result == null) {
                result = new Bundle();
            }

            // Check if there is an "intent" object inside the result, which
            // means that user input is required before continuing
            final Intent intentNonGfxInput = BundleUtils.SafeGetIntent(result, "intent", null);
            if (intentNonGfxInput != null) {
                requestAccountPermission(intentNonGfxInput);
                // Returning here holds back jsOnSuccess; the activity-result callback registered
                // in requestAccountPermission reports the outcome instead.
                return null;
            }
            invokeHandler(result);

        } catch (OperationCanceledException oce) {
            try {
                invokeCancel();
            } catch (Exception exHandler) {
                // A failing script handler is reported and not rethrown, so call() still returns
                // null.
                handleError(exHandler);
            }
        } catch (Exception ex) {
            try {
                invokeFailure(ex);
            } catch (Exception exHandler) {
                handleError(exHandler);
            }
        }
        return null;
    }

    private void invokeHandler(Bundle result) {
        final ScriptBundleWrapper results = new ScriptBundleWrapper(result);
        if (jsOnSuccess != null) {
            XOneJavascript.run(jsOnSuccess, results);
        }
    }

    private void invokeCancel() {
        if (jsOnCancelled != null) {
            XOneJavascript.run(jsOnCancelled);
        }
    }

    private void invokeFailure(Exception ex) {
        ex.printStackTrace();
        String sError = ex.getMessage();
        // Falls back to the class name for a null or empty message, e.g. an IOException with no
        // message reaches the script as "IOException".
        if (TextUtils.isEmpty(sError)) {
            sError = ex.getClass().getSimpleName();
        }
        if (jsOnFailure != null) {
            XOneJavascript.run(jsOnFailure, sError);
        }
    }

    private void requestAccountPermission(Intent intentNonGfxInput) {
        // The object returned must also be an Activity and an IStartActivityForResult for the
        // casts below; when none is found, no script callback runs at all.
        final Activity activity = (Activity) getLastEditView();
        if (activity == null) {
            return;
        }
        // Clears FLAG_ACTIVITY_NEW_TASK because Android does not deliver a real result to
        // startActivityForResult for an activity launched in a new task.
        intentNonGfxInput.setFlags(intentNonGfxInput.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        ((IStartActivityForResult) activity).addStartActivityForResultCallback(new IStartActivityForResultCallback() {
            @Override
            public void onActivityResult(int resultCode, final Intent data) {
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // A retry issues the original request again, which gets its own result
                        // handling; without the "retry" extra the script gets "general_failure".
                        if (IntentUtils.SafeGetBoolean(data, "retry", false)) {
                            if (TextUtils.equals(sRetryMethod, "getAuthToken")) {
                                scriptAccountManager.getAuthToken(retryParams);
                            } else if (TextUtils.equals(sRetryMethod, "addAccount")) {
                                scriptAccountManager.addAccount(retryParams);
                            }
                        } else {
                            invokeCallback(jsOnFailure, "general_failure");
                        }
                    } else {
                        // Any result code other than RESULT_OK is reported as "user_cancelled".
                        invokeCallback(jsOnFailure, "user_cancelled");
                    }
                } catch (Exception ex) {
                    handleError(ex);
                }
            }

            @Override
            public int getRequestCode() {
                return 38701;
            }
        });

        activity.startActivityForResult(intentNonGfxInput, 38701);
    }

    /**
     * Wraps the function and its parameters in a SimpleCallbackCallable and submits it to the
     * account-manager executor instead of running the script on the thread that delivered the
     * activity result.
     */
    private void invokeCallback(Function function, Object... parameters) {
        final ScriptAccountManager.SimpleCallbackCallable callback = new ScriptAccountManager.SimpleCallbackCallable(context, function, parameters);
        XOneExecutor.getAccountManagerExecutor().submit(callback);
    }

    @Nullable
    private IXoneActivity getLastEditView() {
        // Returns null unless the app is an IXoneAndroidApp and its last edit view is an
        // IXoneActivity.
        if (context instanceof IXoneAndroidApp) {
            final FragmentActivity activity = ((IXoneAndroidApp)context).getLastEditView();
            if (activity instanceof IXoneActivity) {
                return (IXoneActivity) activity;
            }
        }
        return null;
    }

    private void handleError(Exception ex) {
        final IXoneActivity xoneActivity = getLastEditView();
        if (xoneActivity != null) {
            xoneActivity.handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }
}
