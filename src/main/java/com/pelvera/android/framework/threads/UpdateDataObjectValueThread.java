/*
 * Runs an UpdateDataObjectValueRunnable on a dedicated thread whose name,
 * UpdateDataObjectValueThread, identifies it in thread dumps.
 */
package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;

public class UpdateDataObjectValueThread extends Thread {
    private static final String TAG = "UpdateDataObjectValueThread";
    public UpdateDataObjectValueThread(UpdateDataObjectValueRunnable updateDataObjectValue) {
        super(updateDataObjectValue, TAG);
    }
}
