/*
 * Passes a flash mode value unchanged to a camera view's inner CameraView, holding the view only
 * weakly. The run is skipped if the view has been collected, its activity is null or destroyed, or
 * the inner camera is null. A failure is passed to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.Nullable;

import com.google.android.cameraview.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetFlashRunnable implements Runnable
{
	private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
	private final int nFlashMode;

	public SetFlashRunnable(XOneCameraView xOneCameraView, int nFlashMode)
	{
		weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
		this.nFlashMode = nFlashMode;
	}

	@Override
	public void run()
	{
		final XOneCameraView xOneCamera = getXOneCamera();

		if (xOneCamera == null)
			return;

		try
		{
			final CameraView mCamera = xOneCamera.getGoogleCamera();
			if (mCamera == null)
				return;
			mCamera.setFlash(nFlashMode);
		}
		catch (Exception e)
		{
			xOneCamera.handleError(e);
		}
	}

	@Nullable
	private XOneCameraView getXOneCamera()
	{
		final XOneCameraView xOneCamera = weakReferenceXOneCamera.get();

		if (xOneCamera==null)
			return null;

		final XoneBaseActivity baseActivity = (XoneBaseActivity)xOneCamera.getActivity();

		if (baseActivity==null)
			return null;

		if (baseActivity.isDestroyedCompat())
			return null;

		return xOneCamera;
	}
}
