/*
 * Mutable holder of ids and index bounds; both indexes start at -1, the rest at 0.
 */
package com.pelvera.android.framework.data;

public class ContentItemRelativeParameters {
    public int lastID = 0;
    public int idLeft = 0;
    public int idTop = 0;
    public int idRowTop = 0;
    public int startIndex = -1;
    public int endIndex = -1;
    public int heightId =  0;
}
