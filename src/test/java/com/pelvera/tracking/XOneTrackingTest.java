package com.pelvera.tracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import xone.runtime.core.TestApp;

/**
 * Background tracking as xoneApp starts it: every app folder whose app.ini has
 * locationtrackingenabled gets the fixes of the location manager in its tracking table.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneTrackingTest {

	/**
	 * Replaces any existing file with the UTF-8 bytes of sText; the stream is closed even if the
	 * write fails.
	 */
	private static void writeIni(File file, String sText) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(sText.getBytes(StandardCharsets.UTF_8));
		} finally {
			fos.close();
		}
	}

	/**
	 * Stamped with the current time, so each fix is a fresh GPS reading.
	 */
	private static Location fix(double nLatitude, double nLongitude, float nAccuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(nLatitude);
		location.setLongitude(nLongitude);
		location.setAccuracy(nAccuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Joins the first column of every row, each followed by ';'. An empty table gives "". The
	 * database is opened read-only per call, so each poll sees what tracking has committed.
	 */
	private static String rows(File fDb, String sSql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cursor = db.rawQuery(sSql, null);
			StringBuilder sb = new StringBuilder();
			while (cursor.moveToNext())
				sb.append(cursor.getString(0)).append(';');
			cursor.close();
			return sb.toString();
		} finally {
			db.close();
		}
	}

	@Test
	public void fixWrittenToTrackingTable() throws Exception {
		File dir = TestApp.write(null, null);
		writeIni(new File(dir, "app.ini"), "locationtrackingenabled=true\nlocationtrackinginterval=0\n"
				+ "LocationTrackingMinimumAccuracy=20\nLocationTrackingSaveOnLocalDatabase=true\n"
				+ "LocationTrackingReplicate=false\n");
		writeIni(new File(dir, "license.ini"), "LocationTrackingTableName=LOCATION_TRACKING\n");
		File fDb = new File(dir, "bd/gestion.db");

		// The process starts anew: the singleton of an earlier test holds that test's application
		Field instance = XOneTracking.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the field makes getInstance build a new instance for this test's application.
		instance.set(null, null);
		Context context = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		XOneTracking.getInstance(context).start();

		// One GPS listener after start() means start() subscribed once, so each simulated fix is
		// handled once.
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// A fix less accurate than LocationTrackingMinimumAccuracy is left out
		shadowOf(locationManager).simulateLocation(fix(41.3874, 2.1686, 50));
		// Accuracy 5 is within the limit of 20, so only this fix should reach the table.
		shadowOf(locationManager).simulateLocation(fix(40.4168, -3.7038, 5));
		String sRows = "";
		// Up to 100 polls of 50 ms, about 5 s. Idling the main looper runs work posted to it
		// before each read; the loop stops at the first non-empty result.
		for (int i = 0; i < 100 && sRows.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			sRows = rows(fDb, "SELECT PROVIDER || ',' || LATITUDE || ',' || LONGITUDE FROM LOCATION_TRACKING");
		}
		assertEquals("gps,40.4168,-3.7038;", sRows);
		// LocationTrackingReplicate=false: nothing queued for the server
		assertEquals("", rows(fDb, "SELECT SQL FROM master_replica_queue"));

		XOneTracking.getInstance(context).dispose();
	}
}
