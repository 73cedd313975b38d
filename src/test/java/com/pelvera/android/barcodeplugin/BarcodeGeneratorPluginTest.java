package com.pelvera.android.barcodeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelvera.android.framework.xoneApp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * CreateObject("BarcodeGenerator") and CreateObject("QRGenerator") reached from the scripts of a
 * loaded app, the images read back with ZXing's reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeGeneratorPluginTest {

    /** A self-signed certificate (CN=test): an installed APK is signed, and CreateObject checks it. */
    static final String APK_CERTIFICATE = "MIIBNzCB3aADAgECAggUj8JBy1riAzAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwR0ZXN0MCAXDTI2MTIxMzIw"
            + "MDgzNVoYDzIxMjYxMTE5MjAwODM1WjAPMQ0wCwYDVQQDEwR0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD"
            + "QgAE6GFJObB6zCduqIdHjSPiyjxzok9uKLscoltttRpNCZF4vndSOCkS3nXAWNrhtexzPDRev6vH6n4cwZvq"
            + "YuTi1KMhMB8wHQYDVR0OBBYEFB3DKyyKpjx4QWwFH/bm52m2W0maMAoGCCqGSM49BAMCA0kAMEYCIQD1sasl"
            + "kR1wvAEuwz25VaJYDS7NFltpjNheK+r1ShwhlgIhAMMA6/3oVRJMQHf8WHu2o0roY5GO+ctJeLW0OFRCOopt";

    private XoneApplication appData;
    private File appDir;

    @Before
    public void setUp() throws Exception {
        signApk();
        // The script draws a Code 128 into a subfolder and a QR at the app root. Paths starting
        // with ./ land under getAppPath(), where the test reads them back.
        appData = TestApp.load("<coll name=\"Codigos\" sql=\"SELECT * FROM gen_Codigos\" idfieldname=\"ID\">"
                        + "<prop name=\"RESULT\" type=\"T\"/>"
                        + "<ongenerate><script language=\"vbscript\">"
                        + "Set gen = CreateObject(\"BarcodeGenerator\")\r\n"
                        + "gen.SetType \"code128\"\r\n"
                        + "gen.SetResolution 400, 150\r\n"
                        + "gen.SetDestinationFile \"./codes/c128.png\"\r\n"
                        + "self(\"RESULT\") = gen.Generate(\"XONE-128 ab\")\r\n"
                        + "Set qr = CreateObject(\"QRGenerator\")\r\n"
                        + "qr.Generate \"XONE QR 7\", \"./qr.png\"\r\n"
                        + "</script></ongenerate></coll>",
                "CREATE TABLE gen_Codigos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), RESULT TEXT)");
        appDir = new File(appData.getAppPath());
    }

    static void signApk() throws Exception {
        xoneApp app = xoneApp.get();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), 0);
        // The running app's package gets this signature and is installed again, so the check
        // CreateObject makes finds a signed package.
        info.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(APK_CERTIFICATE))};
        shadowOf(pm).installPackage(info);
    }

    @Test
    public void scriptGeneratesCode128AndQrThatZXingReads() throws Exception {
        XoneDataObject obj = appData.GetCollection("Codigos").CreateObject();
        obj.ExecuteNode("ongenerate");
        // The script stores Generate's Boolean in a text property, so it may read back as "True"
        // or "true"; lower-casing accepts either.
        assertEquals("true", String.valueOf(obj.get("RESULT")).toLowerCase());
        assertEquals("XONE-128 ab", decode(new File(appDir, "codes/c128.png")));
        assertEquals("XONE QR 7", decode(new File(appDir, "qr.png")));
    }

    @Test
    public void rotationTurnsTheImage() throws Exception {
        IRuntimeObject generator = xoneApp.get().CreateObject("BarcodeGenerator");
        generator.Invoke("SetType", 0, new Object[]{"code128"});
        // Width 400 and height 150, passed as strings as a script would pass them.
        generator.Invoke("SetResolution", 0, new Object[]{"400", "150"});
        generator.Invoke("SetRotation", 0, new Object[]{"90"});
        generator.Invoke("SetDestinationFile", 0, new Object[]{"./r.png"});
        assertEquals(true, generator.Invoke("Generate", 0, new Object[]{"R90"}));
        // A rotation of 90 swaps the sides: 400x150 comes back 150 wide and 400 high.
        BufferedImage image = ImageIO.read(new File(appDir, "r.png"));
        assertEquals(150, image.getWidth());
        assertEquals(400, image.getHeight());
    }

    @Test
    public void symbologyZXingCannotDrawIsWrittenByTheFallback() throws Exception {
        IRuntimeObject generator = xoneApp.get().CreateObject("BarcodeGenerator");
        generator.Invoke("SetType", 0, new Object[]{"ean128"});
        generator.Invoke("SetResolution", 0, new Object[]{"500", "200"});
        generator.Invoke("SetDestinationFile", 0, new Object[]{"./gs1.png"});
        assertEquals(true, generator.Invoke("Generate", 0, new Object[]{"(01)12345678901231"}));
        // Robolectric's canvas on this host keeps no drawn bars, so only the written image is checked
        BufferedImage image = ImageIO.read(new File(appDir, "gs1.png"));
        assertEquals(500, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    @Test
    public void dataTheSymbologyRefusesIsRefused() throws Exception {
        IRuntimeObject generator = xoneApp.get().CreateObject("BarcodeGenerator");
        try {
            // An unknown symbology name is refused at SetType already, before any Generate.
            generator.Invoke("SetType", 0, new Object[]{"code999"});
            fail("unknown type accepted");
        } catch (IllegalArgumentException expected) {
        }

        // ZXing refuses a letter in an EAN-13 and a wrong check digit
        generator.Invoke("SetType", 0, new Object[]{"ean13"});
        generator.Invoke("SetDestinationFile", 0, new Object[]{"./ean.png"});
        for (String sData : new String[]{"40063813339A1", "4006381333932"}) {
            try {
                generator.Invoke("Generate", 0, new Object[]{sData});
                fail(sData + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // After two refusals the same generator still works and writes the valid EAN-13 to the
        // same file.
        generator.Invoke("Generate", 0, new Object[]{"4006381333931"});
        assertEquals("4006381333931", decode(new File(appDir, "ean.png")));

        // The fallback refuses too: POSTNET takes digits only, and Generate answers false
        generator.Invoke("SetType", 0, new Object[]{"postnet"});
        generator.Invoke("SetDestinationFile", 0, new Object[]{"./postnet.png"});
        // Here the refusal is a false return, not an exception, and nothing is written;
        // File.length is 0 both for an empty and for a missing file.
        assertEquals(false, generator.Invoke("Generate", 0, new Object[]{"12A45"}));
        assertEquals(0, new File(appDir, "postnet.png").length());
    }

    static String decode(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        int nWidth = image.getWidth();
        int nHeight = image.getHeight();
        // ARGB pixels row by row with stride nWidth, the layout RGBLuminanceSource takes.
        int[] pixels = image.getRGB(0, 0, nWidth, nHeight, null, 0, nWidth);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(nWidth, nHeight, pixels)));
        // With no format hint MultiFormatReader tries every format, so this one helper reads the
        // Code 128, QR and EAN-13 files. It throws when no code is found.
        return new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }
}
