/*
 * An immutable pair of MarkerOptions and a script tag that can be sent through a Parcel.
 * writeToParcel writes the options, then a string naming how the tag is stored, then the tag
 * itself. The Parcel constructor, reached through CREATOR, reads them back in the same order. A
 * tag that is neither Parcelable nor Serializable, null included, is written as "isNothing" and
 * comes back as null.
 */
package com.pelvera.maps;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;

public class MarkerOptionsWrapper implements Parcelable {
	private final MarkerOptions markerOptions;
	private final Object scriptTag;
	
	public MarkerOptionsWrapper(MarkerOptions markerOptions, Object scriptTag) {
		this.markerOptions = markerOptions;
		this.scriptTag = scriptTag;
	}
	
	public MarkerOptions getMarkerOptions() {
		return markerOptions;
	}
	
	public Object getScriptTag() {
		return scriptTag;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(markerOptions, flags);
		
		// Parcelable is checked first, so a tag that implements both interfaces is written as a
		// Parcelable.
		if(scriptTag instanceof Parcelable) {
			dest.writeString("isParcelable");
			dest.writeParcelable((Parcelable)scriptTag, flags);
		}
		else if(scriptTag instanceof Serializable) {
			dest.writeString("isSerializable");
			dest.writeSerializable((Serializable)scriptTag);
		}
		else {
			dest.writeString("isNothing");
		}
	}
	
	public static final Creator<MarkerOptionsWrapper> CREATOR = new Creator<MarkerOptionsWrapper>() {
		@NonNull
		@Override
		public MarkerOptionsWrapper createFromParcel(Parcel in) {
			return new MarkerOptionsWrapper(in);
		}
		
		@NonNull
		@Override
		public MarkerOptionsWrapper[] newArray(int size) {
			return new MarkerOptionsWrapper[size];
		}
	};
	
	protected MarkerOptionsWrapper(Parcel in) {
		markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
		
		Object oTag;
		switch(in.readString()) {
			case "isParcelable":
				// The MarkerOptions class loader is also used to read the tag.
				oTag = in.readParcelable(MarkerOptions.class.getClassLoader());
				break;
			case "isSerializable":
				oTag = in.readSerializable();
				break;
			// Any other string, "isNothing" included, gives a null tag.
			default:
				oTag = null;
		}
		
		scriptTag = oTag;
	}
}
