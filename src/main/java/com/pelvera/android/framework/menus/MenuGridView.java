/*
 * Shows the children of one MenuParentItem as a grid of icon-and-caption cells, and reports a
 * tapped cell to a supplied Handler instead of acting on it. The constructor copies the child
 * list, the handler, the layout mode and the parent's background image path. init then sets the
 * columns, the spacing, the nested adapter and the click listener. The adapter inflates or reuses
 * a cell per position and loads its icon after posting. onItemClick packs the tapped child's
 * collname, mode and mask into a Bundle on a message whose arg1 is Utils.ITEM_CLICK.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class MenuGridView extends GridView implements AdapterView.OnItemClickListener {
    /**
     * The adapter reads this same list, so a click position indexes the item the cell was built
     * from.
     */
    private final ArrayList<MenuParentItem> lstMenuParentItems;
    private final Handler handler;
    /**
     * 0 gives a three-column stretched grid; any other value gives a single unstretched column.
     */
    private final int nMode;
    private final String sBackgroundImage;

    public MenuGridView(Context context, MenuParentItem menuItemList, Handler handler, int nMode) {
        super(context);

        this.lstMenuParentItems = menuItemList.getMenuList();
        this.handler = handler;
        this.nMode = nMode;
        this.sBackgroundImage = menuItemList
                .getParentMenu()
                .getImagenBKPath();

        init();
    }

    private void init() {
        setId(R.id.vertical_list_view);

        if (nMode == 0) {
            setNumColumns(3);
            setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        } else {
            setNumColumns(1);
            setStretchMode(GridView.NO_STRETCH);
        }

        setVerticalSpacing((int) Utils.toPixels(getContext(), 4));
        setHorizontalSpacing((int) Utils.toPixels(xoneApp.get(), 4));

        setAdapter(new MenuGridListAdapter(getContext(), lstMenuParentItems));
        setOnItemClickListener(this);

        // With no background path the background is cleared. Otherwise loading is posted, because
        // in the constructor the view has no size yet and getWidth and getHeight would return 0.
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

                        // A null drawable from the loader clears the background. A thrown
                        // exception is only printed and leaves the background as it was.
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

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a handler, taps are ignored and the grid has no click effect at all.
        if (handler == null) {
            return;
        }

        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        MenuParentItem menuListItemData =
                lstMenuParentItems.get(position);

        MenuItemData item = null;

        if (menuListItemData != null) {
            item = menuListItemData.getParentMenu();
        }

        // A null child, or a child without a parent menu item, ends the click before any message
        // is sent.
        if (item == null) {
            return;
        }

        // The item-click code goes in arg1, not what. VerticalWizardView's handler switches on
        // arg1 and re-sends the click with what set instead.
        message.arg1 = Utils.ITEM_CLICK;

        bundle.putString("collname", item.getCollName());
        bundle.putInt("mode", item.getMode());
        bundle.putInt("mask", item.getMask());

        message.setData(bundle);

        handler.sendMessage(message);
    }

    /**
     * Adapter over the same list as the grid; item ids are simply positions.
     */
    private static class MenuGridListAdapter extends BaseAdapter {
        @NonNull
        private final Context context;
        @NonNull
        private final ArrayList<MenuParentItem> lstMenuParentItems;

        public MenuGridListAdapter(@NonNull Context context, @NonNull ArrayList<MenuParentItem> menuItemList) {
            this.context = context;
            this.lstMenuParentItems = menuItemList;
        }

        public int getCount() {
            return lstMenuParentItems == null
                    ? 0
                    : lstMenuParentItems.size();
        }

        public Object getItem(int position) {
            return lstMenuParentItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a cell by inflating menus_gridmenuitem or by reusing convertView. The collname
         * tag is set in both cases, because a reused cell still carries the tag of the item it
         * showed before.
         */
        public View getView(int nPosition, View convertView, ViewGroup parent) {
            if (lstMenuParentItems == null) {
                return null;
            }

            MenuParentItem menuListItemData = lstMenuParentItems
                    .get(nPosition);

            final MenuItemData item = menuListItemData.getParentMenu();

            final LinearLayout vMenuItem;

            if (convertView == null) {
                // The cell is inflated without a parent, so it is given AbsListView layout params
                // here: full column width, and a height that wraps its content.
                vMenuItem = (LinearLayout) View.inflate(context, R.layout.menus_gridmenuitem, null);

                vMenuItem.setTag(item.getCollName());

                AbsListView.LayoutParams vParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                vMenuItem.setLayoutParams(vParams);
            } else {
                vMenuItem = (LinearLayout) convertView;
                vMenuItem.setTag(item.getCollName());
            }

            TextView tvTempTextView = (TextView) vMenuItem.findViewById(R.id.menusitemtext);
            String sText = item.getCaption();

            tvTempTextView.setText(sText);
            final ImageView vItemIcon = (ImageView) vMenuItem.findViewById(R.id.menusitemicon);
            final String sIconPath = item.getIconPath();

            // An empty icon path shows R.drawable.icon at once. Otherwise the load is posted to
            // the ImageView, so its measured width and height can be passed to the loader.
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

                            // A null result leaves the icon empty; exceptions are only printed.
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
}
