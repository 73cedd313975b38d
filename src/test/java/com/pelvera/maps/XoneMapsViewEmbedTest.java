package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.NativeObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A type Z property with viewmode="mapview" and mapview-embedded in the edit form. Google's map
 * itself comes from Play services, which the test machine lacks: the test hands the view a
 * GoogleMap over a recording delegate, as getMapAsync would.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneMapsViewEmbedTest {

	/** The delegate behind the GoogleMap: records the markers, lines and areas added and removed, answers the rest with defaults. */
	private static GoogleMap recordingMap(final List<Object> lstAdded, final List<Object> lstRemoved) {
		// Answers every call on the map delegate. Only the add calls are recorded; everything else
		// gets a default value.
		InvocationHandler handler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class<?> cls = method.getReturnType();
				// The options passed to an add call are recorded. The call returns a proxy of the
				// declared return type, so a later remove can be matched to the options it was
				// created with.
				if (Arrays.asList("addMarker", "addPolyline", "addPolygon").contains(method.getName())) {
					final Object options = args[0];
					lstAdded.add(options);
					return Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (p, m, a) -> {
						// remove() is a line's or area's only argument-less void call
						if (m.getReturnType() == void.class && m.getParameterCount() == 0)
							lstRemoved.add(options);
						// Any other call on a marker, line or area is answered like a map call.
						return invoke(p, m, a);
					});
				}
				// Ids are built when asked for, from the number of options recorded at that
				// moment. For example, after two markers the id is "m2".
				if (cls == String.class)
					return "m" + lstAdded.size();
				if (cls == boolean.class)
					return false;
				if (cls == int.class)
					return 0;
				if (cls == float.class)
					return 0f;
				// Object results, other than the proxies above, are null.
				return null;
			}
		};
		// The view receives the GoogleMap just as getMapAsync would hand it over.
		return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
				new Class<?>[]{IGoogleMapDelegate.class}, handler));
	}

	/** Opens the route's form as the list opens it and returns its map. */
	private static XoneMapsViewEmbed openMap() throws Exception {
		// Three points on one route: two with coordinates, and one with neither coordinates nor an
		// address. ignore-geocoding-errors keeps that last one from failing the load, and
		// zoom-to-pois is off.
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

		// The user logs on before the form opens, as the list does.
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		TestApp.screenDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Rutas"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Rutas");
		// "1" is the only route row, the first autoincrement ID.
		intent.putExtra("ID", "1");
		final Activity activity = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		// The map view appears only after the form's background work.
		idleUntil(() -> activity.getWindow().getDecorView().findViewWithTag("MAPA") != null);
		XoneMapsViewEmbed view = activity.getWindow().getDecorView().findViewWithTag("MAPA");
		assertNotNull("no MAPA view", view);
		return view;
	}

	/** Lets the form's and the map's background work run until the condition holds (10 s at most). */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms give 10 s. The main looper's clock and real time both advance, so
		// looper tasks and other threads both progress. On timeout it returns silently and the
		// caller's asserts fail.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void markersForTheRecords() throws Exception {
		XoneMapsViewEmbed view = openMap();
		// The list is shared with whatever thread makes the map calls while the test thread polls
		// it.
		final List<Object> lstMarkers = Collections.synchronizedList(new ArrayList<>());
		view.onMapReady(recordingMap(lstMarkers, new ArrayList<>()));
		idleUntil(() -> lstMarkers.size() >= 2);

		List<String> lst = new ArrayList<>();
		for (Object options : lstMarkers)
			lst.add(((MarkerOptions) options).getPosition().latitude + "," + ((MarkerOptions) options).getPosition().longitude);
		// Markers may arrive in any order, so they are sorted before comparing.
		Collections.sort(lst);
		// Only the two points with coordinates get markers; Marta has no position.
		assertEquals("[40.4168,-3.7038, 41.3874,2.1686]", lst.toString());
	}

	@Test
	public void refreshKeepsTheMapShownAndReloadsItsMarkers() throws Exception {
		XoneMapsViewEmbed view = openMap();
		final List<Object> lstMarkers = Collections.synchronizedList(new ArrayList<>());
		view.onMapReady(recordingMap(lstMarkers, new ArrayList<>()));
		idleUntil(() -> lstMarkers.size() >= 2);

		((EditViewHyper) view.getContext()).Refresh(Utils.toHashSet("MAPA"));
		// The refresh adds its markers to the same list, so 2 old plus 2 new make 4.
		idleUntil(() -> lstMarkers.size() >= 4);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(4, lstMarkers.size());
	}

	/**
	 * Without a source the view has to find the device's position itself.
	 */
	private static NativeObject route(boolean bSource) {
		NativeObject options = new NativeObject();
		options.put("route", options, "r1");
		options.put("destinationLatitude", options, 41.3874);
		options.put("destinationLongitude", options, 2.1686);
		if (bSource) {
			options.put("sourceLatitude", options, 40.4168);
			options.put("sourceLongitude", options, -3.7038);
		}
		return options;
	}

	/**
	 * A route drawn as a script asks for it, from the Directions service the meta-data
	 * xone.browser.directionsurl names: here an https server on 127.0.0.1.
	 */
	@Test
	public void routeFromTheDirectionsAnswer() throws Exception {
		XoneMapsViewEmbed view = openMap();
		final List<Object> lstAdded = Collections.synchronizedList(new ArrayList<>());
		view.onMapReady(recordingMap(lstAdded, new ArrayList<>()));
		idleUntil(() -> lstAdded.size() >= 2);
		// The two point markers are dropped so only the route's lines are counted.
		lstAdded.clear();

		File fKeys = new File(Files.createTempDirectory("keys").toFile(), "server.p12");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", fKeys.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
		// Output is drained before waitFor so the process cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(fKeys)) {
			keys.load(is, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore also serves as the trust store, so the client accepts the server's own
		// certificate.
		tmf.init(keys);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		final List<String> lstQueries = Collections.synchronizedList(new ArrayList<>());
		// Three points give two segments; the middle point is shared by both.
		String sPoints = PolyUtil.encode(Arrays.asList(new LatLng(40.4168, -3.7038), new LatLng(41.6488, -0.8891), new LatLng(41.3874, 2.1686)));
		// An array lets the handler lambda see the answer replaced further down.
		final String[] asAnswer = {"{\"routes\":[{\"overview_polyline\":{\"points\":\"" + sPoints + "\"}}]}"};
		// Port 0 takes any free port; it is read back from getAddress below.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			lstQueries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			byte[] data = asAnswer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Swapped so HttpsURLConnection trusts the test certificate, and restored in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		Application application = RuntimeEnvironment.getApplication();
		// The view reads the Directions URL from the package's meta-data, so it is set there.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData
				.putString("xone.browser.directionsurl", "https://127.0.0.1:" + server.getAddress().getPort() + "/directions");
		try {
			// Two segments, one line each
			view.drawRoute(route(true));
			idleUntil(() -> lstAdded.size() >= 2);
			assertEquals(1, lstQueries.size());
			// One query carries the source, the destination and driving mode.
			assertTrue(lstQueries.get(0), lstQueries.get(0).startsWith("/directions?key=&origin=40.4168,-3.7038&destination=41.3874,2.1686&mode=driving"));
			assertEquals(2, lstAdded.size());
			List<LatLng> lstPoints = new ArrayList<>(((PolylineOptions) lstAdded.get(0)).getPoints());
			lstPoints.add(((PolylineOptions) lstAdded.get(1)).getPoints().get(1));
			// The second line starts where the first ends.
			assertEquals(((PolylineOptions) lstAdded.get(0)).getPoints().get(1), ((PolylineOptions) lstAdded.get(1)).getPoints().get(0));
			// The first line's points plus the second's last point rebuild the whole answer, which
			// proves each line holds exactly two points.
			assertEquals(sPoints, PolyUtil.encode(lstPoints));

			// An empty route answer: the user is told, nothing is drawn
			asAnswer[0] = "{\"status\":\"ZERO_RESULTS\",\"routes\":[]}";
			view.drawRoute(route(true));
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("No se pudo encontrar una ruta hacia el destino", ShadowToast.getTextOfLatestToast());
			// One more query was made, but no line was added.
			assertEquals(2, lstQueries.size());
			assertEquals(2, lstAdded.size());
		} finally {
			// Stopped at once with no delay, before the no-source case, which must not query at
			// all.
			server.stop(0);
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		}

		// No source, no position and no provider enabled: the location settings open, nothing is asked
		LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		view.drawRoute(route(false));
		shadowOf(Looper.getMainLooper()).idle();
		// With no provider to locate the device, the location settings screen opens and no query
		// is sent.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
		assertEquals(2, lstQueries.size());
	}

	/**
	 * Lines and areas a script draws and clears, kept under their ids; routeTo hands the route to
	 * the map application it names.
	 */
	@Test
	public void linesAreasAndRouteTo() throws Exception {
		XoneMapsViewEmbed view = openMap();
		final List<Object> lstAdded = Collections.synchronizedList(new ArrayList<>());
		List<Object> lstRemoved = new ArrayList<>();
		view.onMapReady(recordingMap(lstAdded, lstRemoved));
		idleUntil(() -> lstAdded.size() >= 2);
		lstAdded.clear();

		// Latitude, longitude pairs; an odd last value is dropped
		view.drawLine("l1", "#FF0000", "dashed", 40.1, -3.1, 40.2, -3.2, 7);
		view.drawLine("l2", "#00FF00", "normal", 41.0, 2.0, 41.1, 2.1);
		NativeObject area = new NativeObject();
		area.put("id", area, "a1");
		area.put("data", area, "40.1,-3.1 40.2,-3.2 40.3,-3.0");
		// drawArea returns the id it stored the area under.
		assertEquals("a1", view.drawArea(area));
		assertEquals("a1", view.drawArea(area));
		NativeObject encoded = new NativeObject();
		encoded.put("data", encoded, PolyUtil.encode(Arrays.asList(new LatLng(41, 2), new LatLng(41.5, 2.5), new LatLng(41, 3))));
		view.drawEncodeArea(encoded);
		// The five additions are l1, l2, a1, a1 again, and the encoded area.
		assertEquals(5, lstAdded.size());
		PolylineOptions line = (PolylineOptions) lstAdded.get(0);
		assertEquals(Arrays.asList(new LatLng(40.1, -3.1), new LatLng(40.2, -3.2)), line.getPoints());
		assertEquals(Color.RED, line.getColor());
		// "dashed" gives a two-item stroke pattern.
		assertEquals(2, line.getPattern().size());
		assertEquals(3, ((PolygonOptions) lstAdded.get(2)).getPoints().size());
		// Index 4 is the encoded area; its middle point decodes back to 41.5.
		assertEquals(41.5, ((PolygonOptions) lstAdded.get(4)).getPoints().get(1).latitude, 1e-9);
		// The same id again replaces the first area
		assertEquals(Collections.singletonList(lstAdded.get(2)), lstRemoved);

		view.clearLine("none", "l1");
		view.clearAllAreas();
		// Four removals: the replaced a1, then l1, the current a1 and the encoded area. l2 stays.
		assertEquals(4, lstRemoved.size());
		assertTrue(lstRemoved.containsAll(Arrays.asList(lstAdded.get(0), lstAdded.get(3), lstAdded.get(4))));
		// a1 is already gone, so removing it reports false.
		assertFalse(view.removeArea("a1"));

		NativeObject to = new NativeObject();
		to.put("source", to, "osmand");
		to.put("destinationLatitude", to, 41.3874);
		to.put("destinationLongitude", to, 2.1686);
		// An app that is not installed is refused with an exception before anything starts.
		assertEquals("RouteTo(): OsmAnd is not installed on this device", assertThrows(IllegalArgumentException.class, () -> view.routeTo(to)).getMessage());
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// Installing the Maps package makes "google_maps" resolvable.
		shadowOf(view.getContext().getPackageManager()).installPackage(maps);
		to.put("source", to, "google_maps");
		view.routeTo(to);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The navigation URI carries the destination and mode d, and is aimed at that package.
		assertEquals("google.navigation:q=41.3874,2.1686&mode=d", intent.getDataString());
		assertEquals("com.google.android.apps.maps", intent.getPackage());
	}
}
