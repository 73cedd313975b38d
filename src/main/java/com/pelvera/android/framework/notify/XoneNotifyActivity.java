/*
 * Shows a dimmed, blurred overlay that lists the menu entries matching the collection names passed
 * in the "notifycollections" extra, and opens the entry the user taps. onCreate reads the names
 * and createMenuFromCollList looks up each one in the current user's menu tree through the
 * recursive findNodeFromColl. The activity finishes at once when there are no names or no matches.
 * The inner adapter draws rows from lstMenuItemData, and onItemClick uses the same list to pick a
 * screen by the entry's mode, hide the notification and close.
 */
package com.pelvera.android.framework.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import java.util.ArrayList;

import xone.utils.StringUtils;

public class XoneNotifyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ArrayList<String>	lstCollections;
	/**
	 * Matched menu entries, and the list that the adapter and onItemClick both index by row
	 * position.
	 */
	private ArrayList<MenuItemData>	lstMenuItemData;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature has to be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
		try
		{
	        setContentView(R.layout.notifylayout);
	        
	        getWindow().setFlags(	WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
									WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	        
	        final WindowManager.LayoutParams params = getWindow().getAttributes();
			// The 0.5 dim level is written into the window's attribute object, and the
			// FLAG_DIM_BEHIND call that follows turns dimming on.
			params.dimAmount = 0.5f;
			getWindow().setFlags(	WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
									WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        
	        // Obtengo el listado, lo cargo en memoria, y creo el adapter, y demas.
			lstCollections = getIntent().getStringArrayListExtra("notifycollections");
			
			// A missing or empty name list leaves nothing to show, so the overlay closes without
			// setting up its views.
			if (lstCollections == null )
			{
				this.finish();
				return;
			}
			
			if (lstCollections.size() <= 0)
			{
				this.finish();
				return;
			}
			
			createMenuFromCollList(lstCollections);
			
			if (lstMenuItemData == null)
			{
				this.finish();
				return;
			}
			
			// The list is empty when there is no app data or when no requested name matched a menu
			// entry.
			if (lstMenuItemData.size() <= 0)
			{
				this.finish();
				return;
			}
			
			Button cmd = (Button) findViewById(R.id.notifyhidebt);
			
			if (cmd != null)
			{
				cmd.setOnClickListener(this);
			}
	        
	        FrameLayout	fl = (FrameLayout) findViewById(R.id.framelist);
	        if (fl !=null)
	        {
	        	ViewGroup.LayoutParams flparams = fl.getLayoutParams();
	        	// The frame grows with the row count but stops at three rows of 72dp: 2 entries
	        	// give 144dp, while 5 entries give 216dp and the list scrolls.
	        	int maxlimit = lstMenuItemData.size() > 3 ? 3 : lstMenuItemData.size();
	        	
	        	flparams.height = (int) ((Utils.toPixels(this, 72)) * maxlimit); 
	        	fl.setLayoutParams(flparams);
	        }
	        
	        ListView lv = (ListView) findViewById(R.id.notifylist);
	        
	        if (lv !=null)
	        {
	        	lv.setAdapter(new xoneNotifyAdapter());
	        	lv.setOnItemClickListener(this);
	        }
		}
		catch (Exception e)
		{
	        e.printStackTrace();
		}

    }
    
	/**
	 * Appends matches in input order and skips names with no match, so a name given twice yields
	 * two rows. With no app data it returns and leaves the list empty. The user's menu tree is
	 * fetched again for each name.
	 */
	private void createMenuFromCollList(final ArrayList<String> lstA) throws Exception
	{
		if (lstMenuItemData == null)
		{
			lstMenuItemData = new ArrayList<MenuItemData>();
		}
		
		final xoneApp objApp = xoneApp.get();
		final IXoneApp appData = xoneApp.getAppData();
		MenuItemData menu = null;
		
		if (appData == null)
		{
			return;
		}
		
		for (int p=0; p < lstA.size(); p++)
		{
			menu = findNodeFromColl(objApp.getMenusItem(appData.getUser()), lstA.get(p));
			
			if (menu != null)
			{
				lstMenuItemData.add(menu);
			}
		}
	}
    
	/**
	 * Searches depth first, comparing each child's own entry before searching its subtree, and
	 * returns the first match in that order. It returns null when the tree or its list is null or
	 * when nothing matches.
	 */
	private MenuItemData findNodeFromColl(final MenuParentItem mlst, final String name)
	{
		if (mlst == null)
		{
			return null;
		}
		
		if (mlst.getMenuList() == null)
		{
			return null;
		}
		
		MenuParentItem			m = null;
		MenuItemData			r = null;
		
		for (int p=0; p < mlst.getMenuList().size(); p++)
		{
			m = mlst.getMenuList().get(p);
			if (m != null)
			{
				if (StringUtils.StringsAreEqual(name, m.getParentMenu().getCollName()))
				{
					return m.getParentMenu();
				}
				
				r = findNodeFromColl(m, name);
				if (r != null)
				{
					return r;
				}
			}
		}
		return null;
	}
	
	public void onClick(View v)
	{
		if (v.getId() == R.id.notifyhidebt)
		{			
			finish();
		}
	}
	
	  /** Function called from activity containing listview. */
    public void onItemClick(	AdapterView<?> adapter,
								View v, 
								int position,
								long id)
	{
		Intent startActivity = null;
		
		MenuItemData mID = lstMenuItemData.get(position);
		
		if (mID == null)
		{
			return;
		}

		final int mode = mID.getMode();
		final int mask = mID.getMask();
		final String collname = mID.getCollName();
		
		// Mode 0 opens the collection list screen, and any other mode opens the edit screen with
		// newobject set to true. Both intents carry collname, mode and mask.
		if (mode == 0)
		{
			startActivity = new Intent(this, MainListCollectionActivity.class);
			startActivity.setAction(Intent.ACTION_MAIN);
			startActivity.putExtra("collname", collname);
			startActivity.putExtra("mode", mode);
			startActivity.putExtra("mask", mask);
		}
		else
		{
			startActivity = new Intent(this, EditViewHyper.class);
			startActivity.setAction(Intent.ACTION_MAIN);
			startActivity.putExtra("collname", collname);
			startActivity.putExtra("newobject", true);
			startActivity.putExtra("mode", mode);
			startActivity.putExtra("mask", mask);
		}

		startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification is hidden before the target starts and the overlay finishes, so tapping
		// an entry clears both.
		Utils.hideNotification(this);
		this.startActivity(startActivity);
		finish();
	}
	
	public class xoneNotifyAdapter extends BaseAdapter
	{
		
		public xoneNotifyAdapter()
		{
			super();
		}

		public int getCount()
		{
			// Only collections found in the menu are shown
			if( null == lstMenuItemData)
			{
				return 0;
			}
			else
			{
				return lstMenuItemData.size();
			}
		}

		public Object getItem(int position)
		{
			// Reads lstCollections, not the row list, so the two share positions only when every
			// requested name found a menu entry.
			return lstCollections.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout	ntpm = null;
			
			try
			{
				// A recycled row is reused as it is, so any field not rewritten below keeps its
				// earlier content.
				if (convertView == null)
				{
					ntpm = (LinearLayout)ViewGroup.inflate(XoneNotifyActivity.this, R.layout.notifyitem, null);
				}
				else
				{
					ntpm = (LinearLayout)convertView;
				}
				
				if (ntpm != null)
				{
					// The icon is set only when the entry has an icon path, so a recycled row for
					// an entry without one keeps its earlier icon.
					xoneApp	n = (xoneApp) getApplication();
					// Icono
					if (!TextUtils.isEmpty(lstMenuItemData.get(position).getIconPath()))
					{
						ImageView	img = (ImageView) ntpm.findViewById(R.id.ntitemimg);
						if (img != null)
						{
							// The icon is loaded at 48dp by 48dp, with R.drawable.notify passed
							// along with the path.
							img.setBackgroundDrawable(n.loadExternalFixedDrawableFile(	XoneNotifyActivity.this, lstMenuItemData.get(position).getIconPath(), R.drawable.notify,
																						(int) Utils.toPixels(XoneNotifyActivity.this, 48),
																						(int) Utils.toPixels(XoneNotifyActivity.this, 48) ));
						}
					}
					
					// Ahora pongo el texto
					TextView tv = (TextView) ntpm.findViewById(R.id.ntitemtext);
					if (tv != null)
					{
						tv.setText(lstMenuItemData.get(position).getCaption());
					}
				}
			}
			catch (Exception e)
			{ e.printStackTrace(); }

			// If inflation throws, the exception is printed and null is returned for the row.
			return ntpm;
		}
		
	}
}
