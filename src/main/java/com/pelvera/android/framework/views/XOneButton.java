/*
 * Implements a form button whose caption, size, margins, text colors, background images or colors,
 * sound file and enabled state are read from a data object's property attributes and a layout
 * description. createView stores the sizes and collaborators and runs init once. Refresh later
 * runs createView again until init has finished, and afterwards runs refresh, which re-evaluates
 * the style item and reapplies the same steps. Both paths apply margins, sound file, size, text
 * format, caption and background in that order, then pass the view to the parent's
 * animateProperty. init also routes clicks, long clicks and touches to the parent content object,
 * and can wrap the button in a tagged LinearLayout that later margin and visibility calls detect
 * by its tag.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSButtonV3;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import xone.utils.StringUtils;

public class XOneButton extends AppCompatButton implements IXoneView, IViewAssignable, IFloatingView, IXoneViewInfo {
    /**
     * Style values evaluated for sProp. init and refresh build or re-evaluate it, and refreshSize,
     * applyBackgroundStyle and refreshValue read its fields without a null check, so it must be
     * set before they run.
     */
    private XoneCSSButtonV3 cssItem;
    /**
     * In init it is overwritten by the data layer's disabled flag and then by the negated external
     * flag. In refresh the caller's value is kept and only turned on by those flags.
     * applyBackgroundStyle reads it to choose the disabled image.
     */
    private boolean bDisableEdit;
    /**
     * Property name taken from the layout. Every attribute lookup uses it as its key, and it is
     * also the view tag and part of the wrapper tag.
     */
    private String sProp;
    private IEditBaseContent vParent;
    private XoneDataLayout dataLayout;
    private IXoneObject dataObject;
    /**
     * Resolved from the "sound" attribute by refreshSoundFile and null when that attribute is
     * empty. Read through getSound.
     */
    private File fSound;
    /**
     * Parent and screen sizes are the reference dimensions for resolving width, height and padding
     * strings.
     */
    private int nScreenHeight;
    private int nScreenWidth;
    private int nParentHeight;
    private int nParentWidth;
    /**
     * Set only at the end of a full init, so a hidden property or a missing data object or layout
     * leaves it false, and Refresh then runs createView again.
     */
    private boolean bIsCreated;
    /**
     * Defaults to true. setExternalEnabled only stores it, so a change takes effect at the next
     * init or refresh, where false forces the button disabled.
     */
    private boolean bIsExternalEnabled = true;
    /**
     * Fallback background used when there is neither an image nor a bgcolor. On API 11 and up,
     * init overwrites any earlier value with the simple button template.
     */
    private int nBackgroundResourceId;
    /**
     * Unpressed background image. applyBackgroundStyle loads it immediately before calling
     * loadBackgroundIcons, which places it in the state list.
     */
    private Drawable normalBackgroundDrawable;
    private boolean bFloating;
    /**
     * Built on the first getXoneViewInfo call and cached, so it keeps the sProp and data object
     * from that moment.
     */
    private XoneViewInfo info;
    /**
     * Zoom factors passed to Utils.getZoom for sizes and margins. Only createView stores them.
     */
    private int nZoomX;
    private int nZoomY;

    /**
     * Each constructor only assigns the fixed view id. Data-driven setup waits for createView.
     */
    public XOneButton(@NonNull Context context) {
        super(context);
        initFromConstructor();
    }

    public XOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromConstructor();
    }

    public XOneButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromConstructor();
    }

    /**
     * Stores the layout context for later steps and runs init. The passed cssItem is kept only
     * when it is a XoneCSSButtonV3, but init builds its own whenever both the data object and the
     * layout are present.
     */
    @Override
    public void createView(Context context,
                           IXoneAndroidApp app,
                           IEditBaseContent vParent,
                           IXoneObject dataObject,
                           XoneDataLayout dataLayout,
                           Boolean bUseParentFromLayout,
                           Boolean bNewItem,
                           Boolean bFullEnabled,
                           Boolean bDisableEdit,
                           IXoneCSSBaseObject cssItem,
                           int nParentWidth,
                           int nParentHeight,
                           int nScreenWidth,
                           int nScreenHeight,
                           int nLabelWidth,
                           List<FrameBitmapData> listRelBitmaps,
                           int nZoomX, int nZoomY) throws Exception {
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisableEdit;

        if (cssItem instanceof XoneCSSButtonV3) {
            this.cssItem = (XoneCSSButtonV3) cssItem;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // sProp must be known before init, because the hidden check and every attribute lookup are
        // keyed by it. dataLayout must be non-null here, or this call throws NullPointerException.
        sProp = this.dataLayout.getPropData().getPropName();
        init();
    }

    /**
     * Resolves the image name to an absolute path, swaps in a localized file name when translation
     * is on, and loads it scaled to the layout params' width and height. Returns null for an empty
     * name or a failed load, and logs the failure only in debuggable builds.
     */
    @Nullable
    private static Drawable getNormalBackgroundDrawable(@Nullable String sBgNormal, @NonNull ViewGroup.LayoutParams lp) throws IOException {
        IXoneAndroidApp app = getApp();

        if (TextUtils.isEmpty(sBgNormal))
            return null;

        // The app object is used directly as the Context for loading, so the app implementation
        // has to be a Context.
        Context context = (Context) app;
        String sFile = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sBgNormal, false, 2);
        sFile = LocalizationUtils.getLocaleFileName(context, sFile, app.useTranslation());

        Drawable drawable = app.loadExternalFixedDrawableFile(context,
                sFile, 0, lp.width, lp.height);
        if (drawable == null && Utils.isDebuggable(context)) {
            Utils.DebugLogError("XoneAndroidFramework", "Cannot load image file " + sFile);
        }

        return drawable;
    }

    /**
     * Builds the button background from normalBackgroundDrawable, which the caller must load
     * first, plus the pressed image named in sImageSelected. When the pressed and normal names
     * match, the normal drawable is set alone. Otherwise a state list maps the not-pressed state
     * to the normal image and the pressed state to the loaded pressed image. Below API 11 with no
     * pressed image, it maps the pressed state to a synthesized dimmed copy instead.
     */
    private void loadBackgroundIcons(@NonNull XoneCSSButtonV3 buttonV3, @Nullable String sBgNormal, @NonNull ViewGroup.LayoutParams lp) throws IOException {
        if (TextUtils.isEmpty(sBgNormal))
            return;

        String sBgPressed = buttonV3.sImageSelected;
        if (!TextUtils.isEmpty(sBgPressed) && sBgNormal.equals(sBgPressed)) {
            setBackgroundDrawable(normalBackgroundDrawable);
            return;
        }

        IXoneAndroidApp app = getApp();

        StateListDrawable states = new StateListDrawable();
        // StateListDrawable picks the first entry that matches, so the normal image is keyed to
        // the negated pressed state rather than used as a catch-all.
        states.addState(new int[]{-android.R.attr.state_pressed}, normalBackgroundDrawable);

        if (!TextUtils.isEmpty(sBgPressed)) {
            String sFile = LocalizationUtils.getLocaleFileName(getApplicationContext(),
                    Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sBgPressed, false, 2),
                    app.useTranslation());

            BitmapDrawable pressedDrawable = (BitmapDrawable) app.loadExternalFixedDrawableFile(getApplicationContext(),
                    sFile, 0, lp.width, lp.height);
            // If the pressed file fails to load, the state list keeps only the not-pressed entry.
            if (pressedDrawable != null)
                states.addState(new int[]{
                        android.R.attr.state_pressed
                }, pressedDrawable);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Builds a dimmed, slightly shrunk copy of the normal image for the pressed state
            if (normalBackgroundDrawable instanceof BitmapDrawable) {
                Bitmap btmOriginal = ((BitmapDrawable) normalBackgroundDrawable).getBitmap();
                BitmapDrawable drawable = new BitmapDrawable(Bitmap.createBitmap(btmOriginal.getWidth(), btmOriginal.getHeight(),
                        btmOriginal.getConfig()));
                Paint paint = new Paint();
                paint.setAlpha(60);
                Canvas canvas = new Canvas(drawable.getBitmap());

                canvas.drawColor(Color.GRAY);
                canvas.drawARGB(0, 255, 255, 255);
                Bitmap btmScaled;

                int nWidth = btmOriginal.getWidth();
                int nHeight = btmOriginal.getHeight();

                // The shrunk copy is drawn only when both sides exceed 8 units converted by
                // Utils.toPixels. For example, with a 100x60 image at a density where the
                // conversion gives 8 and 4, the image is scaled to 92x52 and drawn at (4,4) over
                // gray at alpha 60. Smaller images are drawn full size at (0,0).
                if (nWidth > Utils.toPixels(getApplicationContext(), 8) && nHeight > Utils.toPixels(getApplicationContext(), 8)) {
                    btmScaled = Bitmap.createScaledBitmap(btmOriginal,
                            (int) (nWidth - Utils.toPixels(getApplicationContext(), 8)),
                            (int) (nHeight - Utils.toPixels(getApplicationContext(), 8)),
                            true);
                    canvas.drawBitmap(btmScaled, (int) Utils.toPixels(getApplicationContext(), 4), (int) Utils.toPixels(getApplicationContext(), 4), paint);
                } else {
                    btmScaled = Bitmap.createScaledBitmap(btmOriginal,
                            nWidth,
                            nHeight,
                            true);
                    canvas.drawBitmap(btmScaled, 0, 0, paint);
                }

                // The layout params are set to the bitmap's own size, so the button matches the
                // image it shows.
                lp.width = nWidth;
                lp.height = nHeight;

                drawable.invalidateSelf();
                // createScaledBitmap can return the source bitmap itself when the size is
                // unchanged, and the normal drawable still uses that source, so only a distinct
                // copy is recycled.
                if (!btmOriginal.equals(btmScaled)) {
                    btmScaled.recycle();
                }

                states.addState(new int[]{android.R.attr.state_pressed}, drawable);
            }
        }

        setBackgroundDrawable(states);
    }

    /**
     * On API 21 and up, layers the theme's selectableItemBackground over the current background so
     * the touch feedback draws on top of the image or color. With no background, the feedback
     * drawable becomes the background. Lower APIs are left unchanged.
     */
    private void addRippleEffect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            try {
                Drawable foreground = ta.getDrawable(0);
                Drawable background = getBackground();

                if (background != null) {
                    Drawable[] layers = new Drawable[2];
                    layers[0] = background;
                    layers[1] = foreground;
                    setBackgroundDrawable(new LayerDrawable(layers));
                } else {
                    setBackgroundDrawable(foreground);
                }
            } finally {
                // The TypedArray is recycled in finally so it is released even when getDrawable or
                // setBackgroundDrawable throws.
                ta.recycle();
            }
        }
    }

    private void initFromConstructor() {
        // Every instance gets the same id, so a lookup by this id in a parent finds only the first
        // such button.
        setId(R.id.editviewbutton);
    }

    private void init() throws Exception {
        // Returns before bIsCreated is set, so a hidden button is fully built by a later Refresh.
        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp)) {
            setVisibility(GONE);
            return;
        }

        // Clears the minimum sizes inherited from the button style, so small widths and heights
        // from the data take effect.
        setMinimumHeight(0);
        setMinHeight(0);
        setMinimumWidth(0);
        setMinWidth(0);

        setGravity(Gravity.CENTER);

        // Drops the theme's button background and elevation so that only the data-driven
        // background and color show.
        setBackgroundDrawable(null);

        setBackgroundColor(Color.TRANSPARENT);

        setAllCaps(false);

        // On API 21 exactly, only the elevation is zeroed. Later versions also remove the state
        // list animator that raises the button when pressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                setElevation(0);
            } else {
                setStateListAnimator(null);
                setElevation(0);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            nBackgroundResourceId = R.drawable.buttontemplate_simple;
        }

        cssItem = null;

        if (dataObject != null
                && dataLayout != null) {
            // Discards any item passed to createView and evaluates a fresh one for this property.
            cssItem = new XoneCSSButtonV3(dataObject, dataLayout, 1);
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

            // The external flag is consulted only when the data does not already disable the
            // button.
            if (!bDisableEdit)
                bDisableEdit = !bIsExternalEnabled;

            // Wrapping happens before applyMargins, which checks for the wrapper and then pads it
            // instead of the button. It has an effect only if the button already has a ViewGroup
            // parent.
            if (cssItem.LabelWrap)
                applyLabelWrapHack();

            applyMargins();
            refreshSoundFile();
            refreshSize();
            XoneCSS.applyFormatToButtonV3(this, cssItem, getScaleFontSize(dataObject));

            refreshValue(dataObject, sProp);

            // The background runs after bDisableEdit is final, because the disabled image is
            // chosen from it.
            applyBackgroundStyle();

            setEnabled(!bDisableEdit);
            setTag(sProp);

            setOnClickListener(vParent);
            setOnLongClickListener(vParent);
            setOnTouchListener(vParent);

            // Inside a collection list view, an enabled button stays clickable but never takes
            // focus. A disabled button is made unclickable and unfocusable everywhere.
            if (!bDisableEdit) {
                if (vParent instanceof ICollectionListView) {
                    setClickable(true);
                    setFocusable(false);
                    setFocusableInTouchMode(false);
                }
            } else {
                setClickable(false);
                setFocusable(false);
                setFocusableInTouchMode(false);
            }

            // Re-setting the same params object requests a new layout, so the width, height and
            // margins changed on it in place are applied.
            this.setLayoutParams(this.getLayoutParams());
            // Passes false as the hidden flag, since the hidden case returned earlier.
            vParent.animateProperty(getContext(), this, dataObject, sProp, false, this.getVisibility());
            bIsCreated = true;
        }
    }

    /**
     * A null object gives false. With no owner collection, the app setting decides. Otherwise the
     * collection's "scale-fontsize" attribute is parsed as a boolean, falling back to the app
     * setting when it cannot be parsed.
     */
    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception {
        if (dataObject == null)
            return false;

        IXoneAndroidApp app = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = dataObject.getOwnerCollection();

        if (collection == null)
            return app.isScaleFontsize();
        else
            return StringUtils.ParseBoolValue(collection.CollPropertyValue("scale-fontsize"), app.isScaleFontsize());
    }

    // Wraps the button in a tagged LinearLayout that takes its place in the parent
    private void applyLabelWrapHack() {
        // The wrapper takes the button's old index and layout params, so it fills the same slot,
        // and the button inside it gets WRAP_CONTENT on both sides. The tag includes sProp so
        // isLabelWrapHackApplied can recognize the wrapper later.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup viewgroup = (ViewGroup) parent;
            ViewGroup.LayoutParams params = getLayoutParams();
            int nIndex = viewgroup.indexOfChild(this);

            viewgroup.removeView(this);

            LinearLayout layout = new LinearLayout(this.getContext());
            layout.addView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setTag("##labelwrap-button-hack##" + sProp);
            viewgroup.addView(layout, nIndex, params);
        }
    }

    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp app,
                        IEditBaseContent vParent,
                        IXoneObject dataObject,
                        XoneDataLayout dataLayout,
                        Boolean bDisableEdit,
                        IXoneCSSBaseObject cssItem,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nLabelWidth,
                        List<FrameBitmapData> listRelBitmaps,
                        int nZoomX, int nZoomY) throws Exception {
        // Zoom factors are not updated here. They change only when this call falls through to
        // createView.
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bDisableEdit;
        if (cssItem instanceof XoneCSSButtonV3) {
            this.cssItem = (XoneCSSButtonV3) cssItem;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        if (!bIsCreated)
            createView(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, false, false, false, bDisableEdit, cssItem,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nLabelWidth, listRelBitmaps, nZoomX, nZoomY);
        else
            refresh();
    }

    private void refresh() throws Exception {
        if (dataObject != null && dataLayout != null) {
            IXoneAndroidApp app = getApp();
            sProp = dataLayout.getPropData().getPropName();

            // While code is being hot-swapped, the style item is rebuilt from the data on every
            // refresh. Otherwise the evaluated properties are refilled on the existing item, and a
            // new one is built only if none exists yet.
            if (app.isHotswappingCode())
                this.cssItem = new XoneCSSButtonV3(dataObject, dataLayout, 1);
            else
            if (this.cssItem != null)
                XoneCSS.fillEvaluatedProps(dataObject, this.cssItem, sProp);
            else
                this.cssItem = new XoneCSSButtonV3(dataObject, dataLayout, 1);

            boolean bHide = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

            // Unlike init, the caller's disabled flag is kept and can only be turned on by the
            // external flag or the data layer.
            if (!bDisableEdit)
                bDisableEdit = !bIsExternalEnabled;

            if (!bDisableEdit)
                bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

            applyMargins();
            refreshSoundFile();
            refreshSize();
            XoneCSS.applyFormatToButtonV3(this, cssItem, getScaleFontSize(dataObject));

            refreshValue(dataObject, sProp);

            applyBackgroundStyle();

            ViewGroup.LayoutParams pms = this.getLayoutParams();
            setEnabled(!bDisableEdit);

            // A hidden button gets zero margins and padding so it takes no space. This happens
            // only when the params support margins, and visibility itself is left to
            // animateProperty through bHide.
            if (bHide) {
                if (pms instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) pms).setMargins(0, 0, 0, 0);
                    setPadding(0, 0, 0, 0);
                }
            }

            this.setLayoutParams(pms);
            vParent.animateProperty(this.getContext(), this, dataObject, sProp, bHide, this.getVisibility());
        }
    }

    /**
     * An empty "sound" attribute clears fSound. A non-empty one must resolve to a non-empty path,
     * or a FileNotFoundException aborts init or refresh.
     */
    private void refreshSoundFile() throws Exception {
        String sSound = dataObject.FieldPropertyValue(sProp, "sound");
        if (!TextUtils.isEmpty(sSound)) {
            String sFile = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sSound, 1);
            if (!TextUtils.isEmpty(sFile))
                fSound = new File(sFile);
            else
                throw new FileNotFoundException("Cannot find sound file " + sFile);
        } else
            fSound = null;
    }

    /**
     * Resolves width and height from the "width" and "height" attributes. With keep-aspect-ratio
     * and a bitmap background, the given side is resolved and the other is derived from the
     * bitmap's proportions by PicturesUtils.getProportionalSize, with width taking priority when
     * both are given. Without a bitmap, both sides are resolved separately. Results are zoomed and
     * written into the current layout params in place.
     */
    private void refreshSize() throws Exception {
        IXoneAndroidApp app = getApp();
        ViewGroup.LayoutParams pms = getLayoutParams();

        String sFromData = dataObject.FieldPropertyValue(sProp, "width");
        String sHeightFromData = dataObject.FieldPropertyValue(sProp, "height");

        int nWidth, nHeight;

        boolean bHasKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);

        // keep-aspect-ratio set to true with neither width nor height throws
        // IllegalArgumentException, which aborts init or refresh.
        if (bHasKeepAspectRatio) {
            if (!TextUtils.isEmpty(sFromData) || !TextUtils.isEmpty(sHeightFromData)) {
                Drawable bg = getNormalBackgroundDrawable(cssItem.sImage, getLayoutParams());
                if (bg instanceof BitmapDrawable) {
                    Bitmap srcBitmap = ((BitmapDrawable) bg).getBitmap();

                    if (!TextUtils.isEmpty(sFromData)) {
                        nWidth = getResolvedWidth(sFromData);
                        if (srcBitmap != null) {
                            PicturesUtils.Size size = PicturesUtils.getProportionalSize(srcBitmap, nWidth, 0);
                            nWidth = size.getWidth();
                            nHeight = size.getHeight();
                        } else
                            nHeight = getResolvedHeight(sHeightFromData);
                    } else {
                        nHeight = getResolvedHeight(sHeightFromData);
                        if (srcBitmap != null) {
                            PicturesUtils.Size size = PicturesUtils.getProportionalSize(srcBitmap, 0, nHeight);
                            nWidth = size.getWidth();
                            nHeight = size.getHeight();
                        } else
                            nWidth = getResolvedWidth(sFromData);
                    }
                } else {
                    nWidth = getResolvedWidth(sFromData);
                    nHeight = getResolvedHeight(sHeightFromData);
                }
            } else {
                throw new IllegalArgumentException("Attribute " + "keep-aspect-ratio" + " is set to true but no " + "width" + " or " + "height" + " attribute was defined");
            }
        } else {
            nWidth = getResolvedWidth(sFromData);
            nHeight = getResolvedHeight(sHeightFromData);
        }


        // A negative width leaves the params width unchanged unless a label width is set. The
        // height is applied only when it is zero or more.
        if (nWidth >= 0)
            pms.width = Utils.getZoom(nWidth, nZoomX);
        else {
            if (cssItem.nLabelWidth >= 0) {
                // Width from label width: the measured width of "M" plus 2, times nLabelWidth,
                // then zoomed. For example, with nLabelWidth 5 and an "M" 10 pixels wide, the
                // width is 5 * 12 = 60 before zoom, and the ems become 4. A label width of 1 or 2
                // keeps ems equal to it.
                Rect r = Utils.getTextSize("M", Paint.Align.LEFT, getTextSize(), getTypeface());
                pms.width = Utils.getZoom(cssItem.nLabelWidth * (r.width() + 2), nZoomX);
                if (cssItem.nLabelWidth > 2)
                    setEms(cssItem.nLabelWidth - 1);
                else
                    setEms(cssItem.nLabelWidth);
            }
        }

        if (nHeight >= 0)
            pms.height = Utils.getZoom(nHeight, nZoomY);

        // width-to-text overrides any width resolved above.
        boolean bWidthToText = StringUtils.ParseBoolValue(
                XoneCSS.getPropertyWithPrefix(dataObject, sProp, "width-to-text", ""), false
        );

        if (bWidthToText)
            pms.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Inner padding from the style item is applied only when an explicit positive width or
        // height was resolved.
        if (nWidth > 0 || nHeight > 0)
            ControlsUtils.setInsidePadding(app, getContext(), this, cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
    }

    /**
     * Resolves against the app's base width, the parent width and the screen width, and passes -1
     * as the last argument.
     */
    private int getResolvedWidth(@NonNull String sFromData) {
        return Utils.getDimensionFromString(getResources(), sFromData, xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth, -1);
    }

    private int getResolvedHeight(@NonNull String sHeightFromData) {
        return Utils.getDimensionFromString(getResources(), sHeightFromData, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight, -1);
    }

    /**
     * Floating views get no margins. When the button is wrapped, the margins go on the wrapper so
     * the button keeps its position inside it.
     */
    private void applyMargins() throws Exception {
        if(isFloating())
         return;

        if (isLabelWrapHackApplied())
            ControlsUtils.applyPaddingToView((View) getParent(), dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        else
            ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
    }

    /**
     * Picks one background source, in priority order: the disabled image when the "img-disabled"
     * attribute is set and the button is disabled, then the normal image, then the bgcolor
     * attributes, then the fallback resource id. The ripple layer is added last so it sits on top
     * of whichever background was chosen.
     */
    private void applyBackgroundStyle() throws Exception {
        ViewGroup.LayoutParams pms = getLayoutParams();
        String sBgNormal = cssItem.sImage;

        if (cssItem.nLabelWidth > 0)
            applyTextColorsFromCss();

        if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "img-disabled"))
                && bDisableEdit) {
            normalBackgroundDrawable = getNormalBackgroundDrawable(cssItem.sImageDisabled, pms);
            loadBackgroundIcons(cssItem, cssItem.sImageDisabled, pms);
        } else {
            if (!TextUtils.isEmpty(sBgNormal)) {
                setBackgroundColor(Color.TRANSPARENT);
                normalBackgroundDrawable = getNormalBackgroundDrawable(sBgNormal, pms);
                loadBackgroundIcons(cssItem, sBgNormal, pms);
            } else {
                String sBgColorValue = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor");
                String sPressedColorValue = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-pressed");
                String sDisabledColorValue = XoneCSS.getStringValueFromObjectAttrs(dataObject, sProp, "", "bgcolor-disabled");

                if (!TextUtils.isEmpty(sBgColorValue)) {
                    setClickable(true);
                    int[] color = UtilsColors.getIntegerColors(sBgColorValue, 1);
                    // A single color equal to 0, which is fully transparent as an Android ARGB
                    // int, removes the background entirely.
                    if (color.length == 1 && color[0] == 0)
                        setBackgroundDrawable(null);
                    else {
                        // Corners stay square when the item has a background image or the corner
                        // radius is -1. Otherwise all eight radii, two per corner, use
                        // nCornerRadius.
                        float[] radius = (!XoneCSS.doesNotHaveBackgroundImage(cssItem) || cssItem.nCornerRadius == -1) ?
                                new float[]{0, 0, 0, 0, 0, 0, 0, 0} :
                                new float[]{cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius, cssItem.nCornerRadius};

                        int[] colors = UtilsColors.getIntegerColors(sBgColorValue);

                        // Empty pressed or disabled color values reuse the normal colors. An
                        // unparseable border color falls back to the first normal color.
                        setBackgroundDrawable(DrawUtils.getMultipleStateColorV3(
                                colors,
                                TextUtils.isEmpty(sPressedColorValue) ? colors : UtilsColors.getIntegerColors(sPressedColorValue),
                                TextUtils.isEmpty(sDisabledColorValue) ? colors : UtilsColors.getIntegerColors(sDisabledColorValue),
                                cssItem.BorderWidth,
                                UtilsColors.getIntegerColor(cssItem.BorderColor, color[0]),
                                radius,
                                cssItem.nCornerRadius));
                    }
                } else {
                    setClickable(true);
                    setBackgroundResource(nBackgroundResourceId);
                }
            }
        }

        addRippleEffect();
    }

    /**
     * Builds a text color list from the item's foreground colors. Disabled and pressed colors fall
     * back to the default color, and an unparseable default falls back to black.
     */
    private void applyTextColorsFromCss() {
        int defaultTextColor = StringUtils.SafeToColor(cssItem.sForecolor, Color.BLACK);
        int disabledTextColor = StringUtils.SafeToColor(cssItem.sForecolorDisabled, defaultTextColor);
        int pressedTextColor = StringUtils.SafeToColor(cssItem.sForecolorPressed, defaultTextColor);

        // ColorStateList matches the first state that fits, so pressed is listed first. Otherwise
        // a pressed, enabled button would match the enabled entry and never show the pressed
        // color.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled} // disabled
        };

        int[] colors = new int[]{
                pressedTextColor,
                defaultTextColor,
                disabledTextColor
        };

        ColorStateList myList = new ColorStateList(states, colors);
        setTextColor(myList);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The wrapper is hidden or shown along with the button, so a hidden button leaves no empty
        // wrapper taking space.
        if (isLabelWrapHackApplied())
            ((ViewGroup) getParent()).setVisibility(visibility);
    }

    /**
     * Recognizes the wrapper only by a LinearLayout parent whose tag is the prefix plus the
     * current sProp. If sProp changes after wrapping, the old wrapper is no longer matched.
     */
    private boolean isLabelWrapHackApplied() {
        ViewParent parent = getParent();

        if (!(parent instanceof LinearLayout))
            return false;

        Object tag = ((ViewGroup) parent).getTag();
        if (tag == null)
            return false;

        if (tag.equals("##labelwrap-button-hack##" + sProp))
            return true;
        else
            return false;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bIsExternalEnabled = bEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press that lands in a transparent area of an EditFramePage two levels up returns false
        // without consuming the event, so the gesture can reach views below.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent().getParent() instanceof EditFramePage) {
            EditFramePage ctl = (EditFramePage) getParent().getParent();
            if (ctl.isTouchInTransparentArea(event)) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public File getSound() {
        return fSound;
    }

    @Override
    public void refreshValue(IXoneObject dataObject, String sProp) throws Exception {
        if (cssItem.nLabelWidth > 0) {
            String sTitle = dataObject.FieldPropertyValue(sProp, "title");
            if (TextUtils.isEmpty(sTitle))
                sTitle = dataObject.FieldPropertyValue(sProp, "caption");

            if ("HTML".equals(dataObject.FieldPropertyValue(sProp, "text-spanned"))) {
                setText(Html.fromHtml(sTitle));
                setGravity(Gravity.CENTER);
            }
            else
                setText(sTitle);
        } else {
            setText(null);
        }
    }

    public String getPropName() {
        return sProp;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * init overwrites this value on API 11 and up, so a value set before createView is lost there.
     * It is used by applyBackgroundStyle on later refreshes.
     */
    public void setBackgroundResourceId(int nValue) {
        this.nBackgroundResourceId = nValue;
    }

    @NonNull
    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @NonNull
    private static IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    @Override
    public void setFloating(boolean floating) {
        bFloating = floating;
    }

    @Override
    public boolean isFloating() {
        return bFloating;
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        // Created once and cached, so it keeps the property name and data object current at the
        // first call.
        if (info == null){
            info = new XoneViewInfo("prop", sProp, dataObject);
        }
        return info;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }
}
