/*
 * Reads a geometry's type and its coordinates array, a flat list of positions, into osmdroid
 * GeoPoints kept in input order.
 */
package com.pelvera.android.openstreetmap.geojson;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import xone.utils.JsonUtils;

public class GeoJsonGeometry {

    private final String sType;
    @Nullable
    private final ArrayList<GeoPoint> lstCoordinates;


    public GeoJsonGeometry(@Nullable JSONObject jsonObject) throws JSONException {
        sType = JsonUtils.SafeGetString(jsonObject, "type", "");
        lstCoordinates = new ArrayList<>();

        JSONArray jsonArray = JsonUtils.SafeGetJsonArray(jsonObject, "coordinates", null);
        // Without a coordinates array the list stays empty rather than null, so GeoJson.toRoad can
        // append it directly.
        if (null == jsonArray)
            return;

        int iLength = jsonArray.length();
        for (int iPos = 0; iPos < iLength; iPos++)
        {
            JSONArray lstCoords = jsonArray.getJSONArray(iPos);

            // Positions store longitude first, so index 1 is the latitude: [2.17, 41.38] becomes
            // GeoPoint(41.38, 2.17). An entry that is not an array of at least two numbers throws
            // JSONException.
            double dLatitude = lstCoords.getDouble(1);
            double dLongitud = lstCoords.getDouble(0);

            lstCoordinates.add(new GeoPoint(dLatitude, dLongitud));
        }
    }

    @NonNull
    public String getType() {
        return sType;
    }

    public ArrayList<GeoPoint> getCoordinates() {
        return lstCoordinates;
    }
}
