/*
 * Feeds a flat list view from a copy-on-write list of IListItem rows, building or refreshing a
 * MainListCollItem per row and marking one preset position as selected. The collection view is
 * held weakly and serves as the context, the error handler and the source of paging: getView asks
 * it for more records when a row near the end is drawn. addItem is the only way to grow the list;
 * it writes directly on the UI thread and otherwise posts AddItemRunnable to the activity. Group,
 * child and position-based edits all throw UnsupportedOperationException, and
 * updateListItemCachedItemValue patches one cached row by id.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class ListModeAdapter extends BaseAdapter implements IXoneListAdapter {
    /**
     * Copy-on-write, so the for-each in updateListItemCachedItemValue walks a snapshot and cannot
     * throw ConcurrentModificationException while items are added from another path.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;
    /**
     * Weak, so getCollectionView returns null once the view has been collected; getView then
     * throws and addItem drops the item.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    private final IXoneCollection dataCollection;
    /**
     * Position whose row is flagged selected in getView; it is set only in the constructor.
     */
    private int nSelectedItem;

    public ListModeAdapter(@NonNull ICollectionListView cv, final @NonNull IXoneCollection idc, final int nSelected) {
        weakReferenceCollectionView = new WeakReference<>(cv);
        dataCollection = idc;
        nSelectedItem = nSelected;
        lstItems = new CopyOnWriteArrayList<>();
    }

    @Override
    public boolean isEmpty() {
        return lstItems.size() == 0;
    }

    @Override
    public int getDataItemsCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        return lstItems.size();
    }

    @Override
    public IListItem getItem(int position) {
        // A position at or past the end returns null instead of throwing, but a negative position
        // still reaches get and throws.
        if (lstItems.size() > position) {
            return lstItems.get(position);
        } else {
            return null;
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ICollectionListView cv = getCollectionView();
        // Thrown outside the try, so this case is never routed to handleError.
        if(cv == null)
            throw new NullPointerException("Cannot obtain collection view");
        View whichTemplate;
        // Paging trigger, for example with last index 20, any position above 16 (17, 18 and so on)
        // requests more unless the records are exhausted or a refresh is running.
        try {
            // Request the next page when nearing the end of the loaded records
            if((!cv.getRecordsEof()) &&
                    position > cv.getLastIndexObjectView() - 4 &&
                    !cv.getIsListViewRefreshing())
                cv.getMoreRecords();

            if (lstItems.size() > position) {
                IListItem currentObject = lstItems.get(position);
                if(currentObject == null)
                    throw new IllegalStateException("Cannot find item data");
                // Set on every bind, true or false, so a recycled item never keeps a stale
                // selection flag.
                currentObject.setIsSelected((position == nSelectedItem));
                // A recycled row of the right type is refreshed in place; any other view is
                // replaced by a new row.
                if (view instanceof MainListCollItem) {
                    ((MainListCollItem)view).Refresh(currentObject, cv.getListPropData());
                    view.setTag(currentObject.getsID());
                    return view;
                } else {
                    // Requires the collection view to be an XoneBaseActivity; if not, the
                    // ClassCastException is caught below and handled like any other error.
                    whichTemplate = new MainListCollItem((Context) cv, dataCollection,
                            currentObject, cv.getListPropData(),
                            ((XoneBaseActivity) cv).getMaxScreenWidth(),
                            ((XoneBaseActivity) cv).getMaxScreenHeight(), 100, 100);
                    whichTemplate.setTag(currentObject.getsID());
                    return whichTemplate;
                }
            } else {
                throw new IllegalStateException("Item data count does not match");
            }
        }catch (Exception e) {
            // After reporting, an empty placeholder view is returned so the list never gets null.
            cv.handleError(e);
        }
        return new View((Context) cv);
    }

    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Override
    public void addItem(@NonNull final IListItem item) {
        // On the UI thread the item is added and the list notified at once; otherwise the list,
        // item and adapter are handed to AddItemRunnable on the UI thread.
        if (Utils.isUiThread()) {
            lstItems.add(item);
            notifyDataSetChanged();
        } else {
            // Requires the collection view to be an XoneBaseActivity, or this cast throws.
            XoneBaseActivity activity = (XoneBaseActivity) getCollectionView();
            if (activity == null)
                return;
            activity.runOnUiThread(new AddItemRunnable(lstItems, item, this));
        }
    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " + ListModeAdapter.class.getSimpleName());

    }

    @Nullable
    private ICollectionListView getCollectionView() {
        return weakReferenceCollectionView.get();
    }

    @Override
    public void updateListItemCachedItemValue(Object oItemCachedID, String sFormXmlItemID, Object oValue) throws Exception {
        for (IListItem item : lstItems) {
            // Only ListItemCachedV3 rows are matched, and the loop stops at the first one whose id
            // matches; the cast requires that row to also be an IXoneObject, and errors from
            // SetPropertyValue reach the caller.
            if (item instanceof ListItemCachedV3 && ((ListItemCachedV3) item).checkId(oItemCachedID)) {
                ((IXoneObject)item).SetPropertyValue(sFormXmlItemID, oValue);
                break;
            }
        }
    }
}
