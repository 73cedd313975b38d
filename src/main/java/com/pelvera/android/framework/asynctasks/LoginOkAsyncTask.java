/*
 * Runs the login collection object's "login-ok" node in the background, marks login as finished
 * and initializes the main menu. On the UI thread it then shows the entry point or the app wizard.
 * bResultOk stays false when the activity was gone or the object missing, so nothing is shown in
 * those cases.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public class LoginOkAsyncTask extends AsyncTask<Void, Void, Exception> implements DialogInterface.OnClickListener {
    private static final String TAG = LoginOkAsyncTask.class.getSimpleName();

    private final WeakReference<mainEntry> weakReferenceMainEntryActivity;
    private final IXoneCollection loginColl;
    private final long nLoginCollObjectId;
    private boolean bResultOk;
    private boolean bHasEntryPoint;


    public LoginOkAsyncTask(@NonNull mainEntry activity, @NonNull IXoneCollection collection, long objectId) {
        this.weakReferenceMainEntryActivity = new WeakReference<>(activity);
        this.loginColl = collection;
        this.nLoginCollObjectId = objectId;
        this.bResultOk = false;
        this.bHasEntryPoint = false;
    }

    @Override
    protected Exception doInBackground(Void... voids) {
        Thread.currentThread().setName(TAG);

        mainEntry activity = getMainEntry();
        if (activity == null)
            return null;

        IXoneObject object = loginColl.get(nLoginCollObjectId);
        if (object == null)
            return null;

        try {
            object.ExecuteNode("login-ok");
            // These steps run in order after login-ok succeeds; if doInitMainMenu throws, the
            // login flag and bResultOk are already true, but the returned exception sends
            // onPostExecute down the error path.
            xoneApp.get().bLoginFinished = true;
            this.bResultOk = true;
            // The boolean from doInitMainMenu picks the screen in onPostExecute: true shows the
            // entry point, false the wizard.
            this.bHasEntryPoint = activity.doInitMainMenu();
        } catch (Exception ex) {
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        mainEntry activity = getMainEntry();

        if (ex != null) {
            if (activity == null) {
                ex.printStackTrace();
            } else
                activity.handleError(ex, this);
            return;
        }

        if (activity == null)
            return;

        try {
            // False when doInBackground returned early, so no screen is opened.
            if (this.bResultOk) {
                if (bHasEntryPoint)
                    activity.doShowEntryPoint();
                else
                    activity.doShowAppWizard();
            }
        } catch (Exception exception) {
            activity.handleError(exception);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mainEntry activity = getMainEntry();
        if (activity == null)
            return;
        activity.finish();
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
