/*
 * Loads the records of a data collection in the background, finds a map position for each record,
 * and places one marker per record on a Google map while adding the same records to a list
 * adapter. doInBackground reads from the collection's XML properties which fields hold the
 * address, latitude, longitude, description and icon. loadItemsWithLoadAll then walks the records,
 * trying coordinates first and geocoding the address second, and passes each built MarkerData to
 * publishProgress. onProgressUpdate creates the marker on the UI thread, and onPostExecute zooms
 * the map and sets the drawer lock mode. The map view is held only weakly, and losing it counts as
 * cancellation at every checkpoint.
 */
package com.pelvera.maps.asynctasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.GoogleMapTools;
import com.pelvera.maps.MarkerData;
import com.pelvera.maps.PoisListAdapter;
import com.pelvera.maps.XoneMapsViewEmbed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GoogleMapLoadMarkersAsyncTask extends AsyncTask<Void, MarkerData, Exception> {
    /**
     * Also used as the background thread's name, with the collection name appended when there is
     * one.
     */
    final private static String TAG = "GoogleMapLoadMarkersAsyncTask";

    /**
     * Weak so the task does not keep the view alive; once the view is collected, getMapView
     * returns null and isCancelledExtended reports cancellation.
     */
    private final @NonNull WeakReference<XoneMapsViewEmbed> weakReferenceMapView;
    private final @NonNull PoisListAdapter poisListAdapter;
    private final @NonNull IXoneCollection dataCollection;
    /**
     * When false, the first record with no position aborts the whole load with
     * LocationNotFoundException, which doInBackground returns as its result; when true, such
     * records are skipped.
     */
    private final boolean bIgnoreGeocodingErrors;
    private final @NonNull GoogleMap googleMap;
    /**
     * Names of the per-record fields, set by doInBackground before loadItemsWithLoadAll runs; each
     * is null when the collection declares no matching prop node.
     */
    private String sPropAddress, sPropLatitude, sPropLongitude, sPropMarkerIcon;
    /**
     * Each node's name attribute names one field whose value becomes a line of the marker
     * description.
     */
    private IXmlNodeList lstPropDescription;

    @Nullable private XoneMapsViewEmbed getMapView()
    {
        return weakReferenceMapView.get();
    }

    public GoogleMapLoadMarkersAsyncTask(@NonNull XoneMapsViewEmbed oMapView,
                                         @NonNull PoisListAdapter oAdapter,
                                         @NonNull IXoneCollection coll,
                                         boolean exit,
                                         @NonNull GoogleMap oGoogleMap) {
        weakReferenceMapView = new WeakReference<>(oMapView);
        poisListAdapter = oAdapter;
        dataCollection = coll;
        bIgnoreGeocodingErrors = exit;
        googleMap = oGoogleMap;
    }

    /**
     * Reports whether the collection belongs to an owner object that has no id yet, in which case
     * loading is skipped. "check-owner" defaults to true, and setting it to false makes this
     * always return false; an exception while reading the owner's id also yields false.
     */
    private static boolean checkIfNewContentObject(IXoneCollection oColl) throws Exception {
        if (oColl == null)
            return false;

        if (!StringUtils.ParseBoolValue(oColl.CollPropertyValue("check-owner"), true))
            return false;

        // Es un objeto nuevo si existe un ObjetoPropietario y no tiene Id
        if (oColl.getOwnerObject() == null)
            return false;

        try {
            return TextUtils.isEmpty(oColl.getOwnerObject().GetObjectIdString());
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * LoadAll runs only when the collection is not already full, is not content of a new owner,
     * and "manual-load" (default false) is not true; otherwise the records already present are
     * used as they are.
     */
    private void loadItemsWithLoadAll() throws Exception {
        if (isCancelledExtended())
            return;

        // Leer los datos
        if (!dataCollection.getFull() && !checkIfNewContentObject(dataCollection) && !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false))
            dataCollection.LoadAll();

        if (isCancelledExtended())
            return;

        // The count is read once, after loading, so the loop covers exactly the records present at
        // that point.
        final long lCount = dataCollection.getCount();
        for (int iIndex = 0; iIndex < lCount; iIndex++) {
            final IXoneObject oItem = dataCollection.get(iIndex);

            // The address is read before any lookup so it is stored on the MarkerData even when
            // the coordinates supply the position.
            String sAddress = oItem.GetRawStringField(sPropAddress);

            // First step, Find position with latitude/longitude (if required)
            LatLng location = findLocationByLatitudeLongitude(oItem);

            if (isCancelledExtended())
                return;

            // Second step, Find position with a given address
            // Only if not found before with latitude/longitude (or if those properties has no data on current object)
            if (location == null)
                location = findLocationByAddress(sAddress);

            if (isCancelledExtended())
                return;

            // Ignore geocoding errors when flag is true
            if (location == null && !bIgnoreGeocodingErrors)
                throw new LocationNotFoundException("Error, cannot find location on map");

            // Reached with a null location only when bIgnoreGeocodingErrors is true, so the record
            // gets no marker.
            if (location == null)
                continue;

            // Only plain data is prepared here off the UI thread; the map marker itself is created
            // in onProgressUpdate, which runs on the UI thread.
            MarkerData oMarkerData = new MarkerData();
            oMarkerData.setDataObject(oItem);
            oMarkerData.setAddress(sAddress);
            oMarkerData.setLocation(location);
            addMarkerIcon(oMarkerData);
            addDescription(oMarkerData);

            // Publish, this will call poisListAdapter.add(oMarkerData) with the created object
            publishProgress(oMarkerData);

            if (isCancelledExtended())
                return;
        }
    }

    /**
     * Returns null unless both field names are configured. Empty values become "0" and unparseable
     * ones 0, so latitude "40.4" with an empty longitude gives LatLng(40.4, 0), while both empty
     * or both zero give null and the caller falls back to the address; a real position at 0,0
     * therefore cannot be given by coordinates.
     */
    @Nullable private LatLng findLocationByLatitudeLongitude(IXoneObject oItem) throws Exception {
        if (TextUtils.isEmpty(sPropLatitude) || TextUtils.isEmpty(sPropLongitude))
            return null;

        String sLatitude = oItem.GetRawStringField(sPropLatitude),
               sLongitude = oItem.GetRawStringField(sPropLongitude);

        if (TextUtils.isEmpty(sLatitude))
            sLatitude = "0";

        if (TextUtils.isEmpty(sLongitude))
            sLongitude = "0";

        final double latitude = NumberUtils.SafeToDouble(sLatitude, 0);

        final double longitude = NumberUtils.SafeToDouble(sLongitude, 0);

        // Only if at least one is different than zero use it to create a LatLng instance
        return (latitude == 0 && longitude == 0) ? null : new LatLng(latitude, longitude);
    }

    /**
     * Geocoding needs a Context from the view, so a collected view or an empty address gives null
     * instead of an error.
     */
    @Nullable private LatLng findLocationByAddress(@Nullable String sAddress)
    {
        final XoneMapsViewEmbed oMapView = getMapView();
        if (oMapView == null)
            return null;

        if (TextUtils.isEmpty(sAddress))
            return null;

        return getLatLngWithGeocoder(oMapView.getContext(), sAddress);
    }

    /**
     * The icon path read from the record is resolved against the application's name and path; only
     * a File reference is stored here, and whether it exists is checked later in onProgressUpdate.
     */
    private void addMarkerIcon(MarkerData oMarkerData) throws Exception {
        if (TextUtils.isEmpty(sPropMarkerIcon))
            return;

        final IXoneApp oApp = getAppData();
        if (oApp == null)
            return;

        final String sPath = StringUtils.SafeToString(oMarkerData.getDataObject().GetRawStringField(sPropMarkerIcon));
        if (TextUtils.isEmpty(sPath))
            return;

        final String sAbsolutePath = Utils.getAbsolutePath(oApp.getApplicationName(), oApp.getAppPath(), sPath, false, 2);

        if (!TextUtils.isEmpty(sAbsolutePath))  oMarkerData.setMarkerIcon(new File(sAbsolutePath));
    }

    /**
     * Joins one field value per description node with newlines, so fields holding "Shop" and "Main
     * St" give "Shop\nMain St"; an empty node list gives an empty description.
     */
    private void addDescription(MarkerData oMarkerData) throws Exception {
        // Recorrer los valores de PropDescription, añadiendo el valor con un salto de línea.
        final StringBuilder sbDescription = new StringBuilder();
        for (int iPropDescription = 0; iPropDescription < lstPropDescription.count(); iPropDescription++) {
            if (sbDescription.length() > 0)
                sbDescription.append("\n");

            sbDescription.append(oMarkerData.getDataObject().GetRawStringField(GetNodeAttr(lstPropDescription.get(iPropDescription), "name")));
        }

        oMarkerData.setDescription(sbDescription.toString());
    }

    /**
     * Uses the platform Geocoder and keeps only its first match, falling back to the HTTP
     * geocoding request when no Geocoder is present or the SDK is older than Gingerbread. No match
     * or an IOException gives null.
     */
    @Nullable public static LatLng getLatLngWithGeocoder(Context oContext, String sAddress) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Geocoder may not be present, use the HTTP version then
                if (!Geocoder.isPresent())
                    return getLatLngWithGeocoderHttpRequest(oContext, sAddress);

                List<Address> lstAddress = new Geocoder(oContext).getFromLocationName(sAddress, 1);
                if (lstAddress == null || lstAddress.size() == 0)
                    return null;

                Address oAddress = lstAddress.get(0);

                return new LatLng(oAddress.getLatitude(), oAddress.getLongitude());
            }
            else
                return getLatLngWithGeocoderHttpRequest(oContext, sAddress);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Base request URL with the API key, built on first use and shared by all calls; each call
     * appends only the encoded address.
     */
    private static String sGeocoderJsonHttpsUrl;
    @Nullable private static LatLng getLatLngWithGeocoderHttpRequest(Context oContext, String sAddress) {
        HttpsURLConnection connection = null;
        OutputStream output = null;
        InputStream is = null;
        InputStreamReader reader = null;
        BufferedReader bufReader = null;

        if (TextUtils.isEmpty(sGeocoderJsonHttpsUrl))
            sGeocoderJsonHttpsUrl = "https://maps.googleapis.com/maps/api/geocode/json?key=" + GoogleMapTools.getApiKey(oContext) + "&address=";

        if (TextUtils.isEmpty(sGeocoderJsonHttpsUrl))
            return null;

        // Uri.encode percent-encodes the address so spaces and reserved characters survive as a
        // single query value.
        final String sFullUrl = sGeocoderJsonHttpsUrl + Uri.encode(sAddress);

        try {
            connection = (HttpsURLConnection) new URL(sFullUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + "UTF-8");

            output = connection.getOutputStream();

            is = connection.getInputStream();
            // Any status from 200 through 300 inclusive is accepted; anything else gives null.
            final int status = connection.getResponseCode();
            if (status < HttpsURLConnection.HTTP_OK || status > HttpsURLConnection.HTTP_MULT_CHOICE)
                return null;

            reader = new InputStreamReader(is);
            bufReader = new BufferedReader(reader);

            StringBuilder sbJsonString = new StringBuilder();
            String sLine;
            // Lines are rejoined with newlines; the JSON parser ignores that whitespace.
            while ((sLine = bufReader.readLine()) != null)
                sbJsonString.append(sLine).append('\n');

            // Parsear el JSON para obtener la información del valor latitud y longitud
            JSONObject jsonObject = new JSONObject(sbJsonString.toString());
            String sStatus = jsonObject.getString("status");

            if (TextUtils.isEmpty(sStatus))
                return null;

            // The response's status field is compared with "OK" ignoring case; any other status
            // gives null.
            if (sStatus.compareToIgnoreCase("OK") != 0)
                return null;

            JSONArray jsonArray = jsonObject.getJSONArray("results");
            // Only the first result's geometry location is used, as with the platform Geocoder
            // above.
            JSONObject geometryJSONObject = jsonArray.getJSONObject(0).getJSONObject("geometry");
            JSONObject locationJSONObject=geometryJSONObject.getJSONObject("location");
            return new LatLng(locationJSONObject.getDouble("lat"), locationJSONObject.getDouble("lng"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early null returns inside the try, so streams are
            // closed and the connection released each time.
            Utils.closeSafely(output, is, reader, bufReader);
            Utils.disconnectSafely(connection);
        }

        // Reached only after an IOException or JSONException, both of which are logged.
        return null;
    }

    @Nullable public IXoneAndroidApp getAndroidApp()
    {
        final XoneMapsViewEmbed oMapView = getMapView();
        if (oMapView == null)
            return null;

        // The application context is cast to IXoneAndroidApp, so the hosting application class
        // must implement it or a ClassCastException follows.
        return (IXoneAndroidApp) oMapView.getContext().getApplicationContext();
    }

    @Nullable public IXoneApp getAppData() {
        final IXoneAndroidApp oApp = getAndroidApp();

        return (oApp == null) ? null : oApp.appData();
    }

    // Para mostrar los mensajes de error
    @Nullable public IXoneActivity getActivity()
    {
        final XoneMapsViewEmbed oMapView = getMapView();
        if (oMapView == null)
            return null;

        // The view's context is cast to IXoneActivity so handleError can show errors through the
        // activity.
        return (IXoneActivity) oMapView.getContext();
    }

    /**
     * Treats a collected map view the same as cancel(), so every checkpoint in the task stops work
     * once the view is gone.
     */
    public boolean isCancelledExtended() {
        if (getMapView() == null)
            return true;

        return isCancelled();
    }

    /**
     * Returns null for a missing node, which callers store as an unconfigured field name.
     */
    @Nullable public static String GetNodeAttr(IXmlNode node, String sAttrName) {
        return node == null ? null : node.getAttrValue(sAttrName);
    }

    // If attribute is null or empty, then returns default value
    public static String GetNodeAttr(IXmlNode node, String sAttrName, String sDefValue) {
        // A null node or an empty attribute value both give the default.
        if (node == null)
            return sDefValue;

        final String sValue = node.getAttrValue(sAttrName);

        return TextUtils.isEmpty(sValue) ? sDefValue : sValue;
    }

    /**
     * After cancellation errors are only logged, so a user who has left the map sees no error
     * shown; otherwise they go to the activity, or to the log when no activity is reachable.
     */
    private void handleError(@NonNull Exception e)
    {
        if (e == null)
            return;

        // Avoid showing exceptions when the task was marked for cancellation,
        // these are just printed
        if (isCancelledExtended())
            e.printStackTrace();
        else {
            final IXoneActivity oActivity = getActivity();
            if (oActivity != null)
                oActivity.handleError(e);
            else
                e.printStackTrace();
        }
    }

    @Override
    protected void onPreExecute() {
        try {
            // Runs on the UI thread before doInBackground, so the adapter is empty before the
            // first progress update adds to it.
            poisListAdapter.reset();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onProgressUpdate(MarkerData... valuesMarkerData) {
        // No markers are added once cancelled or once the view is gone.
        if (isCancelledExtended())
            return;

        try {
            for(MarkerData oMarkerData: valuesMarkerData) {
                if (oMarkerData == null)
                    continue;

                final LatLng location = oMarkerData.getLocation();
                MarkerOptions oMarkerOptions = new MarkerOptions();
                // MarkerData built by loadItemsWithLoadAll always carries a location; the hidden
                // marker covers any other caller passing data without one.
                if (location != null)
                    oMarkerOptions.position(location);
                else
                    oMarkerOptions.visible(false); // LatLng(0.0, 0.0) -> Gulf of Guinea, in west coast of Africa

                // Any chance to be a valid file (it exists and is not a folder, in this case we can use it as marker url in icon)
                if (oMarkerData.getMarkerIcon() != null && oMarkerData.getMarkerIcon().exists() && oMarkerData.getMarkerIcon().isFile())
                    oMarkerOptions.icon(BitmapDescriptorFactory.fromPath(oMarkerData.getMarkerIcon().getAbsolutePath()));

                // Con esto, lo agrega al mapa
                final Marker oMarker = googleMap.addMarker(oMarkerOptions);
                // The marker id is stored so an adapter entry can be matched to its marker on the
                // map.
                oMarkerData.setGoogleMarkerId(oMarker.getId());
                poisListAdapter.add(oMarkerData);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
        // A non-null result means doInBackground failed, including with LocationNotFoundException;
        // markers published before the failure stay on the map and no zoom or drawer update
        // happens.
        if (result != null) {
            handleError(result);
            return;
        }

        try {
            final XoneMapsViewEmbed oMapView = getMapView();
            if (oMapView == null)
                return;

            // Execution can take a long time, and user sometimes changes to other map mode
            // Once the process is finished, before touching UI elements, check if task should continue
            if (isCancelledExtended())
                return;

            // 1) First step, zoom to cover all pois
            if (oMapView.isZoomToPois())
                oMapView.zoomToCoverAllMarkers(poisListAdapter.getPoisLocationCopy());

            // 2) Second, Refresh list and lock/unlock drawer icon depending id adapter contains data
            if (poisListAdapter.getCount() > 0) {
                // The drawer is unlocked only when the adapter holds at least one entry; with none
                // it is locked closed.
                oMapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                poisListAdapter.notifyDataSetChanged();
            }
            else
                oMapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Unchecked so loadItemsWithLoadAll can throw it and doInBackground catches it with all other
     * exceptions and returns it.
     */
    private static class LocationNotFoundException extends RuntimeException {
        public LocationNotFoundException(String message) {
            super(message);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The thread name includes the collection name to tell concurrent loads apart in thread
        // dumps and logs.
        if (dataCollection == null)
            Thread.currentThread().setName(TAG);
        else
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());

        // Leer las propiedades de mapa de la colección
        try {
            if (isCancelledExtended())
                return null;

            // Read on the background thread; each field name is the name attribute of the prop
            // node selected by its mapview-* key with the value "true".
            final IXmlNode xmlCollectionProperties = dataCollection.getProperties();

            sPropAddress = GetNodeAttr(xmlCollectionProperties.SelectSingleNode("prop", "mapview-address", "true"), "name");
            sPropLatitude = GetNodeAttr(xmlCollectionProperties.SelectSingleNode("prop", "mapview-latitude", "true"), "name");
            sPropLongitude = GetNodeAttr(xmlCollectionProperties.SelectSingleNode("prop", "mapview-longitude", "true"), "name");
            lstPropDescription = xmlCollectionProperties.SelectNodes("prop", "mapview-description", "true");
            sPropMarkerIcon = GetNodeAttr(xmlCollectionProperties.SelectSingleNode("prop", "mapview-marker-icon", "true"), "name");

            if (isCancelledExtended())
                return null;

            long lStartTime, lEndTime;
            lStartTime = System.currentTimeMillis();

            loadItemsWithLoadAll();

            lEndTime = System.currentTimeMillis();
            // Start minus end is negative, hence the multiplication by -1 when logging; start 1000
            // and end 1250 give -250, logged as 250 milliseconds.
            long lNegativeElapsedMillis = lStartTime - lEndTime;
            Utils.DebugLog("PerformanceTests", "LoadAll(): " + (lNegativeElapsedMillis * -1) + " milliseconds.");
        }
        catch (Exception ex) {
            // Returned rather than thrown so onPostExecute can report it on the UI thread.
            return ex;
        }

        return null;
    }
}
