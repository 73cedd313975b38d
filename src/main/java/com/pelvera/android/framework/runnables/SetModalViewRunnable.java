/*
 * Turns modal mode on or off for an edit frame page when run, holding the page only weakly so a
 * queued runnable does not keep it alive. A collected page is skipped, and a failure goes to the
 * page's handleError.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.views.EditFramePage;

import java.lang.ref.WeakReference;

public class SetModalViewRunnable implements Runnable {
    private final WeakReference<EditFramePage> weakReferenceCurrentEditFramePage;
    private final boolean bIsModal;

    public SetModalViewRunnable(@NonNull EditFramePage currentEditFramePage, boolean bIsModal) {
        weakReferenceCurrentEditFramePage = new WeakReference<>(currentEditFramePage);
        this.bIsModal = bIsModal;
    }

    @Override
    public void run() {
        final EditFramePage editFramePage = weakReferenceCurrentEditFramePage.get();

        if (editFramePage == null)
            return;

        try {
            editFramePage.setModalView(bIsModal);
        } catch (Exception e) {
            editFramePage.handleError(e);
        }
    }
}
