/*
 * Plain mutable holder for one image request: page index, parent size, source path, size strings,
 * cache timeout, fit flags, the target ImageView and the loaded Bitmap.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageActionStruct {
    public int page;
    public int parentWidth;
    public int parentHeight;

    public String imgPath;
    public String sWidth;
    public String sHeight;
    public long cache_timeout;
    public boolean fixedToImage;
    public boolean keepAspectRatio;

    public ImageView imageView;
    public Bitmap bitmap;
}
