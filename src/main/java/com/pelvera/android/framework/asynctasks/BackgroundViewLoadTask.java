/*
 * Loads an image for a field of a data object in the background and shows it in a view. The
 * constructor resolves the image source, either a property of the field or its raw value, and
 * reads the width and height. onPreExecute sets the view's minimum size and shows a spinner.
 * doInBackground downloads http(s) sources into a local cache, optionally applies EXIF rotation,
 * and decodes a drawable into a shared field. onPostExecute, on the UI thread, either reports the
 * returned exception or puts that drawable into the view. The view is held weakly, so every step
 * returns early once it has been collected.
 */
package com.pelvera.android.framework.asynctasks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.XOnePhotoView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import xone.utils.StringUtils;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackgroundViewLoadTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = "BackgroundViewLoadTask";

    /**
     * Weak so that a pending task does not keep a closed screen's views alive; every use goes
     * through getContainer() and checks for null.
     */
    private final WeakReference<View> weakReferenceContainer;
    private final String sCachePath;
    /**
     * Starts as the resolved local path; doInBackground may replace it with the cache path of a
     * download, or set it to null when no file exists.
     */
    private String sImgPath;
    private final String sImgOriginal;
    private final String sWidth;
    private final String sHeight;
    private final boolean bHideShowNoPicture;
    private final boolean bAnalyzeExifMetadata;
    private final boolean bKeepAspectRatio;
    private final boolean bAbortOnError;
    /**
     * Written on the worker thread in doInBackground and read on the UI thread in onPostExecute.
     */
    private Drawable drawableResult;

    public BackgroundViewLoadTask(@NonNull IXoneObject xoneObject,
                                  @NonNull View container, @NonNull String fieldName, @Nullable String property,
                                  boolean bHideShowNoPicture, boolean bAnalyzeExifMetadata, boolean bKeepAspectRatio,
                                  boolean bAbortOnError, @NonNull String sCachePath) throws Exception {
        this.sCachePath = sCachePath;
        this.bHideShowNoPicture = bHideShowNoPicture;
        this.bAnalyzeExifMetadata = bAnalyzeExifMetadata;
        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;

        weakReferenceContainer = new WeakReference<>(container);

        // Vertical orientation lets the spinner added in onPreExecute stack inside the layout.
        if (container instanceof LinearLayout)
            ((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);

        // A non-empty property reads that property of the field as the image source; otherwise the
        // field's raw string value is used. The two cases pass 2 and 1 respectively as the last
        // argument of getAbsolutePath.
        if(!TextUtils.isEmpty(property)) {
            sImgOriginal = xoneObject.FieldPropertyValue(fieldName, property);
            sImgPath =
                    Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                            sImgOriginal, false, 2);
        } else {
            sImgOriginal = xoneObject.GetRawStringField(fieldName);
            sImgPath =
                    Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                            sImgOriginal, false, 1);
        }

        // Width and height come from the field's CSS-like properties and default to "100%"; they
        // are kept as strings and resolved to pixels later against the screen size.
        sWidth = XoneCSS.getStringValueFromMultiplesValues(xoneObject.FieldPropertyValue(fieldName, "width"), "100%");
        sHeight = XoneCSS.getStringValueFromMultiplesValues(xoneObject.FieldPropertyValue(fieldName, "height"), "100%");
    }

    @Override
    protected void onPreExecute() {
        resizeLayout();

        // Add a spinner until image is download
        ProgressBar spinner = new ProgressBar(getActivity());
        spinner.setIndeterminate(true);

        View container = getContainer();
        // Only a LinearLayout gets the spinner; its previous children are removed first. Other
        // containers only get the minimum size.
        if(container instanceof LinearLayout) {
            ((LinearLayout) container).removeAllViews();
            ((LinearLayout) container).addView(spinner, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // Naming the worker thread makes it identifiable in thread dumps.
        Thread.currentThread().setName(TAG);

        try {

            try {
                // A source that is not a valid URL throws MalformedURLException, which is ignored
                // below, so sImgPath keeps the local path resolved in the constructor.
                URL btnUrl = new URL(sImgOriginal);
                if(btnUrl.getProtocol().startsWith("http")) {
                    StringBuilder sbSubFolder = new StringBuilder();
                    if(!TextUtils.isEmpty(sCachePath))
                        sbSubFolder.append("/").append(sCachePath);

                    // The cache path is the optional cache subfolder plus the URL's file part,
                    // query included, with the leading "/" trimmed. For example, cache "img" and
                    // URL file "/a/b.png" give "img/a/b.png".
                    String sRelativePath = StringUtils.TrimFirstString(sbSubFolder.append(btnUrl.getFile()).toString(), "/");
                    String outputFilePath =
                            Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                    sRelativePath, false);
                    if(outputFilePath == null) {
                        throw new NullPointerException("Cannot obtain file path");
                    }

                    // Because the URL file includes the query, the local path may contain "?";
                    // getWellFormedImagePath turns such a path into a plain file name.
                    sImgPath = getWellFormedImagePath(outputFilePath);

                    // Si no existe, bajamos la imagen
                    File imgFile = new File(sImgPath);
                    if(!imgFile.exists()) {
                        try {
                            Utils.downloadFileSync(btnUrl.toString(), sImgPath);
                        } catch (Exception ex) {
                            // Unless aborting is requested, a failed download is swallowed; the
                            // missing file is then detected below and the no_picture drawable is
                            // used.
                            if(bAbortOnError)
                                throw ex;
                        }
                    } else if(imgFile.length() == 0) {
                        if(!imgFile.delete())
                            throw new IOException("Cannot delete file " + imgFile.getAbsolutePath());

                        Utils.downloadFileSync(btnUrl.toString(), sImgPath);
                    }
                }
            } catch (MalformedURLException ex) {}

            // A path whose file does not exist becomes null, so getResultDrawable falls back to
            // the no_picture resource.
            if(!TextUtils.isEmpty(sImgPath) && !(new File(sImgPath)).exists())
                sImgPath = null;

            getResultDrawable();
        } catch (Exception ex) {
            // Exceptions are returned rather than thrown so that onPostExecute can report them on
            // the UI thread.
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        if(ex != null)
            handleError(ex);
        else
            loadResultDrawable();
    }

    private void handleError(@NonNull Exception ex) {
        if(ex == null)
            return;

        IXoneActivity activity = getActivity();
        if(activity == null)
            ex.printStackTrace();
        else
            activity.handleError(ex);
    }

    private static Resources getAppResources() {
        return xoneApp.getAppResources();
    }

    private static DisplayMetrics getAppDisplayMetrics() {
        return getAppResources().getDisplayMetrics();
    }

    private View getContainer() {
        return weakReferenceContainer.get();
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. If none is found, it returns the
     * innermost context unchanged through an unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T getActivity() {
        View container = getContainer();
        if(container == null)
            return null;

        Context context = container.getContext();
        if(context instanceof Activity)
            return (T) context;
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity)
                return (T) context;

            context = ((ContextWrapper) context).getBaseContext();
        }

        return (T) context;
    }

    /**
     * Sets the container's minimum size from the width/height strings, resolved against the
     * screen. The available height excludes the status bar.
     */
    private void resizeLayout() {
        Activity activity = getActivity();

        if(activity == null)
            return;

        int canvasHeight = getAppDisplayMetrics().heightPixels - Utils.getStatusBarHeight(activity.getWindow());
        int canvasWidth = getAppDisplayMetrics().widthPixels;
        int layoutWidth, layoutHeight;

        layoutWidth = Utils.getDimensionFromString(sWidth, (int) (canvasWidth - Utils.toPixels(xoneApp.get(), 10)));
        // A negative result from getDimensionFromString falls back to the screen width minus 50
        // pixels.
        if(layoutWidth < 0)
            layoutWidth = (canvasWidth - 50);

        layoutHeight = Utils.getDimensionFromString(sHeight, canvasHeight);
        if(layoutHeight < 0)
            layoutHeight = layoutWidth > 0 ? (canvasWidth * 240 / layoutWidth) : 0;

        View container = getContainer();
        if(container != null) {
            container.setMinimumHeight(layoutHeight);
            container.setMinimumWidth(layoutWidth);
        }
    }

    /**
     * Runs on the worker thread. It decodes sImgPath into drawableResult, scaled to the resolved
     * width and height. The canvas here is the screen minus 10 device-independent pixels in each
     * direction.
     */
    private void getResultDrawable() throws IOException {
        if(TextUtils.isEmpty(sImgPath)) {
            // No path, whether never set or cleared because the file was missing, shows the
            // no_picture resource.
            drawableResult = getAppResources().getDrawable(R.drawable.no_picture);
            return;
        }

        int canvasWidth = (int) (getAppDisplayMetrics().widthPixels - Utils.toPixels(xoneApp.get(), 10));
        int nWidth = Utils.getDimensionFromString(sWidth, canvasWidth);
        if(nWidth < 0)
            nWidth = canvasWidth;

        int canvasHeight = (int) (getAppDisplayMetrics().heightPixels - Utils.toPixels(xoneApp.get(), 10));
        int nHeight = Utils.getDimensionFromString(sHeight, canvasHeight);
        if(nHeight < 0)
            nHeight = canvasHeight;

        if(bAnalyzeExifMetadata) {
            View container = getContainer();
            // If the view is gone, drawableResult stays null. onPostExecute then also finds the
            // view gone and does nothing.
            if(container == null)
                return;

            // EXIF rotation is applied only for photo views. A rotated copy is written beside the
            // file, then replaces the original through delete, copy and delete of the copy. This
            // order means the cached file itself stays rotated for later loads.
            if(container instanceof XOnePhotoView) {
                // Rotation from EXIF data
                File origin = new File(sImgPath);
                File destination = new File(origin.getParentFile(), "rotated_" + origin.getName());
                if(XOnePhotoView.analyzeExifMetadataAndRotate(origin, destination)) {
                    if(!origin.delete())
                        throw new IOException("Cannot delete file " + origin.getAbsolutePath());

                    Utils.copyFile(destination, origin);
                    if(!destination.delete())
                        throw new IOException("Cannot delete file " + destination.getAbsolutePath());
                }
            }
        }

        // Keeping the aspect ratio passes height 0, so only the width constrains the decoded
        // image. With bHideShowNoPicture the no_picture resource is given as the fallback;
        // otherwise 0 is passed.
        if(bKeepAspectRatio)
            drawableResult =
                    xoneApp.get().loadExternalFixedDrawableFile(xoneApp.get(), sImgPath,
                            (bHideShowNoPicture ? R.drawable.no_picture : 0), nWidth, 0);
        else
            drawableResult =
                    xoneApp.get().loadExternalFixedDrawableFile(xoneApp.get(), sImgPath,
                            (bHideShowNoPicture ? R.drawable.no_picture : 0), nWidth, nHeight);
    }

    private void loadResultDrawable() {
        View container = getContainer();
        if(container == null)
            return;

        // Photo views get the drawable in their inner ImageView: FIT_CENTER when keeping the
        // aspect ratio, FIT_XY to stretch. Any other view gets it as its background.
        if(container instanceof XOnePhotoView) {
            ImageView imageView = ((XOnePhotoView) container).getImageView();
            if(imageView != null) {
                if(bKeepAspectRatio)
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                else
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                imageView.setImageDrawable(drawableResult);
            }
        } else
            container.setBackgroundDrawable(drawableResult);
    }

    @NonNull
    private String getImageCleanPath(@NonNull URL btnUrl) {
        String sFilePath = btnUrl.getPath().toLowerCase();
        String sQuery = btnUrl.getQuery().toLowerCase();

        String[] sExtensions = {".jpg", ".png", ".gif", ".bmp"};

        for (String sExtension : sExtensions) {
            if(sFilePath.endsWith(sExtension))
                return sFilePath;
        }

        for (String sExtension : sExtensions) {
            int nPosExt = sQuery.indexOf(sExtension);
            if(nPosExt >= 0) {
                String sFullPath = sFilePath + "/" + sQuery;
                return Utils.getWellFormedFilePath(sFullPath.substring(0, sFilePath.length() + nPosExt + sExtension.length() + 1));
            }
        }

        // When no extension appears in the path or the query, the whole query becomes the last
        // path segment.
        return Utils.getWellFormedFilePath(sFilePath + "/" + sQuery);
    }

    @NonNull
    private String getWellFormedImagePath(@NonNull String imagePath) throws MalformedURLException {
        if (TextUtils.isEmpty(imagePath))
            throw new NullPointerException("Empty path attribute");

        // Converting to a file URL splits off any "?" part as a query. getFile() equals getPath()
        // only when there is no query, and the path is then returned unchanged.
        URL urlFile = new File(imagePath).toURL();

        if(TextUtils.equals(urlFile.getFile(), urlFile.getPath()))
            return imagePath;

        return getImageCleanPath(urlFile);
    }
} // END class BackgroundViewLoadTask
