/*
 * Turns mouse wheel scrolling on a view into zoom steps on a weakly held MapView. Events it does
 * not handle return false, so other handlers can process them.
 */
package com.pelvera.android.openstreetmap.callbacks;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class OnMouseWheelCallback implements View.OnGenericMotionListener
{
	private final WeakReference<MapView> weakReferenceOpenStreetMap;
	
	public OnMouseWheelCallback(@NonNull MapView openStreetMap)
	{		
		super();
		weakReferenceOpenStreetMap = new WeakReference<>(openStreetMap);
	}
	
	@Nullable
	public MapView getOpenStreetMap()
	{
		return weakReferenceOpenStreetMap.get();
	}
	
	@Override
	public boolean onGenericMotion(View v, MotionEvent event)
	{
		MapView currentMap = getOpenStreetMap();
		if(currentMap == null)
		{
			return false;
		}
		
		// Only events from pointer-class sources are handled.
		if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0)
		{
			return false;
		}
		
		if(event.getAction() !=  MotionEvent.ACTION_SCROLL)
		{
			return false;
		}
		
		// Wheel down zooms out, wheel up zooms in centered on the pointer
		if(event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
		{ 
		  currentMap.getController().zoomOut();  
		}
		else
		{ 
			// Any zero or positive scroll value lands here. The pointer's pixel coordinates are
			// truncated to int and converted to a geo point before the map animates there.
			IGeoPoint newPosition = currentMap.getProjection().fromPixels((int)event.getX(),(int) event.getY());
			currentMap.getController().animateTo(newPosition);
			currentMap.getController().zoomIn();
	    }
		
		// True marks the scroll as consumed.
		return true;        
	}
}
