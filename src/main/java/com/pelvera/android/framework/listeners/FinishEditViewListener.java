/*
 * Dialog click handler that finishes an edit screen whichever button is pressed. It holds the
 * screen weakly so the dialog does not keep it alive, and does nothing once the screen is
 * collected or destroyed.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

public class FinishEditViewListener implements DialogInterface.OnClickListener {
    private final WeakReference<EditViewHyper> weakReferenceEditView;

    public FinishEditViewListener(@NonNull EditViewHyper editView) {
        this.weakReferenceEditView = new WeakReference<>(editView);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final EditViewHyper editViewHyper = getEditView();

        if(editViewHyper == null)
            return;

        editViewHyper.finish();
    }

    /**
     * Treats a destroyed activity the same as a cleared reference, so callers only need one null
     * check.
     */
    @Nullable
    public EditViewHyper getEditView() {
        EditViewHyper editViewHyper = this.weakReferenceEditView.get();
        if(editViewHyper == null) {
            return null;
        } else {
            return editViewHyper.isDestroyedCompat() ? null : editViewHyper;
        }
    }
}
