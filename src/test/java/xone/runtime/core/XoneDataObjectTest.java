package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;

@RunWith(RobolectricTestRunner.class)
public class XoneDataObjectTest {

	@Test
	public void savesStringKeyWithObjectPrefix() throws Exception {
		// With stringkey the ID column is VARCHAR. No ID is put, so Save has to fill it with a
		// generated string.
		XoneApplication app = TestApp.load("<coll name=\"Notas\" sql=\"SELECT * FROM usr_Notas\" idfieldname=\"ID\" stringkey=\"true\" object-prefix=\"usr\">"
				+ "<prop name=\"TEXT\" type=\"T\"/></coll>", "CREATE TABLE usr_Notas (ID VARCHAR(40) PRIMARY KEY, TEXT TEXT)");

		XoneDataObject obj = app.GetCollection("Notas").CreateObject();
		obj.put("TEXT", "hola");
		assertTrue(obj.Save());
		String sId = (String) obj.get("ID");
		assertNotNull(sId);

		XoneDataObject loaded = app.GetCollection("Notas").GetObject("ID", sId);
		assertEquals("hola", loaded.get("TEXT"));
	}

	@Test
	public void runsCollectionNode() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Visitas\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\" objname=\"Clientes\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"CITY\" type=\"T\"/>"
				+ "<mover><action type=\"runscript\"><script language=\"VBScript\">self(\"CITY\") = \"Toledo\"</script></action></mover>"
				+ "</coll>", null);

		XoneDataObject obj = app.GetCollection("Visitas").GetObject("NAME", "Ana");
		// The script changes the value only in memory, which leaves the object dirty. A node name
		// the collection lacks returns false.
		assertTrue(obj.ExecuteNode("mover"));
		assertEquals("Toledo", obj.get("CITY"));
		assertTrue(obj.getDirty());
		assertFalse(obj.ExecuteNode("missing"));
	}

	@Test
	public void dateFieldsTakeDayFirstText() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Citas\" sql=\"SELECT * FROM gen_Citas\" idfieldname=\"ID\">"
				+ "<prop name=\"FECHA\" type=\"D\"/><prop name=\"ENTRADA\" type=\"D\"/>"
				+ "<fijar><script language=\"VBScript\">self(\"FECHA\") = \"05-03-2024\"\r\nself(\"ENTRADA\") = \"05/03/2024 14:30:00\"</script></fijar>"
				+ "</coll>", "CREATE TABLE gen_Citas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), FECHA DATETIME, ENTRADA DATETIME)");

		XoneDataObject obj = app.GetCollection("Citas").CreateObject();
		// The script's dates are day first: 05-03-2024 must read as 5 March 2024, and a date
		// without a time falls at midnight.
		assertTrue(obj.ExecuteNode("fijar"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		assertEquals("2024-03-05 00:00", sdf.format(((Calendar) obj.get("FECHA")).getTime()));
		assertEquals("2024-03-05 14:30", sdf.format(((Calendar) obj.get("ENTRADA")).getTime()));
	}

	@Test
	public void reportsChangesToViewModel() throws Exception {
		XoneDataObject obj = TestApp.load().GetCollection("Clientes").GetObject("NAME", "Ana");
		XOneViewModel vm = new XOneViewModel();
		obj.setViewModel(vm);
		obj.put("CITY", "Vigo");
		// Putting the value NAME already holds is expected not to count as a change, so the last
		// field reported stays CITY.
		obj.put("NAME", "Ana");
		// Runs what was queued on the main looper, so the view model's value is delivered before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		DataObjectHolder holder = vm.getLiveData().getValue();
		assertEquals("CITY", holder.getFieldName());
		assertSame(obj, holder.getDataObject());
	}

	@Test
	public void javascriptNodeSavesFindsAndDeletesObject() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Altas\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\" objname=\"Clientes\">"
				+ "<alta><script language=\"javascript\">var o = appData.GetCollection('Clientes').createObject();"
				+ " o.setValue('NAME', 'Pepe'); o.setValue('CITY', 'Lugo'); o.save();</script></alta>"
				+ "<baja><script language=\"javascript\">appData.GetCollection('Clientes').findObject(\"NAME='Pepe'\").deleteObject();</script></baja>"
				+ "</coll>", null);

		XoneDataObject obj = app.GetCollection("Altas").CreateObject();
		// The nodes' return values go unchecked; the rows are counted straight from the database
		// file instead.
		obj.ExecuteNode("alta");
		assertEquals(1, countPepe(app));
		obj.ExecuteNode("baja");
		assertEquals(0, countPepe(app));
	}

	@Test
	public void browsedItemShowsTheRowItStandsOn() throws Exception {
		XoneDataCollection coll = TestApp.load(null, "INSERT INTO gen_Clientes (NAME) VALUES ('Pedro')").GetCollection("Clientes");
		// StartBrowse stands on the first row, so two moves reach Marta, the third seeded row. The
		// next move reaches Pedro, inserted after the seed.
		assertTrue(coll.StartBrowse());
		assertTrue(coll.MoveNext());
		assertTrue(coll.MoveNext());
		XoneDataObject obj = coll.getCurrentItem();
		assertEquals("Marta", obj.get("NAME"));
		obj.put("CITY", "Toledo");
		assertTrue(coll.MoveNext());
		obj = coll.getCurrentItem();
		assertEquals("Pedro", obj.get("NAME"));
		// The CITY put on Marta must not show on Pedro, whose CITY was never set. MAP_SYS_ORDER 3
		// is his zero-based place.
		assertNull(obj.get("CITY"));
		assertEquals(3, ((Number) obj.get("MAP_SYS_ORDER")).intValue());
		coll.EndBrowse();
	}

	private static long countPepe(XoneApplication app) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getAppPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM gen_Clientes WHERE NAME='Pepe' AND CITY='Lugo'", null);
		} finally {
			db.close();
		}
	}
}
