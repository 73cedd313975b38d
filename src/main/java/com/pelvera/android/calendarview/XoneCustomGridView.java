/*
 * Declares an empty grid view class with no members.
 */
package com.pelvera.android.calendarview;

public class XoneCustomGridView {
}
