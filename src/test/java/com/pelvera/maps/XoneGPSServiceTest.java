package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * ui.StartGPS from a script node of a loaded app: xoneApp starts the GPS service the app's
 * gps-service-version names, and the fixes the location manager hands it become the position
 * the GPS connection reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XoneGPSServiceTest.ShadowTargetSdk29LocationManager.class)
public class XoneGPSServiceTest {

	/**
	 * The platform refuses the GpsStatus calls only to apps targeting above Android 11
	 * (BLOCK_GPS_STATUS_USAGE); Robolectric refuses them on every level above 30. This app targets 29.
	 */
	@Implements(LocationManager.class)
	public static class ShadowTargetSdk29LocationManager extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Accepts every listener without keeping it. No test here sends GpsStatus events.
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	private static XoneDataObject loadObject() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Rutas\" sql=\"SELECT * FROM gen_Rutas\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>"
				+ "<onstart><script language=\"vbscript\">r = ui.StartGPS()</script></onstart>"
				+ "<onstop><script language=\"vbscript\">r = ui.StopGPS()</script></onstop>"
				+ "</coll>",
				"CREATE TABLE gen_Rutas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		app.setUserInterface(new XoneGlobalUI());
		return app.GetCollection("Rutas").CreateObject();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Runs the start node as the app does and returns the service it started. */
	private static XoneGPSService startService(XoneDataObject obj) throws Exception {
		// As LoadMappingsCallable reads <app gps-service-version="v2">; without Play services it falls back to v1
		xoneApp.get().setGpsServiceVersion("v2");
		// Runs ui.StartGPS(); the service's intent should now be the next started service.
		obj.ExecuteNode("onstart");
		Application application = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(application).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(XoneGPSService.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start intent. The service is built from that intent and
		// taken through create and startCommand (flags 0, start id 1), as the system would do.
		return Robolectric.buildService(XoneGPSService.class, intent).create().startCommand(0, 1).get();
	}

	@Test
	public void fixBecomesThePosition() throws Exception {
		// The feature and the provider state are set before the service starts, because it reacts
		// to them on start: the other test gets the settings screen straight after starting.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		XoneDataObject obj = loadObject();
		XoneGPSService service = startService(obj);
		assertSame(service, xoneApp.get().getGpsInstance());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.4168);
		fix.setLongitude(-3.7038);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(fix);
		// simulateLocation hands the fix to the listeners through the main looper, so the position
		// is only updated once the looper has run.
		shadowOf(Looper.getMainLooper()).idle();

		String sPosition = xoneApp.get().getGpsInstance().getGpsPosition().toString();
		assertTrue(sPosition, sPosition.contains("<F N='LATITUD' V='40.4168' />"));
		assertTrue(sPosition, sPosition.contains("<F N='LONGITUD' V='-3.7038' />"));
		// STATUS is 1 once a fix has arrived; it stays 0 when no provider is enabled.
		assertTrue(sPosition, sPosition.contains("<F N='STATUS' V='1' />"));
		assertTrue(sPosition, sPosition.contains("<F N='FUENTE' V='gps' />"));

		obj.ExecuteNode("onstop");
		// ui.StopGPS() in the onstop node has to stop the same service class that was started.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(XoneGPSService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void noProviderEnabled() throws Exception {
		// A device with GPS switched off: the user is sent to the settings and no position is found
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// Both providers are off, so there is nothing for the service to fall back to.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		XoneGPSService service = startService(loadObject());

		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no settings screen", settings);
		// no activity here answers the location settings action, so the security settings open
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.getAction());
		// With every provider off, no location updates are requested at all.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		String sPosition = service.getGpsPosition().toString();
		assertTrue(sPosition, sPosition.contains("<F N='STATUS' V='0' />"));

		// Nothing stops the service in this test, so onDestroy is called by hand; it has to clear
		// the app's GPS instance.
		service.onDestroy();
		assertNull(xoneApp.get().getGpsInstance());
	}
}
