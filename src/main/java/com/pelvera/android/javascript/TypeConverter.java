/*
 * Converts values between Java and Rhino JavaScript in both directions through static helpers.
 * toJavascript(Object) picks a branch by runtime type: it turns dates and calendars into JS Date
 * objects, lists and arrays into NativeArray, and JSON trees into nested NativeObject and
 * NativeArray, and returns anything else unchanged. toJava(Object) goes the other way, unwrapping
 * Java objects, JS Dates, arrays and concatenated strings. The typed-array helpers turn a
 * NativeArray into a primitive or Bundle array element by element, and ScriptBundleWrapper uses
 * them when storing script arrays. Helpers that build Date objects need a Rhino Context entered on
 * the current thread.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

public class TypeConverter {

    /**
     * Converts java type to javascript type
     *
     * @param value java source value
     * @param <T>   javascript target value
     * @return javascrip object
     */
    public static <T> T toJavascript(Object value) {
        if (value == null) return null;

        // Dispatch is on the runtime type, so a byte[] passed here takes the primitive-array
        // branch and becomes a NativeArray of boxed Bytes, not the NativeInt8Array that
        // toJavascript(byte[]) builds.
        if (value instanceof Calendar) {
            return toJavascript((Calendar) value);
        } else if (value instanceof Date) {
            return toJavascript((Date) value);
        } else if (value instanceof List<?>) {
            return toJavascript((List<?>) value);
        } else if (value.getClass().isArray()) {
            //Convert array
            Class<?> clz = value.getClass().getComponentType();
            // Primitive arrays cannot be cast to Object[], so they are boxed element by element;
            // object arrays are handed to NativeArray directly.
            if (clz != null && clz.isPrimitive()) {
                return (T) toJavascriptFromPrimitiveArray(value);
            } else {
                Object[] arr = (Object[]) value;
                return (T) new NativeArray(arr);
            }
        } else if (value instanceof JSONObject) {
            return (T) toJavascript((JSONObject) value);
        }

        // Strings, numbers and any other type fall through unchanged; the cast to T is unchecked,
        // so a mismatched target type surfaces as a ClassCastException at the caller.
        return (T) value;
    }


    @Nullable
    public static NativeInt8Array toJavascript(byte[] bytes) {
        if (bytes == null) return null;
        // The typed array is created at full length, then filled index by index with Java's signed
        // byte values from -128 to 127.
        NativeInt8Array result = new NativeInt8Array(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            ScriptableObject.putProperty(result, i, bytes[i]);
        }

        return result;
    }


    @Nullable
    public static <T extends Scriptable> T toJavascript(Date embebbedDate) {
        if (embebbedDate == null) return null;

        // A fresh standard scope is built on every call just to construct the Date;
        // Context.getCurrentContext() returns null when no Context is entered on this thread, and
        // this line then throws NullPointerException.
        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        // Passing epoch milliseconds to the JS Date constructor keeps the exact instant, so 0
        // gives the Date at the epoch.
        return (T) Context.getCurrentContext().newObject(scope, "Date",
                new Object[]{embebbedDate.getTime()});
    }

    @Nullable
    public static Scriptable toJavascriptDate(long timeInMilliseconds) {
        // No null check is needed because the argument is a primitive long, but a current Context
        // is still required.
        Context ctx = Context.getCurrentContext();
        ScriptableObject scope = ctx.initStandardObjects();
        return ctx.newObject(scope, "Date", new Object[]{timeInMilliseconds});
    }

    @Nullable
    public static <T extends Scriptable> T toJavascript(Calendar calendar) {
        if (calendar == null) return null;
        ScriptableObject scope = Context.getCurrentContext().initStandardObjects();
        return (T) Context.getCurrentContext().newObject(scope, "Date",
                new Object[]{calendar.getTimeInMillis()});
    }

    @Nullable
    public static <T extends Scriptable> T toJavascript(List<?> list) {
        if (list == null) return null;
        // Elements are copied as they are, not converted, so a nested List stays a Java List
        // inside the NativeArray.
        Object[] arr = list.toArray(new Object[0]);
        return (T) new NativeArray(arr);
    }

    public static NativeObject toJavascript(JSONObject json) {
        NativeObject result = new NativeObject();

        // Nested objects and arrays are converted recursively; other values, including
        // JSONObject.NULL, are stored unchanged.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    value = toJavascript((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = toJavascript((JSONArray) value);
                }

                ScriptableObject.putProperty(result, key, value);
            } catch (JSONException ex) {
                // The checked JSONException is rethrown unchecked, so callers need no throws
                // clause.
                throw new RuntimeException(ex);
            }
        }

        return result;
    }

    public static NativeArray toJavascript(JSONArray array) {
        NativeArray result = new NativeArray(array.length());
        for (int i = 0; i < array.length(); i++) {
            // opt returns null rather than throwing for a missing index, so this loop needs no try
            // block.
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                value = toJavascript((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toJavascript((JSONArray) value);
            }
            ScriptableObject.putProperty(result, i, value);
        }

        return result;
    }

    /**
     * Each branch boxes elements to their wrapper type: int[]{1, 2} becomes a NativeArray of
     * Integer 1 and 2, and char[] gives Character elements rather than strings.
     */
    private static NativeArray toJavascriptFromPrimitiveArray(Object value) {
        if (value instanceof byte[]) {
            byte[] javaArr = (byte[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);

        } else if (value instanceof int[]) {
            int[] javaArr = (int[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);

        } else if (value instanceof boolean[]) {
            boolean[] javaArr = (boolean[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);
        } else if (value instanceof long[]) {
            long[] javaArr = (long[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);
        } else if (value instanceof double[]) {
            double[] javaArr = (double[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);
        } else if (value instanceof float[]) {
            float[] javaArr = (float[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);
        } else if (value instanceof short[]) {
            short[] javaArr = (short[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);

        } else if (value instanceof char[]) {
            char[] javaArr = (char[]) value;
            Object[] out = new Object[javaArr.length];

            for (int i = 0; i < javaArr.length; i++)
                out[i] = javaArr[i];

            return new NativeArray(out);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported primitive type " + value.getClass().getName());
        }
    }

    /**
     * Converts javascript to java
     *
     * @param jsValue javascript source value
     * @param <T>     java target value
     * @return java Object
     */
    public static <T> T toJava(Object jsValue) {
        // Order matters: wrapped Java objects are unwrapped first, and a Scriptable whose class
        // name is Date becomes a java.util.Date before the array check; unmatched values are
        // returned as they are.
        if (jsValue instanceof NativeJavaObject) {
            return toJava((NativeJavaObject) jsValue);
        } else if (jsValue instanceof Scriptable && "Date".equals(((Scriptable) jsValue).getClassName())) {
            return (T) toJava((Scriptable) jsValue);
        } else if (jsValue instanceof NativeArray) {
            return (T) toJava((NativeArray) jsValue);
        } else if (jsValue instanceof ConsString) {
            return (T) toJava((ConsString) jsValue);
        }

        return (T) jsValue;
    }

    public static <T> T toJava(NativeJavaObject nativeObject) {
        return (T) nativeObject.unwrap();
    }

    public static Date toJava(Scriptable date) {
        // Context.jsToJava performs the Date conversion and throws when the value cannot become a
        // Date.
        return (Date) Context.jsToJava(date, Date.class);
    }

    public static Calendar toJavaCalendar(Scriptable date) {
        // Calendar.getInstance supplies the default time zone and locale, so only the instant
        // comes from the script Date.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(toJava(date));
        return calendar;
    }

    public static <T> T[] toJava(NativeArray array) {
        return (T[]) toJava(array, Object[].class);
    }

    public static <T> T[] toJava(NativeArray array, Class<T[]> clz) {
        // The target class drives jsToJava; String[].class, for example, converts each element to
        // a String.
        return (T[]) Context.jsToJava(array, clz);
    }

    public static int[] toJavaIntArray(NativeArray array) {

        // Converts to Object[] first, then narrows each element. Numbers go through intValue,
        // which truncates 3.9 to 3; other values are parsed from their text, so the string 42
        // gives 42 while 4.5 throws NumberFormatException.
        Object[] arr = (Object[]) Context.jsToJava(array, Object[].class);
        int[] result = new int[arr.length];

        for (int i = 0; i < arr.length; i++) {
            Object o = arr[i];
            if (o instanceof Number) {
                result[i] = ((Number) o).intValue();
            } else {
                result[i] = Integer.parseInt(o.toString());
            }

        }

        return result;
    }

    public static float[] toJavaFloatArray(NativeArray array) {

        // Same scheme as toJavaIntArray, with floatValue narrowing doubles and Float.parseFloat
        // for text.
        Object[] arr = (Object[]) Context.jsToJava(array, Object[].class);
        float[] result = new float[arr.length];

        for (int i = 0; i < arr.length; i++) {
            Object o = arr[i];
            if (o instanceof Number) {
                result[i] = ((Number) o).floatValue();
            } else {
                result[i] = Float.parseFloat(o.toString());
            }
        }

        return result;
    }

    public static double[] toJavaDoubleArray(NativeArray array) {

        // Numbers keep double precision here; text goes through Double.parseDouble, so the string
        // 2.5 gives 2.5.
        Object[] arr = (Object[]) Context.jsToJava(array, Object[].class);
        double[] result = new double[arr.length];

        for (int i = 0; i < arr.length; i++) {
            Object o = arr[i];
            if (o instanceof Number) {
                result[i] = ((Number) o).doubleValue();
            } else {
                result[i] = Double.parseDouble(o.toString());
            }
        }

        return result;
    }

    public static boolean[] toJavaBooleanArray(NativeArray array) {

        Object[] arr = (Object[]) Context.jsToJava(array, Object[].class);
        boolean[] result = new boolean[arr.length];

        for (int i = 0; i < arr.length; i++) {
            Object o = arr[i];
            // Non-Boolean elements are parsed from their text, where only a case-insensitive true
            // gives true, so the number 1 becomes false.
            if (o instanceof Boolean) {
                result[i] = (Boolean) o;
            } else {
                result[i] = Boolean.parseBoolean(o.toString());
            }
        }

        return result;
    }

    public static Bundle[] toJavaBundleArray(NativeArray array) {

        Object[] arr = (Object[]) Context.jsToJava(array, Object[].class);
        Bundle[] result = new Bundle[arr.length];

        // Elements that are neither a Bundle nor a wrapper stay null in the result, which keeps
        // the array length.
        for (int i = 0; i < arr.length; i++) {
            Object o = arr[i];
            if (o instanceof Bundle) {
                result[i] = (Bundle) o;
            } else if (o instanceof ScriptBundleWrapper) {
                result[i] = ((ScriptBundleWrapper) o).getBundle();
            }
        }

        return result;
    }

    public static String toJava(ConsString consString) {
        // A ConsString holds concatenated pieces; converting it to String flattens it into one
        // Java String.
        return (String) Context.jsToJava(consString, String.class);
    }

    @Nullable
    public static byte[] toJava(@Nullable NativeArrayBufferView buff) {
        if (buff == null) return null;
        int size = buff.size();
        byte[] result = new byte[size];

        for (int i = 0; i < size; i++) {
            // Each element is expected to come back as a Number. The cast to byte keeps the low
            // 8 bits, so 200 becomes -56.
            result[i] = (byte) ((Number) buff.get(Integer.valueOf(i))).intValue();
        }

        return result;
    }

    @NonNull
    public static Vector<Object> toJavaVector(NativeArray array) {
        // Copies the raw elements through NativeArray's List view without converting them, so
        // nested JS objects stay Rhino objects.
        Vector<Object> result = new Vector<>(array.size());
        //noinspection unchecked
        result.addAll(array);
        return result;
    }

    @NonNull
    public static ArrayList<?> toJavaArrayList(NativeArray array) {

        // Same copy as toJavaVector, into an ArrayList.
        ArrayList<Object> result = new ArrayList<>(array.size());
        //noinspection unchecked
        result.addAll(array);
        return result;
    }
}
