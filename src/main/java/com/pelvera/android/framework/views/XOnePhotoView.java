/*
 * Displays the picture stored in one property of a data object inside a frame, with an overlay of
 * take, clear and optional rotate buttons in the top-right corner. createView (or Refresh on a
 * view not yet created) copies the layout inputs into fields and runs init, which reads the
 * property's options, sizes the frame, adds the image and buttons and starts an asynchronous image
 * load. Later Refresh calls only redo visibility, size, image, colour and button state. Touching
 * the view fades the button bar in and hides it again two seconds later. Static helpers rotate
 * image files by a fixed angle, either from a button press or from the EXIF orientation tag,
 * choosing the output format from the file extension.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import xone.utils.StringUtils;

public class XOnePhotoView extends FrameLayout implements IXoneView, View.OnTouchListener {
    /**
     * Set only at the end of init, so a createView that throws part-way leaves it false and the
     * next Refresh runs the full creation again.
     */
    private boolean bIsCreated;
    /**
     * True when ControlsUtils reports the property as hidden; it decides whether a refresh does
     * any work beyond visibility.
     */
    private boolean bDisableVisible;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private String sPropName;
    private IEditBaseContent vParent;
    private ImageView vImage;
    /**
     * Starts true and is read only by refreshDisableEditValue, so a change made with
     * setExternalEnabled takes effect at the next creation or refresh.
     */
    private boolean bExternalEnabled = true;
    /**
     * Once true, refreshDisableEditValue never turns it back off; only a new value from createView
     * or Refresh can clear it.
     */
    private boolean bDisableEdit;
    /**
     * Container for the buttons; its visibility is toggled by touches and by init, separately from
     * the per-button visibility set in doRefreshInternal.
     */
    private ViewGroup vButtons;
    private ImageButton vTakePhotoButton;
    private ImageButton vClearPhotoButton;
    private ImageButton vRotateButton;
    private boolean bKeepAspectRatio;
    private boolean bAbortOnError;
    private int nParentWidth, nParentHeight;
    /**
     * Zoom factors handed to Utils.getZoom when refreshSize applies the width and height.
     */
    private int nZoomX;
    private int nZoomY;
    private int nScreenWidth;
    private int nScreenHeight;
    private boolean bRotateButton;
    private boolean bAnalyzeExifMetadata;

    public XOnePhotoView(@NonNull Context context) {
        super(context);
    }

    public XOnePhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOnePhotoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XOnePhotoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp xoneApp, final IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsCurrentPage, Boolean bIsIPhone, Boolean bNewRecord, final Boolean bDisableEdit, IXoneCSSBaseObject oCSSItem, final int nParentWidth, final int nParentHeight, int nScreenWidth, int nScreenHeight, int nAdditionalValue, List<FrameBitmapData> aFrameSets, int nZoomX, int nZoomY) throws Exception {
        // Cleared first so that, if init throws, isCreated keeps reporting false and Refresh will
        // retry the whole creation.
        bIsCreated = false;

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        // The property name is the key for every option lookup and for the raw field value holding
        // the picture's file name.
        this.sPropName = dataLayout.getPropData().getPropName();
        this.bDisableEdit = bDisableEdit;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // init reads dataObject, dataLayout and the dimensions directly, so every field above must
        // be set before it runs.
        init();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp xoneApp, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout layoutControl, Boolean bIsCurrentPage, IXoneCSSBaseObject oCSSItem, final int nParentWidth, final int nParentHeight, int nScreenWidth, int nScreenHeight, int nAdditionalValue, List<FrameBitmapData> aFrameSets, int nZoomX, int nZoomY) throws Exception {
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = layoutControl;
        this.sPropName = layoutControl.getPropData().getPropName();
        this.bDisableEdit = bIsCurrentPage;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // An uncreated view gets the full creation path with the new arguments; a created one is
        // only refreshed in place, so the image view and buttons are never added twice.
        if (!isCreated()) {
            this.createView(
                    context,
                    xoneApp,
                    vParent,
                    dataObject,
                    layoutControl,
                    false,
                    false,
                    false,
                    bIsCurrentPage,
                    oCSSItem,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight,
                    nAdditionalValue,
                    aFrameSets,
                    nZoomX,
                    nZoomY);
        } else {
            doRefreshInternal();
        }
    }

    /**
     * Redoes the per-refresh work without rebuilding child views; a hidden property stops after
     * the visibility update, leaving size, image, colour and buttons as they were.
     */
    private void doRefreshInternal() throws Exception {
        bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, this.sPropName);

        refreshVisibility();

        if (!bDisableVisible) {
            refreshSize();

            // Starts a fresh background load on each refresh, so a changed file name in the field
            // is picked up.
            loadImage();

            refreshBackgroundColor();

            // Must run before the button check below, because it can switch bDisableEdit on from
            // the external flag or the property's disabled state.
            refreshDisableEditValue();

            if (this.bDisableEdit) {
                this.hideAllButtons();
            } else {
                this.showAllButtons();
            }
        }
    }

    @Override
    public boolean isCreated() {
        return this.bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // No CSS item is kept by this view, so callers always get null.
        return null;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        this.bExternalEnabled = bEnabled;
    }

    /**
     * Fades a view out with a 1000 ms alpha-out animation and hides it; the animation is built
     * when the runnable is created, not when it runs.
     */
    private static class AlphaOutAnimationRunnable implements Runnable {

        private final View view;
        private final Animation animation;

        private AlphaOutAnimationRunnable(View view) {
            // Rejects null at construction, so the failure surfaces where the runnable is posted
            // instead of later on the UI thread.
            if (view == null) {
                throw new NullPointerException("view == null");
            }
            this.view = view;
            this.animation = TransitionManager.createAnimation(view.getContext(), "##ALPHA_OUT##", 1000);
        }

        @Override
        public void run() {
            this.view.setAnimation(this.animation);
            // GONE is set right after attaching the animation, so the view stops taking layout
            // space at once while the fade plays.
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Touches on the frame or the image reveal the button bar with a 300 ms fade-in and post a
     * fade-out two seconds later. Touches while the bar is already visible do nothing, so the
     * two-second timer is not extended. Returning false leaves the event unconsumed for other
     * handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.vButtons.getVisibility() == View.GONE) {
            this.vButtons.setAnimation(TransitionManager.createAnimation(getContext(), "##ALPHA_IN##", 300));
            this.vButtons.setVisibility(View.VISIBLE);
            this.postDelayed(new AlphaOutAnimationRunnable(this.vButtons), 2000);
        }
        return false;
    }

    /**
     * Builds the view once per creation. Order matters: the options and edit state are read before
     * the buttons are created because createCustomButton receives bDisableEdit, the image view
     * must exist before loadImage, refreshBackgroundColor and refreshVisibility touch vImage, and
     * bIsCreated is set only after all steps succeed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void init() throws Exception {
        bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, this.sPropName);

        this.bKeepAspectRatio = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "keep-aspect-ratio"), false);
        this.bAbortOnError = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "abort-on-error"), false);
        // Boolean.parseBoolean accepts only the text true in any letter case; anything else,
        // including a missing value, means no rotate button and no EXIF analysis.
        this.bRotateButton = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "rotate-button"));
        this.bAnalyzeExifMetadata = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "analyze-exif-metadata"));

        this.refreshDisableEditValue();

        ControlsUtils.applyPaddingToView(this, this.dataObject, this.sPropName, this.nParentWidth, this.nParentHeight, this.nScreenWidth, this.nScreenHeight, this.nZoomX, this.nZoomY);

        // refreshSize writes into the existing layout params, so the view must already carry
        // params from its parent before this runs.
        this.refreshSize();

        this.setTag(this.sPropName);

        this.addImageView();
        this.addButtons();

        this.loadImage();

        // Buttons stay visible while there is no picture yet
        if(TextUtils.isEmpty(this.dataObject.GetRawStringField(this.sPropName))) {
            this.vButtons.setVisibility(VISIBLE);
        } else {
            // With a picture present the bar starts hidden and is shown only by a touch.
            this.vButtons.setVisibility(View.GONE);
        }

        this.setOnTouchListener(this);
        this.vImage.setOnTouchListener(this);

        this.refreshBackgroundColor();
        this.refreshVisibility();

        this.bIsCreated = true;
    }

    /**
     * Only ever raises the disabled flag: first when external enabling was turned off, then when
     * ControlsUtils reports the property disabled; a flag already true skips both checks.
     */
    private void refreshDisableEditValue() throws Exception
    {
        if(!bDisableEdit) {
            bDisableEdit = !bExternalEnabled;
        }

        if(!bDisableEdit) {
            bDisableEdit =  ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);
        }
    }

    /**
     * Creates the button bar only if no child with its id exists yet; when one is found, no
     * buttons are created and the button fields keep their earlier values.
     */
    private void addButtons() throws Exception {

        vButtons = (ViewGroup) findViewById(R.id.signbuttonsframe);
        if (vButtons == null) {
            vButtons = new LinearLayout(getContext());
            vButtons.setId(R.id.signbuttonsframe);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bar sits in the top-right corner over the image, with a margin of 5 converted by
            // Utils.toPixels.
            params.gravity = Gravity.END | Gravity.TOP;
            int nMarginPixels = (int) Utils.toPixels(getContext(), 5);
            params.setMargins(nMarginPixels, nMarginPixels, nMarginPixels, nMarginPixels);
            addView(vButtons, params);

            // Each button gets the img-width and img-height option names plus its own image option
            // name and default drawable; the bDisableEdit value at this moment is passed along.
            vTakePhotoButton =
                    ControlsUtils.createCustomButton(
                            vButtons,
                            getContext(),
                            dataObject,
                            vParent,
                            sPropName,
                            R.id.editphotoshut,
                            R.drawable.camerabt,
                            "img-width",
                            "img-height",
                            "img-camera",
                            bDisableEdit,
                            nParentWidth,
                            nParentHeight,
                            nScreenWidth,
                            nScreenHeight);

            vClearPhotoButton =
                    ControlsUtils.createCustomButton(
                            vButtons,
                            getContext(),
                            dataObject,
                            vParent,
                            sPropName,
                            R.id.editphotoclear,
                            R.drawable.cancel,
                            "img-width",
                            "img-height",
                            "img-delete",
                            bDisableEdit,
                            nParentWidth,
                            nParentHeight,
                            nScreenWidth,
                            nScreenHeight);

            // The rotate button exists only when the rotate-button option is true; its click
            // rotates the stored picture a quarter turn and routes any failure to handleError.
            if (this.bRotateButton) {
                vRotateButton =
                        ControlsUtils.createCustomButton(
                                vButtons,
                                getContext(),
                                dataObject,
                                vParent,
                                sPropName,
                                R.id.editphotorotate,
                                R.drawable.rotatebutton_notpressed,
                                "img-width",
                                "img-height",
                                "img-rotate",
                                bDisableEdit,
                                nParentWidth,
                                nParentHeight,
                                nScreenWidth,
                                nScreenHeight);

                vRotateButton.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    rotatePhotoAndSave(90);
                                } catch (Exception ex) {
                                    handleError(ex);
                                }
                            }
                        }
                );

            }
        }
    }

    /**
     * Null checks cover buttons never created, such as the rotate button when the option is off,
     * or all buttons when addButtons reused an existing bar. Only the buttons change, not the bar,
     * which may stay GONE until touched.
     */
    private void showAllButtons() {
        if (vTakePhotoButton != null) {
            vTakePhotoButton.setVisibility(View.VISIBLE);
        }
        if (vClearPhotoButton != null) {
            vClearPhotoButton.setVisibility(View.VISIBLE);
        }
        if (vRotateButton != null) {
            vRotateButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons free their space in the bar.
     */
    private void hideAllButtons() {

        if (vTakePhotoButton != null) {
            vTakePhotoButton.setVisibility(View.GONE);
        }
        if (vClearPhotoButton != null) {
            vClearPhotoButton.setVisibility(View.GONE);
        }
        if (vRotateButton != null) {
            vRotateButton.setVisibility(View.GONE);
        }

    }

    /**
     * Rotates the picture named by the property's raw field by nRotationAngle degrees and shows
     * the result. A blank path, a missing file or a directory ends the method silently. The
     * rotated bitmap is written as PNG under the source's base name with the extension chosen by
     * getTargetImageExtension: photo.jpg maps back to photo.jpg and the source is overwritten,
     * while scan.bmp yields scan.png. Decode or write failures are printed and swallowed, leaving
     * the field and the image view untouched.
     */
    public void rotatePhotoAndSave(int nRotationAngle) throws Exception {
        String sFileName = this.dataObject.GetRawStringField(this.sPropName);
        String sFileNameToRead = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sFileName, false, 1);
        if (TextUtils.isEmpty(sFileNameToRead)) {
            return;
        }

        File oFileToRead = new File(sFileNameToRead);
        if (!oFileToRead.exists()) {
            return;
        }

        if (!oFileToRead.isFile()) {
            return;
        }


        String sFileToWrite = getTargetImageFileName(sFileNameToRead, getTargetImageExtension(oFileToRead));
        File oFileToWrite = new File(sFileToWrite);

        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        FileOutputStream oFileOutputStream = null;

        // BitmapFactory.decodeFile returns null for an unreadable image, which makes the getWidth
        // call below throw and lands in the catch block.
        try {
            // Load the image in memory
            bitmap = BitmapFactory.decodeFile(sFileNameToRead);

            // Rotate the loaded bitmap
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(nRotationAngle);

            // Recreate the rotated image
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    rotateMatrix, true);

            // Save the file
            oFileOutputStream = new FileOutputStream(oFileToWrite);
            // PNG is lossless, so the quality of 100 has no effect on the output.
            rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, oFileOutputStream);

            // Free resources
            PicturesUtils.recycleBitmapSafely(bitmap, rotatedBitmap);
            // Both bitmaps are released once the file is written; the view reloads the file from
            // disk below rather than reusing them.
            Utils.closeSafely(oFileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();

            // Make sure that we can conclude our work with
            // the minimum resources left
            PicturesUtils.recycleBitmapSafely(bitmap, rotatedBitmap);
            Utils.closeSafely(oFileOutputStream);

            // Returning here skips the field update and the redraw, so the view keeps showing the
            // previous image.
            return;
        }

        // The field is read again and resolved with the same arguments as before, so sNewFileName
        // matches sFileNameToRead unless the field changed in between.
        String sFileName2Store = this.dataObject.GetRawStringField(this.sPropName);
        String sNewFileName = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sFileName2Store, false, 1);
        if (sNewFileName != null) {
            // The field is only written when the rotated file's path differs from the file that
            // was just read; it keeps its stored name with the rotated file's extension.
            if (sFileToWrite.compareTo(sFileNameToRead) != 0) {
                // Example: a stored name scan.bmp becomes scan.png, matching the file just
                // written.
                this.dataObject.SetPropertyValue(this.sPropName, getTargetImageFileName(sFileName2Store, getTargetImageExtension(oFileToRead)));
            }
        }

        // Actual visualization of the file
        vImage.setImageDrawable(null);
        // The old drawable is cleared before the rotated file is decoded from disk and set on the
        // image view.
        vImage.setImageDrawable(Drawable.createFromPath(oFileToWrite.getAbsolutePath()));
    }

    /**
     * Replaces everything from the last dot onward with the extension of oTargetFormat, e.g.
     * photo.jpeg with JPEG gives photo.jpg and image.gif with PNG gives image.png. The name must
     * contain a dot, since the cut position comes from lastIndexOf. Formats other than the three
     * handled also map to .png.
     */
    @NonNull
    private String getTargetImageFileName(@NonNull String sFileName, @NonNull Bitmap.CompressFormat oTargetFormat) {
        String sImageMetadata = sFileName.substring(0, sFileName.lastIndexOf("."));
        if (oTargetFormat == Bitmap.CompressFormat.JPEG) {
            sFileName = sImageMetadata + ".jpg";
        } else if (oTargetFormat == Bitmap.CompressFormat.PNG) {
            sFileName = sImageMetadata + ".png";
        } else if (oTargetFormat == Bitmap.CompressFormat.WEBP) {
            sFileName = sImageMetadata + ".webp";
        } else {
            sFileName = sImageMetadata + ".png";
        }
        return sFileName;
    }

    /**
     * Rotates oSource into oTarget when its EXIF orientation is a 90, 180 or 270 degree turn, then
     * copies the source's EXIF data onto the target and resets its orientation. A missing tag, a
     * normal or undefined orientation, and the flip, transpose and transverse values leave oTarget
     * untouched and return false; any other value throws IllegalArgumentException. The result is
     * true only when a rotated file was written.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean analyzeExifMetadataAndRotate(File oSource, File oTarget) throws IOException {

        ExifInterface oExifInterface = new ExifInterface(oSource.getAbsolutePath());
        // -1 is the default when the tag is missing, and is listed with the no-rotation cases
        // below.
        int nOrientation = oExifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        final boolean bRotated;
        switch (nOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: {
                bRotated = true;
                rotate(oSource, oTarget, 90);
            }
            break;
            case -1:
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE: {
                bRotated = false;
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_180: {
                bRotated = true;
                rotate(oSource, oTarget, 180);
            }
            break;
            case ExifInterface.ORIENTATION_ROTATE_270: {
                bRotated = true;
                rotate(oSource, oTarget, 270);
            }
            break;
            default: {
                throw new IllegalArgumentException("Unknown EXIF orientation attribute value: " + nOrientation);
            }
        }

        if (bRotated) {
            // The orientation is reset only after copying, so the copied tags do not ask viewers
            // to apply the turn the pixels already have.
            oExifInterface = ImageDrawing.copyExifMetadata(oSource, oTarget);
            oExifInterface.resetOrientation();
            oExifInterface.saveAttributes();
        }

        return bRotated;
    }

    /**
     * Decodes oSource, rotates it by the given angle and writes it to oTarget in the format
     * implied by oTarget's extension at quality 100. The finally block releases both bitmaps and
     * closes the stream whether or not a step failed; unlike rotatePhotoAndSave, exceptions
     * propagate to the caller.
     */
    @SuppressWarnings("SameParameterValue")
    private static void rotate(@NonNull File oSource, @NonNull File oTarget, int nRotationAngle) throws IOException {
        // -1 is refused as an angle; every other value, including 0, goes straight to the matrix.
        if (nRotationAngle == -1) {
            throw new IllegalArgumentException("Rotate(): Empty degrees parameter");
        }

        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        FileOutputStream oFileOutputStream = null;
        Bitmap.CompressFormat oTargetFormat = getTargetImageExtension(oTarget);

        try {
            // Load the image in memory
            bitmap = BitmapFactory.decodeFile(oSource.getAbsolutePath());

            // Rotate the loaded bitmap
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(nRotationAngle);

            // Recreate the rotated image
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    rotateMatrix, true);

            // Save the file
            oFileOutputStream = new FileOutputStream(oTarget);
            rotatedBitmap.compress(oTargetFormat, 100, oFileOutputStream);
        } finally {
            // Free resources
            PicturesUtils.recycleBitmapSafely(bitmap, rotatedBitmap);
            Utils.closeSafely(oFileOutputStream);
        }
    }

    /**
     * Chooses the compression format from the file's extension, ignoring case: IMG.JPEG and a.jpg
     * give JPEG, .png gives PNG, .webp gives WEBP, and a name with no dot or any other extension,
     * such as scan.bmp, gives PNG.
     */
    @NonNull
    private static Bitmap.CompressFormat getTargetImageExtension(File oTarget) {
        // Store the file in the same format as it was received
        String sTargetFilename = oTarget.getName();
        int nLastIndexOf = sTargetFilename.lastIndexOf(".");
        if (nLastIndexOf == -1) {
            return Bitmap.CompressFormat.PNG;
        }

        // The slice keeps the dot, e.g. .JPEG, which is why the checks below compare against
        // dotted suffixes.
        String sImageFormat = sTargetFilename.substring(nLastIndexOf).trim();
        if (TextUtils.isEmpty(sImageFormat)) {
            return Bitmap.CompressFormat.PNG;
        }

        // Locale.US keeps the lower-casing independent of the device language.
        sImageFormat = sImageFormat.toLowerCase(Locale.US);
        if (sImageFormat.endsWith(".jpg") || sImageFormat.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (sImageFormat.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        } else if (sImageFormat.endsWith(".webp")) {
            return Bitmap.CompressFormat.WEBP;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * Adds the image view once, filling the frame; init adds it before the button bar, so the bar
     * is drawn on top of it.
     */
    private void addImageView() {
        if (vImage == null) {
            vImage = new ImageView(getContext());
            addView(vImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public ImageView getImageView() {
        return vImage;
    }

    /**
     * Hiding also clears the image drawable; vParent.animateProperty is notified in both cases
     * with the hidden flag and the visibility just set.
     */
    private void refreshVisibility() {

        if (bDisableVisible) {
            vImage.setImageDrawable(null);
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        vParent.animateProperty(getContext(), this, dataObject, sPropName, bDisableVisible, getVisibility());

    }

    private void refreshBackgroundColor() throws Exception {
        // With 0 as the fallback passed to SafeToColor, the default is fully transparent; frame
        // and image get the same colour.
        int nBgColor = StringUtils.SafeToColor(this.dataObject.FieldPropertyValue(this.sPropName, "bgcolor"), 0);
        this.setBackgroundColor(nBgColor);
        if (this.vImage != null) {
            this.vImage.setBackgroundColor(nBgColor);
        }
    }

    /**
     * Width and height come from the width and height options, resolved by
     * Utils.getDimensionFromString against the app's base size, the parent size and the screen
     * size. A non-negative result is scaled by the zoom factor, while a negative one means
     * WRAP_CONTENT.
     */
    private void refreshSize() throws Exception {
        int nWidth = Utils.getDimensionFromString(getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "width"), xoneApp.get().getBaseWidth(), this.nParentWidth, this.nScreenWidth);
        int nHeight = Utils.getDimensionFromString(getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "height"), xoneApp.get().getBaseHeight(), this.nParentHeight, this.nScreenHeight);
        ViewGroup.LayoutParams vLeyoutParams = getLayoutParams();
        if (nWidth >= 0) {
            vLeyoutParams.width = Utils.getZoom(nWidth, this.nZoomX);
        } else {
            vLeyoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (nHeight >= 0) {
            vLeyoutParams.height = Utils.getZoom(nHeight, this.nZoomY);
        } else {
            vLeyoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(vLeyoutParams);
    }

    /**
     * Shows the no_picture drawable as the image view's background and starts a
     * BackgroundViewLoadTask for the property, passing the EXIF, aspect-ratio and abort-on-error
     * options and the cache/media string. The task runs asynchronously, so this method returns
     * before any picture is loaded.
     */
    private void loadImage() throws Exception {

        Drawable layoutlayer =
                getContext().getResources().getDrawable(R.drawable.no_picture);

        vImage.setBackgroundDrawable(layoutlayer);
        vImage.setBackground(layoutlayer);

        BackgroundViewLoadTask task =
                new BackgroundViewLoadTask(dataObject,
                        this,
                        dataLayout.getPropData().getPropName(),
                        null,
                        true,
                        bAnalyzeExifMetadata,
                        bKeepAspectRatio,
                        bAbortOnError,
                        "cache/media"
                );

        // Lanza la instancia seleccionada.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
        } else {
            task.execute();
        }

    }

    /**
     * Casts the view's context to whatever activity type the caller expects; the cast is unchecked
     * at compile time.
     */
    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity() {
        return (T) getContext();
    }

    /**
     * Routes errors to the hosting activity's handleError, falling back to printing the stack
     * trace when getActivity returns null.
     */
    private void handleError(Exception e) {
        XoneBaseActivity xoneActivity = getActivity();
        if (xoneActivity != null) {
            xoneActivity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }
}
