/*
 * A contract for decoding parts of an image. init takes the Uri and returns a Point, and
 * decodeRegion decodes one source rectangle at a given sample size. isReady reports the decoder's
 * state, and recycle ends its use.
 */
package com.pelvera.android.framework.views.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

public interface ImageRegionDecoder {

    Point init(Context context, Uri uri) throws Exception;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();

}
