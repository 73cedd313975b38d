/*
 * Stand-in for osmbonuspack's OSRMRoadManager (org.osmdroid.bonuspack.routing.OSRMRoadManager),
 * which is not served; kept in the package the code names. Asks an OSRM server (HTTP API v1, the
 * route service) for the route through the waypoints and reads its JSON answer with org.json.
 */
package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class OSRMRoadManager extends RoadManager {
    private String sServiceUrl = "https://router.project-osrm.org/route/v1/";
    private String sUserAgent;
    private String sMode = "driving";

    public OSRMRoadManager(Context context) {
    }

    public void setService(String sServiceUrl) {
        this.sServiceUrl = sServiceUrl;
    }

    public void setUserAgent(String sUserAgent) {
        this.sUserAgent = sUserAgent;
    }

    /**
     * The OSRM profile, e.g. "driving".
     */
    public void setMode(String sMode) {
        this.sMode = sMode;
    }

    /**
     * Returns null when the server finds no route.
     */
    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) throws IOException, JSONException {
        StringBuilder sbUrl = new StringBuilder(sServiceUrl).append(sMode).append('/');
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint point = waypoints.get(i);
            if (i > 0)
                sbUrl.append(';');
            sbUrl.append(point.getLongitude()).append(',').append(point.getLatitude());
        }
        sbUrl.append("?alternatives=false&overview=full&geometries=geojson");

        // I/O and JSON errors propagate from here; osmbonuspack's getRoad throws none and reports
        // them through mStatus.
        HttpURLConnection conn = (HttpURLConnection) new URL(sbUrl.toString()).openConnection();
        String sResponse;
        try {
            if (sUserAgent != null)
                conn.setRequestProperty("User-Agent", sUserAgent);
            // OSRM answers 400 with a JSON body (e.g. code "NoRoute") when there is no route
            InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null)
                return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int nRead;
            while ((nRead = is.read(buffer)) != -1)
                bos.write(buffer, 0, nRead);
            is.close();
            sResponse = bos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }

        JSONObject json = new JSONObject(sResponse);
        JSONArray routes = json.optJSONArray("routes");
        // Where this gives null, osmbonuspack returns a Road whose mStatus marks the failure.
        if (!"Ok".equals(json.optString("code")) || routes == null || routes.length() == 0)
            return null;
        JSONObject route = routes.getJSONObject(0);
        Road road = new Road();
        // OSRM gives metres, Road keeps kilometres
        road.mLength = route.getDouble("distance") / 1000.0;
        JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray point = coordinates.getJSONArray(i);
            road.mRouteHigh.add(new GeoPoint(point.getDouble(1), point.getDouble(0)));
        }
        road.mBoundingBox = BoundingBox.fromGeoPoints(road.mRouteHigh);
        road.mStatus = Road.STATUS_OK;
        return road;
    }
}
