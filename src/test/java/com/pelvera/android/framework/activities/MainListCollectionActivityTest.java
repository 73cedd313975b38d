/*
 * Opens MainListCollectionActivity on a three-row Pedidos collection that TestApp.load builds from
 * COLL and SQL, then checks what the list shows and what its taps, sort panel, filter drawer and
 * broadcasts do. Each test loads the app and calls appDefaults before it builds the activity. It
 * starts the activity with the intent from listIntent and pumps the main looper with idle before
 * it reads any view. Rows are read back through names, which takes each list row's NAME text. The
 * tests find rows through their record IDs, used as view tags.
 */
package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.SortListView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The collection list as the app opens it (getTargetMainListCollection and its extras), on a
 * collection of the loaded test app.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListCollectionActivityTest {

	/**
	 * Each round runs the main looper's pending tasks and then sleeps 20 ms, so work finishing on
	 * other threads can post back before the next round. With 100 rounds the wait is about two
	 * seconds of wall time plus the idling.
	 */
	public static void idle(int nTimes) throws Exception {
		for (int i = 0; i < nTimes; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Walks the tree depth first and appends, in tree order, the text of each visible TextView.
	 * Only the TextView test looks at visibility, so the children of a hidden ViewGroup are still
	 * visited.
	 */
	static void texts(View view, List<String> list) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			list.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), list);
	}

	/**
	 * NAME and CITY are in group Main and AMOUNT in group More. The form test expects these two
	 * group names as tabs and expects the N2 amount 20 shown as "20.00".
	 */
	static final String COLL = "<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_Pedidos\" idfieldname=\"ID\">"
			+ "<group id=\"1\" name=\"Main\"/><group id=\"2\" name=\"More\"/>"
			+ "<prop name=\"NAME\" type=\"T\" visible=\"3\" title=\"Name\" group=\"1\"/>"
			+ "<prop name=\"CITY\" type=\"T\" visible=\"3\" title=\"City\" group=\"1\"/>"
			+ "<prop name=\"AMOUNT\" type=\"N2\" visible=\"1\" title=\"Amount\" group=\"2\"/>"
			+ "</coll>";

	/**
	 * The statements are separated by semicolons. AUTOINCREMENT gives Ana, Luis and Marta the IDs
	 * 1, 2 and 3 in insert order, which is why tag "2" is Luis's row below.
	 */
	static final String SQL = "CREATE TABLE gen_Pedidos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CITY TEXT, AMOUNT NUMERIC);"
			+ "INSERT INTO gen_Pedidos (NAME, CITY, AMOUNT) VALUES ('Ana', 'Madrid', 10);"
			+ "INSERT INTO gen_Pedidos (NAME, CITY, AMOUNT) VALUES ('Luis', 'Sevilla', 20);"
			+ "INSERT INTO gen_Pedidos (NAME, CITY, AMOUNT) VALUES ('Marta', 'Madrid', 30)";

	/** The NAME column of the list rows, in order. */
	static List<String> names(ListView list) {
		// Only rows laid out as children of the ListView are read, so rows scrolled out of view
		// would be missing.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Skips children that are not row items, such as headers and footers.
			if (!(list.getChildAt(i) instanceof MainListCollItem))
				continue;
			List<String> rowTexts = new ArrayList<String>();
			texts(list.getChildAt(i), rowTexts);
			// Takes the text just after the "Name" title, e.g. ["Name", "Ana", "City", "Madrid"]
			// gives index 0 + 1, "Ana". If "Name" were absent, indexOf gives -1 and the row's
			// first text would be taken.
			names.add(rowTexts.get(rowTexts.indexOf("Name") + 1));
		}
		return names;
	}

	/** What LoadMappingsCallable copies from an &lt;app&gt; node without attributes. */
	public static void appDefaults() {
		TestApp.screenDefaults();
		xoneApp.get().setLoadWait(true);
	}

	static Intent listIntent(IXoneCollection coll) throws Exception {
		// getTargetMainListCollection chooses the activity class for the collection, and the
		// extras are added on top. The mask test later replaces the 0xFF mask with other values on
		// this same intent.
		Intent intent = XoneBaseActivity.getTargetMainListCollection(coll);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", coll.getName());
		intent.putExtra("mode", 0);
		intent.putExtra("mask", 0xFF);
		return intent;
	}

	@Test
	public void listShowsRowsAndOpensEditView() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		appDefaults();
		// setup() runs the activity through create, start and resume before the looper is pumped.
		MainListCollectionActivity activity = Robolectric.buildActivity(MainListCollectionActivity.class, listIntent(app.GetCollection("Pedidos"))).setup().get();
		idle(100);
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		assertEquals(Arrays.asList("Ana", "Luis", "Marta"), names(list));

		View row = list.findViewWithTag("2");
		int nPos = list.getPositionForView(row);
		// The click passes the row's real position and adapter id, as a user tap on it would.
		list.performItemClick(row, nPos, list.getItemIdAtPosition(nPos));
		// The form is expected through startActivityForResult with request code 503, and it is
		// given the collection name.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(503, started.requestCode);
		assertEquals("Pedidos", started.intent.getStringExtra("collname"));

		// Builds the form from the started intent itself, so it sees the same collection and
		// record extras the list put there.
		EditViewHyper edit = Robolectric.buildActivity(EditViewHyper.class, started.intent).setup().get();
		idle(100);
		List<String> seen = new ArrayList<String>();
		texts(edit.getWindow().getDecorView(), seen);
		// The form shows the row's fields in its groups, one tab each
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Main", "More", "Luis", "Sevilla", "20.00")));
	}

	@Test
	public void sortPanelOrdersRows() throws Exception {
		// open loads the app defaults, builds the list and idles, so the rows are already present.
		MainListCollectionActivity activity = open(TestApp.load(COLL, SQL));
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		activity.findViewById(R.id.mainlistheadersort).performClick();
		idle(10);
		SortListView sort = (SortListView) activity.findViewById(R.id.sort_list_view);
		assertEquals(View.VISIBLE, sort.getVisibility());

		// CITY first ascending, then the same row again: descending
		sort.performItemClick(null, 1, 1);
		idle(100);
		assertEquals(Arrays.asList("Ana", "Marta", "Luis"), names(list));
		// A second tap on the same entry reverses the order, so Luis comes first and the entry's
		// label gains a down triangle.
		sort.performItemClick(null, 1, 1);
		idle(100);
		assertEquals("Luis", names(list).get(0));
		assertEquals("City \u25BC", sort.getAdapter().getItem(1));
	}

	@Test
	public void maskDecidesHowRowOpens() throws Exception {
		XoneApplication app = TestApp.load(COLL, SQL);
		appDefaults();
		Intent intent = listIntent(app.GetCollection("Pedidos"));
		// View only: the row opens locked
		intent.putExtra("mask", 0x200);
		MainListCollectionActivity activity = Robolectric.buildActivity(MainListCollectionActivity.class, intent).setup().get();
		idle(100);
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		View row = list.findViewWithTag("1");
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("locked", false));

		// Neither edit nor view: nothing opens
		intent.putExtra("mask", 1);
		activity = Robolectric.buildActivity(MainListCollectionActivity.class, intent).setup().get();
		idle(100);
		list = (ListView) activity.findViewById(R.id.main_list);
		row = list.findViewWithTag("1");
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	static MainListCollectionActivity open(XoneApplication app) throws Exception {
		appDefaults();
		MainListCollectionActivity activity = Robolectric.buildActivity(MainListCollectionActivity.class, listIntent(app.GetCollection("Pedidos"))).setup().get();
		idle(100);
		return activity;
	}

	@Test
	public void asfilterDrawerNarrowsRows() throws Exception {
		// The asfilter field F_CITY is tied to the CITY column of the collection.
		MainListCollectionActivity activity = open(TestApp.load(COLL.replace("</coll>",
				"<asfilter><field name=\"F_CITY\" fldname=\"CITY\"/></asfilter></coll>"), SQL));
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		assertEquals(Arrays.asList("Ana", "Luis", "Marta"), names(list));
		View drawer = activity.findViewById(R.id.asfiltercontentLayout);
		((EditText) drawer.findViewWithTag("F_CITY")).setText("Madr");
		drawer.findViewById(R.id.asfilterbutton).performClick();
		idle(100);
		assertEquals(Arrays.asList("Ana", "Marta"), names(list));
	}

	@Test
	public void asfilterDateAddStartsFromTodayInTheDeviceFormat() throws Exception {
		MainListCollectionActivity activity = open(TestApp.load(COLL.replace("</coll>", "<prop name=\"FECHA\" type=\"D\" visible=\"0\"/>"
				+ "<asfilter><field name=\"F_DESDE\" fldname=\"FECHA\" value=\"DATEADD(TODAY,1)\"/></asfilter></coll>"),
				SQL.replace("AMOUNT NUMERIC)", "AMOUNT NUMERIC, FECHA DATETIME)")));
		// Tomorrow is computed here, after the form is open, and compared in the device's date
		// format through Utils.toDeviceLocaleDate.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		TextView date = (TextView) activity.findViewById(R.id.asfiltercontentLayout).findViewWithTag("F_DESDE");
		assertEquals(Utils.toDeviceLocaleDate(activity, tomorrow), date.getText().toString());
	}

	@Test
	public void replicaOkBroadcastRefreshesList() throws Exception {
		// updateobj="Pedidos" is added to the collection node.
		MainListCollectionActivity activity = open(TestApp.load(COLL.replace("idfieldname=", "updateobj=\"Pedidos\" idfieldname="), SQL));
		ListView list = (ListView) activity.findViewById(R.id.main_list);
		// Writes the new row straight into the app's database file, so the open list learns of it
		// only when it reloads.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(xoneApp.get().getExecutionPath(), "bd/gestion.db").getPath(), null, 0);
		db.execSQL("INSERT INTO gen_Pedidos (NAME, CITY, AMOUNT) VALUES ('Zoe', 'Vigo', 5)");
		db.close();
		// The replicator's broadcast, to the manifest's XoneBroadcastReceiver: only a change to the list's table reloads it
		String sPackage = xoneApp.get().getPackageName();
		// The first broadcast names another table, and the assertion at the top of the second pass
		// checks that the list kept its three rows. The second names gen_pedidos in lower case,
		// and Zoe then shows. So the table name is matched against gen_Pedidos without regard to
		// case.
		for (String sTable : new String[]{"gen_clientes", "gen_pedidos"}) {
			assertEquals(Arrays.asList("Ana", "Luis", "Marta"), names(list));
			// The intent is limited to the app's own package and carries that package as
			// sourcePackageName, the app name "test" and the changed tables.
			xoneApp.get().sendBroadcast(new Intent("com.pelvera.replicator.replicaok").setPackage(sPackage).putExtra("sourcePackageName", sPackage)
					.putExtra("appname", "test").putStringArrayListExtra("tables", new ArrayList<String>(Arrays.asList(sTable))));
			idle(100);
		}
		assertEquals(Arrays.asList("Ana", "Luis", "Marta", "Zoe"), names(list));
		TestApp.awaitReplicaOkThreads();
	}
}
