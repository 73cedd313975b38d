/*
 * Turns one list row's data object into calendar item values. The mappings map names the object
 * fields for start and end date or time, duration, all-day flag, subject, place and description.
 * The constructor reads them once to set the start in minutes after midnight, the duration in
 * minutes, the all-day flag and three display strings. Any exception after the superclass call is
 * printed and swallowed, so fields not yet set keep their defaults of 0, false and null.
 */
package com.pelvera.android.calendarcontent;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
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

    /**
     * Minutes after midnight; 0 for all-day items or when no start time is given.
     */
    private int nMinuteStart = 0;
    private int nDuration = 0;
    private boolean bAllDay = false;
    private String sSubject = null;
    private String sPlace = null;
    private String sDescription = null;

    public ListCalendarItemsProperties(final int nErrorCode,
                                       final IXoneObject object,
                                       final List<PropData> arData,
                                       final Map<String,String> mappings,
    								   final int nFixedPropsCount) throws Exception {
        super(nErrorCode, object, arData, nFixedPropsCount, false);
        // Parsear mapping
		try {
	        // A null mappings map fails here inside the try, so the item keeps its defaults
	        // instead of the constructor throwing.
	        String sMappingDateTimeStart = mappings.get("datefrom");
	        // Date, time, duration and all-day keys are reduced to one value, while subject, place
	        // and description keep the raw mapping because it may list several ';'-separated
	        // fields.
	        sMappingDateTimeStart = Utils.getOneFromMultipleValues(sMappingDateTimeStart);
	        
	        String sMappingDateTimeEnd = mappings.get("dateto");
	        sMappingDateTimeEnd = Utils.getOneFromMultipleValues(sMappingDateTimeEnd);
	
	        String sMappingTimeStart = mappings.get("timefrom");
	        sMappingTimeStart = Utils.getOneFromMultipleValues(sMappingTimeStart);
	
	        String sMappingTimeEnd = mappings.get("timeto");
	        sMappingTimeEnd = Utils.getOneFromMultipleValues(sMappingTimeEnd);
	
	        String sMappingDuration = mappings.get("duration");
	        sMappingDuration = Utils.getOneFromMultipleValues(sMappingDuration);
	
	        String sMappingAllDay = mappings.get("allday");
	        sMappingAllDay = Utils.getOneFromMultipleValues(sMappingAllDay);
	
	        String sMappingSubject = mappings.get("subject");
	        String sMappingPlace = mappings.get("calendar-place");
	        String sMappingDescription = mappings.get("calendar-description");
	
	        // Calcular dia
	        if (!TextUtils.isEmpty(sMappingDateTimeStart))
	        	ObjUtils.ZeroCalendarTime(ObjUtils.SafeToDateFromInstance(object.get(sMappingDateTimeStart)));
	        
	        Object oTimeStart = null;
	        if (!TextUtils.isEmpty(sMappingTimeStart))
	        {
	        	// The start is read as a date only when timefrom names the same field as datefrom;
	        	// with no datefrom mapping, equals(null) is false and the raw value is used. The
	        	// end side also needs a non-empty dateto.
	        	if (sMappingTimeStart.equals(sMappingDateTimeStart))
	        		// Objeto Date/Calendar
	        		oTimeStart = ObjUtils.SafeToDateFromInstance(object.get(sMappingTimeStart));
	        	else
	        		// String "HH:mm"
	        		oTimeStart = object.get(sMappingTimeStart);
	        }

	        Object oTimeEnd = null;
	        if (!TextUtils.isEmpty(sMappingTimeEnd))
	        {
	        	if (!TextUtils.isEmpty(sMappingDateTimeEnd) && sMappingTimeEnd.equals(sMappingDateTimeEnd))
	        		// Objeto Date/Calendar
	        		oTimeEnd = ObjUtils.SafeToDateFromInstance(object.get(sMappingTimeEnd));
	        	else 
	        		// String "HH:mm"
	        		oTimeEnd = object.get(sMappingTimeEnd);
	        }
	
	        // Read before the end time, so a non-zero mapped duration wins over timeto below.
	        if (!TextUtils.isEmpty(sMappingDuration))
	            this.nDuration = object.GetRawNumberField(sMappingDuration);

            if (!TextUtils.isEmpty(sMappingSubject))
                this.sSubject = concatMultipleValues(object, sMappingSubject, " - ");

            if (!TextUtils.isEmpty(sMappingPlace))
                this.sPlace = concatMultipleValues(object, sMappingPlace, "\n");

            if (!TextUtils.isEmpty(sMappingDescription))
                this.sDescription = concatMultipleValues(object, sMappingDescription, " - ");
	
	        if (!TextUtils.isEmpty(sMappingAllDay))
	        {
	            // ParseBoolValue falls back to false, so a missing or unrecognised value keeps the
	            // item timed.
	            final String value = object.GetRawStringField(sMappingAllDay);
	            this.bAllDay = StringUtils.ParseBoolValue(value, false);
	        }

            if (this.bAllDay)
            {
            	// Cada día ocupa todo el día: minuto de inicio 0, duración 1440 minutos
            	final int MINUTES_IN_DAY = 60 * 24;
            	this.nMinuteStart = 0;
            	this.nDuration = MINUTES_IN_DAY;
            }
            else
            {
                if (oTimeStart != null && !TextUtils.isEmpty(StringUtils.SafeToString(oTimeStart)))
                	this.nMinuteStart = convertTimeStringToMinute(oTimeStart);
                else
                	// La hora de inicio es opcional, si no se proporciona se asume inicio del día
                	this.nMinuteStart = 0;

	        	// An explicit non-zero duration takes precedence over the end time. Example: 09:30
	        	// to 11:00 gives 660 − 570 = 90; an end before the start is taken as the next
	        	// day.
	        	if (this.nDuration == 0 && !TextUtils.isEmpty(StringUtils.SafeToString(oTimeEnd))) {
	        		final int nMinuteEnd = convertTimeStringToMinute(oTimeEnd);
	            	this.nDuration = nMinuteEnd - this.nMinuteStart;
	            	// An end equal to the start gives 0, not a full day; 23:00 to 01:00 gives 60 −
	            	// 1380 = −1320, plus 1440 = 120.
	            	if (this.nDuration < 0)
	            		this.nDuration += 60 * 24;
	        	}
            }
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Joins the non-empty values of the ';'-separated fields with sSeparator, so "Meeting" and
     * "Room 2" with " - " give "Meeting - Room 2"; any exception yields "".
     */
    private static String concatMultipleValues(final IXoneObject oXoneObject,
                                               final String sProperties,
                                               final String sSeparator) {
        try {
            if (TextUtils.isEmpty(sProperties))
                return "";

            // A mapping of just ";" splits into an empty array and also gives "".
            final String[] arrayProperties = sProperties.split(";");
            if (arrayProperties.length == 0)
                return "";

            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arrayProperties.length; ++i) {
                String sValue = oXoneObject.GetRawStringField(arrayProperties[i]);
                if (!TextUtils.isEmpty(sValue)) {
                    if (i > 0)
                        sb.append(sSeparator);

                    sb.append(sValue);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // Convertir de "HH:mm" o "" a número de minutos
    private static int convertTimeStringToMinute(Object oTime) {
    	if (oTime == null)
    		return 0;
    	else {
        	Calendar calendar = null;
        	
    		if (oTime instanceof Date) {
    			calendar = Calendar.getInstance();
    			calendar.setTime((Date) oTime);
    			oTime = calendar;
    		}
    		
        	if (oTime instanceof Calendar) {
        		calendar = (Calendar) oTime;
        		final int nHour = calendar.get(Calendar.HOUR_OF_DAY);
        		final int nMinute = calendar.get(Calendar.MINUTE);
        		return nHour * 60 + nMinute;
        	}

    		final String sTime = StringUtils.SafeToString(oTime);
	    	if (TextUtils.isEmpty(sTime))
	    		return 0;
	    	
		    	final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	    	
	    	int nHour = 0;
	    	int nMinute = 0;
	    	
	    	try {
				// parse(String) reads from the start and ignores trailing text, so "09:30:15"
				// gives 570. With lenient parsing "25:10" rolls into the next day and gives 70,
				// and unparseable text returns 0.
				final Date date = sdf.parse(sTime);
				
		    	if (calendar == null) {
		    		nHour = date.getHours();
		    		nMinute = date.getMinutes();
		    	}
		    	else {
		    		nHour = date.getHours();
		    		nMinute = date.getMinutes();
		    	}
			} 
	    	catch (ParseException e) {
	            return 0;
			}

	    	final int nMinuteTotal = nHour * 60 + nMinute;
	    	 
	    	return nMinuteTotal;
    	}
    }

    /**
     * The string getters return "" when the mapping was absent or reading failed, so callers never
     * receive null.
     */
    public String getSubject() {
    	if (this.sSubject == null)
    		return "";
    	else
    		return this.sSubject;
    }

    public String getPlace() {
    	if (this.sPlace == null)
    		return "";
    	else
    		return this.sPlace;
    }

    public String getDescription() {
        if (this.sDescription == null)
            return "";
        else
            return this.sDescription;
    }

    public int getDuration() {
    	return this.nDuration;
    }

    public int getMinuteStart() {
    	return this.nMinuteStart;
    }

    public boolean getAllDay() {
    	return this.bAllDay;
    }
}
