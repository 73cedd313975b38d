/*
 * Works like UpdateDataObjectValueThread but runs an UpdateDataObjectValueRunnableV3, on a thread
 * named UpdateDataObjectValueThreadV3.
 */
package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnableV3;

public class UpdateDataObjectValueThreadV3 extends Thread {
    private static final String TAG = "UpdateDataObjectValueThreadV3";
    public UpdateDataObjectValueThreadV3(
            UpdateDataObjectValueRunnableV3 updateDataObjectValue) {
        super(updateDataObjectValue, TAG);
    }
}
