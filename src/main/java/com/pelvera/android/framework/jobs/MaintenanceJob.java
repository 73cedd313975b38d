/*
 * Runs one named maintenance action on a data collection in the background and can queue itself
 * again. scheduleNew builds the extras from a MaintenanceData and schedules a first run shortly
 * after. onRunJob reads the extras back, calls the collection's "maintenance" action, and opens
 * for editing any object the action left on the app's value stack. Rescheduling happens inside
 * success(), so every path that returns success, including the one after a caught error, re-queues
 * the job when the reschedule flag is set; failure() never does.
 */
package com.pelvera.android.framework.jobs;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;

public class MaintenanceJob extends Job {
    public static final String MAINTENANCE_JOB_TAG = "maintenanceJob";

    private static final String TAG = "MaintenanceJob";

    public static final String EXTRA_MAINTENANCE_COLL_NAME = "maintenanceCollName";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_END_MS = "endMs";
    public static final String EXTRA_RESCHEDULE = "reschedule";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_SHOW_ERRORS = "showErrors";
    public static final String EXTRA_REFRESH = "refresh";

    /**
     * Assigned from the extras at the start of onRunJob and read by success(), which is only
     * called after that assignment.
     */
    private boolean bReschedule;

    @NonNull
    @Override
    protected Result onRunJob(Params params) {
        String sTag = TAG;
        // The thread is named after the job, plus the task name when one is present, for example
        // "MaintenanceJob::cleanup".
        Thread.currentThread().setName(sTag);

        PersistableBundleCompat extras = params.getExtras();
        bReschedule = extras.getBoolean(EXTRA_RESCHEDULE, false);
        String sName = extras.getString(EXTRA_NAME, "");

        if(!TextUtils.isEmpty(sName))
            Thread.currentThread().setName(sTag + "::" + sName);

        String sMaintenanceCollName = extras.getString(EXTRA_MAINTENANCE_COLL_NAME, null);
        boolean bShowErrors = extras.getBoolean(EXTRA_SHOW_ERRORS, false);

        IXoneAndroidApp xoneAndroidApp = xoneApp.get();
        IXoneApp xoneApp = xoneAndroidApp.appData();

        // With no app data loaded there is nothing to run against; failure() does not reschedule.
        if(xoneApp == null)
            return failure();

        try {
            if(TextUtils.isEmpty(sName))
                return failure();

            IXoneCollection maintenanceColl = xoneApp.GetCollection(sMaintenanceCollName);
            maintenanceColl.ExecuteCollAction("maintenance", sName);

            // Cancellation does not change the result here: the action has already run, so only a
            // log entry is written and processing continues.
            if(isCanceled() == true){
                Utils.DebugLog("PerformanceTests", "Maintenance task " + sName + " from collection " + sMaintenanceCollName +
                        " has finished OK, but it took too long to complete");
            }

            // Only an IXoneObject value is popped and shown; any other stack value is left in
            // place.
            if(!xoneApp.checkStackValueClass(IXoneObject.class)){
                return success();
            }

            IXoneObject xoneObject = (IXoneObject) xoneApp.PopValue();

            if(xoneObject != null) {
                xoneAndroidApp.editCustomObject(xoneObject);
            }

            return success();
        }catch (Exception e){
            try {
                if (bShowErrors) {
                    IXoneError xoneError = xoneApp.getError();
                    if (xoneError != null) {
                        xoneAndroidApp.showMessageBox(0, "Maintenance Error", xoneError.getDescription(), "##DEFAULT##", null, 1);
                    } else {
                        xoneAndroidApp.showMessageBox(0, "Maintenance Error", Utils.getThrowableMessage(e), "##DEFAULT##", null, 1);
                    }
                }
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }

        return success();
    }

    /**
     * Reuses the extras of the current run, so the next request carries the same name, collection
     * and flags. Its window runs from startMs to endMs, and scheduleNew sets both to the
     * frequency.
     */
    private Result success() {
        if(bReschedule) {
            PersistableBundleCompat extras = getParams().getExtras();
            String jobTag = MAINTENANCE_JOB_TAG + "##" + extras.getString(EXTRA_NAME, null);
            new JobRequest.Builder(jobTag)
                    .setExecutionWindow(extras.getLong(EXTRA_START_MS, 0), extras.getLong(EXTRA_END_MS, 0))
                    .setExtras(extras)
                    .build()
                    .schedule();
        }

        return Result.SUCCESS;
    }

    @NonNull
    private Result failure() {
        return Result.FAILURE;
    }

    public static String scheduleNew(@NonNull MaintenanceData scheduledMaintenance) {
        // The tag combines the fixed prefix and the task name, for example
        // "maintenanceJob##nightly". With setUpdateCurrent(true), scheduling the same name again
        // replaces a pending request.
        String jobTag = MAINTENANCE_JOB_TAG + "##" + scheduledMaintenance.getName();

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putBoolean(MaintenanceJob.EXTRA_RESCHEDULE, scheduledMaintenance.getExecuteAlways());
        extras.putString(MaintenanceJob.EXTRA_NAME, scheduledMaintenance.getName());
        extras.putString(MaintenanceJob.EXTRA_MAINTENANCE_COLL_NAME, scheduledMaintenance.getMaintenanceCollName());
        extras.putBoolean(MaintenanceJob.EXTRA_SHOW_ERRORS, scheduledMaintenance.getShowErrors());
        extras.putBoolean(MaintenanceJob.EXTRA_REFRESH, scheduledMaintenance.getRefresh());
        extras.putLong(MaintenanceJob.EXTRA_START_MS, scheduledMaintenance.getFrequency());
        extras.putLong(MaintenanceJob.EXTRA_END_MS, scheduledMaintenance.getFrequency());

        // The first run falls in a window of 100 to 500 ms from now; later runs use the frequency
        // window built in success().
        int executionStart = 100; // Expected first execution in milliseconds
        int executionMargin = 500; // Flexibility margin for executing job, in milliseconds

        new JobRequest.Builder(jobTag)
                .setExecutionWindow(executionStart, executionMargin)
                .setExtras(extras)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        return jobTag;
    }
}
