package com.pelvera.android.framework.runnables;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IListItem;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

/**
 * Replaces the item of the shared list at a position and tells the adapter that position
 * changed. The list is copy-on-write, so readers iterating it keep their snapshot.
 */
public class ModifyItemAtPositionRunnable implements Runnable
{
	private final CopyOnWriteArrayList<IListItem> lstItems;
	private final int nPosition;
	private final IListItem newListItem;
	private final IXoneListAdapter listAdapter;

	public ModifyItemAtPositionRunnable(@NonNull CopyOnWriteArrayList<IListItem> lstItems, int nPosition, @NonNull IListItem newListItem, @NonNull IXoneListAdapter listAdapter)
	{
		this.lstItems = lstItems;
		this.nPosition = nPosition;
		this.newListItem = newListItem;
		this.listAdapter = listAdapter;
	}

	@Override
	public void run()
	{
		// A position outside 0..size-1 throws IndexOutOfBoundsException.
		lstItems.set(nPosition, newListItem);
		listAdapter.notifyItemChangedAtPosition(nPosition);
	}
}
