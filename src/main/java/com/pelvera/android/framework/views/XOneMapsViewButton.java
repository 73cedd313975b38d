/*
 * Adds a map button that, when clicked, reads the collection named by its property's "contents"
 * attribute and opens FullScreenGoogleMapActivity with it. For each item it builds three parallel
 * string lists (address, coordinates, description with id) from the props flagged as
 * mapview-address, mapview-latitude, mapview-longitude and mapview-description. Map options from
 * the property go into the same intent. Creation and refresh are handed to XOneButton. Launch
 * errors are printed and returned as messages rather than thrown.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;
import com.pelvera.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.IntentUtils;
import xone.utils.NumberUtils;

public class XOneMapsViewButton extends XOneButton implements View.OnClickListener {
    /**
     * Kept separately from the superclass; true only once super.createView has returned and the
     * click listener is registered.
     */
    private boolean bIsCreated;

    public XOneMapsViewButton(Context context) {
        super(context);
    }

    public XOneMapsViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneMapsViewButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp oOwnerApp, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bCreateLabel, Boolean bOnlyLabel, Boolean bDisableCSS, Boolean disableEdit, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        // The id, centering and map icon are set before delegating; bIsCreated is reset so
        // isCreated reports false if super.createView throws.
        setId(R.id.mapviewbt);
        setGravity(Gravity.CENTER);
        setBackgroundResourceId(R.drawable.google_maps48);
        bIsCreated = false;

        super.createView(context, oOwnerApp, vParent, dataObject, dataLayout,
                bCreateLabel, bOnlyLabel, bDisableCSS,
                disableEdit, cssObject,
                nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight, nFactor, lstBitmaps,
                nZoomX, nZoomY);

        setOnClickListener(this);

        bIsCreated = true;
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp oOwnerApp, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean disableEdit, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        super.Refresh(context, oOwnerApp, vParent, dataObject, dataLayout, disableEdit, cssObject,
                nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void onClick(View view) {
        launchFullscreenMapViewFromContentData();
    }

    public Activity getActivity() {
        // Assumes the view's context is an Activity; any other context throws ClassCastException,
        // which launchFullscreenMapViewFromContentData catches and turns into its generic error
        // message.
        return (Activity) getContext();
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * Utility function to add the associated markers, zoom and other info.
     * Mainly related with map UI details.
     */
    private static void addExtraInfoToMapView(IXoneObject dataObject, String sPropName, Intent oMapView) throws Exception {
        // The key, marker icon and own-point icon go into the intent only when non-empty, while
        // start-zoom is always put, falling back to 16 when missing or not a number.
        String sApiKey = dataObject.FieldPropertyValue(sPropName, "googlemaps-apikey");
        int nStartZoom = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "start-zoom"), 16);
        String sMarkerIcon = dataObject.FieldPropertyValue(sPropName, "marker-icon");
        String sMyPointIcon = dataObject.FieldPropertyValue(sPropName, "mypoint-icon");

        if (!TextUtils.isEmpty(sApiKey))
            IntentUtils.SafePutString(oMapView, "googlemaps-apikey", sApiKey);

        IntentUtils.SafePutInteger(oMapView, "start-zoom", nStartZoom);

        if (!TextUtils.isEmpty(sMarkerIcon))
            IntentUtils.SafePutString(oMapView, "marker-icon", sMarkerIcon);

        if (!TextUtils.isEmpty(sMyPointIcon))
            IntentUtils.SafePutString(oMapView, "mypoint-icon", sMyPointIcon);
    }

    /**
     * Returns null for a null object or property name; otherwise the value of the "contents"
     * attribute, which names the collection to show.
     */
    private static String getContentName(IXoneObject dataObject, String sPropName) throws Exception {
        if (dataObject == null)
            return null;

        if (sPropName == null)
            return null;

        return dataObject.FieldPropertyValue(sPropName, "contents");
    }

    /**
     * Launches the Google Map view for everything in the collection.
     * Items without a non-zero latitude and longitude get no coordinates; description is optional.
     *
     * @return Null if everything is ok, otherwise the error message.
     */
    public String launchFullscreenMapViewFromContentData() {
        try {
            IXoneCollection oColl;
            String sPropName;
            IXoneObject dataObject;
            String sContentName;

            sPropName = getPropName();
            dataObject = getDataObject();

            // A missing data object returns null, the same result as success, and starts nothing.
            if (dataObject == null)
                return null;

            sContentName = getContentName(dataObject, sPropName);

            if (TextUtils.isEmpty(sContentName))
                return "Error, contents attribute not defined for mapview.";

            oColl = dataObject.Contents(sContentName);

            if (oColl == null)
                return "Error, contents node or collection missing for mapview.";

            ArrayList<String> arrAddress = new ArrayList<>();
            ArrayList<String> arrCoords = new ArrayList<>();
            ArrayList<String> arrDescription = new ArrayList<>();

            // Selects the prop whose mapview-address attribute is "true" and takes its name;
            // latitude and longitude are found the same way below.
            String sAddressPropName = XmlUtils.GetNodeAttr(oColl.getProperties().SelectSingleNode(
                    "prop",
                    "mapview-address",
                    "true"
                    ), "name");

            String sLatitudePropName = XmlUtils.GetNodeAttr(oColl.getProperties().SelectSingleNode(
                    "prop",
                    "mapview-latitude",
                    "true"
            ), "name");

            String sLongitudePropName = XmlUtils.GetNodeAttr(oColl.getProperties().SelectSingleNode(
                    "prop",
                    "mapview-longitude",
                    "true"
            ), "name");

            // Every prop flagged as a description is kept, in node order, and their values are
            // joined with newlines for each item.
            IXmlNodeList oDescrPropertues = oColl.getProperties().SelectNodes(
                    "prop",
                    "mapview-description",
                    "true");

            // LoadAll runs only when the collection is not already fully loaded; bLoadedHere makes
            // the Clear after the loop undo only a load done here, leaving an already loaded
            // collection intact.
            boolean bLoadedHere = false;
            if (!oColl.getFull()) {
                oColl.LoadAll();
                bLoadedHere = true;
            }

            for (int nCont = 0; nCont < oColl.getCount(); nCont++) {
                // Coordinates are sent as "lat##lon"; for example, 40.4 and -3.7 give
                // "40.4##-3.7".
                if (TextUtils.isEmpty(sLatitudePropName) || TextUtils.isEmpty(sLongitudePropName))
                    arrCoords.add(null);
                else {
                    double dLatitude = oColl.get(nCont).GetDblVal(sLatitudePropName);
                    double dLongitude = oColl.get(nCont).GetDblVal(sLongitudePropName);
                    if ((dLatitude == 0) || (dLongitude == 0))
                        arrCoords.add(null);
                    else
                        arrCoords.add(dLatitude + "##" + dLongitude);
                }

                arrAddress.add(oColl.get(nCont).GetRawStringField(sAddressPropName));

                StringBuilder sDescription = new StringBuilder();

                for (int nPosDescr = 0; nPosDescr < oDescrPropertues.count(); nPosDescr++) {
                    if (sDescription.length() > 0)
                        sDescription.append("\n");

                    sDescription.append(oColl.get(nCont).GetRawStringField(XmlUtils.GetNodeAttr(oDescrPropertues.get(nPosDescr), "name")));
                }

                // Two description values "Shop" and "Main St" with id 7 give "Shop\nMain
                // St##ID##7", so the item's id travels with its description.
                arrDescription.add(sDescription.toString() + "##ID##" + oColl.get(nCont).GetRawStringField(oColl.getIdFieldName()));
            }

            // All three lists are built before the collection is cleared (only when it was loaded
            // here), and each list has exactly one entry per item, in the same order.
            if (bLoadedHere)
                oColl.Clear();

            Intent oMapView = new Intent(getApplicationContext(), FullScreenGoogleMapActivity.class);

            addExtraInfoToMapView(dataObject, sPropName, oMapView);

            oMapView.putExtra("address", arrAddress);
            oMapView.putExtra("coords", arrCoords);
            oMapView.putExtra("descriptions", arrDescription);
            oMapView.putExtra("propname", sPropName);
            // The collection's own name is sent, together with the property name, alongside the
            // three lists.
            oMapView.putExtra("contentname", oColl.getName());

            oMapView.setAction(Intent.ACTION_MAIN);
            // FLAG_ACTIVITY_NEW_TASK is set on the intent before it is started from the activity.
            oMapView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivity().startActivity(oMapView);

            return null;
        } catch (XoneGenericException ex) {
            ex.printStackTrace();

            // A code of -1024 gets the "collection not found" message; any other failure gets the
            // generic message, after its stack trace is printed.
            if (ex.getCode() == -1024)
                return "Error, collection not found.";

            return "Error launching google maps, check logcat output for details.";
        } catch (Exception ex) {
            ex.printStackTrace();

            return "Error launching google maps, check logcat output for details.";
        }
    }
}
