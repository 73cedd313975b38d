/*
 * Shows the records of a data object's contents collection as a paged calendar in month, week, day
 * or day-events mode. Either createView path reads the control's properties and sets size, mode,
 * edit mask and script event nodes. It then builds an optional header toolbar above a
 * CurlViewPager fed by XoneCalendarAdapter. onPageSelected points calendarAdapter at the grid
 * adapter of the visible page, and clicks, month getters, move methods and refreshDataset all read
 * it, so it runs after every rebuild. Taps and header buttons change nViewMode and rebuild the
 * pager, open the edit screen, or hand the date to collection events run as serial background
 * tasks.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.controls.curl.CurlViewPager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.controls.EditExecuteCollActionAsyncTask;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Acts as its own listener for header buttons, grid and list taps and pager page changes; the
 * context-menu, long-click and list-scroll callbacks do nothing beyond returning false where a
 * result is needed.
 */
@SuppressWarnings("WeakerAccess")
@ScriptAllowed
public class XoneContentCalendar extends LinearLayout implements IXoneView, View.OnCreateContextMenuListener, View.OnClickListener,
        View.OnLongClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, CurlViewPager.OnPageChangeListener, IDisposable{
    private String sContentsName;  // Name of collection (x00contents)
    private String sPropName; // PropName
    private int nHeight;
    private int nWidth;
    private LinearLayout vHeader;
    /**
     * Holds one of the CALENDAR_*_VIEW constants; set from calendar-viewmode at creation and
     * changed by the header selection buttons and by grid taps before the pager is rebuilt.
     */
    private int nViewMode;
    private ArrayList<PropData> lstPropData;
    private IXoneCollection dataCollection;
    private IXoneObject dataObject;
    private Handler handler;
    private IEditBaseContent vParent;

    /**
     * Date the pager is built around: today with the time zeroed at creation, a tapped cell's date
     * after a grid click, and the adapter's selected item whenever the onpageselected event is
     * dispatched.
     */
    private Calendar currentViewDate;
    private boolean bIsDayEventVisible;
    private boolean bAllowPageSwipe;
    /**
     * Edit mask from the collection's editmask property; 255 when that property is empty, and here
     * only bit 1 is tested, to decide whether the new button is shown.
     */
    private int nCollMask;
    /**
     * Set while editItem builds and starts the edit intent and cleared in its finally block, so it
     * only blocks a nested call made during that same call.
     */
    private boolean bIsEditOneObject;
    private boolean bIsCreated;
    private XoneDataLayout dataLayout;
    private int nZoomX;
    private int nZoomY;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nParentWidth;
    private int nParentHeight;
    /**
     * Replaced by a new pager on every createPagerContent call, so code holding an older reference
     * would see a view already removed from this layout; set to null by dispose.
     */
    private CurlViewPager vCalendarViewAnimator;
    /**
     * True when nWidth is 600 or less; selects which header TextView refreshHeader writes into
     * (the second header line instead of the first).
     */
    private boolean bHeaderExtended;
    /**
     * Node named by CALENDAR_EVENT_ONCELLDRAW in the collection properties, or null; passed
     * unchanged to each XoneCalendarAdapter the pager gets.
     */
    private IXmlNode xmlOnCellDraw;
    public static final String CALENDAR_EVENT_ONCELLDRAW = "oncelldraw";
    public static final String CALENDAR_EVENT_ONPAGESELECTED = "onpageselected";
    public static final String CALENDAR_EVENT_ONDATESELECTED = "ondateselected";
    public static final String CALENDAR_VIEWMODE_WEEK = "week";
    public static final String CALENDAR_VIEWMODE_DAY = "day";
    public static final String CALENDAR_VIEWMODE_EVENTS = "event";
    public static final String CALENDAR_PROP_ALLDAY = "allday";
    public static final String CALENDAR_PROP_DURATION = "duration";
    public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
    public static final String CALENDAR_PROP_TIMETO = "timeto";
    public static final String CALENDAR_PROP_DATEFROM = "datefrom";
    public static final String CALENDAR_PROP_DATETO = "dateto";
    public static final String CALENDAR_PROP_SUBJECT = "subject";
    public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public static final String CALENDAR_PROP_PLACE = "calendar-place";
    public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";

    public static final String MONTH_CELL_HEIGHT = "month-cell-height";
    public static final String WEEK_CELL_HEIGHT = "week-cell-height";
    public static final String DAY_CELL_HEIGHT = "day-cell-height";
    public static final String WEEK_DAYS = "week-days";
    public static final String WEEK_START_HOUR = "week-start-hour";
    public static final String WEEK_END_HOUR = "week-end-hour";
    public static final String MONTH_SHOW_HEADER_MASK = "month-show-header-mask";
    public static final String WEEK_SHOW_HEADER_MASK = "week-show-header-mask";
    public static final String DAY_START_HOUR = "day-start-hour";
    public static final String DAY_END_HOUR = "day-end-hour";
    public static final String CALENDAR_USE_CLONE = "use-clone";

    /**
     * Paired by index with extendedDefault: both arrays hold eleven entries and must stay in the
     * same order, because createProperties reads extendedDefault[nX] as the default for
     * extendedProperties[nX]. For example, index 4 pairs week-start-hour with "0".
     */
    private static final String[] extendedProperties = {
            MONTH_CELL_HEIGHT,
            WEEK_CELL_HEIGHT,
            DAY_CELL_HEIGHT,
            WEEK_DAYS,
            WEEK_START_HOUR,
            WEEK_END_HOUR,
            WEEK_SHOW_HEADER_MASK,
            MONTH_SHOW_HEADER_MASK,
            DAY_START_HOUR,
            DAY_END_HOUR,
            CALENDAR_USE_CLONE
    };

    private static final String[] extendedDefault = {
            "60",
            "60",
            "80",
            "7",
            "0",
            "24",
            "3",
            "1",
            "0",
            "24",
            "true",
    };

    /**
     * Internal view mode values kept in nViewMode; getInternalViewMode maps the calendar-viewmode
     * text onto them and getRemoteCollection picks a remote-coll-* property for each.
     */
    public static final int CALENDAR_MONTH_VIEW = 0;
    public static final int CALENDAR_DAY_VIEW = 1;
    public static final int CALENDAR_WEEK_VIEW = 2;
    public static final int CALENDAR_DAYSEVENTS_VIEW = 3;

    /**
     * Grid adapter of the page that onPageSelected last resolved; null until a page is resolved,
     * and every month getter returns 0 or an empty string while it is null.
     */
    private XoneCalendarGridAdapter calendarAdapter;
    /**
     * A tapped date waiting to be marked as selected; onPageSelected applies it once a page whose
     * month matches is shown, then clears it.
     */
    private Calendar clickViewDate;
    /**
     * True only when the collection properties contain the onpageselected node; read before
     * starting the page-selected background task.
     */
    private boolean bOnPageSelected;
    /**
     * True only when the collection properties contain the ondateselected node; when set, grid
     * taps run that event instead of changing mode or opening the editor.
     */
    private boolean bOnDateSelected;
    private XoneCalendarAdapter pagerAdapter;
    private XoneCSSCalendar cssItem;

    public XoneContentCalendar(Context context) {
        super(context);
    }

    public XoneContentCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public XoneContentCalendar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XoneContentCalendar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reads the contents attribute of the property; a null object or property name gives null
     * instead of a lookup.
     */
    private static String getContentName(IXoneObject o, String sPropName) throws Exception {

        return  o != null && sPropName != null ? o.FieldPropertyValue(sPropName, "contents") : null;

    }

    public XoneCalendarGridAdapter getlistAdapter(){
        return calendarAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    /**
     * Visibility is updated first so a hidden control skips reloading; otherwise pending moveto
     * navigation runs before the current page's data is reloaded.
     */
    public void refresh() throws Exception {

        refreshVisibility();
        if (isHidden()) return;

        refreshData();
        refreshDataset();

    }

    private boolean isHidden() throws InterruptedException {
        if (dataLayout != null)
            return dataLayout.isHidden();
        else
            return false;
    }

    /**
     * With no data layout the visibility is left as it is; otherwise it follows
     * dataLayout.isHidden(), and setVisibility is called only when the state actually changes.
     */
    private void refreshVisibility() throws InterruptedException {

        if (dataLayout == null) return;

        if (isHidden()){

            if (getVisibility() != View.GONE)
                setVisibility(View.GONE);

        } else {
            if (getVisibility() != View.VISIBLE)
                setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles a page move requested by setting the collection variable moveto, then clears the
     * request so the next refresh does not move again.
     */
    private void refreshData() throws Exception {

        if (dataObject == null) return;

        IXoneCollection dc = dataObject.Contents(sContentsName);
        Object oMoveTo = dc.getVariables("moveto");
        int nMoveTo = 0;

        // With no moveto variable set, refreshData does nothing. The sel1/sel2 buttons rebuild
        // the pager themselves after changing nViewMode.
        if (oMoveTo == null) return;

        // Text values accept only next (+1) and prev (-1); any other text leaves the step at 0.
        // Non-text values go through SafeToInt, so a moveto of 3 moves three pages forward and -2
        // two pages back.
        if (oMoveTo instanceof String) {

            String sMoveTo = (String) oMoveTo;

            if (sMoveTo.equals("next"))
                nMoveTo = 1;
            else if (sMoveTo.equals("prev"))
                nMoveTo = -1;

        }
        else
            nMoveTo = NumberUtils.SafeToInt(oMoveTo);

        dc.setVariables("moveto", null);
        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();

        if (adapter == null) return;

        // The move is animated, and notifyDataSetChanged afterwards makes the pager rebind its
        // pages.
        vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + nMoveTo, true);
        adapter.notifyDataSetChanged();

    }

    /***
     * create viewpager
     * @param nMode calendar view mode (month / week / day)
     */
    private void createCalendarView(XoneCSSCalendar cssItem, IXoneCollection coll, ArrayList<PropData> lstProps, int nMode,
                                    Calendar clCurrentDate, boolean bIsDayEventVisible, HashMap<String, String> propertyFields){
        // The current configuration orientation is handed to the pager adapter together with the
        // control and screen sizes so it can size its pages.
        int orientation = getResources().getConfiguration().orientation;

        // Stored in pagerAdapter as well as set on the pager; a new adapter is built on every
        // call, so views from an earlier mode are dropped.
        pagerAdapter = new XoneCalendarAdapter(getContext(), handler, cssItem, sPropName,
                coll, lstProps, nMode, clCurrentDate, bIsDayEventVisible, orientation, nWidth, nHeight, nScreenWidth, nScreenHeight, this,
                propertyFields, xmlOnCellDraw);

        vCalendarViewAnimator.setAdapter(pagerAdapter, 1200);
        // With swiping allowed the CSS nOffPageLimit decides how many neighbouring pages stay
        // built; with swiping disabled the limit is set to 0.
        vCalendarViewAnimator.setOffscreenPageLimit(bAllowPageSwipe ? cssItem.nOffPageLimit : 0);
        vCalendarViewAnimator.setOnPageChangeListener(this);


    }

    /**
     * Writes the title for the current mode into the header TextView chosen by bHeaderExtended; a
     * missing TextView leaves the header untouched.
     */
    private void refreshHeader(Calendar clCurrentDate, int nMode){
        TextView vTextHeader;

        if (bHeaderExtended)
            vTextHeader = (TextView) vHeader.findViewById(R.id.calendarheadertext2);
        else
            vTextHeader = (TextView) vHeader.findViewById(R.id.calendarheadertext);

        if (vTextHeader == null) return;

        switch (nMode){

            case CALENDAR_MONTH_VIEW:
                // Month mode shows month and year only (no day of month); day and day-events modes
                // show weekday and date, with FORMAT_NO_YEAR also set.
                vTextHeader.setText(DateUtils.formatDateTime(getContext(), clCurrentDate.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                break;

            case CALENDAR_DAY_VIEW:
                vTextHeader.setText(DateUtils.formatDateTime(getContext(), clCurrentDate.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));
                break;

            case CALENDAR_DAYSEVENTS_VIEW:
                vTextHeader.setText(DateUtils.formatDateTime(getContext(), clCurrentDate.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));
                break;

            case CALENDAR_WEEK_VIEW:

                // Works on a clone so the caller's date is not changed; set(DAY_OF_WEEK, first
                // day) moves back to the start of the locale's week, and getTimeInMillis forces
                // the Calendar to recompute its fields after the set.
                Calendar calendar = (Calendar) clCurrentDate.clone();
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.getTimeInMillis();


                StringBuilder sbWeek = new StringBuilder();

                // Builds text such as week number plus the month and year of the week's first day,
                // taking the week number from the original date rather than the week start.
                sbWeek.append(getContext().getString(R.string.week))
                        .append(" ")
                        .append(clCurrentDate.get(Calendar.WEEK_OF_YEAR))
                        .append(" (")
                        .append(DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(),
                                DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));

                // The last day is six days after the first; when a week starts late in one month
                // and ends in the next, the months differ and the end month and year are appended
                // after a dash.
                Calendar calendarEnd = (Calendar) calendar.clone();
                calendarEnd.add(Calendar.DAY_OF_YEAR, 6);
                calendarEnd.getTimeInMillis();

                if(calendar.get(Calendar.MONTH) != calendarEnd.get(Calendar.MONTH)){
                    sbWeek.append(" - ")
                            .append(DateUtils.formatDateTime(getContext(),calendarEnd.getTimeInMillis(),
                                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                }

                sbWeek.append(")");
                vTextHeader.setText(sbWeek.toString());
                break;

        }
    }

    /**
     * Adds one ImageButton to the header for each child node under coll-actions in the collection
     * properties, reading name, icon, lmargin and tmargin from each node.
     */
    private void createCollActions(LinearLayout vHeader, int offset) {

        if (dataCollection == null) return;
        if (vHeader == null) return;

        IXmlNode collProperties = dataCollection.getProperties().SelectSingleNode("coll-actions");

        if (collProperties == null) return; //No coll actions defined

        IXmlNodeList lstCollActions = collProperties.getChildNodes();

        if (lstCollActions == null) return;

        if (lstCollActions.count() == 0) return;

        for (int nX = 0; nX < lstCollActions.count(); nX++){
            IXmlNode actionNode = lstCollActions.get(nX);

            String sActionName = actionNode.getAttrValue("name");
            String sActionImageName = actionNode.getAttrValue("icon");
            String sLeftMarginStr = actionNode.getAttrValue("lmargin");
            String sTopMarginStr = actionNode.getAttrValue("tmargin");

            // Both margins are resolved against nWidth; a zero left margin is replaced by 5, which
            // then goes through Utils.toPixels like any other margin.
            int nLeftMargin = Utils.getMarginFromString(getContext(), sLeftMarginStr, nWidth);
            int nTopMargin = Utils.getMarginFromString(getContext(), sTopMarginStr, nWidth);

            if (nLeftMargin == 0)
                nLeftMargin = 5;

            ImageButton buttonAction = new ImageButton(getContext());

            int nButtonSize = ((int) Utils.toPixels(getContext(), 48));

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(nButtonSize,nButtonSize);

            layoutParams.setMargins((int) Utils.toPixels(getContext(), nLeftMargin), (int) Utils.toPixels(getContext(), nTopMargin), 0, 0);

            // Every button is inserted at the same index, directly after the new button, so each
            // later action pushes the earlier ones to its right; the last action in the list ends
            // up nearest the new button.
            vHeader.addView(buttonAction, offset, layoutParams);

            // Without an icon attribute the built-in add_event_48 drawable is used; with one, the
            // file is loaded from the app path with add_event_48 as the fallback.
            if (TextUtils.isEmpty(sActionImageName))
                buttonAction.setBackgroundResource(R.drawable.add_event_48);
            else
                buttonAction.setBackgroundDrawable(DrawUtils.loadExternalResFile(getContext(),
                    dataCollection.getOwnerApp().getAppPath(), sActionImageName, R.drawable.add_event_48));

            // The id range matters: onClick treats any view id from 1 to 999 as a coll action, so
            // action 2 gets id 102 and is routed to executeCollAction, which finds the action by
            // the name kept in the tag.
            buttonAction.setId(nX + 100); //Id de nodo empezando en 100 para poder luego usar id < 1000 para tratarlo como boton custom coll action
            buttonAction.setTag(sActionName); //Se utiliza en el onclick
            buttonAction.setOnClickListener(this);

        }
    }

    /** create calendar header (prev / new / selection)
     *
     * @param grid selected date
     * @param nMode calendar view mode (month / week / day)
     * @param bToolbar have toolbar?
     */
    private void createHeader(Calendar grid, int nMode, boolean bToolbar){
        // After createPagerContent removes all children, the lookup finds nothing unless a view
        // with that id is reachable, and a fresh header is created and inflated here.
        vHeader = (LinearLayout)findViewById(R.id.calendarheader);

        if (vHeader == null){
            vHeader = new LinearLayout(getContext());
            vHeader.setOrientation(LinearLayout.HORIZONTAL);

            addView(vHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutInflater.from(getContext()).inflate(R.layout.calendarviewheader, vHeader, true);
        }

        // Without a toolbar the header stays in the layout but hidden, and none of the buttons get
        // tags or listeners.
        if (!bToolbar) {
            vHeader.setVisibility(View.GONE);
            return;
        }

        vHeader.setVisibility(View.VISIBLE);

        ImageButton voPrev = (ImageButton) vHeader.findViewById(R.id.calendarprev);
        if (voPrev != null){
            voPrev.setTag(grid);
            voPrev.setOnClickListener(this);
        }

        ImageButton voNext = (ImageButton) vHeader.findViewById(R.id.calendarnext);
        if (voNext != null){
            voNext.setTag(grid);
            voNext.setOnClickListener(this);
        }

        ImageButton voNew = (ImageButton) vHeader.findViewById(R.id.calendarnew);

        if (voNew != null){

            // Coll-action buttons are placed in the first header line right after the new button,
            // so that line is expected to exist whenever the new button does.
            LinearLayout vHeaderLayout = (LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline1);
            int indexOfNewButton = vHeaderLayout.indexOfChild(voNew);
            createCollActions(vHeaderLayout, indexOfNewButton + 1);

            voNew.setTag(grid);
            voNew.setOnClickListener(this);

            // Mask bit 1: adding new objects allowed
            if (Utils.checkMask(nCollMask, 1))
                voNew.setVisibility(View.VISIBLE);
            else
                voNew.setVisibility(View.GONE);

        }
        // The icon shows the mode the button will switch to: from day view it offers week, from
        // any other mode it offers day, matching the toggle in onClick.
        ImageButton vSelect1 = (ImageButton) vHeader.findViewById(R.id.calendarsel1);
        if (vSelect1 != null){
            if (nViewMode == CALENDAR_DAY_VIEW)
                vSelect1.setBackgroundResource(R.drawable.calendar_selection_week_48);
            else
                vSelect1.setBackgroundResource(R.drawable.calendar_selection_day_48);

            vSelect1.setTag(grid);
            vSelect1.setOnClickListener(this);
        }
        // Same rule for the second button: from month view it offers week, otherwise month.
        ImageButton vSelect2 = (ImageButton) vHeader.findViewById(R.id.calendarsel2);
        if (vSelect2 != null){
            if (nViewMode == CALENDAR_MONTH_VIEW)
                vSelect2.setBackgroundResource(R.drawable.calendar_selection_week_48);
            else
                vSelect2.setBackgroundResource(R.drawable.calendar_selection_month_48);

            vSelect2.setTag(grid);
            vSelect2.setOnClickListener(this);
        }

        // Example: nWidth 480 uses the second header line and clears the first text; nWidth 800
        // hides the second line and writes into the first.
        bHeaderExtended = nWidth <= 600;

        if (bHeaderExtended) {
            LinearLayout vHeaderLayout = (LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2);
            vHeaderLayout.setVisibility(View.VISIBLE);

            TextView vText1 = (TextView) vHeader.findViewById(R.id.calendarheadertext);
            vText1.setText(null);
        }
        else{
            LinearLayout vHeaderLayout = (LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2);
            vHeaderLayout.setVisibility(View.GONE);
        }

        // Refresh header text
        refreshHeader(grid, nMode);

    }

    /**
     * Each view mode may name its own collection in remote-coll-month, remote-coll-day,
     * remote-coll-week or remote-coll-events; for example week mode with remote-coll-week set
     * loads that collection from the owner app. With no such property, or a null collection, the
     * current collection is returned as it is.
     */
    private static IXoneCollection getRemoteCollection(IXoneCollection currentCollection, int nViewMode) throws Exception {

        IXoneCollection remoteCollection = null;

        if (nViewMode != CALENDAR_MONTH_VIEW) {

            if (nViewMode != CALENDAR_DAY_VIEW) {

                if (nViewMode != CALENDAR_WEEK_VIEW) {

                    if ((nViewMode == CALENDAR_DAYSEVENTS_VIEW) &&
                            (currentCollection != null) &&
                            (!StringUtils.IsEmptyString(currentCollection.CollPropertyValue("remote-coll-events")))) {

                        remoteCollection = currentCollection.getOwnerApp().GetCollection(
                                currentCollection.CollPropertyValue("remote-coll-events"));

                    }
                } else if ((currentCollection != null) &&
                        (!StringUtils.IsEmptyString(currentCollection.CollPropertyValue("remote-coll-week")))) {

                    remoteCollection = currentCollection.getOwnerApp().GetCollection(
                            currentCollection.CollPropertyValue("remote-coll-week"));

                }
            } else if ((currentCollection != null) &&
                    (!StringUtils.IsEmptyString(currentCollection.CollPropertyValue("remote-coll-day")))) {

                remoteCollection = currentCollection.getOwnerApp().GetCollection(
                        currentCollection.CollPropertyValue("remote-coll-day"));

            }
        } else if ((currentCollection != null) &&
                (!StringUtils.IsEmptyString(currentCollection.CollPropertyValue("remote-coll-month")))) {

            remoteCollection = currentCollection.getOwnerApp().GetCollection(
                    currentCollection.CollPropertyValue("remote-coll-month"));

        }

        //Si hay colección remota hay que aplicar los filtros de la actual
        if (remoteCollection != null){

            // The remote collection gets the developed link filter and filter of the current one,
            // so it shows the same subset of records.
            remoteCollection.setLinkFilter(currentCollection.getDevelopedLinkFilter());
            remoteCollection.setFilter(currentCollection.getDevelopedFilter());

            return remoteCollection;

        }
        else
            return currentCollection;

    }


    /**
     * Creates the header and the viewpager; when paging is disabled it registers a touch listener
     * to block user swipes (It doesn't block pagescroll on code)
     * @param clCurrentDate current Calendar date (base for create next and prev ones)
     * @param bPagerEnabled whether the user can swipe between pages
     * @throws Exception
     */
    @SuppressLint("ClickableViewAccessibility")
    private void createPagerContent(Calendar clCurrentDate, boolean bPagerEnabled) throws Exception {

        // Every call starts from an empty layout, so the header and pager are always rebuilt
        // together.
        removeAllViews();

        // show-toolbar defaults to false, so the header is hidden unless the collection enables
        // it.
        boolean bHasToolbar = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("show-toolbar"), false);

        createHeader(clCurrentDate, nViewMode, bHasToolbar);

        vCalendarViewAnimator = new CurlViewPager(getContext());

        addView(vCalendarViewAnimator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        vCalendarViewAnimator.setBackgroundColor(Color.TRANSPARENT);

        // Returning true consumes every touch on the pager, so swipes never reach it while
        // setCurrentItem calls from code still change pages.
        if (!bPagerEnabled)
            vCalendarViewAnimator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

    }

    /**
     * create views (and first (main) view and set content collection)
     * if the collection defines a remote collection for the view mode, it replaces the current content
     *
     * @param coll Contents collection (from x00contents)
     * @param nMode calendar view mode (month / week / day)
     * @throws Exception
     */
    private void createCalendarView(XoneCSSCalendar cssItem, IXoneCollection coll, ArrayList<PropData> lstProps, Calendar clCurrentDate, int nMode,
                                    boolean bIsDayEventVisible, boolean bPagerEnabled, HashMap<String, String> properties) throws Exception {

        // The pager must exist before the adapter is attached, which is why the layout is rebuilt
        // first and the collection resolved for the mode second.
        createPagerContent(clCurrentDate, bPagerEnabled);

        createCalendarView(cssItem, getRemoteCollection(coll, nMode), lstProps, nMode, clCurrentDate, bIsDayEventVisible, properties);

    }

    /**
     * Rebuilds with the current mode, date and flags, re-reading the extended properties each
     * time, and then resolves the visible page so calendarAdapter and the page-selected event
     * follow the new view.
     */
    private void rebuildCalendarView() throws Exception {
        createCalendarView(cssItem, dataCollection, lstPropData, currentViewDate, nViewMode,
                bIsDayEventVisible, bAllowPageSwipe, createProperties(dataObject, sPropName));
        onPageSelected(vCalendarViewAnimator.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        try {

            // Coll-action buttons carry ids 100 and up, so this range check must come before the
            // layout id comparisons.
            if ((v.getId() > 0) && (v.getId() < 1000)){

                executeCollAction(v);

            }
            else if (v.getId() == R.id.calendarnew){

                editItem(null);

            }
            else if (v.getId() == R.id.calendarsel1){
                // Day view switches to week; week, month and day-events views switch to day.
                if (nViewMode == CALENDAR_DAY_VIEW) nViewMode = CALENDAR_WEEK_VIEW;
                else nViewMode = CALENDAR_DAY_VIEW;
                rebuildCalendarView();
            }
            else if (v.getId() == R.id.calendarsel2){
                // Month view switches to week; every other mode switches to month.
                if (nViewMode == CALENDAR_MONTH_VIEW) nViewMode = CALENDAR_WEEK_VIEW;
                else  nViewMode = CALENDAR_MONTH_VIEW;
                rebuildCalendarView();
            }

        }
        catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Runs the action named in the button tag only after confirming the collection's coll-actions
     * node has an action child with that name attribute; an empty tag, no collection or no match
     * returns silently.
     */
    private void executeCollAction(View v) {

        String sActionName = (String) v.getTag();

        // Chequear que haya un nombre de action en el tag
        if (TextUtils.isEmpty(sActionName)) return;

        // Chequear que haya una coll cargada
        if (dataCollection == null) return;

        // Chequear que esa action esté dentro de las definiciones del coll-actions
        IXmlNode collProperties = dataCollection.getProperties().SelectSingleNode("coll-actions");

        if (collProperties == null) return; //No coll actions defined

        if (collProperties.SelectSingleNode("action", "name", sActionName) == null) return; //Action with this name not exists

        // Ejecuto la action
        try {

            dataCollection.ExecuteAction(sActionName);

            // An object popped from the owner app after the action is opened for editing through
            // the parent, which is cast to IXoneActivity for that.
            IXoneObject xoneObject = (IXoneObject) dataCollection.getOwnerApp().PopValue();

            if (xoneObject != null) {
                IXoneActivity activity = (IXoneActivity) vParent;
                activity.editCustomObject(xoneObject);
            }

        } catch (Exception e) { // Capturar el error y mostrar el problema

            //Si se cortó por parada del usuario no reportarlo
            if ((dataCollection != null) && (dataCollection.getOwnerApp().getError() != null)
                    && (dataCollection.getOwnerApp().getError().getNumber() == -8100))
                return;

            // Other failures are shown as a short error message through the UI handler instead of
            // being thrown to the click handler.
            ErrorsJobs.ErrorMessage(handler, Toast.LENGTH_SHORT, "Error", e.getMessage());

        }

    }

    /**
     * Starts the EditView activity for the collection: an empty or null id asks for a new object,
     * otherwise the object with that ID is opened; the parent must be an Activity for the cast and
     * startActivityForResult.
     */
    private void editItem(String sID){
        if (bIsEditOneObject == true) return;
        try {
            bIsEditOneObject = true;
            Intent intent = new Intent();
            intent.setClassName(((Activity)vParent).getPackageName(), "com.pelvera.android.framework.EditView");
            intent.setAction("android.intent.action.MAIN");

            intent.putExtra("collname", dataCollection.getName());

            if (TextUtils.isEmpty(sID)){
                intent.putExtra("newobject", true);
            }
            else{
                intent.putExtra("ID", sID);
            }

            intent.putExtra("locked", false);

            ((Activity)vParent).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);

        }
        finally {
            bIsEditOneObject = false;
        }
    }

    /**
     * Looks up the events listed for the date in the grid adapter's item map and returns the ID of
     * the one at position nEvent; a missing list, a negative index or an index past the end gives
     * null, which editItem treats as a new object.
     */
    @Nullable
    private String getIdFromEvent(Calendar date, int nEvent) {

        List<ListCalendarItemsProperties> lstEvents = calendarAdapter.getListItems().get(date);

        if (lstEvents == null) return null;

        if (nEvent < 0) return null;

        if (lstEvents.size() <= nEvent) return null; //Check if selected event not under any event

        ListCalendarItemsProperties item = lstEvents.get(nEvent);

        if (item == null) return null;

        return item.getsID();

    }

    private void showEvent(Calendar date, int nEvent){

        editItem(getIdFromEvent(date, nEvent));

    }

    /**
     * Returns false when no ondateselected event is defined, so the caller falls back to its mode
     * change or edit; otherwise it queues the event with date, hour and event index and returns
     * true.
     */
    private boolean checkDateSelected(Calendar clDate, int nHour, int nEvent) {

        if (!bOnDateSelected) return false;

        EditExecuteCollActionAsyncTask task = new EditExecuteCollActionAsyncTask(getApp(), vParent.getXoneActivity(),
                dataCollection, handler, CALENDAR_EVENT_ONDATESELECTED, clDate, nHour, nEvent);

        // The serial executor keeps these tasks in order, one after another, on API levels that
        // have executeOnExecutor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

        return true;

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * The grid is redrawn first; cell views go to the grid handler and any other view is treated
     * as a row of the day-events list.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {

        try {
            if (calendarAdapter != null)
                calendarAdapter.notifyDataSetChanged();

            if (!(v instanceof XoneCalendarCellView))
                doListViewClick(v);

            if (v instanceof XoneCalendarCellView)
                doGridClick((XoneCalendarCellView) v);
        }
        catch (Exception e) {
            handleError(e);
        }

    }

    /**
     * Rows in the day-events list carry the object ID as a String tag; other tags or no tag are
     * ignored.
     */
    private void onItemClickDayEvents(View v){

        Object oTag = v.getTag();

        if (oTag == null) return;

        if (oTag instanceof String)
            editItem((String) oTag);

    }

    /**
     * Matching is case-insensitive: Week gives CALENDAR_WEEK_VIEW, event gives
     * CALENDAR_DAYSEVENTS_VIEW, and an empty or unknown value gives month view.
     */
    private static int getInternalViewMode(IXoneObject dataObject, String sPropName ) throws Exception {

        String propValue = dataObject.FieldPropertyValue(sPropName, "calendar-viewmode");

        if (!TextUtils.isEmpty(propValue)) {

            switch (propValue.toLowerCase()) {

                case CALENDAR_VIEWMODE_DAY:
                    return CALENDAR_DAY_VIEW;

                case CALENDAR_VIEWMODE_WEEK:
                    return CALENDAR_WEEK_VIEW;

                case CALENDAR_VIEWMODE_EVENTS:
                    return CALENDAR_DAYSEVENTS_VIEW;

            }

        }

        return CALENDAR_MONTH_VIEW;

    }

    /**
     * Builds the control from a PropData; unlike the XoneDataLayout path it does not register with
     * the parent, apply padding or set layout parameters, and it falls back to the parent size
     * when width or height resolve to zero or less.
     */
    public void createView(Context context, IXoneAndroidApp appRuntime, IEditBaseContent editExternal, IXoneObject xoneObject,
                           PropData propData, IXoneCSSBaseObject xoneControlStyle,
                           int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight /*FormFactor info*/
                           ) throws Exception {

        // Flag para controlar si ya se cargó el control y el refresh no debe hacer nada.
        bIsCreated = false;

        clickViewDate = null;

        setBackgroundColor(Color.TRANSPARENT);

        // A style of another type is discarded and a XoneCSSCalendar is built from the object and
        // property instead.
        if (xoneControlStyle instanceof XoneCSSCalendar)
            cssItem = (XoneCSSCalendar) xoneControlStyle;
        else
            cssItem = null;

        if (cssItem == null)
            cssItem = new XoneCSSCalendar(xoneObject, propData);

        sPropName = propData.getPropName();
        dataObject = xoneObject;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        nWidth = Utils.getDimensionFromString(context, xoneObject.FieldPropertyValue(sPropName, "width"), appRuntime.getBaseWidth(),
                nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(context, xoneObject.FieldPropertyValue(sPropName, "height"), appRuntime.getBaseHeight(),
                nParentHeight, nScreenHeight);

        if (nWidth <= 0)
            nWidth = nParentWidth;

        if (nHeight <= 0)
            nHeight = nParentHeight;

        handler = editExternal.getUiHandler();
        vParent = editExternal;

        nViewMode = getInternalViewMode(xoneObject, sPropName);

        setOrientation(LinearLayout.VERTICAL);

        sContentsName = getContentName(xoneObject, sPropName);

        if (lstPropData == null)
            lstPropData = new ArrayList<PropData>();
        else
            lstPropData.clear();

        // With no contents collection the method returns before any pager exists, and bIsCreated
        // stays false.
        dataCollection = dataObject.Contents(sContentsName);

        if (dataCollection == null) return;

        String sCollMask = dataCollection.CollPropertyValue("editmask");

        // On the first creation the kept value is the field's initial 0.
        try {

            if (StringUtils.IsEmptyString(sCollMask))
                nCollMask = 255;
            else
                nCollMask = Integer.valueOf(sCollMask);

        } catch (NumberFormatException exception) {
            //Cadena inválida, se mantiene el valor anterior
        }

        // Script event nodes are read once here; changing the collection's properties later has no
        // effect until the control is created again.
        xmlOnCellDraw = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONCELLDRAW);
        bOnPageSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        lstPropData = CollectionViewUtils.getListNodes(dataCollection, 4);

        setOnLongClickListener(this);

        // Today with the time zeroed is the starting page; the same object is kept in
        // currentViewDate.
        Calendar clCurrentDate = Calendar.getInstance();
        ObjUtils.ZeroCalendarTime(clCurrentDate);

        currentViewDate  =clCurrentDate; //Copiar fecha seleccionada

        bIsDayEventVisible = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "show-events"), false);

        // Creation and refresh(IXoneObject, PropData) both read paging-enabled (default true).
        bAllowPageSwipe = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

        createCalendarView(cssItem, dataCollection, lstPropData, clCurrentDate, nViewMode,
                bIsDayEventVisible, bAllowPageSwipe, createProperties(xoneObject, propData.getPropName()));

        // Resolves the first page so calendarAdapter is set and onpageselected can run before the
        // control reports itself as created.
        onPageSelected(vCalendarViewAnimator.getCurrentItem());

        bIsCreated = true;

    }

    /**
     * re-create view (after change view mode (month / week / day)
     *
     * @param xoneObject xonedocument manager
     * @param propData current prop data
     * @throws Exception
     */
    public void refresh(IXoneObject xoneObject, PropData propData) throws Exception {

        // Only a changed calendar-viewmode triggers a full rebuild; otherwise the lighter refresh
        // keeps the pager and reloads its data.
        if (nViewMode != getInternalViewMode(xoneObject, propData.getPropName())) {

            nViewMode = getInternalViewMode(xoneObject, propData.getPropName());

            // Keep the current date, without time
            Calendar clCurrentDate = currentViewDate;
            // currentViewDate is the same object, so zeroing the time here changes the stored date
            // in place.
            ObjUtils.ZeroCalendarTime(clCurrentDate);
            currentViewDate = clCurrentDate;

            bIsDayEventVisible = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "show-events"), false);

            bAllowPageSwipe = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

            createCalendarView(cssItem, dataCollection, lstPropData, clCurrentDate, nViewMode,
                    bIsDayEventVisible, bAllowPageSwipe, createProperties(xoneObject, propData.getPropName()));

            onPageSelected(vCalendarViewAnimator.getCurrentItem());

        } else {

            refresh();

        }

    }

    /**
     * Returns the default when there is no object, no property name, or the attribute is empty, so
     * an empty attribute behaves like a missing one.
     */
    private static String getSafeFieldPropertyValue(IXoneObject xoneObject, String sPropName,
                                                    String sAttrName, String sDefaultValue) throws Exception {

        if ((xoneObject == null)
                || TextUtils.isEmpty(sPropName)
                || TextUtils.isEmpty(xoneObject.FieldPropertyValue(sPropName, sAttrName))) return sDefaultValue;

        return xoneObject.FieldPropertyValue(sPropName, sAttrName);

    }

    /**
     * Builds the map of extended settings for the pager adapter, filling each missing value from
     * the paired default; for example an unset day-cell-height becomes "80".
     */
    private static HashMap<String, String> createProperties(IXoneObject xoneObject, String sPropName) throws Exception {

        HashMap<String, String> mapResult = new HashMap<String, String>();

        for (int nX = 0; nX < extendedProperties.length; nX++) {

            String sValue = getSafeFieldPropertyValue(xoneObject, sPropName, extendedProperties[nX], extendedDefault[nX]);
            mapResult.put(extendedProperties[nX], sValue);

        }

        return mapResult;

    }

    @Override
    public boolean isCreated() {

        return bIsCreated;

    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {

        return this.cssItem;

    }

    /**
     * Does nothing without an onpageselected node or a resolved grid adapter; otherwise it stores
     * the adapter's selected date in currentViewDate and passes it with the month, first date and
     * day count to a serial background task.
     */
    private void doExecuteNodePageSelected(){

        if (!bOnPageSelected) return;

        // Si está el evento, ejecutar en background el event respectivo
        if (calendarAdapter == null) return;

        currentViewDate = calendarAdapter.getSelectedItem();
        int nCurrentMonth = calendarAdapter.getCurrentMonth();
        int nTotalDays = calendarAdapter.getTotalDays();
        Calendar clDateFrom = calendarAdapter.getDateFrom();

        EditExecuteCollActionAsyncTask task = new EditExecuteCollActionAsyncTask(getApp(), vParent.getXoneActivity(),
                dataCollection, handler, CALENDAR_EVENT_ONPAGESELECTED, currentViewDate, nCurrentMonth, clDateFrom, nTotalDays);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            task.execute();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


    }

    /**
     * Resolves the visible page, finds its grid by the ##GRIDVIEW## tag and keeps that grid's
     * adapter in calendarAdapter; pages without a grid leave calendarAdapter unchanged and fire no
     * event.
     */
    @Override
    public void onPageSelected(int position) {

        PagerAdapter pagerAdapter = vCalendarViewAnimator.getAdapter();

        if (pagerAdapter == null) return;

        // instantiateItem is used to fetch the page view for the position from the adapter.
        Object oView = pagerAdapter.instantiateItem(vCalendarViewAnimator, position);

        if (!(oView instanceof ViewGroup)) return;

        ViewGroup viewGroupPage = (ViewGroup) oView;

        View viewGridPage = viewGroupPage.findViewWithTag("##GRIDVIEW##");

        if (!(viewGridPage instanceof GridView)) return;

        calendarAdapter = (XoneCalendarGridAdapter) ((GridView) viewGridPage).getAdapter();

        if (calendarAdapter == null) return;

        if (clickViewDate != null){

            // The pending tap is applied only when the page shows the tapped date's month;
            // otherwise it waits for a later page change.
            if (calendarAdapter.getCurrentMonth() == clickViewDate.get(Calendar.MONTH)){

                calendarAdapter.setSelectedItem(clickViewDate);
                clickViewDate = null;

            }

        }

        doExecuteNodePageSelected();

    }

    @Override
    public void onPageScrollStateChanged(int state) {


    }

    @Override
    public void setExternalEnabled(boolean status) {
        return;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Reloads the events of the visible page in the background; the pager must already have an
     * adapter, and pages without a tagged grid are skipped.
     */
    public void refreshDataset() throws Exception {

        PagerAdapter pagerAdapter = vCalendarViewAnimator.getAdapter();
        Object oView = pagerAdapter.instantiateItem(vCalendarViewAnimator, vCalendarViewAnimator.getCurrentItem());

        if (!(oView instanceof ViewGroup)) return;

        ViewGroup viewGroup = (ViewGroup) oView;

        View viewGrid = viewGroup.findViewWithTag("##GRIDVIEW##");

        if (!(viewGrid instanceof GridView)) return;

        XoneCalendarGridAdapter adapter = (XoneCalendarGridAdapter) ((GridView) viewGrid).getAdapter();

        if (adapter != null){
            int iValorActual = adapter.getCurrentMonth();

            if (vCalendarViewAnimator.getAdapter() instanceof XoneCalendarAdapter){

                XoneCalendarAdapter calAdapter = (XoneCalendarAdapter)  vCalendarViewAnimator.getAdapter();
                // With a XoneCalendarAdapter the key value is the selected date's field for the
                // adapter's calendar type instead of the month.
                iValorActual = adapter.getSelectedItem().get(calAdapter.getCalendarType());

            }

            // The records limit comes from records-limit on the data collection, 100 when absent,
            // and the datefrom property is resolved from the list properties for the query.
            XOneCalendarDataAsyncTask task = new XOneCalendarDataAsyncTask(getContext(), handler, adapter, adapter.getDataColl(), adapter.getListItems(), null, null, lstPropData,
                    XoneRuntimeUtils.getPropFromAttrValue(adapter.getDataColl(), lstPropData, CALENDAR_PROP_DATEFROM, true, false, true), null,
                    nHeight, NumberUtils.SafeToInt(adapter.getDataColl().CollPropertyValue("records-limit"), 100));

            // Tasks are keyed by collection name and that value, for example a name plus ##5##, so
            // runTask can tell requests for different pages apart.
            XoneCalendarViewFactory.runTask(adapter.getDataColl().getName() + "##" + iValorActual + "##", task, false);

        }
    }

    /**
     * Layout-driven creation: stores the context objects and sizes, keeps the style only when it
     * is a XoneCSSCalendar, and leaves the rest to init.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp appRuntime, IEditBaseContent editExternal, IXoneObject xoneObject,
                           XoneDataLayout dataLayout, Boolean bCreateForExternalEdition, Boolean bCreateScrollable,
                           Boolean bAllowEdition, Boolean bHasToolbar, IXoneCSSBaseObject xoneControlStyle,
                           int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                           int nFormMask, List<FrameBitmapData> lstBitmapData, int nZoomX, int nZoomY
    ) throws Exception {

        this.vParent = editExternal;
        this.dataObject = xoneObject;
        this.dataLayout = dataLayout;

        if (xoneControlStyle instanceof XoneCSSCalendar)
            this.cssItem = (XoneCSSCalendar) xoneControlStyle;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // The property name comes from the layout's PropData, so dataLayout must be set before
        // init runs.
        sPropName = this.dataLayout.getPropData().getPropName();
        handler = editExternal.getUiHandler();

        init();

    }

    /**
     * Registers with the parent, resolves size, mode and collection settings, builds the pager,
     * then applies padding and zoomed layout parameters and tags the view with its property name.
     */
    private void init() throws Exception {

        vParent.addViewToContentList(this);

        // Mientras no tenga nada definido empiezo con color transparente
        setBackgroundColor(Color.TRANSPARENT);

        XonePropData propData = dataLayout.getPropData();
        if (cssItem == null)
            this.cssItem = new XoneCSSCalendar(dataObject, propData);

        nWidth = Utils.getDimensionFromString(this.getContext(), dataObject.FieldPropertyValue(sPropName, "width"), getApp().getBaseWidth(),
                nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(this.getContext(), dataObject.FieldPropertyValue(sPropName, "height"), getApp().getBaseHeight(),
                nParentHeight, nScreenHeight);

        // Here a zero or negative size falls back to the screen size, not the parent size used by
        // the other createView.
        if (nWidth <= 0)
            nWidth = nScreenWidth;

        if (nHeight <= 0)
            nHeight = nScreenHeight;

        nViewMode = getInternalViewMode(dataObject, sPropName);

        this.setOrientation(LinearLayout.VERTICAL);

        sContentsName = getContentName(dataObject, sPropName);

        if (lstPropData == null)
            lstPropData = new ArrayList<PropData>();
        else
            lstPropData.clear();

        dataCollection = dataObject.Contents(sContentsName);

        if (dataCollection == null) return;

        String sCollMask = dataCollection.CollPropertyValue("editmask");

        try {
            if (StringUtils.IsEmptyString(sCollMask))
                nCollMask = 255;
            else
                nCollMask = Integer.valueOf(sCollMask);
        } catch (NumberFormatException exception) {
            //Cadena inválida, se mantiene el valor anterior
        }

        xmlOnCellDraw = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONCELLDRAW);

        bOnPageSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        lstPropData = CollectionViewUtils.getListNodes(dataCollection, 4);

        setOnLongClickListener(this);

        Calendar clCurrentDate = Calendar.getInstance();
        ObjUtils.ZeroCalendarTime(clCurrentDate);

        currentViewDate  =clCurrentDate; //Copiar fecha seleccionada

        bIsDayEventVisible = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-events"), false);

        bAllowPageSwipe = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

        createCalendarView(cssItem, dataCollection, lstPropData, clCurrentDate, nViewMode,
                bIsDayEventVisible, bAllowPageSwipe, createProperties(dataObject, propData.getPropName()));

        onPageSelected(vCalendarViewAnimator.getCurrentItem());

        bIsCreated = true;

        // Padding and layout parameters are applied after the pager is built, and are skipped when
        // the collection is missing because of the early return above.
        ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nWidth, nHeight, nScreenWidth, nScreenHeight,
                nZoomX, nZoomY);

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // Width and height are scaled by the zoom factors; existing parameters are reused so their
        // other settings are kept.
        if (layoutParams == null)
            layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        else {
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }

        setLayoutParams(layoutParams);

        setTag(sPropName);

    }

    /**
     * Creates the control the first time, while bIsCreated is false, and refreshes it with the
     * layout's PropData afterwards.
     */
    @Override
    public void Refresh(Context mainContext, IXoneAndroidApp appRuntime, IEditBaseContent editBaseContent, IXoneObject xoneObject,
                        XoneDataLayout dataLayout, Boolean bCreateScrollable, IXoneCSSBaseObject xoneControlStyle,
                        int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                        int nFormMask, List<FrameBitmapData> lstBitmapData, int nZoomX, int nZoomY
    ) throws Exception {
        this.dataLayout = dataLayout;

        if (bIsCreated == false)
            createView(mainContext, appRuntime, editBaseContent, xoneObject, dataLayout, false, false, false,
                    bCreateScrollable, xoneControlStyle, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    nFormMask, lstBitmapData, nZoomX, nZoomY);
        else {
            refresh(xoneObject, dataLayout.getPropData());
        }
    }

    /**
     * Drops the references to data, views and adapters so the control no longer holds them; after
     * this, refresh or click paths that use the pager or collection cannot run.
     */
    @Override
    public boolean dispose() {

        sContentsName = null;
        sPropName = null;

        vHeader = null;

        dataObject = null;

        if (lstPropData != null) {
            lstPropData.clear();
            lstPropData = null;
        }

        handler = null;
        vParent = null;
        dataCollection = null;

        vCalendarViewAnimator = null;
        currentViewDate = null;
        calendarAdapter = null;
        xmlOnCellDraw = null;
        cssItem = null;

        pagerAdapter = null;

        return true;

    }

    private void doListViewClick(View v) {

        onItemClickDayEvents(v);

    }

    /**
     * Handles a tap on a calendar cell: stores the date and hour in the DATECALENDAR and
     * TIMECALENDAR collection variables, marks the date as selected, and keeps it in clickViewDate
     * for the next page resolution.
     */
    private void doGridClick(XoneCalendarCellView viewEvent) throws Exception {

        Calendar selectedDate;
        selectedDate = (Calendar) viewEvent.getTag();
        if (selectedDate == null) return;

        currentViewDate  = viewEvent.getDate();
        clickViewDate = currentViewDate; //Copiar fecha seleccionada
        dataCollection.setVariables("DATECALENDAR", currentViewDate);
        dataCollection.setVariables("TIMECALENDAR", viewEvent.getSelectedHour());
        int nEvent = viewEvent.getSelectedEvent();

        if (calendarAdapter != null)
            calendarAdapter.setSelectedItem(currentViewDate);

        // Before change view mode, send CALENDAR_EVENT_ONDATESELECTED event to collection
        if (!checkDateSelected(currentViewDate, viewEvent.getSelectedHour(), nEvent)) {

            // Runs only when no ondateselected event took the tap; day-events mode has no case
            // here, so a tap there only updates the selection.
            switch (nViewMode) {

                case CALENDAR_MONTH_VIEW: {

                    // A month tap opens day view when default-day-view is day and the day-events
                    // view for any other value.
                    String sReplaceType = dataCollection.CollPropertyValue("default-day-view");

                    if (TextUtils.equals(CALENDAR_VIEWMODE_DAY, sReplaceType))
                        nViewMode = CALENDAR_DAY_VIEW;
                    else
                        nViewMode = CALENDAR_DAYSEVENTS_VIEW;

                    rebuildCalendarView();

                    break;

                }

                case CALENDAR_DAY_VIEW: {

                    // A non-negative event index means a tap on an event, which opens that record;
                    // a tap on empty space starts a new record.
                    if (nEvent >= 0)
                        showEvent(selectedDate, nEvent);
                    else
                        editItem(null);

                    break;

                }

                case CALENDAR_WEEK_VIEW: {
                    if (nEvent >= 0)
                        showEvent(selectedDate, nEvent);
                    else{
                        // Week taps on empty space drill down to day view instead of creating a
                        // record.
                        nViewMode = CALENDAR_DAY_VIEW;
                        rebuildCalendarView();
                    }

                    break;
                }

            }

        }

        // The grid is redrawn after every tap so the new selection shows even when nothing else
        // changed.
        if (calendarAdapter != null)
            calendarAdapter.notifyDataSetChanged();

    }

    /**
     * The application context is expected to implement IXoneAndroidApp; the cast fails otherwise.
     */
    @NonNull
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /***
     * Capturar y convertir a eventos de Edicion los errores que se vayan produciendo
     * (Se utiliza en los callbacks de Click y Select para poder retornar el error
     * al usuario (XOneException), y no quedarnos con el error en consola.
     *
     * @param error Error origen
     */
    private void handleError(@NonNull Throwable error) {

        // Errors go to the hosting activity when it implements IXoneActivity, otherwise they are
        // only printed.
        if (error == null) return;

        Context context = getContext();

        if (context instanceof IXoneActivity)
            ((IXoneActivity) context).handleError(error);
        else
            error.printStackTrace();

    }

    /**
     * Moves the pager by moveStep pages, posting the move when not on the UI thread, and returns
     * calendarAdapter's month plus the step wrapped once into 0 to 11; for example month 11 with
     * step 1 gives 12, which becomes 0. Without a pager, adapter or grid adapter it returns 0.
     */
    private int doInternalMoveCalendar(final int moveStep){

        if (vCalendarViewAnimator == null) return 0;

        PagerAdapter adapter = vCalendarViewAnimator.getAdapter();

        if (adapter == null) return 0;

        if (Utils.isUiThread())
            vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + moveStep, true);
        else
            post(new Runnable() {
                @Override
                public void run() {
                    vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + moveStep, true);
                }
            });

        if (calendarAdapter == null) return 0;

        int iValorActual = calendarAdapter.getCurrentMonth() + moveStep;

        if (iValorActual < 0)
            iValorActual = 11;
        else if (iValorActual > 11)
            iValorActual = 0;

        return iValorActual;

    }

    /**
     * Script entry point; the first parameter is the step, 1 when absent, so moveNext(2) moves two
     * pages forward.
     */
    @ScriptAllowed
    public int moveNext(final Object... parameters) {

        final int moveStep = Utils.SafeGetParameter(parameters, 0, 1);

        return doInternalMoveCalendar(moveStep);

    }

    /**
     * Same as moveNext with a default step of -1; a positive parameter moves forward.
     */
    @ScriptAllowed
    public int movePrevious(final Object... parameters) {

        final int moveStep = Utils.SafeGetParameter(parameters, 0, -1);

        return doInternalMoveCalendar(moveStep);

    }

    /**
     * Month index before the shown one, where 0 wraps to 11; 0 when no page has been resolved.
     */
    @ScriptAllowed
    public int getPreviousMonth(){

        if (calendarAdapter == null) return 0;

        int iValorActual = calendarAdapter.getCurrentMonth() - 1;

        if (iValorActual < 0)
            iValorActual = 11;

        return iValorActual;

    }



    /**
     * Month index of the shown page as the grid adapter reports it, 0 to 11 when it follows
     * Calendar.MONTH.
     */
    @ScriptAllowed
    public int getMonth(){

        if (calendarAdapter == null) return 0;

        int iValorActual = calendarAdapter.getCurrentMonth();

        return iValorActual;

    }


    /**
     * Month index after the shown one, where 11 wraps to 0.
     */
    @ScriptAllowed
    public int getNextMonth(){

        if (calendarAdapter == null) return 0;

        int iValorActual = calendarAdapter.getCurrentMonth() + 1;

        if (iValorActual > 11)
            iValorActual = 0;

        return iValorActual;

    }

    /**
     * Returns the full month name for the month before the shown page, in the locale given by the
     * optional language tag.
     */
    @ScriptAllowed
    public String getStringPreviousMonth(Object... parameters){
        final int month;
        String language = Utils.SafeGetParameter(parameters, 0, null);

        if (calendarAdapter == null) return "";

        month = calendarAdapter.getCurrentMonth() - 1;

        Locale locale = null;
        // The language tag is used only on Lollipop and later, where Locale.forLanguageTag exists;
        // otherwise, or when empty, the default locale applies.
        if (!TextUtils.isEmpty(language) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            locale = Locale.forLanguageTag(language);

        if (locale == null)
            locale = Locale.getDefault();

        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();

        // A month of -1, from January, wraps to index 11 of the names array.
        return months[month < 0 ? 11 : month];

    }

    @ScriptAllowed
    public String getStringMonth(Object... parameters){
        final int month;
        String language = Utils.SafeGetParameter(parameters, 0, null);

        if (calendarAdapter == null) return "";

        month = calendarAdapter.getCurrentMonth();

        Locale locale = null;
        if (!TextUtils.isEmpty(language) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            locale = Locale.forLanguageTag(language);

        if (locale == null)
            locale = Locale.getDefault();

        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();

        // No wrapping is needed here; the index is the adapter's current month as it stands.
        return months[month];

    }

    @ScriptAllowed
    public String getStringNextMonth(Object... parameters){
        final int month;
        String language = Utils.SafeGetParameter(parameters, 0, null);

        if (calendarAdapter == null) return "";

        month = calendarAdapter.getCurrentMonth() + 1;

        Locale locale = null;
        if (!TextUtils.isEmpty(language) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            locale = Locale.forLanguageTag(language);

        if (locale == null)
            locale = Locale.getDefault();

        DateFormatSymbols dfs = new DateFormatSymbols(locale);
        String[] months = dfs.getMonths();

        // A month of 12, from December, wraps to index 0.
        return months[month > 11 ? 0 : month];

    }

}
