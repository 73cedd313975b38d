package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * CreateObject("AmazonAppStore") from a VBScript node of a loaded app, over the served Amazon
 * SDK, on a device without the Amazon Appstore.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAppStoreTest {

    @Test
    public void scriptThreadCallsAnswerWithoutAppstore() throws Exception {
        // Prefixed to every node because each node runs as its own script and sees no variables
        // from the others.
        String sCreate = "Set s = CreateObject(\"AmazonAppStore\")\r\n";
        // NAME is first set to "missing" and only becomes "installed" if the Appstore is found. In
        // VBScript, Dim a(1) gives two slots, 0 and 1, and only a(0) is filled.
        XoneApplication app = TestApp.load("<coll name=\"Compras\" sql=\"SELECT * FROM gen_Compras\" idfieldname=\"ID\">"
                + "<prop name=\"NAME\" type=\"T\"/>"
                + "<onuser><script language=\"vbscript\">" + sCreate + "self(\"NAME\") = \"missing\"\r\n"
                + "If s.IsAmazonAppStoreInstalled() Then\r\nself(\"NAME\") = \"installed\"\r\nEnd If\r\nSet r = s.GetUserData()</script></onuser>"
                + "<onskus><script language=\"vbscript\">" + sCreate + "Dim a(1)\r\na(0) = \"sku.gold\"\r\nSet r = s.ValidateSkus(a)</script></onskus>"
                + "<onbuy><script language=\"vbscript\">" + sCreate + "Set r = s.Purchase(\"sku.gold\")\r\nself(\"NAME\") = \"bought\"</script></onbuy>"
                + "</coll>",
                "CREATE TABLE gen_Compras (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
        XoneDataObject obj = app.GetCollection("Compras").CreateObject();

        // Each node on its own thread, as the app runs them: the calls answer as from the main thread
        String sError = runNode(obj, "onuser");
        assertTrue(sError, sError.contains("GetUserData(): Amazon App Store is not installed"));
        assertEquals("missing", obj.get("NAME"));
        sError = runNode(obj, "onskus");
        assertTrue(sError, sError.contains("ValidateSKUs(): Amazon App Store is not installed"));
        sError = runNode(obj, "onbuy");
        assertTrue(sError, sError.contains("Purchase(): Amazon App Store is not installed"));
        // Still "missing": Purchase failed before the line setting "bought" could run.
        assertEquals("missing", obj.get("NAME"));
    }

    /** Runs the node off the main thread while the main looper runs; returns the messages of its error. */
    private static String runNode(final XoneDataObject obj, final String sNode) throws InterruptedException {
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        // ExecuteNode runs on a worker thread. A call that posts to the main thread blocks until
        // the looper below runs it.
        Thread thread = new Thread(() -> {
            try {
                obj.ExecuteNode(sNode);
            } catch (Throwable e) {
                error.set(e);
            }
        });
        thread.start();
        // Up to 200 × 50 ms, about 10 s. The main looper is idled on every turn so work posted by
        // the script thread can complete.
        for (int i = 0; i < 200 && thread.isAlive(); i++) {
            thread.join(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Every node must fail here, so a run without an error fails the test instead of returning
        // an empty string.
        assertNotNull(sNode + " did not fail", error.get());
        StringBuilder sb = new StringBuilder();
        // The whole cause chain is collected because the script engine wraps the runtime object's
        // error.
        for (Throwable t = error.get(); t != null; t = t.getCause())
            sb.append(t).append('\n');
        return sb.toString();
    }
}
