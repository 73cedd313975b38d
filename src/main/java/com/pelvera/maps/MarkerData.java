/*
 * A mutable holder that pairs a data object with a map marker's id, position, address, description
 * and icon file. Every field starts as null and changes only through its setter, which stores the
 * value as given without checking it.
 */
package com.pelvera.maps;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

public class MarkerData {
	private IXoneObject dataObject;
	private String sGoogleMarkerId;
	private LatLng location;
	private String sAddress;
	private String sDescription;
	/**
	 * Only the File reference is kept; nothing here checks that the file exists.
	 */
	private File fMarkerIcon;

	public void setDataObject(IXoneObject dataObject) {
		this.dataObject = dataObject;
	}

	public void setGoogleMarkerId(String sMarkerId) {
		this.sGoogleMarkerId = sMarkerId;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public void setAddress(String sAddress) {
		this.sAddress = sAddress;
	}

	public void setDescription(String sDescription) {
		this.sDescription = sDescription;
	}

	public void setMarkerIcon(File fMarkerIcon) {
		this.fMarkerIcon = fMarkerIcon;
	}

	public IXoneObject getDataObject() {
		return dataObject;
	}

	public String getGoogleMarkerId() {
		return sGoogleMarkerId;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return sAddress;
	}

	public String getDescription() {
		return sDescription;
	}

	public File getMarkerIcon() {
		return fMarkerIcon;
	}

}
