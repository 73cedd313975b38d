/*
 * Builds one horizontal row for a map marker. The first button is transparent and shows the
 * marker's description, or its address when the description is empty. The second button carries
 * the route drawable. Both buttons use this view as their click listener, so either one closes the
 * parent map's drawers and asks the map to show the marker's location.
 */
package com.pelvera.android.openstreetmap.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;

import org.osmdroid.util.GeoPoint;

@TargetApi(9)
@SuppressLint("ViewConstructor")
public class OpenStreetPoisListButton extends LinearLayout implements View.OnClickListener {

    private final XOneOpenStreetMapView vParentMap;
    private final OpenStreetMarkerData markerData;

    public OpenStreetPoisListButton(@NonNull XOneOpenStreetMapView vParentMap
            , @NonNull OpenStreetMarkerData markerData) {
        // A null vParentMap fails here with a NullPointerException, because its context is read
        // before any check runs.
        super(vParentMap.getContext());
        // @NonNull is only an annotation, so a null marker is rejected at construction instead of
        // failing later inside init or onClick.
        if (markerData == null)
            throw new NullPointerException("markerData == null");
        this.vParentMap = vParentMap;
        this.markerData = markerData;

        init();
    }

    private void init() {
        LinearLayout.LayoutParams params_txt = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params_txt.weight = 1;
        final Button bDescription = new Button(vParentMap.getContext());
        bDescription.setBackgroundColor(Color.TRANSPARENT);
        String sDescription = markerData.getDescription();
        // For example, if the description is "" and the address is "Main St 5", the button reads
        // "Main St 5".
        bDescription.setText(TextUtils.isEmpty(sDescription) ? markerData.getAddress() : sDescription);
        bDescription.setLayoutParams(params_txt);
        bDescription.setOnClickListener(this);
        bDescription.setTag(1);
        this.addView(bDescription);

        LinearLayout.LayoutParams params_btn = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params_btn.weight = 3;
        // setMargins takes pixels in the order left, top, right, bottom, so the route button is
        // inset 30 px on every side except the left.
        params_btn.setMargins(0, 30, 30, 30);
        final Button bRoute = new Button(vParentMap.getContext());
        bRoute.setBackgroundColor(Color.RED);
        bRoute.setBackgroundResource(R.drawable.location_draw_route);
        bRoute.setLayoutParams(params_btn);
        bRoute.setOnClickListener(this);
        bRoute.setTag(2);
        this.addView(bRoute);
    }

    @Override
    public void onClick(View view) {
        // Both buttons show the marker location
        if (vParentMap == null)
            return;
        // Clicks do nothing until the parent has created its map.
        if (vParentMap.getOpenStreetMap() == null)
            return;
        vParentMap.closeDrawers();
        // The location is cast to GeoPoint, so any other location type throws a ClassCastException
        // here.
        vParentMap.showLocation((GeoPoint) markerData.getLocation());
    }

}
