/*
 * Converts values between a fixed set of boxed numeric, boolean, string and date types, and parses
 * date text of several layouts. GetTypeTag maps an object or a class to an integer tag, and
 * ChangeNativeType switches on the source and target tags to pick a conversion; ChangeType is the
 * class-based entry to it. Date text flows from SafeToDate through SafeToDateFromInstance to
 * SafeToComplexDate, which picks a SimpleDateFormat pattern from where the first separator sits
 * and asks getDateFormat when the text is not year-first. EqualObj compares values across numeric
 * types by widening both to long or double. Every method is static and no state is shared between
 * calls.
 */
package xone.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ObjUtils {

    public static boolean IsNumeric(Object o){
        return (o instanceof Number);
    }

    public static boolean IsLong(@Nullable Object o){
        if(o == null) return false;
        // Only Integer, Long and Byte count; Short, Float, Double and other Number types return
        // false even when they hold a whole value.
        return (o instanceof Integer || o instanceof Long || o instanceof Byte);
    }

    public static Calendar SafeToDate(Object o){
        try {
            // Any exception from parsing, such as the RuntimeException that unsafeParseDate wraps
            // around a ParseException, is printed and turned into null, so callers get null both
            // for null input and for unparseable text.
            return SafeToDateFromInstance(o);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }



    /**
     * A String is returned unchanged without checking its layout; a Date or Calendar is formatted;
     * any other value, including null and numbers, gives the empty string.
     */
    public static String SafeDateToString(@Nullable Object o,@Nullable String format){
        String result = "";
        // if O is a string and return out of function immediately
        if(o instanceof  String){ return (String)o;}
        // convert object to date
        Date source = null;
        if(o instanceof Calendar){
            source = ((Calendar)o).getTime();
        }

        if(o instanceof Date){
            source = (Date)o;
        }
        // is object was a date
        if(source != null){
            // The default pattern is formatted with Locale.US, giving zero-padded 24-hour fields
            // such as "14:07:09"; a caller-supplied pattern uses the device's default locale, so
            // month or day names in it follow the device language.
            if(TextUtils.isEmpty(format)){
                // default format
                format = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                result = sdf.format( source );
            }else{
                // user specified format
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                result = sdf.format(source);
            }
        }
        return result;
    }

    /**
     * <P>
     * Converts a Calendar, a Date or the string representation of a date to Calendar.
     * </P>
     * @param o Date object to be converted
     * @return Returns Calendar of converted object or null
     */
    @Nullable public static Calendar SafeToDateFromInstance( @Nullable Object o){
        // A Calendar argument is returned as the same instance, so a caller that changes the
        // result also changes the object it passed in.
        if (o == null){ return null; }

        if(o instanceof  Calendar){
            return (Calendar) o;
        }

        Calendar calendar;
        if(o instanceof  Date) {
            // Calendar.getInstance uses the default time zone and locale, and setTime then fixes
            // the instant taken from the Date.
            calendar = Calendar.getInstance();
            Date date = (Date) o;
            calendar.setTime(date);
            return calendar;
        }

        if(o instanceof String) {
            return SafeToComplexDate((String)o);
        }
        // try to parse source string for date
        String sDate = StringUtils.SafeToString(o);
        return SafeToComplexDate(sDate);
    }


    /**
     * Dash is checked before slash, so text holding both picks "-"; index 0 is excluded by the > 0
     * test; when neither occurs the result still defaults to "/".
     */
    private static String getDateSeparator(String s){
        String  separator = "/";
        String[] known = {"-", "/"};
        for (String sep: known){
            if(s.indexOf(sep) > 0) { separator = sep; break; }
        }
        return separator;
    }


    @Nullable private static Calendar SafeToComplexDate(@Nullable String sDate){
        // Null or empty text gives null rather than an exception.
        if(TextUtils.isEmpty(sDate)) { return null; }
        // Turning "T" into a space lets ISO-style "yyyy-MM-ddTHH:mm:ss" text match the "yyyy-MM-dd
        // HH:mm:ss" pattern; every "T" in the text is replaced, not only the first.
        sDate = sDate.trim().replace("T", " ");
        String format = null;
        // first try to determine string date type
        Calendar date = Calendar.getInstance();
        String separator = getDateSeparator(sDate);
        // A separator at index 4 means a four-digit year leads; length 10 is exactly "yyyy-MM-dd",
        // so anything longer is assumed to carry " HH:mm:ss".
        if(sDate.indexOf(separator) == 4){
            // is it a YMD or YMDHMS format
            if(sDate.length() <= 10) /* ymd only */
                { format = "yyyy" + separator + "MM" + separator + "dd"; }
            else
                { format = "yyyy" + separator + "MM" + separator + "dd HH:mm:ss"; }
        }else{
            // this is not a YMD or YMDHMS format, so estimate what format we should use based on the locale
            format = getDateFormat(Locale.getDefault(), sDate, separator);
            // Build a format based on it
            if(sDate.length() <= 10){
                // trim time from format
                int year_index = format.lastIndexOf("y");
                // The pattern is cut just before its last "y", which drops that letter and
                // everything after it: "dd/MM/yyyy HH:mm:ss" becomes "dd/MM/yyy". If the pattern
                // has no "y" the index is -1 and substring throws, which SafeToDate catches.
                format = format.substring(0, year_index);
            }
        }
        // Parsing uses Locale.US regardless of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // DateFormat.parse reads from the start and may stop before the end, so trailing text
        // after a matched pattern is ignored; a mismatch throws RuntimeException from
        // unsafeParseDate.
        Date realDate = unsafeParseDate(sdf, sDate);
        date.setTime(realDate);
        return date;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static String getDateFormat(Locale locale, String sDate, String separator){
        // On those API levels the returned pattern depends only on the locale and the fixed
        // skeleton, not on how sDate is laid out.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && sDate.indexOf(separator) != 2){
            // From API 18 on, the locale's best pattern is returned for input that is not
            // day-first, and the input-based rules below are skipped.
            return DateFormat.getBestDateTimePattern(locale, "yyyy-MM-dd hh:mm:ss aa");
        }
        // separator at position 2 means a DMY format
        if( sDate.indexOf(separator) == 2 ){
            // For example, "dd/MM/yyyy" is exactly 10 characters, so 10 or fewer means no time
            // part.
            if(sDate.length() <= 10) /* dmy only */
                { return "dd" + separator + "MM" + separator + "yyyy"; }
            else
                { return "dd" + separator + "MM" + separator + "yyyy HH:mm:ss"; }
        }
        // try to extract format from the locale format
        java.text.DateFormat base_format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale);
        // Below API 18 this returns the locale's short time-only pattern whenever the platform
        // supplies a SimpleDateFormat, so the slicing below runs only when it does not.
        if((base_format instanceof SimpleDateFormat)){ return ((SimpleDateFormat) base_format).toPattern(); }
        // fall back to extracting the format from sDate itself
        int dIndex = sDate.indexOf(separator);
        // mIndex is the position of the second separator, or -1 when there is none.
        int mIndex = sDate.indexOf(separator, dIndex + 1);
        StringBuilder tmp = new StringBuilder();
        switch(dIndex){
            case 1: // one letter
                tmp.append("d");
                tmp.append(separator);
                // For "1.2.1996" the separators sit at 1 and 3, giving "d.M" so far.
                if(mIndex == 3){ // 1.2.1996, one letter month
                    tmp.append("M");
                }else{
                    tmp.append("MM");
                }
                break;
            case 2: // two letters
                tmp.append("dd");
                if(mIndex == 4){ // 01.1.1996
                    tmp.append("M");
                }else{
                    tmp.append("MM");
                }
                break;
            case 4: // 1996/03/04
                // hh is the 1 to 12 hour field; text of 10 characters or fewer gets no time part.
                String time = " hh:mm:ss";
                if(sDate.length() <= 10) time = "";
                return "yyyy" + separator + "MM" + separator + "dd" + time;
            // Any other first-separator position, including none, assumes two-digit day and month.
            default:
                tmp.append("dd");
                tmp.append(separator);
                tmp.append("MM");
                break;
        }
        // Every switch case that did not return gets the separator and a four-digit year, so
        // separators at 1 and 3 with "." yield "d.M.yyyy".
        tmp.append(separator);
        tmp.append("yyyy");
        return tmp.toString();
    }

    /**
     * <P>
     * Converting native type to other native type
     * </P>
     * @param source Object to be converted
     * @param classType Type to convert
     * @return object converted
     */
    public static Object ChangeType(Object source, Class<?> classType) {
        // trivial
        if( source == null ){ return null; }
        // gets tag type
        int t_tag = GetTypeTag(classType);
        // convert and return
        return ChangeNativeType(source, t_tag);
    }

    public static boolean IsDate(@Nullable Object source){
        return source != null && (source instanceof Date || source instanceof  Calendar);
    }

    /**
     * <P>
     * Converting native type to other native type
     * </P>
     * @param source Object to be converted
     * @param t_tag Native type to convert
     * @return object converted, or null when there is no conversion
     */
    public static Object ChangeNativeType(Object source, int t_tag) {
        // trivial
        int o_tag = GetTypeTag(source);
        // Equal tags return the source itself, and any two types outside the list share the tag
        // -1, so such a value is returned unchanged whatever non-listed class was asked for. A
        // null source has its own tag and, with a string target, reaches toString and throws
        // NullPointerException.
        if( o_tag == t_tag ) return source;
        Calendar date;
        // check to string
        if( t_tag == OBJ_TYPE_STRING ){
            // Every non-null source becomes text through toString, so a Calendar or Date gives its
            // toString form, not a formatted date.
            return source.toString();
        }
        // Types outside the list are handled like strings, through their toString text.
        switch(o_tag){
            case NOT_NATIVE_TYPE:
            case OBJ_TYPE_STRING:
                // parse the string representation
                String sVal = source.toString();
                if( t_tag == NATIVE_TYPE_LONG){
                    try {
                        return Long.parseLong(sVal);
                    } catch (NumberFormatException e) {
                        // Decimal text falls back to double and truncates toward zero: "3.9" gives
                        // 3. Non-numeric text makes parseDouble throw NumberFormatException out of
                        // this method.
                        return Double.valueOf(Double.parseDouble(sVal)).longValue();
                    }
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    try {
                        return Integer.parseInt(sVal);
                    } catch (NumberFormatException e) {
                        // The double-to-int narrowing clamps out-of-range text: "3e10" gives
                        // Integer.MAX_VALUE.
                        return Double.valueOf(Double.parseDouble(sVal)).intValue();
                    }
                }else if( t_tag ==  NATIVE_TYPE_BOOL ){
                    // false is passed as the fallback value.
                    return StringUtils.ParseBoolValue(sVal, false);
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    // No fallback here; bad text throws NumberFormatException to the caller.
                    return Double.parseDouble(sVal);
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    try {
                        return Float.parseFloat(sVal);
                    } catch (NumberFormatException e) {
                        // The parse error is rethrown as RuntimeException with the "Type Mismatch"
                        // message and without the original cause.
                        throw new RuntimeException("Type Mismatch");
                    }
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    date = Calendar.getInstance();
                    // Empty text leaves the calendar at the current time instead of failing.
                    if(!TextUtils.isEmpty(sVal)){
                        // A dash at index 4 is taken as year-first; the full date-time pattern is
                        // tried first and, when the time part is missing, the date-only pattern.
                        if(sVal.indexOf("-") == 4){
                            try {
                                date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(sVal));
                            } catch (ParseException e) {
                                // date without time
                                date.setTime(unsafeParseDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US), sVal));
                            }
                        }else{
                            // Any other text is parsed with the default locale's short date-time
                            // pattern, then its short date pattern; a mismatch surfaces as
                            // RuntimeException from unsafeParseDate.
                            try {
                                date.setTime(SimpleDateFormat.getInstance().parse(sVal));
                            } catch (ParseException e) {
                                // date without time
                                date.setTime(unsafeParseDate(SimpleDateFormat.getDateInstance(java.text.DateFormat.SHORT), sVal));
                            }
                        }
                    }
                    return date;
                }
                // Targets without a branch here, such as Date, fall through to return null.
                break;
            case NATIVE_TYPE_BOOL:
                if( t_tag == NATIVE_TYPE_LONG){
                    // equals(true) autoboxes to Boolean.TRUE, so true maps to 1 and false to 0 in
                    // each numeric type.
                    return (long)((source.equals(true))?1:0);
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    return ((source.equals(true))?1:0);
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return (double)((source.equals(true))?1:0);
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return (float)((source.equals(true))?1:0);
                }
                // Boolean to Calendar or Date has no branch and returns null.
                break;
            case NATIVE_TYPE_FLOAT:
                if( t_tag == NATIVE_TYPE_LONG){
                    // The cast truncates toward zero: 2.9f gives 2.
                    return (long)((float)source);
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    return (int)((float)source);
                }else if( t_tag ==  NATIVE_TYPE_BOOL ){
                    // NaN is not equal to 0, so NaN converts to true; only 0.0 and -0.0 give
                    // false.
                    return !((float)source == 0);
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return (double)((float)source);
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    date = Calendar.getInstance();
                    // Epoch milliseconds held in a float lose precision; near 1.7e12 ms the float
                    // step is 2^17 = 131072 ms, about 131 seconds.
                    date.setTime(new Date((long)((float)source)));
                    return date;
                }
            break;
            case NATIVE_TYPE_DOUBLE:
                if( t_tag == NATIVE_TYPE_LONG){
                    return ((Double)source).longValue();
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    return ((Double)source).intValue();
                }else if( t_tag ==  NATIVE_TYPE_BOOL ){
                    return ((Double)source != 0);
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return ((Double)source).floatValue();
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    date = Calendar.getInstance();
                    date.setTime(new Date(((Double)source).longValue()));
                    return date;
                }
            break;
            case NATIVE_TYPE_INT:
                if( t_tag == NATIVE_TYPE_LONG){
                    // Ints are read as epoch milliseconds, so their range covers only about 24.8
                    // days either side of the epoch.
                    return ((Integer)source).longValue();
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    date = Calendar.getInstance();
                    date.setTime(new Date(((Integer)source).longValue()));
                    return date;
                }else if( t_tag ==  NATIVE_TYPE_BOOL ){
                    return ((Integer)source != 0);
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return ((Integer)source).doubleValue();
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return ((Integer)source).floatValue();
                }
            break;
            case NATIVE_TYPE_LONG:
                if( t_tag == NATIVE_TYPE_INT){
                    return ((Long)source).intValue();
                }else if( t_tag ==  NATIVE_TYPE_BOOL ){
                    return ((Long)source != 0);
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return ((Long)source).doubleValue();
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return ((Long)source).floatValue();
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    date = Calendar.getInstance();
                    date.setTime(new Date(( (Long)source).longValue()));
                    return date;
                }
            break;
            case OBJ_TYPE_CALENDAR:
                if( t_tag == NATIVE_TYPE_LONG){
                    return ((Calendar)source).getTime().getTime();
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    // Narrowing keeps only the low 32 bits of the epoch milliseconds, so
                    // present-day instants wrap to unrelated, possibly negative ints.
                    return (int)((Calendar)source).getTime().getTime();
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return (double)((Calendar)source).getTime().getTime();
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return (float)((Calendar)source).getTime().getTime();
                }
            // Calendar to Boolean or Date has no branch and returns null.
            break;
            case OBJ_TYPE_DATE:
                if( t_tag == NATIVE_TYPE_LONG){
                    return ((Date)source).getTime();
                }else if( t_tag ==  NATIVE_TYPE_INT ){
                    return (int)((Date)source).getTime();
                }else if( t_tag ==  NATIVE_TYPE_DOUBLE ){
                    return (double)((Date)source).getTime();
                }else if( t_tag ==  NATIVE_TYPE_FLOAT ){
                    return (float)((Date)source).getTime();
                }else if( t_tag ==  OBJ_TYPE_CALENDAR ){
                    // Built directly as GregorianCalendar, whatever calendar system the default
                    // locale's Calendar.getInstance would give.
                    date = new GregorianCalendar();
                    date.setTime((Date)source);
                    return date;
                }
            break;
            default:
                break;
        }
        // Reached by every source and target pair that has no branch above.
        return null;
    }

    /*****    NATIVE TYPES      *******/
    public static final int NATIVE_TYPE_LONG = 1;
    public static final int NATIVE_TYPE_INT = 2;
    public static final int NATIVE_TYPE_BOOL = 3;
    public static final int NATIVE_TYPE_DOUBLE = 4;
    public static final int NATIVE_TYPE_FLOAT = 5;

    /**
     * Tag for any value outside the list; ChangeNativeType converts it through its toString text,
     * like a string.
     */
    public static final int NOT_NATIVE_TYPE = -1;
    public static final int OBJ_TYPE_STRING = 100;
    public static final int OBJ_TYPE_DATE = 101;
    public static final int OBJ_TYPE_CALENDAR = 102;
    /**
     * Only GetTypeTag(Object) returns this, for null; the class-based lookup never does.
     */
    public static final int OBJ_TYPE_NULL = 103;

    /**
     * The lowercased full class name must match exactly, so primitive classes such as long.class
     * (name "long") and Calendar subclasses other than GregorianCalendar get NOT_NATIVE_TYPE.
     */
    private static int GetTypeTag(Class<?> classType) {
        String typeName = classType.getName().toLowerCase();
        if (typeName.equals("java.lang.long"))
            return NATIVE_TYPE_LONG;
        if (typeName.equals("java.lang.integer"))
            return NATIVE_TYPE_INT;
        if (typeName.equals("java.lang.boolean"))
            return NATIVE_TYPE_BOOL;
        if (typeName.equals("java.lang.double"))
            return NATIVE_TYPE_DOUBLE;
        if (typeName.equals("com.jaltemex.db.decimal"))
            return NATIVE_TYPE_DOUBLE;
        if (typeName.equals("java.lang.float"))
            return NATIVE_TYPE_FLOAT;
        if (typeName.equals("java.lang.string"))
            return OBJ_TYPE_STRING;
        if (typeName.equals("java.util.date"))
            return OBJ_TYPE_DATE;
        if (typeName.equals("java.util.calendar") || typeName.equals("java.util.gregoriancalendar"))
            return OBJ_TYPE_CALENDAR;
        return NOT_NATIVE_TYPE;
    }

    /**
     * Unlike the class lookup, instanceof also matches subclasses, so any Calendar or Date
     * subclass gets the Calendar or Date tag; Short and Byte get NOT_NATIVE_TYPE.
     */
    public static int GetTypeTag(Object source){
        if(source == null) return OBJ_TYPE_NULL; // this is an exception: unknown data type because of null
        if(source instanceof Long) return NATIVE_TYPE_LONG;
        else if(source instanceof Integer) return NATIVE_TYPE_INT;
        else if(source instanceof Double) return NATIVE_TYPE_DOUBLE;
        else if(source instanceof Float) return NATIVE_TYPE_FLOAT;
        else if(source instanceof Boolean) return NATIVE_TYPE_BOOL;
        else if(source instanceof String ) return OBJ_TYPE_STRING;
        else if(source instanceof Date) return OBJ_TYPE_DATE;
        else if(source instanceof Calendar) return OBJ_TYPE_CALENDAR;
        return NOT_NATIVE_TYPE;
    }

    /**
     * <P>
     * Check for two values, either they have the same values or not
     * this is an object comparator not a type comparator
     * </P>
     * @param value1 First object
     * @param value2 Second object
     * @return result
     */
    public static boolean EqualObj(Object value1, Object value2){
        // Two nulls are equal; null against any value is not.
        if(value1 == null){
            return value2 == null;
        }
        if(value2 == null){
            return false;
        }

        Object v1 = value1;
        Object v2 = value2;
        // Integer is widened to Long and Float to Double so equals can match them against Long and
        // Double; a Date becomes a Calendar, and Calendar.equals also compares settings such as
        // time zone and leniency, not just the instant.
        if(value1 instanceof  Integer){
            v1 = (long)((Integer)value1).intValue();
        }else if(value1 instanceof Float){
            v1 = ((Float)value1).doubleValue();
        }else if(value1 instanceof Date){
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value1);
            v1 = cal;
        }
        if(value2 instanceof  Integer){
            v2 = (long)((Integer)value2).intValue();
        }else if(value2 instanceof Float){
            v2 = ((Float)value2).doubleValue();
        }else if(value2 instanceof Date){
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) value2);
            v2 = cal;
        }
        // if one of the original values is a long and none is a double compare both as long,
        // else if one of them is a double compare both as double
        if( ContainsLongNumber( value1, value2 ) && !ContainsDoubleNumber( value1, value2 ) ){
            v1 = ToLongNumber(value1);
            v2 = ToLongNumber(value2);
        }else if( ContainsDoubleNumber( value1, value2 ) ){
            v1 = ToDoubleNumber(value1);
            v2 = ToDoubleNumber(value2);
        }else{
            return v1.equals( v2 );
        }
        // Compare converted numbers
        return v1.equals(v2);
    }

    private static long ToLongNumber( Object o ){
        if(o instanceof Number){
            return ((Number)o).longValue();
        }
        // Values that are not numbers go through NumberUtils with 0 as the fallback.
        return NumberUtils.SafeToLong(o, 0);
    }

    private static double ToDoubleNumber( Object o ){
        if(o instanceof Number){
            return ((Number)o).doubleValue();
        }
        return NumberUtils.SafeToDouble(o, 0);
    }

    /**
     * Returns true on the first non-null Long argument; null arguments are skipped and no
     * arguments gives false.
     */
    public static boolean ContainsLongNumber( Object... o ) {
        for (Object aX : o) {
            if (aX != null) {
                if (long.class.isInstance(aX)) { return true; }
                if(aX instanceof  Long){ return true; }
            }
        }
        return false;
    }
    
    /**
     * Same scan as ContainsLongNumber, looking for a Double.
     */
    public static boolean ContainsDoubleNumber( Object... o ) {
        for (Object aX : o) {
            if (aX != null) {
                if (double.class.isInstance(aX)) { return true; }
                if(aX instanceof  Double){ return true; }
            }
        }
        return false;
    }

    public static void ZeroCalendarTime(Calendar calendar){
        if(calendar == null) return; // nothing to do
        // Year, month and day are kept while hour, minute and second become 0; this set call does
        // not touch milliseconds, so they are cleared separately.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // commit the calendar
        calendar.getTime();
    }


    @NonNull
    private static Date unsafeParseDate(@NonNull java.text.DateFormat format, @NonNull String s){
        // Wraps the checked ParseException, with it as the cause, in an unchecked
        // RuntimeException, so parse failures pass through callers that declare no exceptions.
        try { return format.parse(s); } catch (ParseException e) { throw new RuntimeException(e); }
    }
}
