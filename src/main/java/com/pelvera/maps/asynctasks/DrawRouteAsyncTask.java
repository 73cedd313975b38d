/*
 * Fetches a route off the UI thread and draws it on an embedded Google map. A constructor fixes
 * the endpoints and reads the API key and directions URL from the map's context. The endpoints
 * come either from a waypoint list or from an explicit source and destination. onPreExecute fills
 * a missing source from the current location. doInBackground asks RouteRetrievalTools for the
 * route points, passing the device country. onPostExecute draws the points as polyline segments
 * registered under the route name. Every UI step reaches the map through getMap, so results that
 * arrive after the view or its activity is gone are dropped.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.maps.GoogleMapTools;
import com.pelvera.maps.RouteRetrievalTools;
import com.pelvera.maps.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawRouteAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "DrawRouteAsyncTask";

	/**
	 * Held weakly so a pending task does not keep the map view, and through it the activity,
	 * alive.
	 */
	@NonNull
	private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;

	@NonNull
	private final LatLng latLngDestination;

	private final int nStrokeColor;
	private final float nStrokeWidth;
	private final boolean bAccurateRoute;
	private final String sRoute;

	@NonNull
	private final String sApiKey;

	@NonNull
	private final String sDirectionsUrl;

	@Nullable
	private final String sMode;

	/**
	 * Not final because onPreExecute may fill it from the current location when a constructor left
	 * it null.
	 */
	private LatLng latLngSource;

	@NonNull
	private final ArrayList<LatLng> lstWaypoints;

	/**
	 * Written by doInBackground and read by onPostExecute; it stays null when no locale could be
	 * read, and then nothing is drawn and no toast is shown.
	 */
	@Nullable
	private List<LatLng> lstPolylinesLatLng;


	public DrawRouteAsyncTask(
			@NonNull XoneMapsViewEmbed vParentMap,
			@NonNull ArrayList<LatLng> lstWaypoints,
			@Nullable String sMode,
			int nStrokeColor,
			float nStrokeWidth,
			boolean bAccurateRoute,
			String sRoute) {
		super();

		if (vParentMap == null) {
			throw new NullPointerException("vParentMap == null");
		}

		if (lstWaypoints == null) {
			throw new NullPointerException("lstWaypoints == null");
		}

		this.weakReferenceMap = new WeakReference<>(vParentMap);
		this.lstWaypoints =lstWaypoints;

		// The first waypoint is the source and the last is the destination, so a one-element list
		// gives the same point for both, and an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		latLngSource = lstWaypoints.get(0);
		latLngDestination = lstWaypoints.get(lstWaypoints.size() - 1);

		this.sMode = sMode;
		this.nStrokeColor = nStrokeColor;
		this.nStrokeWidth = nStrokeWidth;
		this.bAccurateRoute = bAccurateRoute;
		this.sRoute = sRoute;
		sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
		sDirectionsUrl = GoogleMapTools.getDirectionsUrl(vParentMap.getContext());
	}


    public DrawRouteAsyncTask(@NonNull XoneMapsViewEmbed vParentMap,
                              @Nullable LatLng latLngSource,
                              @NonNull LatLng latLngDestination,
							  @Nullable String sMode,
                              int nStrokeColor,
							  float nStrokeWidth,
							  boolean bAccurateRoute,
							  String sRoute) {
        super();

        if (vParentMap == null) {
            throw new NullPointerException("vParentMap == null");
        }

		if (latLngDestination == null) {
			throw new NullPointerException("latLngDestination == null");
		}

		this.weakReferenceMap = new WeakReference<>(vParentMap);
		this.lstWaypoints = new ArrayList<>();

        this.latLngSource = latLngSource;
        this.latLngDestination = latLngDestination;
        this.sMode = sMode;
        this.nStrokeColor = nStrokeColor;
        this.nStrokeWidth = nStrokeWidth;
        this.bAccurateRoute = bAccurateRoute;
        this.sRoute = sRoute;
		this.sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
		this.sDirectionsUrl = GoogleMapTools.getDirectionsUrl(vParentMap.getContext());
    }


    /**
     * Runs only when no source was given. If the map or its GoogleMap is already gone, it returns
     * quietly and leaves the source null.
     */
    @Override
    protected void onPreExecute() {
        if (latLngSource != null) {
			return;
		}

		final XoneMapsViewEmbed vMapTmp = getMap();

		if (vMapTmp == null) {
			return;
		}

		final GoogleMap googleMap = vMapTmp.getGoogleMap();

		if (googleMap == null) {
			return;
		}

		final Location myLocation = googleMap.getMyLocation();

		// With no current fix the task is cancelled whether or not providers are on. When both GPS
		// and network providers are off, it also shows a toast asking to enable location and opens
		// the system location settings. That needs FLAG_ACTIVITY_NEW_TASK because it is started
		// from the application context.
		if (myLocation == null) {
			final LocationManager locationManager = (LocationManager) vMapTmp.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (locationManager == null) {
				return;
			}

			final boolean boolGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			final boolean boolNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!boolGPSEnabled && !boolNetworkEnabled) {
				final Context context = getApplicationContext();
				if (context != null) {
					Utils.showToast(context, "Por favor active los ajustes de localizaci\u00f3n en su dispositivo");

					final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(intent);
				}
			}

			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no route is
			// drawn.
			cancel(false);

			return;
		}

		latLngSource = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
    }


	@Override
	protected Void doInBackground(Void... aVoid) {
		Thread.currentThread().setName(TAG);

		final Locale locale = getLocale();

		if (locale == null) {
			return null;
		}

		// The country code of the first configured locale, for example "ES" for es_ES, is sent
		// with the route request.
		final String country = locale.getCountry();

		lstPolylinesLatLng = RouteRetrievalTools.getRoute(
				sDirectionsUrl,
				sApiKey,
				country,
				sMode,
				bAccurateRoute,
				lstWaypoints,
				latLngSource,
				latLngDestination);

		return null;
	}


	@Nullable
	private Locale getLocale() {
		final Configuration configuration = getConfiguration();

		if (configuration == null) {
			return null;
		}

		// From API 24 the configuration holds a locale list and its first entry is used; older
		// versions expose a single locale field.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			return configuration.getLocales().get(0);
		}
		else {
			return configuration.locale;
		}
	}


	@Override
	protected void onPostExecute(Void aVoid) {
		drawRouteOnMap();
	}


	private void drawRouteOnMap() {
		if (lstPolylinesLatLng == null){
			return;
		}

		final XoneMapsViewEmbed vMapTmp = getMap();

		if (vMapTmp == null) {
			return;
		}

		// An empty result tells the user no route to the destination was found, unless the context
		// is already gone.
		if (lstPolylinesLatLng.size() <= 0) {
			final Context context = getContext();

			if (context != null) {
				Utils.showToast(context, "No se pudo encontrar una ruta hacia el destino");
			}

			return;
		}

		//draw the route on map
		for (int i = 0; i < lstPolylinesLatLng.size() - 1; i++) {
			// Each consecutive pair of points becomes its own geodesic polyline, so n points give
			// n-1 segments. For example, 3 points draw segments 0-1 and 1-2, and a single point
			// draws nothing and shows no toast.
			final LatLng src = lstPolylinesLatLng.get(i);
			final LatLng dest = lstPolylinesLatLng.get(i + 1);

			final PolylineOptions options = new PolylineOptions();

			options.add(src, dest);
			options.width(5);

			options.color(nStrokeColor);
			options.width(nStrokeWidth);
			options.geodesic(true);

			// The GoogleMap is fetched again for each segment. A null map skips that segment;
			// otherwise the added polyline is stored under sRoute through addPointToRoute.
			final GoogleMap googleMap = vMapTmp.getGoogleMap();

			if (googleMap != null) {
				vMapTmp.addPointToRoute(sRoute, googleMap.addPolyline(options));
			}
		}
	}


	@Nullable
	private Configuration getConfiguration() {
		final Resources resources = getResources();
		if (resources == null) {
			return null;
		}

		return resources.getConfiguration();
	}


	@Nullable
	private Resources getResources() {
		final Context context = getApplicationContext();

		if (context == null) {
			return null;
		}

		return context.getResources();
	}

	@Nullable
	private Context getContext() {
		final XoneMapsViewEmbed map = getMap();

		if (map == null) {
			return null;
		}

		return map.getContext();
	}

	@Nullable
	private Context getApplicationContext() {
		final Context context = getContext();

		if (context == null) {
			return null;
		}

		return context.getApplicationContext();
	}

	/**
	 * Returns the map only while the weak reference is live and, when its context is an
	 * IXoneActivity, that activity is not destroyed. The context and resource getters build on
	 * this, so they yield null in the same cases.
	 */
	@Nullable
	private XoneMapsViewEmbed getMap(){
		final XoneMapsViewEmbed vMapTmp = weakReferenceMap.get();

		if (vMapTmp == null) {
			return null;
		}

		final Context context = vMapTmp.getContext();

		if (context instanceof IXoneActivity) {
			if (((IXoneActivity)context).isDestroyedCompat()) {
				return null;
			}
		}

		return vMapTmp;
	}
}
