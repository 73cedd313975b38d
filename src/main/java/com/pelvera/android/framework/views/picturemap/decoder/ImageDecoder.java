/*
 * A contract for decoding the whole image at a Uri into a Bitmap, given a Context; any failure is
 * thrown to the caller.
 */
package com.pelvera.android.framework.views.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public interface ImageDecoder {

    Bitmap decode(Context context, Uri uri) throws Exception;

}
