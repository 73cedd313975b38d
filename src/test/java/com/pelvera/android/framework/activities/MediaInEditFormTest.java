package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * Signature, attachment and web fields of an edit form: the screens the form starts, and what
 * they hand back reaching the data object.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInEditFormTest {

	/**
	 * One property per field type under test. WEB names the onlink node as its link handler, and
	 * that node's script writes the tapped url into NAME, which webLinkRunsTheFormsNode checks.
	 */
	private static final String COLL = "<coll name=\"Partes\" sql=\"SELECT * FROM gen_Partes\" idfieldname=\"ID\">"
			+ "<group id=\"1\" name=\"Main\"/>"
			+ "<prop name=\"NAME\" type=\"T\" visible=\"1\" title=\"Name\" group=\"1\"/>"
			+ "<prop name=\"FIRMA\" type=\"IMG\" readonly=\"false\" visible=\"1\" title=\"Firma\" group=\"1\" width=\"200\" height=\"100\"/>"
			+ "<prop name=\"FOTO\" type=\"PH\" visible=\"1\" title=\"Foto\" group=\"1\" width=\"200\" height=\"100\"/>"
			+ "<prop name=\"VIDEO\" type=\"VD\" visible=\"1\" title=\"Video\" group=\"1\"/>"
			+ "<prop name=\"ADJUNTO\" type=\"AT\" visible=\"1\" title=\"Adjunto\" group=\"1\"/>"
			+ "<prop name=\"WEB\" type=\"WEB\" visible=\"1\" title=\"Web\" group=\"1\" width=\"200\" height=\"100\" link-handler-callback-node=\"onlink\"/>"
			+ "<onlink><param name=\"url\"/><script language=\"VBScript\">self(\"NAME\") = url</script></onlink>"
			+ "</coll>";

	/**
	 * A single row, so the form opens ID 1. Its WEB value is the url the web test expects as the
	 * first page loaded.
	 */
	private static final String SQL = "CREATE TABLE gen_Partes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, FIRMA TEXT, FOTO TEXT, VIDEO TEXT, ADJUNTO TEXT, WEB TEXT);"
			+ "INSERT INTO gen_Partes (NAME, WEB) VALUES ('Parte 1', 'http://127.0.0.1:8080/index.html')";

	/**
	 * Each round runs the main looper's pending tasks, then sleeps 20 ms so work on other threads
	 * can post back. For example, 100 rounds wait at least 2 s.
	 */
	private static void idle(int nTimes) throws Exception {
		for (int i = 0; i < nTimes; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the value the form stores on a thread of its own, without running the refresh it queues. */
	private static Object awaitValue(EditViewHyper edit, String sProp) throws Exception {
		// Polls without idling the looper, for at most 100 × 20 ms = 2 s. If the value never
		// arrives it returns null, and the caller's assertion fails instead of hanging.
		for (int i = 0; i < 100 && edit.getDataObject().get(sProp) == null; i++)
			Thread.sleep(20);
		return edit.getDataObject().get(sProp);
	}

	private static EditViewHyper open() throws Exception {
		return open(COLL, SQL);
	}

	/**
	 * Opens record 1 of Partes, unlocked, as the list would. Tests that need other fields or rows
	 * pass edited copies of COLL and SQL.
	 */
	private static EditViewHyper open(String sColl, String sSql) throws Exception {
		XoneApplication app = TestApp.load(sColl, sSql);
		TestApp.screenDefaults();
		xoneApp.get().setLoadWait(true);
		IXoneCollection coll = app.GetCollection("Partes");
		Intent intent = XoneBaseActivity.getTargetEditView(coll);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Partes");
		intent.putExtra("ID", "1");
		intent.putExtra("locked", false);
		EditViewHyper edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		// Lets the form finish building before tests look its field views up by tag.
		idle(100);
		return edit;
	}

	@Test
	public void signatureSavedIntoProperty() throws Exception {
		EditViewHyper edit = open();
		View sign = edit.getWindow().getDecorView().findViewWithTag("FIRMA");
		sign.findViewById(R.id.signbuttonshut).performClick();

		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(XoneSignActivity.class.getName(), started.intent.getComponent().getClassName());
		// The form starts the pad with request code 505, and the result below is sent back under
		// the same intent.
		assertEquals(505, started.requestCode);
		XoneSignActivity pad = Robolectric.buildActivity(XoneSignActivity.class, started.intent).setup().get();
		View overlay = pad.findViewById(R.id.sign_activity_gesture_overlay);
		XoneSignActivityTest.stroke(overlay, 20, 30, 120, 90);
		pad.findViewById(R.id.sign_activity_ok_button).performClick();
		assertTrue(pad.isFinishing());

		// The form refresh the update queues is left unrun: at times it gives the frame inside
		// EditContentPager LinearLayout params (EditFramePage.getFrameLayoutParams), which
		// ViewPager.onMeasure rejects.
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, null);
		String sValue = (String) awaitValue(edit, "FIRMA");
		// The stored value is a generated file name. The message shows the actual value when the
		// check fails.
		assertTrue(String.valueOf(sValue), sValue != null && sValue.startsWith("img_") && sValue.endsWith(".jpg"));
		assertTrue(new File(xoneApp.get().getFilesPath(sValue)).isFile());
		assertTrue(!XoneSignActivity.getTempFile(edit).exists());
	}

	@Test
	public void cameraPhotoReachesProperty() throws Exception {
		// Granted before the form opens, so the shutter goes straight to the capture intent
		// checked below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		EditViewHyper edit = open();
		View photo = edit.getWindow().getDecorView().findViewWithTag("FOTO");
		photo.findViewById(R.id.editphotoshut).performClick();

		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertNotNull(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera writes its picture to the file it was given
		File shot = edit.getPhotoPath();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);

		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, null);
		String sValue = (String) awaitValue(edit, "FOTO");
		assertEquals(shot.getName(), sValue);
		// A width of 64 shows the stored file is the 64 × 48 picture written above.
		assertEquals(64, ImageIO.read(new File(xoneApp.get().getFilesPath(sValue))).getWidth());
		// Once the picture is stored under the files path, the camera's file is gone.
		assertTrue(!shot.exists());
	}

	@Test
	public void rotatedPhotoReachesProperty() throws Exception {
		// The rotate button turns a .jpeg picture into a .jpg file, which the field then names
		EditViewHyper edit = open(COLL.replace("type=\"PH\"", "type=\"PH\" rotate-button=\"true\""),
				SQL.replace("(NAME, WEB) VALUES ('Parte 1',", "(NAME, FOTO, WEB) VALUES ('Parte 1', 'foto.jpeg',"));
		// The row names foto.jpeg, so the picture must exist there before the rotate tap. mkdirs
		// covers a files folder not yet created.
		File picture = new File(xoneApp.get().getFilesPath("foto.jpeg"));
		picture.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picture);

		edit.getWindow().getDecorView().findViewWithTag("FOTO").findViewById(R.id.editphotorotate).performClick();
		// Read at once, without awaitValue: the rotate tap has already set the new name.
		assertEquals("foto.jpg", edit.getDataObject().get("FOTO"));
		assertTrue(new File(xoneApp.get().getFilesPath("foto.jpg")).isFile());
	}

	@Test
	public void recordedVideoReachesProperty() throws Exception {
		// A 12-byte file. The length check at the end shows the whole clip was copied into the
		// files path.
		File recorded = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.3gp");
		recorded.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(recorded);
		out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
		out.close();

		EditViewHyper edit = open();
		View video = edit.getWindow().getDecorView().findViewWithTag("VIDEO");
		video.findViewById(R.id.editvideoshut).performClick();
		// The shutter's work is queued, so the looper runs before the started intent is read.
		idle(20);

		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		// The camera app hands back where it stored the clip
		Intent result = new Intent();
		result.setData(android.net.Uri.fromFile(recorded));
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result);
		String sValue = (String) awaitValue(edit, "VIDEO");
		assertTrue(String.valueOf(sValue), sValue != null && sValue.startsWith("vd_") && sValue.endsWith(".3gp"));
		assertEquals(12, new File(xoneApp.get().getFilesPath(sValue)).length());
	}

	@Test
	public void attachmentPickedInBrowserReachesProperty() throws Exception {
		File picked = new File(Environment.getExternalStorageDirectory(), "informe.txt");
		picked.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(picked);
		out.write("hola".getBytes("US-ASCII"));
		out.close();

		EditViewHyper edit = open();
		View attachment = edit.getWindow().getDecorView().findViewWithTag("ADJUNTO");
		attachment.findViewById(R.id.editattviewbutton).performClick();
		idle(20);

		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertNotNull(started);
		// The attachment button starts the browser with request code 512.
		assertEquals(512, started.requestCode);
		// Builds whatever XoneFileBrowser subclass the intent names, so the test follows the class
		// the form actually chose.
		XoneFileBrowser browser = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
				.asSubclass(XoneFileBrowser.class), started.intent).setup().get();
		idle(50);
		RecyclerView list = browser.findViewById(R.id.file_browser_files_grid_view);
		// Without a measure and layout the RecyclerView has no children, and the loop below would
		// click nothing.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int i = 0; i < list.getChildCount(); i++)
			if ("informe.txt".equals(((TextView) list.getChildAt(i).findViewById(R.id.file_browser_list_item_text)).getText().toString()))
				list.getChildAt(i).performClick();
		Intent result = shadowOf(browser).getResultIntent();
		assertEquals(android.net.Uri.fromFile(picked), result.getData());

		// The browser's own result intent, holding the picked file's uri, is handed back to the
		// form.
		shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result);
		// The property takes the file's own name, and the file is copied under the files path.
		assertEquals("informe.txt", awaitValue(edit, "ADJUNTO"));
		assertTrue(new File(xoneApp.get().getFilesPath("informe.txt")).isFile());
	}

	@Test
	public void webLinkRunsTheFormsNode() throws Exception {
		EditViewHyper edit = open();
		XOneWebView web = (XOneWebView) edit.getWindow().getDecorView().findViewWithTag("WEB");
		WebView inner = web.getInnerWebView();
		assertEquals("http://127.0.0.1:8080/index.html", shadowOf(inner).getLastLoadedUrl());

		// Returning true means the WebView does not load the link. The last assertion confirms the
		// last loaded url is still the first page.
		assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "http://127.0.0.1:8080/pedido?id=7"));
		// The node's script runs through the looper, so it is idled one round at a time, at most
		// 100 rounds.
		for (int i = 0; i < 100 && !"http://127.0.0.1:8080/pedido?id=7".equals(edit.getDataObject().get("NAME")); i++)
			idle(1);
		assertEquals("http://127.0.0.1:8080/pedido?id=7", edit.getDataObject().get("NAME"));
		assertEquals("http://127.0.0.1:8080/index.html", shadowOf(inner).getLastLoadedUrl());
	}
}
