/*
 * Loads a frame's background image off the UI thread from a CSS frame style. The constructor
 * captures the image source and size from the style and holds the context and frame weakly.
 * onPreExecute sizes the frame. doInBackground resolves the image to a local file, downloading it
 * when it is missing, and decodes it into a shared field. onPostExecute sets that drawable as the
 * frame's background, or reports the returned exception to the context when that context is an
 * IXoneActivity.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.ContentFramePage;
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

public class ContentBackgroundLoadAsyncTask extends AsyncTask<Void, Void, Exception> {
    private static final String TAG = "ContentBackgroundLoadAsyncTask";
    private final WeakReference<Context> weakReferenceContext;
    private final WeakReference<ContentFramePage> weakReferenceFrame;
    private final String sCachePath;
    private String sImagePath;
    private final String sImageOriginal;
    private final String sWidth;
    private final String sHeight;
    /**
     * Filled on the worker thread by loadImageDrawable and read on the UI thread by
     * setImageDrawable.
     */
    private Drawable imageDrawable;
    private final boolean bHideNoPicture;

    /**
     * Implementación de Async task
     *
     * @param context           El contexto de la aplicación
     * @param layout            Donde se incluirá la imagen
     * @param css               Estilo del frame con la imagen de fondo
     * @param bHideNoPicture    Ocultar la imagen vacía
     * @param sCachePath        En caso de descarga, esta es la carpeta
     */
    public ContentBackgroundLoadAsyncTask(Context context, ContentFramePage layout,
                                          XoneCSSFrame css, boolean bHideNoPicture,
                                          String sCachePath) {
        weakReferenceContext = new WeakReference<>(context);
        weakReferenceFrame = new WeakReference<>(layout);
        this.bHideNoPicture = bHideNoPicture;
        this.sCachePath = sCachePath;
        sImageOriginal = css.imageBackground;

        sWidth = css.width;
        sHeight = css.height;
    }

    @Override
    protected void onPreExecute() {
        Context context = getContext();
        if(context == null)
            return;

        // Exceptions from resizing, including a context that is not a XoneBaseActivity, are
        // reported here instead of stopping the task.
        try {
            resizeLayout();

            // Add a spinner until image is download
            final ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
        } catch(Exception ex) {
            if(context instanceof XoneBaseActivity)
                ((XoneBaseActivity) context).handleError(ex);
            else
                ex.printStackTrace();
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);

        IXoneAndroidApp androidApp = xoneApp.get();
        IXoneApp appData = xoneApp.getAppData();

        // Without app data the task ends with no error and no drawable, so onPostExecute leaves
        // the frame's background unchanged.
        if(appData == null)
            return null;

        try {
            URL btnUrl = null;
            try {
                btnUrl = new URL(sImageOriginal);
            } catch(MalformedURLException ignored) {
                // Plain local file name
            }
            // http(s) sources are cached under the optional cache folder plus the URL's file part,
            // query included. A missing or zero-length cached file is downloaded and decoded
            // immediately. An existing, non-empty file falls through to the shared checks below.
            if(btnUrl != null && btnUrl.getProtocol().startsWith("http")) {
                StringBuilder sbSubFolder = new StringBuilder();
                if (!TextUtils.isEmpty(sCachePath))
                    sbSubFolder.append("/").append(sCachePath);

                sImagePath = getWellFormedImagePath(Utils.getAbsolutePath(androidApp.getAppName(),
                        androidApp.getExecutionPath(),
                        StringUtils.TrimFirstString(sbSubFolder.append(btnUrl.getFile()).toString(), "/"), false));

                // Si no existe, bajamos la imagen
                File imgFile = new File(sImagePath);
                if (!imgFile.exists()) {
                    Utils.downloadFileSync(btnUrl, sImagePath);
                    loadImageDrawable();
                    return null;
                } else if (imgFile.length() == 0) {
                    // A zero-length file is treated as an incomplete download and must be deleted
                    // before fetching again.
                    if(!imgFile.delete())
                        throw new IOException("Error, cannot delete temporary file " + imgFile.getAbsolutePath());

                    Utils.downloadFileSync(btnUrl, sImagePath);
                    loadImageDrawable();
                    return null;
                }
            } else if(!TextUtils.isEmpty(sImageOriginal)) {
                sImagePath = Utils.getAbsolutePath(androidApp.getAppName(),
                        androidApp.getExecutionPath(),
                        btnUrl == null ? sImageOriginal : btnUrl.getPath(), false);
            }

            // An empty source that is not a URL leaves the path null, which is reported as an
            // error.
            if(TextUtils.isEmpty(sImagePath))
                throw new IllegalArgumentException("Empty image path");

            File downloadedImage = new File(sImagePath);
            // A missing local file is fetched from the app's configured download URL into the
            // expected path. Without that URL the task fails with an error naming the file.
            if(!downloadedImage.exists()) {
                String sURL = appData.getDownloadFileURL();
                if(TextUtils.isEmpty(sURL))
                    throw new IllegalArgumentException("No download URL defined for file " + downloadedImage.getAbsolutePath());

                Utils.downloadFileSync(sURL, sImagePath);

                loadImageDrawable();
                return null;
            }

            loadImageDrawable();
        } catch(Exception ex) {
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception ex) {
        if(ex == null)
            setImageDrawable();
        else {
            Context context = getContext();

            if(context instanceof IXoneActivity)
                ((IXoneActivity) context).handleError(ex);
            else
                ex.printStackTrace();
        }

    }

    @Nullable
    private Context getContext() {
        return weakReferenceContext.get();
    }

    @Nullable
    private ContentFramePage getFrame() {
        return weakReferenceFrame.get();
    }

    private void resizeLayout() {
        Context context = getContext();
        if(context == null)
            return;

        ContentFramePage frame = getFrame();
        if(frame == null)
            return;

        // The cast requires the context to be a XoneBaseActivity; onPreExecute catches the failure
        // otherwise. Sizing matches the view task: a negative width becomes the screen width minus
        // 50. A negative height becomes canvasWidth*240/layoutWidth, for example 1080*240/540 =
        // 480, or 0 when the width is 0.
        int canvasHeight = context.getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((XoneBaseActivity) context).getWindow());
        int canvasWidth = context.getResources().getDisplayMetrics().widthPixels;
        int layoutWidth, layoutHeight;

        layoutWidth = Utils.getDimensionFromString(sWidth, (int) (canvasWidth - Utils.toPixels(context, 10)));
        if(layoutWidth < 0)
            layoutWidth = (canvasWidth - 50);

        layoutHeight = Utils.getDimensionFromString(sHeight, canvasHeight);
        if(layoutHeight < 0)
            layoutHeight = layoutWidth > 0 ? (canvasWidth * 240 / layoutWidth) : 0;

        frame.setMinimumHeight(layoutHeight);
        frame.setMinimumWidth(layoutWidth);
    }

    private void loadImageDrawable() throws IOException {
        Context context = getContext();
        if(context == null)
            return;

        xoneApp androidApp = xoneApp.get();
        int canvasWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - Utils.toPixels(context, 10));
        int nWidth = Utils.getDimensionFromString(sWidth, canvasWidth);
        if(nWidth < 0)
            nWidth = canvasWidth;

        // Only the width is resolved; height 0 lets it alone constrain decoding. With
        // bHideNoPicture, 0 is passed as the fallback resource; otherwise no_picture is passed.
        imageDrawable = androidApp.loadExternalFixedDrawableFile(context, sImagePath, (bHideNoPicture ? 0 : R.drawable.no_picture), nWidth, 0);
    }

    private void setImageDrawable() {
        setImageDrawable(getFrame(), imageDrawable);
    }

    /**
     * A null frame or drawable leaves the frame untouched, so a failed decode keeps any previous
     * background.
     */
    public static void setImageDrawable(@Nullable ContentFramePage frame, @Nullable Drawable imageDrawable) {
        if(frame == null)
            return;

        if(imageDrawable != null)
            frame.setBackgroundDrawable(imageDrawable);
    }

    @NonNull
    private String getImageCleanPath(URL btnUrl) {
        String sFilePath = btnUrl.getPath().toLowerCase();
        String[] sExtensions = {".jpg", ".png", ".gif", ".bmp"};

        for (String sExtension : sExtensions) {
            if(sFilePath.endsWith(sExtension))
                return sFilePath;
        }

        String sQuery = btnUrl.getQuery().toLowerCase();

        File urlFilePath = new File(sFilePath);
        String sOriginalFile = urlFilePath.getName();
        File urlNewFilePath = new File(urlFilePath.getParentFile(), sQuery + "_" + sOriginalFile);

        return Utils.getWellFormedFilePath(urlNewFilePath.getAbsolutePath());
    }

    @NonNull
    private String getWellFormedImagePath(@NonNull String imagePath) throws MalformedURLException {
        // A "?" in the local path becomes a URL query; only then do getFile() and getPath() differ
        // and the name needs cleaning.
        URL urlFile = new File(imagePath).toURL();

        if(TextUtils.equals(urlFile.getFile(), urlFile.getPath()))
            return imagePath;

        return getImageCleanPath(urlFile);
    }
} // END class ContentBackgroundLoadAsyncTask
