/*
 * Runs the login collection object's "login-fail" node in the background, then on the UI thread
 * either reports an exception or shows the user error message. The activity is held weakly and
 * treated as absent once destroyed, so each step re-checks it. The task is also the click listener
 * given to the error handler, and a click finishes the activity.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public class LoginFailAsyncTask extends AsyncTask<Void, Void, Exception> implements DialogInterface.OnClickListener {
    private static final String TAG = LoginFailAsyncTask.class.getSimpleName();

    private final WeakReference<mainEntry> weakReferenceMainEntryActivity;
    private final IXoneCollection loginColl;
    private final long nLoginCollObjectId;
    private final String sUserError;

    public LoginFailAsyncTask(@NonNull mainEntry activity, @NonNull IXoneCollection collection, long objectId, String userError) {
        this.weakReferenceMainEntryActivity = new WeakReference<>(activity);
        this.loginColl = collection;
        this.nLoginCollObjectId = objectId;
        this.sUserError = userError;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        Thread.currentThread().setName(TAG);

        // If the activity is gone or destroyed, the node is not executed.
        if (getMainEntry() == null)
            return null;

        IXoneObject object = loginColl.get(nLoginCollObjectId);
        if (object == null)
            return null;

        try {
            object.ExecuteNode("login-fail");
        } catch (Exception ex) {
            // The exception is returned instead of thrown so onPostExecute can report it on the UI
            // thread.
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        mainEntry me = getMainEntry();
        if (ex != null) {
            if (me == null) {
                ex.printStackTrace();
            } else
                me.handleError(ex, this);
            return;
        }

        // A null result also arrives after the early returns in doInBackground, so the user error
        // is shown even when the object was not found, as long as the activity is still alive.
        if (me == null)
            return;

        try {
            me.showCustomUserError(sUserError);
        } catch (Exception exception) {
            me.handleError(exception);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainEntry me = getMainEntry();
        if (me == null)
            return;
        me.finish();
    }

    @Nullable
    private mainEntry getMainEntry() {
        mainEntry activity = weakReferenceMainEntryActivity.get();
        if (activity == null)
            return null;

        if (activity.isDestroyedCompat())
            return null;

        return activity;
    }
}
