/*
 * Handles a tap on a vertical menu row by passing the row item's collname, mode and mask straight
 * to the main entry's doAppWizardItemClick. Unlike the grid, it does not go through a Handler. It
 * extends OnOneOffItemClickListener and calls that class's reset when the main entry returns
 * false.
 */
package com.pelvera.android.framework.menus;

import android.view.View;
import android.widget.AdapterView;

import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;

import java.util.ArrayList;

public class VerticalListViewOnClickListener extends OnOneOffItemClickListener {
    private final ArrayList<MenuParentItem> lstMenuParentItem;

    public VerticalListViewOnClickListener(ArrayList<MenuParentItem> lstMenuParentItem) {
        this.lstMenuParentItem = lstMenuParentItem;
    }

    @Override
    public void onOneOffItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter shows. A null item, or one with no parent
        // menu item, ends the click.
        MenuParentItem menuListItemData = lstMenuParentItem.get(position);

        MenuItemData itemData = null;

        if (menuListItemData != null) {
            itemData = menuListItemData.getParentMenu();
        }

        if (itemData == null) {
            return;
        }

        final xoneApp vApp = xoneApp.get();
        final String sCollName = itemData.getCollName();
        final int nMode = itemData.getMode();
        final int nMask = itemData.getMask();

        final mainEntry thisEntry = vApp.getMainEntry();

        if (thisEntry == null) {
            return;
        }

        // An exception goes to the main entry's handleError, and reset is not called in that case.
        try {
            boolean bResult = thisEntry.doAppWizardItemClick(sCollName, nMode, nMask);

            if (!bResult) {
                reset();
            }
        } catch (Exception e) {
            thisEntry.handleError(e);
        }
    }
}
