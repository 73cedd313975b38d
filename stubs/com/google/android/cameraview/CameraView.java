/*
 * Stand-in for Google CameraView (com.google.android.cameraview.CameraView), a camera device view
 * that is not served. A plain FrameLayout: the camera never opens, start() reports a mount error to
 * the callbacks, and pictures, frames and videos never arrive.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.media.CamcorderProfile;
import android.widget.FrameLayout;

import com.com.xone.android.camera.ReadableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    private final ArrayList<Callback> lstCallbacks = new ArrayList<>();
    private int nFacing = FACING_BACK;
    private int nFlash = FLASH_AUTO;
    private boolean bAutoFocus;

    public CameraView(Context context, boolean bUseCamera1) {
        super(context);
    }

    public void addCallback(Callback callback) {
        lstCallbacks.add(callback);
    }

    public void start() {
        for (Callback callback : new ArrayList<>(lstCallbacks))
            callback.onMountError(this);
    }

    public void stop() {
    }

    public boolean isCameraOpened() {
        return false;
    }

    public boolean getAdjustViewBounds() {
        return false;
    }

    public void setAutoFocus(boolean bAutoFocus) {
        this.bAutoFocus = bAutoFocus;
    }

    public boolean getAutoFocus() {
        return bAutoFocus;
    }

    public int getCameraId() {
        return -1;
    }

    public void setFacing(int nFacing) {
        this.nFacing = nFacing;
    }

    public int getFacing() {
        return nFacing;
    }

    public void setFlash(int nFlash) {
        this.nFlash = nFlash;
    }

    public int getFlash() {
        return nFlash;
    }

    public float getMaxZoom() {
        return 0;
    }

    public void setZoom(float nZoom) {
    }

    public Set<AspectRatio> getSupportedAspectRatios() {
        return Collections.emptySet();
    }

    public void setScanning(boolean bScanning) {
    }

    public void takePicture(ReadableMap options) {
    }

    public void record(String sVideoPath, int nMaxDuration, int nMaxFileSize, boolean bWithAudio, CamcorderProfile profile, int nOrientation) {
    }

    public void stopRecording() {
    }

    public interface Callback {
        void onCameraOpened(CameraView cameraView);

        void onCameraClosed(CameraView cameraView);

        void onMountError(CameraView cameraView);

        void onPictureTaken(CameraView cameraView, byte[] data, int nOrientation);

        void onFramePreview(CameraView cameraView, byte[] data, int nWidth, int nHeight, int nOrientation);

        void onVideoRecorded(CameraView cameraView, String sVideoPath, int nWidth, int nHeight);
    }
}
