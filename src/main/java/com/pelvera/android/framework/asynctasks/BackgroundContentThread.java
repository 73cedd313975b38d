/*
 * Loads the records of a data collection off the UI thread and streams them, one cached list item
 * at a time, into a list adapter owned by a collection list view that is held only weakly.
 * onPreExecute may clear the adapter and reset the view's paging state. doInBackground then merges
 * the view's filter into the collection's own filter for the duration of the load and picks either
 * a full load or a block-wise browse from the view's last index. onProgressUpdate appends each
 * published item to the adapter, and onPostExecute stores the end-of-records flag and the footer
 * state. A vanished view counts as cancellation throughout, and the executing flag is shared
 * between the background thread and the UI-thread callbacks.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.adapters.XoneGenericListAdapter;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ExpandableListItemCachedV3;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class BackgroundContentThread extends AsyncTask<Boolean, ListItemCachedV3, Exception> {

    private static final String TAG = "BackgroundContentThread";
    private boolean bIsExecuting;
    /**
     * Held weakly so a running task does not keep the list view reachable; every callback fetches
     * it through getCollectionView and stops once it is gone.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollection;
    private final IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final IXoneListAdapter listAdapter;
    private final boolean bRefresh;
    /**
     * When non-empty, the run neither clears the adapter nor advances nLastIndexObject, and
     * onPostExecute passes footer state 2 instead of 1.
     */
    private final String sRefreshIndex;
    private final int nMaxRecordBlock;
    /**
     * Paging cursor: copied from the view here and again in onPreExecute, advanced per record in
     * browse mode, set to the total count in load-all mode, then written back to the view.
     */
    private int nLastIndexObject;
    /**
     * Filter taken from the view at construction; during the load it is ANDed with the
     * collection's own filter.
     */
    private final String sFilter;
    /**
     * Set only on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private boolean bRecordsEof;
    private String sCellOddColor;
    private String sCellEvenColor;
    private String sPropExpandableStatus;
    private final boolean bIsExpandableAdapter;
    private final String[] extraProps;

    @SuppressWarnings("unused")
    public BackgroundContentThread(ICollectionListView collection, IXoneCollection dataCollection, XoneDataLayout dataLayout, IXoneListAdapter listAdapter, boolean bRefresh, String sRefreshIndex, int nMaxRecordBlock) {
        this(collection, dataCollection, dataLayout, listAdapter, bRefresh, sRefreshIndex, nMaxRecordBlock, null);
    }

    public BackgroundContentThread(ICollectionListView collection, IXoneCollection dataCollection, XoneDataLayout dataLayout, IXoneListAdapter listAdapter, boolean bRefresh, String sRefreshIndex, int nMaxRecordBlock, String[] extraProps) {
        super();

        this.weakReferenceCollection = new WeakReference<>(collection);
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.listAdapter = listAdapter;
        this.bRefresh = bRefresh;
        this.sRefreshIndex = sRefreshIndex;
        this.nMaxRecordBlock = nMaxRecordBlock;
        // collection must not be null, because it is dereferenced here even though only a weak
        // reference is kept.
        this.nLastIndexObject = collection.getLastIndexObjectView();
        this.sFilter = collection.getFilter();
        this.bIsExpandableAdapter = listAdapter instanceof XoneExpandableListAdapter;
        this.extraProps = extraProps;

        setIsExecuting(false);
    }

    @Override
    protected void onPreExecute() {
        final ICollectionListView collectionListView = getCollectionView();
        if (collectionListView == null)
            return;

        if (!isCancelledExtended()) {

            collectionListView.setIsListViewRefreshing(true);

            if (TextUtils.isEmpty(sRefreshIndex)) {
                if (bRefresh) {
                    listAdapter.clear();

                    collectionListView.setLastIndexObjectView(0);
                    collectionListView.setRecordsEof(false);
                }

                collectionListView.refreshFooter(0);
            }
        }

        // Re-read after the possible reset above, so a full refresh starts browsing at record 0
        // rather than at the index captured in the constructor.
        nLastIndexObject = collectionListView.getLastIndexObjectView();
    }

    @Override
    protected Exception doInBackground(Boolean... voids) {
        if (dataCollection == null)
            Thread.currentThread().setName(TAG);
        else
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());

        setIsExecuting(true);

        String sExpectedFilter = null;
        boolean bRestoreFilter = false;

        try {
            if (dataCollection == null)
                return null;

            if (isCancelledExtended())
                return null;

            sCellEvenColor = dataCollection.CollPropertyValue("cell-even-color");
            sCellOddColor = dataCollection.CollPropertyValue("cell-odd-color");

            if (isExpandableAdapter()) {
                final IXmlNode propExpandableStatus = dataCollection.getProperties().SelectSingleNode("prop", "expandable-status", "true");
                sPropExpandableStatus = GetNodeAttr(propExpandableStatus, "name");
            }

            final StringBuilder sbFilter = new StringBuilder();
            sExpectedFilter = dataCollection.getFilter();
            // The flag is set only after the original filter has been read, so an exception in the
            // earlier calls never writes null back over the collection's filter.
            bRestoreFilter = true;

            if (!TextUtils.isEmpty(sExpectedFilter)) {
                sbFilter.append("(");
                sbFilter.append(sExpectedFilter);
                sbFilter.append(")");
            }

            // Example: a collection filter "A=1" and a view filter "B=2" give "(A=1) AND (B=2)";
            // with only one of them set, that one alone is wrapped in parentheses.
            if (!TextUtils.isEmpty(sFilter)) {
                if (sbFilter.length() > 0)
                    sbFilter.append(" AND ");

                sbFilter.append("(");
                sbFilter.append(sFilter);
                sbFilter.append(")");
            }

            dataCollection.setFilter(sbFilter.toString());

            if (isCancelledExtended())
                return null;

            if (listAdapter instanceof XoneGenericListAdapter)
                ((XoneGenericListAdapter) listAdapter).resetLastAnimatedPosition();

            // Full load when the collection's loadall property parses true (default false) or the
            // owner object is new; otherwise a single block is browsed.
            if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false) || isNewContentObject()) {
                loadItemsWithLoadAll();
            } else {
                loadItemsWithStartBrowse();
            }

            if (isCancelledExtended())
                return null;

            return null;
        } catch (Exception e) {
            // The exception is returned rather than thrown so that onPostExecute can hand it to
            // the view on the UI thread.
            return e;
        } finally {
            // Puts the collection's own filter back, so the merged filter applies only to this
            // load.
            if (dataCollection != null && bRestoreFilter)
                dataCollection.setFilter(sExpectedFilter);
        }
    }

    @Override
    protected void onProgressUpdate(ListItemCachedV3... objectListItems) {
        if (isCancelledExtended())
            return;

        final ICollectionListView collectionListView = getCollectionView();
        if (collectionListView == null)
            return;

        try {
            // Runs on the UI thread; each publishProgress call from the loaders delivers one item
            // here.
            for (ListItemCachedV3 item : objectListItems) {
                listAdapter.addItem(item);
            }

            if (TextUtils.isEmpty(sRefreshIndex))
                collectionListView.updateFooterState(0);
        } catch (Exception e) {
            collectionListView.handleError(e);
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        final ICollectionListView collectionListView = getCollectionView();
        if (collectionListView == null) {
            if (e != null)
                e.printStackTrace();

            return;
        }

        // The error is reported first, but the EOF flag and footer are still updated unless the
        // task was cancelled.
        if (e != null)
            collectionListView.handleError(e);

        try {
            if (isCancelledExtended())
                return;

            collectionListView.setRecordsEof(bRecordsEof);
            collectionListView.setIsListViewRefreshing(false); // Antes de updateFooterState

            if (TextUtils.isEmpty(sRefreshIndex))
                collectionListView.updateFooterState(1);
            else
                collectionListView.updateFooterState(2);

            // Si es el pager, refresh
            if (collectionListView instanceof XOneContentSlider)
                ((XOneContentSlider) collectionListView).refreshSelectionAdapter();

        } catch (Exception ex) {
            collectionListView.handleError(ex);
        } finally {
            // Runs on the cancelled return as well, so the executing flag is always cleared once
            // this callback is reached.
            setIsExecuting(false);
        }
    }

    @Override
    protected void onCancelled(Exception e) {
        // After a cancel, AsyncTask calls this instead of onPostExecute, so this is where the
        // executing flag is cleared for cancelled runs.
        super.onCancelled(e);

        // Comprobacion del estado de ejecucion.
        if (!isExecuting())
            return;

        setIsExecuting(false);
    }

    public boolean isExpandableAdapter() {
        return bIsExpandableAdapter;
    }

    @Nullable
    public static String GetNodeAttr(@Nullable IXmlNode node, String sAttrName) {
        if (node == null)
            return null;

        return node.getAttrValue(sAttrName);
    }

    @Nullable
    private ICollectionListView getCollectionView() {
        return weakReferenceCollection.get();
    }

    /**
     * The load-all path passes true because it never called StartBrowse; the executing flag is
     * cleared even if EndBrowse throws.
     */
    private void doCancel(boolean bSkipEndBrowse) throws Exception {

        try {
            if (dataCollection != null)
                if (!bSkipEndBrowse)
                    dataCollection.EndBrowse();
        } finally {
            setIsExecuting(false);
        }
    }

    /**
     * Loads at most one block from the view's last index inside a StartBrowse/EndBrowse pair; the
     * finally block closes the browse on every exit after StartBrowse, including early returns.
     */
    private void loadItemsWithStartBrowse() throws Exception {

        if (dataCollection == null)
            return;

        if (isCancelledExtended()) {
            doCancel(false);
            return;
        }

        dataCollection.StartBrowse();

        try {

            if (isCancelledExtended()) {
                doCancel(false);
                return;
            }

            // Resumes paging at the previous block's end; with index 0 the cursor is left where
            // StartBrowse placed it.
            if (nLastIndexObject != 0)
                dataCollection.MoveTo(nLastIndexObject);

            if (isCancelledExtended()) {
                doCancel(false);
                return;
            }

            IXoneObject item = dataCollection.getCurrentItem();
            if (item == null)
                return;

            if (isCancelledExtended())
                return;

            final ListDataHolderV3 dataHolder = new ListDataHolderV3(
                    dataCollection,
                    dataLayout,
                    2, false
            );

            int iRecord = 0;
            // Stops when the cursor runs past the last record or when the record counter exceeds
            // nMaxRecordBlock.
            while (item != null && iRecord <= nMaxRecordBlock) {
                if (isCancelledExtended()) {
                    doCancel(false);
                    return;
                }

                final ListItemCachedV3 listItem;

                if (isExpandableAdapter())
                    listItem = new ExpandableListItemCachedV3(
                            dataHolder.getListPropCSS(),
                            dataHolder.getListFrameCSS(),
                            item,
                            dataLayout,
                            sPropExpandableStatus);
                else
                    listItem = new ListItemCachedV3(
                            dataHolder.getListPropCSS(),
                            dataHolder.getListFrameCSS(),
                            item,
                            dataLayout,
                            extraProps);

                // Alternates colors only when both are configured and the item has no color of its
                // own. iRecord restarts at 0 for each block, so the first record of every block
                // gets the even color.
                if (!TextUtils.isEmpty(sCellEvenColor)
                        && !TextUtils.isEmpty(sCellOddColor)
                        && TextUtils.isEmpty(listItem.getColorView()))
                    listItem.setColorView((iRecord % 2) == 0 ? sCellEvenColor : sCellOddColor);

                if (isCancelledExtended()) {
                    doCancel(false);
                    return;
                }

                // Agregar al listado.
                publishProgress(listItem);

                if (isCancelledExtended()) {
                    doCancel(false);
                    return;
                }

                dataCollection.MoveNext();
                item = dataCollection.getCurrentItem();

                iRecord++;

                // Advanced only for paging loads; a refresh-index run leaves the view's cursor
                // unchanged.
                if (TextUtils.isEmpty(sRefreshIndex))
                    nLastIndexObject++;
            }

            if (isCancelledExtended()) {
                doCancel(false);
                return;
            }

            final ICollectionListView collectionListView = getCollectionView();
            if (collectionListView != null)
                collectionListView.setLastIndexObjectView(nLastIndexObject);

            // Controlar si es el final...
            bRecordsEof = dataCollection.getCurrentItem() == null;
        } finally {
            dataCollection.EndBrowse();
        }
    }

    private boolean isNewContentObject() throws Exception {
        if (this.dataCollection == null)
            return false;

        // check-owner defaults to true, so the owner check is skipped only when the property
        // explicitly parses false.
        if (!StringUtils.ParseBoolValue(this.dataCollection.CollPropertyValue("check-owner"), true))
            return false;

        final IXoneObject ownerObject = this.dataCollection.getOwnerObject();
        if (ownerObject == null)
            return false;

        // An owner whose id string is empty counts as new content; in load-all mode this also
        // suppresses LoadAll.
        if (TextUtils.isEmpty(ownerObject.GetObjectIdString()))
            return true;

        return false;
    }

    /**
     * Publishes every record of the collection by index and then marks the end of records, since
     * nothing is left to page.
     */
    private void loadItemsWithLoadAll() throws Exception {
        // LoadAll runs only when the collection is not already full, the owner is not new and
        // manual-load is not set, so the items already held are used otherwise.
        if (!dataCollection.getFull() && !isNewContentObject() && !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false))
            dataCollection.LoadAll();

        final long lTotalRecords = dataCollection.getCount();

        // With zero records the cancel check is skipped and the method still goes on to set the
        // index to 0 and the EOF flag.
        if ((lTotalRecords > 0) && isCancelledExtended())
            return;

        final ListDataHolderV3 dataHolder = new ListDataHolderV3(
                dataCollection,
                dataLayout,
                2, false
        );

        // Here i counts from the first record, so even and odd colors follow each record's
        // absolute position.
        for (int i = 0; i < lTotalRecords; i++) {

            if (isCancelledExtended()) {
                doCancel(true);
                return;
            }

            final IXoneObject item = dataCollection.get(i);

            final ListItemCachedV3 listItem;

            if (isExpandableAdapter())
                listItem = new ExpandableListItemCachedV3(
                        dataHolder.getListPropCSS(),
                        dataHolder.getListFrameCSS(),
                        item,
                        dataLayout,
                        sPropExpandableStatus);
            else
                listItem = new ListItemCachedV3(
                        dataHolder.getListPropCSS(),
                        dataHolder.getListFrameCSS(),
                        item,
                        dataLayout,
                        extraProps);

            if (!TextUtils.isEmpty(sCellEvenColor)
                    && !TextUtils.isEmpty(sCellOddColor)
                    && TextUtils.isEmpty(listItem.getColorView()))
                listItem.setColorView((i % 2) == 0 ? sCellEvenColor : sCellOddColor);

            if (isCancelledExtended()) {
                doCancel(true);
                return;
            }

            // Agregar al listado.
            publishProgress(listItem);
        }

        if (isCancelledExtended()) {
            doCancel(true);
            return;
        }


        // With no resume point in this mode, the cursor becomes the record count; for example, 35
        // records give 35.
        nLastIndexObject = (int) lTotalRecords;

        final ICollectionListView collectionListView = getCollectionView();
        if (collectionListView != null)
            collectionListView.setLastIndexObjectView(nLastIndexObject);

        bRecordsEof = true;
    }

    /**
     * A collected view is treated as cancellation, so background work stops publishing for a list
     * that no longer exists.
     */
    public final boolean isCancelledExtended() {
        if (getCollectionView() == null)
            return true;

        return isCancelled();
    }

    private void setIsExecuting(boolean bIsExecuting) {
        this.bIsExecuting = bIsExecuting;
    }

    public boolean isExecuting() {
        return bIsExecuting;
    }
}
