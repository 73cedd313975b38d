/*
 * Runs an EditViewExecuteNode on its own thread, named EditViewExecuteNodeThread in thread dumps.
 */
package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.runnables.EditViewExecuteNode;

public class EditViewExecuteNodeThread extends Thread {
    private static final String TAG = "EditViewExecuteNodeThread";

    public EditViewExecuteNodeThread(EditViewExecuteNode nodeExecutor) {
        super(nodeExecutor, TAG);
    }
}
