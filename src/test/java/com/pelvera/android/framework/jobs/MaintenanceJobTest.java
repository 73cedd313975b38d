package com.pelvera.android.framework.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;

import java.io.File;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The maintenance actions of a collection, scheduled as mainEntry does (getMaintenanceData, then
 * MaintenanceJob.scheduleNew) and run by the android-job library as its job service runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    private XoneApplication appData;

    @Before
    public void setUp() throws Exception {
        // "tick" runs every 2 seconds (frequency 2, period S) and inserts one 'tick' row. "once"
        // always raises error 5 and has executealways="false". The \r\n ends the script's single
        // line.
        appData = TestApp.load("<coll name=\"Mant\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">"
                + "<maintenance>"
                + "<action name=\"tick\" frequency=\"2\" period=\"S\"><script language=\"vbscript\">"
                + "appData.GetCollection(\"Clientes\").ExecuteSqlString \"INSERT INTO gen_Clientes (NAME) VALUES ('tick')\"\r\n"
                + "</script></action>"
                + "<action name=\"once\" executealways=\"false\"><script language=\"vbscript\">"
                + "Err.Raise 5, \"m\", \"broken\"\r\n"
                + "</script></action>"
                + "</maintenance></coll>", null);
    }

    /**
     * Builds the MaintenanceData from the action's node, as mainEntry does, and returns the tag it
     * was scheduled under.
     */
    private String schedule(String sName) throws Exception {
        IXoneCollection coll = appData.GetCollection("Mant");
        MaintenanceData data = xoneApp.get().getMaintenanceData(coll.GetNode("maintenance").SelectSingleNode("action", "name", sName), coll);
        return MaintenanceJob.scheduleNew(data);
    }

    /** Runs the pending request the way PlatformJobService does. */
    private static Job.Result runPending(String sTag) {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(sTag);
        // Exactly one request must wait under the tag. A leftover or lost reschedule fails here.
        assertEquals(1, requests.size());
        JobProxy.Common common = new JobProxy.Common(xoneApp.get(), new JobCat("test"), requests.iterator().next().getJobId());
        JobRequest request = common.getPendingRequest(true, true);
        common.markStarting(request);
        return common.executeJobRequest(request, null);
    }

    private int countTicks() {
        // The database file is opened read-only and directly, so the count does not go through the
        // app's own collections.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appData.getAppPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM gen_Clientes WHERE NAME = 'tick'", null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void actionRunsOnScheduleAndIsRescheduledAtItsFrequency() throws Exception {
        String sTag = schedule("tick");
        // The tag is "maintenanceJob##" followed by the action name.
        assertEquals("maintenanceJob##tick", sTag);
        assertEquals(Job.Result.SUCCESS, runPending(sTag));
        assertEquals(1, countTicks());

        JobRequest next = JobManager.instance().getAllJobRequestsForTag(sTag).iterator().next();
        // The next start is frequency × period: 2 × 1000 ms = 2000 ms.
        assertEquals(2000L, next.getStartMs());
        assertEquals(Job.Result.SUCCESS, runPending(sTag));
        assertEquals(2, countTicks());
    }

    @Test
    public void failingActionIsNotRescheduledUnlessAskedTo() throws Exception {
        String sTag = schedule("once");
        // A script error still ends the job as SUCCESS, so the library's failure handling is not
        // what stops it.
        assertEquals(Job.Result.SUCCESS, runPending(sTag));
        // With executealways="false" no request is left under the tag after the failure.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(sTag).isEmpty());
        assertEquals(0, countTicks());
    }
}
