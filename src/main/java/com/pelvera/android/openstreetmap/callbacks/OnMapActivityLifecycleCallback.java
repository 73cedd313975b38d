/*
 * Forwards activity pause and resume events to an OpenStreetMap view, so that its MapView and
 * location tracking follow the host activity. The map is held through a weak reference. Once the
 * map is gone, every getter returns null and the callbacks do nothing. Because an
 * application-level callback sees every activity, each event is matched against the map's own
 * activity.
 */
package com.pelvera.android.openstreetmap.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

import org.osmdroid.views.MapView;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OnMapActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks
{
	private final WeakReference<XOneOpenStreetMapView> weakReferenceMap;
	
	public OnMapActivityLifecycleCallback(XOneOpenStreetMapView parentMap)
	{		
		super();
		weakReferenceMap = new WeakReference<>(parentMap);
	}
	
	@Nullable
	public XOneOpenStreetMapView getParentMap()
	{
		return weakReferenceMap.get();
	}

	@Nullable
	public MapView getOpenStreetMap()
	{
		XOneOpenStreetMapView parentMap = weakReferenceMap.get();
		
		if(parentMap == null)
		{
			return null;
		}
		
		return parentMap.getOpenStreetMap();
	}
	
	@Nullable
	public Activity getActivity()
	{
		XOneOpenStreetMapView parentMap = weakReferenceMap.get();
		
		if(parentMap == null)
		{
			return null;
		}
		
		Context oContext = parentMap.getContext();
		// An IXoneActivity that reports itself destroyed counts as no activity; any other context
		// is cast, so the map's context must be an Activity.
		if(oContext instanceof IXoneActivity)
		{
			if(((IXoneActivity)oContext).isDestroyedCompat())
			{
				return null;
			}
		}
		
		return (Activity)oContext;
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		// A null activity is ignored before any lookup.
		if(activity == null)
		{
			return;
		}
		
		XOneOpenStreetMapView parentMap = getParentMap();
		MapView currentMap = getOpenStreetMap();
		if((parentMap == null) || (currentMap == null)) return;
		
		Activity oCurrentMapActivity = null;
		oCurrentMapActivity = getActivity();
		
		if(oCurrentMapActivity == null) return;
		
		// Location is disabled only for the map's own activity, while onPause below runs for any
		// activity that pauses.
		if(oCurrentMapActivity == activity)
		{
			parentMap.disableMyLocation();
		}
		currentMap.onPause();
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		if(activity == null)
		{
			return;
		}
		
		XOneOpenStreetMapView parentMap = getParentMap();
		MapView currentMap = getOpenStreetMap();
		
		if((parentMap == null) || (currentMap == null))
		{
			return;
		}
		
		Activity oCurrentMapActivity = null;		
		oCurrentMapActivity = getActivity();
		
		if(oCurrentMapActivity == null)
		{
			return;
		}
		
		// Mirrors onActivityPaused: location resumes only with the map's own activity, while the
		// MapView resumes for any resumed activity.
		if(oCurrentMapActivity == activity)
		{
			parentMap.enableMyLocation();
		}
		
		currentMap.onResume();
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
	}

}
