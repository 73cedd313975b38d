/*
 * Describes one property: its name, its title and a layout slot given by a relative line and a
 * position within that line, plus group, subgroup, sort state and a horizontal-layout flag.
 * Instances order by relative line first and then by position, both ascending, so sorting a list
 * of them yields layout order.
 */
package com.pelvera.properties;

import androidx.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public class PropData implements java.lang.Comparable<PropData>
{
    protected String sPropName;
    protected String sPropTitle;
    protected int nRelativeLine;
    protected int nRelativePosition;
    protected int nGroup;
    protected int nSubGroup;
    protected int nSortState;
    protected boolean bHorizontalLayout;
    
    public PropData(String sPropName, String sPropTitle, int nRelativeLine, int nRelativePosition, int nGroup, int nSubGroup)
    {
        this.sPropName = sPropName;
        this.nRelativeLine = nRelativeLine;
        this.nRelativePosition = nRelativePosition;
        this.nGroup = nGroup;
        this.nSubGroup = nSubGroup;
        this.nSortState = 0;
        this.sPropTitle = sPropTitle;
        this.bHorizontalLayout = false;
    }
    
    /**
     * Group and subgroup are left at their field default of 0 in this constructor and the next
     * one.
     */
    public PropData(String sPropName, String sPropTitle, int nRelativeLine, int nRelativePosition)
    {
        this.sPropName = sPropName;
        this.nRelativeLine = nRelativeLine;
        this.nRelativePosition = nRelativePosition;
        this.nSortState = 0;
        this.sPropTitle = sPropTitle;
        this.bHorizontalLayout = false;
    }
    
    /**
     * Line and position are both 0, so any two instances built this way compare as equal.
     */
    public PropData(String sPropName, String sPropTitle)
    {
        this.sPropName = sPropName;
        this.nRelativeLine = 0;
        this.nRelativePosition = 0;
        this.nSortState = 0;
        this.sPropTitle = sPropTitle;
        this.bHorizontalLayout = false;
    }
    public String getPropName() { return sPropName; }
    public int getRelativeLine() { return nRelativeLine; }
    public int getRelativePosition() { return nRelativePosition; }
    public int getGroup() { return nGroup; }
    public String getPropTitle() { return sPropTitle; }

    @Override
    public int compareTo(@NonNull PropData otherPropData)
    {
        Integer nOtherRelativeLine = otherPropData.getRelativeLine();
        Integer nOtherRelativePosition = otherPropData.getRelativePosition();
        // The Integer operand is unboxed for ==, so the line values are compared rather than
        // references. The comparison is written as other-versus-this.
        int nResult = nOtherRelativeLine == nRelativeLine ?
                      nOtherRelativePosition.compareTo(nRelativePosition) : nOtherRelativeLine.compareTo(nRelativeLine);
        return -(nResult);
    }
    
    public void setSortState(int nSortState) { this.nSortState = nSortState; }
    public void setHorizontalLayout(boolean bHorizontalLayout) { this.bHorizontalLayout = bHorizontalLayout; }

}
