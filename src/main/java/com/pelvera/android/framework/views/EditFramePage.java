/*
 * Builds and maintains a scriptable Android frame view that lays out the child frames and fields a
 * XoneDataLayout describes for one data object. initEditFrame must run first: it reads the frame's
 * CSS, computes its real size, margins and background, and registers its script events. createView
 * then builds an inner vertical LinearLayout, inside a scroll view when the layout is scrollable,
 * and recursively creates child EditFramePage instances and field views. refreshView and
 * refreshThisView later re-read the properties and refresh only what the given name set selects,
 * while nRealWidth, nRealHeight and the zoom factors flow down to children as their maximum sizes.
 * Touch handling covers drag start, double-tap full screen and click or scroll script events, and
 * a modal frame disables everything else in its enclosing frame or group.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.EditFramePageBackgroundLoadTask;
import com.pelvera.android.framework.behaviors.MoveBehavior;
import com.pelvera.android.framework.behaviors.PatchedSwipeDismissBehavior;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.listeners.LoseFocusClickListener;
import com.pelvera.android.framework.listeners.OnViewDismissListener;
import com.pelvera.android.framework.runnables.SetModalViewRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnScroll;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IScrollViewListener;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * The frame is its own scroll and click listener: onScrollChanged receives callbacks from the
 * scroll container built in createView, and onClick is installed by initEditFrame only when the
 * data object defines an onclick event for this frame.
 */
@ScriptAllowed
public class EditFramePage extends FrameLayout implements IXoneViewContainer, IScrollViewListener.OnScrollChangedListener, View.OnClickListener {

    /**
     * Frame node property names read in createView: drag-area and drop-target decide how the frame
     * takes part in drag and drop; drop-target is also the ClipData label used when a drag starts.
     */
    public static final String DRAG_AREA = "drag-area";
    public static final String DROP_TARGET = "drop-target";

    /**
     * Parsed in createView into bBlendColor, which callers read through getBlendColor.
     */
    public static final String BLEND_COLOR = "blend-bgcolor-with-image";

    /**
     * drag-enable turns on dragging in onTouchEvent; ignore-touch-on-transparent-area enables the
     * mask test in isTouchInTransparentArea.
     */
    public static final String DRAG_ENABLE = "drag-enable";
    public static final String IGNORE_TOUCH = "ignore-touch-on-transparent-area";

    /**
     * Style values for this frame, rebuilt from the data object in initEditFrame and
     * refreshThisView; getGroupNodeValues and setBackground write into it directly before the
     * format is applied again.
     */
    private XoneCSSFrame cssFrame;
    private XoneDataLayout dataLayout;
    private IXoneObject dataObject;
    /**
     * Size the frame really uses after CSS parsing and zoom; these values become the maximum width
     * and height handed to child frames and fields.
     */
    private int nRealWidth, nRealHeight;
    /**
     * Limits given by the parent; percentage and fallback dimensions of this frame are resolved
     * against them.
     */
    private int nMaxWidth, nMaxHeight;
    /**
     * Raw drop-target value normalized with SafeToString in createView; it is used as the ClipData
     * label when a drag starts and returned by getDropTarget.
     */
    private String sDropTarget;
    /**
     * Zoomed margins computed by getFrameLayoutParams and exposed through the getRealXxxMargin
     * getters.
     */
    private int nRealLeftMargin, nRealTopMargin, nRealBottomMargin, nRealRightMargin;
    /**
     * Scroll view created only for scrollable layouts; it stays null otherwise, and scrollBy then
     * does nothing.
     */
    private ViewGroup vScrollContainer;
    /**
     * Vertical container holding every child frame and field; it exists only after createView, so
     * setModalView and refreshView test it to know whether the content was built.
     */
    private LinearLayout vMainView;

    private IEditBaseContent vParent;
    /**
     * Explicit layout height in pixels, or 0 when the height is MATCH_PARENT or WRAP_CONTENT;
     * createView sums child heights into nPredictedHeight only when this is 0.
     */
    private int nOriginalHeight;
    /**
     * Height the frame expects to take when stacked vertically, rebuilt in createView and
     * refreshView starting from nOriginalHeight and growing with visible children outside
     * horizontal rows.
     */
    private int nPredictedHeight;
    /**
     * Handed to child fields and dispatcher actions and read by performBitmapQuality;
     * initEditFrame sets it to null.
     */
    private List<FrameBitmapData> lstBitmaps;

    /**
     * Passed to fields; child frames receive 2 when this is above 1 and 1 otherwise, and
     * refreshView uses a value other than 1 to refresh fields at factor 1 while swallowing their
     * errors.
     */
    private int nFactor;
    /**
     * Time of the previous ACTION_DOWN for double-tap detection; -1 means no first tap is pending.
     */
    private long nLastTouchTime;
    /**
     * Most recent ACTION_DOWN, passed to the onclick script event as the touch that started the
     * click.
     */
    private MotionEvent lastDownEvent;

    /**
     * bHasApplyFormat turns true only when applyFormatToFrame ran with the frame visible;
     * refreshView checks it to format a frame that was created hidden.
     */
    private boolean bAllowDrag, bIgnoreTouch, bHasApplyFormat, bDragArea;
    /**
     * Mask read by isTouchInTransparentArea; pixels with zero alpha count as transparent.
     */
    private Bitmap bitmapMask;

    /**
     * Index of the data object within its owner collection, set by initEditFrame when the object
     * has a collection.
     */
    private Object objectId;

    /**
     * bModal is the parsed modal property; sModal keeps the raw text so isModalFrame can treat an
     * empty value as not modal.
     */
    private boolean bModal;
    private String sModal;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * Set from the zoom-allowed property; when true a double tap shows the frame full screen.
     */
    private boolean bZoomAllowed;
    /**
     * Zoom factors applied through Utils.getZoom to every computed size, margin, padding and
     * elevation.
     */
    private int nZoomX;
    private int nZoomY;

    /**
     * Set at the start of createView, so a second call refreshes instead of building the content
     * again.
     */
    private boolean bIsCreated;
    private boolean bBlendColor;
    /**
     * True when an enclosing frame is hidden; createView then treats every child as hidden too.
     */
    private boolean bParentIsHidden;
    /**
     * Copy of the listener given to setOnClickListener so it can be read back.
     */
    private View.OnClickListener onClickListener;

    /**
     * Standard view constructors; none of them prepares the frame, so initEditFrame must be called
     * before createView or any refresh.
     */
    public EditFramePage(@NonNull Context context) {
        super(context);
    }

    public EditFramePage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EditFramePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditFramePage(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Forwards scroll changes to the frame's onscroll script event, if there is one, with the
     * remaining distance to the end of the content. dx and dy are the space still left to scroll:
     * for a content child 2000 px tall in an 800 px scroll view at scrollY 500, dy = 2000 - (800 +
     * 500) = 700, and it reaches 0 at the bottom.
     */
    @Override
    public void onScrollChanged(ViewGroup scrollView, int x, int y, int oldx, int oldy) {
        EventHolderList eHolder = null;

        String sPropName = this.dataLayout.getPropData().getPropName();

        if ((eHolder = dataObject.getEventCallback("onscroll", sPropName)) != null) {

            // Only the first child is measured, since a scroll view hosts one content view; with
            // no child there is nothing to report.
            int nChildCount = scrollView.getChildCount();
            if (nChildCount == 0)
                return;

            View child = scrollView.getChildAt(0);

            List<CXoneNameValuePair> lstParameters = new ArrayList<CXoneNameValuePair>();

            EventOnScroll scroll = new EventOnScroll(dataObject.getOwnerApp(), dataObject, sPropName);

            scroll.dx = child.getWidth() - (scrollView.getWidth() + scrollView.getScrollX());
            scroll.dy = child.getHeight() - (scrollView.getHeight() + scrollView.getScrollY());
            scroll.width = child.getWidth();
            scroll.height = child.getHeight();
            scroll.scrollX = scrollView.getScrollX();
            scroll.scrollY = scrollView.getScrollY();

            lstParameters.add(new CXoneNameValuePair("e", scroll));

            // The callback runs as an async task with the parent's UI handler; from API 11 the
            // serial executor runs tasks one at a time in submission order, older versions use
            // execute().
            EventCallbackAsyncTask eventcallback = new EventCallbackAsyncTask(vParent.getXoneActivity(), dataObject, vParent.getUiHandler(), eHolder, lstParameters.toArray(), null, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                eventcallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                eventcallback.execute();
            }

        }
    }

    /**
     * Handles ACTION_DOWN for drag and double-tap zoom, then always returns super.onTouchEvent so
     * normal click handling, including onClick, still happens.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        try {

            if (MotionEvent.ACTION_DOWN == event.getAction()) {

                // Stored for onClick, which passes it to the script event.
                lastDownEvent = event;

                if (bAllowDrag) {
                    // The clip label is the drop-target value and its text is the frame's tag,
                    // ##FRAME## plus the property name set in initEditFrame; the frame itself is
                    // the local state and is set to GONE while its shadow is dragged.
                    startDrag(ClipData.newPlainText(sDropTarget, String.valueOf(getTag())),
                            new DragShadowBuilder(this), this, 0);
                    setVisibility(GONE);
                }

                if (bZoomAllowed) {

                    // Two downs less than 250 ms apart count as a double tap. Example: downs at
                    // 1000 and 1180 ms give 180 < 250, so the frame goes full screen and
                    // nLastTouchTime becomes -1, which makes a third quick tap start a new pair
                    // instead of firing again.
                    long time = System.currentTimeMillis();

                    long mills = time - nLastTouchTime;

                    if (mills < 250) {
                        //Zoom on and off
                        nLastTouchTime = -1;

                        if (vParent != null) {
                            vParent.showFrameInFullScreen(getContext(), this, dataLayout.getPropData().getPropName());
                        }

                    } else {
                        nLastTouchTime = time;
                    }
                }
            }
        } catch (Exception e) {
            // Errors are reported through the hosting activity instead of escaping the touch
            // dispatch.
            handleError(e);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Runs the frame's onclick script event with an EventOnClick built from the last down event;
     * it returns quietly when the frame has not been initialised.
     */
    @Override
    public void onClick(View v) {

        if (dataObject == null)
            return;

        if (dataLayout == null)
            return;

        String sPropName = this.dataLayout.getPropData().getPropName();

        EventHolderList onClickEvent = dataObject.getEventCallback("onclick", sPropName);

        if (onClickEvent != null) {

            List<CXoneNameValuePair> lstParameters = new ArrayList<CXoneNameValuePair>();

            EventOnClick clickEvent = new EventOnClick(dataObject.getOwnerApp(), dataObject, sPropName, lastDownEvent);
            lstParameters.add(new CXoneNameValuePair("e", clickEvent));

            // Unlike onScrollChanged, the handler comes from the hosting activity via getActivity,
            // which throws when the context is neither an activity nor a theme wrapper.
            EventCallbackAsyncTask eventcallback = new EventCallbackAsyncTask(getActivity(), dataObject, getActivity().getHandler(), onClickEvent, lstParameters.toArray(), null, null);

            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                eventcallback.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                eventcallback.execute();
            }
        }
    }

    /**
     * Keeps a copy because View offers no public getter for its click listener; createView reads
     * it back to pass a LoseFocusClickListener on to its inner views.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        super.setOnClickListener(listener);
        this.onClickListener = listener;
    }

    /**
     * Reads dataLayout, so it fails if called before initEditFrame.
     */
    public String getName() {
        return dataLayout.getPropData().getPropName();
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Object object) {
        this.objectId = object;
    }

    /**
     * Prepares the frame before createView: stores sizes and zoom, builds cssFrame, applies the
     * background, computes nRealWidth and nRealHeight and the layout params, registers events and
     * sets the object index. Any failure is wrapped in a LayoutException tied to this layout and
     * object.
     */
    public void initEditFrame(XoneDataLayout dataLayout,
                              IEditBaseContent vParent,
                              IXoneObject dataObject,
                              boolean bParentIsHidden,
                              int nMaxWidth,
                              int nMaxHeight,
                              int nScreenWidth,
                              int nScreenHeight,
                              int nFactor,
                              int nZoomX,
                              int nZoomY) throws LayoutException {

        // Each frame takes its id from the app-wide generator.
        setId(getApp().getId());

        IXoneCollection collection = null;

        this.dataObject = dataObject;
        this.bParentIsHidden = bParentIsHidden;
        this.nMaxWidth = nMaxWidth;
        this.nMaxHeight = nMaxHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.dataLayout = dataLayout;
        this.vParent = vParent;

        nLastTouchTime = -1;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        lstBitmaps = null;

        this.nFactor = nFactor;

        try {

            // This tag is the key refreshView passes to findViewWithTag to find child frames
            // again.
            setTag("##FRAME##" + this.dataLayout.getPropData().getPropName());

            setBackgroundColor(Color.TRANSPARENT);

            String sPropName = dataLayout.getPropData().getPropName();

            // cssFrame has to exist before getGroupNodeValues, which overwrites its Align, width
            // and height, and before applyFormatToFrame reads it.
            this.cssFrame = new XoneCSSFrame(dataObject, this.dataLayout.getPropData().getPropName(), 1);

            boolean bIsHidden = false;

            // For groups the align, width, height and scroll settings come from the owning
            // collection's group properties instead of the frame node.
            if (dataLayout.isGroup()) {
                getGroupNodeValues();
                bIsHidden = dataLayout.isHidden();
            } else {
                bIsHidden = dataLayout.isHidden();
            }

            String sZoom = dataObject.NodePropertyValue("frame", sPropName,
                    "zoom-allowed");

            bZoomAllowed = StringUtils.ParseBoolValue(sZoom, false);

            // The hidden flag is passed on, so a hidden frame gets no background now; refreshView
            // applies it later while bHasApplyFormat is still false.
            applyFormatToFrame(bIsHidden);

            // A group fills the maximum size; in an EditViewHyper activity and outside any
            // EditFixedGroup the tab height is subtracted. Example: nMaxHeight 1920 and tab height
            // 144 give nRealHeight 1776.
            if (dataLayout.isGroup()) {

                nRealWidth = nMaxWidth;

                if (isEditViewTheParent() && isNotFromFixedGroup()) {
                    EditViewHyper editViewHyper = ((EditViewHyper) getActivity());
                    nRealHeight = nMaxHeight - editViewHyper.getTabHeight();
                } else {
                    nRealHeight = nMaxHeight;
                }
            } else {
                // Other frames parse their CSS width and height against the base size, the parent
                // maximum and the screen size; the fallback string is "-1" (MATCH_PARENT) when the
                // CSS value is exactly "100%" and "-2" (WRAP_CONTENT) otherwise.
                nRealWidth = Utils.getDimensionFromString(getContext(),
                        XoneCSS.getStringValueFromMultiplesValues(cssFrame.width,
                                String.valueOf(("100%".equals(cssFrame.width) ? ViewGroup.LayoutParams.MATCH_PARENT :
                                        ViewGroup.LayoutParams.WRAP_CONTENT))),
                        getApp().getBaseWidth(), nMaxWidth, nScreenWidth);

                nRealHeight = Utils.getDimensionFromString(getContext(),
                        XoneCSS.getStringValueFromMultiplesValues(cssFrame.height,
                                String.valueOf(("100%".equals(cssFrame.height) ? ViewGroup.LayoutParams.MATCH_PARENT :
                                        ViewGroup.LayoutParams.WRAP_CONTENT))),
                        getApp().getBaseHeight(),
                        nMaxHeight,
                        nScreenHeight);
            }

            //Zoom width and height
            nRealWidth = Utils.getZoom(nRealWidth, nZoomX);
            nRealHeight = Utils.getZoom(nRealHeight, nZoomY);

            if (getBackground() instanceof BitmapDrawable) {
                if (lstBitmaps != null) {
                    FrameBitmapData bitmapData = new FrameBitmapData(this, sPropName, getApp().getExecutionPath(),
                            cssFrame.imageBackground,
                            Utils.getZoom(nRealWidth, nZoomX),
                            Utils.getZoom(nRealHeight, nZoomY));

                    lstBitmaps.add(bitmapData);
                }
            }

            // getFrameLayoutParams reads nRealWidth and nRealHeight, so it has to follow the size
            // computation above.
            ViewGroup.MarginLayoutParams llParams = getFrameLayoutParams();

            setLayoutParams(llParams);

            // Negative heights are MATCH_PARENT or WRAP_CONTENT; they are stored as 0 so that
            // createView sums child heights instead.
            if (llParams.height >= 0) {
                nOriginalHeight = llParams.height;
            } else {
                nOriginalHeight = 0;
            }

            // Events are registered before hasOnClickEvent looks for an onclick handler; the frame
            // becomes its own click listener only when one exists.
            EventsManager.addEvents(getApp(), dataObject, dataObject.getOwnerCollection(), "frame", sPropName);

            if (hasOnClickEvent()) {
                setOnClickListener(this);
            }

            // The object's position in its collection becomes the object id; an object without a
            // collection leaves the id unchanged.
            collection = dataObject.getOwnerCollection();

            if (collection != null) {
                int nObjectId = collection.ObjectIndex(dataObject);
                setObjectId(nObjectId);
            }

        } catch (Exception e) {
            throw LayoutException.newInstance(dataLayout, dataObject, e);
        }
    }

    @Nullable
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public XoneCSSFrame getCssFrame() {
        return cssFrame;
    }

    public boolean getBlendColor() {
        return bBlendColor;
    }

    /**
     * Copies the group's align, width and height from the owning collection into cssFrame and sets
     * the layout's scrollable flag from its scroll property, which later decides whether
     * createView wraps the content in a scroll view. Does nothing without prop data or a
     * collection.
     */
    private void getGroupNodeValues() throws Exception {

        XoneDataLayout layout = dataLayout;

        XonePropData propData = layout.getPropData();

        IXoneCollection collection = dataObject.getOwnerCollection();

        if (propData != null && collection != null) {

            String sPropName = propData.getPropName(),
                    sValue = null;

            sValue = collection.GroupPropertyValue(sPropName, "align");
            cssFrame.Align = sValue;

            sValue = collection.GroupPropertyValue(sPropName, "scroll");

            boolean bIsTrue = StringUtils.ParseBoolValue(sValue, false);

            layout.setScrollable(bIsTrue);

            cssFrame.width = collection.GroupPropertyValue(sPropName, "width");
            cssFrame.height = collection.GroupPropertyValue(sPropName, "height");
        }
    }

    /**
     * False until dataObject and dataLayout are set; otherwise true when the object defines an
     * onclick callback for this frame's property.
     */
    private boolean hasOnClickEvent() {

        if (dataObject == null)
            return false;

        if (dataLayout == null)
            return false;

        String sPropName = this.dataLayout.getPropData().getPropName();
        return dataObject.getEventCallback("onclick", sPropName) != null;
    }

    /**
     * With flag true, disables every view in the nearest enclosing EditFramePage or EditGroupView
     * except this frame and its content; with false, enables them again. It first stops the parent
     * from intercepting touches and enables the main view, and returns early when createView has
     * not built the content yet.
     */
    public void setModalView(boolean flag) {

        if (vMainView == null)
            return;

        ViewParent vParent = getParent();

        vParent.requestDisallowInterceptTouchEvent(true);

        vMainView.setEnabled(true);

        ViewParent grandGranParent = null;

        grandGranParent = findParent(this);

        if (grandGranParent != null) {
            // The flag is inverted because propagateModalView takes whether the other views stay
            // enabled: a modal frame means the rest is disabled.
            propagateModalView(this, (ViewGroup) grandGranParent, !flag);
        }
    }

    /**
     * Walks grandParent's children depth first, skipping the whole subtree of vParent, and sets
     * both the regular and the external enabled state to flag; scroll views also have scrolling
     * switched so they stop reacting to touches.
     */
    public void propagateModalView(ViewParent vParent, ViewGroup grandParent, boolean flag) {

        /* Propagación de modo a todos los hijos */
        View vChild = null;
        int nChildren;

        nChildren = grandParent.getChildCount();

        for (int i = 0; i < nChildren; i++) {
            vChild = grandParent.getChildAt(i);

            if (vChild.equals(vParent))
                continue;

            if (vChild instanceof IXoneView) {
                IXoneView xone = (IXoneView) vChild;
                xone.setExternalEnabled(flag);
            }

            //scroll view monitors children with touchables.
            // That's why is required to disable it
            if (vChild instanceof XOneScrollView) {
                XOneScrollView scroll = (XOneScrollView) vChild;
                scroll.setScrollingEnabled(flag);
            }

            vChild.setEnabled(flag);

            if (vChild instanceof ViewGroup) {
                propagateModalView(vParent, (ViewGroup) vChild, flag);
            }
        }
    }

    /**
     * Climbs from vParent's parent and returns the first EditFramePage or EditGroupView found, or
     * null once the root is passed.
     */
    private ViewGroup findParent(ViewParent vParent) {

        ViewParent _vParent;

        _vParent = vParent.getParent();

        if (_vParent instanceof EditFramePage)
            return (EditFramePage) _vParent;

        if (_vParent instanceof EditGroupView)
            return (EditGroupView) _vParent;

        if (_vParent == null)
            return null;

        return findParent(_vParent);
    }

    /**
     * Builds the background from cssFrame: an image when imageBackground is set, otherwise a
     * gradient or border drawable in the background colors, plus elevation from API 21. When
     * bDisableVisible is true only the child gravity is applied and bHasApplyFormat stays false.
     */
    private void applyFormatToFrame(boolean bDisableVisible) throws IOException {

        int nForecolor;

        Vector<Integer> lstColors = null;

        if (cssFrame == null)
            return;

        //Apply alignment to child
        ControlsUtils.applyGravityToView(getChildAt(0), cssFrame.Align);

        // A zero foreground color means unset, and opaque black is used for borders then.
        if (cssFrame.nForecolor != 0) {
            nForecolor = cssFrame.nForecolor;
        } else {
            nForecolor = 0xff000000;
        }

        int[] colors = null;

        // The background string can name several colors; they are resolved with the company color
        // and become the gradient stops from top to bottom. Without a string colors stays null.
        if (!TextUtils.isEmpty(cssFrame.sBGColor)) {
            lstColors = UtilsColors.getColorsFromString(getApp()
                    .getStringCompanyColor(), cssFrame.sBGColor);

            colors = new int[lstColors.size()];

            for (int i = 0; i < lstColors.size(); i++) {
                Integer value = lstColors.get(i);
                colors[i] = value;
            }
        }

        if (!bDisableVisible) {

            /* Creación de Gradientes de acuerdo al estilo seleccionado */
            if (!StringUtils.IsEmptyString(cssFrame.imageBackground)) {

                // A path naming an existing file is loaded at once; an http or https URL is
                // fetched by a background task that caches into cache/media; anything else leaves
                // the current background unchanged.
                String imagePath = EditFramePageBackgroundLoadTask.getImagePath(getCssFrame());

                File file = new File(imagePath);

                if (file.exists() && file.isFile()) {

                    EditFramePageBackgroundLoadTask
                            .loadImagePicture(this, file.getAbsolutePath());

                } else if (isUrl(imagePath)) {
                    EditFramePageBackgroundLoadTask task = new EditFramePageBackgroundLoadTask(this, "cache/media");
                    task.execute(Boolean.TRUE);
                }

            } else {

                // Without borders a gradient with zero stroke width is used; with all four borders
                // the same gradient gets a stroke of borderWidth in the foreground color; with
                // only some sides a ShapeDrawableBorder draws the chosen sides over the first
                // background color, black when none was given.
                if (!cssFrame.bDrawBorder) {

                    setBackgroundColor(Color.TRANSPARENT);

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                    gradientDrawable.setCornerRadii(new float[]{
                            cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Top Left */
                            cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Top Right */
                            cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Bottom Right */
                            cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2  /* Bottom Left */
                    });

                    gradientDrawable.setCornerRadius(cssFrame.nCornerRadius);
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                    gradientDrawable.setStroke(0, nForecolor);

                    setBackgroundDrawable(gradientDrawable);

                } else {

                    if (cssFrame.bBorderLeft && cssFrame.bBorderTop && cssFrame.bBorderRight && cssFrame.bBorderBottom) {

                        setBackgroundColor(Color.TRANSPARENT);

                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                        gradientDrawable.setCornerRadii(new float[]{
                                cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Top Left */
                                cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Top Right */
                                cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2, /* Bottom Right */
                                cssFrame.nCornerRadius * 2, cssFrame.nCornerRadius * 2  /* Bottom Left */
                        });

                        gradientDrawable.setCornerRadius(cssFrame.nCornerRadius);
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                        gradientDrawable.setStroke(cssFrame.borderWidth, nForecolor);
                        setBackgroundDrawable(gradientDrawable);

                    } else {

                        setBackgroundColor(Color.TRANSPARENT);

                        if (colors == null) {
                            colors = new int[]{0xff000000};
                        }

                        ShapeDrawableBorder border =
                                new ShapeDrawableBorder(
                                        new RectShape(),
                                        nForecolor,
                                        colors[0],
                                        XoneCSS.getIntFromBool(cssFrame.bBorderLeft),
                                        XoneCSS.getIntFromBool(cssFrame.bBorderTop),
                                        XoneCSS.getIntFromBool(cssFrame.bBorderRight),
                                        (int) Utils.toPixels(getContext(),
                                                XoneCSS.getIntFromBool(cssFrame.bBorderBottom)));

                        setBackgroundDrawable(border);
                    }
                }

                // Elevation exists only from API 21; the string is parsed like a width and then
                // zoomed horizontally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    if (!TextUtils.isEmpty(cssFrame.elevation)) {
                        if (cssFrame.elevation.length() > 0) {

                            int realElevation = Utils.getDimensionFromString(getContext(),
                                    cssFrame.elevation,
                                    getApp().getBaseWidth(),
                                    nMaxWidth,
                                    nScreenWidth);

                            realElevation = Utils.getZoom(realElevation, nZoomX);

                            setElevation(realElevation);
                        }
                    }
                }
            }

            // Reached only when the frame was formatted while visible, so refreshView knows
            // whether a newly shown frame still needs its background.
            bHasApplyFormat = true;
        }
    }

    /**
     * Accepts any URL whose protocol starts with http, so both http and https; a string without a
     * scheme, such as a file path, makes the URL constructor throw and gives false.
     */
    private boolean isUrl(String imagePath) {

        try {
            URL url = new URL(imagePath);
            String protocol = url.getProtocol();
            return protocol.startsWith("http");

        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Reads lpadding, tpadding, rpadding and bpadding from the frame node, parses horizontal
     * values against widths and vertical ones against heights, zooms them and sets them as the
     * padding of v.
     */
    private void applyPaddingInsideToFrame(View v, IXoneObject dataObject,
                                           String sPropName) throws Exception {
        int padLeft, padTop, padBottom, padRight;
        int nWithMax = nMaxWidth, nHeightMax = nMaxHeight;

        String leftpadding = dataObject
                .NodePropertyValue("frame", sPropName, "lpadding");

        String toppadding = dataObject.NodePropertyValue("frame", sPropName,
                "tpadding");

        String rightpadding = dataObject.NodePropertyValue("frame", sPropName,
                "rpadding");

        String bottompadding = dataObject.NodePropertyValue("frame", sPropName,
                "bpadding");

        padLeft = Utils.getZoom(Utils.getMarginFromString(getContext(), leftpadding,
                getApp().getBaseWidth(), nWithMax, nScreenWidth), nZoomX);

        padTop = Utils.getZoom(Utils.getMarginFromString(getContext(), toppadding,
                getApp().getBaseHeight(), nHeightMax, nScreenHeight), nZoomY);

        padRight = Utils.getZoom(Utils.getMarginFromString(getContext(), rightpadding,
                getApp().getBaseWidth(), nWithMax, nScreenWidth), nZoomX);

        padBottom = Utils.getZoom(Utils.getMarginFromString(getContext(), bottompadding,
                getApp().getBaseHeight(), nHeightMax, nScreenHeight), nZoomY);

        v.setPadding(padLeft, padTop, padRight, padBottom);
    }

    /**
     * Computes the four zoomed margins into the nReal*Margin fields and returns params for this
     * frame. Params the parent already assigned as MarginLayoutParams are updated in place;
     * otherwise new LinearLayout params are built from nRealWidth and nRealHeight.
     */
    private ViewGroup.MarginLayoutParams getFrameLayoutParams() {

        int nMaxWidthParent = nMaxWidth;
        int nMaxHeightParent = nMaxHeight;

        nRealLeftMargin = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.lMargin,
                getApp().getBaseWidth(), nMaxWidthParent, nScreenWidth), nZoomX);

        nRealTopMargin = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.tMargin,
                getApp().getBaseHeight(), nMaxHeightParent, nScreenHeight), nZoomY);

        nRealRightMargin = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.rMargin,
                getApp().getBaseWidth(), nMaxWidthParent, nScreenWidth), nZoomX);

        nRealBottomMargin = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.bMargin,
                getApp().getBaseHeight(), nMaxHeightParent, nScreenHeight), nZoomY);

        ViewGroup.MarginLayoutParams layoutParams = null;

        ViewGroup.LayoutParams returnParams = getLayoutParams();

        if (returnParams instanceof ViewGroup.MarginLayoutParams) {

            layoutParams = (ViewGroup.MarginLayoutParams) returnParams;

            // An empty width or the literal "-2" means WRAP_CONTENT; otherwise nRealWidth is used
            // unless it resolved to WRAP_CONTENT, in which case the existing width is kept. Height
            // follows the same rule below.
            if (TextUtils.isEmpty(cssFrame.width)) {
                layoutParams.width
                        = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                if (cssFrame.width.compareTo("-2") == 0) {
                    layoutParams.width
                            = ViewGroup.LayoutParams.WRAP_CONTENT;

                } else if (nRealWidth != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.width = nRealWidth;
                }
            }


            if (TextUtils.isEmpty(cssFrame.height)) {
                layoutParams.height
                        = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {

                if (cssFrame.height.compareTo("-2") == 0) {
                    layoutParams.height
                            = ViewGroup.LayoutParams.WRAP_CONTENT;

                } else if (nRealHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    layoutParams.height = nRealHeight;
                }
            }

        } else {

            layoutParams = new LinearLayout.LayoutParams(nRealWidth, nRealHeight);
        }

        layoutParams.setMargins(nRealLeftMargin, nRealTopMargin, nRealRightMargin, nRealBottomMargin);

        return layoutParams;
    }

    /**
     * Size and margins for a floating child frame placed on this FrameLayout. The left and top
     * margins add the given position minus nZoom / 100 / 2 in integer arithmetic; with a zoom of
     * 100 that term is 1 / 2 = 0, so a left of 40 px with lMargin 10 px gives a margin of 50 px.
     */
    private FrameLayout.LayoutParams getFloatFrameLayoutParams(XoneCSSFrame cssFrame, int _nLeft, int _nTop) {

        FrameLayout.LayoutParams returnParams;

        int nMaxWidthParent = nMaxWidth;
        int nMaxHeightParent = nMaxHeight;

        int realWidth = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(cssFrame.width,
                        String.valueOf("100%".equals(cssFrame.width) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)),
                getApp().getBaseWidth(), nMaxWidthParent, nScreenWidth);

        int realHeight = Utils.getDimensionFromString(getContext(),
                XoneCSS.getStringValueFromMultiplesValues(cssFrame.height,
                        String.valueOf("100%".equals(cssFrame.height) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)),
                getApp().getBaseHeight(), nMaxHeightParent, nScreenHeight);

        returnParams = new FrameLayout.LayoutParams(
                Utils.getZoom(realWidth, nZoomX),
                Utils.getZoom(realHeight, nZoomY));

        int nLeft = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.lMargin,
                getApp().getBaseWidth(), nMaxWidthParent, nScreenWidth), nZoomX);

        int nTop = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.tMargin,
                getApp().getBaseHeight(), nMaxHeightParent, nScreenHeight), nZoomY);

        int nRight = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.rMargin,
                getApp().getBaseWidth(), nMaxWidthParent, nScreenWidth), nZoomX);

        int nBottom = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.bMargin,
                getApp().getBaseHeight(), nMaxHeightParent, nScreenHeight), nZoomY);

        returnParams.setMargins(
                nLeft + ((int) ((float) _nLeft - nZoomX / 100 / 2)),
                nTop + ((int) ((float) _nTop - nZoomY / 100 / 2)),
                nRight, nBottom);

        return returnParams;
    }

    /**
     * Positions a floating child frame over this frame's content, with left and top resolved
     * against the given parent size. A zorder from 0 to the child count minus one inserts it at
     * that index; any other value appends it, so it draws above the rest.
     */
    private void addFloatView(EditFramePage viewInstance, String sLeft, String sTop, int parentWidth, int parentHeight) {

        XoneCSSFrame cssFrame = viewInstance.getCssFrame();

        FrameLayout.LayoutParams layoutParams;

        int nLeft = Utils.getDimensionFromString(getContext(), sLeft, getApp().getBaseWidth(), parentWidth, nScreenWidth);
        int nTop = Utils.getDimensionFromString(getContext(), sTop, getApp().getBaseHeight(), parentHeight, nScreenHeight);

        layoutParams = getFloatFrameLayoutParams(cssFrame, nLeft, nTop);

        // Top-start gravity makes the margins act as offsets from the top-left corner.
        layoutParams.gravity = Gravity.START | Gravity.TOP;

        if ((cssFrame.zorder >= 0) && (cssFrame.zorder < getChildCount())) {
            addView(viewInstance, cssFrame.zorder, layoutParams);
        } else {
            addView(viewInstance, layoutParams);
        }
    }

    /**
     * Recomputes the margins of this frame when it floats, changing its current MarginLayoutParams
     * in place; realWidth and realHeight here hold the parsed left and top positions, offset the
     * same way as in getFloatFrameLayoutParams.
     */
    private void relayoutFloatView(XoneCSSFrame cssFrame, String sLeft, String sTop, int nParentWidth, int nParentHeight) {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();

        int nLeft, nTop, nRight, nBottom;
        int realWidth, realHeight;

        realWidth = Utils.getDimensionFromString(getContext(), sLeft, getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        realHeight = Utils.getDimensionFromString(getContext(), sTop, getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        nLeft = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.lMargin,
                getApp().getBaseWidth(), nParentWidth, nScreenWidth), nZoomX);

        nTop = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.tMargin,
                getApp().getBaseHeight(), nParentHeight, nScreenHeight), nZoomY);

        nRight = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.rMargin,
                getApp().getBaseWidth(), nParentWidth, nScreenWidth), nZoomX);

        nBottom = Utils.getZoom(Utils.getMarginFromString(getContext(), cssFrame.bMargin,
                getApp().getBaseHeight(), nParentHeight, nScreenHeight), nZoomY);

        nLeft += ((int) ((float) realWidth - nZoomX / 100 / 2));
        nTop += ((int) ((float) realHeight - nZoomY / 100 / 2));

        layoutParams.setMargins(nLeft, nTop, nRight, nBottom);

    }

    /**
     * Reloads each queued background image at the width and height stored with it and sets it on
     * its frame view; does nothing without a bitmap list and skips null entries or entries without
     * a view.
     */
    public void performBitmapQuality() throws IOException {

        /* Armado de imágenes de frames */
        if (lstBitmaps == null)
            return;

        int nCountBitmaps = lstBitmaps.size();

        for (int i = 0; i < nCountBitmaps; i++) {

            if (lstBitmaps == null)
                continue;
            FrameBitmapData frameBitmapData = lstBitmaps.get(i);

            if (frameBitmapData == null)
                continue;

            if (frameBitmapData.frameView == null)
                continue;

            if (i == 0) {

                Drawable image = DrawUtils.loadExternalFixedDrawableFile(
                        getContext(),
                        frameBitmapData.executionPath,
                        Utils.getResourcesPath(null, frameBitmapData.executionPath,
                                frameBitmapData.imageBackground),
                        Color.TRANSPARENT,
                        frameBitmapData.width,
                        frameBitmapData.height,
                        1);

                frameBitmapData.frameView.setBackgroundDrawable(image);
            } else {

                Drawable image = DrawUtils.loadExternalFixedDrawableFile(
                        getContext(),
                        frameBitmapData.executionPath,
                        Utils.getResourcesPath(null, frameBitmapData.executionPath,
                                frameBitmapData.imageBackground),
                        Color.TRANSPARENT,
                        frameBitmapData.width,
                        frameBitmapData.height,
                        1);

                frameBitmapData.frameView.setBackgroundDrawable(image);
            }
        }
    }

    /**
     * Builds the content once: the main vertical LinearLayout, an optional scroll container, the
     * drag and drop settings, then one child per layout key in order, recursing into child frames.
     * A second call on a created frame delegates to refreshView instead, and modal state is
     * applied at the end through posted runnables.
     */
    public void createView() throws Exception {

        ViewGroup vGroup = null;
        EditFramePage childFrame = null;

        String sPropName;
        String sName;

        boolean bIsHidden;

        if (isCreated()) {

            refreshView(nFactor, null, nZoomX, nZoomY);
            return;
        }

        // Marked created before the children are built, so any later call takes the refresh path
        // even if building a child fails partway.
        bIsCreated = true;

        sPropName = this.dataLayout.getPropData().getPropName();

        vMainView = new LinearLayout(getContext());

        vMainView.setPadding(0, 0, 0, 0);
        vMainView.setOrientation(LinearLayout.VERTICAL);

        // A LoseFocusClickListener set on the frame is also attached to the main view and to child
        // frames, with click sounds off, so taps on the content reach it too.
        OnClickListener listener = getOnClickListener();
        boolean loseFocusListener = listener instanceof LoseFocusClickListener;

        if (loseFocusListener) {
            vMainView.setOnClickListener(listener);
            vMainView.setSoundEffectsEnabled(false);
        }

        FrameLayout.LayoutParams mainLayoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        // A scrollable layout gets a horizontal scroll view when orientation is "horizontal" and
        // otherwise a vertical one that fills its viewport; this frame listens to its scroll
        // changes for onscroll.
        if (dataLayout.isScrollable()) {

            IScrollViewListener iScrollView;

            String sLayoutOrientation = dataObject.NodePropertyValue("frame",
                    sPropName,
                    "orientation");

            if (sLayoutOrientation.equals("horizontal")) {

                vScrollContainer = new XOneHorizontalScrollView(getContext());
            } else {
                vScrollContainer = new XOneScrollView(getContext());
                ((XOneScrollView) vScrollContainer).setFillViewport(true);
            }

            iScrollView = (IScrollViewListener) vScrollContainer;
            iScrollView.setOnScrollChangedListener(this);

            vScrollContainer.setBackgroundColor(Color.TRANSPARENT);

            vScrollContainer.setFadingEdgeLength(0);
            vScrollContainer.setPadding(0, 0, 0, 0);

            addView(vScrollContainer);
            vScrollContainer.addView(vMainView, mainLayoutParams);

        } else {
            addView(vMainView, mainLayoutParams);
        }

        if (cssFrame != null) {
            //Align group content
            ControlsUtils.applyGravityToView(vMainView, cssFrame.Align);
        }

        //Set any padding inside to the parent layout!!
        applyPaddingInsideToFrame(vMainView, dataObject, sPropName);
        // Predicted height starts from the explicit height and grows below as visible children are
        // added.
        nPredictedHeight = nOriginalHeight;

        String sIgnore = this.dataObject.NodePropertyValue("frame", sPropName, IGNORE_TOUCH);

        bIgnoreTouch = StringUtils.ParseBoolValue(sIgnore, false);

        sIgnore = this.dataObject.NodePropertyValue("frame", sPropName, BLEND_COLOR);

        bBlendColor = StringUtils.ParseBoolValue(sIgnore, false);

        String sDragEnabled = dataObject.NodePropertyValue("frame", sPropName, DRAG_ENABLE);

        bAllowDrag = StringUtils.ParseBoolValue(sDragEnabled, false);

        // drag-enable makes the frame draggable; drag-area is honoured only when drag-enable is
        // off, and drop-target only when both are off. Each case makes the frame clickable and, in
        // an EditViewHyper activity, installs that activity's drag listener.
        if (bAllowDrag) {

            setClickable(true);

            IXoneActivity xoneActivity = vParent.getXoneActivity();

            if (xoneActivity instanceof EditViewHyper) {

                EditViewHyper hyper = (EditViewHyper) xoneActivity;
                setOnDragListener(hyper.getOnDragListener());
            }
        }

        sDragEnabled = dataObject.NodePropertyValue("frame", sPropName, DRAG_AREA);

        bDragArea = StringUtils.ParseBoolValue(sDragEnabled, false);

        bDragArea = bDragArea && !bAllowDrag;

        if (bDragArea) {

            setClickable(true);

            IXoneActivity xoneActivity = vParent.getXoneActivity();

            if (xoneActivity instanceof EditViewHyper) {

                EditViewHyper hyper = (EditViewHyper) xoneActivity;
                setOnDragListener(hyper.getOnDragListener());
            }
        }

        String sDropAllowed = dataObject.NodePropertyValue("frame", sPropName, DROP_TARGET);
        sDropTarget = StringUtils.SafeToString(sDropAllowed);

        if (!bAllowDrag && !bDragArea) {
            if (!TextUtils.isEmpty(sDropTarget)) {

                setClickable(true);

                IXoneActivity xoneActivity = vParent.getXoneActivity();

                if (xoneActivity instanceof EditViewHyper) {

                    EditViewHyper hyper = (EditViewHyper) xoneActivity;
                    setOnDragListener(hyper.getOnDragListener());
                }
            }
        }

        // vGroup is where the next child goes: the main view, or the current horizontal row.
        vGroup = vMainView;

        if (this.dataLayout != null) {

            boolean bHorizontalGroup = false;
            View vChildView = null;

            // Keys are visited in order. A run of horizontal children shares one horizontal
            // LinearLayout added to the main view; because vGroup is reset only after a
            // non-horizontal child is placed, that child becomes the last member of the row.
            // Example: A and B horizontal then C vertical put A, B and C in one row, and the next
            // key goes to the main view.
            for (String sKey : this.dataLayout.getOrderedKeys()) {

                XoneDataLayout myDataLayout = this.dataLayout.get(sKey);

                XonePropData myPropData = myDataLayout.getPropData();
                sName = myDataLayout.getPropData().getPropName();

                bIsHidden = false;

                // A child counts as hidden when its own layout is hidden or any ancestor frame is.
                if (myDataLayout.isHidden() || bParentIsHidden) {
                    bIsHidden = true;
                }

                if (myDataLayout.isHorizontalLayout()) {

                    if (!bHorizontalGroup) {

                        bHorizontalGroup = true;

                        vGroup = new LinearLayout(getContext());

                        ((LinearLayout) vGroup).setOrientation(LinearLayout.HORIZONTAL);
                        ControlsUtils.applyGravityToView(vGroup, cssFrame.Align);
                        vGroup.setPadding(0, 0, 0, 0);
                        vMainView.addView(vGroup, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }

                // Child frames are initialised with this frame's real size as their maximum,
                // factor 2 when this frame's factor is above 1 and 1 otherwise, and the combined
                // hidden state; their content is built only when they are visible.
                if (myDataLayout.isContainer()) {

                    /* Si es un frame se vuelve a llamar a la función de manera recursiva */
                    childFrame = new EditFramePage(getContext());

                    if (loseFocusListener) {
                        childFrame.setOnClickListener(listener);
                        childFrame.setSoundEffectsEnabled(false);
                    }

                    childFrame.initEditFrame(myDataLayout, vParent, dataObject,
                            (dataLayout.isHidden() || bParentIsHidden),
                            nRealWidth,
                            nRealHeight,
                            nScreenWidth,
                            nScreenHeight,
                            ((nFactor > 1) ? 2 : 1),
                            nZoomX, nZoomY);

                    if (!bIsHidden) {
                        childFrame.createView();
                    }

                    sName = myDataLayout.getPropData().getPropName();

                    // Floating child frames go through addFloatView at their left and top, "0"
                    // when unset, and stay out of the row flow.
                    boolean bFloating = StringUtils.ParseBoolValue(
                            dataObject.NodePropertyValue("frame", sName, "floating"), false);

                    if (bFloating) {

                        String sLeft = dataObject.NodePropertyValue("frame", sName, "left");
                        sLeft = XoneCSS.getStringValueFromMultiplesValues(sLeft, "0");

                        String sTop = dataObject.NodePropertyValue("frame", sName, "top");
                        sTop = XoneCSS.getStringValueFromMultiplesValues(sTop, "0");

                        addFloatView(childFrame, sLeft, sTop, nRealWidth, nRealHeight);
                    } else {

                        vGroup.addView(childFrame);
                    }

                    if (bIsHidden) {
                        childFrame.setVisibility(ViewGroup.GONE);
                    } else {

                        childFrame.setVisibility(ViewGroup.VISIBLE);

                        // Only visible children outside horizontal rows add height, and only when
                        // this frame has no explicit height. Example: with nOriginalHeight 0 and
                        // two stacked children predicting 300 and 200, nPredictedHeight becomes
                        // 500.
                        if (!bHorizontalGroup) {

                            if (nOriginalHeight == 0) {
                                nPredictedHeight += childFrame.getPredictedHeight();
                            }
                        }
                    }

                } else {

                    // Field views come from XoneViewFactory; a failure is reported as a
                    // LayoutException and that field is skipped.
                    try {
                        vChildView = XoneViewFactory.getViewInstance(getContext(), dataObject, myPropData.getPropName());
                    } catch (Exception e) {
                        XoneBaseActivity activity = getActivity();
                        if (activity != null) {
                            activity.handleError(LayoutException.newInstance(myDataLayout, dataObject, e));

                        } else {
                            e.printStackTrace();
                        }
                        vChildView = null;
                    }

                    if (vChildView != null) {

                        // The property name tag lets refreshView find the field again with
                        // findViewWithTag.
                        vChildView.setTag(myPropData.getPropName());

                        vGroup.addView(vChildView, new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));

                        // A visible field forces the frame visible and is built either
                        // asynchronously or right away.
                        if ((!this.dataLayout.isHidden()) && (!bIsHidden)) {

                            if (getVisibility() != View.VISIBLE) {
                                setVisibility(View.VISIBLE);
                            }

                            IXoneViewDispatcher dispatcher = null;
                            if (vParent != null) {
                                dispatcher = vParent.getXoneActivity().getDispatcher();
                            }

                            // With a dispatcher and show-async true, which is the default, the
                            // build is queued as a DispatcherStruc carrying the same arguments the
                            // direct createView call would receive.
                            if (dispatcher != null && StringUtils.ParseBoolValue(
                                    dataObject.FieldPropertyValue(myPropData.getPropName(), "show-async"), true)) {

                                DispatcherStruc dispatcherStruc =
                                        new DispatcherStruc(vChildView,
                                                getContext(),
                                                getApp(),
                                                dataObject.FieldPropertyValue(myPropData.getPropName(), "group"),
                                                vParent,
                                                dataObject,
                                                myDataLayout,
                                                true,
                                                true,
                                                false,
                                                false,
                                                nRealWidth,
                                                nRealHeight,
                                                nScreenWidth,
                                                nScreenHeight,
                                                nZoomX,
                                                nZoomY,
                                                nFactor,
                                                lstBitmaps);

                                dispatcher.AddAction(dispatcherStruc);
                            } else {

                                try {

                                    sName = myDataLayout.getPropData().getPropName();
                                    boolean bFloating = StringUtils.ParseBoolValue(
                                            dataObject.FieldPropertyValue(sName, "floating"), false);

                                    int nRealWidthToUse;
                                    int nRealHeightToUse;

                                    // Floating fields are sized against the screen rather than
                                    // this frame and are then moved into the CoordinatorLayout by
                                    // addFloatingProperty.
                                    if (bFloating) {
                                        nRealWidthToUse = nScreenWidth;
                                        nRealHeightToUse = nScreenHeight;
                                    } else {
                                        nRealWidthToUse = nRealWidth;
                                        nRealHeightToUse = nRealHeight;
                                    }

                                    IXoneView xoneView = (IXoneView) vChildView;

                                    xoneView.createView(
                                            getContext(),
                                            getApp(),
                                            vParent,
                                            dataObject,
                                            myDataLayout,
                                            true,
                                            true,
                                            false,
                                            false,
                                            null,
                                            nRealWidthToUse,
                                            nRealHeightToUse,
                                            nScreenWidth,
                                            nScreenHeight,
                                            nFactor,
                                            lstBitmaps, nZoomX, nZoomY);

                                    if (bFloating) addFloatingProperty(vChildView, sName, nRealWidthToUse, nRealHeightToUse);

                                    // A view without an id gets one from the app-wide generator.
                                    if (vChildView.getId() == 0) {
                                        vChildView.setId(getApp().getId());
                                    }
                                } catch (Exception e) {
                                    XoneBaseActivity activity = getActivity();
                                    if (activity != null) {
                                        if (e instanceof LayoutException) {
                                            activity.handleError(e);
                                        } else {
                                            activity.handleError(LayoutException.newInstance(myDataLayout, dataObject, e));
                                        }
                                    } else {
                                        e.printStackTrace();
                                    }

                                    // On failure the partly built field is removed from its parent
                                    // so it does not stay in the layout.
                                    ViewParent selfParent = vChildView.getParent();

                                    if (selfParent instanceof ViewGroup) {
                                        ViewGroup prop = (ViewGroup) selfParent;
                                        prop.removeView(vChildView);
                                    }
                                }
                            }
                        } else {
                            // A field hidden only because an ancestor is hidden keeps its
                            // visibility; only a field whose own layout is hidden is set to GONE.
                            if (myDataLayout.isHidden()) {
                                vChildView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                //A non horizontal element closes the current horizontal row
                if (!myDataLayout.isHorizontalLayout()) {
                    bHorizontalGroup = false;
                    vGroup = vMainView;
                }
            }

            // The modal property is read once all children exist; the change is posted so
            // setModalView, which dereferences getParent(), runs after this call returns and the
            // frame can be attached by then.
            sModal = this.dataObject.NodePropertyValue("frame",
                    this.dataLayout.getPropData().getPropName(),
                    "modal");

            bModal = StringUtils.ParseBoolValue(sModal, false);

            if (isModalFrame()) {

                bIsHidden = (this.dataLayout.isHidden() || bParentIsHidden);

                if (bIsHidden) {

                    //Don't make modal
                    post(new SetModalViewRunnable(this, false));

                } else {
                    //If modal and visible makes everything have an effect
                    post(new SetModalViewRunnable(this, true));
                }
            }
        }
    }

    /**
     * Moves a floating field out of its row into the nearest EditGroupView, at its left and top
     * margins, with any behavior named in its properties. When no EditGroupView is reachable yet
     * the move is posted to run later; either way an IFloatingView is told it is floating.
     */
    private void addFloatingProperty(View vProperty, String sPropName, int nParentWidth, int nParentHeight) throws Exception {

        ViewGroup vParentProp = (ViewGroup) vProperty.getParent();
        vParentProp.removeView(vProperty);

        String top = dataObject.FieldPropertyValue(sPropName, "top");
        int nTop = Utils.getDimensionFromString(getContext(), top, getApp().getBaseHeight(), nParentHeight, nScreenHeight);

        String left = dataObject.FieldPropertyValue(sPropName, "left");
        int nLeft = Utils.getDimensionFromString(getContext(), left, getApp().getBaseWidth(), nParentWidth, nScreenWidth);

        CoordinatorLayout vRootCoordinator = findCoordinatorLayout();

        if (vRootCoordinator == null) {

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {

                        CoordinatorLayout vLater = findCoordinatorLayout();
                        vLater.addView(vProperty);

                        CoordinatorLayout.LayoutParams paramsFinal = (CoordinatorLayout.LayoutParams) vProperty.getLayoutParams();

                        applyBehavior(paramsFinal, vProperty, dataObject, sPropName, nParentWidth, nScreenWidth);

                        paramsFinal.setMargins(nLeft, nTop, 0, 0);

                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            };

            post(runnable);

        } else {

            vRootCoordinator.addView(vProperty);

            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) vProperty.getLayoutParams();

            applyBehavior(params, vProperty, dataObject, sPropName, nParentWidth, nScreenWidth);

            params.setMargins(nLeft, nTop, 0, 0);
        }

        if (vProperty instanceof IFloatingView) {
            IFloatingView view = (IFloatingView) vProperty;
            view.setFloating(true);
        }
    }

    /**
     * Attaches the CoordinatorLayout behavior named by the behavior property: "move" uses
     * MoveBehavior with behavior-target, "swipe-dismiss" uses PatchedSwipeDismissBehavior with an
     * optional ondismiss listener, and "bottom-sheet" goes to applyBottomSheetBehavior. An empty
     * value adds nothing; any other value throws IllegalArgumentException.
     */
    public static void applyBehavior(CoordinatorLayout.LayoutParams params,
                                     View vProperty,
                                     IXoneObject dataObject,
                                     String sPropName,
                                     int nParentWidth,
                                     int nParentHeight) throws Exception {

        String sBehavior = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "behavior");

        if (!TextUtils.isEmpty(sBehavior)) {

            if (sBehavior.compareTo("move") == 0) {

                sBehavior = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "behavior-target");
                params.setBehavior(new MoveBehavior(sBehavior));

            } else if (sBehavior.compareTo("swipe-dismiss") == 0) {

                PatchedSwipeDismissBehavior behavior = new PatchedSwipeDismissBehavior(vProperty);
                params.setBehavior(behavior);

                sBehavior = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "ondismiss");

                if (!TextUtils.isEmpty(sBehavior)) {

                    behavior.setListener(new OnViewDismissListener(sBehavior));
                }
            } else if (sBehavior.compareTo("bottom-sheet") == 0) {

                applyBottomSheetBehavior(params, vProperty, dataObject, sPropName, nParentWidth, nParentHeight);
            } else {

                throw new IllegalArgumentException("Unknown behavior " + sBehavior);
            }

        }
    }

    /**
     * Configures a BottomSheetBehavior from peek-height (default "400p"), hideable (default true)
     * and initial-state (default "hidden"), which XoneBaseActivity resolves to a state constant.
     */
    private static void applyBottomSheetBehavior(CoordinatorLayout.LayoutParams params,
                                                 View vProperty,
                                                 IXoneObject dataObject, String sPropName,
                                                 int nParentWidth, int nParentHeight) throws Exception {

        BottomSheetBehavior behavior = new BottomSheetBehavior();
        params.setBehavior(behavior);

        String sValue = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "peek-height");

        if (TextUtils.isEmpty(sValue))
            sValue = "400p";

        int peekHeight = Utils.getDimensionFromString(vProperty.getContext(), sValue,
                getApp().getBaseWidth(), nParentWidth, nParentHeight);

        sValue = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "hideable");

        boolean hideable = StringUtils.ParseBoolValue(sValue, true);

        sValue = GetFieldOrFramePropertyValue(vProperty, dataObject, sPropName, "initial-state");

        if (TextUtils.isEmpty(sValue)) {
            sValue = "hidden";
        }

        int iState = XoneBaseActivity.resolveBottomSheetState(sValue);

        if (iState == BottomSheetBehavior.STATE_COLLAPSED) {

            //Invalid current state so the following setState() is not ignored
            Field field = WrapReflection.SafeGetField(BottomSheetBehavior.class, "mState");

            if (field != null) {
                WrapReflection.SafeInvokeSetField(behavior, field, -666);
            }
        }

        // Peek height and hideable are set before setState, since a hidden state only takes effect
        // on a hideable sheet.
        behavior.setPeekHeight(peekHeight);
        behavior.setHideable(hideable);
        behavior.setState(iState);
    }

    /**
     * Frames keep their settings as frame node properties and other views as field properties, so
     * the lookup depends on the view type.
     */
    public static String GetFieldOrFramePropertyValue(View vProperty, IXoneObject dataObject, String sPropName, String sName) throws Exception {
        if (vProperty instanceof  EditFramePage) {
            return dataObject.NodePropertyValue("frame", sPropName, sName);
        }

        return dataObject.FieldPropertyValue(sPropName, sName);
    }

    /**
     * Returns the nearest EditGroupView above this frame, used as the CoordinatorLayout floating
     * views are added to, or null when none is attached above.
     */
    private CoordinatorLayout findCoordinatorLayout() {
        return (EditGroupView) findParentEditGroupView(this);
    }

    private ViewGroup findParentEditGroupView(ViewParent parent) {

        if (parent == null)
            return null;

        if (parent instanceof EditGroupView) {
            return (EditGroupView) parent;
        } else {
            return findParentEditGroupView(parent.getParent());
        }
    }

    /**
     * A null or empty set means refresh everything; otherwise only names it contains. Example: a
     * set holding "name" returns true for "name" and false for "age".
     */
    private static boolean checkifFieldRefresh(String sAlternativePropName,
                                               HashSet<String> setToRefresh) {

        if (setToRefresh != null) {
            if (setToRefresh.size() == 0)
                return true;

        }
        else
            return true;


        return setToRefresh.contains(sAlternativePropName);
    }

    /**
     * Re-reads this frame's CSS and reapplies format, padding, size and position, then builds the
     * content if it was never created and is now visible, updates the modal state and lets the
     * parent animate the frame. Children are not refreshed here.
     */
    public void refreshThisView(String sPropName, int nZoomX, int nZoomY) throws Exception {

        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        cssFrame = new XoneCSSFrame(dataObject, dataLayout.getPropData().getPropName(), 1);

        boolean bIsHidden = false;

        if (dataLayout.isGroup()) {
            getGroupNodeValues();
            bIsHidden = dataLayout.isHidden();
        } else {
            bIsHidden = dataLayout.isHidden();
        }

        applyFormatToFrame(bIsHidden);

        if (cssFrame != null) {
            //Align group content
            ControlsUtils.applyGravityToView(vMainView, cssFrame.Align);
        }

        if (vMainView != null) {
            //Apply padding inside
            applyPaddingInsideToFrame(vMainView, dataObject, sPropName);
        }

        int nMaxWidthParent = nMaxWidth;
        int nMaxHeightParent = nMaxHeight;

        if (dataLayout.isGroup()) {

            nRealWidth = nMaxWidthParent;

            if (isEditViewTheParent() && isNotFromFixedGroup()) {
                EditViewHyper viewHyper = getActivity();

                nRealHeight = nMaxHeightParent - viewHyper.getTabHeight();
            } else {
                nRealHeight = nMaxHeightParent;
            }
        } else {
            nRealWidth = Utils.getDimensionFromString(getContext(),
                    XoneCSS.getStringValueFromMultiplesValues(cssFrame.width,
                            String.valueOf("100%".equals(cssFrame.width) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT)),
                    getApp().getBaseWidth(),
                    nMaxWidthParent,
                    nScreenWidth);

            nRealHeight = Utils.getDimensionFromString(getContext(),
                    XoneCSS.getStringValueFromMultiplesValues(cssFrame.height,
                            String.valueOf(("100%".equals(cssFrame.height) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT))),
                    getApp().getBaseHeight(),
                    nMaxHeightParent,
                    nScreenHeight);
        }

        //Zoom width and height
        nRealWidth = Utils.getZoom(nRealWidth, nZoomX);
        nRealHeight = Utils.getZoom(nRealHeight, nZoomY);

        // A floating frame only has its margins recomputed; a regular frame gets fresh layout
        // params, except inside an EditPageContainer.
        String sFloating = dataObject.NodePropertyValue("frame", sPropName, "floating");

        boolean bFloating = StringUtils.ParseBoolValue(sFloating, false);

        if (bFloating) {

            String sLeft = dataObject.NodePropertyValue("frame", sPropName, "left");
            sLeft = XoneCSS.getStringValueFromMultiplesValues(sLeft, "0");

            String sTop = dataObject.NodePropertyValue("frame", sPropName, "top");
            sTop = XoneCSS.getStringValueFromMultiplesValues(sTop, "0");

            relayoutFloatView(cssFrame, sLeft, sTop, nMaxWidth, nMaxHeight);
        } else {
            //Resize this view , not the children
            ViewGroup.MarginLayoutParams llParams = getFrameLayoutParams();
            // A group page keeps the params of the pager that holds it
            if (!(getParent() instanceof EditPageContainer))
                setLayoutParams(llParams);
        }

        // A frame created hidden gets its content the first time a refresh finds it visible.
        if ((!isCreated()) && (!bIsHidden)) {
            createView();
            setVisibility(View.VISIBLE);
            invalidate();
        }

        if (isModalFrame()) {

            if (bIsHidden) {
                setModalView(false);
            } else {
                setModalView(true);
            }
        }

        if (vParent != null) {
            vParent.animateFrame(getContext(), this, dataObject, sPropName, bIsHidden, getVisibility());
        }
    }

    /**
     * Keeps the parent hidden state recorded by the last init or refresh.
     */
    @Deprecated
    public void refreshView(int nFactor,
                            HashSet<String> setToRefresh,
                            int nZoomX,
                            int nZoomY) throws Exception {
        refreshView(nFactor, setToRefresh, nZoomX, nZoomY, bParentIsHidden);
    }

    /**
     * Updates this frame and its children after a data change. Hidden frames are animated out and
     * lose modality; visible frames are shown, built if needed and made modal when required, then
     * refreshed themselves when setToRefresh selects them, followed by their child frames and
     * fields as the set allows. The parent hidden state passed in is stored and handed down to
     * child frames.
     */
    public void refreshView(int nFactor,
                            HashSet<String> setToRefresh,
                            int nZoomX,
                            int nZoomY,
                            boolean bParentIsHidden) throws Exception {

        boolean bIsHidden = (this.dataLayout.isHidden());

        String sPropName = this.dataLayout.getPropData().getPropName();

        this.bParentIsHidden = bParentIsHidden;

        sModal = this.dataObject.NodePropertyValue("frame", sPropName, "modal");
        bModal = StringUtils.ParseBoolValue(sModal, false);

        if (bIsHidden || bParentIsHidden) {

            if (vParent != null) {
                vParent.animateFrame(getContext(), this, dataObject, sPropName, true, getVisibility());
            }

            if (isCreated() && isModalFrame()) {
                setModalView(false);
            }
        } else {

            // A frame that becomes visible without ever being formatted while visible gets its
            // background first.
            if (getVisibility() != View.VISIBLE) {

                if (!bHasApplyFormat) {

                    applyFormatToFrame(false);
                }

                if (vParent != null) {
                    vParent.animateFrame(getContext(), this, dataObject, sPropName, false, getVisibility());
                }
            }

            // With no content yet, the content is built now from current data and nothing else
            // needs refreshing.
            if (vMainView == null) {

                applyFormatToFrame(this.dataLayout.isHidden());

                createView();
                if (vParent != null) {
                    vParent.animateFrame(getContext(), this, dataObject, sPropName, false, getVisibility());
                }

                if (isModalFrame()) {
                    setModalView(true);
                }

                return;
            }

            if (isModalFrame()) {
                setModalView(true);
            }

            // The frame's own name in the set, or an empty or null set, refreshes the frame itself
            // and every one of its fields.
            boolean alternativeFieldRefresh = checkifFieldRefresh(sPropName, setToRefresh);

            if (alternativeFieldRefresh) {

                this.refreshThisView(sPropName, nZoomX, nZoomY);
            } else if (!isCreated() && !dataLayout.isHidden()) {
                //If not refreshed and also not created and visible, create anyway
                createView();
                return;
            }

            if (dataLayout.isHidden())
                return;

            // Predicted height is rebuilt from the explicit height plus each child frame outside a
            // horizontal row.
            nPredictedHeight = nOriginalHeight;

            View vChild;
            EditFramePage vFrameChild;
            ContentFramePage vWebViewChild;

            if (this.dataLayout == null)
                return;

            boolean bHorizontalGroup = false;

            // Children are visited through values(), and rows are tracked only to decide which
            // heights count.
            for (XoneDataLayout myDataLayout : this.dataLayout.values()) {

                if (myDataLayout.isHorizontalLayout()) {

                    if (!bHorizontalGroup) {

                        bHorizontalGroup = true;
                    }
                }

                if (myDataLayout.isContainer()) {

                    // Child frames are found through the ##FRAME## tag set in initEditFrame; a
                    // ContentFramePage carrying that tag is refreshed through its own API with
                    // this frame's real size.
                    vChild = findViewWithTag("##FRAME##" + myDataLayout.getPropData().getPropName());

                    if (vChild instanceof EditFramePage) {

                        vFrameChild = (EditFramePage) vChild;

                        vFrameChild.refreshView(nFactor, setToRefresh, nZoomX, nZoomY, this.bParentIsHidden);

                        if (!bHorizontalGroup) {
                            nPredictedHeight += vFrameChild.getPredictedHeight();
                        }
                    } else if (vChild instanceof ContentFramePage) {

                        vWebViewChild = (ContentFramePage) vChild;
                        int nChildWidth = nRealWidth;
                        int nChildHeight = nRealHeight;

                        vWebViewChild.refreshView(dataObject,
                                nChildWidth,
                                nChildHeight,
                                nMaxWidth,
                                nMaxHeight,
                                false, nFactor, isModalView(), nZoomX, nZoomY, setToRefresh);

                        if (!bHorizontalGroup) {
                            nPredictedHeight += vWebViewChild.getPredictedHeight();
                        }

                    }
                } else {

                    // A field is refreshed when its own name is selected or when the whole frame
                    // is.
                    boolean bRefresh = checkifFieldRefresh(myDataLayout.getPropData().getPropName(), setToRefresh);

                    if (bRefresh || alternativeFieldRefresh) {

                        int nChildWidth = nRealWidth;
                        int nChildHeight = nRealHeight;

                        vChild = findViewWithTag(myDataLayout.getPropData().getPropName());

                        if (vChild instanceof IXoneView) {

                            // With factor 1 errors reach the caller; with any other factor the
                            // field is refreshed at factor 1 and its errors are only printed, so
                            // one field does not stop the rest.
                            if (nFactor == 1) {

                                ((IXoneView) vChild).Refresh(getContext(),
                                        getApp(),
                                        vParent,
                                        dataObject,
                                        myDataLayout,
                                        false, null,
                                        nChildWidth, nChildHeight,
                                        nScreenWidth, nScreenHeight, nFactor,
                                        lstBitmaps, nZoomX, nZoomY);
                            } else {

                                try {
                                    ((IXoneView) vChild).Refresh(getContext(),
                                            getApp(),
                                            vParent,
                                            dataObject,
                                            myDataLayout,
                                            false,
                                            null,
                                            nChildWidth,
                                            nChildHeight,
                                            nScreenWidth,
                                            nScreenHeight, 1,
                                            lstBitmaps, nZoomX, nZoomY);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                //A non horizontal element closes the current horizontal row
                if (!myDataLayout.isHorizontalLayout()) {
                    bHorizontalGroup = false;
                }
            }
        }
    }

    /**
     * Modal only when the modal property is present and parses as true.
     */
    private boolean isModalFrame() {

        if (TextUtils.isEmpty(sModal))
            return false;

        return isModalView();
    }

    private boolean isModalView() {
        return bModal;
    }

    //Alto que se puede tener dentro cuando se integra verticalmente
    public int getPredictedHeight() {

        return nPredictedHeight;
    }

    public boolean isDragArea() {
        return bDragArea;
    }

    public String getDropTarget() {
        return sDropTarget;
    }

    public void setBitmapMask(Bitmap bitmap) {
        this.bitmapMask = bitmap;
    }

    /**
     * True only for an ACTION_DOWN strictly inside the mask's border pixels that lands on a fully
     * transparent pixel, and only when ignore-touch-on-transparent-area is on and a mask was set.
     * Example: on a 100 by 50 mask a touch at (10, 20) over alpha 0 returns true, while x 0 or 99
     * returns false whatever the pixel.
     */
    public boolean isTouchInTransparentArea(MotionEvent event) {

        if (!bIgnoreTouch)
            return false;

        if (bitmapMask == null)
            return false;

        if (MotionEvent.ACTION_DOWN != event.getAction())
            return false;

        if (event.getX() <= 0 || event.getX() >= bitmapMask.getWidth() -1)
            return false;

        if (event.getY() <= 0 || event.getY() >= bitmapMask.getHeight() -1)
            return false;

        int pixel = bitmapMask.getPixel((int) event.getX(), (int) event.getY());

        int alpha = Color.alpha(pixel);

        return alpha == 0;
    }

    public int getRealWidth() {
        return nRealWidth;
    }

    public int getRealHeight() {
        return nRealHeight;
    }

    public int getRealLeftMargin() {
        return nRealLeftMargin;
    }

    public int getRealTopMargin() {
        return nRealTopMargin;
    }

    public int getRealRightMargin() {
        return nRealRightMargin;
    }

    public int getRealBottomMargin() {
        return nRealBottomMargin;
    }

    /**
     * Decides, together with isNotFromFixedGroup, whether a group's height loses the tab height.
     */
    private boolean isEditViewTheParent() {
        return getActivity() instanceof EditViewHyper;
    }

    private boolean isNotFromFixedGroup() {
        return !isFromFixedGroup(this);
    }

    /**
     * Walks up from the given view to the root looking for an EditFixedGroup.
     */
    private boolean isFromFixedGroup(ViewParent parent) {

        if (parent == null) {
            return false;
        }

        if (parent instanceof EditFixedGroup) {
            return true;
        }

        return isFromFixedGroup(parent.getParent());
    }

    private boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Returns the context when it is an activity, or the base context of a ContextThemeWrapper,
     * cast to the activity type the caller expects; the cast is unchecked, so a wrong expected
     * type fails where the result is used. Any other context throws.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity() {

        Context context = getContext();

        if (context instanceof Activity) {
            return (T) context;
        }

        if (context instanceof ContextThemeWrapper) {

            ContextThemeWrapper wrapper = (ContextThemeWrapper) context;
            return (T) wrapper.getBaseContext();
        }

        throw new UnsupportedOperationException("Cannot get base activity");
    }

    /**
     * The app object is the application context of the xoneApp singleton.
     */
    private static IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) xoneApp.get().getApplicationContext();
    }

    /**
     * Delegates to the activity, so it throws when the frame's context is not an activity.
     */
    public void handleError(Throwable e) {
        getActivity().handleError(e);
    }

    /**
     * Script method that smoothly scrolls the scroll container by one offset, parsed against the
     * real width for a horizontal container and the real height for a vertical one; a missing
     * offset string becomes "0", and a frame without a scroll container ignores the call.
     */
    @ScriptAllowed
    public void scrollBy(Object... parameters) {

        Utils.CheckNullParameters("ScrollBy", parameters);
        Utils.CheckIncorrectParamCount("ScrollBy", parameters, 1);

        String _nOffset = StringUtils.SafeToString(parameters[0], "0");

        int nOffset;

        if (vScrollContainer == null)
            return;

        if (vScrollContainer instanceof XOneHorizontalScrollView) {

            nOffset = Utils.getDimensionFromString(getContext(), _nOffset,
                    getApp().getBaseWidth(),
                    nRealWidth,
                    nScreenWidth);

            XOneHorizontalScrollView horizontalScrollView = (XOneHorizontalScrollView) vScrollContainer;

            horizontalScrollView.smoothScrollBy(nOffset, 0);

        } else if (vScrollContainer instanceof XOneScrollView) {

            nOffset = Utils.getDimensionFromString(getContext(), _nOffset,
                    getApp().getBaseHeight(),
                    nRealHeight,
                    nScreenHeight);

            XOneScrollView scrollView = (XOneScrollView) vScrollContainer;

            scrollView.smoothScrollBy(0, nOffset);
        }
    }

    /**
     * Script method taking one value: a string that parses to a non-zero color becomes the
     * background color and clears the image, while anything else, including a color that parses to
     * 0, is stored as the image path. The format is then applied on the UI thread, posted when
     * called from another thread.
     */
    @ScriptAllowed
    public void setBackground(Object... parameters) throws InterruptedException, IOException {

        Utils.CheckNullParameters("SetBackground", parameters);
        Utils.CheckIncorrectParamCount("SetBackground", parameters, 1);

        final String colorString = StringUtils.SafeToString(parameters[0]);
        int color = StringUtils.SafeToColor(colorString, 0);

        if (cssFrame == null)
            return;

        if (color != 0) {
            cssFrame.sBGColor = colorString;
            cssFrame.imageBackground = null;
        } else {
            cssFrame.sBGColor = null;
            cssFrame.imageBackground = colorString;
        }

        final boolean bDisableVisible = dataLayout.isHidden();

        if (Utils.isUiThread()) {
            applyFormatToFrame(bDisableVisible);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyFormatToFrame(bDisableVisible);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Script method that shows the frame for a true value and removes it from layout with GONE for
     * a false one; an empty value changes nothing and unparseable text counts as true. Off the UI
     * thread the change is posted.
     */
    @ScriptAllowed
    public void setVisible(Object... parameters) {

        Utils.CheckNullParameters("SetVisible", parameters);
        Utils.CheckIncorrectParamCount("SetVisible", parameters, 1);

        final String visible = StringUtils.SafeToString(parameters[0], null);

        if (TextUtils.isEmpty(visible)) return;

        final boolean bVisible = StringUtils.ParseBoolValue(visible, true);

        if (Utils.isUiThread()) {
            if (bVisible) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }

        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bVisible) {
                            setVisibility(VISIBLE);
                        } else {
                            setVisibility(GONE);
                        }

                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }
}
