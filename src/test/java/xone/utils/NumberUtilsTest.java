/*
 * Checks NumberUtils conversions: that text parsing falls back to a default, and that rounding
 * keeps large values intact.
 */
package xone.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberUtilsTest {

    @Test
    public void safeToFloatReturnsTheDefaultForTextThatIsNotANumber() {
        assertEquals(-1F, NumberUtils.SafeToFloat("abc", -1F), 0F);
        // Surrounding spaces are trimmed before parsing.
        assertEquals(2.5F, NumberUtils.SafeToFloat(" 2.5 ", -1F), 0F);
    }

    @Test
    public void uroundKeepsValuesBeyondTheIntRange() {
        // 3000000000 is above Integer.MAX_VALUE, so the rounding to 2 decimals must not pass
        // through an int.
        assertEquals(3000000000.12, NumberUtils.uround(3000000000.123, 2), 0.001);
    }
}
