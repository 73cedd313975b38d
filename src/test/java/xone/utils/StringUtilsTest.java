/*
 * Checks that StringUtils.removeChars drops every listed character from a string.
 */
package xone.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void removeCharsRemovesEachCharWhereverItStands() {
        // Both a and b are removed wherever they stand in "abc", whatever their order in the list.
        assertEquals("c", StringUtils.removeChars("abc", "ba"));
    }
}
