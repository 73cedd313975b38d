/*
 * An image control bound to one property of a data object. createView stores the layout metrics
 * and calls init, which reads the property's attributes, sizes the layout params and draws the
 * picture. Refresh runs createView until the view counts as created, then updates the stored
 * context and redraws through refresh and doUiUpdate. A path that resolves to an existing local
 * file is decoded synchronously into a drawable; otherwise an ImageLoadAsyncTask loads the image
 * using the "cache/media" folder. The script commands setImage and clearImage may be called from
 * any thread and post their UI changes through small runnables when off the UI thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ImageLoadAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import xone.utils.StringUtils;

@ScriptAllowed
public class XOneImageView extends AppCompatImageView implements IXoneView, IViewAssignable, IXoneViewInfo {
    /**
     * Gets the click listener when the property has an onclick event, and runs the property
     * animation after each draw.
     */
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    /**
     * Set only in createView, from the layout's prop data; Refresh keeps using this name even when
     * it is given a new layout.
     */
    private String sProp;
    private XoneDataLayout dataLayout;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nHeight;
    /**
     * Passed unchanged to drawable decoding and to the async loader.
     */
    private int nFactor;
    /**
     * Zoom values applied to nWidth and nHeight through Utils.getZoom, both for layout params and
     * for the requested decode size.
     */
    private int nZoomX;
    private int nZoomY;
    /**
     * Resolved width from the "width" attribute; a negative value means WRAP_CONTENT (same rule
     * for nHeight).
     */
    private int nWidth;
    private int nParentWidth;
    private int nParentHeight;
    /**
     * Set as the last step of init, so an exception anywhere in creation leaves it false and the
     * next Refresh runs createView again.
     */
    private boolean bIsCreated;
    private boolean bExternalEnabled = true;
    /**
     * When true, no picture is drawn and any background is removed instead.
     */
    private boolean bDisableVisible;
    private boolean bUseCache = true;  // Default true
    /**
     * These four options are read from the property's attributes in init and are not re-read on
     * refresh.
     */
    private boolean bAnalyzeExifMetadata;
    private boolean bKeepAspectRatio;
    private String sErrorImage;
    private boolean bAbortOnError;

    /**
     * Built lazily by getXoneViewInfo.
     */
    private XoneViewInfo info;

    public XOneImageView(Context context) {
        super(context);
        initFromConstructor();
    }

    public XOneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromConstructor();
    }

    public XOneImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromConstructor();
    }

    /**
     * Clears any background and disables view-bound adjustment first, so only the drawable shows.
     * The metrics must be stored and sProp set before init, because init keys every attribute
     * lookup on sProp.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bFirstLayout, Boolean bIsListItem, Boolean bIsTabItem, Boolean bResetBaseColor, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> frameBitmapData, int nZoomX, int nZoomY) throws Exception {
        setBackgroundResource(0);
        setBackgroundColor(Color.TRANSPARENT);
        setAdjustViewBounds(false);

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        sProp = dataLayout.getPropData().getPropName();
        bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, sProp);

        init();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bFirstLayout, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> frameBitmapData, int nZoomX, int nZoomY) throws Exception {
        // Until creation has completed, delegates to createView with the list-item and tab-item
        // flags set to false.
        if (!bIsCreated)
            createView(getContext(), app, vParent, dataObject, dataLayout, false, false, false, bFirstLayout, cssObject, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, frameBitmapData, nZoomX, nZoomY);
        else {
            this.vParent = vParent;
            this.dataObject = dataObject;
            this.dataLayout = dataLayout;
            // Hidden state is recomputed on every refresh because the data values may have
            // changed.
            bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, dataLayout, sProp);
            this.nParentWidth = nParentWidth;
            this.nParentHeight = nParentHeight;
            this.nScreenWidth = nScreenWidth;
            this.nScreenHeight = nScreenHeight;
            this.nFactor = nFactor;
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;

            refresh();
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bExternalEnabled = bEnabled;
    }

    /**
     * Resolves the property's absolute path. If that file is missing, it tries appPath + "/files/"
     * + the "path" attribute, or + the raw field value when the attribute is empty; for example, a
     * raw value "a.png" gives "<appPath>/files/a.png". The fallback is used only when that file
     * exists.
     */
    @Override
    public void refreshValue(IXoneObject dataObject, String sProp) throws Exception {
        if (dataObject != null) {
            String sCompletePath = FrameworkUtils.getAbsolutePath(dataObject.getOwnerApp().getApplicationName(), dataObject.getOwnerApp().getAppPath(), dataObject, sProp, dataObject.FieldPropertyValue(sProp, "path"));
            if (!TextUtils.isEmpty(sCompletePath)) {
                if (!new File(sCompletePath).exists()) {
                    String sPath = dataObject.FieldPropertyValue(sProp, "path");
                    if (TextUtils.isEmpty(sPath))
                        sPath = dataObject.GetRawStringField(sProp);
                    String sFilesPath = dataObject.getOwnerApp().getAppPath() + "/files/" + sPath;
                    if (new File(sFilesPath).exists())
                        sCompletePath = sFilesPath;
                }
            }

            if (!StringUtils.IsEmptyString(sCompletePath)) {
                File f = new File(sCompletePath);
                // The current layout params give the requested size; once the drawable is set, the
                // method returns without starting the loader.
                if (f.exists() && f.isFile() && loadImagePicture(f.getAbsolutePath(), getLayoutParams().width, getLayoutParams().height))
                    return;
            }
        }

        // AsyncTask.execute must be called on the UI thread, so off that thread the start is
        // posted to the view's message queue.
        ImageLoadAsyncTask imageLoadAsyncTask = new ImageLoadAsyncTask(dataObject, sProp, this, "cache/media", nScreenWidth, nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);
        if (Utils.isUiThread()) {
            imageLoadAsyncTask.execute();
        } else {
            post(new ExecuteAsyncTaskRunnable(imageLoadAsyncTask));
        }
    }

    @Override
    public XoneViewInfo getXoneViewInfo() {
        // Captures sProp and dataObject as they are at the first call; later changes to either do
        // not rebuild it.
        if (info == null)
            info = new XoneViewInfo("prop", sProp, dataObject);
        return info;
    }

    private void initFromConstructor() {
        // Every instance gets the same resource id.
        setId(R.id.editimagebutton);
    }

    private void init() throws Exception {
        // Padding is applied before sizing, from the same parent, screen and zoom metrics.
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY); //change the padding

        bAnalyzeExifMetadata = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "analyze-exif-metadata"), false);
        bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), false);
        bAbortOnError = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "abort-on-error"), false);
        sErrorImage = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "error-image"), "");

        // Width and height are resolved against the app's base size, the parent size and the
        // screen size.
        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
        bUseCache = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "use-cache"), true);

        ViewGroup.LayoutParams params = getLayoutParams();
        // Layout params are null until the view has been given them by a parent; in that case
        // sizing is skipped here.
        if (params != null) {
            // For example, nWidth 100 becomes Utils.getZoom(100, nZoomX); a negative nWidth
            // becomes WRAP_CONTENT.
            if (nWidth >= 0)
                params.width = Utils.getZoom(nWidth, nZoomX);
            else
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (nHeight >= 0)
                params.height = Utils.getZoom(nHeight, nZoomY);
            else
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }

        setTag(sProp);
        if (bDisableVisible) {
            setBackgroundResource(0);
        } else
            drawImagePicture();

        // The click listener is attached only when a script handler for "onclick" exists on this
        // property.
        if (dataObject.getEventCallback("onclick", sProp) != null)
            setOnClickListener(vParent);

        vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, this.getVisibility());

        bIsCreated = true;
    }

    /**
     * Returns true once the drawable is set; a failure to read the file surfaces as an IOException
     * rather than false.
     */
    private boolean loadImagePicture(String sImagePath, int nDesiredWidth, int nDesiredHeight) throws IOException {
        Drawable drawable = getImageDrawable(sImagePath, nDesiredWidth, nDesiredHeight);
        // SVG drawables are switched to a software layer before being shown, from API level
        // HONEYCOMB onward.
        if (drawable instanceof SvgDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setImageDrawable(drawable);
        return true;
    }

    private Drawable getImageDrawable(String sImagePath, int nDesiredWidth, int nDesiredHeight) throws IOException {
        IXoneAndroidApp app = xoneApp.get();
        // With EXIF analysis on, the image is rotated into a sibling file "rotated_<name>"; when a
        // rotation happened, the original is deleted and replaced by a copy of the rotated file,
        // so later loads see the corrected image.
        if (bAnalyzeExifMetadata && sImagePath != null) {
            File original = new File(sImagePath);
            File rotated = new File(original.getParentFile(), "rotated_" + original.getName());
            if (XOnePhotoView.analyzeExifMetadataAndRotate(original, rotated)) {
                if (!original.delete())
                    throw new IOException("Cannot delete file " + original.getAbsolutePath());
                Utils.copyFile(rotated, original);
            }
        }

        Drawable drawable;
        // With keep-aspect-ratio, the height limit is passed as 0 so only the width constrains the
        // decoded size.
        if (bKeepAspectRatio)
            drawable = DrawUtils.loadExternalFixedDrawableFile(getContext(), app.getExecutionPath(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sImagePath), 0, nDesiredWidth, 0, nFactor);
        else
            drawable = DrawUtils.loadExternalFixedDrawableFile(getContext(), app.getExecutionPath(), Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), sImagePath), 0, nDesiredWidth, nDesiredHeight, nFactor);
        return drawable;
    }

    /**
     * Resolution order: find the file in the app, map http or https URLs to their cache path, fall
     * back to a Uri property value, then load a local file, and finally start the async loader.
     */
    private void drawImagePicture() throws Exception {
        int nDesiredWidth = Utils.getZoom(nWidth, nZoomX);
        int nDesiredHeight = Utils.getZoom(nHeight, nZoomY);
        IXoneAndroidApp app = xoneApp.get();
        if (dataObject != null) {
            String sImagePath = FrameworkUtils.findFileExistInApp(app.getAppName(), app.getExecutionPath(), dataObject, sProp, dataObject.FieldPropertyValue(sProp, "path"));

            // A remote URL is turned into its cache location under "cache/media"; if nothing is
            // cached there yet, the file check below fails and the async loader runs.
            if (sImagePath.startsWith("http://") || sImagePath.startsWith("https://"))
                sImagePath = ImageLoadAsyncTask.getImagePath(sImagePath, "cache/media");

            if (TextUtils.isEmpty(sImagePath)) {
                Object value = dataObject.GetPropertyValue(sProp);
                // A Uri value is handed straight to the ImageView, skipping sizing, EXIF handling
                // and SVG handling.
                if (value instanceof Uri) {
                    Uri uri = (Uri) value;
                    setImageURI(uri);
                    return;
                }
            }

            // An empty path still goes through loadImagePicture, with null as the path; the null
            // check in getImageDrawable skips EXIF handling.
            if (StringUtils.IsEmptyString(sImagePath)) {
                loadImagePicture(null, nDesiredWidth, nDesiredHeight);
                return;
            }

            File image = new File(sImagePath);
            if (image.exists() && image.isFile()) {
                if (loadImagePicture(image.getAbsolutePath(), nDesiredWidth, nDesiredHeight))
                    return;
            }
        }

        // Runs execute directly, unlike refreshValue, so this path relies on being on the UI
        // thread; doUiUpdate reaches it only on that thread.
        ImageLoadAsyncTask imageLoadAsyncTask = new ImageLoadAsyncTask(dataObject, sProp, this, "cache/media", nScreenWidth, nScreenHeight, nFactor, bUseCache, bKeepAspectRatio, bAbortOnError, sErrorImage);
        imageLoadAsyncTask.execute();
    }

    /**
     * Padding and sizes are recomputed on the calling thread; the layout and drawing work is moved
     * to the UI thread when needed.
     */
    private void refresh() throws Exception {
        IXoneAndroidApp app = xoneApp.get();
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        if (Utils.isUiThread()) {
            doUiUpdate(vParent);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        doUiUpdate(vParent);
                    } catch (Exception e) {
                        // An exception inside the posted runnable cannot reach the caller, so it
                        // is routed to handleError.
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Applies the same negative-means-WRAP_CONTENT rule as init, then either removes the bitmap
     * background or redraws.
     */
    private void doUiUpdate(IEditBaseContent vParent) throws Exception {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (nWidth >= 0)
            params.width = Utils.getZoom(nWidth, nZoomX);
        else
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (nHeight >= 0)
            params.height = Utils.getZoom(nHeight, nZoomY);
        else
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);

        if (bDisableVisible) {
            ControlsUtils.removeBitmapBackground(this);
        } else {
            drawImagePicture(); // Set the correct image
        }

        if (vParent != null) {
            vParent.animateProperty(getContext(), this, dataObject, sProp, bDisableVisible, this.getVisibility());
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends XoneBaseActivity> T getActivity() {
        // The cast is unchecked; the returned type is whatever the caller's assignment asks for.
        return (T) getContext();
    }

    /**
     * Reports through the hosting activity when there is one, otherwise prints the stack trace.
     */
    public void handleError(@NonNull Throwable e) {
        IXoneActivity xoneActivity = getActivity();
        if (xoneActivity != null) {
            xoneActivity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    // Script commands
    @ScriptAllowed
    public void setImage(Object... objects) throws IOException {
        // Exactly one argument is accepted: the image path, resolved against the app's execution
        // path.
        Utils.CheckNullParameters("SetImage", objects);
        int numberOfParameters = 1;
        Utils.CheckIncorrectParamCount("SetImage", objects, numberOfParameters);
        String filePath = StringUtils.SafeToString(objects[0], "");

        xoneApp app = xoneApp.get();
        File file = Utils.getFile(app.getAppName(), app.getExecutionPath(), filePath, false, 1);
        // On the UI thread the image is decoded and set at once. Off it, decoding happens on the
        // calling thread and only setImageDrawable is posted, so the UI thread does not do the
        // file work.
        if (Utils.isUiThread()) {
            if (!loadImagePicture(file.getAbsolutePath(), Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY)))
                throw new IOException("Cannot load image file " + file.getAbsolutePath());
        } else {
            Drawable drawable = getImageDrawable(file.getAbsolutePath(), Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
            post(new SetImageDrawableRunnable(this, drawable));
        }
    }

    private static class SetImageDrawableRunnable implements Runnable {
        /**
         * A weak reference keeps a pending runnable from holding the view alive, while the
         * drawable is held until the runnable runs. If the view is gone, the runnable does nothing.
         */
        private final WeakReference<ImageView> weakReferenceImageView;
        private final WeakReference<Drawable> weakReferenceDrawable;
        private final Drawable drawable;

        private SetImageDrawableRunnable(ImageView imageView, Drawable drawable) {
            weakReferenceImageView = new WeakReference<>(imageView);
            weakReferenceDrawable = new WeakReference<>(drawable);
            this.drawable = drawable;
        }

        @Override
        public void run() {
            ImageView imageView = weakReferenceImageView.get();
            if (imageView == null)
                return;

            // The strong drawable field keeps this reference alive, so the value is null only when
            // null was passed in, as clearImage does.
            Drawable drawable = weakReferenceDrawable.get();
            // Matches loadImagePicture: SVG drawables need a software layer before being set.
            if (drawable instanceof SvgDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            imageView.setImageDrawable(drawable);
        }
    }

    @ScriptAllowed
    public void clearImage() {
        // Clears the picture directly on the UI thread; otherwise posts a runnable carrying a null
        // drawable.
        if (Utils.isUiThread()) {
            setImageDrawable(null);
        } else {
            post(new SetImageDrawableRunnable(this, null));
        }
    }

    /**
     * Carries an AsyncTask to the UI thread, where it is started by run.
     */
    private static class ExecuteAsyncTaskRunnable implements Runnable {
        private final AsyncTask<?, ?, ?> asyncTask;

        public ExecuteAsyncTaskRunnable(@NonNull AsyncTask<?, ?, ?> asyncTask) {
            this.asyncTask = asyncTask;
        }

        @Override
        public void run() {
            if (asyncTask == null)
                return;
            asyncTask.execute();
        }
    }
}
