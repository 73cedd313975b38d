/*
 * Time picker dialog whose minute wheel steps in a fixed increment. The constructor hands the base
 * dialog the minute divided by the increment. onCreate finds the platform's internal time picker
 * and minute spinner by reflection on the internal id class, limits the spinner to 60 / nIncrement
 * entries and labels them with multiples of the increment. onClick and onTimeChanged turn the
 * picker's minute back into real minutes, add one increment when the value is not a multiple, and
 * wrap 60 or more to 0. The title shows the time, and the callback receives it on the positive
 * button.
 */
package com.pelvera.android.framework.dialogs;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.pelvera.android.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class XoneTimePickerDialog extends TimePickerDialog
{
	
	private final int nIncrement;
	private final OnTimeSetListener mCallback;
	private boolean mIsTimeChanging;
	private TimePicker mTimePicker;
	private boolean bMinuteIsIndex;

	public XoneTimePickerDialog( final Context context, final int theme, final OnTimeSetListener callBack, final int hourOfDay, final int minute, final boolean is24HourView, final int nIncrement )
	{
		// The minute is passed as an index: with increment 15, minute 40 becomes index 2.
		super( context, theme, callBack, hourOfDay, ( minute / nIncrement ),is24HourView );
		this.mCallback = callBack;
		this.nIncrement = nIncrement;
	}

	@Override
	public void onClick( final DialogInterface dialog, final int which )
	{
		// Only the positive button, with a callback set and a picker found, reports a time; other
		// buttons return without calling back.
		if( mCallback != null
			&& which == DialogInterface.BUTTON_POSITIVE
			&& null != mTimePicker )
		{
			// Clearing focus commits a value still being typed into a picker field before it is
			// read.
			mTimePicker.clearFocus();
			
			int hour;
			int min;
			min = mTimePicker.getCurrentMinute();
			// A minute spinner holds an index, turned into minutes by multiplying by the increment;
			// the clock picker gives minutes.
			if( bMinuteIsIndex )
				min *= nIncrement;
			// Worked example with increment 15: index 2 gives 30, an exact multiple, so it stays;
			// a clock value of 31 gives 31 + 15 = 46, and 47 gives 62, which wraps to 0.
			boolean bHasReminderForOdd = ( min % nIncrement ) > 0;
			min += bHasReminderForOdd ? nIncrement : 0;				
			min = min >= 60 ? 0 : min;
			hour = mTimePicker.getCurrentHour();
			
			mCallback.onTimeSet(mTimePicker, hour, min);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);

		try
		{

			// Reflection on the internal id class yields the ids of the picker and minute spinner;
			// if a field is missing, the exception is printed and bMinuteIsIndex stays false.
			Class<?> RClass = Class.forName("com.android.internal.R$id");

			Field oField = RClass.getField("timePicker");
			int id = oField.getInt(null);
			mTimePicker = (TimePicker) findViewById( id );

			// MinuteSpinner id
			oField = RClass.getField("minute");
			id = oField.getInt(null);
			NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById( id );
			if( mMinuteSpinner == null )
			{
				Utils.DebugLog( "XoneAndroidFramework", "mMinuteSpinner == null" );
				return;
			}

			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
			{
				mMinuteSpinner.setMinValue(0);
				// With increment 15 the spinner holds indexes 0 to 3, shown as 00, 15, 30 and 45
				// by the loop below.
				mMinuteSpinner.setMaxValue((60 / nIncrement) - 1);
			}
			
			List<String> displayedValues = new ArrayList<String>();
		      for ( int i = 0;i < 60;i += nIncrement )
		      {
		          displayedValues.add( String.format("%02d", i) );
		      }
		      if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
			{
		    	  mMinuteSpinner.setDisplayedValues( displayedValues.toArray( new String[0] ) );
		    	  // Set only once the spinner shows the custom labels, so on older levels the
		    	  // picker's minute is treated as real minutes.
		    	  bMinuteIsIndex = true;
			}
		
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hour, int minute)
	{
		super.onTimeChanged(view, hour, minute);
		
		// Guards against re-entry while this handler runs; the finally block always resets the
		// flag.
		if( mIsTimeChanging )
		{
			return;
		}
		else
		{
			mIsTimeChanging = true;
		}
		try
		{
			if( bMinuteIsIndex )
				minute *= nIncrement;
			boolean bHasReminderForOdd = ( minute % nIncrement ) > 0;
			minute += bHasReminderForOdd ? nIncrement : 0;				
			minute = minute >= 60 ? 0 : minute;
			
			setTitle( String.format("%02d:%02d", hour, minute) );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			mIsTimeChanging = false;
		}
	}

	/**
	 * Overridden with an empty body, so the superclass onStop is not run.
	 */
	@Override
	protected void onStop()
	{
	}
}
