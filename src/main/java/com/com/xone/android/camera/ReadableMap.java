package com.com.xone.android.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Read-only typed access to string-keyed values.
 */
public interface ReadableMap {
    /**
     * Check if this ReadableMap object contains the key.
     *
     * @return true if it does contain the key, false otherwise.
     */
    boolean hasKey(@NonNull String key);

    /**
     * Check whether the value stored in the ReadableMap for the given key is null.
     *
     * @return true if the object is null, false if it holds a value
     */
    boolean isNull(@NonNull String key);

    /**
     * Get a boolean value stored for the given key.
     *
     * @return the value stored for the given key.
     */
    boolean getBoolean(@NonNull String key);

    /**
     * Get a double value stored for the given key.
     *
     * @return the value stored for the given key.
     */
    double getDouble(@NonNull String key);

    /**
     * Get an int value stored for the given key.
     *
     * @return the value stored for the given key.
     */
    int getInt(@NonNull String key);

    /**
     * Get a String value stored for the given key.
     *
     * @return the value stored for the given key.
     */
    @Nullable
    String getString(@NonNull String key);

    /**
     * Returns a nested map for the key, or null.
     */
    @Nullable
    ReadableMap getMap(@NonNull String s);

    /**
     * Returns the contents as a HashMap.
     */
    @NonNull
    HashMap<String, Object> toHashMap();


    /**
     * Using this Iterator, you can get all the key/value pairs stored in this readable map.
     *
     * @return an iterator over the entries of this map.
     */
    @NonNull
    Iterator<Map.Entry<String, Object>> getEntryIterator();
}
