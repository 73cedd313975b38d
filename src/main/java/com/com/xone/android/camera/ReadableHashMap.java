package com.com.xone.android.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ReadableMap backed directly by a HashMap; typed getters return a default instead of throwing
 * when the value has another type.
 */
public class ReadableHashMap extends HashMap<String, Object> implements ReadableMap {
    /**
     * Check if this ReadableMap object contains the key.
     *
     * @return true if it does contain the key, false otherwise.
     */
    @Override
    public boolean hasKey(@NonNull String key) {
        return containsKey(key);
    }

    /**
     * Check whether the value stored in the ReadableMap for the given key is null.
     *
     * @return true if the object is null, false if it holds a value
     */
    @Override
    public boolean isNull(@NonNull String key) {
        return get(key) == null;
    }

    /**
     * Get a boolean value stored for the given key.
     *
     * @return the boolean value stored for the given key, or false if it does not exist.
     */
    @Override
    public boolean getBoolean(@NonNull String key) {
        final Object value = get(key);

        // The key is a String, so this first test is never true; the instanceof branch does the
        // work.
        if (boolean.class.isInstance(key)) {
            return (Boolean) value;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return false;
    }

    /**
     * Get a double value stored for the given key.
     *
     * @return the double value stored for the given key, or 0 if it does not exist.
     */
    @Override
    public double getDouble(@NonNull String key) {
        final Object value = get(key);

        if (double.class.isInstance(key)) {
            return (Double) value;
        } else if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        return 0;
    }

    /**
     * Get an int value stored for the given key.
     *
     * @return the int value stored for the given key, or 0 if it does not exist.
     */
    @Override
    public int getInt(@NonNull String key) {
        final Object value = get(key);

        if (int.class.isInstance(key)) {
            return (Integer) value;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        return 0;
    }

    /**
     * Get a String value stored for the given key.
     *
     * @return the String value stored for the given key, or null if it does not exist.
     */
    @Nullable
    @Override
    public String getString(@NonNull String key) {
        final Object value = get(key);

        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof CharSequence) {
            return value.toString();
        }

        return null;
    }

    /**
     * Using this Iterator, you can get all the key/value pairs stored in this readable map.
     *
     * @return an iterator over the entries of this map.
     */
    @NonNull
    @Override
    public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return entrySet().iterator();
    }

    /**
     * Returns a {@link HashMap} containing a copy of the data backing this
     * {@link ReadableMap}.
     *
     * @return a {@link HashMap} containing a copy of the data held in this {@link ReadableMap}.
     */
    @NonNull
    @Override
    public HashMap<String, Object> toHashMap() {
        // clone() is shallow: keys and values are shared with this map.
        return (HashMap) clone();
    }

    @Nullable
    @Override
    public ReadableMap getMap(@NonNull String s) {
        // Always null, even for keys that hold a map.
        return null;
    }
}
