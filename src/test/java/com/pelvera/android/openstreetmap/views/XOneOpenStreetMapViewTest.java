package com.pelvera.android.openstreetmap.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A type Z property with viewmode="openstreetmap" in the edit form: the contents collection's
 * rows become markers, and routes come from an OSRM server (here on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class XOneOpenStreetMapViewTest {

	/** Ana and Luis have coordinates, Marta has none. */
	private static XoneApplication load(String sPropAttrs) throws Exception {
		// Delegates with no extra nodes added to the Rutas collection.
		return load(sPropAttrs, "");
	}

	/**
	 * The attributes go onto the MAPA property and the nodes go inside the Rutas collection, so a
	 * test can add a script node there. Puntos marks which columns give the marker's description,
	 * latitude, longitude and address. Marta has no coordinates and no address.
	 */
	private static XoneApplication load(String sPropAttrs, String sNodes) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Rutas\" sql=\"SELECT * FROM gen_Rutas\" idfieldname=\"ID\">"
						+ "<group name=\"General\" id=\"1\"/><prop name=\"NAME\" type=\"T\" group=\"1\"/>"
						+ "<prop name=\"MAPA\" type=\"Z\" group=\"1\" viewmode=\"openstreetmap\" contents=\"Puntos\" " + sPropAttrs + "/>"
						+ "<contents name=\"Puntos\" src=\"Puntos\"/>" + sNodes
						+ "</coll>"
						+ "<coll name=\"Puntos\" sql=\"SELECT * FROM gen_Puntos\" idfieldname=\"ID\">"
						+ "<prop name=\"NAME\" type=\"T\" mapview-description=\"true\"/>"
						+ "<prop name=\"LAT\" type=\"T\" mapview-latitude=\"true\"/><prop name=\"LON\" type=\"T\" mapview-longitude=\"true\"/>"
						+ "<prop name=\"ADDR\" type=\"T\" mapview-address=\"true\"/>"
						+ "<selecteditem><action name=\"runscript\"><script language=\"vbscript\">appData.PushValue self</script></action></selecteditem>"
						+ "</coll>",
				"CREATE TABLE gen_Rutas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT);"
						+ "CREATE TABLE gen_Puntos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, LAT TEXT, LON TEXT, ADDR TEXT);"
						+ "INSERT INTO gen_Rutas (NAME) VALUES ('Centro');"
						+ "INSERT INTO gen_Puntos (NAME, LAT, LON) VALUES ('Ana', '40.4168', '-3.7038');"
						+ "INSERT INTO gen_Puntos (NAME, LAT, LON) VALUES ('Luis', '41.3874', '2.1686');"
						+ "INSERT INTO gen_Puntos (NAME) VALUES ('Marta')");
		// The user is logged on before any form opens.
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		TestApp.screenDefaults();
		return app;
	}

	/** Opens the route's form as the list opens it. */
	private static ActivityController<EditViewHyper> openForm(XoneApplication app) throws Exception {
		// setup runs the form's create, start and resume; the view tagged MAPA may appear only
		// after later looper work, hence the wait.
		final ActivityController<EditViewHyper> form = Robolectric.buildActivity(EditViewHyper.class, formIntent(app, "Rutas")).setup();
		idleUntil(() -> form.get().getWindow().getDecorView().findViewWithTag("MAPA") != null);
		return form;
	}

	private static Intent formIntent(XoneApplication app, String sColl) throws Exception {
		// The intent asks for the row with ID "1", which is the first row inserted into the
		// collection named.
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection(sColl));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", sColl);
		intent.putExtra("ID", "1");
		return intent;
	}

	/** Lets the form's and the marker loader's work run until the condition holds (10 s at most). */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the main looper's clock 50 ms and also sleeps 50 ms of real time so
		// background threads progress. It returns quietly if the condition never holds; the
		// caller's assertions then fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static XOneOpenStreetMapView mapOf(Activity activity) {
		XOneOpenStreetMapView view = activity.getWindow().getDecorView().findViewWithTag("MAPA");
		assertNotNull("no MAPA view", view);
		return view;
	}

	/**
	 * Lists each Marker overlay as "title lat,lon", sorted so the order in which markers load does
	 * not matter; a marker with no title prints "null". Polylines and other overlays are skipped.
	 */
	private static String markers(XOneOpenStreetMapView view) {
		List<String> lst = new ArrayList<>();
		for (Overlay overlay : view.getOpenStreetMap().getOverlays())
			if (overlay instanceof Marker)
				lst.add(((Marker) overlay).getTitle() + " " + ((Marker) overlay).getPosition().getLatitude() + "," + ((Marker) overlay).getPosition().getLongitude());
		Collections.sort(lst);
		return lst.toString();
	}

	/** A routing server on 127.0.0.1 giving the answer for any route; osm2po's vertex lookups get vertex 7. */
	private static HttpServer osrm(final String sAnswer) throws IOException {
		// Port 0 lets the system pick a free port; route() reads the real one back from the
		// server's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String sQuery = exchange.getRequestURI().getQuery();
			// Queries starting with cmd=fv get a fixed "7,40.4,-3.7"; every other request gets the
			// given answer.
			byte[] data = (sQuery != null && sQuery.startsWith("cmd=fv") ? "7,40.4,-3.7" : sAnswer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			OutputStream os = exchange.getResponseBody();
			os.write(data);
			os.close();
		});
		server.start();
		return server;
	}

	/**
	 * Options for a route named r1 from Ana's point to Luis's point, through an OSRM server at the
	 * local server's port.
	 */
	private static NativeObject route(HttpServer server) {
		NativeObject options = new NativeObject();
		options.put("route", options, "r1");
		options.put("destinationLatitude", options, 41.3874);
		options.put("destinationLongitude", options, 2.1686);
		options.put("sourceLatitude", options, 40.4168);
		options.put("sourceLongitude", options, -3.7038);
		options.put("urlType", options, "osrm");
		options.put("url", options, "http://127.0.0.1:" + server.getAddress().getPort() + "/route/v1/");
		return options;
	}

	@Test
	public void markersAndRoute() throws Exception {
		// With geocoding errors ignored, Marta's missing coordinates raise no dialog; errorPaths
		// shows the opposite case.
		final XOneOpenStreetMapView view = mapOf(openForm(load("ignore-geocoding-errors=\"true\"")).get());
		idleUntil(() -> markers(view).contains("Luis"));
		// Only Ana and Luis have markers.
		assertEquals("[Ana 40.4168,-3.7038, Luis 41.3874,2.1686]", markers(view));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		HttpServer server = osrm("{\"code\":\"Ok\",\"routes\":[{\"distance\":505000.0,\"geometry\":{\"type\":\"LineString\","
				+ "\"coordinates\":[[-3.7038,40.4168],[-0.8891,41.6488],[2.1686,41.3874]]}}]}");
		try {
			// drawRoute runs to completion here, so the server can be stopped right after, in
			// finally even if it throws.
			view.drawRoute(route(server));
		} finally {
			server.stop(0);
		}
		Polyline line = line(view, "r1");
		// Three coordinate pairs in the answer give three points; GeoJSON lists longitude first,
		// so point 1 has latitude 41.6488.
		assertEquals(3, line.getActualPoints().size());
		assertEquals(41.6488, line.getActualPoints().get(1).getLatitude(), 1e-6);

		// The same through an osm2po server: the features of its GeoJSON answer, joined
		server = osrm("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\","
				+ "\"coordinates\":[[-3.7038,40.4168],[-0.8891,41.6488]]},\"properties\":{\"length\":300}},{\"type\":\"Feature\","
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-0.8891,41.6488],[2.1686,41.3874]]},\"properties\":{\"length\":200}}]}");
		try {
			NativeObject options = route(server);
			options.put("route", options, "r2");
			options.put("urlType", options, "osm2po");
			view.drawRoute(options);
		} finally {
			server.stop(0);
		}
		line = line(view, "r2");
		// Two features of two points each give 4 points: the shared point (-0.8891, 41.6488) is
		// kept twice, at indices 1 and 2.
		assertEquals(4, line.getActualPoints().size());
		assertEquals(-0.8891, line.getActualPoints().get(2).getLongitude(), 1e-6);
		assertEquals(41.3874, line.getActualPoints().get(3).getLatitude(), 1e-6);
	}

	@Test
	public void scriptMarkerWithoutTagAddedAndRemoved() throws Exception {
		// The script adds a marker at 40,-3 and removes it at once, storing "removed true". It
		// then adds a second marker at 40.5,-3.5 with no title, which stays.
		XoneApplication app = load("ignore-geocoding-errors=\"true\"", "<onmarker><script language=\"javascript\">"
				+ "var map = ui.getView(self).getControl('MAPA'); self.setValue('NAME', 'removed ' + map.removeMarker(map.addMarker(40.0, -3.0)));"
				+ "map.addMarker(40.5, -3.5);</script></onmarker>");
		EditViewHyper form = openForm(app).get();
		final XOneOpenStreetMapView view = mapOf(form);
		idleUntil(() -> markers(view).contains("Luis"));
		// Run through the form's own data object, so the ui.getView(self) lookup in the script
		// finds this form.
		form.getDataObject().ExecuteNode("onmarker");
		assertEquals("removed true", form.getDataObject().get("NAME"));
		assertEquals("[Ana 40.4168,-3.7038, Luis 41.3874,2.1686, null 40.5,-3.5]", markers(view));
	}

	@Test
	public void anotherScreenOpenedFromTheForm() throws Exception {
		XoneApplication app = load("ignore-geocoding-errors=\"true\"");
		ActivityController<EditViewHyper> form = openForm(app);
		final XOneOpenStreetMapView view = mapOf(form.get());
		idleUntil(() -> markers(view).contains("Luis"));

		// An item's form opened over the map's form, and back: every activity's pause and resume reach the map
		form.pause();
		Robolectric.buildActivity(EditViewHyper.class, formIntent(app, "Puntos")).setup().pause();
		form.resume();
		assertEquals("[Ana 40.4168,-3.7038, Luis 41.3874,2.1686]", markers(view));

		// Taken out of the window and put back, as a tab switch does: the map keeps working
		ViewGroup parent = (ViewGroup) view.getParent();
		int nIndex = parent.indexOfChild(view);
		// Removing and re-adding at the same index keeps the parent's child order; a tile handler
		// still set shows the map still attached.
		parent.removeViewAt(nIndex);
		parent.addView(view, nIndex);
		assertNotNull(view.getOpenStreetMap().getTileRequestCompleteHandler());

		// Closing the form detaches the map and ends the form's clean-up
		form.get().finish();
		// After finish, the full pause, stop and destroy sequence clears the map's tile handler
		// and the form's edit object.
		form.pause().stop().destroy();
		assertNull(view.getOpenStreetMap().getTileRequestCompleteHandler());
		assertNull(xoneApp.get().getEditObject(form.get().getActivityID()));
	}

	@Test
	public void touchOnAMarkerOpensItsItem() throws Exception {
		EditViewHyper form = openForm(load("ignore-geocoding-errors=\"true\"")).get();
		final MapView map = mapOf(form).getOpenStreetMap();
		// The map zooms in on Ana and Luis, and is drawn as the screen draws it
		idleUntil(() -> map.getZoomLevelDouble() > 5 && !map.isAnimating());
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));

		// A finger on Ana's marker icon, which stands above her point: the single tap opens her row
		Point point = map.getProjection().toPixels(new GeoPoint(40.4168, -3.7038), null);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y - 10, 0));
		// The row opens asynchronously, so the test waits for a started activity before reading
		// it.
		idleUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent opened = shadowOf(form).getNextStartedActivity();
		assertNotNull("no form opened", opened);
		assertEquals("Puntos", opened.getStringExtra("collname"));
		// The opened form's parentID extra points at an edit object whose NAME is Ana.
		assertEquals("Ana", xoneApp.get().getEditObject(opened.getIntExtra("parentID", 0)).get("NAME"));
	}

	/**
	 * Finds the route drawn under the given id; fail throws, so the final return is never reached.
	 */
	private static Polyline line(XOneOpenStreetMapView view, String sId) {
		for (Overlay overlay : view.getOpenStreetMap().getOverlays())
			if (overlay instanceof Polyline && sId.equals(((Polyline) overlay).getId()))
				return (Polyline) overlay;
		fail("no route " + sId + " drawn");
		return null;
	}

	@Test
	public void errorPaths() throws Exception {
		// A record without coordinates (and no address to geocode) stops the load with an error;
		// the records before it keep their markers
		Activity activity = openForm(load("")).get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNotNull("no error shown", ShadowAlertDialog.getLatestAlertDialog());
		// Ana and Luis load before Marta, so their markers stay.
		assertEquals("[Ana 40.4168,-3.7038, Luis 41.3874,2.1686]", markers(mapOf(activity)));

		// An empty route answer
		HttpServer server = osrm("{\"code\":\"NoRoute\",\"routes\":[]}");
		try {
			// A NoRoute answer with an empty routes list makes drawRoute throw an IOException
			// instead of drawing.
			mapOf(activity).drawRoute(route(server));
			fail("an empty route must throw");
		} catch (IOException e) {
			assertEquals("DrawRoute(): Route not found", e.getMessage());
		} finally {
			server.stop(0);
		}
	}
}
