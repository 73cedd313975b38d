package com.pelvera.android.dniemanager;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.tsenger.androsmex.mrtd.DG2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import jj2000.j2k.encoder.Encoder;
import jj2000.j2k.util.ParameterList;

/**
 * The DNIe holder's photo as the read result hands it to the script: the JPEG 2000 image of DG2
 * decoded with jj2000 and saved as PNG. The image is encoded by the test with jj2000's encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class DnieReadResultTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A lossless JP2 file of a 4x2 image: red on the left half, blue on the right. */
	private byte[] jp2() throws Exception {
		File ppm = folder.newFile("photo.ppm");
		FileOutputStream fos = new FileOutputStream(ppm);
		// Binary PPM header for a 4x2 image with 255 as the maximum sample, so 8 pixels of 3 bytes
		// follow, 24 bytes in all.
		fos.write("P6\n4 2\n255\n".getBytes("US-ASCII"));
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 4; x++)
				fos.write(x < 2 ? new byte[]{(byte) 255, 0, 0} : new byte[]{0, 0, (byte) 255});
		fos.close();
		File jp2 = new File(folder.getRoot(), "photo.jp2");

		String[][] pinfo = Encoder.getAllParameters();
		ParameterList defaults = new ParameterList();
		// Walking backwards means that, for a name listed twice, the earlier entry's default is
		// the one that stays.
		for (int i = pinfo.length - 1; i >= 0; i--)
			if (pinfo[i][3] != null)
				defaults.put(pinfo[i][0], pinfo[i][3]);
		ParameterList pl = new ParameterList(defaults);
		pl.put("i", ppm.getAbsolutePath());
		pl.put("o", jp2.getAbsolutePath());
		pl.put("file_format", "on");
		pl.put("lossless", "on");
		Encoder encoder = new Encoder(pl);
		encoder.run();
		assertEquals(0, encoder.getExitCode());
		return Files.readAllBytes(jp2.toPath());
	}

	@Test
	public void userImageDecodedFromJpeg2000ToPng() throws Exception {
		byte[] image = jp2();
		ByteArrayOutputStream dg2 = new ByteArrayOutputStream();
		// The length uses BER long form: 0x82 says two length bytes follow, high byte first, so
		// the image must stay under 65536 bytes or the length wraps.
		dg2.write(new byte[]{0x5F, 0x2E, (byte) 0x82, (byte) (image.length >> 8), (byte) image.length});
		dg2.write(image);
		DnieReadResult result = new DnieReadResult(null, new DG2(dg2.toByteArray()), null, null, null, null, null, null);

		String sPath = result.getUserImage(new File(folder.getRoot(), "photo.png").getAbsolutePath());

		Bitmap photo = BitmapFactory.decodeFile(sPath);
		assertEquals(4, photo.getWidth());
		assertEquals(2, photo.getHeight());
		// The encoding is lossless, so the pixels can be compared exactly: bottom-left is opaque
		// red, top-right opaque blue.
		assertEquals(0xFFFF0000, photo.getPixel(0, 1));
		assertEquals(0xFF0000FF, photo.getPixel(3, 0));
		// No signature data was given, so there is no signature image.
		assertEquals(null, result.getSignatureImage("unused.png"));
	}

	@Test
	public void userImageThatCannotBeWrittenGivesNoPath() throws Exception {
		byte[] image = jp2();
		ByteArrayOutputStream dg2 = new ByteArrayOutputStream();
		dg2.write(new byte[]{0x5F, 0x2E, (byte) 0x82, (byte) (image.length >> 8), (byte) image.length});
		dg2.write(image);
		DnieReadResult result = new DnieReadResult(null, new DG2(dg2.toByteArray()), null, null, null, null, null, null);

		// The target folder does not exist
		assertEquals(null, result.getUserImage(new File(folder.getRoot(), "fotos/photo.png").getAbsolutePath()));
	}
}
