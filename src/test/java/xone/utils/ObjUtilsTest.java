/*
 * Checks that ObjUtils.EqualObj compares numbers of different types by their value.
 */
package xone.utils;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjUtilsTest {

    @Test
    public void aLongDoesNotEqualADoubleWithAFraction() {
        // 5 and 5.5 differ only in the fraction.
        assertFalse(ObjUtils.EqualObj(5L, 5.5));
    }
}
