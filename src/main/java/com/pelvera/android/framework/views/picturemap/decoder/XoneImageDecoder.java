package com.pelvera.android.framework.views.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from file, content and resource Uris, whole or subsampled to a requested size.
 */
public class XoneImageDecoder {

    /**
     * Reads the image size without decoding the pixels; (-1, -1) when the data is not an image.
     */
    public static Point getImageSize(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * With a requested width and height, the image is subsampled by the largest power of two that
     * keeps both sides at least that size: a 4000x3000 image asked for 1000x700 is decoded at
     * 1000x750. A width or height of 0 decodes it whole. Returns null when it cannot be decoded.
     */
    public static Bitmap decode(Context context, Uri uri, int nReqWidth, int nReqHeight) throws IOException {
        int nSampleSize = 1;
        if (nReqWidth > 0 && nReqHeight > 0) {
            Point size = getImageSize(context, uri);
            while ((size.x / (nSampleSize * 2) >= nReqWidth) && (size.y / (nSampleSize * 2) >= nReqHeight))
                nSampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = nSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decodeStream(context, uri, options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream stream;
        if ("file".equals(uri.getScheme()))
            stream = new FileInputStream(uri.getPath());
        else
            stream = context.getContentResolver().openInputStream(uri);

        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }
}
