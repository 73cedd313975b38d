/*
 * Fills a list adapter from a data collection on a background thread, either in one pass over a
 * fully loaded collection or as one block of records read from a browse cursor, starting at the
 * view's last loaded index. When refreshing, onPreExecute clears the adapter and resets the view's
 * index and end-of-records flag. doInBackground merges the filters, loads the items and hands each
 * one to publishProgress, and onProgressUpdate adds them to the adapter on the UI thread. The view
 * is held weakly and fetched again at each step, so the work stops quietly once the view is gone
 * or destroyed. A caught exception is returned and passed to the view's handleError in
 * onPostExecute.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListItemProperties;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class ListModeAsyncTask extends AsyncTask<Void, ListItemProperties, Exception> {
  private static final String TAG = "ListModeAsyncTask";

  /**
   * Weak, so a running task does not keep the view alive; always read it through getActivity.
   */
  private WeakReference<ICollectionListView> weakReferenceCollection;
  private final ListModeAdapter listAdapter;
  private IXoneCollection dataCollection;
  /**
   * When true, the load restarts from index 0 with an empty adapter instead of appending the next
   * block.
   */
  private boolean bRefresh;
  /**
   * Block size for browse mode; the loop runs while i <= this value, so a value of 20 publishes up
   * to 21 records per run.
   */
  private int nMaxRecordsBlock;
  private int nMaxHeight;

  public ListModeAsyncTask(ICollectionListView activity, ListModeAdapter listAdapter, IXoneCollection dataCollection, boolean bRefresh,
                           int nMaxRecordsBlock, int nMaxHeight) {
    super();
    weakReferenceCollection = new WeakReference<>(activity);
    this.listAdapter = listAdapter;
    this.dataCollection = dataCollection;
    this.bRefresh = bRefresh;
    this.nMaxRecordsBlock = nMaxRecordsBlock;
    this.nMaxHeight = nMaxHeight;
  }

  @Override
  protected void onPreExecute() {
    ICollectionListView activity = getActivity();

    if (activity == null) {
      // Marks the task cancelled, so AsyncTask calls onCancelled instead of onPostExecute;
      // doInBackground also returns early when the view is missing.
      cancel(false);
      return;
    }

    if (bRefresh) {
      // The reset happens on the UI thread before any item is published, so the new block starts
      // at index 0 in an empty adapter.
      listAdapter.clear();
      activity.setLastIndexObjectView(0);
      activity.setRecordsEof(false);
    }
  }

  @Override
  protected void onProgressUpdate(ListItemProperties... listItemProperties) {
    if (listItemProperties == null) {
      return;
    }

    for (ListItemProperties itemProperties : listItemProperties) {
      listAdapter.addItem(itemProperties);
    }
  }

  @Override
  @WorkerThread
  protected Exception doInBackground(Void... params) {
    // The thread name becomes the tag plus "::" and the collection name, or just the tag when
    // there is no collection.
    Thread.currentThread().setName(dataCollection == null ? TAG : TAG + "::" + dataCollection.getName());

    Exception error = null;
    ICollectionListView activity = getActivity();
    if (activity == null) {
      return null;
    }

    String prevFilter = null;
    try {
      // Both are set before the null check, so the finally block can undo them in every case.
      activity.setIsListViewRefreshing(true);
      activity.refreshFooter(0);

      if (dataCollection == null) {
        // Caught by the generic catch, returned, and reported through handleError.
        throw new NullPointerException("dataCollection == null");
      }

      String activityFilter = activity.getFilter();
      StringBuilder newFilter = new StringBuilder();
      prevFilter = dataCollection.getFilter();

      // Example: a collection filter a=1 and a view filter b=2 give (a=1) AND (b=2); if only one
      // is non-empty it is wrapped alone; if both are empty the filter becomes an empty string.
      if (!TextUtils.isEmpty(prevFilter)) {
        newFilter.append("(");
        newFilter.append(prevFilter);
        newFilter.append(")");
      }

      if (!TextUtils.isEmpty(activityFilter)) {
        if (newFilter.length() > 0) {
          newFilter.append(" AND ");
        }

        newFilter.append("(");
        newFilter.append(activityFilter);
        newFilter.append(")");
      }

      dataCollection.setFilter(newFilter.toString());

      // Load-all is used when the loadall property parses true or the owner object has no id yet;
      // otherwise the collection is cleared and read block by block.
      if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false)
          || checkIfNewContentObject(dataCollection)) {
        loadItemsWithLoadAll();
      }
      else {
        dataCollection.Clear();
        loadItemsWithStartbrowse();
      }
    } catch (InterruptedException e) {
      Utils.DebugLog("XoneAndroidFramework", "Interrupted exception in ListModeAsyncTask. Ignoring.");
    } catch (Exception e) {
      error = e;
    } finally {
      // Restore the collection's own filter
      if (dataCollection != null) {
        dataCollection.setFilter(prevFilter);
      }
      // Footer state 1 here pairs with the state 0 set when the load began.
      activity.setIsListViewRefreshing(false);
      activity.refreshFooter(1);
    }
    return error;
  }

  @Override
  protected void onCancelled() {
    // Ends any browse the worker left open, then clears the refreshing flag; an EndBrowse failure
    // is only printed, and the finally block still runs.
    try {
      if (dataCollection != null) {
        dataCollection.EndBrowse();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      ICollectionListView activity = getActivity();
      if (activity == null) {
        return;
      }

      activity.setIsListViewRefreshing(false);
    }
  }

  @Override
  protected void onPostExecute(Exception exception) {
    if (exception != null) {
      ICollectionListView activity = getActivity();
      if (activity != null) {
        activity.handleError(exception);
      }
      else {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Returns null both when the view was collected and when it is an XoneBaseActivity that reports
   * itself destroyed.
   */
  @Nullable
  private ICollectionListView getActivity() {
    ICollectionListView activity = weakReferenceCollection.get();

    if (activity == null) {
      return null;
    }
    else if (activity instanceof XoneBaseActivity && ((XoneBaseActivity)activity).isDestroyedCompat()) {
      return null;
    }

    return activity;
  }


  /**
   * Reads one block, advancing the view's last index for each published item so the next run
   * continues where this one stopped; EndBrowse runs in finally, even on the cancel returns.
   */
  private void loadItemsWithStartbrowse() throws Exception {
    final ICollectionListView collectionListView = getActivity();
    if (collectionListView == null) {
      return;
    }

    if (dataCollection == null) {
      return;
    }

    if (this.isCancelled()) {
      return;
    }

    dataCollection.StartBrowse();
    try {

      dataCollection.MoveTo(collectionListView.getLastIndexObjectView());

      for (int i = 0; dataCollection.getCurrentItem() != null && i <= nMaxRecordsBlock; i++) {
        if (this.isCancelled()) {
          return;
        }

        // publishProgress queues the item for onProgressUpdate on the UI thread.
        publishProgress(new ListItemProperties(nMaxHeight, dataCollection.getCurrentItem(),
            collectionListView.getListPropData(), 2, true));

        if (this.isCancelled()) {
          return;
        }

        dataCollection.MoveNext();
        collectionListView.setLastIndexObjectView(collectionListView.getLastIndexObjectView() + 1);
      }

      // Reached only when the loop completes; for example, 5 records left with a block of 20 leave
      // the cursor empty and set the flag true.
      collectionListView.setRecordsEof(dataCollection.getCurrentItem() == null);
    } finally {
      dataCollection.EndBrowse();
    }

  }

  /**
   * True only when check-owner is not turned off (it defaults to true), an owner exists and its id
   * string is empty; a failure reading check-owner is printed and treated as enabled, and a
   * failure reading the id gives false.
   */
  private boolean checkIfNewContentObject(IXoneCollection xoneCollection) {
    if (xoneCollection == null) {
      return false;
    }

    try {
      if (!StringUtils.ParseBoolValue(xoneCollection.CollPropertyValue("check-owner"), true)) {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (xoneCollection.getOwnerObject() == null) {
      return false;
    }

    try {
      return TextUtils.isEmpty(xoneCollection.getOwnerObject().GetObjectIdString());
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Loads the whole collection unless it is already full, the owner has no id, or manual-load is
   * set, then publishes every item in order. On cancel it clears the collection and leaves the
   * index and end flag untouched.
   */
  private void loadItemsWithLoadAll() throws Exception {
    final ICollectionListView collectionListView = getActivity();
    if (collectionListView == null) {
      return;
    }

    if (!dataCollection.getFull()) {
      if (checkIfNewContentObject(dataCollection) ||
          StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
        //do nothing
      }
      else {
        dataCollection.LoadAll();
      }
    }

    long collectionLength = dataCollection.getCount();
    for (int i = 0; i < collectionLength; i++) {
      publishProgress(new ListItemProperties(nMaxHeight, dataCollection.get(i),
          collectionListView.getListPropData(), 2, true));

      if (this.isCancelled()) {
        dataCollection.Clear();
        return;
      }
    }
    // The long count is cast to int for the view's index.
    collectionListView.setLastIndexObjectView((int) collectionLength);
    collectionListView.setRecordsEof(true);
  }

}
