package com.android.xone.statesaver;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Key/value store behind PersistableBundleCompat, after the platform's BaseBundle. A bundle read
 * from a parcel keeps its bytes in mParcelledData until first used; unparcel() then moves them
 * into mMap.
 */
class BaseBundleCompat {
    private static final String TAG = "BaseBundleCompat";

    /**
     * Marks a bundle that was empty in its parcel.
     */
    static final Parcel EMPTY_PARCEL = Parcel.obtain();

    /**
     * Follows the length in the parcel: 'B' 'N' 'D' 'L'.
     */
    private static final int BUNDLE_MAGIC = 0x4C444E42;

    ArrayMap<String, Object> mMap = null;

    Parcel mParcelledData = null;

    BaseBundleCompat() {
        this(0);
    }

    BaseBundleCompat(int capacity) {
        mMap = capacity > 0 ? new ArrayMap<String, Object>(capacity) : new ArrayMap<String, Object>();
    }

    /**
     * Copies the map, or the parcelled bytes when b has not been unparcelled yet; the values
     * themselves are shared.
     */
    BaseBundleCompat(BaseBundleCompat b) {
        if (b.mParcelledData != null) {
            if (b.mParcelledData == EMPTY_PARCEL) {
                mParcelledData = EMPTY_PARCEL;
            } else {
                mParcelledData = Parcel.obtain();
                // A private copy, so each bundle can recycle its own parcel in unparcel.
                mParcelledData.appendFrom(b.mParcelledData, 0, b.mParcelledData.dataSize());
                mParcelledData.setDataPosition(0);
            }
        }

        mMap = b.mMap != null ? new ArrayMap<String, Object>(b.mMap) : null;
    }

    /**
     * Reads a bundle that writeToParcelInner wrote, the length int already taken by the caller.
     */
    BaseBundleCompat(@NonNull Parcel parcel, int length) {
        if (length == 0) {
            mParcelledData = EMPTY_PARCEL;
            return;
        }

        // The length excludes the magic number, so the offset below starts right after it.
        int magic = parcel.readInt();
        if (magic != BUNDLE_MAGIC)
            throw new IllegalStateException("Bad magic number for Bundle: 0x" + Integer.toHexString(magic));

        // The bytes are copied aside and the source parcel is moved past them, so unparcel can
        // read them later.
        int offset = parcel.dataPosition();
        // The source parcel is moved past this bundle before the copy is made.
        parcel.setDataPosition(offset + length);

        Parcel p = Parcel.obtain();
        p.appendFrom(parcel, offset, length);
        p.setDataPosition(0);
        mParcelledData = p;
    }

    /**
     * Moves parcelled data into mMap. Values are read with this class's loader, so the app's own
     * Parcelable classes are found.
     */
    synchronized void unparcel() {
        if (mParcelledData == null)
            return;

        if (mParcelledData == EMPTY_PARCEL) {
            if (mMap == null)
                mMap = new ArrayMap<String, Object>(1);
            else
                mMap.clear();
            mParcelledData = null;
            return;
        }

        // Entry count first, then key and value pairs, as writeToParcelInner writes them.
        int N = mParcelledData.readInt();
        if (mMap == null)
            mMap = new ArrayMap<String, Object>(N);
        else
            mMap.clear();

        ClassLoader loader = BaseBundleCompat.class.getClassLoader();
        for (int i = 0; i < N; i++) {
            String key = mParcelledData.readString();
            Object value = mParcelledData.readValue(loader);
            mMap.put(key, value);
        }

        // A null mParcelledData marks mMap as the only source of the entries.
        mParcelledData.recycle();
        mParcelledData = null;
    }

    void putAll(Map<String, ?> map) {
        // Unparcelling first matters because a later unparcel clears mMap and would drop these
        // entries.
        unparcel();
        mMap.putAll(map);
    }

    public void putString(String key, String value) {
        unparcel();
        mMap.put(key, value);
    }

    void typeWarning(String key, Object value, String className, ClassCastException e) {
        // value must not be null.
        Log.w(TAG, "Key " + key + " expected " + className + " but value was a "
                + value.getClass().getName() + ". The default value <null> was returned.", e);
    }

    /**
     * Writes the length, the magic number and then the entry count, with each key followed by its
     * value. An empty bundle is a single 0 length.
     */
    void writeToParcelInner(Parcel parcel, int flags) {
        if (mParcelledData != null) {
            if (mParcelledData == EMPTY_PARCEL) {
                parcel.writeInt(0);
            } else {
                // Unread bytes are written back as they are, without unparcelling.
                int length = mParcelledData.dataSize();
                parcel.writeInt(length);
                parcel.writeInt(BUNDLE_MAGIC);
                parcel.appendFrom(mParcelledData, 0, length);
            }
            return;
        }

        // An empty map is written like EMPTY_PARCEL, so it reads back as EMPTY_PARCEL.
        if (mMap == null || mMap.size() <= 0) {
            parcel.writeInt(0);
            return;
        }

        // The length is not known yet: a placeholder is written and filled in at the end.
        int lengthPos = parcel.dataPosition();
        parcel.writeInt(-1);
        parcel.writeInt(BUNDLE_MAGIC);

        int startPos = parcel.dataPosition();
        final int N = mMap.size();
        parcel.writeInt(N);
        for (int i = 0; i < N; i++) {
            parcel.writeString(mMap.keyAt(i));
            parcel.writeValue(mMap.valueAt(i));
        }
        int endPos = parcel.dataPosition();

        parcel.setDataPosition(lengthPos);
        // Measured from after the magic number, to match the offset the reading constructor uses.
        parcel.writeInt(endPos - startPos);
        parcel.setDataPosition(endPos);
    }
}
