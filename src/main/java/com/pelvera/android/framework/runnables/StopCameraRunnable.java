/*
 * Stops the camera of an XOneCameraView when run, mirroring StartCameraRunnable: the CameraView
 * preview and any scanner manager are stopped, and exceptions go to the view's handleError. The
 * view is held weakly and used only while its XoneBaseActivity exists and is not destroyed.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.Nullable;

import com.google.android.cameraview.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IScanditManager;

import java.lang.ref.WeakReference;

public class StopCameraRunnable implements Runnable {

    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    public StopCameraRunnable(XOneCameraView camera){
        weakReferenceXOneCamera = new WeakReference<>(camera);
    }

    @Override
    public void run() {
        XOneCameraView cameraView = getXOneCamera();
        if(cameraView == null) return;
        try {
            CameraView googleCamera = cameraView.getGoogleCamera();
            // Unlike the start path, stop() is called without checking whether the camera is open.
            if (googleCamera != null){
                googleCamera.stop();
            }
            IScanditManager scanditManager = cameraView.getScanditManager();
            if (scanditManager != null) {
                scanditManager.stop();
            }
        }catch(Exception e){
            cameraView.handleError(e);
        }
    }

    @Nullable
    private XOneCameraView getXOneCamera() {
        XOneCameraView cameraView = weakReferenceXOneCamera.get();
        if(cameraView == null) return null;
        XoneBaseActivity activity = (XoneBaseActivity) cameraView.getActivity();
        if(activity == null) return null;
        // A destroyed activity yields null, so run() returns early and leaves the camera alone.
        if(activity.isDestroyedCompat()) return null;
        return cameraView;
    }
}
