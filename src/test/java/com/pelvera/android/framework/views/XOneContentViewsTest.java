/*
 * Puts a type Z property MAP_LINEAS, with Lineas as its contents, into order 1's edit form and
 * checks the view built for each viewmode. load writes the two collections and their rows. It can
 * add attributes to the property, add attributes and nodes to Lineas, and change the contents
 * filter. openForm starts EditViewHyper on order 1, and idle waits for the contents to fill. shown
 * finds the view by its MAP_LINEAS tag and checks its class and its visible texts. Some tests
 * change gen_Lineas straight through SQLite after load and before the form opens.
 */
package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.calendarcontent.XoneCalendarCellView;
import com.pelvera.android.calendarcontent.XoneContentCalendar;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.EditViewHyperTest;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ContentBackgroundLoadAsyncTask;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * A type Z property inside the edit form, in each view mode XoneViewFactory offers: the form is
 * opened by its intent (EditFramePage builds the view through XoneViewFactory) and the
 * sub-collection's rows are looked for on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneContentViewsTest {

	/** Today as the database keeps dates. */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

	/** Order 1 has the lines Bolt and Nut; order 2 has Washer. */
	private static XoneApplication load(String sPropAttrs) throws Exception {
		// The default filter PEDIDO=1 keeps Bolt and Nut and leaves out Washer.
		return load(sPropAttrs, "", "", "PEDIDO=1");
	}

	/** sLinesAttrs, sLineNodes: more attributes and nodes for the lines' collection; sFilter: the contents' filter. */
	private static XoneApplication load(String sPropAttrs, String sLinesAttrs, String sLineNodes, String sFilter) throws Exception {
		// Lineas marks NAME as subject, FECHA as datefrom, X and Y as coordinates and R as
		// circle-radius. Bolt is a radius-10 spot at (20, 20), Nut one at (100, 100) and Washer
		// one at (60, 60). Their IDs are 1, 2 and 3 in insert order.
		XoneApplication app = TestApp.load("<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_Pedidos\" idfieldname=\"ID\">"
						+ "<group name=\"General\" id=\"1\"/>"
						+ "<prop name=\"NAME\" type=\"T\" group=\"1\"/>"
						+ "<prop name=\"MAP_LINEAS\" type=\"Z\" group=\"1\" contents=\"Lineas\" " + sPropAttrs + "/>"
						+ "<contents name=\"Lineas\" src=\"Lineas\" filter=\"" + sFilter + "\"/>"
						+ "</coll>"
						+ "<coll name=\"Lineas\" sql=\"SELECT * FROM gen_Lineas\" idfieldname=\"ID\" " + sLinesAttrs + ">"
						+ "<prop name=\"NAME\" type=\"T\" group=\"1\" visible=\"7\" subject=\"true\"/><prop name=\"PEDIDO\" type=\"N\" visible=\"0\"/>"
						+ "<prop name=\"FECHA\" type=\"D\" visible=\"0\" datefrom=\"true\"/>"
						+ "<prop name=\"X\" type=\"N\" visible=\"0\" xcoord=\"true\"/><prop name=\"Y\" type=\"N\" visible=\"0\" ycoord=\"true\"/>"
						+ "<prop name=\"R\" type=\"N\" visible=\"0\" circle-radius=\"true\"/>" + sLineNodes
						+ "</coll>",
				"CREATE TABLE gen_Pedidos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT);"
						+ "CREATE TABLE gen_Lineas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, PEDIDO INTEGER, FECHA DATETIME, X INTEGER, Y INTEGER, R INTEGER);"
						+ "INSERT INTO gen_Pedidos (NAME) VALUES ('First');"
						+ "INSERT INTO gen_Pedidos (NAME) VALUES ('Second');"
						+ "INSERT INTO gen_Lineas (NAME, PEDIDO, FECHA, X, Y, R) VALUES ('Bolt', 1, '" + TODAY + "', 20, 20, 10);"
						+ "INSERT INTO gen_Lineas (NAME, PEDIDO, FECHA, X, Y, R) VALUES ('Nut', 1, '" + TODAY + "', 100, 100, 10);"
						+ "INSERT INTO gen_Lineas (NAME, PEDIDO, FECHA, X, Y, R) VALUES ('Washer', 2, '" + TODAY + "', 60, 60, 10)");
		// Logs on before screenDefaults and before any form is opened.
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		TestApp.screenDefaults();
		return app;
	}

	/** Opens order 1's form as the list opens it. */
	private static Activity openForm(XoneApplication app) throws Exception {
		// The ID extra "1" selects the order First. The collection name goes in "collname".
		Intent intent = XoneBaseActivity.getTargetEditView(app.GetCollection("Pedidos"));
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Pedidos");
		intent.putExtra("ID", "1");
		Activity activity = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Sixty rounds, each running 50 ms of looper time and then sleeping 50 ms of wall time, give
	 * about three seconds of each.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * Joins the visible texts with a newline after each, so a plain contains check can look for a
	 * row's text.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		texts(view, sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden view ends the walk, so texts inside a hidden parent are not collected.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts(group.getChildAt(i), sb);
		}
	}

	private static View shown(Activity activity, Class<?> cls) {
		View view = activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertNotNull("no MAP_LINEAS view", view);
		// The class must match exactly, so a subclass of the expected view would fail.
		assertEquals(cls, view.getClass());
		String sTexts = texts(view);
		assertTrue(sTexts, sTexts.contains("Bolt"));
		assertTrue(sTexts, sTexts.contains("Nut"));
		// Washer belongs to order 2, so it showing would mean the contents filter was not applied.
		assertTrue(sTexts, !sTexts.contains("Washer"));
		return view;
	}

	@Test
	public void normalList() throws Exception {
		Activity activity = openForm(load(""));
		XOneContentNormalView list = (XOneContentNormalView) shown(activity, XOneContentNormalView.class);
		// A tap on the first row (under the toolbar) opens Bolt in the contents' form
		int nFirst = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(nFirst), nFirst, 0);
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("Lineas", started.getStringExtra("contentName"));
		assertEquals("1", started.getStringExtra("ID"));
	}

	@Test
	public void rowBackgroundOfAFrameZeroWideWithNoHeight() throws Exception {
		Activity activity = openForm(load(""));
		XOneContentNormalView list = (XOneContentNormalView) shown(activity, XOneContentNormalView.class);
		ContentFramePage row = (ContentFramePage) list.getChildAt(list.getHeaderViewsCount());
		// Writes an 8 by 8 PNG under the files path so the task has a real image to decode.
		File image = new File(xoneApp.get().getFilesPath("fondo.png"));
		image.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
		XoneCSSFrame css = new XoneCSSFrame("F", null, null, 0);
		css.imageBackground = "fondo.png";
		// A width of "0" with no height is the case under test.
		css.width = "0";
		css.height = null;
		Dialog before = ShadowDialog.getLatestDialog();
		new ContentBackgroundLoadAsyncTask(activity, row, css, false, "cache/media").execute();
		idle();
		// The latest dialog is the same object as before the task, so running the task opened no
		// dialog.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertTrue(String.valueOf(row.getBackground()), row.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void recyclerView() throws Exception {
		shown(openForm(load("viewmode=\"recyclerview\"")), XOneContentRecyclerView.class);
	}

	@Test
	public void expandView() throws Exception {
		// Each line expands to the rows of the lines' own contents
		shown(openForm(load("viewmode=\"expandview\"", "", "<contents name=\"Clientes\"/>", "PEDIDO=1")), XOneContentExpandable.class);
	}

	@Test
	public void recyclerViewKeepsADragStartedOnIt() throws Exception {
		View list = shown(openForm(load("viewmode=\"recyclerview\"")), XOneContentRecyclerView.class);
		ViewGroup pager = (ViewGroup) list.getParent();
		// Climbs the parents until it reaches the EditContentPager that holds the list.
		while (!(pager instanceof EditContentPager))
			pager = (ViewGroup) pager.getParent();
		// Pages swiped up and down, as the collection's page-swipe sets; the pager lies below the
		// window's top, and the list is dragged down from just inside its top
		((EditContentPager) pager).setGroupSwipe(true);
		Rect rect = new Rect();
		list.getGlobalVisibleRect(rect);
		int[] location = new int[2];
		pager.getLocationInWindow(location);
		// The pager must lie more than 2 px below the window's top, so window and pager
		// coordinates differ.
		assertTrue(location[1] > 2);
		float x = rect.centerX() - location[0];
		// DOWN lands 2 px inside the list's top, converted into pager coordinates by subtracting
		// the pager's window offset.
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, rect.top + 2 - location[1], 0)));
		// MOVE goes to rect.top - 1 without that subtraction, which is location[1] - 3 px below
		// the DOWN point. Neither event is taken by the pager, so the drag stays with the list.
		assertFalse(pager.onInterceptTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, rect.top - 1, 0)));
	}

	@Test
	public void gridView() throws Exception {
		shown(openForm(load("viewmode=\"gridview\"")), XOneGridView.class);
	}

	@Test
	public void gridViewPaging() throws Exception {
		shown(openForm(load("viewmode=\"gridview\" paging-enabled=\"true\"")), com.pelvera.android.framework.views.gridpageview.XoneContentPager.class);
	}

	@Test
	public void slideView() throws Exception {
		shown(openForm(load("viewmode=\"slideview\"")), XOneContentSlider.class);
	}

	@Test
	public void calendarView() throws Exception {
		// Loaded by reflection, as XoneViewFactory loads it; its months turn on the page-curl pager
		// (its cells draw their events, so only the paging is looked at here)
		Activity activity = openForm(load("viewmode=\"calendarview\""));
		XoneContentCalendar calendar = (XoneContentCalendar) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertNotNull(calendar);
		// The month is read before moving so the wrap can be checked.
		int nMonth = calendar.getMonth();
		calendar.moveNext();
		idle();
		// Wraps at December: month 11 moves to (11 + 1) % 12 = 0.
		assertEquals((nMonth + 1) % 12, calendar.getMonth());
	}

	@Test
	public void calendarCellTouchSelectsTheEventUnderIt() throws Exception {
		// The three lines last all day and share today's cell side by side: a touch picks the one under it
		XoneApplication app = load("viewmode=\"calendarview\"", "", "<prop name=\"ALLDAY\" type=\"N\" visible=\"0\" allday=\"true\"/>", "PEDIDO=1");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(xoneApp.get().getExecutionPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// DEFAULT 1 makes every existing line all-day.
		db.execSQL("ALTER TABLE gen_Lineas ADD COLUMN ALLDAY INTEGER DEFAULT 1");
		db.close();
		Activity activity = openForm(app);
		XoneCalendarCellView cell = cellOf(activity.getWindow().getDecorView(), TODAY);
		assertNotNull(cell);
		// Runs the cell's drawing pass on an off-screen bitmap of its own size before the touches.
		cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
		int nPadding = Utils.convertFromDIPtoPixel(activity, 5);
		// The test splits the width inside 5 dp of padding on each side into three equal slots.
		// With a width of 100 and padding of 5, this gives (100 - 10) / 3 = 30. A touch at x 6
		// then picks event 0, and one at x 36 picks event 1.
		int nWidth = (cell.getWidth() - nPadding * 2) / 3;
		cell.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, nPadding + 1, 1, 0));
		assertEquals(0, cell.getSelectedEvent());
		cell.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, nPadding + nWidth + 1, 1, 0));
		assertEquals(1, cell.getSelectedEvent());
	}

	private static XoneCalendarCellView cellOf(View view, String sDate) {
		// Compares dates as yyyy-MM-dd strings, the same form as TODAY, so the time of day does
		// not matter.
		if (view instanceof XoneCalendarCellView && sDate.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(((XoneCalendarCellView) view).getDate().getTime())))
			return (XoneCalendarCellView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				XoneCalendarCellView cell = cellOf(((ViewGroup) view).getChildAt(i), sDate);
				if (cell != null)
					return cell;
			}
		return null;
	}

	@Test
	public void pictureMapHotSpotOpensItsRecord() throws Exception {
		Activity activity = openForm(load("viewmode=\"picturemap\""));
		XOnePictureMap map = (XOnePictureMap) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertNotNull(map);
		// Washer's spot belongs to the other order: nothing opens
		map.onSingleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 60, 0));
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Nut's spot opens Nut in the contents' form
		map.onSingleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 105, 95, 0));
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals("Lineas", started.getStringExtra("contentName"));
		assertEquals("2", started.getStringExtra("ID"));
	}

	@Test
	public void emptySubCollectionAndPagingBounds() throws Exception {
		// No lines: the list is built and shows none
		Activity activity = openForm(load("", "", "", "PEDIDO=99"));
		XOneContentNormalView list = (XOneContentNormalView) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertNotNull(list);
		// Counts only data rows, leaving out the header and footer views.
		assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// One line a page: two pages, the first with Bolt only
		activity = openForm(load("viewmode=\"gridview\" paging-enabled=\"true\" rows=\"1\" columns=\"1\"", "", "", "PEDIDO=1"));
		com.pelvera.android.framework.views.gridpageview.XoneContentPager pager = (com.pelvera.android.framework.views.gridpageview.XoneContentPager) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertEquals(2, pager.getAdapter().getCount());
		String sTexts = texts(pager.getChildAt(0));
		assertTrue(sTexts, sTexts.contains("Bolt") && !sTexts.contains("Nut"));
	}

	@Test
	public void gridViewPagingDragAndRelease() throws Exception {
		// A drag pauses the pages' image loader and letting go resumes it; neither may block or throw
		Activity activity = openForm(load("viewmode=\"gridview\" paging-enabled=\"true\" rows=\"1\" columns=\"1\""));
		final XoneContentPager pager = (XoneContentPager) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// An array cell lets the anonymous Runnable hand a failure back to the test thread.
		final Throwable[] failure = new Throwable[1];
		Thread drag = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					pager.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
					pager.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		});
		// A daemon thread that stays blocked does not keep the JVM alive after the test.
		drag.setDaemon(true);
		drag.start();
		// Waits for at most 20 s, after which a thread still alive counts as blocked.
		drag.join(20000);
		assertTrue("the pager blocked", !drag.isAlive());
		assertNull(failure[0]);
	}

	@Test
	public void gridViewPagingWithoutAutoFill() throws Exception {
		// autocreatefill=false: the pages are built and stay empty until asked to load
		Activity activity = openForm(load("viewmode=\"gridview\" paging-enabled=\"true\"", "autocreatefill=\"false\"", "", "PEDIDO=1"));
		View pager = activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		assertNotNull(pager);
		assertTrue(!texts(pager).contains("Bolt"));
	}

	@Test
	public void listsWithoutFooterNorAutoFill() throws Exception {
		// show-footer=false and autocreatefill=false: the list is built and stays empty
		for (String sMode : new String[]{"", "viewmode=\"expandview\""}) {
			Activity activity = openForm(load(sMode, "show-footer=\"false\" autocreatefill=\"false\"", "<contents name=\"Clientes\"/>", "PEDIDO=1"));
			View list = activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
			// Accepts either view class, since the mode differs between the two passes.
			assertTrue(String.valueOf(list), list instanceof XOneContentNormalView || list instanceof XOneContentExpandable);
			assertTrue(!texts(list).contains("Bolt"));
		}
	}

	@Test
	public void slideViewRunsAutoSelectedItemForThePageShown() throws Exception {
		XoneApplication app = load("viewmode=\"slideview\"", "",
				"<auto-selecteditem><script language=\"VBScript\">self(\"R\") = 99\nself.Save</script></auto-selecteditem>", "PEDIDO=3");
		// Order 3 has thirteen lines, one a page: more than the slider keeps built on each side
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(xoneApp.get().getExecutionPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A recursive CTE inserts the lines "Page 1" to "Page 13" for order 3 after load, so the
		// form reads them when it opens.
		db.execSQL("INSERT INTO gen_Lineas (NAME, PEDIDO) WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 13) SELECT 'Page ' || x, 3 FROM n");
		db.close();
		Activity activity = openForm(app);
		XOneContentSlider slider = (XOneContentSlider) activity.getWindow().getDecorView().findViewWithTag("MAP_LINEAS");
		// Item 12, counted from zero, is the thirteenth page, "Page 13", at the far end of the
		// slider.
		slider.setCurrentItem(12);
		idle();
		// Reads the saved value back from the database. The value "99" shows that the script ran
		// for the page shown.
		assertEquals("99", EditViewHyperTest.row("SELECT R FROM gen_Lineas WHERE NAME = 'Page 13'")[0]);
	}
}
