/*
 * Serializes string-keyed maps into an Android Parcel and reads them back, with Parcelable,
 * general or String values. Each writer puts the entry count first and then every key followed by
 * its value, with the concurrent-map pair also storing the value's class name. Each reader expects
 * exactly the layout its matching writer produced, and the map itself carries no marker, so a
 * writer and its reader must be paired and used at the same parcel position. Readers fill and
 * return the map the caller passes in. getSize measures how many bytes a Parcelable takes when
 * written.
 */
package com.pelvera.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParcelableUtils
{
    public static <V extends Parcelable> void writeParcelableMap(Parcel parcel, int flags, Map<String, V> map) {
        // Locking the map keeps the written count and entries consistent with other code that also
        // synchronizes on this map while changing it.
        synchronized (map)
        {
            parcel.writeInt(map.size());

            for ( Map.Entry<String, V> entry : map.entrySet())
            {
                parcel.writeString(entry.getKey());
                // writeParcelable stores the value's class name with it, and readParcelableMap
                // resolves that name through the class loader it is given.
                parcel.writeParcelable(entry.getValue(), flags);
            }
        }
    }

    /**
     * Reads a map written by writeParcelableMap into resultMap.
     * example:
     * ParcelableUtils.readParcelableMap(parcel, new LinkedHashMap<String, MyParcelable>(), MyParcelable.class)
     * @param source parcel to read from
     * @param resultMap map that receives the entries
     * @param mapuedType class of the stored values, also used for its class loader
     * @param <V> type of the stored values
     * @return resultMap
     */
    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel source,
                                                                         Map<String, V> resultMap,
                                                                         Class<V> mapuedType) {
        int size = source.readInt();

        for (int i = 0; i < size; i++) {
            String key = source.readString();
            // A stored value of another type makes cast throw ClassCastException, while a null
            // value passes through as null.
            V value = mapuedType.cast(source.readParcelable(mapuedType.getClassLoader()));
            resultMap.put(key,value);
        }
        return resultMap;
    }

    public static void writeObjectMap(Parcel parcel, Map<String, Object> mapped) {
        parcel.writeInt(mapped.size());

        for (Map.Entry<String, Object> entry : mapped.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            parcel.writeString(key);
            // writeValue handles only the value types Parcel knows and throws a RuntimeException
            // for anything else.
            parcel.writeValue(value);
        }
    }

    public static Map<String, Object> readObjectMap(Parcel source,
                                                    Map<String, Object> resultMap,
                                                    Class<?> mapuedType) {
        int size = source.readInt();

        for (int i = 0; i < size; i++) {
            String key = source.readString();

            // All values are read with the class loader of mapuedType, so custom types stored here
            // must be loadable by it.
            Object data = source.readValue(mapuedType.getClassLoader());

            resultMap.put(key, data);
        }
        return resultMap;
    }

    public static void writeStringMap(Parcel parcel, Map<String, String> mapped) {
        parcel.writeInt(mapped.size());

        for (Map.Entry<String, String> entry : mapped.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            parcel.writeString(key);
            parcel.writeString(value);
        }
    }

    public static Map<String, String> readStringMap(Parcel source, Map<String, String> destination) {
        int size = source.readInt();

        for (int i = 0; i < size; i++) {
            String key = source.readString();
            String value = source.readString();

            destination.put(key, value);
        }

        return destination;
    }

    public static void writeValuesConcurrentMap(Parcel parcel, AbstractMap<String, Object> mapped) {
        // A null map is written as a count of zero, which the reader turns into an empty map.
        if (mapped == null) mapped = new ConcurrentHashMap<String, Object>();

        parcel.writeInt(mapped.size());

        for (Map.Entry<String, Object> entry : mapped.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            parcel.writeString(key);
            // The class name is stored ahead of each value so readValuesConcurrentMap can load
            // that class and read with its class loader.
            parcel.writeString(value.getClass().getName());
            parcel.writeValue(value);
        }
    }

    public static Map<String, Object> readValuesConcurrentMap(Parcel source, AbstractMap<String, Object> destination) {
        try {
            if (destination == null) destination = new ConcurrentHashMap<String, Object>();

            int size = source.readInt();

            for (int i = 0; i < size; i++) {
                String key = source.readString();

                String className = source.readString();

                Class<?> objectClass = Class.forName(className);

                Object value = source.readValue(objectClass.getClassLoader());

                destination.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure empties the map and still returns it, so callers see an empty map rather
            // than an exception.
            if (destination != null) destination.clear();
        }
        return destination;
    }


    public static int getSize(@NonNull Parcelable parcelable) {
        if (parcelable == null) return 0;

        Parcel parcel = Parcel.obtain();

        try {
            parcel.writeParcelable(parcelable, 0);
            // dataSize counts everything writeParcelable wrote, including the class name header,
            // not only the object's own fields.
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }
}
