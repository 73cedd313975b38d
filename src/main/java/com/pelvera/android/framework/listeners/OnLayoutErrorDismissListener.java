/*
 * Dismiss handler for a layout error dialog that quits the app, stopping its task, however the
 * dialog was closed. It returns early if the edit screen has been collected, and quits nothing
 * when no main entry exists.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import java.lang.ref.WeakReference;

public class OnLayoutErrorDismissListener implements DialogInterface.OnDismissListener {
    private final WeakReference<EditViewHyper> editViewHyperWeakReference;

    public OnLayoutErrorDismissListener(EditViewHyper editViewHyper) {
        this.editViewHyperWeakReference = new WeakReference<>(editViewHyper);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        EditViewHyper editViewHyper = this.editViewHyperWeakReference.get();
        if (editViewHyper == null) {
            return;
        }

        dialog.dismiss();
        mainEntry mainEntry = xoneApp.get().getMainEntry();
        if(mainEntry == null) {
            return;
        }

        mainEntry.quitApp(true);
    }
}
