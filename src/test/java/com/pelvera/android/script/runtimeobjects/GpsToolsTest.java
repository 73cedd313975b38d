package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * createObject("GpsTools") in a script node of a loaded app.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsToolsTest {

	private static XoneDataObject loadObject(String sScript) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Puntos\" sql=\"SELECT * FROM gen_Puntos\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"CITY\" type=\"T\"/><prop name=\"AMOUNT\" type=\"N2\"/><prop name=\"LAST\" type=\"T\"/>"
				+ "<ontest><script language=\"javascript\">" + sScript.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</script></ontest></coll>",
				"CREATE TABLE gen_Puntos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CITY TEXT, AMOUNT NUMERIC, LAST TEXT)");
		return app.GetCollection("Puntos").CreateObject();
	}

	@Test
	public void distancePolylineRoundTripAndLastLocation() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location last = new Location(LocationManager.PASSIVE_PROVIDER);
		last.setLatitude(39.4699);
		last.setLongitude(-0.3763);
		// A last known location on the passive provider, with fine location granted first, for
		// getLastKnownLocation to return.
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, last);
		XoneDataObject obj = loadObject(
				"var g = createObject('GpsTools');\n"
				+ "self.setValue('AMOUNT', g.distanceBetweenCoordinates(40.4168, -3.7038, 41.3874, 2.1686));\n"
				+ "var s = g.encode(['38.5,-120.2', '40.7,-120.95', '43.252,-126.453']);\n"
				+ "self.setValue('NAME', s);\n"
				+ "var p = g.decode(s);\n"
				+ "self.setValue('CITY', p.length + ' ' + g.computeOffset(p[2], 0, 0));\n"
				+ "var l = g.getLastKnownLocation();\n"
				+ "self.setValue('LAST', l.latitude + ',' + l.longitude);\n");
		obj.ExecuteNode("ontest");
		// Madrid to Barcelona, about 505 km
		assertEquals(505000, ((Number) obj.get("AMOUNT")).doubleValue(), 2000);
		// The three points encoded at five decimal places.
		assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", obj.get("NAME"));
		// "3 43.252,-126.453" splits on space and comma into the count, latitude and longitude.
		String[] point = ((String) obj.get("CITY")).split("[ ,]");
		assertEquals("3", point[0]);
		// Tolerance 1e-5 because the encoding rounds coordinates to five decimals.
		assertEquals(43.252, Double.parseDouble(point[1]), 1e-5);
		assertEquals(-126.453, Double.parseDouble(point[2]), 1e-5);
		assertEquals("39.4699,-0.3763", obj.get("LAST"));
	}
}
