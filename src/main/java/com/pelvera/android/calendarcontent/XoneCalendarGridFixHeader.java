/*
 * Builds one non-clickable row of day header cells for a calendar grid, starting from a given date
 * and showing the weekday name, the day number or both. The full constructor stores the style
 * object and the column count, then sets up the grid and attaches an inner adapter whose cell
 * count equals that column count. Each cell offsets a copy of the start date by its index and
 * styles two text views from the style object. A two-bit mask decides which of the two views are
 * visible.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class XoneCalendarGridFixHeader extends GridView {
    /**
     * Style source for every cell. Only the five-argument constructor sets it, so the other
     * constructors leave it null and attach no adapter.
     */
    private XoneCSSCalendar cssItem;
    /**
     * Used as both the grid's column count and the adapter's cell count, so the header always
     * fills exactly one row.
     */
    private int nMaxColumns; // Number of items

    public XoneCalendarGridFixHeader(Context context) {
        super(context);
    }
    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public XoneCalendarGridFixHeader(Context context, @NonNull Calendar dateFrom, int nViewMask, XoneCSSCalendar cssItem, int maxColumns) {
        super(context);
        this.cssItem = cssItem;
        this.nMaxColumns = maxColumns;

        // Must run after both fields are assigned, because the column count and the adapter's
        // cells read them.
        drawHeaderGrid(dateFrom, nViewMask);
    }

    private void drawHeaderGrid(Calendar dateFrom, int nViewMask)
    {
        setBackgroundColor(Color.TRANSPARENT);
        setNumColumns(nMaxColumns);
        setAdapter(new HeaderGridAdapter(dateFrom, nViewMask));
        setHorizontalSpacing(Utils.convertFromDIPtoPixel(getContext(), 1.0f));

        // Disabling the grid keeps the header cells from reacting to touches.
        setEnabled(false);
    }

    /**
     * Bits tested against nViewMask: a mask of 3 shows name and number, 1 or 2 shows only one of
     * them, and 0 hides both text views.
     */
    private static final int MASK_SHOW_DAY_NAME = 1;
    private static final int MASK_SHOW_DAY_NUMBER = 2;

    public class HeaderGridAdapter extends BaseAdapter {

        /*
            Mask to show day name / day number
                1   -> DAY NAME
                2   -> DAY NUMBER
                3   -> DAY NAME + DAY NUMBER
         */
        private Calendar dateFrom;
        private int nViewMask;

        public HeaderGridAdapter(Calendar dateFrom, int nViewMask)
        {
            this.dateFrom = dateFrom;
            this.nViewMask = nViewMask;
        }
        @Override
        public int getCount() {
            return nMaxColumns;
        }
        @Override
        public Object getItem(int index) {
            // Returns the index itself; createView derives a cell's content from its index, not
            // from a stored item.
            return index;
        }
        @Override
        public long getItemId(int index) { return 0; }

        private View createView(int index, View convertView) {
            try {
                // Cloned so that adding days for this cell does not move the start date shared by
                // all cells; e.g. a Monday start with index 2 gives Wednesday.
                Calendar calendar = (Calendar) dateFrom.clone();

                calendar.add(Calendar.DATE, index);
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); DateUtils takes it as is, and
                // it later indexes the per-weekday colour array.
                int nCurrentDay = calendar.get(Calendar.DAY_OF_WEEK);

                String dayName = DateUtils.getDayOfWeekString(nCurrentDay, cssItem.bWeekDaysLongname ? DateUtils.LENGTH_LONG : DateUtils.LENGTH_SHORT);

                String dayNumber =  String.valueOf(calendar.get(Calendar.DATE));
                LinearLayout layout;
                // A recycled cell arrives as convertView and is restyled in place; only a new cell
                // is inflated from the layout.
                if (convertView == null) {
                    layout = (LinearLayout) inflate(getContext(), R.layout.calendarfixheader, null);
                    layout.setBackgroundColor(Color.TRANSPARENT);
                }
                else
                    layout = (LinearLayout)convertView;

                layout.setGravity(Gravity.CENTER);

                // Either text view may be absent from the layout; a missing one is skipped instead
                // of failing.
                TextView txtDayName =(TextView)layout.findViewById(R.id.calendarfixheaderdayname);
                if (txtDayName != null) {
                    txtDayName.setBackgroundColor(UtilsColors.getIntegerColor(cssItem.sWeekDaysBGcolor, "#00000000"));
                    txtDayName.setText(dayName);

                    if ((nViewMask & MASK_SHOW_DAY_NAME) > 0) {
                        txtDayName.setVisibility(View.VISIBLE);
                        if ("center".equals(cssItem.sWeekDaysAlign)) txtDayName.setGravity(android.view.Gravity.CENTER);
                        else if ("right".equals(cssItem.sWeekDaysAlign)) txtDayName.setGravity(android.view.Gravity.RIGHT);
                        else txtDayName.setGravity(android.view.Gravity.LEFT);

                        // A colour array with more than one entry is indexed by weekday minus one,
                        // so Sunday takes entry 0 and Saturday entry 6; otherwise the single
                        // weekday colour applies.
                        if (cssItem.sMultipleWeekDaysForecolor != null && cssItem.sMultipleWeekDaysForecolor.length > 1)
                            txtDayName.setTextColor(UtilsColors.getIntegerColor(cssItem.sMultipleWeekDaysForecolor[nCurrentDay - 1], "#FFFFFFFF"));
                        else
                            txtDayName.setTextColor(UtilsColors.getIntegerColor(cssItem.sWeekdaysForecolor, "#FFFFFFFF"));

                        // The net effect is the configured size plus 8 dip; e.g. a font size of 10
                        // gives 18 dip.
                        txtDayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cssItem.nWeekDaysFontSize - 8 + 16);
                    }
                    else
                        txtDayName.setVisibility(View.GONE);
                }

                TextView txtDayNumber =(TextView)layout.findViewById(R.id.calendarfixheaderdaynumber);
                if (txtDayNumber != null) {
                    txtDayNumber.setBackgroundColor(UtilsColors.getIntegerColor(cssItem.sWeekDaysBGcolor, "#00000000"));
                    txtDayNumber.setText(dayNumber);

                    // Same styling as the name view, except the number always uses the single
                    // weekday colour.
                    if ((nViewMask & MASK_SHOW_DAY_NUMBER) > 0) {
                        txtDayNumber.setVisibility(View.VISIBLE);
                        if ("center".equals(cssItem.sWeekDaysAlign)) txtDayNumber.setGravity(android.view.Gravity.CENTER);
                        else if ("right".equals(cssItem.sWeekDaysAlign)) txtDayNumber.setGravity(android.view.Gravity.RIGHT);
                        else txtDayNumber.setGravity(android.view.Gravity.LEFT);

                        txtDayNumber.setTextColor(UtilsColors.getIntegerColor(cssItem.sWeekdaysForecolor, "#FFFFFFFF"));
                        txtDayNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cssItem.nWeekDaysFontSize - 8 + 16);
                    }
                    else
                        txtDayNumber.setVisibility(View.GONE);
                }

                return layout;
            }
            catch (Exception e) {
                // A failure while building a cell is printed, and an empty layout is returned, so
                // the grid still gets a view for that position.
                e.printStackTrace();
            }
            return new LinearLayout(getContext());
        }
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            return createView(index, convertView);
        }
    }
}
