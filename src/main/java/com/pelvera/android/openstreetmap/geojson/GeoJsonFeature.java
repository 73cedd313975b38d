/*
 * Pairs one feature's geometry and properties, built from the geometry and properties members of
 * the given object. Both parts are always constructed, and both constructors are declared to take
 * a nullable object.
 */
package com.pelvera.android.openstreetmap.geojson;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class GeoJsonFeature
{
    @NonNull
    private final GeoJsonGeometry geometry;

    @NonNull
    private final GeoJsonProperties properties;

    public GeoJsonFeature(JSONObject jsonObject) throws JSONException
    {
        geometry = new GeoJsonGeometry(JsonUtils.SafeGetJsonObject(jsonObject, "geometry"));
        properties = new GeoJsonProperties(JsonUtils.SafeGetJsonObject(jsonObject, "properties"));
    }

    @NonNull
    public GeoJsonGeometry getGeometry()
    {
        return geometry;
    }

    @NonNull
    public GeoJsonProperties getProperties()
    {
        return properties;
    }
}
