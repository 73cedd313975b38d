/*
 * Feeds a list view of map points of interest. Row 0 is a single map-mode button, and each later
 * row is a button built for one marker. Marker data sits in an in-memory list that add fills and
 * reset empties, and list positions map to it with an offset of one. The parent map supplies the
 * context, the drawer closing and the error reporting.
 */
package com.pelvera.android.openstreetmap.adapters;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.OpenStreetPoisListButton;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class OpenStreetPoisListAdapter extends BaseAdapter
{
	private final ArrayList<OpenStreetMarkerData> lstMarkerData;
	private final XOneOpenStreetMapView parentMap;
	private Button btMapViewmode = null;
	
	public OpenStreetPoisListAdapter(@NonNull XOneOpenStreetMapView parentMap)
	{
		super();
		if(parentMap == null) throw new NullPointerException("parentMap == null");
		this.parentMap = parentMap;
		lstMarkerData = new ArrayList<>();
	}
	
	// The first row is the map view mode button, followed by the markers
	@Override
	public int getCount()
	{
		// The extra row is the mode button, so an empty marker list still shows one row.
		return lstMarkerData.size() + 1;
	}

	@Override
	public Object getItem(int position)
	{
		// Position n maps to marker n-1, matching getView.
		return lstMarkerData.get(position - 1);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(position == 0)
		{
			return getMapViewModeButton();
		}
		else
		{
			// convertView is ignored, so each marker row is built anew on every call.
			return new OpenStreetPoisListButton(parentMap, lstMarkerData.get(position - 1));
		}		
	}
	
	@NonNull
	public ArrayList<IGeoPoint> getPoisLocationCopy()
	{
		// Returns a new list sized to the marker count; it holds the point object that each marker
		// returns.
		ArrayList<IGeoPoint> lstGeoPoints = new ArrayList<>(lstMarkerData.size());
		
		for(OpenStreetMarkerData currentMarker: lstMarkerData)
		{
			lstGeoPoints.add(currentMarker.getLocation());
		}
		
		return lstGeoPoints;
	}
	
	public void add(OpenStreetMarkerData oData)
	{
		// Neither add nor reset notifies observers, so a caller must call notifyDataSetChanged for
		// the list to redraw.
		lstMarkerData.add(oData);
	}
	
	public void reset()
	{
		lstMarkerData.clear();
	}
	
	public OpenStreetMarkerData findMarkerDataById(String sMarkerId)
	{
		for(OpenStreetMarkerData currentMarker : lstMarkerData)
		{
			// When ids repeat, the first match wins; when none match, the method returns null.
			if(currentMarker.getOpenStreetMarkerId().compareTo(sMarkerId) == 0)
			{
				return currentMarker;
			}
		}
		
		return null;
	}
	
	@NonNull
	private Button getMapViewModeButton()
	{
		// Built once and reused for every later request of row 0.
		if(btMapViewmode != null)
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
				try
				{
					if(parentMap.getOpenStreetMap() != null)
					{
						parentMap.closeDrawers();
						throw new UnsupportedOperationException("Not implemented");
					}
				}
				catch(Exception e)
				{
					// Any exception in the click handler goes to the map's error handler instead
					// of escaping the click.
					parentMap.handleError(e);
				}
			}
		});	
		
		btMapViewmode.setLayoutParams
		(
			new AbsListView.LayoutParams
			(
				AbsListView.LayoutParams.MATCH_PARENT, 
				AbsListView.LayoutParams.MATCH_PARENT
			)
		);
		
		return btMapViewmode;
	}
}
