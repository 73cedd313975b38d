/*
 * Time picker dialog without a theme argument. Like the themed variant, it finds the minute wheel
 * by reflection on the internal id class and steps it by a fixed increment. It always treats the
 * picker's minute as an index. onClick reports the index times the increment. onTimeChanged
 * converts the index, wraps 60 or more to 0, writes the hour and index back into the picker and
 * sets the title, and the mIsTimeChanging flag keeps those writes from re-entering the handler.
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

/**
 * Variant of XoneTimePickerDialog without a theme parameter. The selected
 * minute index is multiplied by the increment when reported, and the picker
 * itself is updated while the time changes.
 */
public class XoneTimePickerDialog_2_3 extends TimePickerDialog
{
	
	private final int nIncrement;
	private final OnTimeSetListener mCallback;
	private boolean mIsTimeChanging;
	private TimePicker mTimePicker;

	public XoneTimePickerDialog_2_3( final Context context, final OnTimeSetListener callBack, final int hourOfDay, final int minute, final boolean is24HourView, final int nIncrement )
	{
		// The minute is passed as an index: with increment 10, minute 25 becomes index 2.
		super(context, callBack, hourOfDay, (minute / nIncrement), is24HourView);
		this.mCallback = callBack;
		this.nIncrement = nIncrement;
	}

	@Override
	public void onClick( final DialogInterface dialog, final int which )
	{
		// The reported minute is the index times the increment, with no wrapping: index 3 with
		// increment 15 reports 45.
		if( which == DialogInterface.BUTTON_POSITIVE
			&& mCallback != null
			&& null != mTimePicker )
		{
			mTimePicker.clearFocus();
			mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * nIncrement);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle icicle)
	{
		super.onCreate(icicle);

		try
		{

			Class<?> RClass = Class.forName("com.android.internal.R$id");

			Field oField = RClass.getField("timePicker");
			int id = oField.getInt(null);
			mTimePicker = (TimePicker) findViewById( id );

			// MinuteSpinner id
			oField = RClass.getField("minute");
			id = oField.getInt(null);
			// If the internal picker id did not resolve, mTimePicker is null here and the
			// resulting exception is caught and printed below.
			NumberPicker mMinuteSpinner = (NumberPicker) mTimePicker.findViewById( id );
			if( mMinuteSpinner == null )
			{
				Utils.DebugLog( "XoneAndroidFramework", "mMinuteSpinner == null" );
				return;
			}

			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB )
			{
				mMinuteSpinner.setMinValue(0);
				// With increment 20 the spinner holds indexes 0 to 2, labelled 00, 20 and 40.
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
		
		// setCurrentHour and setCurrentMinute below can fire this callback again; the flag makes
		// that nested call return after the superclass update.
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
			// Converts the index to minutes: index 3 with increment 15 gives 45 for the title.
			minute *= nIncrement;
			boolean bHasReminderForOdd = ( minute % nIncrement ) > 0;
			minute += bHasReminderForOdd ? nIncrement : 0;				
			minute = minute >= 60 ? 0 : minute;
			
			view.setCurrentHour(hour);
			// Writes the index back, so the spinner stays on the position that matches the minutes
			// in the title.
			view.setCurrentMinute(minute / nIncrement);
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
