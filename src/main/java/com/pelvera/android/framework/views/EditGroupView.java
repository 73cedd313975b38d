/*
 * Hosts one group of an edit screen: a paged content area, floating frames laid over it, and a
 * modal full-screen frame shown on demand. initEditGroupView must run first, since it stores the
 * handler, data object, layout and screen size that every later method reads, and it finds or adds
 * the tagged content pager. createView then builds the pager's pages and adds each floating
 * container frame with computed coordinator layout params. refreshContentView refreshes floating
 * frames and floating child views first, removing each handled field name from the shared set, and
 * passes what is left to the pager and the full-screen frame. showFrameInFullScreen and onClick
 * open and close the full-screen frame, and they switch the pager's touch interception off and
 * back on.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import xone.utils.StringUtils;

public class EditGroupView extends CoordinatorLayout implements View.OnClickListener
{
    /**
     * Content pager found or created in initEditGroupView; createView, the refresh path and the
     * full-screen methods all use it without a null check.
     */
    private EditContentPager vVerticalPages;
    /**
     * Overlay used by showFrameInFullScreen; it is non-null only while a frame is shown full
     * screen, which also blocks a second full-screen request until onClick clears it.
     */
    private FrameLayout vFullScreenFrame;
    private String sGroup;
    private Handler handler;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    /**
     * Screen size stored by initEditGroupView; it is the default parent size for percentage
     * dimensions and the base for the -1 sizes in createView.
     */
    private int nScreenWidth;
    private int nScreenHeight;

    /**
     * Each constructor only passes through to CoordinatorLayout; the view cannot build or refresh
     * content until initEditGroupView has been called.
     */
    public EditGroupView(Context context)
    {
        super(context);
    }

    public EditGroupView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    // region Initialization
    public void initEditGroupView(final Handler handler,
                                  IXoneObject dataObject,
                                  final XoneDataLayout dataLayout,
                                  final String sGroup,
                                  int nScreenWidth,
                                  int nScreenHeight)
    {
        this.handler = handler;
        this.dataLayout = dataLayout;
        this.dataObject = dataObject;
        this.sGroup = sGroup;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        setBackgroundColor(Color.TRANSPARENT);

        // The pager is looked up by a tag built from the group name, so calling init again on the
        // same view reuses the existing pager instead of adding a second one.
        EditContentPager findPager = findViewWithTag(Utils.getTagFormat("##GROUPPAGER##", sGroup));
        if (findPager == null)
        {
            findPager = new EditContentPager(getContext());
            findPager.initEditContentPager(nScreenWidth, nScreenHeight);
            addView(findPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Group swiping comes from the owner collection's "page-swipe" property, with false
            // passed as the default for ParseBoolValue.
            findPager.setGroupSwipe(StringUtils.ParseBoolValue(XoneBaseActivity.SafeCollPropertyValue(dataObject.getOwnerCollection(), "page-swipe"), false));
            findPager.setTag(Utils.getTagFormat("##GROUPPAGER##", sGroup));
        }

        vVerticalPages = findPager;
    }
    // endregion

    // region RefreshData
    private void refreshFloatingFrames(final Context context,
                                       final HashSet<String> hRefreshFields) throws Exception
    {
        // Walks the floating layouts of the stored dataLayout field, not the layout passed to
        // refreshContentView.
        Iterator<XoneDataLayout> keyValuePairs = dataLayout.getFloatingLayouts().values().iterator();

        // This local shadows the dataObject field; the layout's host is what supplies the CSS for
        // each frame.
        IXoneObject dataObject = dataLayout.getHost();
        ArrayList<String> oProcessed = new ArrayList<>();

        while (keyValuePairs.hasNext())
        {
            XoneDataLayout layout = keyValuePairs.next();
            String sField = layout.getPropData().getPropName();

            // A null or empty refresh set refreshes every floating frame; otherwise a frame is
            // skipped unless its own field or a nested child field is in the set.
            if (!fieldExistsAndNeedsRefresh(layout, hRefreshFields))
            {
                continue;
            }

            // Names are removed from the set only after the loop, so every floating layout is
            // still matched against the complete set.
            oProcessed.add(sField);

            // Floating frames are tagged "##FRAME##" followed by the field name.
            ViewGroup view = findViewWithTag("##FRAME##" + sField);
            boolean bHidden = layout.isHidden();
            // An existing EditFramePage refreshes itself; for any other view the tag matched, only
            // the frame CSS from XoneCSSFrame is applied again.
            if (view instanceof EditFramePage)
            {
                EditFramePage oFrame = ((EditFramePage) view);
                oFrame.refreshView(1, hRefreshFields, 100, 100, dataLayout.isHidden());
            }
            else
            {
                XoneCSSFrame oFrameCSS = new XoneCSSFrame(dataObject, sField, 1);
                IXoneAndroidApp app = getApp();
                XoneCSS.applyFormatToFrame(context,
                        app.getExecutionPath(),
                        app.getStringCompanyColor(),
                        view,
                        oFrameCSS,
                        true,
                        false,
                        bHidden,
                        app.getBaseWidth(),
                        app.getBaseHeight());
            }
        }

        // Removing the handled names leaves only the fields that later refresh steps still have to
        // handle; with a null set nothing is tracked.
        if (hRefreshFields!=null)
            hRefreshFields.removeAll(oProcessed);
    }



    /**
     * Refreshes direct children that implement IXoneView, are floating (or are not IFloatingView
     * at all) and carry a CharSequence tag equal to a field name in the set. Returns true only
     * when every name in the set was handled, which lets refreshContentView stop early; a null or
     * empty set returns false so the full refresh still runs.
     */
    private boolean refreshFloatingProperties(HashSet<String> hRefreshFields, int mScreenWidth, int mScreenHeight)
    {
        if (hRefreshFields==null)
            return false;

        if (hRefreshFields.size()<=0)
            return false;

        IXoneAndroidApp app = getApp();
        int nCount = getChildCount();
        ArrayList<String> oProcessed = new ArrayList<String>();


        for (int nThis = 0; nThis < nCount; nThis ++)
        {
            View oThis = getChildAt(nThis);
            // Only IXoneView children can be refreshed; a child implementing IFloatingView that
            // reports not floating is skipped.
            if (! (oThis instanceof IXoneView))
            {
                continue;
            }
            if ((oThis instanceof IFloatingView) && !((IFloatingView)oThis).isFloating())
            {
                continue;
            }
            Object oTag = oThis.getTag();

            if (!(oTag instanceof CharSequence))
            {
                continue;
            }

            String sField = oTag.toString();
            for (String sThisRef : hRefreshFields)
            {
                if ((sThisRef!=null) && sField.equals(sThisRef))
                {
                    // A field with no layout under dataLayout stays in the set, so the method then
                    // returns false and the pager refresh runs.
                    XoneDataLayout oLayout = XoneViewLayoutV2.findLayoutWithCache(dataLayout, sField);
                    if (oLayout == null)
                    {
                        continue;
                    }

                    XoneDataLayout currentLayout = oLayout;
                    try
                    {
                        // The name is recorded before Refresh, so a field whose refresh throws
                        // still counts as processed and is removed from the set.
                        oProcessed.add(sThisRef);
                        ((IXoneView) oThis).Refresh(getContext(),
                                app,
                                vVerticalPages,
                                dataObject,
                                oLayout,
                                false,
                                null,
                                nScreenWidth,
                                nScreenHeight,
                                nScreenWidth,
                                nScreenHeight,
                                0,
                                null,
                                mScreenWidth,
                                mScreenHeight);
                    }
                    catch (Exception e)
                    {
                        // Failures are reported through the activity wrapped in a LayoutException
                        // with the layout and data object, and the loop goes on with the remaining
                        // fields.
                        IXoneActivity activity = getActivity();
                        if (activity!=null)
                            activity.handleError(LayoutException.newInstance(currentLayout, dataObject, e));
                        else
                            e.printStackTrace();
                    }
                }
            }
        }


        // Example: with the set {a, b} and only a matched, the set becomes {b} and the method
        // returns false.
        hRefreshFields.removeAll(oProcessed);
        return (hRefreshFields.size()==0);
    }


    /**
     * Casts the view's context, so the view must sit in an activity that implements IXoneActivity.
     */
    private IXoneActivity getActivity() {
        return (IXoneActivity)getContext();
    }


    /**
     * Recursive over values(): a layout needs a refresh when the set is null or empty, holds its
     * property name, or holds the name of any descendant layout. The parameter shadows the
     * dataLayout field.
     */
    private boolean fieldExistsAndNeedsRefresh(XoneDataLayout dataLayout, HashSet<String> hRefreshFields)
    {

        if (hRefreshFields==null)
            return true;

        if (hRefreshFields.size()<=0)
            return true;

        String sField = dataLayout.getPropData().getPropName();

        if (hRefreshFields.contains(sField))
            return true;

        for(XoneDataLayout oChild : dataLayout.values())
        {
            if (fieldExistsAndNeedsRefresh(oChild, hRefreshFields))
                return true;
        }

        return false;
    }


    /**
     * Refreshes in a fixed order: floating frames, then floating child views, then the pager and
     * the full-screen frame. The two floating steps remove the names they handle from
     * hRefreshFields, so the pager only sees what remains.
     */
    public void refreshContentView(final Context context,
                                   final XoneDataLayout dataLayout,
                                   final int nScreenWidth,
                                   final int nScreenHeight,
                                   final boolean bAllowLimits,
                                   final HashSet<String> hRefreshFields,
                                   final int mScreenWidth,
                                   final int mScreenHeight) throws Exception
    {
        refreshFloatingFrames(context, hRefreshFields);

        // When the floating views used up every remaining name, the pager and the full-screen
        // frame need nothing; a null set yields false and so a full refresh.
        if (refreshFloatingProperties(hRefreshFields, mScreenWidth, mScreenHeight))
        {
            // Not need to continue
            return;
        }

        // The pager is looked up by a tag built from the stored layout's property name.
        EditContentPager findPager = findViewWithTag(Utils.getTagFormat("##GROUPPAGER##", this.dataLayout.getPropData().getPropName()));

        if (findPager != null)
        {
            findPager.refreshContentView(context, dataLayout, nScreenWidth, nScreenHeight, bAllowLimits, hRefreshFields, mScreenWidth, mScreenHeight);
        }

        // An open full-screen frame is refreshed completely, with a null field set, through the
        // EditFramePage that is its first child.
        if (vFullScreenFrame!=null)
        {
            if (vFullScreenFrame.getChildCount()<=0)
                return;
            View oChild = vFullScreenFrame.getChildAt(0);
            if (oChild instanceof EditFramePage)
            {
                ((EditFramePage)oChild).refreshView(1, null, 200, 200);
            }
        }
    }
    // endregion

    // region Ui Methods
    @NonNull
    private LayoutParams getFloatCoordinatorLayoutParams(
                             final XoneCSSFrame oFrame,
                             final int nScreenWidth,
                             final int nScreenHeight,
                             final int nPercentWidth,
                             final int nPercentHeight)
    {
        // Percentage sizes resolve against the stored screen size unless the frame names a
        // ParentFrame whose tagged view is found; then that view's declared layout width and
        // height are used, which can be the negative MATCH_PARENT or WRAP_CONTENT constants rather
        // than pixels.
        int parentWidth = this.nScreenWidth;
        int parentHeight = this.nScreenHeight;


        // Obtiene el valor de alto y ancho del contenedor padre frame, por si se están
        // utilizando el valor %
        if (!TextUtils.isEmpty(oFrame.ParentFrame))
        {
            View parentLayout = findViewWithTag("##FRAME##" + oFrame.ParentFrame);
            if (parentLayout != null)
            {
                parentWidth = parentLayout.getLayoutParams().width;
                parentHeight = parentLayout.getLayoutParams().height;
            }
        }

        IXoneAndroidApp app = getApp();

        // The fallback string is the MATCH_PARENT value (-1) when the width is exactly "100%",
        // otherwise the WRAP_CONTENT value (-2); the height below follows the same rule.
        String sWithStyle = XoneCSS.getStringValueFromMultiplesValues(oFrame.width, String.valueOf("100%".equals(oFrame.width) ?
                                                                                ViewGroup.LayoutParams.MATCH_PARENT :
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT));

        int nRealWidth = Utils.getDimensionFromString(getContext(),
                sWithStyle,
                app.getBaseWidth(),
                parentWidth,
                this.nScreenWidth);

        String sHeightStyle = XoneCSS.getStringValueFromMultiplesValues(oFrame.height, String.valueOf("100%".equals(oFrame.height) ?
                                                                                ViewGroup.LayoutParams.MATCH_PARENT :
                                                                                ViewGroup.LayoutParams.WRAP_CONTENT));

        int nRealHeight = Utils.getDimensionFromString(getContext(),
                                                                        sHeightStyle,
                                                                        app.getBaseHeight(),
                                                                        parentHeight,
                                                                        this.nScreenHeight);


        // Both sizes are scaled through Utils.getZoom by the percentages given to createView.
        LayoutParams params = new LayoutParams(Utils.getZoom(nRealWidth, nPercentWidth),
                                               Utils.getZoom(nRealHeight, nPercentHeight));

        int nParam=0;

        // Each margin resolves against the same parent size as its axis; left and top also add an
        // offset from the nScreenWidth and nScreenHeight parameters, which shadow the fields and
        // come from addFloatView.
        nParam = Utils.getMarginFromString(getContext(),
                oFrame.lMargin,
                app.getBaseWidth(),
                parentWidth,
                this.nScreenWidth);

        nParam = Utils.getZoom(nParam, nPercentWidth) + (int) ((float)nScreenWidth - nPercentWidth/100/2);

        params.leftMargin = nParam;


        nParam = Utils.getMarginFromString(getContext(),
                oFrame.tMargin,
                app.getBaseHeight(),
                parentHeight,
                this.nScreenHeight);

        nParam = Utils.getZoom(nParam, nPercentHeight) + (int) ((float)nScreenHeight - nPercentHeight/100/2);


        params.topMargin = nParam;


        nParam = Utils.getMarginFromString(getContext(),
                oFrame.rMargin,
                app.getBaseWidth(),
                parentWidth,
                this.nScreenWidth);

        // Right and bottom margins get only the zoom, with no offset.
        params.rightMargin = Utils.getZoom(nParam, nPercentWidth);


        nParam = Utils.getMarginFromString(getContext(),
                oFrame.bMargin,
                app.getBaseHeight(),
                parentHeight,
                this.nScreenHeight);

        params.bottomMargin = Utils.getZoom(nParam, nPercentHeight);

        return params;
    }


    /**
     * addFloatFrame passes the frame's left and top style strings as sStyleWidth and sStyleHeight;
     * both are resolved against the container's layout size.
     */
    private void addFloatView(final View oChildView,
                              final XoneCSSFrame oFrame,
                              final String sProp,
                              final String sStyleWidth,
                              final String sStyleHeight,
                              final int mScreenWidth,
                              final int mScreenHeight,
                              final int nPercentWidth,
                              final int nPercentHeight) throws Exception
    {
        IXoneAndroidApp app = getApp();

        int nRealWidth = Utils.getDimensionFromString(getContext(), sStyleWidth, app.getBaseWidth(), mScreenWidth, this.nScreenWidth);
        int nRealHeight = Utils.getDimensionFromString(getContext(), sStyleHeight, app.getBaseHeight(), mScreenHeight, nScreenHeight);

        // The resolved values become the nScreenWidth and nScreenHeight arguments of
        // getFloatCoordinatorLayoutParams, where they feed the left and top margin offsets.
        LayoutParams params = getFloatCoordinatorLayoutParams(oFrame,  nRealWidth,  nRealHeight, nPercentWidth, nPercentHeight);
        EditFramePage.applyBehavior(params, oChildView, dataObject, sProp, this.nScreenWidth, this.nScreenWidth);

        // Top-left gravity makes the margins position the frame from the group's top-left corner.
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // A zorder within [0, child count) inserts the frame at that index, below later children;
        // any other value, such as -1 or 5 with 3 children, appends it on top.
        if ((oFrame.zorder>=0) && (oFrame.zorder < getChildCount()))
        {
            addView(oChildView, oFrame.zorder, params);
        }
        else
            addView(oChildView, params);
    }


    /**
     * Builds an EditFramePage for each floating layout that is a container, but only adds frames
     * whose "floating" frame property parses as true.
     */
    private void addFloatFrames(int nPercentWidth,
                                int nPercentHeight) throws Exception
    {
        Collection<XoneDataLayout> oLayouts = dataLayout.getFloatingLayouts().values();
        for(XoneDataLayout oChild : oLayouts)
        {
            if (!oChild.isContainer())
            {
                continue;
            }

            // Without layout params, WRAP_CONTENT params are set on this view, so the container
            // width and height passed on here and read again in addFloatFrame are never null.
            ViewGroup.LayoutParams containerLayout = getLayoutParams();

            if (containerLayout==null)
            {
                containerLayout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                setLayoutParams(containerLayout);
            }

            EditFramePage oFrame = new EditFramePage(getContext());

            oFrame.initEditFrame(oChild,
                                 vVerticalPages,
                                 dataObject,
                                 dataLayout.isHidden(),
                                 containerLayout.width,
                                 containerLayout.height,
                                 nScreenWidth,
                                 nScreenHeight,
                                 1,
                                 nPercentWidth,
                                 nPercentHeight);

            // The frame's views are created before the floating check, so a container that is not
            // floating is built and not added.
            oFrame.createView();

            String sProp = oChild.getPropData().getPropName();
            if (StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", sProp, "floating"), false))
            {
                addFloatFrame(oFrame, sProp, oChild, nPercentWidth, nPercentHeight);
            }
        }
    }


    private void addFloatFrame(EditFramePage oChildView,
                               final String sProp,
                               final XoneDataLayout oChild,
                               int nPercentWidth,
                               int nPercentHeight) throws Exception
    {

        String sStyleLeft = dataObject.NodePropertyValue("frame", sProp, "left");
        String sStyleTop = dataObject.NodePropertyValue("frame", sProp, "top");

        // A missing left or top falls back to "0", placing the frame at the container's origin.
        sStyleLeft = XoneCSS.getStringValueFromMultiplesValues(sStyleLeft, "0");
        sStyleTop = XoneCSS.getStringValueFromMultiplesValues(sStyleTop, "0");

        ViewGroup.LayoutParams containerLayout = getLayoutParams();

        addFloatView(oChildView,
                     oChildView.getCssFrame(),
                     sProp,
                     sStyleLeft,
                     sStyleTop,
                     containerLayout.width,
                     containerLayout.height,
                     nPercentWidth,
                     nPercentHeight);
        // Visibility follows the layout's hidden flag; GONE frames take no space in the
        // coordinator.
        if (oChild.isHidden())
            oChildView.setVisibility(View.GONE);
        else
            oChildView.setVisibility(View.VISIBLE);
    }


    /**
     * Builds the pager pages first, then appends the floating frames, so frames added without a
     * zorder draw over the pages. Requires an XoneBaseActivity context and a prior
     * initEditGroupView.
     */
    public void createView(int nWidth,
                           int nHeight,
                           int nPercentWidth,
                           int nPercentHeight) throws Exception
    {
        XoneBaseActivity activity = (XoneBaseActivity)getActivity();
        // A width or height of -1 means screen size minus the fixed groups; for example a 1080
        // screen with 200 taken by fixed groups gives 880.
        if (nWidth==-1)
            nWidth = nScreenWidth - activity.getFixedGroupsWidth();

        if (nHeight==-1)
            nHeight = nScreenHeight - activity.getFixedGroupsHeight();

        vVerticalPages.createView(handler, dataLayout.getPropData().getPropName(), dataLayout, dataObject, 0, nWidth, nHeight, false, nPercentWidth, nPercentHeight);

        addFloatFrames(nPercentWidth, nPercentHeight);
    }
    // endregion

    // region Properties
    public String getGroupId()
    {
        return sGroup;
    }

    public EditContentPager getPagesView()
    {
        return vVerticalPages;
    }

    public void setGroup(final String sGroupId)
    {
        sGroup = sGroupId;
    }

    public String getGroup()
    {
        return sGroup;
    }
    // endregion

    @Override
    public boolean canScrollHorizontally(int direction)
    {
        // The group never reports horizontal scrollability in any direction, so parents treat it
        // as not scrollable sideways.
        return false;
    }

    //region Frame in FullScreen
    private void createButton(ViewGroup vParent, int nId, int nSrc)
    {
        // Button size is 60 through Utils.toPixels and then getZoom at 100 percent; the margin
        // below is built the same way from 5.
        final int ZOOM = Utils.getZoom((int) Utils.toPixels(getContext(), 60), 100);
        // findViewById searches this whole group, so a button already present with that id is
        // reused and only its size, listener and visibility are reset.
        ImageButton button = findViewById(nId);
        if(button == null) {
            button = new ImageButton(getContext());
            button.setBackgroundResource(nSrc);
            button.setId(nId);
            LayoutParams layoutParams = new LayoutParams(ZOOM, ZOOM);
            layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
            int nMargin = Utils.getZoom((int) Utils.toPixels(getContext(), 5), 100);
            layoutParams.setMargins(nMargin, nMargin, nMargin, nMargin);
            vParent.addView(button, layoutParams);
        }
        button.setMinimumWidth(ZOOM);
        button.setMinimumHeight(ZOOM);
        // Clicks reach this view's onClick, which closes the full-screen frame for the
        // R.id.fullbuttonclear button.
        button.setOnClickListener(this);
        button.setVisibility(VISIBLE);
    }

    private void createFrameButtons(FrameLayout vFooter)
    {
        // The buttons frame and its close button are created together only when no buttons frame
        // exists; onClick removes all views of the overlay, so each new overlay gets fresh
        // buttons.
        LinearLayout vButtonsFrame = findViewById(R.id.fullbuttonsframe);
        if(vButtonsFrame == null) {
            vButtonsFrame = new LinearLayout(getContext());
            vButtonsFrame.setId(R.id.fullbuttonsframe);
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.RIGHT|Gravity.TOP;
            int nMargin = (int) Utils.toPixels(getContext(), 5);
            layoutParams.setMargins(nMargin, nMargin, nMargin, nMargin);
            vFooter.addView(vButtonsFrame, layoutParams);
            createButton(vButtonsFrame, R.id.fullbuttonclear, R.drawable.closeselector);
        }
    }

    /**
     * Walks up the parent chain and returns the nearest ancestor implementing IEditBaseContent, or
     * null when the chain ends first; that ancestor is cast to ViewGroup.
     */
    @Nullable
    private ViewGroup findFirstParent(@Nullable View v) {
        if(v == null)
            return null;
        else if(v.getParent() == null)
            return null;
        else if(v.getParent() instanceof IEditBaseContent) {
            return (ViewGroup) v.getParent();
        }
        else
            return findFirstParent((View) v.getParent());
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showFrameInFullScreen(IEditBaseContent vParent, View oView, String sProperty) throws Exception
    {
        // Only one frame can be full screen at a time; later calls return until onClick removes
        // the overlay.
        if(vFullScreenFrame != null)
            return;
        vFullScreenFrame = new FrameLayout(getContext());
        vFullScreenFrame.setId(R.id.fullframe);
        vFullScreenFrame.setBackgroundResource(R.color.full_screen_frame_background);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.FILL;
        addView(vFullScreenFrame, layoutParams);
        // The overlay consumes every touch, so the views beneath it get none while it is shown.
        vFullScreenFrame.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The frame's size resolves against its nearest content parent's current size, or the
        // screen size when the view has no such parent.
        XoneDataLayout layout = XoneViewLayoutV2.findLayoutWithCache(dataLayout, sProperty);

        ViewGroup vParentView = findFirstParent(oView);
        int nRealWidth = vParentView == null ? nScreenWidth : vParentView.getWidth();
        int nRealHeight = vParentView == null ? nScreenHeight : vParentView.getHeight();

        String sStyleWidth = dataObject.NodePropertyValue("frame", sProperty, "width");
        String sStyleHeight = dataObject.NodePropertyValue("frame", sProperty, "height");

        IXoneAndroidApp app = getApp();

        int nFrameWidth = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(sStyleWidth,
                        String.valueOf(("100%".equals(sStyleWidth) ?
                                ViewGroup.LayoutParams.MATCH_PARENT :
                                ViewGroup.LayoutParams.WRAP_CONTENT))),
                app.getBaseWidth(),
                nRealWidth,
                nScreenWidth);

        int nFrameHeight = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(sStyleHeight,
                        String.valueOf(("100%".equals(sStyleWidth) ?
                                ViewGroup.LayoutParams.MATCH_PARENT :
                                ViewGroup.LayoutParams.WRAP_CONTENT))),
                app.getBaseHeight(),
                nRealHeight,
                nScreenHeight);

        // The ratio compares the larger side to the matching screen side; for example a 540 x 300
        // frame on a 1080-wide screen gives 0.5 and a zoom of 200, doubling the frame to fill the
        // width.
        float nRatio = nFrameWidth>=nFrameHeight ? (float)nFrameWidth/nScreenWidth : (float)nFrameHeight/nScreenHeight;

        // A zero ratio makes 100/0f positive infinity, which the int cast turns into
        // Integer.MAX_VALUE.
        int nZoom = (int) (100/nRatio);

        EditFramePage vChildView = new EditFramePage(getContext());
        vChildView.initEditFrame(layout,
                vParent,
                dataObject,
                dataLayout.isHidden(),
                nRealWidth,
                nRealHeight,
                nScreenWidth,
                nScreenHeight,
                1,
                nZoom,
                nZoom);
        vChildView.setModalView(true);
        // A new EditFramePage normally has no layout params yet, so it falls back to WRAP_CONTENT
        // and is centred in the overlay.
        ViewGroup.LayoutParams containerLayout = vChildView.getLayoutParams();
        if(containerLayout == null)
        {
            containerLayout = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        FrameLayout.LayoutParams paramsModalView = new FrameLayout.LayoutParams(containerLayout.width, containerLayout.height);
        paramsModalView.gravity = Gravity.CENTER;
        vFullScreenFrame.addView(vChildView, paramsModalView);

        // The buttons are added after the frame, so the close button draws over it.
        createFrameButtons(vFullScreenFrame);

        vChildView.createView();

        // Stops the pager from intercepting touches while the modal frame is shown; onClick allows
        // it again.
        vVerticalPages.requestDisallowInterceptTouchEvent(true);
    }
    //endregion

    @NonNull
    private IXoneAndroidApp getApp() {
        // Returns the shared application instance that supplies base sizes, paths and colours.
        return xoneApp.get();
    }

    @Override
    public void onClick(View v)
    {
        // Closing empties and removes the overlay, clears the field so another frame can open, and
        // lets the pager intercept touches again.
        if(v.getId() == R.id.fullbuttonclear)
        {
            if(vFullScreenFrame != null)
            {
                vFullScreenFrame.removeAllViews();
                removeView(vFullScreenFrame);
                vFullScreenFrame = null;
                vVerticalPages.requestDisallowInterceptTouchEvent(false);
            }
        }
    }

}
