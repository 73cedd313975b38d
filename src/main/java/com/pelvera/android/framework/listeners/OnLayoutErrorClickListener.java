/*
 * Dialog button handler for a layout error: it dismisses the dialog and quits the app, stopping
 * its task. It does nothing if the edit screen has already been collected. If no main entry
 * exists, only the dismissal happens.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import java.lang.ref.WeakReference;

public class OnLayoutErrorClickListener implements DialogInterface.OnClickListener {
    private final WeakReference<EditViewHyper> editViewHyperWeakReference;

    public OnLayoutErrorClickListener(EditViewHyper editViewHyper) {
        this.editViewHyperWeakReference = new WeakReference<>(editViewHyper);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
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
