/*
 * Converts loosely typed values to numbers and booleans with a fallback instead of an exception,
 * and adds rounding and byte-layout helpers. Conversions first handle null and values that already
 * have the right type, such as any Number for numeric targets. Otherwise they delegate to
 * ObjUtils.ChangeNativeType with a target type code. The forms that take a default turn any
 * exception into that default, while the ...Obj forms let it propagate. SafeRound and uround both
 * scale by the private power helper.
 */
package xone.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NumberUtils
{

    public static long SafeToLong (@Nullable Object obj)
    {
        return SafeToLong(obj, 0);
    }

    /**
     * Numbers are narrowed with longValue, which truncates toward zero, so 3.9 becomes 3 and -3.9
     * becomes -3. Anything else goes to ObjUtils.ChangeNativeType, and any exception there,
     * including a result that cannot be cast to Long, returns defValue.
     */
    public static long SafeToLong (@Nullable Object obj, long defValue)
    {
        if (obj == null)
            return defValue;

        if (obj instanceof Number)
            return ((Number)obj).longValue();

        try 
        {
            return (Long)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_LONG);
        } 
        catch (Exception e)
        {
            return defValue;
        }
    }

    /**
     * There is no null check and no catch: null goes straight to ChangeNativeType, and any
     * exception from it reaches the caller.
     */
    public static Long SafeToLongObj (@Nullable Object obj)
    {
        if (obj instanceof Number)
            return ((Number)obj).longValue();

        return (Long) ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_LONG);
    }

    public static int SafeToInt (@Nullable Object obj)
    {
        return SafeToInt(obj, 0);
    }

    /**
     * intValue keeps only the low 32 bits of a long, so 4294967297L becomes 1; a failed conversion
     * of a non-number returns defValue.
     */
    public static int SafeToInt (@Nullable Object obj, int defValue)
    {
        if (obj == null)
            return defValue;

        if (obj instanceof Number)
            return ((Number)obj).intValue();

        try 
        {
            return (Integer)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_INT);
        } 
        catch (Exception e)
        {
            return defValue;
        }
    }

    public static double SafeToDouble(@Nullable Object obj)
    {
        return SafeToDouble(obj, 0.0);
    }

    public static double SafeToDouble(@Nullable Object obj, double defValue)
    {
        if (obj == null)
            return defValue;

        if (obj instanceof Number)
            return ((Number)obj).doubleValue();

        try 
        {
            return (Double)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_DOUBLE);
        } 
        catch (Exception e)
        {
            return defValue;
        }
    }

    public static float SafeToFloat (@Nullable Object obj)
    {
        return SafeToFloat(obj, 0.0f);
    }

    public static float SafeToFloat (@Nullable Object obj, float defValue)
    {
        if (obj == null)
            return defValue;

        if (obj instanceof Number)
            return ((Number)obj).floatValue();

        // Text is trimmed and blank text returns the default; other text is converted in the try
        // below, so text that is not a number also returns the default.
        if (obj instanceof CharSequence)
        {
            String sFloat = obj.toString().trim();

            if (TextUtils.isEmpty(sFloat))
                return defValue;

            obj = sFloat;
        }

        try
        {
            return (Float)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_FLOAT);
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
            return defValue;
        }
    }

    /**
     * Null maps to 0.0 rather than null; for other non-numbers, conversion exceptions reach the
     * caller.
     */
    public static Double SafeToDoubleObj(@Nullable Object obj)
    {
        if (obj == null)
            return 0.0;

        if (obj instanceof Number)
            return ((Number)obj).doubleValue();

        return (Double) ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_DOUBLE);
    }

    /**
     * Rounds half away from zero by working on the magnitude and restoring the sign at the end.
     * For example, 2.345 with 2 decimals scales to about 234.5 and gains 0.5, then ends at 235 and
     * gives 2.35, while -2.345 gives -2.35.
     */
    public static double SafeRound(double amount, int nDecimals) 
    {
        double sign = (amount<0) ? -1 : 1;
        amount *= sign;
        amount *= power(10, nDecimals);
        amount += 0.5d;
        double floor = Math.floor(amount);
        // frac is near zero only when the shifted value sits just below the next integer. The
        // 2.345 case can land just under 235 after adding 0.5 and floor to 234; frac is then tiny,
        // so floor is bumped to 235.
        double frac = floor - amount + 1;
        if( Math.abs(frac) < 0.00001)
            floor ++;

        amount = floor;
        return sign * (amount/power(10, nDecimals));
    }

    /**
     * Boolean values pass through unchanged; null and any conversion failure give false.
     */
    public static boolean SafeToBool(@Nullable Object obj)
    {
        if (obj == null)
            return false;

        if (obj instanceof Boolean)
            return (Boolean)obj;

        try 
        {
            return (Boolean)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_BOOL);
        } 
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Java picks this overload over the Object one whenever the argument's static type is String.
     * Null or empty text returns bDefValue without calling ChangeNativeType.
     */
    public static boolean SafeToBool(@Nullable String obj, boolean bDefValue)
    {
        if (TextUtils.isEmpty(obj))
            return bDefValue;

        try
        {
            return (Boolean)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_BOOL);
        }
        catch (Exception e)
        {
            return bDefValue;
        }
    }

    /**
     * Same as the one-argument form, but null and failed conversions return bDefValue instead of
     * false.
     */
    public static boolean SafeToBool(@Nullable Object obj, boolean bDefValue)
    {
        if (obj == null)
            return bDefValue;

        if (obj instanceof Boolean)
            return (Boolean)obj;

        try 
        {
            return (Boolean)ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_BOOL);
        } 
        catch (Exception e)
        {
            return bDefValue;
        }
    }
    
    /**
     * Null gives 0; for other non-numbers, conversion exceptions reach the caller.
     */
    public static Integer SafeToIntObj(@Nullable Object obj)
    {
        if (obj == null)
            return 0;

        if (obj instanceof Number)
            return ((Number)obj).intValue();
        
        return (Integer) ObjUtils.ChangeNativeType(obj, ObjUtils.NATIVE_TYPE_INT);
    }

    /**
     * Emits the four bytes least significant first, so 0x01020304 renders as 04 03 02 01. The
     * int's bits are taken as unsigned, so -1 renders as four 0xFF bytes.
     */
    @NonNull
    public static byte[] RenderAsUint32(int value)
    {
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);

        buffer.append((byte) ((value >> 0) & 0xff));
        buffer.append((byte) ((value >> 8) & 0xff));
        buffer.append((byte) ((value >> 16) & 0xff));
        buffer.append((byte) ((value >> 24) & 0xff));

        return buffer.toByteArray();
    }
    

    /**
     * Rounds to precision decimals (truncated to int). Values within 0.000001 of a half are
     * decided by the parity of the last kept digit. Examples: uround(2.5, 0) is 2.0 and uround(3.5,
     * 0) is 4.0. Negative input is mirrored.
     */
    public static double uround(final double dbl, final double precision)
    {
        if (dbl < 0)
            return -uround(-dbl, precision);

        final double[] parts = modf(dbl);
        final double integer = parts[0];
        final double decimal = parts[1];

        int iprecision = (int)precision;
        final double[] parts2 = modf(decimal * power(10, iprecision));
        final double integer2 = parts2[0];
        final double decimal2 = parts2[1];

        boolean    close = Math.abs(decimal2 - 0.5) < 0.000001;
        // For example, uround(2.345, 2) splits off about 0.345 and scales it to about 34.5, a tie.
        // Because 34 is even, it does not round up and returns 2.34.
        boolean    odd = ((long) (iprecision > 0 ? integer2 : integer) & 1L) != 0L;
        boolean    up = close ? odd : decimal2 > 0.5;

        return integer + (up ? integer2 + 1 : integer2) / power(10, iprecision);
    }

    // Splits a value into its integer and fractional parts
    @NonNull
    public static double[] modf(double value)
    {
        // The long cast truncates toward zero, so modf(-2.5) is {-2, -0.5}. Magnitudes beyond the
        // long range are clamped.
        double integer = (long)value;
        double decimal = value - integer;
        return new double[] {integer, decimal};
    }

    /**
     * Only Integer, Long and Byte count. Short, BigInteger and whole values held in a Double all
     * return false.
     */
    public static boolean IsInteger(@Nullable Object value)
    {
        if (value == null)
            return false;

        //noinspection SimplifiableIfStatement
        if (value instanceof Integer || value instanceof Long || value instanceof Byte)
            return true;

        return false;

    }
    
    /**
     * Multiplies base by itself power times, so power(10, 2) is 100.0. A zero or negative exponent
     * leaves 1.0, so power(10, -1) is also 1.0.
     */
    private static double power (final double base, final int power)
    {
        double value = 1.0;

        for (int ii=0; ii < power; ii++)
            value *= base;
        
        return value;
    }
}
