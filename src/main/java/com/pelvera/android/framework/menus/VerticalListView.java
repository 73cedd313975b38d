/*
 * Shows the children of one MenuParentItem as a vertical list with no divider drawable. Rows come
 * from VerticalListViewAdapter and taps go to VerticalListViewOnClickListener, and both are built
 * on the same child list. The constructor stores the children and the parent item before calling
 * init, because init reads the parent's background path.
 */
package com.pelvera.android.framework.menus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class VerticalListView extends ListView {
    private final ArrayList<MenuParentItem> lstMenuParentItem;
    private final MenuItemData menuItemData;

    public VerticalListView(Context context, @NonNull MenuParentItem menuItemList) {
        super(context);
        this.lstMenuParentItem = menuItemList.getMenuList();
        this.menuItemData = menuItemList.getParentMenu();
        init();
    }

    public void init() {
        setId(R.id.vertical_list_view);
        final String sBackgroundImage = menuItemData.getImagenBKPath();

        setCacheColorHint(Color.TRANSPARENT);
        // setDivider(null) resets the divider height, so setDividerHeight must come after it to
        // keep a gap of Utils.toPixels of 4 between rows.
        setDivider(null);

        // The overscroll footer is removed only on API levels that have the method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverscrollFooter(null);
        }

        setDividerHeight((int) Utils.toPixels(getContext(), 4));
        setAdapter(new VerticalListViewAdapter(getContext(), lstMenuParentItem));
        setOnItemClickListener(new VerticalListViewOnClickListener(lstMenuParentItem));

        // Background loading is posted so the list has a size by then. A null result clears the
        // background, and an exception is only printed.
        if (TextUtils.isEmpty(sBackgroundImage)) {
            setBackground(null);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int nWidth = getWidth();
                        int nHeight = getHeight();

                        Drawable newImpl = xoneApp.get()
                                .loadExternalFixedDrawableFile(sBackgroundImage, 0, nWidth, nHeight, false);

                        if (newImpl == null) {
                            setBackground(null);
                        } else {
                            setBackground(newImpl);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
