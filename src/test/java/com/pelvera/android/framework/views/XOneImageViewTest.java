/*
 * Each test builds a one-collection app whose FOTO property is an IMG and stores a file name in a
 * new row. It writes the image bytes, if any, into the execution path's files folder, then has
 * XoneViewFactory build the view and lays it out at 200x200. The checks read the drawable's size
 * and where the image matrix places it. The zoom test walks one sequence: fitted, zoomed by a
 * double tap, dragged against an edge, then reset by a second double tap.
 */
package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvera.android.framework.activities.XoneSignActivityTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * An IMG property's view, as XoneViewFactory makes it, showing the image file the property names;
 * with zoom="true" the zooming view. The edit form is stood in for by a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneImageViewTest {

	/**
	 * Writes the file only when content is non-null, so passing null leaves the named file absent.
	 * The edit form is a proxy that answers null to every call.
	 */
	private ImageView create(String sAttributes, String sFile, byte[] content) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Fotos\" sql=\"SELECT * FROM gen_Fotos\" idfieldname=\"ID\">"
				+ "<prop name=\"FOTO\" type=\"IMG\" " + sAttributes + "/></coll>",
				"CREATE TABLE gen_Fotos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), FOTO TEXT)");
		// The directory is created first so that writing the file cannot fail for want of a parent
		// folder.
		File files = new File(xoneApp.get().getExecutionPath(), "files");
		files.mkdirs();
		if (content != null) {
			FileOutputStream out = new FileOutputStream(new File(files, sFile));
			out.write(content);
			out.close();
		}
		XoneDataObject obj = app.GetCollection("Fotos").CreateObject();
		obj.put("FOTO", sFile);

		IEditBaseContent parent = (IEditBaseContent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IEditBaseContent.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = XoneViewFactory.getViewInstance(activity, obj, "FOTO");
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(200, 200));
		((IXoneView) view).createView(activity, xoneApp.get(), parent, obj, new XoneDataLayout(new XonePropData("FOTO", "Foto", 0, 0), false, false, false),
				false, false, false, false, null, 320, 480, 320, 480, 1, null, 0, 0);
		// Alternates running the main looper's queued tasks with real 20 ms sleeps, about 400 ms
		// in all, so work handed back to the main thread can finish before the view is measured.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// An exact 200x200 measure and layout give the view the size against which the image
		// matrix is computed and checked.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		return (ImageView) view;
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes; the tests depend only on its width
	 * and height.
	 */
	private static byte[] png(int nWidth, int nHeight) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Where the image lies in the view. */
	private static RectF imageRect(ImageView view) {
		// Maps the drawable's intrinsic bounds through a copy of the image matrix, giving the
		// on-screen rectangle in view pixels.
		RectF rect = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
		new Matrix(view.getImageMatrix()).mapRect(rect);
		return rect;
	}

	private static void assertRect(RectF expected, RectF actual) {
		// Each edge may differ by under 0.01 px, absorbing float rounding in the matrix; a failure
		// reports the actual rectangle.
		assertTrue(actual.toString(), Math.abs(expected.left - actual.left) < 0.01f && Math.abs(expected.top - actual.top) < 0.01f
				&& Math.abs(expected.right - actual.right) < 0.01f && Math.abs(expected.bottom - actual.bottom) < 0.01f);
	}

	/**
	 * Two taps at the same point, each 50 ms long and 150 ms apart, sent straight to the view as
	 * one double tap.
	 */
	private static void doubleTap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void imageFileShown() throws Exception {
		ImageView view = create("", "foto.png", png(80, 40));
		assertTrue(view instanceof XOneImageView);
		assertEquals(80, view.getDrawable().getIntrinsicWidth());
		assertEquals(40, view.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void zoomStaysInBounds() throws Exception {
		// An 80x40 image fitted into 200x200 scales by 2.5 to 200x100, so its top is (200 - 100) /
		// 2 = 50.
		ImageView view = create("zoom=\"true\"", "foto.png", png(80, 40));
		assertTrue(view instanceof XOneImageViewZoom);
		// Fitted: 200x100, centred
		assertRect(new RectF(0, 50, 200, 150), imageRect(view));

		doubleTap(view, 20, 60);
		RectF zoomed = imageRect(view);
		// A width of 600 is three times the fitted 200, so the zoomed height is 300 and the image
		// covers the whole 200x200 view.
		assertEquals(600, zoomed.width(), 0.01f);
		assertTrue(zoomed.toString(), zoomed.left <= 0 && zoomed.right >= 200 && zoomed.top <= 0 && zoomed.bottom >= 200);

		// Dragging far to the right stops at the image's left edge
		XoneSignActivityTest.stroke(view, 20, 100, 190, 110);
		// After the rightward drag the left edge must sit exactly at 0, not past it, while the
		// image still covers the view vertically.
		RectF dragged = imageRect(view);
		assertEquals(0, dragged.left, 0.01f);
		assertTrue(dragged.toString(), dragged.top <= 0 && dragged.bottom >= 200);

		// The second double tap returns the image to the fitted, centred rectangle.
		doubleTap(view, 100, 100);
		assertRect(new RectF(0, 50, 200, 150), imageRect(view));
	}

	@Test
	public void missingImageShowsNothing() throws Exception {
		// With no file written there is nothing to decode, so no drawable is set.
		assertNull(create("", "none.png", null).getDrawable());
	}

	@Test
	public void unreachableImageZeroWideWithNoHeightShowsNothing() throws Exception {
		TestApp.screenDefaults();
		// A loopback URL on port 1 has nothing to answer, and with width 0 and no height the view
		// must also claim no minimum height.
		ImageView view = create("width=\"0\"", "http://127.0.0.1:1/none.png", null);
		assertNull(view.getDrawable());
		assertEquals(0, view.getMinimumHeight());
	}

	@Test
	public void missingImageWithExifAnalysisShowsNothing() throws Exception {
		// EXIF analysis of an absent file must not make a drawable appear either.
		assertNull(create("analyze-exif-metadata=\"true\"", "none.png", null).getDrawable());
	}
}
