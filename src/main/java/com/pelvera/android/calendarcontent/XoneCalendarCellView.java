/*
 * Draws one calendar day as an Android view: a rounded gradient background, the day number in
 * month mode, and, in day and week modes, hour lines, hour labels and one coloured block per
 * event. Refresh stores the date, the shared date-to-events map and the colours and sizes chosen
 * by the caller, then builds the background. The constructor runs Refresh, and a recycled view is
 * given new data by calling it again. onDraw reads the events for the date, places each block by
 * start minute and duration, and records the drawn rects in lstDrawRects. onTouchEvent uses those
 * rects and nUnitHeight to set the selected event and hour, which the getters return.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCalendarCellView extends View {
    private int nMinWidthEvents;
    /**
     * Rects of the event blocks from the last draw, in the order of the date's event list. The
     * list is cleared at the start of each event pass and is used for side-by-side placement and
     * for touch hit-testing.
     */
    private List<Rect> lstDrawRects = new ArrayList<>();
    private int nLeftPadingEvents;
    private String sOutText;
    private XoneCSSCalendar cssItem;
    private int nForecolor;
    /**
     * GradientDrawable.setCornerRadii takes eight values, an x and y radius for each of the four
     * corners.
     */
    private float[] arrayOfFour = new float[]{4, 4, 4, 4, 4, 4, 4, 4};
    private float[] arrayOfOne = new float[]{1, 1, 1, 1, 1, 1, 1, 1};

    private Calendar date;
    /**
     * Index in the date's event list of the last touched block, or -1. The block with this index
     * gets a blue stroke.
     */
    private int nSelectedEvent;
    private int nSelectedHour;
    /**
     * Value 0 reads the month-* properties, 1 the day-* ones and 2 the week-* ones.
     */
    private int nViewMode;
    private int nHours;
    private int nStartHour;
    /**
     * Pixel height of one hour row in day and week modes; also the divisor for the touched hour.
     */
    private int nUnitHeight;
    private float nBorderWidth;
    private String sColorView;
    private int nFactorY;
    private boolean bShowHours;

    /**
     * HashMap lookups use Calendar.equals, so a key only matches the cell's midnight date if its
     * time fields are equal too.
     */
    private HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> listItems;
    private Paint pt = new Paint();
    /**
     * Static, so it is shared by every cell view; it is filled and read within a single onDraw
     * call.
     */
    private static Rect textRect = new Rect();
    private Paint paint = new Paint();
    private Rect textBounds = new Rect();
    private Rect rect = new Rect();

    public XoneCalendarCellView(Context context) {
        super(context);
    }

    public XoneCalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public XoneCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public XoneCalendarCellView(Context context,
                                XoneCSSCalendar cssItem,
                                HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> listItems,
                                Calendar date,
                                boolean bIsSelectedDate,
                                int nViewMode,
                                int nCurrentMonthDraw,
                                String sForeColorCSS,
                                String sBGColorCSS,
                                int nBorderColor,
                                int nBorderWidth,
                                int nDaysArrayBGColor,
                                int nLin,
                                int nMaxHeight,
                                boolean bShowHours,
                                HashMap<String, String> mapProperties) {

        super(context);

        Refresh(cssItem, listItems, date, bIsSelectedDate,
                nViewMode, nCurrentMonthDraw, sForeColorCSS, sBGColorCSS,
                nBorderColor, nBorderWidth, nDaysArrayBGColor, nLin, nMaxHeight, bShowHours, mapProperties);
    }


    /**
     * Rebinds the view to a date and redraws nothing itself. nLin is the number of grid rows and
     * nMaxHeight the total grid height, so a month cell's minimum height is nMaxHeight / nLin,
     * e.g. 600 / 6 = 100 px.
     */
    public void Refresh(XoneCSSCalendar cssItem,
                        HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> listItems,
                        Calendar date,
                        boolean bIsSelectedDate,
                        int nViewMode,
                        int nCurrentMonthDraw,
                        String sForeColorCSS,
                        String sBGColorCSS,
                        int nBorderColor,
                        int nBorderWidth,
                        int nDaysArrayBGColor,
                        int nLin,
                        int nMaxHeight,
                        boolean bShowHours,
                        HashMap<String, String> mapProperties) {

        this.cssItem = cssItem;
        this.nFactorY = 1;
        this.listItems = listItems;
        this.date = date;
        this.nBorderWidth = nBorderWidth;
        this.bShowHours = bShowHours;

        // The tag is the same Calendar object, so it also shows the zeroed time set on the next
        // step.
        setTag(this.date);

        // The caller's Calendar is changed in place, which lets the listItems lookup in
        // DrawItemsInCell match midnight keys.
        ObjUtils.ZeroCalendarTime(this.date);

        this.nSelectedEvent = -1;
        this.nViewMode = nViewMode;

        // Month mode keeps these defaults, so its events are scaled over a full 24-hour day
        // starting at hour 0.
        nHours = 24;
        nStartHour = 0;

        switch (nViewMode) {
            case 0:
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("month-cell-height"));
                // The adapter passes at least 1 for nLin, so this division never divides by zero.
                setMinimumHeight(nMaxHeight / nLin);
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 2);
                break;
            case 1:
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("day-cell-height"));
                nStartHour = NumberUtils.SafeToInt(mapProperties.get("day-start-hour"));
                // Row count is end minus start hour: start 8 and end 20 give 12 rows, so the
                // minimum height is 12 * nUnitHeight.
                nHours = NumberUtils.SafeToInt(NumberUtils.SafeToInt(mapProperties.get("day-end-hour")) - nStartHour);
                setMinimumHeight(nUnitHeight * nHours);
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 20);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
                break;
            case 2:
                nUnitHeight = NumberUtils.SafeToInt(mapProperties.get("week-cell-height"));
                nStartHour = NumberUtils.SafeToInt(mapProperties.get("week-start-hour"));
                nHours = NumberUtils.SafeToInt(NumberUtils.SafeToInt(mapProperties.get("week-end-hour")) - nStartHour);
                setMinimumHeight(nUnitHeight * nHours);
                nLeftPadingEvents = Utils.convertFromDIPtoPixel(getContext(), 5);
                nMinWidthEvents = Utils.convertFromDIPtoPixel(getContext(), 4);
                break;
        }

        nForecolor = UtilsColors.getIntegerColor(sForeColorCSS, Color.BLACK);

        GradientDrawable gradientDrawable;
        // A selected day outside day mode gets a diagonal gradient of base, darkened base and base
        // again, unless CSS sets a selected background. Its border takes the selected foreground
        // colour.
        if (bIsSelectedDate && nViewMode != 1) {
            nBorderColor = UtilsColors.getIntegerColor(cssItem.sForecolorSelected, "#0000FF");

            int[] lstColors = UtilsColors.concatColors(
                    UtilsColors.concatColors(UtilsColors.getIntegerColors(sBGColorCSS),
                            UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGColorCSS), 0.3f)),
                    UtilsColors.getIntegerColors(sBGColorCSS));

            if (!TextUtils.isEmpty(cssItem.sBGcolorSelected)) {
                lstColors = UtilsColors.getIntegerColors(cssItem.sBGcolorSelected);
            }

            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, lstColors);

        } else {
            int[] bgColors;
            // A selected day in day mode ends here and gets a background darkened by 0.7 instead.
            if (bIsSelectedDate) {
                bgColors = UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGColorCSS), 0.7f);
            } else {
                // Days of the month being shown keep their colours; days from other months are
                // darkened by 0.3.
                if (nCurrentMonthDraw == date.get(Calendar.MONTH)) {
                    bgColors = UtilsColors.getIntegerColors(sBGColorCSS);
                } else {
                    bgColors = UtilsColors.darkColors(UtilsColors.getIntegerColors(sBGColorCSS), 0.3f);
                }
            }

            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bgColors);
        }

        gradientDrawable.setCornerRadii(arrayOfFour);
        gradientDrawable.setCornerRadius(4);

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(nBorderWidth, nBorderColor);
        // In month mode, setColor replaces the gradient of days from other months with the solid
        // nDaysArrayBGColor.
        if (date.get(Calendar.MONTH) != nCurrentMonthDraw && nViewMode == 0) {
            gradientDrawable.setColor(nDaysArrayBGColor);
        }

        //noinspection deprecation
        setBackgroundDrawable(gradientDrawable);

        // Only month mode draws this text, in onDraw.
        sOutText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Draws nothing when the date has no events. Otherwise it redraws every block in list order,
     * so later blocks can be placed against earlier ones.
     */
    private void DrawItemsInCell(Canvas canvas) {
        List<ListCalendarItemsProperties> lstItemsInCell;

        lstItemsInCell = listItems.get(date);

        if (lstItemsInCell == null || lstItemsInCell.size() == 0) {
            return;
        }

        int nItems = lstItemsInCell.size();
        lstDrawRects.clear();

        for (int nCol = 0; nCol < nItems; nCol++) {
            // sColorView is only set from the first item with a non-empty colour and is never
            // cleared, so a reused cell keeps the colour of an earlier date.
            if (TextUtils.isEmpty(sColorView)) {
                sColorView = lstItemsInCell.get(nCol).getColorView();
            }

            // The list index nCol is also the number compared with nSelectedEvent when choosing
            // the stroke colour.
            DrawOneItemInCell(canvas, lstItemsInCell.get(nCol), nCol, nItems);
        }

    }

    /**
     * Draws a horizontal line every nHourLines pixels from y = 0: a height of 1200 with 50 gives
     * 24 lines at 0, 50 … 1150. A zero nHourLines throws ArithmeticException.
     */
    private void DrawLinesOnCell(Canvas canvas, int nHourLines) {
        int nHeight = getHeight();
        int nWidth = getWidth();
        int nLines = nHeight / nHourLines;

        paint.setColor(nForecolor);
        paint.setStrokeWidth(nBorderWidth);
        paint.setTextSize(cssItem.nFontSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.getTextBounds("MM", 0, 2, textBounds);

        for (int nRow = 0; nRow < nLines; nRow++) {
            int nY = (nRow * nHourLines);
            canvas.drawLine(0, nY, nWidth, nY, paint);
        }
    }

    /**
     * Writes the hour number nRow + nStartHour at the left of each row. With start hour 8, row 0
     * shows "8".
     */
    private void DrawHoursOnCell(Canvas canvas, int nHourLines) {
        int nHeight = getHeight();
        int nLines = nHeight / nHourLines;

        Paint p = new Paint();
        Rect rctTf = new Rect();

        p.setColor(nForecolor);
        p.setStrokeWidth(nBorderWidth);
        p.setTextSize(Utils.convertFromDIPtoPixel(getContext(), 10));
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        p.getTextBounds("MM", 0, 2, rctTf);

        Paint lp = new Paint();
        lp.setColor(UtilsColors.darkColors(new int[]{Color.DKGRAY}, 0.3f)[0]);
        lp.setAntiAlias(true);
        lp.setStrokeWidth(1);
        lp.setStyle(Paint.Style.FILL);

        Rect r = new Rect(rctTf);
        // Empty space above the text that centres it in the row: a 50 px row and 12 px text give
        // 19.
        int nDeltaY = (nHourLines - rctTf.height()) / 2;
        for (int nRow = 0; nRow < nLines; nRow++) {
            int nPickY = (int) (nHourLines * nRow + nBorderWidth);
            int nDelta = rctTf.right + rctTf.left;

            r.set(0, nPickY, nDelta, (int) (nHourLines * (nRow + 1) - nBorderWidth));

            // bounds.top is the negative height above the baseline, so adding its magnitude to the
            // row top plus nDeltaY gives the baseline.
            canvas.drawText(String.valueOf(nRow + nStartHour), Math.abs(rctTf.left) + 4, r.top + Math.abs(rctTf.top) + nDeltaY, p);
        }
    }

    /**
     * Writes the subject in bold 16 px wrapped to the block width minus 6 dip, then the place at
     * 14 px below it. Both are clipped to the block and inset by 4 dip; save and restore undo the
     * clip and the translations.
     */
    private void DrawOneItemText(Canvas c, ListCalendarItemsProperties lstItem, Rect rOneItem) {
        TextPaint textPaint = new TextPaint();

        textPaint.setColor(nForecolor);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(16);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);

        c.save();

        StaticLayout lBlockSubject = new StaticLayout(lstItem.getSubject(), textPaint, rOneItem.width() - Utils.convertFromDIPtoPixel(getContext(), 6),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

        int nHeightLayout = lBlockSubject.getHeight();

        c.clipRect(rOneItem);
        c.translate(rOneItem.left + Utils.convertFromDIPtoPixel(getContext(), 4),
                rOneItem.top + Utils.convertFromDIPtoPixel(getContext(), 4));

        lBlockSubject.draw(c);

        textPaint.setTextSize(14);
        textPaint.setFakeBoldText(false);

        StaticLayout lBlockPlace = new StaticLayout(lstItem.getPlace(), textPaint, rOneItem.width() - Utils.convertFromDIPtoPixel(getContext(), 6),
                Layout.Alignment.ALIGN_NORMAL, 1.1f, 0.0f, false);

        // Shifts down by the subject's wrapped height so the place starts on the line below it.
        c.translate(0, nHeightLayout);

        lBlockPlace.draw(c);

        c.restore();
    }

    /**
     * Maps minutes to pixels with height / (60 * nHours). For a 1200 px cell over 24 hours the
     * factor is 1200 / 1440 ≈ 0.833, so an event at minute 540 lasting 60 minutes covers y 450 to
     * 500.
     */
    private void DrawOneItemInCell(Canvas c, ListCalendarItemsProperties item, int nCol, int nNumElem) {

        int nTop = 0;

        String styleItemDate = item.getColorView();
        int nHeightCell = getHeight();
        int nWidth = getWidth() - nLeftPadingEvents * 2;
        int NumElem = nNumElem;

        // The width inside the padding is shared evenly among the date's events, down to a minimum
        // derived from nMinWidthEvents.
        nWidth = Math.max(nWidth / NumElem, Utils.convertFromDIPtoPixel(getContext(), nMinWidthEvents));

        // Minutes before the first shown hour are subtracted, so with start hour 8 an event at
        // minute 540 starts 60 minutes down.
        int nScrollStartHour = 60 * nStartHour;
        int nDurationTotalInMinutes = 60 * nHours;

        float nAllDayEventTopPadding = (float) (nHeightCell) / (float) nDurationTotalInMinutes;
        nAllDayEventTopPadding *= nFactorY;

        int nBottom;
        // All-day events fill the whole height. Timed events are cut off at the bottom of the
        // cell.
        if (!item.getAllDay()) {
            nTop = (int) ((item.getMinuteStart() - nScrollStartHour) * nAllDayEventTopPadding);
            nBottom = (int) (nTop + (item.getDuration() * nAllDayEventTopPadding));
            if (nBottom > nHeightCell) {
                nBottom = nHeightCell;
            }
        } else {
            nBottom = nHeightCell;
        }

        if (TextUtils.isEmpty(styleItemDate)) {
            styleItemDate = "#F2F5A9";
        }

        int[] lstColors = UtilsColors.getIntegerColors(styleItemDate);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, lstColors);

        gradientDrawable.setCornerRadii(arrayOfOne);
        gradientDrawable.setCornerRadius(1);

        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // The stroke always has width 2, so selected and unselected blocks keep the same size.
        if (nSelectedEvent != nCol) {
            gradientDrawable.setStroke(2, Color.TRANSPARENT);
        } else {
            gradientDrawable.setStroke(2, Color.BLUE);
        }

        rect.left = nLeftPadingEvents;
        rect.top = nTop;
        rect.right = rect.left + nWidth;
        rect.bottom = nBottom;

        // The first block keeps its default position. Later blocks are shifted right past earlier
        // blocks they overlap.
        if (lstDrawRects.size() > 0) {
            rect = getPosFromDrawRects(rect, 0);
        }

        // A copy is stored, since the field rect is reused for the next event.
        lstDrawRects.add(new Rect(rect));

        gradientDrawable.setBounds(rect);
        gradientDrawable.draw(c);

        // Text is only written in day and week modes, and only in blocks wider than 40 px.
        if ((nViewMode == 1 || nViewMode == 2) && rect.width() > 40) {
            DrawOneItemText(c, item, rect);
        }
    }

    // Moves the rect one column to the right for each already drawn rect it overlaps
    private Rect getPosFromDrawRects(Rect rAct, int nStart) {
        Rect rDraw;
        // The width is read before any shift, so each column keeps the same width.
        int nDelta = rAct.right - rAct.left;
        int nNumRects = lstDrawRects.size();

        // Works through the stored rects from nStart. Each rect that overlaps moves rAct to column
        // nCol + 1; with width 100 and padding 10, an overlap with rect 0 gives left 110 and right
        // 210. At the first rect that does not overlap, it recurses from the next index and stops.
        // Rect.intersects needs a strict overlap, so an event starting exactly when another ends
        // is not shifted.
        for (int nCol = nStart; nCol < nNumRects; nCol++) {
            rDraw = lstDrawRects.get(nCol);

            // Rect.intersects leaves both rects unchanged, so the stored rect keeps its bounds.
            if (Rect.intersects(rDraw, rAct)) {
                int nOffset = nLeftPadingEvents;
                rAct.left = (nDelta * (nCol + 1)) + nOffset;
                rAct.right = (nDelta * (nCol + 2)) + nOffset;
            } else {
                rAct = getPosFromDrawRects(rAct, nCol + 1);
                break;
            }
        }
        return rAct;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        if (nViewMode == 1 || nViewMode == 2) {
            DrawLinesOnCell(c, nUnitHeight);
        }

        DrawItemsInCell(c);

        pt.setColor(nForecolor);

        // cssItem.nFontSize is treated here as dip and converted to pixels on every draw.
        pt.setTextSize(Utils.convertFromDIPtoPixel(getContext(), cssItem.nFontSize));

        pt.getTextBounds(sOutText, 0, sOutText.length(), textRect);

        // Centres the text: a 100 px width and 20 px text give x 40. For y, a 100 px height and 30
        // px text give 35, and 100 − 35 = 65 becomes the baseline.
        float nX = (getWidth() - textRect.width()) / 2;
        float nY = (getHeight() - textRect.height()) / 2;

        nY = getHeight() - nY;

        pt.setAntiAlias(true);
        pt.setStrokeWidth(1);

        if (nViewMode == 0) {
            c.drawText(sOutText, nX, nY, pt);
        } else {
            if (bShowHours) {
                DrawHoursOnCell(c, nUnitHeight);
            }
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                nSelectedEvent = getEventRectIndex(event.getX(), event.getY());
                nSelectedHour = getTouchHour(event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onTouchEvent(event);
    }

    private int getTouchHour(@NonNull MotionEvent event) {
        // Counts rows from the top of the view, not from nStartHour: y 130 with 50 px rows gives
        // 2. The division is in float, so a zero nUnitHeight does not throw.
        return (int) (event.getY() / nUnitHeight);
    }

    /**
     * Returns the index of the first rect from the last draw that contains the point, or -1.
     */
    private int getEventRectIndex(float x, float y) {
        if (lstDrawRects != null) {
            for (int nCol = 0; nCol < lstDrawRects.size(); nCol++) {
                if (lstDrawRects.get(nCol).contains((int) x, (int) y)) {
                    return nCol;
                }
            }
        }

        return -1;
    }

    public int getSelectedEvent() {
        return nSelectedEvent;
    }

    /**
     * Only replaces the field; the time is not zeroed and the tag and background stay as set by
     * Refresh.
     */
    public void setDate(Calendar date) {
        this.date = date;
    }

    public Calendar getDate() {
        return this.date;
    }

    public int getSelectedHour() {
        return nSelectedHour;
    }
}
