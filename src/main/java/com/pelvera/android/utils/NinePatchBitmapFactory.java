package com.pelvera.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Builds a NinePatchDrawable from a ".9.png" read straight from disk. Such a file is not compiled
 * by aapt, so its stretch and padding marks are still the black pixels of its one-pixel border:
 * they are read here into a nine-patch chunk and the border is cut off.
 */
public class NinePatchBitmapFactory {

    /**
     * Colour of a region drawn from the bitmap, as opposed to a solid colour.
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * Returns null for a null bitmap. A bitmap that already carries a compiled chunk is used as is.
     */
    @Nullable
    public static NinePatchDrawable createNinePatchDrawable(Resources res, @Nullable Bitmap bitmap) {
        if (bitmap == null)
            return null;

        byte[] chunk = bitmap.getNinePatchChunk();
        // A bitmap decoded from a compiled resource already has a chunk and no visible border, so
        // it must not be trimmed.
        if (chunk != null && NinePatch.isNinePatchChunk(chunk))
            return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);

        // The bitmap must have a one-pixel border on every side plus content. A 10x6 file gives
        // 8x4 content.
        int nWidth = bitmap.getWidth() - 2;
        int nHeight = bitmap.getHeight() - 2;

        int[] aTop = new int[nWidth];
        int[] aBottom = new int[nWidth];
        int[] aLeft = new int[nHeight];
        int[] aRight = new int[nHeight];
        bitmap.getPixels(aTop, 0, nWidth, 1, 0, nWidth, 1);
        bitmap.getPixels(aBottom, 0, nWidth, 1, bitmap.getHeight() - 1, nWidth, 1);
        bitmap.getPixels(aLeft, 0, 1, 0, 1, 1, nHeight);
        bitmap.getPixels(aRight, 0, 1, bitmap.getWidth() - 1, 1, 1, nHeight);

        // Top border marks give the horizontal stretch divs and the left border gives the vertical
        // ones. Positions are counted within the content, not the file.
        ArrayList<Integer> lstXDivs = getDivs(aTop);
        ArrayList<Integer> lstYDivs = getDivs(aLeft);

        // Without padding marks the stretch area is the content area, as aapt does.
        Rect padding = new Rect();
        ArrayList<Integer> lstXPadding = getDivs(aBottom);
        ArrayList<Integer> lstYPadding = getDivs(aRight);
        if (lstXPadding.isEmpty())
            lstXPadding = lstXDivs;
        if (lstYPadding.isEmpty())
            lstYPadding = lstYDivs;
        if (!lstXPadding.isEmpty()) {
            padding.left = lstXPadding.get(0);
            // Padding runs from the first div start to the last div end: divs [2, 8] on a width of
            // 10 give left 2 and right 2.
            padding.right = nWidth - lstXPadding.get(lstXPadding.size() - 1);
        }
        if (!lstYPadding.isEmpty()) {
            padding.top = lstYPadding.get(0);
            padding.bottom = nHeight - lstYPadding.get(lstYPadding.size() - 1);
        }

        // With x divs [0, 3] on width 5 there are 2 columns. With divs [1, 3] there are 3 columns.
        int nColors = getRegionCount(lstXDivs, nWidth) * getRegionCount(lstYDivs, nHeight);

        // Serialized Res_png_9patch: 32 bytes of header, then the x divs, the y divs and the
        // colours, in the device byte order.
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (lstXDivs.size() + lstYDivs.size() + nColors)).order(ByteOrder.nativeOrder());
        buffer.put((byte) 0);
        // The counts are single bytes, so more than 255 divs or colours would wrap.
        buffer.put((byte) lstXDivs.size());
        buffer.put((byte) lstYDivs.size());
        buffer.put((byte) nColors);
        // The chunk header's two div offsets and, after the padding, its colour offset are written
        // as 0.
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (Integer nDiv : lstXDivs)
            buffer.putInt(nDiv);
        for (Integer nDiv : lstYDivs)
            buffer.putInt(nDiv);
        for (int i = 0; i < nColors; i++)
            buffer.putInt(NO_COLOR);

        // Cuts off the marker border, so the drawable's bitmap is exactly the content the divs
        // refer to.
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, nWidth, nHeight);

        return new NinePatchDrawable(res, content, buffer.array(), padding, null);
    }

    /**
     * Start and end (exclusive) of every run of opaque black pixels in a border line.
     */
    private static ArrayList<Integer> getDivs(int[] aLine) {
        ArrayList<Integer> lstDivs = new ArrayList<>();
        boolean bInside = false;

        for (int i = 0; i < aLine.length; i++) {
            // Only fully opaque pure black counts as a mark. Grey or partly transparent pixels are
            // ignored.
            boolean bBlack = aLine[i] == 0xFF000000;
            if (bBlack != bInside) {
                // Every change between black and non-black records a position:
                // white,black,black,white,black gives [1, 3, 4, 5].
                lstDivs.add(i);
                bInside = bBlack;
            }
        }

        // A run reaching the end of the line is closed at the line length, so the list always has
        // an even size.
        if (bInside)
            lstDivs.add(aLine.length);

        return lstDivs;
    }

    /**
     * Number of fixed and stretched regions the divs cut a side of nSize pixels into.
     */
    private static int getRegionCount(ArrayList<Integer> lstDivs, int nSize) {
        if (lstDivs.isEmpty())
            return 1;

        int nRegions = lstDivs.size() + 1;
        // A div at 0 or at nSize opens no empty region at that edge, so that region is not
        // counted.
        if (lstDivs.get(0) == 0)
            nRegions--;
        if (lstDivs.get(lstDivs.size() - 1) == nSize)
            nRegions--;

        return nRegions;
    }
}
