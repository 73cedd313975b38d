/*
 * Checks pixel-to-centimetre conversion on one case, where pixels and dots per inch are both 100,
 * expecting 2.54 within 0.001.
 */
package com.syderix.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterTest {

    @Test
    public void pixelsToCmGivesCentimetres() {
        // 100 pixels at 100 dpi are one inch
        assertEquals(2.54F, UnitConverter.pixelsToCm(100, 100), 0.001F);
    }
}
