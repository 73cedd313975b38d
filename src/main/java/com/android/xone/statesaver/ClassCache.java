package com.android.xone.statesaver;

import android.os.Parcelable;

import java.util.HashMap;

/**
 * Keeps the CREATOR of each Parcelable class by class name, so restoring many values of one class
 * looks it up by reflection only once.
 */
public class ClassCache
{
    /**
     * Guarded by the synchronized method. Entries are never removed.
     */
    private static final HashMap<String, Parcelable.Creator<?>> m_mapCreators = new HashMap<>();

    /**
     * The class is loaded with this class's loader and must have a public static CREATOR field.
     */
    public static synchronized Parcelable.Creator<?> getCachedCreator(String sClassName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException
    {
        Parcelable.Creator<?> creator = m_mapCreators.get(sClassName);
        if (creator == null) {
            // A missing class or CREATOR throws before anything is put, so failures are not
            // cached.
            creator = (Parcelable.Creator<?>) Class.forName(sClassName).getField("CREATOR").get(null);
            m_mapCreators.put(sClassName, creator);
        }
        return creator;
    }
}
