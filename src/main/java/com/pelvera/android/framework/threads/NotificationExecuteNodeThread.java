/*
 * Runs a NotificationExecuteNodeRunnable on its own thread named NotificationExecuteNodeThread;
 * the runnable's run() executes once start() is called.
 */
package com.pelvera.android.framework.threads;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

public class NotificationExecuteNodeThread extends Thread {
    private static final String TAG = "NotificationExecuteNodeThread";
    public NotificationExecuteNodeThread(@NonNull NotificationExecuteNodeRunnable nodeExecutor) {
        super(nodeExecutor, TAG);
    }
}
