package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A type Z property with viewmode="mapview" and mapview-embedded in the edit form. Google's map
 * itself comes from Play services, which the test machine lacks: the test hands the view a
 * GoogleMap over a recording delegate, as getMapAsync would.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneMapsViewEmbedTest {

	/** The delegate behind the GoogleMap: records the markers added, answers the rest with defaults. */
	private static GoogleMap recordingMap(final List<MarkerOptions> lstMarkers) {
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class<?> cls = method.getReturnType();
				if (method.getName().equals("addMarker")) {
					lstMarkers.add((MarkerOptions) args[0]);
					return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, this);
				}
				if (cls == String.class)
					return "m" + lstMarkers.size();
				if (cls == boolean.class)
					return false;
				if (cls == int.class)
					return 0;
				if (cls == float.class)
					return 0f;
				return null;
			}
		};
		return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[]{IGoogleMapDelegate.class}, handler));
	}

	@Test
	public void markersForTheRecords() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Rutas\" sql=\"SELECT * FROM gen_Rutas\" idfieldname=\"ID\">"
						+ "<group name=\"General\" id=\"1\"/><prop name=\"NAME\" type=\"T\" group=\"1\"/>"
						+ "<prop name=\"MAPA\" type=\"Z\" group=\"1\" viewmode=\"mapview\" mapview-embedded=\"true\" zoom-to-pois=\"false\" "
						+ "ignore-geocoding-errors=\"true\" contents=\"Puntos\"/>"
						+ "<contents name=\"Puntos\" src=\"Puntos\"/>"
						+ "</coll>"
						+ "<coll name=\"Puntos\" sql=\"SELECT * FROM gen_Puntos\" idfieldname=\"ID\">"
						+ "<prop name=\"NAME\" type=\"T\" mapview-description=\"true\"/>"
						+ "<prop name=\"LAT\" type=\"T\" mapview-latitude=\"true\"/><prop name=\"LON\" type=\"T\" mapview-longitude=\"true\"/>"
						+ "<prop name=\"ADDR\" type=\"T\" mapview-address=\"true\"/>"
						+ "</coll>",
				"CREATE TABLE gen_Rutas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT);"
						+ "CREATE TABLE gen_Puntos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, LAT TEXT, LON TEXT, ADDR TEXT);"
						+ "INSERT INTO gen_Rutas (NAME) VALUES ('Centro');"
						+ "INSERT INTO gen_Puntos (NAME, LAT, LON) VALUES ('Ana', '40.4168', '-3.7038');"
						+ "INSERT INTO gen_Puntos (NAME, LAT, LON) VALUES ('Luis', '41.3874', '2.1686');"
						+ "INSERT INTO gen_Puntos (NAME) VALUES ('Marta')");

		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		TestApp.screenDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Rutas"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Rutas");
		intent.putExtra("ID", "1");
		Activity activity = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		for (int i = 0; i < 200 && activity.getWindow().getDecorView().findViewWithTag("MAPA") == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		XoneMapsViewEmbed view = activity.getWindow().getDecorView().findViewWithTag("MAPA");
		assertNotNull("no MAPA view", view);

		List<MarkerOptions> lstMarkers = Collections.synchronizedList(new ArrayList<MarkerOptions>());
		view.onMapReady(recordingMap(lstMarkers));
		for (int i = 0; i < 200 && lstMarkers.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}

		List<String> lst = new ArrayList<>();
		for (MarkerOptions options : lstMarkers)
			lst.add(options.getPosition().latitude + "," + options.getPosition().longitude);
		Collections.sort(lst);
		assertEquals("[40.4168,-3.7038, 41.3874,2.1686]", lst.toString());
	}
}
