/*
 * Null-tolerant wrappers around Intent extras and fields. Readers return the caller's default when
 * the intent is null, the key is empty or, where checked, the extra is missing. Writers return
 * null instead of the intent in the same cases, so callers can tell nothing was written. toIntent
 * goes the other way, packing a String map into a fresh Intent.
 */
package xone.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class IntentUtils {

    public static boolean ContainsKey(Intent intent, String sKey) {
        // The non-short-circuit | evaluates both sides, which is harmless because
        // TextUtils.isEmpty accepts null.
        if (intent == null | TextUtils.isEmpty(sKey))
            return false;

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        // Also true when the key is present with a null value.
        if (!bundle.containsKey(sKey)) {
            return false;
        }

        return true;

    }

    public static boolean SafeGetBoolean(Intent intent, String sKey, boolean bDefault) {
        if (intent == null | TextUtils.isEmpty(sKey))
            return bDefault;

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return bDefault;
        }

        // Checking presence first lets an absent key return bDefault, since Bundle.getBoolean
        // alone would give false.
        if (!bundle.containsKey(sKey)) {
            return bDefault;
        }

        return bundle.getBoolean(sKey);
    }

    public static @Nullable Bundle SafeGetExtras(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }

        return intent.getExtras();
    }

    public static String SafeGetAction(@Nullable Intent i) {
        return SafeGetAction(i, "");
    }

    /**
     * A missing intent and a missing action both yield sDefault; the one-argument form passes "".
     */
    public static String SafeGetAction(@Nullable Intent i, String sDefault) {
        if (i == null)
            return sDefault;

        String sAction = i.getAction();
        if (sAction == null)
            return sDefault;

        return sAction;
    }

    public static String SafeGetString(Intent i, String sKey, String sDefault) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        // Reading a CharSequence accepts both String and styled-text extras, and toString turns
        // either into a String.
        CharSequence sResult = i.getCharSequenceExtra(sKey);
        return sResult == null ? sDefault : sResult.toString();
    }

    public static String SafeGetString(Intent i, String sKey) {
        // The default here is null, not an empty string.
        return SafeGetString(i, sKey, null);
    }

    public static int SafeGetInteger(Activity act, String sKey, int nDefault) {
        if (act == null)
            return nDefault;

        // Reads from the intent that started the activity.
        Intent i = act.getIntent();
        return SafeGetInteger(i, sKey, nDefault);
    }

    public static int SafeGetInteger(Intent i, String sKey, int nDefault) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return nDefault;

        // getIntExtra itself returns nDefault when the extra is absent.
        return i.getIntExtra(sKey, nDefault);
    }

    public static long SafeGetLong(Intent i, String sKey) {
        return SafeGetLong(i, sKey, 0);
    }

    public static long SafeGetLong(Intent i, String sKey, long nDefault) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return nDefault;

        return i.getLongExtra(sKey, nDefault);
    }

    public static <T extends Serializable> T SafeGetSerializable(Intent i, String sKey, T sDefault) {

        if ((i == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        Serializable obj = i.getSerializableExtra(sKey);
        // The cast is unchecked, so a stored value of another Serializable type is not caught
        // here; it fails only where the caller uses it as T.
        @SuppressWarnings("unchecked")
        T result = obj == null ? sDefault : (T) obj;
        return result;
    }

    public static int SafeGetInteger(Intent i, String sKey) {
        return SafeGetInteger(i, sKey, 0);
    }

    public static Intent SafeGetIntent(Intent i, String sKey, Intent sDefault) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        // getParcelableExtra infers Intent from the assignment; a missing or null extra falls back
        // to sDefault.
        Intent result = i.getParcelableExtra(sKey);
        return result == null ? sDefault : result;
    }

    public static Intent SafeGetIntent(Intent i, String sKey) {
        return SafeGetIntent(i, sKey, null);
    }

    public static ArrayList<String> SafeGetStringArrayList(Intent i, String sKey, ArrayList<String> sDefault) {

        if ((i == null) | TextUtils.isEmpty(sKey))
            return sDefault;

        ArrayList<String> result = i.getStringArrayListExtra(sKey);
        return result == null ? sDefault : result;
    }

    @Nullable
    public static Intent SafePutCharSequence(Intent i, String sKey, CharSequence sValue) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return null;

        // putExtra returns the same intent, which allows chained calls; null from these Put
        // methods means nothing was stored.
        return i.putExtra(sKey, sValue);
    }

    public static @Nullable Intent SafePutString(Intent i, String sKey, String sValue) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return null;

        return i.putExtra(sKey, sValue);
    }

    public static @Nullable Intent SafePutBoolean(Intent i, String sKey, boolean bValue) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return null;

        return i.putExtra(sKey, bValue);
    }

    public static @Nullable Intent SafePutInteger(Intent i, String sKey, int nValue) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return null;

        return i.putExtra(sKey, nValue);
    }

    public static @Nullable Intent SafePutLong(Intent i, String sKey, long lValue) {
        if ((i == null) | TextUtils.isEmpty(sKey))
            return null;

        return i.putExtra(sKey, lValue);
    }

    /**
     * Returns the data Uri of the intent.
     *
     * @param intent input intent
     * @return Uri, or null if the intent is null
     */
    public static @Nullable Uri SafeGetDataUri(@Nullable Intent intent){
        if (intent == null) {
            return null;
        }
        return intent.getData();
    }

    public static <T extends Parcelable> T SafeGetParcelable(Intent i, String sKey) {
        return SafeGetParcelable(i, sKey, null);
    }

    /**
     * sDefault is only cast to T, so the caller must pass a value of the expected type.
     */
    public static <T extends Parcelable> T SafeGetParcelable(Intent i, String sKey, Parcelable sDefault) {

        if ((i == null) | TextUtils.isEmpty(sKey))
            return (T) sDefault;

        Bundle bundle = i.getExtras();
        if (bundle == null) {
            return (T) sDefault;
        }

        // An absent key returns the default; a present key returns whatever getParcelable gives,
        // even null.
        if (!bundle.containsKey(sKey)) {
            return (T) sDefault;
        }

        return bundle.getParcelable(sKey);
    }

    public static boolean hasFlag(@NonNull Intent i, int flag) {
        // Guards against null despite the @NonNull annotation; the flag test itself is delegated
        // to Utils.hasFlag.
        if (i == null) {
            return false;
        }
        return Utils.hasFlag(i.getFlags(), flag);
    }

    public static @NonNull Intent toIntent(@Nullable Map<String, String> appParams) {
        Intent paramsIntent = new Intent();
        if (appParams == null) {
            return paramsIntent;
        }
        // Each entry becomes a String extra under its map key; a null map gives an Intent with no
        // extras.
        Iterator<Map.Entry<String, String>> it = appParams.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            paramsIntent.putExtra(pair.getKey(), pair.getValue());
        }

        return paramsIntent;

    }
}
