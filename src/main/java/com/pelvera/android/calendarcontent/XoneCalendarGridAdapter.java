/*
 * Gives a grid one XoneCalendarCellView per day: nTotalDays cells starting at calendarFrom. For
 * each position getView works out the date, whether it is the selected day, and the colours and
 * border width from the CSS. When an oncelldraw node is given, it runs that collection action with
 * the date and lets the collection's cell-* variables override them. A null convertView gets a new
 * cell; otherwise the recycled cell is refreshed with the same values. Errors go to handleError
 * when the context is an IXoneActivity.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarGridAdapter extends BaseAdapter {

    private XoneCSSCalendar cssItem;
    private IXoneCollection dataCollection;
    private int nViewMode;
    private Context context;
    private Calendar calendarFrom;
    private int nMonth;
    private int nTotalDays;
    private Calendar calendarSelected;
    private int nMaxHeight;
    /**
     * The same map object is handed to every cell, which looks up its own date in it.
     */
    private HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems;
    private HashMap<String, String> mapProperties;
    private IXmlNode xmlNodeOnCellDraw;

    public XoneCalendarGridAdapter(Context context,
                                   XoneCSSCalendar cssItem,
                                   IXoneCollection dataCollection,
                                   HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> listItems,
                                   int nViewMode,
                                   int nCurrentMonthDraw,
                                   Calendar dateFrom,
                                   Calendar dateSelected,
                                   int nDaysArray,
                                   int nMaxHeight,
                                   HashMap<String, String> mapProperties,
                                   @Nullable IXmlNode xmlNodeOnCellDraw) {

        this.context = context;
        this.cssItem = cssItem;
        this.dataCollection = dataCollection;
        this.lstItems = listItems;
        this.nViewMode = nViewMode;
        this.nMonth = nCurrentMonthDraw;
        this.calendarFrom = dateFrom;
        this.calendarSelected = dateSelected;
        this.nTotalDays = nDaysArray;
        this.nMaxHeight = nMaxHeight;
        this.mapProperties = mapProperties;
        this.xmlNodeOnCellDraw = xmlNodeOnCellDraw;

        // Zeroing the time lets the compareTo in getView, which compares instants, give 0 for the
        // same day.
        ObjUtils.ZeroCalendarTime(this.calendarSelected);
    }

    public int getCount() {
        return nTotalDays;
    }

    /**
     * The item is the position itself; cells work out their date from calendarFrom.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        XoneCalendarCellView xoneCalCellView;

        try {
            // Positions beyond the day count get an empty LinearLayout.
            if (position >= nTotalDays) {
                return new LinearLayout(context);
            }

            // Row count for the cell's height division: 42 days give 6 rows. Fewer than 7 days
            // would give 0, so it is raised to 1.
            int nRows = nTotalDays / 7;
            if (nRows <= 0) {
                nRows = 1;
            }

            // The clone leaves calendarFrom unchanged. Calendar.add carries over month and year
            // ends, so the 30th plus 3 days lands in the next month.
            Calendar calC = (Calendar) calendarFrom.clone();
            calC.add(Calendar.DAY_OF_YEAR, position);
            ObjUtils.ZeroCalendarTime(calC);

            boolean bIsSelectedDate = calendarSelected.compareTo(calC) == 0;
            int nBorderColor = UtilsColors.getIntegerColor(cssItem.sCellBorderColor, Color.BLACK);
            int nDaysArrayBGColor = (int) cssItem.nTheOtherMonthsColor;

            // The selected day takes the selected background, foreground and border width from the
            // CSS.
            String sBGColorCSS = bIsSelectedDate ? cssItem.sBGcolorSelected : cssItem.sCellBGcolor;
            String sForeColorCSS = bIsSelectedDate ? cssItem.sForecolorSelected : cssItem.sCellForecolor;
            int nBorderWidth = bIsSelectedDate ? cssItem.nBorderWidthSelected : cssItem.nBorderWidth;

            if (xmlNodeOnCellDraw != null) {
                // The action gets this cell's date, and the cell-* variables are read right after
                // it, so values it sets apply to this cell.
                dataCollection.ExecuteCollAction("oncelldraw", "", new Object[] {calC});

                sBGColorCSS = XoneCSS.getStringValueFromMultiplesValues(
                        StringUtils.SafeToString(dataCollection.getVariables("cell-bgcolor")),
                        sBGColorCSS);

                sForeColorCSS = XoneCSS.getStringValueFromMultiplesValues(
                        StringUtils.SafeToString(dataCollection.getVariables("cell-forecolor")),
                        sForeColorCSS);

                // A missing or non-positive width reads as -1 or less and keeps the CSS width.
                int nCellBorderWidth = NumberUtils.SafeToInt(dataCollection.getVariables("cell-border-width"), -1);
                nBorderWidth = nCellBorderWidth <= 0 ? nBorderWidth : nCellBorderWidth;
            }

            // Only the cell at position 0 gets bShowHours true, so hour labels appear in the first
            // cell only.
            if (convertView == null) {
                xoneCalCellView = new XoneCalendarCellView(context,
                        cssItem,
                        lstItems,
                        calC,
                        bIsSelectedDate,
                        nViewMode,
                        nMonth,
                        sForeColorCSS,
                        sBGColorCSS,
                        nBorderColor,
                        nBorderWidth,
                        nDaysArrayBGColor,
                        nRows,
                        nMaxHeight,
                        position == 0,
                        mapProperties);

                xoneCalCellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            } else {
                xoneCalCellView = (XoneCalendarCellView) convertView;
                // The selection test is repeated here and gives the same result as
                // bIsSelectedDate.
                xoneCalCellView.Refresh(cssItem,
                        lstItems,
                        calC,
                        calendarSelected.compareTo(calC) == 0,
                        nViewMode,
                        nMonth,
                        sForeColorCSS,
                        sBGColorCSS,
                        nBorderColor,
                        nBorderWidth,
                        nDaysArrayBGColor,
                        nRows,
                        nMaxHeight,
                        position == 0,
                        mapProperties);
            }

            return xoneCalCellView;
        } catch (Exception ex) {
            // After an error, execution falls through to the empty LinearLayout below.
            if (context instanceof IXoneActivity) {
                ((IXoneActivity) context).handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }

        return new LinearLayout(context);
    }

    /**
     * The time is not zeroed here, and nothing is redrawn until the views are bound again.
     */
    public void setSelectedItem(Calendar calendar) {
        this.calendarSelected = calendar;
    }

    public Calendar getSelectedItem() {
        return this.calendarSelected;
    }

    public void setMaxHeight(int nMaxHeight) {
        this.nMaxHeight = nMaxHeight;
    }

    public int getMaxHeight() {
        return nMaxHeight;
    }

    public HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> getListItems() {
        return lstItems;
    }

    public int getCurrentMonth() {
        return this.nMonth;
    }

    public int getTotalDays() {
        return this.nTotalDays;
    }

    public Calendar getDateFrom() {
        return this.calendarFrom;
    }

    public IXoneCollection getDataColl() {
        return dataCollection;
    }

    public void setDataCollection(IXoneCollection coll) {
        this.dataCollection = coll;
    }
}
