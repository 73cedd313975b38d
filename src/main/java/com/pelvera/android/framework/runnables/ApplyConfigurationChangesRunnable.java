/*
 * Applies a new Configuration to an EditViewHyper held only through a weak reference, so a queued
 * run does not keep the view reachable. If the view has been collected, the run does nothing.
 */
package com.pelvera.android.framework.runnables;

import android.content.res.Configuration;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

public class ApplyConfigurationChangesRunnable implements Runnable {
    private final WeakReference<EditViewHyper> editViewHyperWeakReference;
    private final Configuration newConfig;

    public ApplyConfigurationChangesRunnable(EditViewHyper editViewHyper, Configuration newConfig) {
        this.editViewHyperWeakReference = new WeakReference<>(editViewHyper);
        this.newConfig = newConfig;
    }

    @Override
    public void run() {
        final EditViewHyper editViewHyper = editViewHyperWeakReference.get();
        if (editViewHyper == null) return;

        // Any exception from applying the configuration is passed to the same view's handleError
        // and does not escape run().
        try {
            editViewHyper.applyConfigurationChanges(newConfig);
        } catch (Exception ex) {
            editViewHyper.handleError(ex);
        }
    }
}
