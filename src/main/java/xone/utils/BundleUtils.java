package xone.utils;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Bundle counterpart of IntentUtils: the getters return the default on a null bundle, an empty key
 * or a missing key, and the setters do nothing on a null bundle or an empty key.
 */
public class BundleUtils {

    private BundleUtils() {
    }

    /**
     * Any stored value comes back as its text, so numeric meta-data values read as strings too.
     */
    public static String SafeGetString(@Nullable Bundle bundle, String sKey, String sDefault) {
        // The non-short-circuit | evaluates both sides; that is harmless because TextUtils.isEmpty
        // accepts null and never touches the bundle.
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        // get instead of getString: an int stored under the key reads as its digits rather than as
        // the default.
        Object oValue = bundle.get(sKey);
        return oValue == null ? sDefault : oValue.toString();
    }

    public static String SafeGetString(@Nullable Bundle bundle, String sKey) {
        return SafeGetString(bundle, sKey, null);
    }

    public static boolean SafeGetBoolean(@Nullable Bundle bundle, String sKey, boolean bDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return bDefault;

        // getBoolean returns the default when the key holds another type, such as the text "true";
        // SafeGetStringAsBoolean reads that.
        return bundle.getBoolean(sKey, bDefault);
    }

    /**
     * For values sent as text, as push extras are: "true", "yes", "1" and "-1" are true.
     */
    public static boolean SafeGetStringAsBoolean(@Nullable Bundle bundle, String sKey, boolean bDefault) {
        return StringUtils.ParseBoolValue(SafeGetString(bundle, sKey, null), bDefault);
    }

    public static int SafeGetInteger(@Nullable Bundle bundle, String sKey, int nDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return nDefault;

        // An entry stored with putLong is not converted and yields the default.
        return bundle.getInt(sKey, nDefault);
    }

    public static long SafeGetLong(@Nullable Bundle bundle, String sKey, long nDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return nDefault;

        return bundle.getLong(sKey, nDefault);
    }

    public static <T extends Serializable> T SafeGetSerializable(@Nullable Bundle bundle, String sKey, T sDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        Serializable obj = bundle.getSerializable(sKey);
        // The cast is unchecked, as in IntentUtils.SafeGetSerializable.
        @SuppressWarnings("unchecked")
        T result = obj == null ? sDefault : (T) obj;
        return result;
    }

    public static Bundle SafeGetBundle(@Nullable Bundle bundle, String sKey, Bundle sDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        Bundle result = bundle.getBundle(sKey);
        return result == null ? sDefault : result;
    }

    public static Intent SafeGetIntent(@Nullable Bundle bundle, String sKey, Intent sDefault) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        // The assignment casts: a non-Intent Parcelable under the key throws ClassCastException
        // here.
        Intent result = bundle.getParcelable(sKey);
        return result == null ? sDefault : result;
    }

    /**
     * Unlike the Safe getters, a missing or malformed value throws.
     */
    @NonNull
    public static JSONObject UnsafeGetStringAsJsonObject(@NonNull Bundle bundle, String sKey) throws JSONException {
        return new JSONObject(bundle.getString(sKey));
    }

    /**
     * Any CharSequence (a styled reply text, say) is stored as a plain String.
     */
    public static void SafePutString(@Nullable Bundle bundle, String sKey, CharSequence sValue) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return;

        // A null value still creates the key; SafeGetString then returns its default for it.
        bundle.putString(sKey, sValue == null ? null : sValue.toString());
    }

    public static void SafePutBoolean(@Nullable Bundle bundle, String sKey, boolean bValue) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return;

        bundle.putBoolean(sKey, bValue);
    }

    public static void SafePutInteger(@Nullable Bundle bundle, String sKey, int nValue) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return;

        bundle.putInt(sKey, nValue);
    }

    public static void SafePutSerializable(@Nullable Bundle bundle, String sKey, Serializable value) {
        if ((bundle == null) | TextUtils.isEmpty(sKey))
            return;

        bundle.putSerializable(sKey, value);
    }

    /**
     * Strings, booleans, ints, longs and doubles keep their type, nested objects become nested
     * bundles and anything else (arrays, JSONObject.NULL) is stored as its text.
     */
    @NonNull
    public static Bundle toBundle(@NonNull JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String sKey = it.next();
            // get never sees null here, since every key comes from keys() and JSON null is
            // JSONObject.NULL, stored as the text "null".
            Object value = jsonObject.get(sKey);
            // Integer and Long stay distinct, so readers need the matching getter; SafeGetInteger
            // on a Long entry gives its default.
            if (value instanceof String)
                bundle.putString(sKey, (String) value);
            else if (value instanceof Boolean)
                bundle.putBoolean(sKey, (Boolean) value);
            else if (value instanceof Integer)
                bundle.putInt(sKey, (Integer) value);
            else if (value instanceof Long)
                bundle.putLong(sKey, (Long) value);
            else if (value instanceof Double)
                bundle.putDouble(sKey, (Double) value);
            else if (value instanceof JSONObject)
                bundle.putBundle(sKey, toBundle((JSONObject) value));
            else
                bundle.putString(sKey, value.toString());
        }
        return bundle;
    }
}
