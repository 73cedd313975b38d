/*
 * Loads records of a data collection into a list adapter on a background thread and sets a footer
 * view to show loading, no data, or more to come. onPreExecute marks the view as refreshing and,
 * on refresh, empties the adapter and animates the footer. doInBackground calls run, which joins
 * the collection's filter with the view's filter, loads either every record or one page depending
 * on the "loadall" collection property, and then puts the original filter back. The view's last
 * index and end-of-records flag are shared state: the loaders advance them and onPostExecute reads
 * them to pick the footer's look. Callers can stop a load through setDoneState.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.list.ListItemProperties;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class LoadCollectionAsyncTask extends AsyncTask<Boolean, Boolean, Void> {
    /**
     * Collection being listed; run swaps in a combined filter for the load and puts the previous
     * one back in its finally block.
     */
    private IXoneCollection dataCollection;
    private int nMaxHeight;
    /**
     * Overwritten in doInBackground by the first execute argument, so the constructor value only
     * decides what onPreExecute does.
     */
    private boolean bRefresh;
    private final IXoneListAdapter listAdapter;
    /**
     * Held weakly so the task does not keep the view alive; every getCollectionView caller must
     * handle null once the view is gone.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    /**
     * Set to STATE_RUNNING when run starts; the loaders test it after each record, so a
     * setDoneState call from another thread ends the loop early.
     */
    private int nState;
    /**
     * Page limit for browse mode; the loop adds items while nRecords <= MAX_RECORDS, so a limit of
     * 50 admits nRecords 0 through 50, i.e. up to 51 records per call.
     */
    private final int MAX_RECORDS;
    
    private static final String TAG = "LoadCollectionAsyncTask";

    public static final int STATE_RUNNING = 1;
    public static final int STATE_DONE = 0;
        
    /**
     * IN_nMaxHeigt is handed as the height to every ListItemProperties the browse and load-all
     * loaders create.
     */
    public LoadCollectionAsyncTask(@NonNull ICollectionListView view,
                                   @NonNull IXoneListAdapter listAdapter,
                                   @NonNull IXoneCollection dataCollection,
                                   boolean aRefresh,
                                   int IN_nMaxHeigt,
                                   int nMaxRecords){
        weakReferenceCollectionView = new WeakReference<>(view);
        this.listAdapter = listAdapter;
        this.dataCollection = dataCollection;
        bRefresh = aRefresh;
        nMaxHeight = IN_nMaxHeigt;
        MAX_RECORDS = nMaxRecords;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final ICollectionListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return;

        // Raised before any work starts; onPostExecute and onCancelled lower it again in their
        // finally blocks.
        collectionListView.setIsListViewRefreshing(true);

        if (bRefresh) {
            
            // A refresh empties the adapter before the background load, so the new records replace
            // the old ones instead of being appended.
            listAdapter.clear();
            
            if(collectionListView.getFooterView() != null){
                ImageView footerImg = collectionListView.getFooterView().findViewById(R.id.footerimg);
                if(footerImg != null){
                    // Slides the footer image 36 units down into place once per second, forever,
                    // while loading; onPostExecute stops it by zeroing the duration and detaching
                    // the animation.
                    final Animation animation = new TranslateAnimation(0.0f, 0.0f,-36.0f, 0.0f);
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.setDuration(1000);
                    footerImg.setAnimation(animation);
                }

                TextView txtFooter = collectionListView.getFooterView().findViewById(R.id.footertxt);

                if(txtFooter != null){
                    txtFooter.setText(R.string.loading);
                }
            }
        }
    }
    @Override
    protected void onPostExecute(Void r) {
        super.onPostExecute(r);

        final ICollectionListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return;

        try {
            if(collectionListView != null){
                // A last index still at 0 after the load means no record was added, so the footer
                // stays visible with the no-data text and the loading image hidden.
                if (collectionListView.getLastIndexObjectView() == 0) {

                    if (collectionListView.getFooterView() != null) {
                        collectionListView.getFooterView().setVisibility(View.VISIBLE);
                        ImageView footerImg = collectionListView.getFooterView().findViewById(R.id.footerimg);
                        if(footerImg != null){

                            if(footerImg.getAnimation() != null) {
                                footerImg.getAnimation().setDuration(0);
                                footerImg.setAnimation(null);
                            }
                            footerImg.setVisibility(View.GONE);
                        }

                        TextView txtFooter = collectionListView.getFooterView().findViewById(R.id.footertxt);

                        if(txtFooter != null){
                            txtFooter.setText(R.string.nodata);
                        }
                    }

                }else if (collectionListView.getRecordsEof() != true) {
                    // Records remain beyond this page (end flag false), so the footer is shown at
                    // its natural wrap-content height.
                    if(collectionListView.getFooterView() != null){
                        collectionListView.getFooterView().setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams footerParams = collectionListView.getFooterView().getLayoutParams();
                        footerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        collectionListView.getFooterView().setLayoutParams(footerParams);
                    }
                }
                else {
                    // Everything has been read: the footer is hidden, shrunk to a 5 pixel height,
                    // and its image animation is stopped.
                    if (collectionListView.getFooterView() != null) {
                        collectionListView.getFooterView().setVisibility(View.GONE);
                        ViewGroup.LayoutParams layoutParams = collectionListView.getFooterView().getLayoutParams();
                        layoutParams.height = 5;
                        collectionListView.getFooterView().setLayoutParams(layoutParams);

                        ImageView footerImg = collectionListView.getFooterView().findViewById(R.id.footerimg);

                        if (footerImg != null && footerImg.getAnimation() != null) {
                            footerImg.getAnimation().setDuration(0);
                            footerImg.setAnimation(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if a footer update throws, so the view is never left flagged as
            // refreshing.
            collectionListView.setIsListViewRefreshing(false);
        }
    }
    @Override
    protected Void doInBackground(Boolean... params) {
        
        if(dataCollection == null){
            // The worker thread is named after the task, plus the collection name when there is
            // one, so it can be told apart from other loads.
            Thread.currentThread().setName(TAG);
        }
        else {
            Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
        }

        // The caller must pass at least one Boolean to execute; a call with no arguments fails
        // here with an index error.
        bRefresh = params[0];
        run(params[0]);
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        
        try{
            
            // Marking the state done first makes a loader that is still running stop after its
            // current record.
            setDoneState();

            if(dataCollection != null) {
                dataCollection.EndBrowse();
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            final ICollectionListView collectionListView = getCollectionView();
            if(collectionListView != null)
                collectionListView.setIsListViewRefreshing(false);
        }
                
    }

    /**
     * Resumes the collection at the view's last index, adds one page of records, and records
     * whether the end of the collection was reached.
     */
    private void loadItemsWithStartbrowse() throws Exception{
        final ICollectionListView collectionListView = getCollectionView();
        if(collectionListView == null)
            return;

        if(dataCollection != null) {
            dataCollection.StartBrowse();

            try {
                // Starting at the last index that was added makes each non-refresh call append the
                // next page; after a refresh the index is 0.
                dataCollection.MoveTo(collectionListView.getLastIndexObjectView());

                int nRecords = 0;

                while (dataCollection.getCurrentItem() != null) {

                    if (nState == LoadCollectionAsyncTask.STATE_RUNNING &&
                            nRecords <= MAX_RECORDS) {
                                    
                        final ListItemProperties listItem = new ListItemProperties(nMaxHeight,
                                dataCollection.getCurrentItem(),
                                collectionListView.getListPropData(),
                                2,
                                true);
                        listAdapter.addItem(listItem);
                    
                    }else{
                        break;
                    }

                    // The stop check runs after the current record has been added, so a stop
                    // request still lets that one record through; returning here skips the
                    // end-of-records update.
                    if (nState == LoadCollectionAsyncTask.STATE_DONE ||
                        isCancelled()) {
                        try {
                            dataCollection.EndBrowse();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    dataCollection.MoveNext();
                    nRecords = nRecords + 1;

                    // Advancing the shared index lets the next call continue from here and lets
                    // onPostExecute see 0 when nothing was loaded.
                    collectionListView.setLastIndexObjectView(collectionListView.getLastIndexObjectView()+1);
                }

                if (dataCollection != null) {
                    // True only when the cursor ran out; stopping at the page limit leaves a
                    // current item, so the flag stays false and the footer offers more.
                    collectionListView.setRecordsEof(dataCollection.getCurrentItem() == null);
                }
            }
            finally {
                // EndBrowse runs even when adding an item throws.
                if (dataCollection != null) {
                    dataCollection.EndBrowse();
                }
            }

        }
    }

    /**
     * Loads the whole collection into memory if it is not already full, then adds every record by
     * position starting at 0, whatever the last index is.
     */
    private void loadItemsWithLoadAll() throws Exception{
        final ICollectionListView collectionListView = getCollectionView();
        if(collectionListView == null){
            return;
        }

        if(!dataCollection.getFull()) {
            dataCollection.LoadAll();
        }

        int nRecords = 0;
        while(nRecords < dataCollection.getCount()){
            final ListItemProperties listItem = new ListItemProperties(
                            nMaxHeight,
                            dataCollection.get(nRecords),
                            collectionListView.getListPropData(),
                            2,
                            true);

            listAdapter.addItem(listItem);

            // On stop or cancel the loaded records are cleared and the end flag is left unset.
            if(nState == LoadCollectionAsyncTask.STATE_DONE ||
                    isCancelled()){
                try {
                    dataCollection.Clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            nRecords = nRecords + 1;
            collectionListView.setLastIndexObjectView(collectionListView.getLastIndexObjectView()+1);
        }

        // Reaching here means every record was added, so no more pages exist.
        collectionListView.setRecordsEof(true);
    }

    /**
     * Runs the whole load on the calling thread; exceptions are shown to the user rather than
     * thrown, and nState ends as STATE_DONE on every path.
     */
    public void run(Boolean aRefresh) {
        // Declared outside the try so the finally block can restore whatever filter the collection
        // had.
        String sFilter = null;
        nState = LoadCollectionAsyncTask.STATE_RUNNING;
        
        try{
            
            final ICollectionListView collectionListView = getCollectionView();
            if(collectionListView == null){
                nState = LoadCollectionAsyncTask.STATE_DONE;
                return;
            }
            
            if (aRefresh) {
                // A refresh restarts paging from the first record and clears the end flag.
                collectionListView.setLastIndexObjectView(0);
                collectionListView.setRecordsEof(false);
            }
            
            
            if (dataCollection == null){
                nState = LoadCollectionAsyncTask.STATE_DONE;
                return;
            }

            String sFormFilter = collectionListView.getFilter();
            // Filters are each wrapped in parentheses and joined with AND: a collection filter
            // "A=1" and view filter "B=2" give "(A=1) AND (B=2)"; only one gives "(A=1)"; neither
            // gives an empty string.
            StringBuilder stringBuilder = new StringBuilder();

            sFilter = dataCollection.getFilter();

            if(!TextUtils.isEmpty(sFilter)){
                stringBuilder.append("(")
                    .append(sFilter)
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
            // Drops records left from an earlier load so they do not mix with results of the new
            // filter.
            dataCollection.Clear();

            // The collection's "loadall" property is parsed as a boolean, with false passed as the
            // default, to choose between loading everything and paged browsing.
            final boolean bLoadAll = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"),false);

            if(bLoadAll){
                loadItemsWithLoadAll();
            }else{
                loadItemsWithStartbrowse();
            }

            nState = LoadCollectionAsyncTask.STATE_DONE;
        }catch(Exception e){

            // With no app data only the stack trace is printed; otherwise a message box shows the
            // app's own error description when it has one, or else the exception message.
            final IXoneApp appData = xoneApp.getAppData();
            if(appData == null){
                e.printStackTrace();
                return;
            }

            final IXoneError error = appData.getError();

            if(error == null || TextUtils.isEmpty(error.getDescription())){
                xoneApp.get().showMessageBox(-1,
                        "Error",
                        e.getMessage(),
                        "##DEFAULT##",
                        "##DEFAULT##",
                        1);
            }
            else{
                xoneApp.get().showMessageBox(-1,
                            "Error",
                            error.getDescription(),
                        "##DEFAULT##",
                        "##DEFAULT##",
                        1);
            }
          
        }finally{
            // Restoring the original filter keeps the combined filter from being wrapped again on
            // the next run, which would nest it further each time.
            nState = LoadCollectionAsyncTask.STATE_DONE;
            if(dataCollection != null)
                dataCollection.setFilter(sFilter);
        }
    }
    public int getState(){
        return nState;
    }
    /**
     * Asks a running loader to stop after its current record; onCancelled calls it as well.
     */
    public void setDoneState(){
        nState = LoadCollectionAsyncTask.STATE_DONE;
    }

    private ICollectionListView getCollectionView(){
        return weakReferenceCollectionView.get();
    }
}
