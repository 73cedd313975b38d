/*
 * Checks that calling setVisibility(VISIBLE) while the hide animation started by
 * setVisibility(GONE) is still running leaves the layout visible once that animation has run to
 * its end.
 */
package com.pelvera.android.layouts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnimatedLinearLayoutTest {

	@Test
	public void showWhileTheHideAnimationPlaysKeepsTheViewShown() {
		AnimatedLinearLayout layout = new AnimatedLinearLayout(RuntimeEnvironment.getApplication());
		layout.init("##FADE_IN##", 100, "##FADE_OUT##", 100);
		layout.startAnimationIn();
		layout.setVisibility(View.GONE);
		// Keeps the hide animation started by GONE, since showing again may replace the view's
		// current animation.
		Animation out = layout.getAnimation();
		layout.setVisibility(View.VISIBLE);
		// The hide animation's frames run to its end
		out.getTransformation(0, new Transformation());
		// The call at time 0 starts the animation; 1000 ms is far past its 100 ms duration, so
		// this call ends it and triggers whatever runs at its end.
		out.getTransformation(1000, new Transformation());
		assertEquals(View.VISIBLE, layout.getVisibility());
	}
}
