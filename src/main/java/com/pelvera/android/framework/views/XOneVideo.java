/*
 * Shows a video property of a data object inside a frame layout. createView and Refresh read the
 * property's settings (path, autoplay, images, colour, size, read-only), decide the hidden and
 * disabled state through evaluateDisables, size the frame and any video player child in
 * refreshSize, set a background, and add or show a video button and a delete button whose clicks
 * go to the edit content. When playFlag is 1, either entry point queues a PlayVideoRunnable on the
 * UI handler to play inside this view. The settings live in fields shared by every helper, so they
 * must be read before refreshSize, applyBackground and createButtonsActions run, and
 * setExternalEnabled gates touches through onInterceptTouchEvent.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.PlayVideoRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.IOException;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneVideo extends FrameLayout implements IXoneView {
    /**
     * The fields below are refilled from the object's property values on every createView or
     * Refresh. nWidth and nHeight hold pixel sizes: a negative value becomes wrap content in
     * refreshSize, and a size that is not positive defers background loading until after layout.
     */
    private boolean bAutoPlay;
    private boolean bDisableEdit;
    private boolean bDisableVisible;
    private int nHeight;
    private int nWidth;
    private boolean bReadOnly;
    private String sPropName;
    private String sPath;
    private String sImgBk;
    private String sForecolor;
    private String sImgVideo;
    private String sImgDelete;
    private LinearLayout linearLayoutButtons;
    private ImageButton videoButton;
    private ImageButton deleteButton;
    /**
     * Set false at the start of createView and true only at its end, so an exception part way
     * through leaves isCreated reporting false.
     */
    private boolean bIsCreated;
    /**
     * Starts true. setExternalEnabled changes it, and onInterceptTouchEvent reads it on every
     * touch.
     */
    private boolean bExternalEnabled = true;

    public XOneVideo(@NonNull Context context) {
        super(context);
    }

    public XOneVideo(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneVideo(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOneVideo(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(Context context,
                           final IXoneAndroidApp oApplication,
                           final IEditBaseContent editBaseContent,
                           final IXoneObject oXoneObject,
                           final XoneDataLayout oXoneDataLayout,
                           final Boolean lRefreshParent,
                           final Boolean lCreateObject,
                           final Boolean lIgnoreXmlZones,
                           final Boolean lViewMode,
                           IXoneCSSBaseObject oCss,
                           final int nLeftMargin, final int nTopMargin,
                           final int nRightMargin, final int nBottomMargin,
                           int playFlag,
                           List<FrameBitmapData> listObjectImagePath,
                           int nZoomWidth, int nZoomHeight) throws Exception {

        bIsCreated = false;

        // The property name keys every FieldPropertyValue lookup below and also becomes the tag of
        // this view and of each button.
        sPropName = oXoneDataLayout.getPropData().getPropName();

        // autoplay and readonly fall back to false, the default passed to ParseBoolValue.
        bAutoPlay = StringUtils.ParseBoolValue(oXoneObject.FieldPropertyValue(sPropName, "autoplay"), false);
        // The raw path value is resolved against the app name and execution path, and the result
        // is what PlayVideoRunnable later receives.
        sPath = FrameworkUtils.getAbsolutePath(oApplication.getAppName(),
                                                oApplication.getExecutionPath(),
                                                oXoneObject, sPropName, oXoneObject.FieldPropertyValue(sPropName, "path"));
        sImgBk = oXoneObject.FieldPropertyValue(sPropName, "imgbk");
        sForecolor = oXoneObject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = oXoneObject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = oXoneObject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(oXoneObject.FieldPropertyValue(sPropName, "readonly"), false);

        // Must run before the visibility and button branches below, which read bDisableVisible and
        // bDisableEdit.
        evaluateDisables(oXoneObject, oXoneDataLayout, lViewMode);

        ControlsUtils.applyPaddingToView(this, oXoneObject, sPropName, nLeftMargin, nTopMargin, nRightMargin, nBottomMargin, nZoomWidth, nZoomHeight);

        // Each dimension is resolved against the app's base size and the margins on that axis, and
        // refreshSize reads these fields right after.
        nWidth = Utils.getDimensionFromString(context, oXoneObject.FieldPropertyValue(sPropName, "width"), oApplication.getBaseWidth(), nLeftMargin, nRightMargin);
        nHeight = Utils.getDimensionFromString(context, oXoneObject.FieldPropertyValue(sPropName, "height"), oApplication.getBaseHeight(), nTopMargin, nBottomMargin);

        refreshSize(nZoomWidth, nZoomHeight);

        // Uses the same property-name tag that generateButton gives each button.
        setTag(sPropName);

        // For a hidden property the whole frame goes GONE, and so do the buttons if an earlier
        // call made them.
        if (bDisableVisible) {
            setVisibility(GONE);

            if (null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        } else {

            applyBackground(oXoneObject);

            // The buttons show only when the property is neither read-only nor disabled. Both are
            // created together, so checking both for null keeps them in step.
            if (!bReadOnly) {
                if (!bDisableEdit) {

                    if (null == deleteButton && null == videoButton) {
                        // The first visible, editable pass builds both buttons. Later passes only
                        // toggle their visibility.
                        createButtonsActions(context, oXoneObject, editBaseContent, oApplication);
                        deleteButton.setVisibility(VISIBLE);
                        videoButton.setVisibility(VISIBLE);
                    } else if (null != deleteButton && null != videoButton) {
                        deleteButton.setVisibility(VISIBLE);
                        videoButton.setVisibility(VISIBLE);
                    }
                } else if (null != deleteButton && null != videoButton) {
                    deleteButton.setVisibility(GONE);
                    videoButton.setVisibility(GONE);
                }
            } else if (null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }

            // A playFlag of 1 asks for playback. Posting at the front of the UI queue runs it
            // ahead of other pending messages, using the current disabled and autoplay state and
            // the resolved path.
            if (1 == playFlag) {
                editBaseContent.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(editBaseContent.getXoneActivity(),
                                                                                        oXoneObject,
                                                                                        editBaseContent.getWebViewVideoPlayers(),
                                                                                        this,
                                                                                        sPropName,
                                                                                        bDisableEdit,
                                                                                        bAutoPlay,
                                                                                        sPath));
            }

            setVisibility(VISIBLE);
        }

        bIsCreated = true;
    }

    /**
     * Uses the imgbk image when it resolves to a non-empty absolute path, and otherwise the
     * bundled no_video drawable.
     */
    private void applyBackground(IXoneObject oXoneObject) throws Exception {
        if (TextUtils.isEmpty(sImgBk)) {
            setBackgroundResource(R.drawable.no_video);
        } else {
            final String sBackgroundImage = FrameworkUtils.getAbsolutePath(getApp().getAppName(),
                    getApp().getExecutionPath(),
                    oXoneObject,
                    sPropName,
                    sImgBk
            );

            if (TextUtils.isEmpty(sBackgroundImage)) {
                setBackgroundResource(R.drawable.no_video);
            } else {
                // With positive sizes the image is decoded at that size straight away. Otherwise,
                // for example when nWidth is -1 from a wrap size, the post below waits until
                // layout has run, so that getWidth and getHeight return the measured size.
                if (0 < nWidth && 0 < nHeight) {
                    setBackground(getApp().loadExternalFixedDrawableFile(sBackgroundImage, Configuration.ORIENTATION_UNDEFINED, nWidth, nHeight, false));
                } else {
                    // Size not known yet, wait for layout
                    post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // These locals shadow the fields, so the configured sizes stay
                                // untouched.
                                int nWidth = getWidth();
                                int nHeight = getHeight();

                                Drawable oDrawable = getApp().loadExternalFixedDrawableFile(sBackgroundImage, Configuration.ORIENTATION_UNDEFINED, nWidth, nHeight, false);
                                XOneVideo.this.setBackground(oDrawable);
                            } catch (Exception e) {
                                // A load failure here is only printed, and the previous background
                                // stays.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Assumes the Application object implements IXoneAndroidApp. Otherwise the cast throws
     * ClassCastException.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * Both buttons share one horizontal row, which is created and added to this frame only once
     * and then reused.
     */
    private void createButtonsActions(Context context,
                                      IXoneObject oXoneObject,
                                      IEditBaseContent editBaseContent,
                                      IXoneAndroidApp oApplication) throws Exception {
        if (null == linearLayoutButtons) {
            linearLayoutButtons = new LinearLayout(context);
            linearLayoutButtons.setGravity(Gravity.START);
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(linearLayoutButtons);
        }

        // img-width and img-height default to 48 when SafeToInt finds no usable number, and both
        // pass through Utils.toPixels. Both buttons get the same size.
        int nWidth = (int) Utils.toPixels(context, NumberUtils.SafeToInt(oXoneObject.FieldPropertyValue(sPropName, "img-width"), 48));
        int nHeight = (int) Utils.toPixels(context, NumberUtils.SafeToInt(oXoneObject.FieldPropertyValue(sPropName, "img-height"), 48));

        // The order sets their places in the row: the video button is added first, so it sits at
        // the start, and the delete button follows it.
        videoButton = generateButton(context, nWidth, nHeight , R.id.editvideoshut, R.drawable.video_camera, editBaseContent, oApplication);
        deleteButton = generateButton(context, nWidth, nHeight, R.id.editphotoclear, R.drawable.delete2, editBaseContent, oApplication);
    }

    private ImageButton generateButton(Context context, int nWidth, int nHeight, int nResourceId, int nDefaultResourceImageId, IEditBaseContent editBaseContent, @NonNull IXoneAndroidApp oXoneApp) throws IOException {
        // If a button with this id already sits inside the frame, it is returned as is. None of
        // the setup below is repeated for it, so its drawable, tint and size stay as first set.
        ImageButton imageButton = findViewById(nResourceId);

        if (null == imageButton) {
            Drawable oDrawable = getImageDrawable(nResourceId, context, nDefaultResourceImageId, oXoneApp, nWidth, nHeight);

            // forecolor tints the drawable over its own pixels (SRC_ATOP). Color.parseColor throws
            // IllegalArgumentException for an unrecognised colour string, and that exception
            // propagates out of createView or Refresh.
            if (null != oDrawable && !StringUtils.IsEmptyString(sForecolor)) {
                oDrawable.setColorFilter(Color.parseColor(sForecolor), PorterDuff.Mode.SRC_ATOP);
            }

            imageButton = new ImageButton(context);

            imageButton.setId(nResourceId);

            imageButton.setBackground(oDrawable);

            imageButton.setTag(sPropName);

            // Clicks go to the edit content, which can tell the two buttons apart by id and find
            // the property by tag.
            imageButton.setOnClickListener(editBaseContent);

            // A disabled button keeps no explicit layout params. Only a visible button gets the
            // img size.
            if (bDisableEdit) {
                imageButton.setVisibility(GONE);
            } else {
                imageButton.setVisibility(VISIBLE);

                ViewGroup.LayoutParams oLayoutParams = imageButton.getLayoutParams();

                if (null != oLayoutParams) {
                    oLayoutParams.width = nWidth;
                    oLayoutParams.height = nHeight;
                } else {
                    // A new button has no params yet, so FrameLayout params are built.
                    // LinearLayout.addView later converts them to its own kind, keeping the width
                    // and height.
                    oLayoutParams = new FrameLayout.LayoutParams(nWidth, nHeight);
                }

                imageButton.setLayoutParams(oLayoutParams);
            }

            // Applied after setBackground, so the ripple layer stacks on top of the button image.
            addRippleEffect(imageButton);

            linearLayoutButtons.addView(imageButton);
        }

        return imageButton;
    }

    /**
     * Picks the custom image for the button id and falls back to the bundled default. An id other
     * than the two button ids yields null, which generateButton tolerates.
     */
    @Nullable
    private Drawable getImageDrawable(int nResourceId, Context context, int nDefaultResourceImageId, @NonNull IXoneAndroidApp oXoneApp, int nWidth, int nHeight) throws IOException {
        Drawable oDrawable = null;

        if (nResourceId == R.id.editvideoshut) {
            oDrawable = getImage(context, oXoneApp, sImgVideo, nWidth, nHeight);

            if (null == oDrawable) {
                oDrawable = context.getResources().getDrawable(nDefaultResourceImageId);
            }
        } else if (nResourceId == R.id.editphotoclear) {
            oDrawable = getImage(context, oXoneApp, sImgDelete, nWidth, nHeight);

            if (null == oDrawable) {
                oDrawable = context.getResources().getDrawable(nDefaultResourceImageId);
            }
        }

        return oDrawable;
    }

    /**
     * The image path is made absolute, then swapped for a locale-specific file name when
     * translation is on, and finally decoded at the button size.
     */
    private Drawable getImage(@NonNull Context context, @NonNull IXoneAndroidApp oXoneApp, String sImagePath, int nWidth, int nHeight) throws IOException {
        String sTranslatedImgPath = LocalizationUtils.getLocaleFileName(
                context,
                Utils.getAbsolutePath(oXoneApp.getAppName(), oXoneApp.getExecutionPath(), sImagePath, false, 2),
                oXoneApp.useTranslation()
        );

        return oXoneApp.loadExternalFixedDrawableFile(context, sTranslatedImgPath, Configuration.ORIENTATION_UNDEFINED, nWidth, nHeight);
    }

    /**
     * On API 21 and later, the theme's selectableItemBackground is stacked over the current
     * background in a LayerDrawable. This gives touch feedback without replacing the image. Older
     * versions keep the plain background.
     */
    private void addRippleEffect(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedArray typedArray = view.getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});

            try {
                Drawable foregroundDrawable = typedArray.getDrawable(0);
                Drawable[] layers = {view.getBackground(), foregroundDrawable};
                LayerDrawable layerDrawable = new LayerDrawable(layers);
                //noinspection deprecation
                view.setBackgroundDrawable(layerDrawable);
            } finally {
                // Recycling in finally returns the styled attributes array even if building the
                // layers throws.
                typedArray.recycle();
            }
        }
    }

    /**
     * Expects the view to already carry layout params before createView or Refresh. A non-negative
     * field size goes through Utils.getZoom with its zoom value, and a negative one becomes
     * WRAP_CONTENT. For example, nWidth -1 gives a wrap-content width, while nHeight 300 gives
     * getZoom(300, nZoomHeight).
     */
    private void refreshSize(int nZoomWidth, int nZoomHeight) {
        ViewGroup.LayoutParams oLayoutParams = getLayoutParams();

        if (0 <= nWidth) {
            oLayoutParams.width = Utils.getZoom(nWidth, nZoomWidth);
        } else {
            oLayoutParams.width = LayoutParams.WRAP_CONTENT;
        }

        if (0 <= nHeight) {
            oLayoutParams.height = Utils.getZoom(nHeight, nZoomHeight);
        } else {
            oLayoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(oLayoutParams);

        // Any player child found by id is resized to the same width and height as the frame, so
        // playback fills the configured area.
        View oVideoView = getVideoPlayer();

        if (null != oVideoView) {
            ViewGroup.LayoutParams oVideoLayoutParams = oVideoView.getLayoutParams();

            if (null == oVideoLayoutParams) {
                oVideoLayoutParams = new LayoutParams(oLayoutParams.width, oLayoutParams.height);
            } else {
                oVideoLayoutParams.width = oLayoutParams.width;
                oVideoLayoutParams.height = oLayoutParams.height;
            }

            oVideoView.setLayoutParams(oVideoLayoutParams);

            if (oVideoView instanceof VideoView) {
                VideoView oSecondVideoView = (VideoView) oVideoView;
                SurfaceHolder oSurfaceHolder = oSecondVideoView.getHolder();

                // A VideoView's surface is also fixed to that size, so its buffer matches the
                // frame.
                if (null != oSurfaceHolder) {
                    oSurfaceHolder.setFixedSize(oLayoutParams.width, oLayoutParams.height);
                }
            }
        }
    }

    /**
     * The hidden state always comes from the data layout. The disabled state is evaluated only
     * outside view mode, so in view mode bDisableEdit keeps its earlier value, which is false on a
     * fresh view.
     */
    private void evaluateDisables(@NonNull IXoneObject oXoneObject,
                                  @NonNull XoneDataLayout oXoneDataLayout,
                                  boolean lViewMode) throws Exception {
        bDisableVisible = ControlsUtils.isPropertyHidden(oXoneObject, oXoneDataLayout, sPropName);

        if (!lViewMode) {
            bDisableEdit = !bExternalEnabled;
        }

        if (!lViewMode) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(oXoneObject, oXoneDataLayout, sPropName);
        }
    }

    /**
     * Prefers the native player child and falls back to the web view player, returning null when
     * neither has been added. The cast is unchecked, so a caller must ask for a type the found
     * view really has.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T getVideoPlayer() {
        View v = findViewById(R.id.videoplayer);

        if (null == v) {
            v = findViewById(R.id.webviewplayer);
        }

        return (T) v;
    }

    /**
     * Repeats createView's setup for an existing view but leaves the tag and bIsCreated untouched.
     * Its button rule gives the same result as createView's nested checks.
     */
    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp oApplication,
                        IEditBaseContent editBaseContent,
                        IXoneObject oXoneObject,
                        XoneDataLayout oXoneDataLayout,
                        Boolean lViewMode,
                        IXoneCSSBaseObject oCss,
                        int nLeftMargin, int nTopMargin,
                        int nRightMargin, int nBottomMargin,
                        int playFlag,
                        List<FrameBitmapData> listObjectImagePath,
                        int nZoomWidth, int nZoomHeight) throws Exception {

        sPropName = oXoneDataLayout.getPropData().getPropName();

        bAutoPlay = StringUtils.ParseBoolValue(oXoneObject.FieldPropertyValue(sPropName, "autoplay"), false);
        sPath = FrameworkUtils.getAbsolutePath(oApplication.getAppName(),
                oApplication.getExecutionPath(),
                oXoneObject, sPropName, oXoneObject.FieldPropertyValue(sPropName, "path"));
        sImgBk = oXoneObject.FieldPropertyValue(sPropName, "imgbk");
        sForecolor = oXoneObject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = oXoneObject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = oXoneObject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(oXoneObject.FieldPropertyValue(sPropName, "readonly"), false);

        evaluateDisables(oXoneObject, oXoneDataLayout, lViewMode);

        ControlsUtils.applyPaddingToView(this, oXoneObject, sPropName, nLeftMargin, nTopMargin, nRightMargin, nBottomMargin, nZoomWidth, nZoomHeight);

        nWidth = Utils.getDimensionFromString(context, oXoneObject.FieldPropertyValue(sPropName, "width"), oApplication.getBaseWidth(), nLeftMargin, nRightMargin);
        nHeight = Utils.getDimensionFromString(context, oXoneObject.FieldPropertyValue(sPropName, "height"), oApplication.getBaseHeight(), nTopMargin, nBottomMargin);

        refreshSize(nZoomWidth, nZoomHeight);

        if (bDisableVisible) {
            setVisibility(GONE);

            if (null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }
        } else {

            applyBackground(oXoneObject);

            // Both the disabled state and the read-only setting decide the buttons here.
            // Either one hides them.
            if (!bDisableEdit && !bReadOnly) {

                if (null == deleteButton && null == videoButton) {
                    createButtonsActions(context, oXoneObject, editBaseContent, oApplication);
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                } else if (null != deleteButton && null != videoButton) {
                    deleteButton.setVisibility(VISIBLE);
                    videoButton.setVisibility(VISIBLE);
                }

            } else if (null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(GONE);
                videoButton.setVisibility(GONE);
            }

            if (1 == playFlag) {
                editBaseContent.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(editBaseContent.getXoneActivity(),
                        oXoneObject,
                        editBaseContent.getWebViewVideoPlayers(),
                        this,
                        sPropName,
                        bDisableEdit,
                        bAutoPlay,
                        sPath));
            }

            setVisibility(VISIBLE);
        }
    }

    /**
     * No CSS object is kept, so this always returns null.
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Takes effect on the very next touch through onInterceptTouchEvent.
     */
    @Override
    public void setExternalEnabled(boolean lEnabled) {

        bExternalEnabled = lEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!bExternalEnabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
