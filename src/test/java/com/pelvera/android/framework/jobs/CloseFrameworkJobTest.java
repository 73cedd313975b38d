package com.pelvera.android.framework.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.pelvera.android.framework.xoneApp;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * CloseFrameworkJob as XoneBroadcastReceiver schedules it for secure provisioning: it closes the
 * framework, waits for an empty replica queue and tells the live app.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseFrameworkJobTest {

    @Test
    public void emptyQueueNotifiesLive() throws Exception {
        // Test name and assertions expect the freshly loaded app to have an empty replica queue.
        XoneApplication appData = TestApp.load();
        String sDbPath = new File(appData.getAppPath(), "bd/gestion.db").getAbsolutePath();
        CloseFrameworkJob.scheduleNew(1000, sDbPath, "com.example.live", "com.example.live.Receiver", "test", "42");

        JobRequest request = JobManager.instance().getAllJobRequestsForTag(CloseFrameworkJob.CLOSE_FRAMEWORK_JOB_TAG).iterator().next();
        // Runs the request the way the library's job service does: fetch the pending request, mark
        // it starting, then execute. Executing without markStarting does not match that path.
        JobProxy.Common common = new JobProxy.Common(xoneApp.get(), new JobCat("test"), request.getJobId());
        request = common.getPendingRequest(true, true);
        common.markStarting(request);
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(request, null));

        List<Intent> broadcasts = shadowOf(xoneApp.get()).getBroadcastIntents();
        // Only the last broadcast is checked, so any broadcasts sent earlier during the close do
        // not matter.
        Intent notice = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.live.Receiver", notice.getComponent().getClassName());
        assertEquals("test", notice.getStringExtra("app-name"));
        assertEquals("42", notice.getStringExtra("id-task"));
    }
}
