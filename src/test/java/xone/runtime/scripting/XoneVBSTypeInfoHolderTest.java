/*
 * Checks how XoneVBSTypeInfoHolder judges argument counts against the parameters added with
 * AddParam.
 */
package xone.runtime.scripting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;

@RunWith(RobolectricTestRunner.class)
public class XoneVBSTypeInfoHolderTest {

	@Test
	public void aParamArrayTakesMoreArgumentsThanDeclared() {
		XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("SetRestriction", RuntimeTypeInfoType.RTTI_FUNCTION);
		info.AddParam("restriction", RuntimeParameterType.RTTI_PARAM_STRING, false);
		info.AddParam("options", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
		// Two parameters are declared, yet four arguments are accepted because the last one is of
		// array type.
		assertTrue(info.SupportsParamCount(4));

		XoneVBSTypeInfoHolder plain = new XoneVBSTypeInfoHolder("ClearRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
		plain.AddParam("restriction", RuntimeParameterType.RTTI_PARAM_STRING, false);
		// With one string parameter and no array, one argument more than declared is refused.
		assertFalse(plain.SupportsParamCount(2));
	}
}
