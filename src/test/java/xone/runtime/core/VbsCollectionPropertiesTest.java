package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A collection's properties (Filter, Sort, Count, Macro) used from VBScript nodes of a loaded app.
 */
@RunWith(RobolectricTestRunner.class)
public class VbsCollectionPropertiesTest {

	private static XoneDataObject loadObject(String sNodes) throws Exception {
		// Informe's table comes from the extra SQL. The script nodes go inside the coll so Informe
		// objects can run them.
		XoneApplication app = TestApp.load("<coll name=\"Informe\" sql=\"SELECT * FROM gen_Informe\" idfieldname=\"ID\">"
				+ "<prop name=\"TOTAL\" type=\"N\"/><prop name=\"FIRST\" type=\"T\"/><prop name=\"WHO\" type=\"T\"/>" + sNodes + "</coll>",
				"CREATE TABLE gen_Informe (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), TOTAL NUMERIC, FIRST TEXT, WHO TEXT)");
		return app.GetCollection("Informe").CreateObject();
	}

	private static String node(String sName, String sScript) {
		return "<" + sName + "><script language=\"vbscript\">" + sScript + "</script></" + sName + ">";
	}

	@Test
	public void filtersSortsCountsAndSetsMacro() throws Exception {
		// Filtering on Madrid leaves Ana and Marta, and NAME DESC puts Marta first. Count is 2 and
		// Item(0) is Marta.
		XoneDataObject obj = loadObject(node("oncount", "Set c = appData.GetCollection(\"Clientes\")\r\n"
				+ "c.Filter = \"CITY='Madrid'\"\r\n"
				+ "c.Sort = \"NAME DESC\"\r\n"
				+ "c.Macro(\"##WHO##\") = \"x\"\r\n"
				+ "c.LoadAll\r\n"
				+ "self(\"TOTAL\") = c.Count\r\n"
				+ "Set o = c.Item(0)\r\n"
				+ "self(\"FIRST\") = o(\"NAME\")\r\n"
				+ "self(\"WHO\") = c.Macro(\"##WHO##\")\r\n"));

		assertTrue(obj.ExecuteNode("oncount"));
		assertEquals(2, ((Number) obj.get("TOTAL")).intValue());
		assertEquals("Marta", obj.get("FIRST"));
		assertEquals("x", obj.get("WHO"));
		// The macro set from the script is on the same Clientes collection that the app hands
		// back.
		assertEquals("x", obj.getOwnerApp().GetCollection("Clientes").getMacro("##WHO##"));
	}

	@Test
	public void assigningCountIsRefused() throws Exception {
		XoneDataObject obj = loadObject(node("onset", "Set c = appData.GetCollection(\"Clientes\")\r\nc.Count = 1\r\n"));
		try {
			obj.ExecuteNode("onset");
			fail();
		} catch (Exception e) {
			// The read-only message may sit in a wrapped cause, so the whole chain is searched.
			assertTrue(String.valueOf(e), messages(e).contains("Property 'count' is read-only."));
		}
	}

	private static String messages(Throwable e) {
		// One line per throwable in the cause chain, from the outermost in.
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause())
			sb.append(t).append('\n');
		return sb.toString();
	}
}
