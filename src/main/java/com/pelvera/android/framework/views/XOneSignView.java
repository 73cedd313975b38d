/*
 * A FrameLayout that shows a signature field bound to one property of a data object. createView
 * stores the object, layout, parent and sizing inputs, then init works out the disabled state,
 * padding and size from the object's properties. It then starts a background task that loads the
 * view's background image, and adds a top-end strip holding two custom buttons. The strip starts
 * visible only while the field's raw value is empty; otherwise a touch fades it in and, when the
 * parent has a UI handler, fades it out two seconds later. Refresh runs the same createView path
 * again.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.StringUtils;

public class XOneSignView extends FrameLayout implements IXoneView, View.OnTouchListener {

    /**
     * Passed to the custom buttons, and its UI handler schedules the delayed fade-out in onTouch.
     */
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    /**
     * nZoomX and nZoomY come from createView's numV and numH and scale the final width and height.
     */
    private int nWidth, nHeight, nScreenWidth, nScreenHeight, nParentWidth, nParentHeight, nZoomX, nZoomY;
    private String sPropName;
    private boolean bIsCreated;
    private boolean bAbortOnError;
    /**
     * Defaults to true, so editing is only switched off here after setExternalEnabled(false); init
     * reads it, so a change applies on the next createView or Refresh.
     */
    private boolean bExternalEnabled = true;
    private boolean bDisableEdit;
    private ViewGroup vButtons;
    private IXoneCSSBaseObject cssItem;

    @SuppressWarnings("unused")
    public XOneSignView(@NonNull Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public XOneSignView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public XOneSignView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unused")
    public XOneSignView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void createButtonsContainer() throws Exception {
        // A lookup by id finds an existing strip among this view's children, so repeated
        // createView calls reuse it instead of adding a second set of buttons. A reused strip
        // keeps the bDisableEdit value it was built with.
        vButtons = findViewById(R.id.signbuttonsframe);

        if (vButtons == null) {
            vButtons = new LinearLayout(getContext());
            vButtons.setId(R.id.signbuttonsframe);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Pins the strip to the top-end corner, with a margin of 5.0 converted to pixels by
            // Utils.toPixels on all sides.
            lp.gravity = Gravity.TOP | Gravity.END;
            int nMargin = (int)Utils.toPixels(getContext(), 5.0F);
            lp.setMargins(nMargin, nMargin, nMargin, nMargin);

            addView(vButtons, lp);

            // The first button uses the signbutton drawable and takes its size and image from the
            // img-width, img-height and img-sign properties. The second button does the same with
            // the cancel drawable and img-delete.
            ControlsUtils.createCustomButton(vButtons, getContext(),
                    dataObject,
                    vParent,
                    sPropName,
                    R.id.signbuttonshut,
                    R.drawable.signbutton,
                    "img-width", "img-height", "img-sign",
                    bDisableEdit,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

            ControlsUtils.createCustomButton(vButtons, getContext(),
                    dataObject,
                    vParent,
                    sPropName,
                    R.id.signbuttonclear,
                    R.drawable.cancel,
                    "img-width", "img-height", "img-delete",
                    bDisableEdit,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }
    }

    private void createBackgroundImage() throws Exception {
        // Loads the background for this view from the layout's property. bAbortOnError must
        // already be read in init before this runs, because its value is passed in here.
        final BackgroundViewLoadTask task = new BackgroundViewLoadTask(dataObject,
                XOneSignView.this,
                dataLayout.getPropData().getPropName(),
                null,
                true,
                false,
                false,
                bAbortOnError,
                "cache/media");

        // On API 11 and above the task runs on the shared background-view executor; older versions
        // fall back to plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
        } else {
            task.execute();
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void init() throws Exception {
        // isPropertyHidden returns the hidden flag, which drives hiding the whole view further
        // down.
        boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sPropName);

        // Disabling only accumulates: once bDisableEdit is true, neither later check runs. For
        // example, a passed false with bExternalEnabled false gives true, and the property lookup
        // is skipped.
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

        ControlsUtils.applyPaddingToView(this,
                dataObject,
                sPropName,
                nParentWidth,
                nParentHeight,
                nScreenWidth,
                nScreenHeight,
                nZoomX,
                nZoomY);

        // A negative result from the "width" property falls back to WRAP_CONTENT below; otherwise
        // it is scaled by nZoomX.
        nWidth = Utils.getDimensionFromString(getContext(),
                dataObject.FieldPropertyValue(sPropName, "width"),
                xoneApp.get().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        nHeight = Utils.getDimensionFromString(getContext(),
                dataObject.FieldPropertyValue(sPropName, "height"),
                xoneApp.get().getBaseHeight(),
                nParentHeight,
                nScreenHeight);

        bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName,
                "abort-on-error"), false);

        // Assumes the view already has layout params from its parent; this code dereferences them
        // without a check.
        ViewGroup.LayoutParams lp = getLayoutParams();

        if (nWidth >= 0) {
            lp.width = Utils.getZoom(nWidth, nZoomX);
        } else {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (nHeight >= 0) {
            lp.height = Utils.getZoom(nHeight, nZoomY);
        } else {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(lp);
        // Tags the view with the property name.
        setTag(sPropName);

        // The buttons are created after the size and padding, so they are built with the final
        // bDisableEdit value.
        createBackgroundImage();
        createButtonsContainer();

        // Buttons are only shown up front while there is no signature yet
        if (TextUtils.isEmpty(dataObject.GetRawStringField(sPropName))) {
            vButtons.setVisibility(VISIBLE);
        } else {
            vButtons.setVisibility(GONE);
        }

        // The touch listener is installed only after the strip exists, because onTouch reads
        // vButtons right away.
        setOnTouchListener(this);

        if (bHidden) {
            setVisibility(View.GONE);

            // A hidden field also drops its background drawable.
            setBackgroundDrawable(null);
        } else {
            setVisibility(View.VISIBLE);
        }

        // Reached only when no step above threw, so isCreated stays false after a failed build.
        bIsCreated = true;
    }

    @Override
    public void createView(Context cntxt,
                           IXoneAndroidApp p_App,
                           IEditBaseContent p_Parent,
                           IXoneObject dataObject,
                           XoneDataLayout p_Data,
                           Boolean canClear,
                           Boolean canUseFastEdition,
                           Boolean canUseMaps,
                           Boolean bDisableEdit,
                           IXoneCSSBaseObject cssObj,
                           int nParentWidth,
                           int nParentHeight,
                           int nScreenWidth,
                           int nScreenHeight,
                           int nScreenMAx,
                           List<FrameBitmapData> lFramesData,
                           int numV, int numH) throws Exception {
        // Reset at the start so a failed re-creation reports not created.
        bIsCreated = false;

        // Overwrites all state on every call, so Refresh fully replaces the previous binding
        // before init runs again.
        vParent = p_Parent;
        this.dataObject = dataObject;
        this.dataLayout = p_Data;
        cssItem = cssObj;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        sPropName = p_Data.getPropData().getPropName();
        this.bDisableEdit = bDisableEdit;
        this.nZoomX = numV;
        this.nZoomY = numH;

        init();
    }

    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp p_App,
                        IEditBaseContent p_Parent,
                        IXoneObject dataObject,
                        XoneDataLayout p_DataObject,
                        Boolean bDisableEdit,
                        IXoneCSSBaseObject cssObj,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nScreenMAx,
                        List<FrameBitmapData> lFramesData,
                        int numV, int numH) throws Exception {
        // Refresh rebuilds through createView with the clear, fast-edition and maps flags set to
        // false. The existing button strip is found by id and kept.
        createView(context, p_App, p_Parent,
                dataObject, p_DataObject, false, false, false, bDisableEdit,
                cssObj,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nScreenMAx,
                lFramesData,
                numV, numH);
    }

    @Override
    public boolean isCreated() {
        // True only after the most recent createView finished init without an exception.
        return bIsCreated;
    }

    @SuppressWarnings("SameParameterValue")
    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bExternalEnabled = bEnabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Show the hidden buttons for a while, then fade them out again
        if (vButtons.getVisibility() == View.GONE) {
            // Fades in over 300, then the runnable below fades out over 1000 after a 2000 delay,
            // all in the units TransitionManager and the handler use.
            vButtons.setAnimation(TransitionManager.createAnimation(getContext(),
                    "##ALPHA_IN##",
                    300));

            vButtons.setVisibility(View.VISIBLE);

            // Without a parent or UI handler, the strip stays visible after the first touch.
            if (vParent != null && vParent.getUiHandler() != null) {
                vParent.getUiHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vButtons.setAnimation(TransitionManager.createAnimation(getContext(),
                                "##ALPHA_OUT##",
                                1000));

                        vButtons.setVisibility(View.GONE);
                    }
                }, 2000);
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // Returns null whatever style object was passed to createView; cssItem is not exposed
        // here.
        return null;
    }
}
