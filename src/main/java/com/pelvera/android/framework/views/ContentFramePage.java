/*
 * An abstract RelativeLayout that builds a page for one frame of a layout tree and can later
 * restyle and refresh it. setData stores the layout node, enclosing content, screen size, zoom and
 * modal flags. createView then resolves the frame's CSS, background, padding and layout params,
 * and walks the node's ordered keys. It nests a new page for each container key and adds a field
 * view for each other key, filling that view directly or by queuing it on the activity's
 * dispatcher. Rows are built in this RelativeLayout with BELOW and RIGHT_OF rules, tracked in one
 * ContentItemRelativeParameters, while runs of horizontal children share a horizontal
 * LinearLayout. refreshView walks the same keys, finds the views by tag, and re-applies CSS or
 * refreshes fields, limited by an optional set of names.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ContentBackgroundLoadAsyncTask;
import com.pelvera.android.framework.data.ContentItemRelativeParameters;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Pages come from getNewContentFramePage as a scrollable or non-scrollable subclass, and setData
 * must run before createView because createView reads dataLayout.
 */
public abstract class ContentFramePage extends RelativeLayout implements IXoneViewContainer {

    /**
     * Layout node for this frame: its ordered keys give the child fields and frames, and its prop
     * name becomes the frame name and the tag suffix.
     */
    protected XoneDataLayout dataLayout;
    /**
     * Enclosing content, passed unchanged to every nested page and field view; when null,
     * createView fills fields synchronously because no dispatcher can be fetched.
     */
    protected IEditBaseContent vParent;
    /**
     * Set from dataLayout at the start of createView; the value "##MAINFRAME##" marks the main
     * frame in initContentFrame.
     */
    protected String sFrameName;
    /**
     * A nested page is modal when its own "modal" frame property is true or when this page is
     * modal.
     */
    protected boolean bModal;


    /**
     * Screen size in pixels, used as the reference when percentages, paddings and margins are
     * turned into pixels.
     */
    protected int nScreenWidth;
    protected int nScreenHeight;
    /**
     * Size this frame resolved for itself in initContentFrame; nested pages and field views are
     * sized against it.
     */
    protected int nRealWidth;
    protected int nRealHeight;
    /**
     * Zoom values handed to Utils.getZoom for every size, padding and margin this page computes.
     */
    protected int nZoomX;
    protected int nZoomY;
    /**
     * Passed to field views; a nested page gets 2 when this value is above 1, and 1 otherwise.
     */
    protected int nFactor;
    /**
     * Height taken from this page's layout params when it is fixed (zero or more), else 0;
     * refreshView restarts nPredictedHeight from it.
     */
    protected int nOriginalHeight;

    /**
     * Background bitmap records; setData resets it to null, and entries are added only while it is
     * non-null. It is also handed to each field view.
     */
    protected List<FrameBitmapData> lstBitmaps;
    private IXoneObject dataObject;
    /**
     * Built by addAnimation from the collection's "cell-animation" property; while null,
     * runAnimation does nothing.
     */
    private Animation animation;
    private boolean bShowSelectedItem;
    /**
     * False while createView runs and set to true only after every key has been processed, so a
     * page whose build threw reports false.
     */
    private boolean bIsCreated;

    /**
     * When true, applyBackgroundToFrame returns without touching the background.
     */
    protected boolean bDisableVisible;
    protected Handler handler;
    /**
     * Records the bRoot argument of initContentFrame for every frame except the main frame;
     * refreshView uses it to reapply list item border and color.
     */
    protected boolean bIsRootFrame;

    /**
     * Sum of the predicted heights of the visible nested pages that start a row; it adds to this
     * page's own fixed height, and createView only adds to it when that height is not fixed.
     */
    protected int nPredictedHeight;
    protected XoneCSSFrame cssFrame;

    /**
     * Constructors only forward to RelativeLayout; the page has no layout or data until setData
     * and createView run.
     */
    public ContentFramePage(@NonNull Context context) {
        super(context);
    }

    public ContentFramePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFramePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ContentFramePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Stores the build inputs and gives the page a fresh id from the app, so that sibling relative
     * rules can point at it. It tags the page so that a parent's refreshView can find it with
     * findViewWithTag. The objectId argument goes to setObjectId, and getObjectId derives the id
     * from the data object.
     */
    public void setData(Handler handler, XoneDataLayout dataLayout, IEditBaseContent vParent, Object objectId, int nScreenWidth, int nScreenHeight, int nFactor, boolean bModal, boolean bShowSelectedItem, int nZoomX, int nZoomY) {
        this.handler = handler;
        setObjectId(objectId);
        setId(xoneApp.get().getId());
        this.nZoomX=nZoomX;
        this.nZoomY=nZoomY;

        this.dataLayout = dataLayout;
        this.vParent = vParent;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        // For example, a frame whose prop name is "header" gets the tag "##FRAME##header"; an
        // empty prop name leaves the bare prefix.
        StringBuilder sTag = new StringBuilder("##FRAME##");
        String propName = this.dataLayout.getPropData().getPropName();
        if (!TextUtils.isEmpty(propName)) sTag.append(propName);
        setTag(sTag.toString());
        setBackgroundColor(Color.TRANSPARENT);
        lstBitmaps = null;
        this.nFactor = nFactor;
        this.bModal = bModal;
        this.bShowSelectedItem = bShowSelectedItem;
    }

    /**
     * Picks the concrete subclass by scroll flag; the cast is unchecked, so the caller's T must
     * accept either subclass.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ContentFramePage> T getNewContentFramePage(Context context, boolean bScrollable) {
        return bScrollable ? (T) new ContentFramePageScrollable(context) : (T) new ContentFramePageNotScrollable(context);
    }

    /**
     * Resolves cssFrame and then derives the hidden flag, selection decoration, background, real
     * size and layout params from it, in that order. If cssFrame was already supplied by
     * createView, it only re-evaluates its properties. Otherwise the main frame and root frames
     * build a new XoneCSSFrame. Other frames first try the list item's cached frame item and build
     * a new one only if that yields nothing.
     */
    protected void initContentFrame(IXoneObject dataObject, int nRealWidth, int nRealHeight, int nZoomX, int nZoomY, boolean bRoot) throws Exception {
        if (cssFrame != null) {
            XoneCSS.fillEvaluatedProps(dataObject, cssFrame, sFrameName);
        } else {
            // The main frame does not record whether it is the root frame
            if (!sFrameName.equals("##MAINFRAME##")) bIsRootFrame = bRoot;
            // After these branches cssFrame is non-null, which createView depends on when it reads
            // cssFrame.Align for horizontal rows.
            if ((sFrameName.equals("##MAINFRAME##")) || bRoot) cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName());
            else {
                // Takes the cached frame item of a list item and evaluates its properties against
                // the item; getFrameItem may return null, which the next check handles.
                if (dataObject instanceof IListItem) {
                    cssFrame = (XoneCSSFrame) ((IListItem) dataObject).getFrameItem(dataLayout.getPropData().getPropName());
                    XoneCSS.fillEvaluatedProps(dataObject, cssFrame, sFrameName);
                }
                if (cssFrame==null) cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName());
            }
        }

        // Only data objects of type IDynamicLayout can hide the frame; for others bDisableVisible
        // keeps its earlier value.
        if (dataObject instanceof IDynamicLayout)
            bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sFrameName);
        // Decoration for a selected list item applies only to a root frame built with
        // bShowSelectedItem. The border is drawn only when the page is not nested in another
        // ContentFramePage and the item reports a non-zero border color, and padding is cleared so
        // the border reaches the edge.
        if ((dataObject instanceof IListItem) && (bRoot) && (bShowSelectedItem)) {
            IListItem itemView = (IListItem) dataObject;
            if ((getParent() == null) || (!(getParent() instanceof ContentFramePage))) {
                if (itemView.getBorderColor() != 0) {
                    cssFrame.nForecolor = itemView.getBorderColor();
                    cssFrame.bDrawBorder = true;
                    setPadding(0,0,0,0);
                }
            }
            // The item's back color overrides the CSS background whether or not the frame is
            // nested.
            String sBackColor = itemView.getColorView();
            if (!TextUtils.isEmpty(sBackColor)) cssFrame.sBGColor = sBackColor;
        }

        applyBackgroundToFrame(bDisableVisible);
        // A root frame takes the given size as is; other frames resolve their CSS width and height
        // against the given (parent) size. The default string is "-1" (MATCH_PARENT) when the
        // value is exactly "100%" and "-2" (WRAP_CONTENT) otherwise.
        if (bRoot) {
            this.nRealWidth = nRealWidth;
            this.nRealHeight = nRealHeight;
        } else {
            this.nRealWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(cssFrame.width, String.valueOf(("100%".equals(cssFrame.width)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)), xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);

            this.nRealHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(cssFrame.height, String.valueOf(("100%".equals(cssFrame.height)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)), xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
        }

        // Only a bitmap background is recorded, sized by the resolved size after zoom.
        if (getBackground() instanceof BitmapDrawable) {
            if (lstBitmaps != null) {
                lstBitmaps.add(new FrameBitmapData(this, sFrameName, xoneApp.get().getExecutionPath(), cssFrame.imageBackground, Utils.getZoom(this.nRealWidth, nZoomX), Utils.getZoom(this.nRealHeight, nZoomY)));
            }
        }

        // The method's own nRealWidth and nRealHeight, the parent's size, are passed here rather
        // than the resolved fields, so percentages stay relative to the parent; existing params
        // are reused and mutated.
        ViewGroup.LayoutParams lp = getFrameLayoutParams(cssFrame, this, getLayoutParams(), nRealWidth, nRealHeight, nZoomX, nZoomY);
        setLayoutParams(lp);

        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) both become 0, which is what lets createView
        // accumulate nPredictedHeight for this page.
        nOriginalHeight = (lp.height >= 0) ? lp.height : 0;

    }

    /**
     * vMainParent must already be attached, because its parent is asked to stop ancestors from
     * intercepting touches. The nearest ContentFramePage above vMainParent is found, and all of
     * its other descendants get the enabled state !bEnabled. Showing a modal frame (true) disables
     * everything around it, and hiding it (false) enables it again.
     */
    public void setModalView(ContentFramePage vMainParent, boolean bEnabled) {
        vMainParent.getParent().requestDisallowInterceptTouchEvent(true);
        setEnabled(true);
        ContentFramePage vParent = findParent(vMainParent);
        if (vParent != null) propagateModalView(vMainParent, vParent, !bEnabled);
    }

    /**
     * Depth-first walk that skips vMainParent together with its whole subtree. IXoneView children
     * also get the external enabled flag so that their own logic sees the change.
     */
    public void propagateModalView(ContentFramePage vMainParent, ViewGroup vParent, boolean bEnabled) {
        int nCount = vParent.getChildCount();
        for (int i = 0; i < nCount; i++) {
            View vChild = vParent.getChildAt(i);
            if (!vChild.equals(vMainParent)) {
                if (vChild instanceof IXoneView)
                    ((IXoneView) vChild).setExternalEnabled(bEnabled);
                vChild.setEnabled(bEnabled);
                if (vChild instanceof ViewGroup)
                    propagateModalView(vMainParent, (ViewGroup) vChild, bEnabled);
            }
        }
    }


     /**
      * Starts from the parent of the given view and returns the first ContentFramePage ancestor,
      * or null once the top of the hierarchy is reached.
      */
     private ContentFramePage findParent(ViewParent vChild) {
        if (vChild.getParent() instanceof ContentFramePage) return (ContentFramePage) vChild.getParent();
        else if (vChild.getParent() == null) return null;
        else return findParent(vChild.getParent());
    }

    /**
     * Picks one background in priority order. An image, when set, is loaded from a local file or
     * by an async task for a URL. Without a border, an empty or comma-separated color uses a
     * vertical gradient, and a single color is painted solid. With borders on all four sides, it
     * uses a stroked GradientDrawable. With only some sides, it uses a ShapeDrawableBorder.
     */
    public void applyBackgroundToFrame(boolean bDisableVisible) {
        if (cssFrame == null) return;
        if (bDisableVisible)
            return;

        // A zero foreground color means none was set, so the border falls back to black.
        int nBorderColor = cssFrame.nForecolor != 0 ? cssFrame.nForecolor : Color.BLACK;
        int[] gradientColors = null;
        // Parses the company color and the frame color string into gradient stops; on a parse
        // failure the error is printed and gradientColors stays null.
        try{
            Vector<Integer> vColors = UtilsColors.getColorsFromString(getApp().getStringCompanyColor(), cssFrame.sBGColor);
            gradientColors = new int[vColors.size()];
            for ( int i = 0; i < vColors.size(); i++ ) {
                gradientColors[i] = vColors.get(i);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (!StringUtils.IsEmptyString(cssFrame.imageBackground)) {

            // A value that is not a URL is taken as a file name under the app name and execution
            // path and loaded at once; a URL is fetched by ContentBackgroundLoadAsyncTask into
            // "cache/media".
            if (!URLUtil.isValidUrl(cssFrame.imageBackground)) {
                @NonNull final IXoneAndroidApp app = getApp();
                ContentBackgroundLoadAsyncTask.setImageDrawable(this, Drawable.createFromPath(Utils.getFile(app.getAppName(), app.getExecutionPath(), cssFrame.imageBackground, false, 2).getAbsolutePath()));
            } else {
                new ContentBackgroundLoadAsyncTask(getContext(), this, cssFrame, false, "cache/media").execute();
            }
        } else {
            if (!cssFrame.bDrawBorder) {
                // A comma marks a list of colors, so both a list and an empty value go to the
                // gradient branch instead of a solid color.
                if (TextUtils.isEmpty(cssFrame.sBGColor) || cssFrame.sBGColor.contains("," )) {
                    setBackgroundColor(Color.TRANSPARENT);

                    GradientDrawable grad = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            gradientColors );

                    // GradientDrawable corner radii take eight values, an x and y radius for each
                    // of the four corners, each here twice nCornerRadius.
                    float[] radii = { cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2,
                            cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2};
                    grad.setCornerRadii(radii);
                    grad.setCornerRadius(cssFrame.nCornerRadius);
                    grad.setShape(GradientDrawable.RECTANGLE);
                    // Without a border the stroke width is 0, so only the fill shows.
                    grad.setStroke(0, nBorderColor);

                    setBackgroundDrawable(grad);

                } else setBackgroundColor(StringUtils.SafeToColor(cssFrame.sBGColor,0));

            } else {

                // All four border flags are needed for a single stroked rectangle; any missing
                // side goes to ShapeDrawableBorder.
                if ((cssFrame.bBorderLeft) && (cssFrame.bBorderTop) && (cssFrame.bBorderRight) && (cssFrame.bBorderBottom)) {
                    // A single color gives a solid fill with a stroke whose width is borderWidth
                    // converted by Utils.toPixels.
                    if (!TextUtils.isEmpty(cssFrame.sBGColor) && !cssFrame.sBGColor.contains(",")) {
                        GradientDrawable grad = new GradientDrawable();
                        grad.setColor(StringUtils.SafeToColor(cssFrame.sBGColor, 0));
                        float[] radii = {cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2,
                                cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2};
                        grad.setCornerRadii(radii);
                        grad.setCornerRadius(cssFrame.nCornerRadius);
                        grad.setShape(GradientDrawable.RECTANGLE);
                        grad.setStroke((int) Utils.toPixels(getContext(), cssFrame.borderWidth), nBorderColor);
                        setBackgroundDrawable(grad);
                    } else {
                        // Several colors give a vertical gradient with the same converted stroke
                        // width.
                        setBackgroundColor(Color.TRANSPARENT);

                        GradientDrawable grad = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                gradientColors );

                        float[] radii = { cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2,
                                cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius  * 2, cssFrame.nCornerRadius  * 2};
                        grad.setCornerRadii(radii);
                        grad.setCornerRadius(cssFrame.nCornerRadius);
                        grad.setShape(GradientDrawable.RECTANGLE);
                        grad.setStroke((int) Utils.toPixels(getContext(), cssFrame.borderWidth), nBorderColor);

                        setBackgroundDrawable(grad);

                    }
                } else {
                    setBackgroundColor(Color.TRANSPARENT);
                    // Each side flag is turned into 1 or 0 by getIntFromBool, and the first parsed
                    // color is the fill, so this branch relies on the color list having at least
                    // one entry.
                    setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), nBorderColor, gradientColors[0], XoneCSS.getIntFromBool(cssFrame.bBorderLeft), XoneCSS.getIntFromBool(cssFrame.bBorderTop), XoneCSS.getIntFromBool(cssFrame.bBorderRight), (int) Utils.toPixels(getContext(), XoneCSS.getIntFromBool(cssFrame.bBorderBottom))));
                }

            }
        }
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }


    /**
     * Reads the four "lpadding", "rpadding", "tpadding" and "bpadding" frame properties,
     * multiplies each by 10 and scales it from the base size to the screen size. It then applies
     * zoom, using width and nZoomX horizontally and height and nZoomY vertically. Any exception,
     * at reading or at any side's scaling, sets padding 1 on all sides and returns, so no partial
     * padding is applied.
     */
    public void applyPaddingToFrame(View vFrame, IXoneObject dataObject, String sFrameName) {
        double nLeft = 0;
        double nRight = 0;
        double nTop = 0;
        double nBottom = 0;
        try {
            nLeft = Utils.getDoubleValue(dataObject.NodePropertyValue("frame", sFrameName, "lpadding"), 0);
            nRight = Utils.getDoubleValue(dataObject.NodePropertyValue("frame", sFrameName, "rpadding"), 0);
            nTop = Utils.getDoubleValue(dataObject.NodePropertyValue("frame", sFrameName, "tpadding"), 0);
            nBottom = Utils.getDoubleValue(dataObject.NodePropertyValue("frame", sFrameName, "bpadding"), 0);
        } catch (Exception e) {
            e.printStackTrace();
            vFrame.setPadding(1, 1, 1, 1);
            return;
        }
        // The product is truncated by the int cast: for example, an lpadding of 1.25 gives 12.5
        // and then 12 before scaling.
        nLeft = nLeft * 10;
        int paddingLeft;
        try {
            paddingLeft = Utils.getRelativeDimension((int) (nLeft), xoneApp.get().getBaseWidth(), this.nScreenWidth);
            paddingLeft = Utils.getZoom(paddingLeft, nZoomX);
        } catch (Exception e) {
            e.printStackTrace();
            vFrame.setPadding(1, 1, 1, 1);
            return;
        }
        nTop = nTop * 10;
        int paddingTop;
        try {
            paddingTop = Utils.getRelativeDimension((int) (nTop), xoneApp.get().getBaseHeight(), this.nScreenHeight);
            paddingTop = Utils.getZoom(paddingTop, nZoomY);
        } catch (Exception e) {
            e.printStackTrace();
            vFrame.setPadding(1, 1, 1, 1);
            return;
        }
        nRight = nRight * 10;
        int paddingRight;
        try {
            paddingRight = Utils.getRelativeDimension((int) (nRight), xoneApp.get().getBaseWidth(), this.nScreenWidth);
            paddingRight = Utils.getZoom(paddingRight, nZoomX);
        } catch (Exception e) {
            e.printStackTrace();
            vFrame.setPadding(1, 1, 1, 1);
            return;
        }
        nBottom = nBottom * 10;
        int paddingBottom;
        try {
            paddingBottom = Utils.getRelativeDimension((int) (nBottom), xoneApp.get().getBaseHeight(), this.nScreenHeight);
            paddingBottom = Utils.getZoom(paddingBottom, nZoomY);
        } catch (Exception e) {
            e.printStackTrace();
            vFrame.setPadding(1, 1, 1, 1);
            return;
        }
        // The padding goes on vFrame, not on this page, although createView and refreshView pass
        // this page.
        vFrame.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }


    /**
     * Resolves width and height as initContentFrame does, with MATCH_PARENT or WRAP_CONTENT
     * fallbacks. With no existing params it creates a new instance whose type matches vFrame,
     * checking LinearLayout, FrameLayout and then RelativeLayout; with existing params it
     * overwrites width and height, keeping their rules and gravity.
     */
    @NonNull
    public ViewGroup.LayoutParams getFrameLayoutParams(XoneCSSFrame cssFrame, ViewGroup vFrame, ViewGroup.LayoutParams lp, int nRealWidth, int nRealHeight, int nZoomX, int nZoomY) {

        String sWidth = XoneCSS.getStringValueFromMultiplesValues(cssFrame.width, String.valueOf(("100%".equals(cssFrame.width)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(cssFrame.height, String.valueOf(("100%".equals(cssFrame.height)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        int nWidth = Utils.getDimensionFromString(getContext(), sWidth, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
        int nHeight = Utils.getDimensionFromString(getContext(), sHeight, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);

        if (lp == null) {
            if (vFrame instanceof LinearLayout) lp = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
            else if (vFrame instanceof FrameLayout) lp = new FrameLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
            else if (vFrame instanceof RelativeLayout) lp = new RelativeLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        } else {
            lp.width = Utils.getZoom(nWidth, nZoomX);
            lp.height = Utils.getZoom(nHeight, nZoomY);
        }

        // Margins are set only when the params support them; each side is resolved against the
        // real size and screen size, horizontal with base width and vertical with base height, and
        // then zoomed.
        if (lp instanceof ViewGroup.MarginLayoutParams) {

            int nLeftMargin = Utils.getMarginFromString(getContext(), cssFrame.lMargin, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
            nLeftMargin = Utils.getZoom(nLeftMargin, nZoomX);

            int nTopMargin = Utils.getMarginFromString(getContext(), cssFrame.tMargin, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
            nTopMargin = Utils.getZoom(nTopMargin, nZoomY);

            int nRightMargin = Utils.getMarginFromString(getContext(), cssFrame.rMargin, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
            nRightMargin = Utils.getZoom(nRightMargin, nZoomX);

            int nBottomMargin = Utils.getMarginFromString(getContext(), cssFrame.bMargin, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
            nBottomMargin = Utils.getZoom(nBottomMargin, nZoomY);

            ((ViewGroup.MarginLayoutParams) lp).setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
        }

        // Reached only when no params were passed and vFrame is none of the three layout types.
        if (lp == null) throw new NullPointerException("Error in getFrameLayoutParams(): Cannot obtain LayoutParams instance");
        return lp;
    }


    /**
     * Like getFrameLayoutParams, but it always builds FrameLayout params and adds the float offset
     * to the left and top margins. The offset subtracts nZoom / 100 / 2 in integer math: with
     * nZoomX 100 this gives 0, so the full nLeft is added, and with nZoomX 250 it gives 1, so
     * nLeft - 1 is added.
     */
    private FrameLayout.LayoutParams getFloatFrameLayoutParams(Context context, XoneCSSFrame cssFrame, int nRealWidth, int nRealHeight, int nLeft, int nTop, int nZoomX, int nZoomY) {

        String sWidth = XoneCSS.getStringValueFromMultiplesValues(cssFrame.width, String.valueOf(("100%".equals(cssFrame.width)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(cssFrame.height, String.valueOf(("100%".equals(cssFrame.height)) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));
        int nWidth = Utils.getDimensionFromString(context, sWidth, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
        int nHeight = Utils.getDimensionFromString(context, sHeight, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        int nLeftMargin = Utils.getMarginFromString(getContext(), cssFrame.lMargin, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
        nLeftMargin = Utils.getZoom(nLeftMargin, nZoomX);
        int nTopMargin = Utils.getMarginFromString(getContext(), cssFrame.tMargin, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
        nTopMargin = Utils.getZoom(nTopMargin, nZoomY);
        int nRightMargin = Utils.getMarginFromString(getContext(), cssFrame.rMargin, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
        nRightMargin = Utils.getZoom(nRightMargin, nZoomX);
        int nBottomMargin = Utils.getMarginFromString(getContext(), cssFrame.bMargin, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
        nBottomMargin = Utils.getZoom(nBottomMargin, nZoomY);
        int nParentLeftMargin = (int) ((float) nLeft - nZoomX / 100 / 2);
        int nParentTopMargin = (int) ((float) nTop - nZoomY / 100 / 2);
        lp.setMargins(nLeftMargin + nParentLeftMargin, nTopMargin + nParentTopMargin, nRightMargin, nBottomMargin);
        return lp;
    }


    /**
     * Resolves the "left" and "top" strings against the given real size and places the view with
     * top-start gravity, so that the margins act as offsets. A zorder from 0 up to the child count
     * minus one is used as the insertion index, for example 0 puts the view first, before its
     * siblings. Any other zorder appends it.
     */
    public void addFloatView(View vFrame, XoneCSSFrame cssFrame, String sLeft, String sTop, int nRealWidth, int nRealHeight, int nZoomX, int nZoomY) {
        // Evaluate left and top properties
        int nLeft = Utils.getDimensionFromString(getContext(), sLeft, xoneApp.get().getBaseWidth(), nRealWidth, nScreenWidth);
        int nTop = Utils.getDimensionFromString(getContext(), sTop, xoneApp.get().getBaseHeight(), nRealHeight, nScreenHeight);
        FrameLayout.LayoutParams lp = getFloatFrameLayoutParams(getContext(), cssFrame, nRealWidth, nRealHeight, nLeft, nTop, nZoomX, nZoomY);
        lp.gravity = Gravity.START|Gravity.TOP;
        if ((cssFrame.zorder >= 0) && (cssFrame.zorder < getChildCount())) addView(vFrame, cssFrame.zorder, lp);
        else addView(vFrame, lp);
    }


    /**
     * A LinearLayout parent keeps the child's params, or wrap-content when it has none. A
     * RelativeLayout parent chains the child with crParams. The first child becomes the row top
     * and resets the indices. A child in the same row goes RIGHT_OF the last id, and BELOW the
     * previous row when there is one. A new row goes BELOW the last top. Other parent types
     * receive nothing.
     */
    public void addViewToParent(ViewGroup vParent, View vChild, boolean bNewRow, ContentItemRelativeParameters crParams) {
        if (vParent instanceof LinearLayout) {
            ViewGroup.LayoutParams lp;
            ViewGroup.LayoutParams orig = vChild.getLayoutParams();
            if (orig == null) {
                lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            } else lp = orig;
            vParent.addView(vChild, lp);
        } else if (vParent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = toRelativeLayoutParams(vChild.getLayoutParams());
            if (vParent.getChildCount() == 0) {
                crParams.idTop = vChild.getId();
                crParams.idRowTop = 0;
                crParams.startIndex = 0;
                crParams.endIndex = 0;
                crParams.heightId = 0;
            } else {
                if (!bNewRow) {
                    // A checkbox in a row becomes the height reference that createView uses to
                    // align the other views of that row.
                    if (vChild instanceof XOneCheckBox) crParams.heightId = vChild.getId();
                    lp.addRule(RelativeLayout.RIGHT_OF, crParams.lastID);
                    if (crParams.idRowTop != 0) lp.addRule(RelativeLayout.BELOW, crParams.idRowTop);
                    crParams.idTop = vChild.getId();
                    // getChildCount is read on this page before addView, so when vParent is this
                    // page it is the index the child is about to take.
                    crParams.endIndex = getChildCount();
                } else {
                    lp.addRule(RelativeLayout.BELOW, crParams.idTop);
                    crParams.idTop = vChild.getId();
                    // A new row starts and ends at the index the child will take; for example, a
                    // second top-level child added at count 1 sets both to 1 and clears the height
                    // reference.
                    crParams.startIndex = getChildCount();
                    crParams.endIndex = getChildCount();
                    crParams.heightId = 0;
                }
            }
            vParent.addView(vChild, lp);
        }
    }

    /**
     * Returns the child's own RelativeLayout params when it has them, so added rules change the
     * child's params in place. Margin params are copied with their margins, other params keep only
     * width and height, and a missing one becomes wrap-content.
     */
    private RelativeLayout.LayoutParams toRelativeLayoutParams(ViewGroup.LayoutParams orig) {

        if (orig == null) {
            return new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        if (orig instanceof RelativeLayout.LayoutParams) {
            return (RelativeLayout.LayoutParams) orig;
        }

        if (orig instanceof ViewGroup.MarginLayoutParams) {
            return new RelativeLayout.LayoutParams( (ViewGroup.MarginLayoutParams) orig);
        }

        return new RelativeLayout.LayoutParams(orig);

    }

    /**
     * Builds the cell animation from the owner collection's "cell-animation" property, with a
     * delay from "cell-animation-delay" that falls back to 300 when SafeToInt cannot parse it. An
     * empty name returns early and leaves any earlier animation in place.
     */
    private void addAnimation(@NonNull IXoneObject dataObject) throws Exception {
        final IXoneCollection ownerCollection = dataObject.getOwnerCollection();
        final String sAnimation = ownerCollection.CollPropertyValue("cell-animation");

        if (TextUtils.isEmpty(sAnimation)) {
            return;
        }

        final int nDelay = NumberUtils.SafeToInt(ownerCollection.CollPropertyValue("cell-animation-delay"), 300);
        this.animation = TransitionManager.createAnimation(getContext(), sAnimation, nDelay);
    }

    public void runAnimation() {
        if (animation == null) {
            return;
        }

        startAnimation(animation);
    }

    /**
     * Builds with selected-item decoration enabled.
     */
    public void createView(IXoneObject dataObject, IXoneCSSBaseObject item, int nRealWidth, int nRealHeight, int nLeftAdjust, int nTopAdjust, boolean bShow, int nMode,  boolean bWithData, int nZoomX, int nZoomY, boolean bRoot) throws Exception {
        createView(dataObject, item, nRealWidth, nRealHeight, nLeftAdjust, nTopAdjust, bShow, nMode, bWithData, nZoomX, nZoomY, bRoot, true);
    }

    /**
     * Stores the object, resolves the frame CSS, then applies gravity, padding and animation
     * before walking the keys in order. Each horizontal run gets its own LinearLayout row. A
     * container key becomes a nested page built with bRoot and decoration off. Any other key
     * becomes a field view that is filled at once or queued on the dispatcher. An exception from
     * any key stops the build with bIsCreated still false.
     */
    public void createView(IXoneObject dataObject, IXoneCSSBaseObject item, int nRealWidth, int nRealHeight, int nLeftAdjust, int nTopAdjust, boolean bShow, int nMode,  boolean bWithData, int nZoomX, int nZoomY, boolean bRoot, boolean bShowSelectedItem) throws Exception {
        this.dataObject = dataObject;
        this.bShowSelectedItem = bShowSelectedItem;
        this.bIsCreated = false;
        sFrameName = dataLayout.getPropData().getPropName();
        // A non-frame or null item leaves cssFrame as it was, so initContentFrame resolves it.
        if (item instanceof XoneCSSFrame) cssFrame = (XoneCSSFrame) item;
        initContentFrame(dataObject, nRealWidth, nRealHeight, nZoomX, nZoomY, bRoot);

        if (cssFrame != null) ControlsUtils.applyGravityToView(this, cssFrame.Align);
        applyPaddingToFrame(this, dataObject, sFrameName);
        addAnimation(dataObject);

        // Local target that points either at this page or at the current horizontal row; it hides
        // the vParent field inside this method.
        ViewGroup vParent = this;
        ContentItemRelativeParameters crParams = new ContentItemRelativeParameters();
        boolean bNewRow = true;
        if (dataLayout != null) {
            List<String> keys = dataLayout.getOrderedKeys();
            int nKeys = keys.size();
            for (int i = 0; i < nKeys; i++ ) {
                String sKey = keys.get(i);
                XoneDataLayout frameLayout = dataLayout.get(sKey);
                String sPropName = frameLayout.getPropData().getPropName();
                // A horizontal key at the start of a row opens a horizontal LinearLayout added to
                // this page as one row item; later horizontal keys go into it until a
                // non-horizontal key closes the row.
                if ((frameLayout.isHorizontalLayout()) && (bNewRow)) {
                    vParent = new LinearLayout(getContext());
                    ((LinearLayout) vParent).setOrientation(LinearLayout.HORIZONTAL);
                    vParent.setId(xoneApp.get().getId());
                    ControlsUtils.applyGravityToView(vParent, cssFrame.Align);
                    vParent.setPadding(0, 0, 0, 0);
                    addViewToParent(this, vParent, bNewRow, crParams);
                    bNewRow = false;
                }
                boolean bHidden = false;
                if (dataObject instanceof IDynamicLayout) bHidden = ((IDynamicLayout) dataObject).isHidden(sPropName);
                if (frameLayout.isContainer()) {
                    @SuppressWarnings("ConstantConditions")
                    ContentFramePage subFrame = ContentFramePage.getNewContentFramePage(getContext(), frameLayout.isScrollable());
                    // The nested page shares the handler, enclosing content, object id and screen
                    // size; it is modal if its "modal" frame property is true or this page is
                    // modal.
                    subFrame.setData(this.handler, frameLayout, this.vParent, getObjectId(), nScreenWidth, nScreenHeight, nFactor > 1 ? 2 : 1, StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", sPropName, "modal"),false) || bModal, this.bShowSelectedItem, nZoomX, nZoomY);
                    // A hidden nested page is attached but never built, so its cssFrame stays
                    // null; a visible one is sized against this page's resolved size.
                    if (!bHidden) subFrame.createView(
                            dataObject,
                            (dataObject instanceof IListItem) ? ((IListItem) dataObject).getFrameItem(sPropName) : null,
                            this.nRealWidth,
                            this.nRealHeight,
                            nLeftAdjust,
                            nTopAdjust,
                            bShow,
                            nMode,
                            bWithData,
                            nZoomX,
                            nZoomY,
                            false,
                            false);

                    // A floating frame is placed on this page at its left and top offsets whatever
                    // the current row is; other frames join the current row through
                    // addViewToParent.
                    if (StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", sPropName, "floating"),false)) {
                        String sLeft = XoneCSS.getStringValueFromMultiplesValues(dataObject.NodePropertyValue("frame", sPropName, "left"), "0");
                        String sTop = XoneCSS.getStringValueFromMultiplesValues(dataObject.NodePropertyValue("frame", sPropName, "top"), "0");
                        addFloatView(subFrame, subFrame.getCSSFrame(), sLeft, sTop, this.nRealWidth, this.nRealHeight, nZoomX, nZoomY);
                    } else addViewToParent(vParent, subFrame, bNewRow, crParams);
                    // Nested pages become the RIGHT_OF anchor even when hidden, unlike hidden
                    // fields.
                    crParams.lastID = subFrame.getId();
                    // A hidden modal frame releases its modal state, and a visible one takes it.
                    // Only visible frames that start a row add their predicted height, and only
                    // when this page's own height is not fixed.
                    if (bHidden) {
                        subFrame.setVisibility(View.GONE);
                        if (StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", sPropName, "modal"),false))
                            setModalView(subFrame, false);
                    } else {
                        subFrame.setVisibility(View.VISIBLE);
                        if ((bNewRow) && (nOriginalHeight == 0))
                            nPredictedHeight += subFrame.getPredictedHeight();
                        if (StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", sPropName, "modal"),false))
                            setModalView(subFrame, true);
                    }
                } else {
                    // The view is tagged with its prop name for refreshView and added before it is
                    // filled, so that its parent is known during creation.
                    View baseView = XoneViewFactory.getViewInstance(getContext(), dataObject, sPropName);
                    baseView.setId(xoneApp.get().getId());
                    baseView.setTag(sPropName);
                    addViewToParent(vParent, baseView, bNewRow, crParams);
                    // A hidden field is added but not filled, and it does not become the RIGHT_OF
                    // anchor, so the next field lines up after the last visible one.
                    if (!bHidden) {
                        crParams.lastID = baseView.getId();
                        // When a dispatcher exists and the field's "show-async" property is not
                        // false, with true as the default, filling is queued as a DispatcherStruc;
                        // otherwise it happens synchronously below. The last key is flagged in
                        // both cases.
                        IXoneViewDispatcher dispatcher = this.vParent == null ? null : this.vParent.getXoneActivity().getDispatcher();
                        if (dispatcher != null && StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-async"),true)) {

                            DispatcherStruc dispatcherStruc;
                            dispatcherStruc = new DispatcherStruc(
                                    baseView,
                                    getContext(),
                                    xoneApp.get(),
                                    dataObject.FieldPropertyValue(sPropName, "group"),
                                    this.vParent,
                                    dataObject,
                                    frameLayout,
                                    true,
                                    true,
                                    (i == keys.size()-1),
                                    bShow,
                                    this.nRealWidth,
                                    this.nRealHeight,
                                    nScreenWidth,
                                    nScreenHeight,
                                    nZoomX,
                                    nZoomY,
                                    nFactor,
                                    lstBitmaps );

                            dispatcher.AddAction(dispatcherStruc);
                        } else {
                            try {
                                @SuppressWarnings("ConstantConditions")
                                IXoneCSSBaseObject xoneCSSBaseObject = dataObject instanceof IListItem ? ((IListItem) dataObject).getItem(sPropName) : null;
                                ((IXoneView) baseView).createView(getContext(), xoneApp.get(), this.vParent, dataObject, frameLayout, true, true, (i == keys.size()-1), bShow, xoneCSSBaseObject,
                                        this.nRealWidth, this.nRealHeight,
                                        nScreenWidth, nScreenHeight,
                                        nFactor, lstBitmaps,
                                        nZoomX, nZoomY );

                                // A view left with id 0 gets a fresh one, because the
                                // RelativeLayout rules that use it as an anchor need a real id.
                                if (baseView.getId() == 0) baseView.setId(xoneApp.get().getId());
                            } catch (Exception e) {
                                final ViewParent parent = baseView.getParent();
                                if (parent instanceof ViewGroup) {
                                    final ViewGroup parentGroup = (ViewGroup) parent;
                                    parentGroup.removeView(baseView);
                                }
                                throw LayoutException.newInstance(frameLayout, dataObject, e);
                            }
                        }
                    } else
                        baseView.setVisibility(View.GONE);
                }
                // A non-horizontal key closes the row. When the row spans more than one child
                // index and has a checkbox, every other child in that index range is given
                // ALIGN_TOP and ALIGN_BOTTOM to the checkbox. For example, start 1, end 3 and a
                // checkbox at index 2 align children 1 and 3 to it.
                if (!frameLayout.isHorizontalLayout()) {
                    crParams.idRowTop = crParams.idTop;
                    if ((crParams.startIndex < crParams.endIndex) && (crParams.heightId != 0)) {
                        for (int idx = crParams.startIndex; idx <= crParams.endIndex; idx++) {
                            View cView = getChildAt(idx);
                            if ((crParams.heightId != 0) && (cView.getId() != crParams.heightId)) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cView.getLayoutParams();
                                lp.addRule(RelativeLayout.ALIGN_TOP, crParams.heightId);
                                lp.addRule(RelativeLayout.ALIGN_BOTTOM, crParams.heightId);
                                cView.setLayoutParams(lp);
                            }
                        }
                    }
                    vParent = this;
                    bNewRow = true;
                } else bNewRow = false;
            }
        }
        // Reached only when every key has been handled.
        bIsCreated = true;
    }

    /**
     * Returns null without a data object, the cached ID for a ListItemCachedV3, or else the
     * trimmed string id, falling back to getId() when that string is empty. Checked exceptions are
     * wrapped in RuntimeException, while runtime exceptions are rethrown as they are.
     */
    @Override
    public Object getObjectId() {
        if (dataObject == null) return null;
        try {
            if (dataObject instanceof ListItemCachedV3) {
                return ((ListItemCachedV3) dataObject).getID();
            } else {
                String sId = dataObject.GetObjectIdString();
                if (!TextUtils.isEmpty(sId)) return sId.trim();
                return dataObject.getId();
            }
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw ((RuntimeException) e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void setObjectId(Object objectId) {
    }


    /**
     * A null or empty set means that everything is refreshed; otherwise only names in the set are.
     * For example, with {"name"}, "name" gives true and "age" gives false.
     */
    public boolean checkifFieldRefresh (String sProp, HashSet<String> setFieldRefresh) {
        if ((setFieldRefresh == null) || (setFieldRefresh.size() == 0)) {
            return true;
        } else {
            if (setFieldRefresh.contains(sProp)) return true;
        }
        return false;
    }

    /**
     * Refreshes with the frame CSS currently held.
     */
    public void refreshView(IXoneObject dataObject, int nRealWidth, int nRealHeight, int nLeftAdjust, int nTopAdjust, boolean bShow, int nMode, boolean bWithData, int nZoomX, int nZoomY, HashSet<String> setFieldRefresh) throws Exception {
        refreshView(dataObject, cssFrame, nRealWidth, nRealHeight, nLeftAdjust, nTopAdjust, bShow, nMode, bWithData, nZoomX, nZoomY, setFieldRefresh);
    }

    /**
     * Restyles this frame only when its own name passes checkifFieldRefresh, then walks the keys.
     * Nested pages are always recursed into and decide for themselves. Fields are refreshed when
     * their own name passes or when this frame was restyled.
     */
    public void refreshView(IXoneObject dataObject, IXoneCSSBaseObject item, int nRealWidth, int nRealHeight, int nLeftAdjust, int nTopAdjust, boolean bShow, int nMode, boolean bWithData, int nZoomX, int nZoomY, HashSet<String> setFieldRefresh) throws Exception {
        this.dataObject = dataObject;
        String sPropName = dataLayout.getPropData().getPropName();

        boolean bRefresh = checkifFieldRefresh(sPropName, setFieldRefresh);
        if (bRefresh) {
            // CSS source in priority order: the given frame item, then the list item's cached
            // frame when it is non-null, then the current cssFrame, and a new one only if none
            // exists.
            if (item instanceof XoneCSSFrame) {
                cssFrame = (XoneCSSFrame) item;
                XoneCSS.fillEvaluatedProps(dataObject, cssFrame, sPropName);
            } else {
                if (dataObject instanceof IListItem) {
                    XoneCSSFrame vObjectFrame = (XoneCSSFrame) ((IListItem) dataObject).getFrameItem(dataLayout.getPropData().getPropName());
                    if (vObjectFrame != null) {
                        cssFrame = vObjectFrame;
                        XoneCSS.fillEvaluatedProps(dataObject, cssFrame, sPropName);
                    }
                }
            }
            if (cssFrame == null) cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName());
            if (dataObject instanceof IDynamicLayout)
                bDisableVisible = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName);
            // Unlike initContentFrame, this clears bDrawBorder when the item has no border color,
            // so a deselected top-level item loses its border; it is not gated by
            // bShowSelectedItem.
            if ((dataObject instanceof IListItem) && (bIsRootFrame)) {
                IListItem itemView = (IListItem) dataObject;
                if ((getParent() == null) || (!(getParent() instanceof ContentFramePage))) {
                    if (itemView.getBorderColor() != 0) {
                        cssFrame.nForecolor = itemView.getBorderColor();
                        cssFrame.bDrawBorder = true;
                        setPadding(0,0,0,0);
                    } else cssFrame.bDrawBorder = false;
                }
                String sBackColor = itemView.getColorView();
                if (!TextUtils.isEmpty(sBackColor)) cssFrame.sBGColor = sBackColor;
            }
            applyBackgroundToFrame(bDisableVisible);
            if (cssFrame != null) ControlsUtils.applyGravityToView(this, cssFrame.Align);
            applyPaddingToFrame(this, dataObject, sPropName);
        }
        // The predicted height restarts from the fixed height even when this frame was not
        // restyled, and the walk below adds to it again.
        nPredictedHeight = nOriginalHeight;

        boolean bNewRow = true;
        if (dataLayout != null) {
            List<String> keys = dataLayout.getOrderedKeys();
            int nKeys = keys.size();
            for (int i = 0; i < nKeys; i++) {
                String sKey = keys.get(i);
                XoneDataLayout cLayout = dataLayout.get(sKey);
                PropData vProp = cLayout.getPropData();
                // A horizontal key clears bNewRow, and a non-horizontal key sets it back at the
                // end of the iteration, so only frames that start a row add height.
                if (cLayout.isHorizontalLayout()) {
                    if (bNewRow) bNewRow = false;
                }
                if (cLayout.isContainer()) {
                    String sFrame = cLayout.getPropData().getPropName();
                    // Nested pages are found by the tag setData gave them; a frame with no
                    // matching view is skipped.
                    ContentFramePage cChild = (ContentFramePage) findViewWithTag("##FRAME##" + sFrame);
                    if (cChild != null) {
                        if (nMode == 1) {
                            @SuppressWarnings("ConstantConditions")
                            IXoneCSSBaseObject xoneCSSBaseObject = dataObject instanceof IListItem ? ((IListItem) dataObject).getFrameItem(vProp.getPropName()) : null;
                            cChild.refreshView(
                                    dataObject,
                                    xoneCSSBaseObject,
                                    this.nRealWidth,
                                    this.nRealHeight,
                                    nLeftAdjust,
                                    nTopAdjust,
                                    bShow,
                                    nMode,
                                    bWithData,
                                    nZoomX,
                                    nZoomY,
                                    setFieldRefresh);
                        } else {
                            @SuppressWarnings("ConstantConditions")
                            IXoneCSSBaseObject xoneCSSBaseObject = dataObject instanceof IListItem ?
                                    ((IListItem) dataObject).getFrameItem(vProp.getPropName()) : null;

                            cChild.refreshView(
                                    dataObject,
                                    xoneCSSBaseObject,
                                    this.nRealWidth,
                                    this.nRealHeight,
                                    nLeftAdjust,
                                    nTopAdjust,
                                    bShow,
                                    nMode,
                                    bWithData,
                                    nZoomX,
                                    nZoomY,
                                    setFieldRefresh);

                        }
                        // Hidden state is evaluated through this page's layout node; a hidden
                        // modal frame releases modal state only while it is still visible, and a
                        // visible modal frame reasserts it.
                        boolean bHidden = false;
                        if (dataObject instanceof IDynamicLayout)
                            bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sFrame);
                        if (bHidden) {
                            if ((StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", cLayout.getPropData().getPropName(), "modal"), false))
                                    && (cChild.getVisibility() == View.VISIBLE))
                                setModalView(cChild, ! true);
                        } else {
                            if (StringUtils.ParseBoolValue(dataObject.NodePropertyValue("frame", cLayout.getPropData().getPropName(), "modal"), false))
                                setModalView(cChild, !false);
                            if (bNewRow) {
                                nPredictedHeight += cChild.getPredictedHeight();
                            }
                        }

                        // Visibility changes are animated through the enclosing content unless it
                        // is a collection list view or null.
                        if (!(vParent instanceof ICollectionListView)) {
                            if (vParent != null) vParent.animateFrame(getContext(), cChild, dataObject, sFrame, bHidden, cChild.getVisibility());
                        }
                    }
                } else if (checkifFieldRefresh(cLayout.getPropData().getPropName(), setFieldRefresh) || (bRefresh)) {
                    // Views are found by their prop-name tag, and only IXoneView instances are
                    // refreshed.
                    View baseView = findViewWithTag(cLayout.getPropData().getPropName());
                    if (baseView instanceof IXoneView) {
                        // Refresh gets mode 1 on both branches, and the CSS item comes from the
                        // list item's cached item when the object is a list item.
                        if (nMode == 1) {
                            @SuppressWarnings("ConstantConditions")
                            IXoneCSSBaseObject xoneCSSBaseObject = dataObject instanceof IListItem ? ((IListItem) dataObject).getItem(vProp.getPropName()) : null;
                            ((IXoneView) baseView).Refresh(getContext(), xoneApp.get(), vParent, dataObject, cLayout, bShow, xoneCSSBaseObject, this.nRealWidth, this.nRealHeight, nScreenWidth, nScreenHeight, nMode, lstBitmaps, nZoomX, nZoomY);
                        } else {
                            @SuppressWarnings("ConstantConditions")
                            IXoneCSSBaseObject xoneCSSBaseObject = dataObject instanceof IListItem ? ((IListItem) dataObject).getItem(vProp.getPropName()) : null;
                            ((IXoneView) baseView).Refresh(getContext(), xoneApp.get(), vParent, dataObject, cLayout, bShow, xoneCSSBaseObject, this.nRealWidth, this.nRealHeight, nScreenWidth, nScreenHeight, 1, lstBitmaps, nZoomX, nZoomY);                        }
                    }
                }
                if (!cLayout.isHorizontalLayout()) bNewRow = true;
            }
        }
    }

    /**
     * Used by a parent page to add up the heights of its rows.
     */
    public int getPredictedHeight() {
        return nPredictedHeight;
    }

    /**
     * Null until createView or refreshView resolves it, as for a nested page that was hidden at
     * build time.
     */
    public XoneCSSFrame getCSSFrame() {
        return cssFrame;
    }

    /**
     * Returns the context when it is an Activity, or the base context of a single
     * ContextThemeWrapper; other contexts throw. The casts are unchecked, so T must match the real
     * activity.
     */
    public <T extends XoneBaseActivity> T getActivity() {
        final Context context = getContext();

        if (context instanceof Activity) {
            return (T) context;
        }

        if (!(context instanceof ContextThemeWrapper)) {
            throw new UnsupportedOperationException("Cannot get base activity");
        }

        return (T) ((ContextThemeWrapper) context).getBaseContext();
    }

    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Null until createView has set the frame name.
     */
    @Override
    public String getName() {
        return sFrameName;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }
}
