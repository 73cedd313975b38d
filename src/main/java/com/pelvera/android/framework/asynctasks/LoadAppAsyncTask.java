/*
 * Base for app-loading tasks: it runs pieces of work on a shared pool of three threads, waits on
 * them, and gives shortcuts to the application object, its data and its resource strings.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.exceptions.DatabaseNotFoundException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class LoadAppAsyncTask extends AsyncTask<Void, String, Throwable> {
    /**
     * Created on the first call to addNewTask and shared by every subclass.
     */
    private static ExecutorService executor = null;

    @NonNull
    protected static <T> Future<T> addNewTask(Callable<T> blockOfCode) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        return executor.submit(blockOfCode);
    }

    /**
     * Rethrows the task's own exception instead of the ExecutionException wrapper, so callers can
     * test it directly, for example with isDatabaseNotFoundException.
     */
    protected final void blockUntilFinished(@NonNull Future future) throws Throwable {
        try {
            future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();

            if (cause != null) {
                throw cause;
            } else {
                throw e;
            }
        }
    }

    /**
     * True only for a DatabaseNotFoundException while the app reports isXOneLivePresent; null
     * gives false.
     */
    protected static boolean isDatabaseNotFoundException(@Nullable Throwable ex) {
        if(ex == null) {
            return false;
        } else {
           xoneApp app = xoneApp.get();
            return (ex instanceof DatabaseNotFoundException) && app.isXOneLivePresent();
        }
    }

    protected final xoneApp getApp() {
        return xoneApp.get();
    }

    protected final IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    @NonNull
    protected final String getString(int resId, Object... formatArgs) {
        return xoneApp.getContext().getString(resId, formatArgs);
    }
}
