/*
 * Paints one calendar day as a rounded, gradient-filled cell and lays that day's events out inside
 * it. Refresh stores the date (time zeroed), the shared event map and the view mode, then picks
 * the minimum height, the event padding and the background from the mode, whether the day is today
 * and whether it falls in the shown month. Each onDraw pass draws hour lines in modes 1 and 2,
 * then event blocks, then the day number in mode 0. The pass also rebuilds _drawRects.
 * onInterceptTouchEvent uses those rectangles to record which event and hour a touch landed on.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;

public class XoneCalendarCellView extends FrameLayout {

	/**
	 * Shared map of events keyed by day; lookups use _date, so the key and _date must both carry
	 * zeroed time to compare equal.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private Calendar _date;
	private int _minWidthEvents;
	/**
	 * Rectangles of the events drawn in the last pass, in list order, so a rectangle's index is
	 * also the event's index for selection.
	 */
	private List<Rect> _drawRects;
	private int _viewMode;
	private int _selectedHour;
	private int _month;
	private int _leftPadingEvents;
	/**
	 * Index of the highlighted event; -1 means none.
	 */
	private int _selectedEvent;
	private String _bgColors;
	private String _colorView;
	private String _outText;
	private int _forecolor;
	/**
	 * Multiplier on the minutes-to-pixels scale; Refresh sets it to 1.
	 */
	private int _YFactor;
	private int _unitHeight;

	public XoneCalendarCellView(Context context, HashMap<Calendar, List<ListCalendarItemsProperties>> listItems,
			Calendar date, boolean today, int viewMode, int month, String sForecolor, String bgColors,int columns, int heigth, int unitHeight) {
		super(context);

		Refresh(context,listItems,date,today,viewMode,month,sForecolor,bgColors,columns,heigth, unitHeight);

	}

	/**
	 * Can be called again on an existing cell to reuse it for another day; it resets the selection
	 * and replaces the background each time.
	 */
	public void Refresh(Context context, HashMap<Calendar, List<ListCalendarItemsProperties>> listItems,
			Calendar date, boolean today, int viewMode, int month, String sForecolor, String bgColors,int columns, int heigth, int unitHeight){
	    _YFactor = 1;
		_listItems = listItems;
		_date = date;
		_month = month;
		_unitHeight = unitHeight;
		setTag(date);

		//Force date to zero time. Only date
		ObjUtils.ZeroCalendarTime(_date);
		_selectedEvent  = -1;
		_viewMode = viewMode;

		// Mode 0 is a month grid (height 600 over 7 columns gives a minimum of 85 px); modes 1 and
		// 2 are day columns 24 units tall, so a unitHeight of 40 gives 960 px. Other values match
		// no case and leave padding and minimum width unchanged.
		switch(_viewMode){
			case 0:
				setMinimumHeight(heigth/columns);
				_leftPadingEvents = Utils.convertFromDIPtoPixel(getContext(),5);
				_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(),2);
				break;
			case 1:
				setMinimumHeight(unitHeight * 24);
				_leftPadingEvents = Utils.convertFromDIPtoPixel(getContext(),20);
				_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(),4);
				break;
			case 2:
				setMinimumHeight(unitHeight * 24);
				_leftPadingEvents = Utils.convertFromDIPtoPixel(getContext(),5);
				_minWidthEvents = Utils.convertFromDIPtoPixel(getContext(),4);
		}
		// Color.parseColor throws IllegalArgumentException if the string is not a colour it can
		// parse.
		_forecolor = Color.parseColor(sForecolor);
		int borderColor = _forecolor;
		int[] colors = null;
		GradientDrawable gdBackground = null;

		// Today outside mode 1 gets a diagonal gradient of the colours, their darkened copy and
		// the colours again, plus a 3 px blue border.
		if (today && _viewMode != 1)
		{
			//Dibujamos día actual.
			colors = UtilsColors.concatColors(
					UtilsColors.concatColors(
							UtilsColors.getIntegerColors(bgColors),
							UtilsColors.darkColors(UtilsColors.getIntegerColors(bgColors),0.3f)),
							UtilsColors.getIntegerColors(bgColors));

			gdBackground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,colors);
			float[] radius = new float[8]; radius[0]=4; radius[1]=4;  radius[2]=4; radius[3]=4;  radius[4]=4; radius[5]=4;  radius[6]=4; radius[7]=4;
			gdBackground.setCornerRadii(radius);
			gdBackground.setCornerRadius(4);
			gdBackground.setShape(GradientDrawable.RECTANGLE);
			gdBackground.setStroke(3, Color.BLUE,0,0);
			this.setBackgroundDrawable(gdBackground);
		}else
		{
			// Otherwise today in mode 1 is darkened by 0.7, days of another month by 0.3, and days
			// of the shown month keep their plain colours, all with a 1 px border in the
			// foreground colour.
			if (today)
			{
				colors = UtilsColors.darkColors(UtilsColors.getIntegerColors(bgColors),0.7f);
			}else
			{
				if (month ==  date.get(Calendar.MONTH))
				{
					colors = UtilsColors.getIntegerColors(bgColors);
				}else
				{
					colors = UtilsColors.darkColors(UtilsColors.getIntegerColors(bgColors),0.3f);
				}
			}


			gdBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
			float[] radius = new float[8]; radius[0]=4; radius[1]=4;  radius[2]=4; radius[3]=4;  radius[4]=4; radius[5]=4;  radius[6]=4; radius[7]=4;
			gdBackground.setCornerRadii(radius);
			gdBackground.setCornerRadius(4);
			gdBackground.setShape(GradientDrawable.RECTANGLE);
			gdBackground.setStroke(1, borderColor,0,0);
			this.setBackgroundDrawable(gdBackground);
		}

		// The day number is stored here but only drawn in mode 0.
		_outText = String.valueOf(date.get(Calendar.DAY_OF_MONTH));

	};

	/**
	 * A missing or empty list draws nothing and leaves the previous _drawRects untouched.
	 */
	private void DrawItemsInCell(Canvas canvas)
	{
		 List<ListCalendarItemsProperties> listItem =_listItems.get(_date);

		 if (listItem == null) return;
		 if (listItem.size() == 0) return;

		 int size = listItem.size();
		 Point offsetPoint = new Point(5,0);

		 // Cleared before each pass so overlap checks and touch hits only see rectangles from this
		 // draw.
		 if (_drawRects == null)
		 {
		 	_drawRects = new ArrayList<Rect>();
		 }
		 else
		 {
		 	_drawRects.clear();
		 }

		 for (int i=0 ; i<size; i++)
		 {
		 	// _colorView is filled once, from the first item that has a colour, and then kept
		 	// across passes.
		 	if (TextUtils.isEmpty(_colorView)) {_colorView = listItem.get(i).getColorView();};
			DrawOneItemInCell(canvas,listItem.get(i),i,size);
		 }
	}

	/**
	 * Draws a horizontal line every unitHeight pixels from the top; 960 px with a unit of 40 gives
	 * 24 lines at y = 0, 40, … 920. unitHeight must be nonzero or the integer division throws.
	 */
	private void DrawLinesOnCell(Canvas canvas, int viewMode, int unitHeight){

		int maxHeight = getHeight();
		int maxWidth = getWidth();

	    int numberlines = maxHeight / unitHeight ;

		Paint paint = new Paint();
		paint.setColor(_forecolor);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);

		Rect bounds = new Rect();
		paint.getTextBounds("MM",0,2,bounds);

		for (int i=0; i<numberlines; i++)
		{
			canvas.drawLine(0, i*unitHeight, maxWidth, i*unitHeight, paint);
		}
	}

	/**
	 * The subject is drawn in bold 16 px text, and the place in 14 px text directly below it. Both
	 * wrap to the block width minus 6 dp and start 4 dp inside its top-left corner.
	 */
	private void DrawOneItemText(Canvas canvas,ListCalendarItemsProperties listItem, Rect bound, int index, int size)
	{
		TextPaint paint = new TextPaint();
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2);
		paint.setTextSize(16);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);


		// Position our text from the top of this view's padding
		canvas.save();
	    StaticLayout textLayout = new StaticLayout(listItem.getSubject(), paint, bound.width() - Utils.convertFromDIPtoPixel(getContext(),6),
	            Layout.Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);
        int height = textLayout.getHeight();
        // Clipping keeps long wrapped text inside the event block.
        canvas.clipRect(bound);
        canvas.translate(bound.left + Utils.convertFromDIPtoPixel(getContext(),4), bound.top + Utils.convertFromDIPtoPixel(getContext(),4));


		//Draw Subject text
		textLayout.draw(canvas);
		paint.setTextSize(14);
		paint.setFakeBoldText(false);

		//Draw Place text
        StaticLayout textLayoutPlace = new StaticLayout(listItem.getPlace(), paint, bound.width() - Utils.convertFromDIPtoPixel(getContext(),6),
                Layout.Alignment.ALIGN_NORMAL, (float) 1.1, (float) 0.0, false);

        // Moves down by the subject's wrapped height so the place starts below it.
        canvas.translate(0, height);
		textLayoutPlace.draw(canvas);
        canvas.restore();
	}

	/**
	 * Builds one event block and positions it. It also records the block's rectangle so later
	 * blocks and touch tests can see it.
	 */
	private void DrawOneItemInCell(Canvas canvas, ListCalendarItemsProperties listItem, int index, int size)
	{
		String colorView = listItem.getColorView();
		// Splits the padded width evenly among the day's events. A 300 px cell with 20 px padding
		// and 2 events gives (300 - 40) / 2 = 130 px. The second argument is a floor.
		int eightWidth = Math.max((getWidth()  - (_leftPadingEvents * 2))/ size, Utils.convertFromDIPtoPixel(getContext(), _minWidthEvents));
		int height = getHeight();
		int top = 0;
		int bottom = 0;
		Rect bound = null;
        // Pixels per minute of the day: with a 960 px cell, 960 / 1440 ≈ 0.667, so an event at
        // minute 540 lasting 60 minutes spans y 360 to 400.
        float factorHeight = (float)height / (24*60);
		factorHeight *= _YFactor;

		if (!listItem.getAllDay())
		{
			int start = (int)(factorHeight * listItem.getMinuteStart());
			int end = (int)(start + factorHeight * listItem.getDuration());
            top = start; bottom = end;
		}
		else
		{
            top = 0;
            bottom = height;
		}

		if (TextUtils.isEmpty(colorView)) {colorView = "#F2F5A9";};

		int[] colors = UtilsColors.getIntegerColors(colorView);

		GradientDrawable gdBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);
		float[] radius = new float[8]; radius[0]=1; radius[1]=1;  radius[2]=1; radius[3]=1;  radius[4]=1; radius[5]=1;  radius[6]=1; radius[7]=1;
		gdBackground.setCornerRadii(radius);
		gdBackground.setCornerRadius(1);
		gdBackground.setShape(GradientDrawable.RECTANGLE);

		// Unselected blocks get a transparent stroke of the same width, so selecting one changes
		// only its colour, not its size.
		if (_selectedEvent != index)
		{
			gdBackground.setStroke(2, Color.TRANSPARENT,0,0);
		}
		else
		{
			gdBackground.setStroke(2, Color.BLUE,0,0);
		}

		bound = new Rect(_leftPadingEvents, top, eightWidth + _leftPadingEvents, bottom);

		//Modificamos el bounds en función de la lista de bounds ya pintados.
		if (_drawRects.size() > 0)
		{
			bound = getPosFromDrawRects(_drawRects, bound, 0);
		}

		_drawRects.add(bound);

		gdBackground.setBounds(bound);
		gdBackground.draw(canvas);

		//En función del viewMode se muestra el subject o no.
		switch(_viewMode){
			case 1:
			case 2:
				if (bound.width() > 40)
				{
					DrawOneItemText(canvas,listItem, bound,index,size);
				}
				break;
		}
	}

	/**
	 * Scans the earlier rectangles from index. At the first one that intersects, it moves the
	 * block into the column after that rectangle's index and rescans from the next index. For
	 * example, if the block overlaps rectangle 0, it moves to column 1 and is then checked against
	 * rectangles 1 onward. The start index grows on each call, so the recursion ends.
	 */
	private Rect getPosFromDrawRects(List<Rect> drawRects, Rect bounds, int index)
	{
		int width = bounds.right - bounds.left;
        int size = _drawRects.size();

		for(int i=index; i<size; i++)
		{
            Rect boundRect = _drawRects.get(i);
			if (Rect.intersects(boundRect, bounds))
			{
				bounds = new Rect(_leftPadingEvents + (width * (i+1)),bounds.top,
						_leftPadingEvents + (width * (i+2)),bounds.bottom);
				return getPosFromDrawRects(drawRects, bounds, i+1);
			}
		}

		return bounds;
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    //Draw Lines if it's necessary

	    //Para las vistas semanales dibujamos las líneas.
	    switch(_viewMode)
		{
			case 1:
			case 2:
				DrawLinesOnCell(canvas, _viewMode, _unitHeight);
				break;
		}

	    // Events are drawn after the lines and before the day number, so the number stays on top.
	    DrawItemsInCell(canvas);

		Paint p = new Paint();
		p.setColor(_forecolor);
		p.setTextSize(16);
		p.setTextAlign(Paint.Align.LEFT);
		p.setAntiAlias(true);
		p.setStrokeWidth(1);

		switch(_viewMode)
		{
			case 0:
				canvas.drawText(_outText, Utils.convertFromDIPtoPixel(getContext(), 4),
						Utils.convertFromDIPtoPixel(getContext(), 16), p);
		}

	}

	/**
	 * Only records the touch on ACTION_DOWN and returns the parent's answer, so it does not take
	 * the gesture away from children or the parent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try{
			if (ev.getAction()  == MotionEvent.ACTION_DOWN)
			{
				_selectedEvent = getEventRectIndex(ev.getX(),ev.getY());
				_selectedHour = getTouchHour(ev.getX(),ev.getY());
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Whole units from the top; a touch at y = 130 with a unit of 40 gives hour 3.
	 */
	private int getTouchHour(float getX, float getY) {
		return (int)(getY / _unitHeight);
	}

	/**
	 * Returns the first rectangle from the last draw that contains the point, or -1 if none does
	 * or nothing has been drawn yet.
	 */
	private int getEventRectIndex(float getX, float getY) {

		if (_drawRects != null){

			for (int i=0; i< _drawRects.size(); i++){
				if (_drawRects.get(i).contains((int)getX, (int)getY)){
					return i;
				}
			}
		}

		return -1;
	}

	public void setSelectedEvent(int index){
		_selectedEvent = index;
	}

	public int getSelectedEvent(){
		return _selectedEvent;
	}

	/**
	 * Stored as given, without zeroing its time, and used as the map key on the next draw.
	 */
	public void setDate(Calendar selectedDate){
		_date = selectedDate;
	}

	public Calendar getDate(){
		return _date;
	}

	public void setSelectedHour(int index){
		_selectedHour = index;
	}

	public int getSelectedHour(){
		return _selectedHour;
	}
}
