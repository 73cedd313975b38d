package com.pelvera.android.framework.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.honeywell.aidc.BarcodeReader;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * Codes reaching the edit view's barcode field: from a scanner app started by ui.StartScanner
 * (request 515), from a scanner's broadcast and from a Honeywell device's scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneBarcodeManagerTest {

    /**
     * Opens the form for a new Articulos record, whose CODE is the barcode field. The loop waits
     * up to 100 rounds of 20 ms (about 2 s) for the data object. On timeout it returns the
     * activity with that object still null.
     */
    private static EditViewHyper openEditView() throws Exception {
        XoneApplication app = TestApp.load("<coll name=\"Articulos\" sql=\"SELECT * FROM gen_Articulos\" idfieldname=\"ID\">"
                        + "<prop name=\"NAME\" type=\"T\"/><prop name=\"CODE\" type=\"T\" barcode=\"true\"/>"
                        + "<onscan><script language=\"vbscript\">ui.StartScanner \"zxing\", \"CODE\"</script></onscan></coll>",
                "CREATE TABLE gen_Articulos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CODE TEXT)");
        app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
        app.setUserInterface(new XoneGlobalUI());
        Intent intent = new Intent(xoneApp.get(), EditViewHyper.class);
        intent.putExtra("collname", "Articulos");
        intent.putExtra("newobject", true);
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
        xoneApp.get().setLastEditView(activity);
        for (int i = 0; i < 100 && activity.getDataObject() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Polls up to 100 × 20 ms until the property matches expected. The comparison is by
     * String.valueOf, so a null expected matches a null value ("null" on both sides). The current
     * value is returned even on timeout, so the caller's assertEquals shows what was actually
     * there.
     */
    private static Object awaitValue(IXoneObject obj, String sProp, Object expected) throws Exception {
        for (int i = 0; i < 100 && !String.valueOf(expected).equals(String.valueOf(obj.get(sProp))); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return obj.get(sProp);
    }

    @Test
    public void scannerAppResultForRequest515ReachesTheField() throws Exception {
        EditViewHyper activity = openEditView();
        IXoneObject obj = activity.getDataObject();
        // Registers a resolvable zxing SCAN intent in the shadowed PackageManager, so StartScanner
        // "zxing" has a package to aim at.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(xoneApp.get().getPackageManager()).addResolveInfoForIntent(scan, info);

        // A cancelled scan leaves the field alone and drops the target
        obj.ExecuteNode("onscan");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(515, started.requestCode);
        assertEquals("com.google.zxing.client.android", started.intent.getPackage());
        // The target field is held while the scan is pending.
        assertEquals("CODE", activity.sCurrentBarcodeTarget);
        // A cancelled result must clear the target as well as leave CODE empty.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.sCurrentBarcodeTarget);
        assertNull(awaitValue(obj, "CODE", null));

        obj.ExecuteNode("onscan");
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanned code travels in the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8412345678905"));
        assertEquals("8412345678905", awaitValue(obj, "CODE", "8412345678905"));
    }

    @Test
    public void hardwareScannerCodesReachTheField() throws Exception {
        EditViewHyper activity = openEditView();
        IXoneObject obj = activity.getDataObject();
        // A Zebra DataWedge broadcast, to the manifest's receiver
        xoneApp.get().sendBroadcast(new Intent("com.symbol.datawedge.DWDEMO").putExtra("com.symbol.datawedge.data_string", "DW-17"));
        assertEquals("DW-17", awaitValue(obj, "CODE", "DW-17"));

        // Build values are set before getInstance, so the manager is created on what looks like a
        // Honeywell CT50.
        ShadowBuild.setManufacturer("Honeywell");
        ShadowBuild.setModel("CT50");
        HoneywellScannerManager.getInstance(xoneApp.get());

        // The trailing newline is not kept: the field must hold "HW-0042".
        BarcodeReader.scan("HW-0042\n");
        assertEquals("HW-0042", awaitValue(obj, "CODE", "HW-0042"));
    }
}
