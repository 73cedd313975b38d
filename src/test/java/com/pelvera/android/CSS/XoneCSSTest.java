/*
 * Checks XoneCSS.hasValueChanged, which compares the text typed into a control with the value
 * stored in its field. The test loads an app with one collection holding a two-decimal numeric
 * field and builds a text-box format for that field on a new object. The check is run once while
 * the field is empty and once after a value is stored.
 */
package com.pelvera.android.CSS;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The comparison of a control's typed text with its field's stored value, on an object of the
 * test app.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneCSSTest {

	@Test
	public void numberTypedIntoEmptyNumericFieldIsAChange() throws Exception {
		// The app has one collection, Pedidos, whose AMOUNT property is of type N2 and maps to a
		// NUMERIC column.
		XoneApplication app = TestApp.load("<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_Pedidos\" idfieldname=\"ID\">"
				+ "<prop name=\"AMOUNT\" type=\"N2\" title=\"Amount\"/></coll>",
				"CREATE TABLE gen_Pedidos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), AMOUNT NUMERIC)");
		XoneDataObject obj = app.GetCollection("Pedidos").CreateObject();
		XoneCSSTextBox format = new XoneCSSTextBox(obj, "AMOUNT", 0);
		// A newly created object has nothing stored in AMOUNT, so any number typed counts as a
		// change.
		assertTrue(XoneCSS.hasValueChanged(obj, format, "5"));

		obj.put("AMOUNT", 10);
		// The stored 10 and the typed "10.00" must compare as numbers, so the field's two-decimal
		// display of the same value is not a change.
		assertFalse(XoneCSS.hasValueChanged(obj, format, "10.00"));
	}
}
