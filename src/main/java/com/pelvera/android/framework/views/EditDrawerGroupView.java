package com.pelvera.android.framework.views;

import android.content.Context;

/**
 * Group view placed as a side drawer of the screen's DrawerLayout (groups with a
 * "drawer-orientation"). It builds like any group. EditContentPager checks for this class to keep
 * a transparent background when the group sets no "bgcolor", and EditContentAdapter to wrap each
 * page in a FrameLayout.
 */
public class EditDrawerGroupView extends EditGroupView
{
    /**
     * No behaviour of its own; the drawer handling is done by code that tests for this class.
     */
    public EditDrawerGroupView(Context context)
    {
        super(context);
    }
}
