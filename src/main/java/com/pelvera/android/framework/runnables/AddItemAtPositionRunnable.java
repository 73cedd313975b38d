/*
 * Inserts one item at a given index of a shared copy-on-write list and then tells the adapter
 * about that single insertion. It is a Runnable, so the caller chooses the thread it runs on.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class AddItemAtPositionRunnable implements Runnable {
    private final CopyOnWriteArrayList<IListItem> lstItems;
    private final int nPosition;
    private final IListItem newListItem;
    private final IXoneListAdapter listAdapter;

    public AddItemAtPositionRunnable(@NonNull CopyOnWriteArrayList<IListItem> lstItems,
                                     int nPosition,
                                     @NonNull IListItem newListItem,
                                     @NonNull IXoneListAdapter listAdapter) {
        this.lstItems = lstItems;
        this.nPosition = nPosition;
        this.newListItem = newListItem;
        this.listAdapter = listAdapter;
    }

    @Override
    public void run() {
        // The item is inserted before the adapter is notified so the adapter finds it at
        // nPosition. An index below zero or above the list size makes add throw
        // IndexOutOfBoundsException, and then no notification is sent.
        lstItems.add(nPosition, newListItem);
        listAdapter.notifyItemInsertedAtPosition(nPosition);
    }
}
