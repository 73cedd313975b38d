package com.pelvera.ui.gifsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import xone.runtime.core.TestApp;

/**
 * A GIF in the app folder loaded as the app loads its drawables, and decoded into frames.
 */
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {

	/** Two 40x30 frames written by the JDK's GIF encoder: stripes, then a blue square on red. */
	private static void writeGif(File file) throws Exception {
		// Both frames are 40x30, which is why the decoded frames are checked at 40x30 while the
		// drawable is asked for 80x60.
		BufferedImage first = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		BufferedImage second = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 30; y++) {
			for (int x = 0; x < 40; x++) {
				// Three colours in a pattern that changes from pixel to pixel, so a wrong palette
				// index or row order fails the per-pixel check below.
				first.setRGB(x, y, (x / 3 + y / 2) % 3 == 0 ? 0xFF0000 : ((x + y) % 2 == 0 ? 0x00FF00 : 0xFFFFFF));
				second.setRGB(x, y, x >= 10 && x < 20 && y >= 10 && y < 20 ? 0x0000FF : 0xFF0000);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			// No stream or frame metadata is given, so the delay comes from the writer's defaults;
			// the decoder reports 100 for frame 1.
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(first, null, null), null);
			writer.writeToSequence(new IIOImage(second, null, null), null);
			writer.endWriteSequence();
		} finally {
			out.close();
		}
	}

	@Test
	public void gifDecodedIntoFrames() throws Exception {
		TestApp.load();
		xoneApp app = xoneApp.get();
		File gif = new File(app.getExecutionPath(), "anim.gif");
		writeGif(gif);

		// Asked for 80x60, the drawable reports the requested width of 80, not the file's 40.
		Drawable drawable = app.loadExternalFixedDrawableFile(app, "anim.gif", 0, 80, 60, false);
		assertTrue(String.valueOf(drawable), drawable instanceof GifDrawable);
		assertEquals(80, drawable.getIntrinsicWidth());

		GifDecoder decoder = new GifDecoder();
		FileInputStream in = new FileInputStream(gif);
		try {
			assertEquals(GifDecoder.STATUS_OK, decoder.read(in));
		} finally {
			in.close();
		}
		assertEquals(2, decoder.getFrameCount());
		Bitmap first = decoder.getFrame(0);
		assertEquals(40, first.getWidth());
		assertEquals(30, first.getHeight());
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 40; x++)
				assertEquals(x + "," + y, (x / 3 + y / 2) % 3 == 0 ? Color.RED : ((x + y) % 2 == 0 ? Color.GREEN : Color.WHITE),
						first.getPixel(x, y));
		// (15,15) lies inside the blue square, x and y 10 to 19; (5,5) lies outside it.
		assertEquals(Color.BLUE, decoder.getFrame(1).getPixel(15, 15));
		assertEquals(Color.RED, decoder.getFrame(1).getPixel(5, 5));
		assertEquals(100, decoder.getDelay(1));
	}

	@Test
	public void gifPlaysAgainWhenShownAfterHiding() throws Exception {
		TestApp.load();
		xoneApp app = xoneApp.get();
		writeGif(new File(app.getExecutionPath(), "anim.gif"));
		Drawable drawable = app.loadExternalFixedDrawableFile(app, "anim.gif", 0, 80, 60, false);
		// A one-element array, so the anonymous callback can count into it.
		final int[] invalidations = new int[1];
		drawable.setCallback(new Drawable.Callback() {
			public void invalidateDrawable(Drawable who) { invalidations[0]++; }
			public void scheduleDrawable(Drawable who, Runnable what, long when) { }
			public void unscheduleDrawable(Drawable who, Runnable what) { }
		});
		// setVisible returns true only when visibility changes, so both calls must return true.
		assertTrue(drawable.setVisible(true, false));
		assertTrue(drawable.setVisible(false, false));
		// the view is hidden until the playback thread has stopped
		Field thread = GifDrawable.class.getDeclaredField("animationThread");
		// The field is private, so it is reached by reflection.
		thread.setAccessible(true);
		((Thread) thread.get(drawable)).join(5000);
		// Runs invalidations the first playback posted to the main looper, so they are not counted
		// after the reset.
		shadowOf(Looper.getMainLooper()).idle();
		invalidations[0] = 0;

		drawable.setVisible(true, false);
		// Polls for up to 50 x 100 ms = 5 s, idling the main looper each time because
		// invalidations are posted there.
		for (int i = 0; i < 50 && invalidations[0] == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(invalidations[0] > 0);
		// Stops the playback thread so it does not run past the test.
		drawable.setVisible(false, false);
	}

	@Test
	public void errorPaths() throws Exception {
		// Not a GIF
		assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream("GIF? no".getBytes("US-ASCII"))));
		// A null stream gives a status, not an exception.
		assertEquals(GifDecoder.STATUS_OPEN_ERROR, new GifDecoder().read(null));

		TestApp.load();
		xoneApp app = xoneApp.get();
		File bad = new File(app.getExecutionPath(), "bad.gif");
		FileOutputStream out = new FileOutputStream(bad);
		out.write("not an image".getBytes("US-ASCII"));
		out.close();
		try {
			new GifDrawable(bad);
			fail();
		} catch (GifDecoder.InvalidGifFile e) {
			// The message names the file, so a failure can be traced to its path.
			assertTrue(e.getMessage().contains(bad.getAbsolutePath()));
		}
		// The app falls through to the bitmap decoder, and a missing file gives no drawable
		assertFalse(app.loadExternalFixedDrawableFile(app, "bad.gif", 0, 10, 10, false) instanceof GifDrawable);
		try {
			// A missing file throws FileNotFoundException, not InvalidGifFile.
			new GifDrawable(new File(app.getExecutionPath(), "missing.gif"));
			fail();
		} catch (java.io.FileNotFoundException e) {
			// expected
		}
	}
}
