/*
 * Shows the records of a data object's contents collection as a scrollable RecyclerView list or
 * grid, and turns taps, swipes, drags and in-row edits on its rows into script events, node runs
 * or edit screens. createView stores the host's data and sizes; init then reads the property's
 * attributes, builds an XOneRecyclerListAdapter and, unless autocreatefill is false, starts a
 * BackgroundContentThread that fills the adapter in pages of nRecordsLimit rows. Refresh runs
 * createView again while bIsCreated is false; otherwise it re-reads the attributes and restarts
 * the load. Row actions resolve a row object from an adapter position and an optional ID, run an
 * EventCallbackAsyncTask or ExecuteNodeAsyncTask, and patch the adapter from the script's added,
 * removed and modified index arrays. vSelected, nSelectedItem and the adapter's selected item are
 * shared by these paths, and most IEditBaseContent calls are passed on to the parent container
 * vParent.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.recyclerview.ReorderItemsHelperCallback;
import com.pelvera.android.framework.recyclerview.SwipeToDismissHelperCallback;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
import com.pelvera.android.script.events.EventOnDismissItemClick;
import com.pelvera.android.script.events.EventOnReorderItem;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.android.utilsv2.ValueUtils;
import com.pelvera.annotations.ScriptAllowed;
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
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.list.XoneContentBase;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.NativeObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneContentRecyclerView extends RecyclerView implements View.OnClickListener, ICollectionListView,
        IXoneView, IEditBaseContent, NestedScrollingChild {
    /**
     * Value of the cell-imgbk attribute, which ValueUtils may take from the property or from the
     * collection; it is only stored here and handed out by getCellImgBK.
     */
    private String sCellImageBackground;
    /**
     * Set only on the last line of init. It stays false when init returns early for a hidden
     * property or throws part way, so the next Refresh goes through createView instead of the
     * lighter refresh.
     */
    private boolean bIsCreated;
    /**
     * Footer settings read in init: show-no-data and show-loading default to true when unset, and
     * an empty text falls back to the nodata or loading string resource in updateFooterState.
     */
    private boolean bShowNoData;
    private String sNoDataText;
    private boolean bShowLoading;
    private String sLoadingText;
    /**
     * Containing editor view. It supplies the UI handler, the activity and the screen size, and it
     * receives most IEditBaseContent calls, which this class passes on unchanged.
     */
    private IEditBaseContent vParent;
    private XoneDataLayout dataLayout;
    private IXoneCSSBaseObject cssItem;
    /**
     * Sizes and zoom factors copied in createView or Refresh; init and refresh use them for
     * padding and to turn the width and height attribute strings into pixels.
     */
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    /**
     * Layout of the first visible frame of the contents collection, chosen by
     * getContentCollectionDataLayout; the adapter and the first-page load use it.
     */
    private XoneDataLayout contentDataLayout;
    /**
     * UI handler taken from vParent. refreshListAdapter and refreshFooter send messages to it
     * tagged with sPropName, and the node tasks for selection and long press report through it.
     */
    private Handler handler;
    private IXoneObject dataObject;
    /**
     * Current page-loading task. startProgressThread and getMoreRecords replace it, and
     * onDetachedFromWindow cancels it and sets it to null.
     */
    private BackgroundContentThread backgroundContentThread;
    private String sPropName;
    /**
     * Name of the contents collection, taken from the property's contents attribute; init throws
     * when it is empty, so every later Contents(getContentsName()) call has a name.
     */
    private String sContentsName;
    /**
     * Raw edit mask string: the property's mask attribute, or the collection's editmask when the
     * attribute is empty.
     */
    private String sMask;
    /**
     * Paging state written by the loader through setRecordsEof and setLastIndexObjectView.
     * updateFooterState reads it and treats a last index of 0 as an empty list.
     */
    private boolean bRecordsEof;
    private int nLastIndexObjectView;
    /**
     * Page size given to each BackgroundContentThread, from the collection's records-limit;
     * Utils.getIntegerValue returns 20 when it is unset.
     */
    private int nRecordsLimit;
    private boolean bDisableEdit;
    /**
     * Bit 1 allows editing and bit 2 allows viewing. For example, editing disabled with allow-view
     * true gives 2, and a tapped row still opens the edit screen in OnItemClickedTaskCallback.
     */
    private int nMaskEdit;
    /**
     * Collection edit mask. Bit 4 enables swipe-to-delete in isDeleteRowAllowed. It is 255 when no
     * mask is set or when the property mask is not a number.
     */
    private int nCollMask;
    /**
     * Child view last passed to setSelectedView. When it is itself an ICollectionListView, value
     * updates and edit results are handed to it; otherwise its tag, or its parent's tag, names the
     * property being edited.
     */
    private View vSelected;
    /**
     * Adapter position of the selected row, or -1 for none; updateFooterState scrolls to it after
     * a load when bShowSelectedItem is set.
     */
    private int nSelectedItem;
    /**
     * Macro names from the contents node's macros attribute, split on ';'. They are evaluated
     * against the collection before each full reload in startProgressThread.
     */
    private String[] sMacros;
    /**
     * From load-async. When true, loads run on the shared thread pool and may overlap other tasks;
     * when false, they queue on the serial executor behind other serial tasks.
     */
    private boolean bLoadAsync = false;
    private XOneRecyclerListAdapter listAdapter;
    /**
     * Kept for the ICollectionListView contract; this class only stores and returns it.
     */
    private boolean bIsListViewRefreshing;
    private boolean bShowSelectedItem;
    /**
     * Handles clicks, focus changes and checkbox changes on controls inside rows while edit-in-row
     * is on; created in init with the activity and the UI handler.
     */
    private EditInRowEvents editInRowDispatcher;
    /**
     * Restart posted by startProgressThread while a previous load is still executing. Any earlier
     * one is removed before a new one is posted, so at most one waits in the handler queue.
     */
    private Runnable startProgressRunnable = null;
    /**
     * Nested scrolling helper, used only below Lollipop, where the platform View lacks nested
     * scrolling methods.
     */
    private final NestedScrollingChildHelper mChildHelper;

    /**
     * Constructor to use when creating a View from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public XOneContentRecyclerView(Context context) {
        super(context);
        // Each constructor creates the helper, because setNestedScrollingEnabled,
        // startNestedScroll and stopNestedScroll use it on older platform versions.
        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     *
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public XOneContentRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *                 reference to a style resource that supplies default values for
     *                 the view. Can be 0 to not look for defaults.
     */
    public XOneContentRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Returns null until both the data object and the property name are stored; otherwise it
     * returns the property's contents attribute.
     */
    @Nullable
    private String getContentsNameFromProperty() throws Exception {
        if (dataObject != null && sPropName != null) {
            return dataObject.FieldPropertyValue(sPropName, "contents");
        }

        return null;
    }

    /**
     * Monta un array de macros a partir del atributo macros del nodo contents.
     *
     * @param dataObject El objeto de datos
     * @param sPropName  La propiedad del contents
     * @return Las macros, o <code>NULL</code> si no hay
     */
    @Nullable
    private static String[] createMacrosArray(IXoneObject dataObject, String sPropName) {
        if (dataObject == null) {
            return null;
        }

        if (sPropName == null) {
            return null;
        }

        // Any exception while reading either attribute is swallowed and returns null, the same
        // result as an empty macros attribute.
        try {
            String sContentsName = dataObject.FieldPropertyValue(sPropName, "contents");
            String sMacros = dataObject.getOwnerCollection().NodePropertyValue("contents", sContentsName, "macros");

            if (TextUtils.isEmpty(sMacros)) {
                return null;
            }

            // For example "a;b" gives {"a", "b"}. String.split drops trailing empty strings, so
            // "a;" gives just {"a"}.
            return sMacros.split(";");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the host's data, sizes and zoom, takes the property name from the layout and the UI
     * handler from the parent, then lets init build the list. The night-mode, back-image, master,
     * content-mask and frame-bitmap arguments are not stored.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp xoneAppBase,
                           IEditBaseContent vParent, IXoneObject dataObject,
                           XoneDataLayout dataLayout, Boolean bShowNightModeControlImages,
                           Boolean bShowBackControlImages, Boolean bIsMaster, Boolean bDisableEdit,
                           IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nContentMask,
                           List<FrameBitmapData> vAppFrameBitmaps, int nZoomX, int nZoomY)
            throws Exception {
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisableEdit;
        this.cssItem = cssItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.sPropName = dataLayout.getPropData().getPropName();
        this.handler = vParent.getUiHandler();

        init();
    }

    private void init() throws Exception {
        // The context is cast to XoneBaseActivity because the edit-in-row dispatcher created
        // further down needs the activity.
        XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();

        // The list itself takes no clicks or focus; its row views and their controls handle input.
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setNestedScrollingEnabled(true);

        // When isPropertyHidden() returns true the view is hidden and nothing else is set up.
        // bIsCreated then stays false, so a later Refresh() will call createView() again.
        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName)) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        if (this.dataObject instanceof ListItemCachedV3) {
            // El objeto no se obtuvo directamente del contents, entonces hay
            // que recuperarlo para obtener el datalayout correcto
            Object objId = ((ListItemCachedV3) this.dataObject).getID();

            // The cached item's ID may be a String key or an Integer or Long index; any other type
            // keeps the cached object as the data object.
            if (objId instanceof String) {
                this.dataObject = this.dataObject.getOwnerCollection()
                        .get((String) objId);
            } else if (objId instanceof Integer) {
                this.dataObject = this.dataObject.getOwnerCollection()
                        .get(((Integer) objId).intValue());
            } else if (objId instanceof Long) {
                this.dataObject = this.dataObject.getOwnerCollection()
                        .get(((Long) objId).longValue());
            }
        }

        // gallery-columns selects the layout manager. A missing or non-numeric value gives -1 and
        // a vertical linear list. A number such as 3 gives a three-span grid, which is horizontal
        // only when orientation is exactly "horizontal".
        final String sGalleryColumns = dataObject.FieldPropertyValue(sPropName, "gallery-columns");
        final int nColumns = NumberUtils.SafeToInt(sGalleryColumns, -1);

        if (nColumns == -1) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            final String sOrientation = XoneBaseActivity.SafeFieldPropertyValue(
                    dataObject, sPropName, "orientation", "vertical");
            final int nOrientation = sOrientation.compareTo("horizontal") == 0 ?
                    GridLayoutManager.HORIZONTAL :
                    GridLayoutManager.VERTICAL;
            setLayoutManager(new GridLayoutManager(getContext(), nColumns, nOrientation, false));
        }

        // The contents name must be known before any of the Contents(getContentsName()) calls
        // below.
        sContentsName = getContentsNameFromProperty();
        if (TextUtils.isEmpty(getContentsName())) {
            throw new IllegalArgumentException(
                    "Missing contents attribute for type Z property " + sPropName);
        }

        // Any property view that inherits from IEditBaseContent should be
        // added to this internal list
        this.vParent.addViewToContentList(this);

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing attribute
        // means serial loading.
        bLoadAsync = Boolean.parseBoolean(this.dataObject.FieldPropertyValue(sPropName, "load-async"));

        vSelected = null;
        // An edit lock passed in by the host is kept; otherwise the property's own disabled state
        // decides.
        if (!bDisableEdit) {
            this.bDisableEdit = ControlsUtils.isPropertyDisabled(
                    dataObject, dataLayout, sPropName);
        }

        ControlsUtils.applyPaddingToView(this, dataObject,
                sPropName, nParentWidth, nParentHeight, nScreenWidth,
                nScreenHeight, nZoomX, nZoomY);

        // Width and height fall back to "100%" when the attribute gives no value, and are measured
        // against the parent size with the app's base size.
        int nContentWidth = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(this.dataObject.FieldPropertyValue(sPropName, "width"),
                "100%"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);

        int nContentHeight = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(this.dataObject.FieldPropertyValue(sPropName, "height"),
                "100%"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        // Make sure height does not get higher than size of its parent frame!
        if (nContentHeight > nParentHeight)
            nContentHeight = nParentHeight;

        // A width of zero or less falls back to the full screen width, with the screen width
        // passed as the parent size too.
        if (nContentWidth <= 0) {
            nContentWidth = Utils.getDimensionFromString(getContext(),
                    "100%", getApp().getBaseWidth(), nScreenWidth,
                    nScreenWidth);
        }

        // Mask bits: 1 when editable, 2 when allow-view is true. Editable with allow-view unset
        // gives 1; disabled with allow-view "true" gives 2; disabled with it unset gives 0, which
        // blocks row editing, viewing and deleting.
        int nMaskValue = 0;
        nMaskValue |= ((!bDisableEdit) ? 1
                : 0);
        final String sAllowView = dataObject.FieldPropertyValue(sPropName, "allow-view");
        final boolean bAllowView = StringUtils.ParseBoolValue(sAllowView, false);
        nMaskValue |= (bAllowView ? 2
                : 0);

        // Layout params already set by the parent are reused so their margins are kept; only width
        // and height are replaced, after zooming.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        if (layoutParams == null) {
            layoutParams = new MarginLayoutParams(Utils.getZoom(nContentWidth, nZoomX), Utils.getZoom(nContentHeight, nZoomY));
        } else {
            layoutParams.width = Utils.getZoom(nContentWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nContentHeight, nZoomY);
        }

        setLayoutParams(layoutParams);
        // The tag holds the property name, the same convention getSelectedProperty reads from
        // child views.
        setTag(sPropName);

        // Read once here; later reloads reuse this array, so changes to the macros attribute apply
        // only after the view is built again.
        sMacros = createMacrosArray(dataObject, sPropName);

        setMaskEdit(nMaskValue);
        sMask = dataObject.FieldPropertyValue(sPropName, "mask");
        editInRowDispatcher = new EditInRowEvents(parentActivity, this.handler);

        // The collection is fetched once and used below for the footer, mask, selection and paging
        // settings and for the adapter.
        IXoneCollection contents = dataObject.Contents(getContentsName());

            // Each of these settings may come from the property or from the collection; ValueUtils
            // looks in both places.
            bShowNoData = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-no-data", dataObject, contents), true);
            sNoDataText = ValueUtils.getMultiplePropertyValue(sPropName, "no-data-text", dataObject, contents);
            bShowLoading = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-loading", dataObject, contents), true);
            sLoadingText = ValueUtils.getMultiplePropertyValue(sPropName, "loading-text", dataObject, contents);
            sCellImageBackground = ValueUtils.getMultiplePropertyValue(sPropName, "cell-imgbk", dataObject, contents);

        String sItemAnimation = dataObject.FieldPropertyValue(sPropName, "item-added-animation");

        // Mask order: the property's mask, then the collection's editmask, then 255. A non-numeric
        // property mask becomes 255, while a non-numeric editmask makes Integer.valueOf throw out
        // of init.
        if (TextUtils.isEmpty(sMask)) {
            final String sCollMask = contents
                    .CollPropertyValue("editmask");

            // TODO: Manejar masks con * o 255?
            if (StringUtils.IsEmptyString(sCollMask)){
                nCollMask = 255;
            } else {
                sMask = sCollMask;
                nCollMask = Integer.valueOf(sMask);
            }
        } else {
            try {
                nCollMask = Integer.valueOf(sMask);
            } catch (NumberFormatException e) {
                nCollMask = 255;
            }
        }

        // A row starts selected only when the contents define a selected-item node and
        // show-selected-item is not false; it is then selected-item-start-index, default 0.
        // Otherwise -1 means no selection.
        int nShowSelectedItem = -1;
        bShowSelectedItem = StringUtils.ParseBoolValue(
                contents.CollPropertyValue("show-selected-item"),
                true);

        nShowSelectedItem = XoneContentBase.getSelectedItemNode(dataObject, getContentsName()) != null && bShowSelectedItem ? NumberUtils.SafeToInt(
                contents.CollPropertyValue("selected-item-start-index"), 0) : -1;
        nSelectedItem = nShowSelectedItem;

        nRecordsLimit = Utils.getIntegerValue(contents
                .CollPropertyValue("records-limit"), 20);

        // Must come before the adapter is built, since the adapter and the first load both receive
        // this layout.
        contentDataLayout = getContentCollectionDataLayout(contents);

        // Edit-in-row is forced off when editing is disabled, whatever the edit-inrow attribute
        // says. The adapter gets the content size worked out above as its size, plus the screen
        // size.
        listAdapter = new XOneRecyclerListAdapter(getContext(), contents, contentDataLayout, this,
                !bDisableEdit ? StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "edit-inrow"), false) : false,
                           nShowSelectedItem, nContentWidth, nContentHeight, nScreenWidth, nScreenHeight,
                           nZoomX, nZoomY, 0, false, sItemAnimation);
        setAdapter(listAdapter);

        // Swipe-to-dismiss is attached only to linear lists; reordering is attached in both
        // layouts when an onreorderitem event exists.
        if (!isGridMode()) addSwipeItemToDismissFeature();
        addReorderItemsFeature();

        // A CSS object passed in is reused when it is already content CSS; otherwise one is built
        // from the frame layout chosen for the collection.
        if (this.cssItem instanceof XoneCSSContent) {
            this.cssItem = (XoneCSSContent) this.cssItem;
        } else {
            this.cssItem = new XoneCSSContent(this.dataObject,
                    this.contentDataLayout.getPropData());
        }

        XoneCSS.applyFormatToContent(getApp().getAppName(), getApp().getExecutionPath(), this, (XoneCSSContent) this.cssItem);

        // autocreatefill defaults to true and starts the first page load now. When it is false the
        // footer is hidden and the list stays empty until refresh is called.
        if (StringUtils.ParseBoolValue(contents.CollPropertyValue("autocreatefill"),true)) {
            startProgressThread(null);
        } else {
            View vFooterView = getFooterView();

            if (vFooterView != null) {
                vFooterView.setVisibility(View.GONE);
            }
        }

        // Reached only when every step above succeeded.
        bIsCreated = true;
    }

    /**
     * Takes the collection's view layout, clones it and picks the first ordered child of its root.
     * If the first frame layout found inside that child is a container, the frame is returned;
     * otherwise the child itself. Throws when the collection has no view layout or the root has no
     * children.
     */
    private XoneDataLayout getContentCollectionDataLayout(@NonNull IXoneCollection xoneContents) {
        XoneViewLayoutV2 viewLayout = xoneContents.getViewLayout();

        if (viewLayout == null) {
            throw new NullPointerException("View layout data not found for collection " + xoneContents.getName());
        }

        final XoneDataLayout rootLayout = viewLayout.clone(4).getRootLayout();
        final List<String> listKeys = rootLayout.getOrderedKeys();

        if (listKeys.size() == 0) {
            throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");
        }

        final XoneDataLayout firstLayout = rootLayout.get(listKeys.get(0));
        final XoneDataLayout frameLayout = XoneViewLayoutV2.findFirstFrameLayout(firstLayout);

        return (frameLayout.isContainer()) ? frameLayout : firstLayout;
    }

    /**
     * Grid and staggered grid managers count as grid mode. GridLayoutManager is a subclass of
     * LinearLayoutManager, so the LinearLayoutManager checks in onTouchEvent and onNestedFling
     * also match grids.
     */
    private boolean isGridMode() {
        RecyclerView.LayoutManager layoutManger = getLayoutManager();

        if (layoutManger instanceof GridLayoutManager) {
            return true;
        } else if (layoutManger instanceof StaggeredGridLayoutManager) {
            return true;
        }

        return false;
    }

    /**
     * Adds a left and right swipe helper when a script handles ondismissitem or the masks allow
     * deleting rows; with neither, rows cannot be swiped.
     */
    private void addSwipeItemToDismissFeature() {

        if (hasOnDismissItemEvent() || isDeleteRowAllowed()) {
            final SwipeToDismissHelperCallback swipeToDismissHelperCallback = new SwipeToDismissHelperCallback(
                    this, ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT);

            final ItemTouchHelper swipeToDismissItemHelper = new ItemTouchHelper(swipeToDismissHelperCallback);
            swipeToDismissItemHelper.attachToRecyclerView(this);
        }
    }

    /**
     * Drag-to-reorder is added only when an onreorderitem event is defined for this property; the
     * helper also gets the adapter.
     */
    private void addReorderItemsFeature() {
        if (hasOnReorderItemEvent()) {
            final ReorderItemsHelperCallback helperReorderItemsHelperCallback = new ReorderItemsHelperCallback(
                    this, listAdapter, false);

            final ItemTouchHelper itemTouchReorderItemsHelper = new ItemTouchHelper(helperReorderItemsHelperCallback);
            itemTouchReorderItemsHelper.attachToRecyclerView(this);
        }
    }

    /**
     * True when neither the edit bit (1) nor the view bit (2) is set; for example a mask of 0 or 4
     * gives true, and 1, 2 or 3 give false.
     */
    public boolean isNotAllowingViewOrEdit() {
        return ((getMaskEdit() & 1) <= 0
                && (getMaskEdit() & 2) <= 0
        );
    }

    /**
     * Event callbacks are looked up by event name and property on the owning data object; a null
     * holder means no script is attached.
     */
    public boolean hasOnDismissItemEvent() {
        final EventHolderList evtOnDismissItem = dataObject.getEventCallback("ondismissitem", sPropName);
        return evtOnDismissItem != null;
    }

    public boolean hasOnReorderItemEvent() {
        final EventHolderList evtOnReorderItem = dataObject.getEventCallback("onreorderitem", sPropName);
        return evtOnReorderItem != null;
    }

    /**
     * Deleting needs edit or view rights in nMaskEdit and bit 4 in the collection mask. With the
     * default collection mask 255 and edit enabled (mask 1), swipe-to-delete is on; with
     * collection mask 3 it is off.
     */
    private boolean isDeleteRowAllowed() {
        if (isNotAllowingViewOrEdit()) {
            return false;
        }

        return ((getCollMask() & 4) > 0);
    }

    public void setMaskEdit(int nMaskEdit) {
        this.nMaskEdit = nMaskEdit;
    }

    public int getMaskEdit() {
        return nMaskEdit;
    }

    public String getMask() {
        return sMask;
    }

    public String getContentsName() {
        return sContentsName;
    }

    /**
     * Gets the base app value
     *
     * @return the application value of base context
     */
    @NonNull
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    /**
     * Starts a full reload of the first page. If a load is still executing, it is asked to cancel
     * and this method is posted to run again. That run repeats the same check, so the new load
     * starts only once the old task has stopped executing.
     */
    public void startProgressThread(String sRefreshIndex) throws Exception {
        if (backgroundContentThread != null) {
            if (backgroundContentThread.isExecuting()) {
                backgroundContentThread.cancel(false);
                if (startProgressRunnable != null) {
                    handler.removeCallbacks(startProgressRunnable);
                    Thread.sleep(100);
                }
                startProgressRunnable = new StartProgressRunnable(this, sRefreshIndex);
                handler.post(startProgressRunnable);
                return;
            }

            // The old task is no longer executing: any pending restart is dropped, and a task
            // whose status is still RUNNING gets a short wait and a cancel before it is replaced.
            if (startProgressRunnable != null) {
                handler.removeCallbacks(startProgressRunnable);
            }
            startProgressRunnable = null;

            if (backgroundContentThread.getStatus() == AsyncTask.Status.RUNNING) {
                Thread.sleep(100);
                backgroundContentThread.cancel(false);
            }
        }

        // Macros are evaluated against the collection before the new task reads it, and footer
        // state 0 disables the list and shows the loading footer.
        MacroUtils.EvaluateMacros(dataObject, dataObject.Contents(getContentsName()), sMacros);
        updateFooterState(0);

        // A full reload passes true and the refresh index; getMoreRecords passes false and null
        // for the same two arguments.
        backgroundContentThread = new BackgroundContentThread(this,
                dataObject.Contents(getContentsName()), contentDataLayout, listAdapter,
                true, sRefreshIndex, nRecordsLimit);

        // On Honeycomb and later the executor follows load-async; older versions have no
        // executeOnExecutor, so plain execute is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync) {
                backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            backgroundContentThread.execute(true);
        }
    }

    /**
     * Loads the next page. It waits up to one second for the previous task. If that wait throws,
     * because of a timeout, cancellation or a task error, the exception leaves this method and no
     * new task starts.
     */
    @Override
    public void getMoreRecords() throws Exception {
        if (backgroundContentThread != null) {
            backgroundContentThread.get(1000, TimeUnit.MILLISECONDS);
        }

        backgroundContentThread = new BackgroundContentThread(this,
                dataObject.Contents(getContentsName()), dataLayout,
                listAdapter, false, null, nRecordsLimit);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync) {
                backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            backgroundContentThread.execute(true);
        }
    }

    /**
     * Applies new masks and reloads. A non-empty collection mask replaces nCollMask, and
     * Integer.valueOf throws on non-numbers. The collection's refreshindex variable is passed as
     * text to startProgressThread.
     */
    public void refresh(int nMaskEdit, String sCollMask) throws Exception {
        setMaskEdit(nMaskEdit);

        if (!TextUtils.isEmpty(sCollMask)) {
            nCollMask = Integer.valueOf(sCollMask);
        }

        if (dataObject == null) {
            return;
        }

        IXoneCollection xoneContents = dataObject.Contents(getContentsName());

        // Check selected item parameter
        Object objSelectedItem = xoneContents.getVariables("selecteditem");

        if (objSelectedItem != null) {
            if (objSelectedItem instanceof String) {
                try {
                    nSelectedItem = Integer.valueOf((String) objSelectedItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                nSelectedItem = NumberUtils.SafeToInt(objSelectedItem);
            }

            // The selecteditem variable works as a one-time request: a numeric string or a number
            // sets the selection, and clearing it stops the next refresh from applying it again.
            xoneContents.setVariables("selecteditem", null);
            listAdapter.setSelectedItem(nSelectedItem);
        }

        startProgressThread(StringUtils.SafeToString(xoneContents.getVariables("refreshindex")));
    }

    public int getCollMask() {
        return nCollMask;
    }

    /**
     * This method will be called by XONE Droid when swiping an item. It will be responsible for
     * either doing events, removing the item from the tree or both.
     *
     * @param viewHolder The view holder of the item that has been swiped
     * @return True if action has been properly consumed, false otherwise
     */
    public boolean executeOnDismissItem(
            final XOneRecyclerViewHolder viewHolder) {
        final EventHolderList evtOnContentClick = dataObject.getEventCallback("ondismissitem", sPropName);

        if (evtOnContentClick != null) {
            return runOnDismissItemEvent(viewHolder, evtOnContentClick);
        }

        return false;
    }

    /**
     * This method will be called by XONE Droid when reordering an item.
     *
     * @param viewHolder The view holder of the item that has been moved
     * @return True if action has been properly consumed, false otherwise
     */
    public boolean executeOnReorderItem(
            final XOneRecyclerViewHolder viewHolder, int previousPosition, int currentPosition) {
        final EventHolderList evtOnReorderItem = dataObject.getEventCallback("onreorderitem", sPropName);
        if (evtOnReorderItem != null) {
            return runOnReorderItemEvent(viewHolder, evtOnReorderItem, previousPosition, currentPosition);
        }

        return false;
    }

    /**
     * This method will be called by XONE Droid when an item is marked as <code>SELECTED</code>
     *
     * @param nPosition The position of the item
     * @param objId     The ID of the item
     * @return True if action has been properly consumed, false otherwise
     */
    private boolean executeSelectedItem(int nPosition, Object objId) {
        // An onselecteditem script comes first. Without one, the contents' selecteditem node is
        // run, and false comes back only when that node is missing or the collection cannot be
        // read.
        final EventHolderList evtOnContentClick = dataObject.getEventCallback("onselecteditem", sPropName);

        if (evtOnContentClick != null) {
            return runOnContentClickEvent(nPosition, objId, evtOnContentClick);
        }

        return executeSelectedItemNode(nPosition, objId);
    }

    /**
     * Wraps the row and its position in an event object, passes it to the script as argument "e"
     * and runs the callback on the serial executor. It returns true even when the row could not be
     * resolved; it serves both the selection and long-press events.
     */
    private boolean runOnContentClickEvent(int nPosition, Object objId,
                                           EventHolderList evtHolder) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();
        final ArrayList<CXoneNameValuePair> alArgs = new ArrayList<>();

        IXoneObject itemDataObject = getItemDataObject(nPosition, objId);

        EventOnContentItemClick evClickedItem = new EventOnContentItemClick(
                dataObject.getOwnerApp(), itemDataObject, sPropName);
        evClickedItem.position = nPosition;
        alArgs.add(new CXoneNameValuePair("e", evClickedItem));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(
                xoneActivity, evClickedItem.objItem, xoneActivity.getHandler(), evtHolder, alArgs.toArray(), null, null);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    /**
     * Runs the ondismissitem script for the swiped row, then brings the list in line with the
     * data. If the row's ID is still in the collection the row is redrawn in place; otherwise it
     * is removed from the adapter. Then any script result object's added, removed and modified
     * index arrays are applied in that order.
     */
    private boolean runOnDismissItemEvent(final XOneRecyclerViewHolder viewHolder, EventHolderList evtHolder) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();
        // Position and ID are read from the holder before the script runs; the finish callback
        // uses these saved values, not the holder.
        final int nPosition = viewHolder.getAdapterPosition();
        final Object objId = viewHolder.getDataObjectId();
        final ArrayList<CXoneNameValuePair> alArgs = new ArrayList<>();
        final IXoneObject itemDataObject = getItemDataObject(nPosition, objId);

        if (itemDataObject == null) {
            throw new NullPointerException("Cannot obtain item at position " + nPosition);
        }

        EventOnDismissItemClick evDismissedItem = new EventOnDismissItemClick(
                dataObject.getOwnerApp(), itemDataObject, sPropName);
        evDismissedItem.position = nPosition;
        alArgs.add(new CXoneNameValuePair("e", evDismissedItem));

        // The event runs with the list's own data object as its context; the row reaches the
        // script only through the event object.
        EventCallbackAsyncTask task = new EventCallbackAsyncTask(
            xoneActivity, dataObject, xoneActivity.getHandler(), evtHolder, alArgs.toArray(),
            null,
            new EventCallbackAsyncTask.OnEventFinishedCallback() {

                @Override
                public void onEventFinished(ArrayList<Object> alResultArgs) {
                    try {
                        final ArrayList<IXoneObject> arrCollectionObjects = getDataCollectionObjects(itemDataObject);

                        // Example: the user swipes adapter row 3, whose ID is 42. If the script
                        // deletes record 42, adapter row 3 is removed; if the record is still
                        // there, row 3 is only redrawn.
                        if (isSwipedItemStillPresent(objId, arrCollectionObjects)) {
                            listAdapter.notifyItemChanged(nPosition);
                        } else {
                            listAdapter.removeItem(nPosition);
                        }

                        for (Object evResult : alResultArgs) {
                            if (evResult instanceof NativeObject) {
                                final NativeObject nBufferAddBufferResult = (NativeObject) evResult;
                                // The arrays hold collection indexes. Added and modified rows are
                                // read from the row's owner collection at those indexes, so they
                                // must be positions in the collection after the script ran.
                                final int[] nAddedIndexes = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "added", null);
                                final int[] nRemovedIndexes = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "removed", null);
                                final int[] nModifiedIndexes = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "modified", null);

                                // Update view
                                if (nAddedIndexes != null) {
                                    final IXoneCollection xcontent = itemDataObject.getOwnerCollection();
                                    for (int i : nAddedIndexes) {
                                        listAdapter.addItem(i, xcontent.get(i));
                                    }
                                }

                                if (nRemovedIndexes != null) {
                                    for (int i : nRemovedIndexes) {
                                        listAdapter.removeItem(i);
                                    }
                                }

                                if (nModifiedIndexes != null) {
                                    final IXoneCollection xcontent = itemDataObject.getOwnerCollection();
                                    for (int i : nModifiedIndexes) {
                                        listAdapter.modifyItem(i, xcontent.get(i));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            }
        );

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    /**
     * Same flow as the dismiss handler, but the event carries the previous and current positions.
     * After the script, the row at the holder's adapter position at call time is redrawn if its ID
     * is still present, else removed, and result arrays are applied the same way.
     */
    private boolean runOnReorderItemEvent(final XOneRecyclerViewHolder viewHolder, EventHolderList evtHolder, int previousPosition, int currentPosition) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();
        final int nPosition = viewHolder.getAdapterPosition();
        final Object objId = viewHolder.getDataObjectId();
        final ArrayList<CXoneNameValuePair> alArgs = new ArrayList<>();
        final IXoneObject itemDataObject = getItemDataObject(nPosition, objId);

        if (itemDataObject == null) {
            throw new NullPointerException("Cannot obtain item at position " + nPosition);
        }

        EventOnReorderItem evReorderedItem = new EventOnReorderItem(
                dataObject.getOwnerApp(), itemDataObject, sPropName);

        evReorderedItem.previousPosition = previousPosition;
        evReorderedItem.currentPosition = currentPosition;
        alArgs.add(new CXoneNameValuePair("e", evReorderedItem));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(
            xoneActivity, dataObject, xoneActivity.getHandler(), evtHolder, alArgs.toArray(),
            null,
            new EventCallbackAsyncTask.OnEventFinishedCallback() {

                @Override
                public void onEventFinished(ArrayList<Object> alResultArgs) {
                    try {
                        final ArrayList<IXoneObject> arrCollectionObjects = getDataCollectionObjects(itemDataObject);

                        if (isSwipedItemStillPresent(objId, arrCollectionObjects)) {
                            listAdapter.notifyItemChanged(nPosition);
                        } else {
                            listAdapter.removeItem(nPosition);
                        }

                        for (Object evResult : alResultArgs) {
                            if (evResult instanceof NativeObject) {
                                final NativeObject nBufferAddBufferResult = (NativeObject) evResult;
                                final int[] nAdded = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "added", null);
                                final int[] nRemoved = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "removed", null);
                                final int[] nModified = RhinoUtils.SafeGetIntArray(nBufferAddBufferResult, "modified", null);

                                // Update view
                                if (nAdded != null) {
                                    final IXoneCollection xcontent = itemDataObject.getOwnerCollection();
                                    for (int i : nAdded) {
                                        listAdapter.addItem(i, xcontent.get(i));
                                    }
                                }

                                if (nRemoved != null) {
                                    for (int i : nRemoved) {
                                        listAdapter.removeItem(i);
                                    }
                                }

                                if (nModified != null) {
                                    final IXoneCollection xcontent = itemDataObject.getOwnerCollection();
                                    for (int i : nModified) {
                                        listAdapter.modifyItem(i, xcontent.get(i));
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            }
        );

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    /**
     * Compares the ID's text, parsed as a long, with each object's getId(); "42" or Integer 42
     * matches an object with id 42. A non-numeric ID makes Long.parseLong throw, and the callers'
     * catch passes that to handleError.
     */
    private boolean isSwipedItemStillPresent(Object objId, ArrayList<IXoneObject> arrCollectionObjects) {
        for (IXoneObject item : arrCollectionObjects) {
            if (item.getId() == Long.parseLong(objId.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a list of every object in the row's owner collection, read by index; it is empty
     * when the row or its collection is null. Each item is loaded through get, so the cost grows
     * with the collection size.
     */
    private ArrayList<IXoneObject> getDataCollectionObjects(IXoneObject itemDataObject) {
        ArrayList<IXoneObject> arrCollectionObjects = new ArrayList<>();

        if (itemDataObject == null) {
            return arrCollectionObjects;
        }

        IXoneCollection ownerCollection = itemDataObject.getOwnerCollection();

        if (ownerCollection == null) {
            return arrCollectionObjects;
        }

        for (long i = 0, total = ownerCollection.getCount(); i < total; i++) {
            arrCollectionObjects.add(ownerCollection.get(i));
        }

        return arrCollectionObjects;
    }

    /**
     * Runs the contents' selecteditem node on the tapped row. The row is found by key for a
     * non-empty String ID, by index for any other ID (cast to Integer), and by position when the
     * ID is null or empty. Returns false when there is no node or no collection, and true
     * otherwise, even when no row is found.
     */
    private boolean executeSelectedItemNode(int nPosition, Object objId) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

        IXmlNode sRowSelectedNode = XoneContentBase.getSelectedItemNode(dataObject, getContentsName());

        if (sRowSelectedNode == null) {
            return false;
        }

        IXoneObject rowObject;
        IXoneCollection xoneContents = SafeContents(dataObject, getContentsName());

        if (xoneContents == null) {
            return false;
        }

        if (objId != null) {
            if (objId instanceof String) {
                if (!TextUtils.isEmpty((String) objId)) {
                    rowObject = SafeGet(xoneContents, (String) objId);
                } else {
                    rowObject = xoneContents.get(nPosition);
                }
            } else {
                rowObject = xoneContents.get(((Integer) objId).intValue());
            }
        } else {
            rowObject = xoneContents.get(nPosition);
        }

        if (rowObject == null) {
            return true;
        }

        // The highlight follows show-selected-item: the tapped position is marked, or with the
        // setting off any highlight is cleared with -1.
        if (bShowSelectedItem) {
            listAdapter.setSelectedItem(nPosition);
            this.nSelectedItem = nPosition;
        } else {
            listAdapter.setSelectedItem(-1);
        }

        // The node named selecteditem runs for the row on the serial executor, queued behind other
        // serial tasks in the process.
        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(xoneActivity,
                rowObject, handler, "selecteditem", 0, false, null, null);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    /**
     * This method will be called by XONE Droid when an item is "long-pressed"
     *
     * @param nPosition The position of the item
     * @param objId     The ID of the item
     * @return True if action has been properly consumed, false otherwise
     */
    public boolean executeLongPressItem(int nPosition, Object objId) {
        // Same order as selection: an onlongpressitem script if there is one, otherwise the
        // contents' longpressitem node.
        final EventHolderList evtOnContentClick = dataObject.getEventCallback("onlongpressitem", sPropName);

        if (evtOnContentClick != null) {
            return runOnContentClickEvent(nPosition, objId, evtOnContentClick);
        }

        return executeLongPressItemNode(nPosition, objId);
    }

    /**
     * Unlike the selection path, this returns false when the row cannot be resolved, so the caller
     * sees the long press as not handled.
     */
    private boolean executeLongPressItemNode(int nPosition, Object objId) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

        IXmlNode sRowLongPressNode = XoneContentBase.getLongPressItemNode(dataObject, getContentsName());

        if (sRowLongPressNode == null) {
            return false;
        }

        IXoneObject rowObject = getItemDataObject(nPosition, objId);

        if (rowObject == null) {
            return false;
        }

        if (bShowSelectedItem) {
            listAdapter.setSelectedItem(nPosition);
            this.nSelectedItem = nPosition;
        } else {
            listAdapter.setSelectedItem(-1);
        }

        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(xoneActivity, rowObject,
                handler, "longpressitem");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }

        return true;
    }

    /**
     * Resolves a row object. A non-empty String ID is a key looked up through SafeGet; any other
     * non-null ID is cast to Integer and used as an index; a null or empty ID falls back to the
     * position. Returns null when the collection cannot be read or the key lookup fails.
     */
    @Nullable
    private IXoneObject getItemDataObject(int nPosition, Object objId) {
        IXoneObject rowObject;
        IXoneCollection xoneContents = SafeContents(dataObject, getContentsName());
        if (xoneContents == null) {
            return null;
        }

        if (objId != null) {
            if (objId instanceof String) {
                if (!TextUtils.isEmpty((String) objId)) {
                    rowObject = SafeGet(xoneContents, (String) objId);
                } else {
                    rowObject = xoneContents.get(nPosition);
                }
            } else {
                rowObject = xoneContents.get(((Integer) objId).intValue());
            }
        } else {
            rowObject = xoneContents.get(nPosition);
        }

        return rowObject;
    }

    /**
     * This method will be called by XONE Droid when an item is marked as <code>SELECTED</code>
     * and we're working with a collection that does not have an event attached to it.
     *
     * @param nPosition The position of the item
     * @param objId     The ID of the item
     */
    private void checkIfRowSelectedAttribute(int nPosition, Object objId) throws Exception {
        // The highlight is updated before the row is looked up, so it changes even if the row
        // turns out to be missing.
        if (bShowSelectedItem) {
            listAdapter.setSelectedItem(nPosition);
            this.nSelectedItem = nPosition;
        } else {
            listAdapter.setSelectedItem(-1);
        }

        IXoneCollection xoneContents = dataObject.Contents(getContentsName());

        if (xoneContents == null) {
            return;
        }

        IXoneObject rowObject;
        if (objId != null) {
            if (objId instanceof String) {
                if (!TextUtils.isEmpty((String) objId)) {
                    rowObject = xoneContents.get((String) objId);
                } else {
                    rowObject = xoneContents.get(nPosition);
                }
            } else {
                rowObject = xoneContents.get(((Integer) objId).intValue());
            }
        } else {
            rowObject = xoneContents.get(nPosition);
        }

        if (rowObject == null) {
            return;
        }

        // If a property of the collection carries a row-selected attribute that reads as true, it
        // acts as a single-choice flag: every other position is set to 0 and the chosen row to 1.
        // Tapping position 2 of 5 writes 0 to rows 0, 1, 3 and 4 and 1 to row 2.
        String sCaption = null;
        IXmlNode rowSelectedAttribute = xoneContents.getProperties()
                .SelectSingleNode("prop",
                        "row-selected", true);
        if (rowSelectedAttribute != null) {
            sCaption = rowSelectedAttribute.getAttrValue("name");
            final String sRowSelected = xoneContents.FieldPropertyValue(sCaption,
                    "row-selected");
            final boolean bRowSelected = StringUtils.ParseBoolValue(sRowSelected, false);
            if (bRowSelected) {
                for (int i = 0; i < xoneContents.getCount(); i++) {
                    if (i == nPosition) {
                        continue;
                    }
                    xoneContents.get(i).put(sCaption, 0L);
                }

                // Selected item
                rowObject.put(sCaption, 1L);
            }
        }

        // The redraw is requested through a handler message tagged with the property name, not by
        // calling the adapter directly.
        refreshListAdapter();
    }

    /**
     * Get IXoneCollection without exception
     *
     * @param xContents  The contents
     * @param sContentsName The contents name
     * @return IXoneCollection if OK. <code>NULL</code> if not
     */
    @Nullable
    public static IXoneCollection SafeContents(IXoneObject xContents, String sContentsName) {
        try {
            return xContents.Contents(sContentsName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an objects from the IXoneCollection without exception
     *
     * @param xoneContents  The contents
     * @param objId         The object id
     * @return IXoneObject if OK. <code>NULL</code> if not
     */
    @Nullable
    public static IXoneObject SafeGet(IXoneCollection xoneContents, String objId) {
        try {
            return xoneContents.get(objId);
        } catch (Exception e) {
            // If there was an error that mean that the rowObject is not
            // right so a NULL pointer is
            // assigned.
            return null;
        }
    }

    /**
     * Ejecuta un nodo en particular basado en un objeto/propiedad en particular
     *
     * @param objId       The object ID, may be a String or an Integer
     * @param propName    The property name
     * @param vDataSource Generic object, used from XOneButton
     */
    private void executeNode(Object objId, String propName, View vDataSource) {
        final XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

        IXoneCollection xoneContents = SafeContents(dataObject, getContentsName());
        if (xoneContents == null) {
            return;
        }

        IXoneObject rowObject;
        // Unlike getItemDataObject, there is no position fallback: a String is always a key, and
        // anything else must be an Integer index.
        if (objId instanceof String) {
            rowObject = SafeGet(xoneContents, (String) objId);
        } else {
            rowObject = xoneContents.get(((Integer) objId).intValue());
        }

        if (rowObject == null) {
            return;
        }

        try {
            if (StringUtils.IsEmptyString(propName)) {
                return;
            }

            // Only the property's method attribute is read. It accepts executenode(name) and
            // fireevent(name), with the prefix matched in any letter case; for example
            // "ExecuteNode(save)" runs the node save on this row.
            String sMethod = rowObject.FieldPropertyValue(propName, "method");

            if (StringUtils.IsEmptyString(sMethod)) {
                return;
            }

            sMethod = sMethod.trim();
            if (sMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                int nFirstSeparator = sMethod.indexOf("(");
                int nLastSeparator = sMethod.lastIndexOf(")");
                // "executenode" is 11 characters, so the opening bracket must be at index 11 or
                // later and before the last ")"; "executenode (x)" with a space also passes.
                if (nFirstSeparator > 10 && nFirstSeparator < nLastSeparator) {
                    String sNodeName = sMethod.substring(nFirstSeparator + 1, nLastSeparator);
                    if (StringUtils.IsEmptyString(sNodeName)) {
                        return;
                    }

                    // The node must exist in the contents definition; a missing node throws, and
                    // the catch at the end reports it.
                    IXmlNode sXoneAppNode = XoneContentBase.getItemNode(rowObject,
                            getContentsName(), sNodeName);
                    if (sXoneAppNode == null) {
                        throw new IllegalArgumentException("Error, node " + sNodeName + " not found");
                    }

                    // A button source is handed to the task together with the activity's handler;
                    // any other source uses this view's handler.
                    if (vDataSource instanceof XOneButton) {
                        if (!StringUtils.IsEmptyString(sNodeName)) {
                            ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(xoneActivity,
                                    rowObject, xoneActivity.getHandler(), sNodeName,
                                    (XOneButton) vDataSource);

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                        }
                    } else {
                        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(xoneActivity,
                                rowObject, handler, sNodeName);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    }
                }
            } else if (sMethod.toLowerCase(Locale.US).startsWith("fireevent")) {
                int nFirstSeparator = sMethod.indexOf("(");
                int nLastSeparator = sMethod.lastIndexOf(")");
                // "fireevent" is 9 characters, so the bracket must be at index 9 or later. The
                // event runs on the parent's activity and UI handler.
                if (nFirstSeparator > 8 && nFirstSeparator < nLastSeparator) {
                    String sEventName = sMethod.substring(nFirstSeparator + 1, nLastSeparator);
                    if (StringUtils.IsEmptyString(sEventName)) {
                        return;
                    }

                    ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(vParent.getXoneActivity(),
                            rowObject, vParent.getUiHandler(), sEventName);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing node, is shown through ErrorsJobs with an empty
            // caption.
            ErrorsJobs.ErrorMessage(handler, "", e, rowObject.getOwnerApp());
        }
    }

    /**
     * Implementation of the onClick() callback
     */
    @Override
    public void onClick(View v) {
        final int nID = v.getId();

        try {
            // The new-object button opens the collection's edit screen for a new record, and only
            // when the edit bit is set; the result comes back to the activity with
            // ACTIVITY_EDIT_ITEM.
            if (nID == R.id.contentnewobjectbutton) {
                XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

                xoneActivity.updateLastFocusedView();

                if ((getMaskEdit() & 1) > 0) {
                    xoneActivity.setSelectedView(this);
                    xoneActivity.setPropSelected(sPropName);

                    IXoneCollection contents = SafeContents(dataObject, getContentsName());

                    if (contents == null) {
                        throw new NullPointerException("Cannot obtain target collection");
                    }

                    Intent intent = XoneBaseActivity.getTargetEditView(contents);
                    intent.putExtra("contentName", getContentsName());
                    intent.putExtra("parentID", xoneActivity.getActivityID());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);

                    xoneActivity.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                }
            } else if (nID == R.id.contentrefresh) {
                // With edit-in-row on, the refresh button takes focus before the activity records
                // the last focused view, then the list reloads with the current masks.
                if (listAdapter.isEditInRow()) {
                    v.requestFocusFromTouch();
                }
                ((XoneBaseActivity) getContext())
                        .updateLastFocusedViewWithException();

                refresh(getMaskEdit(), sMask);
            }

            // This chain runs for every click, including the two buttons above, and does nothing
            // unless edit-in-row is on. Each branch first records the row position found by
            // walking up to this list. Buttons and plain views go to the edit-in-row dispatcher
            // with the parent's scroll offsets; other IXoneView controls run their method
            // attribute through executeNode.
            if (v instanceof XOneButton) {
                if (!listAdapter.isEditInRow()) {
                    return;
                }

                nSelectedItem = getCurrentViewListPosition(v);

                listAdapter.setRealSelectedItem(nSelectedItem);

                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(getDataObject(), this, getContentsName(),
                            v, ((View) vParent).getScrollX(),
                            ((View) vParent).getScrollY());
                }
            } else if (v instanceof IXoneView) {
                if (!listAdapter.isEditInRow()) {
                    return;
                }

                nSelectedItem = getCurrentViewListPosition(v);

                listAdapter.setRealSelectedItem(nSelectedItem);

                Object objContainerId = XoneBaseActivity.findViewContainerObjectId(v);
                if (objContainerId != null) {
                    executeNode(objContainerId, (String) v.getTag(), v);
                }
            } else {
                if (!listAdapter.isEditInRow()) {
                    return;
                }

                nSelectedItem = getCurrentViewListPosition(v);

                listAdapter.setRealSelectedItem(nSelectedItem);

                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(this.dataObject, this, getContentsName(),
                            v, ((View) vParent).getScrollX(),
                            ((View) vParent).getScrollY());
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The touch is always handled by RecyclerView first, and on Lollipop and later its result is
     * returned at once. Below that, nested scrolling is driven here: a down touch starts vertical
     * nested scrolling only while the last item is not yet visible, cancel stops it, and up makes
     * this list the activity's selected view and property.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getContext() == null) {
            return super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();
        final boolean ret = super.onTouchEvent(event);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return ret;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                final LayoutManager layout = getLayoutManager();

                if (layout instanceof LinearLayoutManager) {
                    final LinearLayoutManager linearLayout = (LinearLayoutManager) layout;
                    if (getAdapter() != null) {
                        if (getChildCount() >= 0
                                && linearLayout.findLastVisibleItemPosition() < getAdapter()
                                .getItemCount() - 1) {
                            startNestedScroll(RecyclerView.SCROLL_AXIS_VERTICAL);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            case MotionEvent.ACTION_UP:
                ((XoneBaseActivity) getContext()).setSelectedView(this);
                ((XoneBaseActivity) getContext()).setPropSelected(sPropName);
                break;
        }

        return ret;
    }

    /**
     * @return the dataObject
     */
    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Errors go to the host activity's handler; with a null context they are only printed.
     */
    @Override
    public void handleError(Throwable e) {
        final XoneBaseActivity activity = getParentActivity();

        if (activity != null) {
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation in a themed dialog; accepting hands the holder to the adapter's
     * OnRemoveListener and cancelling hands it to OnDismissListener.
     */
    public void removeItem(@NonNull final XOneRecyclerViewHolder holder) {

        final AlertDialog.Builder dlgBuilder = UiUtils
                .getNewThemedAlertDialogBuilder(getContext(),
                        xoneApp.get().getAppTheme());

        dlgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dlgBuilder.setTitle(R.string.delete);
        dlgBuilder.setMessage(R.string.deletequestion);
        dlgBuilder.setPositiveButton(R.string.aceptar,
            new XOneRecyclerListAdapter.OnRemoveListener(this, listAdapter, holder));
        dlgBuilder.setNegativeButton(R.string.cancel,
            new XOneRecyclerListAdapter.OnDismissListener(this, listAdapter, holder));

        final AlertDialog dlgRemoveItem = dlgBuilder.create();
        dlgRemoveItem.setOwnerActivity(getParentActivity());
        dlgRemoveItem.show();
    }

    /**
     * @return the bIsListViewRefreshing
     */
    @Override
    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    public XOneRecyclerListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Posted to this view's message queue, so the adapter is notified later on the UI thread; the
     * runnable holds the adapter only weakly.
     */
    public void notifyDataSetChanged(){

        post(new NotifyDataSetChangedRunnable(getListAdapter()));
    }

    /**
     * @return the bRecordsEof
     */
    @Override
    public boolean getRecordsEof() {
        return bRecordsEof;
    }

    /**
     * @return the nLastIndexObjectView
     */
    @Override
    public int getLastIndexObjectView() {
        return nLastIndexObjectView;
    }

    /**
     * @param bIsListViewRefreshing the bIsListViewRefreshing to set
     */
    @Override
    public void setIsListViewRefreshing(boolean bIsListViewRefreshing) {
        this.bIsListViewRefreshing = bIsListViewRefreshing;
    }

    /**
     * @param nLastIndexObjectView the nLastIndexObjectView to set
     */
    @Override
    public void setLastIndexObjectView(int nLastIndexObjectView) {
        this.nLastIndexObjectView = nLastIndexObjectView;
    }

    /**
     * @param bRecordsEof the bRecordsEof to set
     */
    @Override
    public void setRecordsEof(boolean bRecordsEof) {
        this.bRecordsEof = bRecordsEof;
    }

    /**
     * Sends a DATALIST_ADAPTER_NOTIFY_CHANGE message carrying this property name in the "prop"
     * bundle entry to the parent's handler, instead of touching the adapter.
     */
    @Override
    public void refreshListAdapter() {
        final Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
        final Bundle data = new Bundle();
        data.putString("prop", sPropName);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    /**
     * Same messaging path as refreshListAdapter, with the footer state in arg2; updateFooterState
     * shows what each state does.
     */
    @Override
    public void refreshFooter(int nState) {
        final Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
        msg.arg2 = nState;
        final Bundle data = new Bundle();
        data.putString("prop", sPropName);
        msg.setData(data);

        handler.sendMessage(msg);
    }

    /**
     * Update the footer's state
     *
     * @param nState The new state value
     */
    @Override
    public void updateFooterState(int nState) {

        // State 0 means loading: the list is disabled and the footer shows an animated image and
        // the loading text. State 2 only notifies the adapter. Any other state enables the list,
        // shows the no-data text when the last loaded index is 0, hides the footer once all
        // records are loaded, keeps it otherwise, then scrolls to the selected row.
        switch (nState) {
            case 0:
                setEnabled(false);

                if (getFooterView() != null) {
                    getFooterView().setVisibility(View.VISIBLE);
                    final ViewGroup.LayoutParams params = getFooterView()
                            .getLayoutParams();

                    if (params != null) {
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        getFooterView().setLayoutParams(params);
                    }

                    ImageView imgFooter = getFooterView()
                            .findViewById(R.id.footerimg);

                    if (imgFooter != null) {
                        if (bShowLoading) {
                            imgFooter.setVisibility(View.VISIBLE);
                            // This animation is a vertical slide from 36 pixels above back to
                            // rest, repeated every second until a later state removes it.
                            Animation animRotate = new TranslateAnimation(0.0f, 0.0f, -36.0f, 0.0f);

                            animRotate.setRepeatCount(Animation.INFINITE);
                            animRotate.setDuration(1000);
                            imgFooter.setAnimation(animRotate);
                        } else {
                            imgFooter.setVisibility(View.GONE);
                        }
                    }

                    TextView tvFooter = getFooterView()
                            .findViewById(R.id.footertxt);

                    if (tvFooter != null) {
                        if (bShowLoading) {
                            tvFooter.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(sLoadingText)) {
                                tvFooter.setText(sLoadingText);
                            } else {
                                tvFooter.setText(R.string.loading);
                            }
                        } else {
                            tvFooter.setVisibility(View.GONE);
                        }
                    }
                }

                notifyDataSetChanged();
                break;
            case 2:
                notifyDataSetChanged();
                break;
            default:
                setEnabled(true);

                try {
                    if (getLastIndexObjectView() == 0) {
                        if (getFooterView() != null) {
                            getFooterView().setVisibility(View.VISIBLE);

                            ImageView imgFooter = getFooterView()
                                    .findViewById(R.id.footerimg);

                            if (imgFooter != null) {
                                if (imgFooter.getAnimation() != null) {
                                    imgFooter.getAnimation().setDuration(0);
                                    imgFooter.setAnimation(null);
                                }
                                imgFooter.setVisibility(View.GONE);
                            }

                            TextView tvFooter = getFooterView()
                                    .findViewById(R.id.footertxt);

                            if (tvFooter != null) {
                                if (bShowNoData) {
                                    tvFooter.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(sNoDataText)) {
                                        tvFooter.setText(sNoDataText);
                                    } else {
                                        tvFooter.setText(R.string.nodata);
                                    }
                                } else {
                                    tvFooter.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        if (getRecordsEof()) {
                            if (getFooterView() != null) {
                                getFooterView().setVisibility(View.GONE);
                                final ViewGroup.LayoutParams params = getFooterView()
                                        .getLayoutParams();
                                if (params != null) {
                                    // When all records are loaded the footer is both GONE and
                                    // given a 5-pixel height, and its animation is stopped.
                                    params.height = 5;
                                    getFooterView().setLayoutParams(params);
                                }

                                ImageView imgFooter = getFooterView()
                                        .findViewById(R.id.footerimg);

                                if (imgFooter != null) {
                                    if (imgFooter.getAnimation() != null) {
                                        imgFooter.getAnimation().setDuration(0);
                                        imgFooter.setAnimation(null);
                                    }
                                }
                            }
                        } else {
                            if (getFooterView() != null) {
                                getFooterView().setVisibility(View.VISIBLE);
                                ViewGroup.LayoutParams params = getFooterView().getLayoutParams();

                                if (params != null) {
                                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    getFooterView().setLayoutParams(params);
                                }
                            }
                        }
                    }

                    notifyDataSetChanged();

                    // After a finished load the selected row, if any and if highlighting is on, is
                    // scrolled into view.
                    if (nSelectedItem >= 0 && bShowSelectedItem) {
                        final RecyclerView.LayoutManager layout = getLayoutManager();
                        if (layout != null) {
                            layout.scrollToPosition(nSelectedItem);
                        }
                    }
                } catch (Exception e) {
                    // Failures here are only printed, so a footer problem does not reach the
                    // loader that called this.
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Result from an edit screen. It is ignored when it carries no ID; otherwise it is handed to
     * the selected child list if there is one, followed by a redraw request.
     */
    @Override
    public void doResultMapColl(Intent data) {
        if (TextUtils.isEmpty(data.getStringExtra("ID"))) {
            return;
        }

        if (vSelected instanceof ICollectionListView) {

            try {
                ((ICollectionListView) vSelected).doResultMapColl(data);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        }
    }

    /**
     * Does nothing for this list; the no-argument cleanAll further down is the one passed to the
     * parent.
     */
    @Override
    public void cleanAll(boolean bCleanListContents, boolean bCleanMfdObjectCache) {

    }

    @Override
    public void addViewToContentList(View vContent) {
    }

    /**
     * This overload does nothing; the list is built only through the createView overload above.
     */
    @Override
    public void createView(Handler handler, String sPropName, XoneDataLayout layout, IXoneObject dataObject,
                           int nParentWidth, int nParentHeight, int nScreenWidth, boolean bFlag,
                           int nZoomX, int nZoomY) {
    }

    /**
     * Returns null, so setSelectedView(getSelectedView()) in OnItemClickedTaskCallback.update
     * clears vSelected.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public List<PropData> getListPropData() {
        return null;
    }

    /**
     * Returns null, so every footer branch in init and updateFooterState is skipped and only the
     * adapter notifications, enabling and scrolling take effect.
     */
    @Override
    public <T extends View> T getFooterView() {
        return null;
    }

    @Override
    public int getXOneHeight() {
        return 0;
    }

    @Override
    public int getXOneWidth() {
        return 0;
    }

    /**
     * Unchecked cast of the context; callers cast the result further to XoneBaseActivity.
     */
    @Override
    public <T extends Activity> T getParentActivity() {
        return (T) getContext();
    }

    @Override
    public void setSelectedView(View vSelected) {
        setSelectedView(vSelected, true);
    }

    /**
     * Saves the child and, if asked, records the activity's last focused view first. It then makes
     * this list the activity's selected view for sPropName, so value callbacks from other screens
     * come back here.
     */
    @Override
    public void setSelectedView(View vSelected, boolean bUpdateFocus) {
        XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

        this.vSelected = vSelected;

        if (bUpdateFocus) {
            xoneActivity.updateLastFocusedView();
        }

        xoneActivity.setSelectedView(this);
        xoneActivity.setPropSelected(sPropName);
    }

    /**
     * Writes a value chosen in another screen into the selected row. A child list handles it
     * itself; otherwise an UpdateFieldAsyncTask writes the value into the row behind vSelected
     * and, with bForceRefresh, redraws the previously and currently selected rows.
     */
    @Override
    public synchronized void setCurrentViewDataValue(final String sProp, final Object[] objValue,
                                                     final boolean bForceRefresh) {

        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentViewDataValue(sProp, objValue, bForceRefresh);
                refreshListAdapter();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        } else {
            UpdateFieldAsyncTask.Callback mCallback = new UpdateFieldAsyncTask.Callback() {

                @Override
                public void update() throws Exception {
                    XoneBaseActivity xoneActivity = (XoneBaseActivity) getParentActivity();

                    IXoneObject currentItem = getSelectedObject();

                    if (currentItem != null) {
                        xoneActivity.UpdateSyncDataObjecValueV3(currentItem, sProp, objValue, false, true);
                    }
                }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    if (bForceRefresh) {
                        refreshCurrentItem();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    ErrorsJobs.ErrorMessage(((XoneBaseActivity) getParentActivity()).getHandler(),
                            "", ex, xoneApp.getAppData());
                }
            };

            new UpdateFieldAsyncTask(mCallback).run();
        }
    }

    /**
     * Uses the property named by the selected control's tag, or its parent's tag.
     */
    @Override
    public synchronized void setCurrentViewDataValue(Object[] objValue,
                                                     boolean bForceRefresh) {
        setCurrentViewDataValue(getSelectedProperty(), objValue, bForceRefresh);
    }

    /**
     * Writes a date and time from a picker into the selected row. When both parts are given, both
     * are written. A time-type field whose mask is exactly "Hh#:#Mm" gets only the time. For other
     * fields, a date alone gets time "00:00:00", and a time alone takes the date from the sibling
     * editdatetext view.
     */
    @Override
    public synchronized void setCurrentDateTimeValue(final String sDateFrom, final String sTimeFrom,
                                                     final boolean bForceRefresh) {

        if (vSelected instanceof ICollectionListView) {
            ((ICollectionListView) vSelected).setCurrentDateTimeValue(sDateFrom, sTimeFrom, bForceRefresh);
            refreshListAdapter();
        } else {
            // Property, view and activity are captured before the task, so update uses the
            // selection as it was when this was called.
            final String sProp = getSelectedProperty();
            final View vViewSelected = getSelectedView();
            final XoneBaseActivity activity = ((XoneBaseActivity) vParent.getXoneActivity());

            UpdateFieldAsyncTask.Callback mCallback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                    IXoneObject currentItem = getSelectedObject();

                    if (currentItem == null
                            || TextUtils.isEmpty(sProp)) {
                        return;
                    }

                    if (!(TextUtils.isEmpty(sDateFrom))
                            && !(TextUtils.isEmpty(sTimeFrom))) {
                        activity.UpdateDataObjectValueV3(currentItem, sProp,
                                new String[] { sDateFrom, sTimeFrom }, false, true);
                    } else {
                        boolean bOnlyTime = false;
                        String fieldType = currentItem.FieldPropertyValue(sProp,
                                "type");
                        // Example: type "T..." with mask "Hh#:#Mm" and an empty sTimeFrom writes
                        // the text of the sibling edittimetext view as the only value.
                        if (fieldType.startsWith("T")
                                && StringUtils
                                .StringsAreEqual(
                                        "Hh#:#Mm",
                                        currentItem
                                                .FieldPropertyValue(
                                                        sProp,
                                                        "mask"))) {
                            bOnlyTime = true;
                        }

                        if (bOnlyTime) {
                            String sNewCurrentTime = "";
                            if (TextUtils.isEmpty(sTimeFrom)) {
                                LinearLayout viewParentLayout = (LinearLayout) vViewSelected
                                        .getParent();
                                TextView txtTimeField = (TextView) viewParentLayout
                                        .findViewById(R.id.edittimetext);
                                sNewCurrentTime = String
                                        .valueOf(txtTimeField.getText());
                            } else {
                                sNewCurrentTime = sTimeFrom;
                            }

                            activity.UpdateDataObjectValueV3(currentItem, sProp,
                                    new String[] { sNewCurrentTime }, false, true);
                        } else {

                            String sNewCurrentDate = sDateFrom;
                            String sNewCurrentTime = sTimeFrom;

                            if ((!TextUtils.isEmpty(sDateFrom))
                                    && (TextUtils.isEmpty(sTimeFrom))) {
                                sNewCurrentDate = sDateFrom;
                                sNewCurrentTime = "00:00:00";
                            } else if ((TextUtils.isEmpty(sDateFrom))
                                    && (!TextUtils.isEmpty(sTimeFrom))) {
                                LinearLayout viewParentLayout = (LinearLayout) vViewSelected
                                        .getParent();
                                TextView txtDateField = (TextView) viewParentLayout
                                        .findViewById(R.id.editdatetext);
                                sNewCurrentDate = String.valueOf(txtDateField
                                        .getText());
                                sNewCurrentTime = sTimeFrom;
                            }
                            activity.UpdateDataObjectValueV3(currentItem, sProp,
                                    new String[]{sNewCurrentDate, sNewCurrentTime},
                                    false, true);
                        }
                    }
                }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    if (bForceRefresh) {
                        refreshCurrentItem();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    handleError(ex);
                }
            };

            new UpdateFieldAsyncTask(mCallback).run();
        }
    }


    /**
     * For a plain row control, the row ID stored on the view is mapped back to its object in the
     * contents; null when nothing is selected.
     */
    @Override
    @Nullable
    public IXoneObject getSelectedObject() throws Exception {
        if (vSelected instanceof ICollectionListView) {
            return ((ICollectionListView) vSelected).getSelectedObject();
        } else if (vSelected != null) {
            Object rowId = EditInRowEvents.getRowId(vSelected);
            return EditInRowEvents.getXoneRowObject(dataObject, getContentsName(), rowId);
        }

        return null;
    }

    /**
     * A control that is itself an IXoneView carries its property name as its tag; for other
     * controls the parent view's tag is used. Errors from a child list are reported and give null.
     */
    @Override
    public String getSelectedProperty() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedProperty();
            } catch (Exception e) {
                ErrorsJobs.ErrorMessage(handler, "", e, dataObject.getOwnerApp());
            }
        } else if (vSelected != null) {
            if (vSelected instanceof IXoneView) {
                return (String) vSelected.getTag();
            }
            return (String) ((View) vSelected.getParent()).getTag();
        }

        return null;
    }

    /**
     * Before a successful creation, this builds the view through createView, passing the menu ID
     * as the content mask. Afterwards it replaces the stored inputs and runs the lighter refresh,
     * which keeps the adapter and the layout manager.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp xoneAppBase,
                        IEditBaseContent vParent, IXoneObject dataObject,
                        XoneDataLayout dataLayout, Boolean bDisableEdit,
                        IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
                        int nScreenWidth, int nScreenHeight, int nMenuID,
                        List<FrameBitmapData> vAppFrameBitmaps, int nZoomX, int nZoomY)
            throws Exception {
        if (bIsCreated == false) {
            createView(context, xoneAppBase, vParent, dataObject, dataLayout,
                    false, false, false, bDisableEdit, cssItem, nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, nMenuID,
                    vAppFrameBitmaps, nZoomX, nZoomY);
        } else {
            this.vParent = vParent;
            this.dataObject = dataObject;
            this.dataLayout = dataLayout;
            this.bDisableEdit = bDisableEdit;
            this.cssItem = cssItem;
            this.nParentWidth = nParentWidth;
            this.nParentHeight = nParentHeight;
            this.nScreenWidth = nScreenWidth;
            this.nScreenHeight = nScreenHeight;
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;
            refresh();
        }
    }

    /**
     * Re-applies visibility, edit state, padding, CSS and size, and reloads through refresh(int,
     * String). Unlike init, it keeps the existing adapter and layout manager, only switches
     * edit-in-row, and builds new CSS from the property on every call.
     */
    private void refresh() throws Exception {
        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName)) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
            if (this.dataObject instanceof ListItemCachedV3) {
                // El objeto no se obtuvo directamente del contents, entonces hay
                // que recuperarlo para obtener el datalayout correcto
                Object objId = ((ListItemCachedV3) this.dataObject).getID();

                if (objId instanceof String) {
                    this.dataObject = this.dataObject.getOwnerCollection().get((String) objId);
                } else if (objId instanceof Integer) {
                    this.dataObject = this.dataObject.getOwnerCollection()
                            .get(((Integer) objId).intValue());
                } else if (objId instanceof Long) {
                    this.dataObject = this.dataObject.getOwnerCollection()
                            .get(((Long) objId).longValue());
                }
            }

            // Dropping the selected child makes later value callbacks fall back to this list until
            // a row control is selected again.
            vSelected = null;

            String propName = dataLayout.getPropData().getPropName();

            if (!bDisableEdit) {
                this.bDisableEdit = ControlsUtils.isPropertyDisabled(
                        dataObject, dataLayout, propName);
            }

            ControlsUtils.applyPaddingToView(this, dataObject,
                    propName, nParentWidth, nParentHeight, nScreenWidth,
                    nScreenHeight, nZoomX, nZoomY);

            int nContentWidth = Utils.getDimensionFromString(getContext(), XoneCSS
                    .getStringValueFromMultiplesValues(dataObject.FieldPropertyValue(propName,
                            "width"),
                            "100%"),
                    getApp().getBaseWidth(), nParentWidth, nScreenWidth);

            int nContentHeight = Utils.getDimensionFromString(getContext(), XoneCSS
                            .getStringValueFromMultiplesValues(
                                    dataObject.FieldPropertyValue(propName, "height"),
                                    "100%"),
                    getApp().getBaseHeight(), nParentHeight, nScreenHeight);

            if (nContentHeight > nParentHeight)
                nContentHeight = nParentHeight;

            boolean bEditInRow = false;
            int nMaskValue = 0;

            nMaskValue |= ((!bDisableEdit) ? 1 : 0);
            final String sAllowView = dataObject.FieldPropertyValue(propName, "allow-view");
            final boolean bAllowView = StringUtils.ParseBoolValue(sAllowView, false);
            nMaskValue |= (bAllowView ? 2 : 0);

            final XoneCSSContent cssContent = new XoneCSSContent(
                    this.dataObject, dataLayout.getPropData());

            XoneCSS.applyFormatToContent(getApp().getAppName(), getApp().getExecutionPath(), this, cssContent);

            if (!bDisableEdit) {
                bEditInRow = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
                        "edit-inrow"),
                        false);
            }

            listAdapter.setEditInRow(bEditInRow);

            // The property mask is passed as the collection mask; when it is empty, the previous
            // nCollMask stays.
            refresh(nMaskValue, dataObject.FieldPropertyValue(propName, "mask"));

            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new MarginLayoutParams(Utils.getZoom(nContentWidth, nZoomX), Utils.getZoom(nContentHeight, nZoomY));
            }

            layoutParams.width = Utils.getZoom(nContentWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nContentHeight, nZoomY);

            setLayoutParams(layoutParams);
        }
    }


    /**
     * Checks if the view is created.
     *
     * @return <code>true</code> if view object has been created
     */
    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Sets this view as enabled. Used by indirect calls from other views, we do not want to set this value based on
     * XOneContentRecyclerView value of bDisableEdit.
     *
     * @param bEnabled If <code>true</code> enabled, otherwise disabled
     */
    @Override
    public void setExternalEnabled(boolean bEnabled) {
        if (bEnabled) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Returns the CSS item associated with this view.
     *
     * @return A reference to the CSS item
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    @Override
    public String getCellImgBK() {
        return sCellImageBackground;
    }

    /**
     * Returns false, so touches on row controls are not consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Forwards focus changes to the edit-in-row dispatcher
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Ignored while the activity is refreshing or when edit-in-row is off; otherwise the
        // change goes to the dispatcher with the parent's scroll offsets.
        try {
            if (vParent.getXoneActivity().isRefreshing()) {
                return;
            }

            if (!listAdapter.isEditInRow()) {
                return;
            }

            editInRowDispatcher.onFocusChange(getContext(), this.dataObject, this, listAdapter, getContentsName(),
                    v, ((View) vParent).getScrollX(), ((View) vParent).getScrollY(), hasFocus);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Returns false, leaving long clicks unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /******************************************************************************
     ****************************** IEditBaseContent ********************************
     ******************************************************************************/

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A checkbox change in a row first moves the selection to that row, then goes to the
        // edit-in-row dispatcher.
        if (!listAdapter.isEditInRow()) {
            return;
        }

        nSelectedItem = getCurrentViewListPosition(buttonView);
        listAdapter.setRealSelectedItem(nSelectedItem);

        if (editInRowDispatcher != null) {
            editInRowDispatcher.onCheckedChanged(buttonView, isChecked, this);
        }
    }

    /**
     * Passed on to the parent unchanged, like the other container calls in this block.
     */
    @Override
    public void refreshContentView(final Context context, final List<PropData> listProps,
                                   final IXoneObject objBase, final int nParentWidth,
                                   final int nParentHeight,
                                   final HashSet<String> vHiddenChilds, final int nZoomX, final int nZoomY) throws Exception {
        vParent.refreshContentView(context, listProps, objBase, nParentWidth,
                nParentHeight, vHiddenChilds, nZoomX, nZoomY);
    }

    @Override
    public void refreshContentView(final Context context, final XoneDataLayout rootLayout,
                                   final int nParentWidth, final int nParentHeight,
                                   final boolean bParentAutoTransform, final HashSet<String> vHiddenChilds,
                                   final int nZoomX, final int nZoomY) throws Exception {
        vParent.refreshContentView(context, rootLayout,
                nParentWidth, nParentHeight, bParentAutoTransform,
                vHiddenChilds, nZoomX, nZoomY);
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
    public void animateProperty(Context context, View sourceView,
                                final IXoneObject dataObject, final String propName,
                                final boolean bHide, final int nCurrentVisibility) {
        vParent.animateProperty(context, sourceView, dataObject,
                propName, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(Context context, View sourceView,
                             final IXoneObject dataObject, final String propName,
                             final boolean bHide, final int nCurrentVisibility) {
        vParent.animateFrame(context, sourceView, dataObject,
                propName, bHide, nCurrentVisibility);
    }

    /**
     * Unlike the calls around it, this one is not passed on to the parent and does nothing.
     */
    @Override
    public void showFrameInFullScreen(Context context, View sourceView,
                                      String sFrameName) {
    }

    @Override
    public void cleanAll() throws Exception {
        vParent.cleanAll();
    }

    @Override
    public void cleanWebViews(boolean bCleanMFDContents) throws Exception {
        vParent.cleanWebViews(bCleanMFDContents);
    }

    @Override
    public void cleanWebViews(boolean bCleanMFDContents, boolean bClearCache) throws Exception {
        vParent.cleanWebViews(bCleanMFDContents, bClearCache);
    }

    @Override
    public WebView getWebView() {
        return vParent.getWebView();
    }

    @Override
    public void goToOriginalUrl() {
        vParent.goToOriginalUrl();
    }

    @Override
    public IXoneActivity getXoneActivity() {
        return vParent.getXoneActivity();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        // Nested scrolling is always enabled, whatever value is requested
        try {
            // Lollipop and later keep the flag in the platform View; older versions keep it in
            // mChildHelper.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
            } else {
                mChildHelper.setNestedScrollingEnabled(true);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Reports a nested fling as consumed when the last adapter item is visible. Non-linear
     * managers report false, and a list without an adapter leaves the decision to RecyclerView.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY,
                                 boolean consumed) {
        final LayoutManager layout = getLayoutManager();

        if (!(layout instanceof LinearLayoutManager)) {
            return false;
        }

        final LinearLayoutManager linearLayout = (LinearLayoutManager) layout;
        if (getAdapter() == null) {
            return super.onNestedFling(target, velocityX, velocityY, consumed);
        }

        if (getChildCount() >= 0
                && linearLayout.findLastVisibleItemPosition() == getAdapter().getItemCount() - 1) {
            return true;
        }

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Same platform split as setNestedScrollingEnabled; stopNestedScroll below follows it too.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        } else {
            return mChildHelper.startNestedScroll(axes);
        }
    }

    @Override
    public void stopNestedScroll() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            mChildHelper.stopNestedScroll();
        }
    }

    /**
     * Refrescar el item_frame_layout que cambio.
     */
    @Override
    public void refreshCurrentItem() throws Exception {
        if (listAdapter == null) {
            return;
        }

        // Rows that lost the selection are stored as position strings. Each non-negative one is
        // redrawn, the list is cleared, and then the current selection is redrawn unless it is -1.
        // Moving from row 2 to row 5 redraws 2, then 5.
        final Iterator<String> it = listAdapter.getOldSelectedItem().iterator();
        while (it.hasNext()) {
            final String oldSelectedItem = it.next();
            if (Integer.parseInt(oldSelectedItem) >= 0) {
                refreshItem(Integer.parseInt(oldSelectedItem));
            }
        }

        listAdapter.clearSelectedItem_old();
        if (listAdapter.getRealSelectedItem() == -1) {
            return;
        }
        refreshItem(listAdapter.getRealSelectedItem());
    }

    /**
     * Refresh the selected item_frame_layout
     *
     * @param nPosition The position of the item
     * @throws NullPointerException
     */
    @Override
    public void refreshItem(final int nPosition) throws Exception {

        final IListItem selectedItem = listAdapter.getItem(nPosition);
        // Only cached items can be refreshed; other item kinds are left as they are.
        if (!(selectedItem instanceof ListItemCachedV3)) {
            return;
        }

        final ListItemCachedV3 selectedRealItem = (ListItemCachedV3) selectedItem;
        final Object objId = selectedRealItem.getID();

        IXoneObject xoneObject;
        // The cached ID selects the lookup: text is a key, a Long is a long index, and any other
        // Number is an int index. Empty text or any other type throws.
        if (objId instanceof CharSequence) {
            String sId = objId.toString();
            if (TextUtils.isEmpty(sId)) {
                throw new NullPointerException(
                        "refreshItem(): Error, cannot get object id");
            }

            xoneObject = dataObject.Contents(getContentsName()).get(sId);
        } else if (objId instanceof Long) {
            long i = ((Long) objId).longValue();
            xoneObject = dataObject.Contents(getContentsName()).get(i);
        } else if (objId instanceof Number){
            int i = ((Number) objId).intValue();
            xoneObject = dataObject.Contents(getContentsName()).get(i);
        } else {
            throw new NullPointerException(
                    "refreshItem(): Error, cannot get object");
        }

        // The cache is updated from the live object before the view is redrawn.
        selectedRealItem.refreshItemCache(xoneObject);

        // Refresh view
        View vSelected = Utils.getFirstChildByTag(this,
                StringUtils.IsEmptyString(selectedItem.getsID()) ? selectedItem
                        .getIndex() : selectedItem.getsID());

        // The row view is found by tag, using the item's string ID or its index when that is
        // empty. Only a ContentFramePage is redrawn; rows that are not on screen keep just the
        // refreshed cache.
        if (vSelected instanceof ContentFramePage) {
            listAdapter.refreshView(nPosition, vSelected);
        }
    }

    /**
     * Walks up the parents to the first RecyclerView and returns the adapter position of the child
     * right under it; -1 when no RecyclerView is above or the child is not bound. A checkbox
     * inside a row frame resolves to that frame's position.
     */
    public static int getCurrentViewListPosition(View vCurrent){
        ViewParent vParent = vCurrent.getParent();

        if (vParent instanceof RecyclerView){
            return ((RecyclerView) vParent).getChildAdapterPosition(vCurrent);
        } else if (vParent instanceof View){
            return getCurrentViewListPosition((View) vParent);
        }

        // No se obtuvo la posicion
        return -1;
    }

    /**
     * Below Lollipop this always reports true, matching setNestedScrollingEnabled, which always
     * enables it.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return super.isNestedScrollingEnabled();
        }

        return true;
    }

    /**
     * Interrupts and drops a running load when the list leaves the window; a later refresh creates
     * a new task.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (backgroundContentThread != null) {
            backgroundContentThread.cancel(true);
            backgroundContentThread = null;
        }
    }

    /******************************************************************************
     ****************************** XONE automation support ********************************
     ******************************************************************************/
    public String getPropName() {
        return this.sPropName;
    }

    /**
     * Script call that removes a row from the display only; the collection is not changed. It
     * takes a data object, found by the adapter, or a position as a number or numeric string;
     * negative or unreadable positions do nothing. The adapter change runs on the UI thread,
     * followed by the adapter's object-ID update from the removed position.
     */
    @ScriptAllowed
    public void removeFromDataset(Object... args) {
        Utils.CheckNullParameters("RemoveFromDataset", args);
        Utils.CheckIncorrectParamCount("RemoveFromDataset", args, 1);

        final Object objArg = args[0];

        if (listAdapter == null) {
            return;
        }

        if (objArg == null) {
            throw new NullPointerException("RemoveFromDataset" + "(): Argument cannot be null");
        }

        if (objArg instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) objArg;
            post(new Runnable() {
                @Override
                public void run() {
                    final int nRemovedPosition = listAdapter.removeItem(dataObjectToRemove);

                    if (nRemovedPosition != -1) {
                        listAdapter.fixObjectIds(nRemovedPosition);
                    }
                }
            });
        } else {
            if (objArg instanceof Number || objArg instanceof CharSequence) {
                final int nPosition = NumberUtils.SafeToInt(objArg, -1);

                if (nPosition < 0) {
                    return;
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.removeItem(nPosition);
                        listAdapter.fixObjectIds(nPosition);
                    }
                });
            } else {
                throw new IllegalArgumentException("RemoveFromDataset" +
                        "(): Invalid argument of type " + objArg.getClass().getSimpleName());
            }
        }
    }

    /**
     * Like removeFromDataset, but first removes the record from the contents collection on the
     * calling thread, then updates the adapter on the UI thread. A number goes to the collection
     * as an index and a string as text, while the adapter always drops the parsed position; "3" is
     * given to the collection as the text "3" but removes adapter row 3.
     */
    @ScriptAllowed
    public void removeItem(Object... args) throws Exception {
        Utils.CheckNullParameters("RemoveItem", args);
        Utils.CheckIncorrectParamCount("RemoveItem", args, 1);

        final Object objArg = args[0];

        if (listAdapter == null) {
            return;
        }

        if (objArg == null) {
            throw new NullPointerException("RemoveItem" + "(): Argument cannot be null");
        }

        final XoneDataCollection xContent = (XoneDataCollection) dataObject.Contents(getContentsName());

        if (objArg instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) objArg;
            xContent.removeItem(dataObjectToRemove);

            post(new Runnable() {
                @Override
                public void run() {
                    final int nRemovedPosition = listAdapter.removeItem(dataObjectToRemove);

                    if (nRemovedPosition != -1) {
                        listAdapter.fixObjectIds(nRemovedPosition);
                    }
                }
            });
        } else {
            if (objArg instanceof Number || objArg instanceof CharSequence) {
                final int nPosition = NumberUtils.SafeToInt(objArg, -1);

                if (nPosition < 0) {
                    return;
                }

                if (objArg instanceof Number) {
                    xContent.removeItem(((Number) objArg).intValue());
                } else {
                    xContent.removeItem(((CharSequence) objArg).toString());
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.removeItem(nPosition);
                        listAdapter.fixObjectIds(nPosition);
                    }
                });
            } else {
                throw new IllegalArgumentException("RemoveItem" +
                        "(): Invalid argument of type " + objArg.getClass().getSimpleName());
            }
        }
    }

    /**
     * Same argument handling as the script removeItem, except that the collection's deleteItem is
     * called instead of removeItem.
     */
    @ScriptAllowed
    public void deleteItem(Object... args) throws Exception {
        Utils.CheckNullParameters("DeleteItem", args);
        Utils.CheckIncorrectParamCount("DeleteItem", args, 1);

        final Object objArg = args[0];

        if (listAdapter == null) {
            return;
        }

        if (objArg == null) {
            throw new NullPointerException("DeleteItem" + "(): Argument cannot be null");
        }

        final XoneDataCollection xContent = (XoneDataCollection) dataObject.Contents(getContentsName());

        if (objArg instanceof XoneDataObject) {
            final XoneDataObject dataObjectToRemove = (XoneDataObject) objArg;
            xContent.deleteItem(dataObjectToRemove);
            post(new Runnable() {
                @Override
                public void run() {
                    final int nRemovedPosition = listAdapter.removeItem(dataObjectToRemove);

                    if (nRemovedPosition != -1) {
                        listAdapter.fixObjectIds(nRemovedPosition);
                    }
                }
            });
        } else {
            if (objArg instanceof Number || objArg instanceof CharSequence) {
                final int nPosition = NumberUtils.SafeToInt(objArg, -1);

                if (nPosition < 0) {
                    return;
                }

                if (objArg instanceof Number) {
                    xContent.deleteItem(((Number) objArg).intValue());
                } else {
                    xContent.deleteItem(((CharSequence) objArg).toString());
                }

                post(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter.removeItem(nPosition);
                        listAdapter.fixObjectIds(nPosition);
                    }
                });
            } else {
                throw new IllegalArgumentException("DeleteItem" +
                        "(): Invalid argument of type " + objArg.getClass().getSimpleName());
            }
        }
    }

    /**
     * Script call that marks a row selected and redraws it, waiting for the UI thread when called
     * from another thread. It is ignored for negative or unreadable positions, positions past the
     * item count, or positions with no item.
     */
    @ScriptAllowed
    public void setSelectedItem(Object... args) throws Exception {
        Utils.CheckNullParameters("SetSelectedItem", args);
        Utils.CheckIncorrectParamCount("SetSelectedItem", args, 1);

        final Object objArg = args[0];
        if (listAdapter == null) {
            return;
        }

        final int nPosition = NumberUtils.SafeToInt(objArg, -1);
        if (nPosition < 0) {
            return;
        }

        if (nPosition > listAdapter.getItemCount()) {
            return;
        }

        if (listAdapter.getItem(nPosition) == null) {
            return;
        }

        listAdapter.setSelectedItem(nPosition);

        if (Utils.isUiThread()) {
            refreshItem(nPosition);
        } else {
            Utils.runOnUiThreadAndWait(new RunnableWithException() {
                @Override
                public void run() throws Exception {
                    refreshItem(nPosition);
                }
            }, this);
        }
    }

    /**
     * Clears the highlight and redraws the row that had it; it does nothing when no row is
     * selected.
     */
    @ScriptAllowed
    public void clearSelectedItem() throws Exception {
        if (listAdapter == null) {
            return;
        }

        final int nPosition = listAdapter.getRealSelectedItem();
        if (nPosition < 0) {
            return;
        }

        if (listAdapter.getItem(nPosition) == null) {
            return;
        }

        listAdapter.setSelectedItem(-1);

        if (Utils.isUiThread()) {
            refreshItem(nPosition);
        } else {
            Utils.runOnUiThreadAndWait(new RunnableWithException() {
                @Override
                public void run() throws Exception {
                    refreshItem(nPosition);
                }
            });
        }
    }

    /**
     * Smooth-scrolls to a position: directly on the UI thread, or through post from other threads,
     * where errors go to handleError. Negative or unreadable positions and a missing layout
     * manager do nothing.
     */
    @ScriptAllowed
    public void scrollTo(Object... args) {
        Utils.CheckIncorrectParamCount("ScrollTo", args, 1);

        final Object objArg = args[0];
        final int nPosition = NumberUtils.SafeToInt(objArg, -1);
        if (nPosition < 0) {
            return;
        }

        final RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        if (Utils.isUiThread()) {
            layoutManager.smoothScrollToPosition(this,
                    new RecyclerView.State(), nPosition);
        }else{
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        layoutManager.smoothScrollToPosition(
                                XOneContentRecyclerView.this, new RecyclerView.State(), nPosition);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Holds the adapter through a weak reference, so a queued notification does not keep it
     * reachable; the run does nothing once it has been collected.
     */
    private static class NotifyDataSetChangedRunnable implements Runnable {
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceBaseAdapter;

        public NotifyDataSetChangedRunnable(XOneRecyclerListAdapter baseAdapter) {
            this.weakReferenceBaseAdapter = new WeakReference<>(baseAdapter);
        }

        @Override
        public void run() {
            final XOneRecyclerListAdapter baseAdapter = weakReferenceBaseAdapter.get();
            if (baseAdapter == null) {
                return;
            }

            baseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs startProgressThread again later, holding the list weakly; errors from the restart go to
     * the list's handleError.
     */
    private static class StartProgressRunnable implements Runnable {
        private final WeakReference<XOneContentRecyclerView> weakReferenceContentNormalView;
        private final String sRefreshIndex;

        private StartProgressRunnable(XOneContentRecyclerView fragment, String sRefreshIndex) {

            this.weakReferenceContentNormalView = new WeakReference<>(fragment);
            this.sRefreshIndex = sRefreshIndex;
        }

        @Override
        public void run() {
            XOneContentRecyclerView normalListFragment = weakReferenceContentNormalView.get();
            if (normalListFragment == null) {
                return;
            }

            try {
                normalListFragment.startProgressThread(sRefreshIndex);
            } catch (Exception e) {
                normalListFragment.handleError(e);
            }
        }
    }

    /**
     * Row-tap flow: update saves the tapped position as the real selection. onSuccessfulUpdate
     * then tries the selection event or node; if neither handled the tap, it opens the edit screen
     * when the mask allows viewing or editing, or else applies the row-selected flag.
     */
    public static class OnItemClickedTaskCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference<XOneContentRecyclerView> weakReferenceContent;
        private final int nPosition;
        private final Object nId;

        public OnItemClickedTaskCallback(@NonNull XOneContentRecyclerView fragment, Object id, int nPosition) {
            this.weakReferenceContent = new WeakReference<>(fragment);
            this.nId = id;
            this.nPosition = nPosition;
        }

        @Nullable
        private XOneContentRecyclerView getContentView(){
            return weakReferenceContent.get();
        }

        @Override
        public void update() {
            XOneContentRecyclerView contentView = getContentView();
            if (contentView == null) {
                return;
            }

            // The assignment inside the argument sets nSelectedItem and the adapter's real
            // selection to the same position.
            contentView.getListAdapter().setRealSelectedItem(contentView.nSelectedItem = nPosition);
            contentView.setSelectedView(contentView.getSelectedView());
        }

        @Override
        public void onSuccessfulUpdate() throws Exception {
            XOneContentRecyclerView contentView = getContentView();
            if (contentView == null) {
                return;
            }

            if (contentView.executeSelectedItem(nPosition, nId)) {
                return;
            }

            // Same test as isNotAllowingViewOrEdit, negated: any edit or view bit opens the edit
            // screen.
            if (!((contentView.getMaskEdit() & 1) <= 0 && (contentView.getMaskEdit() & 2) <= 0)) {
                IXoneCollection contents = SafeContents(contentView.dataObject,
                        contentView.getContentsName());

                if (contents == null) {
                    throw new NullPointerException("Cannot obtain target collection");
                }

                Intent intent = XoneBaseActivity.getTargetEditView(contents);
                intent.putExtra("contentName", contentView.getContentsName());
                // The parent activity ID comes from the containing EditContentPager, so this path
                // needs vParent to be one.
                intent.putExtra("parentID", ((EditContentPager) contentView.vParent).getBaseActivity().getActivityID());
                intent.putExtra("saveandquit", true);
                intent.putExtra("maskedit", contentView.getMaskEdit());

                // The edit screen finds the row by "ID" for a non-empty String ID, by "index" for
                // any other ID type (cast to Integer), and by the tapped position when the ID is
                // null or an empty string.
                if (nId != null
                        && ((nId instanceof String && !TextUtils.isEmpty((String) nId)) || !(nId instanceof String))) {

                    if (nId instanceof String) {
                        intent.putExtra("ID", (String) nId);
                    } else {
                        intent.putExtra("index", (Integer) nId);
                    }
                } else {
                    intent.putExtra("index", nPosition);
                }

                contentView.getParentActivity().startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
            } else {
                contentView.checkIfRowSelectedAttribute(nPosition, nId);
            }
        }

        /**
         * Without a live list view the error can only be printed.
         */
        @Override
        public void onError(Exception ex) {
            XOneContentRecyclerView contentView = getContentView();
            if (contentView == null) {
                ex.printStackTrace();
                return;
            }

            contentView.handleError(ex);
        }
    }
}
