/*
 * Swipe-dismiss callback that runs a configured node against the activity's data object when a
 * view is swiped away. The node name is fixed at construction. The node runs in an
 * ExecuteNodeAsyncTask on the serial executor, so dismiss actions run one after another.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;

public class OnViewDismissListener implements SwipeDismissBehavior.OnDismissListener {
    private final String sOnDismiss;

    public OnViewDismissListener(String onDismiss) {
        this.sOnDismiss = onDismiss;
    }

    @Override
    public void onDragStateChanged(int state) {

    }

    @Override
    public void onDismiss(View view) {
        Context context = view.getContext();
        final XoneBaseActivity baseActivity;
        if(context instanceof XoneBaseActivity) {
            baseActivity = (XoneBaseActivity) context;
        }else {
            // Only one wrapper level is unwrapped; a context nested deeper throws
            // ClassCastException, which is not caught here.
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }

            if(!(context instanceof XoneBaseActivity)) {
                throw new ClassCastException("Context not an instance of XoneBaseActivity");
            }

            baseActivity = (XoneBaseActivity) context;
        }

        try {
            ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(baseActivity,
                    baseActivity.getDataObject(),
                    baseActivity.getHandler(), sOnDismiss);

            // The serial executor is chosen explicitly; older platforms only offer execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                executeNodeAsyncTask.execute();
            }
        } catch (Exception e){
            baseActivity.handleError(e);
        }
    }
}
