package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;

@RunWith(RobolectricTestRunner.class)
public class XoneDataObjectTest {

	@Test
	public void savesStringKeyWithObjectPrefix() throws Exception {
		// object-prefix "usr" replaces the app's "gen" for this table. With stringkey, Save fills
		// the string ID itself.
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
		// The mover node's script sets CITY on the object running it. The object is not saved, so
		// it stays dirty.
		XoneApplication app = TestApp.load("<coll name=\"Visitas\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\" objname=\"Clientes\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"CITY\" type=\"T\"/>"
				+ "<mover><action type=\"runscript\"><script language=\"VBScript\">self(\"CITY\") = \"Toledo\"</script></action></mover>"
				+ "</coll>", null);

		XoneDataObject obj = app.GetCollection("Visitas").GetObject("NAME", "Ana");
		assertTrue(obj.ExecuteNode("mover"));
		assertEquals("Toledo", obj.get("CITY"));
		assertTrue(obj.getDirty());
		// Running a node that isn't in the mappings returns false rather than throwing.
		assertFalse(obj.ExecuteNode("missing"));
	}

	@Test
	public void reportsChangesToViewModel() throws Exception {
		XoneDataObject obj = TestApp.load().GetCollection("Clientes").GetObject("NAME", "Ana");
		XOneViewModel vm = new XOneViewModel();
		obj.setViewModel(vm);
		obj.put("CITY", "Vigo");
		// This puts NAME back to its current value. The last change reported must still be CITY.
		obj.put("NAME", "Ana");
		// LiveData values posted to the main looper are only delivered after it is idled.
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
		// The scripts work on Clientes through appData, not on the Altas object that runs them.
		obj.ExecuteNode("alta");
		assertEquals(1, countPepe(app));
		obj.ExecuteNode("baja");
		assertEquals(0, countPepe(app));
	}

	private static long countPepe(XoneApplication app) {
		// This opens the file directly, read-only, so it counts only rows the script's save has
		// written.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getAppPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM gen_Clientes WHERE NAME='Pepe' AND CITY='Lugo'", null);
		} finally {
			db.close();
		}
	}
}
