package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.asynctasks.BackgroundContentThread;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnContentItemClick;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A ListView that renders one collection-type field of a form. It is its own item click, item
 * long-click and button click listener, serves as the ICollectionListView that the background
 * loader reports into, and acts as an IEditBaseContent so that controls inside its rows can route
 * selection, value updates, animation and cleanup through it; most of those container calls are
 * forwarded to vParent.
 */
@ScriptAllowed()
public class XOneContentNormalView extends ListView implements AdapterView.OnItemClickListener,
                View.OnClickListener, ListView.OnItemLongClickListener, ICollectionListView, IXoneView,
                IEditBaseContent, NestedScrollingChild {
    /**
     * Name of the child collection, taken from the field's "contents" attribute; createView throws
     * when it is empty, so every later method can assume it is set once the view is created.
     */
    private String sContentsName;
    /**
     * Bit mask built in createView and Refresh: bit 1 is set when the field is not disabled, bit 2
     * when "allow-view" is true. Bit 1 gates the new-item button, and isViewOrEditionDisabled and
     * the click callback test both bits.
     */
    private int nMaskEdit;
    /**
     * UI handler obtained from the parent; refreshListAdapter and refreshFooter send messages to
     * it and loadItems posts retries on it. It stays null if createView returned early because the
     * field was hidden.
     */
    private Handler handler;
    /**
     * Inflated footer layout holding the loading image and text; stays null when the collection
     * sets show-footer to false, and every footer method checks for that.
     */
    private LinearLayout vFooter;
    /**
     * Refreshing, end-of-records and last-index flags are written by the background loader through
     * the ICollectionListView setters below. hideFooter reads a last index of 0 as an empty list
     * and bRecordsEof as all pages loaded.
     */
    private boolean bIsListViewRefreshing;
    private boolean bRecordsEof;
    private int nLastIndexObjectView;
    /**
     * Name of the field property this list renders. It is also the view's tag and the "prop" value
     * in every handler message, so it identifies this list to the handler.
     */
    private String sPropName;
    /**
     * After createView this holds the cell layout of the collection's rows, not the field layout
     * passed in; the adapter and every BackgroundContentThread receive it.
     */
    private XoneDataLayout dataLayout;
    private XoneBaseActivity baseActivity;
    /**
     * Parent and screen sizes, kept so the toolbar buttons can resolve their img-width and
     * img-height against them.
     */
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    public XoneGenericListAdapter listAdapter;
    /**
     * Toolbar header row; when it exists the list has one header row before the items, which is
     * why nCorrectPosition becomes 1.
     */
    private View vButtonContainer;
    private IXoneObject dataObject;
    /**
     * Edit mask as text: the field's "mask" attribute or, when that is empty, the collection's
     * "editmask". Only initNewItemButton reads it directly; the refresh paths pass it back into
     * refresh.
     */
    private String sMask;
    /**
     * Number of header rows before the first item, 0 or 1. Subtracting it from a ListView position
     * gives a collection index: with the toolbar shown, a tap at list position 3 means item 2.
     */
    private int nCorrectPosition;
    /**
     * Container editor that hosts this list; many IEditBaseContent calls are forwarded to it and
     * its scroll offsets are passed to the edit-in-row dispatcher.
     */
    private IEditBaseContent vParent;
    private IXoneCSSBaseObject cssItem;
    /**
     * Set only at the very end of createView, so an early return or an exception there leaves it
     * false and the next Refresh runs createView again.
     */
    private boolean bIsCreated;
    /**
     * Inner view that last claimed selection through setSelectedView. The value setters,
     * getSelectedObject and getSelectedProperty route through it, and a nested ICollectionListView
     * takes over those calls. createView and Refresh reset it to null.
     */
    private View vSelected;
    /**
     * Row id captured by onItemLongClick, either the row's tag or the computed index. It is
     * consumed by the long-press menu's edit and delete actions and cleared after a delete.
     */
    private Object nLongPressId;
    /**
     * Collection index of the selected row, or -1 for none; hideFooter scrolls back to it after
     * each load when selection display is on.
     */
    private int nSelectedItem;
    /**
     * Most recent loader task. loadItems and getMoreRecords replace it, and onDetachedFromWindow
     * cancels it.
     */
    private BackgroundContentThread backgroundContentThread;
    public String sCellImageBackground;
    private boolean bShowNoData;
    private String sNoDataText;
    private boolean bShowLoading;
    private String sLoadingText;
    /**
     * When true and every record has been loaded, hideFooter resizes the list to the total height
     * of its rows.
     */
    private boolean bFixedBottom;
    /**
     * Mask for the long-press menu: 0x200 adds View, 2 adds Edit, 4 adds Delete. The default 255
     * (0xFF) therefore offers Edit and Delete but not View.
     */
    private int nCollMask;
    /**
     * Forwards clicks, focus changes and checkbox changes from controls inside rows when
     * edit-in-row is on.
     */
    private EditInRowEvents editInRowDispatcher;
    /**
     * Collection fetched once in createView; refresh reads its one-shot "selecteditem" and
     * "refreshindex" variables, while loadItems asks the data object for the collection again on
     * each call.
     */
    private IXoneCollection contentDataCollection;
    /**
     * From the collection's "show-selected-item", default true; it decides whether taps mark a row
     * and whether the selector and single-choice mode are used.
     */
    private boolean bShowSelectedItem;
    /**
     * Macro names from the contents node's "macros" attribute, split on ";"; loadItems evaluates
     * them before every reload.
     */
    private String[] sMacros;
    private int nNoDataFontsize;
    /**
     * Page size handed to each BackgroundContentThread, from "records-limit" with a default of 20.
     */
    private int nRecordsLimit;
    /**
     * From the field's "load-async"; true runs loaders on AsyncTask's thread pool, false on the
     * serial executor shared with other AsyncTasks.
     */
    private boolean bLoadAsync = false;
    /**
     * Pending retry of loadItems posted on the handler while an earlier loader was still
     * executing; kept so a newer call can remove it.
     */
    private Runnable loadItemsRunnable = null;
    /**
     * Support helper that carries nested scrolling on platform levels below Lollipop, where
     * ListView has no nested scrolling of its own.
     */
    private final NestedScrollingChildHelper mChildHelper;

    /**
     * Every constructor only creates the nested scroll helper; the list is configured and filled
     * later by createView, not here.
     */
    public XOneContentNormalView(Context context) {
        super(context);
        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentNormalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentNormalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneContentNormalView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Builds the list in a fixed order: list styling, the hidden check, the live data object, the
     * contents name, sizes, mask, the content collection and its properties, then the toolbar
     * header and footer, the adapter, CSS format, the first load and the selector. Missing
     * contents, collection, view layout or visible properties raise exceptions, which leave
     * bIsCreated false.
     */
    @Override
    public void createView(final Context context, final IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
                           final XoneDataLayout dataLayout, Boolean xoneApp, Boolean flutterApp,
                           Boolean limitsReached, Boolean bIsDisabled, IXoneCSSBaseObject cssItem,
                           int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                           int nZOrder, List<FrameBitmapData> cache, int nWidth, int nHeight) throws Exception {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setDivider(null);
        // With no divider drawable, the 4 dp divider height shows as a transparent gap between
        // rows; setListViewTotalHeight adds the same gap to its sum.
        this.setDividerHeight((int) Utils.toPixels(this.getContext(), 4));
        this.setSelector(R.drawable.listselectortemplate);
        this.setTextFilterEnabled(false);
        this.setOnItemClickListener(this);
        this.setOnItemLongClickListener(this);
        this.setCacheColorHint(Color.TRANSPARENT);
        // The list itself takes no click or focus; item taps still arrive through the item click
        // listener set above.
        this.setClickable(false);
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        this.setNestedScrollingEnabled(true);

        // The property name is needed before the hidden check, because that check and every
        // attribute lookup below are keyed by it.
        this.sPropName = dataLayout.getPropData().getPropName();
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        // A true result from isPropertyHidden hides the view and stops creation
        // early, leaving bIsCreated false so the next Refresh runs createView again.
        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName)) {
            this.setVisibility(GONE);
            return;
        } else
            this.setVisibility(VISIBLE);

        // A cached list row is swapped for the live object of its owner collection, looked up by a
        // String, Integer or Long id; any other id type keeps the cached row.
        if (dataObject instanceof ListItemCachedV3) {
            Object nId = ((ListItemCachedV3) dataObject).getID();
            if (nId instanceof String)
                dataObject = dataObject.getOwnerCollection().get((String) nId);
            else if (nId instanceof Integer)
                dataObject = dataObject.getOwnerCollection().get((Integer) nId);
            else if (nId instanceof Long)
                dataObject = dataObject.getOwnerCollection().get((Long) nId);
        }

        this.setDataObject(dataObject);
        // Read after setDataObject, because getContentsNameFromProperty reads from the stored data
        // object.
        this.sContentsName = getContentsNameFromProperty();
        if (TextUtils.isEmpty(getContentsName()))
            throw new IllegalArgumentException("Missing contents attribute for type Z property " + this.sPropName);

        vParent.addViewToContentList(this);
        // Boolean.parseBoolean treats only "true" in any letter case as true, so a missing
        // attribute leaves loading on the serial executor.
        this.bLoadAsync = Boolean.parseBoolean(this.getDataObject().FieldPropertyValue(sPropName, "load-async"));

        vSelected = null;
        // A disabled flag passed in as true is kept; otherwise the property's own disabled rule
        // decides.
        if (!bIsDisabled) bIsDisabled = ControlsUtils.isPropertyDisabled(this.getDataObject(), dataLayout, sPropName);

        ControlsUtils.applyPaddingToView(this, this.getDataObject(), sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nWidth, nHeight);

        String strWidth = this.getDataObject().FieldPropertyValue(sPropName, "width");
        String strHeight = this.getDataObject().FieldPropertyValue(sPropName, "height");

        // Width and height fall back to "100%" of the parent when the attributes give nothing
        // usable.
        int iWidth = Utils.getDimensionFromString(this.getContext(), XoneCSS.getStringValueFromMultiplesValues(strWidth, "100%"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int iHeight = Utils.getDimensionFromString(this.getContext(), XoneCSS.getStringValueFromMultiplesValues(strHeight, "100%"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        // A width that resolves to zero or less is replaced by the full screen width, so the list
        // never lays out with no width from this path.
        if (iWidth <= 0) iWidth = Utils.getDimensionFromString(this.getContext(), "100%", app.getBaseWidth(), nScreenWidth, nScreenWidth);

        this.bFixedBottom = StringUtils.ParseBoolValue(this.getDataObject().FieldPropertyValue(sPropName, "fixedbottom"), false);

        ViewGroup.LayoutParams layoutParams;
        layoutParams = this.getLayoutParams();
        // Example: an enabled field with allow-view true gives 1 | 2 = 3; a disabled field without
        // allow-view gives 0.
        int nMask = (!bIsDisabled ? 1 : 0) | (StringUtils.ParseBoolValue(this.getDataObject().FieldPropertyValue(sPropName, "allow-view"), false) ? 2 : 0);

        // New params are MarginLayoutParams so parent layouts that read margins can use them;
        // existing params only get the zoomed sizes.
        if (layoutParams == null)
            layoutParams = new ViewGroup.MarginLayoutParams(Utils.getZoom(iWidth, nWidth), Utils.getZoom(iHeight, nHeight));
        else {
            layoutParams.width = Utils.getZoom(iWidth, nWidth);
            layoutParams.height = Utils.getZoom(iHeight, nHeight);
        }

        this.setLayoutParams(layoutParams);
        this.setTag(sPropName);

        handler = vParent.getUiHandler();
        // The cast requires the parent's activity to be an XoneBaseActivity.
        baseActivity = (XoneBaseActivity) vParent.getXoneActivity();

        this.vParent = vParent;
        sMacros = createMacrosArray(getDataObject(), sPropName);
        // The mask must be stored before addButtonsContainerIfNeeded runs below, because
        // initNewItemButton reads it to decide whether the new button shows.
        this.setMaskEdit(nMask);
        this.sMask = getDataObject().FieldPropertyValue(sPropName, "mask");

        editInRowDispatcher = new EditInRowEvents(baseActivity, handler);

        // The content collection is required from here on; every collection property below is read
        // from it.
        contentDataCollection = getDataObject().Contents(getContentsName());

        if (contentDataCollection == null)
            throw new NullPointerException("Cannot obtain content collection " + getContentsName() + ". Have you declared the <contents> node correctly?");

        // These look-ups pass both the data object and the collection to ValueUtils. show-no-data
        // and show-loading default to true, and a no-data-fontsize of 0 keeps the footer's own
        // font size.
        bShowNoData = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-no-data", getDataObject(), contentDataCollection), true);
        sNoDataText = ValueUtils.getMultiplePropertyValue(sPropName, "no-data-text", getDataObject(), contentDataCollection);
        nNoDataFontsize = NumberUtils.SafeToInt(ValueUtils.getMultiplePropertyValue(sPropName, "no-data-fontsize", getDataObject(), contentDataCollection), 0);
        bShowLoading = StringUtils.ParseBoolValue(ValueUtils.getMultiplePropertyValue(sPropName, "show-loading", getDataObject(), contentDataCollection), true);
        sLoadingText = ValueUtils.getMultiplePropertyValue(sPropName, "loading-text", getDataObject(), contentDataCollection);
        sCellImageBackground = ValueUtils.getMultiplePropertyValue(sPropName, "cell-imgbk", getDataObject(), contentDataCollection);

        // Mask precedence: the field's numeric mask, else the collection's editmask, else 255.
        // Example: field mask "6" gives Edit and Delete in the long-press menu; field mask "abc"
        // falls back to 255. An editmask on the collection must parse as an int.
        if (TextUtils.isEmpty(sMask)) {
            String sCollMask = contentDataCollection.CollPropertyValue("editmask");

            if (!StringUtils.IsEmptyString(sCollMask)) {
                this.sMask = sCollMask;
                nCollMask = Integer.valueOf(sCollMask);
            } else
                nCollMask = 255;

        } else {
            try {
                nCollMask = Integer.valueOf(sMask);
            } catch (NumberFormatException nex) {
                nCollMask = 255;
            }
        }

        // start-from-bottom stacks rows from the bottom and keeps the list scrolled to the last
        // row as rows are added.
        if (StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("start-from-bottom"), false)) {
            setStackFromBottom(true);
            setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }

        bShowSelectedItem = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-selected-item"), true);
        // Starts with no selection unless the collection defines a selected-item node and
        // show-selected-item is on; then selected-item-start-index, default 0, is the first
        // selected row.
        nSelectedItem = (XoneContentBase.getSelectedItemNode(this.getDataObject(), getContentsName()) == null || !bShowSelectedItem) ? -1 : NumberUtils.SafeToInt(contentDataCollection.CollPropertyValue("selected-item-start-index"), 0);
        nRecordsLimit = Utils.getIntegerValue(contentDataCollection.CollPropertyValue("records-limit"), 20);

        // The header is added before setAdapter below, because ListView on older platform levels
        // rejects header views added after the adapter is set.
        addButtonsContainerIfNeeded();

        if (vButtonContainer != null) nCorrectPosition = 1;
        else nCorrectPosition = 0;

        boolean bShowFooter = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-footer"), true);

        if (bShowFooter) {
            // Added as a non-selectable footer; getFooterView() returns null when show-footer is
            // false, and the autocreatefill=false branch below checks for that.
            this.addFooterView(addFooterView(), null, false);
        }

        // Rows are laid out from a clone of the collection's view layout; the first of its ordered
        // root keys gives the cell layout.
        XoneViewLayoutV2 viewLayout = contentDataCollection.getViewLayout();

        if (viewLayout == null)
            throw new NullPointerException("View layout data not found for collection " + contentDataCollection.getName());

        XoneViewLayoutV2 clonedViewLayout = viewLayout.clone(4);
        List<String> keys = clonedViewLayout.getRootLayout().getOrderedKeys();

        if (keys.size() == 0)
            throw new IllegalArgumentException("Error, content " + sPropName + " does not have visible properties");

        XoneDataLayout cellFirstViewDataLayout = clonedViewLayout.getRootLayout().get(keys.get(0));
        XoneDataLayout realFirstViewDataLayout = XoneViewLayoutV2.findFirstFrameLayout(cellFirstViewDataLayout);

        // When the first entry leads to a container frame, that container becomes the cell layout
        // instead.
        if (realFirstViewDataLayout.isContainer()) cellFirstViewDataLayout = realFirstViewDataLayout;

        this.dataLayout = cellFirstViewDataLayout;
        // Editing inside rows needs both an enabled field and edit-inrow set to true.
        boolean bEditInRow = !bIsDisabled && StringUtils.ParseBoolValue(this.getDataObject().FieldPropertyValue(sPropName, "edit-inrow"), false);
        final XoneGenericListAdapter frameAdapter = new XoneGenericListAdapter(getContext(), com.pelvera.android.framework.xoneApp.get(),
                contentDataCollection, cellFirstViewDataLayout, this, bEditInRow, nSelectedItem, iWidth, iHeight,
                nScreenWidth, nScreenHeight, nWidth, nHeight, 0, false);

        // The adapter is stored in the public field before the first load, since the loader and
        // the click paths read listAdapter.
        this.listAdapter = frameAdapter;
        this.setAdapter(frameAdapter);

        XoneCSSContent css;
        // A CSS object passed in is used only if it is already content CSS; otherwise one is built
        // from the field's property data.
        if (cssItem instanceof XoneCSSContent)
            css = (XoneCSSContent) cssItem;
        else
            css = new XoneCSSContent(this.getDataObject(), dataLayout.getPropData());

        this.cssItem = css;
        XoneCSS.applyFormatToContent(app.getAppName(), app.getExecutionPath(), this, css);

        // autocreatefill defaults to true and starts the first load at once; when false, the
        // footer is hidden so no loading indicator shows until something calls loadItems, for
        // example the refresh button.
        boolean bAutoCreateFill = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("autocreatefill"), true);

        if (bAutoCreateFill)
            loadItems(null);
        else if (this.getFooterView() != null)
            this.getFooterView().setVisibility(View.GONE);

        // With selection display, an empty state list replaces the template selector and
        // single-choice mode lets hideFooter mark the selected row as checked; without it, a
        // transparent selector shows no highlight.
        if (bShowSelectedItem) {
            StateListDrawable listDrawable = new StateListDrawable();
            this.setSelector(listDrawable);
            this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else
            this.setSelector(new ColorDrawable(Color.TRANSPARENT));

        bIsCreated = true;
    }

    /**
     * Wraps ListView layout so that the IllegalStateException ListView raises when the adapter's
     * contents changed without a notification is answered by notifying the adapter again instead
     * of ending the app. Any other IllegalStateException, or one without a message, is printed and
     * rethrown.
     */
    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (IllegalStateException nex) {
            String sMessage = nex.getMessage();
            if (TextUtils.isEmpty(sMessage)) {
                nex.printStackTrace();
                throw nex;
            }

            if (sMessage.contains("the adapter has changed")) {
                Utils.DebugLog("XoneAndroidFramework", "Hack: IllegalStateException thrown on layoutChildren(). Notifying the dataset again");
                safeNotifyDataSetChanged();
            } else {
                nex.printStackTrace();
                throw nex;
            }
        }
    }

    /**
     * Loads the next page. It first waits up to one second for the previous loader, and
     * AsyncTask.get throws TimeoutException if that loader is still running. Unlike loadItems, the
     * new loader gets false and no refresh index; the executor choice follows bLoadAsync the same
     * way.
     */
    @Override
    public void getMoreRecords() throws Exception {
        if (backgroundContentThread != null)
            backgroundContentThread.get(1000L, TimeUnit.MILLISECONDS);

        backgroundContentThread = new BackgroundContentThread(this, getDataObject().Contents(getContentsName()),
                dataLayout, listAdapter, false, null, nRecordsLimit);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync)
                backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backgroundContentThread.execute(true);
    }

    /**
     * Private overload that inflates the footer layout and stores it in vFooter; createView passes
     * the returned view to ListView's own addFooterView as a non-selectable footer.
     */
    private LinearLayout addFooterView() {
        View vGroup = View.inflate(this.getContext(), R.layout.mainfooter, null);
        vFooter = (LinearLayout) vGroup;
        vFooter.setClickable(false);
        vFooter.setFocusableInTouchMode(false);
        return vFooter;
    }

    /**
     * With selection display, the tapped row becomes the selected index (position minus the header
     * row) and the list redraws. Without it, the raw position is stored only if a selection
     * already exists. A focused EditText elsewhere in the activity loses focus before the update
     * task runs, and the row's tag is passed on as its id.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        if (bShowSelectedItem) {
            nSelectedItem = position - this.nCorrectPosition;
            listAdapter.setSelectedItem(nSelectedItem);
            safeNotifyDataSetChanged();
        } else if (nSelectedItem >= 0)
            nSelectedItem = position;

        View vViewSelected = this.getBaseActivity().getSelectedView();

        if (vViewSelected instanceof EditText)
            vViewSelected.clearFocus();

        Object nID = view.getTag();

        UpdateFieldAsyncTask.Callback callback = new OnItemClickedTaskCallback(this, nID, position);
        new UpdateFieldAsyncTask(callback).run();
    }

    /**
     * Works out the row id: the row's tag, or when the tag is null or an empty string, the
     * position minus the header row. Example: no tag, toolbar shown, long press at position 4
     * gives id 3. The long-press event or node gets the raw tag; when neither exists the menu
     * opens. Returning true consumes the long press so no item click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            getBaseActivity().updateLastFocusedView();

            final Object nId;
            Object nTag = view.getTag();

            if (nTag == null || nTag instanceof CharSequence && TextUtils.isEmpty((CharSequence) nTag))
                nId = position - nCorrectPosition;
            else
                nId = nTag;

            nLongPressId = nId;

            if (!executeLongPressItem(position, nTag)) showLongPressDialog();
        } catch (Exception nex) {
            handleError(nex);
        }
        return true;
    }

    /**
     * Dispatches clicks in order: the toolbar new button, the toolbar refresh button, an
     * XOneButton inside a row, another IXoneView inside a row, then any other view. All errors go
     * to handleError.
     */
    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.contentnewobjectbutton) {
                // --> Btn MAS
                XoneBaseActivity baseActivity = (XoneBaseActivity) getActivity();
                baseActivity.updateLastFocusedView();

                // The new button only acts when bit 1 of the mask is set; it opens the
                // collection's edit activity with newobject and saveandquit set, and the result
                // comes back under ACTIVITY_EDIT_ITEM.
                if ((getMaskEdit() & 1) > 0) {
                    baseActivity.setSelectedView(this);
                    baseActivity.setPropSelected(sPropName);
                    final IXoneCollection target = SafeContents(this.getDataObject(), this.getContentsName());
                    if (target == null)
                        throw new NullPointerException("Cannot find content collection " + getContentsName());

                    final Intent intent = XoneBaseActivity.getTargetEditView(target);

                    intent.putExtra("contentName", this.getContentsName());
                    intent.putExtra("parentID", baseActivity.getActivityID());
                    intent.putExtra("newobject", true);
                    intent.putExtra("saveandquit", true);

                    baseActivity.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                }

            } else if (view.getId() == R.id.contentrefresh) {
                // --> Btn REFRESH
                if (this.listAdapter.isEditInRow())
                    view.requestFocusFromTouch();

                ((XoneBaseActivity) this.getContext()).updateLastFocusedViewWithException();
                // Reloads with the current mask and text mask, which also picks up the
                // collection's selecteditem and refreshindex variables.
                this.refresh(this.getMaskEdit(), this.sMask);

            } else if (view instanceof XOneButton) {
                // Row controls only act when edit-in-row is on. The row position is found by
                // walking up to this list, and the collection index becomes the adapter's real
                // selected item before the dispatcher runs.
                if (!this.listAdapter.isEditInRow()) return;

                int nPosition = getCurrentViewListPosition(view);

                this.nSelectedItem = nPosition - nCorrectPosition;
                this.listAdapter.setRealSelectedItem(nSelectedItem);

                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(this.getDataObject(), this, this.getContentsName(),
                            view, ((View) vParent).getScrollX(), ((View) vParent).getScrollY());
                }

            } else if (view instanceof IXoneView) {
                if (!this.listAdapter.isEditInRow()) return;

                final int nPosition = getCurrentViewListPosition(view);

                this.nSelectedItem = nPosition - nCorrectPosition;
                this.listAdapter.setRealSelectedItem(nSelectedItem);

                // For other row controls, the id of the row container is looked up and the
                // control's tag, its property name, picks the "method" that executeNode runs.
                Object nID = XoneBaseActivity.findViewContainerObjectId(view);

                if (nID != null) executeNode(nID, (String) view.getTag(), view);

            } else {
                // --> OnClick
                if (!this.listAdapter.isEditInRow()) return;

                int nPosition = getCurrentViewListPosition(view);

                this.nSelectedItem = nPosition - nCorrectPosition;
                this.listAdapter.setRealSelectedItem(nSelectedItem);

                if (editInRowDispatcher != null) {
                    editInRowDispatcher.onClick(this.getDataObject(), this, this.getContentsName(),
                            view, ((View) vParent).getScrollX(), ((View) vParent).getScrollY());
                }
            }
        } catch (Exception nex) {
            handleError(nex);
        }
    }

    /**
     * From Lollipop on, the platform handles nested scrolling and only the superclass runs. Below
     * it, a nested scroll starts on touch down when the last row is not yet visible, this list is
     * marked as the activity's selected view on touch up, and a cancel stops the nested scroll.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getContext() == null) return super.onTouchEvent(ev);

        final int action = ev.getActionMasked();
        boolean bResult = super.onTouchEvent(ev);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return bResult;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (getAdapter() != null && getChildCount() >= 0 && getLastVisiblePosition() < getAdapter().getCount() - 1)
                    startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_UP:
                ((XoneBaseActivity) getContext()).setSelectedView(this);
                ((XoneBaseActivity) getContext()).setPropSelected(sPropName);
                break;

            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return bResult;
    }

    /**
     * Errors go to the hosting activity; printing the stack trace is used only when the context is
     * not an activity at that moment.
     */
    @Override
    public void handleError(Throwable nex) {
        XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null)
            baseActivity.handleError(nex);
        else
            nex.printStackTrace();
    }

    public String getContentsName() {
        return sContentsName;
    }

    private void setDataObject(IXoneObject dataObject) {
        this.dataObject = dataObject;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public XoneGenericListAdapter getListAdapter() {
        return listAdapter;
    }

    @Override
    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T getFooterView() {
        return (T) vFooter;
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
    public void setIsListViewRefreshing(boolean bValue) {
        this.bIsListViewRefreshing = bValue;
    }

    @Override
    public void setLastIndexObjectView(int nLastIndex) {
        this.nLastIndexObjectView = nLastIndex;
    }

    @Override
    public void setRecordsEof(boolean bValue) {
        this.bRecordsEof = bValue;
    }

    /**
     * Posts DATALIST_ADAPTER_NOTIFY_CHANGE with this list's property name. The loader can call it
     * from its worker thread, because it only enqueues a message for the handler's thread.
     */
    @Override
    public void refreshListAdapter() {
        final Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;

        Bundle bundle = new Bundle();
        bundle.putString("prop", sPropName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Posts DATALIST_UPDATE_FOOTER with the footer state in arg2 and this list's property name in
     * the bundle.
     */
    @Override
    public void refreshFooter(int nState) {
        final Message msg = handler.obtainMessage();
        msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
        msg.arg2 = nState;

        Bundle bundle = new Bundle();
        bundle.putString("prop", sPropName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Maps a footer state to the view: 0 shows the loading footer, 2 leaves the footer as it is,
     * and any other value runs hideFooter to show the empty, finished or more-pages state.
     */
    @Override
    public void updateFooterState(int iStateGetData) {
        try {
            switch (iStateGetData) {
                case 0:
                    showFooter();
                    break;

                case 2:
                    break;

                default:
                    hideFooter();
                    break;
            }
        } catch (Exception nex) {
            handleError(nex);
        }
    }

    /**
     * Asks the parent each time instead of returning the handler cached in createView.
     */
    @Override
    public Handler getUiHandler() {
        return vParent.getUiHandler();
    }

    /**
     * Acts only when the result carries a non-empty "ID" and the selected inner view is itself a
     * collection list; that list takes the result and this list then asks for a redraw. Other
     * results are ignored here.
     */
    @Override
    public void doResultMapColl(Intent data) {
        final String sRecordId = data.getStringExtra("ID");
        if (!TextUtils.isEmpty(sRecordId)) {
            if (vSelected instanceof ICollectionListView) {
                try {
                    ((ICollectionListView) vSelected).doResultMapColl(data);
                    this.refreshListAdapter();
                } catch (Exception nex) {
                    ErrorsJobs.ErrorMessage(handler, "", nex, this.getDataObject().getOwnerApp());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Activity> T getParentActivity() {
        return (T) getActivity();
    }

    @Override
    public void setSelectedView(View viewSelected) {
        setSelectedView(viewSelected, true);
    }

    /**
     * Records the inner view that claimed selection, optionally updates the activity's last
     * focused view, then registers this list and its property with the activity so later value
     * results are routed back to this list.
     */
    @Override
    public void setSelectedView(View viewSelected, boolean bLockLastFocused) {
        vSelected = viewSelected;
        if (bLockLastFocused) getBaseActivity().updateLastFocusedView();
        getBaseActivity().setSelectedView(this);
        getBaseActivity().setPropSelected(sPropName);
    }

    /**
     * A nested collection list takes the value itself, followed by a redraw request. Otherwise the
     * value is written into the row object behind vSelected inside an UpdateFieldAsyncTask, and
     * when refresh is true the old and current selected rows are redrawn. A missing row object
     * makes the update do nothing.
     */
    @Override
    public synchronized void setCurrentViewDataValue(final String sProp, final Object[] value, final boolean refresh) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentViewDataValue(sProp, value, refresh);
                this.refreshListAdapter();
            } catch (Exception nex) {
                ErrorsJobs.ErrorMessage(handler, "", nex, this.getDataObject().getOwnerApp());
            }
        } else {
            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() throws Exception {
                    final XoneBaseActivity activity = (XoneBaseActivity) XOneContentNormalView.this.getActivity();
                    final IXoneObject dataObject = getSelectedObject();
                    if (dataObject != null)
                        activity.UpdateSyncDataObjecValueV3(dataObject, sProp, value, false, true);
                }

                @Override
                public void onSuccessfulUpdate() throws Exception {
                    if (refresh) XOneContentNormalView.this.refreshCurrentItem();
                }

                @Override
                public void onError(Exception nex) {
                    ErrorsJobs.ErrorMessage(((XoneBaseActivity) XOneContentNormalView.this.getActivity()).getHandler(), "", nex, xoneApp.getAppData());
                }
            };
            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * Same as above for the property that the selected inner view belongs to.
     */
    @Override
    public synchronized void setCurrentViewDataValue(Object[] value, boolean refresh) {
        this.setCurrentViewDataValue(getSelectedProperty(), value, refresh);
    }

    /**
     * Writes a date and time pair into the selected row object. Property name, selected view and
     * activity are captured before the task is built, so the update uses the state at call time.
     */
    @Override
    public synchronized void setCurrentDateTimeValue(final String sDate, final String sTime, final boolean refresh) {
        if (vSelected instanceof ICollectionListView) {
            try {
                ((ICollectionListView) vSelected).setCurrentDateTimeValue(sDate, sTime, refresh);
                this.refreshListAdapter();
            } catch (Exception nex) {
                ErrorsJobs.ErrorMessage(handler, "", nex, this.getDataObject().getOwnerApp());
            }
        } else {
            final String sProp = this.getSelectedProperty();
            final View vViewSelected = this.getSelectedView();
            final XoneBaseActivity activity = (XoneBaseActivity) vParent.getXoneActivity();
            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() {
                    try {
                        final IXoneObject target = getSelectedObject();
                        String sDateText = sDate;
                        String sTimeText = sTime;

                        // Cases: both parts present are written as a pair. A property whose type
                        // starts with "T" and whose mask is "Hh#:#Mm" gets only the time, read
                        // from the sibling edittimetext view when none was given. Otherwise a date
                        // with no time gets "00:00:00", and a time with no date takes the date
                        // from the sibling editdatetext view.
                        if (target != null && !TextUtils.isEmpty(sProp)) {
                            if (!TextUtils.isEmpty(sDateText) && !TextUtils.isEmpty(sTimeText))
                                activity.UpdateDataObjectValueV3(target, sProp, new String[]{sDateText, sTimeText}, false, true);
                            else {
                                boolean bIsTime = target.FieldPropertyValue(sProp, "type").startsWith("T");
                                boolean bIsTimeMask = bIsTime && StringUtils.StringsAreEqual("Hh#:#Mm", target.FieldPropertyValue(sProp, "mask"));

                                if (bIsTime && bIsTimeMask) {
                                    if (TextUtils.isEmpty(sTimeText)) {
                                        TextView txtView = ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.edittimetext);
                                        sTimeText = String.valueOf(txtView.getText());
                                    }

                                    activity.UpdateDataObjectValueV3(target, sProp, new String[]{sTimeText}, false, true);
                                } else {
                                    if (!TextUtils.isEmpty(sDateText) && TextUtils.isEmpty(sTimeText))
                                        sTimeText = "00:00:00";
                                    else if (TextUtils.isEmpty(sDateText) && !TextUtils.isEmpty(sTimeText)) {
                                        TextView txtView = ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.editdatetext);
                                        sDateText = String.valueOf(txtView.getText());
                                    }

                                    activity.UpdateDataObjectValueV3(target, sProp, new String[]{sDateText, sTimeText}, false, true);
                                }
                            }
                        }
                    } catch (Exception nex) {
                        activity.handleError(nex);
                    }
                }

                @Override
                public void onSuccessfulUpdate() {
                    if (refresh) {
                        try {
                            XOneContentNormalView.this.refreshCurrentItem();
                        } catch (Exception nex) {
                            nex.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(Exception nex) {
                    ErrorsJobs.ErrorMessage(activity.getHandler(), "", nex, xoneApp.getAppData());
                }
            };
            new UpdateFieldAsyncTask(callback).run();
        }
    }

    /**
     * A nested collection list answers for itself. Otherwise the row id stored on the selected
     * view finds the matching object in the content collection; with no selected view the result
     * is null.
     */
    @Override
    @Nullable
    public IXoneObject getSelectedObject() throws Exception {
        if (vSelected instanceof ICollectionListView)
            return ((ICollectionListView) vSelected).getSelectedObject();

        else if (vSelected != null) {
            Object rowId = EditInRowEvents.getRowId(vSelected);
            return EditInRowEvents.getXoneRowObject(this.getDataObject(), this.getContentsName(), rowId);

        } else
            return null;
    }

    /**
     * A nested list answers for itself; an IXoneView carries its property name as its tag, and any
     * other selected view uses its parent's tag. Both casts require the tag to be a String or
     * null.
     */
    @Override
    public String getSelectedProperty() {
        if (vSelected instanceof ICollectionListView) {
            try {
                return ((ICollectionListView) vSelected).getSelectedProperty();
            } catch (Exception nex) {
                ErrorsJobs.ErrorMessage(handler, "", nex, this.getDataObject().getOwnerApp());
                return null;
            }

        } else if (vSelected != null) {
            if (vSelected instanceof IXoneView)
                return (String) vSelected.getTag();
            else
                return (String) ((View) vSelected.getParent()).getTag();

        } else
            return null;
    }

    /**
     * Before creation this only runs createView. After creation it repeats the hidden check, which
     * here does not reset bIsCreated, swaps a cached row for the live object, recomputes disabled
     * state, padding, size and edit mask, applies freshly built content CSS, updates edit-in-row
     * on the adapter and reloads through refresh.
     */
    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp xoneApp,
                        IEditBaseContent vParent,
                        IXoneObject dataObject,
                        XoneDataLayout dataLayout,
                        Boolean bIsDisabled,
                        IXoneCSSBaseObject cssItem,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nZOrder,
                        List<FrameBitmapData> cache,
                        int nWidth, int nHeight) throws Exception {

        if (!bIsCreated) {
            createView(context, xoneApp, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem, nParentWidth, nParentHeight,
                    nScreenWidth, nScreenHeight, nZOrder, cache, nWidth, nHeight);
            return;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName)) {
            this.setVisibility(GONE);
            return;
        } else
            this.setVisibility(VISIBLE);

        String sPropertyName;
        if (dataObject instanceof ListItemCachedV3) {
            Object nId = ((ListItemCachedV3) dataObject).getID();
            if (nId instanceof String)
                dataObject = dataObject.getOwnerCollection().get((String) nId);
            else if (nId instanceof Integer)
                dataObject = dataObject.getOwnerCollection().get((Integer) nId);
            else if (nId instanceof Long)
                dataObject = dataObject.getOwnerCollection().get((Long) nId);
        }

        this.setDataObject(dataObject);

        vSelected = null;
        // The property name is read again from the layout passed in, and sizes and mask below
        // follow it.
        sPropertyName = dataLayout.getPropData().getPropName();

        if (!bIsDisabled)
            bIsDisabled = ControlsUtils.isPropertyDisabled(this.getDataObject(), dataLayout, sPropertyName);

        ControlsUtils.applyPaddingToView(this, this.getDataObject(), sPropertyName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nWidth, nHeight);

        String strWidth = this.getDataObject().FieldPropertyValue(sPropertyName, "width");
        String strHeight = this.getDataObject().FieldPropertyValue(sPropertyName, "height");

        int iWidth = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(strWidth, "100%"), xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
        int iHeight = Utils.getDimensionFromString(context, XoneCSS.getStringValueFromMultiplesValues(strHeight, "100%"), xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);
        int nMask = (!bIsDisabled ? 1 : 0) | (StringUtils.ParseBoolValue(this.getDataObject().FieldPropertyValue(sPropertyName, "allow-view"), false) ? 2 : 0);

        XoneCSSContent css = new XoneCSSContent(this.getDataObject(), dataLayout.getPropData());
        XoneCSS.applyFormatToContent(xoneApp.getAppName(), xoneApp.getExecutionPath(), this, css);

        boolean bEditInRow = !bIsDisabled && StringUtils.ParseBoolValue(this.getDataObject().FieldPropertyValue(sPropName, "edit-inrow"), false);
        listAdapter.setEditInRow(bEditInRow);
        // refresh reloads the rows; an empty field mask keeps the nCollMask already in place.
        refresh(nMask, this.getDataObject().FieldPropertyValue(sPropertyName, "mask"));

        ViewGroup.LayoutParams layoutParams;
        layoutParams = this.getLayoutParams();

        // Unlike createView, the zoomed sizes are written after either branch, so new and existing
        // params end up the same.
        if (layoutParams == null)
            layoutParams = new ViewGroup.MarginLayoutParams(Utils.getZoom(iWidth, nWidth), Utils.getZoom(iHeight, nHeight));

        layoutParams.width = Utils.getZoom(iWidth, nWidth);
        layoutParams.height = Utils.getZoom(iHeight, nHeight);

        this.setLayoutParams(layoutParams);
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Row redraws touch views, so off the UI thread the work is posted to this view's message
     * queue through RefreshItemRunnable.
     */
    @Override
    public void refreshItem(final int nPosition) throws Exception {
        if (Utils.isUiThread())
            doRefreshItemInternal(nPosition);
        else
            post(new RefreshItemRunnable(this, nPosition));
    }


    /**
     * Disabling also removes both item listeners, so taps and long presses do nothing until it is
     * enabled again.
     */
    @Override
    public void setExternalEnabled(boolean bEnabled) {
        if (bEnabled) {
            this.setEnabled(true);
            this.setOnItemClickListener(this);
            this.setOnItemLongClickListener(this);
        } else {
            this.setEnabled(false);
            this.setOnItemClickListener(null);
            this.setOnItemLongClickListener(null);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    @Override
    public String getCellImgBK() {
        return sCellImageBackground;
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
    public List<PropData> getListPropData() {
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Ignored when there is no parent, no activity, the activity is refreshing, there is no
     * adapter, or edit-in-row is off. Otherwise the dispatcher receives the adapter, the focused
     * control and the parent's scroll offsets.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (this.vParent == null) return;

        IXoneActivity xoneActivity = this.vParent.getXoneActivity();
        if (xoneActivity == null) return;
        if (xoneActivity.isRefreshing()) return;

        if (this.listAdapter == null) return;
        if (!this.listAdapter.isEditInRow()) return;

        try {
            editInRowDispatcher.onFocusChange(this.getContext(), this.getDataObject(),
                    this, this.listAdapter, this.getContentsName(), v, ((View) vParent).getScrollX(),
                    ((View) vParent).getScrollY(), hasFocus);
        } catch (Exception nex) {
            handleError(nex);
        }
    }

    /**
     * Only for edit-in-row: the checkbox's row becomes the adapter's real selected item before the
     * dispatcher handles the new checked state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!this.listAdapter.isEditInRow()) return;

        final int nPosition = getCurrentViewListPosition(buttonView);

        nSelectedItem = nPosition - nCorrectPosition;
        this.listAdapter.setRealSelectedItem(nSelectedItem);

        if (editInRowDispatcher != null)
            editInRowDispatcher.onCheckedChanged(buttonView, isChecked, this);
    }

    /**
     * These container calls are passed straight to the hosting editor, which owns the form's
     * layout, animation, web views and activity.
     */
    @Override
    public void refreshContentView(final Context context, final List<PropData> listResults,
                                   final IXoneObject dataObject, final int parentWidth,
                                   final int parentHeight, final HashSet<String> interceptedProps,
                                   final int screenWidth, final int screenHeight) throws Exception {
        vParent.refreshContentView(context, listResults, dataObject, parentWidth, parentHeight,
                interceptedProps, screenWidth, screenHeight);
    }

    @Override
    public void refreshContentView(final Context context, final XoneDataLayout layout,
                                   final int parentWidth, final int parentHeight, final boolean isFrame,
                                   final HashSet<String> interceptedProps, final int screenWidth,
                                   final int screenHeight) throws Exception {
        vParent.refreshContentView(context, layout, parentWidth, parentHeight, isFrame,
                interceptedProps, screenWidth, screenHeight);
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
    public void animateProperty(Context context, View view, IXoneObject dataObject,
                                final String animatedProp, boolean bHide, int nCurrentVisibility) {
        vParent.animateProperty(context, view, dataObject, animatedProp, bHide, nCurrentVisibility);
    }

    @Override
    public void animateFrame(final Context context, final View view, final IXoneObject dataObject,
                             final String sFrameName, final boolean bHide, final int nCurrentVisibility) {
        vParent.animateFrame(context, view, dataObject, sFrameName, bHide, nCurrentVisibility);
    }

    /**
     * Views inside rows are not tracked here.
     */
    @Override
    public void addViewToContentList(View view) {
    }

    /**
     * The two-argument cleanup does nothing here, while the no-argument form below cleans the
     * whole parent editor.
     */
    @Override
    public void cleanAll(final boolean bDestroy, final boolean bSwitchFragment) {
    }

    @Override
    public void cleanAll() throws Exception {
        vParent.cleanAll();
    }

    @Override
    public void cleanWebViews(boolean bAllowTransitions) throws Exception {
        vParent.cleanWebViews(bAllowTransitions);
    }

    @Override
    public void cleanWebViews(boolean bAllowTransitions, boolean bUserRequest) throws Exception {
        vParent.cleanWebViews(bAllowTransitions, bUserRequest);
    }

    @Override
    public void showFrameInFullScreen(Context context, View vContainerView,
                                               String sFrameUrl) {
    }

    @Override
    public void createView(Handler uiHandler, String propName, XoneDataLayout dataLayout,
                           IXoneObject dataObject, int width, int height, int nMaxWidth,
                           boolean limitsReached, int formWidth, int formHeight) {
    }

    @Override
    public WebView getWebView() {
        return vParent.getWebView();
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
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
    public String getFilter() {
        return null;
    }

    /**
     * Reports that the list cannot scroll horizontally in either direction.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

    /**
     * Below Lollipop, nested scrolling is carried by the helper, which setNestedScrollingEnabled
     * switches on.
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return super.isNestedScrollingEnabled();
        return true;
    }

    /**
     * From Lollipop on, the platform switch is used, otherwise the support helper; exceptions are
     * only printed.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) super.setNestedScrollingEnabled(true);
            else mChildHelper.setNestedScrollingEnabled(true);
        } catch (Exception nex) {
            nex.printStackTrace();
        }
    }

    /**
     * Once the last row is visible, the fling is reported as consumed.
     */
    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        if (getAdapter() != null && getChildCount() >= 0 && getLastVisiblePosition() == getAdapter().getCount() - 1)
            return true;

        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    /**
     * Start and stop go to the platform from Lollipop on and to the support helper below it,
     * matching setNestedScrollingEnabled.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return super.startNestedScroll(axes);
        else return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) super.stopNestedScroll();
        else mChildHelper.stopNestedScroll();
    }

    /**
     * Cancelling with interruption stops the loader from working on for a view that has left the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backgroundContentThread != null) {
            backgroundContentThread.cancel(true);
            backgroundContentThread = null;
        }
    }

    /**
     * Reloads the list. A non-empty text mask replaces nCollMask and must parse as an int. The
     * collection's "selecteditem" variable is consumed once: text is parsed and a failed parse
     * keeps the old selection, other values go through SafeToInt, and the variable is cleared and
     * passed to the adapter. The "refreshindex" variable then becomes the index for loadItems.
     */
    public void refresh(final int nMaskEdit, final String sMask) throws Exception {
        this.setMaskEdit(nMaskEdit);

        if (!TextUtils.isEmpty(sMask)) nCollMask = Integer.valueOf(sMask);
        if (this.getDataObject() == null) return;

        Object collVar = contentDataCollection.getVariables("selecteditem");

        if (collVar != null) {
            if (collVar instanceof CharSequence) {
                try {
                    nSelectedItem = Integer.valueOf(collVar.toString());
                } catch (Exception nex) {
                    nex.printStackTrace();
                }
            } else
                nSelectedItem = NumberUtils.SafeToInt(collVar);

            contentDataCollection.setVariables("selecteditem", null);
            listAdapter.setSelectedItem(nSelectedItem);
        }

        loadItems(StringUtils.SafeToString(contentDataCollection.getVariables("refreshindex")));
    }

    public void setMaskEdit(int nValue) {
        nMaskEdit = nValue;
    }

    public int getMaskEdit() {
        return nMaskEdit;
    }

    /**
     * Starts a full reload. While a loader is still executing it is cancelled without
     * interruption, any earlier retry is dropped, and a new retry carrying the same index is
     * posted to the handler; that retry calls loadItems again, so it keeps re-posting until the
     * old loader has finished.
     */
    public void loadItems(String sIndex) throws Exception {
        if (backgroundContentThread != null) {
            if (backgroundContentThread.isExecuting()) {
                backgroundContentThread.cancel(false);

                if (loadItemsRunnable != null) {
                    this.handler.removeCallbacks(loadItemsRunnable);
                    Thread.sleep(100);
                }

                loadItemsRunnable = new LoadItemsRunnable(this, sIndex);
                this.handler.post(loadItemsRunnable);
                return;

            } else {
                // A loader that reports not executing but whose status is still RUNNING gets a 100
                // ms pause and then a cancel before the replacement starts.
                if (loadItemsRunnable != null) this.handler.removeCallbacks(loadItemsRunnable);
                loadItemsRunnable = null;

                if (backgroundContentThread.getStatus() == AsyncTask.Status.RUNNING) {
                    Thread.sleep(100);
                    backgroundContentThread.cancel(false);
                }
            }
        }

        // Macros are evaluated on the collection before the loader reads it, and the loading
        // footer is shown before the new loader starts.
        MacroUtils.EvaluateMacros(getDataObject(), getDataObject().Contents(getContentsName()), sMacros);

        updateFooterState(0);
        // true plus the refresh index tell the loader this is a full reload, unlike
        // getMoreRecords.
        backgroundContentThread = new BackgroundContentThread(this, getDataObject().Contents(getContentsName()),
                dataLayout, listAdapter, true, sIndex, nRecordsLimit);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bLoadAsync) backgroundContentThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else backgroundContentThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else
            backgroundContentThread.execute(true);
    }

    /**
     * Styles the toolbar header as a top-to-bottom gradient with a stroke. toolbar-bgcolor is a
     * comma-separated color list; when empty, white is used in compatibility mode, otherwise the
     * app's company color list. toolbar-forecolor, or the company color, colors the stroke, and
     * toolbar-border-width, default 2, sets both stroke width and padding.
     */
    private static void applyFormatToHeader(IXoneCollection coll, View vView) throws Exception {
        final IXoneAndroidApp xoneApp = com.pelvera.android.framework.xoneApp.get();
        String sBackgroundColor, sForeColor, sAlign;

        if (vView == null) return;

        int length;
        Vector<Integer> colors = new Vector<Integer>();

        sBackgroundColor = coll.CollPropertyValue("toolbar-bgcolor");
        sForeColor = coll.CollPropertyValue("toolbar-forecolor");
        sAlign = XoneCSS.getStringValueFromMultiplesValues(coll.CollPropertyValue("toolbar-align"), "left");

        int nBorderIntValue = Utils.getIntegerValue(coll.CollPropertyValue("toolbar-border-width"), 2);
        String[] sBackgroundColors = TextUtils.isEmpty(sBackgroundColor) ? xoneApp.getCompatibilityMode() ? new String[]{
                "#FFFFFF" } : xoneApp.getStringCompanyColor().split(",") : sBackgroundColor.split(",");
        int nForeColor = TextUtils.isEmpty(sForeColor) ? xoneApp.getCompanyColor() : Color.parseColor(sForeColor);

        // A color that fails to parse stops the loop and adds white after the colors parsed so
        // far. Example: "#FF0000,bad" gives red then white.
        try {
            for (String color : sBackgroundColors)
                colors.add(Color.parseColor(color));
        } catch (Exception nex) {
            colors.add(Color.WHITE);
        }

        if (colors.size() == 0) colors.add(Color.WHITE);
        // A gradient needs two colors, so a single color is paired with the company extra color or
        // with itself. Example: "#336699" with no extra color gives a flat #336699 background.
        if (colors.size() == 1) {
            if (TextUtils.isEmpty(xoneApp.getCompanyExtraColor()))
                colors.add(colors.get(0));
            else
                colors.add(Color.parseColor(xoneApp.getCompanyExtraColor()));
        }

        int[] aux = new int[colors.size()];
        for (length = 0; length < colors.size(); ++length)
            aux[length] = colors.get(length);

        // The header is cast to LinearLayout; "center" and "right" set its gravity, and any other
        // value starts content at the start edge.
        if (TextUtils.equals(sAlign, "center"))
            ((LinearLayout) vView).setGravity(Gravity.CENTER);
        else if (TextUtils.equals(sAlign, "right"))
            ((LinearLayout) vView).setGravity(Gravity.END);
        else
            ((LinearLayout) vView).setGravity(Gravity.START);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, aux);
        gd.setCornerRadii(new float[]{4, 4, 4, 4, 4, 4, 4, 4});
        gd.setCornerRadius(4);
        gd.setShape(GradientDrawable.RECTANGLE);

        gd.setStroke(nBorderIntValue, nForeColor);
        vView.setBackgroundDrawable(gd);
        vView.setPadding(nBorderIntValue, nBorderIntValue, nBorderIntValue, nBorderIntValue);
    }

    /**
     * Adds the toolbar unless the collection sets show-toolbar to false. It reuses a contentheader
     * child when findViewById finds one, otherwise inflates the contentnewobject layout, styles
     * it, wires both buttons to this list's onClick and adds it as the list header.
     */
    private void addButtonsContainerIfNeeded() throws Exception {
        if (contentDataCollection == null)
            return;

        if (!StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-toolbar"), true))
            return;

        vButtonContainer = findViewById(R.id.contentheader);

        if (vButtonContainer == null)
            vButtonContainer = View.inflate(this.getContext(), R.layout.contentnewobject, null);

        applyFormatToHeader(contentDataCollection, vButtonContainer);

        ImageButton newButton = vButtonContainer.findViewById(R.id.contentnewobjectbutton);
        ImageButton refreshButton = vButtonContainer.findViewById(R.id.contentrefresh);

        initNewItemButton(newButton);
        initRefreshItemButton(refreshButton);

        this.addHeaderView(vButtonContainer);
    }

    /**
     * The new button shows only when mask bit 1 is set. Then, with no text mask,
     * show-toolbar-icon-new (default true) decides; with a text mask, Utils.checkBit on bit 1 of
     * that mask decides instead.
     */
    private void initNewItemButton(@NonNull ImageButton newButton) throws Exception {
        boolean bShow = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-toolbar-icon-new"), true);
        applyButtonCustomization(getContext(), dataObject, sPropName, newButton, "img-toolbar-new",
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        newButton.setOnClickListener(this);

        if ((this.getMaskEdit() & 1) > 0) {
            final String sCollMask = this.sMask;

            if (StringUtils.IsEmptyString(sCollMask)) {
                if (bShow) newButton.setVisibility(View.VISIBLE);
                else newButton.setVisibility(View.GONE);

            } else {
                if (Utils.checkBit(sCollMask, 1))
                    newButton.setVisibility(View.VISIBLE);
                else
                    newButton.setVisibility(View.GONE);
            }
        } else
            newButton.setVisibility(View.GONE);
    }

    /**
     * The refresh button's visibility depends only on show-toolbar-icon-refresh, default true, not
     * on the edit mask.
     */
    private void initRefreshItemButton(@NonNull ImageButton refreshButton) throws Exception {
        boolean bShow = StringUtils.ParseBoolValue(contentDataCollection.CollPropertyValue("show-toolbar-icon-refresh"), true);
        applyButtonCustomization(getContext(), dataObject, sPropName, refreshButton, "img-toolbar-refresh",
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        refreshButton.setOnClickListener(this);

        if (bShow)
            refreshButton.setVisibility(View.VISIBLE);
        else
            refreshButton.setVisibility(View.GONE);
    }

    /**
     * Sizes a toolbar button from the field's img-width and img-height. When both are empty it is
     * a 48 dp square; otherwise each side resolves with -1 as the fallback and a side of zero or
     * less copies the other. Example: img-width "32" with no height gives a square. Button state
     * images are built only when the image attribute is set.
     */
    private void applyButtonCustomization(@NonNull Context context, @NonNull IXoneObject dataObject,
                                          @NonNull String propertyXoneValue, ImageButton addButton,
                                          @NonNull String propImgTagName, final int nParentWidth,
                                          final int nParentHeight, final int nScreenWidth,
                                          final int nScreenHeight) throws Exception {
        IXoneAndroidApp xoneApp = (IXoneAndroidApp) getContext().getApplicationContext();
        final String propertyWidth = dataObject.FieldPropertyValue(propertyXoneValue, "img-width");
        final String propertyHeight = dataObject.FieldPropertyValue(propertyXoneValue, "img-height");

        int nWidth = 0, nHeight = 0;

        if (TextUtils.isEmpty(propertyWidth) && TextUtils.isEmpty(propertyHeight))
            nHeight = nWidth = (int) Utils.toPixels(context, 48);
        else {
            nWidth = Utils.getDimensionFromStringCompat(context.getResources(), propertyWidth, xoneApp.getBaseWidth(), nParentWidth, nScreenWidth, -1);
            nHeight = Utils.getDimensionFromStringCompat(context.getResources(), propertyHeight, xoneApp.getBaseHeight(), nParentHeight, nScreenHeight, -1);

            if (nWidth <= 0)
                nWidth = nHeight;

            if (nHeight <= 0)
                nHeight = nWidth;
        }

        // The cast requires the button's parent in the header layout to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) addButton.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.width = nWidth;
            layoutParams.height = nHeight;
        } else
            layoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);

        addButton.setLayoutParams(layoutParams);

        if (!StringUtils.IsEmptyString(dataObject.FieldPropertyValue(propertyXoneValue, propImgTagName)))
            ControlsUtils.createButtonStates(context, dataObject, propertyXoneValue, propImgTagName, layoutParams.width, layoutParams.height, addButton);

        // Gravity is set on the params object already assigned to the button above.
        layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    /**
     * A script handler for "onselecteditem" takes precedence over the collection's selecteditem
     * node. A true result means something ran and the click callback does not go on to open the
     * editor.
     */
    private boolean executeSelectedItem(int position, Object nId) {
        EventHolderList eventCallback = this.dataObject.getEventCallback("onselecteditem", sPropName);

        if (eventCallback != null)
            return runOnContentClickEvent(position, nId, eventCallback);

        return executeSelectedItemNode(position, nId);
    }

    /**
     * Runs a script handler for a tapped or long-pressed row. The handler receives one parameter
     * "e" carrying the row object, the property name and the raw list position, which still
     * includes the header row. The task runs on the serial executor, and the method returns true.
     */
    private boolean runOnContentClickEvent(int position, Object nId, EventHolderList eventCallback) {
        ArrayList<CXoneNameValuePair> parameters = new ArrayList<CXoneNameValuePair>();
        EventOnContentItemClick eventOnContentItemClick = new EventOnContentItemClick(this.getDataObject().getOwnerApp(),
                getItemDataObject(position, nId), sPropName);

        eventOnContentItemClick.position = position;
        parameters.add(new CXoneNameValuePair("e", eventOnContentItemClick));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(getBaseActivity(), eventOnContentItemClick.objItem,
                getBaseActivity().getHandler(), eventCallback, parameters.toArray(), null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

        return true;
    }

    /**
     * Returns false when the collection has no selecteditem node or cannot be found. The row comes
     * from the id as in getItemDataObject; a missing row returns true so the tap ends quietly.
     * Otherwise the row is marked selected, or the selection cleared without selection display,
     * and the "selecteditem" node runs on it.
     */
    private boolean executeSelectedItemNode(int position, Object nId) {
        if (XoneContentBase.getSelectedItemNode(this.getDataObject(), this.getContentsName()) == null) return false;

        IXoneCollection collItems = SafeContents(this.getDataObject(), this.getContentsName());
        if (collItems == null) return false;

        IXoneObject dataObjectItem;
        if (nId != null) {
            if (nId instanceof String && TextUtils.isEmpty((String) nId))
                dataObjectItem = collItems.get(position - nCorrectPosition);
            else if (nId instanceof String)
                dataObjectItem = SafeGet(collItems, (String) nId);
            else
                dataObjectItem = collItems.get(((Integer) nId).intValue());
        } else
            dataObjectItem = collItems.get(position - nCorrectPosition);

        if (dataObjectItem == null) return true;

        if (bShowSelectedItem)
            listAdapter.setSelectedItem(nSelectedItem = position - nCorrectPosition);
        else
            listAdapter.setSelectedItem(-1);

        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(baseActivity, dataObjectItem, handler, "selecteditem", 0, false, null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

        return true;
    }

    /**
     * A script handler for "onlongpressitem" takes precedence over the longpressitem node; false
     * from here makes onItemLongClick show the menu instead.
     */
    private boolean executeLongPressItem(int position, Object nId) {
        EventHolderList eventCallback = this.dataObject.getEventCallback("onlongpressitem", sPropName);

        if (eventCallback != null)
            return runOnContentClickEvent(position, nId, eventCallback);
        else
            return executeLongPressItemNode(position, nId);
    }

    /**
     * Unlike the selected-item path, a missing row returns false here, so the long-press menu
     * still opens.
     */
    private boolean executeLongPressItemNode(int position, Object nId) {
        if (XoneContentBase.getLongPressItemNode(this.getDataObject(), this.getContentsName()) == null)
            return false;

        IXoneObject dataObjectItem = getItemDataObject(position, nId);
        if (dataObjectItem == null) return false;

        if (bShowSelectedItem)
            listAdapter.setSelectedItem(nSelectedItem = position - nCorrectPosition);
        else
            listAdapter.setSelectedItem(-1);

        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(baseActivity, dataObjectItem, handler, "longpressitem");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

        return true;
    }

    /**
     * Finds the row object for a position and id: a null or empty String id uses position minus
     * the header row, a non-empty String is looked up by id and gives null if the lookup throws,
     * and any other id must be an Integer index. Example: toolbar shown, no id, position 3 gives
     * item 2.
     */
    @Nullable
    private IXoneObject getItemDataObject(int position, Object nId) {
        IXoneObject dataObjectItem;
        IXoneCollection collItems = SafeContents(this.getDataObject(), this.getContentsName());

        if (collItems == null) return null;

        if (nId != null) {
            if (nId instanceof String && TextUtils.isEmpty((String) nId))
                dataObjectItem = collItems.get(position - nCorrectPosition);
            else if (nId instanceof String)
                dataObjectItem = SafeGet(collItems, (String) nId);
            else
                dataObjectItem = collItems.get(((Integer) nId).intValue());
        } else
            dataObjectItem = collItems.get(position - nCorrectPosition);

        return dataObjectItem;
    }

    /**
     * Used when the click callback finds neither edit nor view allowed. The tapped row is marked
     * selected as above, then the collection's first property declaring a row-selected attribute
     * is looked up. If that attribute is true, the property is set to 0 on every other row and to
     * 1 on the tapped row. Example: three rows, tap on index 1 gives 0, 1, 0.
     */
    private void checkIfRowSelectedAttribute(int position, Object nId) throws Exception {
        if (bShowSelectedItem)
            listAdapter.setSelectedItem(nSelectedItem = position - nCorrectPosition);
        else
            listAdapter.setSelectedItem(-1);

        final IXoneCollection items = this.getDataObject().Contents(this.getContentsName());
        if (items == null) return;

        IXoneObject dataObjectItem = null;
        if (nId != null) {
            if (nId instanceof String && TextUtils.isEmpty((String) nId))
                dataObjectItem = items.get(position - nCorrectPosition);
            else if (nId instanceof String)
                dataObjectItem = items.get((String) nId);
            else
                dataObjectItem = items.get(((Integer) nId).intValue());
        } else
            dataObjectItem = items.get(position - nCorrectPosition);

        if (dataObjectItem == null) return;

        final IXmlNode selectedItem = items.getProperties().SelectSingleNode("prop", "row-selected", true);

        if (selectedItem != null) {
            final String sSelectedValueProp = selectedItem.getAttrValue("name");
            final String sClearSelectionValue = items.FieldPropertyValue(sSelectedValueProp, "row-selected");
            final boolean bClearSelection = StringUtils.ParseBoolValue(sClearSelectionValue, false);

            if (bClearSelection) {
                for (int i = 0; i < items.getCount(); ++i) {
                    if (i != position - nCorrectPosition)
                        items.get(i).put(sSelectedValueProp, 0L);
                }

                dataObjectItem.put(sSelectedValueProp, 1L);
            }
        }
        // The redraw request is sent even when no row-selected property exists.
        refreshListAdapter();
    }

    /**
     * Returns null instead of throwing when the collection cannot be obtained; callers treat null
     * as a missing collection.
     */
    @Nullable
    public static IXoneCollection SafeContents(IXoneObject dataObject, String sCollName) {
        try {
            return dataObject.Contents(sCollName);
        } catch (Exception nex) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the id lookup fails.
     */
    @Nullable
    public static IXoneObject SafeGet(IXoneCollection Contents, String sId) {
        try {
            return Contents.get(sId);
        } catch (Exception nex) {
            return null;
        }
    }

    /**
     * Null when there is no data object or property name yet; createView turns an empty result
     * into an exception.
     */
    @Nullable
    private String getContentsNameFromProperty() throws Exception {
        if (getDataObject() == null || sPropName == null) return null;

        return getDataObject().FieldPropertyValue(sPropName, "contents");
    }

    /**
     * Reads the "macros" attribute of the contents node named by the field, split on ";". Example:
     * "a;b" gives ["a", "b"]. An empty attribute or any exception gives null.
     */
    @Nullable
    private static String[] createMacrosArray(IXoneObject dataObject, String sPropName) {
        if (dataObject == null || sPropName == null) return null;

        try {
            String contentsName = dataObject.FieldPropertyValue(sPropName, "contents");
            String macros = dataObject.getOwnerCollection().NodePropertyValue("contents", contentsName, "macros");

            if (TextUtils.isEmpty(macros)) return null;
            return macros.split(";");

        } catch (Exception nex) {
            nex.printStackTrace();
        }

        return null;
    }

    /**
     * Runs the "method" attribute that a row control's property declares. The row object comes
     * from the id (a String via SafeGet, otherwise an Integer index), and a missing row, property
     * or method does nothing. Failures inside are reported through ErrorsJobs.
     */
    private void executeNode(Object nID, String sProperty, View vExecutedView) {
        IXoneObject dataObjectItem;
        IXoneCollection collItems = SafeContents(this.getDataObject(), this.getContentsName());

        if (collItems == null) return;

        if (nID instanceof String)
            dataObjectItem = SafeGet(collItems, (String) nID);
        else
            dataObjectItem = collItems.get(((Integer) nID).intValue());

        if (dataObjectItem == null) return;

        try {
            if (StringUtils.IsEmptyString(sProperty)) return;

            String methodValue = dataObjectItem.FieldPropertyValue(sProperty, "method");
            if (StringUtils.IsEmptyString(methodValue)) return;

            methodValue = methodValue.trim();
            // The method name is matched case-insensitively and the node name is the text between
            // the first "(" and the last ")". Example: "ExecuteNode(onTap)" gives "onTap". The
            // node must exist in the contents definition, and an XOneButton is handed to the task
            // together with the row object.
            if (methodValue.toLowerCase(Locale.US).startsWith("executenode")) {
                int lParentesisA = methodValue.indexOf("(");
                int lParentesisC = methodValue.lastIndexOf(")");

                // The "(" must come after the method name: index 11 follows "executenode", and 9
                // follows "fireevent" below.
                if (lParentesisA > 10 && lParentesisA < lParentesisC) {
                    String sNode = methodValue.substring(lParentesisA + 1, lParentesisC);

                    if (!StringUtils.IsEmptyString(sNode)) {
                        if (XoneContentBase.getItemNode(this.getDataObject(), this.getContentsName(), sNode) == null)
                            throw new IllegalArgumentException("Error, node " + sNode + " not found");

                        if (vExecutedView instanceof XOneButton) {
                            if (!StringUtils.IsEmptyString(sNode)) {
                                ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(baseActivity, dataObjectItem, baseActivity.getHandler(), sNode, (XOneButton) vExecutedView);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    task.execute();
                            }
                        } else {
                            ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(baseActivity, dataObjectItem, handler, sNode);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            else
                                task.execute();
                        }
                    }
                }
            } else if (methodValue.toLowerCase(Locale.US).startsWith("fireevent")) {
                // fireevent runs the named node on the form's own data object, with the parent's
                // activity and handler, not on the row object.
                int lParentesisA = methodValue.indexOf("(");
                int lParentesisC = methodValue.lastIndexOf(")");

                if (lParentesisA > 8 && lParentesisA < lParentesisC) {
                    String sNode = methodValue.substring(lParentesisA + 1, lParentesisC);

                    if (!StringUtils.IsEmptyString(sNode)) {
                        ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(vParent.getXoneActivity(), this.getDataObject(), vParent.getUiHandler(), sNode);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        else
                            task.execute();
                    }
                }
            }
        } catch (Exception nex) {
            ErrorsJobs.ErrorMessage(handler, "", nex, this.getDataObject().getOwnerApp());
        }
    }

    /**
     * Builds one long-press menu entry: "title" is what the dialog's SimpleAdapter shows and
     * "mask" is the action code read back in doLongPressItemSelectedAction.
     */
    @NonNull
    private HashMap<String, Object> createLongPressItem(int nTitleID, int nMaskID) {
        return createLongPressItem(getString(nTitleID), nMaskID);
    }

    @NonNull
    private static HashMap<String, Object> createLongPressItem(String sTitle, int nMaskID) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("title", sTitle);
        map.put("mask", nMaskID);
        return map;
    }

    /**
     * Builds the long-press menu in the order View, Edit, Delete from nCollMask, and returns an
     * empty list when the field allows neither edit nor view. Examples: 6 gives Edit and Delete,
     * 255 gives Edit and Delete, 0x206 gives all three.
     */
    @NonNull
    private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask() {
        ArrayList<HashMap<String, Object>> options = new ArrayList<HashMap<String, Object>>();

        if (isViewOrEditionDisabled()) return options;

        if ((nCollMask & 0x200) > 0)
            options.add(createLongPressItem(R.string.view, 512));

        //Edit
        if ((nCollMask & 2) > 0)
            options.add(createLongPressItem(R.string.edit, 2));

        //Delete
        if ((nCollMask & 4) > 0)
            options.add(createLongPressItem(R.string.delete, 4));

        return options;
    }

    /**
     * Reads the mask code of the chosen entry; View (512) and Edit (2) both open the editor for
     * the long-pressed row, and Delete (4) asks for confirmation.
     */
    private void doLongPressItemSelectedAction(SimpleAdapter adapter, int nItemSelected) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) adapter.getItem(nItemSelected);
        Integer objMask;

        objMask = (Integer) map.get("mask");
        if (objMask == null) return;

        switch (objMask.intValue()) {
            case 512:
                editItem(nLongPressId);
                break;

            case 2:
                editItem(nLongPressId);
                break;

            case 4:
                removeItem();
                break;
        }
    }

    /**
     * Opens the collection's edit activity for the long-pressed row with the current mask edit. A
     * String id is sent as "ID", any other id must be an Integer and is sent as "index". Empty
     * contents names and missing collections throw.
     */
    private void editItem(Object nId) {
        if (isViewOrEditionDisabled()) return;

        final XoneBaseActivity baseActivity = (XoneBaseActivity) getActivity();

        baseActivity.setSelectedView(XOneContentNormalView.this);
        baseActivity.setPropSelected(sPropName);

        final String sCollName = getContentsName();
        if (TextUtils.isEmpty(sCollName))
            throw new IllegalArgumentException("Empty contents name");

        final IXoneCollection target = SafeContents(this.getDataObject(), sCollName);
        if (target == null)
            throw new NullPointerException("Cannot obtain content collection " + sCollName);

        final Intent intent = XoneBaseActivity.getTargetEditView(target);

        intent.putExtra("contentName", this.getContentsName());
        intent.putExtra("parentID", vParent.getXoneActivity().getActivityID());
        intent.putExtra("saveandquit", true);
        intent.putExtra("maskedit", this.getMaskEdit());

        if (nId instanceof String)
            intent.putExtra("ID", (String) nId);
        else
            intent.putExtra("index", (Integer) nId);

        baseActivity.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
    }

    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getActivity();
    }

    /**
     * Unchecked cast of the context; the view must be created with an activity context, since
     * every caller uses it as one.
     */
    private <T extends Activity> T getActivity() {
        return (T) this.getContext();
    }

    /**
     * Asks for confirmation before deleting. The message typeface is set after show because the
     * dialog's message view exists only once the dialog has been shown.
     */
    private void removeItem() {
        final AlertDialog.Builder dlg = UiUtils.getNewThemedAlertDialogBuilder(this.getContext(), xoneApp.get().getAppTheme());
        dlg.setIcon(android.R.drawable.ic_dialog_alert);
        dlg.setTitle(R.string.delete);
        dlg.setMessage(R.string.deletequestion);

        dlg.setPositiveButton(R.string.aceptar, new OnDialogClickRemoveItem(this));
        dlg.setNegativeButton(R.string.cancel, new OnDialogClickAndDismiss());

        final AlertDialog dialog = dlg.create();
        dialog.setOwnerActivity(getBaseActivity());
        dialog.show();

        final TextView msgTxtView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgTxtView != null) msgTxtView.setTypeface(getBaseActivity().getDefaultTypeface());
    }

    /**
     * No dialog appears when no entries are allowed. The option list starts with no choice
     * checked, and the chosen index goes to OnLongPressItemClick.
     */
    private void showLongPressDialog() {
        final ArrayList<HashMap<String, Object>> values = createLongPressOptionFromMask();
        if (values.size() <= 0) return;

        final AlertDialog.Builder dlg = UiUtils.getNewThemedAlertDialogBuilder(this.getContext(), xoneApp.get().getAppTheme());

        dlg.setTitle(R.string.selectoption);
        dlg.setSingleChoiceItems(new SimpleAdapter(this.getContext(), values, R.layout.simple_list_item_1,
                        new String[]{"title"}, new int[]{android.R.id.text1}),
                -1, new OnLongPressItemClick(this));

        dlg.setOnCancelListener(new OnDialogCancelAndDismiss());

        final AlertDialog dialog = dlg.create();
        dialog.setOwnerActivity(getActivity());
        dialog.show();

        final TextView msgTxtView = (TextView) dialog.findViewById(android.R.id.message);
        if (msgTxtView != null) msgTxtView.setTypeface(getBaseActivity().getDefaultTypeface());
    }

    /**
     * Adapter notifications have to happen on the UI thread, so calls from elsewhere are posted to
     * this view's queue.
     */
    private void safeNotifyDataSetChanged() {
        if (Utils.isUiThread())
            listAdapter.notifyDataSetChanged();
        else {
            post(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * True only when neither bit 1 (enabled) nor bit 2 (allow-view) is set. Example: mask 0 gives
     * true, mask 2 gives false.
     */
    private boolean isViewOrEditionDisabled() {
        return (this.getMaskEdit() & 1) <= 0 && (this.getMaskEdit() & 2) <= 0;
    }

    /**
     * Redraws one row from fresh data. Only cached rows are handled: a text id is looked up by id
     * and an empty one throws, a Long is used as a long index, any other Number as an int index,
     * and other ids throw. The cache is refreshed first; the visible child is then found by the
     * row's string id, or by its index when that is empty, and only a ContentFramePage child is
     * redrawn.
     */
    private void doRefreshItemInternal(int nPosition) throws Exception {
        if (!listAdapter.containsItem(nPosition)) return;

        IListItem frameInfo = listAdapter.getItem(nPosition);

        if (!(frameInfo instanceof ListItemCachedV3)) return;
        ListItemCachedV3 frameInfoCaching = (ListItemCachedV3) frameInfo;
        Object nId = frameInfoCaching.getID();

        IXoneObject itemObject;
        if (nId instanceof CharSequence) {
            String sId = nId.toString();
            if (TextUtils.isEmpty(sId))
                throw new NullPointerException("refreshItem(): Error, cannot get object id");

            itemObject = this.getDataObject().Contents(this.getContentsName()).get(sId);

        } else if (nId instanceof Long) {
            long nIndex = (Long) nId;
            itemObject = this.getDataObject().Contents(this.getContentsName()).get(nIndex);

        } else if (nId instanceof Number) {
            int nIndex = ((Number)nId).intValue();
            itemObject = this.getDataObject().Contents(this.getContentsName()).get(nIndex);
        }
        else
            throw new NullPointerException("refreshItem(): Error, cannot get object");

        frameInfoCaching.refreshItemCache(itemObject);

        View vView = Utils.getFirstChildByTag(this, StringUtils.IsEmptyString(frameInfo.getsID()) ? frameInfo.getIndex() : frameInfo.getsID());

        if (vView instanceof ContentFramePage)
            listAdapter.refreshView(nPosition, vView);
    }

    /**
     * Climbs the parents until it reaches a ListView and returns the row position there, which
     * includes header rows; -1 when no ListView is above the view.
     */
    public static int getCurrentViewListPosition(View view) {
        if (view.getParent() instanceof ListView)
            return ((ListView) view.getParent()).getPositionForView(view);

        else if (view.getParent() != null)
            return getCurrentViewListPosition((View) view.getParent());

        return -1;
    }

    @NonNull
    private String getString(int nID) {
        return this.getContext().getString(nID);
    }

    /**
     * Redraws every previously selected row the adapter remembers, skipping negative indexes,
     * clears that history, then redraws the current real selection if there is one.
     */
    @Override
    public void refreshCurrentItem() throws Exception {
        if (listAdapter == null) return;

        for (String oldRow : listAdapter.getOldSelectedItem()) {
            int iRow = Integer.parseInt(oldRow);
            if (iRow >= 0)
                this.refreshItem(iRow);
        }

        listAdapter.clearSelectedItem_old();

        if (listAdapter.getRealSelectedItem() != -1)
            this.refreshItem(listAdapter.getRealSelectedItem());
    }

    /**
     * Sizes the list to show every row without scrolling. With headers or a footer, ListView's
     * getAdapter returns its wrapping adapter, so those rows are counted too. The sum adds each
     * non-GONE row's fixed height, or its unbounded measured height, plus one divider per gap and
     * 4 dp. Example: three 100 px rows, 10 px dividers and 4 dp of 12 px give 332 px.
     */
    private void setListViewTotalHeight() {
        ListAdapter adapter = this.getAdapter();

        // An empty adapter collapses the list to zero height.
        if (adapter.getCount() == 0) {
            android.view.ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height = 0;
            this.setLayoutParams(params);
            this.requestLayout();
            return;
        }

        int iTotalHeight = 0;
        int iViewHeight;

        for (int i = 0; i < adapter.getCount(); i++) {
            View vListItem = adapter.getView(i, null, this);

            // Solo se miden los items visibles (ejemplo status)
            if (vListItem.getVisibility() != View.GONE) {
                vListItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
                        .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (vListItem.getLayoutParams().height > 0)
                    iViewHeight = vListItem.getLayoutParams().height;
                else
                    iViewHeight = vListItem.getMeasuredHeight();

                iTotalHeight += iViewHeight;
            }
        }

        adapter.getView(adapter.getCount() - 1, null, this);
        int i = iTotalHeight + (this.getDividerHeight() * (adapter.getCount() - 1)) + (int) Utils.toPixels(this.getContext(), 4);  // Margin top

        android.view.ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = i;
        this.setLayoutParams(layoutParams);
        this.requestLayout();
    }

    /**
     * Shows the loading state and disables the list while records load. The image slides down from
     * 36 px above its place once a second without end when show-loading is on, and the text shows
     * loading-text or the default loading string.
     */
    private void showFooter() {
        this.setEnabled(false);

        View vFooter = this.getFooterView();
        if (vFooter == null)
            return;

        vFooter.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = vFooter.getLayoutParams();
        if (params != null) {
            // WRAP_CONTENT undoes the 5 px collapse applied once all records are
            // loaded.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            vFooter.setLayoutParams(params);
        }

        ImageView img = vFooter.findViewById(R.id.footerimg);
        TextView txt = vFooter.findViewById(R.id.footertxt);

        if (img != null) {
            if (bShowLoading) {
                img.setVisibility(View.VISIBLE);
                final Animation animation = new TranslateAnimation(0, 0, -36, 0);
                animation.setRepeatCount(Animation.INFINITE);
                animation.setDuration(1000);
                img.setAnimation(animation);
            } else
                img.setVisibility(View.GONE);
        }

        if (txt != null) {
            if (bShowLoading) {
                txt.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(sLoadingText)) txt.setText(sLoadingText);
                else txt.setText(R.string.loading);
            } else
                txt.setVisibility(View.GONE);
        }
        safeNotifyDataSetChanged();
    }

    /**
     * Ends the loading state and re-enables the list. Three cases follow: no rows loaded shows the
     * no-data state, all records loaded collapses the footer, and otherwise the footer stays for
     * more pages. The selected row is then restored.
     */
    private void hideFooter() {
        this.setEnabled(true);

        ImageView imgFooter;
        TextView txtFooter;

        View vFooter = this.getFooterView();

        // A last index of 0 is the empty-list case: the animation stops, the image hides, and the
        // text shows no-data-text or the default string when show-no-data is on, in
        // no-data-fontsize when that is positive.
        if (this.getLastIndexObjectView() == 0) {
            if (vFooter != null) {
                vFooter.setVisibility(View.VISIBLE);

                imgFooter = vFooter.findViewById(R.id.footerimg);
                if (imgFooter != null) {
                    if (imgFooter.getAnimation() != null) {
                        imgFooter.getAnimation().setDuration(0);
                        imgFooter.setAnimation(null);
                    }
                    imgFooter.setVisibility(View.GONE);
                }

                txtFooter = vFooter.findViewById(R.id.footertxt);
                if (txtFooter != null) {
                    if (bShowNoData) {
                        txtFooter.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(sNoDataText)) txtFooter.setText(sNoDataText);
                        else txtFooter.setText(R.string.nodata);
                        if (nNoDataFontsize > 0)
                            XoneCSS.setFontSize(txtFooter, nNoDataFontsize, false);
                    } else
                        txtFooter.setVisibility(View.GONE);
                }
            }

        } else if (this.getRecordsEof()) {
            // With all records loaded, the footer is hidden and given a 5 px height, the animation
            // stops, and a fixedbottom list is resized to fit its rows.
            if (vFooter != null) {
                vFooter.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = vFooter.getLayoutParams();
                if (params != null) {
                    params.height = 5;
                    vFooter.setLayoutParams(params);
                }

                imgFooter = vFooter.findViewById(R.id.footerimg);
                if (imgFooter != null && imgFooter.getAnimation() != null) {
                    imgFooter.getAnimation().setDuration(0);
                    imgFooter.setAnimation(null);
                }
            }

            if (this.bFixedBottom) setListViewTotalHeight();

        } else {
            if (vFooter != null) {
                vFooter.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = vFooter.getLayoutParams();
                if (params != null) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    vFooter.setLayoutParams(params);
                }
            }
        }

        // The selection is restored in a posted runnable so it runs after the list has laid out
        // the new rows; the row is selected, checked and scrolled to the top.
        if (nSelectedItem >= 0 && bShowSelectedItem) {
            this.post(new Runnable() {
                @Override
                public void run() {
                    XOneContentNormalView.this.setSelection(nSelectedItem);
                    XOneContentNormalView.this.setItemChecked(nSelectedItem, true);
                    XOneContentNormalView.this.smoothScrollToPositionFromTop(nSelectedItem, 0, 0);
                }
            });
        }
    }

    /**
     * Script call taking exactly one non-null parameter, the row index. Negative values, values
     * above the adapter count and positions with no item are ignored. The adapter's selection is
     * set and that row redrawn; nSelectedItem is left unchanged.
     */
    @ScriptAllowed
    public void setSelectedItem(final Object... parameters) throws Exception {
        Utils.CheckNullParameters("SetSelectedItem", parameters);
        Utils.CheckIncorrectParamCount("SetSelectedItem", parameters, 1);

        if (listAdapter == null) return;
        int nToSelect = NumberUtils.SafeToInt(parameters[0], -1);

        if (nToSelect < 0) return;
        if (nToSelect > listAdapter.getCount()) return;

        Object item = listAdapter.getItem(nToSelect);

        if (item == null) return;

        listAdapter.setSelectedItem(nToSelect);
        refreshItem(nToSelect);
    }

    /**
     * Script call that clears the adapter's selection and redraws the row that was selected;
     * nothing happens when no row is selected.
     */
    @ScriptAllowed
    public void clearSelectedItem() throws Exception {
        if (listAdapter == null) return;

        int nLastSelected = listAdapter.getSelectedItem();

        if (nLastSelected < 0) return;

        Object item = listAdapter.getItem(nLastSelected);

        if (item == null) return;

        listAdapter.setSelectedItem(-1);
        refreshItem(nLastSelected);
    }

    /**
     * Script call with one parameter; a negative or unparsable position is ignored. The row is
     * scrolled to the top with no offset, directly on the UI thread or posted from elsewhere, with
     * errors in the posted case going to handleError.
     */
    @ScriptAllowed
    public void scrollTo(final Object... parameters) {
        Utils.CheckIncorrectParamCount("ScrollTo", parameters, 1);
        final int nPosition = NumberUtils.SafeToInt(parameters[0], -1);

        if (nPosition < 0) return;

        if (Utils.isUiThread())
            this.smoothScrollToPositionFromTop(nPosition, 0, 0);
        else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        XOneContentNormalView.this.smoothScrollToPositionFromTop(nPosition, 0, 0);
                    } catch (Exception nex) {
                        XOneContentNormalView.this.handleError(nex);
                    }
                }
            });
        }
    }

    /**
     * Retry of loadItems posted while an earlier loader was still executing. It holds the view
     * weakly so a queued retry does not keep a discarded list alive, and does nothing once the
     * view is gone.
     */
    private static class LoadItemsRunnable implements Runnable {
        private final WeakReference<XOneContentNormalView> weakReferenceContentNormalView;
        private final String sRefreshIndex;

        private LoadItemsRunnable(XOneContentNormalView contentNormalView, String sIndex) {
            this.weakReferenceContentNormalView = new WeakReference<XOneContentNormalView>(contentNormalView);
            this.sRefreshIndex = sIndex;
        }

        @Override
        public void run() {
            final XOneContentNormalView contentNormalView = weakReferenceContentNormalView.get();

            if (contentNormalView == null) return;

            try {
                contentNormalView.loadItems(sRefreshIndex);
            } catch (Exception nex) {
                contentNormalView.handleError(nex);
            }
        }
    }

    /**
     * Closes the delete confirmation when the user cancels.
     */
    private static class OnDialogClickAndDismiss implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Carries a row tap through UpdateFieldAsyncTask. It holds the view weakly, with the row id
     * and raw list position, so a tap finishing after the view is gone does nothing.
     */
    private static class OnItemClickedTaskCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference<XOneContentNormalView> weakReferenceContent;
        private final Object nId;
        private final int nPosition;

        private OnItemClickedTaskCallback(@NonNull XOneContentNormalView view, Object nId, int nPosition) {
            this.weakReferenceContent = new WeakReference<XOneContentNormalView>(view);
            this.nId = nId;
            this.nPosition = nPosition;
        }

        @Nullable
        private XOneContentNormalView getContentView() {
            return weakReferenceContent.get();
        }

        /**
         * Makes the tapped row the adapter's real selection and the list's nSelectedItem, then
         * registers ListView's selected view as the inner selected view.
         */
        @Override
        public void update() {
            XOneContentNormalView view = getContentView();
            if (view == null) return;
            XoneGenericListAdapter adapter = view.getListAdapter();
            adapter.setRealSelectedItem(view.nSelectedItem = nPosition - view.nCorrectPosition);
            view.setSelectedView(view.getSelectedView());
        }

        /**
         * Runs the selected-item event or node first and stops if one ran. Otherwise a field that
         * allows neither edit nor view applies the row-selected property, and any other field
         * opens the edit activity for the tapped row.
         */
        @Override
        public void onSuccessfulUpdate() throws Exception {
            XOneContentNormalView view = getContentView();
            if (view == null) return;

            if (view.executeSelectedItem(nPosition, this.nId)) return;

            if ((view.getMaskEdit() & 1) <= 0 && (view.getMaskEdit() & 2) <= 0)
                view.checkIfRowSelectedAttribute(nPosition, this.nId);
            else {
                final String sCollName = view.getContentsName();
                if (TextUtils.isEmpty(sCollName))
                    throw new IllegalArgumentException("Empty contents name");

                final IXoneCollection target = SafeContents(view.getDataObject(), sCollName);
                if (target == null)
                    throw new NullPointerException("Cannot obtain content collection " + sCollName);

                final Intent intent = XoneBaseActivity.getTargetEditView(target);

                intent.putExtra("contentName", view.getContentsName());
                // The parent id comes from casting vParent to EditContentPager, so this path
                // requires the list to be hosted in one.
                intent.putExtra("parentID", ((EditContentPager) view.vParent).getBaseActivity().getActivityID());
                intent.putExtra("saveandquit", true);
                intent.putExtra("maskedit", view.getMaskEdit());

                // A null or empty id sends "index" as position minus the header row, a String id
                // is sent as "ID", and any other id must be an Integer index. Example: toolbar
                // shown, no tag, position 3 sends index 2.
                if (this.nId == null || (this.nId instanceof String && TextUtils.isEmpty((String) this.nId)))
                    intent.putExtra("index", nPosition - view.nCorrectPosition);
                else {
                    if (this.nId instanceof String)
                        intent.putExtra("ID", (String) this.nId);
                    else
                        intent.putExtra("index", (Integer) this.nId);
                }

                view.getActivity().startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
            }
        }

        @Override
        public void onError(Exception nex) {
            XOneContentNormalView view = getContentView();
            if (view == null) {
                nex.printStackTrace();
                return;
            }
            view.handleError(nex);
        }
    }

    /**
     * Confirms the delete of the long-pressed row: a String id is deleted with DeleteItem, any
     * other id must be an Integer and is removed by index. The id is then cleared and the list
     * reloaded.
     */
    private static class OnDialogClickRemoveItem implements DialogInterface.OnClickListener {
        private final WeakReference<XOneContentNormalView> weakReferenceContent;

        public OnDialogClickRemoveItem(XOneContentNormalView contentNormalView) {
            this.weakReferenceContent = new WeakReference<XOneContentNormalView>(contentNormalView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XOneContentNormalView view = weakReferenceContent.get();
            if (view == null) return;

            try {
                if (view.nLongPressId != null) {
                    IXoneCollection contentCollection = view.getDataObject().Contents(view.getContentsName());

                    if (view.nLongPressId instanceof String)
                        contentCollection.DeleteItem((String) view.nLongPressId);
                    else
                        contentCollection.RemoveItem(((Integer) view.nLongPressId).intValue());

                    view.nLongPressId = null;
                    view.refresh(view.getMaskEdit(), view.sMask);
                }
            } catch (Exception nex) {
                view.handleError(nex);
            } finally {
                // The dialog is dismissed even when the delete or the reload fails.
                dialog.dismiss();
            }
        }
    }

    /**
     * Handles a choice in the long-press menu; which is the index into the option list that
     * showLongPressDialog built.
     */
    private static class OnLongPressItemClick implements DialogInterface.OnClickListener {
        private final WeakReference<XOneContentNormalView> weakReferenceContent;

        public OnLongPressItemClick(XOneContentNormalView contentNormalView) {
            this.weakReferenceContent = new WeakReference<XOneContentNormalView>(contentNormalView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            XOneContentNormalView view = weakReferenceContent.get();
            if (view == null) return;

            try {
                final SimpleAdapter adapter = (SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter();
                view.doLongPressItemSelectedAction(adapter, which);
                dialog.dismiss();
            } catch (Exception nex) {
                view.handleError(nex);
            }
        }
    }

    /**
     * Dismisses the long-press menu when it is cancelled.
     */
    private static class OnDialogCancelAndDismiss implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Posted row redraw for calls from off the UI thread; holds the view weakly and sends errors
     * to the view's handleError.
     */
    private static class RefreshItemRunnable implements Runnable {
        private final WeakReference<XOneContentNormalView> weakReferenceContentNormal;
        private final int nPosition;

        public RefreshItemRunnable(XOneContentNormalView contentNormal, int nPosition) {
            this.weakReferenceContentNormal = new WeakReference<XOneContentNormalView>(contentNormal);
            this.nPosition = nPosition;
        }

        @Nullable
        private XOneContentNormalView getContent() {
            return weakReferenceContentNormal.get();
        }

        @Override
        public void run() {
            XOneContentNormalView view = getContent();
            if (view == null) return;

            try {
                view.doRefreshItemInternal(nPosition);
            } catch (Exception nex) {
                view.handleError(nex);
            }
        }
    }
}
