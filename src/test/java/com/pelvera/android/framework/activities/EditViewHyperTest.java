package com.pelvera.android.framework.activities;

import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.appDefaults;
import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.XoneCssParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The edit form (EditViewHyper) as the list opens it, on a collection of the test app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewHyperTest {

	static final String COLL = "<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_Pedidos\" idfieldname=\"ID\">"
			+ "<group id=\"1\" name=\"Main\"/><group id=\"2\" name=\"More\"/>"
			+ "<prop name=\"NAME\" type=\"T\" visible=\"3\" title=\"Name\" group=\"1\"/>"
			+ "<prop name=\"AMOUNT\" type=\"N2\" numeric=\"true\" visible=\"1\" title=\"Amount\" group=\"1\"/>"
			+ "<prop name=\"FECHA\" type=\"D\" visible=\"1\" title=\"Date\" group=\"2\"/>"
			+ "<prop name=\"PAID\" type=\"NC\" visible=\"1\" title=\"Paid\" group=\"2\"/>"
			+ "<prop name=\"IDCLIENTE\" type=\"N\" mapcol=\"Clientes\" mapfld=\"ID\" filter=\"CITY='Madrid'\" visible=\"0\"/>"
			+ "<prop name=\"MAP_CLIENTE\" type=\"T\" linkedto=\"IDCLIENTE\" linkedfield=\"NAME\" title=\"Client\" visible=\"1\" group=\"1\"/>"
			// The save menu item saves through the ext-execute node
			+ "<ext-execute><script language=\"VBScript\">x = 1</script></ext-execute>"
			+ "</coll>";

	static final String SQL = "CREATE TABLE gen_Pedidos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, AMOUNT NUMERIC, FECHA DATETIME, PAID INTEGER, IDCLIENTE INTEGER);"
			+ "INSERT INTO gen_Pedidos (NAME, AMOUNT) VALUES ('Ana', 10)";

	static EditViewHyper open(XoneApplication app, String sColl, String sId) throws Exception {
		IXoneCollection coll = app.GetCollection(sColl);
		Intent intent = XoneBaseActivity.getTargetEditView(coll);
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("collname", sColl);
		intent.putExtra("ID", sId);
		intent.putExtra("locked", false);
		EditViewHyper edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		idle(100);
		return edit;
	}

	static EditText field(View root, String sProp) {
		for (View v : root.getRootView().getTouchables())
			if (v.getId() == R.id.edittext && sProp.equals(v.getTag()))
				return (EditText) v;
		return null;
	}

	static String[] row(String sSql) {
		File fDb = new File(xoneApp.get().getExecutionPath(), "bd/gestion.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDb.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = db.rawQuery(sSql, null);
			c.moveToFirst();
			String[] values = new String[c.getColumnCount()];
			for (int i = 0; i < values.length; i++)
				values[i] = c.getString(i);
			c.close();
			return values;
		} finally {
			db.close();
		}
	}

	static void save(EditViewHyper edit) throws Exception {
		edit.onOptionsItemSelected(new RoboMenuItem(R.menu.menu_save));
		edit.onOptionsMenuClosed(null);
		idle(100);
	}

	@Test
	public void editTextAndNumberAndSave() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		EditText name = field(root, "NAME");
		EditText amount = field(root, "AMOUNT");
		name.requestFocus();
		name.setText("Anabel");
		amount.requestFocus();
		// The number field takes a comma as decimal mark and drops letters as they are typed
		CharSequence typed = ((InputFilter) amount.getKeyListener()).filter("4x2,5", 0, 5, new SpannedString(""), 0, 0);
		assertEquals("42,5", typed.toString());
		amount.setText(typed);
		idle(20);
		save(edit);

		String[] values = row("SELECT NAME, AMOUNT FROM gen_Pedidos WHERE ID = 1");
		assertEquals("Anabel", values[0]);
		assertEquals(42.5, Double.parseDouble(values[1]), 0.001);
	}

	@Test
	public void dateAndCheckBoxKeepValues() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		root.findViewWithTag("2").performClick();
		idle(20);
		XOneDateTime date = (XOneDateTime) root.findViewWithTag("FECHA");
		date.findViewById(R.id.editdatebutton).performClick();
		idle(50);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, Calendar.MARCH, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		CompoundButton check = (CompoundButton) ((ViewGroup) root.findViewWithTag("PAID")).getChildAt(0);
		check.performClick();
		idle(50);
		save(edit);

		String[] values = row("SELECT FECHA, PAID FROM gen_Pedidos WHERE ID = 1");
		assertTrue(values[0], values[0].startsWith("2026-03-15"));
		assertEquals("1", values[1]);

		edit = open(app, "Pedidos", "1");
		root = edit.getWindow().getDecorView();
		assertEquals(Utils.toDeviceLocaleDate(edit, new java.util.GregorianCalendar(2026, Calendar.MARCH, 15)),
				((TextView) ((ViewGroup) root.findViewWithTag("FECHA")).getChildAt(1)).getText().toString());
		assertTrue(((CompoundButton) ((ViewGroup) root.findViewWithTag("PAID")).getChildAt(0)).isChecked());
	}

	@Test
	public void pickLinkedValueFillsField() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		View mapColl = root.findViewWithTag("MAP_CLIENTE");
		mapColl.findViewById(R.id.editmapcollbutton).performClick();
		idle(50);
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(506, started.requestCode);
		assertTrue(started.intent.getBooleanExtra(MainListCollectionActivity.EXTRA_IS_MAPCOL_LIST_EXTENDED, false));

		MainListCollectionActivity list = Robolectric.buildActivity(MainListCollectionActivity.class, started.intent).setup().get();
		idle(100);
		ListView listView = (ListView) list.findViewById(R.id.main_list);
		// The linked field's filter leaves only the clients from Madrid
		assertEquals(null, listView.findViewWithTag("2"));
		View row = listView.findViewWithTag("3");
		assertEquals(MainListCollItem.class, listView.findViewWithTag("1").getClass());
		int nPos = listView.getPositionForView(row);
		listView.performItemClick(row, nPos, listView.getItemIdAtPosition(nPos));
		assertTrue(list.isFinishing());
		shadowOf(edit).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle(100);

		assertEquals("Marta", ((TextView) mapColl.findViewById(R.id.editmapcolltext)).getText().toString());
		save(edit);
		assertEquals("3", row("SELECT IDCLIENTE FROM gen_Pedidos WHERE ID = 1")[0]);
	}

	@Test
	public void cssClassAppliedToField() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("title=\"Name\"", "title=\"Name\" class=\"alert\""), SQL);
		appDefaults();
		String sCss = "/* test */\nprop.alert {\n text-forecolor: #FFFF0000;\n}\n";
		app.AddNewCssParserByFileName(new XoneCssParser("style.css", new ByteArrayInputStream(sCss.getBytes("UTF-8")), "UTF-8", false));
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		assertEquals(Color.RED, field(root, "NAME").getCurrentTextColor());
		assertEquals(Color.BLACK, field(root, "AMOUNT").getCurrentTextColor());
	}

	@Test
	public void beforeEditNodeRunsBeforeFormShows() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<before-edit><script language=\"VBScript\">self(\"NAME\") = \"Prepared\"</script></before-edit><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		assertEquals("Prepared", field(edit.getWindow().getDecorView(), "NAME").getText().toString());
	}

	@Test
	public void emptyRequiredFieldIsRefused() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL.replace("NAME TEXT,", "NAME TEXT NOT NULL,"));
		appDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Pedidos"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Pedidos");
		intent.putExtra("newobject", true);
		EditViewHyper edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		idle(100);
		EditText amount = field(edit.getWindow().getDecorView(), "AMOUNT");
		amount.requestFocus();
		amount.setText("5");
		save(edit);
		// The database refuses the row: an error is shown and the form stays open
		assertEquals("1", row("SELECT COUNT(*) FROM gen_Pedidos")[0]);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!edit.isFinishing());

		ShadowDialog.getLatestDialog().dismiss();
		EditText name = field(edit.getWindow().getDecorView(), "NAME");
		name.requestFocus();
		name.setText("Berta");
		save(edit);
		assertEquals("Berta", row("SELECT NAME FROM gen_Pedidos WHERE ID = 2")[0]);
	}

	@Test
	public void buttonRunsNodeAndRefreshesForm() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"CALC\" type=\"B\" title=\"Calc\" method=\"ExecuteNode(calc)\" visible=\"1\" group=\"1\"/>"
				+ "<calc><script language=\"VBScript\">self(\"AMOUNT\") = 99</script></calc><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		View button = root.findViewWithTag("CALC");
		button.performClick();
		idle(100);
		assertEquals("99.00", field(root, "AMOUNT").getText().toString());
	}
}
