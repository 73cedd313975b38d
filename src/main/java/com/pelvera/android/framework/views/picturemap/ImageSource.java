package com.pelvera.android.framework.views.picturemap;

import android.net.Uri;

import java.io.File;

/**
 * Where an image for XoneScaledView comes from. A plain path becomes a file Uri.
 */
public final class ImageSource {

    private final Uri uri;

    private ImageSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * Text with a scheme ("file://", "content://", "android.resource://") is parsed as it is; any
     * other text is a file path.
     */
    public static ImageSource uri(String sUri) {
        if (sUri.contains("://"))
            return new ImageSource(Uri.parse(sUri));
        return new ImageSource(Uri.fromFile(new File(sUri)));
    }

    /**
     * Kept for the callers that ask for tiles: images are always decoded whole, subsampled to the
     * screen by XoneScaledView, so this changes nothing.
     */
    public ImageSource tilingEnabled() {
        return this;
    }

    public Uri getUri() {
        return uri;
    }
}
