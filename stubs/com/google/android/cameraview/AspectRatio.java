/*
 * Stand-in for Google CameraView (com.google.android.cameraview.AspectRatio), which is not served.
 * Only used as a type: the stand-in camera never opens, so it reports no ratios.
 */
package com.google.android.cameraview;

public final class AspectRatio {
    private AspectRatio() {
    }
}
