/*
 * Shows the records of one content collection of a data object as a grid of cells, sized from that
 * object's field properties. createView stores the host and the sizes, then init builds an
 * XoneGenericListAdapter from the collection's view layout and starts a BackgroundContentThread
 * that loads records in blocks. getMoreRecords and refreshInternal start later loads;
 * stopProgressThread cancels a running load and posts a delayed restart, so loads never overlap.
 * Taps, long presses and header buttons open edit activities, run nodes or delete items, gated by
 * the bits in nMaskEdit and nCollMask. Value setters write either to a selected nested collection
 * view or to the selected row object, and many IEditBaseContent calls are forwarded to the parent
 * content.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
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
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The grid is its own item-click, item-long-click and click listener, so row taps, long presses,
 * header buttons and in-row controls all come back to the methods of this class.
 */
public class XOneGridView extends GridView
        implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener,
        ICollectionListView, IXoneView, IEditBaseContent, IViewAssignable, NestedScrollingChild {

    /**
     * Set from the collection's "cell-imgbk" property in init and handed out through getCellImgBK.
     */
    public String sCellImageBackground;
    /**
     * Row picked by the last long press: a non-empty String tag is kept as an ID, any other
     * non-null tag as is, and a null or empty tag becomes the Integer position minus
     * nCorrectPosition. editItem and removeItem read it; a finished delete sets it back to null.
     */
    private Object nLongPressId;
    /**
     * Host content that supplies the UI handler and activity and receives most of the forwarded
     * IEditBaseContent calls.
     */
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    /**
     * dataLayout is this property's own layout node; contentLayout is the per-cell layout chosen
     * in init and given to the adapter and to every loader.
     */
    private XoneDataLayout dataLayout, contentLayout;
    private String sPropName;
    /**
     * Taken from vParent in createView before init runs, because init hands it to EditInRowEvents
     * and the first load may post through it.
     */
    private Handler handler;
    private String sContentsName;
    /**
     * bIsListViewRefreshing stops updateFooterState from notifying the adapter; bShowSelectedItem
     * comes from "show-selected-item" and decides whether taps highlight a cell.
     */
    private boolean bDisableEdit, bIsListViewRefreshing, bRecordsEof, bShowSelectedItem;
    /**
     * nCorrectPosition is subtracted from every adapter position to get a collection index; it is
     * set to 0 in init and not assigned elsewhere in this class. nSelectedItem uses -1 for no
     * selection, nMaxRecordsBlock is the block size per load, nMaskEdit carries bit 1 for edit and
     * bit 2 for view, and nCollMask holds the collection mask read in init or refreshInternal.
     */
    private int nZoomX, nZoomY, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nLastIndexObjectView,
            nCorrectPosition, nSelectedItem, nMaxRecordsBlock, nMaskEdit, nCollMask;
    /**
     * Replaced in init by the list nodes of the content collection and returned by
     * getListPropData.
     */
    private ArrayList<PropData> lstPropData;
    /**
     * Last view passed to setSelectedView; getSelectedObject, getSelectedProperty and both value
     * setters decide their path from its type.
     */
    private View vSelected;
    private XoneGenericListAdapter adapter;
    /**
     * Macro names split from the collection's "macros" attribute; startProgressThread evaluates
     * them before each new load.
     */
    private String[] sMacros;
    /**
     * Edit mask string: the field's "mask" property, or the collection's "editmask" when that is
     * empty; the header and refresh button reuse it.
     */
    private String sMask;
    /**
     * Set at the end of createView only; Refresh calls createView again while it is false.
     */
    private boolean bIsCreated;
    /**
     * From "load-async": true runs loaders on the thread pool, false on the serial executor.
     */
    private boolean bLoadAsync = false;
    /**
     * Restart posted by stopProgressThread while a load was still running; kept so a later call
     * can remove it before posting its own.
     */
    private Runnable startProgressRunnable = null;
    /**
     * Latest loader task; stopProgressThread inspects it and getMoreRecords waits on it before
     * starting the next block.
     */
    private BackgroundContentThread backDataThread = null;
    private EditInRowEvents editInRowDispatcher;
    /**
     * Carries nested scrolling on platform versions before Lollipop, where the framework view
     * lacks it.
     */
    private final NestedScrollingChildHelper mChildHelper = new NestedScrollingChildHelper(this);
    /**
     * Receives the option tapped in the long-press dialog. The dialog's list adapter is the
     * SimpleAdapter built in showLongPressDialog, so the tapped row's map yields the action mask.
     */
    private final DialogInterface.OnClickListener onLongPressSingleChoiceClick =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView lstLongPress = alert.getListView();
                        SimpleAdapter adap = (SimpleAdapter) lstLongPress.getAdapter();

                        doLongPressItemSelectedAction(adap, whichButton);
                        dialog.dismiss();
                    } catch (Exception ex) {
                        handleError(ex);
                    }
                }
            };
    /**
     * Does nothing on cancel, so nLongPressId keeps the last long-pressed row.
     */
    private final DialogInterface.OnCancelListener onLongPressCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        }
    };

    /**
     * No constructor sets any field; the view is only usable after createView has run.
     */
    public XOneGridView(Context context) {
        super(context);
    }

    public XOneGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOneGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // From Lollipop the framework's own nested scrolling is used, before it the compat helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.setNestedScrollingEnabled(true);
        else
            mChildHelper.setNestedScrollingEnabled(true);
    }

    /**
     * Consumes the fling, returning true, once the last adapter item is visible, so a nested
     * parent gets no fling at the grid's end; otherwise the framework decides. Example: with 30
     * items and last visible position 29 the result is true, with last visible position 20 it
     * comes from super.
     */
    @Override
    public boolean onNestedFling(@NonNull View target, float velocityX, float velocityY, boolean consumed) {
        ListAdapter adapt = getAdapter();
        if(adapt != null && getChildCount() >= 0) {
            if (getLastVisiblePosition() == adapt.getCount() - 1) {
                return true;
            } else {
                return super.onNestedFling(target, velocityX, velocityY, consumed);
            }
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Routes to the framework from Lollipop and to mChildHelper before it, matching
     * setNestedScrollingEnabled.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        } else {
            return mChildHelper.startNestedScroll(axes);
        }
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            mChildHelper.stopNestedScroll();
        }
    }

    /**
     * The "contents" field property of the given property names the collection shown; null when
     * either argument is null.
     */
    public static String getContentName(@Nullable IXoneObject dataObject, @Nullable String sPropertyName) throws Exception {
        if (dataObject != null && sPropertyName != null) {
            return dataObject.FieldPropertyValue(sPropertyName, "contents");
        }

        return null;
    }

    /**
     * Looks up the contents name, then the collection's "contents" node of that name and its
     * "macros" attribute, and splits it on semicolons, so "a;b" gives {"a", "b"}. Returns null for
     * null inputs or an empty attribute.
     */
    private @Nullable String[] createMacrosArray(@Nullable IXoneObject dataObject, @Nullable String sPropertyName) throws Exception {
        if (dataObject != null && sPropertyName != null) {
            String sContents = dataObject.FieldPropertyValue(sPropertyName, "contents");
            String macros = dataObject.getOwnerCollection().NodePropertyValue("contents", sContents, "macros");

            if (!TextUtils.isEmpty(macros)) {
                return macros.split(";");
            }
        }
        return null;
    }

    /**
     * Stores the arguments, then init does all the work. bIsCreated is set only after init
     * returns, so an exception in init leaves the view uncreated and the next Refresh tries
     * createView again.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp xoneApp,
                           IEditBaseContent vParent, IXoneObject dataObject,
                           XoneDataLayout dataLayout, Boolean excludeGestures,
                           Boolean excludeContextMenu, Boolean useLinearAsRoot,
                           Boolean disableEdit, IXoneCSSBaseObject xoneCSSItem,
                           int nParentWidth, int nParentHeight, int nScreenWidth,
                           int nScreenHeight, int nMode, List<FrameBitmapData> filespng,
                           int nZoomX, int nZoomY) throws Exception {

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = disableEdit;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        this.handler = vParent.getUiHandler();
        sPropName = dataLayout.getPropData().getPropName();

        init();

        bIsCreated = true;
    }

    /**
     * Builds the grid in a fixed order: listeners and look, sizes and columns, masks, collection
     * lookup, adapter, CSS, first load, selector and visibility. Any failed lookup or number parse
     * throws out of createView.
     */
    private void init() throws Exception {
        setBackgroundColor(Color.TRANSPARENT);
        setSelector(R.drawable.listselectortemplate);
        setTextFilterEnabled(false);

        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setCacheColorHint(0);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setNestedScrollingEnabled(true);

        // Registers this grid with the host content before any property is read.
        vParent.addViewToContentList(this);

        // Read now but applied only at the end, after the adapter and first load are set up.
        boolean bViewState = dataLayout.isHidden();
        // Editing ends up disabled when the caller asked for it or when the property itself is
        // disabled.
        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);
        }

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        // Boolean.parseBoolean accepts only "true" in any case; null or any other text means
        // serial loading.
        this.bLoadAsync = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "load-async"));

        // Width and height fall back to "100%" when the property is empty and are resolved against
        // the base, parent and screen sizes.
        int nWidth = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "width"), "100%"),
                getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth
        );

        int nHeight = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "height"), "100%"),
                getApp().getBaseHeight(),
                nParentHeight,
                nScreenHeight
        );

        // Cell spacings default to "3dp" each.
        int nVerticalSpace = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "vertical-space"), "3dp"),
                getApp().getBaseHeight(),
                nParentHeight,
                nScreenHeight
        );

        int nHorizontalSpace = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropName, "horizontal-space"), "3dp"),
                getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth
        );

        // The grid is never taller than its parent.
        if (nHeight > nParentHeight) {
            nHeight = nParentHeight;
        }

        // A width that resolves to zero or less becomes the full parent width.
        if (nWidth <= 0) {
            nWidth = Utils.getDimensionFromString(getContext(),
                    "100%",
                    getApp().getBaseWidth(),
                    nParentWidth,
                    nScreenWidth
            );
        }

        // A height of zero or less is chosen from "lines" (default 10): 10 or more gives 100% of
        // the parent height, fewer gives 50%. Example: lines "4" makes a half-height grid.
        if (nHeight <= 0) {
            int nLines = Utils.getIntegerValue(dataObject.FieldPropertyValue(sPropName, "lines"), 10);
            nHeight = Utils.getDimensionFromString(getContext(),
                    nLines >= 10 ? "100%" : "50%",
                    getApp().getBaseHeight(),
                    nParentHeight,
                    nScreenHeight
            );
        }

        // "gallery-columns" defaults to 2, and each column starts at width divided by that count.
        // Example: width 1000 and 3 columns give 333 by integer division.
        int nColumnsCount = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, "gallery-columns"), 2);
        int nItemWidth = nWidth / nColumnsCount;

        setNumColumns(nColumnsCount);
        setColumnWidth(nItemWidth);
        // Columns stretch to fill leftover width, so the computed column width is a starting size.
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setHorizontalSpacing(nHorizontalSpace);
        setVerticalSpacing(nVerticalSpace);

        // Bit 1 when editing is enabled, bit 2 when "allow-view" is true. Example: a disabled grid
        // with allow-view gives 2, which still lets taps open the edit view.
        nMaskEdit = (!bDisableEdit ? 1 : 0) |
                (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0);

        // Existing layout params are resized in place; otherwise new AbsListView params are
        // created. Both sizes are scaled by the zoom factors.
        ViewGroup.LayoutParams myParams = this.getLayoutParams();
        if (myParams == null) {
            myParams = new AbsListView.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        } else {
            myParams.width = Utils.getZoom(nWidth, nZoomX);
            myParams.height = Utils.getZoom(nHeight, nZoomY);
        }

        setLayoutParams(myParams);
        // The property name is the view's tag.
        setTag(sPropName);

        sContentsName = getContentName(dataObject, sPropName);

        sMacros = createMacrosArray(dataObject, sPropName);
        sMask = dataObject.FieldPropertyValue(sPropName, "mask");
        editInRowDispatcher = new EditInRowEvents(getParentActivity(), handler);

        if (lstPropData == null) {
            lstPropData = new ArrayList<>();
        } else {
            lstPropData.clear();
        }

        // An empty contents name stops init before any collection lookup.
        if(TextUtils.isEmpty(sContentsName)) {
            throw new IllegalArgumentException("No content collection name specified");
        }

        IXoneCollection collContents = dataObject.Contents(sContentsName);
        if (collContents == null) {
            throw new NullPointerException("Cannot obtain content collection " + sContentsName +
                    " in data object " + dataObject.toString());
        }

        // The field's "mask" wins, then the collection's "editmask", else 255. Integer.valueOf
        // throws NumberFormatException on non-numeric text, which ends init. Example: 255 has bits
        // 2 and 4 but not 0x200, so long press offers Edit and Delete but not View.
        if (TextUtils.isEmpty(sMask)) {
            String sCollMask = collContents.CollPropertyValue("editmask");
            if (StringUtils.IsEmptyString(sCollMask)) {
                nCollMask = 255;
            } else {
                sMask = sCollMask;
                nCollMask = Integer.valueOf(sCollMask);
            }
        } else {
            nCollMask = Integer.valueOf(sMask);
        }

        sCellImageBackground = collContents.CollPropertyValue("cell-imgbk");

        // "start-from-bottom" stacks rows from the bottom and keeps scrolling to the newest row as
        // data arrives.
        if (StringUtils.ParseBoolValue(collContents.CollPropertyValue("start-from-bottom"), false)) {
            setStackFromBottom(true);
            setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        lstPropData = CollectionViewUtils.getListNodes(collContents, 4);

        bShowSelectedItem = StringUtils.ParseBoolValue(
                collContents.CollPropertyValue("show-selected-item"),
                false
        );

        // Stays -1 unless the collection defines a "selecteditem" node and show-selected-item is
        // on; then "selected-item-start-index" (default 0) is the first highlighted cell.
        nSelectedItem = (XoneContentBase.getSelectedItemNode(dataObject, sContentsName) == null || !bShowSelectedItem) ?
                -1 :
                NumberUtils.SafeToInt(collContents.CollPropertyValue("selected-item-start-index"), 0);

        // "records-limit" defaults to 20 records per loader block.
        nMaxRecordsBlock = Utils.getIntegerValue(collContents.CollPropertyValue("records-limit"), 20);
        nCorrectPosition = 0;

        XoneViewLayoutV2 viewLayout = collContents.getViewLayout();

        // A collection without a view layout cannot render cells and stops init here.
        if(viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + collContents.getName());
        }

        // Uses a clone of the view layout, so the collection's own layout is not changed. The root
        // child keyed "1" is the contents layout; when its first frame layout is a container, that
        // frame is the cell layout instead.
        XoneDataLayout contentsDataLayout = viewLayout.clone(4).getRootLayout().get("1");
        XoneDataLayout frameLayout = XoneViewLayoutV2.findFirstFrameLayout(contentsDataLayout);

        this.contentLayout = frameLayout.isContainer() ? frameLayout : contentsDataLayout;
        // The cell width passed is the column width less the vertical spacing times the gaps
        // between columns. Example: 333 with 3dp resolved to 3 and 3 columns gives 333 - 3 * 2 =
        // 327.
        this.adapter = new XoneGenericListAdapter(getContext(),
                xoneApp.get(),
                collContents,
                this.contentLayout,
                this,
                StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false),
                nSelectedItem,
                nItemWidth - (nVerticalSpace * (nColumnsCount - 1)),
                nParentHeight,
                nScreenWidth,
                nScreenHeight,
                nZoomX,
                nZoomY,
                0,
                false);

        setAdapter(adapter);

        // CSS formatting of this property is applied after the adapter is attached.
        XoneCSSContent cssContent = new XoneCSSContent(this.dataObject, this.dataLayout.getPropData());
        XoneCSS.applyFormatToContent(getApp().getAppName(), getApp().getExecutionPath(), this, cssContent);

        // With no loader yet stopProgressThread returns true, so the first load starts at once
        // with no refresh index.
        startProgressThread(null, false);

        // A "cell-selected-bgcolor" replaces the selector set at the start; Color.parseColor
        // throws on text it cannot read.
        String sRowSelectedBGColor = dataObject.Contents(sContentsName).CollPropertyValue("cell-selected-bgcolor");
        if (!TextUtils.isEmpty(sRowSelectedBGColor)) {
            setSelector(new ColorDrawable(Color.parseColor(sRowSelectedBGColor)));
        }

        if (bViewState) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Starts a loader when forced or when stopProgressThread reports none running. If one is
     * running, stopProgressThread cancels it and posts a forced restart in 50 ms, so this call
     * starts nothing by itself. Macros are evaluated on the collection before each new first-block
     * load.
     */
    private void startProgressThread(String sRefreshIndex, boolean bForce) throws Exception {
        if (bForce || stopProgressThread(sRefreshIndex)) {
            MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(sContentsName), sMacros);

            backDataThread = new BackgroundContentThread(
                    this,
                    dataObject.Contents(sContentsName),
                    contentLayout,
                    adapter,
                    true,
                    sRefreshIndex,
                    nMaxRecordsBlock
            );

            // Before Honeycomb the task runs through execute, whose default executor is used
            // whatever bLoadAsync says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (bLoadAsync)
                    backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                backDataThread.execute(true);

            }
        }
    }

    /**
     * Loads the next block. It first waits up to 1000 ms for the previous loader; a timeout or
     * failure there is caught and reported, and no new loader is started for that call. The new
     * loader gets false where startProgressThread passes true, and no refresh index.
     */
    @Override
    public void getMoreRecords() {
        try {
            if (backDataThread != null) {
                backDataThread.get(1000, TimeUnit.MILLISECONDS);
            }

            backDataThread = new BackgroundContentThread(
                    this,
                    dataObject.Contents(sContentsName),
                    contentLayout,
                    adapter,
                    false,
                    null,
                    nMaxRecordsBlock
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (bLoadAsync)
                    backDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    backDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                backDataThread.execute(true);

            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Errors go to the parent activity, or are printed when there is none.
     */
    @Override
    public void handleError(@NonNull Throwable ex) {
        XoneBaseActivity baseActivity = getParentActivity();
        if (baseActivity != null)
            baseActivity.handleError(ex);
        else
            ex.printStackTrace();
    }

    /**
     * Returns true when the caller may start a loader now. No loader, or a finished one, gives
     * true, clearing any pending restart. A running loader is cancelled without interruption, any
     * earlier restart is removed and the calling thread sleeps 100 ms, a new restart is posted 50
     * ms later, and the result is false.
     */
    public boolean stopProgressThread(String sRefreshIndex) throws InterruptedException {
        if (backDataThread != null) {
            if (backDataThread.isExecuting()) {
                backDataThread.cancel(false);

                // Only the newest restart may survive, so the refresh index of the latest request
                // is the one loaded.
                if (startProgressRunnable != null) {
                    handler.removeCallbacks(startProgressRunnable);
                    Thread.sleep(100);
                }

                // The restart passes bForce true, so it skips this check and does not cancel again
                // when it runs.
                handler.postDelayed(startProgressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startProgressThread(sRefreshIndex, true);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                }, 50);

                return false;
            } else if (startProgressRunnable != null) {
                try {
                    handler.removeCallbacks(startProgressRunnable, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared in every case, so the next call does not try to remove this runnable
                // again.
                startProgressRunnable = null;
            }
        }

        return true;
    }

    /**
     * Stores the new edit mask and, when it parses as a number, the new collection mask;
     * unreadable text keeps the old value. With a data object, it rebuilds the header, applies any
     * pending "selecteditem" collection variable, and reloads using the collection's
     * "refreshindex" variable.
     */
    private void refreshInternal(int mask, String sCollMask) throws Exception {
        nMaskEdit = mask;

        if (!TextUtils.isEmpty(sCollMask)) {
            try {
                nCollMask = Integer.valueOf(sCollMask);
            } catch (NumberFormatException ex) {
            }
        }

        // The masks above are stored even when there is no data object to reload.
        if (dataObject == null) {
            return;
        }

        IXoneCollection collContents = dataObject.Contents(sContentsName);

        createHeaderItem(collContents);

        // A String value is parsed with Integer.valueOf and a bad one is only printed; any other
        // type goes through SafeToInt. Example: "3" selects cell 3.
        Object sSelectedItemIndex = collContents.getVariables("selecteditem");
        if (sSelectedItemIndex != null) {
            if (sSelectedItemIndex instanceof String) {
                try {
                    nSelectedItem = Integer.valueOf((String) sSelectedItemIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                nSelectedItem = NumberUtils.SafeToInt(sSelectedItemIndex);
            }
            // The variable is cleared after use, so one request selects a cell only once.
            collContents.setVariables("selecteditem", null);
            adapter.setSelectedItem(nSelectedItem);
        }

        String sRefreshIndex = StringUtils.SafeToString(
                collContents.getVariables("refreshindex")
        );

        startProgressThread(sRefreshIndex, false);
    }

    /**
     * Colors the header with a top-to-bottom gradient. The colors are the comma-separated
     * "toolbar-bgcolor", else white in compatibility mode, else the company color list. A color
     * that fails to parse adds white after those already read, and a single color is paired with
     * the company extra color or repeated. Example: "#FF0000" with no extra color gives red to
     * red, a solid fill.
     */
    private void applyFormatToHeader(IXoneCollection collection, View vHeader) throws Exception {
        IXoneAndroidApp xoneApp = getApp();
        if (vHeader == null) {
            return;
        }

        int nCompanyColor;
        String[] sBackgroundColor;
        Vector<Integer> vGradient = new Vector<>();
        String sToolbarBackgroundColor = collection.CollPropertyValue("toolbar-bgcolor");
        String sToolbarTextColor = collection.CollPropertyValue("toolbar-forecolor");
        String sToolbarTextAlignment = XoneCSS.getStringValueFromMultiplesValues(
                collection.CollPropertyValue("toolbar-align"),
                "left"
        );
        // "toolbar-border-width" defaults to 2 and is used both as the stroke width and as the
        // padding on every side.
        int nHeaderBorderWidth = Utils.getIntegerValue(collection.CollPropertyValue("toolbar-border-width"), 2);

        if (TextUtils.isEmpty(sToolbarBackgroundColor)) {
            if (xoneApp.getCompatibilityMode()) {
                sBackgroundColor = new String[]{"#FFFFFF"};
            } else {
                sBackgroundColor = xoneApp.getStringCompanyColor().split(",");
            }
        } else {
            sBackgroundColor = sToolbarBackgroundColor.split(",");
        }

        // "toolbar-forecolor", when set, replaces the company color as the border stroke color.
        nCompanyColor = xoneApp.getCompanyColor();
        if (!TextUtils.isEmpty(sToolbarTextColor)) {
            nCompanyColor = Color.parseColor(sToolbarTextColor);
        }

        try {
            for (String sTemp : sBackgroundColor) {
                vGradient.add(Color.parseColor(sTemp));
            }
        } catch (Exception e) {
            vGradient.add(Color.WHITE);
        }

        if (vGradient.size() == 0) {
            vGradient.add(Color.WHITE);
        }

        if (vGradient.size() == 1) {
            if (TextUtils.isEmpty(xoneApp.getCompanyExtraColor())) {
                vGradient.add(vGradient.get(0));
            } else {
                vGradient.add(Color.parseColor(xoneApp.getCompanyExtraColor()));
            }
        }

        int[] nBackgroundArray = new int[vGradient.size()];
        for (int nCounter = 0; nCounter < vGradient.size(); nCounter++) {
            nBackgroundArray[nCounter] = vGradient.get(nCounter);
        }

        // The header root must be a LinearLayout; "center" centers its children, "right" puts them
        // at the end, and any other value at the start.
        if (TextUtils.equals(sToolbarTextAlignment, "center")) {
            ((LinearLayout) vHeader).setGravity(Gravity.CENTER);
        } else if (TextUtils.equals(sToolbarTextAlignment, "right")) {
            ((LinearLayout) vHeader).setGravity(Gravity.END);
        } else {
            ((LinearLayout) vHeader).setGravity(Gravity.START);
        }

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                nBackgroundArray);
        gradient.setCornerRadii(
                new float[]{4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f, 4.0f});
        gradient.setCornerRadius(4);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setStroke(nHeaderBorderWidth, nCompanyColor);

        vHeader.setBackgroundDrawable(gradient);
        vHeader.setPadding(nHeaderBorderWidth, nHeaderBorderWidth, nHeaderBorderWidth, nHeaderBorderWidth);
    }

    /**
     * Returns at once when "show-toolbar" is false (default true). The header is looked up inside
     * this grid and, if missing, inflated with no parent; it is then colored and its refresh and
     * new buttons wired to onClick.
     */
    private void createHeaderItem(IXoneCollection collection) throws Exception {
        if (!StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar"), true)) {
            return;
        }

        View vHeader;
        vHeader = findViewById(R.id.contentheader);

        if (vHeader == null) {
            vHeader = inflate(getContext(), R.layout.contentnewobject, null);
        }

        applyFormatToHeader(collection, vHeader);

        ImageButton btnRefresh = vHeader.findViewById(R.id.contentrefresh);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(this);
            // The refresh button shows unless "show-toolbar-icon-refresh" is false.
            if (StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar-icon-refresh"), true)) {
                btnRefresh.setVisibility(View.VISIBLE);
            } else {
                btnRefresh.setVisibility(View.GONE);
            }
        }

        ImageButton btnNewObject = vHeader.findViewById(R.id.contentnewobjectbutton);
        if (btnNewObject != null) {
            btnNewObject.setOnClickListener(this);

            // The new-object button needs the edit bit. With no mask string,
            // "show-toolbar-icon-new" (default true) decides; with a mask, Utils.checkBit on it
            // with argument 1 decides.
            if ((nMaskEdit & 1) > 0) {
                String toolbarMask = sMask;
                if (StringUtils.IsEmptyString(toolbarMask)) {
                    if (StringUtils.ParseBoolValue(collection.CollPropertyValue("show-toolbar-icon-new"), true)) {
                        btnNewObject.setVisibility(View.VISIBLE);
                    } else {
                        btnNewObject.setVisibility(View.GONE);
                    }
                } else {
                    if (Utils.checkBit(toolbarMask, 1)) {
                        btnNewObject.setVisibility(View.VISIBLE);
                    } else {
                        btnNewObject.setVisibility(View.GONE);
                    }
                }
            } else {
                btnNewObject.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false, leaving the caller to use its fallback, when the collection has no
     * "selecteditem" node, the collection is missing or no object matches. The row is resolved
     * from the tag: null or empty means the position less nCorrectPosition, non-empty text is an
     * ID, and anything else is cast to Integer and used as an index.
     */
    private boolean executeSelectedItem(int nPosition, Object objID) throws Exception {
        if (XoneContentBase.getSelectedItemNode(dataObject, sContentsName) == null)
            return false;

        IXoneCollection collContents = dataObject.Contents(sContentsName);

        if (collContents == null)
            return false;

        IXoneObject selectedObject;
        if (objID != null) {
            if ((objID instanceof String) && TextUtils.isEmpty((String) objID)) {
                selectedObject = collContents.get(nPosition - nCorrectPosition);
            } else if (objID instanceof String) {
                selectedObject = collContents.get((String) objID);
            } else {
                selectedObject = collContents.get(((Integer) objID).intValue());
            }
        } else {
            selectedObject = collContents.get(nPosition - nCorrectPosition);
        }
        if (selectedObject == null)
            return false;

        // Only highlights the cell when show-selected-item is on; otherwise any highlight is
        // cleared.
        if (bShowSelectedItem) {
            nSelectedItem = nPosition - nCorrectPosition;
            adapter.setSelectedItem(nSelectedItem);
        } else {
            adapter.setSelectedItem(-1);
        }

        // The "selecteditem" node runs on the tapped object through the serial executor, so node
        // runs keep their order.
        ExecuteNodeAsyncTask executeSelectedTask = new ExecuteNodeAsyncTask(getParentActivity(), selectedObject, handler, "selecteditem");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeSelectedTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            executeSelectedTask.execute();

        return true;
    }

    /**
     * Fallback for taps that open no editor. It updates the highlight, resolves the row like
     * executeSelectedItem, and when the collection has a property marked "row-selected", makes it
     * a single choice. Example: with 3 rows and position 1, rows 0 and 2 get 0 and row 1 gets 1.
     * Failures are only printed.
     */
    private void checkIfRowSelectedAttribute(int nPosition, Object objID) {
        try {
            if (bShowSelectedItem) {
                nSelectedItem = nPosition - nCorrectPosition;
                adapter.setSelectedItem(nSelectedItem);
            } else {
                adapter.setSelectedItem(-1);
            }

            IXoneCollection collContents = dataObject.Contents(sContentsName);

            if (collContents == null)
                return;

            IXoneObject selectedObject;
            if (objID != null) {
                if ((objID instanceof String) && TextUtils.isEmpty((String) objID)) {
                    selectedObject = collContents.get(nPosition - nCorrectPosition);
                } else if (objID instanceof String) {
                    selectedObject = collContents.get((String) objID);
                } else {
                    selectedObject = collContents.get(((Integer) objID).intValue());
                }
            } else {
                selectedObject = collContents.get(nPosition - nCorrectPosition);
            }
            if (selectedObject == null)
                return;

            IXmlNode xnSelectedNode = collContents.getProperties().SelectSingleNode("prop", "row-selected", true);
            if (xnSelectedNode != null) {
                String sSelectedRowField = xnSelectedNode.getAttrValue("name");
                if (StringUtils.ParseBoolValue(collContents.FieldPropertyValue(sSelectedRowField, "row-selected"), false)) {
                    for (int nCounter = 0; nCounter < collContents.getCount(); nCounter++) {
                        if (nCounter != nPosition - nCorrectPosition)
                            collContents.get(nCounter).put(sSelectedRowField, 0L);
                    }
                    selectedObject.put(sSelectedRowField, 1L);
                }
            }

            // The adapter change is posted through the handler, not applied here.
            refreshListAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order of attempts: record the selected view, run the "selecteditem" node; if that does not
     * apply and edit or view is allowed, open the collection's edit activity; otherwise apply the
     * row-selected rule.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int nPosition, long id) {
        try {
            setSelectedView(getSelectedView());
            Object objID = view.getTag();

            if (!executeSelectedItem(nPosition, objID)) {
                if ((nMaskEdit & 1) > 0 || (nMaskEdit & 2) > 0) {
                    IXoneCollection collContents = XOneContentNormalView.SafeContents(dataObject, sContentsName);
                    if (collContents == null) {
                        throw new NullPointerException("Cannot obtain content collection " + sContentsName +
                                " in data object " + dataObject.toString());
                    }

                    Intent activityIntent = XoneBaseActivity.getTargetEditView(collContents);

                    activityIntent.putExtra("contentName", sContentsName);
                    // vParent must be an EditContentPager here; its base activity supplies the
                    // parent ID.
                    activityIntent.putExtra("parentID", (((EditContentPager)vParent).getBaseActivity()).getActivityID());
                    activityIntent.putExtra("saveandquit", true);
                    activityIntent.putExtra("maskedit", nMaskEdit);
                    // Same rule as executeSelectedItem: "index" for a null or empty tag, "ID" for
                    // text, and the Integer tag as "index" otherwise.
                    if (objID != null) {
                        if ((objID instanceof String) && TextUtils.isEmpty((String) objID)) {
                            activityIntent.putExtra("index", nPosition - nCorrectPosition);
                        } else if (objID instanceof String) {
                            activityIntent.putExtra("ID", (String) objID);
                        } else {
                            activityIntent.putExtra("index", (Integer) objID);
                        }
                    } else {
                        activityIntent.putExtra("index", nPosition - nCorrectPosition);
                    }
                    // All three edit launches in this class use request code 503.
                    getParentActivity().startActivityForResult(
                            activityIntent,
                            503
                    );
                } else {
                    checkIfRowSelectedAttribute(nPosition, objID);
                }
            }
        } catch (Exception ex) {
            XoneBaseActivity parent = getParentActivity();
            if(parent != null){
                parent.handleError(ex);
            }
            else{
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles taps on view controls inside a cell; objID names the row and sTag the tapped field.
     * The field's "method" is matched case-insensitively: "executenode(name)" runs the named node
     * on the row object, but only when the collection defines it, and "fireevent(name)" runs it on
     * the parent data object through vParent. Example: "ExecuteNode(onTap)" runs "onTap". Any
     * other method does nothing.
     */
    private void executeNode(final Object objID, String sTag) {
        final IXoneCollection collContents = XOneContentNormalView.SafeContents(dataObject, sContentsName);
        if (collContents == null) {
            return;
        }

        final IXoneObject nodeObject;
        // A String ID uses SafeGet; any other type is cast to Integer and used as an index.
        if (objID instanceof String) {
            nodeObject = XOneContentNormalView.SafeGet(collContents, (String) objID);
        } else {
            nodeObject = collContents.get(((Integer) objID).intValue());
        }
        if (nodeObject == null)
            return;

        try {
            if (StringUtils.IsEmptyString(sTag)) {
                return;
            } else {
                String sMethodToExecute = nodeObject.FieldPropertyValue(sTag, "method");
                if (StringUtils.IsEmptyString(sMethodToExecute)) {
                    return;
                } else {
                    sMethodToExecute = sMethodToExecute.trim();
                    if (sMethodToExecute.toLowerCase(Locale.US).startsWith("executenode")) {
                        int nFirstParenthesesIndex = sMethodToExecute.indexOf("(");
                        int nLastParenthesesIndex = sMethodToExecute.lastIndexOf(")");

                        // The index limits 10 and 8 are the lengths of "executenode" and
                        // "fireevent" minus one, so the opening parenthesis must come after the
                        // whole keyword. Text between the first "(" and the last ")" is taken as
                        // the node name.
                        if (nFirstParenthesesIndex > 10 && nFirstParenthesesIndex < nLastParenthesesIndex) {
                            String sNodeToExecute = sMethodToExecute.substring(nFirstParenthesesIndex + 1, nLastParenthesesIndex);
                            if (!StringUtils.IsEmptyString(sNodeToExecute)) {
                                if (XoneContentBase.getItemNode(dataObject, sContentsName, sNodeToExecute) == null) {
                                    return;
                                }

                                ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask(getParentActivity(), nodeObject, handler, sNodeToExecute);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    executeNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    executeNodeTask.execute();

                            }
                        }
                    } else if (sMethodToExecute.toLowerCase(Locale.US).startsWith("fireevent")) {
                        int nFirstParenthesesIndex = sMethodToExecute.indexOf("(");
                        int nLastParenthesesIndex = sMethodToExecute.lastIndexOf(")");
                        if (nFirstParenthesesIndex > 8 && nFirstParenthesesIndex < nLastParenthesesIndex) {
                            String sNodeToExecute = sMethodToExecute.substring(nFirstParenthesesIndex + 1, nLastParenthesesIndex);

                            if (!StringUtils.IsEmptyString(sNodeToExecute)) {
                                ExecuteNodeAsyncTask executeNodeTask = new ExecuteNodeAsyncTask(vParent.getXoneActivity(),
                                        dataObject,
                                        vParent.getUiHandler(),
                                        sNodeToExecute);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    executeNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    executeNodeTask.execute();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors from reading the method or starting the task are shown through ErrorsJobs
            // instead of rethrown.
            ErrorsJobs.ErrorMessage(handler, "", ex, dataObject.getOwnerApp());
        }
    }

    /**
     * Dispatches by the tapped view: the new-object button, the refresh button, view controls
     * inside cells, and any other control to the edit-in-row dispatcher with the host's scroll
     * offsets. The host must be a View for that last branch.
     */
    @Override
    public void onClick(View v) {
        try {
            // A new object is opened only when the edit bit is set; this grid and property are
            // first marked selected on the activity.
            if (v.getId() == R.id.contentnewobjectbutton) {
                XoneBaseActivity xoneActivity = getParentActivity();

                xoneActivity.updateLastFocusedView();

                if ((nMaskEdit & 1) > 0) {
                    xoneActivity.setSelectedView(this);
                    xoneActivity.setPropSelected(sPropName);

                    IXoneCollection collContents = XOneContentNormalView.SafeContents(dataObject, sContentsName);
                    if (collContents == null) {
                        throw new NullPointerException("Cannot obtain content collection " + sContentsName +
                                " in data object " + dataObject.toString());
                    }

                    Intent activityIntent = XoneBaseActivity.getTargetEditView(collContents);

                    activityIntent.putExtra("contentName", sContentsName);
                    activityIntent.putExtra("parentID", getParentActivity().getActivityID());
                    // Unlike row edits, no "maskedit" extra is sent, only the new-object and
                    // save-and-quit flags.
                    activityIntent.putExtra("newobject", true);
                    activityIntent.putExtra("saveandquit", true);

                    xoneActivity.startActivityForResult(
                            activityIntent,
                            503
                    );
                }
            } else if (v.getId() == R.id.contentrefresh) {
                getParentActivity().updateLastFocusedView();

                // Reloads with the current masks.
                refreshInternal(nMaskEdit, sMask);
            } else if (v instanceof IXoneView) {
                // Nothing runs when no row ID is found; the tag must be a String or the cast
                // throws, which the catch below reports.
                final Object objID = XoneBaseActivity.findViewContainerObjectId(v);

                if (objID != null) {
                    executeNode(objID, (String) v.getTag());
                }
            } else {
                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(dataObject,
                            this,
                            sContentsName,
                            v,
                            ((View) vParent).getScrollX(),
                            ((View) vParent).getScrollY());
                }
            }
        } catch (Exception ex) {
            getParentActivity().handleError(ex);
        }
    }

    /**
     * The framework handles the touch first and its result is returned. From Lollipop nothing else
     * is done. Before it, a down starts a vertical nested scroll when the last item is not yet
     * visible, an up marks this grid and property selected on the activity, and a cancel stops the
     * nested scroll.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        boolean bReturnValue = super.onTouchEvent(event);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return bReturnValue;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (getAdapter() != null && getChildCount() >= 0) {
                    if (getLastVisiblePosition() < (getAdapter().getCount() - 1)) {
                        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                ((XoneBaseActivity)getContext()).setSelectedView(this);
                ((XoneBaseActivity)getContext()).setPropSelected(sPropName);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                break;
            }
        }

        return bReturnValue;
    }

    /**
     * Resolves the string resource and builds the same option row as the String overload.
     */
    private void createLongPressItem(ArrayList<Map<String, Object>> lstItems, int nTextResourceID, int nMask) {
        createLongPressItem(lstItems, getString(nTextResourceID), nMask);
    }

    /**
     * Each option row is a map: "title" is what the dialog's SimpleAdapter shows and "mask" is
     * read back by doLongPressItemSelectedAction.
     */
    private void createLongPressItem(ArrayList<Map<String, Object>> lstItems, String sText, int nMask) {
        Map<String, Object> currentMap = new HashMap<>();

        currentMap.put("title", sText);
        currentMap.put("mask", nMask);

        lstItems.add(currentMap);
    }

    /**
     * View (0x200, passed as 512), Edit (2) and Delete (4) are offered in that order, each only
     * when edit or view is allowed and the bit is in nCollMask. Returns null when none apply, so
     * no dialog opens. Example: nCollMask 6 with nMaskEdit 1 gives Edit and Delete.
     */
    private ArrayList<Map<String, Object>> createLongPressOptionFromMask() {
        ArrayList<Map<String, Object>> lstItems = new ArrayList<>();

        if (getViewOrEdit() && (nCollMask & 0x200) > 0) {
            createLongPressItem(lstItems, R.string.view, 512);
        }

        if (getViewOrEdit() && (nCollMask & 2) > 0) {
            createLongPressItem(lstItems, R.string.edit, 2);
        }

        if (getViewOrEdit() && (nCollMask & 4) > 0) {
            createLongPressItem(lstItems, R.string.delete, 4);
        }

        return lstItems.size() > 0 ? lstItems : null;
    }

    /**
     * Reads the tapped row's mask: 2 and 512 both open the editor, 4 asks to delete, and any other
     * or missing mask does nothing.
     */
    private void doLongPressItemSelectedAction(SimpleAdapter simpleAdapter, int nItemIndex) throws Exception {
        Integer nCurrentMask = (Integer) ((Map<String, Object>) simpleAdapter.getItem(nItemIndex)).get("mask");

        if (nCurrentMask == null) {
            return;
        }

        switch (nCurrentMask) {
            case 2: {
                editItem();
                break;
            }
            case 4: {
                removeItem();
                break;
            }
            case 512: {
                editItem();
                break;
            }
        }
    }

    /**
     * Opens the collection's edit activity for the long-pressed row, returning at once unless edit
     * or view is allowed. A String ID is sent as "ID" and anything else as the Integer "index".
     */
    private void editItem() throws Exception {
        if(!getViewOrEdit()) {
            return;
        }

        getParentActivity().setSelectedView(this);
        getParentActivity().setPropSelected(sPropName);

        IXoneCollection collContents = dataObject.Contents(sContentsName);
        Intent activityIntent = XoneBaseActivity.getTargetEditView(collContents);

        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.putExtra("contentName", sContentsName);
        activityIntent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
        activityIntent.putExtra("saveandquit", true);
        activityIntent.putExtra("maskedit", nMaskEdit);

        if (nLongPressId instanceof String) {
            activityIntent.putExtra("ID", (String) nLongPressId);
        } else {
            activityIntent.putExtra("index", (Integer) nLongPressId);
        }
        getParentActivity().startActivityForResult(
                activityIntent,
                503
        );
    }

    /**
     * Asks before deleting. On accept, a String ID is deleted by ID and an Integer by index,
     * nLongPressId is cleared and the grid reloads; errors go through ErrorsJobs. The dialog
     * closes whether or not a row was removed, and nothing is removed when no row is stored.
     */
    private void removeItem() {
        AlertDialog.Builder alertbox = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());

        alertbox.setIcon(android.R.drawable.ic_dialog_alert);
        alertbox.setTitle(R.string.delete);
        alertbox.setMessage(R.string.deletequestion);
        alertbox.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (nLongPressId != null) {
                    try {
                        IXoneCollection collContents = dataObject.Contents(sContentsName);
                        if (nLongPressId instanceof String) {
                            collContents.DeleteItem((String) nLongPressId);
                        } else {
                            collContents.RemoveItem(((Integer) nLongPressId).intValue());
                        }
                        nLongPressId = null;
                        refreshInternal(nMaskEdit, sMask);
                    } catch (Exception ex) {
                        ErrorsJobs.ErrorMessage(handler, "Error", ex, dataObject.getOwnerApp());
                    }
                }

                dialog.dismiss();
            }
        });

        alertbox.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertbox.create();
        alert.setOwnerActivity(getParentActivity());
        alert.show();
    }

    /**
     * Resolves a string resource from this view's resources.
     */
    public String getString(int resId) {
        return getResources().getString(resId);
    }


    /**
     * Returns true in both paths, so the long press is consumed and no item click follows it, even
     * when there are no options and no dialog.
     */
    private boolean showLongPressDialog() {
        ArrayList<Map<String, Object>> lstItems = createLongPressOptionFromMask();
        if (lstItems == null) {
            return true;
        }

        AlertDialog.Builder alertbox = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());

        alertbox.setTitle(R.string.selectoption);
        // Nothing is preselected (-1); tapping an option runs it at once through
        // onLongPressSingleChoiceClick.
        alertbox.setSingleChoiceItems(
                new SimpleAdapter(
                        getContext(),
                        lstItems,
                        R.layout.simple_list_item_1,
                        new String[]{"title"},
                        new int[]{android.R.id.text1}),
                -1,
                onLongPressSingleChoiceClick);

        alertbox.setOnCancelListener(onLongPressCancel);

        AlertDialog alert = alertbox.create();
        alert.setOwnerActivity(getParentActivity());
        alert.show();

        return true;
    }

    /**
     * Stores the row identity, then shows the options. Example: a null tag at position 4 stores
     * Integer 4. Errors are reported and the press is still consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                   int nPosition, long id) {
        try {
            getParentActivity().updateLastFocusedView();

            Object objID = view.getTag();

            if (objID != null) {
                if ((objID instanceof String) && TextUtils.isEmpty((String) objID)) {
                    nLongPressId = nPosition - nCorrectPosition;
                } else {
                    nLongPressId = objID;
                }
            } else {
                nLongPressId = nPosition - nCorrectPosition;
            }

            return showLongPressDialog();
        } catch (Exception e) {
            handleError(e);

            return true;
        }
    }

    @Override
    public void addViewToContentList(View vView) {
    }

    @Override
    public void cleanAll(boolean bClearWebCache, boolean bClearWebBackForwardList) {
    }

    @Override
    public void createView(Handler handler, String sPropName, XoneDataLayout dataLayout, IXoneObject dataObject,
                           int nParentWidth, int nParentHeight, int nScreenWidth, boolean bValue, int nZoomX,
                           int nZoomY) {
    }

    /**
     * These flags are written only through the setters below in this class; updateFooterState
     * reads the EOF and last-index values.
     */
    @Override
    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    public BaseAdapter getListAdapter() {
        return adapter;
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
    public void setIsListViewRefreshing(boolean bValue) {
        bIsListViewRefreshing = bValue;
    }

    @Override
    public void setLastIndexObjectView(int nValue) {
        nLastIndexObjectView = nValue;
    }

    @Override
    public void setRecordsEof(boolean bValue) {
        bRecordsEof = bValue;
    }

    /**
     * Posts a change notice through the UI handler instead of touching the adapter, so callers on
     * any thread can use it; the message carries this property's name under "prop".
     */
    @Override
    public void refreshListAdapter() {
        Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;

        Bundle bun = new Bundle();
        bun.putString("prop", sPropName);

        msg.setData(bun);
        handler.sendMessage(msg);
    }

    /**
     * Same as refreshListAdapter but asks for a footer update, with the record index in arg2.
     */
    @Override
    public void refreshFooter(int nRecordIndex) {
        Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
        msg.arg2 = nRecordIndex;

        Bundle bun = new Bundle();
        bun.putString("prop", sPropName);

        msg.setData(bun);
        handler.sendMessage(msg);
    }

    /**
     * A block count of 0 means loading has started. Otherwise the footer shows no data when the
     * last index is 0, end of records when EOF is set, or more loading, then the adapter is
     * notified unless a refresh is running and the view scrolls to the highlighted cell.
     * getFooterView returns null in this class, so the four status helpers return at once.
     */
    @Override
    public void updateFooterState(int nBlockCount) {
        if (nBlockCount == 0) {
            updateLoadingStatus();
        } else {
            if (getLastIndexObjectView() == 0) {
                updateNoDataStatus();
            } else if (getRecordsEof()) {
                updateEndOfRecordsStatus();
            } else {
                updateLoadingRecordsStatus();
            }

            if (!bIsListViewRefreshing) {
                getListAdapter().notifyDataSetChanged();
            }

            if (nSelectedItem >= 0 && bShowSelectedItem) {
                setSelection(nSelectedItem);
            }
        }
    }

    /**
     * Shows a footer image that slides down from 36 px above its place once a second, repeating,
     * with the loading text.
     */
    private void updateLoadingStatus() {
        View footerView = getFooterView();
        if (footerView == null) {
            return;
        }

        ImageView vImage = (ImageView) footerView.findViewById(R.id.footerimg);
        if (vImage != null) {
            Animation anim = new TranslateAnimation(0, 0, -36, 0);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(1000);
            vImage.setAnimation(anim);
        }

        TextView tView = (TextView) footerView.findViewById(R.id.footertxt);
        if (tView != null) {
            tView.setText(R.string.loading);
        }
    }

    /**
     * The animation is stopped by zeroing its duration and removing it; the image is hidden and
     * the no-data text shown.
     */
    private void updateNoDataStatus() {
        View footerView = getFooterView();
        if (footerView == null) {
            return;
        }

        footerView.setVisibility(VISIBLE);

        ImageView vImage = (ImageView) footerView.findViewById(R.id.footerimg);
        if (vImage != null) {
            if (vImage.getAnimation() != null) {
                vImage.getAnimation().setDuration(0);
                vImage.setAnimation(null);
            }
            vImage.setVisibility(GONE);
        }

        TextView tView = (TextView) footerView.findViewById(R.id.footertxt);
        if (tView != null) {
            tView.setText(R.string.nodata);
        }
    }

    /**
     * The footer is hidden and shrunk to a 5 px height; any running image animation is stopped.
     */
    private void updateEndOfRecordsStatus() {
        View footerView = getFooterView();
        if (footerView == null) {
            return;
        }

        footerView.setVisibility(GONE);
        ViewGroup.LayoutParams footerLayout = footerView.getLayoutParams();
        if (footerLayout != null) {
            footerLayout.height = 5;
            footerView.setLayoutParams(footerLayout);
        }

        ImageView vImage = (ImageView) footerView.findViewById(R.id.footerimg);
        if (vImage != null) {
            Animation theAnim = vImage.getAnimation();
            if (theAnim != null) {
                theAnim.setDuration(0);
                vImage.setAnimation(null);
            }
        }
    }

    /**
     * The footer is shown again at its content height while more records may load.
     */
    private void updateLoadingRecordsStatus() {
        View footerView = getFooterView();
        if (footerView == null) {
            return;
        }

        footerView.setVisibility(VISIBLE);
        ViewGroup.LayoutParams footerLayout = footerView.getLayoutParams();
        if (footerLayout != null) {
            footerLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            footerView.setLayoutParams(footerLayout);
        }
    }

    /**
     * True when either the edit bit (1) or the view bit (2) is set. Example: nMaskEdit 2 gives
     * true, 0 gives false.
     */
    public boolean getViewOrEdit() {
        return (nMaskEdit & 1) > 0 ||
                (nMaskEdit & 2) > 0;
    }

    @Override
    public void onFocusChange(View arg0, boolean arg1) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * The context must be the framework activity for this cast and for every caller relying on it.
     */
    @Override
    public XoneBaseActivity getParentActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * Updates the activity's last focused view before recording the selection.
     */
    @Override
    public void setSelectedView(View vView) {
        setSelectedView(vView, true);
    }

    /**
     * Records the tapped view for later value updates and marks this grid and property as selected
     * on the activity; bUpdateLayout first asks the activity to refresh its last focused view.
     */
    @Override
    public void setSelectedView(View vView, boolean bUpdateLayout) {
        vSelected = vView;

        if (bUpdateLayout) {
            getParentActivity().updateLastFocusedView();
        }

        getParentActivity().setSelectedView(this);
        getParentActivity().setPropSelected(sPropName);
    }

    /**
     * When the selected view is itself a collection view, the value goes to it and the adapter
     * refresh is posted. Otherwise the selected row object is updated through the activity inside
     * UpdateFieldAsyncTask, and after success the current cell is rebuilt when bForceRefresh is
     * set.
     */
    @Override
    public synchronized void setCurrentViewDataValue(final String sProp,
                                                     final Object[] sValue,
                                                     final boolean bForceRefresh) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentViewDataValue(sProp, sValue, bForceRefresh);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        } else {
            final XoneBaseActivity activity = (XoneBaseActivity) vParent.getXoneActivity();
            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                verifyToUpdate:
                {
                    // The labeled break skips the update when no row object can be found for the
                    // selected view.
                    IXoneObject curObj = getSelectedObject();
                    if (curObj == null) {
                        break verifyToUpdate;
                    }
                    activity.UpdateSyncDataObjecValueV3(curObj, sProp, sValue, false, true);
                    }
                    }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    if (bForceRefresh) {
                        XOneGridView.this.refreshCurrentItem();
                    }
                }

                @Override
                public void onError(Exception e) {
                    ErrorsJobs.ErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
                }
            };
            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * Uses the property of the selected view as the target field.
     */
    @Override
    public synchronized void setCurrentViewDataValue(final Object[] sValue, final boolean bForceRefresh) {
        setCurrentViewDataValue(getSelectedProperty(), sValue, bForceRefresh);
    }

    /**
     * Same two paths as setCurrentViewDataValue but for a date and a time. When the property or
     * row object is missing nothing is written; otherwise any missing half is filled in before the
     * update.
     */
    @Override
    public synchronized void setCurrentDateTimeValue(final String sdatefrom,
                                                     final String stimefrom,
                                                     final boolean bForceRefresh) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentDateTimeValue(sdatefrom, stimefrom, bForceRefresh);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        } else {
            final String sProp = getSelectedProperty();
            final View vViewSelected = getSelectedView();
            final XoneBaseActivity activity = (XoneBaseActivity) vParent.getXoneActivity();

            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                    String sTime = stimefrom;
                    String sDate = sdatefrom;

                    IXoneObject curObj = getSelectedObject();

                    if (curObj == null || TextUtils.isEmpty(sProp)) {
                        return;
                    }

                    try {
                        // Example: a field of type starting with "T" and mask "Hh#:#Mm" is time
                        // only; a missing time is read from the edittimetext view beside the
                        // selected view. Otherwise a date without time gets "00:00:00", and a time
                        // without date takes the text of editdatetext. Both lookups require the
                        // selected view's parent to be a LinearLayout.
                        if (TextUtils.isEmpty(sDate) || TextUtils.isEmpty(sTime)) {
                            boolean bTimeOnly = curObj.FieldPropertyValue(sProp, "type").startsWith("T") &&
                                    StringUtils.StringsAreEqual("Hh#:#Mm", curObj.FieldPropertyValue(sProp, "mask"));

                            if (bTimeOnly) {
                                if (TextUtils.isEmpty(sTime)) {
                                    sTime = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.edittimetext)).getText());
                                }

                                activity.UpdateDataObjectValueV3(curObj, sProp, new String[]{sTime}, false, true);
                            } else {
                                if (!TextUtils.isEmpty(sDate) && TextUtils.isEmpty(sTime)) {
                                    sTime = "00:00:00";
                                } else if (TextUtils.isEmpty(sDate) && !TextUtils.isEmpty(sTime)) {
                                    sDate = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.editdatetext)).getText());
                                }

                                activity.UpdateDataObjectValueV3(curObj, sProp, new String[]{sDate, sTime}, false, true);
                            }
                        } else {
                            activity.UpdateDataObjectValueV3(curObj, sProp, new String[]{sDate, sTime}, false, true);
                        }
                    } catch (Exception e) {
                        ErrorsJobs.ErrorMessage(getParentActivity().getHandler(), "", e, curObj.getOwnerApp());
                    }
                }

                @Override
                public void onSuccessfulUpdate() {
                    if (bForceRefresh) {
                        try {
                            refreshCurrentItem();
                        } catch (Exception e) {
                            XoneBaseActivity parent = getParentActivity();
                            if(parent != null) {
                                parent.handleError(e);
                            }
                            else{
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    ErrorsJobs.ErrorMessage(activity.getHandler(), "", e, xoneApp.getAppData());
                }
            };
            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * A nested collection view answers for itself; otherwise the row ID is taken from the selected
     * view and the row object looked up in the collection. Errors are reported and give null, as
     * does having no selected view.
     */
    @Override
    public @Nullable IXoneObject getSelectedObject() throws Exception{
        if (vSelected instanceof ICollectionListView) {
            return ((ICollectionListView) vSelected).getSelectedObject();
        } else {
            if (vSelected != null) {
                try {
                    Object objID = EditInRowEvents.getRowId(vSelected);

                    return EditInRowEvents.getXoneRowObject(dataObject,
                            sContentsName,
                            objID);
                } catch (Exception e) {
                    XoneBaseActivity parent = getParentActivity();
                    if(parent != null){
                        parent.handleError(e);
                    }
                    else{
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }

    /**
     * A view control's own tag is the property name; for any other view the parent's tag is used.
     * Both must be Strings.
     */
    @Override
    public String getSelectedProperty() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedProperty();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
                return null;
            }
        } else {
            if (vSelected != null) {
                return (vSelected instanceof IXoneView) ? (String) vSelected.getTag() :
                        (String) ((View) vSelected.getParent()).getTag();
            }

            return null;
        }
    }

    /**
     * An uncreated view gets a full createView, with excludeGestures passed as the disable flag.
     * Otherwise padding, size, masks and CSS are recomputed from the arguments, and
     * refreshInternal reloads the field's "mask". refreshInternal works on the stored data object
     * and collection; the dataObject argument is only read for properties here.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp xoneApp, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean excludeGestures, IXoneCSSBaseObject xoneCSSItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nMode, List<FrameBitmapData> filesPng, int nZoomX, int nZoomY) throws Exception {
        if (!isCreated()) {
            createView(context, xoneApp, vParent, dataObject, dataLayout, false, false, false, excludeGestures, xoneCSSItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nMode, filesPng, nZoomX, nZoomY);
            return;
        }

        String sPropertyName = dataLayout.getPropData().getPropName();
        boolean bIsHidden = dataLayout.isHidden();
        Boolean bIsDisabled = excludeGestures || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropertyName);

        ControlsUtils.applyPaddingToView(this, dataObject, sPropertyName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        int nWidth = Utils.getDimensionFromString(context,
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropertyName, "width"), "100%"),
                xoneApp.getBaseWidth(),
                nParentWidth,
                nScreenWidth
        );

        int nHeight = Utils.getDimensionFromString(context,
                XoneCSS.getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(sPropertyName, "height"), "100%"),
                xoneApp.getBaseHeight(),
                nParentHeight,
                nScreenHeight
        );

        if (nHeight > nParentHeight) {
            nHeight = nParentHeight;
        }

        // Bit 1 is cleared when gestures are excluded or the property is disabled, and bit 2
        // follows "allow-view", as in init.
        int nMaskedit = (bIsDisabled ? 0 : 1) |
                (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropertyName, "allow-view"), false) ? 2 : 0);

        XoneCSSContent cssContent = new XoneCSSContent(dataObject, dataLayout.getPropData());
        XoneCSS.applyFormatToContent(xoneApp.getAppName(), xoneApp.getExecutionPath(), this, cssContent);

        refreshInternal(
                nMaskedit,
                dataObject.FieldPropertyValue(sPropertyName, "mask")
        );

        // A hidden grid returns before its size is touched.
        if (bIsHidden) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        ViewGroup.LayoutParams myParams = this.getLayoutParams();
        if (myParams == null) {
            myParams = new AbsListView.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        }

        myParams.width = Utils.getZoom(nWidth, nZoomX);
        myParams.height = Utils.getZoom(nHeight, nZoomY);
        setLayoutParams(myParams);
    }

    /**
     * Swaps in the new data object and reloads its collection with no refresh index; the field
     * name is not read.
     */
    @Override
    public void refreshValue(IXoneObject dataObject, String sFieldName) throws Exception {
        this.dataObject = dataObject;
        startProgressThread(null, false);
    }

    @Override
    public void refreshContentView(Context context, List<PropData> lstPropsData, IXoneObject xfilter, int nParentWidth, int nParentHeight, HashSet<String> hashAutoSelect, int nZoomX, int nZoomY) throws Exception {
        vParent.refreshContentView(context, lstPropsData, xfilter, nParentWidth, nParentHeight, hashAutoSelect, nZoomX, nZoomY);
    }

    @Override
    public void refreshContentView(Context context, XoneDataLayout rootNode, int nParentWidth, int nParentHeight, boolean bBlock, HashSet<String> hashAutoSelect, int nZoomX, int nZoomY) throws Exception {
        vParent.refreshContentView(context, rootNode, nParentWidth, nParentHeight, bBlock, hashAutoSelect, nZoomX, nZoomY);
    }

    @Override
    public @Nullable CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public String getCellImgBK() {
        return sCellImageBackground;
    }

    @Override
    public Handler getUiHandler() {
        return vParent.getUiHandler();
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
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public String getFilter() {
        return null;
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
    public void animateProperty(Context context, View vView, IXoneObject dataObject, String sPropName, boolean bHide, int nCurrentVisibility) {
        vParent.animateProperty(context, vView, dataObject, sPropName, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(Context context, View vView, IXoneObject dataObject, String sPropName, boolean bHide, int nCurrentVisibility) {
        vParent.animateFrame(context, vView, dataObject, sPropName, bHide, nCurrentVisibility);
    }

    @Override
    public void cleanAll() throws Exception {
        vParent.cleanAll();
    }

    @Override
    public void cleanWebViews(boolean bClearCache) throws Exception {
        vParent.cleanWebViews(bClearCache);
    }

    @Override
    public void cleanWebViews(boolean bClearCache, boolean bClearHistory) throws Exception {
        vParent.cleanWebViews(bClearCache, bClearHistory);
    }

    @Override
    public void setExternalEnabled(boolean bEnable) {
    }

    @Override
    public WebView getWebView() {
        return vParent.getWebView();
    }

    @Override
    public void doResultMapColl(Intent data) {
    }

    @Override
    public void goToOriginalUrl() {
        vParent.goToOriginalUrl();
    }

    /**
     * The toggled control's cell position, less nCorrectPosition, becomes the adapter's real
     * selected item before the edit-in-row dispatcher handles the change. A control outside any
     * grid gives -1 minus that offset.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        nSelectedItem = getCurrentViewListPosition(buttonView) - nCorrectPosition;
        adapter.setRealSelectedItem(nSelectedItem);

        if (editInRowDispatcher != null) {
            editInRowDispatcher.onCheckedChanged(buttonView,
                    isChecked,
                    this);
        }
    }

    @Override
    public void showFrameInFullScreen(Context context, View vView, String sWebView) {
    }

    /**
     * Walks up the parents until one is a GridView, then asks it for the position of the child
     * just under it. Example: a checkbox inside a LinearLayout cell recurses once and returns that
     * cell's position. Reaching the root without a grid gives -1.
     */
    public static int getCurrentViewListPosition(View vView) {
        if (vView.getParent() instanceof GridView) {
            return ((GridView) (vView.getParent())).getPositionForView(vView);
        } else {
            if (vView.getParent() != null) {
                return getCurrentViewListPosition((View) vView.getParent());
            }
        }

        return -1;
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return vParent.getXoneActivity();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    /**
     * Rebuilds the cell the adapter marks as really selected.
     */
    @Override
    public void refreshCurrentItem() throws Exception {
        refreshItem(adapter.getRealSelectedItem());
    }

    /**
     * Refreshes one cached cell. Only ListItemCachedV3 items are handled; the cached ID picks the
     * lookup: text by ID (empty throws), Long by long ID, another Number by int index, anything
     * else throws. Long is tested before Number so long IDs keep their overload. The matching
     * child view, found by ID or else by index, is rebound only when it is a ContentFramePage.
     */
    @Override
    public void refreshItem(int nItemIndex) throws Exception {
        IXoneObject dataObj = null;
        IListItem item = adapter.getItem(nItemIndex);
        if (!(item instanceof ListItemCachedV3)) {
            return;
        }

        ListItemCachedV3 itemCache = (ListItemCachedV3) item;
        Object objID = itemCache.getID();

        if (objID instanceof CharSequence) {
            String sID = objID.toString();
            if (TextUtils.isEmpty(sID)) {
                throw new NullPointerException("refreshItem(): Error, cannot get object id");
            }
            dataObj = dataObject.Contents(sContentsName).get(sID);
        } else if (objID instanceof Long) {
            long lID = ((Long) objID).longValue();
            dataObj = dataObject.Contents(sContentsName).get(lID);
        } else if (objID instanceof Number) {
            int nID = ((Number) objID).intValue();
            dataObj = dataObject.Contents(sContentsName).get(nID);
        } else {
            throw new NullPointerException("refreshItem(): Error, cannot get object");
        }

        itemCache.refreshItemCache(dataObj);

        View vView = Utils.getFirstChildByTag(this, StringUtils.IsEmptyString(item.getsID()) ?
                item.getIndex() : item.getsID());

        if (vView instanceof ContentFramePage) {
            adapter.refreshView(nItemIndex, vView);
        }
    }

    /**
     * Application object from the static accessor of the xoneApp class.
     */
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }
}
