/*
 * Base layout for wizard views that keeps the MenuParentItem passed at construction and returns it
 * from getMenuList, which subclasses read to build their content.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.data.MenuParentItem;

public class MainWizardView extends LinearLayout {
    private final MenuParentItem menuParentItem;

    public MainWizardView(Context context, @NonNull MenuParentItem menuParentItem) {
        super(context);

        this.menuParentItem = menuParentItem;
    }

    @NonNull
    public MenuParentItem getMenuList() {
        return menuParentItem;
    }
}
