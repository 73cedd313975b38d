package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.develop.debugging.XoneDebugCommands;
import xone.runtime.scripting.ScriptTestApp;

/**
 * The VBScript debugger as the debug client drives it once the load has run runDebugguerIfNeeded:
 * break on the next instruction, a breakpoint by module and line (lines count from 0), free run.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneDebuggerTest {

	private static String Ask(XoneApplication app, int nCommand) {
		byte[] reply = app.ProcessDebuggingCommand(nCommand, null);
		return reply == null ? null : new String(reply);
	}

	/** Waits until the script stops, and gives the line it stopped at. */
	private static String WaitForStop(XoneApplication app) throws InterruptedException {
		// Polls for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && !app.getBreakPending(); i++)
			Thread.sleep(50);
		assertTrue("the script doesn't stop", app.getBreakPending());
		// A short pause after the break flag is set, before the current line is read.
		Thread.sleep(200);
		return Ask(app, XoneDebugCommands.GetCurrentCodeLine);
	}

	@Test
	public void breakpointStopsTheScriptUntilFreeRun() throws Exception {
		final XoneApplication app = ScriptTestApp.Load("<ontest><script><![CDATA[self(\"NAME\") = \"one\"\r\nself(\"TOTAL\") = 2\r\nself(\"NAME\") = \"three\"\r\n]]></script></ontest>");
		final XoneDataObject obj = app.GetCollection("Items").CreateObject();
		// The app is marked debuggable before runDebugguerIfNeeded, and the next assertion
		// requires debug mode to be on.
		xoneApp.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		xoneApp.get().runDebugguerIfNeeded();
		assertTrue(app.isDebugMode());

		app.ProcessDebuggingCommand(XoneDebugCommands.BreakOnNextInstruction, null);
		Thread script = new Thread(() -> {
			try {
				obj.ExecuteNode("ontest");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		script.start();
		assertEquals("0", WaitForStop(app));
		assertNull(obj.get("NAME"));

		app.AddBreakpoint(Ask(app, XoneDebugCommands.GetCurrentModuleName), 2);
		app.ProcessDebuggingCommand(XoneDebugCommands.FreeRun, null);
		assertEquals("2", WaitForStop(app));
		assertEquals("one", obj.get("NAME"));
		assertEquals(2, ((Number) obj.get("TOTAL")).intValue());

		app.ProcessDebuggingCommand(XoneDebugCommands.FreeRun, null);
		// A bounded wait, so a script that never resumes can't hang the test.
		script.join(5000);
		assertEquals("three", obj.get("NAME"));
	}
}
