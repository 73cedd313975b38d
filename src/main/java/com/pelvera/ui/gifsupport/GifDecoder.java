package com.pelvera.ui.gifsupport;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a whole GIF (87a or 89a) into full-size ARGB frames, each with its delay in
 * milliseconds, and keeps the NETSCAPE2.0 loop count.
 */
public class GifDecoder
{
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * LZW codes are at most 12 bits wide.
     */
    private static final int MAX_CODES = 4096;

    private final ArrayList<Bitmap> lstFrames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> lstDelays = new ArrayList<Integer>();
    private InputStream inputStream;
    private int nWidth;
    private int nHeight;
    private int[] aGlobalColors;
    private int[] aScreen;
    private int nLoopCount = 1;

    // Graphic control values, they apply to the next image only.
    private int nDisposal;
    private boolean bTransparent;
    private int nTransparentIndex;
    private int nDelay;

    /**
     * Reads the whole stream. Returns STATUS_OPEN_ERROR for a null stream and STATUS_FORMAT_ERROR
     * when it is not a GIF or holds no frame; a file cut short keeps the frames read so far.
     */
    public int read(InputStream inputStream)
    {
        if (inputStream == null)
            return STATUS_OPEN_ERROR;

        // Buffered because the decoder reads mostly one byte at a time.
        this.inputStream = new BufferedInputStream(inputStream);
        lstFrames.clear();
        lstDelays.clear();

        try
        {
            readHeader();
            readContents();
        }
        catch (IOException e)
        {
            // Any IOException, a truncated file included, fails the read only when no frame was
            // decoded.
            if (lstFrames.size() == 0)
                return STATUS_FORMAT_ERROR;
        }

        return lstFrames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
    }

    public int getFrameCount()
    {
        return lstFrames.size();
    }

    public Bitmap getFrame(int nIndex)
    {
        if (nIndex < 0 || nIndex >= lstFrames.size())
            return null;

        return lstFrames.get(nIndex);
    }

    public void setFrame(int nIndex, Bitmap bitmap)
    {
        if (nIndex < 0 || nIndex >= lstFrames.size())
            return;

        lstFrames.set(nIndex, bitmap);
    }

    /**
     * Delay of the frame in milliseconds, or 0 for an index out of range.
     */
    public int getDelay(int nIndex)
    {
        if (nIndex < 0 || nIndex >= lstDelays.size())
            return 0;

        return lstDelays.get(nIndex);
    }

    /**
     * Times the animation repeats after the first pass, 0 meaning forever. Stays 1 when the file
     * has no NETSCAPE2.0 block.
     */
    public int getLoopCount()
    {
        return nLoopCount;
    }

    private void readHeader() throws IOException
    {
        StringBuilder sbId = new StringBuilder();
        // Six bytes: "GIF" plus a version such as "87a" or "89a". Only the "GIF" prefix is
        // checked.
        for (int i = 0; i < 6; i++)
            sbId.append((char) readByte());

        if (!sbId.toString().startsWith("GIF"))
            throw new IOException("Not a gif file");

        // Logical screen descriptor
        nWidth = readShort();
        nHeight = readShort();
        int nPacked = readByte();
        readByte(); // background colour index, the canvas starts transparent
        readByte(); // pixel aspect ratio

        if (nWidth <= 0 || nHeight <= 0)
            throw new IOException("Invalid gif size");

        // The canvas persists across frames. Each image is drawn over what the earlier ones left,
        // then its disposal adjusts it.
        aScreen = new int[nWidth * nHeight];

        if ((nPacked & 0x80) != 0)
            aGlobalColors = readColorTable(2 << (nPacked & 0x07));
    }

    private void readContents() throws IOException
    {
        while (true)
        {
            // Introducers are 0x2C for an image descriptor, 0x21 for an extension and 0x3B for the
            // trailer. Stray 0x00 bytes are skipped.
            int nCode = readByte();

            if (nCode == 0x2C)
            {
                readImage();
            }
            else if (nCode == 0x21)
            {
                int nLabel = readByte();

                if (nLabel == 0xF9)
                    readGraphicControl();
                else if (nLabel == 0xFF)
                    readApplication();
                else
                    readBlocks(null);
            }
            else if (nCode == 0x3B)
            {
                return;
            }
            else if (nCode != 0x00)
            {
                // Unknown block, nothing more can be read
                throw new IOException("Invalid gif block " + nCode);
            }
        }
    }

    private void readGraphicControl() throws IOException
    {
        readByte(); // block size, always 4
        int nPacked = readByte();
        // Disposal is bits 2 to 4 of the packed byte, and transparency is bit 0.
        nDisposal = (nPacked & 0x1C) >> 2;
        bTransparent = (nPacked & 0x01) != 0;
        // For example, a stored 5 gives 50 ms.
        nDelay = readShort() * 10; // stored in hundredths of a second
        nTransparentIndex = readByte();
        readByte(); // block terminator
    }

    private void readApplication() throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int nSize = readByte();
        byte[] aId = readBytes(nSize);

        readBlocks(data);

        byte[] aData = data.toByteArray();
        // The looping sub-block is id 1 followed by a 16-bit little-endian count: 01 00 00 gives
        // 0, loop forever, and 01 03 00 gives 3.
        if (new String(aId, "US-ASCII").equals("NETSCAPE2.0") && aData.length >= 3 && aData[0] == 1)
            nLoopCount = (aData[1] & 0xFF) | ((aData[2] & 0xFF) << 8);
    }

    private void readImage() throws IOException
    {
        int nX = readShort();
        int nY = readShort();
        int nImageWidth = readShort();
        int nImageHeight = readShort();
        int nPacked = readByte();
        boolean bInterlaced = (nPacked & 0x40) != 0;

        // A local colour table replaces the global one for this image only.
        int[] aColors = aGlobalColors;
        if ((nPacked & 0x80) != 0)
            aColors = readColorTable(2 << (nPacked & 0x07));

        if (aColors == null)
            throw new IOException("Gif image without colour table");

        int nMinCodeSize = readByte();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        readBlocks(data);

        byte[] aPixels = decodePixels(data.toByteArray(), nMinCodeSize, nImageWidth * nImageHeight);

        // "Restore to previous" needs the canvas as it was before this image.
        int[] aPrevious = nDisposal == 3 ? aScreen.clone() : null;

        for (int nRow = 0; nRow < nImageHeight; nRow++)
        {
            int nLine = nY + (bInterlaced ? getInterlacedRow(nRow, nImageHeight) : nRow);
            // Parts of the image outside the logical screen are clipped: whole rows are skipped,
            // and a row stops at the right edge.
            if (nLine >= nHeight)
                continue;

            for (int nColumn = 0; nColumn < nImageWidth; nColumn++)
            {
                int nPixelX = nX + nColumn;
                if (nPixelX >= nWidth)
                    break;

                int nIndex = aPixels[nRow * nImageWidth + nColumn] & 0xFF;
                // Transparent pixels leave whatever the canvas already holds.
                if (bTransparent && nIndex == nTransparentIndex)
                    continue;

                // Indexes past the end of the table give 0, fully transparent.
                aScreen[nLine * nWidth + nPixelX] = nIndex < aColors.length ? aColors[nIndex] : 0;
            }
        }

        lstFrames.add(Bitmap.createBitmap(aScreen, nWidth, nHeight, Bitmap.Config.ARGB_8888));
        // Delays of 0 or 10 ms, and images without graphic control, are shown for 100 ms, as
        // browsers do.
        lstDelays.add(nDelay > 10 ? nDelay : 100);

        // Disposal prepares the canvas for the next image
        if (nDisposal == 2)
        {
            // Disposal 2 clears only this image's rectangle, clipped to the screen, to
            // transparent.
            for (int nLine = nY; nLine < nY + nImageHeight && nLine < nHeight; nLine++)
                for (int nPixelX = nX; nPixelX < nX + nImageWidth && nPixelX < nWidth; nPixelX++)
                    aScreen[nLine * nWidth + nPixelX] = 0;
        }
        else if (aPrevious != null)
        {
            // Disposal 3 drops everything this image drew; disposal 0 and 1 keep the canvas.
            aScreen = aPrevious;
        }

        // Reset so an image without its own graphic control block gets no disposal, no
        // transparency and the 100 ms default.
        nDisposal = 0;
        bTransparent = false;
        nDelay = 0;
    }

    /**
     * Interlaced images store rows 0, 8, 16... then 4, 12... then 2, 6... then 1, 3...; returns
     * the image row of the nRow-th stored row.
     */
    private static int getInterlacedRow(int nRow, int nImageHeight)
    {
        int[] aStart = {0, 4, 2, 1};
        int[] aStep = {8, 8, 4, 2};

        for (int nPass = 0; nPass < 4; nPass++)
        {
            // This is the number of rows in the pass, rounded up. For a height of 10 the passes
            // hold 2, 1, 2 and 5 rows, so stored row 3 is image row 2.
            int nRows = (nImageHeight - aStart[nPass] + aStep[nPass] - 1) / aStep[nPass];
            if (nRow < nRows)
                return aStart[nPass] + nRow * aStep[nPass];
            nRow -= nRows;
        }

        return nRow;
    }

    /**
     * LZW decoding of the image data into colour indexes. Missing data leaves the remaining pixels
     * at index 0.
     */
    private static byte[] decodePixels(byte[] aData, int nMinCodeSize, int nPixelCount) throws IOException
    {
        // At most 11, so the first code width, one bit wider, is at most 12.
        if (nMinCodeSize < 1 || nMinCodeSize > 11)
            throw new IOException("Invalid lzw code size " + nMinCodeSize);

        byte[] aPixels = new byte[nPixelCount];
        short[] aPrefix = new short[MAX_CODES];
        byte[] aSuffix = new byte[MAX_CODES];
        // One slot past MAX_CODES: the walk stops at MAX_CODES entries and one more byte is pushed
        // after it.
        byte[] aStack = new byte[MAX_CODES + 1];

        // With nMinCodeSize 8, clear is 256 and end is 257. Codes start 9 bits wide, and the first
        // free entry is 258.
        int nClear = 1 << nMinCodeSize;
        int nEnd = nClear + 1;
        int nCodeSize = nMinCodeSize + 1;
        int nCodeMask = (1 << nCodeSize) - 1;
        int nNext = nClear + 2;
        int nOld = -1;
        byte nFirst = 0;

        // Root codes stand for their own index.
        for (int i = 0; i < nClear; i++)
            aSuffix[i] = (byte) i;

        int nBits = 0;
        int nDatum = 0;
        int nPosition = 0;
        int nOut = 0;

        while (nOut < nPixelCount)
        {
            while (nBits < nCodeSize)
            {
                if (nPosition >= aData.length)
                    return aPixels;

                // Codes are packed least significant bit first, so each new byte goes above the
                // bits still held.
                nDatum |= (aData[nPosition++] & 0xFF) << nBits;
                nBits += 8;
            }

            int nCode = nDatum & nCodeMask;
            nDatum >>= nCodeSize;
            nBits -= nCodeSize;

            // A clear code resets the table and the code width.
            if (nCode == nClear)
            {
                nCodeSize = nMinCodeSize + 1;
                nCodeMask = (1 << nCodeSize) - 1;
                nNext = nClear + 2;
                nOld = -1;
                continue;
            }

            if (nCode == nEnd)
                break;

            // The first code after a clear is output directly, with no table entry added.
            if (nOld == -1)
            {
                nFirst = aSuffix[nCode];
                aPixels[nOut++] = nFirst;
                nOld = nCode;
                continue;
            }

            int nIn = nCode;
            int nTop = 0;

            // A code not yet in the table is the previous string plus its own first byte.
            if (nCode >= nNext)
            {
                aStack[nTop++] = nFirst;
                nCode = nOld;
            }

            // Entries above nEnd are table strings, walked from the last byte back to a root, so
            // the stack holds the string reversed. The nTop bound keeps the walk inside the stack
            // whatever the data holds.
            while (nCode > nEnd && nTop < MAX_CODES)
            {
                aStack[nTop++] = aSuffix[nCode];
                nCode = aPrefix[nCode];
            }

            nFirst = aSuffix[nCode];
            aStack[nTop++] = nFirst;

            // Once 4096 entries exist, the table stops growing and the width stays at 12 bits
            // until a clear code.
            if (nNext < MAX_CODES)
            {
                aPrefix[nNext] = (short) nOld;
                aSuffix[nNext] = nFirst;
                nNext++;

                // The width grows when the next free code no longer fits: reaching 512 with 9-bit
                // codes makes it 10 bits.
                if (nNext > nCodeMask && nNext < MAX_CODES)
                {
                    nCodeSize++;
                    nCodeMask = (1 << nCodeSize) - 1;
                }
            }

            nOld = nIn;

            // Popping restores output order; bytes beyond nPixelCount are dropped.
            while (nTop > 0 && nOut < nPixelCount)
                aPixels[nOut++] = aStack[--nTop];
        }

        return aPixels;
    }

    private int[] readColorTable(int nColors) throws IOException
    {
        byte[] aRgb = readBytes(nColors * 3);
        int[] aColors = new int[nColors];

        // Opaque ARGB: alpha 0xFF, then red, green and blue from each 3-byte entry.
        for (int i = 0; i < nColors; i++)
            aColors[i] = 0xFF000000 | ((aRgb[i * 3] & 0xFF) << 16) | ((aRgb[i * 3 + 1] & 0xFF) << 8) | (aRgb[i * 3 + 2] & 0xFF);

        return aColors;
    }

    /**
     * Reads data sub-blocks up to the empty one that ends them, into data when it is not null.
     */
    private void readBlocks(ByteArrayOutputStream data) throws IOException
    {
        int nSize;

        while ((nSize = readByte()) > 0)
        {
            byte[] aBlock = readBytes(nSize);
            if (data != null)
                data.write(aBlock, 0, aBlock.length);
        }
    }

    private byte[] readBytes(int nCount) throws IOException
    {
        byte[] aBuffer = new byte[nCount];
        int nRead = 0;

        while (nRead < nCount)
        {
            int n = inputStream.read(aBuffer, nRead, nCount - nRead);
            // A short stream throws EOFException, which read() handles like any IOException.
            if (n < 0)
                throw new EOFException();
            nRead += n;
        }

        return aBuffer;
    }

    private int readByte() throws IOException
    {
        int n = inputStream.read();
        if (n < 0)
            throw new EOFException();

        return n;
    }

    private int readShort() throws IOException
    {
        // Little-endian: bytes 0x40 0x01 give 320.
        return readByte() | (readByte() << 8);
    }

    /**
     * Thrown by GifDrawable when the decoder finds no GIF in the file.
     */
    public static class InvalidGifFile extends RuntimeException
    {
        public InvalidGifFile()
        {
            super("Invalid gif file");
        }

        public InvalidGifFile(String sPath)
        {
            super("Invalid gif file " + sPath);
        }
    }
}
