/*
 * Renders a value as SQL-style literal text: strings in single quotes with apostrophes doubled,
 * booleans as -1 or 0, numbers by toString with a dot as decimal mark, and dates per a format
 * code; null and any other type become NULL. The type is picked with ObjUtils.GetTypeTag, and
 * dates are turned into a Calendar by ObjUtils.SafeToDate. It also defines millisecond durations,
 * counting a month as 28 days and a year as 365.
 */
package xone.utils;

import java.util.Calendar;
import java.util.Locale;

public class ObjectDeveloper {

    public static final int ONESECOND = 1000;
    public static final int ONEMINUTE = 60 * ONESECOND;
    public static final int ONEHOUR = 60 * ONEMINUTE;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    public static final int ONEDAY = 24 * ONEHOUR;
    public static final int ONEWEEK = 7 * ONEDAY;
    /**
     * Long is needed because 28 * 86,400,000 = 2,419,200,000 exceeds Integer.MAX_VALUE,
     * 2,147,483,647; ONEWEEK, 604,800,000, still fits in an int.
     */
    public static final long ONEMONTH = 28L * ONEDAY;
    public static final long ONEYEAR = 365L * ONEDAY;

    public String DevelopObjectValue(Object o, String shortDateFmt, boolean neverAttachNullStrings){
        // Starts as the literal NULL, which is returned for null and for any tag no case handles.
        String result = "NULL";
        // check date default format
        if(shortDateFmt == null || shortDateFmt.length() <= 0)
            shortDateFmt = "ymd";
        // convert to its literal representation
        int tag = ObjUtils.GetTypeTag(o);
        switch(tag){
            case ObjUtils.OBJ_TYPE_STRING:
                String sVal = o.toString();
                // When the flag is set, empty text becomes NULL instead of ''.
                if( (StringUtils.IsEmptyString(sVal))
                        && neverAttachNullStrings){
                    // result will be null
                    break;
                }
                // Doubling escapes embedded quotes: it's becomes 'it''s'.
                if( sVal.contains("'") ){
                    sVal = StringUtils.Replace(sVal, "'", "''");
                }
                result = "'" + sVal + "'";
                break;
            case ObjUtils.NATIVE_TYPE_BOOL:
                if(NumberUtils.SafeToBool(o)){
                    result = "-1";
                }else{
                    result = "0";
                }
                break;
            case ObjUtils.NATIVE_TYPE_LONG:
            case ObjUtils.NATIVE_TYPE_INT:
                result = o.toString();
                break;
            case ObjUtils.NATIVE_TYPE_DOUBLE:
            case ObjUtils.NATIVE_TYPE_FLOAT:
                sVal = o.toString();
                // Any comma in the number text is replaced by a dot, so the literal always uses a
                // dot as decimal mark.
                if(sVal.contains(",")){ sVal = StringUtils.Replace(sVal, ",", "."); }
                result = sVal;
                break;
            case ObjUtils.OBJ_TYPE_DATE:
            case ObjUtils.OBJ_TYPE_CALENDAR:
                // A null here means the Calendar could not be built, and the method throws rather
                // than return NULL.
                Calendar date = ObjUtils.SafeToDate(o);
                if(date == null){
                    throw new NullPointerException("DevelopObjectValue(): Date value is null");
                }
                String sp = "'";
                // A format starting with "##" uses its third character as the delimiter and the
                // rest as the format: "###mdy" gives delimiter "#" and format "mdy". A one- or
                // two-character format makes substring throw.
                if(shortDateFmt.substring(0, 2).equals("##")){
                    sp = shortDateFmt.substring(2, 3); // Set delimiter
                    // the rest is the date format
                    shortDateFmt = shortDateFmt.substring(3, shortDateFmt.length());
                }
                // The named codes always write a full 24-hour time, and each pair gives identical
                // text; "yyyy/mm/dd" is written with dashes.
                switch(shortDateFmt){
                    case "mdy":
                        // Calendar.MONTH is 0-based, hence the + 1.
                        result = String.format(Locale.getDefault(), "%s%02d/%02d/%04d %02d:%02d:%02d%s", sp, (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    case "mm/dd/yyyy":
                        result = String.format(Locale.getDefault(), "%s%02d/%02d/%04d %02d:%02d:%02d%s", sp, (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    case "dmy":
                        result = String.format(Locale.getDefault(), "%s%02d/%02d/%04d %02d:%02d:%02d%s", sp, date.get(Calendar.DAY_OF_MONTH), (date.get(Calendar.MONTH) + 1), date.get(Calendar.YEAR),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    case "dd/mm/yyyy":
                        result = String.format(Locale.getDefault(), "%s%02d/%02d/%04d %02d:%02d:%02d%s", sp, date.get(Calendar.DAY_OF_MONTH), (date.get(Calendar.MONTH) + 1), date.get(Calendar.YEAR),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    case "ymd":
                        result = String.format(Locale.getDefault(), "%s%04d-%02d-%02d %02d:%02d:%02d%s", sp, date.get(Calendar.YEAR), (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    case "yyyy/mm/dd":
                        result = String.format(Locale.getDefault(), "%s%04d-%02d-%02d %02d:%02d:%02d%s", sp, date.get(Calendar.YEAR), (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH),
                                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), sp);
                        break;
                    default: // any other value
                        // Other formats are templates: each dmy, mdy or ymd token becomes the
                        // delimited date plus a ##TIME## marker, and any other text is kept around
                        // it.
                        if(shortDateFmt.contains("dmy")){ shortDateFmt = StringUtils.Replace(shortDateFmt, "dmy", String.format(Locale.getDefault(), "%s%02d/%02d/%04d ##TIME##%s", sp, date.get(Calendar.DAY_OF_MONTH), (date.get(Calendar.MONTH) + 1), date.get(Calendar.YEAR), sp)); }
                        if(shortDateFmt.contains("mdy")){ shortDateFmt = StringUtils.Replace(shortDateFmt, "mdy", String.format(Locale.getDefault(), "%s%02d/%02d/%04d ##TIME##%s", sp, (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.YEAR), sp)); }
                        if(shortDateFmt.contains("ymd")){ shortDateFmt = StringUtils.Replace(shortDateFmt, "ymd", String.format(Locale.getDefault(), "%s%04d-%02d-%02d ##TIME##%s", sp, date.get(Calendar.YEAR), (date.get(Calendar.MONTH) + 1), date.get(Calendar.DAY_OF_MONTH), sp)); }
                        // Only whether sTime is empty matters below; both values it can hold are
                        // non-empty, so a time is written.
                        String sTime = "24";
                        // HOUR_OF_DAY is the 24-hour field, 0 to 23; with ##PM## the 13 to 23
                        // cases are brought back to the 12-hour value.
                        int hour = date.get(Calendar.HOUR_OF_DAY);
                        // Worked hours: 0 becomes 12 AM, 1 to 11 stay AM, 12 stays 12 PM, and 13
                        // to 23 drop by 12 and are PM, so 15 becomes 03 PM.
                        if(shortDateFmt.contains("##PM##")){
                            String ampm = "AM";
                            // Hour 0 (midnight) becomes 12 marked AM; hour 12 (noon) is marked PM.
                            if(hour == 0) { hour = 12; } else if(hour == 12) { ampm = "PM"; }
                            switch(hour){
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    hour -= 12;
                                    ampm = "PM";
                                    break;
                            }
                            shortDateFmt = StringUtils.Replace(shortDateFmt, "##PM##", ampm);
                            sTime = ampm;
                        }
                        // The hour is the 12-hour value when ##PM## was present and the 24-hour
                        // value otherwise.
                        sTime = ((sTime.length() > 0)?String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, date.get(Calendar.MINUTE), date.get(Calendar.SECOND)):"");
                        // A template with no date token has no ##TIME## marker, so it comes back
                        // unchanged.
                        result = StringUtils.Replace(shortDateFmt, "##TIME##", sTime);
                        break;
                }
                break;
        }
        // return string value
        return result;
    }

    public String DevelopObjectValue(Object o){
        // Uses the year-first "ymd" layout with single quotes and turns empty strings into NULL.
        return DevelopObjectValue(o, "ymd", true);
    }
}
