package com.pelvera.android.framework;

import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.appDefaults;
import static com.pelvera.android.framework.activities.MainListCollectionActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.EditViewHyperTest;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.views.XOneWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The scripts' ui object as mainEntry installs it, reached from VBScript nodes of a loaded app.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneGlobalUITest {

	private static XoneDataObject loadObject(String sNodes) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Avisos\" sql=\"SELECT * FROM gen_Avisos\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>" + sNodes + "</coll>",
				"CREATE TABLE gen_Avisos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		app.setUserInterface(new XoneGlobalUI());
		return app.GetCollection("Avisos").CreateObject();
	}

	private static String node(String sName, String sScript) {
		// Each node takes one parameter named v and runs one VBScript script.
		return "<" + sName + "><param name=\"v\"/><script language=\"vbscript\">" + sScript + "</script></" + sName + ">";
	}

	/** Runs the node off the UI thread, as message boxes need. */
	private static Thread runNode(final XoneDataObject obj, final String sNode, final AtomicReference<Throwable> error) {
		// An exception on this thread would not fail the test, so it is kept for the test to
		// check.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					obj.ExecuteNode(sNode);
				} catch (Throwable e) {
					error.set(e);
				}
			}
		});
		thread.start();
		return thread;
	}

	/** An edit form of Partes 1 whose RUN button runs this node (refresh=false: no refresh of its own). */
	private static EditViewHyper openForm(String sLanguage, String sScript) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Partes\" sql=\"SELECT * FROM gen_Partes\" idfieldname=\"ID\"><group id=\"1\" name=\"Main\"/>"
				+ "<prop name=\"NAME\" type=\"T\" visible=\"1\" title=\"Name\" group=\"1\"/>"
				+ "<prop name=\"WEB\" type=\"WEB\" visible=\"1\" title=\"Web\" group=\"1\" width=\"200\" height=\"100\"/>"
				+ "<prop name=\"RUN\" type=\"B\" title=\"Run\" method=\"ExecuteNode(run)\" visible=\"1\" group=\"1\"/>"
				+ "<run refresh=\"false\"><script language=\"" + sLanguage + "\">" + sScript + "</script></run></coll>",
				"CREATE TABLE gen_Partes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, WEB TEXT);"
				+ "INSERT INTO gen_Partes (NAME, WEB) VALUES ('Parte 1', 'http://127.0.0.1:8080/index.html')");
		appDefaults();
		EditViewHyper edit = EditViewHyperTest.open(app, "Partes", "1");
		edit.getWindow().getDecorView().findViewWithTag("RUN").performClick();
		idle(100);
		return edit;
	}

	@Test
	public void javascriptNodeInjectsScriptIntoFormsWebView() throws Exception {
		EditViewHyper edit = openForm("javascript", "ui.getView(self).injectJavascript('WEB', 'document.title = 1;');");
		XOneWebView web = (XOneWebView) edit.getWindow().getDecorView().findViewWithTag("WEB");
		// The injected script reaches the inner web view as a javascript: URL.
		assertEquals("javascript:document.title = 1;", shadowOf(web.getInnerWebView()).getLastLoadedUrl());
	}

	@Test
	public void vbscriptNodeRefreshesItsForm() throws Exception {
		// VBScript statements are separated by \r\n.
		EditViewHyper edit = openForm("VBScript", "self(\"NAME\") = \"Renamed\"\r\nSet w = ui.GetView(self)\r\nw.Refresh \"NAME\"");
		assertEquals("Renamed", EditViewHyperTest.field(edit.getWindow().getDecorView(), "NAME").getText().toString());
	}

	@Test
	public void msgBoxAnsweredYesReturnsToScript() throws Exception {
		// Built first so the message box has an activity to show on.
		Robolectric.buildActivity(mainEntry.class).setup();
		XoneDataObject obj = loadObject(node("onask", "self(\"NAME\") = ui.MsgBox(\"Delete it?\", \"Question\", 4)"));

		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread thread = runNode(obj, "onask", error);
		MessageBoxDialog dialog = null;
		// Up to 100 rounds of 50 ms: the join lets the script thread reach the box, and the idle
		// runs the show it posted.
		for (int i = 0; i < 100 && dialog == null; i++) {
			thread.join(50);
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown instanceof MessageBoxDialog)
					dialog = (MessageBoxDialog) shown;
		}
		assertNotNull("no message box shown", dialog);
		View yes = dialog.findViewById(R.id.messagebox_positive_button);
		// Buttons value 4 asks Yes or No, as in VBScript's MsgBox, so the negative button shows
		// too.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.messagebox_negative_button).getVisibility());
		yes.performClick();
		// Waits for the script to resume after the answer and finish the node.
		thread.join(5000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(null, error.get());
		// Yes comes back to the script as 6, the VBScript value for Yes, and is stored in NAME.
		assertEquals(6, ((Number) obj.get("NAME")).intValue());
	}

	@Test
	public void notificationClickRunsNode() throws Exception {
		Robolectric.buildActivity(mainEntry.class).setup();
		XoneDataObject obj = loadObject(node("onnotify", "r = ui.ShowNotification(7, \"Order\", \"Order ready\", self, \"onclicked\")")
				+ node("onclicked", "self(\"NAME\") = \"clicked\""));
		obj.ExecuteNode("onnotify");

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// 7 is the id the script passed as the first argument to ShowNotification.
		Notification notification = shadowOf(manager).getNotification(7);
		assertNotNull(notification);
		assertEquals("Order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// Sending the content intent stands for the user's click; the loop waits up to about 5 s
		// for the node to set NAME.
		notification.contentIntent.send();
		for (int i = 0; i < 100 && obj.get("NAME") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("clicked", obj.get("NAME"));
	}

	@Test
	public void animationAppliedToView() throws Exception {
		mainEntry activity = Robolectric.buildActivity(mainEntry.class).setup().get();
		View view = new View(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
		XoneDataObject obj = loadObject(node("onanimate",
				"Set a = CreateObject(\"Animation\")\r\n"
				+ "a.SetTarget v\r\n"
				+ "a.SetDuration 100\r\n"
				+ "a.SetInterpolation \"BounceInterpolator\"\r\n"
				+ "a.SetAlpha 0.25\r\n"));
		// The view becomes the node's parameter v, the animation's target.
		obj.ExecuteNode("onanimate", new Object[]{view});

		// 500 ms is well past the 100 ms duration, so the animation has ended at its final alpha.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0.25f, view.getAlpha(), 0.001f);
	}

	@Test
	public void errorPaths() throws Exception {
		// No activity to show the box on
		XoneDataObject obj = loadObject(node("onask", "self(\"NAME\") = ui.MsgBox(\"Delete it?\", \"Question\", 4)")
				+ node("onanimate", "Set a = CreateObject(\"Animation\")\r\na.SetInterpolation \"Wobble\"\r\n"));
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		// No mainEntry is built in this test, so the message box has no activity to show on and
		// the node fails.
		runNode(obj, "onask", error).join(10000);
		assertNotNull(error.get());
		assertTrue(String.valueOf(error.get()), messages(error.get()).contains("No edit view is visible"));

		// An unknown animation type
		try {
			obj.ExecuteNode("onanimate");
			fail();
		} catch (Exception e) {
			assertTrue(messages(e), messages(e).contains("Invalid interpolator value Wobble"));
		}
	}

	/**
	 * The text may sit on a wrapped cause, so every throwable down the chain is listed.
	 */
	private static String messages(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause())
			sb.append(t).append('\n');
		return sb.toString();
	}
}
