/*
 * Receives the result of a node run before editing and, on success, marks the edit screen as
 * passed and starts building its tabs. The screen is held weakly, and every callback first checks
 * that it still exists and is not destroyed.
 */
package com.pelvera.android.framework.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.asynctasks.CreateTabsAsyncTask;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class OnBeforeEditCallback implements ExecuteNodeAsyncTask.OnFinishedCallback {

    /**
     * Weak so a pending task does not keep the screen from being garbage collected.
     */
    final private WeakReference<EditViewHyper> weakReferenceEditViewHyper;

    public OnBeforeEditCallback(@NonNull EditViewHyper o){
        weakReferenceEditViewHyper = new WeakReference<>(o);
    }

    /**
     * Returns null when the screen has been collected or is already destroyed, so callers must
     * skip their work in both cases.
     */
    @Nullable
    private EditViewHyper getEditViewHyper(){
        EditViewHyper oEditViewHyper = weakReferenceEditViewHyper.get();

        if (oEditViewHyper == null)
            return null;

        if (oEditViewHyper.isDestroyedCompat())
            return null;

        return oEditViewHyper;
    }

    @Override
    public void onSuccess() {
        EditViewHyper oEditViewHyper = getEditViewHyper();

        if (oEditViewHyper == null)
            return;

        // The flag is set before the tab task runs, so that task sees the before-edit step as
        // passed.
        oEditViewHyper.setBeforeEditOk(true);
        CreateTabsAsyncTask oCreateTabsTask = new CreateTabsAsyncTask(oEditViewHyper);
        oCreateTabsTask.run();
    }

    @Override
    public void onFailure(@NonNull Exception ex) {

    }
}
