/*
 * Holds the shared state of one promise chain: a bounded queue of promises waiting to run, plus
 * the chain's current value, error flag, latest worker future and worker thread. Promise checks
 * and sets pending under this list's own lock to decide whether a new worker is needed.
 */
package com.pelvera.android.javascript.objects.promises;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;

public class PromiseList extends ArrayBlockingQueue<Promise> {
    private Object value;
    private boolean bHasError = false;
    private Future<?> future = null;
    /**
     * True while a worker is draining the queue; subscribe sets it, and the worker clears it when
     * it polls an empty queue.
     */
    private boolean pending = false;
    private Thread currentThread = null;

    public PromiseList() {
        // With a capacity of 100, add throws IllegalStateException once 100 promises are waiting.
        super(100);
    }

    public Thread getCurrentThread() {
        return this.currentThread;
    }

    public void setCurrentThread(final Thread currentThread) {
        this.currentThread = currentThread;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean hasError() {
        return this.bHasError;
    }

    public void setError(boolean bHasError) {
        this.bHasError = bHasError;
    }

    public boolean isPending() {
        return this.pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public Future<?> getFuture() {
        return this.future;
    }

    public void setFuture(final Future<?> future) {
        this.future = future;
    }
}
