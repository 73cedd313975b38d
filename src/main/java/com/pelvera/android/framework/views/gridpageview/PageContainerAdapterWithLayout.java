/*
 * Feeds a ViewPager with pages, each showing rows × cols items of a flat item list as a GridLayout
 * of ContentFramePage cells. Items arrive through addItem, and the page count is the item count
 * divided by cells per page, rounded up. instantiateItem builds or reuses a page through getView,
 * which also asks the collection view for more records when the page nears the last loaded index.
 * createGridLayoutView fills a page's missing cells and records fully built page tags in
 * _nonDirtyTags, which isDirtyObject consults. destroyItem empties a page and drops its pending
 * dispatcher actions.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class PageContainerAdapterWithLayout extends PagerAdapter implements IPageContainerAdapter, IXoneListAdapter {

    /**
     * Page grids are tagged PAGE_TAG plus the page index, for example "##PAGE_TAG##3"; getView and
     * destroyItem find pages inside the pager by this tag.
     */
    private static final String PAGE_TAG ="##PAGE_TAG##";
    /**
     * Flat item list in display order; page p starts at index p*rows*cols. Copy-on-write iteration
     * works on a snapshot, so adding items during a loop does not throw.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();
    private OnItemClickListener _onItemClick;
    private Context _context;
    private IXoneAndroidApp _app;
    private ViewDispatcherTask _viewDispatcher;
    private IXoneCollection _dataColl;
    private XoneDataLayout _layout;
    private ICollectionListView _collView;
    private int _cols;
    private int _rows;
    private int _parentWidth;
    private int _parentHeight;
    private int _screenWidth;
    private int _screenHeight;
    private int _ZoomX;
    private int _ZoomY;
    /**
     * Absolute item index whose cell is created in the selected state.
     */
    private int nSelectedItem;

    /**
     * Tags of pages whose grid already holds all rows*cols cells, or more; pages not listed here
     * are reported dirty.
     */
    private CopyOnWriteArrayList<String> _nonDirtyTags;

    /**
     * Stores the page geometry. Rows and cols give the cells per page, parent and screen sizes
     * feed dimension parsing, and the zoom factors scale each cell.
     */
    public PageContainerAdapterWithLayout(Context context,
                                          ViewDispatcherTask viewDispatcher,
                                          IXoneCollection dataColl,        
                                          XoneDataLayout layout,
                                          ICollectionListView collView, 
                                          int nSelectedItem,
                                          int nRows,
                                          int nCols,
                                          int nParentWidth,
                                          int nParentHeight,
                                          int nScreenWidth,            
                                          int nScreenHeight,            
                                          int nZoomX,
                                          int nZoomY) {

        _context = context;
        _app = xoneApp.get();
        _viewDispatcher = viewDispatcher;
        this.nSelectedItem = nSelectedItem;
        _dataColl = dataColl;
        _collView = collView;
        _layout = layout;
        _cols = nCols;
        _rows = nRows;
        _parentWidth = nParentWidth;
        _parentHeight = nParentHeight;
        _screenWidth = nScreenWidth;
        _screenHeight = nScreenHeight;
        _ZoomX = nZoomX;
        _ZoomY = nZoomY;

        _nonDirtyTags = new CopyOnWriteArrayList<>();
    }

    /**
     * Ceiling division of the item count by cells per page: 10 items on a 2×3 grid give 1 + 1 = 2
     * pages, and 12 items give exactly 2. With zero rows or columns, each item counts as one page.
     */
    private int getRealPagesCount() {
        int nCount = lstItems.size();
        if ((_rows != 0) && (_cols != 0)) {
            nCount = (nCount / (_rows * _cols)) + ((nCount % (_rows * _cols) == 0) ? 0 : 1);
        }
        return nCount;
    }

    /**
     * Empties the list and notifies the pager, so getCount drops to 0.
     */
    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        String sExceptionFormatted = "Method clearChildItems(int nGroupPosition) not implemented on " + PageContainerAdapterWithLayout.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);
    }

    /**
     * Each append notifies the pager so that getCount recomputes the page total.
     */
    @Override
    public void addItem(@NonNull IListItem listItem) {
        lstItems.add(listItem);
        notifyDataSetChanged();
    }

    @Override
    public void addChildItem(@NonNull IListItem listItem, int nGroupPosition) {
        String sExceptionFormatted = "Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + PageContainerAdapterWithLayout.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);
    }

    /**
     * Reports pages rather than items, since it simply returns getCount.
     */
    @Override
    public int getDataItemsCount() {
        return getCount();
    }    

    @Override
    public int getCount() {
        if (lstItems.size() == 0)
            return 0;

        return getRealPagesCount();
    }

     /**
      * Keeps the PagerAdapter default, POSITION_UNCHANGED, so notifyDataSetChanged does not
      * recreate pages that are already instantiated.
      */
     @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }
    
    /**
     * Pages are their own key objects, because instantiateItem returns the view it adds.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view.equals(o);
    }

    /**
     * A View whose tag is a String absent from _nonDirtyTags is dirty. Non-views, views with other
     * tags and any failure all count as not dirty.
     */
    @Override
    public boolean isDirtyObject(Object object) {
        try{
            if (!(object instanceof View)) {
                return false;
            }
            
            View child = (View) object;
            Object tag = child.getTag();
            if (tag instanceof String) {
                return !_nonDirtyTags.contains(tag);
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * position is a page index. An empty LinearLayout is returned when position is at or past the
     * item list size or lstItems holds null there, and a FrameLayout on any exception. Otherwise
     * getView reuses or creates the tagged grid.
     */
    @SuppressLint("NewApi")
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        try {
            if (position >= lstItems.size()) {
                return new LinearLayout(_context);
            }

            IListItem dataItem = lstItems.get(position);
            if (dataItem == null) {
                return new LinearLayout(_context);
            }
            
            return getView(position, container);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new FrameLayout(_context);
        }
    }

     /**
      * Only tagged GridLayout pages are torn down: their dispatcher actions for this position are
      * removed, their cells dropped and the page detached from the container.
      */
     @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = container.findViewWithTag(formatPageTag(position));
        if (view instanceof GridLayout) {
            _viewDispatcher.RemoveActions(position);
            GridLayout gridPageLayout = ((GridLayout) view);
            gridPageLayout.removeAllViews();
            container.removeView(view);
        }
    }

    private String formatPageTag(int nPosition){
        return PAGE_TAG + nPosition;
    }
    
    /**
     * Maps the page to its first item; page 2 of a 2×3 grid, for example, starts at item 12. It
     * asks for more records when near the loaded end, then refills an existing page with the same
     * tag or creates one and adds it to parent, as PagerAdapter expects. Failures return an empty
     * LinearLayout.
     */
    public View getView(final int position,
                        ViewGroup parent) {
        try {
            final int pageItemsCount = _rows * _cols;
            final int realPosition = position * pageItemsCount;

            try {
                // Prefetch window of four pages. With 6 cells per page and the last loaded object
                // at index 50, any page starting after 50 - 24 = 26 (page 5, item 30) requests
                // more records, unless the collection is at its end or already refreshing. Errors
                // here are logged so the page still renders.
                if (!_collView.getRecordsEof() && (realPosition > _collView.getLastIndexObjectView() - (pageItemsCount * 4)) && (!_collView.getIsListViewRefreshing())) {
                    _collView.getMoreRecords();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

            String sTag = formatPageTag(position);
            View viewContainer = parent.findViewWithTag(sTag);
            if (viewContainer != null) {
                return createGridLayoutView(sTag, realPosition, viewContainer, _rows, _cols);
            }
            viewContainer = createGridLayoutView(sTag, realPosition, null, _rows, _cols);
            parent.addView(viewContainer);
            return viewContainer;
        }
        catch (Exception e) {
            e.printStackTrace();
            return new LinearLayout(_collView.getContext());
        }
    }

    /**
     * Computes one cell's size. The width candidates handed to XoneCSS are the collection's
     * cell-width, the item's group width, and MATCH_PARENT when that width is "98%" or
     * WRAP_CONTENT otherwise; height uses the group height with "90%" the same way. A size that
     * reaches the parent's is reduced by toPixels(4) for width or toPixels(2) for height before
     * splitting and zoom.
     */
    @NonNull
    private Point getDimensions(IListItem dataItem, int nRows, int nCols) {
        String context_collWidth = null;
        try {
            context_collWidth = _dataColl.CollPropertyValue("cell-width");
        } catch (Exception e) {
            e.printStackTrace();
        }

        int rawWidth = Utils.getDimensionFromString(_context, XoneCSS.getStringValueFromMultiplesValues(context_collWidth,dataItem.getGroupWidth(),(String.valueOf("98%".equals(dataItem.getGroupWidth()) ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT ))),_app.getBaseWidth(),_parentWidth,_screenWidth);

        if (rawWidth >= _parentWidth && _parentWidth > 0) {
            rawWidth = (int) (_parentWidth - Utils.toPixels(_context, 4));
        }

        int rawHeight = Utils.getDimensionFromString(_context,XoneCSS.getStringValueFromMultiplesValues(dataItem.getGroupHeight(), String.valueOf("90%".equals(dataItem.getGroupHeight()) ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT)),_app.getBaseHeight(),_parentHeight,_screenHeight);
        if (rawHeight >= _parentHeight && _parentHeight > 0) {
            rawHeight = _parentHeight - (int) Utils.toPixels(_context, 2);
        }

        // Only positive sizes are divided, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through
        // unchanged. For example, 600 px inside a 600 px parent with toPixels(4) = 8 becomes 592,
        // and 592 / 3 = 197 per column.
        int width = rawWidth > 0 ? rawWidth / nCols : rawWidth;
        int height = rawHeight > 0 ? rawHeight / nRows : rawHeight;
        return new Point(Utils.getZoom(width, _ZoomX), Utils.getZoom(height, _ZoomY));
    }

    /**
     * Builds or completes one page grid. A given viewContainer must be the GridLayout found by its
     * tag; null creates a new grid with the tag and nCols columns. Returns a LinearLayout when
     * realPosition lies past the items, or on failure.
     */
    @NonNull
    private View createGridLayoutView(final String tag, final int realPosition, View viewContainer, int nRows, int nCols) {
        try {
            if (realPosition < lstItems.size()) {
                GridLayout pageGridLayout = (GridLayout) viewContainer;
                if (pageGridLayout == null) {
                    pageGridLayout = new GridLayout(_context);
                    pageGridLayout.setTag(tag);
                    pageGridLayout.setColumnCount(nCols);
                    viewContainer = pageGridLayout;
                }
                int cellsCount = pageGridLayout.getChildCount();

                // No dirty si tiene todos los childViews creados
                if (cellsCount <= (nRows * nCols)) {
                    // Cells are filled row by row starting at realPosition. Existing children
                    // count as the first cells and are skipped, and the loops stop at the list end
                    // or at a null item. A 2×3 page built from 4 items keeps 4 children and stays
                    // dirty; once more records arrive, the next call skips those 4 and adds cells
                    // 5 and 6.
                    final int lastIndexPage = nRows * nCols;
                    int actualPagePosition = realPosition;
                    boolean end = false;
                    for (int row = 0; row < nRows && !end; row++) {
                        for (int col = 0; col < nCols && !end; col++) {
                            end = (actualPagePosition >= lstItems.size()) || (lstItems.get(actualPagePosition) == null);
                            if (!end) {
                                int index = row * nCols + col;
                                if (index < cellsCount) {
                                    actualPagePosition++;
                                    continue;
                                }
                                IListItem dataItem = lstItems.get(actualPagePosition);

                                // nSelectedItem is an absolute item index, so it is compared with
                                // actualPagePosition rather than the cell index.
                                boolean bItemIsSelected = (actualPagePosition == nSelectedItem);
                                dataItem.setIsSelected(bItemIsSelected);

                                Point dimensions = getDimensions(dataItem, nRows, nCols);

                                ContentFramePage newContentFrameLayout = ContentFramePage.getNewContentFramePage(_context, _layout.isScrollable());
                                newContentFrameLayout.setData(
                                        _app.getCurrentHandler(),
                                        _layout, 
                                        (IEditBaseContent)_collView, 
                                        dataItem.getsID(), 
                                        _screenWidth, 
                                        _screenHeight, 
                                        1, 
                                        false, 
                                        true, 
                                        _ZoomX, 
                                        _ZoomY);

                                newContentFrameLayout.createView(
                                        (IXoneObject) dataItem,
                                        dataItem.getFrameItem(_layout.getPropData().getPropName()),
                                        0,
                                        0,
                                        _screenWidth,
                                        _screenHeight,
                                        true,
                                        1,
                                        false,
                                        _ZoomX,
                                        _ZoomY,
                                        true);

                                // The cell tag is the item's ID or, when that is empty, its
                                // Integer item index.
                                if (!TextUtils.isEmpty(dataItem.getsID()))
                                    newContentFrameLayout.setTag(dataItem.getsID());
                                else
                                    newContentFrameLayout.setTag(actualPagePosition);

                                // The collection's cell background image is resolved against the
                                // app's execution path; no drawable is set when the resulting path
                                // is empty.
                                String fullPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), _collView.getCellImgBK(), false);
                                if (!TextUtils.isEmpty(fullPath)){
                                    Drawable image = Drawable.createFromPath(fullPath);
                                    newContentFrameLayout.setBackgroundDrawable(image);
                                }

                                // Every cell forwards its click to the listener from
                                // setOnItemClickListener, passing the cell view and a position of
                                // 1.
                                newContentFrameLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (v instanceof ContentFramePage) {
                                            _onItemClick.onItemClick(v, 1);
                                        }
                                    }
                                });

                                // create the GridLayout.LayoutParams with the row and column spec
                                GridLayout.Spec rowSpec = GridLayout.spec(row);
                                GridLayout.Spec colSpec = GridLayout.spec(col);
                                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowSpec, colSpec);
                                lp.width = dimensions.x;
                                lp.height = dimensions.y;

                                // lp carries the row and column, so each new cell lands in its own
                                // slot even when earlier cells already exist.
                                pageGridLayout.addView(newContentFrameLayout, lp);
                                actualPagePosition++;
                            }
                        }
                    }

                    // Only a full page is marked non-dirty, so a partly filled last page stays
                    // dirty until more items complete it.
                    if (pageGridLayout.getChildCount() >= lastIndexPage) {
                        _nonDirtyTags.add(tag);
                    }
                } else { // Hay childViews creados de mas
                    if (!_nonDirtyTags.contains(tag)) {
                        _nonDirtyTags.add(tag);
                    }
                }
                return pageGridLayout;
            }
            return new LinearLayout(_collView.getContext());
        }
        catch (Exception e) {
            e.printStackTrace();
            return new LinearLayout(_collView.getContext());
        }
    }

    /**
     * The listener is read when a cell is clicked, not when it is created, so cells built earlier
     * also use the latest listener.
     */
    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        _onItemClick = listener;
    }

    /**
     * Sets the property on the first ListItemCachedV3 whose checkId matches objectID, then stops.
     * Other item types are skipped, and nothing changes when no item matches.
     */
    @Override
    public void updateListItemCachedItemValue(Object objectID, String sProperty, Object propertyValue) throws Exception {
        for (IListItem dataItem : lstItems) {
            if (dataItem instanceof ListItemCachedV3 && ((ListItemCachedV3) dataItem).checkId(objectID)) {
                ((IXoneObject) dataItem).SetPropertyValue(sProperty, propertyValue);
                break;
            }
        }
    }

    /**
     * Items can only be appended with addItem(IListItem) or removed with clear; this and the other
     * position- or group-based edits throw UnsupportedOperationException.
     */
    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
        String sExceptionFormatted = "Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + PageContainerAdapterWithLayout.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        String sExceptionFormatted = "Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + XoneExpandableListAdapter.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);        
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        String sExceptionFormatted = "Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + PageContainerAdapterWithLayout.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        String sExceptionFormatted = "Method notifyItemChangedAtPosition(int nPosition) not implemented on " + ListModeAdapter.class.getSimpleName();
        throw new UnsupportedOperationException(sExceptionFormatted);
    }

    @Override
    public IListItem getItem(int position) {
        return null;
    }
}
