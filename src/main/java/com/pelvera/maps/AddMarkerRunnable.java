/*
 * Adds a marker built from the given options to the map and keeps it as the result. It then tags
 * the marker with a wrapper that holds those options and the caller's script tag, so both can be
 * read back from the marker later.
 */
package com.pelvera.maps;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class AddMarkerRunnable extends RunnableWithResult<Marker> {
	private final GoogleMap googleMap;
	private final MarkerOptions markerOptions;
	private final Object scriptTag;
	
	public AddMarkerRunnable(@NonNull GoogleMap googleMap, @NonNull MarkerOptions markerOptions, Object scriptTag) {
		this.googleMap = googleMap;
		this.markerOptions = markerOptions;
		this.scriptTag = scriptTag;
	}
	
	@Override
	public void run() {
		// bFinished becomes true only after the marker has been added and its tag set.
		bFinished = false;
		result = googleMap.addMarker(markerOptions);
		result.setTag(new MarkerOptionsWrapper(markerOptions, scriptTag));
		bFinished = true;
	}
}
