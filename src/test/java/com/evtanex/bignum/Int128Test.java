/*
 * Checks that the text constructors of Int128 and Int256 parse the same value as the int
 * constructor, in radix 10 and 16. compare returning 0 means equal.
 */
package com.evtanex.bignum;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Int128Test {

    @Test
    public void parsesTextInRadix10Or16() {
        assertEquals(0, Int128.compare(new Int128(12345), new Int128("12345", 10)));
        assertEquals(0, Int128.compare(new Int128(255), new Int128("ff", 16)));
        // "10" read in radix 16 is 1 × 16 + 0 = 16, not ten.
        assertEquals(0, Int128.compare(new Int128(16), new Int128("10", 16)));
        assertEquals(0, Int256.compare(new Int256(12345), new Int256("12345", 10)));
        assertEquals(0, Int256.compare(new Int256(255), new Int256("ff", 16)));
    }
}
