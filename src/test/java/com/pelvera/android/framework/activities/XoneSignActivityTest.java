package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvera.android.framework.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The signature pad started by the Intent the ui object's SignDataObject builds; the pad started
 * from the edit form is in MediaInEditFormTest.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneSignActivityTest {

	/** Drags a finger from (x0, y0) to (x1, y1) in ten steps. */
	public static void stroke(View view, float x0, float y0, float x1, float y1) {
		// Every event carries nDown as its down time so the view takes them as one gesture. Move i
		// is sent at nDown + 10·i and placed i tenths of the way along, so move 5 lands midway.
		// The up at +120 follows the last move at +100.
		long nDown = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown + i * 10, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(nDown, nDown + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static XoneSignActivity start() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		return Robolectric.buildActivity(XoneSignActivity.class, intent).setup().get();
	}

	@Test
	public void nothingDrawnOrClearedWritesNoFile() throws Exception {
		XoneSignActivity activity = start();
		File saved = XoneSignActivity.getTempFile(activity);
		// Any file left by an earlier run would fail the final assertion, so it is removed first.
		saved.delete();

		GestureOverlayView overlay = activity.findViewById(R.id.sign_activity_gesture_overlay);
		stroke(overlay, 20, 30, 120, 90);
		// The stroke really reaches the overlay before it is cleared, so OK is pressed with
		// nothing left to save.
		activity.findViewById(R.id.sign_activity_clear_button).performClick();
		activity.findViewById(R.id.sign_activity_ok_button).performClick();

		assertTrue(activity.isFinishing());
		assertFalse(saved.exists());
	}
}
