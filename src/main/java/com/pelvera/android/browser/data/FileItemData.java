/*
 * Immutable record of one browser entry: a file or folder with its absolute path, an icon resource
 * id, image and folder flags, an optional thumbnail and a precomputed index. The background
 * loading task builds it and the view holder reads it when a row is bound.
 */
package com.pelvera.android.browser.data;

import android.graphics.drawable.Drawable;

import java.io.File;

public class FileItemData {

    private final int nIndex;
    private final File fPath;
    private final int nIcon;
    private final boolean bFolder;
    private final boolean bImage;
    private final Drawable thumbnail;

    public FileItemData(int nIndex, File fPath, int nIcon, boolean bImage, boolean bFolder, Drawable thumb) {
        this.nIndex = nIndex;
        // Relative paths are resolved here, so getFile and getFileName always work on the absolute
        // form.
        this.fPath = fPath.getAbsoluteFile();
        this.nIcon = nIcon;
        this.bImage = bImage;
        this.bFolder = bFolder;
        this.thumbnail = thumb;
    }

    public int getIndex() {
        return nIndex;
    }

    public File getFile() {
        return fPath;
    }

    public String getFileName() {
        return getFile().getName();
    }

    public int getIcon() {
        return nIcon;
    }

    public boolean isImage() {
        return bImage;
    }

    public boolean isFolder() {
        return bFolder;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    @Override
    public String toString() {
        return getFile().getName();
    }
}
