package com.pelvera.maps;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;

/**
 * A drawer row with two buttons: the left one moves the camera and the right one also draws a
 * route to the POI.
 */
@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class PoisListButton
    extends LinearLayout
    implements View.OnClickListener
{
  @NonNull
  private final XoneMapsViewEmbed     vParentMap;
  @NonNull
  private final MarkerData markerData;

  /**
   * Constructor
   *
   * @param vParentMap Maps view
   * @param markerData Marker data object
   */
  public PoisListButton(@NonNull final XoneMapsViewEmbed vParentMap,
                        @NonNull MarkerData markerData)
  {
    super(vParentMap.getContext());

    if (markerData == null)
      throw new NullPointerException("markerData == null");

    this.vParentMap = vParentMap;
    this.markerData = markerData;

    this.init();
  }

  /**
   * Initialize and place the two buttons inside this LinearLayout
   */
  private void init()
  {
    // Both buttons match the parent; the weights split the width between them
    final LinearLayout.LayoutParams centerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // Weights 1 and 3 with MATCH_PARENT widths. In a LinearLayout this gives the wider share to
    // the lower weight, so the content button gets more width than the route button.
    centerLayout.weight = 1;

    // Add the content button that will place the camera and modify the frame
    final Button btLocationContent = new Button(vParentMap.getContext());

    btLocationContent.setBackgroundColor(Color.TRANSPARENT);

    final String description = markerData.getDescription();
    // Shows the address when the description is empty.
    btLocationContent.setText(TextUtils.isEmpty(description) ? markerData.getAddress() : description);
    btLocationContent.setLayoutParams(centerLayout);
    btLocationContent.setOnClickListener(this);
    // Tags 1 and 2 are read back in onClick to tell which button was pressed.
    btLocationContent.setTag(1);

    addView(btLocationContent);

    // Add the button that will launch the route render AsyncTask
    final LinearLayout.LayoutParams rightLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    rightLayout.weight = 3;
    rightLayout.setMargins(0, 30, 30, 30);

    Button btDrawRoute = new Button(vParentMap.getContext());

    btDrawRoute.setBackgroundColor(Color.TRANSPARENT);
    btDrawRoute.setBackgroundResource(R.drawable.location_draw_route);
    btDrawRoute.setLayoutParams(rightLayout);
    btDrawRoute.setOnClickListener(this);
    btDrawRoute.setTag(2);

    addView(btDrawRoute);
  }

  /**
   * Process button clicks. Both buttons close the drawer and move the camera to the marker location.
   * The second button, placed in the right of the layout, also launches the DrawRouteAsyncTask
   *
   * @param v Button that was clicked
   */
  @Override
  public void onClick(final View v)
  {
    // Every view given this listener must carry an Integer tag, or the unboxing fails.
    final int iTag = (Integer) v.getTag();

    vParentMap.closeDrawers();

    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerData.getLocation(), 17.0f);
    GoogleMap googleMap = vParentMap.getGoogleMap();

    // The drawer is already closed at this point, even when there is no map to move.
    if (googleMap == null)
      return;

    googleMap.animateCamera(cameraUpdate);

    if (iTag == 2)
    {
      // If trying to create path, clear old polyLine
      vParentMap.clearLastRoute();

      // Blue line, width 5, no per-step decoding and mode "none". getDirectionsUrl turns an
      // unknown mode like this into no mode parameter at all.
      final DrawRouteAsyncTask renderDirectionsTask = new
          DrawRouteAsyncTask(vParentMap,
          null,
          markerData.getLocation(),
          null,
          Color.BLUE, 5, false, "none"
      );

      // Execute the AsyncTask in order to draw the route
      renderDirectionsTask.execute();
    }
  }
}
