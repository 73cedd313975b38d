/*
 * Adds events to the device calendar and deletes events from it. On Froyo and later,
 * addCalendarItem hands the bundle to addCalendarItemWithIntent, which opens the calendar's event
 * editor. On older releases it writes one event row per calendar straight through the content
 * provider at the legacy calendar authority. deleteCalendarItem turns every entry of a bundle into
 * an equality condition and deletes the matching rows, picking the provider authority by SDK
 * level. Callers fill the bundle using the column-name constants below as keys.
 */
package com.pelvera.android.calendarlink;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class XoneCalendarLink {

    /**
     * In the legacy insert path these names are both the keys read from the caller's bundle and
     * the provider columns written, so each bundle value lands in the column of the same name.
     */
    public static final String CALENDAR_TITLE = "title";
    public static final String CALENDAR_DESCRIPTION = "description";
    public static final String CALENDAR_EVENTLOCATION = "eventLocation";
    public static final String CALENDAR_DATE_START = "dtstart";
    public static final String CALENDAR_DATE_END = "dtend";
    public static final String CALENDAR_ALLDAY = "allDay";
    public static final String CALENDAR_HAS_ALARM = "hasAlarm";
    public static final String CALENDAR_URI = "content://calendar/calendars";
    public static final String EVENTS_URI = "content://calendar/events";
    public static final String EVENTS_URI_2_2 = "content://com.android.calendar/events";

    public static final String CALENDAR_TIMEZONE = "calendar_timezone";
    public static final String EVENT_CALENDAR_ID = "calendar_id";
    public static final String EVENT_CALENDAR_TIMEZONE = "eventTimezone";
    
    /**
     * Returns -1 when there is no calendar or no insert yields a row id; on the intent path it
     * returns whatever addCalendarItemWithIntent returns.
     */
    public static long addCalendarItem(Context mContext, final Bundle _properties) {
        long lReturn = -1;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	lReturn = addCalendarItemWithIntent(mContext, _properties);
        }else{
            Cursor cursor = null;
            try {
            	
            	//Content Uris
                Uri l_CalendarUris = Uri.parse("content://calendar/calendars");
                
                //Cursor with all calendar
                cursor = mContext.getContentResolver().query(l_CalendarUris, null, null, null, null);
                
                //if no calendar, return
                if(cursor == null || !cursor.moveToFirst())return lReturn;
                
                //arrays for all calendar fields
                String CalNames[] =  new String[cursor.getCount()];
                int CalIds[] = new int[cursor.getCount()];
                String CalTimeZones[] = new String[cursor.getCount()];
                
            	
                //getting all calendars
                for (int i = 0; i < CalNames.length; i++) {
                    CalIds[i] = cursor.getInt(0);
                    CalNames[i] = cursor.getString(1);
                    // Id and name are read by position 0 and 1 of the default projection, and the
                    // time zone by column name; each calendar's own zone is then stored on the
                    // event inserted into it.
                    CalTimeZones[i] = cursor.getString(cursor.getColumnIndex(CALENDAR_TIMEZONE));
                    cursor.moveToNext();
                }
                
                
                //add event to all calendars
                for (int j = 0; j < CalNames.length; j++) {
                    
                    ContentValues event = new ContentValues();
                    //Content values, calendar id
                    event.put(EVENT_CALENDAR_ID, CalIds[j]);
                    event.put(EVENT_CALENDAR_TIMEZONE, CalTimeZones[j]);
                    //event properties
                    event.put(CALENDAR_TITLE, _properties.getString(CALENDAR_TITLE));
                    event.put(CALENDAR_DESCRIPTION, _properties.getString(CALENDAR_DESCRIPTION));
                    event.put(CALENDAR_EVENTLOCATION, _properties.getString(CALENDAR_EVENTLOCATION));
                    // Missing start or end keys yield 0 from getLong, and missing allDay or
                    // hasAlarm keys default to 0.
                    event.put(CALENDAR_DATE_START, _properties.getLong(CALENDAR_DATE_START));
                    event.put(CALENDAR_DATE_END, _properties.getLong(CALENDAR_DATE_END));
                    event.put(CALENDAR_ALLDAY, _properties.getInt(CALENDAR_ALLDAY,0));
                    event.put(CALENDAR_HAS_ALARM, _properties.getInt(CALENDAR_HAS_ALARM,0));
                    
                    event.put("eventStatus", 1);
                    event.put("visibility", 3);
                    event.put("transparency", 0);
                    
                    //content uris for insert
                    Uri eventsUri = Uri.parse(EVENTS_URI);
                    
                    //insert the event. Return an URI to the inserted row on success.
                    Uri addedUri = mContext.getContentResolver().insert(eventsUri, event);
                    
                    //if event was created
                    if (addedUri != null) {
                        String allEvents = addedUri.getLastPathSegment();
                        // With several calendars, lReturn is overwritten on each successful
                        // insert, so the last id is returned: inserts returning .../events/41 and
                        // then .../events/42 give 42.
                        if(!TextUtils.isEmpty(allEvents))lReturn = Long.parseLong(allEvents);
                    }
                }
            } finally {
            	// The cursor is closed even when a query or insert throws. A failure while closing
            	// is printed and not rethrown, so an insert exception still reaches the caller.
            	if (cursor != null) {
	                try {
	                    cursor.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
            	}
            }
        }
        return lReturn;
    }
    /*
     * ANDROID 2.2
     */
    public static long addCalendarItemWithIntent(Context mContext, final Bundle _properties) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");

    	
        intent.putExtra("beginTime", _properties.getLong(CALENDAR_DATE_START));
        // allDay is always sent as false, and the bundle's location and alarm entries are not
        // forwarded.
        intent.putExtra("allDay", false);
        intent.putExtra("endTime", _properties.getLong(CALENDAR_DATE_END));
        intent.putExtra("title", _properties.getString(CALENDAR_TITLE));
        intent.putExtra("description", _properties.getString(CALENDAR_DESCRIPTION));
        
        // A Context that is neither an Activity nor an Application starts nothing.
        if( mContext instanceof Activity){
            mContext.startActivity(intent);
        }else if (mContext instanceof Application) {
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
            // context, and refuses the call without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        
        return 1;
    }

    /**
     * Every bundle entry becomes key=? joined by and, with its value as text in the same order:
     * {title:"A", dtstart:1000L} gives "title=? and dtstart=?" with args ["A","1000"]. Keys are
     * used as column names exactly as given.
     */
    public static boolean deleteCalendarItem(final Context context, final Bundle _conditions) {
		try {

			// Above ECLAIR_MR1, that is from Froyo on, events are addressed under the
			// com.android.calendar authority; older releases use the legacy calendar authority.
			String deleteEventURI = Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? EVENTS_URI_2_2 : EVENTS_URI;
			Uri deleteUri = Uri.parse(deleteEventURI);

			Set<String> keys = _conditions.keySet();
			StringBuilder where = new StringBuilder();

			final List<String> values = new ArrayList<String>();

			for (String key : keys) {
				if (where.length() > 0)
					where.append(" and ");
				where.append(key).append("=?");
				Object value = _conditions.get(key);
				// String.valueOf turns a null bundle value into the text "null".
				values.add(String.valueOf(value));
			}

			// The count of deleted rows is ignored, so true only means nothing threw, even if no
			// row matched. Any exception is printed and yields false.
			context.getContentResolver().delete(deleteUri, where.toString(), values.toArray(new String[0]));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
