package com.pelvera.android.framework.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IReflectedService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * A plugin service run through DelegatePluginService, the plugin class embedded in the test class
 * path and its package one the shadowed PackageManager reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegatePluginServiceTest {

    static final List<String> lstCalls = new ArrayList<>();

    public static class EchoService implements IReflectedService {
        public void onCreate(Service service) {
            lstCalls.add("create");
        }

        public void onDestroy(Service service) {
            lstCalls.add("destroy");
        }

        public int onStartCommand(Service service, Intent intent, int flags, int startId) {
            lstCalls.add("start " + intent.getStringExtra("text"));
            return Service.START_REDELIVER_INTENT;
        }

        public IBinder onBind(Service service, Intent intent) {
            return null;
        }

        public void onRebind(Service service, Intent intent) {
        }

        public void onStart(Service service, Intent intent, int startId) {
        }

        public void onLowMemory(Service service) {
        }
    }

    private static Intent intent(String sClass) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.echo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = "/nonexistent/echo.apk";
        shadowOf(xoneApp.get().getPackageManager()).installPackage(info);
        return new Intent(xoneApp.get(), DelegatePluginService.class)
                .putExtra("pluginPackageName", info.packageName).putExtra("className", sClass).putExtra("text", "hi");
    }

    @Test
    public void startIsPassedToThePluginService() {
        lstCalls.clear();
        ServiceController<DelegatePluginService> controller = Robolectric.buildService(DelegatePluginService.class, intent(EchoService.class.getName())).create();
        assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(controller.getIntent(), 0, 1));
        controller.destroy();
        assertEquals("[start hi, destroy]", lstCalls.toString());

        // a class that is not there leaves the service to its own default
        DelegatePluginService service = Robolectric.buildService(DelegatePluginService.class).create().get();
        Intent missing = intent("com.example.echo.Missing");
        assertEquals(Service.START_STICKY, service.onStartCommand(missing, 0, 1));
        assertNull(service.onBind(missing));
    }
}
