/*
 * Supplies one calendar day cell per grid position, starting at a given first date and covering a
 * fixed number of days. For each request it computes the cell's date, optionally runs the
 * collection's oncelldraw action to get colours, then builds a new XoneCalendarCellView or
 * refreshes a recycled one. The new or refreshed cell receives the shared item map, the selection,
 * the month and the sizing values. The item map, selected date and maximum height can be replaced
 * after construction, and XoneCalendarGridView feeds the measured height back through
 * setMaxHeight.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarGridAdapter extends BaseAdapter {
	
	private Context 		_context;
	
	private IXoneCollection _dataColl;
	private Calendar 		_dateFrom;
	private Calendar 		_selectedDate;
	
	private IXmlNode _oncelldraw;
	private int 	 _viewMode;
	private int 	 _Month;
	private int 	 _TotalDays;
	private int		 _maxHeight;
	
	/**
	 * Items per day, passed unchanged to every cell; while this is null, getView returns only
	 * empty layouts.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private XoneCalendarDataThread _ThreadItems;
	
	public XoneCalendarGridAdapter(Context context,
								   XoneCalendarDataThread thItems,
								   IXoneCollection dataColl,
								   HashMap<Calendar, List<ListCalendarItemsProperties>> listItems,
								   int viewMode,
								   int month,
								   Calendar dateFrom,
								   Calendar selectedDate,
								   int totalDays,
								   int maxHeight,
								   IXmlNode oncelldraw) {
		super();
		_viewMode 	  = viewMode;
		_ThreadItems  = thItems;
		_listItems    = listItems;
		_oncelldraw   = oncelldraw;
		_context      = context;
		_dataColl 	  = dataColl;
		_dateFrom 	  = dateFrom;
		_selectedDate = selectedDate;
		// Zeroing the time in place on the caller's Calendar lets compareTo against each zeroed
		// cell date mark the selected day by whole day.
		ObjUtils.ZeroCalendarTime(_selectedDate);
		_Month 		  = month;
		_TotalDays 	  = totalDays;
		_maxHeight    = maxHeight;
		_ThreadItems.start();
	}
	
	
	@Override
	public int getCount() {
		// The grid size is the day count alone, for example 42 for six full weeks.
		return _TotalDays;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as the item, matching getItemId.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (_listItems != null)
				return createView(position, convertView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Used when the item map is missing or any exception occurs, so the grid never receives a
		// null view.
		return new LinearLayout(_context);
	}

	private View createView(int position, View convertView) throws Exception {
		
		String strForeColor = "#FFFFFF";
		String strBackColor = "#483D8B,#6A5ACD";
		Calendar cellDate;
		View view = null;
		int viewWeeks;
				
		Utils.DebugLog("XoneAndroidFramework", "position: "+String.valueOf(position));
		if (position >= _TotalDays)
			return new LinearLayout(_context);
		
		// Number of week rows used for cell sizing: 42 days gives 6, while fewer than 7 days would
		// give 0 and is raised to 1.
		viewWeeks = _TotalDays / 7;
		if (viewWeeks <= 0)
			viewWeeks = 1;
	
		cellDate  = (Calendar)_dateFrom.clone();
		// Dates advance one day per position from the first date, so if the first date is the 1st,
		// position 9 becomes the 10th, rolling into the next month or year as needed.
		cellDate.add(Calendar.DAY_OF_YEAR,  position);
		ObjUtils.ZeroCalendarTime(cellDate);
		
		// The collection's oncelldraw action may set the cell colours through its variables
		if (_oncelldraw != null) {
			_dataColl.ExecuteCollAction("oncelldraw", "", new Object[] {cellDate});
			
			// The collection variables are read right after the action runs and are combined with
			// the defaults by XoneCSS; the background default holds two comma-separated colours.
			strBackColor = XoneCSS.getStringValueFromMultiplesValues(StringUtils.SafeToString(_dataColl.getVariables("cell-bgcolor")), strBackColor);
			strForeColor = XoneCSS.getStringValueFromMultiplesValues(StringUtils.SafeToString(_dataColl.getVariables("cell-forecolor")), strForeColor);
		}
		// Any view that is not a calendar cell, including null, gets a new cell; a recycled cell
		// is updated in place with the same arguments.
		if (!(convertView instanceof XoneCalendarCellView)) {
			view = new XoneCalendarCellView(_context,
											_listItems,
											cellDate,
											_selectedDate.compareTo(cellDate) == 0,
											_viewMode,
											_Month,
											strForeColor,
											strBackColor,
											viewWeeks,
											_maxHeight,
											XoneCalendarView.MAX_ROW_UNITHEIGHT);

			
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
																 AbsListView.LayoutParams.FILL_PARENT));

		} else {
			
			((XoneCalendarCellView)convertView).Refresh(_context, 
														_listItems,
														cellDate,
														_selectedDate.compareTo(cellDate) == 0,
														_viewMode,
														_Month,
														strForeColor,
														strBackColor,
														viewWeeks,
														_maxHeight,
														XoneCalendarView.MAX_ROW_UNITHEIGHT);
					
			view = convertView;
		}
		return view;
	}

	public void setSelectedItem(Calendar item) {
		_selectedDate = item;
		
	}

	public Calendar getSelectedItem() {
		return _selectedDate;
	}

	public void setMaxHeight(int maxHeight) {
		_maxHeight = maxHeight;
	}

	public int getMaxHeight() {
		return _maxHeight;
	}

	public void setListItems(HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems) {
	
		this._listItems = _listItems;
	}

	public HashMap<Calendar, List<ListCalendarItemsProperties>> getListItems() {
		return _listItems;
	}

	public void setThreadItems(XoneCalendarDataThread threadItems) {
	
		this._ThreadItems = threadItems;
	}

	public XoneCalendarDataThread getThreadItems() {
		return _ThreadItems;
	}

}
