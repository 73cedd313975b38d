/*
 * Reads typed values out of org.json objects and arrays, writes values into them, and builds JSON
 * from files, Bundles and Java arrays. Most SafeGet methods follow the same path. They return the
 * caller's default when the container is null, the key is absent, the value is JSONObject.NULL, or
 * a JSONException is raised. Otherwise they hand the raw value to NumberUtils or StringUtils for
 * conversion. The SafePut methods change the given object in place and return it for chaining, or
 * return null without writing when an argument is rejected. fromBundle, fromJson and toJsonArray
 * call each other and toObjectArray to turn arrays and nested Bundles into JSON structures.
 */
package xone.utils;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class JsonUtils
{
    public static final String URL_TAG = "url";
    public static final String TKEY_TAG = "tkey";
    public static final String PROTOCOL_TAG = "protocol";
    public static final String MAPPED_TAG = "mapped";

    /**
     * Returns the stored value through NumberUtils.SafeToBool(Object, boolean), so a JSON true or
     * false comes back as it is and other types such as strings go through that conversion. A
     * missing key, JSONObject.NULL or a failed conversion yields defValue.
     */
    public static boolean SafeGetBoolean(JSONObject jsonObject, String objectName, boolean defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defValue;

            return NumberUtils.SafeToBool(value, defValue);
        }
        catch ( JSONException ex )
        {
            return defValue;
        }

    }

    /**
     * Unlike the SafeGet variants, every rejection here is a NullPointerException: a null object,
     * an absent key, JSONObject.NULL, or a value whose string form is null or empty. Only a
     * JSONException from get is passed on under its own type.
     */
    public static String UnsafeGetString (JSONObject jsonObject, String objectName) throws JSONException
    {
        if (jsonObject ==  null)
            throw new NullPointerException ("jsonObject == null");

        if (!jsonObject.has(objectName))
            throw new NullPointerException ("No value found for object " + objectName);

        Object value = jsonObject.get(objectName);
        if (value == JSONObject.NULL) 
            throw new NullPointerException ("No value found for object " + objectName);

        // The null default lets the empty check below catch a failed conversion as well as a
        // stored empty string.
        String ret = StringUtils.SafeToString(value, null);

        if (TextUtils.isEmpty(ret)) 
            throw new NullPointerException ("No value found for object " + objectName);

        return ret;
    }

    /**
     * The empty-string default means callers cannot tell an absent key from a stored empty string.
     */
    public static String SafeGetString(JSONObject jsonObject, String objectName)
    {
        return SafeGetString(jsonObject, objectName, "");
    }


    public static String SafeGetString(JSONObject jsonObject, String objectName, String defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defValue;

            return StringUtils.SafeToString(value, defValue);
        }
        catch ( JSONException ex )
        {
            return defValue;
        }
    }

    //retorno null on invalid value
    public static String SafeGetString(JSONArray jsonArray, int idx)
    {
        // Defaults to null, unlike the JSONObject overload, which defaults to an empty string.
        return SafeGetString(jsonArray, idx, null);
    }
    
    /**
     * A negative index, or one at or past the end, reaches jsonArray.get, which reports it as a
     * JSONException, so it also returns defValue.
     */
    public static String SafeGetString(JSONArray jsonArray, int idx, String defValue)
    {
        if (jsonArray ==  null)
            return defValue;

        if (jsonArray.length() < idx)
            return defValue;

        try
        {
            Object value = jsonArray.get(idx);
            if (value == JSONObject.NULL) 
                return defValue;

            return StringUtils.SafeToString(value, defValue);
        }
        catch (JSONException ex)
        {
            return defValue;
        }
    }
    
    /**
     * The value's string form goes to Color.parseColor, which accepts #RRGGBB, #AARRGGBB and some
     * colour names; for example "#FF0000" gives 0xFFFF0000. An unparseable string raises
     * IllegalArgumentException, which is caught together with JSONException to return defValue.
     */
    public static int SafeGetColor(JSONObject jsonObject, String objectName, int defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL)
                return defValue;

            String colorStr = StringUtils.SafeToString(value, null);

            if (TextUtils.isEmpty(colorStr))
                return defValue;

            return Color.parseColor(colorStr);
        }
        catch ( JSONException | IllegalArgumentException ex)
        {
            return defValue;

        }
    }

    public static String [] SafeGetStringArray(JSONObject jsonObject, String objectName)
    {
        // Each call allocates a new empty default array, so a caller that changes or keeps the
        // result affects no other caller.
        return SafeGetStringArray(jsonObject, objectName, new String [] {} );
    }



    /**
     * Only a JSONArray value is copied; any other type returns defArray. Each element goes through
     * JSONArray.getString. If one element fails, the whole call returns defArray rather than a
     * partly filled array.
     */
    public static String [] SafeGetStringArray(JSONObject jsonObject, String objectName, String [] defArray)
    {
        if (jsonObject ==  null)
            return defArray;

        if (!jsonObject.has(objectName))
            return defArray;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL)
                return defArray;

            if (!(value instanceof JSONArray))
                return defArray;

            JSONArray jsonAppsArray = (JSONArray)value;

            int sizeAppsList = jsonAppsArray.length();

            String [] stringsArray = new String[sizeAppsList];

            for (int ii=0; ii < sizeAppsList; ii++)
                stringsArray[ii] = jsonAppsArray.getString(ii);

            return stringsArray;
        }
        catch (JSONException e)
        {
            return defArray;
        }
    }
    
    public static ArrayList<String> SafeGetStringArrayList(JSONObject jsonObject, String objectName)
    {
        // A fresh empty list per call, so callers that add to the result share nothing.
        return SafeGetStringArrayList(jsonObject, objectName, new ArrayList<String>());
    }

    /**
     * Same rules as the String[] variant, but the result is an ArrayList sized to the JSON array's
     * length up front.
     */
    public static ArrayList<String> SafeGetStringArrayList(JSONObject jsonObject, String objectName, ArrayList<String> defArray)
    {
        if (jsonObject ==  null)
            return defArray;

        if (!jsonObject.has(objectName))
            return defArray;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL)
                return defArray;

            if (!(value instanceof JSONArray))
                return defArray;

            JSONArray jsonAppsArray = (JSONArray)value;

            int sizeAppsList = jsonAppsArray.length();

            ArrayList <String> stringsArray = new ArrayList<>(sizeAppsList);

            for (int ii=0; ii < sizeAppsList; ii++)
                stringsArray.add(jsonAppsArray.getString(ii));

            return stringsArray;
        }
        catch (JSONException e)
        {
            return defArray;
        }
    }
    
    /**
     * Elements are copied as stored, so nested JSONObject or JSONArray values and JSONObject.NULL
     * entries come back unconverted. Any failure returns defArray whole.
     */
    public static Object [] SafeGetArray(JSONObject jsonObject, String objectName, Object [] defArray)
    {
        if (jsonObject ==  null)
            return defArray;

        if (!jsonObject.has(objectName))
            return defArray;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defArray;

            if (!(value instanceof JSONArray))
                return defArray;

            JSONArray jsonAppsArray = (JSONArray)value;

            int sizeAppsList = jsonAppsArray.length();

            Object [] apps = new Object[sizeAppsList];

            for (int ii=0; ii < sizeAppsList; ii++)
                apps[ii] = jsonAppsArray.get(ii);

            return apps;
        }
        catch (JSONException e)
        {
            return defArray;
        }
    }

    public static long SafeGetLong(JSONObject jsonObject, String objectName)
    {
        return SafeGetLong(jsonObject, objectName, 0);
    }

    /**
     * Conversion is delegated to NumberUtils.SafeToLong. Numeric values are truncated by
     * longValue, so 3.9 gives 3, and other types return defValue when that conversion fails.
     */
    public static long SafeGetLong(JSONObject jsonObject, String objectName, long defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defValue;

            return NumberUtils.SafeToLong(value, defValue);
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }

    public static int SafeGetInt(JSONObject jsonObject, String objectName)
    {
        return SafeGetInt(jsonObject, objectName, 0);
    }

    /**
     * Goes through NumberUtils.SafeToInt, so a stored long is narrowed to its low 32 bits and a
     * stored 2.7 becomes 2.
     */
    public static int SafeGetInt(JSONObject jsonObject, String objectName, int defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defValue;

            return NumberUtils.SafeToInt(value, defValue);
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }

    public static double SafeGetDouble(JSONObject jsonObject, String objectName)
    {
        return SafeGetDouble(jsonObject, objectName, 0.0);
    }

    /**
     * Goes through NumberUtils.SafeToDouble; any stored Number widens directly, and a non-number
     * that fails to convert returns defValue.
     */
    public static double SafeGetDouble(JSONObject jsonObject, String objectName, double defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            Object value = jsonObject.get(objectName);
            if (value == JSONObject.NULL) 
                return defValue;

            return NumberUtils.SafeToDouble(value, defValue);
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }

    /**
     * Tests the stored value's runtime class against refClass with isAssignableFrom, so passing
     * Number.class matches an Integer or a Double value. JSONObject.NULL is a real object and is
     * tested like any other value. A JSONException from get reaches the caller.
     */
    public static boolean IsInstance(JSONObject jsonObject, String objectName, Class<?> refClass)
            throws JSONException
    {
        if (jsonObject ==  null)
            return false;

        if (refClass == null)
            return false;

        if (!jsonObject.has(objectName))
            return false;

        Object value = jsonObject.get(objectName);
        if (value == null)
            return false;

        return refClass.isAssignableFrom(value.getClass());
    }

    public static JSONObject SafeGetJsonObject(JSONObject jsonObject, String objectName)
    {
        return SafeGetJsonObject(jsonObject, objectName, null);
    }

    /**
     * getJSONObject raises JSONException when the value is not a JSONObject, and that includes
     * JSONObject.NULL. That path returns defValue, as a missing key does.
     */
    public static JSONObject SafeGetJsonObject(JSONObject jsonObject, String objectName, JSONObject defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            JSONObject value = jsonObject.getJSONObject(objectName);
            if (value == JSONObject.NULL)
                return defValue;

            return value;
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }

    public static JSONArray SafeGetJsonArray(JSONObject jsonObject, String objectName)
    {
        return SafeGetJsonArray(jsonObject, objectName, null);
    }

    /**
     * getJSONArray throws JSONException for any value that is not a JSONArray, including
     * JSONObject.NULL, so such values return defValue.
     */
    public static JSONArray SafeGetJsonArray(JSONObject jsonObject, String objectName, JSONArray defValue)
    {
        if (jsonObject ==  null)
            return defValue;

        if (!jsonObject.has(objectName))
            return defValue;

        try
        {
            JSONArray value = jsonObject.getJSONArray(objectName);
            if (value == JSONObject.NULL)
                return defValue;

            return value;
        }
        catch (JSONException e)
        {
            return defValue;
        }
    }


    @NonNull
    public static JSONObject fromFile(String fileName) throws IOException, JSONException
    {
        return fromFile(new File(fileName));
    }

    /**
     * Reads the whole file in one read call sized by available(). That read must fill the buffer
     * and the next read must hit end of file, or an IOException is raised. The bytes are decoded
     * as UTF-8 and parsed, so invalid JSON raises JSONException. The stream is passed to
     * Utils.closeSafely in finally on every path, including when opening fails and the stream is
     * still null.
     */
    @NonNull
    public static JSONObject fromFile(File file) throws IOException, JSONException
    {
        FileInputStream is = null;

        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];

            if (is.read(buffer) != buffer.length || is.read() != -1)
                throw new IOException ("Error, end of file not reached");

            return new JSONObject(new String(buffer, "UTF-8"));
        } finally {
            Utils.closeSafely(is);
        }
    }

    public static JSONObject fromBundle(android.os.Bundle bundle)
    {
        // Starts from a fresh JSONObject and returns it filled.
        return fromBundle(new JSONObject(), bundle);
    }

    /**
     * Copies every Bundle entry into jsonObject and returns that same object. Arrays, including
     * primitive ones, become JSONArrays via toObjectArray and toJsonArray. A nested Bundle is
     * merged recursively into the same jsonObject rather than stored under its key, so its keys
     * sit beside the outer ones and a later entry with the same name overwrites an earlier one. A
     * JSONException is rethrown as a RuntimeException.
     */
    public static JSONObject fromBundle(JSONObject jsonObject, Bundle bundle)
    {
        if (bundle == null)
            return jsonObject;

        if (bundle.size() <= 0)
            return jsonObject;

        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        
        while (it.hasNext()) {
            String key = it.next();
            Object value = bundle.get(key);
            try 
            {
                // JSONObject.put with a null value removes the mapping, so a null Bundle entry
                // leaves no key behind and clears any earlier value under it.
                if (value == null)
                    jsonObject.put(key, null);
                else if (value.getClass().isArray())
                {
                    Object [] objArray = toObjectArray(value);
                    jsonObject.put(key, JsonUtils.toJsonArray(objArray));
                }
                else if (value instanceof Bundle)
                    fromBundle(jsonObject, (Bundle)value);
                else
                    jsonObject.put(key, value);
            } 

            catch (JSONException e) 
            {
                throw new RuntimeException(e);
            }
        }

        return jsonObject;
    }

    /**
     * Copies each key of jsonDest into jsonSource, changing jsonSource in place, and returns
     * jsonSource; a null or empty jsonDest returns jsonSource untouched. Values are handled as in
     * fromBundle: arrays become JSONArrays, Bundles are merged flat, and other values are put as
     * they are, replacing any existing value under the same key.
     */
    public static JSONObject fromJson(JSONObject jsonSource, JSONObject jsonDest)
    {
        if (jsonDest == null)
            return jsonSource;

        if (jsonDest.length() <= 0)
            return jsonSource;

        Iterator<String> iter = jsonDest.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            Object value = null;

            try {
                value = jsonDest.get(key);

                if (value == null)
                    jsonSource.put(key, null);
                else if (value.getClass().isArray())
                {
                    Object [] objArray = (Object[])value;
                    jsonSource.put(key, JsonUtils.toJsonArray(objArray));
                }
                else if (value instanceof Bundle)
                    fromBundle(jsonSource, (Bundle)value);
                else
                    jsonSource.put(key, value);
            } 

            catch (JSONException e) 
            {
                throw new RuntimeException(e);
            }
        }

        return jsonSource;
    }

    /**
     * Object arrays are returned as the same instance. Primitive arrays are boxed element by
     * element through java.lang.reflect.Array, so an int[] {1, 2} becomes an Object[] holding
     * Integer 1 and Integer 2.
     */
    private static Object [] toObjectArray(Object array)
    {
        if (array instanceof Object[])
            return (Object[])array;

        int length = Array.getLength(array);
        Object [] ret = new Object[length];
        for (int ii=0; ii < length; ii++)
            ret[ii] = Array.get(array, ii);
        return ret;
    }

    /**
     * Keeps element order. Nested arrays are converted recursively into nested JSONArrays, and
     * other elements are appended unchanged.
     */
    public static JSONArray toJsonArray(Object [] array)
    {
        JSONArray ret = new JSONArray();
        
        for (Object value : array)
        {
            if (value == null)
                ret.put(null);
            else if (value.getClass().isArray())
                ret.put(JsonUtils.toJsonArray((Object[])value));
            else
                ret.put(value);
        }
        return ret;
            
    }

    /**
     * Writes in place and returns the same object for chaining; a null object or an empty key
     * returns null and writes nothing. A JSONException is printed, and the object is still
     * returned.
     */
    public static JSONObject SafePutBoolean(JSONObject object, String objectName, boolean value)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        try
        {
            object.put(objectName, value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * An empty or null value is rejected as well, returning null without touching the object, so
     * this method cannot store an empty string. Both sequences are stored as plain Strings.
     */
    public static JSONObject SafePutString(JSONObject object, CharSequence objectName, CharSequence value)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        if (TextUtils.isEmpty(value))
            return null;

        try
        {
            object.put(objectName.toString(), value.toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }
    
    /**
     * Same contract as SafePutBoolean: the object is returned for chaining, or null when the
     * object is null or the key is empty.
     */
    public static JSONObject SafePutInt(JSONObject object, String objectName, int value)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        try
        {
            object.put(objectName, value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * A null value is rejected with a null return instead of being written, so this never removes
     * an existing key.
     */
    public static JSONObject SafePutJsonObject(JSONObject object, String objectName, JSONObject value)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        if (value ==  null)
            return null;

        try
        {
            object.put(objectName, value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * JSONArray.put(Object) declares no exception, so the value is appended directly. The array is
     * returned, or null if either argument is null.
     */
    public static JSONArray SafePutJsonObject(JSONArray array, JSONObject value)
    {
        if (array ==  null)
            return null;

        if (value ==  null)
            return null;

        array.put(value);

        return array;
    }

    public static JSONObject SafePutJsonArray(JSONObject object, String objectName, JSONArray array)
    {
        if (object ==  null)
            return null;

        if (array ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        try
        {
            object.put(objectName, array);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * The varargs array goes through toJsonArray and keeps its order, so an empty array still
     * stores an empty JSONArray.
     */
    public static JSONObject SafePutStringArray(JSONObject object, String objectName, String... array)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        if (array ==  null)
            return null;

        JSONArray jsonarray = toJsonArray(array);

        try
        {
            object.put(objectName, jsonarray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Stores the bytes as a Base64.DEFAULT string, which breaks long output into lines;
     * SafeGetByteArray reads it back with the same flag.
     */
    public static JSONObject SafePutByteArray(JSONObject object, String objectName, byte [] array)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        if (array ==  null)
            return null;

        try
        {
            String encoded = Base64.encodeToString(array, Base64.DEFAULT);
            object.put(objectName, encoded);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Returns null for a null object or an empty key, and an empty array when the key is missing
     * or getString fails with JSONException.
     */
    public static byte[] SafeGetByteArray(JSONObject object, String objectName)
    {
        if (object ==  null)
            return null;

        if (TextUtils.isEmpty(objectName))
            return null;

        try
        {
            return Base64.decode(object.getString(objectName), Base64.DEFAULT);
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            return new byte[0];
        }
    }

    /**
     * Returns null for null or empty input and for text that does not parse as a JSON object;
     * otherwise it returns the parsed object.
     */
    @Nullable
    public static JSONObject SafeNewJsonObject (@Nullable String json)
    {
        //noinspection CatchMayIgnoreException
       if (TextUtils.isEmpty(json))
           return null;

        try
        {
            return new JSONObject(json);
        }
        catch (JSONException ignored)
        {
        }

        return null;
    }

    /**
     * Returns null for null or empty text and for text that is not a JSON array.
     */
    @Nullable
    public static JSONArray SafeNewJsonArray (@Nullable String json)
    {
        //noinspection CatchMayIgnoreException
       if (TextUtils.isEmpty(json))
           return null;

        try
        {
            return new JSONArray(json);
        }
        catch (JSONException ignored)
        {
        }

        return null;
    }

    /**
     * Treats null as empty; otherwise the object is empty when its key iterator has no first
     * element.
     */
    public static boolean isEmpty(@Nullable JSONObject jsonObject)
    {
        if (jsonObject == null)
            return true;

        //noinspection RedundantIfStatement
        if (jsonObject.keys().hasNext())
            return false;

        return true;
    }
}
