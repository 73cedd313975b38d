/*
 * Parses a GeoJSON-style feature collection and merges it into a single Road. The constructor
 * reads the top-level type and builds one GeoJsonFeature per entry of the features array, in array
 * order. toRoad then walks that list, appending each feature's geometry points to one route and
 * adding up their length properties, so the route's points follow the feature order.
 */
package com.pelvera.android.openstreetmap.geojson;

import androidx.annotation.NonNull;

import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;

import xone.utils.JsonUtils;

public class GeoJson {

    private final String sType;

    @NonNull
    private final ArrayList<GeoJsonFeature> lstFeatures;

    @SuppressWarnings("ConstantConditions")
    public GeoJson(JSONObject jsonObject) throws JSONException {
        sType = JsonUtils.SafeGetString(jsonObject, "type");
        lstFeatures = new ArrayList<>();

        // With no features array the list stays empty, so toRoad returns a road with no points and
        // no added length.
        JSONArray jsonArray = JsonUtils.SafeGetJsonArray(jsonObject, "features", null);
        if (null == jsonArray)
            return;

        int iLength = jsonArray.length();
        for (int iPos = 0; iPos < iLength; iPos++)
            lstFeatures.add(new GeoJsonFeature(jsonArray.getJSONObject(iPos)));
    }

    public String getType() {
        return sType;
    }

    @NonNull
    public List<GeoJsonFeature> getFeatures() {
        // This is the live internal list, so changes made through it affect later toRoad calls.
        return lstFeatures;
    }

    @NonNull
    public Road toRoad()
    {
        Road road = new Road();

        if (null == road.mRouteHigh)
            road.mRouteHigh = new ArrayList<>();
        else
            road.mRouteHigh.clear();

        for (GeoJsonFeature feature : getFeatures())
        {
            GeoJsonProperties properties = feature.getProperties();
            GeoJsonGeometry geometry = feature.getGeometry();

            // Update coordinates array
            road.mRouteHigh.addAll(geometry.getCoordinates());

            // Update length
            road.mLength += properties.getLength();
        }

        // Built only after every feature's points are appended, so the box covers the whole merged
        // route.
        road.mBoundingBox = BoundingBox.fromGeoPoints(road.mRouteHigh);
        road.mStatus = 0;

        return road;
    }
}
