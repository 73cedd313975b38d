/*
 * Fills one group of an expandable list with child items from a collection on a background thread.
 * On refresh, onPreExecute first clears that group's children. doInBackground joins the collection
 * and view filters, loads the whole collection, and publishes an item per record, which
 * onProgressUpdate adds to the adapter on the UI thread. Failures come back as the task's result,
 * so onPostExecute either notifies the adapter or hands the exception to the hosting activity, and
 * the collection's filter is put back in either case.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.BaseExpandableListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ExpandableListItemPropertiesV3;
import com.pelvera.list.ListDataHolderV3;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;

/**
 * Exception is the result type, so errors travel from the worker thread to onPostExecute instead
 * of being thrown.
 */
public class LoadExpandableAsyncTask extends AsyncTask<Void, IExpandableListItem, Exception> {

    @Nullable private final IXoneCollection dataCollection;
    private final boolean bRefresh;
    @NonNull private final IXoneListAdapter listAdapter;
    private final int nGroupPosition;
    private final WeakReference<IExpandableListView> weakReferenceCollection;
    @NonNull private final XoneDataLayout dataLayout;

    private static final String TAG = "LoadExpandableAsyncTask";

    public LoadExpandableAsyncTask(final IExpandableListView collectionListView,
                                   @NonNull final IXoneListAdapter listAdapter,
                                   @NonNull final XoneDataLayout dataLayout,
                                   final int nGroupPosition,
                                   @NonNull final IXoneCollection dataCollection,
                                   final boolean bRefresh){

        this.weakReferenceCollection = new WeakReference<>(collectionListView);

        this.listAdapter = listAdapter;
        this.nGroupPosition = nGroupPosition;
        this.dataCollection = dataCollection;
        this.bRefresh = bRefresh;
        this.dataLayout = dataLayout;
    }



    @Override
    protected void onPreExecute() {
        if(bRefresh) {
            // Clearing only this group's children leaves the other groups in place.
            listAdapter.clearChildItems(nGroupPosition);

            final BaseExpandableListAdapter adapter = getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {

        if(dataCollection == null) {
            Thread.currentThread().setName(TAG);
        }
        else {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        final IExpandableListView collectionListView = getCollectionView();

        // A vanished view yields a null result, so onPostExecute just tries to notify an adapter
        // it can no longer find.
        if(collectionListView == null ){
            return null;
        }

        String filter = null;
        try{
            // Set on the worker thread here and lowered in the finally block.
            collectionListView.setIsListViewRefreshing(true);

            if(bRefresh) {
                collectionListView.setLastIndexObjectView(0);
                collectionListView.setRecordsEof(false);
            }


            if(dataCollection != null) {

                String sFormFilter = collectionListView.getFilter();

                StringBuilder stringBuilder = new StringBuilder();

                // Saved before being replaced so the finally block can restore it.
                filter = dataCollection.getFilter();

                // Same joining as the collection task: "A=1" and "B=2" become "(A=1) AND (B=2)", a
                // single filter is wrapped alone, and no filters give an empty string.
                if(!TextUtils.isEmpty(filter)){
                    stringBuilder.append("(")
                            .append(filter)
                            .append(")");
                }

                if(!TextUtils.isEmpty(sFormFilter)){
                    if(stringBuilder.length() > 0){
                        stringBuilder.append(" AND ");
                    }
                    stringBuilder.append("(")
                            .append(sFormFilter)
                            .append(")");
                }


                dataCollection.setFilter(stringBuilder.toString());
                dataCollection.Clear();

                loadItemsWithLoadAll();

            }
            else
                throw new NullPointerException("LoadExpandableAsyncTaskdataCollection == null");

            return null;

        } catch(Exception e){
            return e;
        }finally{
            if(dataCollection != null) {
                dataCollection.setFilter(filter);
            }
            // collectionListView cannot be null here because the null case returned before the
            // try.
            collectionListView.setIsListViewRefreshing(false);
        }

    }


    @Override
    protected void onProgressUpdate(final IExpandableListItem... values) {
        if(values == null)
            return;

        if(values.length <= 0)
            return;

        // Null entries are skipped; each item goes under the group this task was built for.
        for(final IExpandableListItem listItem : values){
            if(listItem != null){
                listAdapter.addChildItem(listItem, nGroupPosition);
            }
        }
    }

    @Override
    protected void onPostExecute(final Exception e) {
        if(e != null){
            handleError(e);
            return;
        }

        // The adapter is notified once at the end rather than for each published item.
        final BaseExpandableListAdapter adapter = getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();

    }

    @Nullable
    private IExpandableListView getCollectionView(){
        return weakReferenceCollection.get();
    }

    private void loadItemsWithLoadAll() throws Exception{

        final IExpandableListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return;

        if(!dataCollection.getFull()) {
            dataCollection.LoadAll();
        }

        // The count is read once before the loop, so it bounds every index used below.
        final long nCollCount = dataCollection.getCount();

        // A single holder supplies the list and frame styles shared by every child item.
        final ListDataHolderV3 dataHolder = new ListDataHolderV3(
                dataCollection,
                dataLayout,
                2,
                false);

        int nRecords = 0;
        while(nRecords < nCollCount){

            ExpandableListItemPropertiesV3 expandableListItem = new ExpandableListItemPropertiesV3(
                dataHolder.getListPropCSS(),
                dataHolder.getListFrameCSS(),
                dataCollection.get(nRecords),
                dataLayout);

            // Each item's index is its record position in the collection.
            expandableListItem.setIndex(nRecords);
            publishProgress(expandableListItem);
            nRecords++;

            // Cancellation is checked after publishing, so the current item is still sent; the
            // collection is then cleared and the last index and end flag are left untouched.
            if(isCancelled()){
                dataCollection.Clear();
                return;
            }
        }

        // Every record was published, so the last index equals the record count.
        collectionListView.setLastIndexObjectView(nRecords);
        collectionListView.setRecordsEof(true);
    }

    private void handleError(@NonNull final Exception e){

        // Uses the activity from the view's context when the view still exists, otherwise only
        // prints the stack trace.
        final XoneBaseActivity activity = getActivity();

        if(activity != null){

            activity.handleError(e);

        }else{
            e.printStackTrace();
        }
    }

    @Nullable
    private <T extends BaseExpandableListAdapter> T getAdapter(){
        final IExpandableListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return null;

        // Assumes the view is an XOneContentExpandable and that the caller's adapter type matches;
        // otherwise the cast throws.
        return (T)((XOneContentExpandable)collectionListView).getExpandableListAdapter();
    }

    @Nullable
    private <T extends XoneBaseActivity> T getActivity(){
        final IExpandableListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return null;

        // Assumes the view's context is an XoneBaseActivity of the caller's type.
        return (T)collectionListView.getContext();
    }
}
