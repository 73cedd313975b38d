package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RhinoUtilsTest {

	@Test
	public void objectWithNestedValuesKeepsEveryKeyInTheBundle() throws Exception {
		Context cx = Context.enter();
		try {
			NativeObject oData = (NativeObject) cx.evaluateString(cx.initStandardObjects(),
					"({extras: {name: 'ana', inner: {a: 1}, list: [1, 2], none: null}})", "test", 1, null);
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
