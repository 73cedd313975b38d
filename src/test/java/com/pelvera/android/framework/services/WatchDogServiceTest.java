package com.pelvera.android.framework.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The watchdog as LoadMappingsCallable starts it: its repeating alarm starts the service, which
 * relaunches mainEntry when that activity is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDogServiceTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) xoneApp.get().getSystemService(Context.ALARM_SERVICE));
    }

    /** Starts WatchDogService with the intent its alarm carries. */
    private static void fireWatchdog() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The watchdog's repeating alarm fires every 20000 ms (20 s).
        assertEquals(20000L, alarm.getIntervalMs());
        // The saved intent is the one the alarm would deliver, including the watchdog's flag.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(WatchDogService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void deadFrameworkIsRelaunched() {
        WatchDogService.startWatchdog();
        fireWatchdog();

        // the watchdog alarm is gone and a launch of mainEntry is set in its place
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms().peekNextScheduledAlarm();
        // RTC is wall-clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, relaunch.getType());
        Intent launch = shadowOf(relaunch.operation).getSavedIntent();
        assertEquals(mainEntry.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void liveFrameworkOrForeignStartIsLeftAlone() {
        // A non-null main entry marks the framework as running. The activity is only built, not
        // created.
        xoneApp.get().setMainEntry(Robolectric.buildActivity(mainEntry.class).get());
        WatchDogService.startWatchdog();
        fireWatchdog();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The watchdog's own 20 s alarm stays in place.
        assertEquals(20000L, alarms().peekNextScheduledAlarm().getIntervalMs());

        // a start without the watchdog's flag checks nothing
        xoneApp.get().setMainEntry(null);
        // Cancelling the watchdog first means the null check below sees only what the plain start
        // might schedule.
        WatchDogService.stopWatchdog();
        Robolectric.buildService(WatchDogService.class, new Intent(xoneApp.get(), WatchDogService.class)).create().startCommand(0, 1);
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
