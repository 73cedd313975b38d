/*
 * Adds to a collection list view a copy-on-write list whose entries are each a list of PropData.
 */
package com.pelvera.interfaces;

import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IExpandableListView extends ICollectionListView {
	CopyOnWriteArrayList<List<PropData>> getChildsPropData();
}
