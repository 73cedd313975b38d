/*
 * A map fragment that, once its view exists, climbs the view tree to the enclosing
 * XoneMapsViewEmbed and has that view's map fragment deliver the map to it asynchronously. If POIs
 * are visible, it adds a POIs button over the map; otherwise it locks the start drawer closed.
 * Clicking the button opens that drawer unless the drawer is locked closed. newInstance stores the
 * GoogleMapOptions under "MapOptions" in the fragment arguments.
 */
package com.pelvera.maps;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelvera.android.utils.Utils;

@TargetApi(9)
public class MapviewFragment extends SupportMapFragment implements View.OnClickListener {
	/**
	 * Set in onViewCreated. It stays null when no ancestor is a XoneMapsViewEmbed, and onClick
	 * then ignores the button.
	 */
	private XoneMapsViewEmbed vMapView;
	private Button vShowPoisButton;

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Any exception is printed and swallowed, which leaves the fragment without a map callback
		// or a POI button.
		try {

			vMapView = findParentXoneMapsView(getView());
			if (vMapView == null)
				return;

			// getMapAsync hands the map to vMapView, which is passed as the OnMapReadyCallback.
			vMapView.getMapFragment().getMapAsync(vMapView);

			// POIS
			if (vMapView.arePoisVisible()) {
				addShowPoisButton();
			} else {
				// hide POIs menu
				vMapView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static MapviewFragment newInstance(GoogleMapOptions options) {
		MapviewFragment mvf = new MapviewFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable("MapOptions", options);

		mvf.setArguments(bundle);

		return mvf;
	}

	/**
	 * Returns the nearest view, starting with the given view itself, that is a XoneMapsViewEmbed,
	 * or null once a parent is null.
	 */
	private XoneMapsViewEmbed findParentXoneMapsView(View view) {
		if (view == null)
			return null;

		if (view instanceof XoneMapsViewEmbed) {
			return (XoneMapsViewEmbed)view;
		} else {
			return findParentXoneMapsView((View) view.getParent());
		}
	}

	private void addShowPoisButton() {
		vShowPoisButton = new Button(getContext());
		vShowPoisButton.setBackgroundResource(R.drawable.map_style_bg);
		vShowPoisButton.setTextColor(Color.parseColor("#777777")); // gray
		vShowPoisButton.setText(R.string.pois);

		vShowPoisButton.setOnClickListener(this);

		// Sizes are converted from dp to pixels and truncated to int: 45 dp tall, with a 10 dp
		// left margin and a 9 dp top margin. At density 2.0 that is 90 px of height and margins of
		// 20 px and 18 px.
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getContext().getResources().getDisplayMetrics()));
		params.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
						  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getContext().getResources().getDisplayMetrics()),
						  0,
						  0);

		// The transparent view is added before the button, so the button is drawn above it and
		// stays clickable.
		applyHack();

		ViewGroup relativeLayout = (ViewGroup) getView();

		// Without a root view the button is never attached.
		if (relativeLayout != null)
			relativeLayout.addView(vShowPoisButton, params);
	}

	// Adds a transparent view on top of the map below API level 19
	private void applyHack() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return;

		Utils.DebugLog("XoneAndroidFramework", "MapView: API level is " + Build.VERSION.SDK_INT + ", applying transparent view hack");

		View transparentView = new View(getActivity());
		// MATCH_PARENT makes the view cover the whole map area.
		transparentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ViewGroup relativeLayout = (ViewGroup) getView();

		if (relativeLayout != null)
			relativeLayout.addView(transparentView);
	}

	@Override
	public void onClick(View view) {
		// Clicks on any other view, or clicks before vMapView is found, are ignored.
		if (view == vShowPoisButton && vMapView != null) {
			if (vMapView.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
				Utils.DebugLog("XoneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
				return;
			} else {
				vMapView.openDrawer(Gravity.START);
			}
		}
	}
}
