/*
 * Shows one field of a data object as a dropdown spinner, optionally preceded by a label, whose
 * entries come from a linked collection or from a comma-separated value list. createView stores
 * the layout, size and zoom inputs and runs init, which builds the label and SpinnerWrapper,
 * applies CSS and sizes, and, when editing is allowed, resolves the linked collection and builds
 * the adapter; a later Refresh repeats these steps on the existing views through
 * doInternalRefresh. Records load through a BackgroundContentThread started by
 * startProgressThread, which first detaches the adapter with updateFooterState(0);
 * updateFooterState(1) reattaches it and selects the entry matching the field's current value.
 * When the user picks an entry, onItemSelected writes the mapped value back to the data object
 * through the activity. Value lists are copied into an in-memory collection declared by an XML
 * template and parsed at run time.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneSpinnerAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.inputfilters.AllLowerCase;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlDocument;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneCollectionNotFoundException;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Spinner control that also fills the list and content view interfaces; most of those members are
 * empty or return fixed defaults, and only nested scrolling, record loading and selection
 * write-back have real behaviour.
 */
public class XOneSpinner extends LinearLayout implements IXoneView, IViewAssignable, NestedScrollingChild,
        IXoneViewInfo, IFloatingView, ICollectionListView, IEditBaseContent, AdapterView.OnItemSelectedListener {
    /**
     * Used for nested scrolling only below Lollipop; each constructor creates it, which is why the
     * field can be final.
     */
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * Built on the first getXoneViewInfo call from the sProp and dataObject current at that
     * moment, then reused for every later call.
     */
    private XoneViewInfo info;

    /**
     * Constructors only prepare nested scrolling; the control is built in createView, which needs
     * the data object and layout.
     */
    public XOneSpinner(Context context) {
        super(context);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mChildHelper = new NestedScrollingChildHelper(this);
    }


    public XOneSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Container that hosts this control; init and doInternalRefresh report visibility to it
     * through animateProperty, and getXoneActivity delegates to it, so it must be non-null by
     * then.
     */
    private IEditBaseContent vParent;

    private IXoneObject dataObject;

    private XoneDataLayout dataLayout;
    /**
     * The three position flags are kept only to be passed on to the label's createView.
     */
    private boolean bStart;
    private boolean bEnd;
    private boolean bLast;

    /**
     * True when editing is off: the caller's disable flag, widened by setExternalEnabled(false)
     * and by the field's disabled rule.
     */
    private boolean bDisableEdit;
    private boolean bFloating;
    private boolean bLoadAsync;
    /**
     * True when the parent is a list view; onTouchEvent then leaves nested scrolling to that list.
     */
    private boolean bIsInContentsMode;
    /**
     * Caller's disable flag or the field's locked attribute; used for the enabled state of the
     * spinner when editing is off.
     */
    private boolean bIsLocked;
    /**
     * Read only when init or doInternalRefresh runs, so a change through setExternalEnabled takes
     * effect on the next refresh.
     */
    private boolean bExternalEnabled = true;
    private boolean bFloatingTooltip;
    private boolean bShowCounter;
    private boolean bShowPasswordVisibilityToggle;
    /**
     * Set only after init returns, so if init throws, the next Refresh tries a full createView
     * again.
     */
    private boolean bIsCreated;

    private IXoneCSSBaseObject cssItem;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nWidth;
    private int nHeight;

    private int nFactor;
    private List<FrameBitmapData> lstBitmaps;
    private int nZoomX;
    private int nZoomY;

    /**
     * Width taken by the label, subtracted from nWidth when sizing the spinner; for example nWidth
     * 300 and a label 100 wide give the spinner 200.
     */
    private int nElementsWidth;
    private String sProp;
    private ArrayList<PropData> lstPropData;
    /**
     * Loader currently filling listAdapter; startProgressThread cancels and replaces it,
     * getMoreRecords waits for it and replaces it.
     */
    private BackgroundContentThread backDataThread;

    private SpinnerWrapper vSpinnerText;
    private XOneLabelOnly vLabel;
    private XoneDataLayout spinnerDataLayout;

    private XoneSpinnerAdapter listAdapter = null;
    /**
     * Adapter position of the entry matching the field's value, or -1 when the value is empty or
     * nothing matches.
     */
    private int currentSelectedItem;
    private IXoneCollection dataCollection;

    /**
     * Size of each loaded block; init and doInternalRefresh replace it with the collection's
     * records-limit attribute, falling back to 50.
     */
    private int nMaxRecordsBlock = 50;
    private XoneCSSTextBox cssObj;
    private int nLastIndexObjectView;


    /**
     * Copies every argument into fields and resets the selection to -1 before init, because init
     * reads all of them.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject obj,
                           XoneDataLayout datalay, Boolean start, Boolean end, Boolean last, Boolean disable,
                           IXoneCSSBaseObject xoneCssObject, int parentWidth, int parentHeight, int screenWidth, int screenHeight,
                           int factor, List<FrameBitmapData> lstbitmaps, int zoomx, int zoomy) throws Exception {

        this.vParent = parent;
        this.dataObject = obj;
        this.dataLayout = datalay;
        this.bStart = start;
        this.bEnd = end;
        this.bLast = last;
        this.bDisableEdit = disable;
        this.cssItem = xoneCssObject;

        this.nParentWidth = parentWidth;
        this.nParentHeight = parentHeight;
        this.nScreenWidth = screenWidth;
        this.nScreenHeight = screenHeight;

        this.nFactor = factor;
        this.lstBitmaps = lstbitmaps;

        this.nZoomX = zoomx;
        this.nZoomY = zoomy;
        this.currentSelectedItem = -1;

        this.init();
        this.bIsCreated = true;

    }

    /**
     * Routes errors to the hosting activity when one is found, otherwise only prints the stack
     * trace.
     */
    @Override
    public void handleError(Throwable e) {
        XoneBaseActivity activity = getActivity();
        if (activity != null)
            activity.handleError(e);
        else
            e.printStackTrace();
    }

    @Override
    public void setFloating(boolean val) {
        this.bFloating = val;
    }

    @Override
    public boolean isFloating() {
        return this.bFloating;
    }

    /**
     * A first call on a view that was never created runs createView with the start, end and last
     * flags false; later calls keep those flags, replace the data, layout, CSS and size inputs,
     * and rebuild formatting on the existing label and spinner.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject obj,
                        XoneDataLayout dlay, Boolean disable, IXoneCSSBaseObject xoneCssObject, int parentWidth, int parentHeight,
                        int screenWidth, int screenHeight, int factor, List<FrameBitmapData> lstbitmaps, int zoomx, int zoomy) throws Exception {
        if (!bIsCreated)
            createView(getContext(), app, parent, obj, dlay, false, false, false, disable,
                    xoneCssObject, parentWidth, parentHeight, screenWidth, screenHeight, factor, lstbitmaps, zoomx, zoomy);
        else {
            this.vParent = parent;
            this.dataObject = obj;

            this.dataLayout = dlay;

            this.bDisableEdit = disable;
            this.cssItem = xoneCssObject;

            this.nParentWidth = parentWidth;
            this.nParentHeight = parentHeight;
            this.nScreenWidth = screenWidth;
            this.nScreenHeight = screenHeight;

            this.nFactor = factor;
            this.lstBitmaps = lstbitmaps;

            this.nZoomX = zoomx;
            this.nZoomY = zoomy;

            doInternalRefresh();
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean newState) {
        this.bExternalEnabled = newState;
    }

    /**
     * Outside a list, a down event starts vertical nested scrolling and up or cancel stops it, so
     * a scrolling parent can cooperate; the event still reaches the superclass, so normal touch
     * handling is unchanged.
     */
    @SuppressWarnings("RedundantThrows")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        final int action = ev.getActionMasked();

        if (!bIsInContentsMode) {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    stopNestedScroll();
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The argument is not read: nested scrolling is always switched on, on the framework view from
     * Lollipop and through mChildHelper below it.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.setNestedScrollingEnabled(true);
        else
            mChildHelper.setNestedScrollingEnabled(true);
    }

    /**
     * From Lollipop the framework view handles nested scrolling itself; older versions go through
     * the compat helper.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return super.startNestedScroll(axes);

        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.stopNestedScroll();
        else
            mChildHelper.stopNestedScroll();
    }

    /**
     * The members from here to getMoreRecords, and most after it, have no behaviour in this
     * control; they return null, false, zero or a fixed value so callers of the shared interfaces
     * get a neutral answer.
     */
    @Override
    public void showFrameInFullScreen(Context context, View refView, String title) {
    }

    @Override
    public void addViewToContentList(View vCellFrameList) {
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public void setCurrentViewDataValue(String newValue, Object[] paramsValues, boolean bAddHistory) {
    }

    @Override
    public void setCurrentViewDataValue(Object[] paramsValues, boolean bAddHistory) {
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelectedView(View w) {
    }

    @Override
    public void setSelectedView(View w, boolean bPerformClick) {
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void cleanAll() {
    }

    @Override
    public void cleanAll(boolean bForceDestroy, boolean bPartial) {
    }

    @Override
    public void cleanWebViews(boolean bDestroy) {
    }

    @Override
    public void cleanWebViews(boolean bClearVideoPlayers, boolean bDestroyVideo) {
    }

    @Override
    public void doResultMapColl(Intent data) {
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    /**
     * Always reports the end of records.
     */
    @Override
    public boolean getRecordsEof() {
        return true;
    }

    @Override
    public void setRecordsEof(boolean recordsEof) {
        // Do nothing
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return false;
    }

    @Override
    public void setIsListViewRefreshing(boolean isListViewRefreshing) {
        // Do nothing
    }

    /**
     * Size getters here always return zero, whatever the laid-out size is.
     */
    @Override
    public int getXOneHeight() {
        return 0;
    }

    @Override
    public int getXOneWidth() {
        return 0;
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        if (this.info == null)
            this.info = new XoneViewInfo("prop", this.sProp, this.dataObject);
        return this.info;
    }

    @Override
    public IXoneObject getSelectedObject() {
        return null;
    }

    @Override
    public int getScreenHeight() {
        return 0;
    }

    @Override
    public int getScreenWidth() {
        return 0;
    }

    @Override
    public String getSelectedProperty() {
        return null;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    /**
     * Loads the next block of records; it first waits up to one second for the previous loader,
     * and if that wait times out or fails the exception goes to handleError and no new loader
     * starts. This path passes dataLayout with no filter and always uses the thread pool from
     * Honeycomb, whatever load-async says.
     */
    @Override
    public void getMoreRecords() {
        try {
            if (backDataThread != null)
                backDataThread.get(1000, TimeUnit.MILLISECONDS);
            backDataThread = new BackgroundContentThread(this, dataCollection, dataLayout,
                    listAdapter, false, null, nMaxRecordsBlock);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backDataThread.execute(true);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void refreshListAdapter() {
    }

    @Override
    public void refreshFooter(int state) {
    }

    @Override
    public void refreshCurrentItem() {
    }

    @Override
    public void refreshValue(IXoneObject dataObject, String sProp) {
    }

    @Override
    public void animateFrame(Context context, View view, IXoneObject data, String sTitle, boolean bHide,
                             int nCurrentVisibility) {

    }

    @Override
    public void goToOriginalUrl() {
    }

    @Override
    public void refreshContentView(Context context, XoneDataLayout groupLayout,
                                   int nRowIndex, int nLayoutOptions, boolean bViewRefresh, HashSet<String> hTotal,
                                   int nParentWidth, int nParentHeight) {
    }

    @Override
    public void refreshContentView(Context context,
                                   List<PropData> lstPropDataRV, IXoneObject data,
                                   int nLastIndexObjectView, int nLayoutOptions, HashSet<String> hTotal,
                                   int nParentWidth, int nParentHeight) {
    }

    @Override
    public void refreshItem(int position) {
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public int getLastIndexObjectView() {
        return this.nLastIndexObjectView;
    }

    @Override
    public List<PropData> getListPropData() {

        return lstPropData;
    }

    @Override
    public void setLastIndexObjectView(int aValue) {
        this.nLastIndexObjectView = aValue;
    }

    @Override
    public String getCellImgBK() {
        return null;
    }

    @Override
    public void setCurrentDateTimeValue(String newValue, String dateTimeValue,
                                        boolean bAddToHistory) {
    }

    @Override
    public void animateProperty(Context context, View view, IXoneObject dataObject,
                                String sProp, boolean bHide, int nCurrentVisibility) {
    }

    @Override
    public void createView(Handler refHandler, String sProp,
                           XoneDataLayout dataLayout, IXoneObject dataObject, int nWidth,
                           int nHeight, int zoom2, boolean bVisible, int nEffect, int nDuration) {
    }

    /**
     * With state 1, the field's current value is looked up in the adapter; on no match the
     * selection is set to getCount(), one past the last entry, a position onItemSelected ignores
     * so nothing is written back. The listener is attached only after the selection is set. State
     * 0 detaches the adapter only above Jelly Bean MR1, and any other state does nothing.
     */
    @Override
    public void updateFooterState(int state) // 0 detaches the adapter, 1 attaches it and selects the current value
    {
        if (state == 1) {
            vSpinnerText.setAdapter(listAdapter);
            vSpinnerText.setSelected(false);
            try {
                getSelectedItemFromLinked();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (currentSelectedItem >= 0) {
                vSpinnerText.setSelection(currentSelectedItem, true);
                listAdapter.setSelectedItem(currentSelectedItem);
            } else
                vSpinnerText.setSelection(listAdapter.getCount(), true);
            vSpinnerText.setOnItemSelectedListener(this);
        } else if (state == 0) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                vSpinnerText.setAdapter(null);
            }
        }
    }

    /**
     * Unchecked cast of whatever getActivity finds; the caller's expected type must match it.
     */
    @Override
    public <T extends Activity> T getParentActivity() {
        return (T) getActivity();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return vParent.getXoneActivity();
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void onClick(View v) {
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Positions at or past the adapter's count are ignored; any other position writes the mapped
     * value through setMapValueFromAdapter and drops focus from the spinner. Errors are shown
     * through the activity's handler.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        try {
            if (position >= listAdapter.getCount())
                return;
            setMapValueFromAdapter(listAdapter, this.dataObject, sProp, position);
            this.vSpinnerText.clearFocus();
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", e, dataObject.getOwnerApp());
        }
    }

    /**
     * A null object gives false; an object without an owner collection uses the app-wide setting;
     * otherwise the collection's scale-fontsize attribute wins, falling back to the app setting
     * when it is empty or unparsable.
     */
    @SuppressWarnings("WeakerAccess")
    private static boolean getScaleFontSize(IXoneObject activeObject) throws Exception {
        if (activeObject == null)
            return false;

        IXoneAndroidApp app = activeObject.getOwnerApp().getAndroidApp();

        IXoneCollection collActive = activeObject.getOwnerCollection();
        if (collActive == null)
            return app.isScaleFontsize();

        return StringUtils.ParseBoolValue(collActive.CollPropertyValue("scale-fontsize"), app.isScaleFontsize());
    }

    /**
     * Takes a copy of the collection's view layout, uses its first root entry as the item
     * container, and picks the first frame inside it, or the container itself when that frame is
     * not a container. It throws when the collection has no view layout or the root has no keys,
     * then builds the adapter from these layouts and starts loading.
     */
    private void addAdapter() throws Exception {
        if (lstPropData == null)
            lstPropData = new ArrayList<>();
        else
            lstPropData.clear();

        XoneViewLayoutV2 viewLayout = dataCollection.getViewLayout();
        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + dataCollection.getName());
        }

        // The layout is cloned so changes for the spinner items do not touch the collection's own
        // layout.
        viewLayout = viewLayout.clone(4);
        List<String> orderedKeys = viewLayout.getRootLayout().getOrderedKeys();
        if (orderedKeys.size() == 0) {
            String sError = "Error, content " + sProp + " does not have visible properties";
            throw new IllegalArgumentException(sError);
        }

        XoneDataLayout containerLayout = viewLayout.getRootLayout().get(orderedKeys.get(0));
        spinnerDataLayout = XoneViewLayoutV2.findFirstFrameLayout(containerLayout);
        if (!spinnerDataLayout.isContainer())
            spinnerDataLayout = containerLayout;
        // The cleared list is then replaced by the nodes read from the collection.
        lstPropData = CollectionViewUtils.getListNodes(dataCollection, 8);

        Context ct = getContext();
        xoneApp xa = xoneApp.get();
        listAdapter = new XoneSpinnerAdapter(ct, xa, this.dataObject, this.dataLayout,
                sProp, getLinkedField(dataObject, sProp), dataCollection, spinnerDataLayout,
                this, -1,
                nWidth, nHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY, 0, false);
        startProgressThread();
    }

    /**
     * Resolves the collection again, so a changed filter or value list is picked up, and reloads
     * records with the existing adapter.
     */
    private void refreshAdapter() throws Exception {
        dataCollection = getMapCollection(dataObject, sProp);
        startProgressThread();
    }

    /**
     * Builds the control once: reads field attributes, creates the label and spinner, applies CSS,
     * sizes and popup styling, and, when editing is allowed, sets up the adapter and loading; it
     * ends by reporting the hidden state to the parent.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void init() throws Exception {
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setPadding(0, 0, 0, 0);

        this.bIsInContentsMode = this.vParent instanceof ICollectionListView;
        this.sProp = this.dataLayout.getPropData().getPropName();

        // Non-short-circuit OR, so the locked attribute is read even when editing is already
        // disabled.
        this.bIsLocked = this.bDisableEdit |
                StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sProp, "locked"), false);

        // With neither attribute set, both the field size and the maximum length are 14; a size
        // attribute of 30 alone gives a maximum length of 30.
        int nSize = NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(sProp, "fieldsize"), 14);
        int nFieldMaxLength = NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(sProp, "size"), nSize);

        // The label width defaults to 10, so a label is created unless labelwidth is zero or less
        // or the floating tooltip is on.
        int nLabelWidth = NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
        boolean bReadOnly = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sProp, "fixed-text"), false);

        // Boolean.parseBoolean accepts only the text true, in any case; anything else, including
        // null, leaves these filters off.
        boolean bUpperFilter = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(sProp, "upper"));
        boolean bLowerFilter = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(sProp, "lower"));

        this.bFloatingTooltip = StringUtils
                .ParseBoolValue(this.dataObject.FieldPropertyValue(this.sProp, "floating-tooltip"), false);
        this.bShowCounter = StringUtils
                .ParseBoolValue(this.dataObject.FieldPropertyValue(this.sProp, "show-counter"), false);
        this.bShowPasswordVisibilityToggle = StringUtils
                .ParseBoolValue(this.dataObject.FieldPropertyValue(this.sProp, "show-password-visibility-toggle"), false);

        boolean bHidden = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, sProp);

        // Each later check runs only while editing is still enabled: first the external flag, then
        // the field's disabled rule.
        if (!bDisableEdit)
            this.bDisableEdit = !this.bExternalEnabled;
        if (!bDisableEdit)
            this.bDisableEdit |= ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, this.nParentWidth, this.nParentHeight,
                this.nScreenWidth, this.nScreenHeight,
                this.nZoomX, this.nZoomY);

        this.bLoadAsync = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(sProp, "load-async"));
        // The CSS object passed by the caller must be an XoneCSSTextBox or this cast throws.
        if (this.cssItem != null)
            cssObj = (XoneCSSTextBox) this.cssItem;

        // List items keep the CSS object they were given; other objects either have evaluated
        // properties filled into the given object or get a new one built from the field.
        if (!(this.dataObject instanceof IListItem)) {
            if (cssObj != null)
                XoneCSS.fillEvaluatedProps(dataObject, cssObj, sProp);
            else
                cssObj = new XoneCSSTextBox(dataObject, this.dataLayout.getPropData(), 1);
        }
        // The label is added before the spinner, so it sits at index 0 unless the spinner is later
        // inserted in front of it.
        if (nLabelWidth > 0 && !bFloatingTooltip) {
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            LinearLayout.LayoutParams llp =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // An explicit label alignment sets the layout gravity; otherwise the label sits at the
            // start, centred vertically.
            if (!TextUtils.isEmpty(cssObj.LabelAlign))
                ControlsUtils.applyGravityToLayout(llp, cssObj.LabelAlign, 0);
            else
                llp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

            vLabel.setId(R.id.labelview);
            this.addView(vLabel, llp);

            vLabel.createView(getContext(), xoneApp.get(), vParent, this.dataObject, this.dataLayout,
                    this.bStart, this.bEnd, this.bLast, this.bDisableEdit,
                    this.cssObj, this.nParentWidth, this.nParentHeight,
                    this.nScreenWidth, this.nScreenHeight, this.nFactor, this.lstBitmaps, this.nZoomX, this.nZoomY);

            // A fixed layout width is preferred; a view not yet laid out reports a width of 0, in
            // which case nothing is added.
            if (vLabel.getLayoutParams().width > 0)
                nElementsWidth += vLabel.getLayoutParams().width;
            else if (vLabel.getWidth() > 0)
                nElementsWidth += vLabel.getWidth();

            vLabel.setPadding(0, 0, 0, 0);
        }

        // The popup-mode attribute, defaulting to 1, is passed to SpinnerWrapper unchanged.
        this.instanceNewSpinner(NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(sProp, "popup-mode"), 1));
        vSpinnerText.setPadding(0, 0, 0, 0);

        // The text -2 is the fallback when the CSS has no width or height; it is the same number
        // as LayoutParams.WRAP_CONTENT.
        nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sWidth, "-2"),
                xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sHeight, "-2"),
                xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        if (nHeight > 0 && vLabel != null)
            vLabel.setHeight(nHeight);

        // Any non-negative height lets the spinner fill the row's height; a negative height, such
        // as wrap content, lets it wrap.
        LinearLayout.LayoutParams llpEdit = new LayoutParams(LayoutParams.WRAP_CONTENT,
                (nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));

        llpEdit.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        // With label-position right the spinner is inserted at index 0, in front of the label.
        if ("right".equals(dataObject.FieldPropertyValue(sProp, "label-position")))
            this.addView(vSpinnerText, 0, llpEdit);
        else
            this.addView(vSpinnerText, llpEdit);

        // Upper-case takes precedence over lower-case; a read-only field also gets a length filter
        // of nFieldMaxLength.
        applyTextViewFilters(bUpperFilter, bLowerFilter, bReadOnly, nFieldMaxLength);

        // The field name is the tag of both this view and the spinner, so the field can be found
        // from either view.
        setTag(this.sProp);
        ViewGroup.LayoutParams newParams = this.getLayoutParams();
        // Own width and height are the computed sizes scaled by the zoom factors, set on existing
        // params or on new ones.
        if (newParams == null)
            newParams = new ViewGroup.LayoutParams(Utils.getZoom(nWidth, this.nZoomX),
                    Utils.getZoom(nHeight, this.nZoomY));
        else {
            newParams.width = Utils.getZoom(nWidth, this.nZoomX);
            newParams.height = Utils.getZoom(nHeight, this.nZoomY);
        }
        this.setLayoutParams(newParams);

        if (this.cssObj.fixedLines)
            this.setNestedScrollingEnabled(true);

        refreshValue(dataObject, sProp);
        vSpinnerText.setTag(sProp);
        vSpinnerText.setId(R.id.edittext);

        // List items are formatted from their evaluated attributes; other objects use the V3
        // formatter plus a custom popup background.
        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToSpinner(getContext(), vSpinnerText, this.cssObj,
                    ((IListItem) dataObject).getEvaluatedAttrs(),
                    !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(),
                    getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToSpinnerV3(getContext(), this, vSpinnerText, this.cssObj,
                    !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Popup colour comes from the popup-bgcolor attribute, else the enabled text
                // background colour, else white.
                int nPopupBgColor = StringUtils.SafeToColor(XoneCSS.
                                getStringValueFromObjectAttrs(this.dataObject, sProp,
                                        "", "popup-bgcolor"),
                        StringUtils.SafeToColor(cssObj.sTextBGColorEnable, Color.WHITE));

                // GradientDrawable takes eight values, an x and y radius for each of the four
                // corners, so every corner gets the same radius.
                float[] dd = new float[]{cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius};

                GradientDrawable llroundedRect =
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{nPopupBgColor, nPopupBgColor});

                // Border colour defaults to the label's text colour; an explicit border colour
                // overrides it, with black as the fallback when it cannot be parsed.
                int nBorderColor = StringUtils.SafeToColor(cssObj.sLabelForecolor);
                if (!TextUtils.isEmpty(cssObj.BorderColor))
                    nBorderColor = StringUtils.SafeToColor(cssObj.BorderColor, Color.BLACK);

                llroundedRect.setStroke(cssObj.BorderWidth, nBorderColor);
                llroundedRect.setCornerRadii(dd);

                vSpinnerText.setPopupBackgroundDrawable(llroundedRect);
            }
            vSpinnerText.setBackgroundResource(android.R.drawable.btn_dropdown);
        }

        // Spinner width is the control width minus the label width; non-positive sizes leave the
        // spinner's own params untouched.
        ViewGroup.LayoutParams params = vSpinnerText.getLayoutParams();
        if (nWidth > 0)
            params.width = nWidth - nElementsWidth;
        if (nHeight > 0)
            params.height = nHeight;
        vSpinnerText.setLayoutParams(params);

        // Popup offset comes from popup-vertical-offset; without it, a positive or zero height is
        // used, and a negative height falls back to the font size. For example, a height of 120
        // and no attribute gives an offset of 120.
        String sPopupVerticalOffset = dataObject.FieldPropertyValue(sProp, "popup-vertical-offset");
        int nVertialOffset = NumberUtils.SafeToInt(sPopupVerticalOffset, nHeight < 0 ?
                NumberUtils.SafeToInt(XoneCSS.getFontSize(getContext(), cssObj.nTextFontSize)) : nHeight);

        vSpinnerText.setDropDownVerticalOffset(nVertialOffset);
        vSpinnerText.setEnabled(!bDisableEdit);

        //Create Adapter
        if (!bDisableEdit) {
            dataCollection = getMapCollection(dataObject, sProp);
            nMaxRecordsBlock = Utils.getIntegerValue(dataCollection.CollPropertyValue("records-limit"), 50);
            addAdapter();
            vSpinnerText.setClickable(true);
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);
        } else {
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);
            if (!(vParent instanceof ICollectionListView)) {
                vSpinnerText.setEnabled(!this.bIsLocked);
                vSpinnerText.setVerticalScrollBarEnabled(!this.bIsLocked);
            }
        }

        // Inner padding is applied only when at least one side is given in the CSS.
        if (!TextUtils.isEmpty(cssObj.lPadding) || !TextUtils.isEmpty(cssObj.tPadding) ||
                !TextUtils.isEmpty(cssObj.rPadding) || !TextUtils.isEmpty(cssObj.bPadding)) {
            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vSpinnerText, cssObj.lPadding, cssObj.tPadding,
                    cssObj.rPadding, cssObj.bPadding,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }

        this.vParent.animateProperty(getContext(), this, dataObject, sProp, bHidden, getVisibility());
    }

    /**
     * Every branch creates the same SpinnerWrapper; a locked field also gets start and vertically
     * centred gravity, and one that needs a text input layout starts disabled.
     */
    private void instanceNewSpinner(int nPopupMode) {
        boolean needsTextInputLayout = needsTextInputLayout();
        Context ct = getNewThemedContext();

        if (!this.bIsLocked) {
            this.vSpinnerText = new SpinnerWrapper(ct, nPopupMode);
        } else {
            if (!needsTextInputLayout) {
                this.vSpinnerText = new SpinnerWrapper(ct, nPopupMode);
            } else {
                this.vSpinnerText = new SpinnerWrapper(ct, nPopupMode);
                this.vSpinnerText.setEnabled(false);
            }

            this.vSpinnerText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * From Ice Cream Sandwich the spinner is built with the device default theme; older versions
     * use the view's own context.
     */
    @SuppressWarnings("deprecation")
    private Context getNewThemedContext() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return getContext();

        return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault);
    }

    /**
     * Repeats init's formatting and adapter steps on the views that already exist, using the
     * values Refresh just stored; the label and spinner are not recreated.
     */
    private void doInternalRefresh() throws Exception {
        // Local disable flag combining the current flag with the locked attribute; it is also
        // raised when the disabled rule switches editing off, and drives the enabled state when
        // editing is off.
        boolean disable = this.bDisableEdit |
                StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sProp, "locked"), false);
        boolean bHidden = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, this.sProp);

        if (!bDisableEdit)
            this.bDisableEdit = !this.bExternalEnabled;
        if (!bDisableEdit) {
            this.bDisableEdit |= ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
            if (this.bDisableEdit)
                disable = true;
        }

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, this.nParentWidth, this.nParentHeight,
                this.nScreenWidth, this.nScreenHeight,
                this.nZoomX, this.nZoomY);

        if (this.cssItem != null)
            cssObj = (XoneCSSTextBox) this.cssItem;

        // While code hot-swapping is active the CSS object is always rebuilt from the field,
        // ignoring the one the caller passed.
        if (!(dataObject instanceof IListItem)) {
            if (this.getApp().isHotswappingCode())
                cssObj = new XoneCSSTextBox(dataObject, this.dataLayout.getPropData(), 1);
            else {
                if (cssObj != null)
                    XoneCSS.fillEvaluatedProps(dataObject, cssObj, sProp);
                else
                    cssObj = new XoneCSSTextBox(dataObject, this.dataLayout.getPropData(), 1);
            }
        }

        // The label receives the CSS object exactly as the caller passed it, not the one evaluated
        // here.
        if (vLabel != null)
            vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, this.dataLayout,
                    this.bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

        refreshValue(dataObject, sProp);
        // Sizes are recomputed before formatting so the spinner params below use the current width
        // and height.
        refreshSize();

        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToSpinner(getContext(), vSpinnerText, this.cssObj,
                    ((IListItem) dataObject).getEvaluatedAttrs(),
                    !this.bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(),
                    getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToSpinnerV3(getContext(), this, vSpinnerText, this.cssObj,
                    !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int nPopupBgColor = StringUtils.SafeToColor(XoneCSS.
                                getStringValueFromObjectAttrs(this.dataObject, sProp,
                                        "", "popup-bgcolor"),
                        StringUtils.SafeToColor(cssObj.sTextBGColorEnable, Color.WHITE));

                float[] dd = new float[]{cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius,
                        cssObj.nCornerRadius, cssObj.nCornerRadius};

                GradientDrawable llroundedRect =
                        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{nPopupBgColor, nPopupBgColor});

                int nBorderColor = StringUtils.SafeToColor(cssObj.sLabelForecolor);
                if (!TextUtils.isEmpty(cssObj.BorderColor))
                    nBorderColor = StringUtils.SafeToColor(cssObj.BorderColor, Color.BLACK);

                llroundedRect.setStroke(cssObj.BorderWidth, nBorderColor);
                llroundedRect.setCornerRadii(dd);

                vSpinnerText.setPopupBackgroundDrawable(llroundedRect);
            }
            vSpinnerText.setBackgroundResource(android.R.drawable.btn_dropdown);
        }

        ViewGroup.LayoutParams params = vSpinnerText.getLayoutParams();
        if (nWidth > 0)
            params.width = nWidth - nElementsWidth;
        if (nHeight > 0)
            params.height = nHeight;
        vSpinnerText.setLayoutParams(params);

        vSpinnerText.setEnabled(!bDisableEdit);

        //Create adapter
        if (!bDisableEdit) {
            // An adapter is built the first time editing is allowed, for example for a field that
            // was disabled when created; later refreshes only reload records.
            if (listAdapter == null) {
                dataCollection = getMapCollection(dataObject, sProp);
                nMaxRecordsBlock = Utils.getIntegerValue(dataCollection.CollPropertyValue("records-limit"), 50);
                addAdapter();
            } else
                refreshAdapter();
            vSpinnerText.setClickable(true);
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);
        } else {
            vSpinnerText.setFocusable(false);
            vSpinnerText.setFocusableInTouchMode(false);
            // Here the enabled state follows the local flag, so locked fields and fields disabled
            // by their rule stay disabled.
            if (!(vParent instanceof ICollectionListView)) {
                vSpinnerText.setEnabled(!disable);
                vSpinnerText.setVerticalScrollBarEnabled(!disable);
            }
        }

        if (!TextUtils.isEmpty(cssObj.lPadding) || !TextUtils.isEmpty(cssObj.tPadding) ||
                !TextUtils.isEmpty(cssObj.rPadding) || !TextUtils.isEmpty(cssObj.bPadding)) {
            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vSpinnerText, cssObj.lPadding, cssObj.tPadding,
                    cssObj.rPadding, cssObj.bPadding,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }

        // Hidden state is reported only when a parent exists.
        if (vParent != null)
            this.vParent.animateProperty(getContext(), this, dataObject, sProp, bHidden, getVisibility());
    }

    /**
     * Recomputes the width and height from the CSS and writes scaled layout params only when they
     * differ, so an unchanged size triggers no new layout; a view without layout params is left as
     * is.
     */
    private void refreshSize() {

        nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sWidth, "-2"),
                xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(cssObj.sHeight, "-2"),
                xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        ViewGroup.LayoutParams newParams = this.getLayoutParams();
        if (newParams != null) {
            int nCurrentWidth = Utils.getZoom(nWidth, this.nZoomX),
                    nCurrentHeight = Utils.getZoom(nHeight, this.nZoomY);

            if (newParams.width != nCurrentWidth || newParams.height != nCurrentHeight) {
                newParams.width = nCurrentWidth;
                newParams.height = nCurrentHeight;

                this.setLayoutParams(newParams);
            }
        }

        if (nHeight > 0 && vLabel != null)
            vLabel.setHeight(nHeight);
    }

    /**
     * Returns the context directly when it is a XoneBaseActivity, otherwise walks the
     * ContextWrapper chain to the first Activity; when none is found, the last context reached is
     * returned through the same unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        Context context = getContext();
        if (context instanceof XoneBaseActivity)
            return (T) context;

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (T) context;

            context = ((ContextWrapper) context).getBaseContext();
        }
        return (T) context;
    }

    /**
     * Assumes the application object implements IXoneAndroidApp; otherwise the cast throws.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * True when any of floating tooltip, counter or password visibility toggle is on.
     */
    private boolean needsTextInputLayout() {
        return this.bFloatingTooltip || this.bShowCounter || this.bShowPasswordVisibilityToggle;
    }


    /**
     * Detaches the adapter, cancels any running loader, and starts a new one that loads the first
     * block with an empty filter into listAdapter. When the cancel succeeds the calling thread
     * sleeps for half a second before the new loader is built.
     */
    private void startProgressThread() throws Exception {
        updateFooterState(0);

        if (backDataThread != null) {
            //noinspection ConstantConditions
            if (backDataThread.cancel(true))
                Thread.sleep(500);
        }

        // The mapped field is passed to the loader as an extra field to fetch unless it is empty
        // or ID.
        String sMapFld = getMapFld(this.dataObject, this.sProp);
        if (TextUtils.isEmpty(sMapFld) || TextUtils.equals(sMapFld, "ID")) {
            backDataThread = new BackgroundContentThread(this, dataCollection, spinnerDataLayout,
                    listAdapter, true, "", nMaxRecordsBlock);
        } else {
            backDataThread = new BackgroundContentThread(this, dataCollection, spinnerDataLayout,
                    listAdapter, true, "", nMaxRecordsBlock, new String[]{sMapFld});
        }

        // load-async picks the shared thread pool; otherwise loads run one after another on the
        // serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (this.bLoadAsync)
                backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backDataThread.execute(true);
    }

    /**
     * Finds the first loaded entry whose compare field has the same text as the field's value.
     * Value lists compare on title, linked collections on linkedfield; for example the value B
     * against entries A and B gives 1. An empty value gives -1, and a missing linkedto or
     * linkedfield throws.
     */
    private void getSelectedItemFromLinked() throws Exception {
        if (dataObject == null)
            throw new IllegalArgumentException("Empty data object");

        if (TextUtils.isEmpty(sProp))
            throw new IllegalArgumentException("Empty field name for object " + dataObject.toString());

        String currentValue = StringUtils.SafeToString(dataObject.get(sProp));
        if (TextUtils.isEmpty(currentValue)) {
            currentSelectedItem = -1;
            return;
        }

        String linkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");
        if (TextUtils.isEmpty(linkedTo))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + sProp + " in object " + dataObject.toString());

        String sFieldToCompare;
        if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(linkedTo, "mapcol-values")))
            sFieldToCompare = "title";
        else {
            sFieldToCompare = dataObject.FieldPropertyValue(sProp, "linkedfield");
            if (TextUtils.isEmpty(sFieldToCompare))
                throw new IllegalArgumentException("Empty linkedfield attribute for field " + sProp + " in object " + dataObject.toString());
        }

        // Every adapter item is cast to ListItemCachedV3; only records already loaded can match.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            ListItemCachedV3 li = (ListItemCachedV3) listAdapter.getItem(i);
            String sLinkedItemValue = StringUtils.SafeToString(li.get(sFieldToCompare));

            if (TextUtils.equals(sLinkedItemValue, currentValue)) {
                currentSelectedItem = i;
                return;
            }
        }

        currentSelectedItem = -1;
    }

    /**
     * Builds a filter list where upper-case wins over lower-case, and read-only adds a length
     * limit of nFieldMaxLength.
     */
    private void applyTextViewFilters(boolean bUpperFilter, boolean bLowerFilter, boolean bReadOnly, int nFieldMaxLength) {
        ArrayList<InputFilter> lstInputFilters = null;
        if (bUpperFilter) {
            lstInputFilters = new ArrayList<>();
            lstInputFilters.add(new InputFilter.AllCaps());
        } else if (bLowerFilter) {
            lstInputFilters = new ArrayList<>();
            lstInputFilters.add(new AllLowerCase());
        }

        if (bReadOnly) {
            if (lstInputFilters == null)
                lstInputFilters = new ArrayList<>();
            lstInputFilters.add(new InputFilter.LengthFilter(nFieldMaxLength));
        }
    }

    /**
     * Turns a comma-separated value list into collection rows, one per value, trimmed; for example
     * Red, Green ,Blue gives Red, Green and Blue. An empty list gives one empty row, and trailing
     * commas add none. The collection is named after the linkedto field plus the owner
     * collection's hash code, so each owner collection reuses its own copy, created from the
     * template when missing.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private IXoneCollection getMapCollectionFromValues(@NonNull IXoneObject oCurrentDataObject,
                                                       String sLinkedTo,
                                                       @NonNull String sLinkedToValues) throws Exception {
        if (sLinkedToValues == null)
            sLinkedToValues = "";

        sLinkedToValues = sLinkedToValues.trim();
        String[] linkedValuesArray = sLinkedToValues.split(",");
        int i;
        for (i = 0; i < linkedValuesArray.length; i++) {
            if (linkedValuesArray[i] == null)
                linkedValuesArray[i] = "";

            linkedValuesArray[i] = linkedValuesArray[i].trim();
        }

        XoneApplication oAppData = (XoneApplication) oCurrentDataObject.getOwnerApp();
        if (oAppData == null)
            throw new NullPointerException("appData == null");

        String collectionName = sLinkedTo + "_" + StringUtils.SafeToString(
                Integer.valueOf(oCurrentDataObject.getOwnerCollection().hashCode()));

        XoneDataCollection collSpinner;
        try {
            collSpinner = oAppData.GetCollection(collectionName);
        } catch (XoneCollectionNotFoundException e) {
            collSpinner = createSpinnerCollection(oAppData, collectionName);
        }

        // The rows are rebuilt on every call, so edits to the value list show on the next refresh.
        loadSpinnerCollectionData(collSpinner, linkedValuesArray);
        return collSpinner;
    }

    /**
     * The collection is unlocked before it is cleared and filled, then locked again; each value
     * becomes one object with MAP_TEXT set.
     */
    private void loadSpinnerCollectionData(@NonNull XoneDataCollection coll, @NonNull String[] data) throws Exception {
        coll.Unlock();
        coll.Clear();
        for (String aData : data) {
            XoneDataObject collItem = coll.CreateObject();
            collItem.put("MAP_TEXT", aData);
            coll.AddItem(collItem);
        }

        coll.Lock();
    }

    /**
     * Substitutes the collection name into the template, parses it as UTF-8 XML, adds the result
     * to the application configuration as a coll node, and then looks the collection up by name.
     * The input stream is closed even when parsing fails.
     */
    @NonNull
    private XoneDataCollection createSpinnerCollection(XoneApplication oAppData, String collectionName) throws Exception {
        String xmlCollTemplate = getCollectionTemplate();
        xmlCollTemplate = xmlCollTemplate.replace("##SPINNER_TEMPLATE_COLL_NAME##", collectionName);

        XmlDocument newConfig = XmlDocument.getInstance();
        IXmlNode configNode;
        ByteArrayInputStream in = new ByteArrayInputStream(xmlCollTemplate.getBytes("UTF-8"));
        try {
            newConfig.Deserialize(null, null, in, false);
        } finally {
            Utils.closeSafely(in);
        }

        configNode = newConfig.getRootNode();
        oAppData.GetConfigurationNode().addChild(configNode, "coll", null, null);
        return oAppData.GetCollection(collectionName);
    }

    /**
     * Checks linkedto first and returns a value-list collection when mapcol-values is set;
     * otherwise linkedfield, mapcol and mapfld must all be present or it throws. The mapped
     * collection's filter is prepared against the current object and, only when it differs from
     * the current filter, set and the collection cleared so old rows are dropped; an empty filter
     * resets it to null.
     */
    private IXoneCollection getMapCollection(@NonNull IXoneObject currentDataObject, @NonNull String sPropName) throws Exception {
        if (currentDataObject == null)
            throw new IllegalArgumentException("Empty data object");
        if (TextUtils.isEmpty(sPropName))
            throw new IllegalArgumentException("Empty field name for object " + currentDataObject.toString());

        String linkedTo = currentDataObject.FieldPropertyValue(sPropName, "linkedto");
        if (TextUtils.isEmpty(linkedTo))
            throw new IllegalArgumentException("Empty linkedto attribute for field " + sPropName + " in object " +
                    currentDataObject.toString());

        String sLinkedToValues = currentDataObject.FieldPropertyValue(linkedTo, "mapcol-values");
        if (!TextUtils.isEmpty(sLinkedToValues))
            return getMapCollectionFromValues(currentDataObject, linkedTo, sLinkedToValues);

        String linkedField = currentDataObject.FieldPropertyValue(sPropName, "linkedfield");
        if (TextUtils.isEmpty(linkedField))
            throw new IllegalArgumentException("Empty linkedfield attribute for field " + sPropName + " in object " +
                    currentDataObject.toString());

        String mapcol = currentDataObject.FieldPropertyValue(linkedTo, "mapcol");
        if (TextUtils.isEmpty(mapcol))
            throw new IllegalArgumentException("Empty mapcol attribute for field " + sPropName + " in object " +
                    currentDataObject.toString());

        String mapfld = currentDataObject.FieldPropertyValue(linkedTo, "mapfld");
        if (TextUtils.isEmpty(mapfld))
            throw new IllegalArgumentException("Empty mapfld attribute for field " + sPropName + " in object " +
                    currentDataObject.toString());


        String sFilter, sNewFilter;
        sFilter = currentDataObject.FieldPropertyValue(linkedTo, "filter", false);
        sNewFilter = null;

        // A collection that cannot be found makes this method throw a NullPointerException naming
        // it.
        IXoneCollection coll = currentDataObject.getOwnerCollection().getOwnerApp().GetCollection(mapcol);
        if (coll != null) {
            if (!StringUtils.IsEmptyString(sFilter)) {
                sNewFilter = currentDataObject.PrepareSqlString(sFilter);
                if (!StringUtils.StringsAreEqual(coll.getFilter(), sNewFilter)) {
                    coll.setFilter(currentDataObject.PrepareSqlString(sFilter));
                    coll.Clear();
                }
            } else
                coll.setFilter(null);

            return coll;
        } else
            throw new NullPointerException("Cannot find collection " + mapcol);
    }

    /**
     * Returns mapfld only when linkedfield, linkedto, mapcol and mapfld are all non-empty; any gap
     * or a null object gives null.
     */
    private String getMapFld(IXoneObject currentDataObject, String sPropName) throws Exception {
        String returnVal = null;
        if (currentDataObject == null || StringUtils.IsEmptyString(sPropName))
            return null;

        String linkedField = currentDataObject.FieldPropertyValue(sPropName, "linkedfield");
        String linkedTo = currentDataObject.FieldPropertyValue(sPropName, "linkedto");
        if (!StringUtils.IsEmptyString(linkedField) && !StringUtils.IsEmptyString(linkedTo)) {
            String mapcol = currentDataObject.FieldPropertyValue(linkedTo, "mapcol");
            String mapfld = currentDataObject.FieldPropertyValue(linkedTo, "mapfld");
            if (!StringUtils.IsEmptyString(mapcol) && !StringUtils.IsEmptyString(mapfld))
                returnVal = mapfld;
        }

        return returnVal;
    }

    /**
     * Returns linkedfield when set; when it is empty but linkedto is set, value lists give title
     * and linked collections give an empty string. With both empty the value read is returned as
     * is.
     */
    private String getLinkedField(IXoneObject currentDataObject, String sPropName) throws Exception {
        if (currentDataObject == null || StringUtils.IsEmptyString(sPropName))
            return null;

        String linkedField = currentDataObject.FieldPropertyValue(sPropName, "linkedfield");
        String linkedTo = currentDataObject.FieldPropertyValue(sPropName, "linkedto");
        if (StringUtils.IsEmptyString(linkedField)) {
            if (!StringUtils.IsEmptyString(linkedTo)) {
                String sLinkedToValues = currentDataObject.FieldPropertyValue(linkedTo, "mapcol-values");
                if (TextUtils.isEmpty(sLinkedToValues)) {
                    linkedField = "";
                } else {
                    linkedField = "title";
                }
            }
        }
        return linkedField;
    }

    /**
     * Value lists write the chosen entry's title into the field itself; linked collections write
     * the entry's id, or its mapfld value, into the linkedto field. Items of any other type write
     * null there. Nothing is written when linkedto, or for collections linkedfield, mapcol or
     * mapfld, is empty.
     */
    private void setMapValueFromAdapter(BaseAdapter adapter, IXoneObject currentDataObject, String sPropName, int nPosition) {
        try {
            if (adapter == null || currentDataObject == null || StringUtils.IsEmptyString(sPropName))
                return;

            String linkedField = currentDataObject.FieldPropertyValue(sPropName, "linkedfield");
            String linkedTo = currentDataObject.FieldPropertyValue(sPropName, "linkedto");
            if (StringUtils.IsEmptyString(linkedTo))
                return;

            if (!TextUtils.isEmpty(currentDataObject.FieldPropertyValue(linkedTo, "mapcol-values"))) {
                Object selItem = adapter.getItem(nPosition);
                if (selItem instanceof Map) {
                    //noinspection unchecked,rawtypes
                    Map<String, Object> mapCurrentType = (Map) selItem;
                    getActivity().UpdateDataObjectValue(currentDataObject, sPropName,
                            new Object[]{mapCurrentType.get("title")}, false, new String[]{sPropName});
                }
                return;
            }

            String mapcol = currentDataObject.FieldPropertyValue(linkedTo, "mapcol");
            String mapfld = currentDataObject.FieldPropertyValue(linkedTo, "mapfld");

            if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(mapcol) || StringUtils.IsEmptyString(mapfld))
                return;

            Object oValue = null;
            Object selItem = adapter.getItem(nPosition);
            if (selItem instanceof Map) {
                //noinspection unchecked,rawtypes
                Map<String, Object> mapCurrentType = (Map) selItem;
                oValue = mapCurrentType.get("id");
            } else if (selItem instanceof ListItemCachedV3) {
                ListItemCachedV3 li = (ListItemCachedV3) selItem;
                // ID is read through getID rather than as an ordinary field.
                oValue = TextUtils.equals(mapfld, "ID") ? li.getID() : li.get(mapfld);
            }

            // The field being edited is named as the property that changed, even though the value
            // is stored in the linkedto field.
            getActivity().UpdateDataObjectValue(currentDataObject, linkedTo,
                    new Object[]{oValue}, false, new String[]{sPropName});
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(getActivity().getHandler(), "", e, dataObject.getOwnerApp());
        }
    }

    /**
     * Collection template with one visible text property, MAP_TEXT, without a label;
     * createSpinnerCollection replaces the name placeholder before parsing.
     */
    private String getCollectionTemplate() {
        return
                "<coll name=\"##SPINNER_TEMPLATE_COLL_NAME##\" notab=\"true\" special=\"true\">\n" +
                        "    <group name=\"General\" id=\"1\">\n" +
                        "        <frame name=\"todo\" width=\"100%\" align=\"center\">" +
                        "            <prop name=\"MAP_TEXT\" type=\"T\" width=\"80%\" padding=\"55p\" visible=\"7\" labelwidth=\"0\" bgcolor=\"#FFFFFFFF\" title=\"\"/>\n" +
                        "        </frame>" +
                        "    </group>\n" +
                        "</coll>";
    }
}
