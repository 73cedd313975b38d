/*
 * A drawing or signature pad built on GestureOverlayView. It reads its size, margins, colours and
 * background from the data object's properties for one field, and collects every finished stroke
 * into one Gesture. ScriptSaveDrawing writes that gesture, or a screenshot of the view, to an
 * image file and stores the file name back in the field. createView and Refresh must call setData
 * before create or refresh, because getAttributes reads the object, layout and parent and screen
 * sizes that setData stores.
 */
package com.pelvera.android.framework.views;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xone.utils.NumberUtils;

/**
 * The view registers itself as its own gesture listener in create, so the onGesture callbacks
 * below are what fill allGestures.
 */
@ScriptAllowed
public class XOneDrawing extends GestureOverlayView implements IXoneView, IDisposable,
        GestureOverlayView.OnGestureListener {

    /**
     * Set to the overlay's gesture when a gesture ends and reset to null when the next one starts.
     */
    private Gesture currentGesture = null;
    /**
     * Strokes collected since the last successful save or clear; null means there is nothing to
     * save, so ScriptSaveDrawing returns false.
     */
    private Gesture allGestures = null;

    // Panel properties
    private IXoneObject dataObject = null;
    private XoneDataLayout dataLayout = null;

    /**
     * Background image taken from the "img" property; stays null when the property is empty or the
     * path is not an existing regular file.
     */
    private File fImage = null;
    /**
     * create sets this to false first and to true only at its end, so an exception in create
     * leaves it false and the next Refresh runs create again instead of refresh.
     */
    private boolean bIsCreated = false;
    /**
     * Comes from the caller through setData on every createView and Refresh; getAttributes can
     * only turn it on, never off.
     */
    private boolean bDisableEdit = false;

    // Measures
    private int nScreenWidth;
    private int nScreenHeight;
    private int nParentWidth;
    private int nParentHeight;
    private int nTopMargin;
    private int nRightMargin;
    private int nBottomMargin;
    private int nLeftMargin;
    private int nWidth;
    private int nHeight;
    /**
     * Size of the bitmap rendered from the strokes when bApplyFormatToFile is false; ignored on
     * the screenshot path.
     */
    private int nFileWidth;
    private int nFileHeight;
    private int nStrokeColor;
    private int nStrokeWidth;
    private int nBgColor;
    /**
     * When true the saved file is a screenshot of the view as shown (background, image, strokes);
     * when false the strokes are drawn onto a white bitmap of nFileWidth by nFileHeight.
     */
    private boolean bApplyFormatToFile = false;
    /**
     * Set after a successful save so that the next gesture start wipes the old drawing from the
     * screen.
     */
    private boolean bHasBeenSaved = false;

    // Internal use
    private String sProp = null;
    private LinearLayout.LayoutParams layoutParams = null;

    // Animation and reflection
    private DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    private OvershootInterpolator sOvershooter = new OvershootInterpolator();
    /**
     * Set by the save animation and consumed by the animator's end listener to run the second
     * phase of the bounce.
     */
    private boolean bDoOvershoot = false;

    /**
     * Looked up once by reflection and cached, then invoked again on every applyAttributes.
     */
    private Method mInit;

    // Framework properties
    private static final String PROP_ATTR_FILE_WIDTH = "file-width";
    private static final String PROP_ATTR_FILE_HEIGHT = "file-height";
    private static final String PROP_ATTR_FILE_STROKE_COLOR = "stroke-color";
    private static final String PROP_ATTR_FILE_STROKE_WIDTH = "stroke-width";
    private static final String PROP_ATTR_APPLY_FORMAT_TO_FILE = "apply-format-to-file";

    public XOneDrawing(Context context) {
        super(context);
    }

    public XOneDrawing(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneDrawing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XOneDrawing(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private void getAttributes() throws Exception {

        // The property name keys every attribute read, the view tag and the value written back by
        // save and clear.
        sProp = dataLayout.getPropData().getPropName();

        String sImage = dataObject.FieldPropertyValue(sProp, "img");

        try {
            // parseColor throws for a missing or unknown colour string, so the catch falls back to
            // transparent.
            nBgColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, "bgcolor"));
        } catch (Exception e) {
            nBgColor = Color.TRANSPARENT;
        }

        final xoneApp xOneAppInstance = xoneApp.get();
        final IXoneApp xOneApp = xoneApp.getAppData();

        if (!TextUtils.isEmpty(sImage)) {

            if (xOneApp == null) {
                throw new NullPointerException("appData == null");
            }

            fImage = Utils.getFile(xOneApp.getApplicationName(), xOneApp.getAppPath(),
                    sImage, false, 2);

            // A directory or a missing file leaves the view without a background image.
            if (!fImage.exists() || !fImage.isFile())
                fImage = null;
        }

        // The property is checked only when the caller has not already disabled editing.
        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

        final String sTopMargin = dataObject.FieldPropertyValue(sProp, "tmargin");
        // Margins are resolved against the app's base size and the parent and screen sizes stored
        // by setData, so these values are only right after setData has run.
        nLeftMargin = Utils.getMarginFromString(getContext(),
                dataObject.FieldPropertyValue(sProp, "lmargin"),
                xOneAppInstance.getBaseWidth(), nParentWidth, nScreenWidth);
        nTopMargin = Utils.getMarginFromString(getContext(), sTopMargin,
                xOneAppInstance.getBaseHeight(), nParentHeight, nScreenHeight);
        nRightMargin = Utils.getMarginFromString(getContext(),
                dataObject.FieldPropertyValue(sProp, "rmargin"),
                xOneAppInstance.getBaseWidth(), nParentWidth, nScreenWidth);
        nBottomMargin = Utils.getMarginFromString(getContext(),
                dataObject.FieldPropertyValue(sProp, "bmargin"),
                xOneAppInstance.getBaseHeight(), nParentHeight, nScreenHeight);

        // Si topMargin viene vacio le decimos que default sea 2
        if (TextUtils.isEmpty(sTopMargin))
        {
            // Converts 2 dp to pixels for the current display; on a screen with density 3.0 this
            // gives a top margin of 6 px.
            nTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                    getContext().getResources().getDisplayMetrics());
        }

        nWidth = Utils.getDimensionFromString(getContext(),
                dataObject.FieldPropertyValue(sProp, "width"),
                xOneAppInstance.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(),
                dataObject.FieldPropertyValue(sProp, "height"),
                xOneAppInstance.getBaseHeight(), nParentHeight, nScreenHeight);

        // Missing or non-numeric values fall back to the defaults, so with no file-width or
        // file-height the rendered bitmap is 640 by 480.
        nFileWidth = NumberUtils.SafeToInt(
                dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_WIDTH), 640);
        nFileHeight = NumberUtils.SafeToInt(
                dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_HEIGHT), 480);

        try {
            nStrokeColor = Color.parseColor(dataObject.FieldPropertyValue(sProp,
                    PROP_ATTR_FILE_STROKE_COLOR));
        } catch (Exception e) {
            nStrokeColor = Color.BLACK;
        }

        // The stroke width falls back to 10 when the property is missing or not a number.
        nStrokeWidth = NumberUtils.SafeToInt(
                dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_WIDTH), 10);

        // parseBoolean is true only for "true" in any letter case; a null or any other text gives
        // the stroke-bitmap path.
        bApplyFormatToFile = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp,
                PROP_ATTR_APPLY_FORMAT_TO_FILE));
    }

    private void create() throws Exception {

        bIsCreated = false;

        getAttributes();

        setTag(sProp);

        // Created once per create; applyAttributes changes this same instance on each refresh and
        // sets it on the view again.
        layoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);

        // Added only from create, and create runs again only while bIsCreated is false.
        addOnGestureListener(this);

        applyAttributes();
        refreshDisableEdit();
        refreshVisibility(dataLayout.isHidden());

        // ViewPropertyAnimator needs API 12, so on older devices no save animation is set up or
        // run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            this.animate().setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The save animation shrinks the view to 0.7 with deceleration; when it ends,
                    // this starts a scale back to 1.0 with overshoot and clears the flag, so the
                    // end of that second animation does nothing.
                    if (bDoOvershoot) {
                        XOneDrawing.this.animate().setInterpolator(sOvershooter).scaleX(1.0F).scaleY(1.0F);
                        bDoOvershoot = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
        }

        bIsCreated = true;
    }

    private void setData(IXoneObject dataObject, XoneDataLayout dataLayout, boolean bDisableEdit,
                         int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) {

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisableEdit;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
    }

    /**
     * Unlike create, this does not add the gesture listener or animation listener again, and it
     * does not touch visibility, which Refresh sets itself.
     */
    private void refresh() throws Exception {

        getAttributes();
        applyAttributes();
        refreshDisableEdit();
    }

    private void refreshDisableEdit() {
        // Editing is locked only through setEnabled; setExternalEnabled ignores its argument.
        this.setEnabled(!bDisableEdit);
    }

    private void refreshVisibility(boolean bHide) {

        if (bHide)
            this.setVisibility(View.GONE);
        else
            this.setVisibility(View.VISIBLE);
    }

    private void applyAttributes() {

        // Width, height and margins are copied in again on every call, because getAttributes may
        // have changed them.
        layoutParams.width = nWidth;
        layoutParams.height = nHeight;
        layoutParams.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);

        try {
            setGestureColor(nStrokeColor);

            // Reflection failures are only printed, so the background, layout and stroke settings
            // below are still applied.
            if (mInit == null)
                mInit = WrapReflection.SafeGetMethod(GestureOverlayView.class, "init");

            WrapReflection.SafeInvoke(this, mInit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If a background image exists, setBackgroundDrawable replaces this colour drawable, so
        // bgcolor shows only when there is no image.
        setBackgroundColor(nBgColor);

        if (fImage != null)
            setBackgroundDrawable(Drawable.createFromPath(fImage.getAbsolutePath()));

        setLayoutParams(layoutParams);
        // Multiple-stroke mode keeps a lifted pen inside one gesture, and the hour-long fade
        // offset keeps the drawn strokes on screen.
        setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
        setEventsInterceptionEnabled(false);
        setFadeOffset(3600000L); // fade after 1 hour
        setGestureStrokeWidth(nStrokeWidth);
    }

    ///
    /// Keeps a parent (Vertical)ScrollView from scrolling while drawing
    ///
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // If we are in a ScrollView and we want scroll to be disabled while drawing:
                this.requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releases the hold taken on ACTION_DOWN so a parent can intercept touches again,
                // for example to scroll.
                this.requestDisallowInterceptTouchEvent(false);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns false when nothing was drawn since the last save or clear, or when the written file
     * is missing or empty. The finally block recycles the bitmaps and closes the stream on every
     * exit, including thrown exceptions.
     */
    public boolean ScriptSaveDrawing(String sFileOut) throws Exception {

        if (allGestures == null)
            return false;

        if (TextUtils.isEmpty(sFileOut))
            sFileOut = "drawing_" + UUID.randomUUID().toString() + ".png";

        Bitmap signature = null;
        Bitmap orig = null;
        FileOutputStream fosOutput = null;

        try {

            if (bApplyFormatToFile) {

                signature = Utils.takeScreenshotFromView(this);

            } else {

                // The strokes are rendered in black with an inset of 8, then drawn over a white
                // fill, so the output has an opaque white background, which JPEG also needs.
                orig = allGestures.toBitmap(nFileWidth, nFileHeight, 8, Color.BLACK);

                signature = Bitmap.createBitmap(nFileWidth, nFileHeight, orig.getConfig());
                Canvas canvas = new Canvas(signature);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(orig, 0, 0, null);
            }

            final IXoneApp xOneApp = xoneApp.getAppData();

            if (xOneApp == null) {
                throw new NullPointerException("appData == null");
            }

            final File fFileOutput = Utils.getFile(xOneApp.getApplicationName(),
                    xOneApp.getAppPath(), sFileOut, false, 1);

            createMissingParentFolders(fFileOutput);

            fosOutput = new FileOutputStream(fFileOutput);

            // The extension is lower-cased before matching, so "SIG.JPG" is saved as JPEG; unknown
            // or missing extensions fall back to PNG.
            String sLowerCaseOutputFile = fFileOutput.getAbsolutePath().toLowerCase();

            Bitmap.CompressFormat format;

            if (sLowerCaseOutputFile.endsWith(".png")) {
                format = Bitmap.CompressFormat.PNG;
            } else if (sLowerCaseOutputFile.endsWith(".jpg")
                    || sLowerCaseOutputFile.endsWith(".jpe")
                    || sLowerCaseOutputFile.endsWith(".jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (sLowerCaseOutputFile.endsWith(".webp")) {
                format = Bitmap.CompressFormat.WEBP;
            } else {
                format = Bitmap.CompressFormat.PNG;
            }

            // Quality 100 is the best setting for JPEG and WEBP; PNG ignores this value.
            signature.compress(format, 100, fosOutput);

            PicturesUtils.recycleBitmapSafely(orig, signature);


            // The stream is closed before the length check below so that the written bytes are
            // counted.
            Utils.closeSafely(fosOutput);

            if (!fFileOutput.exists() || !fFileOutput.isFile() || fFileOutput.length() == 0)
                return false;

            // A second save with no new strokes returns false. The old strokes stay on screen
            // until bHasBeenSaved makes the next gesture start clear them.
            allGestures = null;

            // Stores the name as given, not the resolved absolute path.
            dataObject.SetPropertyValue(sProp, sFileOut);

            bHasBeenSaved = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // The shrink is posted to the view's message queue, and the animator's end
                // listener then runs the overshoot back to full size.
                post(new Runnable() {
                    public void run() {
                        XOneDrawing.this
                                .animate()
                                .setInterpolator(sDecelerator)
                                .scaleX(0.7F)
                                .scaleY(0.7F);
                        bDoOvershoot = true;
                    }
                });
            }

            return true;

        } finally {
            PicturesUtils.recycleBitmapSafely(orig, signature);
            Utils.closeSafely(fosOutput);
        }
    }

    /**
     * Create missing parent folders for a given file
     *
     * @param targetFile The file
     */
    private static void createMissingParentFolders(@Nullable final File targetFile) throws IOException {

        // A null file or one with no parent path needs no folders; a failed mkdirs throws
        // IOException, which stops the save.
        if (targetFile == null) {
            return;
        }

        final File parentOutputFile = targetFile.getParentFile();

        if (parentOutputFile != null) {

            if (!parentOutputFile.exists()) {

                if (!parentOutputFile.mkdirs()) {
                    throw new IOException("Cannot create missing parent folders for file " +
                        targetFile.getAbsolutePath());
                }
            }
        }
    }

    public void ScriptClearDrawing() throws Exception {

        // Clearing the strokes makes a later save return false until something new is drawn.
        allGestures = null;

        post(new Runnable() {
            public void run() {
                // Uses a short fade offset for the animated clear, then restores the one-hour
                // offset right after so new strokes stay visible.
                XOneDrawing.this.setFadeOffset(100L);
                XOneDrawing.this.clear(true);
                XOneDrawing.this.setFadeOffset(3600000L);
            }

        });

        // The field value is cleared together with the drawing, so the stored file name no longer
        // points at the screen contents.
        dataObject.SetPropertyValue(sProp, null);

        bHasBeenSaved = false;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        currentGesture = null;
        // After a save, the old drawing is wiped without animation, so new strokes start on a
        // blank pad while the saved file stays untouched.
        if (bHasBeenSaved) {
            this.clear(false);
            bHasBeenSaved = false;
        }
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {

        // Copies every stroke of the overlay's current gesture into allGestures, which is created
        // lazily after a save or clear has set it to null.
        this.currentGesture = overlay.getGesture();

        if (allGestures == null)
            allGestures = new Gesture();

        final ArrayList<GestureStroke> arrayStrokes = currentGesture.getStrokes();

        for (GestureStroke item : arrayStrokes) {
            allGestures.addStroke(item);
        }
    }

    @Override
    public void createView(Context context, IXoneAndroidApp iXoneAndroidApp,
                           IEditBaseContent iEditBaseContent, IXoneObject dataObject,
                           XoneDataLayout dataLayout, Boolean bImEnableLongClick,
                           Boolean bIsCSSEnabled, Boolean bIsGoodParser, Boolean bDisableEdit, IXoneCSSBaseObject xCSSBaseObj, int nParentWidth,
                           int nParentHeight, int nScreenWidth, int nScreenHeight,
                           int nImageViewID, List<FrameBitmapData> arrayBitmapData, int nTag,
                           int nColumnID) throws Exception {

        // A view hidden at creation is left uncreated with bIsCreated false, so a later Refresh
        // while visible runs create.
        if (dataLayout.isHidden()) {
            return;
        }

        setData(dataObject, dataLayout, bDisableEdit, nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight);

        create();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp xoneApp, IEditBaseContent iEditBaseContent, IXoneObject dataObject,
                        XoneDataLayout dataLayout, Boolean bDisableEdit,
                        IXoneCSSBaseObject xCSSBaseObj, int nParentWidth, int nParentHeight,
                        int nScreenWidth, int nScreenHeight, int nFormTag,
                        List<FrameBitmapData> bitmapDataList, int nColors,
                        int nColumnID) throws Exception {

        // Visibility is updated before the hidden check, so hiding takes effect even when the rest
        // of the refresh is skipped.
        refreshVisibility(dataLayout.isHidden());

        if (dataLayout.isHidden()) {
            return;
        }

        setData(dataObject, dataLayout, bDisableEdit, nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight);

        // The first visible Refresh builds the view in full; later ones only reread and reapply
        // the attributes.
        if (!bIsCreated) {
            create();
        } else {
            refresh();
        }
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // Returns null; this view has no CSS item.
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public boolean dispose() {
        // Releases nothing and always reports success.
        return true;
    }
}
