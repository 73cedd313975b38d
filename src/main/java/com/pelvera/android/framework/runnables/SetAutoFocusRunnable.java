/*
 * Switches a camera view's auto-focus on or off, holding the view only weakly so a pending
 * runnable does not keep it alive. Nothing happens if the view has been collected, its activity is
 * null or destroyed, or it has no inner camera. A failure goes to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.Nullable;

import com.google.android.cameraview.CameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetAutoFocusRunnable implements Runnable
{
	private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
	private final boolean bAutoFocus;

	public SetAutoFocusRunnable(XOneCameraView xOneCameraView, boolean bAutoFocus)
	{
		weakReferenceXOneCamera = new WeakReference<>(xOneCameraView);
		this.bAutoFocus = bAutoFocus;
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
			mCamera.setAutoFocus(bAutoFocus);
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

		// Touching the camera after its activity is destroyed is avoided by returning null here.
		if (baseActivity.isDestroyedCompat())
			return null;

		return xOneCamera;
	}
}
