/*
 * Reads one record into the values a calendar view needs: the day, start and end time text,
 * subject, place, tooltip, description, an all-day flag, and a start minute and duration in
 * minutes. The fieldNames map tells which record fields hold each role. Roles that must be a
 * single field take only the first name of a ";"-separated list, while text roles join the values
 * of all the listed fields. Everything is computed once in the constructor and then only read
 * through getters, which return "" instead of null for subject, place, tooltip and description.
 */
package com.pelvera.android.calendarview;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class ListCalendarItemsProperties extends ListItemProperties {
	private Calendar _dateFrom=null; 
	private String _timeFrom=null;
	private String _timeTo=null;
  //TODO: Possibile migliorare passando dalle date intere
	private String _tooltip=null;
	private String _subject=null;
	private String _place=null;
	private String _description=null;
	private boolean _allDay=false;
	
	/**
	 * Minutes after midnight, from 0 to 1439 for a parsed time, and 0 when there is no start time
	 * or the entry is all-day.
	 */
	private int _minuteStart;
	/**
	 * Stays 0 when neither a duration field nor a usable end time supplies a value.
	 */
	private int	_duration=0;
	
	
	public ListCalendarItemsProperties(int position, IXoneObject object, List<PropData> arPropData, Map<String, String> fieldNames, int _lastposition) throws Exception {
		super(position, object, arPropData, _lastposition, false);
		
		String sDatefrom = getOneFromMultipleValues(fieldNames.get("datefrom"));
    	String sTimeFrom = getOneFromMultipleValues(fieldNames.get("timefrom"));
    	String sTimeTo = getOneFromMultipleValues(fieldNames.get("timeto"));
    	String sDuration = getOneFromMultipleValues(fieldNames.get("duration"));
    	String sTooltip = fieldNames.get("calendar-tooltip");
    	String sAllDay = getOneFromMultipleValues(fieldNames.get("allday"));
    	String sSubject = fieldNames.get("subject");
    	String sPlace = fieldNames.get("calendar-place");
    	String sDescription = fieldNames.get("calendar-description");
    	
    	if (!TextUtils.isEmpty(sDatefrom)) {
			// The time of day is cleared so only the day remains; without a datefrom role,
			// _dateFrom stays null.
			_dateFrom = ObjUtils.SafeToDateFromInstance(object.get(sDatefrom));
			ObjUtils.ZeroCalendarTime(_dateFrom);
    	}
    	
    	if (!TextUtils.isEmpty(sTimeFrom)) {
    		_timeFrom = object.GetRawStringField(sTimeFrom);
		}
    	
    	if (!TextUtils.isEmpty(sTimeTo)) {
    		_timeTo = object.GetRawStringField(sTimeTo);
		}

    	if (!TextUtils.isEmpty(sDuration)) {
    		// A non-zero duration field takes precedence over timeTo, which is used below only
    		// while _duration is still 0.
    		_duration = object.GetRawNumberField(sDuration);
		}
    	
    	if (!TextUtils.isEmpty(sTooltip)) {
    		_tooltip = concatMultipleValues(object, sTooltip, ";" ," - ");
		}

    	if (!TextUtils.isEmpty(sSubject)) {
    		_subject = concatMultipleValues(object, sSubject, ";" ," - ");
		}
    	
    	if (!TextUtils.isEmpty(sPlace)) {
    		// Place values are joined with line breaks, the other text roles with " - ".
    		_place = concatMultipleValues(object, sPlace, ";" ,"\n");
		}
    	
    	
    	if (!TextUtils.isEmpty(sDescription)) {
    		_description = concatMultipleValues(object, sDescription, ";" ," - ");
		}
    	
    	if (!TextUtils.isEmpty(sAllDay)) {
    		_allDay = StringUtils.ParseBoolValue(object.GetRawStringField(sAllDay),false);
		}
    	
    	// All-day entries span the whole day, starting at minute 0 and lasting 1440 minutes,
    	// whatever times or duration the record holds.
    	if (_allDay) {
    		_minuteStart=0;
    		_duration=24*60;
    	} else {
    		if (!TextUtils.isEmpty(_timeFrom)) {
    			_minuteStart=convertTimeStringToMinute(_timeFrom);
    		} else {
    			_minuteStart=0;
    		}

    		
    		// For example, 09:30 to 11:00 gives 660 - 570 = 90 minutes.
    		if (_duration==0 && !TextUtils.isEmpty(_timeTo)) {
    			int mto=convertTimeStringToMinute(_timeTo);
    			// An end time earlier than the start, or one that does not parse and so counts as
    			// 0, makes the entry run to the end of the day.
    			_duration=mto-_minuteStart;
    			// For 22:00 to 01:00, 60 - 1320 is negative, so the duration becomes 1440 - 1320 =
    			// 120.
    			if (_duration<0) _duration=24*60-_minuteStart;
    		}


    	}
    	

    }
	
	/**
	 * Reads each field named in the delimited list and joins only the non-empty values, so blank
	 * fields add no stray glue: the values "Meeting", "" and "Room 4" give "Meeting - Room 4". Any
	 * exception yields "".
	 */
	private static String concatMultipleValues(IXoneObject _object, String _properties, String delimiter, String glue) {
        try {
			if (TextUtils.isEmpty(_properties)) return "";
			String[] p = _properties.split(TextUtils.isEmpty(delimiter) ? ";" : delimiter);
			if (p.length == 0) return "";
			StringBuilder res = new StringBuilder();
			for (int i = 0; i < p.length; i++) {
				String sVal = _object.GetRawStringField(p[i]);
				if (TextUtils.isEmpty(sVal)) continue;
				if (res.length() > 0) res.append(glue);
				res.append(sVal);
			}
			return res.toString();
        }
        catch (Exception e) {
    		e.printStackTrace();
        }
        return "";
    }
	
	private static String getOneFromMultipleValues(String _properties) {
		return getOneFromMultipleValues(_properties, ";");
	}
	
	/**
	 * Returns the first name of a delimited list: "start;end" gives "start". Null, empty or ";"
	 * alone give "", since split drops trailing empty strings.
	 */
	private static String getOneFromMultipleValues(String _properties, String delimiter) {
        try {
			if (TextUtils.isEmpty(_properties)) return "";
			String[] p = _properties.split(TextUtils.isEmpty(delimiter) ? ";" : delimiter);
			if (p.length == 0) return "";
			return p[0];
        }
        catch (Exception e) {
    		e.printStackTrace();
        }
        return "";
    }

	/**
	 * Parses HH:mm into minutes after midnight: "09:30" gives 570. The parse and getHours both use
	 * the default time zone, so they agree. DateFormat.parse accepts text after a valid prefix, so
	 * "09:30:00" also gives 570; empty or unparseable text gives 0.
	 */
	private static int convertTimeStringToMinute(String timeStr) {
		if (TextUtils.isEmpty(timeStr)) return 0;
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		int minute=0;
		int hour=0;
		
		try {
			Date d = format.parse(timeStr);
			hour=d.getHours();
			minute=d.getMinutes();
		} catch (ParseException e) {
			return 0;
		}
    	
		return hour*60+minute;
	}
	
	public Calendar getDateFrom() {
    	return _dateFrom;
    }

	/**
	 * Start and end text are returned as read and may be null, unlike the text getters below.
	 */
	public String getTimeFrom() {
    	return _timeFrom;
    }

	public String getTimeTo() {
    	return _timeTo;
    }

	public String getTooltip() {
    	return _tooltip==null?"":_tooltip;
    }

	public String getSubject() {
    	return _subject==null?"":_subject;
    }

	public String getPlace() {
    	return _place==null?"":_place;
    }

	public String getDescription() {
    	return _description==null?"":_description;
    }

	
	public int getDuration() {
    	return _duration;
    }

	public int getMinuteStart() {
    	return _minuteStart;
    }

	public boolean getAllDay() {
    	return _allDay;
    }

	}
