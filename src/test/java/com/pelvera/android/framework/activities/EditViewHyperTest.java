/*
 * Drives the EditViewHyper edit form under Robolectric against a small app loaded from XML
 * mappings and SQL. Each test loads a variant of the Pedidos collection (COLL) and its table
 * (SQL), applies appDefaults and opens record 1 through open(). It then acts on views found by
 * their tags and checks the view state, the data object or the stored row read back with row().
 * Saving goes through save(), the same path as the form's save menu item. Tests call idle() after
 * each action whose effects they check, so work the form posts to the main thread has run first.
 */
package com.pelvera.android.framework.activities;

import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.appDefaults;
import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.asynctasks.EditFramePageBackgroundLoadTask;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.views.XOnePhotoView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The edit form (EditViewHyper) as the list opens it, on a collection of the test app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditViewHyperTest {

	/** The save menu item saves through it and leaves the form open. */
	static final String EXT_EXECUTE = "<ext-execute><script language=\"VBScript\">x = 1</script></ext-execute>";

	/**
	 * The Pedidos collection: two groups, a text, a two-decimal number, a date and a check field,
	 * a hidden client id mapped to Clientes with a Madrid filter, and MAP_CLIENTE showing the
	 * linked client's NAME. Tests rewrite it with String.replace on EXT_EXECUTE, "<ext-execute>",
	 * title="Name" or name="More", each of which occurs once, so a new property lands at a known
	 * place.
	 */
	static final String COLL = "<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_Pedidos\" idfieldname=\"ID\">"
			+ "<group id=\"1\" name=\"Main\"/><group id=\"2\" name=\"More\"/>"
			+ "<prop name=\"NAME\" type=\"T\" visible=\"3\" title=\"Name\" group=\"1\"/>"
			+ "<prop name=\"AMOUNT\" type=\"N2\" numeric=\"true\" visible=\"1\" title=\"Amount\" group=\"1\"/>"
			+ "<prop name=\"FECHA\" type=\"D\" visible=\"1\" title=\"Date\" group=\"2\"/>"
			+ "<prop name=\"PAID\" type=\"NC\" visible=\"1\" title=\"Paid\" group=\"2\"/>"
			+ "<prop name=\"IDCLIENTE\" type=\"N\" mapcol=\"Clientes\" mapfld=\"ID\" filter=\"CITY='Madrid'\" visible=\"0\"/>"
			+ "<prop name=\"MAP_CLIENTE\" type=\"T\" linkedto=\"IDCLIENTE\" linkedfield=\"NAME\" title=\"Client\" visible=\"1\" group=\"1\"/>"
			+ EXT_EXECUTE + "</coll>";

	/**
	 * Creates the table behind COLL and seeds one row, which gets ID 1 as the first autoincrement
	 * value. Tests open that row, and append statements after a ';' when a variant needs more
	 * columns or tables.
	 */
	static final String SQL = "CREATE TABLE gen_Pedidos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, AMOUNT NUMERIC, FECHA DATETIME, PAID INTEGER, IDCLIENTE INTEGER);"
			+ "INSERT INTO gen_Pedidos (NAME, AMOUNT) VALUES ('Ana', 10)";

	/**
	 * Builds the intent the collection's own edit-view target gives, with the collection name, the
	 * record ID and locked false as extras. Robolectric then runs the activity through its set-up
	 * lifecycle, and idle(100) is called before the form is returned.
	 */
	public static EditViewHyper open(XoneApplication app, String sColl, String sId) throws Exception {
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

	/**
	 * getTouchables() lists only views that can be touched at the moment, so a field on a hidden
	 * page or group is not found and the method returns null. The first EditText with the edittext
	 * id whose tag equals the property name is returned.
	 */
	public static EditText field(View root, String sProp) {
		for (View v : root.getTouchables())
			if (v.getId() == R.id.edittext && sProp.equals(v.getTag()))
				return (EditText) v;
		return null;
	}

	/**
	 * Reads the app's database file bd/gestion.db read-only, apart from the form's own connection.
	 * It returns only the first row of the query, each column as a string, which is enough for the
	 * ID and COUNT lookups the tests make. The database is closed in finally even when the query
	 * throws.
	 */
	public static String[] row(String sSql) {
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

	/**
	 * Selecting the save item and then closing the options menu is the order a user's tap on the
	 * menu produces. The idle lets the save and any dialog or finish it causes take effect.
	 */
	public static void save(EditViewHyper edit) throws Exception {
		edit.onOptionsItemSelected(new RoboMenuItem(R.menu.menu_save));
		edit.onOptionsMenuClosed(null);
		idle(100);
	}

	@Test
	public void editTextAndNumberAndSave() throws Exception {
		// With no ext-execute node the save item saves and closes the form
		XoneApplication app = TestApp.load(COLL.replace(EXT_EXECUTE, ""), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		EditText name = field(root, "NAME");
		EditText amount = field(root, "AMOUNT");
		// Each field is focused before its text is set, as a user would, so focus leaves the name
		// field before the amount is typed.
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
		// The stored 42.5 shows that the comma was read as the decimal mark when the text was
		// saved.
		assertEquals(42.5, Double.parseDouble(values[1]), 0.001);
		assertTrue(edit.isFinishing());
	}

	@Test
	public void dateAndCheckBoxKeepValues() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		// The date and check fields are in group 2, so that group's tab, tagged "2", is clicked to
		// show them before they are used.
		root.findViewWithTag("2").performClick();
		idle(20);
		XOneDateTime date = (XOneDateTime) root.findViewWithTag("FECHA");
		// The date button opens a DatePickerDialog, the latest dialog shown. Setting the date and
		// clicking its positive button is what a user's pick does.
		date.findViewById(R.id.editdatebutton).performClick();
		idle(50);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2026, Calendar.MARCH, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		// The check box is the first child of the PAID view. One click turns the empty field on,
		// which is stored as "1".
		CompoundButton check = (CompoundButton) ((ViewGroup) root.findViewWithTag("PAID")).getChildAt(0);
		check.performClick();
		idle(50);
		save(edit);

		String[] values = row("SELECT FECHA, PAID FROM gen_Pedidos WHERE ID = 1");
		// The stored date is checked only by its leading day part, so any time part the column
		// holds does not matter.
		assertTrue(values[0], values[0].startsWith("2026-03-15"));
		assertEquals("1", values[1]);

		// Reopening the record builds a new form from the database, so the date must come back in
		// the device locale's format in the FECHA view's second child, and the box must come back
		// checked.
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
		// The map button starts the client list for a result, and the test checks its request code
		// and the extended map-collection flag on the intent.
		mapColl.findViewById(R.id.editmapcollbutton).performClick();
		idle(50);
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(506, started.requestCode);
		assertTrue(started.intent.getBooleanExtra(MainListCollectionActivity.EXTRA_IS_MAPCOL_LIST_EXTENDED, false));

		// No real activity is started under Robolectric, so the list is built from the very intent
		// the form asked for.
		MainListCollectionActivity list = Robolectric.buildActivity(MainListCollectionActivity.class, started.intent).setup().get();
		idle(100);
		ListView listView = (ListView) list.findViewById(R.id.main_list);
		// The linked field's filter leaves only the clients from Madrid
		assertEquals(null, listView.findViewWithTag("2"));
		View row = listView.findViewWithTag("3");
		// Rows are found by their tags, which hold the record IDs. Row 1 is a MainListCollItem
		// row.
		assertEquals(MainListCollItem.class, listView.findViewWithTag("1").getClass());
		int nPos = listView.getPositionForView(row);
		// Clicking the row for client 3 picks it, and the list finishes with it as its result.
		listView.performItemClick(row, nPos, listView.getItemIdAtPosition(nPos));
		assertTrue(list.isFinishing());
		// The list's result code and intent are handed back to the edit form, as the system would
		// do when the list closes.
		shadowOf(edit).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle(100);

		// The linked field shows the picked client's NAME, and saving writes the client's ID into
		// IDCLIENTE.
		assertEquals("Marta", ((TextView) mapColl.findViewById(R.id.editmapcolltext)).getText().toString());
		save(edit);
		assertEquals("3", row("SELECT IDCLIENTE FROM gen_Pedidos WHERE ID = 1")[0]);
	}

	@Test
	public void spinnerListsRowsWithEmptyMapField() throws Exception {
		// The spinner maps the rates' CODE, which Staff leaves empty: Staff is listed too and Retail can be picked
		XoneApplication app = TestApp.load(COLL.replace(EXT_EXECUTE, "<prop name=\"IDTARIFA\" type=\"T\" mapcol=\"Tarifas\" mapfld=\"CODE\" visible=\"0\"/>"
						+ "<prop name=\"MAP_TARIFA\" type=\"T\" linkedto=\"IDTARIFA\" linkedfield=\"NAME\" showinline=\"true\" viewmode=\"spinner\" title=\"Rate\" visible=\"1\" group=\"1\"/>" + EXT_EXECUTE)
						+ "<coll name=\"Tarifas\" sql=\"SELECT * FROM gen_Tarifas\" idfieldname=\"ID\"><group id=\"1\" name=\"Main\"/>"
						+ "<prop name=\"NAME\" type=\"T\" visible=\"7\" group=\"1\"/><prop name=\"CODE\" type=\"T\" visible=\"0\"/></coll>",
				SQL.replace("IDCLIENTE INTEGER", "IDCLIENTE INTEGER, IDTARIFA TEXT")
						+ ";CREATE TABLE gen_Tarifas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CODE TEXT)"
						+ ";INSERT INTO gen_Tarifas (NAME, CODE) VALUES ('Retail', 'R');INSERT INTO gen_Tarifas (NAME) VALUES ('Staff')");
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		Spinner spinner = (Spinner) ((ViewGroup) edit.getWindow().getDecorView().findViewWithTag("MAP_TARIFA")).getTouchables().stream()
				.filter(v -> v instanceof Spinner).findFirst().get();
		// Both rates are offered, including Staff, whose CODE is empty.
		assertEquals(2, spinner.getAdapter().getCount());
		// Position 0 is Retail, since saving stores its CODE "R" in IDTARIFA.
		spinner.setSelection(0);
		idle(50);
		save(edit);
		assertEquals("R", row("SELECT IDTARIFA FROM gen_Pedidos WHERE ID = 1")[0]);
	}

	@Test
	public void timePickedInStepsIsSaved() throws Exception {
		// Time fields offering minutes in steps of 15: on the spinner picker (time-mode 1) and on the clock
		XoneApplication app = TestApp.load(COLL.replace(EXT_EXECUTE, "<prop name=\"HORA\" type=\"T\" mask=\"Hh#:#Mm\" time-interval=\"15\" time-mode=\"1\" title=\"Time\" visible=\"1\" group=\"1\"/>"
				+ "<prop name=\"HORA2\" type=\"T\" mask=\"Hh#:#Mm\" time-interval=\"15\" title=\"Time 2\" visible=\"1\" group=\"1\"/>" + EXT_EXECUTE),
				SQL.replace("IDCLIENTE INTEGER", "IDCLIENTE INTEGER, HORA TEXT, HORA2 TEXT"));
		// HORA uses the spinner picker (time-mode 1) and HORA2 the clock, both in 15-minute steps.
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		root.findViewWithTag("HORA").findViewById(R.id.edittimebutton).performClick();
		idle(50);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The spinner's third minute entry, 30
		picker.updateTime(10, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		root.findViewWithTag("HORA2").findViewById(R.id.edittimebutton).performClick();
		idle(50);
		picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The clock picker takes the minute itself, and only the ending ":30" of HORA2 is checked.
		picker.updateTime(11, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		save(edit);
		String[] values = row("SELECT HORA, HORA2 FROM gen_Pedidos WHERE ID = 1");
		assertEquals("10:30", values[0]);
		assertTrue(values[1], values[1].endsWith(":30"));
	}

	@Test
	public void pagedGroupSwipedToItsPages() throws Exception {
		// A group shown as pages, one frame a page, more pages than the pager keeps alive
		StringBuilder sb = new StringBuilder("<coll name=\"Notas\" sql=\"SELECT * FROM gen_Notas\" idfieldname=\"ID\" paging-enable=\"true\"><group id=\"1\" name=\"Main\"/>");
		// Each of the four pages is its own frame F1 to F4, holding one text field T1 to T4, all
		// in group 1.
		for (int i = 1; i <= 4; i++)
			sb.append("<frame name=\"F" + i + "\"/><prop name=\"T" + i + "\" type=\"T\" title=\"Text " + i + "\" visible=\"1\" group=\"1\" frame=\"F" + i + "\"/>");
		XoneApplication app = TestApp.load(sb + "</coll>", "CREATE TABLE gen_Notas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), T1 TEXT, T2 TEXT, T3 TEXT, T4 TEXT);"
				+ "INSERT INTO gen_Notas (T1, T2, T3, T4) VALUES ('one', 'two', 'three', 'four')");
		appDefaults();
		EditViewHyper edit = open(app, "Notas", "1");
		View root = edit.getWindow().getDecorView();
		// A value changed on the record while page one shows appears on page two once swiped to
		edit.getDataObject().put("T2", "deux");
		// The group's pager is found by the tag Utils.getTagFormat builds from ##GROUPPAGER## and
		// the group id.
		ViewPager pages = (ViewPager) root.findViewWithTag(Utils.getTagFormat("##GROUPPAGER##", "1"));
		// With smooth scrolling off, page two is current at once, and the idle lets its views be
		// built before they are read.
		pages.setCurrentItem(1, false);
		idle(20);
		assertEquals("deux", field(root, "T2").getText().toString());
		// Jumping to index 3, the fourth page, reaches a page that was not kept alive. Its field
		// must still be built with the record's value.
		pages.setCurrentItem(3, false);
		idle(20);
		assertEquals("four", field(root, "T4").getText().toString());
	}

	@Test
	public void cssClassAppliedToField() throws Exception {
		// The stylesheet the mappings include
		File dir = TestApp.write(COLL.replace("title=\"Name\"", "title=\"Name\" class=\"alert\""), SQL);
		File fMappings = new File(dir, "mappings.xml");
		String sMappings = new String(Files.readAllBytes(fMappings.toPath()), "UTF-8");
		// The include is put before <collprops> so the stylesheet is part of the mappings when the
		// app is loaded.
		Files.write(fMappings.toPath(), sMappings.replace("<collprops>", "<include file=\"style.css\" language=\"css\"/><collprops>").getBytes("UTF-8"));
		// The rule applies to props with class alert, and its colour is the one the test expects
		// as Color.RED.
		Files.write(new File(dir, "style.css").toPath(), "/* test */\nprop.alert {\n text-forecolor: #FFFF0000;\n}\n".getBytes("UTF-8"));
		XoneApplication app = TestApp.load(dir);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		// Only NAME has the alert class: it turns red while AMOUNT keeps the default black.
		assertEquals(Color.RED, field(root, "NAME").getCurrentTextColor());
		assertEquals(Color.BLACK, field(root, "AMOUNT").getCurrentTextColor());
	}

	@Test
	public void beforeEditNodeRunsBeforeFormShows() throws Exception {
		// The before-edit node sets NAME, and the form must show that value, not the stored 'Ana',
		// once it is open.
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<before-edit><script language=\"VBScript\">self(\"NAME\") = \"Prepared\"</script></before-edit><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		assertEquals("Prepared", field(edit.getWindow().getDecorView(), "NAME").getText().toString());
	}

	@Test
	public void emptyRequiredFieldIsRefused() throws Exception {
		// NOT NULL on NAME makes the database refuse a row saved without a name.
		XoneApplication app = TestApp.load(COLL, SQL.replace("NAME TEXT,", "NAME TEXT NOT NULL,"));
		appDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Pedidos"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Pedidos");
		// The newobject extra opens the form on a new record instead of an existing ID.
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

		// The error dialog is dismissed before the name is set, and the second save must succeed
		// on the same form.
		ShadowDialog.getLatestDialog().dismiss();
		EditText name = field(edit.getWindow().getDecorView(), "NAME");
		name.requestFocus();
		name.setText("Berta");
		save(edit);
		// The new row takes ID 2, the next autoincrement value after the seeded row.
		assertEquals("Berta", row("SELECT NAME FROM gen_Pedidos WHERE ID = 2")[0]);
	}

	@Test
	public void errorReportedFromAThreadAfterTheFormClosesShowsNoDialog() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Pedidos"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Pedidos");
		intent.putExtra("ID", "1");
		ActivityController<EditViewHyper> controller = Robolectric.buildActivity(EditViewHyper.class, intent).setup();
		idle(100);
		// The latest dialog before the error is kept, so the test can tell whether any later
		// dialog appears.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// handleError is called off the UI thread. join() makes sure the call has returned before
		// the activity is destroyed.
		Thread worker = new Thread(() -> controller.get().handleError("Connection lost"));
		worker.start();
		worker.join();
		// The user leaves the form before the posted error runs
		controller.pause().stop().destroy();
		idle(100);
		// The latest dialog is still the one from before, so the error left no dialog behind on
		// the destroyed form.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void customMessageBoxShownWhenTheFormIsRecreatedClosesAsACancel() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Pedidos"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Pedidos");
		intent.putExtra("ID", "1");
		ActivityController<EditViewHyper> controller = Robolectric.buildActivity(EditViewHyper.class, intent).setup();
		idle(100);
		XoneGlobalUI ui = (XoneGlobalUI) app.getUserInterface();
		// -1 is set first so the 0 read after recreation can only come from the box being closed.
		ui.setMessageBoxResponseButton(-1);
		controller.get().showCustomMessageBox(null, "Pedidos", "Question", "Save it?");
		idle(10);
		// The box is shown as a fragment under the custom tag, which is what must be gone after
		// recreation.
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(XoneDialogFragment.FRAGMENT_CUSTOM_TAG));
		// The device is rotated while the box is shown
		controller.recreate();
		idle(10);
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(XoneDialogFragment.FRAGMENT_CUSTOM_TAG));
		// After recreation the box's fragment is gone and the response is 0, which the test treats
		// as a cancel. No dialog is left showing.
		assertEquals(0, ui.getMessageBoxResponseButton());
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());

		// A box shown without title or text has no arguments to restore
		ui.setMessageBoxResponseButton(-1);
		// The same check is repeated with a null title and text, so closing the box cannot depend
		// on arguments to restore.
		controller.get().showCustomMessageBox(null, "Pedidos", null, null);
		idle(10);
		controller.recreate();
		idle(10);
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(XoneDialogFragment.FRAGMENT_CUSTOM_TAG));
		assertEquals(0, ui.getMessageBoxResponseButton());
	}

	@Test
	public void buttonRunsNodeAndRefreshesForm() throws Exception {
		// The button's method runs the calc node, which sets AMOUNT to 99.
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"CALC\" type=\"B\" title=\"Calc\" method=\"ExecuteNode(calc)\" visible=\"1\" group=\"1\"/>"
				+ "<calc><script language=\"VBScript\">self(\"AMOUNT\") = 99</script></calc><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		View button = root.findViewWithTag("CALC");
		button.performClick();
		idle(100);
		// The field shows "99.00", the N2 two-decimal form of the value the node set, so the form
		// was refreshed from the record after the node ran.
		assertEquals("99.00", field(root, "AMOUNT").getText().toString());
	}

	@Test
	public void buttonWithoutNodeStaysClickable() throws Exception {
		// ExecuteNode() names no node. Clicking must still leave the button usable.
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"CALC\" type=\"B\" title=\"Calc\" method=\"ExecuteNode()\" visible=\"1\" group=\"1\"/><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View button = edit.getWindow().getDecorView().findViewWithTag("CALC");
		button.performClick();
		idle(100);
		assertTrue(button.isClickable());
	}

	@Test
	public void viewsDisabledBeforeTheirFirstRefreshAreCreatedDisabled() throws Exception {
		// As a modal frame disables the views around it, before they are first built
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"CALC\" type=\"B\" title=\"Calc\" visible=\"1\" group=\"1\"/>"
				+ "<prop name=\"FOTO\" type=\"PH\" title=\"Photo\" visible=\"1\" group=\"1\"/><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		// The walk climbs from the CALC view through its parents to the IEditBaseContent that
		// holds it, which Refresh needs as its container.
		View parent = edit.getWindow().getDecorView().findViewWithTag("CALC");
		while (!(parent instanceof IEditBaseContent))
			parent = (View) parent.getParent();
		XOneButton button = new XOneButton(edit);
		XOnePhotoView photo = new XOnePhotoView(edit);
		// Each new view is disabled through setExternalEnabled before its first Refresh, with the
		// field layout for CALC or FOTO. The Refresh must build it already disabled.
		for (View view : new View[] { button, photo }) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			((IXoneView) view).setExternalEnabled(false);
			((IXoneView) view).Refresh(edit, xoneApp.get(), (IEditBaseContent) parent, edit.getDataObject(),
					edit.getXoneViewLayout().getRootLayout().findFieldLayout(view == button ? "CALC" : "FOTO"), false, null, 480, 800, 480, 800, 0, null, 0, 0);
		}
		assertFalse(button.isEnabled());
		// The disabled photo view hides its shutter button.
		assertEquals(View.GONE, photo.findViewById(R.id.editphotoshut).getVisibility());
	}

	@Test
	public void fixedGroupStaysInTheLayoutWhenTheTabsAreBuilt() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("name=\"More\"", "name=\"More\" fixed=\"true\""), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		// Group 2, made fixed, must still be among the root layout's keys after the tabs are
		// built.
		assertTrue(edit.getXoneViewLayout().getRootLayout().getOrderedKeys().contains("2"));
	}

	@Test
	public void fixedGroupTakesTheFirstOfItsBackgroundColours() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("name=\"More\"", "name=\"More\" fixed=\"true\" bgcolor=\"#FF0000,#00FF00\""), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View group = edit.getWindow().getDecorView().findViewWithTag(Utils.getTagFormat("##GROUP##", "2"));
		// bgcolor lists two colours, and the fixed group's background takes the first, #FF0000,
		// checked as Color.RED.
		assertEquals(Color.RED, ((ColorDrawable) group.getBackground()).getColor());
	}

	@Test
	public void fixedGroupStaysInTheLayoutWhenTheManagerBuildsItsPages() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("name=\"More\"", "name=\"More\" fixed=\"true\""), SQL);
		appDefaults();
		// The manager activity is opened with a plain explicit intent, not through open(), and is
		// checked the same way.
		Intent intent = new Intent(xoneApp.get(), EditViewManagerActivity.class);
		intent.putExtra("collname", "Pedidos");
		intent.putExtra("ID", "1");
		EditViewManagerActivity edit = Robolectric.buildActivity(EditViewManagerActivity.class, intent).setup().get();
		idle(100);
		assertTrue(edit.getXoneViewLayout().getRootLayout().getOrderedKeys().contains("2"));
		// Built again, as when the data comes after the screen size is known: the main frame
		// starts below the fixed group, which has no height
		edit.createEditDistribution();
		idle(100);
		View group = (View) edit.getWindow().getDecorView().findViewWithTag("##GROUP##2").getParent();
		// The fixed group's container ends exactly where the main frame begins, so a fixed group
		// with no height pushes nothing down.
		assertEquals(group.getBottom(), edit.findViewById(R.id.editmainframe).getTop());
	}

	@Test
	public void mainFrameStartsBelowTopFixedGroupWithNoHeight() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("name=\"More\"", "name=\"More\" fixed=\"true\""), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View group = (View) edit.getWindow().getDecorView().findViewWithTag("##GROUP##2").getParent();
		assertEquals(group.getBottom(), edit.findViewById(R.id.editmainframe).getTop());
	}

	@Test
	public void scriptShowsGroupGivenWithItsTabId() throws Exception {
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"GO\" type=\"B\" title=\"Go\" method=\"ExecuteNode(go)\" visible=\"1\" group=\"1\"/>"
				+ "<go><script language=\"javascript\">ui.getView(self).showGroup(2, '');</script></go><ext-execute>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		edit.getWindow().getDecorView().findViewWithTag("GO").performClick();
		idle(100);
		assertEquals("2", edit.getTabSelected().getTag());
	}

	@Test
	public void typingRunsTextChangedNode() throws Exception {
		// The node keeps the typed text in the record as it is typed
		XoneApplication app = TestApp.load(COLL.replace("title=\"Name\"",
				"title=\"Name\" ontextchanged=\"javascript:self.setValue('NAME', e.newText);\""), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		EditText name = field(edit.getWindow().getDecorView(), "NAME");
		name.requestFocus();
		name.setText("Anabel");
		idle(50);
		assertEquals("Anabel", edit.getDataObject().get("NAME"));
		// And again at the next change
		name.setText("Anabela");
		idle(50);
		assertEquals("Anabela", edit.getDataObject().get("NAME"));
		assertEquals("Anabela", name.getText().toString());
	}

	@Test
	public void readOnlyVideoGetsNoRecordButtonOnRefresh() throws Exception {
		// The video field is read-only, and the CALC button runs a node that forces a refresh of
		// the whole form.
		XoneApplication app = TestApp.load(COLL.replace("<ext-execute>",
				"<prop name=\"VIDEO\" type=\"VD\" readonly=\"true\" title=\"Video\" visible=\"1\" group=\"1\"/>"
				+ "<prop name=\"CALC\" type=\"B\" title=\"Calc\" method=\"ExecuteNode(calc)\" visible=\"1\" group=\"1\"/>"
				+ "<calc><script language=\"VBScript\">self(\"AMOUNT\") = 99</script></calc><ext-execute>"),
				SQL.replace("IDCLIENTE INTEGER)", "IDCLIENTE INTEGER, VIDEO TEXT)"));
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		View root = edit.getWindow().getDecorView();
		// A read-only video view has no record (shutter) button, both when the form opens and
		// after the refresh.
		assertNull(root.findViewWithTag("VIDEO").findViewById(R.id.editvideoshut));
		// The node refreshes the whole form
		root.findViewWithTag("CALC").performClick();
		idle(100);
		assertEquals("99.00", field(root, "AMOUNT").getText().toString());
		assertNull(root.findViewWithTag("VIDEO").findViewById(R.id.editvideoshut));
	}

	/**
	 * Sends one single-pointer MotionEvent at (x, y) straight to the view, with its down time and
	 * event time set to the current uptime.
	 */
	static void touch(View view, int nAction, float x, float y) {
		long lNow = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, nAction, x, y, 0));
	}

	/** The order's form with its lines (Bolt, Nut) as a list of sub-records with these attributes. */
	private static EditViewHyper openLines(String sAttrs) throws Exception {
		// EXT_EXECUTE is replaced and not added back, so these forms have no ext-execute node.
		// MAP_LINEAS lists the Lineas contents, filtered to order 1, in a recycler view with the
		// given attributes. The seeded lines Bolt and Nut get IDs 1 and 2.
		XoneApplication app = TestApp.load(COLL.replace(EXT_EXECUTE, "<prop name=\"MAP_LINEAS\" type=\"Z\" viewmode=\"recyclerview\" contents=\"Lineas\" " + sAttrs + " visible=\"1\" group=\"1\"/>"
						+ "<contents name=\"Lineas\" src=\"Lineas\" filter=\"PEDIDO=1\"/>")
						+ "<coll name=\"Lineas\" sql=\"SELECT * FROM gen_Lineas\" idfieldname=\"ID\"><prop name=\"NAME\" type=\"T\" group=\"1\" visible=\"7\"/><prop name=\"PEDIDO\" type=\"N\" visible=\"0\"/></coll>",
				SQL + ";CREATE TABLE gen_Lineas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, PEDIDO INTEGER);"
						+ "INSERT INTO gen_Lineas (NAME, PEDIDO) VALUES ('Bolt', 1);INSERT INTO gen_Lineas (NAME, PEDIDO) VALUES ('Nut', 1)");
		appDefaults();
		return open(app, "Pedidos", "1");
	}

	@Test
	public void contentRowsReordered() throws Exception {
		EditViewHyper edit = openLines("onreorderitem=\"javascript:self.setValue('NAME', e.previousPosition + '-' + e.currentPosition);\"");
		ViewGroup rows = (ViewGroup) edit.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// A long press on the first row picks it up; dragged below the second, the reorder node runs
		float x = rows.getChildAt(0).getWidth() / 2f, h = rows.getChildAt(0).getHeight();
		touch(rows, MotionEvent.ACTION_DOWN, x, h / 2);
		// Running the main looper on for a second lets the long-press delay pass, so the row is
		// picked up before it is moved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Ten moves of 0.15 × h take the finger from h/2 to h/2 + 1.5h = 2h, the bottom of the
		// second row, where it is lifted.
		for (int i = 1; i <= 10; i++)
			touch(rows, MotionEvent.ACTION_MOVE, x, h / 2 + i * h * 0.15f);
		touch(rows, MotionEvent.ACTION_UP, x, h * 2);
		idle(50);
		// The node wrote previousPosition-currentPosition into the order's NAME, so "0-1" means
		// the first row moved to the second place.
		assertEquals("0-1", edit.getDataObject().get("NAME"));
	}

	@Test
	public void contentRowsEditedInRowAndSwiped() throws Exception {
		EditViewHyper edit = openLines("edit-inrow=\"true\"");
		ViewGroup rows = (ViewGroup) edit.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// In-row editing: the row's field writes the row's object as it loses focus
		EditText bolt = field(rows.getChildAt(0), "NAME");
		bolt.requestFocus();
		bolt.setText("Bolt M8");
		// Clearing focus is what makes the row's field write its text into the line object.
		bolt.clearFocus();
		idle(50);
		assertEquals("Bolt M8", edit.getDataObject().Contents("Lineas").get(0).get("NAME"));

		// A row swiped past half the list's width asks to be deleted; accepted, it is gone
		float y = rows.getChildAt(0).getHeight() / 2f;
		// The swipe starts at x = 1 and moves 180 px to the right in ten 18 px steps, ending at x
		// = 181.
		touch(rows, MotionEvent.ACTION_DOWN, 1, y);
		for (int i = 1; i <= 10; i++)
			touch(rows, MotionEvent.ACTION_MOVE, 1 + i * 18, y);
		touch(rows, MotionEvent.ACTION_UP, 181, y);
		// The looper runs on for a second so the swipe can finish and its confirmation dialog is
		// shown before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		// Accepting the dialog deletes Bolt from the table, leaving only Nut.
		assertEquals("Nut", row("SELECT GROUP_CONCAT(NAME) FROM gen_Lineas")[0]);
	}

	@Test
	public void contentRowDeletedFromLongPressMenu() throws Exception {
		EditViewHyper edit = openLines("");
		ViewGroup rows = (ViewGroup) edit.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// A long press on a row offers its options; Delete removes the line
		rows.getChildAt(0).performLongClick();
		idle(50);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int nDelete = 0;
		// The options are Maps with a "title" entry. The loop finds the index of the one whose
		// title is the app's delete string, so the order of the options does not matter.
		while (!edit.getString(R.string.delete).equals(((Map<?, ?>) options.getItemAtPosition(nDelete)).get("title")))
			nDelete++;
		options.performItemClick(options.getChildAt(nDelete), nDelete, nDelete);
		idle(50);
		assertEquals("Nut", row("SELECT GROUP_CONCAT(NAME) FROM gen_Lineas")[0]);
	}

	@Test
	public void contentRowModifiedFromAThread() throws Exception {
		EditViewHyper edit = openLines("");
		RecyclerView rows = (RecyclerView) edit.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// The adapter and the line object are taken from the form so that the change can be sent
		// to the adapter from another thread.
		XOneRecyclerListAdapter adapter = (XOneRecyclerListAdapter) rows.getAdapter();
		IXoneCollection lines = edit.getDataObject().Contents("Lineas");
		lines.LoadAll();
		IXoneObject bolt = lines.get(0);
		bolt.put("NAME", "Bolt M8");
		// Checked exceptions from modifyItem are wrapped, because a Runnable cannot throw them.
		Thread worker = new Thread(() -> {
			try {
				adapter.modifyItem(0, bolt);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		worker.start();
		worker.join();
		// Until the UI thread takes the change, the adapter still holds both rows
		assertEquals(2, adapter.getItemCount());
		idle(50);
		assertEquals(2, adapter.getItemCount());
		// Once the main looper has run, the first row shows the new name.
		assertEquals("Bolt M8", ((TextView) rows.getChildAt(0).findViewWithTag("NAME").findViewById(R.id.edittext)).getText().toString());
	}

	@Test
	public void frameBackgroundErrorAfterThePageIsGone() throws Exception {
		// The frame's background image is missing and no download URL is set: the load fails
		XoneApplication app = TestApp.load(COLL.replace("<group id=\"1\" name=\"Main\"/>", "<group id=\"1\" name=\"Main\"/><frame name=\"F1\" imgbk=\"missing.png\"/>")
				.replace("group=\"1\"/>", "group=\"1\" frame=\"F1\"/>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		EditFramePage page = (EditFramePage) edit.getWindow().getDecorView().findViewWithTag("##FRAME##F1");
		EditFramePageBackgroundLoadTask task = new EditFramePageBackgroundLoadTask(page, "cache/media");
		// The page is collected before the task ends
		Field reference = EditFramePageBackgroundLoadTask.class.getDeclaredField("weakReferenceEditFramePage");
		reference.setAccessible(true);
		((WeakReference<?>) reference.get(task)).clear();
		task.execute(Boolean.TRUE);
		idle(50);
		// The form is still running, so the failed load with no page did not end the activity.
		assertTrue(!edit.isFinishing());
	}

	@Test
	public void frameBackgroundOfAFrameZeroWideWithNoHeight() throws Exception {
		// The frame is set to width 0, and the failed background load must leave the page's
		// minimum height and width at 0.
		XoneApplication app = TestApp.load(COLL.replace("<group id=\"1\" name=\"Main\"/>", "<group id=\"1\" name=\"Main\"/><frame name=\"F1\" imgbk=\"missing.png\" width=\"0\"/>")
				.replace("group=\"1\"/>", "group=\"1\" frame=\"F1\"/>"), SQL);
		appDefaults();
		EditViewHyper edit = open(app, "Pedidos", "1");
		EditFramePage page = (EditFramePage) edit.getWindow().getDecorView().findViewWithTag("##FRAME##F1");
		new EditFramePageBackgroundLoadTask(page, "cache/media").execute(Boolean.TRUE);
		idle(50);
		assertEquals(0, page.getMinimumHeight());
		assertEquals(0, page.getMinimumWidth());
	}
}
