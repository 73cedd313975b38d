/*
 * Runs a caller-supplied Callback as an AsyncTask. init runs on the UI thread before the work,
 * update runs on a background thread, and then onSuccessfulUpdate or onError runs back on the UI
 * thread. After that, isFinished reports true. run uses the thread pool so several tasks can
 * overlap, while runSerial queues behind other serial tasks.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;

public class UpdateFieldAsyncTask extends AsyncTask<Void, Void, Exception>
{
    private final static String TAG = "UpdateFieldAsyncTask";
    private Callback callback;
    private boolean bIsFinished;

    public UpdateFieldAsyncTask(@NonNull Callback callback)
    {
        // The annotation is not enforced at runtime, so a null callback is rejected here rather
        // than failing later on the worker thread.
        if (callback == null)
            throw new NullPointerException("callback == null");

        this.callback = callback;
        bIsFinished = false;
    }

    @Override
    protected Exception doInBackground(Void... params)
    {
        Thread.currentThread().setName(TAG);

        try
        {
            callback.update();
        }
        catch (Exception ex)
        {
            return ex;
        }
        return null;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        try
        {
            // A failure in init is only logged, and update still runs.
            callback.init();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Exception ex)
    {
        if (ex == null)
        {
            try
            {
                // An exception thrown by onSuccessfulUpdate is routed to onError, so each run ends
                // in exactly one of the two callbacks.
                callback.onSuccessfulUpdate();
            }
            catch (Exception e)
            {
                callback.onError(e);
            }
        }
        else
        {
            callback.onError(ex);
        }

        // Set after the callbacks return, on both the success and error paths.
        bIsFinished = true;
    }

    public void run()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    public void runSerial()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            execute();
    }

    public boolean isFinished()
    {
        return bIsFinished;
    }

    /**
     * init and onFinished default to no-ops; update, onSuccessfulUpdate and onError must be
     * implemented.
     */
    public static abstract class Callback
    {
        public void init() throws Exception
        {
        }

        public abstract void update() throws Exception;

        public abstract void onSuccessfulUpdate() throws Exception;

        public abstract void onError(Exception ex);

        public void onFinished()
        {
        }
    }
}
