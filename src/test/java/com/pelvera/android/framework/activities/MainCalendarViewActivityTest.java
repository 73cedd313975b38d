package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvera.android.calendarview.ListCalendarItemsProperties;
import com.pelvera.android.calendarview.XoneCalendarView;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The calendar entry point opened by its intent as mainEntry opens it (entry-point-mode=calendar).
 */
@RunWith(RobolectricTestRunner.class)
public class MainCalendarViewActivityTest {

	/**
	 * The same pattern writes the dates into the SQL rows and prints the adapter's day keys, so
	 * the asserted "date subject" strings match exactly. Locale.US keeps the digits ASCII.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * Each of the 40 rounds moves the main looper's clock on by 50 ms and also sleeps 50 ms of
	 * real time, so the record-loading threads can post back. That is about 2 s on both clocks.
	 */
	private static void idle() throws Exception {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * A view that isn't VISIBLE is skipped together with its whole subtree. Each visible TextView
	 * adds one line.
	 */
	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), sb);
	}

	/** The header's texts, then each loaded event as "date subject". */
	private static String texts(MainCalendarViewActivity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		// The calendar is taken as the first child of the content view's first child. Wrapping it
		// in another layout breaks this cast.
		XoneCalendarView calendar = (XoneCalendarView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Only the loaded items show up here: each key is a day, and every item under it is
		// printed with that day.
		for (Map.Entry<Calendar, List<ListCalendarItemsProperties>> entry : calendar.getlistAdapter().getListItems().entrySet())
			for (ListCalendarItemsProperties item : entry.getValue())
				sb.append(FORMAT.format(entry.getKey().getTime())).append(' ').append(item.getSubject()).append('\n');
		return sb.toString();
	}

	@Test
	public void monthShowsRecordsAndMovesToNextMonth() throws Exception {
		Calendar date = Calendar.getInstance();
		// Day 10 exists in every month, so adding one month moves to day 10 of the next month and
		// never clamps to a month end.
		date.set(Calendar.DAY_OF_MONTH, 10);
		String sThisMonth = FORMAT.format(date.getTime());
		date.add(Calendar.MONTH, 1);
		String sNextMonth = FORMAT.format(date.getTime());
		XoneApplication app = TestApp.load("<coll name=\"Citas\" sql=\"SELECT * FROM gen_Citas\" idfieldname=\"ID\">"
						+ "<prop name=\"NAME\" type=\"T\" group=\"1\" visible=\"7\" subject=\"true\"/>"
						+ "<prop name=\"FECHA\" type=\"D\" group=\"1\" visible=\"7\" datefrom=\"true\"/>"
						+ "</coll>",
				"CREATE TABLE gen_Citas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, FECHA DATETIME);"
						+ "INSERT INTO gen_Citas (NAME, FECHA) VALUES ('Dentist', '" + sThisMonth + "');"
						+ "INSERT INTO gen_Citas (NAME, FECHA) VALUES ('Meeting', '" + sNextMonth + "')");
		app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		TestApp.screenDefaults();

		// As mainEntry.doLaunchEntryPoint opens it
		Intent intent = new Intent(xoneApp.get(), MainCalendarViewActivity.class);
		intent.putExtra("collname", "Citas");
		// Same extras as mainEntry passes.
		intent.putExtra("mask", 0);
		intent.putExtra("newobject", true);
		MainCalendarViewActivity activity = Robolectric.buildActivity(MainCalendarViewActivity.class, intent).setup().get();
		idle();
		String sTexts = texts(activity);
		assertTrue(sTexts, sTexts.contains(sThisMonth + " Dentist"));
		// Only the shown month is loaded, so next month's record must not be listed yet.
		assertTrue(sTexts, !sTexts.contains("Meeting"));

		View next = activity.findViewById(com.pelvera.android.calendarview.R.id.calendarnext);
		assertNotNull(next);
		next.performClick();
		idle();
		sTexts = texts(activity);
		assertTrue(sTexts, sTexts.contains(sNextMonth + " Meeting"));
		// After moving forward, this month's record is gone.
		assertTrue(sTexts, !sTexts.contains("Dentist"));
	}
}
