/*
 * Shows the records of a data object's contents collection as swipeable pages, one page per
 * record, in a ViewPager fed by a generic pager adapter. createView reads layout and behaviour
 * properties, builds the adapter and starts a background load. Refresh runs createView until
 * creation has finished; after that it re-reads collection variables and either repaints a
 * selected range or reloads. Taps and page changes find the record and run the "selecteditem" or
 * "auto-selecteditem" node on a worker thread, or in range mode extend an inclusive start/end
 * range. Optional auto-slide posts this object as a Runnable while the view is attached, and
 * editing calls are forwarded to the selected child view or to the parent layout.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericPagerAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.runnables.EditExecuteCollAction;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.tools.XoneContentEvents;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements Runnable only for the auto-slide step, which it posts to its own message queue with
 * postDelayed.
 */
public class XOneContentSlider extends ViewPager
		implements ICollectionListView,
		IXoneView,
		View.OnClickListener,
		View.OnLongClickListener,
		IEditBaseContent,
		Runnable {

	/**
	 * Loader-facing state: these three values are only stored and handed back through the
	 * ICollectionListView getters and setters; createView resets the last index to 0.
	 */
	private boolean bIsListViewRefreshing;
	private boolean bRecordsEof;
	private int nLastIndexObjectView;
	private List<PropData> lstPropData;

	/**
	 * Inclusive page range for range mode; -1 in both means no range, and pages inside it get the
	 * first colour passed to setColorView.
	 */
	private int nStartRange;
	private int nEndRange;

	/**
	 * Page to show once enough records have loaded, read from "selected-item-start-index"; -1 when
	 * that property is missing or not a number.
	 */
	private int nStartIndex;
	private View vSelected;
	private XoneBaseActivity baseActivity;

	private IXoneObject dataObject;
	private String sContentsName;
	private String sPropName;
	private IEditBaseContent vParent;

	/**
	 * UI handler taken from the parent layout; node threads and error messages post through it.
	 */
	private Handler handler;
	private int nScreenWidth;
	private int nScreenHeight;
	private String[] sMacros;
	/**
	 * Bit 1 set when editing is allowed and bit 2 when "allow-view" is true, so a disabled control
	 * with allow-view gives 2 and an enabled one with it gives 3.
	 */
	private int nMaskEdit;
	private int nZoomX;
	private int nZoomY;

	private boolean bIsCreated;
	private boolean bDisableVisible;
	private boolean bDisableEdit;
	/**
	 * Cleared by setExternalEnabled(false); it forces editing off at the next createView or
	 * Refresh and blocks touches to children at once.
	 */
	private boolean bExternalEnabled = true;
	/**
	 * Number of records each background load fetches; "records-limit" with 20 as the default.
	 */
	private int nMaxRecordsBlock;

	/**
	 * Adapter position of the selected record, or -1 when none is shown.
	 */
	private int nSelectedItem;

	private XoneGenericPagerAdapter listAdapter;

	private boolean bLoadAsync;

	private String sCellImageBackground;
	private BackgroundContentThread backDataThread;
	private int nWidth;
	private int nHeight;

	/**
	 * Checked by run before and after each step, so stopping also halts a step that is already
	 * running.
	 */
	private boolean bCancelAutoSlide;
	/**
	 * Auto-slide interval in seconds from "autoslide-delay"; 0 or less turns auto-slide off, and 3
	 * gives a 3000 ms post.
	 */
	private long lAutoSlideDelay;
	/**
	 * +1 while sliding forward and -1 while sliding back; run flips it at either end.
	 */
	private int nAutoSlideDirection;
	private int nCorrectPosition;
	private boolean bIsGridMode;
	private XoneDataLayout contentDataLayout;
	private IXoneCollection contentDataCollection;

	/**
	 * Reacts only to single taps that the detector has confirmed are not part of a double tap;
	 * outside grid mode this opens the tapped record through doItemClick.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int nPosition = getCurrentItem();

			try {
				if (bIsGridMode) {
					changeView();
					setCurrentItem(nPosition, true);
				} else
					doItemClick(nPosition);

			} catch (Exception e1) {
				handleError(e1);
			}

			return true;
		}
	}

	public XOneContentSlider(@NonNull Context context) {
		super(context);
		setupListeners();
	}

	public XOneContentSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setupListeners();
	}

	private void setupListeners() {
		final GestureDetector tapGestureDetector = new GestureDetector(getContext(), new TapGestureListener());

		setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so ViewPager still receives the event and its swiping keeps
				// working; the detector only observes.
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		});
	}

	@Nullable
	private String getContentName(IXoneObject dataObject, String sId)
			throws Exception {
		// Reads the field's "contents" attribute, which names the collection used for the whole
		// slider.
		return dataObject == null || sId == null
			? null
			: dataObject.FieldPropertyValue(sId, "contents");
	}

	@Nullable
	private String[] createMacrosArray(IXoneObject dataObject, String sId)
			throws Exception {
		if (dataObject == null || sId == null) {
			return null;
		}

		// The macro list sits on the collection's XML node, found by the same "contents" name;
		// "a;b" splits into two macros, and a missing node or empty attribute gives null.
		String sContentName = dataObject.FieldPropertyValue(sId, "contents");
		IXmlNode nodeContent = dataObject.getOwnerCollection().GetNode("contents", "name", sContentName);
		if (nodeContent == null) return null;

		String sMacros = nodeContent.getAttrValue("macros");
		if (TextUtils.isEmpty(sMacros)) {
			return null;
		}

		return sMacros.split(";");
	}

	@Override
	public void refreshListAdapter() {
		// Notifies first so getCount reflects the records loaded so far before the start-index
		// check.
		listAdapter.notifyDataSetChanged();

		int nCount = listAdapter.getCount();
		// While fewer records are loaded than the start index and nothing is selected, shows the
		// last loaded page: start index 30 with 12 loaded moves to page 11.
		if (nCount < nStartIndex && nSelectedItem <= 0) {
			setCurrentItem(nCount - 1);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp ownerApp,
			IEditBaseContent parentLayout, IXoneObject dataObject,
			XoneDataLayout templateLayout, Boolean overrideEnable,
			IXoneCSSBaseObject cssItem, int nMainVirtualXOne,
			int nMainVirtualYOne, int nScreenWidth, int nScreenHeight, int nDefaultHeight, List<FrameBitmapData> lstProps, int nZoomX, int nZoomY)
			throws Exception {

		// Until createView has succeeded, every Refresh rebuilds from scratch and returns without
		// reading refresh variables.
		if (!bIsCreated) {
			createView(context, ownerApp, parentLayout, dataObject,
					templateLayout, false, false, false, overrideEnable, cssItem, nMainVirtualXOne, nMainVirtualYOne,
					nScreenWidth, nScreenHeight, nDefaultHeight,
					lstProps, nZoomX, nZoomY);
			return;
		}

		bDisableVisible = templateLayout.isHidden();
		if (bDisableVisible) {
			setVisibility(View.GONE);
			return;
		} else {
			setVisibility(View.VISIBLE);
		}

		String sMyId = templateLayout.getPropData().getPropName();

		boolean bRefreshRange = false;
		String sRefreshIndex = null;
		this.dataObject = dataObject;
		if (this.dataObject != null) {
			IXoneCollection collCampos = this.dataObject.Contents(sContentsName);
			String sCheckRefreshRange = StringUtils.SafeToString(collCampos.getVariables("##REFRESHRANGE##"));
			// The range flag is a one-shot request: it is read, then reset to false so the next
			// Refresh reloads normally; missing start or end indexes become -1.
			if (collCampos.getVariables("##REFRESHRANGE##") != null) {
				bRefreshRange = StringUtils.ParseBoolValue(sCheckRefreshRange, false);

				collCampos.setVariables("##REFRESHRANGE##", false);
				nStartRange = NumberUtils.SafeToInt(collCampos.getVariables("##STARTINDEX##"), -1);
				nEndRange = NumberUtils.SafeToInt(collCampos.getVariables("##ENDINDEX##"), -1);
			}

			sRefreshIndex = StringUtils.SafeToString(collCampos.getVariables("refreshindex"));

			Object oItem = collCampos.getVariables("selecteditem");
			if (oItem != null){
				if (oItem instanceof String){
					// A string value goes through Integer.valueOf, so a non-numeric string throws
					// out of Refresh.
					nSelectedItem = Integer.valueOf((String)oItem);
				} else {
					nSelectedItem = NumberUtils.SafeToInt(oItem);
				}
				listAdapter.setSelectedItem(nSelectedItem);
			}

		}

		// Editing is off when the caller overrides it or the slider is externally disabled; only
		// otherwise is the property's own disabled rule consulted.
		if (!overrideEnable) {
			overrideEnable = !bExternalEnabled;
		}

		this.bDisableEdit = !overrideEnable
				? ControlsUtils.isPropertyDisabled(dataObject, templateLayout, sMyId)
				: overrideEnable;

		// Range mode repaints pages from the stored range and jumps to its start instead of
		// reloading; any other Refresh reloads, passing the collection's "refreshindex" to the
		// loader.
		if (bRefreshRange) {
			int nCount = listAdapter.getCount();
			for (int nPos = 0; nPos < nCount; nPos++) {
				if (nPos >= nStartRange && nPos <= nEndRange)
					listAdapter.getItem(nPos).setColorView("#04B404");
				else
					listAdapter.getItem(nPos).setColorView("#585858");
			}
			if (nStartRange >= 0) {
				setCurrentItem(nStartRange);
			}
			refreshListAdapter();
		} else {
			startProgressThread(sRefreshIndex);
		}
	}

	@Override
	public void createView(final Context context, IXoneAndroidApp ownerApp,
			final IEditBaseContent parentLayout, IXoneObject dataObject,
			XoneDataLayout templateLayout, Boolean bAddViewToBase,
			final Boolean bIsFirstCreation, Boolean bNoCloseRef, Boolean bDisableEdit,
			IXoneCSSBaseObject cssItem, final int nMainVirtualXOne,
			final int nMainVirtualYOne, int nScreenWidth, int nScreenHeight,
			int nDefaultHeight, List<FrameBitmapData> lstFrameProps, int nZoomX,
			int nZoomY) throws Exception {

		bDisableVisible = templateLayout.isHidden();
		if (bDisableVisible) {
			setVisibility(View.GONE);
			return;
		} else {
			setVisibility(View.VISIBLE);
		}

		// Stays false until the last step, so an exception anywhere below leaves isCreated false
		// and the next Refresh retries createView.
		bIsCreated = false;

		nLastIndexObjectView = 0;
		nStartRange = -1;
		nEndRange = -1;
		bCancelAutoSlide = true;
		nCorrectPosition = 0;

		bIsGridMode = false;

		this.handler = parentLayout.getUiHandler();
		// The parent layout's activity must be an XoneBaseActivity, or this cast throws.
		this.baseActivity = (XoneBaseActivity)parentLayout.getXoneActivity();
    	this.sPropName = templateLayout.getPropData().getPropName();
    	this.dataObject = dataObject;
		this.vParent = parentLayout;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.sContentsName = getContentName(this.dataObject, this.sPropName);
		this.sMacros = createMacrosArray(this.dataObject, this.sPropName);
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;

		// Registers this slider with the parent, so the parent's content list includes it.
		parentLayout.addViewToContentList(this);

		// Editing becomes disabled if the caller asked, the slider is externally disabled, or the
		// property is disabled; each later check runs only if the earlier ones left it enabled.
		if (!bDisableEdit) {
			bDisableEdit = !bExternalEnabled;
		}

		if (!bDisableEdit) {
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, templateLayout, this.sPropName);
		}

		this.bDisableEdit = bDisableEdit;

		this.nMaskEdit =  (bDisableEdit ? 0 : 1) |
				(StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0);

		if (lstPropData == null)
			lstPropData = new ArrayList<PropData>();
		else
			lstPropData.clear();

		contentDataCollection = this.dataObject.Contents(sContentsName);
        nMaxRecordsBlock = Utils.getIntegerValue(contentDataCollection.CollPropertyValue("records-limit"), 20);

        try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both fall back to -1.
			nStartIndex = Integer.parseInt(contentDataCollection.CollPropertyValue("selected-item-start-index"));
		} catch (NumberFormatException e) {
			nStartIndex = -1;
		}

        String sId = sPropName;

        ControlsUtils.applyPaddingToView(this, dataObject, sId, nMainVirtualXOne, nMainVirtualYOne, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        this.setTag(sId);

        bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sId, "load-async"));

        //Ajustes para las galerias, se tiene que gestionar en la descripcion la imagen de fondo de la celda
        sCellImageBackground = contentDataCollection.CollPropertyValue("cell-imgbk");

		// Width and height are resolved against the app's base size and the screen; a negative
		// result means MATCH_PARENT below.
		nWidth = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sId, "width"), ownerApp.getBaseWidth(), nMainVirtualXOne, nScreenWidth);
		nHeight = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sId, "height"), ownerApp.getBaseHeight(), nMainVirtualYOne, nScreenHeight);

		lAutoSlideDelay = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropName, "autoslide-delay"), 0l);

		ViewGroup.LayoutParams paramsContainer = getLayoutParams();
		// Positive sizes are scaled by the zoom factor before use; the layout params object is
		// changed in place.
		if (nWidth >= 0)
			paramsContainer.width = Utils.getZoom(nWidth, nZoomX);
		else
			paramsContainer.width = LayoutParams.MATCH_PARENT;

		if (nHeight >= 0)
			paramsContainer.height = Utils.getZoom(nHeight, nZoomY);
		else
			paramsContainer.height = LayoutParams.MATCH_PARENT;

		lstPropData = CollectionViewUtils.getListNodes(contentDataCollection, 4);

		IXmlNode nodeSelectedItem = XoneContentBase.getSelectedItemNode(this.dataObject, sContentsName);
	    // The selection is shown only when the collection has a selected-item node and
	    // "show-selected-item" is not false; then the start index is the first selection.
	    boolean bShowSelectedItem = nodeSelectedItem != null && StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-selected-item"), true);
	    nSelectedItem = bShowSelectedItem ? nStartIndex : -1;

		// A "selecteditem" collection variable overrides the start index, e.g. variable 4 with
		// start index 10 selects page 4.
		Object oItem = contentDataCollection.getVariables("selecteditem");
		if (oItem != null){
			if (oItem instanceof String){
				nSelectedItem = Integer.valueOf((String)oItem);
			} else {
				nSelectedItem = NumberUtils.SafeToInt(oItem);
			}
		}

		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {}

			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			// Every page change runs the "auto-selecteditem" node for the new page, with the
			// page's tag deciding which record it refers to. The pager's children are not kept in
			// page order, so the tag is taken from the adapter's item as instantiateItem sets it.
			public void onPageSelected(int position) {
				try {
					// Pages past the adapter's count are ignored rather than looked up.
					IListItem item = position < listAdapter.getCount() ? listAdapter.getItem(position) : null;
					if (item == null) return;

					// Items without an ID pass their index as a boxed Integer, which
					// executeItemNode resolves by index instead of by ID.
					Object oItem = StringUtils.IsEmptyString(item.getsID()) ? (Object) item.getIndex() : item.getsID();
					executeItemNode(position, oItem, "auto-selecteditem");

				} catch (Exception e) {
					handleError(e);
				}
			}
		});

		// Must run before startProgressThread, because it creates listAdapter and
		// contentDataLayout that the loader receives.
		createSliderView();

		startProgressThread(null);
		setEnabled(!bDisableEdit);
		setOnLongClickListener(this);

		// Stops first so a second createView never leaves two auto-slide posts queued.
		if (isAutoSlide()) {
			stopAutoSlide();
			startAutoSlide();
		}
		
		bIsCreated = true;
	}

	@Override
	public void doResultMapColl(Intent intent) {
		// Results without a non-empty "ID" extra, or arriving when the selected child is not a
		// collection list, are ignored.
		if (!TextUtils.isEmpty(intent.getStringExtra("ID"))) {
			if (vSelected instanceof ICollectionListView) {
				try {
					((ICollectionListView)vSelected).doResultMapColl(intent);
					refreshListAdapter();
				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
				}
			}
		}
	}

	@Override
	public <T extends Activity> T getParentActivity() {
		// Unchecked cast to whatever activity type the caller expects; getBaseActivity itself
		// casts the view's context.
		return (T)getBaseActivity();
	}

	@Override
	public void setSelectedView(View view) {
		setSelectedView(view, true);
	}

	@Override
	public void setSelectedView(View view, boolean updateLastFocused) {
		// Remembers the child so later value calls can be forwarded to it; the activity records
		// this slider and its property name as the current selection.
		vSelected = view;

		XoneBaseActivity activity = getBaseActivity();

		if (updateLastFocused)
			activity.updateLastFocusedView();

		activity.setSelectedView(this);
		activity.setPropSelected(sPropName);
	}

	@Override
	public synchronized void setCurrentViewDataValue(String sPropName, Object[] oParams, boolean bDelayed) {
		// Values go to the selected child only if it is a collection list, then the adapter is
		// refreshed so the pages show the change; failures are reported on the UI handler.
		if (vSelected instanceof ICollectionListView) {
			try {
				((ICollectionListView)vSelected).setCurrentViewDataValue(sPropName, oParams, bDelayed);
				refreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public synchronized void setCurrentViewDataValue(Object[] sValues, boolean refresh) {
		if (vSelected instanceof ICollectionListView) {
			try {
				((ICollectionListView)vSelected).setCurrentViewDataValue(sValues, refresh);
				refreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public synchronized void setCurrentDateTimeValue(String date, String time, boolean refresh) {
		if (vSelected instanceof ICollectionListView) {
			try {
				((ICollectionListView)vSelected).setCurrentDateTimeValue(date, time, refresh);
				refreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
			}
		}
	}

	@Override
	public IXoneObject getSelectedObject() throws Exception {
		if (vSelected instanceof ICollectionListView)
			return ((ICollectionListView)vSelected).getSelectedObject();

		return null;
	}

	@Override
	public String getSelectedProperty() {
		if (vSelected instanceof ICollectionListView) {
			try {
				return ((ICollectionListView)vSelected).getSelectedProperty();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
			}
		}

		return null;
	}

	@Override
	public View getSelectedView() {
		return vSelected;
	}

	@Override
	protected void onAttachedToWindow() {
		// Auto-slide restarts on each attach and stops on detach, so no posts run while the view
		// is out of a window.
		if (isAutoSlide()) {
			stopAutoSlide();
			startAutoSlide();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (isAutoSlide()) {
			stopAutoSlide();
		}
		super.onDetachedFromWindow();
	}

	public void run() {
		if (bCancelAutoSlide)
			return;

		// Bounces at both ends: with 3 pages, at page 2 going forward the next index 3 is out of
		// range, so the direction turns to -1 and page 1 is shown; at page 0 going back it turns
		// to +1.
		int nNextPosition = getCurrentItem() + nAutoSlideDirection;
		if (nNextPosition >= listAdapter.getCount()) {
			nAutoSlideDirection = -1;
		}

		if (nNextPosition < 0) {
			nAutoSlideDirection = 1;
		}

		setCurrentItem(nAutoSlideDirection > 0 ? getCurrentItem() + 1 : getCurrentItem() - 1);

		if (!bCancelAutoSlide) {
			// Re-posts itself each step until stopAutoSlide sets the cancel flag.
			postDelayed(this, lAutoSlideDelay * 1000);
		}
	}

	@Override
	public String getCellImgBK() {
		return sCellImageBackground;
	}

	@Override
	public void refreshContentView(Context context,
			List<PropData> lstProps, IXoneObject dataObject, int nMainXOne, int nMainYOne, HashSet<String> lstFrameRectBitmapFields, int nZoomX, int nZoomY)
			throws Exception {

		// Container-level work is delegated to the parent layout given to createView; the methods
		// below that use vParent need createView to have run.
		vParent.refreshContentView(context, lstProps, dataObject, nMainXOne, nMainYOne, lstFrameRectBitmapFields, nZoomX, nZoomY);
	}

	@Override
	public void refreshContentView(Context context,
			XoneDataLayout templateLayout, int nZoomX, int nZoomY, boolean bForceGeneric, HashSet<String> lstFrameRectBitmapFields, int nMainXOne, int nMainYOne)
			throws Exception {

		vParent.refreshContentView(context, templateLayout, nZoomX, nZoomY, bForceGeneric, lstFrameRectBitmapFields, nMainXOne, nMainYOne);
	}

	@Override
	public Handler getUiHandler() {
		return vParent.getUiHandler();
	}

	@Override
	public int getScreenWidth() {
		return vParent.getScreenWidth();
	}

	@Override
	public int getScreenHeight() {
		return vParent.getScreenHeight();
	}

	@Override
	public void addViewToContentList(View view) {
	}

	@Override
	public void cleanAll() throws Exception {
		vParent.cleanAll();
	}

	@Override
	public void cleanWebViews(boolean bClearVideoPlayers) throws Exception {
		vParent.cleanWebViews(bClearVideoPlayers);
	}

	@Override
	public void cleanWebViews(boolean bLeaveCurrent, boolean bClearHistory) throws Exception {
		vParent.cleanWebViews(bLeaveCurrent, bClearHistory);
	}

	@Override
	public WebView getWebView() {
		return vParent.getWebView();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes every long click, so nothing further handles it.
		return true;
	}

	/**
	 * Picks the page template from a clone of the collection's view layout: the first ordered
	 * top-level frame, or its first frame layout when that one is a container; it throws when the
	 * collection has no layout or no visible properties.
	 */
	private XoneDataLayout getContentCollectionDataLayout(){
		XoneViewLayoutV2 layoutContent = contentDataCollection.getViewLayout();

		if (layoutContent == null) {
			throw new NullPointerException("View layout data not found for collection " + contentDataCollection.getName());
		}

		// Works on a clone, so changes made for the pages leave the collection's own layout
		// untouched.
		layoutContent = layoutContent.clone(4);
		XoneDataLayout rootLayout = layoutContent.getRootLayout();
		List<String> lstFirstLevelKeys = rootLayout.getOrderedKeys();

		if (lstFirstLevelKeys.size() == 0) {
			throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");
		}

		XoneDataLayout rootFrame = rootLayout.get(lstFirstLevelKeys.get(0));
		XoneDataLayout layoutReturn = XoneViewLayoutV2.findFirstFrameLayout(rootFrame);

		if (layoutReturn.isContainer()){
			return layoutReturn;
		}
		return rootFrame;
	}

	public void changeView(){
		bIsGridMode = !bIsGridMode;
		if (bIsGridMode){
			getSlideChangeButton().setBackgroundDrawable(xoneApp.getAppResources().getDrawable(R.drawable.galleryview));
			setVisibility(View.GONE);
		} else {
			getSlideChangeButton().setBackgroundDrawable(xoneApp.getAppResources().getDrawable(R.drawable.gridview));
			this.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the adapter from the page template; Refresh does not call this, only createView does.
	 */
	private void createSliderView() throws Exception {
		removeAllViews();
		setBackgroundColor(Color.TRANSPARENT);
		// Keeps up to 10 pages on each side of the current one alive instead of recreating them
		// while swiping.
		setOffscreenPageLimit(10);
		setSoundEffectsEnabled(false);
		setId(R.id.editslidegallery);

		contentDataLayout = getContentCollectionDataLayout();

		// "cell-spacing" is scaled from the app's base width to the screen width, then by the zoom
		// factor.
		int nCellMargin = NumberUtils.SafeToInt(contentDataCollection.CollPropertyValue("cell-spacing"), 0);

		xoneApp app = xoneApp.get();
		nCellMargin = Utils.getRelativeDimension(nCellMargin, app.getBaseWidth(), nScreenWidth);
		nCellMargin = Utils.getZoom(nCellMargin, nZoomX);

		listAdapter = new XoneGenericPagerAdapter(getContext(),
				app,
				contentDataCollection, contentDataLayout, this,
				StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false), nSelectedItem, nWidth, nHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY, nCellMargin, true);
		setAdapter(listAdapter);

		// A negative selection starts at page 0; the adapter also receives nSelectedItem so it can
		// mark that page.
		if (nSelectedItem >= 0) {
			setCurrentItem(nSelectedItem);
		} else {
			setCurrentItem(0);
		}
		
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		XoneContentEvents.onClick(getContext(), dataObject, vParent, this,
				v, sContentsName, sPropName, nMaskEdit);
	}

	/**
	 * Returns false with no action when the node, the collection or the record is missing;
	 * otherwise updates the selection and starts a background thread.
	 */
	private boolean executeItemNode(int nPosition, Object oTag, String sNode) throws Exception{
		IXmlNode nodeSelectedItem = XoneContentBase.getItemNode(dataObject, sContentsName, sNode);
		if (nodeSelectedItem == null)
			return false;

    	IXoneCollection collCampos = dataObject.Contents(sContentsName);
    	if (collCampos == null)
    		return false;

		IXoneObject object = null;
		// An empty tag picks the record by adapter position minus nCorrectPosition, which
		// createView sets to 0; an Integer tag picks by index and any other text by ID.
		if (oTag == null || oTag instanceof String && TextUtils.isEmpty((String)oTag)) {
			object = collCampos.get(nPosition - nCorrectPosition);
		} else if (oTag instanceof Integer) {
			object = collCampos.get(((Integer)oTag).intValue());
		} else if (oTag instanceof CharSequence) {
			object = collCampos.get(oTag.toString());
		}

		if (object == null)
			return false;

		// The selection follows the position even when the record was picked by tag.
		nSelectedItem = nPosition - nCorrectPosition;
		listAdapter.setSelectedItem(nSelectedItem);

		String actionRefreshField = nodeSelectedItem.getAttrValue("refresh-owner");
		String callBackName = sNode;
		HashSet<String> lstRefreshFields = Utils.getRefreshFields(actionRefreshField, false);

		// In "range-mode" the tap updates the range and runs "onrangechange" with start and end
		// instead of the item node; the indexes are also stored in collection variables.
		if (StringUtils.ParseBoolValue(collCampos.CollPropertyValue("range-mode"), false)){
			doRangeSelectItem(nSelectedItem);
			collCampos.setVariables("##STARTINDEX##", nStartRange);
			collCampos.setVariables("##ENDINDEX##", nEndRange);

			Thread threadDelegate = new Thread(new EditExecuteCollAction(
					baseActivity, collCampos, handler, "onrangechange",
					0, false,new Object[]{nStartRange, nEndRange}));
			threadDelegate.start();
		} else {
			// The node named by sNode runs against the chosen record off the UI thread, with the
			// fields listed in "refresh-owner".
			Thread threadDelegate =
					EditViewExecuteNode.getThread(baseActivity, object, handler,
							callBackName, 0, false, null, lstRefreshFields);
			threadDelegate.start();
		}

		if (lstRefreshFields != null && lstRefreshFields.size()>0){
			try {
				@SuppressWarnings("unused")
				int nField = Integer.parseInt(lstRefreshFields.iterator().next());
			} catch (NumberFormatException e){
			}
		}

		return true;
	}

	public void refreshSelectionAdapter() {
		listAdapter.setSelectedItem(nSelectedItem);
		setCurrentItem(nSelectedItem);
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Range rules with examples: from none, a tap on 3 gives 3..3; then 5 extends it to 3..5;
	 * tapping 3 again shrinks it to 4..5; a tap on 1 gives 1..5; a tap on 2 inside the range sets
	 * the end, giving 1..2; tapping the start of a one-page range clears it to -1..-1.
	 */
	private void doRangeSelectItem(int nSelectedPos){
		int nCount = listAdapter.getCount();
		if (nCount <= 0)
			return;

		if (nSelectedPos < nStartRange || nStartRange < 0){
			nStartRange = nSelectedPos;
			if (nEndRange < nStartRange) {
				nEndRange = nStartRange;
			}

		} else {
			if (nSelectedPos == nStartRange){
				if (nSelectedPos < nEndRange) {
					nStartRange = nSelectedPos + 1;
				} else {
					nStartRange = -1;
					nEndRange = -1;
				}
			} else {
				nEndRange = nSelectedPos;
			}
		}

		// Every loaded page is recoloured, so pages outside the new range lose the highlight.
		for (int nPos = 0; nPos < nCount; nPos++) {
			if (nPos >= nStartRange && nPos <= nEndRange)
				listAdapter.getItem(nPos).setColorView("#04B404");
			else
				listAdapter.getItem(nPos).setColorView("#585858");
		}
	}

	private void doItemClick(int nPosition) throws Exception{
		// instantiateItem hands back the view the adapter holds for this position; its tag decides
		// which record executeItemNode opens.
		View v = (View) listAdapter.instantiateItem(this, nPosition);

		Object oTag = v.getTag();

		if (executeItemNode(nPosition, oTag, "selecteditem"))
			refreshListAdapter();
	}

	/**
	 * The view's context must be an XoneBaseActivity, or this cast throws.
	 */
	private XoneBaseActivity getBaseActivity(){
		return (XoneBaseActivity) this.getContext();
	}

	public ImageButton getSlideChangeButton(){
		return null;
	}
	
	
	public void startProgressThread(String sRefreshIndex) throws Exception {
		// Macros are evaluated before loading, so the collection reflects their current values
		// when records are read.
		MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);

		updateFooterState(0);
		if (backDataThread != null) {
			// A cancelled earlier load gets 500 ms to finish before the replacement starts; this
			// sleep blocks the calling thread.
			if (backDataThread.cancel(true))
				Thread.sleep(500);
		}

		backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName), contentDataLayout, listAdapter, true, sRefreshIndex, nMaxRecordsBlock);
		// "load-async" runs the load in parallel on the thread pool; otherwise it queues on the
		// serial executor behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (bLoadAsync) {
				backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		} else {
			backDataThread.execute(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while externally disabled intercepts every touch, so the pages' child
		// views receive none.
		if (!bExternalEnabled) {
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	private boolean isAutoSlide() {
		return lAutoSlideDelay > 0;
	}

	private void stopAutoSlide() {
		// Drops any pending step; the flag also stops a step in progress from posting another.
		removeCallbacks(this);
		bCancelAutoSlide = true;
	}

	private void startAutoSlide() {
		// Without a data object auto-slide never starts; the first step comes one full delay after
		// starting.
		if (dataObject == null)
			return;

		bCancelAutoSlide = false;
		nAutoSlideDirection = 1;
		postDelayed(this, lAutoSlideDelay * 1000);
	}

	@Override
	public void setExternalEnabled(boolean enable) {
		bExternalEnabled = enable;
	}

	@Override
	public void handleError(Throwable e) {
		// Errors go to the hosting activity when it implements IXoneActivity, else only to the
		// stack trace.
		Context context = this.getContext();
		if (context instanceof IXoneActivity)
			((IXoneActivity)context).handleError(e);
		else
			e.printStackTrace();
	}

	/* <ICollectionListView> */
	@Override
	public String getFilter() {
		return "";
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
	public List<PropData> getListPropData() {
		return lstPropData;
	}

	@Override
	public void setIsListViewRefreshing(boolean bIsRefreshing) {
		bIsListViewRefreshing = bIsRefreshing;
	}

	@Override
	public void setLastIndexObjectView(int lastObjIndex) {
		nLastIndexObjectView = lastObjIndex;
	}

	@Override
	public void setRecordsEof(boolean bEof) {
		bRecordsEof = bEof;
	}

	@Override
	public <T extends View> T getFooterView() {
		return null;
	}

	@Override
	public void refreshFooter(int lastItem) {
		// Only lastItem 1 acts: with start index 45 and blocks of 20, counts of 20 and 40 each
		// fetch more, and at 60 the start page is shown unless a selection above 0 exists.
		if (lastItem == 1) {
			int nCount = listAdapter.getCount();
			// Si el número de elementos es menor al inicial
			// leemos nuevamente mas registros
			if (nCount < nStartIndex) {
				if (nSelectedItem <= 0) {
					setCurrentItem(nCount - 1);
				}
				getMoreRecords();
			} else {
				refreshListAdapter();
				if (nSelectedItem <= 0) {
					if (nStartIndex >= 0) {
						setCurrentItem(nStartIndex);
					}
				}
				else {
					setCurrentItem(nSelectedItem);
				}
			}
		}
	}

	@Override
	public void updateFooterState(int state) {
		// The state value is ignored; every call just refreshes the adapter.
		refreshListAdapter();
	}

	@Override
	public void getMoreRecords() {
		try {
			// Waits at most one second for the previous load; a timeout or failure goes to
			// handleError and no new block is fetched.
			if (backDataThread != null)
				backDataThread.get(1000, TimeUnit.MILLISECONDS);

			// Loads the next block with no refresh index; unlike startProgressThread it always
			// uses the thread pool on newer platforms.
			backDataThread = new BackgroundContentThread(this, dataObject.Contents(sContentsName),
					contentDataLayout, listAdapter, false, null, nMaxRecordsBlock);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				backDataThread.execute(true);
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public int getXOneWidth() {
		return 0;
	}

	@Override
	public int getXOneHeight() {
		return 0;
	}

	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
		return null;
	}

	@Override
	public void refreshItem(int position) {
	}

	@Override
	public void refreshCurrentItem() {
	}

	@Override
	public void showFrameInFullScreen(Context context, View viewClicked, String controlTag) {
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public void animateProperty(Context context,
								View view, IXoneObject xoneObject, String propName,
								boolean bHide, int nCurrentVisibility) {
		vParent.animateProperty(context, view, xoneObject, propName, bHide, nCurrentVisibility);
	}

	@Override
	public void animateFrame(Context context, View view,
							 IXoneObject xoneObject, String propName,
							 boolean bHide, int nCurrentVisibility) {
		vParent.animateFrame(context, view, xoneObject, propName, bHide,
				nCurrentVisibility);
	}

	@Override
	public IXoneActivity getXoneActivity() {
		return vParent.getXoneActivity();
	}

	@Override
	public void cleanAll(boolean clearControlsFromBaseLayout, boolean clearAdapters) {
	}

	@Override
	public void createView(@NonNull Handler uiThreadHandler, @NonNull String tag, @Nullable XoneDataLayout templateLayout, IXoneObject dataObject, int topSpacing, int bottomSpacing, int extraSpacing, boolean allowDownload, int fullHeight, int topKeyboard) {
	}

	@Override
	public void goToOriginalUrl() {
		vParent.goToOriginalUrl();
	}
}
