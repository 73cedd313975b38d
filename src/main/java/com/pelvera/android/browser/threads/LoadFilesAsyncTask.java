/*
 * Lists a directory in the background and feeds its entries to the adapter one at a time.
 * onPreExecute empties the adapter on the main thread; doInBackground filters the listing through
 * accept, sorts folders first, classifies each file by mime type, loads thumbnails for images and
 * publishes one item per entry. onProgressUpdate appends each item to the adapter, and
 * onPostExecute reports a returned exception. Filtering combines an optional case-insensitive name
 * prefix with a semicolon-separated extension list.
 */
package com.pelvera.android.browser.threads;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.miscellaneous.PathSorter;
import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Load in background file browser data.
 */
public class LoadFilesAsyncTask extends AsyncTask<Void, FileItemData, Exception> implements FilenameFilter {

    private final XoneFilesAdapter adapter;
    private final File fPath;
    private final String sExtensions;
    /**
     * Optional prefix; when non-empty, only entries whose names start with it, ignoring case, are
     * listed.
     */
    private final CharSequence sFileNameFilter;
    /**
     * Used as both the width and the height bound when loading image thumbnails.
     */
    private final int nMaxThumbnailSize;

    /**
     * Load files asynchronously from from given path using extensions provided.
     *
     * @param adapter XoneFilesAdapter that will receive the findings.
     * @param fPath base directory.
     * @param sExtensions Valid extensions to detect.
     */
    public LoadFilesAsyncTask(
            @NonNull XoneFilesAdapter adapter,
            @NonNull File fPath,
            @NonNull String sExtensions,
            @Nullable CharSequence sFileNameFilter,
            int nMaxThumbnailSize) {

        this.adapter = adapter;
        this.fPath = fPath;
        this.sExtensions = sExtensions;
        this.sFileNameFilter = sFileNameFilter;
        this.nMaxThumbnailSize = nMaxThumbnailSize;

        // The checks follow the assignments, but a failed check throws, so no caller gets a task
        // built with a null argument.
        if (adapter == null) {
            throw new IllegalArgumentException("Adapter cannot be null");
        }

        if (fPath == null) {
            throw new IllegalArgumentException("Path cannot be null");
        }
        if (sExtensions == null) {
            throw new IllegalArgumentException("Extensions cannot be null");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see AsyncTask #onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        // Runs on the main thread before loading starts, so old entries are gone before the first
        // new item is appended.
        adapter.clearAll();
    }

    /*
     * (non-Javadoc)
     *
     * @see AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Exception doInBackground(Void... params) {

        try {
            // A missing directory, or a listing that returns null, ends the task with no error and
            // an empty list.
            if (fPath == null) {
                return null;
            }
            else if (!fPath.exists()) {
                return null;
            }

            final File[] files = fPath.listFiles(this);
            if (files == null) {
                return null;
            }

            // Sorting puts folders first, so they are published and appended ahead of files.
            Arrays.sort(files, PathSorter.getInstance());

            for (File file : files) {

                // Checked per entry, so a cancelled task stops before decoding further thumbnails.
                if (isCancelled()) {
                    return null;
                }

                int iIcon;
                final boolean bIsImage;
                // Anything that is not a plain file gets the folder icon; the folder flag itself
                // is read separately through isDirectory.
                if (file.isFile()) {

                    final String sMimeType = getMimeType(file);
                    bIsImage = sMimeType.contains("image");
                    iIcon = getIconFromMimeType(sMimeType);
                }
                else {
                    iIcon = R.drawable.ic_file_browser_folder_icon;
                    bIsImage = false;
                }

                final boolean bIsFolder = file.isDirectory();
                // Position where this name would fall among the items already in the adapter;
                // getIndexFromName holds the adapter's lock while it scans.
                final int iIndex = adapter.getIndexFromName(file.getName(), bIsFolder);
                // Thumbnails are decoded here, off the main thread, and only for files whose mime
                // type contains "image".
                final Drawable drawableSafe = bIsImage ? getDrawableSafe(file) : null;
                publishProgress(new FileItemData(iIndex, file, iIcon, bIsImage, bIsFolder, drawableSafe));
            }
        }
        catch (Exception e) {
            // The exception is returned instead of thrown so onPostExecute can report it on the
            // main thread.
            return e;
        }

        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see AsyncTask #onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(FileItemData... data) {

        try {
            for (FileItemData item : data) {

                // Once cancelled, items still queued for publishing are dropped instead of being
                // added.
                if (isCancelled()) {
                    return;
                }

                adapter.addNewFile(item);
            }
        }
        catch (Exception e) {
            adapter.handleError(e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Exception result) {

        // Inform if have an error.
        if (result != null) {
            // A null result means the load finished or stopped early without error, for example on
            // a missing directory.
            adapter.handleError(result);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    @Override
    public boolean accept(File dir, String name) {
        final File pathTemp = new File(dir, name);

        // With a prefix, names that do not start with it are rejected first, directories included;
        // without one every directory passes. In both cases files must also match the extension
        // list.
        if (!TextUtils.isEmpty(sFileNameFilter))
        {
            if (!name.toLowerCase(Locale.US).startsWith(sFileNameFilter.toString().toLowerCase(Locale.US))) {
                return false;
            }

            if (pathTemp.isDirectory()) {
                return true;
            }

            return isValidExtension(sExtensions, pathTemp);
        }

        if (pathTemp.isDirectory()) {
            return true;
        }

        return isValidExtension(sExtensions, pathTemp);
    }

    /**
     * Create a drawable from a file, scaled to the maximum thumbnail size.
     * @param fPath Path to the image to create thumbnail
     * @return A drawable created from the bitmap.
     */
    @NonNull
    private Drawable getDrawableSafe(File fPath) {

        final Bitmap bitmap = PicturesUtils.getPicture(fPath, nMaxThumbnailSize, nMaxThumbnailSize, false);
        return new BitmapDrawable(bitmap);
    }

    private int getIconFromMimeType(@NonNull String sMimeType) {

        // Returning 0 for images tells the view holder to show the item's thumbnail instead of a
        // resource icon.
        if (sMimeType.contains("image")) {
            return 0;
        }
        else if (sMimeType.contains("video")) {
            return R.drawable.ic_file_browser_video_icon;
        }
        else {
            return R.drawable.ic_file_browser_file_icon;
        }
    }

    private String getMimeType(@NonNull File fPath) {

        // The platform map is tried first; only an empty result or an exception falls back to the
        // name-based lookup, which yields "image", "video" or "file".
        String sMimeType = "";

        try {
            // Try to get mime type from java api
            sMimeType = getMimeTypeFromJavaApi(fPath);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Did not have found mime type ?
        if (TextUtils.isEmpty(sMimeType)) {
            try {
                // Try to get mime type from known extensions
                sMimeType = getMimeTypeOfKnownExtensions(fPath);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return sMimeType;
    }

    @NonNull
    private static String getMimeTypeFromJavaApi(@NonNull File fPath) throws MalformedURLException {
        if (fPath == null) {
            return "";
        }

        final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (mimeTypeMap == null) {
            return "";
        }

        // The path is made into a file URL for getFileExtensionFromUrl; for example
        // /sdcard/photo.jpg gives the extension jpg, which the map resolves to image/jpeg.
        final String sFileUrl = fPath.toURL().toString();
        final String sFileExtension = MimeTypeMap.getFileExtensionFromUrl(sFileUrl);
        final String sMimeType = mimeTypeMap.getMimeTypeFromExtension(sFileExtension);
        // Unknown extensions give no type, and an empty string is returned so the caller falls
        // back to the name-based lookup.
        if (TextUtils.isEmpty(sMimeType)) {
            return "";
        }

        return sMimeType;
    }

    @NonNull
    private static String getMimeTypeOfKnownExtensions(@NonNull File fPath) {
        if (fPath == null) {
            return "";
        }

        final String sFileName = fPath.getName();
        if (TextUtils.isEmpty("*.jpg;*.png;*.bmp;*.gif")) {
            return "file";
        }

        if (TextUtils.isEmpty(sFileName)) {
            return "file";
        }

        // Each pattern loses its asterisk and is matched as a case-insensitive suffix, so "*.jpg"
        // becomes ".jpg" and matches "Photo.JPG".
        final String[] sImageExtensions = "*.jpg;*.png;*.bmp;*.gif".split(";");
        for (String sExtension : sImageExtensions) {

            String sPreparedExtension = sExtension.replace("*", "");
            if (sFileName.toLowerCase().endsWith(sPreparedExtension.toLowerCase())) {
                return "image";
            }
        }

        final String[] sVideoExtensions = "*.3gp;*.mp4".split(";");
        for (String sExtension : sVideoExtensions) {

            String sPreparedExtension = sExtension.replace("*", "");
            if (sFileName.toLowerCase().endsWith(sPreparedExtension.toLowerCase())) {
                return "video";
            }
        }
        return "file";
    }

    private static boolean isValidExtension(String sExtensions, @NonNull File fPath) {

        // Not a file
        if (!fPath.isFile()) {
            return false;
        }
        else if (TextUtils.isEmpty(sExtensions)) {
            return true;
        }

        // Patterns are split on ';' and the first match wins; "*.*" accepts any file, and
        // "*.pdf;*.txt" accepts "notes.TXT" because ".txt" matches ignoring case.
        for (String filter : sExtensions.split(";")) {

            // All files extension.
            if (filter.equals("*.*")) {
                return true;
            }

            String sPreparedExtension = filter.replace("*", "");
            if (fPath.getName().toLowerCase().endsWith(sPreparedExtension.toLowerCase())) {
                return true;
            }
        }

        return false;
    }
}
