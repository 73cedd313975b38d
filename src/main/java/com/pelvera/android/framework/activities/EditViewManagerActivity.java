/*
 * Hosts the edit screen for one data object. It lays out the object's groups as fixed panels, side
 * drawers or pager tabs, and opens nested edit screens for other objects. onCreate checks the app
 * data, shows the loading screen and starts a DataObjectFactoryTask. initGlobalVariables stores
 * the layout, collection and object, and createEditDistribution then builds fixed groups, drawers
 * and tabs in that order. Fixed groups set the shared width and height totals and the list of
 * fixed names, and the later steps read them.
 */
package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.DataObjectFactoryTask;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.fragments.ActivityEventsDispatcher;
import com.pelvera.android.framework.fragments.EditFragmentAdapter;
import com.pelvera.android.framework.fragments.EditTabCustomView;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Edit activity whose screen is split into three kinds of group: fixed panels overlaid on the
 * content frame, drawers inside R.id.group_drawer_layout, and the remaining groups shown as
 * ViewPager pages with a TabLayout header.
 */
public class EditViewManagerActivity extends XoneBaseActivity {

    /**
     * Intent extra key, used only when the edited object is not found in its own collection (index
     * -1). Its value is the object's hashCode, which is also the key under which the object is
     * pushed into the app.
     */
    public static final String INTENT_EXTRA_ORPHAN_OBJECT_HASH_CODE = "orphanObjectHashCode";

    /**
     * Names of the groups treated as fixed by the last createFixedGroup run, in the order they
     * were chosen. The tab adapter receives it, and the tab loop skips these names.
     */
    private ArrayList<String> vFixedGroups;
    /**
     * Container LinearLayout per fixed group name, added to the android.R.id.content frame.
     * Rebuilt by initFixedGroupsView on each createFixedGroup.
     */
    private HashMap<String, LinearLayout> mapFixedGroups;
    /**
     * Drawer views keyed by group name. Kept so a rebuild can remove the old views from the
     * DrawerLayout, and so the tab loop can skip drawer groups.
     */
    private HashMap<String, EditGroupView> mDrawerGroupViews;

    /**
     * Running totals of the space taken by fixed groups: top and bottom heights, and left and
     * right widths. Reset to 0 at the start of createFixedGroup.
     */
    private int nFixedGroupWidth, nFixedGroupHeight;
    /**
     * Zoom percentages passed to Utils.getZoom and to group views. onCreate sets both to 100.
     */
    private int nZoomX, nZoomY;

    /**
     * requestWindowFeature must run before the content view is set, so it comes first. Data
     * loading is handed to DataObjectFactoryTask, which receives this activity, its intent, the
     * saved state and the activity ID.
     */
    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editviewtablayout);

        nZoomX = 100;
        nZoomY = 100;

        // The orientation comes from the "screen-orientation" intent extra when present, otherwise
        // from the app-wide setting.
        ControlsUtils.setScreenOrientation(this, getScreenOrientationFromIntent(getApp().getScreenOrientation()));
        updateUsableScreenSizeAsync();

        bExitAfterError = false;

        // Without app data nothing can be built, so the activity ends at once with the error
        // result code.
        if (getApp().appData() == null)
        {
            finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
            return;
        }

        LoadingScreenDialog dg = LoadingScreenDialog.getNew(this, xoneApp.get().getAppTheme());
        setLoadingScreen(dg);

        // Initial state before loading: no wait dialog, not creating, before-edit check passed, no
        // photo path, and NOACTION as the result until something changes it.
        bIsWaitDialog = false;
        bIsCreating = false;
        bBeforeEditOk = true;
        setPhotoPath(null);
        setResultCode(Utils.ACTIVITY_RESULT_CODE_NOACTION);

        // The "ispanel" extra defaults to false when absent.
        bIsPanel = getIntent().getBooleanExtra("ispanel", false);

        try {
        String sLoadImageBackground = getApp().getLoadImgBK();

        // Esto lo debemos lanzar en el PreExecute del Factory.
        applyFormatToMainEdit(sLoadImageBackground);

        // The app's load-wait setting decides whether the loading screen stays visible while the
        // factory task runs.
        if (getApp().getLoadWait())
            showLoadingScreen(null);
        else
            hideLoadingScreen();

        DataObjectFactoryTask asyncTask = new DataObjectFactoryTask(this, getIntent(), savedInstanceState, this.getActivityID());
        asyncTask.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores what the loading step produced. createEditDistribution and its helpers read
     * _XoneViewLayout and the data object, so these must be set before it is called.
     */
    public void initGlobalVariables(XoneViewLayoutV2 vl, IXoneCollection coll, IXoneObject object, IXmlNode node, int nEditMask) {
        _XoneViewLayout = vl;
        dataCollection = coll;
        setDataObject(object);
        setExtExecuteNode(node);
        setEditMask(nEditMask);
    }

    /**
     * Metodo que crea la distribución de las vistas.
     */
    public void createEditDistribution(){
        // The order matters. createFixedGroup fills vFixedGroups and the size totals that drawers
        // and tabs use, and drawers must exist before tabs so that createTabsBar can skip them. A
        // missing object builds nothing. An exception (such as an unsupported drawer orientation)
        // stops the later steps and is only printed.
        IXoneObject dataObject = getDataObject();

        if (dataObject == null)
            return;

        try
        {
            // Obtenemos la colección.
            IXoneCollection coll = dataObject.getOwnerCollection();

            //Creamos grupos fijos.
            createFixedGroup(coll);

            // TODO: Haremos esto en un segundo time pass en caso que haya drawers laterales
            createDrawerGroups(coll);

            // Creamos el bar con los grupos restantes.
            createTabsBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On first use creates the map. Otherwise empties each old container of its child views and
     * clears the map, so that the following loop adds fresh containers.
     */
    private void initFixedGroupsView () {
        if (mapFixedGroups == null)
            mapFixedGroups = new HashMap<>();
        else
        {
            for(LinearLayout item : mapFixedGroups.values())
            {
                item.removeAllViews();
            }
            mapFixedGroups.clear();
        }
    }

    /**
     * Reserves room on the given side of the main edit frame for a fixed group by setting that
     * margin. A hidden group sets the margin to 0. Example: a visible bottom group 120 px high
     * gives bottomMargin 120. Orientations other than the four names leave the params untouched.
     * The view's layout params must be FrameLayout.LayoutParams or the cast throws.
     */
    private void fixMainFrameSize(View m, String orientation, boolean hidden, int mWidth, int mHeight) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) m.getLayoutParams();

        switch (orientation) {
            case "bottom":
                p.bottomMargin = hidden ? 0 : mHeight;
                break;
            case "top":
                p.topMargin = hidden ? 0 : mHeight;
                break;
            case "left":
                p.leftMargin = hidden ? 0 : mWidth;
                break;
            case "right":
                p.rightMargin = hidden ? 0 : mWidth;
                break;
        }
    }

    /**
     * Crea los grupos que se posicionan "fuera" del tabview.
     * @param coll Colección de datos.
     * @throws Exception e.
     */
    private void createFixedGroup(IXoneCollection coll) throws Exception {
        // Fixed groups are placed in the content frame above the editor instead of inside a tab.
        int nGroupHeight, nGroupWidth, nMinHeight;
        String strWidth, strHeight, strPos, strMinHeight;
        LinearLayout tmpLayout;
        FrameLayout.LayoutParams args;
        FrameLayout mainFrame = (FrameLayout) findView(android.R.id.content);
        View m = findView(R.id.editmainframe);

        nFixedGroupWidth = 0;
        nFixedGroupHeight = 0;

        // The collection's "fixed-group" property names one fixed group.
        final String groupName = coll.CollPropertyValue("fixed-group");

        if (vFixedGroups == null)
            vFixedGroups = new ArrayList<>();
        else
            vFixedGroups.clear();

        initFixedGroupsView();

        // If that property is empty or names a group missing from the root layout, every group
        // whose "fixed" property parses as true becomes fixed, in layout order. Otherwise only the
        // named group is used.
        if ((StringUtils.IsEmptyString(groupName)) || (getXoneViewLayout().getRootLayout().get(groupName) == null)) {
            List<String> groupKeys = _XoneViewLayout.getRootLayout().getOrderedKeys();

            for (int i = 0; i < groupKeys.size(); i++) {
                if (StringUtils.ParseBoolValue(coll.GroupPropertyValue(groupKeys.get(i), "fixed"), false))
                    vFixedGroups.add(groupKeys.get(i));
            }
        } else {
            vFixedGroups.add(groupName);
        }

        if (vFixedGroups.size() == 0)
            return;

        for( int i = 0; i < vFixedGroups.size(); i++ )
        {
            final String group = vFixedGroups.get(i);

            if (StringUtils.IsEmptyString(group))
                continue;

            // Comprobamos si existe el grupo dentro del formulario.
            if (getXoneViewLayout().getRootLayout().get(group) == null)
                continue;

            // The dispatcher, when present, is told about each fixed group that exists in the
            // layout.
            final ViewDispatcher vd = getDispatcher();
            if (vd != null) {
                vd.addFixedGroup(group);
            }

            //Sacamos height y width del group.
            strHeight = coll.GroupPropertyValue(group, "height");
            // "-1" is the default when no height is set, and getDimensionFromString is given the
            // base height and screen height for scaling. A negative result means "not set".
            strHeight = XoneCSS.getStringValueFromMultiplesValues(strHeight, "-1");
            nGroupHeight = Utils.getDimensionFromString(this, strHeight, getApp().getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());

            // With no height, min-height is tried instead. If that is also negative, the measured
            // height is used further down.
            nMinHeight = nGroupHeight;
            if (nGroupHeight < 0) {
                // Si no está informado el height, buscamos el min-height
                strMinHeight = coll.GroupPropertyValue(group, "min-height");
                strMinHeight = XoneCSS.getStringValueFromMultiplesValues(strMinHeight, "-1");
                nMinHeight = Utils.getDimensionFromString(this, strMinHeight, getApp().getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());
            }

            strWidth = coll.GroupPropertyValue(group, "width");
            strWidth = XoneCSS.getStringValueFromMultiplesValues(strWidth, "-1");
            nGroupWidth = Utils.getDimensionFromString(this, strWidth, getApp().getBaseWidth(), getMaxScreenWidth(), getMaxScreenWidth());

            //Obtenemos la alineación del grupo.
            strPos = coll.GroupPropertyValue(group, "orientation");
            // Groups without an "orientation" are docked at the top.
            if(TextUtils.isEmpty(strPos))
                strPos = "top";

            tmpLayout = new LinearLayout(this);
            tmpLayout.setPadding(0, 0, 0, 0);
            mapFixedGroups.put(group, tmpLayout);

            if (mainFrame != null) {
                // The container's size is zoomed and its gravity follows the orientation, so it
                // sits against the chosen edge of the frame.
                args = new FrameLayout.LayoutParams(Utils.getZoom(nGroupWidth, nZoomX), Utils.getZoom(nGroupHeight, nZoomY));
                ControlsUtils.applyGravityToLayout(args, strPos, 0);
                args.setMargins(0, 0, 0, 0);

                mainFrame.addView(tmpLayout, args);
            }

            String strAlign = coll.GroupPropertyValue(group, "align");
            // The same "align" property is read twice. The container defaults to center alignment
            // here, and the group view defaults to top below.
            strAlign = XoneCSS.getStringValueFromMultiplesValues(strAlign, "center");
            ControlsUtils.applyGravityToView(tmpLayout, strAlign);

            //Creamos la EditGroupView.
            EditGroupView tmpGroupView = new EditGroupView(this);

            tmpLayout.addView(tmpGroupView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Unset or zero sizes are replaced by the full screen width or height for the group's
            // initial sizing.
            tmpGroupView.initEditGroupView(getHandler(), getDataObject(), getXoneViewLayout().getRootLayout().get(group), group,
                    nGroupWidth > 0 ? nGroupWidth : getMaxScreenWidth(),
                    nGroupHeight > 0 ? nGroupHeight : getMaxScreenHeight());

            //Crear vista y grupo.
            tmpGroupView.createView(nGroupWidth - getFixedGroupsWidth(), nGroupHeight - getFixedGroupsHeight(), nZoomX, nZoomY);

            // The tag lets the group view be found later by its group name.
            tmpGroupView.setTag(Utils.getTagFormat("##GROUP##", group));

            strAlign = coll.GroupPropertyValue(group, "align");
            strAlign = XoneCSS.getStringValueFromMultiplesValues(strAlign, "top");
            ControlsUtils.applyGravityToView(tmpGroupView, strAlign);

            // Top and bottom groups add to the height total, and left and right groups add to the
            // width total. When the configured size is negative, the view is not laid out yet, so
            // it is measured within the screen and that size is used instead, here and for the
            // main frame margin.
            tmpLayout.measure(View.MeasureSpec.makeMeasureSpec(getMaxScreenWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(getMaxScreenHeight(), View.MeasureSpec.AT_MOST));

            // Example: no height and no min-height give -1, so a group measured at 96 px adds 96
            // to the height total.
            if (nMinHeight < 0)
                nMinHeight = tmpGroupView.getMeasuredHeight();

            if (nGroupWidth < 0)
                nGroupWidth = tmpGroupView.getMeasuredWidth();

            // Example: a top group of 100 and a bottom group of 80 give nFixedGroupHeight 180.
            // Later groups and drawers subtract that from their height.
            if (strPos.equals("bottom") || strPos.equals("top"))
                nFixedGroupHeight += nMinHeight;

            if (strPos.equals("left") || strPos.equals("right"))
                nFixedGroupWidth += nGroupWidth;

            // Visibility comes from the layout node, and animation names and delays come from
            // group properties. Each delay defaults to 600 when missing or not a number.
            boolean hidden = getXoneViewLayout().getRootLayout().get(group).isHidden();
            IXoneCollection currColl = getDataObject().getOwnerCollection();
            String strAnimIn = currColl.GroupPropertyValue(group, "animation-in");
            String strAnimOut = currColl.GroupPropertyValue(group, "animation-out");
            int animDelayIn = NumberUtils.SafeToInt(currColl.GroupPropertyValue(group, "animation-in-delay"), 600);
            int animDelayOut = NumberUtils.SafeToInt(currColl.GroupPropertyValue(group, "animation-out-delay"), 600);

            AnimateView(this,
                    tmpLayout,
                    strAnimIn,
                    strAnimOut,
                    hidden,
                    tmpGroupView.getVisibility(),
                    animDelayIn,
                    animDelayOut);

            // El screen principal no debe solapar los grupos fijos. Cambiar las margins.
            fixMainFrameSize(m, strPos, hidden, nGroupWidth, nMinHeight);
        }
    }

    /**
     * Removes each stored drawer view from the DrawerLayout and empties the map, so a rebuild does
     * not stack duplicate drawers.
     */
    private static void removeExistingDrawers(DrawerLayout mDrawerLayout, HashMap<String, EditGroupView> mDrawerGroupViews) {
        for (Map.Entry<String, EditGroupView> dw : mDrawerGroupViews.entrySet()) {
            EditGroupView tmpGroupView = dw.getValue();
            mDrawerLayout.removeView(tmpGroupView);
        }

        mDrawerGroupViews.clear();
    }

    /*
     * Creamos los grupos que se posicionan como un drawer lateral.
     * @param coll Colección de datos.
     * @throws Exception e.
     */
    private void createDrawerGroups(IXoneCollection coll) throws Exception {
        // Each group with a non-empty "drawer-orientation" becomes a drawer. Only "left" (START)
        // and "right" (END) are accepted. Any other value throws IllegalArgumentException, which
        // leaves the remaining drawers and the tabs unbuilt.
        int nGroupHeight, nGroupWidth;
        List<String> groupKeys = _XoneViewLayout.getRootLayout().getOrderedKeys();
        String strWidth, strHeight, strPos, group;

        DrawerLayout mDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

        // The first call creates the map, and later calls remove the drawers built before.
        if (mDrawerGroupViews == null)
            mDrawerGroupViews = new HashMap<>();
        else {
            removeExistingDrawers(mDrawerLayout, mDrawerGroupViews);
        }

        for (int i = 0; i < groupKeys.size(); i++) {
            group = groupKeys.get(i);

            strPos = coll.GroupPropertyValue(group, "drawer-orientation");

            if (TextUtils.isEmpty(strPos))
                continue;

            strWidth = coll.GroupPropertyValue(group, "width");
            strWidth = XoneCSS.getStringValueFromMultiplesValues(strWidth, "-1");
            strHeight = coll.GroupPropertyValue(group, "height");
            strHeight = XoneCSS.getStringValueFromMultiplesValues(strHeight, "-1");

            // Width and height default to "-1" like fixed groups. The results become the drawer's
            // layout params below.
            nGroupWidth = Utils.getDimensionFromString(this, strWidth, getApp().getBaseWidth(), getMaxScreenWidth(), getMaxScreenWidth());
            nGroupHeight = Utils.getDimensionFromString(this, strHeight, getApp().getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());

            EditDrawerGroupView tmpGroupView = new EditDrawerGroupView(this);
            tmpGroupView.initEditGroupView(getHandler(), getDataObject(), getXoneViewLayout().getRootLayout().get(group), group, getMaxScreenWidth(), getMaxScreenHeight());
            // The space already used by fixed groups is subtracted, and the zoom is fixed at 100
            // rather than the activity's zoom fields.
            tmpGroupView.createView(nGroupWidth - getFixedGroupsWidth(), nGroupHeight - getFixedGroupsHeight(), 100, 100);
            // Being clickable makes the drawer consume touches instead of passing them to the
            // content behind it.
            tmpGroupView.setClickable(true);

            DrawerLayout.LayoutParams lp;
            if (strPos.compareTo("left") == 0 || strPos.compareTo("right") == 0) {
                lp = new DrawerLayout.LayoutParams(nGroupWidth, nGroupHeight);
                if (strPos.compareTo("left") == 0) {
                    lp.gravity = Gravity.START;
                } else if (strPos.compareTo("right") == 0) {
                    lp.gravity = Gravity.END;
                }
            } else {
                throw new IllegalArgumentException("createDrawerGroups(): Orientation " + strPos + " not supported");
            }
            mDrawerLayout.addView(tmpGroupView, lp);

            mDrawerGroupViews.put(group, tmpGroupView);
        }
    }

    /**
     * Builds the pager of remaining groups and its tab header. It must run after fixed and drawer
     * groups are known, since both collections are passed to the adapter and used to skip groups.
     * Errors are printed and leave the tabs partly built.
     */
    private void createTabsBar() {
        IXoneObject dataObject;

        try {
            dataObject = getDataObject();

            if (dataObject == null) return;

            // Obtenemos la colección.
            IXoneCollection coll = dataObject.getOwnerCollection();
            ViewPager v_Pager = (ViewPager) findView(R.id.tabcontent);

            // Clears pages from any earlier distribution before the new adapter is set.
            v_Pager.removeAllViews();
            v_Pager.setBackgroundColor(Color.WHITE);

            // Creamos el fragment adapter con los params oportunos.
            EditFragmentAdapter fragmentManager = new EditFragmentAdapter(getSupportFragmentManager(),
                    this,
                    getHandler(),
                    dataObject,
                    getXoneViewLayout().getRootLayout(),
                    vFixedGroups,
                    mDrawerGroupViews,
                    getMaxScreenWidth(),
                    getMaxScreenHeight(),
                    nZoomX,
                    nZoomY);

            // Seteamos el pager
            v_Pager.setAdapter(fragmentManager);
            // Keeps up to 5 pages on each side of the current one alive, so their group views are
            // not recreated when swiping nearby.
            v_Pager.setOffscreenPageLimit(5);
            v_Pager.setBackgroundColor(Color.RED);
            // While the user drags between pages the dispatcher's cycle is stopped, and it is
            // restarted once the pager is idle. The settling state changes nothing.
            v_Pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    final ViewDispatcher vd = getDispatcher();
                    if (vd == null)
                        return;

                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        vd.StopCycle();
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        vd.StartCycle();
                    }
                }
            });

            // The tab header is hidden only when "notab" is exactly the string "true". Any other
            // value, or none, shows it.
            final boolean bTab = "true".equals(coll.CollPropertyValue("notab"));
            TabLayout tab = (TabLayout) findView(R.id.tabs);

            if (!bTab) {
                // Tab height defaults to "50" and is scaled against the screen height.
                String sHeight = coll.CollPropertyValue("tab-height");
                sHeight = XoneCSS.getStringValueFromMultiplesValues(sHeight, "50");

                int nHeight = Utils.getDimensionFromString(this, sHeight, getMaxScreenHeight());
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) tab.getLayoutParams();

                if (param == null)
                    param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Utils.getZoom(nHeight, nZoomY));
                else
                    param.height = nHeight;

                tab.setLayoutParams(param);

                List<String> groupKeys = _XoneViewLayout.getRootLayout().getOrderedKeys();

                // Groups get tabs in layout order, skipping fixed and drawer groups, so the tab
                // positions follow the same filtered sequence.
                for (int i = 0; i < groupKeys.size(); i++) {
                    final String group = groupKeys.get(i);

                    if (vFixedGroups != null && vFixedGroups.contains(group))
                        continue;

                    if (mDrawerGroupViews != null && mDrawerGroupViews.containsKey(group))
                        continue;

                    // "tab-bgcolor" falls back to the group's general "bgcolor".
                    String strColorProperty = coll.GroupPropertyValue(group, "tab-bgcolor");

                    if (TextUtils.isEmpty(strColorProperty)) {
                        strColorProperty = coll.GroupPropertyValue(group, "bgcolor");
                    }

                    final String groupLabel = coll.GroupPropertyValue(group, "name");
                    final String IconName = coll.GroupPropertyValue(group, "icon");
                    final String IconOrientation = coll.GroupPropertyValue(group, "icon-orientation");
                    // Each tab gets a custom view built from the group's name, label, icon and
                    // icon orientation.
                    tab.addTab(tab.newTab().setCustomView(new EditTabCustomView(this, group, groupLabel, IconName, IconOrientation)));

                    // Tab width defaults to a third of the screen width.
                    String strWidth = coll.GroupPropertyValue(group, "tab-width");
                    strWidth = XoneCSS.getStringValueFromMultiplesValues(strWidth, "33%");
                    int nWidth = Utils.getDimensionFromString(this, strWidth, getMaxScreenWidth());

                    FrameLayout.LayoutParams args = new FrameLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), FrameLayout.LayoutParams.MATCH_PARENT);
                    args.setMargins(0, 0, 0, 0);
                    args.gravity = Gravity.TOP;
                    tab.setupWithViewPager(v_Pager);

                    if (bTab)
                        tab.setVisibility(View.GONE);
                    else
                        tab.setVisibility(View.VISIBLE);
                }
            } else {
                tab.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//<editor-fold desc="LIFECYCLE">
    private String getCollNameFromIntent(){
        String strName;
        Intent intent = this.getIntent();

        if (intent == null)
            // No debe ocurrir.
            return null;

        strName = intent.getStringExtra("collname");

        return strName;
    }

    /**
     * When the intent has the key, its value is returned even if it is null. The default is used
     * only when the key is absent or there is no intent.
     */
    private String getScreenOrientationFromIntent(final String defaultScreenOrientation){

        final Intent intent = this.getIntent();

        if (intent == null)
            return defaultScreenOrientation;

        if (intent.hasExtra("screen-orientation"))
            return intent.getStringExtra("screen-orientation");

        return defaultScreenOrientation;
    }

//</editor-fold>

//<editor-fold desc="XONEBASEACTIVITY">

    public void finishEditViewActivity() {
        finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_DIRTY);
    }

    /**
     * A result code of -255 leaves any result already set unchanged.
     */
    public void finishEditViewActivity(int nResultCode) {

        // -255 indica que no se fija resultado
        if (nResultCode != -255)
            setResult(nResultCode);

        // Para terminar si todavía estamos creando todo
        try
        {
            int nCnt = 0;
            // Polls every 100 ms, up to 100 times, until creation ends. Example: if bIsCreating
            // clears after 3 polls, finish runs about 300 ms later. An exception during the sleep
            // ends the wait early.
            while (bIsCreating && nCnt < 100)
            {
                Thread.sleep(100);
                // Si no está todavía, esperamos 10 segundos a que cree
                // y nos salimos, que seguro que peta, pero bueno, no nos
                // lo podemos esperar más
                ++nCnt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        finish();
    }

    /**
     * Both totals reflect the last createFixedGroup run, and drawers subtract them from their
     * requested size.
     */
    public int getFixedGroupsWidth(){
        return nFixedGroupWidth;
    }

    public int getFixedGroupsHeight(){
        return nFixedGroupHeight;
    }

    @Override
    public void refreshValueInternal(LinkedHashSet<String> setObjs) {

    }

    public int relayout() {
        return 0;
    }

    public void setScrollSeleted(int arg0, int arg1) {

    }



    public boolean setControlFocus(String IControlName) {


        // TODO: Implementar
        return false;
    }

    @Override
    public void Refresh(boolean bThis, HashSet<String> setHeaders) {

    }

    @Override
    public void Refresh(HashSet<String> setHeaders) {

    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public void setIsRefreshing(boolean bRefreshing) {

    }

    @Override
    public void setRefreshChildren(boolean bRefreshChildren) {

    }

    @Override
    public void showTabContent(boolean bApply, String sMethodReturnName, int nTotalChildren, String sTabId, int nTabIndex) { }

    @Override
    public void ShowTabById(String sParent, String sTabId, int nIndex, String sBack, int nScroll) {

    }

    @Override
    public void startReplicator() {
        // Starts replication with the application context, tagged with this activity's name.
        Utils.startReplicator(this.getApplicationContext(), "EditViewManagerActivity", null, null);
    }

    @Override
    public void HandleErrors(int nError, CharSequence strMsg, CharSequence strCmdError) {
        // Errors are forwarded together with the current data object and result code, so the
        // shared handler can act on both.
        final IXoneObject dataObject = getDataObject();
        ActivityEventsDispatcher.handleErrors(this, dataObject,
                nError, strMsg, strCmdError, getResultCode());
    }

//</editor-fold>

//<editor-fold desc="Object">

    @Override
    public void editCustomObject(IXoneObject objToEdit) {
        // Type 0 falls to the default branch, which opens the editor and expects a result.
        editCustomObject(objToEdit, 0);
    }

    /**
     * Opens another instance of this activity for the given object. Null objects or objects
     * without a collection are ignored. The new screen finds its object through the collection
     * name and index, or through objects pushed into the app under an integer key.
     */
    @Override
    public void editCustomObject(IXoneObject objToEdit, int nType) {
        Intent intent;
        Integer nParentID;

        if (objToEdit == null)
            return;

        IXoneCollection coll = objToEdit.getOwnerCollection();

        if (coll == null)
            return;

        intent = new Intent(this, EditViewManagerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is set only when no result is expected.

        intent.putExtra("collname", coll.getName());
        intent.putExtra("screen-orientation", XoneBaseActivity.SafeCollPropertyValue(coll, "screen-orientation"));
        intent.putExtra("saveandquit", true);

        // An index of -1 means the object is not in its collection. It is then pushed under its
        // hashCode so the new screen can find it by the orphan extra.
        int index = coll.ObjectIndex(objToEdit);
        intent.putExtra("index", index);

        if (index == -1) {
            int objectHashCode = objToEdit.hashCode();
            intent.putExtra(INTENT_EXTRA_ORPHAN_OBJECT_HASH_CODE, objectHashCode);
            xoneApp.get().pushObject(objToEdit, objectHashCode);
        }

        // Objects whose collection has an owner object are also pushed, under a random int key
        // sent as "parentID". An orphan in such a collection is therefore pushed twice, under two
        // keys.
        if (coll.getOwnerObject() != null) {
            intent.putExtra("pushobject", true);

            nParentID = getApp().getRandomNumberGenerator().nextInt();

            intent.putExtra("parentID", nParentID);

            getApp().pushObject(objToEdit, nParentID);
        }

        // Type 1 opens the editor in a new task without waiting for a result. Types 2, 0 and any
        // other value start it for the ACTIVITY_EDIT_ITEM result.
        switch (nType) {
            case 1:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

            case 2:
                startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                break;

            default:
                startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
                break;
        }
    }

//</editor-fold>
}
