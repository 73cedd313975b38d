/*
 * Runs plugin services and a plugin activity through their delegate classes under Robolectric,
 * with nested classes of this test serving as the plugin code. EchoService and EchoIntentService
 * write each callback they get into the shared static lstCalls, and the tests compare its string
 * form with the expected order. intent() registers a package com.example.echo with the shadowed
 * PackageManager and gives it the same signatures as the app. It returns an intent that names that
 * package and a plugin class. Other tests cover a class that is not there, a null intent, an
 * unsigned package and an activity whose plugin does not load.
 */
package com.pelvera.android.framework.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.IBinder;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.plugins.XOnePluginLoaderTest;
import com.pelvera.interfaces.IReflectedIntentService;
import com.pelvera.interfaces.IReflectedService;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plugin services run through DelegatePluginService and DelegatePluginIntentService, and a plugin
 * activity through DelegatePluginActivity, the plugin classes embedded in the test class path and
 * their package one the shadowed PackageManager reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegatePluginServiceTest {

    /**
     * Static, so it is shared by every test and both echo classes. It is not reset between tests,
     * so each test that reads it clears it first.
     */
    static final List<String> lstCalls = new ArrayList<>();

    /**
     * Its onStartCommand returns START_REDELIVER_INTENT, which differs from the START_STICKY that
     * the delegate returns by itself. That lets a test tell which of the two answered.
     */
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

    /**
     * Records only onHandleIntent and onDestroy, so the expected list holds the handled texts
     * followed by "destroy".
     */
    public static class EchoIntentService implements IReflectedIntentService {
        public void onHandleIntent(IntentService service, Intent intent) {
            lstCalls.add("handle " + intent.getStringExtra("text"));
        }

        public void onDestroy(IntentService service) {
            lstCalls.add("destroy");
        }

        public void onConfigurationChanged(IntentService service, Configuration newConfig) {
        }

        public void onCreate(IntentService service) {
        }

        public int onStartCommand(IntentService service, Intent intent, int flags, int startId) {
            return Service.START_NOT_STICKY;
        }

        public IBinder onBind(IntentService service, Intent intent) {
            return null;
        }

        public boolean onUnbind(IntentService service, Intent intent) {
            return false;
        }

        public void onRebind(IntentService service, Intent intent) {
        }

        public void onStart(IntentService service, Intent intent, int startId) {
        }

        public void onTaskRemoved(IntentService service, Intent rootIntent) {
        }

        public void onTrimMemory(IntentService service, int level) {
        }

        public void onLowMemory(IntentService service) {
        }
    }

    /**
     * sourceDir names a file that does not exist. Each call installs the package again with fresh
     * signatures, so tests may call it more than once.
     */
    private static Intent intent(String sClass) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.echo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = "/nonexistent/echo.apk";
        // the app and its plugin package are signed with the same certificate
        info.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(XOnePluginLoaderTest.CERTIFICATE))};
        // Puts the same Signature array on the app's own package entry, so the app and the plugin
        // package report identical signatures.
        shadowOf(xoneApp.get().getPackageManager()).getInternalMutablePackageInfo(xoneApp.get().getPackageName()).signatures = info.signatures;
        shadowOf(xoneApp.get().getPackageManager()).installPackage(info);
        // The "text" extra "hi" is what shows up as "start hi" or "handle hi" in lstCalls.
        return new Intent(xoneApp.get(), DelegatePluginService.class)
                .putExtra("pluginPackageName", info.packageName).putExtra("className", sClass).putExtra("text", "hi");
    }

    @Test
    public void startIsPassedToThePluginService() {
        lstCalls.clear();
        ServiceController<DelegatePluginService> controller = Robolectric.buildService(DelegatePluginService.class, intent(EchoService.class.getName())).create();
        // onStartCommand is called directly with the controller's intent, and the plugin's return
        // value comes back through the delegate.
        assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(controller.getIntent(), 0, 1));
        controller.destroy();
        assertEquals("[start hi, destroy]", lstCalls.toString());

        // a class that is not there leaves the service to its own default
        DelegatePluginService service = Robolectric.buildService(DelegatePluginService.class).create().get();
        Intent missing = intent("com.example.echo.Missing");
        // The package exists but the class does not, so the delegate's own START_STICKY and a null
        // binder come back.
        assertEquals(Service.START_STICKY, service.onStartCommand(missing, 0, 1));
        assertNull(service.onBind(missing));
    }

    @Test
    public void stickyRestartWithoutIntentKeepsTheServiceDefault() {
        // The system restarts a sticky service with a null intent
        DelegatePluginService service = Robolectric.buildService(DelegatePluginService.class).create().get();
        // A null intent cannot name a plugin, so the delegate's START_STICKY is returned.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        // and the intent service's worker is handed that null intent
        Robolectric.buildService(DelegatePluginIntentService.class).create().get().onHandleIntent(null);
    }

    @Test
    public void handledIntentIsPassedToThePluginIntentService() {
        lstCalls.clear();
        ServiceController<DelegatePluginIntentService> controller = Robolectric.buildService(DelegatePluginIntentService.class).create();
        // onHandleIntent is called directly on the test thread, with no worker looper involved.
        controller.get().onHandleIntent(intent(EchoIntentService.class.getName()));
        controller.destroy();
        assertEquals("[handle hi, destroy]", lstCalls.toString());
    }

    @Test
    public void intentStartedAfterThePluginLoadedIsHandledToo() {
        lstCalls.clear();
        Intent first = intent(EchoIntentService.class.getName());
        ServiceController<DelegatePluginIntentService> controller = Robolectric.buildService(DelegatePluginIntentService.class, first).create().startCommand(0, 1);
        // Reads IntentService's private worker looper by reflection, because the started intents
        // are handled there and not on the main looper.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Handles the first intent, which loads the plugin.
        shadowOf(looper).idle();
        // The second intent copies the first, with its text changed to "again" and start id 2, so
        // it reaches a delegate whose plugin is already loaded.
        controller.get().onStartCommand(new Intent(first).putExtra("text", "again"), 0, 2);
        shadowOf(looper).idle();
        // Destroy comes after both idles, so both handles are recorded before "destroy".
        controller.destroy();
        assertEquals("[handle hi, handle again, destroy]", lstCalls.toString());
    }

    @Test
    public void pluginOfAPackageNotSignedLikeTheAppIsNotLoaded() {
        intent(EchoService.class.getName());
        // Clears the plugin package's signatures after intent() installed it, so the package no
        // longer matches the app and neither loader returns an instance.
        shadowOf(xoneApp.get().getPackageManager()).getInternalMutablePackageInfo("com.example.echo").signatures = null;
        assertNull(xoneApp.get().loadPluginService("com.example.echo", EchoService.class.getName()));
        assertNull(xoneApp.get().loadPluginIntentService("com.example.echo", EchoIntentService.class.getName()));
    }

    @Test
    public void activityWhosePluginCannotLoadFinishes() {
        // setClass points the intent at DelegatePluginActivity and keeps the plugin extras, which
        // name a class that does not exist.
        Intent missing = intent("com.example.echo.Missing").setClass(xoneApp.get(), DelegatePluginActivity.class);
        assertTrue(Robolectric.buildActivity(DelegatePluginActivity.class, missing).create().get().isFinishing());
    }
}
