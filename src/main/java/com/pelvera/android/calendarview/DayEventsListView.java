/*
 * Shows the events of consecutive days as one flat scrolling list. The caller supplies a map from
 * a day, with its time zeroed, to that day's items. fillDayEvents walks forward from a start day,
 * records in _calendars each day found in the map and adds up their item counts until the event
 * limit or the day limit is reached. The inner adapter reports that count and maps each list
 * position to an item by walking the recorded days in order. Because _nElements starts at 0, no
 * rows appear until fillDayEvents has run, and it must run again after the map or the start day
 * changes.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;

public class DayEventsListView extends ListView {
	private DayEventsAdapter _adapter;
	/**
	 * The adapter's row count, written only by fillDayEvents.
	 */
	private int _nElements;
	/**
	 * Caps the number of rows; at 0 the fill loop never runs and the list stays empty.
	 */
	private int _maxEvents=0;
	
	/**
	 * Number of days scanned from the start day, including days without events.
	 */
	private int _maxDays=0;
	private XoneCalendarDataThread _datathread;

	//Map con un array di elementi per ogni giorno
	private Map<Calendar,List<ListCalendarItemsProperties>> _listItems;


	
	//Giorno per cui mostrare la lista di eventi
	private Calendar _dateFrom=null; 
	
	//lista dei calendari a partire dalla data _dateFrom
	private List<Calendar> _calendars;
	
	
    public DayEventsAdapter getlistAdapter() {
    	return _adapter;
    }
    
    public DayEventsListView(Context _context,
    		XoneCalendarDataThread datathread, 
    		Map<Calendar, List<ListCalendarItemsProperties>> listitems, 
    		Calendar datefrom,
    		int maxdays,
    		int max_events) {
        super(_context);
        _datathread = datathread;
        _listItems = listitems;
        _dateFrom = datefrom;
        _adapter = new DayEventsAdapter();
        _maxEvents=max_events;
        _calendars = new ArrayList<Calendar>();
        _maxDays=maxdays;
        // setOverscrollFooter exists from API 9; passing null means no footer drawable is drawn
        // when scrolling past the end.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) this.setOverscrollFooter(null);
        this.setAdapter(_adapter);
        // The thread is started here, once per view, whenever one is passed.
        if (_datathread != null) _datathread.start();
    }
    
    public void fillDayEvents() {
    	fillDayEvents(_listItems,_dateFrom,_maxDays);
	} 
    
    public void fillDayEvents(Calendar datefrom) {
    	// A clone is stored so that later changes to the caller's Calendar do not move the list's
    	// start day.
    	_dateFrom=(Calendar) datefrom.clone();
    	fillDayEvents(_listItems,_dateFrom,_maxDays);
	} 
    /**
     * A null or empty map returns before anything is cleared, so the previous days and count stay
     * in place. The map lookup only matches a key equal to the zeroed day, since Calendar.equals
     * compares the instant and also the calendar's settings, such as its time zone.
     */
    public void fillDayEvents(Map<Calendar, List<ListCalendarItemsProperties>> listitems,Calendar _datefrom,int maxdays) {
    	if(listitems==null)return;
    	if(listitems.size()==0)return;
		try {
			_calendars.clear();
			Calendar datefrom = (Calendar) _datefrom.clone();
			ObjUtils.ZeroCalendarTime(datefrom);;
			
			_nElements=0;
			int i=0;
			// Whole days are added, so the count can pass the limit before the loop stops. Take a
			// limit of 5, with day one holding 3 items, day two none and day three 4. The loop
			// records days one and three, reaches 7 and stops. The cap below then cuts the count
			// to 5, so only the first 2 items of day three are shown.
			while (_nElements<_maxEvents && i < maxdays) {
				if (listitems.containsKey(datefrom)) {
					_calendars.add((Calendar) datefrom.clone());
					_nElements+=listitems.get(datefrom).size();
				}				
				//incremento data di un giorno
				datefrom.add(Calendar.DAY_OF_YEAR, 1);
				
				//forza il ricalcolo dei campi
				datefrom.getTime();
				
				
				
				i++;
			}
			_nElements=Math.min(_nElements,_maxEvents);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public class DayEventsAdapter extends BaseAdapter {
        @Override
		public int getCount() {
        	return _nElements;
        }

        @Override
		public Object getItem(int position) {
            // Rows are not exposed through getItem; getView resolves each position itself through
            // getCalendarItem.
            return null;
        }

        @Override
		public long getItemId(int position) {
            return 0;
        }

        /**
         * Turns a flat position into an item by subtracting each recorded day's size in turn. With
         * days of 3 and 4 items, position 4 skips the first day (valid_items becomes 3) and
         * returns item 1 of the second. Returns null past the last item or when the map is null or
         * empty.
         */
        private ListCalendarItemsProperties getCalendarItem(Map<Calendar,List<ListCalendarItemsProperties>> items,Calendar _datefrom,int position) {
        	if (items==null) return null;
        	if (items.size() == 0) return null;
        	int valid_items=0;
        	try {
        		for (int i=0;i<_calendars.size();i++) {
        			if (items.containsKey(_calendars.get(i))) {
        				List<ListCalendarItemsProperties> lpro = items.get(_calendars.get(i));
        				if (position<valid_items+lpro.size())
        					return lpro.get(position-valid_items);
        				else
        					valid_items+=lpro.size();
        			}
        		}
        		
        		
        		
        		
            } catch (Exception e) {
            	e.printStackTrace();
            }
            
        	
            
            return null;
        }

        
        private View createView(int position, View convertView, ViewGroup parent) {
        	
            // A recycled row is reused and its fields are overwritten below; when no item matches
            // the position, the row is returned without being filled.
            if (convertView == null) {
            	LinearLayout aDayEvent = (LinearLayout) ViewGroup.inflate(getContext(), R.layout.dayevent, null);
            	convertView = aDayEvent;
            }
            
            LinearLayout aDayEvent = (LinearLayout) convertView; 
            
            ListCalendarItemsProperties lItem = getCalendarItem(_listItems,_dateFrom,position);
            
            if (lItem != null) {
            	aDayEvent.setTag(lItem.getID());
            	TextView dayTitle = (TextView) aDayEvent.findViewById(R.id.dayeventtitle);
            	// The title shows the item's day with its weekday and no year, formatted for the
            	// device locale.
            	CharSequence formatted = DateUtils.formatDateTime(getContext(),lItem.getDateFrom().getTimeInMillis(),
            			DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            	dayTitle.setText(formatted);
            	TextView timeFrom = (TextView) aDayEvent.findViewById(R.id.dayeventtimefrom);
            	timeFrom.setText(lItem.getTimeFrom());
            	TextView timeTo = (TextView) aDayEvent.findViewById(R.id.dayeventtimeto);
            	timeTo.setText(lItem.getTimeTo());
            	TextView subject = (TextView) aDayEvent.findViewById(R.id.dayeventsubject);
            	subject.setText(lItem.getSubject());
            	TextView place = (TextView) aDayEvent.findViewById(R.id.dayeventplace);
            	// The place line falls back to the tooltip and then to an empty string; the
            	// getters return "" for null, so isEmpty covers both cases.
            	if (TextUtils.isEmpty(lItem.getPlace())) {
            		if (TextUtils.isEmpty(lItem.getTooltip())) place.setText("");	
            		else place.setText(lItem.getTooltip());
            	} else 
            		place.setText(lItem.getPlace());
            	
            	try {
					// A single parsed color paints a flat background, and several make a
					// top-to-bottom gradient. An empty color string, or any failure while parsing
					// or applying it, falls back to the fixed default background.
					if (!TextUtils.isEmpty(lItem.getColorView())) {
						int[] _colorArray;
						_colorArray = UtilsColors.getIntegerColors(lItem.getColorView());
						
						if (_colorArray.length==1){
							aDayEvent.setBackgroundColor(_colorArray[0]);
						} else {
							GradientDrawable _grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _colorArray);
							_grad.setCornerRadii(new float[] {0f,0f,0f,0f,0f,0f,0f,4f});
							_grad.setCornerRadius(0);
							_grad.setShape(GradientDrawable.RECTANGLE);
							_grad.setStroke(0, Color.WHITE);
							aDayEvent.setBackgroundDrawable(_grad);
						};
					} else {
						aDayEvent.setBackgroundColor(Color.parseColor("#F2F5A9"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					aDayEvent.setBackgroundColor(Color.parseColor("#F2F5A9"));
				}
            	
            }
            return convertView;
        }
        
        
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            return createView(position, convertView, parent);
        }
        
    }
	
	
	
}
