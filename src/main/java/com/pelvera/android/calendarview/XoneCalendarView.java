/*
 * Builds a calendar widget over a data collection and shows it in one of four modes: a month grid
 * with a day-event list, a seven-column week grid, a one-column day grid, or a plain day-event
 * list. The constructor resolves the collection and its settings, then createCalendarView picks a
 * builder by _viewMode. Each builder clears the layout, builds the header with its navigation and
 * action buttons, inflates the page host and adds one page tagged with its date. Each page sets a
 * date filter on the collection, or on a per-mode remote collection, and hands it to a data thread
 * that fills a shared map from day to items for the adapter or list. Clicks add an earlier or
 * later page, switch modes by rebuilding, run scripted collection actions, or open an edit screen
 * for a new or chosen event.
 */
package com.pelvera.android.calendarview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * The Class XoneCalendarView.
 */
public class XoneCalendarView extends LinearLayout implements View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	/**
	 * Mode values read by createCalendarView, onClick, onItemClick and RefreshHeader; the month
	 * mode pairs its grid with a day-event list.
	 */
	public static final int CALENDAR_MONTH_VIEW = 0;

	public static final int CALENDAR_DAY_VIEW = 1;

	public static final int CALENDAR_WEEK_VIEW = 2;
	
	/**
	 * Mode for a single day shown only as an event list, with no hour grid; a month cell click
	 * leads here unless the collection's default-day-view is day.
	 */
	public static final int CALENDAR_DAYSEVENTS_VIEW = 3;

	/**
	 * Attribute names matched against the collection's property nodes; of these, only the
	 * date-from name is read in this class, to find the field used in every date filter.
	 */
	public static final String CALENDAR_PROP_TIMEFROM = "timefrom";

	public static final String CALENDAR_PROP_TIMETO = "timeto";

	public static final String CALENDAR_PROP_DATEFROM = "datefrom";

	public static final String CALENDAR_PROP_DATETO = "dateto";

	public static final String CALENDAR_PROP_SUBJECT = "subject";

	public static final String CALENDAR_PROP_PLACE = "calendar-place";
	
	public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
	
	public static final String CALENDAR_PROP_ALLDAY = "allday";
	
	public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
	
	public static final String CALENDAR_PROP_DURATION = "duration";

	// Altura de cada hora en las vistas de día y semana.
	public static int MAX_ROW_UNITHEIGHT = 60;

	/**
	 * Hosting screen; editItem casts it to Activity to start the edit screen, and collection
	 * actions and date scripts hand it any object they leave on the app's value stack.
	 */
	private IXoneCommonUI 						_parentEdit;

	/**
	 * Property nodes of the collection, fetched in the constructor and passed to every data thread
	 * and to each lookup of the date field.
	 */
	private ArrayList<PropData>				 	_listPropData;
	private IXoneCollection						_dataColl;
	/**
	 * Edit mask from the collection's editmask property, 255 when that is empty; createHeader
	 * shows the new-event button only when Utils.checkMask(mask, 1) passes.
	 */
	private int nCollMask;
	/**
	 * The collection's oncelldraw node, or null; passed unchanged to each grid adapter.
	 */
	private IXmlNode _oncelldraw;
	
	/**
	 * Adapter of the last built grid page; null before any grid is built and after a day-event
	 * page is built.
	 */
	private XoneCalendarGridAdapter				_currentAdapter;

	private boolean								_isEditOneObject;
	/**
	 * Passed to each data thread, and used to post the ondateselected script and error messages.
	 */
	private Handler								_handler;
	private int									_viewMode;

	/**
	 * Date the view is centred on; its time is zeroed by the constructor, it is replaced by each
	 * added page and each clicked cell, and refreshData rebuilds from it after a mode change.
	 */
	private Calendar 							_currentViewDate;

	/**
	 * Grid of the day page; only createCalendarGridDayView sets it, and onScroll scrolls it.
	 */
	private XoneCalendarGridView 				_currentCalendarView;

	/**
	 * Event list of the latest month or day-event page; notifyDataSetChanged uses it before
	 * falling back to a lookup by id.
	 */
	private DayEventsListView 					_currentDayEvents;

	/**
	 * Page host inflated from the calendarview layout; each built page is added as a child, and
	 * prev and next read the date tag of its current child.
	 */
	private CurlViewAnimator 					_calendarViewAnimator;

	/**
	 * Header row, found by id or created once per layout; grid builders read its height, so
	 * createHeader must run before them.
	 */
	private LinearLayout 						vHeader;

	/**
	 * True when _maxWidth is 600 or less; the header then shows its second line and RefreshHeader
	 * writes the title there instead of the first line's text.
	 */
	private boolean 							_headerExtended;
	
	private int									_maxHeight;
    
    private int									_maxWidth;

	/**
	 * Instantiates a new xone calendar view.
	 *
	 * @param context the context
	 */
	public XoneCalendarView(
			final Context 						context) {

		// Sets up only the empty layout; the full constructor chains here and then builds the
		// content.
		super(context);
	}
	
	/**
	 * Returns the name held in the contents property of the given field, or null when either
	 * argument is null.
	 */
	@Nullable
	private String getContentName(final IXoneObject object, final String contentName) throws Exception {

	    if ((object != null) && (contentName != null)) {
	        return object.FieldPropertyValue(contentName, "contents");
        }

	    return null;
    }

	/**
	 * Instantiates a new xone calendar view.
	 *
	 * @param context the context
	 * @param parentEdit the parent edit
	 * @param handler the handler
	 * @param parentObject the parent object
	 * @param contentName the content name
	 * @param viewMode the view mode
	 * @param dateParam the date param
	 * @param collParam the coll param
     * @param maxWidth the width of calendar
     * @param maxHeight the height of calendar
	 * @throws Exception the exception
	 */
	public XoneCalendarView(
			final Context 						context,
			final IXoneCommonUI 				parentEdit,
			final Handler 						handler,

			final IXoneObject 					parentObject,
			final String 						contentName,
			final int 							viewMode,
			final Calendar 						dateParam,
			final IXoneCollection 				collParam,
			final int maxWidth,
			final int maxHeight

			) throws Exception {

		// Chains to the basic constructor; the fields below are then assigned before any view is
		// built.
		this(context);

        _maxWidth = maxWidth;
		_maxHeight = maxHeight;
		
		_viewMode = viewMode;
		_handler = handler;

		_parentEdit = parentEdit;

		setOrientation(LinearLayout.VERTICAL);

		// Only read when collParam is null, and in that case parentObject must be non-null for the
		// Contents call below.
		String collGridContentsName = getContentName(parentObject, contentName);
		
		if (_listPropData == null)
			_listPropData = new ArrayList<PropData>();
		else
			_listPropData.clear();
			
		if (collParam == null){
			_dataColl = parentObject.Contents(collGridContentsName);
		} else
			_dataColl = collParam;

		// Without a collection the constructor stops here: no header, no pages and no page host
		// are created.
		if (_dataColl == null)
			return;

		// An empty editmask means 255; any other value must parse as an integer, or
		// Integer.valueOf throws and the constructor fails.
		String sEditMask = _dataColl.CollPropertyValue("editmask");
		
		if (StringUtils.IsEmptyString(sEditMask))
			nCollMask = 255;
		else
			nCollMask = Integer.valueOf(sEditMask);
		
		_oncelldraw = _dataColl.getProperties().SelectSingleNode("oncelldraw");

		_listPropData = CollectionViewUtils.getListNodes(_dataColl, 4);

		this.setOnLongClickListener(this);

		// Clones the caller's date before zeroing its time, so the caller's calendar is left
		// untouched; dateParam must be non-null.
		Calendar dateCall = (Calendar)dateParam.clone();
		ObjUtils.ZeroCalendarTime(dateCall);
		
		_currentViewDate = dateCall;

		// Builds the header and the first page for the starting mode, which also sets the
		// collection's filter and calendar variables.
		createCalendarView(
				context,
				_dataColl,
				dateCall,
				_viewMode);
	}

	/**
	 * Redraws the current grid and, when asked, reloads the day-event list; the list is taken from
	 * the field or, failing that, found by the id every event list is given.
	 */
	public void notifyDataSetChanged(final boolean bRefreshDayEvents) {

		if (_currentAdapter != null)
			_currentAdapter.notifyDataSetChanged();
		
		if (!bRefreshDayEvents)
			return;
		
		DayEventsListView currentDayEvents = _currentDayEvents;
		
		if (currentDayEvents == null)
			currentDayEvents = (DayEventsListView)this.findViewById(R.id.calendardayeventview);

		if (currentDayEvents != null){
			
			currentDayEvents.fillDayEvents();
			
			currentDayEvents.getlistAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Returns null after a day-event page or before any grid page is built.
	 */
	public XoneCalendarGridAdapter getlistAdapter(){

		return _currentAdapter;
	}
	
	public void setCurrentViewDate(final Calendar viewDate) {
		
		_currentViewDate = viewDate;
		// Publishes the date and a fixed 8:00 time to the collection's variables; onItemClick
		// overwrites the time with the clicked cell's hour.
		_dataColl.setVariables("DATECALENDAR", _currentViewDate);
		_dataColl.setVariables("TIMECALENDAR", "8:00");
	}

	/**
	 * Refresh.
	 * 
	 * @throws Exception the exception
	 */
	public void refresh() throws Exception {

		// Rebuilds the whole view for the stored date and the current mode.
		refreshData(
				getContext(),
				_currentViewDate);
	}

	/**
	 * Refresh data.
	 *
	 * @param context the context
	 * @param dateCall the date call
	 * @throws Exception the exception
	 */
	private void refreshData(
			final Context 					context,
			final Calendar 					dateCall) throws Exception {

		// Drops references to the old adapter and page host; the builder below replaces the whole
		// layout and sets them again.
		_currentAdapter = null;
		_calendarViewAnimator = null;
		createCalendarView(
				context,
				_dataColl,
				dateCall,
				_viewMode);

	}

	/**
	 * Creates the calendar grid week view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @return the view
	 * @throws Exception the exception
	 */
	@NonNull
	private View createCalendarGridWeekView(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Builds one week page: a header row of day names beside a blank corner the width of the
		// hour column, then a 24-hour scroll area holding the hour column and a seven-column grid.
		// The collection is filtered to the seven days from the week's first day, and an adapter
		// fed by a data thread is attached. If the collection has no date-from field, the page is
		// returned without a grid.
		View returnView;

		// Coge el inicio y final de la semana.

		Calendar calFrom = (Calendar)dateCall.clone();
		ObjUtils.ZeroCalendarTime(calFrom);

		long  nFromDate = calFrom.getTimeInMillis();

		GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
		cal.setTime(calFrom.getTime());

		int nLastDayOfWeek = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		while (nDayOfWeek < nLastDayOfWeek) {

			cal.add(Calendar.DATE, 1);
			nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		}

		/* Final de semana encontrado */
		long nEndOfMonth =  cal.getTimeInMillis();

		cal.add(Calendar.DAY_OF_YEAR, cal.getFirstDayOfWeek() - 1);

		nEndOfMonth =  cal.getTimeInMillis();

		// Steps back one day at a time to the locale's first weekday, e.g. from Thursday to Monday
		// when weeks start on Monday; the grid, the day-name header and the filter all start from
		// this day.
		int firstDayofWeek = calFrom.getFirstDayOfWeek();

		while (calFrom.get(Calendar.DAY_OF_WEEK) != firstDayofWeek)
			calFrom.add(Calendar.DATE, -1);

		nFromDate =  calFrom.getTimeInMillis();

		///////////

		LinearLayout layoutMain = new LinearLayout(context);
		layoutMain.setOrientation(LinearLayout.VERTICAL);

		LinearLayout layoutHeader = new LinearLayout(context);
		layoutHeader.setOrientation(LinearLayout.HORIZONTAL);

		layoutMain.addView(
				layoutHeader,
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		ImageView fixHeader = new ImageView(context);
		fixHeader.setBackgroundColor(Color.BLACK);

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(2);
		p.setTextSize(16);
		p.setTextAlign(Paint.Align.LEFT);
		p.setAntiAlias(true);

		// Width of the hour column: the text width of "MM" at a 16-pixel size, shared by the
		// corner cell and the hour labels so both line up with the grid.
		int nCalWidth = (int)p.measureText("MM");

		layoutHeader.addView(
				fixHeader,
				nCalWidth,
				LayoutParams.FILL_PARENT);

		XoneCalendarGridFixHeader fixedInfo = new XoneCalendarGridFixHeader(
				context,
				_viewMode,
				calFrom,
				3);

		layoutHeader.addView(
				fixedInfo,
				LayoutParams.FILL_PARENT,
				Utils.convertFromDIPtoPixel(getContext(), 18));

		//

		ScrollView sV = new ScrollView(context);

		layoutMain.addView(
				sV,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		LinearLayout layoutData = new LinearLayout(context);
		layoutData.setOrientation(LinearLayout.HORIZONTAL);

		// 24 rows of MAX_ROW_UNITHEIGHT make the scroll content 1440 pixels tall at the default of
		// 60.
		sV.addView(
				layoutData,
				LayoutParams.FILL_PARENT,
				(24 * MAX_ROW_UNITHEIGHT));

		XoneCalendarFixColumn hourRow = new XoneCalendarFixColumn(
				context,
				MAX_ROW_UNITHEIGHT,
				24);

		// The hour column only displays labels and takes no input or focus.
		hourRow.setEnabled(false);
		hourRow.setFocusable(false);
		hourRow.setFocusableInTouchMode(false);

		layoutData.addView(
				hourRow,
				nCalWidth,
				LayoutParams.FILL_PARENT);

		//

		GridView gv = new GridView(context);

		// This view receives the grid's cell clicks and scroll events.
		gv.setOnItemClickListener(this);

		gv.setNumColumns(7);

		gv.setOnScrollListener(this);

		//

		String propName = XoneRuntimeUtils.getPropFromAttrValue(collDef, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);

		returnView = layoutMain;

		if (TextUtils.isEmpty(propName))
			return returnView;

		// Coloca el filtro.

		StringBuilder sb = new StringBuilder(propName)
			.append(">='")
			.append(collDef.variantToString(calFrom, 8))
			.append("' AND ")
			.append(propName)
			.append("<='");

		// End bound is seven days after the week start, e.g. Monday 3rd to Monday 10th, so the
		// bound falls on the next week's first day.
		Calendar calTill = (Calendar)calFrom.clone();
		calTill.add(Calendar.DAY_OF_YEAR, 7);
		calTill.getTime();

		sb.append(collDef.variantToString(calTill, 8))
			.append("'");

		collDef.setFilter(sb.toString());

		// Map from day to its items; the data thread fills it and the adapter reads the same
		// instance.
		HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		// The adapter gets the month of the requested date, the grid's first day, the current view
		// date, seven cells and the height left under the header; before the header is laid out
		// getHeight returns 0, so the full height is passed.
		XoneCalendarGridAdapter adapter = new XoneCalendarGridAdapter(
				context,
				new XoneCalendarDataThread(
						_handler,
						_maxHeight,
						collDef,
						null,
						_listPropData,
						listItems,
						propName),
				collDef,
				listItems,
				_viewMode,
				dateCall.get(Calendar.MONTH),
				calFrom,
				_currentViewDate,
				7,
				(_maxHeight - vHeader.getHeight()),
				_oncelldraw);

		_currentAdapter = adapter;

		gv.setAdapter(adapter);

		//

		layoutData.addView(
				gv,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		//

		return returnView;
	}

	/**
	 * Adds the one week to view animator.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param weekDate the week date
	 * @throws Exception the exception
	 */
	private void addOneWeekToViewAnimator(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					weekDate) throws Exception {

		// Builds a week page, tags it with the date that prev and next shift from, records that
		// date as current and appends the page to the host.
		View weekView = createCalendarGridWeekView(
				context,
				collDef,
				weekDate);

		weekView.setTag(weekDate);

		setCurrentViewDate(weekDate);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		_calendarViewAnimator.addView(
				weekView,
				params);
	}
	
	/**
	 * Adds the one day events view to view animator.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dayDate the day date
	 * @throws Exception the exception
	 */
	private void addOneDayEventsToViewAnimator(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dayDate) throws Exception {

		// Same steps as for a week, with a day-event page.
		View weekView = createCalendarDayEventsView(
				context,
				collDef,
				dayDate);

		weekView.setTag(dayDate);

		setCurrentViewDate(dayDate);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		_calendarViewAnimator.addView(
				weekView,
				params);
	}

	/**
	 * Creates the calendar week view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @throws Exception the exception
	 */
	private void createCalendarViewWeek(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Removing all children also drops the header, so createHeader below cannot find it by id
		// and builds a new one.
		this.removeAllViews();

		// Pone la cabecera en la parte superior

		createHeader(
				context,
				dateCall,
				_viewMode);

		// Crea un nuevo panel donde irá la vista

		FrameLayout vGrid = new FrameLayout(context);

		this.addView(
				vGrid,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// Carga una nueva vista dentro del panel

		LayoutInflater vi = LayoutInflater.from(context);
		// Inflates the page host into a new frame that fills the space below the header.
		vi.inflate(
				R.layout.calendarview,
				vGrid,
				true);

		// Carga datos dentro de la nueva vista a través del viewflipper.

		_calendarViewAnimator = (CurlViewAnimator)this.findViewById(R.id.calendarviewport);

		addOneWeekToViewAnimator(
				context,
				collDef,
				dateCall);
	}
	
	/**
	 * Creates the calendar day events view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @throws Exception the exception
	 */
	private void createCalendarViewDayEvents(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Same layout steps as the week builder, ending with one day-event page.
		this.removeAllViews();

		// Pone la cabecera en la parte superior

		createHeader(
				context,
				dateCall,
				_viewMode);

		// Crea un nuevo panel donde irá la vista

		FrameLayout vGrid = new FrameLayout(context);

		this.addView(
				vGrid,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// Carga una nueva vista dentro del panel

		LayoutInflater vi = LayoutInflater.from(context);
		vi.inflate(
				R.layout.calendarview,
				vGrid,
				true);

		// Carga datos dentro de la nueva vista a través del viewflipper.

		_calendarViewAnimator = (CurlViewAnimator)this.findViewById(R.id.calendarviewport);

		addOneDayEventsToViewAnimator(
				context,
				collDef,
				dateCall);
	}

	/**
	 * Creates the calendar day view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @throws Exception the exception
	 */
	private void createCalendarViewDay(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Same layout steps as the week builder, ending with one day page.
		this.removeAllViews();

		// Pone la cabecera en la parte superior

		createHeader(
				context,
				dateCall,
				_viewMode);

		// Crea un nuevo panel donde irá la vista

		FrameLayout vGrid = new FrameLayout(context);

		this.addView(
				vGrid,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// Carga una nueva vista dentro del panel

		LayoutInflater vi = LayoutInflater.from(context);
		vi.inflate(
				R.layout.calendarview,
				vGrid,
				true);

		// Carga datos dentro de la nueva vista a través del viewflipper.

		_calendarViewAnimator = (CurlViewAnimator)this.findViewById(R.id.calendarviewport);

		addOneDayToViewAnimator(
				context,
				collDef,
				dateCall);
	}

	/**
	 * Adds the one day to view animator.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dayDate the day date
	 * @throws Exception the exception
	 */
	private void addOneDayToViewAnimator(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dayDate) throws Exception {

		// Same steps as for a week, with a day page.
		View weekView = createCalendarGridDayView(
				context,
				collDef,
				dayDate);

		weekView.setTag(dayDate);

		setCurrentViewDate(dayDate);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		_calendarViewAnimator.addView(
				weekView,
				params);
	}

	/**
	 * Adds the one month to view animator.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param auxCollDef the aux coll def
	 * @param monthDate the month date
	 * @throws Exception the exception
	 */
	private void addOneMonthToViewAnimator(
			final Context 					context,
			final IXoneCollection 			collDef,
			final IXoneCollection 			auxCollDef,
			final Calendar 				monthDate) throws Exception {

		// Same steps as for a week, with a month page and the collection for its event list.
		View weekView = createCalendarGridMonthView(
				context,
				collDef,
				auxCollDef,
				monthDate);

		weekView.setTag(monthDate);

		setCurrentViewDate(monthDate);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		_calendarViewAnimator.addView(
				weekView,
				params);
	}

	/**
	 * Creates the calendar month view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param auxCollDef the aux coll def
	 * @param dateCall the date call
	 * @throws Exception the exception
	 */
	private void createCalendarViewMonth(
			final Context 					context,
			final IXoneCollection 			collDef,
			final IXoneCollection 			auxCollDef,
			final Calendar 					dateCall) throws Exception {

		// Same layout steps as the week builder, ending with one month page.
		this.removeAllViews();

		// Pone la cabecera en la parte superior

		createHeader(
				context,
				dateCall,
				_viewMode);

		// Crea un nuevo panel donde irá la vista

		FrameLayout vGrid = new FrameLayout(context);

		this.addView(
				vGrid,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// Carga una nueva vista dentro del panel

		LayoutInflater vi = LayoutInflater.from(context);
		vi.inflate(
				R.layout.calendarview,
				vGrid,
				true);

		// Carga datos dentro de la nueva vista a través del viewflipper.

		_calendarViewAnimator = (CurlViewAnimator)this.findViewById(R.id.calendarviewport);

		addOneMonthToViewAnimator(
				context,
				collDef,
				auxCollDef,
				dateCall);
	}

	/**
	 * Creates the calendar grid day view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @return the view
	 * @throws Exception the exception
	 */
	@NonNull
	private View createCalendarGridDayView(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Builds one day page: a 24-hour scroll area with the hour column and a one-column grid
		// kept in _currentCalendarView. The collection is filtered from the day's date in format 8
		// to the same date in format 12, and an adapter with one cell is attached.
		Calendar calMon = (Calendar)dateCall.clone();

		View returnView;

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStrokeWidth(2);
		p.setTextSize(16);
		p.setTextAlign(Paint.Align.LEFT);
		p.setAntiAlias(true);

		// Hour column width, measured the same way as on the week page.
		int nCalWidth = (int)p.measureText("MM");

		//

		ScrollView sV = new ScrollView(context);

		layout.addView(
				sV,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		LinearLayout layoutData = new LinearLayout(context);
		layoutData.setOrientation(LinearLayout.HORIZONTAL);

		sV.addView(
				layoutData,
				LayoutParams.FILL_PARENT,
				(24 * MAX_ROW_UNITHEIGHT));

		XoneCalendarFixColumn hourRow = new XoneCalendarFixColumn(
				context,
				MAX_ROW_UNITHEIGHT,
				24);

		hourRow.setEnabled(false);
		hourRow.setFocusable(false);
		hourRow.setFocusableInTouchMode(false);

		layoutData.addView(
				hourRow,
				nCalWidth,
				LayoutParams.FILL_PARENT);

		//

		_currentCalendarView = new XoneCalendarGridView(context);

		_currentCalendarView.setOnItemClickListener(this);

		_currentCalendarView.setNumColumns(1);

		//

		String propName = XoneRuntimeUtils.getPropFromAttrValue(collDef, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);

		returnView = layout;

		if (TextUtils.isEmpty(propName))
			return returnView;

		// Coloca el filtro

		collDef.setFilter(
				new StringBuilder(propName)
					.append(">='")
					.append(collDef.variantToString(calMon, 8))
					.append("' AND ")
					.append(propName)
					.append("<='")
					.append(collDef.variantToString(calMon, 12))	// Con horas (12)
					.append("'")
					.toString());

		// Shared map filled by the data thread and read by the day adapter.
		HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		XoneCalendarGridAdapter adapter = new XoneCalendarGridAdapter(
				context,
				new XoneCalendarDataThread(
						_handler,
						_maxHeight,
						collDef,
						null,
						_listPropData,
						listItems,
						propName),
				collDef,
				listItems,
				_viewMode,
				dateCall.get(Calendar.MONTH),
				calMon,
				_currentViewDate,
				1,
				(_maxHeight - vHeader.getHeight()),
				_oncelldraw);

		_currentAdapter = adapter;

		_currentCalendarView.setAdapter(adapter);

		//

		layoutData.addView(
				_currentCalendarView,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		//

		return returnView;
	}

	/**
	 * Creates the calendar grid month view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param auxCollDef the aux coll def
	 * @param dateCall the date call
	 * @return the view
	 * @throws Exception the exception
	 */
	private View createCalendarGridMonthView(
			final Context 					context,
			final IXoneCollection 			collDef,
			final IXoneCollection 			auxCollDef,
			final Calendar 					dateCall) throws Exception {

		// Builds one month page: a grid of whole weeks from the first weekday on or before the 1st
		// to the end of the week holding the last day, placed above or beside a list of that
		// range's events. Grid and list share one data thread when the events collection is the
		// main one; otherwise the events collection gets its own filter and thread.
		View returnView;

		// Coge el inicio y final del mes.

		Calendar calFrom = (Calendar)dateCall.clone();
		// Start of the month at midnight; the end calendar below copies this exact time, so
		// subtracting the two gives a multiple of a day unless a clock change falls between.
		calFrom.set(Calendar.DATE, 1);
		calFrom.set(Calendar.HOUR_OF_DAY, 0);
		calFrom.set(Calendar.MINUTE, 0);
		calFrom.set(Calendar.SECOND, 0);

		final long nFromDate = calFrom.getTimeInMillis();

		GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance();
		cal.setTime(calFrom.getTime());

		// Moves to the last day of the month, e.g. the 30th for a 30-day month.
		cal.set(Calendar.DATE, calFrom.getActualMaximum(Calendar.DATE));

		final long  nEndOfMonth = cal.getTimeInMillis();

		// Advances to the highest weekday number, Saturday in GregorianCalendar; the step below
		// then adds firstDayOfWeek minus 1 days, so the end lands on the week's last day: Saturday
		// when weeks start on Sunday, Sunday when they start on Monday.
		int nLastDayOfWeek = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
		int nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		while (nDayOfWeek < nLastDayOfWeek) {

			cal.add(Calendar.DATE, 1);
			nDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		}

		/* Final de mes encontrado */

		cal.add(Calendar.DAY_OF_YEAR, cal.getFirstDayOfWeek() - 1);

		/* Inicio del primer dia de la primera semana al primer dia de la última semana */

		int firstDayofWeek = calFrom.getFirstDayOfWeek();

		// Steps back to the first weekday on or before the 1st; from here on calFrom is the grid's
		// first cell.
		while (calFrom.get(Calendar.DAY_OF_WEEK) != firstDayofWeek)
			calFrom.add(Calendar.DATE, -1);

		final long nFromDateWeek	= calFrom.getTimeInMillis();

		///////////

		LinearLayout layoutMain = new LinearLayout(context);

		// Portrait stacks the grid above the event list; landscape places them side by side.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			layoutMain.setOrientation(LinearLayout.VERTICAL);
		else
			layoutMain.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout layoutHeader = new LinearLayout(context);
		layoutHeader.setOrientation(LinearLayout.VERTICAL);

		XoneCalendarGridFixHeader fixedInfo = new XoneCalendarGridFixHeader(context,
																			_viewMode,
																			calFrom,
																			1);

		layoutHeader.addView(
				fixedInfo,
				LayoutParams.FILL_PARENT,
				Utils.convertFromDIPtoPixel(getContext(), 18));

		GridView gv = new GridView(context);

		gv.setOnItemClickListener(this);

		// Counts days from the first cell to the last, inclusive. With weeks starting on Monday
		// and a 31-day month whose 1st is a Wednesday, the first cell is the Monday two days
		// before and the last is the Sunday two days after the 31st, so the difference is 34 days
		// and this gives 35.
		int nDiffInDays = ((int)((cal.getTimeInMillis() - nFromDateWeek)/(60 * 60 * 1000 * 24))) + 1;

		// Rounds up to whole weeks: 35 gives 5 weeks and stays 35; if the span is an hour short of
		// whole days the division truncates, e.g. to 34, and this rounds back up to 35.
		int nExtraDays = nDiffInDays / 7;
		
		int nDaysForGrid;

		if ((nExtraDays * 7) < nDiffInDays)
			nDaysForGrid = ((nExtraDays + 1) * 7);	// Redondea a semanas completas.
		else
			nDaysForGrid = nDiffInDays;
		//

		gv.setNumColumns(7);

		//

		String propName = XoneRuntimeUtils.getPropFromAttrValue(collDef, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);

		returnView = layoutMain;

		if (TextUtils.isEmpty(propName))
			return returnView;

		// Coloca el filtro.

		StringBuilder sb = new StringBuilder(propName)
			.append(">='")
			.append(collDef.variantToString(calFrom, 8))
			.append("' AND ")
			.append(propName)
			.append("<='");

		Calendar calTill = (Calendar)calFrom.clone();
		// End bound is the day after the last cell, e.g. 35 days after the first cell.
		calTill.add(Calendar.DAY_OF_YEAR, nDaysForGrid);
		calTill.getTime();

		sb.append(collDef.variantToString(calTill, 8))
			.append("'");

		collDef.setFilter(sb.toString());

		// Items come sorted by the date field, so each day's list keeps date order.
		collDef.setSort(propName);

		HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		// The adapter is given the cell count from above and a height: half of _maxHeight in
		// portrait, or in landscape the full height less 48 dip and 22 dip.
		XoneCalendarGridAdapter adapter = new XoneCalendarGridAdapter(
				context,
				new XoneCalendarDataThread(
						_handler,
						_maxHeight,
						collDef,
						null,
						_listPropData,
						listItems,
						propName),
				collDef,
				listItems,
				_viewMode,
				dateCall.get(Calendar.MONTH),
				calFrom,
				_currentViewDate,
				nDaysForGrid,
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ?
						_maxHeight/2 :
						_maxHeight - Utils.convertFromDIPtoPixel(context, 48) - Utils.convertFromDIPtoPixel(context, 22),
				_oncelldraw);

		_currentAdapter = adapter;

		gv.setAdapter(_currentAdapter);

		//

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The portrait grid is half of _maxHeight tall; the landscape grid is half of
            // _maxWidth wide and takes the full height.
            layoutHeader.addView(gv,
                    LayoutParams.WRAP_CONTENT,
                    _maxHeight / 2);
        } else {
            layoutHeader.addView(gv,
                    _maxWidth/2,
                    _maxHeight);
        }

		//

		layoutMain.addView(
				layoutHeader,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		// Event limit for a shared list: max-events, with 20 on tablets and 10 elsewhere as the
		// fallback value.
		int defaultEvents = (Utils.isTablet(getContext())) ? 20 : 10;

		//

		int nMaxEvents = NumberUtils.SafeToInt(collDef.CollPropertyValue("max-events"),
                defaultEvents);

		DayEventsListView dayEventView;
		
		// When the event collection is the grid's own, the list is built with no data thread and
		// the grid's map, so both read the same filtered items.
		if (collDef.equals(auxCollDef))
			dayEventView = createDayEvents(context, null, listItems, dateCall, nMaxEvents);
		else {

			// Otro adapter para la lista de eventos.

			HashMap<Calendar, List<ListCalendarItemsProperties>> listItemsDayEvents = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

			String eventPropName = propName;
			
			// The event collection is filtered over the same range as the grid, with bounds
			// formatted by the main collection and the same field name; its list is capped at 10
			// events rather than nMaxEvents.
			auxCollDef.setFilter(
					new StringBuilder(eventPropName)
						.append(">='")
						.append(collDef.variantToString(calFrom, 8))
						.append("' AND ")
						.append(eventPropName)
						.append("<='")
						.append(collDef.variantToString(calTill, 8))
						.append("'")
						.toString());

			auxCollDef.setSort(eventPropName);
			
			dayEventView = createDayEvents(context,
					new XoneCalendarDataThread(
							_handler,
							_maxHeight,
							auxCollDef,
							null,
							_listPropData,
							listItemsDayEvents,
							eventPropName,
							10),
	                listItemsDayEvents,
	                dateCall,
	                10);
		}

		dayEventView.setOnItemClickListener(this);
		// The fixed id lets notifyDataSetChanged find the list when the field is unset.
		dayEventView.setId(R.id.calendardayeventview);

		layoutMain.addView(
				dayEventView,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		_currentDayEvents = dayEventView;

		return returnView;
	}

	/**
	 * Creates an event list with the fixed value 31, the given limit and a dark gray background.
	 */
	private DayEventsListView createDayEvents(final Context 					context,
	        final XoneCalendarDataThread                    dataThread,
            final Map<Calendar, List<ListCalendarItemsProperties>> listItems,
            final Calendar dateParam,
            final int maxEvents) {

		DayEventsListView dayEventView;
		dayEventView = new DayEventsListView(
				context,
				dataThread,
				listItems,
				dateParam,
				31,
                maxEvents);

		dayEventView.setBackgroundColor(Color.DKGRAY);

		return dayEventView;
	}
	
	/**
	 * Creates the calendar day events view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @return the view
	 * @throws Exception the exception
	 */
	@NonNull
    private View createCalendarDayEventsView(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall) throws Exception {

		// Builds a day page made only of an event list, filtered to that day and limited to 30
		// events; the day's time is zeroed before the filter bounds are formatted.
		Calendar calMon = (Calendar)dateCall.clone();
		ObjUtils.ZeroCalendarTime(calMon);

		View returnView;

		LinearLayout layout = new LinearLayout(context);

		layout.setOrientation(LinearLayout.VERTICAL);

		//

		String propName = XoneRuntimeUtils.getPropFromAttrValue(collDef, _listPropData, CALENDAR_PROP_DATEFROM, true, false, true);

		returnView = layout;

		if (TextUtils.isEmpty(propName))
			return returnView;

		// Coloca el filtro

		collDef.setFilter(
				new StringBuilder(propName)
					.append(">='")
					.append(collDef.variantToString(calMon, 8))
					.append("' AND ")
					.append(propName)
					.append("<='")
					.append(collDef.variantToString(calMon, 12))	// Con horas (12)
					.append("'")
					.toString());

		HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

		DayEventsListView dayEventView = new DayEventsListView(context,
                new XoneCalendarDataThread(
                        _handler,
                        _maxHeight,
                        collDef,
                        null,
                        _listPropData,
                        listItems,
                        propName),
                listItems,
				dateCall,
                31,
                30);

		dayEventView.setBackgroundColor(Color.DKGRAY);

		dayEventView.setOnItemClickListener(this);
		dayEventView.setId(R.id.calendardayeventview);

		//

		layout.addView(
				dayEventView,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		//

		_currentDayEvents = dayEventView;

		// This page has no grid; clearing the adapter keeps notifyDataSetChanged from redrawing
		// the previous page's grid.
		_currentAdapter = null;
		
		return returnView;
	}

	/**
	 * Refresh header.
	 *
	 * @param context the context
	 * @param dateCall the date call
	 * @param viewMode the view mode
	 */
	private void RefreshHeader(final Context context, final Calendar dateCall, final int viewMode) {

		// Writes the title for the mode into the header, using the second-line text when the
		// header is extended; if that text view is missing, nothing changes.
		TextView tView;

		if (_headerExtended)
			tView = (TextView)vHeader.findViewById(R.id.calendarheadertext2);
		else
			tView = (TextView)vHeader.findViewById(R.id.calendarheadertext);

		if (tView != null) {

			int nDateFlags;
			Calendar dest;

			switch (viewMode) {

				// Month and year only, without the day.
				case CALENDAR_MONTH_VIEW:

					nDateFlags =	DateUtils.FORMAT_NO_MONTH_DAY |
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_SHOW_YEAR;

					tView.setText(DateUtils.formatDateTime(
							context,
							dateCall.getTimeInMillis() ,
							nDateFlags));
					break;
					
				// Full date with weekday for a single day; the day-event mode uses the same flags.
				case CALENDAR_DAY_VIEW:

					nDateFlags =	DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_NO_YEAR |
									DateUtils.FORMAT_SHOW_YEAR |
									DateUtils.FORMAT_SHOW_WEEKDAY;

					tView.setText(DateUtils.formatDateTime(
							context,
							dateCall.getTimeInMillis(),
							nDateFlags));
					break;
					
				case CALENDAR_WEEK_VIEW:

					// Setting the day of week to the locale's first weekday gives the week's
					// start, and adding 6 days gives its end. The title is the week label, the
					// week number and the start month-year, plus a second month-year when the week
					// crosses a month, e.g. a week from the 29th to the 4th of the next month.
					dest = (Calendar)dateCall.clone();
					dest.set(Calendar.DAY_OF_WEEK, dest.getFirstDayOfWeek());
					long dayStart = dest.getTimeInMillis();

					StringBuilder sb = new StringBuilder();
					sb.append(getContext().getString(R.string.week))
						.append(" ")
						.append(dateCall.get(Calendar.WEEK_OF_YEAR))
						.append(" (")
						.append(DateUtils.formatDateTime(
								context,
								dayStart,
								DateUtils.FORMAT_NO_MONTH_DAY |
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_SHOW_YEAR));

					Calendar destEnd = (Calendar)dest.clone();
					destEnd.add(Calendar.DAY_OF_YEAR, 6);
					long dayEnd = destEnd.getTimeInMillis();

					if (dest.get(Calendar.MONTH) != destEnd.get(Calendar.MONTH))
						sb.append(" - ")
							.append(DateUtils.formatDateTime(
									context,
									dayEnd,
									DateUtils.FORMAT_NO_MONTH_DAY |
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_SHOW_YEAR));

					tView.setText(sb.append(")")
							.toString());
					break;
					
		        case CALENDAR_DAYSEVENTS_VIEW:

	                nDateFlags =    DateUtils.FORMAT_SHOW_DATE |
	                                DateUtils.FORMAT_NO_YEAR |
	                                DateUtils.FORMAT_SHOW_YEAR |
	                                DateUtils.FORMAT_SHOW_WEEKDAY;

	                tView.setText(DateUtils.formatDateTime(
	                        context,
	                        dateCall.getTimeInMillis(),
	                        nDateFlags));
	                break;
			}
		}
	}

	/**
	 * Adds one 48 by 48 dip button per child of the coll-actions node, each at the same index in
	 * the header line; every new button goes before the previous ones, so they end up in reverse
	 * order of the nodes.
	 */
	private void createCollActions(final Context context,
	        final LinearLayout vHeader,
	        final int indexInsertButton,
	        final IXoneCollection collDef){

	    if (collDef == null || vHeader == null)
	        return;

	    IXmlNode currentRef = collDef.getProperties().SelectSingleNode("coll-actions");

	    if (currentRef == null)
	        return;

	    IXmlNodeList childNodes = currentRef.getChildNodes();

	    if (childNodes == null || childNodes.count() == 0)
	        return;

	    Drawable icon;
	    String actionName;
	    String resName;

	    LinearLayout.LayoutParams params;
	    ImageButton coll_button;

	    IXmlNode iterNode;

	    for(int i = 0; i < childNodes.count(); i++) {

	        iterNode = childNodes.get(i);

	        actionName = iterNode.getAttrValue("name");
	        resName = iterNode.getAttrValue("icon");

	        // Margins are resolved against _maxWidth and then converted as dip; a left margin of 0
	        // becomes 5.
	        int nLeftMargin = Utils.getMarginFromString(getContext(), iterNode.getAttrValue("lmargin"),
                    _maxWidth);
	        int nTopMargin = Utils.getMarginFromString(getContext(), iterNode.getAttrValue("tmargin"),
                    _maxWidth);

	        if (nLeftMargin == 0)
	            nLeftMargin = 5;

	        // create button
	        coll_button = new ImageButton(context);
	        params = new LinearLayout.LayoutParams(
	                Utils.convertFromDIPtoPixel(context, 48),
	                Utils.convertFromDIPtoPixel(context, 48));
	        params.setMargins(Utils.convertFromDIPtoPixel(context, nLeftMargin),
                    Utils.convertFromDIPtoPixel(context, nTopMargin),
                    0,
                    0);

	        vHeader.addView(coll_button,
	                indexInsertButton,
	                params);

	        // Uses the default add-event icon when no icon is named; otherwise loads the named
	        // file from the app path, with that icon as the fallback.
	        if (TextUtils.isEmpty(resName)) {
                coll_button.setBackgroundResource(R.drawable.add_event_48);
            } else {

                icon = DrawUtils.loadExternalResFile(context,
                        collDef.getOwnerApp().getAppPath(),
                        resName, R.drawable.add_event_48);

                coll_button.setBackgroundDrawable(icon);
            }

	        // Los ids entre 1 y 999 identifican acciones de colección en onClick.
	        coll_button.setId(i + 100);
	        coll_button.setTag(actionName);
	        coll_button.setOnClickListener(this);
	    }
	}

	/**
	 * Creates the header.
	 *
	 * @param context the context
	 * @param dateCall the date call
	 * @param viewMode the view mode
	 */
	private void createHeader(
			final Context 					context,
			final Calendar 					dateCall,
			final int 						viewMode) {

		// Finds or builds the header, points the navigation and mode buttons at this view with the
		// page date as tag, adds collection action buttons after the new button, and sets the
		// title.
		vHeader = (LinearLayout)this.findViewById(R.id.calendarheader);

		if (vHeader == null){	// No ha sido creada todavía.

			vHeader = new LinearLayout(context);
			vHeader.setOrientation(LinearLayout.HORIZONTAL);

			this.addView(
					vHeader,
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			LayoutInflater vi = LayoutInflater.from(context);

			vi.inflate(
					R.layout.calendarviewheader,
					vHeader,
					true);
		}

		// Prev

		ImageButton btNav = (ImageButton)vHeader.findViewById(R.id.calendarprev);

		if (btNav != null){

			btNav.setTag(dateCall);
			btNav.setOnClickListener(this);
		}

		// Next

		btNav = (ImageButton)vHeader.findViewById(R.id.calendarnext);

		if (btNav != null){

			btNav.setTag(dateCall);
			btNav.setOnClickListener(this);
		}

		// Add

		btNav = (ImageButton)vHeader.findViewById(R.id.calendarnew);

		if (btNav != null){

		    // Action buttons go directly after the new button in the first header line; that line
		    // must exist whenever the new button does.
		    LinearLayout vHeaderInternal = (LinearLayout)vHeader.findViewById(R.id.calendarviewheaderline1);

            createCollActions(context, vHeaderInternal,
                    vHeaderInternal.indexOfChild(btNav) + 1,
                    _dataColl);

            btNav.setTag(dateCall);
			btNav.setOnClickListener(this);

	        // The new button is hidden when the collection's mask does not allow it.
	        if (Utils.checkMask(nCollMask, 1))
	            btNav.setVisibility(View.VISIBLE);
	        else
	            btNav.setVisibility(View.GONE);
		}

		//

		btNav = (ImageButton)vHeader.findViewById(R.id.calendarsel1);

		if (btNav != null){

			// The first selector toggles between day and week: it shows the week icon in day mode
			// and the day icon otherwise, and onClick swaps the mode to match.
			if (_viewMode == CALENDAR_DAY_VIEW)
				btNav.setBackgroundResource(R.drawable.calendar_selection_week_48);
			else
				btNav.setBackgroundResource(R.drawable.calendar_selection_day_48);

			btNav.setTag(dateCall);
			btNav.setOnClickListener(this);
		}

		//

		btNav = (ImageButton)vHeader.findViewById(R.id.calendarsel2);

		if (btNav != null){

			// The second selector toggles between month and week in the same way.
			if (_viewMode == CALENDAR_MONTH_VIEW)
				btNav.setBackgroundResource(R.drawable.calendar_selection_week_48);
			else
				btNav.setBackgroundResource(R.drawable.calendar_selection_month_48);

			btNav.setTag(dateCall);
			btNav.setOnClickListener(this);
		}

		// Ahora coloca la parte superior o inferior

		_headerExtended = (_maxWidth > 600) ? false : true;

		if (_headerExtended){
			((LinearLayout)vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(LinearLayout.VISIBLE);
			((TextView)vHeader.findViewById(R.id.calendarheadertext)).setText(null);

		} else
			((LinearLayout)vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(LinearLayout.GONE);

		RefreshHeader(
				context,
				dateCall,
				viewMode);
	}

	/**
	 * Returns the collection named by the mode's remote-coll property, after giving it the main
	 * collection's developed link filter and filter. The main collection is returned instead when
	 * no name is set, the lookup gives null, or anything throws.
	 */
	private IXoneCollection getRemoteCollection (final IXoneCollection mainColl,
			final int viewMode){

		IXoneCollection retvalColl = null;
		try {
			switch(viewMode) {
			case CALENDAR_DAY_VIEW:
				if ((mainColl != null) && (!StringUtils.IsEmptyString(mainColl.CollPropertyValue("remote-coll-day")))){
					retvalColl = mainColl.getOwnerApp().GetCollection(mainColl.CollPropertyValue("remote-coll-day"));
				}
				break;

			case CALENDAR_WEEK_VIEW:
				if ((mainColl != null) && (!StringUtils.IsEmptyString(mainColl.CollPropertyValue("remote-coll-week")))){
					retvalColl = mainColl.getOwnerApp().GetCollection(mainColl.CollPropertyValue("remote-coll-week"));
				}
				break;

			case CALENDAR_MONTH_VIEW:
				if ((mainColl != null) && (!StringUtils.IsEmptyString(mainColl.CollPropertyValue("remote-coll-month")))){
					retvalColl = mainColl.getOwnerApp().GetCollection(mainColl.CollPropertyValue("remote-coll-month"));
				}
				break;

            case CALENDAR_DAYSEVENTS_VIEW:
                if ((mainColl != null) && (!StringUtils.IsEmptyString(mainColl.CollPropertyValue("remote-coll-events")))){
                    retvalColl = mainColl.getOwnerApp().GetCollection(mainColl.CollPropertyValue("remote-coll-events"));
                }
                break;
			}
			if (retvalColl != null){
				retvalColl.setLinkFilter(mainColl.getDevelopedLinkFilter());
				retvalColl.setFilter(mainColl.getDevelopedFilter());
				return retvalColl;
			}
		} catch (Exception exc) {
			// Errors are printed and the main collection is used.
			exc.printStackTrace();
		}
		retvalColl = mainColl;
		return retvalColl;
	}

	/**
	 * Creates the calendar view.
	 *
	 * @param context the context
	 * @param collDef the coll def
	 * @param dateCall the date call
	 * @param viewMode the view mode
	 * @throws Exception the exception
	 */
	private void createCalendarView(
			final Context 					context,
			final IXoneCollection 			collDef,
			final Calendar 					dateCall,
			final int 						viewMode) throws Exception {

		//

		switch(viewMode) {

			// Day, week and day-event pages use the remote collection for their own mode; the
			// month page also fetches the day-event one for its list.
			case CALENDAR_DAY_VIEW:
				createCalendarViewDay(
						context,
						getRemoteCollection(collDef, viewMode),
						dateCall);
				break;

			case CALENDAR_WEEK_VIEW:
				createCalendarViewWeek(
						context,
						getRemoteCollection(collDef, viewMode),
						dateCall);
				break;

			case CALENDAR_MONTH_VIEW:
				createCalendarViewMonth(
						context,
						getRemoteCollection(collDef, viewMode),
						getRemoteCollection(collDef, CALENDAR_DAYSEVENTS_VIEW),
						dateCall);
				break;

            case CALENDAR_DAYSEVENTS_VIEW:
                        createCalendarViewDayEvents(
                                context,
                                getRemoteCollection(collDef, viewMode),
                                dateCall);
                        break;

			}

		// Every branch above inflates the host and sets _calendarViewAnimator first, so the page
		// curl is turned off on the new host.
		_calendarViewAnimator.setEnabledCurl(false);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view) {

        // Routes clicks: ids 1 to 999 are collection actions, prev and next add a page one step
        // from the current page's date and move to it, new opens an empty edit, and the two
        // selectors switch the mode and rebuild. Any exception goes to handleError.
        try{

            CurlViewAnimator calendarViewAnimator =
                    (CurlViewAnimator)this.findViewById(R.id.calendarviewport);

            if (view.getId() > 0 && view.getId() < 1000){
                executeCollAction(view);
                return;
            }

            if (view.getId() == R.id.calendarprev) {

                // The current page's tag holds its date; it is cloned so the shift does not change
                // the tag of the page already shown.
                Calendar dateCall = (Calendar)calendarViewAnimator.getCurrentView().getTag();

                dateCall = (Calendar)dateCall.clone();

                if (_viewMode == CALENDAR_MONTH_VIEW) {

                    // Calendar keeps the day inside the new month, e.g. March 31 minus one month
                    // gives the last day of February.
                    dateCall.add(Calendar.MONTH, -1);
                    dateCall.getTimeInMillis();

                    addOneMonthToViewAnimator(
                            getContext(),
                            getRemoteCollection(_dataColl, _viewMode),
                            getRemoteCollection(_dataColl, CALENDAR_DAYSEVENTS_VIEW),
                            dateCall);
                } else if (_viewMode == CALENDAR_DAY_VIEW) {

                    dateCall.add(Calendar.DATE, -1);
                    dateCall.getTimeInMillis();

                    addOneDayToViewAnimator(
                            getContext(),
                            getRemoteCollection(_dataColl, _viewMode),
                            dateCall);
                } else if (_viewMode == CALENDAR_DAYSEVENTS_VIEW) {

                    dateCall.add(Calendar.DATE, -1);
                    dateCall.getTimeInMillis();

                    addOneDayEventsToViewAnimator(
                            getContext(),
                            getRemoteCollection(_dataColl, _viewMode),
                            dateCall);
                } else if (_viewMode == CALENDAR_WEEK_VIEW) {

                    // Week mode moves by a whole week, so the new page keeps the same weekday.
                    dateCall.add(Calendar.WEEK_OF_YEAR, -1);
                    dateCall.getTimeInMillis();

                    addOneWeekToViewAnimator(
                            getContext(),
                            getRemoteCollection(_dataColl, _viewMode),
                            dateCall);
                } else {
                    return;
                }

                // The header title follows the new page's date.
                RefreshHeader(
                        getContext(),
                        dateCall,
                        _viewMode);

                calendarViewAnimator.showPrevious();

            } else if (view.getId() == R.id.calendarnext) {

                Calendar dateCall = (Calendar)calendarViewAnimator.getCurrentView().getTag();

                dateCall = (Calendar)dateCall.clone();

                switch (_viewMode) {

                    case CALENDAR_MONTH_VIEW:
                        dateCall.add(Calendar.MONTH, 1);
                        dateCall.getTimeInMillis();

                        addOneMonthToViewAnimator(
                                getContext(),
                                getRemoteCollection(_dataColl, _viewMode),
                                getRemoteCollection(_dataColl, CALENDAR_DAYSEVENTS_VIEW),
                                dateCall);
                        break;

                    case CALENDAR_DAYSEVENTS_VIEW:
                        dateCall.add(Calendar.DATE, 1);
                        dateCall.getTimeInMillis();

                        addOneDayEventsToViewAnimator(
                                getContext(),
                                getRemoteCollection(_dataColl, _viewMode),
                                dateCall);
                        break;

                    case CALENDAR_DAY_VIEW:
                        dateCall.add(Calendar.DATE, 1);
                        dateCall.getTimeInMillis();

                        addOneDayToViewAnimator(
                                getContext(),
                                getRemoteCollection(_dataColl, _viewMode),
                                dateCall);
                        break;

                    case CALENDAR_WEEK_VIEW:
                        dateCall.add(Calendar.WEEK_OF_YEAR, 1);
                        dateCall.getTimeInMillis();

                        addOneWeekToViewAnimator(
                                getContext(),
                                getRemoteCollection(_dataColl, _viewMode),
                                dateCall);
                        break;

                    default:
                        return;
                }

                RefreshHeader(
                        getContext(),
                        dateCall,
                        _viewMode);

                calendarViewAnimator.showNext();

            } else if (view.getId() == R.id.calendarnew){

                // A null id opens the edit screen for a new object.
                editItem(null);

            } else if (view.getId() == R.id.calendarsel1) {
                // The mode is swapped and the view rebuilt for _currentViewDate, the date of the
                // latest page added or cell clicked.
                if (_viewMode == CALENDAR_DAY_VIEW) {
                    _viewMode = CALENDAR_WEEK_VIEW;
                } else {
                    _viewMode = CALENDAR_DAY_VIEW;
                }

                refreshData(
                        getContext(),
                        _currentViewDate);

            } else if (view.getId() == R.id.calendarsel2) {
                if (_viewMode == CALENDAR_MONTH_VIEW) {
                    _viewMode = CALENDAR_WEEK_VIEW;
                } else {
                    _viewMode = CALENDAR_MONTH_VIEW;
                }

                refreshData(
                        getContext(),
                        _currentViewDate);
            }

        } catch (final Exception e) {

            handleError(e);
        }

	}

	/**
	 * Runs the collection action whose name is the button's tag, and only if a matching action
	 * node exists under coll-actions.
	 */
	private void executeCollAction(final View v){

        String actionName = (String)v.getTag();

        if (TextUtils.isEmpty(actionName))
            return;

        IXoneCollection dataColl = _dataColl;

        if (dataColl == null)
            return;

        IXmlNode currentRef = dataColl.getProperties().SelectSingleNode("coll-actions");

        if (currentRef == null)
            return;

        IXmlNode hActionNode = currentRef.SelectSingleNode("action", "name", actionName);

        if (hActionNode == null)
            return;

        try {
            // Blocks this thread in 50 ms steps while the app reports a script running, so the
            // action does not start during another script.
            while(dataColl.getOwnerApp().IsScriptExecute())
                Thread.sleep(50);

			// Hands the action's postonchange attribute to the host screen before the action runs.
			_parentEdit.
					setPostOnchange(
							hActionNode.
									getAttrValue("postonchange"));

			dataColl.ExecuteAction(actionName);
            // An action may leave an object on the app's value stack; when it does, the host
            // screen is asked to edit it.
            final IXoneObject parentObject = (IXoneObject)dataColl.getOwnerApp().PopValue();

            if(parentObject != null)
                _parentEdit.editCustomObject(parentObject);
        } catch (final Exception e) {

            // App error number -8100 is dropped silently; any other failure is shown through the
            // handler with its message.
            if(_dataColl != null &&
                    _dataColl.getOwnerApp().getError() != null &&
                    _dataColl.getOwnerApp().getError().getNumber() == -8100)
                return;
            else
                ErrorsJobs.ErrorMessage(_handler,
                        0,
                        "Error",
                        e.getMessage());
        }

    }

	/**
	 * Edits the item.
	 *
	 * @param idEvent the id event
	 */
	private void editItem(final String idEvent) {

		// Opens the edit screen for the collection through an explicit intent naming EditView in
		// the host activity's package, passing ID for an existing event or newobject when the id
		// is empty. _parentEdit must be an Activity.
		if (_isEditOneObject)
			return;

		try {

			// The finally clears the flag as soon as the start request returns, so it only blocks
			// calls made while this method is running.
			_isEditOneObject = true;

			Intent it = new Intent();

			it.setClassName(
					((Activity)_parentEdit).getPackageName(),
					"com.pelvera.android.framework.EditView");

			it.setAction("android.intent.action.MAIN");

			it.putExtra(
					"collname",
					_dataColl.getName());

			if (TextUtils.isEmpty(idEvent))
				it.putExtra("newobject", true);
			else
				it.putExtra("ID", idEvent);

			it.putExtra("locked", Boolean.valueOf(false));

			((Activity)_parentEdit).
					startActivityForResult(
							it,
							Utils.ACTIVITY_EDIT_ITEM);

		} catch (Exception e) {
			_isEditOneObject = false;
		} finally {
			_isEditOneObject = false;
		}
	}

	/**
	 * Gets the object id.
	 *
	 * @param dateKey the date key
	 * @param viewIndex the view index
	 * @return the object id of the event
	 */
	private String getIdFromEvent(
			final Calendar dateKey,
			final int viewIndex){

		// Looks up the clicked day's item list in the current adapter's map by calendar key and
		// returns the id at viewIndex. Returns null when the day has no list, the index is
		// negative or past the end, or the entry is null.
		List<ListCalendarItemsProperties> listProps = _currentAdapter.getListItems().get(dateKey);

		if (listProps == null)
			return null;

        if (viewIndex < 0)
            return null;

        if (listProps.size() <= viewIndex)
            return null;

		ListCalendarItemsProperties prop = listProps.get(viewIndex);

		if (prop == null)
			return null;

		return prop.getsID();
	}

	/**
	 * Opens the edit screen for the event, or a new one when no id is found.
	 */
	private void showEvent(final Calendar dateKey, final int viewIndex){

		editItem(getIdFromEvent(dateKey, viewIndex));
	}

	/**
	 * If the collection defines ondateselected, posts it to run later on the handler and returns
	 * true so the caller skips its own handling; any object the script leaves on the value stack
	 * is opened for editing.
	 */
	private boolean checkDateSelected() {

		if (_dataColl.getProperties().SelectSingleNode("ondateselected") == null)
			return false;

		_handler.post(new Runnable(){


	        @Override
	        public void run() {

				try {

					_dataColl.ExecuteCollAction("ondateselected");
					final IXoneObject parentObject = (IXoneObject) _dataColl.getOwnerApp().PopValue();

					if(parentObject != null)
						_parentEdit.editCustomObject(parentObject);

				} catch (Exception e) {

					handleError(e);
				}
	        }
		});

		return true;
	}

	/**
	 * Edits a item.<br>
	 * Calculates the date_time selected.
	 *
	 * @param parent the parent
	 * @param view the view
	 * @param position the position
	 * @param id the item
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// Grid cells and event-list rows both arrive here; cells carry their date as tag, while
		// rows are handled by onItemClickDayEvents.
		try {

			// 2 vistas: El calendario y la lista de eventos.

			if (view instanceof XoneCalendarCellView) {

				Calendar itemDate = (Calendar)view.getTag();

				if (itemDate == null)
					return;

				int nSelectedEvent;

				// The adapter is given the date held before this click; the clicked date replaces
				// it on the next line.
				_currentAdapter.setSelectedItem(_currentViewDate);

				_currentViewDate = ((XoneCalendarCellView)view).getDate();
				_dataColl.setVariables("DATECALENDAR", _currentViewDate);
				// Publishes the clicked date and hour to the collection variables before any
				// script or edit screen reads them.
				_dataColl.setVariables("TIMECALENDAR", ((XoneCalendarCellView)view).getSelectedHour());

				nSelectedEvent = ((XoneCalendarCellView)view).getSelectedEvent();

				if (checkDateSelected())	// Si tiene script lo ejecuta y sale.
				    return;

				// Day mode edits the clicked event, or opens a new one for other hours; month mode
				// rebuilds as a day or day-event page for the clicked date; week mode edits the
				// event or rebuilds as a day page. The day-event mode has no case here.
				switch(_viewMode) {
					case CALENDAR_DAY_VIEW:
						if (nSelectedEvent >= 0)
							showEvent(itemDate, nSelectedEvent);

						else // Resto de horas
							editItem(null);

						break;

					// The collection's default-day-view picks the target: "day" gives the hour
					// grid, any other value gives the event list.
					case CALENDAR_MONTH_VIEW:
						// Cambia a modo dia.

						if (TextUtils.equals("day", _dataColl.CollPropertyValue("default-day-view")))
							_viewMode = CALENDAR_DAY_VIEW;
                        else
							_viewMode = CALENDAR_DAYSEVENTS_VIEW;

						refreshData(
								getContext(),
								_currentViewDate);	// Nuevo dia del mes.

						break;

					case CALENDAR_WEEK_VIEW:
						if (nSelectedEvent >= 0)
							showEvent(itemDate, nSelectedEvent);
						else {
							_viewMode = CALENDAR_DAY_VIEW;

							refreshData(
									getContext(),
									_currentViewDate);	// Nuevo dia del mes.
						}
						break;
				}

				// Redraws whichever grid is current afterwards; after a switch to the day-event
				// mode this is null.
				if (_currentAdapter != null){

					_currentAdapter.notifyDataSetChanged();
				}

			} else {
				onItemClickDayEvents(view);
			}
		} catch (Exception e) {

			handleError(e);
		}

	}
	
	/**
	 * Rows whose tag is a String are treated as event ids and opened for editing; other tags are
	 * ignored.
	 */
	private void onItemClickDayEvents(final View view) {
	    
	    Object tag = view.getTag();
	    
	    if (tag == null)
	        return;
	    
	    if (tag instanceof String) {
	        
	        String id = (String)tag;
	        
	        editItem(id);
	    }
	}

	/**
	 * Long clicks are not handled.
	 *
	 * @param view the view
	 * @return always false
	 */
	@Override
	public boolean onLongClick(final View view) {

		return false;
	}

	/**
	 * Keeps the day grid aligned with the scrolled hour column.
	 *
	 * @param view the view
	 * @param firstVisibleItem the first visible item
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		// Acts only when the scrolled view is the hour column and a day grid exists. Scrolls the
		// grid by minus the top of the first visible hour row, e.g. a row top of -30 scrolls the
		// grid to 30.
		if (	(view instanceof XoneCalendarFixColumn) &&
				(_currentCalendarView != null) &&
				(view.getChildCount() > 0)){

			View hoursView = view.getChildAt(firstVisibleItem);

			int top = hoursView.getTop();

			_currentCalendarView.scrollTo(
					hoursView.getScrollX(),
					-top);
		}

	}

	/**
	 * Returns the stored calendar itself, not a copy, so changes made by a caller affect later
	 * rebuilds.
	 */
	public Calendar getCurrentViewDate () {

		return _currentViewDate;
	}

	/**
	 * On create context menu.
	 *
	 * @param menu the menu
	 * @param view the view
	 * @param menuInfo the menu info
	 */
	@Override
	public void onCreateContextMenu(
			final ContextMenu menu,
			final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {

	}

	/* (non-Javadoc)
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Only stores the mode; the view keeps its current layout until refresh rebuilds it.
	 */
	public void setViewMode(final int viewMode) {

		_viewMode = viewMode;
	}

	public int getViewMode() {

		return _viewMode;
	}

	/**
	 * Passes the error to the context when it is an IXoneActivity, and otherwise prints the stack
	 * trace.
	 */
	private void handleError(Exception e) {

		final Context context = getContext();
		
		if (context instanceof IXoneActivity)
			((IXoneActivity)context).handleError(e);
		else
			e.printStackTrace();
	}
}
