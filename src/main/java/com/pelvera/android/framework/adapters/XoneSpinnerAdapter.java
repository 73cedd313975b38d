/*
 * Adapts a flat list of IListItem rows for a spinner. The drop-down builds each row as a
 * ContentFramePage, sized from the collection's cell-width and cell-height properties. The closed
 * spinner shows an editor for field sProp on a separate edited object. init computes cell sizes
 * once from the parent and screen sizes passed to the constructor. addItem fills the rows, and
 * getDropDownView, refreshView and getView read them by position. getView stores the spinner's
 * current position in nSelectedItem, and drop-down rows use it to flag the matching row as
 * selected.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;

import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

/**
 * Serves two kinds of view: collection-layout frames for drop-down rows, and a field editor for
 * the collapsed spinner face.
 */
public class XoneSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, IXoneListAdapter {
    private Context context;

    private boolean bHorizontalScrolling;
    /**
     * Starts false and turns true on the first notifyDataSetChanged call; nothing sets it back.
     */
    private boolean bHasStableIds;

    private int nZoomX;
    private int nZoomY;
    private int nCellSpacing;
    private int nFactor;

    private final String sProp;
    private final String sLinkedField;

    private int nCellHeight;
    private int nCellWidth;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * Position whose row gets setIsSelected(true) when drop-down rows are built or refreshed; it
     * is seeded by the constructor and then updated from getView.
     */
    private int nSelectedItem;

    /**
     * Holds the string form of each position getDropDownView has been asked for, each added once;
     * this class only appends to it.
     */
    private ArrayList<String> lstSections = new ArrayList<>();

    /**
     * Raw property values kept after init; when one is empty, getDropDownView sizes items with the
     * parent dimension instead of the computed cell dimension.
     */
    private String sCellWidth;
    private String sCellHeight;

    private final IXoneObject dataObject;
    private IXoneCollection dataCollection;
    private XoneDataLayout dataLayout;
    private final XoneDataLayout objectLayout;
    private xoneApp xoneApp;
    private ICollectionListView vCollection;
    private final List<FrameBitmapData> lstBitmaps;

    /**
     * Rows in display order, so an adapter position indexes straight into this list; additions go
     * through addItem.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();

    /**
     * Stores every argument, then runs init, so the cell sizes are fixed before any view is
     * requested; exceptions from the collection's property reads propagate to the caller.
     */
    public XoneSpinnerAdapter(Context context,
                              xoneApp xoneApp, IXoneObject xoneobject, XoneDataLayout xoneLayout,
                              String sProp, String sLinkedField,
                              IXoneCollection xoneCollection, XoneDataLayout xoneDataLayout,
                              ICollectionListView listView,
                              int nSelectedItem,
                              int parentwidth, int parentheight, int screenwidth, int screenheight,
                              int nFactor,
                              List<FrameBitmapData> aBitmaps,
                              int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling) throws Exception{

        dataCollection = xoneCollection;
        dataLayout = xoneDataLayout;
        vCollection = listView;
        this.context = context;
        this.xoneApp = xoneApp;

        this.nSelectedItem = nSelectedItem;
        nParentWidth = parentwidth;
        nParentHeight = parentheight;
        nScreenWidth = screenwidth;
        nScreenHeight = screenheight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;

        bHasStableIds = false;
        lstBitmaps = aBitmaps;

        dataObject = xoneobject;
        objectLayout = xoneLayout;
        this.sProp = sProp;
        this.nFactor = nFactor;
        this.sLinkedField = sLinkedField;

        init();
    }

    /**
     * Derives nCellWidth and nCellHeight. Example with horizontal scrolling, parent width 500,
     * cell width 600 and spacing 8: the width is clamped to 498 (490 on API 10 and below), then
     * reduced by the spacing to 490 (482).
     */
    private void init() throws Exception {
        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        String sWidth = dataCollection.CollPropertyValue("width");
        // The helper receives cell-width, width and the "100%" default together.
        sWidth = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, sWidth, "100%");
        sWidth = sWidth.trim();
        // Only the exact trimmed text "100%" becomes "-1", the numeric value Android uses for
        // MATCH_PARENT in layout params.
        if (sWidth.compareTo("100%") == 0)
            sWidth = String.valueOf(-1);

        nCellWidth = Utils.getDimensionFromString(context, sWidth, xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
        // Width is clamped only when horizontal scrolling is on, the parent width is known
        // (positive) and the cell is at least as wide as the parent.
        if (nCellWidth > 0 && nCellWidth >= nParentWidth && nParentWidth > 0 && bHorizontalScrolling) {
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellWidth = (int)(nParentWidth * 0.98f);
            else
                nCellWidth = nParentWidth - 2;
        }

        // Only a positive width is reduced, so negative values such as -1 pass through unchanged.
        if (bHorizontalScrolling && nCellWidth > 0)
            nCellWidth -= nCellSpacing;

        String sHeight;
        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        sHeight = dataCollection.CollPropertyValue("height");
        sHeight = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, sHeight, "-2");

        // Fallback is match parent for "90%", wrap content otherwise
        sHeight = XoneCSS.getStringValueFromMultiplesValues(sHeight, String.valueOf(!"90%".equals(sHeight) ? -2 : -1));
        nCellHeight = Utils.getDimensionFromString(context, sHeight, xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);
        // Height is clamped whenever it exceeds a known parent height, whatever the scroll
        // direction. Example: parent 400 and cell 450 give 400, or 392 on API 10 and below.
        if (nCellHeight > 0 && nCellHeight > nParentHeight && nParentHeight > 0) {
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellHeight = (int) (nParentHeight * 0.98f);
            else
                nCellHeight = nParentHeight;
        }
    }

    private Context getContext() {
        return context;
    }


    /**
     * Builds one drop-down row. It triggers paging near the end, returns an empty view for
     * positions past the loaded rows, and reuses a matching recycled view through refreshView.
     * Otherwise it fills a ContentFramePage from the collection layout, and any exception yields
     * getEmptyView.
     */
    @Override
    public View getDropDownView(int nPosition, View convertView,
                                ViewGroup parent) {

        try {
            // Prefetch window: with a last loaded index of 20, positions 17 and above request more
            // records, unless the end was reached or a refresh is already running.
            if (vCollection.getRecordsEof() == false && nPosition > (vCollection.getLastIndexObjectView() - 4)) {
                if (!vCollection.getIsListViewRefreshing())
                    vCollection.getMoreRecords();
            }

            if (lstItems == null)
                throw new NullPointerException("List item data not found");

            if (lstSections.indexOf(String.valueOf(nPosition)) == -1) {
                lstSections.add(String.valueOf(nPosition));
            }

            // Positions beyond the loaded rows, for example while more records are still arriving,
            // get the empty view instead of failing.
            if (nPosition >= lstItems.size())
                return getEmptyView();

            final IListItem oData = lstItems.get(nPosition);

            if (oData == null)
                return getEmptyView();

            oData.setIsSelected(nPosition == nSelectedItem);

            // Row key: the row's ID when it is non-empty, else its index. It is stored as the view
            // tag so a recycled view showing the same row can be recognised.
            final Object sSectName;
            if (StringUtils.IsEmptyString(oData.getsID()))
                sSectName = oData.getIndex();
            else
                sSectName = oData.getsID();

            if (convertView != null && sSectName == convertView.getTag()) {
                return refreshView(nPosition, parent, convertView);
            }

            // A computed cell size applies only when its property was set; otherwise the row takes
            // the full parent size.
            final int nItemWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;
            final int nItemHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;

            View viewCreated;

            // Any recycled ContentFramePage is reused; other recycled views are replaced by a new
            // frame whose scrollability follows the layout.
            if (convertView instanceof ContentFramePage) {
                viewCreated = convertView;
            }
            else {
                viewCreated = ContentFramePage.getNewContentFramePage(context, dataLayout.isScrollable());

            }

            ((ContentFramePage)viewCreated).setData(xoneApp.getCurrentHandler(), dataLayout, (IEditBaseContent) vCollection,
                    sSectName, nScreenWidth,
                    nScreenHeight, 1, false, true, nZoomX, nZoomY);

            // A frame that already built its children is refreshed in place; a new one has its
            // children created.
            if (((ContentFramePage)viewCreated).isCreated())  {
                ((ContentFramePage)viewCreated).refreshView((IXoneObject) oData, oData.getFrameItem(dataLayout.getPropData().getPropName()),
                        nItemWidth, nItemHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);
            }
            else {
                ((ContentFramePage)viewCreated).createView((IXoneObject) oData, oData.getFrameItem(dataLayout.getPropData().getPropName()),
                        nItemWidth, nItemHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, true, true);
            }

            viewCreated.setTag(sSectName);
            // The collection's cell background image path is resolved against the app's execution
            // path, and it is applied only when the result is non-empty.
            final String sSelBKFile = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
            if (!TextUtils.isEmpty(sSelBKFile)) {
                viewCreated.setBackground(Drawable.createFromPath(sSelBKFile));
            }

            viewCreated.setId(xoneApp.getId());

            // The parent's padding is cleared so cells start at its edges.
            parent.setPadding(0, 0, 0, 0);

            reapplyLayoutParams(parent, viewCreated);

            return viewCreated;

        }
        catch (Exception e) {
            // Errors go to the collection view when there is one, and the caller then receives the
            // empty view.
            handleError(e);
        }

        return getEmptyView();
    }

    @Override
    public int getCount() {

        if (lstItems == null)
            return 0;

        return lstItems.size();
    }

    @Override
    public void clear() {
        lstItems.clear();
    }

    /**
     * Grouped rows do not exist in this flat adapter, so this always throws.
     */
    @Override
    public void clearChildItems(int nIndex) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XoneGenericListAdapter.class.getSimpleName());
    }

    /**
     * Additions from the UI thread go straight into the list. Other threads post an
     * AddItemRunnable carrying the list, the row and this adapter to the UI thread.
     */
    @Override
    public void addItem(@NonNull IListItem data) {
        if ( Utils.isUiThread())
            lstItems.add(data);
        else
            Utils.runOnUiThread(new AddItemRunnable(lstItems, data, this), context);
    }

    /**
     * No-op, like updateListItemCachedItemValue below: grouped inserts and cached-value updates
     * have no effect on this adapter.
     */
    @Override
    public void addItem(int groupPosition, @NonNull IXoneObject data) {
    }

    @Override
    public void updateListItemCachedItemValue(Object groupID, String name, Object value) {
    }

    /**
     * From the first call on, hasStableIds reports true.
     */
    @Override
    public void notifyDataSetChanged() {
        this.bHasStableIds = true;
        super.notifyDataSetChanged();
    }

    /**
     * Reads the copy-on-write list directly, so an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    @Override
    public IListItem getItem(int nPosition) {
        return lstItems.get(nPosition);
    }

    @Override
    public boolean hasStableIds() {
        return this.bHasStableIds;
    }

    /**
     * Refreshes a recycled row in place. It requires the position to be in range, the row to be
     * non-null and the view's tag to equal the row key; any failed check throws, and
     * getDropDownView's catch turns that into the empty view. Width always comes from nCellWidth;
     * height comes from the parent when no cell-height was given.
     */
    @NonNull
    public View refreshView(int nPosition, ViewGroup parent, @NonNull View viewToRefresh) throws Exception {

        if (nPosition >= lstItems.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + lstItems.size());

        IListItem oData = lstItems.get(nPosition);

        if (oData == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        oData.setIsSelected(nPosition == nSelectedItem);

        final Object sSectName;
        if (StringUtils.IsEmptyString(oData.getsID()))
            sSectName = oData.getIndex();
        else
            sSectName = oData.getsID();

        if (viewToRefresh.getTag() != sSectName) {
            throw new NullPointerException("Cannot find list item data for position " + nPosition);
        }

        if (TextUtils.isEmpty(sCellHeight)) {
            ((ContentFramePage)viewToRefresh).refreshView((IXoneObject) oData, oData.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nParentHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);
        }
        else {
            ((ContentFramePage)viewToRefresh).refreshView((IXoneObject) oData, oData.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nCellHeight, nScreenWidth, nScreenHeight, true, 1, false, nZoomX, nZoomY, null);
        }

        final String sSelBKFile = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
        if (!TextUtils.isEmpty(sSelBKFile)) {
            viewToRefresh.setBackground(Drawable.createFromPath(sSelBKFile));
        }

        reapplyLayoutParams(parent, viewToRefresh);

        return viewToRefresh;

    }

    /**
     * Reads the tooltip property of field sProp; a failed read is printed and returns an empty
     * string.
     */
    private String getTooltip() {
        try {
            return dataObject.FieldPropertyValue(sProp, "tooltip");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * With no tooltip this is a blank View. Otherwise it is an edit text built for sProp on the
     * edited object, given a fresh id if it has none, so an empty slot still shows the field.
     */
    @NonNull
    private View getEmptyView() {
        try {

            if (TextUtils.isEmpty(getTooltip())) {
                return new View(context);
            }

            IXoneView oView = new XOneEditText(context);
            oView.createView(getContext(), xoneApp, (IEditBaseContent) vCollection, dataObject, objectLayout, true, true, false, true,
                    null,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,  nFactor, lstBitmaps, nZoomX, nZoomY);

            if (((View)oView).getId() == 0)
                ((View)oView).setId(xoneApp.getId());

            return (View) oView;
        }
        catch (Exception e) {
            handleError(e);
        }

        return new View(context);
    }

    /**
     * Builds the collapsed spinner face. For the selected position it records the selection and
     * copies the row's linked value into the edited object. It then returns an editor chosen by
     * the field type, or the empty view.
     */
    @Override
    public View getView(int nPosition, View convertView, ViewGroup parent) {

        // Positions past the loaded rows skip all of this, including the property copy, and show
        // the empty view.
        if (nPosition >= getCount())
            return getEmptyView();

        try {
            // Rendering the spinner's selected position also makes it the selected one here. This
            // marks that row as selected when the drop-down is next built.
            final boolean bIsSelected = !(parent instanceof AdapterView) || ((AdapterView<?>) parent).getSelectedItemPosition() == nPosition;
            if (bIsSelected)
                setSelectedItem(nPosition);

            IXoneView oView = null;

            // Copies the row's linked field into sProp on the edited object before building the
            // editor, for the selected position only. This assumes every row is a ListItemCachedV3.
            if (bIsSelected)
                dataObject.SetPropertyValue(sProp, ((ListItemCachedV3)getItem(nPosition)).get(sLinkedField));

            // The field type read here comes after the selected row's value has been copied in.
            final String sType = dataObject.FieldPropertyValue(sProp, "type");


            // A recycled view is refreshed against the edited object; a new editor is still built
            // below.
            if (convertView != null)
                ((IXoneView)convertView).Refresh(getContext(), xoneApp, (IEditBaseContent) vCollection, dataObject, objectLayout, true, null,
                        nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

            // Only types starting with T, X or N get an editor. viewmode "slider" or
            // "rounded-slider" (any case) picks a slider; any other value picks an edit text.
            // Other types leave oView null and fall through to the empty view.
            if (sType.startsWith("T") || sType.startsWith("X") || sType.startsWith("N")) {
                final String sViewMode = dataObject.FieldPropertyValue(sProp, "viewmode");
                if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("slider") == 0) {
                    oView = new XOneSlider(context);
                }
                else if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("rounded-slider") == 0) {
                    oView = new XOneRoundedSlider(context);
                }
                else
                    oView = new XOneEditText(context);
            }

            if (oView != null) {
                oView.createView(getContext(), xoneApp, (IEditBaseContent) vCollection, dataObject, objectLayout, true, true, false, true,
                        null,
                        nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,  nFactor, lstBitmaps, nZoomX, nZoomY);

                // Views without an id get one from the app, matching what getEmptyView does.
                if (((View)oView).getId() == 0)
                    ((View)oView).setId(xoneApp.getId());

                return (View)oView;
            }

        }
        catch (Exception e) {
            handleError(e);
        }

        return getEmptyView();
    }

    /**
     * Forces the view to the computed cell size in params matching the parent. A Gallery parent
     * gets Gallery params, a GridView gets GridView params, and any other parent, LinearLayout
     * included, gets AbsListView params. An existing params object is replaced, not mutated,
     * keeping only the new width and height.
     */
    private void reapplyLayoutParams(View parent, View viewToRefresh) {
        ViewGroup.LayoutParams lp = viewToRefresh.getLayoutParams();

        if (lp != null) {
            lp.width = nCellWidth;
            lp.height = nCellHeight;

            if (parent instanceof Gallery) {
                lp = new Gallery.LayoutParams(lp.width, lp.height);
            }
            else if (parent instanceof GridView) {
                lp = new GridView.LayoutParams(lp.width, lp.height);
            }
            else if (parent instanceof LinearLayout) {
                lp = new AbsListView.LayoutParams(lp.width, lp.height);
            }
            else
                lp = new AbsListView.LayoutParams(lp.width, lp.height);
        }
        else {
            if (parent instanceof Gallery)
                lp = new Gallery.LayoutParams(nCellWidth, nCellHeight);
            else if (parent instanceof GridView) {
                lp = new GridView.LayoutParams(nCellWidth, nCellHeight);
            }
            else if (parent instanceof LinearLayout) {
                lp = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
            }
            else
                lp = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
        }

        viewToRefresh.setLayoutParams(lp);

    }

    /**
     * The id is the position itself.
     */
    @Override
    public long getItemId(int nPosition) {
        return nPosition;
    }

    @Override
    public int getDataItemsCount() {
        return 0;
    }


    @Override
    public boolean isEmpty() {

        if (lstItems == null)
            return true;

        return lstItems.size() == 0;
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {

    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {

    }

    /**
     * Routes errors to the collection view's handler when one was supplied; otherwise they are
     * only printed.
     */
    private void handleError(Exception e) {
        if (vCollection != null)
            vCollection.handleError(e);
        else
            e.printStackTrace();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Takes effect on the next drop-down build or refresh, which compares each position with this
     * value.
     */
    public void setSelectedItem(int nSelectedItem) {
        this.nSelectedItem = nSelectedItem;
    }

    /**
     * No-op, like modifyItem below: child rows and per-group changes are not kept by this adapter.
     */
    @Override
    public void addChildItem(@NonNull IListItem item, int groupPosition) {
    }

    @Override
    public void modifyItem(int nGroupPosition, @NonNull IXoneObject dataObject) {

    }
}
