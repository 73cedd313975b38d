/*
 * Loads points of interest from a data collection on a background thread and turns them into map
 * markers. doInBackground reads which fields hold the address, coordinates, description and icon,
 * then loadItemsWithLoadAll walks the collection. For each object it takes the coordinates, or
 * geocodes the address when there are none, and publishes one OpenStreetMarkerData.
 * onProgressUpdate runs on the UI thread, builds an osmdroid Marker for each published item, and
 * adds it to the map and to the list adapter. onPostExecute then zooms and locks or unlocks the
 * drawer. The map view is held weakly, and once it is gone isCancelledExtended reports
 * cancellation, which the stages check before going on.
 */
package com.pelvera.android.openstreetmap.threads;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@TargetApi(9)
public class OpenStreetLoadMarkersAsyncTask extends AsyncTask<Void, OpenStreetMarkerData, Exception> {

    private static final String TAG = "LoadMarkersAsyncTask";

    /**
     * Weak so the running task does not keep the view and its context alive; a cleared reference
     * counts as cancellation.
     */
    private final WeakReference<XOneOpenStreetMapView> weakReferenceMapView;
    private final OpenStreetPoisListAdapter poisListAdapter;
    private final IXoneCollection dataCollection;
    /**
     * When true, objects with no resolvable location are skipped; when false, the first such
     * object aborts the whole load.
     */
    private final boolean bIgnoreGeocodingErrors;

    /**
     * Field names in each data object, set by doInBackground before loadItemsWithLoadAll runs;
     * null when the collection metadata has no matching prop.
     */
    private String sPropAddress;
    private String sPropLatitude;
    private String sPropLongitude;
    /**
     * Every matching description prop is used, not only the first.
     */
    private IXmlNodeList lstPropDescription;
    private String sPropMarkerIcon;

    public OpenStreetLoadMarkersAsyncTask(
            @NonNull XOneOpenStreetMapView mapView,
            @NonNull OpenStreetPoisListAdapter poisListAdapter,
            boolean bIgnoreGeocodingErrors,
            @NonNull IXoneCollection dataCollection
    ){
        weakReferenceMapView = new WeakReference<>(mapView);
        this.poisListAdapter = poisListAdapter;
        this.dataCollection = dataCollection;
        this.bIgnoreGeocodingErrors = bIgnoreGeocodingErrors;
    }

    /**
     * True only when check-owner (default true) is on and the owner object exists with an empty id
     * string; any exception while reading the id gives false. When true, loadItemsWithLoadAll does
     * not call LoadAll.
     */
    private static boolean checkIfNewContentObject(IXoneCollection c) throws Exception
    {
        if (c == null)
            return false;

        if (!StringUtils.ParseBoolValue(c.CollPropertyValue("check-owner"), true))
            return false;

        if (c.getOwnerObject() == null)
            return false;

        try
        {
            return TextUtils.isEmpty(c.getOwnerObject().GetObjectIdString());

        }catch (Exception e)
        {}

        return false;
    }

    /**
     * Asks the platform Geocoder for a single match and returns its coordinates, or null when
     * there is no match or an IOException occurs. Below Gingerbread, or when no Geocoder is
     * present, it delegates to getLatLngWithGeocoderHttpRequest.
     */
    @Nullable
    public static GeoPoint getLatLngWithGeocoder(Context sourceContext, String sAddress)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (!Geocoder.isPresent())
                    return getLatLngWithGeocoderHttpRequest(sourceContext, sAddress);

                Geocoder geoCoder = new Geocoder(sourceContext);
                List<Address> lstLocations = geoCoder.getFromLocationName(sAddress, 1);
                if (lstLocations == null) return null;
                if (lstLocations.size() == 0)
                    return null;

                Address location = lstLocations.get(0);
                return new GeoPoint(location.getLatitude(), location.getLongitude());
            }else
                return getLatLngWithGeocoderHttpRequest(sourceContext, sAddress);
        }catch (IOException ie){
            ie.printStackTrace();
        }

        return null;
    }

    @Nullable
    private static GeoPoint getLatLngWithGeocoderHttpRequest(Context sourceContext, String sls) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Nullable
    public static String GetNodeAttr(IXmlNode node, String sAttr) {
        if (node == null) return null;
        return node.getAttrValue(sAttr);
    }

    /**
     * Also maps an empty value to the default, e.g. an attribute "" with default "x" returns "x".
     */
    public static String GetNodeAttr(IXmlNode node, String sAttr, String sdefValue) {
        if (node == null) return sdefValue;
        String nodeValue = node.getAttrValue(sAttr);

        if (TextUtils.isEmpty(nodeValue)) return sdefValue;
        return nodeValue;
    }

    private XOneOpenStreetMapView getMapView()
    {
        return weakReferenceMapView.get();
    }

    private void loadItemsWithLoadAll() throws Exception {
        if (isCancelledExtended())
            return;

        // LoadAll runs only when the collection is not already full, the owner check is false and
        // manual-load (default false) is off.
        if (
            !dataCollection.getFull() &&
            !checkIfNewContentObject(dataCollection) &&
            !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)
        )
            dataCollection.LoadAll();

        if (isCancelledExtended())
            return;

        // Count is read once, after any LoadAll.
        long numCols = dataCollection.getCount();

        for (int cur = 0; cur < numCols; cur++) {

            IXoneObject obj = dataCollection.get(cur);

            String sAddress = obj.GetRawStringField(sPropAddress);
            // Coordinates take priority; the address is geocoded only when they give no location.
            GeoPoint location = findLocationByLatitudeLongitude(obj);

            if (isCancelledExtended())
                return;

            if (location == null)
                location = findLocationByAddress(sAddress);

            if (isCancelledExtended())
                return;

            if (location == null){
                // LocationNotFoundException is unchecked, so it leaves the loop and reaches the
                // catch in doInBackground, which returns it to onPostExecute.
                if (!bIgnoreGeocodingErrors)
                    throw new LocationNotFoundException("Error, cannot find location on map");
                continue;
            }

            // Build the marker data
            OpenStreetMarkerData openStreetMarkerData = new OpenStreetMarkerData();
            // The marker data carries the source object, so addMarkerIcon and addDescription read
            // their fields from it.
            openStreetMarkerData.setDataObject(obj);
            openStreetMarkerData.setAddress(sAddress);
            openStreetMarkerData.setLocation(location);

            // Add Marker Icon
            addMarkerIcon(openStreetMarkerData);

            // Prepare description object
            addDescription(openStreetMarkerData);

            // Add data to the loader
            publishProgress(openStreetMarkerData);

            if (isCancelledExtended())
                return;
        }
    }

    @Nullable
    private GeoPoint findLocationByLatitudeLongitude(IXoneObject obj) throws Exception {
        // Missing or unparsable values become 0, and the pair (0, 0) counts as no coordinates.
        // Example: lat "41.3" with lng "" gives (41.3, 0.0) and is kept, but two empty fields
        // return null and the address is used instead.
        if (TextUtils.isEmpty(sPropLatitude) || TextUtils.isEmpty(sPropLongitude))
            return null;

        String sLat = obj.GetRawStringField(sPropLatitude);
        String sLng = obj.GetRawStringField(sPropLongitude);

        if (TextUtils.isEmpty(sLat))
            sLat = "0";
        if (TextUtils.isEmpty(sLng))
            sLng = "0";

        double dLat = NumberUtils.SafeToDouble(sLat, 0.0);
        double dLng = NumberUtils.SafeToDouble(sLng, 0.0);

        if (dLat == 0.0 && dLng == 0.0)
            return null;

        return new GeoPoint(dLat, dLng);
    }

    @Nullable
    private GeoPoint findLocationByAddress(@Nullable String sAddress){
        // The map view's context is needed for the Geocoder; null is returned when the view is
        // gone or the address is empty.
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null)
            return null;

        GeoPoint location = null;

        if (!TextUtils.isEmpty(sAddress))
            location = getLatLngWithGeocoder(mapView.getContext(), sAddress);

        return location;
    }

    /**
     * Stores only a File resolved from the object's icon field against the app path;
     * onProgressUpdate checks later whether it exists.
     */
    private void addMarkerIcon(OpenStreetMarkerData openStreetMarkerData) throws Exception {
        if (TextUtils.isEmpty(sPropMarkerIcon))
            return;

        IXoneApp appData = getAppData();
        if (appData == null){
            return;
        }

        String sFile = StringUtils.SafeToString(openStreetMarkerData.getDataObject().GetRawStringField(sPropMarkerIcon));
        if (TextUtils.isEmpty(sFile))
            return;

        String absolutePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sFile, false, 2);
        if (TextUtils.isEmpty(absolutePath))
            return;

        openStreetMarkerData.setMarkerIcon(new File(absolutePath));
    }

    private void addDescription(OpenStreetMarkerData openStreetMarkerData) throws Exception {
        StringBuilder sDescription = new StringBuilder();

        // Joins each description field with newlines, added only before the second and later
        // values. Example: fields giving "Cafe" and "555" produce "Cafe\n555".
        for (int i = 0; i < lstPropDescription.count(); i++)
        {
            if (sDescription.length()>0)
                sDescription.append("\n");
            sDescription.append(openStreetMarkerData.getDataObject().GetRawStringField(GetNodeAttr(lstPropDescription.get(i), "name")));
        }

        openStreetMarkerData.setDescription(sDescription.toString());
    }

    @Nullable
    public IXoneAndroidApp getAndroidApp() {
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null)
            return null;

        Context activity = mapView.getContext();

        // The application context must implement IXoneAndroidApp, or this cast throws.
        return (IXoneAndroidApp) activity.getApplicationContext();
    }

    @Nullable
    public IXoneApp getAppData()
    {
        IXoneAndroidApp app = getAndroidApp();
        if (app == null)
            return null;

        return app.appData();
    }

    @Nullable
    public IXoneActivity getActivity() {
        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null)
            return null;

        Context activity = mapView.getContext();

        // The view's context must implement IXoneActivity, or this cast throws.
        return (IXoneActivity) activity;
    }

    public boolean isCancelledExtended(){
        // A collected map view is treated as cancellation, so work stops once the screen is gone.
        if (getMapView() == null)
            return true;

        return isCancelled();
    }

    @Override
    protected void onPreExecute(){
        // Runs on the UI thread before loading, clearing entries from any earlier run so they are
        // not duplicated.
        poisListAdapter.reset();
    }

    @Override
    protected void onProgressUpdate(OpenStreetMarkerData... openStreetMarkerData) {
        if (isCancelledExtended())
            return;

        XOneOpenStreetMapView mapView = getMapView();
        if (mapView == null)
            return;

        MapView osmMapView = mapView.getOpenStreetMap();
        if (osmMapView == null)
            return;

        try {
            for (OpenStreetMarkerData openStreetMarkerDataNext : openStreetMarkerData) {
                if (openStreetMarkerDataNext == null)
                    continue;

                IGeoPoint location = openStreetMarkerDataNext.getLocation();

                Marker startMarker = new Marker(osmMapView);
                startMarker.setPosition((GeoPoint)location);
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                // Falls back to the bundled POI drawable when no icon was set or the path is not
                // an existing regular file.
                if (openStreetMarkerDataNext.getMarkerIcon() == null || !openStreetMarkerDataNext.getMarkerIcon().exists() || !openStreetMarkerDataNext.getMarkerIcon().isFile())
                    startMarker.setIcon(mapView.getResources().getDrawable(R.drawable.ic_spotlight_poi));
                else
                    startMarker.setIcon(Drawable.createFromPath(openStreetMarkerDataNext.getMarkerIcon().getAbsolutePath()));
                startMarker.setTitle(openStreetMarkerDataNext.getDescription());
                startMarker.setSnippet(openStreetMarkerDataNext.getAddress());

                startMarker.setOnMarkerClickListener(mapView);
                String sMarkerId = startMarker.getId();
                // Generates a random 10-letter id when the marker has none; the id is copied into
                // the data so list entries can be matched to their markers.
                if (TextUtils.isEmpty(sMarkerId))
                    sMarkerId = Utils.getRandomAlphabeticString(10);
                startMarker.setId(sMarkerId);
                openStreetMarkerDataNext.setOpenStreetMarkerId(sMarkerId);

                poisListAdapter.add(openStreetMarkerDataNext);

                // Markers are added through the view's addNewOverlay, passing 1 as its first
                // argument.
                mapView.addNewOverlay(1, startMarker);
            }
        } catch (Exception e) {
            // An exception stops the remaining items of this batch and is passed to the view.
            mapView.handleError(e);
        }
    }

    @Override
    protected void onPostExecute(final Exception e) {
        // A non-null result is the exception caught in doInBackground.
        if (e != null){
            handleError(e);
            return;
        }

        try {
            XOneOpenStreetMapView mapView = getMapView();
            if (mapView == null)
                return;

            if (isCancelledExtended())
                return;

            // Zoom to show the markers
            if (mapView.isZoomToPois()) {
                // Zooms using a copy of the adapter's POI locations.
                mapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());
            }

            // The drawer is unlocked only when at least one POI was added; otherwise it stays
            // locked closed.
            if (poisListAdapter.getCount() > 0) {
                // Display PointsOfInterestContainer
                mapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                poisListAdapter.notifyDataSetChanged();
            } else
                mapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }catch (Exception ex){
            handleError(ex);
        }
    }

    private void handleError(@NonNull Exception e)
    {
        // If the task is cancelled or there is no activity, the error is only printed; otherwise
        // the activity handles it.
        if (e == null)
            return;

        if (isCancelledExtended())
        {
            e.printStackTrace();
            return;
        }

        IXoneActivity activity = getActivity();
        if (activity != null)
        {
            activity.handleError(e);
        }else{
            e.printStackTrace();
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {

        if (dataCollection == null) {
            // Names the worker thread after the collection, which makes it easier to spot in
            // thread dumps.
            Thread.currentThread().setName(TAG);
        }
        else
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        try {
            if (isCancelledExtended())
                return null;

            IXmlNode mdprops = dataCollection.getProperties();

            // Each field name is the name attribute of the prop node selected by its mapview
            // marker; a missing node leaves the field null.
            sPropAddress = GetNodeAttr(mdprops.SelectSingleNode("prop", "mapview-address", "true"), "name");
            sPropLatitude = GetNodeAttr(mdprops.SelectSingleNode("prop", "mapview-latitude", "true"), "name");
            sPropLongitude = GetNodeAttr(mdprops.SelectSingleNode("prop", "mapview-longitude", "true"), "name");
            lstPropDescription = mdprops.SelectNodes("prop", "mapview-description", "true");
            sPropMarkerIcon = GetNodeAttr(mdprops.SelectSingleNode("prop", "mapview-marker-icon", "true"), "name");

            if (isCancelledExtended())
                return null;

            loadItemsWithLoadAll();

            return null;
        }catch (Exception e){
            // Errors are returned rather than thrown, so onPostExecute reports them on the UI
            // thread.
            return e;
        }
    }

    /**
     * Unchecked so it can be thrown from the loop without a throws clause and still reach the
     * catch in doInBackground.
     */
    private static class LocationNotFoundException extends RuntimeException{
        public LocationNotFoundException(String detailMessage) {
            super(detailMessage);
        }
    }
}
