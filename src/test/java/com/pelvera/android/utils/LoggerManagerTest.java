package com.pelvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.ScriptTestApp;

/**
 * The script debug log as a debug client hears it: each VBScript line and each JavaScript console
 * message reaches the registered listeners as a JSON record; once the listener is gone the console
 * goes to the android log.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerManagerTest {

    @Test
    public void scriptLinesReachTheListenerUntilRemoved() throws Exception {
        XoneDataObject obj = ScriptTestApp.Load("<onvbs><script>Dim a\r\nIf 1 = 1 Then\r\nself(\"NAME\") = \"one\"\r\nEnd If\r\n</script></onvbs>"
                + "<onjs><script language=\"javascript\">console.log('hi');</script></onjs>").GetCollection("Items").CreateObject();
        List<JSONObject> lstRecords = new ArrayList<>();
        LoggerManager.addLoggerListener("test", lstRecords::add);
        obj.ExecuteNode("onvbs");
        obj.ExecuteNode("onjs");
        // Removed before the last run below, which is the run that has to reach the android log
        // instead.
        LoggerManager.removeLoggerListener("test");

        List<String> lstSeen = new ArrayList<>();
        // optInt gives 0 for a record without a line, so such a record still prints instead of
        // throwing.
        for (JSONObject record : lstRecords)
            lstSeen.add(record.getString("source") + " " + record.optInt("line") + " " + record.getString("code"));
        // a line inside a block is reported with its line in the script (counted from 0)
        assertTrue(lstSeen.toString(), lstSeen.contains("vbs 2 self(\"NAME\") = \"one\""));
        // A console message has no script line, so it arrives with line -1 and the message text as
        // its code.
        assertTrue(lstSeen.toString(), lstSeen.contains("js -1 hi"));

        // with nobody listening the console goes to the android log through CustomLog
        int nRecords = lstRecords.size();
        // Cleared so the check below only sees what this last run wrote to the log.
        ShadowLog.clear();
        obj.ExecuteNode("onjs");
        // The count is unchanged, which shows the removed listener got nothing from the second
        // run.
        assertEquals(nRecords, lstRecords.size());
        assertTrue(ShadowLog.getLogsForTag("XoneJavaScript").stream().anyMatch(log -> log.msg.equals("hi")));
    }
}
