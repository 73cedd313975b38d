package com.pelvera.android.framework.views.picturemap;

/**
 * Snapshot of a XoneScaledView's zoom: the scale is view pixels per source image pixel.
 */
public class ImageViewState {

    private final float fScale;

    public ImageViewState(float fScale) {
        this.fScale = fScale;
    }

    public float getScale() {
        return fScale;
    }
}
