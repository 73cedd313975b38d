/*
 * Feeds Android list, grid and gallery views by turning a thread-safe list of IListItem records
 * into ContentFramePage cells. The constructor stores the collection, layout and size inputs and
 * then calls init, which resolves the cell width and height once from the collection's size
 * properties. getView and refreshView use those sizes to build or refresh a cell, tag it with the
 * item's key, and force the size onto it through reapplyLayoutParams. Items arrive through
 * addItem, which switches to the UI thread when needed. getView also asks the collection view for
 * more records as scrolling nears the end, and the adapter tracks the current selection plus a
 * history of earlier selections.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

@SuppressWarnings("WeakerAccess")
public class XoneGenericListAdapter extends BaseAdapter implements SectionIndexer, IXoneListAdapter
{
    /**
     * Positions that getView has rendered, stored as strings in first-render order without
     * duplicates. getSections exposes them and getPositionForSection parses them back to ints.
     */
    private ArrayList<String> lstSections = new ArrayList<>();
    /**
     * Copy-on-write, so the loop in updateListItemCachedItemValue walks a snapshot while
     * AddItemRunnable may be appending from a UI-thread post.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();

    private Context context;
    private IXoneCollection dataCollection;
    private ICollectionListView vCollection;

    private xoneApp app;

    private XoneDataLayout dataLayout;

    /**
     * Position flagged as selected on each item in getView and refreshView. nRealSelectedItem is
     * only stored and returned by its accessors.
     */
    private int nSelectedItem;
    private int nRealSelectedItem;
    
    /**
     * Highest position already animated. It starts at 0 and runAnimation needs a strictly greater
     * position, so position 0 is never animated.
     */
    private int nLastAnimatedPosition;
    private int nParentWidth;
    private int nParentHeight;
    
    private int nScreenWidth;
    private int nScreenHeight;

    private int nZoomX;
    private int nZoomY;

    private int nCellSpacing;

    /**
     * Raw cell-width and cell-height property strings. Whether they are empty decides in getView
     * whether the computed cell size or the parent size is passed to the cell.
     */
    private String sCellWidth;
    private String sCellHeight;

    private int nCellWidth;
    private int nCellHeight;
    
    /**
     * Earlier selected positions as strings, appended by setSelectedItem and emptied by
     * clearSelectedItem_old.
     */
    private List<String> lstOldSelectedItem;
    
    private boolean bEditInRow;
    private boolean bHorizontalScrolling;

    /**
     * Every field that init reads (collection, context, app, parent and screen sizes, spacing,
     * scroll flag) is assigned before init runs, so init must stay the last call. Any exception
     * thrown by init propagates out of the constructor.
     */
    public XoneGenericListAdapter(Context context,
                                  xoneApp app,
                                  IXoneCollection dataCollection,
                                  XoneDataLayout dataLayout,
                                  ICollectionListView vCollection,
                                  boolean bEditInRow,
                                  int nSelectedItem,
                                  int nParentWidth,
                                  int nParentHeight,
                                  int nScreenWidth,
                                  int nScreenHeight,
                                  int nZoomX,
                                  int nZoomY,
                                  int nCellSpacing,
                                  boolean bHorizontalScrolling) throws Exception
    {
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vCollection = vCollection;
        this.setEditInRow(bEditInRow);

        this.context = context;
        this.app = app;
        this.nSelectedItem = nSelectedItem;
        this.lstOldSelectedItem = new ArrayList<>();
        
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;
        
        init();
    }

    /**
     * Computes nCellWidth and nCellHeight once per adapter. Each dimension merges the collection's
     * cell property and plain property with a default, turns the result into pixels with
     * Utils.getDimensionFromString against the app base size, parent size and screen size, and
     * then clamps it to the parent. The adapter never recomputes these values, so changes to the
     * parent size after construction are not reflected.
     */
    private void init() throws Exception
    {
        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        String cellWidthData = dataCollection.CollPropertyValue("width");
        String widthValue = XoneCSS.getStringValueFromMultiplesValues(sCellWidth,
                cellWidthData,
                "100%").trim();

        // "100%" se trata como -1
        if (widthValue.compareTo("100%") == 0) {
            // -1 is the numeric value of ViewGroup.LayoutParams.MATCH_PARENT, which keeps a
            // full-width cell expressed as a layout constant instead of a percentage.
            widthValue = String.valueOf(-1);
        }

        nCellWidth = Utils.getDimensionFromString(context, widthValue, app.getBaseWidth(), nParentWidth, nScreenWidth);

        // Si la celda ocupa todo el ancho del padre con scroll horizontal, dejamos un poco de margen
        if (nCellWidth > 0 && nCellWidth >= nParentWidth &&
                (nParentWidth > 0 && bHorizontalScrolling)) {

            // Worked example: parent 500, resolved cell 500, horizontal scrolling. On API 10 and
            // below the width becomes 490 (98%); otherwise it becomes 498. A later spacing of 8
            // then gives 482 or 490.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellWidth = (int) ((float) nParentWidth * 0.98f);
            else
                nCellWidth = nParentWidth - 2;
        }

        if (bHorizontalScrolling) {
            // Applied whenever horizontal scrolling is on, whether or not the clamp above ran.
            nCellWidth -= nCellSpacing; // Restamos al ancho de la celda el espacio entre elementos...
        }

        String cellHeightData;
        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        cellHeightData = dataCollection.CollPropertyValue("height");
        // "-2" is the numeric value of WRAP_CONTENT, used when neither cell-height nor height is
        // set.
        String heightValue = XoneCSS.getStringValueFromMultiplesValues(sCellHeight,
                cellHeightData,
                "-2");

        // Valor alternativo: -1 si la altura es "90%", -2 en otro caso
        heightValue = XoneCSS.getStringValueFromMultiplesValues(heightValue,
                String.valueOf("90%".equals(heightValue) ? -1 : -2));

        // Unlike the width, no "100%" mapping is done here. Only the "90%" case above selects -1
        // as the alternative.
        nCellHeight = Utils.getDimensionFromString(context, heightValue, app.getBaseHeight(), nParentHeight, nScreenHeight);

        // Limitamos la altura de la celda a la del padre
        if (nCellHeight > 0 && nCellHeight > nParentHeight && nParentHeight > 0) {

            // Worked example: parent 800, cell 1000. On API 10 and below the height becomes 784;
            // otherwise it becomes 800. The test is strictly greater, so a cell exactly as tall as
            // its parent is left alone, whereas the width clamp also fires on equality.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellHeight = (int) ((float) nParentHeight * 0.98f);
            else
                nCellHeight = nParentHeight;
        }

    }

    /**
     * Pushes the outgoing position into the history before overwriting it, so the history's first
     * entry is the value passed to the constructor.
     */
    public void setSelectedItem(int nSelectedItem)
    {
        this.lstOldSelectedItem.add(String.valueOf(this.nSelectedItem));
        this.nSelectedItem = nSelectedItem;
    }

    /**
     * Same as getCount; the adapter keeps no separate data count.
     */
    @Override
    public int getDataItemsCount()
    {
        return this.getCount();
    }

    public int getCount()
    {
        return this.lstItems == null ? 0 : lstItems.size();
    }

    /**
     * Unlike containsItem, this does no range check: an out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public IListItem getItem(int nPosition)
    {
        return lstItems.get(nPosition);
    }

    /**
     * Negative, empty-list and past-the-end positions all return false, so callers can test a
     * position before calling getItem.
     */
    public boolean containsItem(int nPosition)
    {
        if (nPosition < 0)
            return false;

        return this.lstItems != null && this.lstItems.size() > 0 &&
                 nPosition < this.lstItems.size();
    }

    /**
     * The position doubles as the id, so ids shift whenever items are inserted before a position.
     */
    public long getItemId(int nPosition)
    {
        return nPosition;
    }

    /**
     * Builds or reuses one cell. It first triggers paging, records the section, and clears
     * EditText focus in the recycled view. It then takes the refreshView fast path when the
     * recycled view already shows this item. Otherwise it configures and creates or refreshes a
     * ContentFramePage, then applies the background, size and animation. Any exception is sent to
     * handleError and a blank View is returned instead.
     */
    @NonNull
    public View getView(int nPosition, View convertView, android.view.ViewGroup parent)
    {
        try
        {
            // Comprobamos si estamos cerca del final de la lista, en cuyo caso debemos obtener mas informacion...
            if (!vCollection.getRecordsEof())
            {
                // Prefetch window: if getLastIndexObjectView returns 20, positions 17 and later
                // call getMoreRecords, unless a refresh is already running or the record set is
                // exhausted.
                if (nPosition > vCollection.getLastIndexObjectView() - 4 &&
                        !vCollection.getIsListViewRefreshing())
                    vCollection.getMoreRecords();
            }

            if (this.lstItems == null)
                throw new NullPointerException("List item data not found");

            // indexOf over strings keeps each position once. The list only grows as new positions
            // are rendered and is not emptied by clear.
            if (this.lstSections.indexOf(String.valueOf(nPosition)) == -1)
                this.lstSections.add(String.valueOf(nPosition));

            // Clears focus from an EditText inside the recycled view before its content is rebound
            // to another item.
            updateObjectIfScrolling(convertView);

            // Positions past the end or null entries yield a blank, unbound View rather than an
            // exception.
            if (nPosition >= lstItems.size())
            {
                return getEmptyView();
            }

            IListItem structItem = this.lstItems.get(nPosition);

            if (structItem == null)
            {
                return getEmptyView();
            }

            // Set on every bind, so a recycled item loses the selected flag once the selection
            // moves elsewhere.
            structItem.setIsSelected(nPosition == nSelectedItem);

            // Key is the item's string id, or its index when the id is empty. It becomes the view
            // tag and is checked on reuse.
            Object keyID = StringUtils.IsEmptyString(structItem.getsID()) ?
                    structItem.getIndex() :
                    structItem.getsID();

            // Reference comparison: the fast path is taken only when the recycled view's tag is
            // the very same key object.
            if (convertView != null && keyID == convertView.getTag())
                return refreshView(nPosition, convertView);

            // Uses the computed cell size only when the corresponding cell property was given;
            // otherwise the cell gets the full parent dimension.
            int nWidth = !TextUtils.isEmpty(sCellWidth)  ? nCellWidth  : nParentWidth;
            int nHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;

            ContentFramePage cfBase;

            // A recycled ContentFramePage is reused even if it showed another item. Any other view
            // type is replaced by a new frame, scrollable when the layout says so.
            if (convertView instanceof ContentFramePage)
            {
                cfBase = (ContentFramePage) convertView;
            }
            else
            {
                // Creamos el contenedor como ScrollView si se encuentra definido asi en el fichero de layout.
                cfBase = ContentFramePage.getNewContentFramePage(context, this.dataLayout.isScrollable());
            }

            // setData binds the handler, layout, owning collection view and key before the cell is
            // created or refreshed, so it must stay ahead of the isCreated branch.
            cfBase.setData(app.getCurrentHandler(),
                    dataLayout,
                    (IEditBaseContent) this.vCollection,
                    keyID,
                    nScreenWidth,
                    nScreenHeight,
                    1,
                    false,
                    true,
                    nZoomX,
                    nZoomY);

            // createView builds the child controls on first use. Later binds of the same frame
            // only refresh values with the new object.
            if (cfBase.isCreated())
            {
                cfBase.refreshView((IXoneObject) structItem,
                        structItem.getFrameItem(dataLayout.getPropData().getPropName()),
                        nWidth,
                        nHeight,
                        nScreenWidth,
                        nScreenHeight,
                        !isEditInRow(),
                        1,
                        false,
                        nZoomX,
                        nZoomY,
                        null);
            }
            else
            {
                cfBase.createView((IXoneObject) structItem,
                        structItem.getFrameItem(dataLayout.getPropData().getPropName()),
                        nWidth,
                        nHeight,
                        nScreenWidth,
                        nScreenHeight,
                        !isEditInRow(),
                        1,
                        false,
                        nZoomX,
                        nZoomY,
                        true); // bIsCollection
            }

            // Tagging with the key lets a later getView call for the same item detect the match
            // and take the refreshView path.
            cfBase.setTag(keyID);

            // The background path is resolved again on every bind from the app name, execution
            // path and the collection's cell image.
            String sCellBackground = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                    xoneApp.get().getExecutionPath(),
                    vCollection.getCellImgBK(),
                    false);

            // Drawable.createFromPath returns null when the file cannot be decoded, which
            // setBackground treats as no background.
            if (!TextUtils.isEmpty(sCellBackground)) {

                Drawable d = Drawable.createFromPath(sCellBackground);
                cfBase.setBackground(d);
            }

            cfBase.setId(app.getId());

            // Padding on the parent list is reset on every bind before the cell size is enforced.
            parent.setPadding(0,0,0,0);
            // Forces nCellWidth by nCellHeight on the cell even when nWidth and nHeight above fell
            // back to the parent size.
            reapplyLayoutParams(parent, cfBase);

            runAnimation(cfBase,
                         nPosition);

            return cfBase;
        }
        catch (Exception ex)
        {
            // Errors go to the collection view when there is one, and execution falls through to
            // the blank view below.
            handleError(ex);
        }

        return getEmptyView();
    }

    /**
     * Null throwables are ignored. Without a collection view, the stack trace is only printed.
     */
    private void handleError(@Nullable Throwable th)
    {
        if (th == null)
            return;

        if (vCollection != null)
            vCollection.handleError(th);
        else
            th.printStackTrace();
    }

    /**
     * Animations run only while scrolling forward. Revisiting earlier positions, or returning to
     * them after scrolling back, does not replay them.
     */
    private void runAnimation(ContentFramePage cfBase, int nPosition)
    {
        if (nPosition > nLastAnimatedPosition)	// Solo se animan las posiciones posteriores a la ultima animada
        {
            cfBase.runAnimation();

            nLastAnimatedPosition = nPosition;
        }
    }

    /**
     * After a reset, every position above 0 animates again as it is rendered.
     */
    public void resetLastAnimatedPosition()
    {
        nLastAnimatedPosition = 0;
    }

    @NonNull
    private View getEmptyView()
    {
        return new View(this.context);
    }

    /**
     * Rebinds a view that already shows this item. Unlike getView, it throws on an out-of-range
     * position, a null item or a tag that is not the same key object, so callers must pass a view
     * produced for this item. When no cell-height was set, the cell gets nParentHeight; the width
     * is always nCellWidth.
     */
    @NonNull
    public View refreshView(int nPosition, @NonNull View vList) throws Exception
    {
        updateObjectIfScrolling(vList);

        if (nPosition >= this.lstItems.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition +
                    " Size: " + this.lstItems.size());

        IListItem structItem = this.lstItems.get(nPosition);

        if (structItem == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        structItem.setIsSelected(nPosition == nSelectedItem);

        Object keyID = StringUtils.IsEmptyString(structItem.getsID()) ?
                structItem.getIndex() :
                structItem.getsID();

        // Same reference check as in getView. A different but equal key object also triggers the
        // exception.
        if (vList.getTag() != keyID)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        if (TextUtils.isEmpty(sCellHeight))
        {
            ((ContentFramePage) vList).refreshView((IXoneObject) structItem,
                    structItem.getFrameItem(dataLayout.getPropData().getPropName()),
                        this.nCellWidth,
                        this.nParentHeight,
                        nScreenWidth,
                        nScreenHeight,
                        !isEditInRow(),
                        1,
                        false,
                        nZoomX,
                        nZoomY,
                        null);
        }
        else
        {
            ((ContentFramePage) vList).refreshView((IXoneObject) structItem,
                    structItem.getFrameItem(dataLayout.getPropData().getPropName()),
                        this.nCellWidth,
                        this.nCellHeight,
                        nScreenWidth,
                        nScreenHeight,
                        !isEditInRow(),
                        1,
                        false,
                        nZoomX,
                        nZoomY,
                        null);
        }

        // Background is reapplied exactly as in getView so refreshed cells match newly built ones.
        String sCellBackground = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(),
                vCollection.getCellImgBK(),
                false);

        if (!TextUtils.isEmpty(sCellBackground)) {

            Drawable d = Drawable.createFromPath(sCellBackground);
            vList.setBackground(d);
        }

        return vList;
    }

    /**
     * vList is the parent list view. Every branch ends with width nCellWidth and height
     * nCellHeight: Gallery parents get Gallery.LayoutParams and all others get
     * AbsListView.LayoutParams. Any existing params object is overwritten and then replaced by a
     * new one, so margins or weights set on the cell are dropped.
     */
    private void reapplyLayoutParams(View vList, View vCell)
    {
        ViewGroup.LayoutParams ViewLayoutParams = vCell.getLayoutParams();
        ViewGroup.LayoutParams Layout = null;

        if (ViewLayoutParams != null)
        {
            // Aplicamos el tamanyo de la celda
            ViewLayoutParams.width = nCellWidth;
            ViewLayoutParams.height = nCellHeight;

            if (vList instanceof Gallery)
                Layout = new Gallery.LayoutParams(ViewLayoutParams.width, ViewLayoutParams.height);
            else if (vList instanceof GridView)
                Layout = new AbsListView.LayoutParams(ViewLayoutParams.width, ViewLayoutParams.height);
            else if (vList instanceof LinearLayout)
                Layout = new AbsListView.LayoutParams(ViewLayoutParams.width, ViewLayoutParams.height);
            else
                Layout = new AbsListView.LayoutParams(ViewLayoutParams.width, ViewLayoutParams.height);
        }
        else
        {
            if (vList instanceof Gallery)
                Layout = new Gallery.LayoutParams(nCellWidth, nCellHeight);
            else if (vList instanceof GridView)
                Layout = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
            else if (vList instanceof LinearLayout)
                Layout = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
            else
                Layout = new AbsListView.LayoutParams(nCellWidth, nCellHeight);
        }

        vCell.setLayoutParams(Layout);
    }

    /**
     * Null-safe. Only an EditText holding focus inside the view is cleared; other focused widgets
     * keep focus.
     */
    private void updateObjectIfScrolling(View vList)
    {
        if (vList == null)
            return;

        View vElemForFocus = vList.findFocus();

        if (vElemForFocus instanceof EditText)
            vElemForFocus.clearFocus();
    }

    public int getSelectedItem()
    {
        return nSelectedItem;
    }

    /**
     * Returns the live history list, so callers see later additions and their own changes affect
     * this adapter.
     */
    public List<String> getOldSelectedItem()
    {
        return lstOldSelectedItem;
    }
    
    public void clearSelectedItem_old()
    {
        this.lstOldSelectedItem.clear();
    }

    public int getRealSelectedItem()
    {
        return nRealSelectedItem;
    }

    public void setRealSelectedItem(int nRealSelectedItem)
    {
        this.nRealSelectedItem = nRealSelectedItem;
    }

    public void setEditInRow(boolean bEditInRow)
    {
        this.bEditInRow = bEditInRow;
    }

    public boolean isEditInRow()
    {
        return this.bEditInRow;
    }

    private Context getContext()
    {
        return this.context;
    }

    public Object[] getSections()
    {
        return this.lstSections.toArray();
    }

    /**
     * Every position maps to section 0.
     */
    public int getSectionForPosition(int nSection)
    {
        return 0;
    }

    /**
     * Parses the stored position string. An index outside the rendered positions throws
     * IndexOutOfBoundsException from the list.
     */
    public int getPositionForSection(int position)
    {
        return Integer.parseInt(this.lstSections.get(position));
    }

    /**
     * Empties the items without calling notifyDataSetChanged and leaves the section list and
     * selection untouched.
     */
    @Override
    public void clear()
    {
        this.lstItems.clear();
    }

    /**
     * This adapter has no grouped or child items, so child operations throw
     * UnsupportedOperationException.
     */
    @Override
    public void clearChildItems(int nGroupPosition)
    {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }

    /**
     * On the UI thread the item is appended and observers are notified at once. From other
     * threads, AddItemRunnable receives the list and the adapter and is posted through the
     * context, so the append happens later and asynchronously.
     */
    @Override
    public void addItem(@NonNull IListItem item)
    {
        if (Utils.isUiThread())
        {
            this.lstItems.add(item);
            this.notifyDataSetChanged();
        }
        else
        {
            Utils.runOnUiThread(
                    new AddItemRunnable(this.lstItems,
                        item,
                        this),
                    this.getContext());
        }
    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition)
    {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }

    /**
     * Updates only the first ListItemCachedV3 whose checkId matches. Matching nothing is a silent
     * no-op, and observers are not notified here. Exceptions from SetPropertyValue propagate to
     * the caller.
     */
    public void updateListItemCachedItemValue(Object o, String sPropName, Object oValue) throws Exception
    {
        // Recorremos la lista para buscar el item en cuestion
        for (IListItem item : lstItems)
        {
            if (item instanceof ListItemCachedV3 &&
                ((ListItemCachedV3) item).checkId(o))
            {
                ((IXoneObject) item).SetPropertyValue(sPropName, oValue);
                break;
            }
        }
    }

    /**
     * Positional insert and modify, and the per-position notifications below, are not supported
     * here; calls throw UnsupportedOperationException.
     */
    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject)
    {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject)
    {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition)
    {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition)
    {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " +
                XoneGenericListAdapter.class.getSimpleName());
    }
}
