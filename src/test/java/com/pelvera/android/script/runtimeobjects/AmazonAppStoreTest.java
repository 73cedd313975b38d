package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
    public void purchaseWithoutAppstoreIsNotPurchased() throws Exception {
        XoneApplication app = TestApp.load("<coll name=\"Compras\" sql=\"SELECT * FROM gen_Compras\" idfieldname=\"ID\">"
                + "<prop name=\"NAME\" type=\"T\"/>"
                + "<oncheck><script language=\"vbscript\">Set s = CreateObject(\"AmazonAppStore\")\r\n"
                + "self(\"NAME\") = \"missing\"\r\nIf s.IsAmazonAppStoreInstalled() Then\r\nself(\"NAME\") = \"installed\"\r\nEnd If</script></oncheck>"
                + "<onbuy><script language=\"vbscript\">Set s = CreateObject(\"AmazonAppStore\")\r\n"
                + "Set r = s.Purchase(\"sku.gold\")\r\nself(\"NAME\") = \"bought\"</script></onbuy>"
                + "</coll>",
                "CREATE TABLE gen_Compras (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
        XoneDataObject obj = app.GetCollection("Compras").CreateObject();

        obj.ExecuteNode("oncheck");
        assertEquals("missing", obj.get("NAME"));

        try {
            obj.ExecuteNode("onbuy");
            fail();
        } catch (Exception e) {
            assertTrue(messages(e), messages(e).contains("Purchase(): Amazon App Store is not installed"));
        }
        assertEquals("missing", obj.get("NAME"));
    }

    private static String messages(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause())
            sb.append(t).append('\n');
        return sb.toString();
    }
}
