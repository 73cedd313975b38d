/*
 * Runs VBScript snippets through the script engine and checks what they leave on a data object.
 * RunNode loads the script into an application, runs the node, and returns the object so each test
 * can read its TOTAL and NAME properties. The tests cover loops, functions, operator precedence,
 * coercion, error handling and runtime functions. One test builds a Set statement by hand to reach
 * a named item that is not a variable.
 */
package xone.scripting.vbscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.interfaces.InvokeType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.ScriptTestApp;

@RunWith(RobolectricTestRunner.class)
public class VbsScriptTest {

	/**
	 * Wraps the script in CDATA inside an ontest node, creates an object of the Items collection
	 * and executes that node on it.
	 */
	private static XoneDataObject RunNode(String sScript) throws Exception {
		XoneDataObject obj = ScriptTestApp.Load("<ontest><script><![CDATA[" + sScript + "]]></script></ontest>")
				.GetCollection("Items").CreateObject();
		obj.ExecuteNode("ontest");
		return obj;
	}

	@Test
	public void nodeLoopsCallsFunctionsAndSetsProperties() throws Exception {
		XoneDataObject obj = RunNode(
				"Function Twice(n)\r\n"
				+ "  Twice = n * 2\r\n"
				+ "End Function\r\n"
				+ "Dim i, s\r\n"
				+ "s = 0\r\n"
				+ "For i = 1 To 4\r\n"
				+ "  s = s + Twice(i)\r\n"
				+ "Next\r\n"
				+ "self(\"TOTAL\") = s\r\n"
				+ "self(\"NAME\") = UCase(Left(\"hello world\", 5)) & \"-\" & Mid(\"abcdef\", 2, 3)\r\n");
		// Twice(1..4) gives 2+4+6+8 = 20.
		assertEquals(20, ((Number) obj.get("TOTAL")).intValue());
		// Left gives "hello", UCase makes it "HELLO", and Mid("abcdef", 2, 3) takes "bcd" from the
		// 1-based position 2.
		assertEquals("HELLO-bcd", obj.get("NAME"));
	}

	@Test
	public void runtimeFunctionsAndCreateObject() throws Exception {
		XoneDataObject obj = RunNode(
				"Dim enc, ini, b, a\r\n"
				+ "Set enc = CreateObject(\"xone.encodingutils\")\r\n"
				+ "b = enc.ToBase64(\"hola\")\r\n"
				+ "Set ini = CreateObject(\"IniParser\")\r\n"
				+ "ini.ParseFromString \"k=v1\"\r\n"
				+ "a = Split(\"x;yy;zzz\", \";\")\r\n"
				+ "self(\"NAME\") = b & \"|\" & enc.FromBase64(b) & \"|\" & ini.GetValue(\"k\") & \"|\" & Replace(Trim(\"  a-b \"), \"-\", \"+\") & \"|\" & InStr(\"abcabc\", \"ca\") & \"|\" & Len(a(2)) & UBound(a)\r\n"
				+ "self(\"TOTAL\") = Year(DateAdd(\"d\", 1, CDate(\"2024-12-31\"))) + Round(2.5) + Abs(-1)\r\n");
		// The Base64 text round-trips through FromBase64. InStr("abcabc", "ca") is 3, counted from
		// 1. Split yields x, yy, zzz, so Len(a(2)) is 3 and UBound(a) is 2, joined as "32".
		assertEquals("aG9sYQ==|hola|v1|a+b|3|32", obj.get("NAME"));
		// The day after 2024-12-31 falls in 2025, Round(2.5) is 2 and Abs(-1) is 1, giving 2028.
		assertEquals(2028, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void roundHalfGoesToTheEvenLastKeptDigit() throws Exception {
		XoneDataObject obj = RunNode("self(\"NAME\") = Round(1.25, 1) & \"|\" & Round(2.75, 1)\r\n");
		// Both halves round toward an even digit: 1.25 becomes 1.2 and 2.75 becomes 2.8.
		assertEquals("1.2|2.8", obj.get("NAME"));
	}

	@Test
	public void precedenceAndCoercion() throws Exception {
		XoneDataObject obj = RunNode(
				"self(\"TOTAL\") = 2 + 3 * 4 ^ 2 - 10 Mod 4 + 7 \\ 2 + \"5\"\r\n"
				+ "self(\"NAME\") = 1 & 2 & \"n\" & (2 + 3) * 2 - 1\r\n");
		// 4^2 = 16 and 3*16 = 48, 10 Mod 4 = 2 and 7\2 = 3. Then 2+48-2+3+"5" = 56, with the
		// string coerced to a number by +.
		assertEquals(56, ((Number) obj.get("TOTAL")).intValue());
		// & binds looser than arithmetic, so (2+3)*2-1 = 9 is computed first, giving "12n9".
		assertEquals("12n9", obj.get("NAME"));
	}

	@Test
	public void selectCaseAndExit() throws Exception {
		XoneDataObject obj = RunNode(
				"Function Kind(n)\r\n"
				+ "  Dim k\r\n"
				+ "  Select Case n\r\n"
				+ "    Case 1, 2\r\n"
				+ "      k = \"a\"\r\n"
				+ "    Case 3\r\n"
				+ "      Kind = \"b\"\r\n"
				+ "      Exit Function\r\n"
				+ "    Case Else\r\n"
				+ "      k = \"c\"\r\n"
				+ "  End Select\r\n"
				+ "  Kind = k & \"!\"\r\n"
				+ "End Function\r\n"
				+ "Sub Add(k)\r\n"
				+ "  self(\"NAME\") = self(\"NAME\") & k\r\n"
				+ "End Sub\r\n"
				+ "Dim i\r\n"
				+ "For i = 1 To 10\r\n"
				+ "  If i >= 5 Then Exit For Else Add Kind(i)\r\n"
				+ "Next\r\n"
				+ "self(\"TOTAL\") = i\r\n");
		// i = 1 and 2 add "a!", and 3 adds "b" because Exit Function skips the "!". 4 adds "c!",
		// and at 5 Exit For stops the loop.
		assertEquals("a!a!bc!", obj.get("NAME"));
		// The loop variable keeps the value it had when Exit For left the loop.
		assertEquals(5, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void onErrorResumeNextGoesOn() throws Exception {
		XoneDataObject obj = RunNode(
				"On Error Resume Next\r\n"
				+ "self.NoSuchMethod 1\r\n"
				+ "self(\"TOTAL\") = appData.Error.Number\r\n"
				+ "self(\"NAME\") = \"after\"\r\n");
		// The failing call is skipped, its error number stays readable, and the following
		// statements still run.
		assertEquals("after", obj.get("NAME"));
		assertTrue(((Number) obj.get("TOTAL")).intValue() != 0);
	}

	@Test
	public void errorsAreReportedWithTheirLine() throws Exception {
		try {
			RunNode("Dim a\r\na = 1\r\nNoSuchSub a\r\na = 2\r\n");
			fail("runtime error expected");
		} catch (XoneScriptException e) {
			// lines are counted from 0
			assertEquals(2, e.getLine());
		}
		try {
			// The If block has no End If, so parsing fails at some line after the first.
			RunNode("Dim a\r\nIf a = 1 Then\r\na = 2\r\n");
			fail("syntax error expected");
		} catch (XoneScriptException e) {
			assertTrue(e.getLine() > 0);
		}
	}

	@Test
	public void replaceFormatAndArithmeticFunctions() throws Exception {
		XoneDataObject obj = RunNode(
				"self(\"NAME\") = Replace(\"abcabc\", \"b\", \"x\", 2) & \"|\" & Replace(\"abcabc\", \"b\", \"x\", 1, 1) & \"|\" & Replace(\"abcabc\", \"b\", \"x\", 3, -1)"
				+ " & \"|\" & FormatNumber(2.9, 0) & \"|\" & FormatDateTime(DateAdd(\"d\", 1, CDate(\"1993-04-18\")), 1)\r\n"
				+ "self(\"TOTAL\") = 100 ^ 1.5 + 10 / \"4\" + Abs(\"-2.5\")\r\n");
		// Replace with a start of 2 drops the part before it: "bcabc" becomes "xcaxc". A count of
		// 1 replaces only the first match. Start 3 with count -1 replaces every match in "cabc".
		// FormatNumber(2.9, 0) rounds to 3.
		assertEquals("xcaxc|axcabc|caxc|3|Monday, April 19, 1993", obj.get("NAME"));
		// 100^1.5 = 1000, 10/"4" = 2.5 and Abs("-2.5") = 2.5, so the total is 1005.
		assertEquals(1005.0, ((Number) obj.get("TOTAL")).doubleValue(), 1e-9);
	}

	@Test
	public void dimArraysReachTheirUpperBound() throws Exception {
		XoneDataObject obj = RunNode(
				"Dim a(2), m(1, 3), s\r\n"
				+ "a(2) = \"c\"\r\n"
				+ "m(1, 3) = 7\r\n"
				+ "s = Split(\"x;y\", \";\")\r\n"
				+ "s = 5\r\n"
				+ "self(\"NAME\") = a(2) & UBound(a) & UBound(m, 2)\r\n"
				+ "self(\"TOTAL\") = m(1, 3) + s\r\n");
		// Dim a(2) allows indices 0 to 2, and UBound(m, 2) reads the second dimension's bound, 3.
		assertEquals("c23", obj.get("NAME"));
		// s first holds an array and then the number 5, so 7 + 5 = 12.
		assertEquals(12, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void forLoopCountsDownWithNegativeStep() throws Exception {
		XoneDataObject obj = RunNode(
				"Dim i, s\r\n"
				+ "s = 0\r\n"
				+ "For i = 3 To 1 Step -1\r\n"
				+ "  s = s * 10 + i\r\n"
				+ "Next\r\n"
				+ "self(\"TOTAL\") = s\r\n");
		// i runs 3, 2, 1, so s becomes 3, then 32, then 321.
		assertEquals(321, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void untilLoopsTakeASingleVariableAsCondition() throws Exception {
		XoneDataObject obj = RunNode(
				"Dim i, t, done\r\n"
				+ "i = 0\r\n"
				+ "t = 0\r\n"
				+ "done = False\r\n"
				+ "Do\r\n"
				+ "  i = i + 1\r\n"
				+ "  If i = 3 Then done = True\r\n"
				+ "Loop Until done\r\n"
				+ "done = False\r\n"
				+ "Do Until done\r\n"
				+ "  t = t + 1\r\n"
				+ "  If t = 2 Then done = True\r\n"
				+ "Loop\r\n"
				+ "self(\"TOTAL\") = i * 10 + t\r\n");
		// Loop Until tests after the body and leaves i at 3. Do Until tests before it and leaves t
		// at 2, so 3*10 + 2 = 32.
		assertEquals(32, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void setAssignsThroughTheDefaultMethodOfAnObjectThatIsNoVariable() throws Exception {
		// "box" is registered as a named item, not a script variable, so Set must reach it through
		// its default method.
		XoneApplication app = ScriptTestApp.Load("");
		final Object[] aSet = new Object[2];
		app.SetNamedItem(new XoneVBSItem("box", null, app) {
			public Object Invoke(String name, int callType, Object[] args) { aSet[0] = name + callType; aSet[1] = args[0]; return null; }
			public Object GetPropertyManager(String name, Object[] args) { return null; }
			public String getDefaultMethod() { return "Value"; }
		});
		// Builds the assignment tree by hand, with the target variable box and the value "x", then
		// wraps it in a VbsSet.
		VbsAssign assign = new VbsAssign(0);
		assign.SetLExp(new VbsVar("box", 0));
		assign.SetRExp(new VbsVariant("x", 0));
		new VbsSet(assign, 0).Execute(app);
		// The recorded name joined with the call type shows that Value was invoked as a property
		// set.
		assertEquals("Value" + InvokeType.INVOKE_TYPE_PROPERTY_SET, aSet[0]);
		assertEquals("x", aSet[1]);
	}

	@Test
	public void assignsTheApplicationDatemask() throws Exception {
		XoneDataObject obj = RunNode(
				"appData.Datemask = \"dmy\"\r\n"
				+ "self(\"NAME\") = appData.Datemask\r\n");
		assertEquals("dmy", obj.get("NAME"));
	}

	@Test
	public void variantToStringTruncatesAnAfternoonDateToTheDay() throws Exception {
		XoneDataObject obj = RunNode(
				"Dim d\r\n"
				+ "d = CDate(\"2024-10-05 15:30:00\")\r\n"
				+ "self(\"NAME\") = appData.GetCollection(\"Items\").VariantToString(d, 1) & \"|\" & appData.GetCollection(\"Items\").VariantToString(d, 4)\r\n");
		// The 15:30 time is dropped in the first form. The second form gives the last second of
		// that same day.
		assertEquals("'2024-10-05'|'2024-10-05 23:59:59'", obj.get("NAME"));
	}
}
