package com.pelvera.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void localTimeBecomesUtcAndBack() throws Exception {
        TimeZone previous = TimeZone.getDefault();
        // A fixed two-hour offset makes the expected times the same on any machine. The finally
        // block restores the JVM-wide default so later tests keep it.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The format parses and prints in the default zone set above.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // 10:00 at GMT+2 is 08:00 UTC, as a utc date field stores it
            Date utc = Utils.fromLocalToUTCDate(context, format.parse("2026-03-15 10:00"));
            assertEquals("2026-03-15 08:00", format.format(utc));
            assertEquals("2026-03-15 10:00", format.format(Utils.fromUTCToLocalDate(context, utc)));
        } finally {
            TimeZone.setDefault(previous);
        }
    }
}
