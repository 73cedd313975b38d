/*
 * Builds a paged wizard: a header with a caption TextSwitcher and previous and next buttons, above
 * an AppWizardHorizontalScrollView holding one page per child menu. Each page is a
 * VerticalListView or a MenuGridView. The current page index lives in nCurrentSelection and is
 * changed by the handler, which the buttons and the grid pages both message. The handler then
 * refreshes the caption and the button visibility. Grid item clicks arrive with arg1 set to
 * Utils.ITEM_CLICK and are re-sent to the main entry's handler with what set to it.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.AppWizardHorizontalScrollView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;

import java.util.ArrayList;
import java.util.Vector;

public class VerticalWizardView extends MainWizardView implements ViewSwitcher.ViewFactory {
    /**
     * Initialized at declaration, so it already exists when the constructor body passes it to the
     * scroll view and the grid pages.
     */
    private final Handler handler = new VerticalWizardViewHandler(this);
    /**
     * The parent menu item's name, used as the suffix of the tags that findViewWithTag later uses
     * to find the header and content.
     */
    private String sName;
    private AppWizardHorizontalScrollView vScrollView;
    private ImageButton btMenuPreviousTab;             // Botón de navegación "Anterior"
    private ImageButton btMenuNextTab;                 // Botón de navegación "Siguiente"
    /**
     * Index into the child list of the page shown; the handler clamps it into range on previous
     * and next messages.
     */
    private int nCurrentSelection;

    public VerticalWizardView(Context context, MenuParentItem menuList, int nListMode, int newSelection, int nTabStrip) {
        super(context, menuList);

        setId(R.id.appwizard_view);

        // Set before the layout is built, because building it uses the index to scroll to the
        // start page and to pick the caption.
        this.nCurrentSelection = newSelection;
        createTopOrientedRelativeLayout(nListMode, nTabStrip);

        // Looked up only after createTopOrientedRelativeLayout has added the header, because
        // findViewById searches only views already attached here.
        btMenuPreviousTab = (ImageButton) findViewById(R.id.menusprevtab);
        btMenuNextTab = (ImageButton) findViewById(R.id.menusnexttab);

        setNavigationButtons();
        // Called again here because the call from changeTabText during layout building ran while
        // both button fields were still null, and so returned early.
        updateNavigationButtonsVisibility();
    }

    private void changeTabText() {
        ArrayList<MenuParentItem> menuList =
                getMenuList().getMenuList();

        // An empty child list leaves the caption unchanged. Each later missing piece also returns
        // quietly, without updating the buttons.
        if (menuList.size() <= 0) {
            return;
        }

        MenuParentItem menuListItemData = menuList.get(nCurrentSelection);

        if (menuListItemData == null) {
            return;
        }

        ViewGroup tabs = (ViewGroup) findViewWithTag("##TABHEADER##" + sName);

        if (tabs == null) {
            return;
        }

        TextSwitcher textSwitcher = tabs.findViewById(R.id.menustexttab);

        if (textSwitcher == null) {
            return;
        }

        MenuItemData menuStruct = menuListItemData.getParentMenu();
        textSwitcher.setText(menuStruct.getCaption());

        updateNavigationButtonsVisibility();
    }

    public int getCurrentSelect() {
        return nCurrentSelection;
    }

    public void setCurrentSelect(int nCurrentSelection, int nMoveMode) {
        this.nCurrentSelection = nCurrentSelection;
        // Stores the index and passes nMoveMode to the scroll view's moveTo; it does not call
        // changeTabText itself.
        vScrollView.moveTo(nCurrentSelection, nMoveMode);
    }

    /**
     * Hides previous on the first page and next on the last. With three pages, index 0 hides
     * previous and index 2 hides next, since 2 >= 3 - 1. With an empty list, next is hidden for
     * any index of at least -1.
     */
    private void updateNavigationButtonsVisibility() {
        ViewGroup tabs = (ViewGroup) findViewWithTag("##TABHEADER##" + sName);

        if (tabs == null) {
            return;
        }

        if (btMenuPreviousTab == null) {
            return;
        }

        if (nCurrentSelection == 0) {
            btMenuPreviousTab.setVisibility(View.GONE);
        } else {
            btMenuPreviousTab.setVisibility(View.VISIBLE);
        }

        if (btMenuNextTab == null) {
            return;
        }

        if (nCurrentSelection >= getMenuList().getMenuList().size() - 1) {
            btMenuNextTab.setVisibility(View.GONE);
        } else {
            btMenuNextTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the header background: a top-to-bottom gradient of the comma-separated colors from
     * getStringCompanyColor, with corners rounded by 4 and a 2-pixel stroke in getCompanyColor.
     */
    private static void applyFormatToView(View view) {
        Vector<Integer> arrColors = new Vector<>();
        String sStringColorCompany = xoneApp.get().getStringCompanyColor();
        int nPrimaryColor = xoneApp.get().getCompanyColor();
        String[] arrStringColor = sStringColorCompany.split(",");

        if (arrStringColor.length > 0) {
            for (String sValue : arrStringColor) {
                // Blank entries are skipped after trimming, so "red, ,blue" gives two colors.
                sValue = sValue.trim();

                if (!TextUtils.isEmpty(sValue)) {
                    arrColors.add(Color.parseColor(sValue));
                }
            }
        }

        // With no usable color the gradient falls back to white. A single color is repeated
        // because a gradient needs at least two, which gives a plain fill.
        if (arrColors.size() == 0) {
            arrColors.add(Color.WHITE);
        }

        if (arrColors.size() == 1) {
            arrColors.add(arrColors.get(0));
        }

        int[] arrColorsInt = new int[arrColors.size()];

        for (int i = 0; i < arrColors.size(); i++) {
            arrColorsInt[i] = arrColors.get(i);
        }

        GradientDrawable newGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, arrColorsInt);
        float fRadius = 4f;
        newGradientDrawable.setCornerRadii(new float[]{fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius});
        newGradientDrawable.setCornerRadius(fRadius);
        newGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        newGradientDrawable.setStroke(2, nPrimaryColor);

        view.setBackgroundDrawable(newGradientDrawable);
    }

    /**
     * Lays the view out vertically: first the header at a height of Utils.toPixels of 48, then the
     * scroll view filling the rest. The scroll view gets one page per child, and nListMode chooses
     * the page type: 1 gives a list, any other value a three-column grid.
     */
    private void createTopOrientedRelativeLayout(int nListMode, int nTabStrip) {
        MenuParentItem appWizardHeader = getMenuList();

        if (appWizardHeader == null) {
            return;
        }

        ArrayList<MenuParentItem> wizardList =
                appWizardHeader.getMenuList();

        MenuItemData menuStruct = appWizardHeader.getParentMenu();
        sName = menuStruct.getName();

        setOrientation(LinearLayout.VERTICAL);

        /*
         * Paneles con cabecera de tabstrip y contenidos.
         */
        View vTabItem = View.inflate(getContext(), R.layout.menus_verticaltabitem, null);

        vTabItem.setTag("##TABHEADER##" + sName);

        LayoutParams tabItemParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, (int) Utils.toPixels(getContext(), 48));
        addView(vTabItem, tabItemParams);

        applyFormatToView(vTabItem);

        TextSwitcher textSwitcher = vTabItem.findViewById(R.id.menustexttab);

        if (textSwitcher != null) {
            // The factory must be set before any setText, because TextSwitcher creates its two
            // TextViews from makeView when the factory is set.
            textSwitcher.setFactory(this);

            Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

            textSwitcher.setInAnimation(in);
            textSwitcher.setOutAnimation(out);
        }

        vScrollView = new AppWizardHorizontalScrollView(getContext(), handler);
        vScrollView.setTag("##TABCONTENT##" + sName);
        vScrollView.setBackgroundResource(R.drawable.menus_defaultbackground);

        addView(vScrollView, -1, -1);

        for (MenuParentItem menuListItemData : wizardList) {
            if (nListMode == 1) {

                vScrollView.addTabItem(new VerticalListView(getContext(), menuListItemData));
            } else {
                // Grid pages get the handler, so their item clicks come back through
                // VerticalWizardViewHandler. List pages handle their clicks themselves.
                vScrollView.addTabItem(new MenuGridView(getContext(), menuListItemData, handler, 0));
            }
        }

        if (nCurrentSelection >= 0) {
            vScrollView.moveTo(nCurrentSelection, nTabStrip);
        }

        // This runs before the button fields are assigned, so only the caption is set here.
        changeTabText();

        final String sImageBackground = appWizardHeader
                .getParentMenu()
                .getImagenBKPath();

        // A background image, when one is set, is loaded after posting so the measured size is
        // known, and it is applied to the scroll view, not to this layout. A null result or an
        // exception keeps the default background resource.
        if (!TextUtils.isEmpty(sImageBackground)) {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int width = getWidth();
                        int height = getHeight();
                        Drawable newDrawable = xoneApp.get()
                                .loadExternalFixedDrawableFile(sImageBackground, 0, width, height, false);

                        if (newDrawable != null) {
                            vScrollView.setBackgroundDrawable(newDrawable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Supplies the TextSwitcher's views: each TextView is centered, size 34, in the app's default
     * forecolor, with a fixed shadow.
     */
    public View makeView() {
        TextView t = new TextView(getContext());
        t.setGravity(Gravity.CENTER);
        t.setTextSize(34);
        t.setTextColor(xoneApp.get().getDefaultForecolor());
        t.setShadowLayer(1.4f, 1.4f, 1.2f, Color.parseColor("#FF730000"));
        return t;
    }

    /**
     * Each button queues a message for the handler, which later updates the index and caption. It
     * then scrolls at once by one full width of this view: 302 scrolls back and 303 scrolls
     * forward.
     */
    public void setNavigationButtons() {
        if (btMenuPreviousTab != null) {
            btMenuPreviousTab.setClickable(true);
            btMenuPreviousTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 302;
                    handler.sendMessage(msg);

                    vScrollView.smoothScrollBy(-getWidth(), 0);
                }
            });
        }

        if (btMenuNextTab != null) {
            btMenuNextTab.setClickable(true);
            btMenuNextTab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 303;
                    handler.sendMessage(msg);

                    vScrollView.smoothScrollBy(getWidth(), 0);
                }
            });
        }
    }

    /**
     * Each message is handled against the VerticalWizardView passed as ref, and arg1 chooses the
     * action.
     */
    private static class VerticalWizardViewHandler extends WeakReferenceHandler<VerticalWizardView> {
        public VerticalWizardViewHandler(VerticalWizardView reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(@NonNull VerticalWizardView ref, Message msg) {
            final Context fContext = ref.getContext();

            try {
                switch (msg.arg1) {
                    // Previous tab
                    case 302:
                        // The decrement is clamped at 0, so a previous tap on the first page keeps
                        // index 0.
                        ref.nCurrentSelection--;

                        if (ref.nCurrentSelection < 0) {
                            ref.nCurrentSelection = 0;
                        }

                        ref.changeTabText();
                        break;

                    // Next tab
                    case 303:
                        ref.nCurrentSelection++;

                        // An increment past the end is undone: with three pages, index 2 goes to 3
                        // and back to 2.
                        if (ref.nCurrentSelection >= ref.getMenuList().getMenuList().size()) {
                            ref.nCurrentSelection--;
                        }

                        ref.changeTabText();
                        break;

                    // Menu item clicked, forwarded to the main entry
                    case Utils.ITEM_CLICK:
                        mainEntry thisEntry = xoneApp.get().getMainEntry();

                        if (thisEntry == null)
                            return;

                        Handler thisHandler = thisEntry.getHandler();
                        Message aMessage = thisHandler.obtainMessage();
                        Bundle aBundle = new Bundle();

                        String sCollName = msg.getData().getString("collname");

                        // Repackaged with what instead of arg1, carrying the same collname, mode
                        // and mask keys.
                        aMessage.what = Utils.ITEM_CLICK;

                        aBundle.putString("collname", sCollName);
                        aBundle.putInt("mode", msg.getData().getInt("mode"));
                        aBundle.putInt("mask", msg.getData().getInt("mask"));

                        aMessage.setData(aBundle);

                        thisHandler.sendMessage(aMessage);
                        break;
                }
            } catch (Exception e) {
                // Errors go to handleError when the view's context is the main entry; otherwise
                // they are printed.
                if (fContext instanceof mainEntry) {
                    ((mainEntry) fContext).handleError(e);
                } else {
                    e.printStackTrace();
                }
            }
        }
    }
}
