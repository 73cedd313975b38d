package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.pelvera.android.framework.xoneApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

@RunWith(RobolectricTestRunner.class)
public class ScriptDeviceObjectsTest {

    @Before
    public void loadApp() throws Exception {
        TestApp.load();
    }

    @Test
    public void deviceInfoReadsTheBatteryBroadcast() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        xoneApp.get().sendStickyBroadcast(battery);
        assertEquals("28|28.5", run("deviceInfo.getBatteryLevelPercentage() + '|' + deviceInfo.getBatteryTemperature();"));
    }

    @Test
    public void validatorVerdicts() throws Exception {
        // 0 = valid, 1 = invalid
        assertEquals("0,1,1,Z,0,1,0,1", run("var v = createObject('XOneValidator');"
                + "[v.validateNif('12345678Z'), v.validateNif('12345678A'), v.validateNif('X1234567'), v.getDniLetter(12345678),"
                + " v.validateEmail('ana@example.com'), v.validateEmail('ana@'), v.validateIPv4('127.0.0.1'), v.validateIPv4('300.1.1.1')].join(',');"));
    }

    @Test
    public void systemDebugWritesFromVbScript() throws Exception {
        ShadowLog.clear();
        ((XoneApplication) xoneApp.getAppData()).RunScript("test", "vbscript", "Set dbg = CreateObject(\"system.debug\")\r\ndbg.WriteStringToLog \"hello log\"\r\n", null);
        boolean bLogged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            bLogged |= "hello log".equals(item.msg);
        assertTrue(bLogged);
    }
}
