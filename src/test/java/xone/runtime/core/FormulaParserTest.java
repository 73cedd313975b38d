package xone.runtime.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.scripting.ScriptTestApp;

@RunWith(RobolectricTestRunner.class)
public class FormulaParserTest {

	@Test
	public void formulaPropertiesAreEvaluatedFromTheObjectFields() throws Exception {
		XoneDataCollection coll = ScriptTestApp.Load(
				"<prop name=\"PRICE\" type=\"N\"/><prop name=\"QTY\" type=\"N\"/>"
				+ "<prop name=\"AMOUNT\" type=\"N\" formula=\"PRICE*QTY+1\"/>"
				+ "<prop name=\"SPREAD\" type=\"N\" formula=\"(PRICE-QTY)/(QTY+4)\"/>"
				+ "<prop name=\"NET\" type=\"N\" formula=\"PRICE-QTY*2-1\"/>"
				+ "<prop name=\"ROWS\" type=\"N\" formula=\"SELECT COUNT(*) AS N FROM gen_items\"/>").GetCollection("Items");
		XoneDataObject obj = coll.CreateObject();
		obj.put("PRICE", 10);
		obj.put("QTY", 3);
		// 10*3+1 = 31.
		assertEquals(31, ((Number) obj.get("AMOUNT")).intValue());
		// (10-3)/(3+4) = 1.
		assertEquals(1, ((Number) obj.get("SPREAD")).intValue());
		// precedence when the looser operator comes first, and left to right at one level
		assertEquals(3, ((Number) obj.get("NET")).intValue());
		obj.put("QTY", 4);
		// The formula is worked out again on each read: 10*4+1 = 41.
		assertEquals(41, ((Number) obj.get("AMOUNT")).intValue());

		XoneDataObject saved = coll.CreateObject();
		saved.put("NAME", "a");
		saved.Save();
		// The formula runs SQL over the table; only the saved row counts, because obj itself is
		// never saved.
		assertEquals(1, ((Number) obj.get("ROWS")).intValue());
	}

	@Test
	public void spacedFormulasAndSingleFieldFormulas() throws Exception {
		XoneDataCollection coll = ScriptTestApp.Load(
				"<prop name=\"PRICE\" type=\"N\"/><prop name=\"QTY\" type=\"N\"/>"
				+ "<prop name=\"AMOUNT\" type=\"N\" formula=\"PRICE + QTY * 2\"/>"
				+ "<prop name=\"COST\" type=\"N\" formula=\"PRICE\"/>").GetCollection("Items");
		XoneDataObject obj = coll.CreateObject();
		obj.put("PRICE", 10);
		obj.put("QTY", 3);
		// Spaces are ignored and * binds tighter: 10+3*2 = 16.
		assertEquals(16, ((Number) obj.get("AMOUNT")).intValue());
		assertEquals(10, ((Number) obj.get("COST")).intValue());
	}

	@Test
	public void formulaWithDecimalNumberIsEvaluated() throws Exception {
		XoneDataCollection coll = ScriptTestApp.Load(
				"<prop name=\"PRICE\" type=\"N\"/>"
				+ "<prop name=\"GROSS\" type=\"N2\" formula=\"PRICE*1.5\"/>").GetCollection("Items");
		XoneDataObject obj = coll.CreateObject();
		obj.put("PRICE", 10);
		// A decimal literal in the formula: 10*1.5 = 15.0.
		assertEquals(15.0, ((Number) obj.get("GROSS")).doubleValue(), 0.001);
	}
}
