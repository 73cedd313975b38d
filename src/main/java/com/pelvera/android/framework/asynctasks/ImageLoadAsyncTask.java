/*
 * Loads an image into a view, or hands a decoded bitmap to a listener, and fetches the file first
 * when it is not on disk yet. One of three constructors resolves the source (a URL or a local
 * path) into sImageOriginal and a local target path in sImagePath. onPreExecute then sizes the
 * container and shows a progress indicator on the UI thread. doInBackground downloads remote
 * images into a cache path built from the URL, or fetches a missing local file from the app's
 * download URL, and returns any failure instead of throwing it. onPostExecute passes that failure
 * to the activity's error handler, or else decodes the file for the listener and/or replaces the
 * spinner with the image, checking first that the weakly held container still exists.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.MainListImageContainer;
import com.pelvera.android.framework.views.picturemap.ImageSource;
import com.pelvera.android.framework.views.picturemap.decoder.XoneImageDecoder;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;

import xone.utils.StringUtils;

/**
 * The result type is Exception so that a failure in the worker thread can be carried to
 * onPostExecute on the UI thread, where null means success.
 */
public class ImageLoadAsyncTask extends AsyncTask<Object, Void, Exception> {
    private final static String TAG = "ImageLoadAsyncTask";
    /**
     * sImageOriginal is the source as given (an http/https URL or a resolved local path);
     * sImagePath is the local file that is drawn, and doInBackground may replace it with a cache
     * path or the error image.
     */
    private String sImageOriginal, sImagePath;
    private String sWidth, sHeight;
    private int nScreenWidth, nScreenHeight;
    private OnImageLoadedListener onImageLoadedListener;
    private String sCachePath;
    /**
     * Scale factor passed unchanged to DrawUtils when the drawable is loaded; the CSS constructor
     * always sets it to 1.
     */
    private int nFactor;
    private final boolean bKeepAspectRatio, bAbortOnError;
    private final String sErrorImage;
    private boolean bUseCache = true;
    /**
     * Held weakly so that a running task does not keep a destroyed view or its activity in memory;
     * it is null in listener mode.
     */
    private final WeakReference<View> weakReferenceContainer;
    /**
     * Key passed back unchanged to the listener so the caller can match a bitmap to its request;
     * it stays null for the view-based constructors.
     */
    private String sImgKey;

    /**
     * Builds a task from a CSS image for a container view; if resolving the src fails, the paths
     * stay null and the image is treated as empty.
     */
    public ImageLoadAsyncTask(
            XoneCSSImage xoneCSSImage,
            View container,
            String sWidth, String sHeight,
            String sCachePath,
            int nScreenWidth,
            int nScreenHeight,
            boolean bKeepAspectRatio,
            boolean bAbortOnError,
            String sErrorImage) {
        this.sCachePath = sCachePath;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        weakReferenceContainer = new WeakReference<>(container);
        onImageLoadedListener = null;
        sImgKey = null;
        if (xoneCSSImage != null) {
            try {
                this.sImageOriginal = xoneCSSImage.src;
                this.sImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                        xoneCSSImage.src, false);
                this.sWidth = sWidth;
                this.sHeight = sHeight;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;

        // A LinearLayout container later holds first a ProgressBar and then an ImageView, one at a
        // time, so it is forced to vertical stacking.
        if (container instanceof LinearLayout) {
            // Siempre en vertical
            LinearLayout l = (LinearLayout) container;
            l.setOrientation(LinearLayout.VERTICAL);
        }

        nFactor = 1;
    }

    /**
     * Builds a task from a field of a data object, reading the image source from the field's "src"
     * property, or from its "path" property when src is empty.
     */
    public ImageLoadAsyncTask(
            IXoneObject oXone, String sFieldName,
            View container,
            String sCachePath,
            int nScreenWidth,
            int nScreenHeight,
            int nFactor,
            boolean bUseCache,
            boolean bKeepAspectRatio,
            boolean bAbortOnError,
            String sErrorImage) throws Exception {
        this.sCachePath = sCachePath;
        this.bUseCache = bUseCache;
        weakReferenceContainer = new WeakReference<>(container);
        onImageLoadedListener = null;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        sImgKey = null;
        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;

        if (container instanceof LinearLayout) {
            // Siempre en vertical
            LinearLayout l = (LinearLayout) container;
            l.setOrientation(LinearLayout.VERTICAL);
        }

        // With no object the task keeps null paths, so the background step does nothing and no
        // image is set.
        if (oXone == null)
            return;

        String sSrc = oXone.FieldPropertyValue(sFieldName, "src");
        if (TextUtils.isEmpty(sSrc)) {
            sSrc = oXone.FieldPropertyValue(sFieldName, "path");
        }

        if (!TextUtils.isEmpty(sSrc)) {
            final String sSrcLC = sSrc.toLowerCase();
            // Remote sources are kept as they are and downloaded later; anything else is resolved
            // against the app path and checked on disk.
            if (sSrcLC.startsWith("http:") || sSrcLC.startsWith("https:")) {
                sImageOriginal = sSrc;
            } else {
                final String sFullPath = Utils.getAbsolutePath(oXone.getOwnerApp().getApplicationName(), oXone.getOwnerApp().getAppPath(), sSrc);
                File oFile = new File(sFullPath);
                if (oFile.isFile()) {
                    sImageOriginal = oFile.getAbsolutePath();
                } else if (oFile.isDirectory()) {
                    //si es un directorio, podemos concatenar el valor del campo
                    sImageOriginal = sFullPath + "/" + oXone.GetRawStringField(sFieldName);
                } else {
                    sImageOriginal = oXone.GetRawStringField(sFieldName);
                }
            }
        } else {
            sImageOriginal = oXone.GetRawStringField(sFieldName);
        }
        // The local target is resolved separately from the source; for remote images
        // doInBackground replaces it with a cache path.
        sImagePath = FrameworkUtils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                    oXone, sFieldName, oXone.FieldPropertyValue(sFieldName, "path"));
        // The "-2" fallback is used when the field has no width or height; resizeLayout and
        // loadImagePicture interpret these strings.
        sWidth = XoneCSS.getStringValueFromMultiplesValues(oXone.FieldPropertyValue(sFieldName, "width"), "-2");
        sHeight = XoneCSS.getStringValueFromMultiplesValues(oXone.FieldPropertyValue(sFieldName, "height"), "-2");
    }

    /**
     * Listener mode: there is no container, so nothing is shown on screen and the decoded bitmap
     * goes only to onImageLoadedListener.
     */
    public ImageLoadAsyncTask(
            String sImgKey, String sImagePathParam,
            OnImageLoadedListener onImageLoadedListener,
            String sWidth, String sHeight,
            String sCachePath, boolean bUseCache,
            boolean bKeepAspectRatio,
            boolean bAbortOnError,
            String sErrorImage) {
        this.sCachePath = sCachePath;
        weakReferenceContainer = null;
        this.onImageLoadedListener = onImageLoadedListener;
        this.sImgKey = sImgKey;
        this.bUseCache = bUseCache;

        try {
            // An empty path leaves sImageOriginal and sImagePath null, so doInBackground returns
            // at once and loadBitmap is skipped because the path is empty.
            if (!TextUtils.isEmpty(sImagePathParam)) {
                this.sImageOriginal = sImagePathParam;
                this.sImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                        sImagePathParam, false);
                this.sWidth = sWidth;
                this.sHeight = sHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.bKeepAspectRatio = bKeepAspectRatio;
        this.bAbortOnError = bAbortOnError;
        this.sErrorImage = sErrorImage;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work; it returns early if the view has been
        // collected or there is no container.
        View container = getContainer();
        if (container == null)
            return;

        resizeLayout();

        final Context context = getContext();
        if (context == null)
            return;

        // A MainListImageContainer has its own spinner and image view to toggle, while a plain
        // LinearLayout has its children replaced by a new indeterminate ProgressBar.
        if (container instanceof MainListImageContainer) {
            MainListImageContainer oImgCont = (MainListImageContainer) container;
            oImgCont.hideImageView();
            oImgCont.showProgressBar();
        } else if (container instanceof LinearLayout) {
            LinearLayout oLayout = (LinearLayout) container;
            oLayout.removeAllViews();

            Context themedContext = UiUtils.getNewThemedContext(context);
            ProgressBar pb = new ProgressBar(themedContext);
            pb.setIndeterminate(true);
            oLayout.addView(pb, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected Exception doInBackground(Object... params) {
        // Renames the pooled worker thread so it can be identified in thread dumps and traces.
        Thread.currentThread().setName(TAG);
        try {
            // A plain file path without a scheme is not a valid URL, so it gives null and takes
            // the local-file branch below.
            final URL oUrl = SafeGetUrl(this.sImageOriginal);
            if (oUrl != null && oUrl.getProtocol().startsWith("http")) {
                final StringBuilder sImgUrl = new StringBuilder();
                if (!TextUtils.isEmpty(sCachePath)) {
                    sImgUrl.append('/');
                    sImgUrl.append(sCachePath);
                }
                // getFile keeps the query string, so different query values map to different cache
                // files.
                sImgUrl.append(oUrl.getFile());

                final String sTmpLocalFilePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                                       StringUtils.TrimFirstString(sImgUrl.toString(), "/"), false);
                // Returns null when no image name can be found in the path or query, or when a
                // ".." segment would leave the cache folder; in that case nothing is downloaded
                // and no error is reported.
                sImagePath = getWellFormedImagePath(sTmpLocalFilePath);
                if (TextUtils.isEmpty(sImagePath))
                    return null;

                final File oLocalFile = new File(sImagePath);
                // With caching off the file is always downloaded again, and download errors go
                // straight to the outer catch whatever bAbortOnError says.
                if (!bUseCache) {
                    Utils.downloadFileSync(oUrl.toString(), sImagePath);
                } else if (oLocalFile.exists() || oLocalFile.lastModified() >= (Calendar.getInstance().getTimeInMillis() - 86400000L))
                {
                    // A zero-length file counts as a failed earlier download, so it is deleted and
                    // fetched again.
                    if (oLocalFile.length() == 0) {
                        if (!oLocalFile.delete()) {
                            Utils.DebugLog("XoneAndroidFramework", ImageLoadAsyncTask.class.getSimpleName() + ", cannot delete file " + oLocalFile.getAbsolutePath());
                        }
                        Utils.downloadFileSync(oUrl.toString(), sImagePath);
                    }
                } else {
                    //si en caso de error deseamos abortar la descarga de la imagen remota y lanzar una excepcion
                    boolean bThrowAbort = this.bAbortOnError;
                    try {
                        Utils.downloadFileSync(oUrl.toString(), sImagePath);
                    } catch (Exception ex) {
                        //en este caso, pintamos la imagen de error.
                        if (bThrowAbort) {
                            throw ex;
                        }
                        // When bAbortOnError is false, a failed download falls back to the
                        // configured error image, so the error is logged but not returned.
                        if (!TextUtils.isEmpty(sErrorImage)) {
                            sImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                               sErrorImage,
                                                               false, 2);
                        }
                        ex.printStackTrace();
                    }
                }
                // Runs after any download so the new file exists when the media folder check is
                // done.
                avoidAndroidGalleryScan(oLocalFile);
            } else {
                //si la imagen no existe en el path propuesto
                //comprobar si el fichero existe y si no lo descargamos del directorio correspondiente...
                if (TextUtils.isEmpty(sImagePath))
                    return null;

                final File oFile = new File(sImagePath);
                // An existing local file needs no work; only a missing one is fetched from the
                // app's download URL into sImagePath.
                if (oFile.exists()) {
                    return null;
                }
                final IXoneApp oXoneApp = xoneApp.getAppData();
                if (oXoneApp == null)
                    return null;

                final String sUrl = oXoneApp.getDownloadFileURL();
                if (TextUtils.isEmpty(sUrl))
                    return null;

                Utils.downloadFileSync(sUrl, sImagePath);
            }
            return null;
        } catch (Exception e) {
            // The exception is returned rather than thrown; onPostExecute rethrows it on the UI
            // thread.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        try {
            // Rethrowing sends background failures through the same catch as display failures, so
            // both reach handleError.
            if (e != null)
                throw e;
            // The listener is served before the container check, so a task built with both would
            // notify and display.
            if (onImageLoadedListener != null) {
                loadBitmap(sImagePath, onImageLoadedListener);
            }

            View container = getContainer();
            if (container instanceof MainListImageContainer) {
                MainListImageContainer oImgCont = (MainListImageContainer) container;
                oImgCont.hideProgressBar();
                loadImagePicture(oImgCont.showImageView());
            } else if (container instanceof LinearLayout) {
                final Context context = getContext();
                if (context == null)
                    return;

                // The spinner added in onPreExecute is removed and a new ImageView takes its place
                // at wrap_content size.
                ImageView oImageView = new ImageView(context);

                ((LinearLayout) container).removeAllViews();
                ((LinearLayout) container).addView(oImageView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                loadImagePicture(oImageView);
            } else if (container instanceof ImageView) {
                loadImagePicture((ImageView) container);
            }
        } catch (Exception ex) {
            // Errors are passed to the hosting activity when it can be found; otherwise, as in
            // listener mode with no container, they are only printed.
            XoneBaseActivity baseActivity = (XoneBaseActivity) getActivity();
            if (baseActivity != null)
                baseActivity.handleError(ex);
            else
                ex.printStackTrace();
        }
    }

    @Nullable
    public <T extends Activity> T getActivity() {
        // The cast is unchecked; the caller's type argument decides the Activity subtype.
        return (T) getContext();
    }

    /**
     * Walks the chain of ContextWrapper base contexts, e.g. a themed wrapper around an activity,
     * until it reaches an Activity; if none is found it returns the innermost non-wrapper context.
     */
    public Context getContext() {
        View container = getContainer();
        if (container == null) {
            return null;
        }
        Context oRet = container.getContext();
        if (oRet instanceof Activity)
            return oRet;

        while ((oRet instanceof ContextWrapper) && !(oRet instanceof Activity)) {
            ContextWrapper item = (ContextWrapper) oRet;
            oRet = item.getBaseContext();
        }
        return oRet;
    }

    @Nullable
    public View getContainer() {
        WeakReference<View> reference = weakReferenceContainer;
        if (reference == null) {
            return null;
        }
        return reference.get();
    }

    /**
     * Sets minimum sizes from the screen size so the container keeps its space while the spinner
     * is shown.
     */
    private void resizeLayout() {
        @Nullable View container = getContainer();
        if (container == null)
            return;

        //Ajustar el nuevo tamano de la imagen nada mas anunciar el layout VERTICAL o HORIZONTAL
        Activity oActivity = getActivity();
        // The available height leaves out the status bar of the activity window.
        final int nMaxWidth = xoneApp.getAppResources().getDisplayMetrics().widthPixels, nMaxHeight = xoneApp.getAppResources().getDisplayMetrics().heightPixels -
                Utils.getStatusBarHeight(oActivity.getWindow());
        //restarnos 5 dp por cada lado de la imagen y el spacio interior
        int nWidth = (int) (nMaxWidth - Utils.toPixels(xoneApp.get(), 10.0f));
        nWidth = Utils.getDimensionFromString(sWidth, nWidth);
        if (nWidth < 0)
            nWidth = nMaxWidth - 50;
        int nHeight = Utils.getDimensionFromString(sHeight, nMaxHeight);
        if (nHeight < 0)
            nHeight = nWidth > 0 ? (nMaxWidth * 240) / nWidth : 0;

        container.setMinimumHeight(nHeight);
        container.setMinimumWidth(nWidth);
    }

    private void loadImagePicture(@NonNull ImageView imageView) throws IOException {
        Drawable image = null;
        final xoneApp app = xoneApp.get();
        // Width and height are resolved against the app's base size and the screen size given to
        // the constructor; -1 is the fallback.
        final int nAvalibleWidth = Utils.getDimensionFromString(app, sWidth, app.getBaseWidth(), 0, nScreenWidth, -1);
        final int nAvalibleHeight = Utils.getDimensionFromString(app, sHeight, app.getBaseHeight(), 0, nScreenHeight, -1);

        if (!TextUtils.isEmpty(sImagePath)) {
            final String sAppName = app.getAppName(),
                    sExecutionPath = app.getExecutionPath(),
                    sRealResourcesPath = Utils.getResourcesPath(sAppName, sExecutionPath, this.sImagePath);
            // Passing 0 as the height leaves only the width to bound the image, so the drawable
            // can scale with its aspect ratio kept.
            if (bKeepAspectRatio) {
                image = DrawUtils.loadExternalFixedDrawableFile(app, sExecutionPath, sRealResourcesPath, 0, nAvalibleWidth, 0, nFactor);
            } else {
                image = DrawUtils.loadExternalFixedDrawableFile(app, sExecutionPath, sRealResourcesPath, 0, nAvalibleWidth, nAvalibleHeight, nFactor);
            }

            // Raising an exception here sends the failure to onPostExecute's handler instead of
            // showing an empty view.
            if (image == null && bAbortOnError)
                throw new NullPointerException("Cannot load image");
        }

        // A 300 ms fade-in; when sImagePath is empty the drawable is null, so the view is cleared.
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(300L);
        imageView.setAnimation(alpha);
        imageView.setImageDrawable(image);
    }

    /**
     * Decodes the whole file with no target size (0, 0) and notifies only when the file exists and
     * decoding gives a bitmap.
     */
    private void loadBitmap(String sImagePath, OnImageLoadedListener listener) throws Exception {
        File oFile = new File(sImagePath);
        if (oFile.exists() && (listener != null)) {
            xoneApp app = xoneApp.get();

            ImageSource source = ImageSource.uri(sImagePath).tilingEnabled();
            Bitmap oBitmapDecoded = XoneImageDecoder.decode(app, source.getUri(), 0, 0);

            if (oBitmapDecoded != null)
                listener.onImageLoaded(sImgKey, sImagePath, oBitmapDecoded);
        }
    }

    @Nullable
    private static String getImageCleanPath(@NonNull URL oUrl) {
        String sSanitizedUrlPath = oUrl.getPath().toLowerCase();
        String sSanitizedUrlQuery = oUrl.getQuery().toLowerCase();

        String[] arrImageFormats = new String[] { ".jpg", ".png", ".gif", ".bmp" };

        int nIndex;
        //comprobar si el fichero termina con una extension
        for (String sImageExt : arrImageFormats) {
            // A path that already ends in a known image extension is used as is.
            if (sSanitizedUrlPath.endsWith(sImageExt))
                return sSanitizedUrlPath;
        }

        for (String sImageExt : arrImageFormats) {
            nIndex = sSanitizedUrlQuery.indexOf(sImageExt);
            if (nIndex >= 0) {
                // ej. (/src/path_to_file_withformat) + (/) + (/dynamic/path_to_file.jpg)
                final String sRawImage = sSanitizedUrlPath + '/' + sSanitizedUrlQuery;

                // Cuts the joined string just after the first extension found in the query; the +1
                // counts the added slash. E.g. path "/c/img" and query "name=pic.jpg&x=1" give
                // "/c/img/name=pic.jpg".
                final String sSinksSlashImage = sRawImage.substring(0, sSanitizedUrlPath.length() + nIndex + sImageExt.length() + 1);
                // eliminar dobles barras
                return Utils.getWellFormedFilePath(sSinksSlashImage);
            }
        }
        // No known extension in the path or query gives null, and the caller then skips the
        // download.
        return null;
    }

    @Nullable
    private static String getWellFormedImagePath(@Nullable String sOrigImagePath) {
        if (TextUtils.isEmpty(sOrigImagePath))
            return null;

        final File oFile = new File(sOrigImagePath);
        final URL oUrl;
        try {
            // The local path, which may contain the '?' copied from the remote URL, is turned into
            // a file URL so that path and query can be split.
            oUrl = oFile.toURL();
        } catch (MalformedURLException ignored) {
            return null;
        }

        //si url es igual al path devolver que es un fichero que existe y no es una URL.
        //si es una URL, comprobar si el path es valido.
        final String sResult;
        // Equal file and path mean there is no query, so the original path string is kept without
        // lowercasing.
        if (TextUtils.equals(oUrl.getFile(), oUrl.getPath())) {
            sResult = sOrigImagePath;
        } else {
            sResult = getImageCleanPath(oUrl);
        }
        // Any ".." segment gives null, so the cache path cannot lead outside its folder.
        if (hasParentSegment(sResult)) {
            return null;
        }
        return sResult;
    }

    private static boolean hasParentSegment(@Nullable String sPath) {
        if (TextUtils.isEmpty(sPath)) {
            return false;
        }
        // Splits on both '/' and '\' so that either separator is checked.
        for (String sSegment : sPath.split("[/\\\\]")) {
            if ("..".equals(sSegment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Computes the same local cache path that doInBackground uses for a remote URL, without
     * downloading, so callers can find a cached file; non-http or malformed input is returned
     * unchanged.
     */
    public static String getImagePath(@NonNull String sImageSrc, @Nullable String sCachePath) {
        try {
            final URL oUrl = new URL(sImageSrc);
            if (oUrl.getProtocol().startsWith("http")) {
                final StringBuilder sImgUrl = new StringBuilder();
                if (!TextUtils.isEmpty(sCachePath)) {
                    sImgUrl.append('/');
                    sImgUrl.append(sCachePath);
                }
                sImgUrl.append(oUrl.getFile());

                final String sTmpLocalFilePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(),
                                                                       StringUtils.TrimFirstString(sImgUrl.toString(), "/"), false);
                return getWellFormedImagePath(sTmpLocalFilePath);
            } else {
                return sImageSrc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sImageSrc;
    }

    @Nullable
    private static URL SafeGetUrl(String sUrl) {
        try {
            return new URL(sUrl);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    // Avoid <file-name>.jpg files being scanned as media in android
    private static void avoidAndroidGalleryScan(@Nullable File oFile) {
        if (oFile == null) {
            return;
        }
        if (!oFile.exists() || oFile.isDirectory()) {
            return;
        }

        final String sAbsolutePath = oFile.getAbsolutePath();
        if (TextUtils.isEmpty(sAbsolutePath)) {
            return;
        }
        // Only files under a path containing "cache/media", ignoring case, get a ".nomedia" marker
        // in their parent folder; it is created once and then left in place.
        if (!sAbsolutePath.toLowerCase(Locale.US).contains("cache/media")) {
            return;
        }

        final File oParent = oFile.getParentFile();
        if (oParent == null) {
            return;
        }
        final File oToCheckFile = new File(oParent, ".nomedia");

        if (oToCheckFile.exists()) {
            return;
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            oToCheckFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for listener mode, called on the UI thread from onPostExecute with the request key,
     * the local file path and the decoded bitmap.
     */
    public interface OnImageLoadedListener {
        void onImageLoaded(String imgKey, String imagePath, Bitmap fixedBitmap);
    }
}
