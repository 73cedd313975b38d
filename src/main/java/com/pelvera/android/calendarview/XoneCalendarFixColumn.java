/*
 * A one-column GridView holding a single tall cell that serves as the time ruler beside the day
 * columns. Its adapter reports one item, a FixCell unitHeight × nRows pixels tall. On each draw
 * the cell paints a white line and the row number every unitHeight pixels.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;

public class XoneCalendarFixColumn extends GridView{
	
	/**
	 * Static and shared by every instance.
	 */
	private static int MAX_COLUMNS = 1;
	
	public XoneCalendarFixColumn(Context context, int unitHeight, int nRows) {
		super(context);
		DrawFixedGrid(context, unitHeight, nRows);
	}

	private void DrawFixedGrid(Context context, int unitHeight, int nRows){
		setBackgroundColor(Color.BLACK);
		setNumColumns(MAX_COLUMNS);
		setVerticalScrollBarEnabled(false);
		setAdapter(new FixedGridAdapter(unitHeight, nRows));
	}
	
	public class FixedGridAdapter extends BaseAdapter{

		private int _unitHeight;
		private int _nRows;

		public FixedGridAdapter(int unitHeight, int nRows) {
			
			_unitHeight = unitHeight;
			_nRows = nRows;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses a recycled cell when one is given, and in both cases sets the darkened grey
		 * background. Any failure returns an empty FrameLayout so the grid still gets a view.
		 */
		private View createView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				FrameLayout fl = null;
				
				if(convertView == null)
				{
					fl = new FixCell(getContext());
					fl.setBackgroundColor(UtilsColors.darkColors(new int[]{Color.DKGRAY},0.3f)[0]);
					
				}
				else
				{
					fl = (FrameLayout)convertView;
					fl.setBackgroundColor(UtilsColors.darkColors(new int[]{Color.DKGRAY},0.3f)[0]);
				}
				return fl;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return new FrameLayout(getContext());
			}
			
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}

		/**
		 * Only one item, so the whole ruler is a single cell.
		 */
		public int getCount() {
			return 1;
		}
		
		public class FixCell extends FrameLayout{

			public FixCell(Context context){
				super(context);
				setMinimumHeight(_unitHeight * _nRows);
			}

			/**
			 * One line and label per whole unit of height: 24 rows of 40 px give labels 0 to 23.
			 * Each label sits 24 dp below its line. unitHeight must be nonzero.
			 */
			private void DrawLinesOnCell(Canvas canvas, int unitHeight){

				int maxHeight = getHeight();
				int maxWidth = getWidth();
			    int numberlines = maxHeight / unitHeight ;

				Paint paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(2);
				paint.setTextSize(16);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setAntiAlias(true);

				for (int i=0; i<numberlines; i++)
				{
					canvas.drawLine(0, i*unitHeight, maxWidth, i*unitHeight, paint);

					int y = (i*unitHeight);
					canvas.drawText(String.valueOf(i), Utils.convertFromDIPtoPixel(getContext(), 4),
							y + Utils.convertFromDIPtoPixel(getContext(), 24), paint);

				}
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				DrawLinesOnCell(canvas, _unitHeight);
			}
		}
		
	}
	
}
