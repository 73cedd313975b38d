/*
 * Loads the background image of an EditFramePage off the UI thread and then applies it to the
 * page. The constructor reads the frame CSS and resolves a local path, onPreExecute sets the
 * page's minimum size, and doInBackground makes sure the image file exists locally. That file is
 * downloaded either from the image's own http(s) URL into a cache path or from the app's download
 * URL. onPostExecute decodes it, optionally tints it with the frame background color, and sets it
 * as background and mask. Background errors are returned rather than thrown and go to the
 * activity's error handler, and the page is held weakly so the UI-thread steps return early once
 * it has been collected.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import xone.utils.StringUtils;

/**
 * The parameters are unused; the result is the exception that stopped the background step, or null
 * on success.
 */
public class EditFramePageBackgroundLoadTask extends AsyncTask<Boolean, Void, Exception> {
    private static final String TAG = "EditFramePageBackgroundLoadTask";

    /**
     * Held weakly so a running download does not keep a closed page and its activity in memory.
     */
    private final WeakReference<EditFramePage> weakReferenceEditFramePage;

    /**
     * Optional sub-folder placed before the URL's file part when a web image is cached; empty or
     * null puts the file directly under the resolved root.
     */
    private String sCachePath;

    /**
     * Background value exactly as written in the frame CSS, later parsed as a URL in
     * doInBackground.
     */
    private String sImageOriginal;
    /**
     * Resolved in the constructor; for http(s) images doInBackground replaces it with the cache
     * path, and onPostExecute loads whatever value it holds then.
     */
    private String sImagePath;

    public EditFramePageBackgroundLoadTask(@NonNull final EditFramePage editFramePage,
                                           final String sCachePath) {
        weakReferenceEditFramePage = new WeakReference<>(editFramePage);

        this.sCachePath = sCachePath;

        // Runs on the creating thread, and getImagePath throws NullPointerException when the
        // background resolves to an empty path, so no task is created for such a frame.
        final XoneCSSFrame xoneCSSFrame = editFramePage.getCssFrame();
        sImageOriginal = xoneCSSFrame.imageBackground;
        sImagePath = getImagePath(xoneCSSFrame);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        EditFramePage editFramePage = getEditFramePage();
        if (editFramePage == null)
            return;

        // Sizing happens before loading so the page takes its space while the download runs.
        resizeLayout();

        new ProgressBar(editFramePage.getContext()).setIndeterminate(true);
    }

    @Override
    protected Exception doInBackground(Boolean... unused) {
        Thread.currentThread().setName(TAG);

        final IXoneAndroidApp iXoneAndroidApp = getApp();
        final IXoneApp iXoneApp = iXoneAndroidApp.appData();

        try {
            try {
                // A plain file path throws MalformedURLException here and goes to the file branch
                // below; a URL with a protocol not starting with http also falls through to it.
                final URL url = new URL(sImageOriginal);
                // If the image is an URL
                if (url.getProtocol().startsWith("http")) {
                    // Cache location is the optional cache folder plus the URL file part, e.g.
                    // cache "img" and URL file "/a/b.png?v=2" give "/img/a/b.png?v=2"; the leading
                    // slash is trimmed before resolving.
                    final StringBuilder path = new StringBuilder();

                    if (!TextUtils.isEmpty(sCachePath)) {
                        path.append("/").append(sCachePath);
                    }

                    // If file is hosted in an external web server
                    final String sUrlFile = url.getFile();
                    // Rejecting any ".." segment keeps the cached file from being written above
                    // the resolved folder.
                    if (hasParentSegment(sUrlFile))
                        throw new IllegalArgumentException("Invalid image path " + sUrlFile);

                    path.append(sUrlFile);

                    sImagePath = com.pelvera.android.utils.Utils.getAbsolutePath(
                            iXoneAndroidApp.getAppName(),
                            iXoneAndroidApp.getExecutionPath(),
                            StringUtils.TrimFirstString(path.toString(), "/"),
                            false /* checkInternal */);
                    // A query left in the local path is cut down to a file name here.
                    sImagePath = getWellFormedImagePath(sImagePath);

                    if (TextUtils.isEmpty(sImagePath))
                        throw new NullPointerException("Empty image path");

                    File fImage = new File(sImagePath);
                    // An existing non-empty file counts as cached and is not downloaded again; an
                    // empty one is treated as a failed earlier download.
                    if (!fImage.exists()) {
                        // Download the image to the local path
                        com.pelvera.android.utils.Utils.downloadFileSync(url, sImagePath);
                    } else {
                        if (fImage.length() == 0) {
                            // Deleting first lets the download write a fresh file; if deletion
                            // fails an IOException is returned instead.
                            if (!fImage.delete())
                                throw new IOException("Cannot delete file " + fImage.getAbsolutePath());

                            // Empty file, download the image again
                            com.pelvera.android.utils.Utils.downloadFileSync(url, sImagePath);
                        }
                    }

                    // All done
                    return null;
                }
            } catch (MalformedURLException mfe) {
                // Do nothing: url path more likely is a file
            }
            // If it's a file, and doesn't exist
            if (!new File(sImagePath).exists()) {
                // Try to download the file
                String sDownloadURL = iXoneApp.getDownloadFileURL();

                // Local files are fetched from the app-wide download URL; without one a missing
                // file cannot be fetched and the error is returned.
                if (TextUtils.isEmpty(sDownloadURL))
                    throw new IllegalArgumentException("No download URL defined.");

                com.pelvera.android.utils.Utils.downloadFileSync(sDownloadURL, sImagePath);
            }
        } catch (Exception e) {
            // Returns the error
            return e;
        }

        // All Done - execution went smoothly
        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        super.onPostExecute(exception);

        // Runs on the UI thread; an error from doInBackground skips loading entirely.
        if (exception != null) {
            handleError(exception);
            return;
        }

        // Decoding and tinting can fail too, e.g. an invalid background color string makes
        // Color.parseColor throw, so those errors take the same route.
        try {
            loadImagePicture(sImagePath);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private static IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    /**
     * Splits on both slash kinds, so "/a/../b" and "\a\..\b" are both caught; null counts as
     * having no parent segment.
     */
    private static boolean hasParentSegment(String sPath) {
        if (sPath == null)
            return false;

        for (String segment : sPath.split("[/\\\\]")) {
            if ("..".equals(segment))
                return true;
        }
        return false;
    }

    @NonNull
    public static String getImagePath(XoneCSSFrame xoneCSSFrame) {
        // Resolves with argument 2 first and, when the result does not start with "http:" and no
        // file exists there, again with argument 1. An empty first result throws
        // NullPointerException, while a null second result becomes an empty string.
        String path = com.pelvera.android.utils.Utils.getAbsolutePath(
                getApp().getAppName(),
                getApp().getExecutionPath(),
                xoneCSSFrame.imageBackground,
                false /* checkInternal */,
                2);

        if (TextUtils.isEmpty(path))
            throw new NullPointerException("Empty image path");

        File defaultPath = new File(path);
        if (!defaultPath.getAbsolutePath().startsWith("http:")
                && !defaultPath.exists()) {
            path = com.pelvera.android.utils.Utils.getAbsolutePath(
                    getApp().getAppName(),
                    getApp().getExecutionPath(),
                    xoneCSSFrame.imageBackground,
                    false /* checkInternal */,
                    1);
        }

        if (path == null)
            return "";
        else
            return path;
    }

    /**
     * Without an activity the error is only printed to the standard error stream.
     */
    private void handleError(@NonNull final Throwable throwable) {
        IXoneActivity iXoneActivity = getActivity();
        if (iXoneActivity != null)
            iXoneActivity.handleError(throwable);
        else
            throwable.printStackTrace();
    }

    @Nullable
    private EditFramePage getEditFramePage() {
        return weakReferenceEditFramePage.get();
    }

    @Nullable
    private Context getContext() {
        EditFramePage editFramePage = getEditFramePage();
        if (editFramePage == null)
            return null;

        return editFramePage.getContext();
    }

    @Nullable
    private Resources getResources() {
        Context context = getContext();
        if (context == null)
            return null;

        return context.getResources();
    }

    @Nullable
    private DisplayMetrics getDisplayMetrics() {
        Resources resources = getResources();
        if (resources == null)
            return null;

        return resources.getDisplayMetrics();
    }

    @SuppressWarnings("unchecked")
    public <T extends com.pelvera.android.framework.activities.XoneBaseActivity> T getActivity() {
        final Context context = getContext();
        // A page already collected has no context, and so no activity.
        if (context == null)
            return null;
        if (context instanceof Activity) {
            return (T) context;
        } else if (context instanceof ContextThemeWrapper) {
            return (T) ((ContextThemeWrapper) context).getBaseContext();
        } else {
            // Any other context is no activity and throws.
            throw new UnsupportedOperationException("Cannot get base activity");
        }
    }

    private void resizeLayout() {
        EditFramePage editFramePage = getEditFramePage();
        if (editFramePage == null)
            return;

        XoneCSSFrame xoneCSSFrame = editFramePage.getCssFrame();

        DisplayMetrics dm = getDisplayMetrics();
        if (dm == null)
            return;

        XoneBaseActivity activity = getActivity();
        if (activity == null)
            return;

        int barHeight = com.pelvera.android.utils.Utils.getStatusBarHeight(
                activity.getWindow());
        // With heightPixels 1920 and a 63-pixel status bar, maxHeight is 1857, the limit used for
        // the CSS height.
        int maxHeight = dm.heightPixels - barHeight;

        int maxWidth = dm.widthPixels -
                (int)com.pelvera.android.utils.Utils.toPixels(activity,10);

        int requestedWidth = com.pelvera.android.utils.Utils
                .getDimensionFromString(xoneCSSFrame.width, maxWidth);
        // A negative width falls back to the screen width minus 50 pixels, 1030 on a 1080-pixel
        // screen.
        if (requestedWidth < 0) {
            requestedWidth = dm.widthPixels - 50;
        }
        int requestedHeight = com.pelvera.android.utils.Utils
                .getDimensionFromString(xoneCSSFrame.height, maxHeight);
        if (requestedHeight < 0) {
            // Falls back to a height derived from the screen width: with widthPixels 1080 and
            // requestedWidth 1030 this gives 1080 * 240 / 1030 = 251. A frame width that resolves
            // to exactly 0 gives no minimum height.
            requestedHeight = requestedWidth > 0 ? dm.widthPixels * 240 / requestedWidth : 0;
        }

        // Only minimums are set, so layout may still make the page larger.
        editFramePage.setMinimumHeight(requestedHeight);
        editFramePage.setMinimumWidth(requestedWidth);
    }

    /**
     * Used by onPostExecute; returns silently when the page has been collected.
     */
    private void loadImagePicture(final String sPath) throws IOException {
        final EditFramePage editFramePage = getEditFramePage();
        if (editFramePage == null)
            return;

        loadImagePicture(editFramePage, sPath);
    }

    /**
     * Needs no task, only a page and a path already on disk; returns without change when the page
     * has no activity.
     */
    public static void loadImagePicture(@NonNull final EditFramePage editFramePage,
                                        final String sPath)
            throws IOException {
        XoneBaseActivity activity = editFramePage.getActivity();
        if (activity == null)
            return;

        XoneCSSFrame xoneCSSFrame = editFramePage.getCssFrame();

        // Load the background picture
        int maxWidth = activity.getMaxScreenWidth();
        int maxHeight = activity.getMaxScreenHeight();
        int width = com.pelvera.android.utils.Utils.getDimensionFromString(
                xoneCSSFrame.width, maxWidth);
        // Unlike resizeLayout, a negative width falls back to the activity's maximum screen width,
        // and a negative height is passed on unchanged.
        if (width < 0) {
            width = maxWidth;
        }
        int height = com.pelvera.android.utils.Utils.getDimensionFromString(
                xoneCSSFrame.height, maxHeight);

        BitmapDrawable bd = (BitmapDrawable) getApp().loadExternalFixedDrawableFile(
                activity,
                sPath,
                R.drawable.no_picture,
                width,
                height);

        // A null drawable leaves the page's current background untouched.
        if (bd == null)
            return;

        if (editFramePage.getBlendColor()) {
            // The loaded bitmap may be immutable, so it is copied as a mutable ARGB_8888 bitmap
            // before drawing onto it.
            Bitmap b = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            Bitmap rImage = b;
            Canvas c = new Canvas(rImage);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor(xoneCSSFrame.sBGColor));
            // LightingColorFilter multiplies each pixel's RGB by the background color and adds the
            // second argument, so drawing the bitmap onto itself tints it in place.
            paint.setColorFilter(new LightingColorFilter(
                    Color.parseColor(xoneCSSFrame.sBGColor), 1));
            c.drawBitmap(rImage, 0, 0, paint);

            editFramePage.setBackgroundDrawable(new BitmapDrawable(rImage));
            editFramePage.setBitmapMask(rImage);

            // The original bitmap is released once the tinted copy has replaced it as background
            // and mask.
            bd.getBitmap().recycle();
        } else {
            editFramePage.setBackgroundDrawable(bd);
            // Without blending the loaded bitmap serves directly as both background and mask.
            editFramePage.setBitmapMask(bd.getBitmap());
        }
    }

    @Nullable
    private String getImageCleanPath(URL url) {
        final String sPath = url.getPath().toLowerCase();
        final String sQuery = url.getQuery().toLowerCase();

        final String[] searchStrings = {".jpg", ".png", ".gif", ".bmp" };

        for (String searchString : searchStrings) {
            if (sPath.endsWith(searchString)) {
                return sPath;
            }
        }

        // Cut the query right after the first known image extension
        for (String searchString : searchStrings) {
            // Extensions are tried in list order, so a query holding both .jpg and .png is cut
            // after .jpg, and the loop returns on its first pass. Example: path "/cache/img" and
            // query "id=photo.png&x=1" give index 8, right index 12 and a cut at 10 + 12 + 1 = 23
            // characters, "/cache/img/id=photo.png".
            int baseQueryIndex = sQuery.indexOf(searchString);

            while(baseQueryIndex >= 0) {
                final StringBuilder result = new StringBuilder(sPath);

                int baseRightIndex = baseQueryIndex + searchString.length();

                result.append("/").append(sQuery);

                String strResult = result.substring(0, sPath.length() + baseRightIndex + 1);

                strResult = Utils.getWellFormedFilePath(strResult);
                return strResult;
            }
        }

        // With no known extension the whole query becomes the last path segment.
        return Utils.getWellFormedFilePath(sPath + "/" + sQuery);
    }

    @Nullable
    private String getWellFormedImagePath(String sPath) {
        // Empty input yields null, which the caller reports as an empty image path.
        if (TextUtils.isEmpty(sPath))
            return null;

        File file = new File(sPath);

        URL url;

        try {
            // File.toURL does not escape characters, so a '?' in the local path becomes a URL
            // query; when file part and path are equal there is no query and the path is kept
            // unchanged.
            url = file.toURL();
        } catch (MalformedURLException e) {
            return null;
        }

        if (TextUtils.equals(url.getFile(), url.getPath()))
            return sPath;

        return getImageCleanPath(url);
    }
}
