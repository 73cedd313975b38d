package com.pelvera.android.framework.views;

import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.appDefaults;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.android.xone.controls.SeekArc;
import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.EditViewHyperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A slider property (viewmode=slider or rounded-slider) with a positive minimum on the edit form,
 * as the list opens it for an object, and the value the form's save stores.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneSliderTest {

	/**
	 * Reads what the save stored; row() gives the column as text.
	 */
	private static final String SELECT = "SELECT NIVEL FROM gen_Medidas WHERE ID = 1";

	/** Medidas with one record whose NIVEL is nNivel, shown as a slider of 5 to 50 with these attributes. */
	private static XoneApplication load(String sSliderAttrs, int nNivel) throws Exception {
		// With min 5 and max 50 the bar runs from 0 to 45 and shows value - 5.
		XoneApplication app = TestApp.load("<coll name=\"Medidas\" sql=\"SELECT * FROM gen_Medidas\" idfieldname=\"ID\"><group id=\"1\" name=\"Main\"/>"
				+ "<prop name=\"NIVEL\" type=\"N\" " + sSliderAttrs + " min=\"5\" max=\"50\" visible=\"1\" title=\"Nivel\" group=\"1\" width=\"200\"/></coll>",
				"CREATE TABLE gen_Medidas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NIVEL INTEGER);"
				+ "INSERT INTO gen_Medidas (NIVEL) VALUES (" + nNivel + ")");
		appDefaults();
		return app;
	}

	@Test
	public void positiveMinimumKeepsValueAndShiftsBarPosition() throws Exception {
		XoneApplication app = load("viewmode=\"slider\"", 20);

		EditViewHyper edit = EditViewHyperTest.open(app, "Medidas", "1");
		XOneSlider slider = (XOneSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL");
		SeekBar bar = (SeekBar) slider.getChildAt(0);
		// 50 - 5 = 45 steps, and the stored 20 shows at 20 - 5 = 15.
		assertEquals(45, bar.getMax());
		assertEquals(15, bar.getProgress());
		// Saving without touching the bar writes back the value, not the bar position.
		EditViewHyperTest.save(edit);
		assertEquals("20", EditViewHyperTest.row(SELECT)[0]);

		edit = EditViewHyperTest.open(app, "Medidas", "1");
		bar = (SeekBar) ((XOneSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL")).getChildAt(0);
		// Progress 30 is saved as 30 + 5 = 35.
		bar.setProgress(30);
		EditViewHyperTest.save(edit);
		assertEquals("35", EditViewHyperTest.row(SELECT)[0]);
	}

	@Test
	public void valueAboveMaximumIsKeptOnOpenAndSave() throws Exception {
		XoneApplication app = load("viewmode=\"slider\"", 70);

		EditViewHyper edit = EditViewHyperTest.open(app, "Medidas", "1");
		SeekBar bar = (SeekBar) ((XOneSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL")).getChildAt(0);
		// 70 - 5 = 65 is past the bar's 45, so the bar sits at its end, while the save still keeps
		// the stored 70.
		assertEquals(45, bar.getProgress());
		EditViewHyperTest.save(edit);
		assertEquals("70", EditViewHyperTest.row(SELECT)[0]);
	}

	@Test
	public void roundedSliderWithPositiveMinimumKeepsValue() throws Exception {
		XoneApplication app = load("viewmode=\"rounded-slider\" height=\"200\"", 20);

		EditViewHyper edit = EditViewHyperTest.open(app, "Medidas", "1");
		SeekArc arc = (SeekArc) ((XOneRoundedSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL")).getChildAt(0);
		// The arc uses the same offset: 20 - 5 = 15.
		assertEquals(15, arc.getProgress());
		assertTrue(arc.isEnabled());
		EditViewHyperTest.save(edit);
		assertEquals("20", EditViewHyperTest.row(SELECT)[0]);
	}
}
