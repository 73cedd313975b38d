package com.pelvera.android.barcodeplugin.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import java.lang.ref.WeakReference;

import org.mozilla.javascript.Function;

/**
 * Runs what a finished scan asks for, off the UI thread: a node of the data object, or a
 * JavaScript callback, with the scan's arguments (the code and the saved picture path). An error
 * is reported through the activity's handler; otherwise the activity is asked for a refresh with
 * message 2008.
 */
public class ExecuteCallbackNodeAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ExecuteCallbackNodeAsyncTask";

    private final IXoneAndroidApp app;
    /**
     * Held weakly so a pending task does not keep a closed activity alive. When it has been
     * collected, refreshes and error dialogs are skipped.
     */
    private final WeakReference<IXoneActivity> activityWeakReference;
    private final IXoneObject dataObject;
    private final String sNodeName;
    private final Function jsFunction;
    private final Object[] args;

    public ExecuteCallbackNodeAsyncTask(IXoneAndroidApp app,
                                        WeakReference<IXoneActivity> activityWeakReference,
                                        IXoneObject dataObject,
                                        String sNodeName,
                                        Object[] args) {
        this(app, activityWeakReference, dataObject, sNodeName, null, args);
    }

    public ExecuteCallbackNodeAsyncTask(IXoneAndroidApp app,
                                        WeakReference<IXoneActivity> activityWeakReference,
                                        IXoneObject dataObject,
                                        Function jsFunction,
                                        Object[] args) {
        this(app, activityWeakReference, dataObject, null, jsFunction, args);
    }

    private ExecuteCallbackNodeAsyncTask(IXoneAndroidApp app,
                                         WeakReference<IXoneActivity> activityWeakReference,
                                         IXoneObject dataObject,
                                         String sNodeName,
                                         Function jsFunction,
                                         Object[] args) {
        this.app = app;
        this.activityWeakReference = activityWeakReference;
        this.dataObject = dataObject;
        this.sNodeName = sNodeName;
        this.jsFunction = jsFunction;
        this.args = args;
    }

    @Override
    protected Void doInBackground(Void... aVoid) {
        // Pool threads are reused, so later tasks on this thread keep this name.
        Thread.currentThread().setName(TAG);

        // Without app data there is no error store to check afterwards, so nothing is run.
        if (app == null || app.appData() == null)
            return null;

        try {
            // The callback takes precedence, as in RunScanFragment
            if (jsFunction != null)
                XOneJavascript.run(jsFunction, args);
            else if (dataObject != null && !TextUtils.isEmpty(sNodeName))
                dataObject.ExecuteNode(sNodeName, args);
        } catch (Exception ex) {
            // Returns before the stored-error check, so a thrown exception never also reports the
            // app's stored error.
            reportError(ex);
            return null;
        }

        // A node can also fail by leaving an error on the app without throwing
        final IXoneError error = app.appData().getError();
        if (error != null && !TextUtils.isEmpty(error.getDescription())) {
            reportError(null);
            // Cleared only after reporting, because reportError(null) reads this stored error.
            error.Clear();
            return null;
        }

        final Handler handler = getHandler();
        // Skipping when a refresh is already queued keeps repeated scans from stacking refreshes.
        if (handler != null && !handler.hasMessages(Utils.REFRESH_VIEW))
            handler.sendEmptyMessage(Utils.REFRESH_VIEW);

        return null;
    }

    /**
     * With a null exception the app's stored error is shown.
     */
    private void reportError(Exception ex) {
        final Handler handler = getHandler();
        // When there is no handler, a null exception prints nothing and the stored error stays on
        // the app.
        if (handler != null)
            ErrorsJobs.ErrorMessage(handler, "", ex, app.appData());
        else if (ex != null)
            ex.printStackTrace();
    }

    private Handler getHandler() {
        final IXoneActivity activity = activityWeakReference == null ? null : activityWeakReference.get();
        return activity == null ? null : activity.getHandler();
    }
}
