/*
 * Plain mutable holder for one map marker's id, position, address, description, icon file and
 * linked data object; its setters do no checks.
 */
package com.pelvera.android.openstreetmap.data;

import com.pelvera.interfaces.IXoneObject;

import java.io.File;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;

public class OpenStreetMarkerData
{
	/**
	 * Set only through setDataObject; neither constructor assigns it.
	 */
	private IXoneObject dataObject;
	private String sOpenStreetMarkerId;
	private IGeoPoint geoPoint;
	private String sAddress;
	private String sDescription;
	private File fMarkerIcon;
	
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public OpenStreetMarkerData()
	{ 	
	}
	
	public OpenStreetMarkerData(Marker marker)
	{
		// The snippet fills both address and description, while the data object and icon stay
		// null.
		sOpenStreetMarkerId = marker.getId();
		geoPoint = marker.getPosition();
		sAddress = marker.getSnippet();
		sDescription = marker.getSnippet();
	}

	public IXoneObject getDataObject()
	{
		return dataObject;
	}

	public void setDataObject(IXoneObject dataObject)
	{
		this.dataObject = dataObject;
	}

	public String getOpenStreetMarkerId()
	{
		return sOpenStreetMarkerId;
	}

	public void setOpenStreetMarkerId(String sOpenStreetMarkerId)
	{
		this.sOpenStreetMarkerId = sOpenStreetMarkerId;
	}

	public IGeoPoint getLocation()
	{
		return geoPoint;
	}

	public void setLocation(IGeoPoint geoPoint)
	{
		this.geoPoint = geoPoint;
	}

	public String getAddress()
	{
		return sAddress;
	}

	public void setAddress(String sAddress)
	{
		this.sAddress = sAddress;
	}

	public String getDescription()
	{
		return sDescription;
	}

	public void setDescription(String sDescription)
	{
		this.sDescription = sDescription;
	}

	public File getMarkerIcon()
	{
		return fMarkerIcon;
	}

	public void setMarkerIcon(File fMarkerIcon)
	{
		this.fMarkerIcon = fMarkerIcon;
	}

}
