/*
 * Turns each MenuParentItem of a list into a fixed-height row showing the caption and icon of its
 * parent menu item. The Context is held only through a WeakReference, so getView returns null once
 * the context has been collected. Rows are inflated from menus_verticalmenuitem or reused from
 * convertView, and each is tagged with the item's collname. When an icon path is present, the icon
 * is loaded after posting to the row's ImageView, so its size is known.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VerticalListViewAdapter extends BaseAdapter {
    private final ArrayList<MenuParentItem> lstMenuParentItem;
    /**
     * Held weakly so that the adapter alone does not keep the context alive.
     */
    private final WeakReference<Context> weakReferenceContext;

    public VerticalListViewAdapter(@NonNull Context context, @NonNull ArrayList<MenuParentItem> lstMenuParentItem) {
        this.weakReferenceContext = new WeakReference<>(context);
        this.lstMenuParentItem = lstMenuParentItem;
    }

    private Context getContext() {
        return weakReferenceContext.get();
    }

    public int getCount() {
        return lstMenuParentItem == null
                ? 0
                : lstMenuParentItem.size();
    }

    public Object getItem(int position) {
        return lstMenuParentItem.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change if the list is reordered.
        return position;
    }

    public View getView(int nPosition, View convertView, ViewGroup parent) {
        final Context context = getContext();

        if (context == null)
            return null;

        // A missing list yields an empty RelativeLayout rather than null, although getCount
        // already reports 0 in that case.
        if (lstMenuParentItem == null) {
            return new RelativeLayout(context);
        }

        MenuParentItem menuListItemData = lstMenuParentItem
                .get(nPosition);

        final MenuItemData item = menuListItemData.getParentMenu();

        final RelativeLayout vMenuItem;

        if (convertView == null) {
            vMenuItem = (RelativeLayout) View.inflate(context, R.layout.menus_verticalmenuitem, null);

            vMenuItem.setTag(item.getCollName());

            // The row is full width and Utils.toPixels of 64 high. The params are set here because
            // inflating with a null parent leaves the row without list layout params.
            AbsListView.LayoutParams vParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) Utils.toPixels(context.getApplicationContext(), 64));

            vMenuItem.setLayoutParams(vParams);
        } else {
            vMenuItem = (RelativeLayout) convertView;
            // The tag is rewritten on reuse, so it names the current item rather than the one the
            // row showed before.
            vMenuItem.setTag(item.getCollName());
        }

        TextView textView = (TextView) vMenuItem.findViewById(R.id.menusitemtext);
        String sText = item.getCaption();
        textView.setText(sText);

        final ImageView vItemIcon = (ImageView) vMenuItem.findViewById(R.id.menusitemicon);
        final String sIconPath = item.getIconPath();

        // An empty path shows R.drawable.icon directly. Otherwise the posted load passes the
        // icon's measured size, clears the image on a null result and only prints exceptions.
        if (TextUtils.isEmpty(sIconPath)) {
            vItemIcon.setImageResource(R.drawable.icon);
        } else {
            vItemIcon.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int nWidth = vItemIcon.getWidth();
                        int nHeight = vItemIcon.getHeight();

                        Drawable bmImage = xoneApp.get()
                                .loadExternalFixedDrawableFile(sIconPath, R.drawable.icon, nWidth, nHeight, false);

                        if (bmImage == null) {
                            vItemIcon.setImageDrawable(null);
                        } else {
                            vItemIcon.setImageDrawable(bmImage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return vMenuItem;
    }
}
