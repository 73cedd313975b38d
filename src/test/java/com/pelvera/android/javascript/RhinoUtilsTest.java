/*
 * Checks that RhinoUtils.SafeGetNativeObjectAsBundle turns the script object under the "extras"
 * key into a Bundle in which a string stays a string, a nested object and an array become JSON
 * text, and a null becomes the text "null".
 */
package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RhinoUtilsTest {

	@Test
	public void objectWithNestedValuesKeepsEveryKeyInTheBundle() throws Exception {
		// Rhino contexts are bound to the current thread; exit runs in finally so a failing
		// assertion still releases it.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			Scriptable oExtras = cx.newObject(scope), oInner = cx.newObject(scope);
			oInner.put("a", oInner, 1);
			oExtras.put("name", oExtras, "ana");
			oExtras.put("inner", oExtras, oInner);
			oExtras.put("list", oExtras, cx.newArray(scope, new Object[]{1, 2}));
			oExtras.put("none", oExtras, null);
			NativeObject oData = (NativeObject) cx.newObject(scope);
			oData.put("extras", oData, oExtras);
			// The nested object comes back as a JSON string, read here with JSONObject to check
			// its "a" value.
			Bundle bData = RhinoUtils.SafeGetNativeObjectAsBundle(oData, "extras", null);
			assertEquals("ana", bData.get("name"));
			assertEquals(1, new JSONObject((String) bData.get("inner")).getInt("a"));
			assertEquals("[1,2]", bData.get("list"));
			assertEquals("null", bData.get("none"));
		} finally {
			Context.exit();
		}
	}
}
