/*
 * Checks that building a virtual search database from a data collection still indexes the records
 * when one of them leaves its date field unset. The test loads a collection definition, fills two
 * objects, passes them to CollectionHelpers.createVirtualDatabase and then searches the same
 * database by name.
 */
package xone.runtime.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Vector;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSearchHelperTest {

	@Test
	public void recordWithEmptyDateIsStillIndexed() throws Exception {
		XoneDataCollection coll = TestApp.load("<coll name=\"Agenda\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"CITY\" type=\"T\"/><prop name=\"FECHA\" type=\"D\"/></coll>", null).GetCollection("Agenda");
		XoneDataObject ana = coll.CreateObject();
		ana.put("NAME", "Ana");
		ana.put("CITY", "Madrid");
		XoneDataObject luis = coll.CreateObject();
		luis.put("NAME", "Luis");
		luis.put("CITY", "Sevilla");
		luis.put("FECHA", "05/03/2024");
		Vector<XoneDataObject> records = new Vector<>();
		records.add(ana);
		records.add(luis);

		// The field groups are "NAME,CITY" and "FECHA", so ana's empty FECHA is met while her
		// record is being indexed, before luis is reached.
		CollectionHelpers.createVirtualDatabase(RuntimeEnvironment.getApplication(), "agenda", "busqueda", coll, new String[] { "NAME,CITY", "FECHA" }, records, 1);
		// Only luis lives in Sevilla, and he sits at index 1 of records, so the single hit shows
		// the record after the empty date was indexed too.
		assertEquals(Collections.singletonList(1), CollectionHelpers.doSearch(RuntimeEnvironment.getApplication(), "agenda", "busqueda", "Sevilla"));
	}
}
