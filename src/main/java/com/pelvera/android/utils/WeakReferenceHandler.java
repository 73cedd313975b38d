package com.pelvera.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler that holds its target weakly, so queued messages never keep an activity or
 * view alive. Once the target is collected, messages are dropped unhandled.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> m_reference;

    public WeakReferenceHandler(T reference) {
        // Always bound to the main looper, so handleMessage runs on the UI thread whichever thread
        // created the handler.
        super(Looper.getMainLooper());
        m_reference = new WeakReference<>(reference);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Read once into a local so the target can't be collected between the null check and the
        // call.
        T reference = m_reference.get();
        if (reference == null)
            return;

        handleMessage(reference, msg);
    }

    /**
     * Only called with a live target.
     */
    protected abstract void handleMessage(@NonNull T reference, Message msg);
}
