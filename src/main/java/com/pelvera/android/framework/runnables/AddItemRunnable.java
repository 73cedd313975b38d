/*
 * Appends one item to the end of a shared copy-on-write list and then asks the adapter to redraw
 * all of its data, wrapped as a Runnable the caller posts where it chooses.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class AddItemRunnable implements Runnable {
    private final CopyOnWriteArrayList<IListItem> lstItems;
    private final IListItem newListItem;
    private final IXoneListAdapter listAdapter;

    public AddItemRunnable(@NonNull CopyOnWriteArrayList<IListItem> lstItems,
                           @NonNull IListItem newListItem,
                           @NonNull IXoneListAdapter listAdapter) {
        this.lstItems = lstItems;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run() {
        lstItems.add(newListItem);
        // The whole data set is announced here, unlike the positional notice sent by the
        // insert-at-index runnable.
        listAdapter.notifyDataSetChanged();
    }
}
