/*
 * Defines integer sort-state constants (none, ascending, descending) passed to setSortState, and
 * an int-wrapping holder.
 */
package com.pelvera.layout;

public class FieldSortType {
	public static final int SortNone = 0x00;
    public static final int SortAscending = 0x01;
    public static final int SortDescending = 0x02;
    
	private final int value;
	private  FieldSortType(int value) {
          this.value = value;
    }
	public int getValue() {
        return value;
    }

}
