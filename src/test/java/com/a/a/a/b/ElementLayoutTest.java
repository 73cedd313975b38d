/*
 * Checks how ElementLayout sizes its one item from the bar's spacing and the layout's scale. A bar
 * with spacing 0.5 laid out at scale 4 comes out 4 wide and 2 high, the scale times the spacing (4
 * × 0.5 = 2).
 */
package com.a.a.a.b;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bar layout Panel draws the tree's symbologies with.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementLayoutTest {

    @Test
    public void moduleHeightIsThePaddingTimesTheBarWidth() {
        BarElement element = new BarElement();
        element.setSpacing(0.5f);
        ElementLayout layout = new ElementLayout();
        layout.setScale(4);
        layout.items = new LayoutItem[]{new LayoutItem()};
        layout.items[0].element = element;
        // layout() must run after the item and its element are attached, since it sizes the items
        // already in the array.
        layout.layout();
        assertEquals(4, layout.items[0].getWidth());
        assertEquals(2, layout.items[0].getHeight());
    }
}
