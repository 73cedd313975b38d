package com.pelvera.android.framework;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainEntryStartTest {

    @Test
    public void startsFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof xoneApp);
        mainEntry activity = Robolectric.buildActivity(mainEntry.class).setup().get();
        assertNotNull(activity);
    }
}
