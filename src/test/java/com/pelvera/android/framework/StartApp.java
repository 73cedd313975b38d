package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The README start command: lays an app folder (-Dapp.folder, default examples/demo) into the
 * app's data dir as an installer would (its gestion.sql becomes bd/gestion.db), launches mainEntry
 * as the launcher does in a debuggable build, and prints what the user sees. It never fails.
 *   mvn -B -q test -Dtest=StartApp [-Dapp.folder=examples/demo]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		try {
			File fFolder = new File(System.getProperty("app.folder", "examples/demo")).getAbsoluteFile();
			String sName = fFolder.getName();
			System.out.println("Starting app folder " + fFolder + " as app_" + sName);
			// Set before launch so mainEntry starts as in a debuggable build.
			setDebuggable(true);
			install(fFolder, sName);
			// The launcher finds an app folder by its license.ini, or the app last run
			Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "lastexecuted.ini").toPath(), ("appname=" + sName + "\n").getBytes("UTF-8"));
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName(RuntimeEnvironment.getApplication(), mainEntry.class.getName());
			Activity top = run(Robolectric.buildActivity(mainEntry.class, intent).setup().get(), 60000);
			System.out.println(seen(top));
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
	}

	static void setDebuggable(boolean bValue) {
		ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		if (bValue)
			info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		else
			info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
	}

	/** Copies the folder to &lt;dataDir&gt;/app_&lt;name&gt;; a *.sql file there becomes bd/gestion.db. */
	static File install(File fFolder, String sName) throws Exception {
		File fDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_" + sName);
		copy(fFolder, fDir);
		File[] files = fDir.listFiles();
		for (File f : files) {
			if (!f.getName().endsWith(".sql"))
				continue;
			// Every *.sql file found runs into the same bd/gestion.db.
			File fDb = new File(fDir, "bd/gestion.db");
			fDb.getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fDb, null);
			try {
				// Statements are cut at each ';'; blank pieces, such as the one after a trailing
				// ';', are skipped.
				for (String sSql : new String(Files.readAllBytes(f.toPath()), "UTF-8").split(";")) {
					if (sSql.trim().length() > 0)
						db.execSQL(sSql);
				}
			} finally {
				// Closed even when a statement throws, and the error then reaches start.
				db.close();
			}
			// Removed once run, so the installed folder keeps only the database.
			f.delete();
		}
		return fDir;
	}

	private static void copy(File fFrom, File fTo) throws Exception {
		if (fFrom.isDirectory()) {
			fTo.mkdirs();
			for (File f : fFrom.listFiles())
				copy(f, new File(fTo, f.getName()));
		} else {
			// REPLACE_EXISTING lets a second run copy over the first; files the folder no longer
			// has stay behind.
			Files.copy(fFrom.toPath(), fTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Runs the main looper and the background tasks for up to nMillis, starting each activity the
	 * current one starts and handing its result back; returns the activity on top once it finishes
	 * or shows a dialog to answer (a progress dialog only asks to wait).
	 */
	static Activity run(Activity activity, long nMillis) throws Exception {
		// The two lists run in parallel: intents holds the intent that started the activity at the
		// same index, and null for the first, which nothing started.
		List<Activity> stack = new ArrayList<>();
		List<Intent> intents = new ArrayList<>();
		stack.add(activity);
		intents.add(null);
		long nEnd = System.currentTimeMillis() + nMillis;
		while (System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = stack.get(stack.size() - 1);
			Intent next = shadowOf(top).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				Class<?> cls = Class.forName(next.getComponent().getClassName());
				if (Activity.class.isAssignableFrom(cls)) {
					@SuppressWarnings("unchecked")
					ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, next);
					stack.add(c.setup().get());
					intents.add(next);
					continue;
				}
			}
			// The first activity is never popped; once it finishes, the check below returns it.
			if (top.isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1);
				Intent started = intents.remove(intents.size() - 1);
				Activity under = stack.get(stack.size() - 1);
				// The result goes back with the intent that started the activity, so the one below
				// sees the request it made.
				shadowOf(under).receiveResult(started, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				continue;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// && binds tighter than ||, so a finishing activity returns at once, while a dialog
			// counts only when it is showing and is not a ProgressDialog, which only asks to wait.
			if (top.isFinishing() || dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog))
				return top;
			// Once login has finished, any screen but LoadAppActivity is what the user lands on.
			if (xoneApp.get().bLoginFinished && !(top instanceof com.pelvera.android.framework.activities.LoadAppActivity))
				return top;
			// The wall-clock sleep lets background threads move on between idles of the main
			// looper.
			Thread.sleep(50);
		}
		return stack.get(stack.size() - 1);
	}

	/** What the user sees: the activity, its dialog, toast and visible texts. */
	static String seen(Activity activity) {
		// Lets the pending frames lay the views out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StringBuilder sb = new StringBuilder();
		sb.append("Activity: ").append(activity.getClass().getName()).append(activity.isFinishing() ? " (finishing)" : "").append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("Dialog:\n");
			texts(dialog.getWindow().getDecorView(), sb);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			sb.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		sb.append("Screen:\n");
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden or gone view is skipped with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				sb.append("  ").append(text).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), sb);
		}
	}
}
