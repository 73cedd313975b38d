package com.pelvera.android.barcodeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved codeScanner object as the scripts of a loaded app call it: reading an image file,
 * and starting the camera scanner, whose result the test hands back as ScanActivity would.
 */
@RunWith(RobolectricTestRunner.class)
public class CodeScannerTest {

    /**
     * Signs the package as BarcodeGeneratorPluginTest does, then loads an app whose onscan node
     * runs sScript as JavaScript. An empty script only gives an app for direct calls.
     */
    private static XoneApplication load(String sScript) throws Exception {
        BarcodeGeneratorPluginTest.signApk();
        return TestApp.load("<coll name=\"Lecturas\" sql=\"SELECT * FROM gen_Lecturas\" idfieldname=\"ID\">"
                        + "<prop name=\"RESULT\" type=\"T\"/>"
                        + "<onscan><script language=\"javascript\">" + sScript + "</script></onscan></coll>",
                "CREATE TABLE gen_Lecturas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), RESULT TEXT)");
    }

    /** Writes the image as a PNG: black where the matrix is set, white elsewhere. */
    private static void writePng(BitMatrix matrix, File file) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ImageIO.write(image, "png", file);
    }

    @Test
    public void scanFromFileReturnsTheQrTextToTheScript() throws Exception {
        XoneApplication app = load("self.setValue('RESULT', codeScanner.scanFromFile(appData.getAppPath() + 'qr.png'));");
        // The image is written before ExecuteNode, so the script finds it.
        writePng(new QRCodeWriter().encode("XONE-SCAN 42", BarcodeFormat.QR_CODE, 200, 200), new File(app.getAppPath(), "qr.png"));

        XoneDataObject obj = app.GetCollection("Lecturas").CreateObject();
        obj.ExecuteNode("onscan");
        assertEquals("XONE-SCAN 42", obj.get("RESULT"));
    }

    @Test
    public void imageWithoutCodeAndMissingFileAreRefused() throws Exception {
        XoneApplication app = load("");
        // A fresh BitMatrix has no bit set, so this is an all-white 120x120 image.
        writePng(new BitMatrix(120, 120), new File(app.getAppPath(), "blank.png"));
        IRuntimeObject scanner = xoneApp.get().GetReservedObject("CodeScanner");
        try {
            // Without a format, an image with no code is refused with an IllegalStateException
            // carrying exactly this message.
            scanner.Invoke("ScanFromFile", 0, new Object[]{"./blank.png"});
            fail("blank image decoded");
        } catch (IllegalStateException expected) {
            assertEquals("Code not found on image", expected.getMessage());
        }
        try {
            // A missing file surfaces as FileNotFoundException even with the format given.
            scanner.Invoke("ScanFromFile", 0, new Object[]{"./none.png", "qrcode"});
            fail("missing file decoded");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cameraScanResultRunsTheCallbackAndACancelDoesNot() throws Exception {
        XoneApplication app = load("");
        app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
        Intent intent = new Intent(xoneApp.get(), EditViewHyper.class);
        intent.putExtra("collname", "Lecturas");
        intent.putExtra("newobject", true);
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class, intent).setup().get();
        // The camera scan is started for result from this activity. The checks below read it
        // through its shadow.
        xoneApp.get().setLastEditView(activity);
        // The data object only appears after queued work runs. This idles the looper and waits up
        // to 100 rounds of 20 ms, about 2 s.
        for (int i = 0; i < 100 && activity.getDataObject() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        IXoneObject obj = activity.getDataObject();
        HashMap<String, Object> objects = new HashMap<String, Object>();
        objects.put("self", obj);
        objects.put("scanner", xoneApp.get().GetReservedObject("CodeScanner"));
        String sScript = "scanner.startCamera({dataObject: self, saveFile: false, confirmPicture: false,"
                + " callback: function(sCode) { self.setValue('RESULT', 'read ' + sCode); }});";

        XOneJavascript.run(xoneApp.get(), "scan", sScript, objects, new Hashtable<String, JavascriptIncludeFile>());
        // Runs the posted start so the ScanActivityPortrait intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivityPortrait.class.getName(), started.intent.getComponent().getClassName());
        // A cancel carries no data. After the looper runs and 200 ms pass, RESULT must still be
        // null because the callback did not run.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertNull(obj.get("RESULT"));

        XOneJavascript.run(xoneApp.get(), "scan", sScript, objects, new Hashtable<String, JavascriptIncludeFile>());
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanned text comes back in the extra sCodeData.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("sCodeData", "CAM-77"));
        // The callback may land after several rounds, so this polls for RESULT for up to about 2
        // s.
        for (int i = 0; i < 100 && obj.get("RESULT") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("read CAM-77", obj.get("RESULT"));
    }
}
