/*
 * Gets a route from an HTTP routing server in two steps. First each endpoint is snapped to its
 * nearest graph vertex with a "cmd=fv" request, then a "cmd=fr" request between the two vertex ids
 * returns GeoJSON, which GeoJson turns into a Road. getRoute checks the input and runs the three
 * blocking requests in order. Both helpers read the whole body into a buffer, reject empty
 * replies, and close the stream and connection in finally.
 */
package com.pelvera.android.openstreetmap.other;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.openstreetmap.geojson.GeoJson;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;

import xone.utils.ByteArrayBuffer;
import xone.utils.JsonUtils;

public class Osm2PoRouteTools
{
    /**
     * A bad URL or an out-of-range point throws before any network work. The three HTTP calls that
     * follow block in sequence, so this can't run on Android's main thread.
     */
    @NonNull
    public static Road getRoute(@NonNull String fsOsmUrl, IGeoPoint start, IGeoPoint end) throws IOException, JSONException
    {
        if (TextUtils.isEmpty(fsOsmUrl))
            throw new IllegalArgumentException("Empty base URL");

        OpenStreetTools.validate(start);
        OpenStreetTools.validate(end);

        Osm2poResponse startPoint = getClosestVertex(fsOsmUrl, start);
        Osm2poResponse endPoint = getClosestVertex(fsOsmUrl, end);

        return downloadRoute(fsOsmUrl, startPoint, endPoint);
    }

    private static Osm2poResponse getClosestVertex(String fsBaseUrl, IGeoPoint start) throws IOException
    {
        double fSourceLat = start.getLatitude();
        double fSourceLng = start.getLongitude();
        String sUrlFindVertex;
        HttpURLConnection connection = null;
        byte[] responseArray;
        String sResponse;
        InputStream inputStream = null;
        ByteArrayBuffer content = null;
        int readed;
        byte[] dataBuffer;

        try
        {
            // A base with or without a trailing slash gives the same "/?cmd=fv&lat=…&lon=…" query.
            // The coordinates use Java's default double text, so a very small value like 0.00001
            // becomes "1.0E-5".
            sUrlFindVertex = (fsBaseUrl.endsWith("/") ? fsBaseUrl : fsBaseUrl + "/") + "?cmd=fv&";
            sUrlFindVertex += "lat=";
            sUrlFindVertex += fSourceLat;
            sUrlFindVertex += "&lon=";
            sUrlFindVertex += fSourceLng;

            URL url = new URL(sUrlFindVertex);

            connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            // The status is checked before getInputStream, so a reply other than 200 fails with
            // the descriptive IOException from validateHttpStatusCode.
            OpenStreetTools.validateHttpStatusCode(connection);

            inputStream = connection.getInputStream();

            content = new ByteArrayBuffer(0);
            dataBuffer = getDataBuffer();

            // The body is read in 8 KB chunks until end of stream, and only the bytes actually
            // read are appended.
            while (-1 != (readed = inputStream.read(dataBuffer)))
                content.append(dataBuffer, 0, readed);

            responseArray = content.toByteArray();

            if ((null == responseArray) || (responseArray.length <= 0))
                throw new IOException("Empty byte array response from server");

            sResponse = new String(responseArray, "UTF-8");

            if (TextUtils.isEmpty(sResponse))
                throw new IOException("Empty response from server");
        }
        finally
        {
            Utils.closeSafely(inputStream);
            Utils.disconnectSafely(connection);
        }

        // Parsing happens after finally has released the connection. A badly formed reply throws
        // IllegalArgumentException or NumberFormatException, not IOException.
        return new Osm2poResponse(sResponse);
    }

    @NonNull
    private static Road downloadRoute(String fsBaseUrl, Osm2poResponse startPoint, Osm2poResponse endPoint)
            throws IOException, JSONException
    {
        String sUrlRoutes;
        HttpURLConnection connection = null;
        byte[] responseArray;
        String sResponse;
        InputStream inputStream = null;
        ByteArrayBuffer content = null;
        int readed;
        byte[] dataBuffer;
        JSONObject jsonObject;
        GeoJson geoJson;

        try
        {
            sUrlRoutes = (fsBaseUrl.endsWith("/") ? fsBaseUrl : fsBaseUrl + "/") + "?cmd=fr&";
            sUrlRoutes += "source=";
            sUrlRoutes += startPoint.getVertex();
            sUrlRoutes += "&target=";
            sUrlRoutes += endPoint.getVertex();
            // The options are fixed, and format=geojson is what lets GeoJson parse the body below.
            sUrlRoutes += "&findShortestPath=false&ignoreRestrictions=false&ignoreOneWays=false&routerId=0&heuristicFactor=0.0&maxCost=0.0&hull=false&format=geojson";

            URL url = new URL(sUrlRoutes);

            connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            OpenStreetTools.validateHttpStatusCode(connection);

            inputStream = connection.getInputStream();

            content = new ByteArrayBuffer(0);
            dataBuffer = getDataBuffer();

            while (-1 != (readed = inputStream.read(dataBuffer)))
                content.append(dataBuffer, 0, readed);

            responseArray = content.toByteArray();

            if ((null == responseArray) || (responseArray.length <= 0))
                throw new IOException("Empty byte array response from server");

            sResponse = new String(responseArray, "UTF-8");

            if (TextUtils.isEmpty(sResponse))
                throw new IOException("Empty response from server");

            jsonObject = JsonUtils.SafeNewJsonObject(sResponse);

            // A null result is reported with the raw body so the server's reply can be seen.
            if (null == jsonObject)
                throw new IOException("Invalid response from server: " + sResponse);

            geoJson = new GeoJson(jsonObject);
            // The Road is built inside try, so the connection stays open until the conversion
            // returns or throws.
            return geoJson.toRoad();
        }
        finally
        {
            Utils.closeSafely(inputStream);
            Utils.disconnectSafely(connection);
        }
    }

    private static byte[] getDataBuffer()
    {
        return new byte[8 * 1024];
    }

    /**
     * Holds one vertex reply of the form "vertex,latitude,longitude", such as "1234,40.41,-3.70",
     * which gives vertex 1234. Exactly three parts are required, and downloadRoute reads only the
     * vertex id.
     */
    private static class Osm2poResponse
    {
        private final int nVertex;
        private final double nLatitude;
        private final double nLongitude;

        public Osm2poResponse(String fsRealResponse)
        {
            String[] aValues = fsRealResponse.split(",");

            if (null == aValues)
                throw new IllegalArgumentException("Invalid response while parsing, cannot split values");

            if (aValues.length != 3)
                throw new IllegalArgumentException("Invalid response while parsing, split call length: " +
                        String.valueOf(aValues.length) + "\nRaw response: " + fsRealResponse);

            this.nVertex = Integer.parseInt(aValues[0]);
            this.nLatitude = Double.parseDouble(aValues[1]);
            this.nLongitude = Double.parseDouble(aValues[2]);
        }

        public int getVertex()
        {
            return nVertex;
        }

        public double getLatitude()
        {
            return nLatitude;
        }

        public double getLongitude()
        {
            return nLongitude;
        }
    }

}
