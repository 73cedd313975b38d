package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import xone.runtime.core.TestApp;

/**
 * The ImageDrawing and ImageInfo script objects as a script creates them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageDrawingTest {

	/**
	 * Fresh empty variable and include maps per run, so no state passes between scripts.
	 */
	private static Object run(String sScript) throws Exception {
		return XOneJavascript.run(xoneApp.get(), "test", sScript, new HashMap<String, Object>(), new Hashtable<String, JavascriptIncludeFile>());
	}

	/**
	 * Walks the cause chain because the expected text can sit on a wrapped cause rather than the
	 * top exception.
	 */
	private static String messages(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause())
			sb.append(t).append('\n');
		return sb.toString();
	}

	@Test
	public void scriptWritesTextOnImageAndRotatesIt() throws Exception {
		TestApp.load();
		// Bare image names such as 'logo.png' are looked for in the icons folder under the
		// execution path.
		File icons = new File(xoneApp.get().getExecutionPath(), "icons");
		icons.mkdirs();
		BufferedImage logo = new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB);
		// A 30×20 background on a 120×60 canvas; the saved image is still 120×60, so the
		// background does not set the size.
		ImageIO.write(logo, "png", new File(icons, "logo.png"));

		// save returns the full path, so the script derives the rotated file's path by replacing
		// the name. Rotating by 90 swaps 120×60 to 60×120.
		Object result = run("var d = createObject('ImageDrawing');"
				+ "d.create(120, 60).setBackground('logo.png').setFontColor('#FFFF00').setFontSize(20).setFontStyle('bold');"
				+ "d.addTextSetXY('Hola', 10, 10).addTextSetXY('Giro', 40, 30, 45);"
				+ "var p = d.save('card.png');"
				+ "var i = d.getImageInfo(p);"
				+ "var r = d.rotate(p, 'card_rot.png', 90);"
				+ "var i2 = d.getImageInfo(p.replace('card.png', 'card_rot.png'));"
				+ "p + '|' + i.getWidth() + 'x' + i.getHeight() + '|' + r + '|' + i2.getWidth() + 'x' + i2.getHeight();");

		String[] parts = String.valueOf(result).split("\\|");
		File card = new File(parts[0]);
		assertEquals("card.png", card.getName());
		BufferedImage saved = ImageIO.read(card);
		assertEquals(120, saved.getWidth());
		assertEquals(60, saved.getHeight());
		assertEquals("120x60|true|60x120", parts[1] + "|" + parts[2] + "|" + parts[3]);
	}

	@Test
	public void errorPaths() throws Exception {
		TestApp.load();
		String[][] cases = {
				// Missing file
				{"createObject('ImageDrawing').getImageInfo('none.png');", "GetImageInfo(): File does not exist"},
				{"createObject('ImageDrawing').create(10, 10).addImageSetXY('none.png', 0, 0);", "AddImageSetXY(): Error, file does not exist"},
				{"createObject('ImageDrawing').create(10, 10).setBackground('none.png');", "SetBackground(): File does not exist"},
				// Drawing before Create
				{"createObject('ImageDrawing').addTextSetXY('x', 1, 1);", "bitmap is not created"},
				{"createObject('ImageDrawing').create(10, 10).save('out.gif');", "Unknown target format"},
		};
		for (String[] c : cases) {
			try {
				run(c[0]);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// does not swallow it.
				fail(c[0]);
			} catch (Exception e) {
				assertTrue(messages(e), messages(e).contains(c[1]));
			}
		}
	}
}
