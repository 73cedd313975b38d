/*
 * Turns Rhino script values into JSON text, and reads or writes typed properties of script objects
 * without throwing on missing input. The public toJson entry points create a StringBuilder and
 * pass it to the encode overloads. Those overloads dispatch on the value's runtime type, recurse
 * into arrays, maps and script objects, and call indent for layout and escape for every string and
 * key. The getters all check in the same order: a null object, an empty property name or an absent
 * key yields the caller's default, and only then is the value converted. The setters do nothing on
 * a null object or an empty name, and the only shared state is the two constant escape tables.
 */
package com.pelvera.android.javascript;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Holds only static helpers that keep no state between calls, so they may be called in any order.
 */
public class RhinoUtils
{
    /**
     * Applied in index order, each pattern paired with the replacement at the same index in
     * ESCAPE_REPLACEMENTS. Backslash comes first so that backslashes added by later steps are not
     * doubled again: a tab becomes backslash plus t, and a"b becomes a\"b. Other control
     * characters are left as they are.
     */
    private static final Pattern[] ESCAPE_PATTERNS = {
            Pattern.compile("\\\\"), Pattern.compile("\\n"),
            Pattern.compile("\\r"), Pattern.compile("\\t"),
            Pattern.compile("\\f"), Pattern.compile("\\\"")
    };
    /**
     * Each replacement goes through Matcher.quoteReplacement so that replaceAll writes its
     * backslashes literally instead of reading them as escapes or group references.
     */
    private static final String[] ESCAPE_REPLACEMENTS = {
            Matcher.quoteReplacement("\\\\"), Matcher.quoteReplacement("\\n"),
            Matcher.quoteReplacement("\\r"), Matcher.quoteReplacement("\\t"),
            Matcher.quoteReplacement("\\f"), Matcher.quoteReplacement("\\\"")
    };

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private RhinoUtils()
    {
        super();
    }

    /**
     * Parses the text from toJson(obj) back into a JSONObject, so obj must encode to a JSON
     * object; a top-level number, string or array makes the JSONObject constructor throw
     * JSONException.
     */
    public static JSONObject toJsonObject(Object obj) throws JSONException
    {
        return new JSONObject(toJson(obj));
    }

    public static JSONObject toJsonObject(Object obj, boolean sort) throws JSONException
    {
        return new JSONObject(toJson(obj, sort));
    }

    public static String toJson(Object obj)
    {
        return toJson(obj, true);
    }

    /**
     * The sort flag does not reorder anything. True starts at offset 0, which gives
     * newline-separated output indented by two spaces per level; false passes -1, which gives
     * compact output with no whitespace. Keys keep the iteration order of the source map or the id
     * order of the script object.
     */
    public static String toJson(Object obj, boolean sort)
    {
        StringBuilder sb = new StringBuilder();

        encode(sb, obj, sort, sort ? 0 : -1);
        return sb.toString();
    }

    /**
     * Dispatch order matters: Rhino's NativeArray is a List and NativeObject is a Map, so they
     * take the Collection and Map branches, and the ScriptableObject branch sees other script
     * objects such as Date. Anything unmatched, including String, is written as its quoted,
     * escaped toString().
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static void encode(StringBuilder sb, Object obj, boolean sort, int offset)
    {
        // Only array items arrive with sort true, so each gets its own indented line. Map and
        // object values pass false because they follow their key on the same line. An offset of -1
        // writes nothing here.
        if (sort)
            indent(sb, offset);

        if (obj == null)
            sb.append("null");

        else if (obj instanceof Number)
            sb.append(obj);

        else if (obj instanceof Boolean)
            sb.append(obj);

        else if (obj instanceof Date)
        {
            // A Java Date becomes an object with a single $date key holding epoch milliseconds,
            // e.g. {"$date":0} for the epoch. It is encoded with the caller's offset, so it nests
            // like any other map.
            Map map = new HashMap();

            map.put("$date", ((Date)obj).getTime());
            encode(sb, map, offset);
        }
        else if (obj instanceof Collection)
            encode(sb, (Collection)obj, offset);

        else if (obj instanceof Map)
            encode(sb, (Map)obj, offset);

        else if (obj instanceof ScriptableObject)
        {
            ScriptableObject scriptableObject = (ScriptableObject)obj;

            if (scriptableObject.getClassName().equals("Date"))
            {
                // A script Date is converted by calling its own getTime. When that yields a
                // number, it is re-encoded as a Java Date with sort false, because the indentation
                // was already written above. Otherwise it falls through and is encoded by its
                // properties.
                Object time = ScriptableObject.callMethod(scriptableObject, "getTime", null);

                if (time instanceof Number) {
                    encode(sb, new Date(((Number)time).longValue()), false, offset);
                    return;
                }
            }
            encode(sb, scriptableObject, offset);
        }
        else
        {
            sb.append('"');
            sb.append(escape(obj.toString()));
            sb.append('"');
        }
    }

    /**
     * Writes the items between brackets, recursing with offset+1 when pretty-printing. For [1,2]
     * at offset 0 the output is "[", newline, "  1,", newline, "  2", newline, "]". In compact
     * mode the same input gives [1,2].
     */
    @SuppressWarnings("rawtypes")
    private static void encode(StringBuilder sb, Collection collection, int offset)
    {
        Object itemValue;

        sb.append('[');
        Iterator iterator = collection.iterator();
        if (iterator.hasNext())
        {
            if (offset > -1)
                sb.append('\n');

            for (;;)
            {
                itemValue = iterator.next();
                encode(sb, itemValue, true, offset > -1 ? offset + 1 : -1);

                if (iterator.hasNext())
                {
                    sb.append(',');
                    if (offset > -1)
                        sb.append('\n');
                    continue;
                }
                if (offset > -1)
                    sb.append('\n');
                break;
            }
        }
        // Indents the closing bracket to the collection's own level, so it lines up with the line
        // that opened it.
        if (offset > -1)
            indent(sb, offset);

        sb.append(']');
    }

    /**
     * Each key is written through toString and escaped. Its value follows after ": " in pretty
     * mode or ":" in compact mode, e.g. {"a":1,"b":2} when compact. Peeking at hasNext places
     * commas between entries only.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void encode(StringBuilder sb, Map map, int offset)
    {
        sb.append('{');
        Iterator iterator = map.entrySet().iterator();

        if (iterator.hasNext())
        {
            if (offset > -1)
                sb.append('\n');

            for (;;)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = entry.getKey().toString();
                Object itemValue = entry.getValue();

                if (offset > -1)
                    indent(sb, offset + 1);

                sb.append('"');
                sb.append(escape(key));
                sb.append("\":");

                if (offset > -1)
                    sb.append(' ');

                encode(sb, itemValue, false, offset > -1 ? offset + 1 : -1);

                if (iterator.hasNext())
                {
                    sb.append(',');
                    if (offset > -1)
                        sb.append('\n');
                    continue;
                }
                if (offset > -1)
                    sb.append('\n');
                break;
            }
        }
        if (offset > -1)
            indent(sb, offset);

        sb.append('}');
    }

    /**
     * Same layout as the Map overload, but keys come from getAllIds and each value is read through
     * ScriptableObject.getProperty using the key's string form. A counter takes the place of the
     * iterator peek for placing commas.
     */
    private static void encode(StringBuilder sb, ScriptableObject scriptableObject, int offset)
    {
        sb.append('{');
        Object[] ids = scriptableObject.getAllIds();

        if (ids.length > 0)
        {
            if (offset > -1)
                sb.append('\n');

            int pos = 0;
            for (Object id : ids)
            {
                String key = id.toString();
                Object itemValue = ScriptableObject.getProperty(scriptableObject, key);

                if (offset > -1)
                    indent(sb, offset + 1);

                sb.append('"');
                sb.append(escape(key));
                sb.append("\":");

                if (offset > -1)
                    sb.append(' ');

                encode(sb, itemValue, false, offset > -1 ? offset + 1 : -1);

                // pos is compared before it is incremented, so with three ids a comma follows the
                // first and second entries but not the third.
                if (pos++ < (ids.length - 1))
                {
                    sb.append(',');
                    if (offset > -1)
                        sb.append('\n');
                }
            }
            if (offset > -1)
                sb.append('\n');
        }
        if (offset > -1)
            indent(sb, offset);

        sb.append('}');
    }

    /**
     * Writes two spaces per level, so offset 2 gives four spaces. An offset of 0 or -1 writes
     * nothing, which is how compact mode and the top level skip indentation.
     */
    private static void indent(StringBuilder sb, int offset)
    {

        for (int i = offset - 1; i >= 0; i--)
            sb.append("  ");    // 2 spaces

    }

    /**
     * Runs the six replacements in sequence over the whole string, each on the result of the
     * previous one; the order of ESCAPE_PATTERNS is what keeps backslashes from being escaped
     * twice.
     */
    private static String escape(String unescaped)
    {
        String escaped = unescaped;

        for (int i=0; i < ESCAPE_PATTERNS.length; i++)
        {
            Matcher m = ESCAPE_PATTERNS[i].matcher(escaped);

            escaped = m.replaceAll(ESCAPE_REPLACEMENTS[i]);
        }
        return escaped;
    }

    /**
     * Reads a property as an int with 0 as the default; the long, float, double and other getters
     * below repeat the same check and default pattern.
     */
    public static int SafeGetInt(NativeObject oData, String sProperty)
    {
        return SafeGetInt(oData, sProperty, 0);
    }

    /**
     * Returns nDefault when the object is null, the name is empty or the key is absent. A present
     * value is converted by NumberUtils.SafeToInt, which also receives nDefault as its fallback.
     */
    public static int SafeGetInt(NativeObject oData, String sProperty, int nDefault)
    {
        if (oData == null)
            return nDefault;

        if (TextUtils.isEmpty(sProperty))
            return nDefault;

        if (!oData.containsKey(sProperty))
            return nDefault;

        return NumberUtils.SafeToInt(oData.get(sProperty), nDefault);
    }

    public static long SafeGetLong(NativeObject oData, String sProperty)
    {
        return SafeGetLong(oData, sProperty, 0L);
    }

    public static long SafeGetLong(NativeObject oData, String sProperty, long nDefault)
    {
        if (oData == null)
            return nDefault;

        if (TextUtils.isEmpty(sProperty))
            return nDefault;

        if (!oData.containsKey(sProperty))
            return nDefault;

        return NumberUtils.SafeToLong(oData.get(sProperty), nDefault);
    }

    public static float SafeGetFloat(NativeObject oData, String sProperty)
    {
        return SafeGetFloat(oData, sProperty, 0F);
    }

    public static float SafeGetFloat(NativeObject oData, String sProperty, float nDefault)
    {
        if (oData == null)
            return nDefault;

        if (TextUtils.isEmpty(sProperty))
            return nDefault;

        if (!oData.containsKey(sProperty))
            return nDefault;

        return NumberUtils.SafeToFloat(oData.get(sProperty), nDefault);
    }

    public static double SafeGetDouble(NativeObject oData, String sProperty)
    {
        return SafeGetDouble(oData, sProperty, 0D);
    }

    public static double SafeGetDouble(NativeObject oData, String sProperty, double nDefault)
    {
        if (oData == null)
            return nDefault;

        if (TextUtils.isEmpty(sProperty))
            return nDefault;

        if (!oData.containsKey(sProperty))
            return nDefault;

        return NumberUtils.SafeToDouble(oData.get(sProperty), nDefault);
    }

    /**
     * The cast is unchecked because of erasure, so a value of another type is not detected here;
     * it fails with ClassCastException where the caller uses it as T.
     */
    public static <T> T SafeGetObject(NativeObject oData, String sProperty, T oDefault)
    {
        if (oData == null)
            return oDefault;

        if (TextUtils.isEmpty(sProperty))
            return oDefault;

        if (!oData.containsKey(sProperty))
            return oDefault;

        return (T)oData.get(sProperty);
    }

    /**
     * The value is turned into text first and then parsed. This way both a script boolean and its
     * string form reach StringUtils.ParseBoolValue, with bDefault as its fallback.
     */
    public static boolean SafeGetBoolean(NativeObject oData, String sProperty, boolean bDefault)
    {
        if (oData == null)
            return bDefault;

        if (TextUtils.isEmpty(sProperty))
            return bDefault;

        if (!oData.containsKey(sProperty))
            return bDefault;

        return StringUtils.ParseBoolValue(StringUtils.SafeToString(oData.get(sProperty)), bDefault);
    }

    public static String SafeGetString(NativeObject oData, String sProperty)
    {
        return SafeGetString(oData, sProperty, "");
    }

    public static File SafeGetFile(@NonNull Context context, NativeObject oData, String sProperty)
    {
        // The application context is cast to IXoneAndroidApp, as in the overloads that take
        // fileDefault.
        return SafeGetFile((IXoneAndroidApp)context.getApplicationContext(), oData, sProperty, null);
    }

    public static File SafeGetFile(@NonNull IXoneAndroidApp app, NativeObject oData, String sProperty)
    {
        return SafeGetFile(app, oData, sProperty, null);
    }

    public static File SafeGetFile(@NonNull Context context, NativeObject oData, String sProperty, File fileDefault)
    {
        return SafeGetFile((IXoneAndroidApp)context.getApplicationContext(), oData, sProperty, fileDefault);
    }

    /**
     * fileDefault covers only a null object, an empty name or an absent key. Once the key exists,
     * the name is resolved by Utils.getFile against the app name and execution path, and that
     * result is returned without falling back to fileDefault.
     */
    public static File SafeGetFile(@NonNull IXoneAndroidApp app, NativeObject oData, String sProperty, File fileDefault)
    {
        if (oData == null)
            return fileDefault;

        if (TextUtils.isEmpty(sProperty))
            return fileDefault;

        if (!oData.containsKey(sProperty))
            return fileDefault;

        String filename = StringUtils.SafeToString(oData.get(sProperty));

        return Utils.getFile(app.getAppName(), app.getExecutionPath(), filename, false, 1);
    }

    public static File SafeGetIconFile(@NonNull Context context, NativeObject oData, String sProperty, File fileDefault)
    {
        return SafeGetIconFile((IXoneAndroidApp)context.getApplicationContext(), oData, sProperty, fileDefault);
    }

    /**
     * Same lookup as SafeGetFile, except that the last argument passed to Utils.getFile is 2
     * instead of 1.
     */
    public static File SafeGetIconFile(@NonNull IXoneAndroidApp app, NativeObject oData, String sProperty, File fileDefault)
    {
        if (oData == null)
            return fileDefault;

        if (TextUtils.isEmpty(sProperty))
            return fileDefault;

        if (!oData.containsKey(sProperty))
            return fileDefault;

        String filename = StringUtils.SafeToString(oData.get(sProperty));

        return Utils.getFile(app.getAppName(), app.getExecutionPath(), filename, false, 2);
    }

    /**
     * sDefault applies only to a null object, an empty name or an absent key; a present value
     * always goes through StringUtils.SafeToString, whatever it holds.
     */
    public static String SafeGetString(NativeObject oData, String sProperty, String sDefault)
    {
        if (oData == null)
            return sDefault;

        if (TextUtils.isEmpty(sProperty))
            return sDefault;

        if (!oData.containsKey(sProperty))
            return sDefault;

        return StringUtils.SafeToString(oData.get(sProperty));
    }

    /**
     * A fresh empty builder is made on each call, so callers never share a default instance.
     */
    public static StringBuilder SafeGetStringBuilder(NativeObject oData, String sProperty)
    {
        return SafeGetStringBuilder(oData, sProperty, new StringBuilder());
    }

    public static StringBuilder SafeGetStringBuilder(NativeObject oData, String sProperty, StringBuilder sDefault)
    {
        if (oData == null)
            return sDefault;

        if (TextUtils.isEmpty(sProperty))
            return sDefault;

        if (!oData.containsKey(sProperty))
            return sDefault;

        // Returns a new builder holding the value's text, never the stored object itself.
        return new StringBuilder(StringUtils.SafeToString(oData.get(sProperty)));
    }

    public static Bundle SafeGetBundle(NativeObject oObject, String sProperty)
    {
        return SafeGetBundle(oObject, sProperty, null);
    }

    /**
     * Accepts either a script bundle wrapper, from which the wrapped Bundle is taken, or a plain
     * Bundle; any other value gives oDefault.
     */
    public static Bundle SafeGetBundle(NativeObject oObject, String sProperty, Bundle oDefault)
    {
        if (oObject == null)
            return oDefault;

        if (TextUtils.isEmpty(sProperty))
            return oDefault;

        if (!oObject.containsKey(sProperty))
            return oDefault;

        Object value = oObject.get(sProperty);
        if (value instanceof ScriptBundleWrapper)
            return ((ScriptBundleWrapper)value).getBundle();

        else if (value instanceof Bundle)
            return (Bundle)value;

        return oDefault;
    }

    public static String[] SafeGetStringArray(NativeObject oData, String sProperty)
    {
        return SafeGetStringArray(oData, sProperty, null);
    }

    /**
     * Only a script array is converted, each element stringified in order. An empty array yields a
     * zero-length array rather than arrDefault, and any other value type yields arrDefault.
     */
    @Nullable
    public static String[] SafeGetStringArray(NativeObject oData, String sProperty, String[] arrDefault)
    {
        if (oData == null)
            return arrDefault;

        if (TextUtils.isEmpty(sProperty))
            return arrDefault;

        if (!oData.containsKey(sProperty))
            return arrDefault;

        Object value = oData.get(sProperty);

        if (value instanceof NativeArray) {

            NativeArray array = (NativeArray)value;
            int nSize = array.size();
            String[] arrValue = new String[ nSize ];

            for (int ii=0; ii<nSize; ii++)
                arrValue[ ii ] = StringUtils.SafeToString(array.get( ii ));

            return arrValue;
        }
        return arrDefault;
    }

    /**
     * Mirrors SafeGetStringArray, but each element goes through the single-argument
     * NumberUtils.SafeToInt.
     */
    @Nullable
    public static int[] SafeGetIntArray(NativeObject oData, String sProperty, int[] arrDefault)
    {
        if (oData == null)
            return arrDefault;

        if (TextUtils.isEmpty(sProperty))
            return arrDefault;

        if (!oData.containsKey(sProperty))
            return arrDefault;

        Object value = oData.get(sProperty);

        if (value instanceof NativeArray) {

            NativeArray array = (NativeArray)value;
            int nSize = array.size();
            int[] arrValues = new int[ nSize ];

            for (int ii=0; ii<nSize; ii++)
                arrValues[ ii ] = NumberUtils.SafeToInt(array.get( ii ));

            return arrValues;

        }

        return arrDefault;
    }

    @Nullable
    public static byte[] SafeGetByteArray(NativeObject oData, String sProperty)
    {
        return SafeGetByteArray(oData, sProperty, null);
    }

    /**
     * Accepts three shapes. A Java byte array is returned as is, a char array is encoded as UTF-8
     * by toBytes, and a script typed array is copied element by element. Any other value,
     * including a plain script array, gives arrDefault.
     */
    @Nullable
    public static byte[] SafeGetByteArray(NativeObject oData, String sProperty, byte[] arrDefault)
    {
        if (oData == null)
            return arrDefault;

        if (TextUtils.isEmpty(sProperty))
            return arrDefault;

        if (!oData.containsKey(sProperty))
            return arrDefault;

        Object value = oData.get(sProperty);

        if (value instanceof byte[])
            return (byte[])value;

        else if (value instanceof char[])
            return toBytes((char[])value, "UTF-8");

        if (value instanceof NativeArrayBufferView) {

            NativeArrayBufferView array = (NativeArrayBufferView) value;
            byte[] baBytes = new byte[ array.size() ];

            // Each element is narrowed to its low eight bits, so 255 becomes -1 and 300 becomes
            // 44.
            for (int ii=0; ii<baBytes.length; ii++)
                baBytes[ ii ] = (byte)((Number)array.get(Integer.valueOf(ii))).intValue();

            return baBytes;

        }

        return arrDefault;
    }

    public static NativeObject SafeGetNativeObject(NativeObject oData, String sProperty)
    {
        return SafeGetNativeObject(oData, sProperty, null);
    }

    public static IXoneObject SafeGetDataObject(NativeObject oData, String sProperty)
    {
        return SafeGetDataObject(oData, sProperty, null);
    }

    /**
     * Returns the value only when it implements IXoneObject; a present value of another type gives
     * oDefault, as a missing key does.
     */
    public static IXoneObject SafeGetDataObject(NativeObject oData, String sProperty, IXoneObject oDefault)
    {
        if (oData == null)
            return oDefault;

        if (TextUtils.isEmpty(sProperty))
            return oDefault;

        if (!oData.containsKey(sProperty))
            return oDefault;

        Object value = oData.get(sProperty);

        if (value instanceof IXoneObject)
            return (IXoneObject)value;

        else
            return oDefault;
    }

    public static Bundle SafeGetNativeObjectAsBundle(NativeObject oData, String sProperty)
    {
        return SafeGetNativeObjectAsBundle(oData, sProperty, null);
    }

    /**
     * First checks that the property holds a script object. It then serializes that object through
     * SafeGetNativeObjectAsJson, parses the text with org.json and copies each top-level key into
     * a new Bundle. A nested date arrives as a {"$date": n} object and ends up stored as text. Any
     * exception is printed and oDefault is returned.
     */
    public static Bundle SafeGetNativeObjectAsBundle(NativeObject oData, String sProperty, Bundle oDefault)
    {
        if (oData == null)
            return oDefault;

        NativeObject oObject = SafeGetNativeObject(oData, sProperty);

        if (oObject == null)
            return oDefault;

        try {

            String sJSON = SafeGetNativeObjectAsJson(oData, sProperty);

            JSONObject jsonData = new JSONObject(sJSON);
            Bundle bData = new Bundle();

            for (Iterator<String> iter = jsonData.keys(); iter.hasNext();)
            {
                String sKey = iter.next();

                // Each top-level JSON value is stored as Serializable. A nested JSONObject or
                // JSONArray, or null, is not Serializable and is stored as its JSON text.
                Object value = jsonData.get(sKey);
                bData.putSerializable(sKey, value instanceof Serializable ? (Serializable)value : value.toString());
            }
            return bData;

        } catch(Exception e) {
            e.printStackTrace();
        }
        return oDefault;
    }

    public static String SafeGetNativeObjectAsJson(NativeObject oData, String sProperty)
    {
        NativeObject oObject = SafeGetNativeObject(oData, sProperty);

        if (oObject == null)
            return toJson("{}");

        // Uses the one-argument toJson, so the text is in the indented form; org.json parses
        // either form.
        return RhinoUtils.toJson(oObject);
    }

    /**
     * Returns the value only when it is a NativeObject; any other type, including an array, gives
     * nativeDefault.
     */
    public static NativeObject SafeGetNativeObject(NativeObject oData, String sProperty, NativeObject nativeDefault)
    {
        if (oData == null)
            return nativeDefault;

        if (TextUtils.isEmpty(sProperty))
            return nativeDefault;

        if (!oData.containsKey(sProperty))
            return nativeDefault;

        Object value = oData.get(sProperty);

        if (value instanceof NativeObject)
            return (NativeObject)value;

        else
            return nativeDefault;
    }

    /**
     * Same checks as SafeGetNativeObject, but it accepts only a NativeArray and returns
     * nativeDefault for anything else.
     */
    public static NativeArray SafeGetNativeArray(NativeObject oData, String sProperty, NativeArray nativeDefault)
    {
        if (oData == null)
            return nativeDefault;

        if (TextUtils.isEmpty(sProperty))
            return nativeDefault;

        if (!oData.containsKey(sProperty))
            return nativeDefault;

        Object value = oData.get(sProperty);

        if (value instanceof NativeArray)
            return (NativeArray)value;

        else
            return nativeDefault;
    }

    public static Function SafeGetFunction(NativeObject oData, String sProperty)
    {
        return SafeGetFunction(oData, sProperty, null);
    }

    public static Function SafeGetFunction(NativeObject oData, String sProperty, Function fDefault)
    {
        if (oData == null)
            return fDefault;

        if (TextUtils.isEmpty(sProperty))
            return fDefault;

        if (!oData.containsKey(sProperty))
            return fDefault;

        // A present value that is not a Function makes this cast throw ClassCastException instead
        // of returning fDefault.
        return (Function)oData.get(sProperty);
    }

    /**
     * Charset.encode returns a buffer whose backing array can be longer than the encoded data, so
     * only the bytes from position to limit are copied out. An unknown encoding name makes
     * Charset.forName throw.
     */
    @TargetApi(9)    
    public static byte[] toBytes(@NonNull char[] chars, @NonNull String encoding)
    {
        CharBuffer      charBuf   = CharBuffer.wrap(chars);
        Charset         cs        = Charset.forName(encoding);
        ByteBuffer      byteBuf   = cs.encode(charBuf);
        byte[]          bytesArr  = Arrays.copyOfRange(byteBuf.array(), byteBuf.position(), byteBuf.limit());

        // The copy is independent of the backing array, so zeroing that array afterwards leaves
        // the returned bytes intact.
        Arrays.fill(byteBuf.array(), (byte) 0);    // clear the intermediate buffer

        return bytesArr;
    }

    /**
     * Like every setter below, does nothing when the object is null or the field name is empty,
     * and otherwise writes through ScriptableObject.putProperty.
     */
    public static void SafePutObject(NativeObject oData, String sField, Object oValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, oValue);
    }

    public static void SafePutString(NativeObject oData, String sField, String sValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, sValue);
    }

    /**
     * A null or empty value is replaced by sDefault before writing, so "" with a default of "none"
     * stores "none".
     */
    public static void SafePutString(NativeObject oData, String sField, String sValue, String sDefault)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        if (TextUtils.isEmpty(sValue))
            sValue = sDefault;

        ScriptableObject.putProperty(oData, sField, sValue);
    }

    public static void SafePutInteger(NativeObject oData, String sField, int nValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, nValue);
    }

    public static void SafePutLong(NativeObject oData, String sField, long lValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, lValue);
    }

    public static void SafePutFloat(NativeObject oData, String sField, float fValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, fValue);
    }

    public static void SafePutDouble(NativeObject oData, String sField, double dValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, dValue);
    }

    public static void SafePutBoolean(NativeObject oData, String sField, boolean bValue)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        ScriptableObject.putProperty(oData, sField, bValue);
    }

    /**
     * The three date setters differ only in their input type; each converts through TypeConverter
     * into a script date value before storing it.
     */
    public static void SafePutDate(NativeObject oData, String sField, long lDate)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        Object oDate = TypeConverter.toJavascriptDate(lDate);
        ScriptableObject.putProperty(oData, sField, oDate);
    }

    public static void SafePutDate(NativeObject oData, String sField, Date oDate)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        Object oJSDate = TypeConverter.toJavascript(oDate);
        ScriptableObject.putProperty(oData, sField, oJSDate);
    }

    public static void SafePutDate(NativeObject oData, String sField, Calendar oCalendar)
    {
        if (oData == null)
            return;

        if (TextUtils.isEmpty(sField))
            return;

        Object oDate = TypeConverter.toJavascript(oCalendar);
        ScriptableObject.putProperty(oData, sField, oDate);
    }
}
