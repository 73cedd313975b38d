/*
 * Contract for a list view of IXoneObject records. It tracks the selected view, object and
 * property, and exposes end-of-records, last-index and refreshing state. Its methods refresh
 * single items, the footer and the adapter, and set values on the current view. Many methods may
 * throw any Exception, and handleError accepts a Throwable.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvera.properties.PropData;

import java.util.List;

public interface ICollectionListView {

	View getSelectedView();

	void updateFooterState(final int nIndex) throws Exception;

	/**
	 * Getter and setter pair for an end-of-records flag; the last-index and refreshing pairs below
	 * follow the same pattern.
	 */
	boolean getRecordsEof();

	void setRecordsEof(boolean bVal);

	int getLastIndexObjectView();

	void setLastIndexObjectView(int nVal);
	
	boolean getIsListViewRefreshing();

	void setIsListViewRefreshing(boolean bVal);

	IXoneObject getSelectedObject() throws Exception;
			      		
	void refreshCurrentItem() throws Exception;	
	

	void handleError(Throwable e);
	

	String getSelectedProperty();
	
	void setSelectedView(View objListViewItem);
	
		
	List<PropData> getListPropData(); 
	
	void doResultMapColl(Intent intent);
	
	void setSelectedView(View objListViewItem, boolean performClick);

    void refreshFooter(final int nCount);

    void refreshListAdapter();

    String getCellImgBK();

    String getFilter();

	void getMoreRecords() throws Exception;

	<T extends View> T getFooterView();

	int getXOneWidth();

	int getXOneHeight();

	void refreshItem(int index) throws Exception;

	Context getContext();

	<T extends Activity> T getParentActivity();

    /**
     * One overload takes property names only, the other a single property name with values; both
     * take a refresh flag.
     */
    void setCurrentViewDataValue(final Object[] propNames, final boolean bRefresh);

	void setCurrentViewDataValue(final String sPropName, final Object[] propValues, boolean bRefresh);

	void setCurrentDateTimeValue(final String sPropName, final String sPropValue, final boolean bRefresh);


}
