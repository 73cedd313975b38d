package com.pelvera.maps;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds Directions API requests and turns their encoded polylines into LatLng lists.
 */
public class RouteRetrievalTools
{
  // Constants
  private static final String RESPONSE_JSON_KEY_ROUTES         = "routes";
  private static final String RESPONSE_JSON_KEY_OVERVIEW_POLYLINE = "overview_polyline";
  private static final String RESPONSE_JSON_KEY_LEGS           = "legs";
  private static final String RESPONSE_JSON_KEY_STEPS          = "steps";
  private static final String RESPONSE_JSON_KEY_POLYLINE       = "polyline";
  private static final String RESPONSE_JSON_KEY_POINTS         = "points";

  /**
   * Do a HTTP request through the Google Maps Directions API
   * @param strDirectionsUrl    Directions service URL
   * @param strStandardMapsUrl  Google Maps API key
   * @param strLanguage         language ("es", "en", "gr", ...)
   * @param strTravelMode       Travel Mode ("walking", "driving", "transit")
   * @param bSteps              If true it extract the route from each contained wayPoint step
   * @param waypoints           WayPoints contained in the route
   * @param start               Starting position
   * @param end                 Ending position
   * @return List<LatLng>       List with all LatLng contained all over the route
   */
  @NonNull
  public static List<LatLng> getRoute(@NonNull final String strDirectionsUrl,
                                      @NonNull final String strStandardMapsUrl,
                                      @Nullable String strLanguage,
                                      @Nullable String strTravelMode,
                                      final boolean bSteps,
                                      @NonNull ArrayList<LatLng> waypoints,
                                      @NonNull LatLng start,
                                      @NonNull LatLng end)
  {
      // Every failure (network, missing key, bad polyline) ends in an empty list instead of an
      // exception.
      try
      {
        final JSONObject jsonObject = downloadJson(getDirectionsUrl(strDirectionsUrl, strStandardMapsUrl, strLanguage, strTravelMode, waypoints, start, end));
        final JSONArray routesArray = jsonObject.getJSONArray(RESPONSE_JSON_KEY_ROUTES);

        if (routesArray.length() > 0)
        {
          // Only the first route is used, and the others are ignored.
          final JSONObject routes = routesArray.getJSONObject(0);

          // Decoding every step follows the road more closely than the overview polyline. Steps
          // are joined in order, so points shared between steps appear twice.
          if (bSteps)
          {
            final JSONArray legs = routes.getJSONArray(RESPONSE_JSON_KEY_LEGS);
            final int legsCount = legs.length();
            final ArrayList<LatLng> listFullRoute = new ArrayList<>();

            // Extract all LatLng contained in the each leg
            for (int i=0;i<legsCount;++i)
            {
              final JSONArray jsonLegs = legs.getJSONObject(i).getJSONArray(RESPONSE_JSON_KEY_STEPS);
              final int jsonLegsCount = jsonLegs.length();

              for (int j=0;j<jsonLegsCount;++j)
              {
                final JSONObject steps = jsonLegs.getJSONObject(j).getJSONObject(RESPONSE_JSON_KEY_POLYLINE);
                final String strPoints = steps.getString(RESPONSE_JSON_KEY_POINTS);

                final List<LatLng> latLngList = PolyUtil.decode(strPoints);

                listFullRoute.addAll(latLngList);
              }
            }

            return listFullRoute;
          }

          // We assume that routes is an array containing 1 object where there is a field called "overview_polyline"
          final JSONObject overviewPolyLine = routes.getJSONObject(RESPONSE_JSON_KEY_OVERVIEW_POLYLINE);
          final String strPoints = overviewPolyLine.getString(RESPONSE_JSON_KEY_POINTS);

          return PolyUtil.decode(strPoints);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    return new ArrayList<>();
  }

  /**
   * Creates the request to the Google Maps Directions API
   * @param strDirectionsUrl    Directions service URL
   * @param strStandardMapsUrl  Google Maps API key
   * @param strLanguage         language ("es", "en", "gr", ...)
   * @param strTravelMode       Travel Mode ("walking", "driving", "transit")
   * @param waypoints           WayPoints contained in the route
   * @param start               Starting position
   * @param end                 Ending position
   * @return (String) Url to be used to retrieve route data
   */
  @NonNull
  public static String getDirectionsUrl(@NonNull final String strDirectionsUrl,
                                        @NonNull final String strStandardMapsUrl,
                                        @Nullable String strLanguage,
                                        @Nullable String strTravelMode,
                                        @NonNull ArrayList<LatLng> waypoints,
                                        @NonNull LatLng start,
                                        @NonNull LatLng end)
  {
    // Building the parameters to the web service
    final StringBuilder strParameters = new StringBuilder();

    strParameters.append(strDirectionsUrl);
    strParameters.append("?key=");
    strParameters.append(strStandardMapsUrl);
    strParameters.append("&origin=");
    // The string concat writes doubles with Java's toString, for example -3.7 stays "-3.7".
    strParameters.append("" + start.latitude);
    strParameters.append(',');
    strParameters.append("" + start.longitude);
    strParameters.append("&destination=");
    strParameters.append("" + end.latitude);
    strParameters.append(',');
    strParameters.append("" + end.longitude);

    if (waypoints != null &&
        waypoints.size() > 0)
    {
      strParameters.append("&waypoints=");

      for (int i=0;i<waypoints.size();++i)
      {
        final LatLng waypoint = waypoints.get(i);

        // Each via: waypoint is a pass-through point, not a stop. %2C is an encoded comma and %7C
        // an encoded pipe that separates waypoints.
        strParameters.append("via:");
        strParameters.append(waypoint.latitude);
        strParameters.append("%2C");
        strParameters.append(waypoint.longitude);

        if (i != waypoints.size() - 1)
        {
          strParameters.append("%7C");
        }
      }
    }

    // An empty mode means driving. A mode outside walking, driving and transit adds no mode
    // parameter, so the service uses its own default.
    if (TextUtils.isEmpty(strTravelMode))
    {
      strParameters.append("&mode=driving");
    }
    else
    {
      final String strLCaseTravelMode = strTravelMode.toLowerCase(Locale.US);

      if (strLCaseTravelMode.compareTo("walking") == 0 ||
          strLCaseTravelMode.compareTo("driving") == 0 ||
          strLCaseTravelMode.compareTo("transit") == 0)
      {
        strParameters.append("&mode=")
            .append(strLCaseTravelMode);
      }
    }

    strParameters.append("&sensor=false&language=");

    // An empty language falls back to "es".
    if (TextUtils.isEmpty(strLanguage))
    {
      strParameters.append("es");
    }
    else
    {
      strParameters.append(strLanguage.toLowerCase(Locale.US));
    }

    return strParameters.toString();
  }

  /**
   * Downloads the route data from the Url, and returns a JSON object with it
   * @param strUrl Url to be used to retrieve route data
   * @return JSON object with route data, or an empty one on error
   */
  @NonNull
  public static JSONObject downloadJson(@NonNull final String strUrl)
  {
    String strData = "";
    InputStream iStream = null;
    HttpsURLConnection urlConnection = null;
    JSONObject jsonObject;

    BufferedReader br = null;
    InputStreamReader iReader = null;

    try
    {
      // The cast means only https URLs work. Any other scheme throws here and gives an empty JSON
      // object.
      urlConnection = (HttpsURLConnection) new URL(strUrl).openConnection();
      urlConnection.connect();

      iStream = urlConnection.getInputStream();
      iReader = new InputStreamReader(iStream);
      br = new BufferedReader(iReader);

      final StringBuilder sb = new StringBuilder();

      String strLine;
      while ((strLine = br.readLine()) != null)
        sb.append(strLine);

      strData = sb.toString();

      // Closed here too, and closeSafely in finally covers early exits.
      br.close();

      // readLine drops line breaks, which does not matter for JSON.
      jsonObject = new JSONObject(strData);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      jsonObject = new JSONObject();
    }
    finally
    {
      Utils.closeSafely(br, iReader, iStream);
      Utils.disconnectSafely(urlConnection);
    }

    return jsonObject;
  }
}
