package com.pelvera.maps;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * List adapter for the drawer: row 0 is the map-type button and rows 1..n are the POIs.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PoisListAdapter
    extends BaseAdapter
{
  @NonNull
  private final XoneMapsViewEmbed     parentMap;
  @NonNull
  private final ArrayList<MarkerData> lstMarkerData;
  private       Button                btMapViewmode = null;

  /**
   * Adapter constructor
   *
   * @param parentMap XoneMapsViewEmbed parent map view
   */
  public PoisListAdapter(@NonNull final XoneMapsViewEmbed parentMap)
  {
    if (parentMap == null)
      throw new NullPointerException("parentMap == null");

    this.parentMap = parentMap;
    this.lstMarkerData = new ArrayList<>();
  }

  /**
   * Returns the number of pois + 1 (1 for maps view mode)
   *
   * @return int Number of pois + 1
   */
  @Override
  public int getCount()
  {
    // Never 0, so an empty POI list still shows the map-mode row.
    return lstMarkerData.size() + 1;
  }

  /**
   * Returns the markerData at given offset
   *
   * @param position Given offset (offset 0 is the map mode button)
   * @return MarkerData markerData at given offset
   */
  @Override
  public MarkerData getItem(int position)
  {
    // Position 0 has no MarkerData, and getItem(0) reads index -1.
    return lstMarkerData.get(position - 1);
  }

  /**
   * Returns the cached map mode button, or a new button for the POI
   *
   * @param position Offset of element to be retrieved
   * @return View Button or PoisListButton
   */
  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    if (position == 0)
    {
      // First row in ListView is the map mode button
      return getMapViewModeButton();
    }

    // Else create a button for every POI
    return new PoisListButton(parentMap, lstMarkerData.get(position - 1));
  }

  /**
   * Return the list of all latlng marker locations
   *
   * @return ArrayList<LatLng> all latlng marker locations
   */
  @NonNull
  public ArrayList<LatLng> getPoisLocationCopy()
  {
    // The list is new, so the caller can change it without touching the adapter.
    final ArrayList<LatLng> lstLatLng = new ArrayList<>(lstMarkerData.size());

    for (final MarkerData markerData : lstMarkerData)
    {
      lstLatLng.add(markerData.getLocation());
    }

    return lstLatLng;
  }

  /**
   * Add a markerData to the array
   *
   * @param markerData markerData object
   */
  public void add(final MarkerData markerData)
  {
    lstMarkerData.add(markerData);
  }

  /**
   * Clear all markerData class members
   */
  public void reset()
  {
    lstMarkerData.clear();
  }

  /**
   * Returns the markerData corresponding to the given Google Map marker id
   *
   * @param markerId Given Google Map marker id
   * @return MarkerData instance that corresponds to the given Google Map id
   */
  public MarkerData findMarkerDataById(final String markerId)
  {
    for (final MarkerData markerData : lstMarkerData)
    {
      // Exact, case-sensitive match on the Google marker id. Gives null when nothing matches.
      if (markerData.getGoogleMarkerId().compareTo(markerId) == 0)
      {
        return markerData;
      }
    }

    return null;
  }

  /**
   * Retrieves the cached map mode button or creates it if first time called
   *
   * @return Button Map mode button
   */
  @NonNull
  private Button getMapViewModeButton()
  {
    // One button is built and then reused, so its listener and style are set only once.
    if (btMapViewmode != null)
    {
      return btMapViewmode;
    }

    btMapViewmode = new Button(parentMap.getContext());

    btMapViewmode.setBackgroundResource(R.drawable.map_style_bg);
    btMapViewmode.setTextColor(Color.parseColor("#777777"));
    btMapViewmode.setText(R.string.map_modes);
    btMapViewmode.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        final GoogleMap googleMap = parentMap.getGoogleMap();

        if (googleMap == null)
          return;

        // Cycles normal, satellite, terrain, hybrid, then back to normal. None also goes to
        // normal, and any other type is left as it is.
        switch (googleMap.getMapType())
        {
          case GoogleMap.MAP_TYPE_NORMAL:
          {
            // From normal to satellite
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
          }
          break;
          case GoogleMap.MAP_TYPE_SATELLITE:
          {
            // From satellite to TERRAIN mode
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
          }
          break;
          case GoogleMap.MAP_TYPE_TERRAIN:
          {
            // From terrain to hybrid mode
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
          }
          break;
          case GoogleMap.MAP_TYPE_HYBRID:
          {
            // From hybrid to normal
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
          }
          break;
          case GoogleMap.MAP_TYPE_NONE:
          {
            // From none to normal
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
          }
          break;
        }

        // The drawer closes even when the map type is unchanged, but not when there is no map.
        parentMap.closeDrawers();
      }
    });

    btMapViewmode.setLayoutParams(new AbsListView.LayoutParams(
        AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.MATCH_PARENT
    ));

    return btMapViewmode;
  }

  @Override
  public long getItemId(int wPosition)
  {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }
}
