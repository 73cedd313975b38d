/*
 * Shows a dialog when run, for example after being posted to a handler. It holds its target only
 * weakly, so a queued runnable does not keep a dialog or builder alive. It takes either a ready
 * Dialog or an AlertDialog.Builder, and run() resolves it through getDialog(). If the target has
 * been collected, run() does nothing.
 */
package com.pelvera.android.framework.runnables;

import android.app.AlertDialog;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

public class ShowDialogRunnable implements Runnable{
    /**
     * Exactly one of the two references is set, depending on which constructor was used.
     */
    @Nullable private final WeakReference<Dialog> weakReferenceDialog;
    @Nullable private final WeakReference<AlertDialog.Builder> weakReferenceBuilder;

    public ShowDialogRunnable(@NonNull AlertDialog.Builder builder){
        weakReferenceDialog = null;
        weakReferenceBuilder = new WeakReference<>(builder);
    }

    public ShowDialogRunnable(@NonNull Dialog dialog){
        weakReferenceDialog = new WeakReference<>(dialog);
        weakReferenceBuilder = null;
    }

    @Nullable
    private Dialog getDialog() {
        if (weakReferenceDialog != null)
            return weakReferenceDialog.get();

        if(weakReferenceBuilder == null) return null;
        AlertDialog.Builder reference = weakReferenceBuilder.get();
        if(reference == null) return null;
        // The builder path creates a new dialog on every call, so running the same instance twice
        // shows two dialogs.
        return reference.create();
    }

    @Override
    public void run() {
        Dialog dialog = getDialog();
        if(dialog == null) return;
        dialog.show();
    }
}
