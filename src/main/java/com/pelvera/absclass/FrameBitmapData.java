package com.pelvera.absclass;

import android.view.View;

/**
 * A class for storing information about the resulting bitmaps to be displayed out of
 * <FrameView> type objects.
 *
 */

public class FrameBitmapData {
    /**
     * Holds the view and its size so the rendered frame can be placed in the layout later.
     */
    public View frameView; //Pointer to the resulting View to be added to the layout
    public String frameName, executionPath, imageBackground;
    public int width, height;

    /**
     * The arguments are stored as given; width and height are not checked.
     */
    public FrameBitmapData(View frameView, String frameName, String executionPath, String imageBackground, int width, int height) {
        this.frameView = frameView;
        this.frameName = frameName;
        this.width = width;
        this.height = height;
        this.executionPath = executionPath;
        this.imageBackground = imageBackground;
    }
}
