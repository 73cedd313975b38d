/*
 * Builds the tab layout for an edit screen off the UI thread. It clones the data collection's view
 * layout, stores the clone on the screen and binds it to the screen's data object. On the UI
 * thread it then either lets the screen finish loading its tabs or shows the error with a listener
 * that closes the screen. The screen is held weakly and checked again before each use, and run()
 * starts the task on a dedicated executor where available.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.listeners.FinishEditViewListener;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneViewLayoutV2;

import java.lang.ref.WeakReference;

public class CreateTabsAsyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "CreateTabsAsyncTask";

    private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;

    public CreateTabsAsyncTask(@NonNull final EditViewHyper editViewHyper) {
        this.weakReferenceEditViewHyper = new WeakReference<>(editViewHyper);
    }

    @Nullable
    private EditViewHyper getEditViewHyper() {
        // Returns null when the screen was collected or is destroyed, logging which case occurred.
        EditViewHyper editViewHyper = this.weakReferenceEditViewHyper.get();

        if (editViewHyper == null) {
            Utils.DebugLog("XoneUI.log", "CreateTabsAsyncTask error, no EditViewHyper found");
            return null;
        }

        if (editViewHyper.isDestroyedCompat()) {
            Utils.DebugLog("XoneUI.log", "CreateTabsAsyncTask error, EditViewHyper is destroyed");
            return null;
        }

        return editViewHyper;
    }

    protected Exception doInBackground(Void... unused) {

        final XoneViewLayoutV2 clonedViewLayout;

        Thread.currentThread().setName(TAG);

        final EditViewHyper editViewHyper = getEditViewHyper();
        if (editViewHyper == null) {
            // Returned instead of thrown because no screen is left to show the error;
            // onPostExecute then only logs it.
            return new IllegalStateException("CreateTabsAsyncTask error, no EditViewHyper found");
        }

        try {
            final IXoneCollection collection = editViewHyper.getDataCollection();
            if (collection == null) {
                throw new NullPointerException("CreateTabsAsyncTask error, no data collection found");
            }

            // Fails early when the screen has no handler, before any layout is cloned or set.
            if (editViewHyper.getHandler() == null) {
                throw new NullPointerException("CreateTabsAsyncTask error, no handler found");
            }

            final XoneViewLayoutV2 viewLayout = collection.getViewLayout();
            if (viewLayout == null) {
                throw new NullPointerException("View layout data not found for collection " + collection.getName());
            }

            // The clone, not the collection's own layout, is stored on the screen and given the
            // data object as host.
            clonedViewLayout = viewLayout.clone(1);
            editViewHyper.setXoneViewLayout(clonedViewLayout);

            clonedViewLayout.setHost(editViewHyper.getDataObject());
            return null;
        }
        catch (Exception ex) {
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Exception exception) {

        // Four cases: error with a live screen shows it and closes the screen; error without a
        // screen is printed; success with a live screen finishes tab loading; otherwise only a log
        // line is written.
        final EditViewHyper editViewHyper = getEditViewHyper();
        if (exception != null && editViewHyper != null) {
            editViewHyper.handleError(exception, new FinishEditViewListener(editViewHyper));
        }
        else if (exception != null) {
            Utils.DebugLog("XoneAndroidFramework", "Error in CreateTabsAsyncTask, exception happened and EditViewHyper is null");
            exception.printStackTrace();
        }
        else if (editViewHyper != null) {
            editViewHyper.doLoadTabItemsFinish();
        }
        else {
            Utils.DebugLog("XoneAndroidFramework", "Error in CreateTabsAsyncTask, EditViewHyper is null");
        }
    }

    public void run() {
        // Uses the dedicated tabs executor from Honeycomb on; older versions fall back to plain
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(XOneExecutor.getCreateTabsExecutor());
        } else {
            execute();
        }
    }
}
