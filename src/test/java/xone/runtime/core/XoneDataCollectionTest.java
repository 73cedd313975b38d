/*
 * Exercises data collections against a Clientes table that starts with three rows: Ana and Marta
 * in Madrid, and Luis in Sevilla. The tests cover create, save, reload, filter, sort and delete.
 * They also cover macro expansion into SQL, mapped SQL with ORDER BY and UNION, ids past the int
 * range, stylesheet attributes, node lookup, and in-memory sorting and searching. Each test builds
 * its app through TestApp, passing extra mappings and SQL where needed.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XoneDataCollectionTest {

	@Test
	public void createsSavesReloadsAndDeletes() throws Exception {
		XoneApplication app = TestApp.logon();

		XoneDataCollection coll = app.GetCollection("Clientes");
		XoneDataObject obj = coll.CreateObject();
		obj.put("NAME", "Pepe");
		obj.put("CITY", "Bilbao");
		obj.put("AMOUNT", "7");
		assertTrue(obj.Save());
		coll.AddItem(obj);
		long nId = obj.getId();
		assertTrue(nId > 3);

		XoneDataObject loaded = app.GetCollection("Clientes").GetObject("ID", nId);
		assertNotNull(loaded);
		assertEquals("Pepe", loaded.get("NAME"));
		// AMOUNT was put as the string 7 yet reads back from the database as a Number.
		assertEquals(7.0, ((Number) loaded.get("AMOUNT")).doubleValue(), 0.001);

		loaded.put("CITY", "Vigo");
		assertTrue(loaded.Save());
		// GetCollection hands back the same instance, so the filters set on coll below are what
		// later lookups see.
		assertSame(coll, app.GetCollection("Clientes"));
		coll.setFilter("CITY='Vigo'");
		assertTrue(coll.LoadAll());
		assertEquals(1, coll.getCount());
		assertEquals("Pepe", coll.get(0).get("NAME"));

		// Madrid holds Marta and Ana, and NAME DESC puts Marta before Ana.
		coll.setFilter("CITY='Madrid'");
		coll.setSort("NAME DESC");
		assertTrue(coll.LoadAll());
		assertEquals(2, coll.getCount());
		assertEquals("Marta", coll.get(0).get("NAME"));

		coll.setFilter("CITY='Vigo'");
		assertTrue(coll.LoadAll());
		// Deleting by object id string also drops the item from the loaded list, so the count
		// falls to 0 without a reload and the ID lookup finds nothing.
		assertTrue(coll.DeleteItem(coll.get(0).GetObjectIdString()));
		assertEquals(0, coll.getCount());
		assertNull(coll.GetObject("ID", nId));
		// An empty filter brings back every row, which is the starting three again once Pepe is
		// gone.
		coll.setFilter("");
		assertTrue(coll.LoadAll());
		assertEquals(3, coll.getCount());
	}

	@Test
	public void expandsMacrosIntoSql() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Ciudad\" sql=\"SELECT * FROM gen_Clientes WHERE CITY=##TOWN##\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/></coll>", null);

		// The value carries its own quotes because the macro text goes into the SQL as it stands,
		// giving CITY='Sevilla'.
		app.setGlobalMacro("##TOWN##", "'Sevilla'");
		XoneDataCollection town = app.GetCollection("Ciudad");
		assertTrue(town.LoadAll());
		assertEquals(1, town.getCount());
		assertEquals("Luis", town.get(0).get("NAME"));

		XoneDataCollection coll = app.GetCollection("Clientes");
		// A collection macro also expands inside the filter, giving AMOUNT>15, which Marta and
		// Luis meet.
		coll.setMacro("##MIN##", "15");
		coll.setFilter("AMOUNT>##MIN##");
		assertTrue(coll.LoadAll());
		assertEquals(2, coll.getCount());
	}

	@Test
	public void expandsTheMonthMacroAsTheCalendarMonth() throws Exception {
		// Calendar.MONTH counts from 0, so March gives 2 + 1 = 3; the inserted row uses this
		// value, so ##MONTH## must expand to the 1-based month.
		int nMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		XoneApplication app = TestApp.load("<coll name=\"DelMes\" sql=\"SELECT * FROM gen_Clientes WHERE CITY='Mes' AND AMOUNT=##MONTH##\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/></coll>", "INSERT INTO gen_Clientes (NAME, CITY, AMOUNT) VALUES ('Eva', 'Mes', " + nMonth + ")");
		XoneDataCollection coll = app.GetCollection("DelMes");
		assertTrue(coll.LoadAll());
		assertEquals(1, coll.getCount());
		assertEquals("Eva", coll.get(0).get("NAME"));
	}

	@Test
	public void keepsOrderByAndUnionOfItsSql() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"PorNombre\" sql=\"SELECT * FROM gen_Clientes ORDER BY NAME DESC\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/></coll>"
				+ "<coll name=\"Ambas\" sql=\"SELECT ID, NAME FROM gen_Clientes WHERE CITY='Madrid' UNION SELECT ID, NAME FROM gen_Clientes WHERE AMOUNT&gt;15\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/></coll>", null);

		XoneDataCollection byName = app.GetCollection("PorNombre");
		assertTrue(byName.LoadAll());
		// ORDER BY in the mapped SQL survives loading, so Marta comes first with no sort set.
		assertEquals("Marta", byName.get(0).get("NAME"));

		// Marta is in both parts; UNION lists her once
		XoneDataCollection both = app.GetCollection("Ambas");
		// Luis is the other row above 15, so the union covers all three rows.
		assertTrue(both.LoadAll());
		assertEquals(3, both.getCount());
	}

	@Test
	public void expandsAnIdListMacroWithIdsBeyondTheIntRange() throws Exception {
		// The id 5000000000 is past Integer.MAX_VALUE (2147483647); the test expects the id-list
		// node to fill ##LIST## from its query, turning ##IDS## into ID IN (5000000000).
		XoneApplication app = TestApp.load("<coll name=\"Lejanos\" sql=\"SELECT * FROM gen_Clientes WHERE ##IDS##\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><macro name=\"##IDS##\">"
				+ "<Node name=\"id-list\" mask=\"ID IN (##LIST##)\" sql=\"SELECT ID AS N FROM gen_Clientes WHERE CITY='Lejos'\"/></macro></coll>",
				"INSERT INTO gen_Clientes (ID, NAME, CITY) VALUES (5000000000, 'Eva', 'Lejos')");
		XoneDataCollection coll = app.GetCollection("Lejanos");
		assertTrue(coll.LoadAll());
		assertEquals(1, coll.getCount());
		assertEquals("Eva", coll.get(0).get("NAME"));
	}

	@Test
	public void savesObjectWithoutValues() throws Exception {
		XoneDataCollection coll = TestApp.load().GetCollection("Clientes");
		XoneDataObject obj = coll.CreateObject();
		// Saving with no values set still succeeds and assigns an id that can be looked up.
		assertTrue(obj.Save());
		assertNotNull(coll.GetObject("ID", obj.getId()));
	}

	@Test
	public void readsAttributesFromStylesheets() throws Exception {
		File dir = TestApp.write("<coll name=\"Fichas\" class=\"wide\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\" class=\"red\"/></coll>", null);
		File fMappings = new File(dir, "mappings.xml");
		String sMappings = new String(Files.readAllBytes(fMappings.toPath()), "UTF-8");
		// The include goes in front of the existing collprops element; without that tag the
		// replace would change nothing and the assertions would fail.
		Files.write(fMappings.toPath(), sMappings.replace("<collprops>", "<include file=\"styles.css\" language=\"css\"/><collprops>").getBytes("UTF-8"));
		Files.write(new File(dir, "styles.css").toPath(), "coll.wide { width: 90; }\nprop.red:T { forecolor: #FF0000; }\n".getBytes("UTF-8"));

		XoneDataCollection coll = TestApp.load(dir).GetCollection("Fichas");
		assertEquals("90", coll.CollPropertyValue("width"));
		assertEquals("#FF0000", coll.FieldPropertyValue("NAME", "forecolor"));
	}

	@Test
	public void getNodeReturnsTheFrameAfterAContentsNode() throws Exception {
		XoneDataCollection coll = TestApp.load("<coll name=\"Fichas\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><contents name=\"Lineas\"/><frame name=\"Cabecera\"/></coll>", null).GetCollection("Fichas");
		// GetNode finds the frame element even though a contents node lies between it and the
		// props.
		assertEquals("Cabecera", coll.GetNode("frame").getAttrValue("name"));
	}

	@Test
	public void sortsLoadedItemsDescending() throws Exception {
		XoneDataCollection coll = TestApp.load().GetCollection("Clientes");
		assertTrue(coll.LoadAll());
		// Ascending CITY puts both Madrid rows before Sevilla's Luis, and NAME desc then orders
		// Marta ahead of Ana.
		coll.doSort("CITY, NAME desc");
		assertEquals("Marta", coll.get(0).get("NAME"));
		assertEquals("Ana", coll.get(1).get("NAME"));
		assertEquals("Luis", coll.get(2).get("NAME"));
	}

	@Test
	public void searchesAnIndexOrPersistedDataOfOneProperty() throws Exception {
		XoneDataCollection coll = TestApp.load().GetCollection("Clientes");
		assertTrue(coll.LoadAll());
		// The index covers NAME, and searching Lu leaves only Luis in the list.
		coll.createSearchIndex("NAME");
		coll.doSearch("Lu");
		assertEquals(1, coll.getCount());
		assertEquals("Luis", coll.get(0).get("NAME"));

		coll.doSearch("");
		// After the name search is cleared, CITY is persisted under the name Datos;
		// content='Madrid' keeps the two Madrid rows, with Marta second.
		coll.createPersistData("Datos", new String[]{"CITY"});
		coll.doSearch("Datos", "content='Madrid'");
		assertEquals(2, coll.getCount());
		assertEquals("Marta", coll.get(1).get("NAME"));
	}

	@Test
	public void readsStylesheetRulesWithBlanksBeforeTheColon() throws Exception {
		File dir = TestApp.write("<coll name=\"Fichas\" class=\"wide\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\" class=\"red\"/></coll>", null);
		File fMappings = new File(dir, "mappings.xml");
		String sMappings = new String(Files.readAllBytes(fMappings.toPath()), "UTF-8");
		Files.write(fMappings.toPath(), sMappings.replace("<collprops>", "<include file=\"styles.css\" language=\"css\"/><collprops>").getBytes("UTF-8"));
		// A blank between key and colon, and a colon on the line after the key
		Files.write(new File(dir, "styles.css").toPath(), "coll.wide { width : 90; }\nprop.red:T {\n forecolor\n : #FF0000;\n}\n".getBytes("UTF-8"));

		// Both rules parse as in readsAttributesFromStylesheets despite the spacing, giving the
		// same values.
		XoneDataCollection coll = TestApp.load(dir).GetCollection("Fichas");
		assertEquals("90", coll.CollPropertyValue("width"));
		assertEquals("#FF0000", coll.FieldPropertyValue("NAME", "forecolor"));
	}
}
