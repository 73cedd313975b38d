/*
 * Turns coordinate data into osmdroid GeoPoint lists, checks coordinate ranges and HTTP status
 * codes, and computes bounding boxes. The data can come from the Rhino JavaScript runtime as
 * NativeArray or NativeObject values, or arrive as strings. safeGetPolygon is the main entry for
 * shapes: arrays are parsed item by item as objects or "lat,lon" text, strings with a space are
 * split into "lat,lon" pairs, and any other string is treated as an encoded polyline. The String[]
 * bounding-box overload decodes each polyline, merges the points and passes them to the list
 * overload. Every method is static, and the only shared state is the log tag.
 */
package com.pelvera.android.openstreetmap.other;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import xone.utils.NumberUtils;

public class OpenStreetTools
{
    private static final String TAG = "XOneOpenStreetMap";
    public static void validate(IGeoPoint location)
    {
        validate(location.getLatitude(),
                 location.getLongitude());
    }

    /**
     * Limits are inclusive, so exactly -90/90 and -180/180 pass, and a NaN value also passes
     * because every comparison with NaN is false.
     */
    public static void validate(double fnLatitude, double fnLongitude)
    {
        if (fnLatitude< -90d)
            throw new IllegalArgumentException("Latitude cannot be smaller than -90");

        if (fnLatitude> 90d)
            throw new IllegalArgumentException("Latitude cannot be bigger than 90");

        if (fnLongitude< - 180d)
            throw new IllegalArgumentException("Longitude cannot be smaller than -180");

        if (fnLongitude> 180d)
            throw new IllegalArgumentException("Longitude cannot be bigger than 180");
    }

    /**
     * getResponseCode sends the request if it hasn't been sent yet. Only 200 returns quietly, so
     * any other code, including 204, throws. The message combines the numeric code, the text from
     * HttpStatusCodes and the server's reason phrase when there is one.
     */
    public static void validateHttpStatusCode(HttpURLConnection connection) throws IOException
    {
        int nStatus;
        String sErrorData;
        String strMessage;

        nStatus = connection.getResponseCode();

        if (HttpURLConnection.HTTP_OK == nStatus)
            return;

        sErrorData = connection.getResponseMessage();

        strMessage = "HTTP status code: " + String.valueOf(nStatus) +
                     "\nDescription: " + HttpStatusCodes.getStatusText(nStatus);

        if (!TextUtils.isEmpty(sErrorData))
            strMessage += "\nServer response: " + sErrorData;

        throw new IOException(strMessage);
    }

    /**
     * Each element is cast directly, so it must be a NativeObject whose "latitude" and "longitude"
     * hold Double values. A missing key throws NullPointerException on unboxing, and any other
     * boxed type throws ClassCastException; neither case falls back to a default.
     */
    public static ArrayList<GeoPoint> toGeoPointList(NativeArray data)
    {
        ArrayList<GeoPoint> retVal;
        int nCount;
        NativeObject currentItem;
        double fLat;
        double fLong;

        retVal = new ArrayList<>();

        for (nCount = 0; nCount < data.size(); nCount++)
        {
            currentItem = (NativeObject)data.get(nCount);
            fLat = (double)currentItem.get("latitude");
            fLong = (double)currentItem.get("longitude");

            retVal.add(new GeoPoint(fLat, fLong));
        }

        return retVal;
    }

    // Decodes an encoded polyline string (coordinates with a precision of 1e-5)
    public static ArrayList<GeoPoint> decode(String fsEncodedPath)
    {
        // Works like the usual polyline decoding, but shifted: each char loses 64 instead of 63,
        // and nResult starts at 1. Each continuation chunk keeps an extra 0x20 that cancels those
        // -1 terms, so nResult ends as the plain sum of the 5-bit chunks.
        int nCurrent;
        int nResult;
        int nShift;
        boolean bEnd;

        int nLength = fsEncodedPath.length();

        int nIndex              = 0;
        ArrayList<GeoPoint> geo = new ArrayList<>();

        // Both totals run across the whole string, because each decoded value is a delta from the
        // previous point, so points can only be rebuilt in order from index 0.
        int nLatitude = 0;
        int nLongitude = 0;
        int nChar;

        // Each pass reads one latitude and then one longitude. An empty string gives an empty
        // list, and a string that ends after a latitude makes charAt throw
        // StringIndexOutOfBoundsException.
        while (nIndex < nLength)
        {
            nResult = 1;
            nShift = 0;

            do
            {
                bEnd = true;

                // A value of 0x1f or more means another chunk follows. For example, 'A' (65) gives
                // nChar 1, so nResult is 1 + 1 = 2, and '?' (63) gives nChar -1, so nResult is 0.
                nChar = fsEncodedPath.charAt(nIndex++) - 63 - 1;

                nResult += nChar << nShift;
                nShift += 5;
                if (nChar >= 0x1f)
                    bEnd = false;
            } while (!bEnd);

            // An odd nResult means a negative delta. nResult 2 gives +1, while '@' gives nResult
            // 1, which becomes ~0 = -1.
            nLatitude += (nResult & 1) == 1 ? ~(nResult >> 1) : (nResult >> 1);

            nResult = 1;
            nShift = 0;

            do
            {
                nChar = fsEncodedPath.charAt(nIndex++) - 63 - 1;
                nResult += nChar << nShift;
                nShift += 5;
            } while (nChar >= 0x1f);

            nLongitude += (nResult & 1) == 1 ? ~(nResult >> 1) : (nResult >> 1);

            // The integer totals are scaled by 1e-5, so "AA" decodes to the single point (0.00001,
            // 0.00001).
            final double x = ((double) nLatitude) * 1E-5;
            final double y = ((double) nLongitude) * 1E-5;

            geo.add(new GeoPoint(x, y));
        }

        return geo;
    }

    /**
     * Tokens are split on single spaces. A token with fewer than two comma parts is skipped, such
     * as the empty token left by a doubled space. Parts after the second are ignored, and a
     * non-numeric part throws NumberFormatException.
     */
    private static ArrayList<GeoPoint> internalSafeGetFromString(String sValue)
    {
        ArrayList<GeoPoint> retVal;
        String[] geoPoints;
        double fLatitud;
        double fLongitud;
        String[] sValues;

        retVal = new ArrayList<>();
        geoPoints = sValue.split(" ");

        for (String s : geoPoints)
        {
            sValues = TextUtils.split(s, ",");
            if (sValues.length < 2)
                continue;

            fLatitud = Double.valueOf(sValues[0]);
            fLongitud = Double.valueOf(sValues[1]);
            retVal.add(new GeoPoint(fLatitud, fLongitud));
        }

        return retVal;
    }

    /**
     * Elements can be mixed. A NativeObject goes through the key lookup, and any other element is
     * turned into text and parsed as "lat,lon". An object whose coordinates both read as zero
     * yields null, and that null is still added to the list.
     */
    private static ArrayList<GeoPoint> internalSafeGetFromNativeArrays(NativeArray values)
    {
        ArrayList<GeoPoint> retVal;
        GeoPoint current;
        double fLatitud;
        double fLongitud;
        String[] sValues;

        retVal = new ArrayList<>();

        for (Object currentValue : values)
        {
            if (currentValue instanceof NativeObject)
            {
                current = internalSafeGetLocationFromNativeObject((NativeObject)currentValue);
                retVal.add(current);
                continue;
            }

            sValues = TextUtils.split(currentValue.toString(), ",");
            if (sValues.length < 2)
                continue;

            fLatitud = Double.valueOf(sValues[0]);
            fLongitud = Double.valueOf(sValues[1]);
            retVal.add(new GeoPoint(fLatitud, fLongitud));
        }

        return retVal;
    }

    /**
     * The list must not be empty, or get(0) throws, and a list with one point counts as closed
     * because the point is compared with itself.
     */
    public static boolean isClosedPolygon(List<GeoPoint> polygon)
    {
        return polygon.get(0).equals(polygon.get(polygon.size() - 1));
    }

    /**
     * The "latitud"/"longitud" keys are tried only when both "latitude" and "longitude" read as 0.
     * A real point at (0,0) therefore can't be told apart from a missing one, and both return
     * null.
     */
    private static GeoPoint internalSafeGetLocationFromNativeObject(NativeObject currentItem)
    {
        double fLat;
        double fLong;

        fLat =  RhinoUtils.SafeGetDouble(currentItem, "latitude", 0d);
        fLong =  RhinoUtils.SafeGetDouble(currentItem, "longitude", 0d);

        if ((0 == fLat) && (0 == fLong))
        {
            fLat =  RhinoUtils.SafeGetDouble(currentItem, "latitud", 0d);
            fLong =  RhinoUtils.SafeGetDouble(currentItem, "longitud", 0d);

            if ((0 == fLat) && (0 == fLong))
                return null;
        }

        return new GeoPoint(fLat, fLong);
    }


    /**
     * An empty array returns null, and so does any type that is neither an array nor a
     * CharSequence. An empty string reaches decode and returns an empty list.
     */
    public static List<GeoPoint> safeGetPolygon(Object data)
    {
        if (data instanceof NativeArray)
        {
            NativeArray internalData = (NativeArray) data;

            if (internalData.getLength() < 1)
                return null;

            return internalSafeGetFromNativeArrays(internalData);
        }
        else if (data instanceof CharSequence)
        {
            String internalData = data.toString();

            // The check is indexOf > 0, so a string whose only space is its first character is
            // decoded as a polyline.
            if (internalData.indexOf(" ") > 0)
                return internalSafeGetFromString(internalData);

            return decode(internalData);
        }

        return null;
    }

    /**
     * Builds a box with no area: all four edges sit on the given point. The Integer clamps never
     * change a latitude or longitude that is in range.
     */
    public static BoundingBox getBoundingBox(IGeoPoint position)
    {
        double fNorth;
        double fWest;
        double fEast;
        double fSouth;

        fNorth = position.getLatitude() < Integer.MAX_VALUE ? position.getLatitude() : Integer.MAX_VALUE;
        fSouth = position.getLatitude() > Integer.MIN_VALUE ? position.getLatitude() : Integer.MIN_VALUE;

        fEast = position.getLongitude() < Integer.MAX_VALUE ? position.getLongitude() : Integer.MAX_VALUE;
        fWest = position.getLongitude() > Integer.MIN_VALUE ? position.getLongitude() : Integer.MIN_VALUE;

        return new BoundingBox(fSouth,
                               fWest,
                               fNorth,
                               fEast);
    }

    /**
     * All polylines are merged into one point list, so the box encloses every shape. An empty
     * array leaves the list overload with no points to scan.
     */
    public static BoundingBox getBoundingBox(String []encodedPolygons)
    {
        ArrayList<IGeoPoint> liGeoPoints = new ArrayList<>();

        for (String currentValue : encodedPolygons)
            liGeoPoints.addAll(decode(currentValue));

        return getBoundingBox(liGeoPoints);
    }

    /**
     * The minima start at Integer.MAX_VALUE and the maxima at Integer.MIN_VALUE, so the first
     * point sets all four edges. With an empty list, those starting values are what reach the
     * constructor. For example, points (40,-3) and (41,-4) give north 41, east -3, south 40 and
     * west -4.
     */
    public static BoundingBox getBoundingBox(List<IGeoPoint> locations)
    {
        double fMinLat;
        double fMaxLat;
        double fMinLon;
        double fMaxLon;

        fMinLat = Integer.MAX_VALUE;
        fMaxLat = Integer.MIN_VALUE;
        fMinLon = Integer.MAX_VALUE;
        fMaxLon = Integer.MIN_VALUE;

        for (IGeoPoint currentLocation : locations)
        {
            if (currentLocation.getLatitude() < fMinLat)
                fMinLat = currentLocation.getLatitude();

            if (currentLocation.getLatitude() > fMaxLat)
                fMaxLat = currentLocation.getLatitude();

            if (currentLocation.getLongitude() < fMinLon)
                fMinLon = currentLocation.getLongitude();

            if (currentLocation.getLongitude() > fMaxLon)
                fMaxLon = currentLocation.getLongitude();
        }

        return new BoundingBox(fMaxLat, fMaxLon, fMinLat, fMinLon);
    }

    /**
     * A null array gives an empty list. Elements go through the Object dispatcher one by one, so a
     * null element or a badly formed string becomes a null entry, and an unsupported type throws.
     */
    public static ArrayList<GeoPoint> toLatLngList(@Nullable NativeArray geoPoints)
    {
        ArrayList<GeoPoint> retVal = new ArrayList<>();

        if (null == geoPoints)
            return retVal;

        int nSize = geoPoints.size();

        for (int n = 0; n < nSize; n++)
        {
            Object currentValue = geoPoints.get(n);

            retVal.add(toLatLng(currentValue));
        }

        return retVal;
    }

    /**
     * The overload is chosen by runtime type, and any type other than NativeObject, NativeArray or
     * CharSequence throws IllegalArgumentException.
     */
    public static GeoPoint toLatLng(@Nullable Object geoPoint)
    {
        if (null == geoPoint)
            return null;

        if (geoPoint instanceof NativeObject)
            return toLatLng((NativeObject)geoPoint);

        if (geoPoint instanceof NativeArray)
            return toLatLng((NativeArray)geoPoint);

        if (geoPoint instanceof CharSequence)
            return toLatLng((CharSequence)geoPoint);

        throw new IllegalArgumentException("Unknown argument of type " + geoPoint.getClass().getSimpleName());
    }

    /**
     * A missing key reads as 0, so an object without coordinates gives the point (0,0) rather than
     * null.
     */
    @Nullable
    public static GeoPoint toLatLng(@Nullable NativeObject geoPoint)
    {
        if (null == geoPoint)
            return null;

        double fLatitude = RhinoUtils.SafeGetDouble(geoPoint, "latitude", 0);
        double fLongitude = RhinoUtils.SafeGetDouble(geoPoint, "longitude", 0);

        return new GeoPoint(fLatitude, fLongitude);
    }

    /**
     * The values are looked up by the property names "latitude" and "longitude", not by index, and
     * each goes through NumberUtils.SafeToDouble with 0 as the fallback.
     */
    @Nullable
    public static GeoPoint toLatLng(@Nullable NativeArray aPoints)
    {
        if (null == aPoints)
            return null;

        double fLatitude = NumberUtils.SafeToDouble(aPoints.get("latitude"), 0);
        double fLongitude = NumberUtils.SafeToDouble(aPoints.get("longitude"), 0);

        return new GeoPoint(fLatitude, fLongitude);
    }

    /**
     * The text needs exactly two comma parts, which are trimmed; for example " 40.4 , -3.7 " gives
     * (40.4, -3.7). Any other count returns null, while a non-numeric part throws
     * NumberFormatException.
     */
    @Nullable
    public static GeoPoint toLatLng(@Nullable CharSequence point)
    {
        if (TextUtils.isEmpty(point))
            return null;

        String []aTokens = point.toString().split(",");

        if (null == aTokens)
            return null;

        if (aTokens.length != 2)
            return null;

        String sLatitude = aTokens[0].trim();
        String sLongitude = aTokens[1].trim();

        double fLatitude = Double.parseDouble(sLatitude);
        double fLongitude = Double.parseDouble(sLongitude);

        return new GeoPoint(fLatitude, fLongitude);
    }

    public static void DebugLog(CharSequence data)
    {
        Utils.DebugLog(TAG, data);
    }
}
