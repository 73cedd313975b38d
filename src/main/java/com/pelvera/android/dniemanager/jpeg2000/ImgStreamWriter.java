package com.pelvera.android.dniemanager.jpeg2000;

import android.graphics.Bitmap;

import java.io.IOException;

import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.output.ImgWriter;

/**
 * JJ2000 image writer that fills an in-memory ARGB Android bitmap instead of a file, tile by tile
 * and strip by strip, the way JJ2000's PPM writer does. The three given components are taken as
 * red, green and blue; an image with fewer components (a grey signature, for example) repeats its
 * last one, so it comes out grey.
 */
public class ImgStreamWriter extends ImgWriter {
    private final int[] cps = new int[3];
    private final int[] fb = new int[3];
    private final int[] levShift = new int[3];
    private final int[] nBits = new int[3];
    private final int[] pixels;
    private DataBlkInt db = new DataBlkInt();

    public ImgStreamWriter(BlkImgDataSrc imgSrc, int nRed, int nGreen, int nBlue) {
        src = imgSrc;
        w = src.getImgWidth();
        h = src.getImgHeight();

        int[] comps = {nRed, nGreen, nBlue};
        for (int i = 0; i < 3; i++) {
            // Component numbers past the last are clamped to it: with one component, all three
            // read component 0.
            cps[i] = Math.min(comps[i], src.getNumComps() - 1);
            fb[i] = src.getFixedPoint(cps[i]);
            // 8 bits give a level shift of 128, so -128..127 maps to 0..255.
            nBits[i] = src.getNomRangeBits(cps[i]);
            // Samples are signed around 0; the level shift brings them back to 0..2^bits-1.
            levShift[i] = 1 << (nBits[i] - 1);
        }

        // One ARGB int per pixel: 640 x 480 gives 307200 ints.
        pixels = new int[w * h];
    }

    /**
     * Decodes the whole image and returns it as an ARGB_8888 bitmap.
     */
    public Bitmap getImage() throws IOException {
        writeAll();
        // writeAll runs write() for each tile before the array becomes the bitmap.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void write() throws IOException {
        int tIdx = src.getTileIdx();
        // All three components are read over this block, so they are taken to be the red
        // component's size.
        int tw = src.getTileCompWidth(tIdx, cps[0]);
        int th = src.getTileCompHeight(tIdx, cps[0]);

        // Strips of DEF_STRIP_HEIGHT rows; the last strip takes whatever rows are left.
        for (int i = 0; i < th; i += DEF_STRIP_HEIGHT)
            write(0, i, tw, (th - i < DEF_STRIP_HEIGHT) ? th - i : DEF_STRIP_HEIGHT);
    }

    /**
     * Writes the block at (ulx, uly) of the current tile into the pixel array.
     */
    @Override
    public void write(int ulx, int uly, int bw, int bh) throws IOException {
        // Position of the current tile inside the image
        int tOffx = src.getCompULX(cps[0]) - (int) Math.ceil(src.getImgULX() / (double) src.getCompSubsX(cps[0]));
        int tOffy = src.getCompULY(cps[0]) - (int) Math.ceil(src.getImgULY() / (double) src.getCompSubsY(cps[0]));

        for (int i = 0; i < 3; i++) {
            int maxVal = (1 << nBits[i]) - 1;
            // The shifts 16, 8 and 0 put red, green and blue in their bytes of the ARGB word.
            int nShift = 16 - 8 * i;

            db.ulx = ulx;
            db.uly = uly;
            db.w = bw;
            db.h = bh;
            // Ask again until the data is complete
            do {
                // The returned block can be a different object, so db is taken from the return.
                db = (DataBlkInt) src.getInternCompData(db, cps[i]);
            } while (db.progressive);

            for (int y = 0; y < bh; y++) {
                int k = db.offset + y * db.scanw;
                int p = (uly + tOffy + y) * w + ulx + tOffx;
                for (int x = 0; x < bw; x++, k++, p++) {
                    // The fixed-point fraction bits are dropped before the level shift.
                    int v = (db.data[k] >> fb[i]) + levShift[i];
                    // Values outside the nominal range are clamped, since rounding can go past it.
                    v = (v < 0) ? 0 : ((v > maxVal) ? maxVal : v);
                    // Scaled to 8 bits, e.g. a 12-bit 4095 gives 255
                    v = (nBits[i] > 8) ? (v >> (nBits[i] - 8)) : (v << (8 - nBits[i]));
                    // Red comes first. It resets the pixel to opaque with no colour, so green and
                    // blue are ORed in and no earlier value is left.
                    if (i == 0)
                        pixels[p] = 0xFF000000;
                    pixels[p] |= v << nShift;
                }
            }
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
