/*
 * Background job that quits the running app and then drains a replicator queue for a given
 * database. Once the queue is empty it notifies a receiver in another package. scheduleNew stores
 * the database path and the notification targets in the job extras under fixed keys, and onRunJob
 * reads them back with the same keys, so the two sets of keys must stay in sync. A run that cannot
 * empty the queue asks to be rescheduled, so every retry quits the app again before it retries the
 * queue.
 */
package com.pelvera.android.framework.jobs;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.utils.Utils;

public class CloseFrameworkJob extends Job {

    public static final String CLOSE_FRAMEWORK_JOB_TAG = "CloseFrameworkJob";
    /**
     * Holds the application context rather than the context passed in, which may be an activity.
     */
    private Context context;

    public CloseFrameworkJob(Context context) {
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        PersistableBundleCompat extras = params.getExtras();

        String sDbPath = extras.getString("database-path", null);
        String sLivePackageName = extras.getString("live-package-name", null);
        String sLiveReceiver = extras.getString("live-receiver", null);
        String sLiveAppName = extras.getString("app-name", null);
        String sIdTask = extras.getString("id-task", null);

        // Quits the app before touching the queue; when no main entry exists this only logs.
        exitFramework(true);

        // Success only when the queue is fully processed; otherwise the job is rescheduled and the
        // linear backoff of 10 seconds applies.
        if(XoneReplicaConsole.processReplicatorQueue(xoneApp.get(), sDbPath, -1)){
            DebugLog("Replicator queue is empty. Notifiying live and finishing job.");
            XoneReplicaConsole.notifyLive(context, sLivePackageName, sLiveReceiver, sLiveAppName, sIdTask);
            return success();
        }

        DebugLog("Failure processing replicator queue!");
        return Result.RESCHEDULE;
    }

    @NonNull
    private static Result success() {
        return Result.SUCCESS;
    }

    @NonNull
    private static Result failure() {
        return Result.FAILURE;
    }

    /**
     * startMs goes to setExact, so the run is due at that offset. setUpdateCurrent(false) leaves
     * any pending request with the same tag in place instead of replacing it.
     */
    public static void scheduleNew(long startMs, String sDbPath, String sLivePackageName, String sLiveReceiver, String sLiveAppName, String sIdTask) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString("database-path", sDbPath);
        extras.putString("live-package-name", sLivePackageName);
        extras.putString("live-receiver", sLiveReceiver);
        extras.putString("app-name", sLiveAppName);
        extras.putString("id-task", sIdTask);

        new JobRequest.Builder(CLOSE_FRAMEWORK_JOB_TAG)
                .setExact(startMs)
                .setExtras(extras)
                .setBackoffCriteria(10000L, JobRequest.BackoffPolicy.LINEAR)
                .setUpdateCurrent(false)
                .build()
                .schedule();
    }

    /**
     * stopTask is passed to quitApp unchanged.
     */
    public static void exitFramework(boolean stopTask){
        final mainEntry mainEntry = xoneApp.get().getMainEntry();
        if(mainEntry != null) {
            mainEntry.quitApp(stopTask);
        }else{
            DebugLog("No mainEntry activity found. App is already closed.");
        }
    }

    /**
     * Null or empty messages are dropped before they are logged under the job tag.
     */
    private static void DebugLog(CharSequence logDescription){
        if (TextUtils.isEmpty(logDescription))
            return;

        Utils.DebugLog(CLOSE_FRAMEWORK_JOB_TAG, logDescription);
    }
}
