package com.pelvera.android.framework.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The foreground service LoadMappingsCallable starts for application-max-priority: it runs in the
 * foreground with the notification the app names, and stops when asked to.
 */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundServiceTest {

    @Test
    public void serviceRunsInForegroundWithTheAppsNotification() {
        // Under Robolectric this only records the start intent. The service is built from that
        // intent below.
        AppForegroundService.startAppForegroundService("My app", "Keeping alive");
        Intent started = shadowOf(xoneApp.get()).getNextStartedService();
        assertEquals(AppForegroundService.class.getName(), started.getComponent().getClassName());

        ServiceController<AppForegroundService> controller = Robolectric.buildService(AppForegroundService.class, started).create();
        // Only create() has run, so the notification must already be set in foreground by then.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("My app", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Keeping alive", notification.extras.getString(Notification.EXTRA_TEXT));

        AppForegroundService.stopAppForegroundService();
        // stopAppForegroundService issues a stop request. The destroy that follows is driven by
        // hand.
        assertEquals(AppForegroundService.class.getName(), shadowOf(xoneApp.get()).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertEquals(true, shadowOf(controller.get()).isForegroundStopped());
    }
}
