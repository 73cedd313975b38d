package com.pelvera.android.framework.views;

import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.appDefaults;
import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.EditViewHyperTest;
import com.pelvera.android.framework.activities.XoneSignActivityTest;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * A DR property's drawing view, as XoneViewFactory makes it, saving the drawn strokes to the
 * image file the property then names.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneDrawingTest {

	private XoneDataObject obj;

	/**
	 * Builds a new unsaved object whose DR property FIRMA saves 200x100 files and strokes in red,
	 * then attaches its view to a live activity. The main looper is idled so work the view posts
	 * runs before any stroke is drawn.
	 */
	private XOneDrawing create() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Partes\" sql=\"SELECT * FROM gen_Partes\" idfieldname=\"ID\">"
				+ "<prop name=\"FIRMA\" type=\"DR\" file-width=\"200\" file-height=\"100\" stroke-color=\"#FF0000\"/></coll>",
				"CREATE TABLE gen_Partes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), FIRMA TEXT)");
		obj = app.GetCollection("Partes").CreateObject();

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XOneDrawing view = (XOneDrawing) XoneViewFactory.getViewInstance(activity, obj, "FIRMA");
		view.createView(activity, xoneApp.get(), null, obj, new XoneDataLayout(new XonePropData("FIRMA", "Firma", 0, 0), false, false, false),
				false, false, false, false, null, 320, 480, 320, 480, 0, null, 0, 0);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** The file a name stands for in the app's files folder. */
	private static File filesFile(String sName) {
		// Resolved against the app name and execution path, so an assert reads the file under the
		// name the property holds.
		return Utils.getFile(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sName, false, 1);
	}

	@Test
	public void strokesSavedToPngNamedByProperty() throws Exception {
		XOneDrawing view = create();
		// "#FF0000" comes back as ARGB with full alpha added: 0xFFFF0000.
		assertEquals(0xFFFF0000, view.getGestureColor());
		XoneSignActivityTest.stroke(view, 20, 20, 150, 120);
		XoneSignActivityTest.stroke(view, 30, 140, 160, 30);

		boolean bSaved = view.ScriptSaveDrawing("firmas/parte1.png");
		File file = filesFile("firmas/parte1.png");
		BufferedImage png = ImageIO.read(file);
		// The size follows file-width and file-height, not the 320x480 passed to createView.
		assertEquals(200, png.getWidth());
		assertEquals(100, png.getHeight());
		assertTrue(bSaved);
		assertEquals("firmas/parte1.png", obj.get("FIRMA"));
	}

	@Test
	public void drawingInFormSavedByScriptNode() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Partes\" sql=\"SELECT * FROM gen_Partes\" idfieldname=\"ID\"><group id=\"1\" name=\"Main\"/>"
				+ "<prop name=\"FIRMA\" type=\"DR\" visible=\"1\" title=\"Firma\" group=\"1\" width=\"200\" height=\"150\" file-width=\"200\" file-height=\"100\"/>"
				+ "<prop name=\"GUARDAR\" type=\"B\" title=\"Guardar\" method=\"ExecuteNode(guardar)\" visible=\"1\" group=\"1\"/>"
				+ "<guardar><script language=\"javascript\">ui.getView(self).getControl('FIRMA').ScriptSaveDrawing('firmas/parte1.png');</script></guardar></coll>",
				"CREATE TABLE gen_Partes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), FIRMA TEXT);INSERT INTO gen_Partes (FIRMA) VALUES (NULL)");
		appDefaults();
		EditViewHyper edit = EditViewHyperTest.open(app, "Partes", "1");
		XoneSignActivityTest.stroke(edit.getWindow().getDecorView().findViewWithTag("FIRMA"), 20, 20, 150, 120);
		edit.getWindow().getDecorView().findViewWithTag("GUARDAR").performClick();
		// Lets the script started by the button run before the form is saved.
		idle(100);
		EditViewHyperTest.save(edit);

		assertEquals(200, ImageIO.read(filesFile("firmas/parte1.png")).getWidth());
		assertEquals("firmas/parte1.png", EditViewHyperTest.row("SELECT FIRMA FROM gen_Partes WHERE ID = 1")[0]);
	}

	@Test
	public void nothingNewDrawnIsNotSaved() throws Exception {
		XOneDrawing view = create();
		// Nothing has been drawn yet, so the save is refused and no file is written, as the last
		// assert checks.
		assertFalse(view.ScriptSaveDrawing("empty.png"));

		XoneSignActivityTest.stroke(view, 20, 20, 150, 120);
		// An empty name makes the view pick one of the form drawing_*.png.
		assertTrue(view.ScriptSaveDrawing(""));
		String sSaved = (String) obj.get("FIRMA");
		assertTrue(sSaved, sSaved.startsWith("drawing_") && sSaved.endsWith(".png"));
		// The strokes went with the save
		assertFalse(view.ScriptSaveDrawing("again.png"));

		view.ScriptClearDrawing();
		// Clearing empties the property as well.
		assertNull(obj.get("FIRMA"));
		assertFalse(filesFile("empty.png").exists());
	}
}
