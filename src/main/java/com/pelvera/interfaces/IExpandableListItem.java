/*
 * Adds to a list item a status that is never null and takes one of three values, plus a list of
 * child items held in a copy-on-write list.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IExpandableListItem extends IListItem {
	public enum Status {COLLAPSED, EXPANDED, UNSPECIFIED}
	
	@NonNull
	Status getStatus();

	/**
	 * A CopyOnWriteArrayList iterator reads a snapshot, so the children can be iterated while
	 * another thread changes the list.
	 */
	CopyOnWriteArrayList<IListItem> getChilds();

}
