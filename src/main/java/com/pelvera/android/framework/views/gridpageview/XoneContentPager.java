/*
 * Shows the records of one contents collection as a grid of rows and columns, either paged or not,
 * and loads the records in background blocks. createView reads the field's size, contents name and
 * item layout, then builds one of two variants; each variant reads rows and columns, restarts a
 * ViewDispatcherTask, installs a PageContainerAdapterWithLayout and starts a
 * BackgroundContentThread. Refresh either tears everything down when the field is hidden, or
 * rebuilds through the refresh paths once created. Page selection and scroll state start and stop
 * the dispatcher's cycle. Most IEditBaseContent methods forward to vParentEdit, so createView or
 * Refresh must run before them.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Acts as the grid view, its own item-click listener and its own page-change listener. The parent
 * content it belongs to receives it through addViewToContentList in createView.
 */
public class XoneContentPager extends PageContainer implements IXoneView, View.OnClickListener, ICollectionListView,
		OnItemClickListener, IEditBaseContent, ViewPager.OnPageChangeListener {

	/**
	 * Item layout for one record, chosen in createView and handed to every adapter and every
	 * BackgroundContentThread this class builds.
	 */
	private XoneDataLayout contentLayout;
	private PageContainerAdapterWithLayout adapter;

	private String sContentsName;
	private String sPropName;
	/**
	 * Bitmap lists keyed by an Integer. The same map instance is passed to every
	 * ViewDispatcherTask, and cleanBitmapData recycles and empties it on rebuild.
	 */
	private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> mapBitmaps;
	private Handler handler;
	/**
	 * Replaced on each create or refresh, always after LongStopCycle has been called on the
	 * previous instance.
	 */
	private ViewDispatcherTask viewDispatcher;

	/**
	 * False from the start of createView until a create path finishes. Refresh uses it to choose
	 * between the create and refresh paths.
	 */
	private boolean bIsCreated;
	/**
	 * In the shown code these three flags are only read and written through the
	 * ICollectionListView accessors below.
	 */
	private boolean bRecordsEof;
	private boolean bIsListViewRefreshing;
	private int nLastIndexObjectView;
	private int nMaskEdit;

	private int nParentWidth;
	private int nParentHeight;
	private int nRows;
	private int nColumns;
	private int nMaxWidth;
	private int nMaxHeight;
	/**
	 * Record block size given to each BackgroundContentThread. Both create paths set it to columns
	 * × rows × 4, and the refresh paths keep the last value.
	 */
	private int nMaxRecordsBlock;
	private int nZoomX;
	private int nZoomY;
	private int nScreenWidth;
	private int nScreenHeight;

	private IEditBaseContent vParentEdit;
	public String sCellImageBackground;
	private IXoneCSSBaseObject cssItem;
	/**
	 * Read from "paging-enabled" (default true) in createView; createNotPagerContent forces it to
	 * false. Refresh picks the pager or non-pager path from it.
	 */
	private boolean bIsPageEnabled;
	/**
	 * Retry posted by stopprogressThread while a previous load is still executing; kept so a later
	 * call can remove it from the handler.
	 */
	private Runnable _startProgressRunnable = null;
	private IXoneObject dataObject;
	private IXoneCollection dataCollection;
	private BackgroundContentThread backDataThread;

	public XoneContentPager(Context context) {
		super(context);
		mapBitmaps = new ConcurrentHashMap<>();
	}

	public XoneContentPager(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		mapBitmaps = new ConcurrentHashMap<>();
	}

	/**
	 * Synchronized on the class, so two instances cannot clean lists at once. Each bitmap is
	 * recycled inside its own try, so one failure does not stop the rest; the list is emptied
	 * afterwards. A null list is ignored.
	 */
	private static synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> listbmp) {
		if (listbmp == null) {
			return;
		}
		for (Bitmap b : listbmp) {
			try {
				if (!b.isRecycled()) {
					b.recycle();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		listbmp.clear();
	}

	/**
	 * Recycles every list in the map and then drops all keys. A new dispatcher built afterwards
	 * therefore starts from an empty map.
	 */
	private synchronized void cleanBitmapData() {
		for (Integer key : mapBitmaps.keySet()) {
			CopyOnWriteArrayList<Bitmap> listbmp = mapBitmaps.get(key);
			cleanBitmapList(listbmp);
		}
		mapBitmaps.clear();
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	/**
	 * Finds the clicked record by tag or position. If the collection declares a row-selected prop
	 * whose row-selected property parses true, it stores 0 in that field for every other index and
	 * 1 for the clicked record. Example: count 4, index 2 writes 0 to records 0, 1 and 3, then 1
	 * to the clicked one. The adapter is refreshed whether or not anything was written.
	 */
	private void checkIfRowSelectedAttribute(int index, Object tag) {
		try {
			IXoneCollection coll = dataObject.Contents(sContentsName);
			if (coll == null) {
				return;
			}
			IXoneObject xoneobject = null;
			String name = "";
			// A String tag is treated as a record id and an Integer tag as an index. A null or
			// empty-string tag falls back to the position. Any other tag type fails the cast and
			// ends in the catch below.
			if ((tag != null && (!(tag instanceof String) || !TextUtils.isEmpty((String) tag))))
			{
				if (tag instanceof String)
				{
					xoneobject = coll.get((String) tag);
				}
				else
				{
					xoneobject = coll.get(((Integer) tag).intValue());
				}
			}
			else
			{
				xoneobject = coll.get(index);
			}

			if (xoneobject == null) {
				return;
			}

			int selectedCount = 0;

			IXmlNode nInfo = coll.getProperties().SelectSingleNode("prop",
					"row-selected", true);
			if (nInfo != null) {
				name = nInfo.getAttrValue("name");
				String row_selectedValue = coll.FieldPropertyValue(name,
						"row-selected");
				if (StringUtils.ParseBoolValue(row_selectedValue, false)) {
					// Only one row stays selected: clear the others, then mark this one
					selectedCount = (int) coll.getCount();
					for (int i = 0; i < selectedCount; i++) {
						if (i != index) {
							IXoneObject selectObject = coll.get(i);
							selectObject.put(name, 0L);
						}
					}

					xoneobject.put(name, 1L);
				}
			}
			refreshListAdapter();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private boolean executeSelectedItem(int index, Object tag) throws Exception {
		IXmlNode selectedItemNode = XoneContentBase.getSelectedItemNode(
				dataObject, sContentsName);
		if (selectedItemNode == null) {
			return false;
		}

		IXoneCollection coll = dataObject.Contents(sContentsName);
		if (coll == null) {
			return false;
		}

		IXoneObject obj = null;
		if (tag != null) {
			if (!(tag instanceof String) || !TextUtils.isEmpty((String) tag)) {
				if (tag instanceof String)
					obj = coll.get((String) tag);
				else
					obj = coll.get(((Integer) tag).intValue());
			} else if (((String) tag).compareTo("") == 0) {
				obj = coll.get(0);
			} else {
				obj = coll.get(index);
			}
		} else {
			obj = coll.get(index);
		}

		if (obj == null) {
			return false;
		}
		// Runs the collection's "selecteditem" node for the record off the UI thread, with the
		// parent's UI handler passed in.
		ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(
				this.vParentEdit.getXoneActivity(), obj, handler, "selecteditem", 0, null);

		// The serial executor runs queued selecteditem tasks one after another instead of in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
					new Boolean[0]);
		} else {
			executeNodeAsyncTask.execute(new Boolean[] { true });
		}

		// The refresh happens right after the task is queued, not after it finishes. If the first
		// refresh-owner entry parses as an integer, such as "3", nothing is refreshed; a
		// non-numeric first entry makes the parent activity refresh the listed fields.
		String sRefreshOwner = selectedItemNode.getAttrValue("refresh-owner");
		HashSet<String> listRefreshObj = Utils.getRefreshFields(sRefreshOwner,
				false);
		if (listRefreshObj != null && listRefreshObj.size() > 0) {
			try {
				Integer.parseInt(listRefreshObj.iterator().next());
			} catch (NumberFormatException e) {
				vParentEdit.getXoneActivity()
						.Refresh(true, listRefreshObj);
			}
		}
		return true;
	}

	/**
	 * Works only when the application object implements IXoneAndroidApp; otherwise the cast
	 * throws.
	 */
	private IXoneAndroidApp getApp() {
		return (IXoneAndroidApp) getContext().getApplicationContext();
	}

	@Override
	public void onItemClick(View view, int position) {
		try {
			viewDispatcher.LongStopCycle();
			setSelectedView(getSelectedView());
			Object tag = view.getTag();
			if (!executeSelectedItem(position, tag)) {
				if ((nMaskEdit & 0x1) > 0 || (nMaskEdit & 0x2) > 0) {
					IXoneCollection coll = dataObject.Contents(sContentsName);

					if (coll == null){
						Utils.DebugLog("XoneContentPager", "Content "+sContentsName+" not found.");
						return;
					}

					IXoneObject obj = null;
					if (tag != null && (!(tag instanceof String) || !TextUtils.isEmpty((String) tag))) {
						if (tag instanceof String)
							obj = coll.get((String) tag);
						else
							obj = coll.get(((Integer) tag).intValue());
					} else {
						obj = coll.get(position);
					}

					if (obj == null) {
						Utils.DebugLog("XoneContentPager", "Object with id: "+tag+" not found.");
						return;
					}

					vParentEdit.getXoneActivity().editCustomObject(obj);
				} else {
					checkIfRowSelectedAttribute(position, tag);
				}
			}
		}  catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Returns the field's "contents" property, which names the collection shown. Returns null when
	 * the object or the property name is null.
	 */
	private static String getContentName(IXoneObject dataObject,
			String sPropName) throws Exception {
		if (dataObject != null) {
			if (sPropName != null)
                return dataObject.FieldPropertyValue(sPropName, "contents");
		}

		return null;
	}

	/**
	 * Tries "orientation", then "grid-layout", then defaults to vertical. The comparison is exact
	 * and case-sensitive, so "Horizontal" yields VERTICAL.
	 */
	private static int getOrientation(IXoneObject dataObject, String propName) throws Exception {
		String strOrientation = dataObject.FieldPropertyValue(propName, "orientation");
		if (TextUtils.isEmpty(strOrientation))
			strOrientation = dataObject.FieldPropertyValue(propName, "grid-layout");
		if (TextUtils.isEmpty(strOrientation))
			strOrientation = "vertical";

		return "horizontal".equals(strOrientation) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
	}

	/**
	 * Non-paged variant: reads plain "columns" and "rows" only, and forces bIsPageEnabled off. It
	 * is the only create path that applies padding. A failure reading the properties is only
	 * printed, leaving the previous row and column values in place.
	 */
	private void createNotPagerContent(IXoneObject dataObject, String sPropName) throws Exception {
		final IXoneAndroidApp app = getApp();

		bIsPageEnabled = false;
		try {
			String sTmp = dataObject.FieldPropertyValue(sPropName, "columns");
			nColumns = NumberUtils.SafeToInt(sTmp, 1);

			sTmp = dataObject.FieldPropertyValue(sPropName, "rows");
			nRows = NumberUtils.SafeToInt(sTmp, 1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Example: 3 columns and 2 rows give blocks of 24 records.
		nMaxRecordsBlock = nColumns * nRows * 4;
		removeAllViews();
		// The old dispatcher is stopped before the new one is started, so two dispatchers never
		// cycle over the shared bitmap map.
		if (viewDispatcher != null)
			viewDispatcher.LongStopCycle();
		viewDispatcher = new ViewDispatcherTask(app, mapBitmaps, 2, nColumns,
				nScreenWidth, nScreenHeight);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewDispatcher.executeOnExecutor(
					XOneExecutor.getViewDispatcherExecutor(), new Void[0]);
		} else {
			viewDispatcher.execute(new Void[0]);
		}

		setOffscreenPageLimit(1);
		setOrientation(getOrientation(dataObject, sPropName));

		LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(centerLayoutParams);
		setBackgroundColor(0x0000);
		setOnPageChangeListener(this);

		// The adapter receives the new dispatcher, the collection from createView, the item
		// layout, and this view as its list-view callback.
		adapter = new PageContainerAdapterWithLayout(this.getContext(), viewDispatcher,
				dataCollection, contentLayout, this, -1, nRows, nColumns,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
				nZoomX, nZoomY);

		adapter.setOnItemClickListener(this);

		setAdapter(adapter);

		// "autocreatefill" defaults to true. When it is false, no records are loaded here and the
		// grid stays empty until another load is started.
		if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("autocreatefill"), true))
			startProgressThread(null);
		else {
			Log.d("XoneUI", "autocreatefill=false");
		}

		ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		bIsCreated = true;
	}

	/**
	 * Paged variant: columns come from "gallery-columns", then "page-columns", then "columns", and
	 * rows follow the same order. Example: an empty gallery-columns and a page-columns of "3" give
	 * 3, and all empty gives 1. Unlike the non-paged path, property errors propagate to the
	 * caller.
	 */
	private void createPagerContent(IXoneObject dataObject, String sPropName) throws Exception {
		final IXoneAndroidApp app = getApp();

		String sTmp = dataObject.FieldPropertyValue(sPropName, "gallery-columns");
		if (TextUtils.isEmpty(sTmp))
		{
			sTmp = dataObject.FieldPropertyValue(sPropName, "page-columns");
			if (TextUtils.isEmpty(sTmp))
				sTmp = dataObject.FieldPropertyValue(sPropName, "columns");
		}
		nColumns = NumberUtils.SafeToInt(sTmp, 1);

		sTmp = dataObject.FieldPropertyValue(sPropName, "gallery-rows");
		if (TextUtils.isEmpty(sTmp))
		{
			sTmp = dataObject.FieldPropertyValue(sPropName, "page-rows");
			if (TextUtils.isEmpty(sTmp))
				sTmp = dataObject.FieldPropertyValue(sPropName, "rows");
		}
		nRows = NumberUtils.SafeToInt(sTmp, 1);
		nMaxRecordsBlock = nColumns * nRows * 4;
		removeAllViews();
		if (viewDispatcher != null)
			viewDispatcher.LongStopCycle();
		viewDispatcher = new ViewDispatcherTask(app, mapBitmaps, 2, nColumns,
				nScreenWidth, nScreenHeight);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewDispatcher.executeOnExecutor(
					XOneExecutor.getViewDispatcherExecutor(), new Void[0]);
		} else {
			viewDispatcher.execute(new Void[0]);
		}

		setOffscreenPageLimit(1);
		setOrientation(getOrientation(dataObject, sPropName));

		LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		centerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		centerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		setLayoutParams(centerLayoutParams);
		setBackgroundColor(0x0000);
		setOnPageChangeListener(this);

		adapter = new PageContainerAdapterWithLayout(this.getContext(), viewDispatcher,
				dataCollection, contentLayout, this, -1, nRows, nColumns,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        adapter.setOnItemClickListener(this);

		setAdapter(adapter);

		if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("autocreatefill"), true))
			startProgressThread(null);
		else {
			Log.d("XoneUI", "autocreatefill=false");
		}

		bIsCreated = true;
	}

	/**
	 * Rebuilds an already created paged grid. The old adapter is dropped, cached bitmaps are
	 * recycled, views are removed, and the dispatcher and adapter are recreated. A load is then
	 * started whatever autocreatefill says.
	 */
	private void refreshPagerContent(IXoneObject dataObject, String sPropName) throws Exception {
		final IXoneAndroidApp app = getApp();

		if (adapter != null) {
			adapter = null;
		}

		try {
			// The refresh path uses the same lookup order as the create path: gallery-*, then
			// page-*, then plain columns/rows, with 1 used when none parses.
			String strColumns = dataObject.FieldPropertyValue(sPropName,
					"gallery-columns");
			if (TextUtils.isEmpty(strColumns))
				strColumns = dataObject.FieldPropertyValue(sPropName, "page-columns");
			if (TextUtils.isEmpty(strColumns))
				strColumns = dataObject.FieldPropertyValue(sPropName, "columns");
			nColumns = NumberUtils.SafeToInt(strColumns, 1);

			String strRows = dataObject.FieldPropertyValue(sPropName,
					"gallery-rows");
			if (TextUtils.isEmpty(strRows))
				strRows = dataObject.FieldPropertyValue(sPropName, "page-rows");
			if (TextUtils.isEmpty(strRows))
				strRows = dataObject.FieldPropertyValue(sPropName, "rows");
			nRows = NumberUtils.SafeToInt(strRows, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Empties the shared bitmap map before the new dispatcher receives it.
		cleanBitmapData();

		removeAllViews();

		if (viewDispatcher != null)
			viewDispatcher.LongStopCycle();

		viewDispatcher = new ViewDispatcherTask(app, mapBitmaps, 2, nColumns,
				nScreenWidth, nScreenHeight);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewDispatcher.executeOnExecutor(
					XOneExecutor.getViewDispatcherExecutor(), new Void[0]);
		} else {
			viewDispatcher.execute(new Void[0]);
		}

		setOffscreenPageLimit(1);
		setOrientation(getOrientation(dataObject, sPropName));

		LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		centerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		centerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		setLayoutParams(centerLayoutParams);
		setBackgroundColor(0x0000);
		setOnPageChangeListener(this);

		adapter = new PageContainerAdapterWithLayout(this.getContext(), viewDispatcher,
				dataCollection, contentLayout, this, -1, nRows, nColumns,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		adapter.setOnItemClickListener(this);
		setAdapter(adapter);

		// The collection's "refreshindex" variable, as a string, is passed through
		// startProgressThread to the BackgroundContentThread.
		startProgressThread(StringUtils.SafeToString(dataCollection.getVariables("refreshindex")));
	}

	/**
	 * Non-paged counterpart of refreshPagerContent. It reads only plain "columns" and "rows", does
	 * no padding, and also starts the load unconditionally with the refreshindex variable.
	 */
	private void refreshNotPagerContent(IXoneObject dataObject, String sPropName) throws Exception {
		final IXoneAndroidApp app = getApp();

		if (adapter != null) {
			adapter = null;
		}

		try {
			String strColumns = dataObject.FieldPropertyValue(sPropName,
					"columns");
			nColumns = NumberUtils.SafeToInt(strColumns, 1);

			String strRows = dataObject.FieldPropertyValue(sPropName, "rows");
			nRows = NumberUtils.SafeToInt(strRows, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		cleanBitmapData();

		removeAllViews();

		if (viewDispatcher != null)
			viewDispatcher.LongStopCycle();

		viewDispatcher = new ViewDispatcherTask(app, mapBitmaps, 2, nColumns,
				nScreenWidth, nScreenHeight);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			viewDispatcher.executeOnExecutor(
					XOneExecutor.getViewDispatcherExecutor(), new Void[0]);
		} else {
			viewDispatcher.execute(new Void[0]);
		}

		setOffscreenPageLimit(1);

		setOrientation(getOrientation(dataObject, sPropName));

		LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		centerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		centerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		setLayoutParams(centerLayoutParams);
		setBackgroundColor(0x0000);
		setOnPageChangeListener(this);

		adapter = new PageContainerAdapterWithLayout(this.getContext(), viewDispatcher,
				dataCollection, contentLayout, this, -1, nRows, nColumns,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		adapter.setOnItemClickListener(this);
		setAdapter(adapter);

		startProgressThread(StringUtils.SafeToString(dataCollection.getVariables("refreshindex")));
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return bIsListViewRefreshing;
	}

	@Override
	public boolean getRecordsEof() {
		return bRecordsEof;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public void setIsListViewRefreshing(boolean bIsListViewRefreshing) {
		this.bIsListViewRefreshing = bIsListViewRefreshing;
	}

	@Override
	public void setLastIndexObjectView(int nLastIndexObjectView) {
		this.nLastIndexObjectView = nLastIndexObjectView;
	}

	@Override
	public void setRecordsEof(boolean bRecordsEof) {
		this.bRecordsEof = bRecordsEof;
	}

	@Override
	public void refreshListAdapter() {
		try {
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void refreshFooter(int footerState) {
		refreshListAdapter();
	}

	@Override
	public void updateFooterState(int nState) {
		refreshListAdapter();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Activity> T getParentActivity() {
		return (T) this.vParentEdit;
	}

	@Override
	public void setSelectedView(View item) {
		vParentEdit.getXoneActivity().setSelectedView(this);
		vParentEdit.getXoneActivity().setPropSelected(sPropName);
	}

	@Override
	public IXoneObject getSelectedObject() {
		return dataObject;
	}

	@Override
	public void setSelectedView(View view, boolean selected) {}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void refreshItem(int index) {}

	@Override
	public void createView(Context context, final IXoneAndroidApp app, IEditBaseContent vParentEdit, IXoneObject dataObject,
						   XoneDataLayout clayout, Boolean bEnabled, Boolean editControl, Boolean bEnableSelect, Boolean mselect,
						   IXoneCSSBaseObject css, int nWidthDefault, int nHeightDefault, int nScreenWidth, int nScreenHeight,
						   int morph, List<FrameBitmapData> lframebk, int nZoomX, int nZoomY) throws Exception {
		bIsCreated = false;
		setBackgroundColor(0x0000);
		this.vParentEdit = vParentEdit;
		// Registers this view with the parent content before anything can fail.
		this.vParentEdit.addViewToContentList(this);
		if (css instanceof XoneCSSContent)
			cssItem = css;
		if (cssItem == null) {
			cssItem = new XoneCSSContent(dataObject, clayout.getPropData());
		}

		sPropName = clayout.getPropData().getPropName();
		this.dataObject = dataObject;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		String sWidth = dataObject.FieldPropertyValue(sPropName, "width");
		// Width and height are resolved against the app's base size and the screen. A non-positive
		// result falls back to the full screen dimension and also becomes the parent size given to
		// the adapter.
		nMaxWidth = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), nWidthDefault, nScreenWidth);

		String sHeight = dataObject.FieldPropertyValue(sPropName, "height");
		nMaxHeight = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), nHeightDefault, nScreenHeight);

		if (nMaxWidth <= 0)
			nMaxWidth = nScreenWidth;
		if (nMaxHeight <= 0)
			nMaxHeight = nScreenHeight;
		nParentWidth = nMaxWidth;
		nParentHeight = nMaxHeight;

		this.handler = vParentEdit.getUiHandler();
		sContentsName = getContentName(dataObject, sPropName);

		dataCollection = this.dataObject.Contents(sContentsName);
		if (dataCollection == null)
			return;

        final XoneViewLayoutV2 layout = dataCollection.getViewLayout();
        if (layout == null)
            throw new NullPointerException("View layout data not found for collection " + dataCollection.getName());

		// Clones the collection's view layout and takes root child "1". If its first frame layout
		// is a container, that frame is used as the cell layout; otherwise the cloned root child
		// is used.
		XoneDataLayout layoutRef = layout.clone(4).getRootLayout().get("1");
        XoneDataLayout firstFrame = XoneViewLayoutV2.findFirstFrameLayout(layoutRef);
        contentLayout = firstFrame.isContainer() ? firstFrame : layoutRef;

		sCellImageBackground = dataCollection.CollPropertyValue("cell-imgbk");
		// 48 records, replaced by columns × rows × 4 as soon as either create path runs.
		nMaxRecordsBlock = 16 * 3;

		boolean bHidden = clayout.isHidden();

		cleanBitmapData();

		bIsPageEnabled = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

		if (bHidden) {
			setVisibility(View.GONE);
		} else {
			if (bIsPageEnabled) {
				createPagerContent(this.dataObject, sPropName);
			} else {
				createNotPagerContent(this.dataObject, sPropName);
			}
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParentEdit, IXoneObject dataObject,
			XoneDataLayout clayout, Boolean editControl, IXoneCSSBaseObject css,
			int nWidthDefault, int nHeightDefault, int nScreenWidth, int nScreenHeight,
			int morph, List<FrameBitmapData> lframebk, int nZoomX, int nZoomY) {
		try {
			this.nScreenWidth = nScreenWidth;
			this.nScreenHeight = nScreenHeight;
			this.nZoomX = nZoomX;
			this.nZoomY = nZoomY;

			String sWidth = dataObject.FieldPropertyValue(sPropName, "width");
			nMaxWidth = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), nWidthDefault, nScreenWidth);

			String sHeight = dataObject.FieldPropertyValue(sPropName, "height");
			nMaxHeight = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), nHeightDefault, nScreenHeight);

			if (nMaxWidth <= 0)
				nMaxWidth = nScreenWidth;
			if (nMaxHeight <= 0)
				nMaxHeight = nScreenHeight;

			nParentWidth = nMaxWidth;
			nParentHeight = nMaxHeight;

			handler = vParentEdit.getUiHandler();
			this.vParentEdit = vParentEdit;

			sContentsName = getContentName(dataObject, sPropName);

			String strDisableVisible = dataObject.FieldPropertyValue(sPropName, "disablevisible");
			// Hidden is decided from the layout together with the field's "disablevisible"
			// property.
			boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, clayout, strDisableVisible);

			// The dispatcher is stopped on both the hidden and the visible path; the visible path
			// then creates a new one.
			if (viewDispatcher != null)
				viewDispatcher.LongStopCycle();

			// Full teardown while hidden: the adapter is dropped, bitmaps are recycled and views
			// are removed. bIsCreated stays true, so becoming visible again goes through the
			// refresh path.
			if (bHidden) {

				if (adapter != null) {
					adapter = null;
				}

				cleanBitmapData();

				removeAllViews();
				setVisibility(View.GONE);
			} else {
				if (bIsCreated) {
					if (bIsPageEnabled) {
						refreshPagerContent(dataObject, sPropName);
					} else {
						refreshNotPagerContent(dataObject, sPropName);
					}
				} else {

					if (bIsPageEnabled) {
						createPagerContent(this.dataObject, sPropName);
					} else {
						createNotPagerContent(this.dataObject, sPropName);
					}

				}

				setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		viewDispatcher.setCurrentPage(position);
		if (viewDispatcher != null)
			viewDispatcher.StartCycle();

		updateFooterState(1);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

		if (state != ViewPager.SCROLL_STATE_IDLE) {
			if (viewDispatcher != null) {
				viewDispatcher.StopCycle();
			}
		} else {
			if (viewDispatcher != null)
				viewDispatcher.StartCycle();
		}

	}

	@Override
	public void refreshContentView(final Context context,
			XoneDataLayout contentLayout, int nRowIndex, int nColumnIndex,
			boolean bIsParentRecord, HashSet<String> listRefreshFields,
			int nRows, int nColumns) {
	}

	@Override
	public void refreshContentView(Context ctx, List<PropData> listRefreshObjs,
			IXoneObject xRecord, int nRows, int nColumns,
			HashSet<String> listRefreshFields, int nParentWidth,
			int nParentHeight) {
	}

	@Override
	public final String getCellImgBK() {
		return sCellImageBackground;
	}

	@Override
	public void doResultMapColl(Intent data) {

	}

	/**
	 * Starts a first-block load with the given refresh index. If stopprogressThread reports a load
	 * still executing, it returns at once, because stopprogressThread has already posted a retry.
	 * The collection is looked up again by name on every call.
	 */
	private void startProgressThread(final String refreshIndex) throws Exception {
		if (!stopprogressThread(refreshIndex)) {
			return;
		}
		updateFooterState(0);

        backDataThread = new BackgroundContentThread(this,
                dataObject.Contents(sContentsName), contentLayout, adapter,
                true, refreshIndex, nMaxRecordsBlock);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Boolean[0]);
		} else {
			backDataThread.execute(new Boolean[] { true });
		}

	}

	@Override
	public void getMoreRecords() {

		try {

			if (backDataThread != null)
				backDataThread.get(1000, TimeUnit.MILLISECONDS);

			backDataThread = new BackgroundContentThread(this,
					dataObject.Contents(sContentsName), contentLayout, adapter,
					false, null, nMaxRecordsBlock);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				backDataThread.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[0]);
			} else {
				backDataThread.execute(new Boolean[] { true });
			}

		} catch (Exception ex) {
            handleError(ex);
		}
	}

	@Override
	public void handleError(Throwable th){
		IXoneActivity activity = this.getXoneActivity();

		if (activity != null)
            activity.handleError(th);
		else
			th.printStackTrace();
	}

	/**
	 * Returns true when the caller may start a new load. While the current load is still
	 * executing, it cancels it without interrupting, removes any older retry, and posts a new
	 * retry that calls startProgressThread again; that retry repeats this check until the old load
	 * stops executing. In that case it returns false.
	 */
	public boolean stopprogressThread(final String refreshIndex) {
		if (backDataThread != null) {

			if (backDataThread.isExecuting()) {
				// Cancel the running load and retry once the UI thread gets to it
				backDataThread.cancel(false);
				if (_startProgressRunnable != null) {
					try {
						handler.removeCallbacks(_startProgressRunnable);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The 100 ms pause runs on the calling thread, and only when an earlier retry
					// had been posted.
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				_startProgressRunnable = new Runnable() {

					@Override
					public void run() {

						try {
							startProgressThread(refreshIndex);
						} catch (Exception ex) {
                            handleError(ex);
						}

					}
				};

				handler.post(_startProgressRunnable);

				return false;
			} else {
				// Nothing is executing, so a still-pending retry is dropped. A task whose status
				// still reads RUNNING gets a 100 ms pause and then a non-interrupting cancel.
				if (_startProgressRunnable != null) {
					try {
						handler.removeCallbacks(_startProgressRunnable);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_startProgressRunnable = null;

				if (AsyncTask.Status.RUNNING.equals(backDataThread.getStatus())) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
					backDataThread.cancel(false);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (viewDispatcher != null)
			viewDispatcher.LongStopCycle();
	}

	/**
	 * These accessors and the cleaning and animation methods below forward to the parent content
	 * set in createView or Refresh, and fail if called before it is set.
	 */
	@Override
	public Handler getUiHandler() {
		return vParentEdit.getUiHandler();
	}

	@Override
	public int getScreenWidth() {
		return vParentEdit.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return vParentEdit.getScreenHeight();
	}

	/**
	 * Both XOne size accessors report 0 instead of the computed nMaxWidth and nMaxHeight.
	 */
	@Override
	public int getXOneWidth() {
		return 0;
	}

	@Override
	public int getXOneHeight() {
		return 0;
	}

	@Override
	public WebView getWebView() {
		return vParentEdit.getWebView();
	}

	@Override
	public IXoneActivity getXoneActivity() {
		return vParentEdit.getXoneActivity();
	}


	@Override
	public void animateProperty(Context context,
			View view, IXoneObject object, String propertyName,
			boolean bHide, int nCurrentVisibility) {
		vParentEdit.animateProperty(context, view,
				object, propertyName,
				bHide, nCurrentVisibility);
	}

	@Override
	public void animateFrame(Context context, View v,
			IXoneObject object, String frameName, boolean bHide,
			int nCurrentVisibility) {
		vParentEdit.animateFrame(context,
				v, object, frameName, bHide,
				nCurrentVisibility);

	}

	@Override
	public void addViewToContentList(View view) {
		vParentEdit.addViewToContentList(view);
	}

	@Override
	public void refreshCurrentItem() {

	}

    @Override
    public void showFrameInFullScreen(Context ctx, final View view, final String sPropName) {

    }

    @Override
    public String getFilter() {
        return "";
    }

    @Override
    public void goToOriginalUrl(){

    }

    /**
     * Returns null even though createView stores a CSS object in cssItem.
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return vParentEdit.getWebViewVideoPlayers();
    }

    /**
     * Cleaning is delegated, so it acts on the parent content as a whole, not only on this grid's
     * bitmaps.
     */
    @Override
    public void cleanAll() throws Exception {
        vParentEdit.cleanAll();
    }

    @Override
    public void cleanAll(boolean bRemoveViews, boolean bCleanBitmapData) throws Exception{
        vParentEdit.cleanAll(bRemoveViews, bCleanBitmapData);
    }

    @Override
    public void cleanWebViews(boolean bRemoveViews) throws Exception{
        vParentEdit.cleanWebViews(bRemoveViews);
    }

    @Override
    public void cleanWebViews(boolean bRemoveViews, boolean bCleanBitmapData) throws Exception {
        vParentEdit.cleanWebViews(bRemoveViews, bCleanBitmapData);
    }

    @Override
    public List<PropData> getListPropData(){
        return null;
    }

    /**
     * This overload does nothing; the grid is built only by the other createView.
     */
    @Override
    public void createView(Handler newHandler, String newName, XoneDataLayout newLayout, IXoneObject newParentXoneObject,
                           int newParentWidth, int newParentHeight, int newParentPadLeftRightTpBm, boolean newEnabled,
                           int newMaxWidth, int newMaxHeight){

    }

    @Override
    public void setCurrentDateTimeValue(String newValue, String newErrorDescription, boolean newFireEvents){

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus){

    }

    @Override
    public void setCurrentViewDataValue(Object[] Value, boolean refreshImageBk){

    }

    @Override
    public void setCurrentViewDataValue(String newValue, Object[] txtValue, boolean refreshImageBk){

    }

    /**
     * Reports every touch as not consumed to whatever invokes this listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event){
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

    }

    @Override
    public <T extends View> T getFooterView(){
        return null;
    }

    @Override
    public void setExternalEnabled(boolean bExternalEnabled){

    }

    @Override
    public String getSelectedProperty() {
        return null;
    }
}
