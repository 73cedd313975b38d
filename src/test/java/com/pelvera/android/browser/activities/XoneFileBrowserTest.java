package com.pelvera.android.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The file browser as EditContentPager starts it (extras extensions, path), listing a folder made
 * by the test and returning the picked file.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneFileBrowserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The extras as EditContentPager passes them: a glob of extensions and the folder to open.
	 * setup runs create, start and resume.
	 */
	private static XoneFileBrowser start(String sPath, String sExtensions) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("extensions", sExtensions);
		intent.putExtra("path", sPath);
		ActivityController<XoneFileBrowserPortrait> controller = Robolectric.buildActivity(XoneFileBrowserPortrait.class, intent).setup();
		return controller.get();
	}

	/** Waits for the listing task and lays the list out; returns the names shown. */
	private static List<String> shownNames(XoneFileBrowser activity) throws Exception {
		RecyclerView list = activity.findViewById(R.id.file_browser_files_grid_view);
		// A fixed 100 rounds of 20 ms, about 2 s, for the listing task. There is no early exit, so
		// every call costs that time.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A RecyclerView makes no child views until it is measured and laid out. 480x2000 leaves
		// room for every row of these small folders.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_browser_list_item_text)).getText().toString());
		return names;
	}

	/** The folder comes first; files keep the order the folder lists them in. */
	private static String folderFirstSorted(List<String> names) {
		// Checks that the folder comes first, then sorts only the files, so the check does not
		// depend on the order the file system lists them in.
		assertEquals("sub", names.get(0));
		List<String> files = new ArrayList<String>(names.subList(1, names.size()));
		Collections.sort(files);
		files.add(0, names.get(0));
		return files.toString();
	}

	private static void click(XoneFileBrowser activity, String sName) {
		RecyclerView list = activity.findViewById(R.id.file_browser_files_grid_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Clicks every row with that name; it does not stop at the first match.
			if (sName.equals(((TextView) row.findViewById(R.id.file_browser_list_item_text)).getText().toString()))
				row.performClick();
		}
	}

	@Test
	public void listsFilteredFolderAndReturnsPickedFile() throws Exception {
		File dir = tmp.newFolder("docs");
		new File(dir, "sub").mkdir();
		new File(dir, "sub/inner.txt").createNewFile();
		new File(dir, "b.txt").createNewFile();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "photo.dat").createNewFile();

		// The filter *.txt hides photo.dat but still shows the folder sub.
		XoneFileBrowser activity = start(dir.getAbsolutePath(), "*.txt");
		assertEquals("[sub, a.txt, b.txt]", folderFirstSorted(shownNames(activity)));

		// Into the sub folder and back
		click(activity, "sub");
		assertEquals("[inner.txt]", shownNames(activity).toString());
		activity.findViewById(R.id.file_browser_back_button).performClick();
		assertEquals("[sub, a.txt, b.txt]", folderFirstSorted(shownNames(activity)));

		// Typing filters by name
		((TextView) activity.findViewById(R.id.file_browser_search_text)).setText("B");
		assertEquals("[b.txt]", shownNames(activity).toString());

		click(activity, "b.txt");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The picked file comes back as a file: Uri, and the browser finishes.
		assertEquals(Uri.fromFile(new File(dir, "b.txt")), shadowOf(activity).getResultIntent().getData());
		assertEquals(true, activity.isFinishing());
	}

	@Test
	public void missingFolderFallsBackToStorageAndBackCloses() throws Exception {
		XoneFileBrowser activity = start(new File(tmp.getRoot(), "missing").getAbsolutePath(), "*.*");
		shownNames(activity);
		// A missing start folder opens external storage instead.
		assertEquals(Environment.getExternalStorageDirectory(), activity.getCurrentPath());

		activity.findViewById(R.id.file_browser_back_button).performClick();
		assertEquals(true, activity.isFinishing());
		// Back at the top folder closes the browser with no result intent.
		assertNull(shadowOf(activity).getResultIntent());
	}
}
