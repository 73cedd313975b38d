/*
 * Builds month and week calendar views. Each is a vertical stack of a weekday header row and a
 * grid of day cells, wrapped in an outer layout whose orientation follows layoutId. Both builders
 * first find the first displayed date by stepping back to the calendar's first day of the week.
 * They then narrow the data collection, or a clone of it, to the displayed date range, attach a
 * XoneCalendarGridAdapter, and start a XOneCalendarDataAsyncTask that receives the same day-items
 * map as that adapter. Tasks go through runTask, which keeps one entry per id in a static map and
 * cancels a running task when a new one with the same id starts. Options such as column count,
 * header mask, cloning and record limit are read from a string map through getSafeListValue.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class XoneCalendarViewFactory {
    private static final String SYS_DATE_FROM = "##SYS_DATEFROM##";
    private static final String SYS_DATE_TO = "##SYS_DATETO##";

    /**
     * Shared by every view built here and keyed by task id. runTask only overwrites entries, so
     * each id keeps its most recent task.
     */
    public static final HashMap<String, XOneCalendarDataAsyncTask> asyncTasksList = new HashMap<>();

    /**
     * Ejecuta la tarea registrándola con taskId; si hay otra tarea con el mismo id en curso, la cancela.
     * Hay dos tipos de ejecución, una paralela (bValue true) y otra secuencial (bValue false).
     */
    public static void runTask(String taskId, XOneCalendarDataAsyncTask xocTask, boolean bValue)  {
        // Only a task whose status is RUNNING is cancelled; a PENDING task with the same id is not
        // cancelled here, just dropped from the map.
        XOneCalendarDataAsyncTask oldTask = asyncTasksList.get(taskId);
        if ((oldTask != null) && (oldTask.getStatus() == AsyncTask.Status.RUNNING))
            oldTask.cancel(true);

        asyncTasksList.put(taskId, xocTask);

        // Both calls in this file pass false, so month and week loads queue on the serial executor
        // one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bValue)
                xocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]); // paralelo
            else
                xocTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]); // secuencial
        } else {
            xocTask.execute(new Void[0]);
        }
    }

    /**
     * @param tag , tag unico del asynctask
     */
    public static LinearLayout createCalendarGridMonthView(
            Context context, Handler handler, XoneCSSCalendar cssItem,
            String tag, IXoneCollection collection, ArrayList<PropData> lFields,
            Calendar origin, boolean hasDual, int layoutId, int columnWidth, final int rowHeight,
            AdapterView.OnItemClickListener itemClickListener,
            HashMap<String,String> optionsList, IXmlNode element)
            throws Exception {

        // Cloned so the caller's origin is left unchanged while this copy moves to the first of
        // its month at midnight.
        Calendar nFirstInMonth = (Calendar) origin.clone();
        nFirstInMonth.set(Calendar.DAY_OF_MONTH, 1);

        nFirstInMonth.set(Calendar.HOUR_OF_DAY, 0);
        nFirstInMonth.set(Calendar.MINUTE, 0);
        nFirstInMonth.set(Calendar.SECOND, 0);
        // Calendar applies set calls lazily; reading the time forces the fields to be recomputed
        // before the next calculation.
        nFirstInMonth.getTimeInMillis();

        // Last day of the month, moved forward to the end of its week
        Calendar nLastInMonth = (GregorianCalendar) GregorianCalendar.getInstance();
        nLastInMonth.setTime(nFirstInMonth.getTime());
        nLastInMonth.set(Calendar.DAY_OF_MONTH, nFirstInMonth.getActualMaximum(Calendar.DATE));

        nLastInMonth.getTimeInMillis();

        // The actual maximum of DAY_OF_WEEK is 7 (Saturday), so this loop walks forward to the
        // Saturday of the last week.
        int nLastDayInWeek = nLastInMonth.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (nLastInMonth.get(Calendar.DAY_OF_WEEK) < nLastDayInWeek)
            nLastInMonth.add(Calendar.DAY_OF_MONTH, 1);

        nLastInMonth.getTimeInMillis();
        // Shifts by the first weekday minus one: with a Monday start (2) the end moves one day to
        // Sunday, and with a Sunday start (1) it stays on Saturday.
        nLastInMonth.add(Calendar.DAY_OF_YEAR, nLastInMonth.getFirstDayOfWeek() - 1);
        nLastInMonth.getTimeInMillis();

        // First day displayed in the calendar
        Calendar trimmedDateStart = nFirstInMonth;
        // Loop through the days (backwards) until we reach the first day of the week
        int nDayWeek = nFirstInMonth.getFirstDayOfWeek();
        // trimmedDateStart is the same object as nFirstInMonth, so stepping back moves both. E.g.
        // a month starting on Wednesday with a Monday week start steps back two days to Monday.
        while (trimmedDateStart.get(Calendar.DAY_OF_WEEK) != nDayWeek ) {
            trimmedDateStart.add(Calendar.DAY_OF_MONTH, -1);
        }
        trimmedDateStart.getTimeInMillis();

        LinearLayout layoutTopView = new LinearLayout(context);
        layoutTopView.setBackgroundColor(Color.TRANSPARENT);

        if (layoutId == 1)
            layoutTopView.setOrientation(LinearLayout.VERTICAL);
        else
            layoutTopView.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout view = new LinearLayout(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOrientation(LinearLayout.VERTICAL);

        // The header defaults to 7 columns and mask 1, which shows weekday names only.
        int nDaysperRow = NumberUtils.SafeToInt(getSafeListValue(optionsList, "month-days", "7"));
        int nViewMask = NumberUtils.SafeToInt(getSafeListValue(optionsList, "month-show-header-mask", "1"));

        XoneCalendarGridFixHeader xGridView = new XoneCalendarGridFixHeader(context, trimmedDateStart, nViewMask, cssItem, nDaysperRow);
        view.addView(xGridView);

        GridView gridview = new GridView(context);
        gridview.setBackgroundColor(Color.TRANSPARENT);
        gridview.setOnItemClickListener(itemClickListener);

        // The day grid is fixed at 7 columns whatever month-days says; month-days sizes only the
        // header.
        gridview.setNumColumns(7);
        gridview.setTag("##GRIDVIEW##");

        // Inclusive day count from the first to the last displayed date, rounded up to whole
        // weeks: a 36-day span gives nDays 5 and is raised to 42 cells, while 35 stays 35.
        int nTemp = (int) ((nLastInMonth.getTimeInMillis()-trimmedDateStart.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
        int nDays = nTemp / 7;
        if (nDays * 7 < nTemp)
            nTemp = (nDays + 1) * 7;

        IXoneCollection clone;
        // Cloning is on by default for months, so the filters and macros go on a copy and the
        // caller's collection keeps its own.
        if (StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(optionsList, "use-clone", "true")), true)) {
            clone = collection.CreateClone();
        }
        else
            clone = collection;

        // Name of the date property used to filter and sort. If none is found, or there is no
        // collection, the outer layout is returned with no children.
        String sDateFrom = XoneRuntimeUtils.getPropFromAttrValue(clone, lFields, "datefrom", true, false, true);

        if ((!TextUtils.isEmpty(sDateFrom)) && (clone != null)) {

            // The end bound is the start plus nTemp days, the day after the last cell. E.g. 35
            // cells from a Monday end on the Monday five weeks later, and the filter matches that
            // day too.
            Calendar nLastDay = (Calendar) trimmedDateStart.clone();
            nLastDay.add(Calendar.DAY_OF_YEAR, nTemp);
            nLastDay.getTime();

            // The range macros are set on the clone only when the source collection already
            // defines them.
            if (collection.getMacro(SYS_DATE_FROM) != null)
                clone.setMacro(SYS_DATE_FROM, ObjUtils.SafeDateToString(trimmedDateStart, cssItem.sDateFormat));
            if (collection.getMacro(SYS_DATE_TO) != null)
                clone.setMacro(SYS_DATE_TO, ObjUtils.SafeDateToString(nLastDay, cssItem.sDateFormat));
            if (!TextUtils.isEmpty(cssItem.sDateToMacro))
                clone.setMacro(cssItem.sDateToMacro, ObjUtils.SafeDateToString(origin, cssItem.sDateFormat));

            // Either the range is written into the placeholders of the source link filter, or a
            // direct inclusive filter on the date property is set and records are sorted by it.
            if (cssItem.bReplaceInLinkFilter) {
                String sLinkFilter = collection.getLinkFilter();
                if (!TextUtils.isEmpty(sLinkFilter))
                    clone.setLinkFilter(sLinkFilter.replace(SYS_DATE_FROM, ObjUtils.SafeDateToString(trimmedDateStart, cssItem.sDateFormat)).replace(SYS_DATE_TO, ObjUtils.SafeDateToString(nLastDay, cssItem.sDateFormat)));
            } else {
                clone.setFilter(sDateFrom + ">='" +  ObjUtils.SafeDateToString(trimmedDateStart, cssItem.sDateFormat) + "'"+ " AND " + sDateFrom + "<='" +  ObjUtils.SafeDateToString(nLastDay, cssItem.sDateFormat) + "'");
                clone.setSort(sDateFrom);
            }

            // The same map instance goes to both the adapter and the data task.
            HashMap<Calendar,ArrayList<ListCalendarItemsProperties>> dayItems = new HashMap<Calendar,ArrayList<ListCalendarItemsProperties>>(); // available days with items
            // Cell area height is rowHeight less 18 dp. E.g. rowHeight 600 px at density 2 gives
            // 564 px; the adapter then gets 528 px (another 18 dp off), or 282 px when two views
            // stack vertically.
            int nFullHeight = (int) (rowHeight - Utils.toPixels(context, 18));

            int nCurrentMonth = origin.get(Calendar.MONTH);
            int nMargins = (int)Utils.toPixels(context, 18); //MAS ALTURA POR EL HEADER
            XoneCalendarGridAdapter madapter = new XoneCalendarGridAdapter(
                                context, cssItem, clone,
                                dayItems, 0, nCurrentMonth,
                                trimmedDateStart, origin, nTemp,
                                (hasDual && layoutId == 1)
                                        ? (nFullHeight / 2)
                                        : ((nFullHeight - nMargins)),
                                optionsList,
                                element);
            gridview.setAdapter(madapter);

            XOneCalendarDataAsyncTask xGetData;

            xGetData = new XOneCalendarDataAsyncTask(context, handler, madapter, clone, dayItems, null, null, lFields, sDateFrom, tag, rowHeight, NumberUtils.SafeToInt(clone.CollPropertyValue("records-limit"), 100));
            // The id joins the collection name and the month number (0–11), so a new load for the
            // same collection and month cancels a running one. The records limit defaults to 100.
            runTask(clone.getName() + "##" + nCurrentMonth + "##", xGetData, false);

            // In dual layouts, a vertical layout gives each grid half the height and a horizontal
            // one half the width.
            if (hasDual) {
                if (layoutId == 1)
                    view.addView(gridview, LinearLayout.LayoutParams.WRAP_CONTENT, nFullHeight / 2);
                else
                    view.addView(gridview, columnWidth / 2, nFullHeight);
            }
            else
                view.addView(gridview, columnWidth, nFullHeight);

            layoutTopView.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        return layoutTopView;
    }

    /**
     *
     * @param tag , tag unico del asynctask
     *
     */
    public static LinearLayout createCalendarGridWeekView(
            Context context, Handler handler, XoneCSSCalendar cssItem, String tag, IXoneCollection collection, ArrayList<PropData> lFields,
            Calendar origin, boolean hasDual, int layoutId,
            int columnWidth, int rowHeight,
            AdapterView.OnItemClickListener itemClickListener, HashMap<String,String> optionsList,
            @Nullable IXmlNode element)
            throws Exception {


        Calendar nFirstInWeek = (Calendar) origin.clone();

        ObjUtils.ZeroCalendarTime(nFirstInWeek);
        nFirstInWeek.getTimeInMillis();

        // End of the week containing the first day
        Calendar nLastInWeek = (GregorianCalendar) GregorianCalendar.getInstance();
        nLastInWeek.setTime(nFirstInWeek.getTime());

        int nLastDayInWeek = nLastInWeek.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (nLastInWeek.get(Calendar.DAY_OF_WEEK) < nLastDayInWeek)
            nLastInWeek.add(Calendar.DAY_OF_MONTH, 1);

        nLastInWeek.getTimeInMillis();
        nLastInWeek.add(Calendar.DAY_OF_YEAR, nLastInWeek.getFirstDayOfWeek() - 1);
        nLastInWeek.getTimeInMillis();

        // First day displayed in the calendar
        Calendar trimmedDateStart = nFirstInWeek;
        // Loop through the days (backwards) until we reach the first day of the week
        int nDayWeek = nFirstInWeek.getFirstDayOfWeek();
        while (trimmedDateStart.get(Calendar.DAY_OF_WEEK) != nDayWeek ) {
            trimmedDateStart.add(Calendar.DAY_OF_MONTH, -1);
        }
        trimmedDateStart.getTimeInMillis();

        LinearLayout layoutTopView = new LinearLayout(context);
        layoutTopView.setBackgroundColor(Color.TRANSPARENT);

        if (layoutId == 1)
          layoutTopView.setOrientation(LinearLayout.VERTICAL);
        else
          layoutTopView.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout view = new LinearLayout(context);
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setOrientation(LinearLayout.VERTICAL);

        // Week defaults are 7 columns and mask 3, which shows both weekday name and day number.
        int nDaysperRow = NumberUtils.SafeToInt(getSafeListValue(optionsList, "week-days", "7"));
        int nViewMask = NumberUtils.SafeToInt(getSafeListValue(optionsList, "week-show-header-mask", "3"));

        XoneCalendarGridFixHeader xGridView = new XoneCalendarGridFixHeader(context, trimmedDateStart, nViewMask, cssItem, nDaysperRow);
        view.addView(xGridView);

        GridView gridview = new GridView(context);
        gridview.setBackgroundColor(Color.TRANSPARENT);
        gridview.setOnItemClickListener(itemClickListener);

        // Unlike the month view, this grid's column count follows week-days.
        gridview.setNumColumns(nDaysperRow);
        gridview.setTag("##GRIDVIEW##");

        IXoneCollection clone;
        // Cloning is off by default here, so the filter and sort are applied to the passed
        // collection itself.
        if (StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(optionsList, "use-clone", "false")), false))
            clone = collection.CreateClone();
        else
            clone = collection;

        String sDateFrom = XoneRuntimeUtils.getPropFromAttrValue(clone, lFields, "datefrom", true, false, true);

        // Without a date property, no grid, adapter or task is created.
        if (TextUtils.isEmpty(sDateFrom))
            return layoutTopView;

        String sFilter = sDateFrom + ">='" +  ObjUtils.SafeDateToString(trimmedDateStart, cssItem.sDateFormat) + "'"+ " AND " + sDateFrom + "<='";
        Calendar nLastDay = (Calendar) trimmedDateStart.clone();
        // The range runs nDaysperRow days from the first displayed day, inclusive: with 7 from a
        // Monday, the filter ends on the next Monday. This view always uses the direct filter,
        // never link-filter substitution or macros.
        nLastDay.add(Calendar.DAY_OF_YEAR, nDaysperRow);
        nLastDay.getTime();

        sFilter += ObjUtils.SafeDateToString(nLastDay, cssItem.sDateFormat) + "'";

        clone.setFilter(sFilter);
        clone.setSort(sDateFrom);

        HashMap<Calendar,ArrayList<ListCalendarItemsProperties>> dayItems = new HashMap<Calendar,ArrayList<ListCalendarItemsProperties>>(); // available days with items
        int nFullHeight = rowHeight - Utils.convertFromDIPtoPixel(context, 18);

        int nCurrentWeek = origin.get(Calendar.WEEK_OF_YEAR);
        int nMargins = (int)Utils.toPixels(context, 18); //MAS ALTURA POR EL HEADER
        XoneCalendarGridAdapter madapter = new XoneCalendarGridAdapter(
                context, cssItem, clone,
                dayItems, 2, origin.get(Calendar.MONTH),
                trimmedDateStart, origin, nDaysperRow,
                (hasDual && layoutId == 1)
                ? (nFullHeight / 2)
                : (nFullHeight - nMargins), optionsList,
                element);
        gridview.setAdapter(madapter);

        XOneCalendarDataAsyncTask xGetData;

        xGetData = new XOneCalendarDataAsyncTask(context, handler, madapter, clone, dayItems, null, null, lFields, sDateFrom, tag, rowHeight, NumberUtils.SafeToInt(clone.CollPropertyValue("records-limit"), 50));
        // The task id uses the week-of-year number instead of the month, and the records limit
        // defaults to 50.
        runTask(clone.getName() + "##" + nCurrentWeek + "##", xGetData, false);

        if (hasDual) {
            if (layoutId == 1)
                view.addView(gridview,LinearLayout.LayoutParams.WRAP_CONTENT, nFullHeight / 2);
            else
                view.addView(gridview, columnWidth / 2, nFullHeight);
        }
        else
            view.addView(gridview, columnWidth, nFullHeight);

        layoutTopView.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return layoutTopView;
    }

    /**
     * Returns the default when the map is null, the key is empty or the key is absent. A key
     * present with a null value returns null, not the default.
     */
    private static String getSafeListValue(final HashMap<String,String> optionsList, final String sKey, String sDefaultValue) {
        String retValue = sDefaultValue;
        if ((optionsList != null) && (!TextUtils.isEmpty(sKey)))
            if (optionsList.containsKey(sKey))
                retValue = optionsList.get(sKey);
        return retValue;
    }
}
