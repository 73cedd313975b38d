package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.SeekBar;

import com.android.xone.controls.XOneSlider;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A slider property (viewmode=slider) with a positive minimum on the edit form, as the list opens
 * it for an object, and the value the form's save stores.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneSliderTest {

	private static void idle(int nTimes) throws Exception {
		for (int i = 0; i < nTimes; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static EditViewHyper open(XoneApplication app) throws Exception {
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Medidas"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Medidas");
		intent.putExtra("ID", "1");
		intent.putExtra("locked", false);
		EditViewHyper edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		idle(100);
		return edit;
	}

	private static long saveAndRead(EditViewHyper edit) throws Exception {
		edit.onOptionsItemSelected(new RoboMenuItem(R.menu.menu_save));
		edit.onOptionsMenuClosed(null);
		idle(100);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(xoneApp.get().getExecutionPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.longForQuery(db, "SELECT NIVEL FROM gen_Medidas WHERE ID = 1", null);
		} finally {
			db.close();
		}
	}

	@Test
	public void positiveMinimumKeepsValueAndShiftsBarPosition() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Medidas\" sql=\"SELECT * FROM gen_Medidas\" idfieldname=\"ID\"><group id=\"1\" name=\"Main\"/>"
				+ "<prop name=\"NIVEL\" type=\"N\" viewmode=\"slider\" min=\"5\" max=\"50\" visible=\"1\" title=\"Nivel\" group=\"1\" width=\"200\"/></coll>",
				"CREATE TABLE gen_Medidas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NIVEL INTEGER);"
				+ "INSERT INTO gen_Medidas (NIVEL) VALUES (20)");
		TestApp.screenDefaults();
		xoneApp.get().setLoadWait(true);

		EditViewHyper edit = open(app);
		XOneSlider slider = (XOneSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL");
		SeekBar bar = (SeekBar) slider.getChildAt(0);
		assertEquals(45, bar.getMax());
		assertEquals(15, bar.getProgress());
		assertEquals(20, saveAndRead(edit));

		edit = open(app);
		bar = (SeekBar) ((XOneSlider) edit.getWindow().getDecorView().findViewWithTag("NIVEL")).getChildAt(0);
		bar.setProgress(30);
		assertEquals(35, saveAndRead(edit));
	}
}
