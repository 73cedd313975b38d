/*
 * Shows a fixed header row of seven columns for a calendar grid, one column per consecutive day
 * from a given start date. The inner adapter builds each column from an inflated layout that holds
 * a short weekday name and a day-of-month number. A bit mask decides which of the two is visible.
 * The outer view sets its colours, column count, spacing and this adapter once, in its
 * constructor.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

public class  XoneCalendarGridFixHeader extends GridView {

	/**
	 * Bits of viewMask: 0x01 shows the weekday name and 0x02 shows the day number, so 0x03 shows
	 * both and 0 hides both.
	 */
	private static int 	MASK_SHOW_DAY_NAME = 0x01;
	private static int 	MASK_SHOW_DAY_NUMBER = 0x02;
	
	private static int MAX_COLUMNS = 7;
	
	public class HeaderGridAdapter extends BaseAdapter {

		private Calendar _dateFrom;
		private int _viewMask;
		private int _viewMode;
		
		public HeaderGridAdapter(int viewMode, Calendar dateFrom, int viewMask)  {
			_viewMode 	= viewMode; 
			_dateFrom 	= dateFrom;
			_viewMask 	= viewMask;
		}
		
		@Override
		public int getCount() {
			return MAX_COLUMNS;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Every column reports id 0.
			return 0;
		}
		
		private View createView(int position, View convertView, ViewGroup parent) {
			TextView txtDayName = null;
			TextView txtDayNumber = null;
			String dayName = "", dayNumber = "";
			LinearLayout linLayout = null;
			
			try {
				
				Calendar cellDate  = (Calendar)_dateFrom.clone();
				// Calendar.add carries over month ends, so a start of 30 January at position 3
				// gives 2 February, with day number 2.
				cellDate.add(Calendar.DAY_OF_MONTH,  position);
				
				dayName = DateUtils.getDayOfWeekString(cellDate.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT);
				dayNumber = String.valueOf(cellDate.get(Calendar.DAY_OF_MONTH));
				
				// A layout is inflated only when no view is recycled. A recycled view is cast to
				// LinearLayout, and its texts and visibility are reset for the new position.
				if (convertView == null) {
					linLayout = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.calendarfixheader, null); 
					linLayout.setBackgroundColor(Color.BLACK);
				} else {
					linLayout = (LinearLayout)convertView;
				}
				
				txtDayName = (TextView) linLayout.findViewById(R.id.calendarfixheaderdayname);
				if (txtDayName != null) {
					txtDayName.setBackgroundColor(Color.TRANSPARENT);
					txtDayName.setText(dayName);
					if ((_viewMask & MASK_SHOW_DAY_NAME) > 0)
						txtDayName.setVisibility(View.VISIBLE);
					else
						txtDayName.setVisibility(View.GONE);
				}
				
				txtDayNumber = (TextView) linLayout.findViewById(R.id.calendarfixheaderdaynumber);
				if (txtDayNumber != null) {
					txtDayNumber.setBackgroundColor(Color.TRANSPARENT);
					txtDayNumber.setText(dayNumber);
					if ((_viewMask & MASK_SHOW_DAY_NUMBER) > 0)
						txtDayNumber.setVisibility(View.VISIBLE);
					else
						txtDayNumber.setVisibility(View.GONE);
				}
					
				return linLayout;
					
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any failure while building a column yields an empty layout instead of a header cell.
			return new LinearLayout(getContext());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}
		
		

	}
	
	public XoneCalendarGridFixHeader(Context context, int viewMode, Calendar dateFrom, int viewMask) {
		super(context);
		DrawHeaderGrid(context, viewMode, dateFrom, viewMask);
	}
	
	private void DrawHeaderGrid(Context context, int viewMode, Calendar dateFrom, int viewMask) {
		this.setBackgroundColor(Color.BLACK);
		this.setNumColumns(MAX_COLUMNS);
		this.setAdapter(new HeaderGridAdapter(viewMode, dateFrom, viewMask));
		// One density-independent pixel between columns, converted to pixels for the current
		// screen.
		this.setHorizontalSpacing(Utils.convertFromDIPtoPixel(getContext(), (float)1));
	}
	
}
