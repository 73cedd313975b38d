/*
 * Checks PicturesUtils' two resize paths on JPEGs that ImageIO writes into a temporary folder. One
 * resizes by byte size when the image is already under the limit; the other fits the image into a
 * width and height box, keeping its proportion.
 */
package com.pelvera.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PicturesUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pickedImageWithinMaxSizeIsCopiedWhole() throws Exception {
        File picked = tmp.newFile("picked.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        File target = new File(tmp.getRoot(), "ph_target.jpg");
        // As EditViewHyper hands over a picked image when the field has a file-maxsize
        FileInputStream inputStream = new FileInputStream(picked);
        try {
            // The 1000000-byte limit is far above the size of a 64×48 JPEG, so the target must
            // come out byte for byte equal to the picked file.
            PicturesUtils.resizeImageBySize(inputStream, target, 1000000);
        } finally {
            // The test opened the stream, so it closes it itself, whether or not the resize
            // throws.
            inputStream.close();
        }
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void photoFitsInsideMaxBoxKeepingItsProportion() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        File target = new File(tmp.getRoot(), "fitted.jpg");
        // As EditViewHyper resizes a photo whose field has file-maxwidth and file-maxheight
        PicturesUtils.resizeImageByWidthAndHeight(photo, target, 100, 100, 90);
        BufferedImage fitted = ImageIO.read(target);
        assertEquals(100, fitted.getWidth());
        assertEquals(75, fitted.getHeight());
    }
}
