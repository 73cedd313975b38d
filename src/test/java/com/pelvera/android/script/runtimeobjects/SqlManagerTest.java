/*
 * Drives the SqlManager script object from JavaScript against the test app's gestion.db. It then
 * checks the writes through the app's own Clientes collection, and checks that close leaves the
 * app's connection working.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

@RunWith(RobolectricTestRunner.class)
public class SqlManagerTest {

	@Test
	public void runsRawSql() throws Exception {
		XoneApplication app = TestApp.load();
		// whereArguments and doRawQuery's trailing argument bind the ? placeholders in order. The
		// script's last expression, n, is what the test reads as RunScript's result.
		Object nCount = app.RunScript("sqltest", "javascript",
				"var sm = createObject(\"SqlManager\");\n"
				+ "sm.openDatabase({ databasePath: \"gestion.db\" });\n"
				+ "sm.insert({ tableName: \"gen_Clientes\", fields: { NAME: \"Rosa\", CITY: \"Sevilla\" } });\n"
				+ "sm.update({ tableName: \"gen_Clientes\", whereClause: \"NAME=?\", whereArguments: [\"Ana\"], fields: { CITY: \"Sevilla\" } });\n"
				+ "sm.delete({ tableName: \"gen_Clientes\", whereClause: \"NAME=?\", whereArguments: [\"Marta\"] });\n"
				+ "var c = sm.doRawQuery(\"SELECT NAME FROM gen_Clientes WHERE CITY=? ORDER BY NAME\", \"Sevilla\");\n"
				+ "var n = c.getCount();\n"
				+ "c.close();\n"
				+ "sm.close();\n"
				+ "n;\n", null);
		assertEquals(3, ((Number) nCount).intValue());

		XoneDataCollection coll = app.GetCollection("Clientes");
		// Reading the same count through the Clientes collection shows the raw writes reached the
		// table the app itself loads.
		coll.setFilter("CITY='Sevilla'");
		coll.LoadAll();
		assertEquals(3, coll.getCount());
	}

	@Test
	public void closeLeavesTheSharedConnectionOpen() throws Exception {
		XoneApplication app = TestApp.load();
		XoneDataCollection coll = app.GetCollection("Clientes");
		coll.LoadAll();
		// This count is taken before the script runs, so the reload below can be compared with it.
		long nCount = coll.getCount();
		app.RunScript("sqltest", "javascript",
				"var sm = createObject(\"SqlManager\");\n"
				+ "sm.openDatabase({ databasePath: \"gestion.db\", useExistingConnection: true });\n"
				+ "sm.close();\n", null);

		// Clear then LoadAll queries the table again over the app's connection. Had close shut
		// that shared connection, this reload could not return the earlier count.
		coll.Clear();
		coll.LoadAll();
		assertEquals(nCount, coll.getCount());
	}
}
