/*
 * Shows each item of a data collection as a full page in a ViewPager, built from a shared data
 * layout. Cell width and height are worked out once at construction from the collection's
 * properties. Then instantiateItem builds or refreshes a ContentFramePage for each position and
 * asks the collection view for more records when the pager nears the last loaded one. Items are
 * appended on the UI thread through addItem, and each instantiated position is recorded as a
 * section. The group, insert-at and per-position change operations throw
 * UnsupportedOperationException.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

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
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class XoneGenericPagerAdapter extends PagerAdapter implements SectionIndexer,IXoneListAdapter {
    /**
     * String forms of the positions that have been instantiated, in the order they were first
     * built, without duplicates; getPositionForSection parses them back to ints.
     */
    private ArrayList<String> lstSections = new ArrayList<>();
    /**
     * Iteration in updateListItemCachedItemValue works on a snapshot of this copy-on-write list,
     * so adds made meanwhile do not throw ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();

    private IXoneCollection dataCollection;
    private XoneDataLayout dataLayout;
    private ICollectionListView vCollection;
    private boolean bEditInRow;
    private boolean bHorizontalScrolling;
    private int nSelectedItem;
    private int nParentHeight;
    private int nParentWidth;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    private xoneApp app;
    private int nCellHeight;
    private int nCellWidth;
    private String sCellHeight;
    private String sCellWidth;
    private int nCellSpacing;
    private Context context;

    public XoneGenericPagerAdapter(Context context, final xoneApp app, IXoneCollection dataCollection, XoneDataLayout dataLayout,
                                   ICollectionListView vCollection, boolean bEditInRow, int nSelectedItem,
                                   int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                                   int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling) throws Exception {
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vCollection = vCollection;
        this.bEditInRow = bEditInRow;
        this.context = context;
        this.app = app;
        this.nSelectedItem = nSelectedItem;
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

    private void init() throws Exception {
        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        String sWidth = dataCollection.CollPropertyValue("width");

        // Chooses among the "cell-width" property, the "width" property and a "100%" default; the
        // result is trimmed before the comparison below.
        String sReturnValue = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, sWidth, "100%").trim();
        // A chosen value of exactly "100%" is passed on as "-1"; any other string is passed as it
        // is, resolved against the base, parent and screen widths.
        nCellWidth = Utils.getDimensionFromString(context, "100%".compareTo(sReturnValue) == 0 ? "-1" : sReturnValue, app.getBaseWidth(), nParentWidth, nScreenWidth);

        // With horizontal scrolling, a positive cell at least as wide as a positive parent is
        // narrowed: for a 500px parent it becomes 490 on API 10 or lower, otherwise 498.
        if ( (nCellWidth > 0 && nCellWidth >= nParentWidth && nParentWidth > 0) && bHorizontalScrolling ) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                nCellWidth = (int) (nParentWidth * 0.98F);
            }else{
                nCellWidth = nParentWidth - 2;
            }
        }

        // Spacing is subtracted whenever scrolling is horizontal, so 498 with a spacing of 8 ends
        // at 490.
        if ( bHorizontalScrolling ) {
            nCellWidth = nCellWidth - nCellSpacing;
        }

        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        String sHeight = dataCollection.CollPropertyValue("height");
        //"-2" para que la altura de la celda se ajuste al contenido
        String sValue = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, sHeight, "-2");
        // The second candidate is "-1" when the chosen value is exactly "90%", and "-2" in every
        // other case.
        sReturnValue=XoneCSS.getStringValueFromMultiplesValues(sValue, "90%".equals(sValue) ? "-1" : "-2");
        nCellHeight = Utils.getDimensionFromString(context, sReturnValue, app.getBaseHeight(), nParentHeight, nScreenHeight);

        // Unlike the width check, the limit applies only when the height is strictly greater than
        // the parent; for an 800px parent it becomes 784 on API 10 or lower, otherwise 800.
        if (nCellHeight > 0 && nCellHeight > nParentHeight && nParentHeight > 0) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                nCellHeight = (int) (nParentHeight * 0.98F);
            }else{
                nCellHeight = nParentHeight;
            }
        }
    }

    /**
     * Affects only pages instantiated or refreshed after this call, because the selected flag is
     * set on each item as its page is bound.
     */
    public void setSelectedItem(int nSelectedItem){
        this.nSelectedItem = nSelectedItem;
    }

    @Override
    public int getDataItemsCount() {return getCount();}

    @Override
    public int getCount() {
        if(lstItems == null){
            return 0;
        }else{
            return lstItems.size();
        }
    }

    @Override
    public IListItem getItem(int nPosition) {
        return lstItems.get(nPosition);
    }

    /**
     * ViewPager calls this after notifyDataSetChanged; a page whose data object is still in
     * lstItems (compared by equals) keeps its place, otherwise POSITION_NONE makes the pager drop
     * it and rebuild it. Plain blank views fall through to the default, POSITION_UNCHANGED.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if(!(object instanceof ContentFramePage)){
            return super.getItemPosition(object);
        }

        ContentFramePage contentFramePage = (ContentFramePage)object;
        IXoneObject xoneObject = contentFramePage.getDataObject();
        if(!(xoneObject instanceof IListItem)){
            return super.getItemPosition(object);
        }

        return(lstItems.contains(xoneObject))?POSITION_UNCHANGED:POSITION_NONE;
    }

    /**
     * instantiateItem returns the page view itself as its key, so the key and the view must be the
     * same object.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        try{
            // Prefetch: if records remain and the position is within four of the last loaded
            // index, more are requested unless a refresh is already running. With a last index of
            // 20, position 17 triggers it and 16 does not.
            if (!vCollection.getRecordsEof()) {
                int nLastIndex = vCollection.getLastIndexObjectView();
                if (position > nLastIndex - 4) {
                    if (!vCollection.getIsListViewRefreshing()) {
                        vCollection.getMoreRecords();
                    }
                }
            }

            if(lstItems == null)
                throw new NullPointerException("List item data not found");

            if ( lstSections.indexOf(String.valueOf(position)) == -1 ) {
                lstSections.add(String.valueOf(position));
            }

            // A position past the loaded items, or a null item, gets a plain blank View instead of
            // a page.
            if ( position >= lstItems.size() ) {
                return getEmptyView();
            }

            IListItem xoneObject = lstItems.get(position);
            if ( xoneObject == null ) {
                return getEmptyView();
            }

            xoneObject.setIsSelected(position == nSelectedItem);
            // The item's string id, or its index when that id is empty; it becomes the view's tag
            // so refreshView can match the view to the item.
            Object id = (StringUtils.IsEmptyString(xoneObject.getsID()) ?
                    xoneObject.getIndex() :
                    xoneObject.getsID());
            // The computed cell size is used only when the raw "cell-width" or "cell-height"
            // property is set; a bare "width" or "height" leaves the parent size in use.
            final int nFinalCellWidth = (!TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth);
            final int nFinalCellHeight = (!TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight);

            ContentFramePage contentFramePage = ContentFramePage.getNewContentFramePage(context, dataLayout.isScrollable());
            contentFramePage.setData(app.getCurrentHandler(),
                    dataLayout,
                    (IEditBaseContent) vCollection,
                    id, nScreenWidth, nScreenHeight,
                    1, false, true, nZoomX, nZoomY);
            // A page that reports itself as already created is refreshed rather than built again;
            // both calls get the same sizes.
            if(contentFramePage.isCreated()) {
                contentFramePage.refreshView((IXoneObject) xoneObject,
                        xoneObject.getFrameItem(dataLayout.getPropData().getPropName()),
                        nFinalCellWidth, nFinalCellHeight,
                        nScreenWidth, nScreenHeight,
                        !bEditInRow, 1,
                        false, nZoomX, nZoomY, null);
            } else {
                contentFramePage.createView((IXoneObject) xoneObject,
                        xoneObject.getFrameItem(dataLayout.getPropData().getPropName()),
                        nFinalCellWidth, nFinalCellHeight,
                        nScreenWidth, nScreenHeight,
                        !bEditInRow, 1,
                        false, nZoomX, nZoomY, true);
            }

            contentFramePage.setTag(id);

            // The collection's cell background image is resolved against the app name and
            // execution path, and it is applied only when that path is non-empty.
            String sFinalPath = Utils.getAbsolutePath(
                    xoneApp.get().getAppName(),
                    xoneApp.get().getExecutionPath(),
                    vCollection.getCellImgBK(), false);

            if(!TextUtils.isEmpty(sFinalPath)){
                contentFramePage.setBackground(Drawable.createFromPath(sFinalPath));
            }

            contentFramePage.setId(app.getId());

            container.setPadding(0,0,0,0);
            container.addView(contentFramePage);
            return contentFramePage;
        }catch(Exception ex){
            vCollection.handleError(ex);
            return getEmptyView();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast holds because instantiateItem returns only View instances.
        container.removeView((View)object);
    }

    @NonNull private View getEmptyView(){
        return new View(context);
    }

    @NonNull
    public View refreshView(int nPosition, @NonNull View v) throws Exception {
        // Drops focus from an EditText inside the view before its contents are replaced.
        updateObjectIfScrolling(v);

        if ( nPosition >= lstItems.size() ) {
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + lstItems.size());
        }

        IListItem xoneObject = lstItems.get(nPosition);
        if ( xoneObject == null ) {
            throw new NullPointerException("Cannot find list item data for position " + nPosition);
        }

        xoneObject.setIsSelected(nPosition == nSelectedItem);
        Object id = (StringUtils.IsEmptyString(xoneObject.getsID()) ? xoneObject.getIndex() : xoneObject.getsID());

        // A mismatch throws the same NullPointerException message as a missing item.
        if ( !id.equals(v.getTag()) ) {
            throw new NullPointerException("Cannot find list item data for position " + nPosition);
        }

        if (TextUtils.isEmpty(sCellHeight)) {
            ((ContentFramePage) v).refreshView((IXoneObject) xoneObject,
                    xoneObject.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, null);
        }else {
            ((ContentFramePage) v).refreshView((IXoneObject) xoneObject,
                    xoneObject.getFrameItem(dataLayout.getPropData().getPropName()),
                    nCellWidth, nCellHeight, nScreenWidth, nScreenHeight,
                    !bEditInRow, 1,
                    false, nZoomX, nZoomY, null);
        }

        String sFinalPath = Utils.getAbsolutePath(
                xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(),
                vCollection.getCellImgBK(), false);

        if(!TextUtils.isEmpty(sFinalPath)){
            v.setBackground(Drawable.createFromPath(sFinalPath));
        }

        return v;
    }

    private void updateObjectIfScrolling(View v){
        if(v==null)
            return;

        // findFocus returns the focused descendant or null; the instanceof check is false for
        // null.
        v = v.findFocus();
        if(v instanceof EditText)
            v.clearFocus();
    }

    private Context getContext(){
        return context;
    }

    @Override
    public Object[] getSections() {
        return lstSections.toArray();
    }

    /**
     * Sections follow first-instantiation order: if pages 0, 1 and 5 were built, section 2 maps to
     * position 5.
     */
    @Override
    public int getPositionForSection(int nSection) {
        return Integer.parseInt(lstSections.get(nSection));
    }

    @Override
    public int getSectionForPosition(int nPosition) {
        // Every position maps to section 0.
        return 0;
    }

    /**
     * After clearing, getItemPosition returns POSITION_NONE for every existing page, so the pager
     * removes them all.
     */
    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Grouped children are not supported by this adapter; this and the later insert, modify and
     * notify-at-position methods throw.
     */
    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(@NonNull IListItem item) {
        // On the UI thread the item is appended and the pager notified at once; otherwise the
        // list, the item and this adapter are handed to an AddItemRunnable posted to the UI
        // thread.
        if (Utils.isUiThread()) {
            lstItems.add(item);
            notifyDataSetChanged();
        } else
            Utils.runOnUiThread(new AddItemRunnable(lstItems, item, this), getContext());
    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition)" +
                " not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void updateListItemCachedItemValue(Object idValue, String name, Object value) throws Exception {
        // Only the first ListItemCachedV3 whose id matches is updated, and nothing is notified, so
        // a visible page shows the new value only once it is rebound.
        for (IListItem item : lstItems) {
            if ( (item instanceof ListItemCachedV3) && (((ListItemCachedV3) item).checkId(idValue)) ) {
                ((IXoneObject) item).SetPropertyValue(name, value);
                break;
            }
        }
    }

    @Override
    public void addItem(int position, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject)" +
                " not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject)" +
                " not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition)" +
                " not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition)" +
                " not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());
    }

}
