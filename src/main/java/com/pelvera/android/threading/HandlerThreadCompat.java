package com.pelvera.android.threading;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * HandlerThread with a handler bound to its looper, created on first use.
 */
public class HandlerThreadCompat extends HandlerThread {

    /**
     * Created lazily under the instance lock, so concurrent callers all get the same Handler.
     */
    private Handler m_handler;

    public HandlerThreadCompat(String sName) {
        super(sName);
    }

    /**
     * Blocks until the thread's looper is ready. Call start() first.
     */
    public synchronized Handler getThreadHandler() {
        // getLooper returns null when the thread isn't alive, so the Handler can't be built before
        // start() or after quit.
        if (m_handler == null)
            m_handler = new Handler(getLooper());

        return m_handler;
    }

    /**
     * quitSafely (API 18) lets already queued messages run; older systems quit at once.
     */
    public boolean quitSafelyIfPossible() {
        // Returns false when the thread has no looper to quit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return quitSafely();

        return quit();
    }
}
