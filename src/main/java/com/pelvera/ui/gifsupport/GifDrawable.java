/*
 * Plays an animated GIF as a Drawable. A constructor decodes the whole GIF into a GifDecoder and
 * throws if decoding fails. setSize rescales every decoded frame in place. A background thread
 * started through setVisible walks the frames with each frame's delay, stores the current one in
 * bitmapTemp, and posts an invalidate to the main thread so that draw paints it. The animation
 * thread and the UI thread share bitmapTemp and the decoder's frames.
 */
package com.pelvera.ui.gifsupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GifDrawable extends Drawable implements Runnable
{
    /**
     * Holds the parsed GIF. setSize replaces its frames with scaled copies, and the animation
     * thread reads frames and delays from it.
     */
    private GifDecoder gifDecoder;
    /**
     * Holds the frame shown now. The animation thread writes it and draw reads it on the UI
     * thread; it is null until the first frame plays.
     */
    private Bitmap bitmapTemp;
    /**
     * Target frame size, zero until setSize runs. It is also reported as the intrinsic size.
     */
    private int nWidth;
    private int nHeight;
    private Thread animationThread;
    /**
     * The animation thread creates this lazily on the main looper, so invalidation runs on the UI
     * thread.
     */
    private Handler handler;
    private Runnable runnableInvalidate;

    public GifDrawable(String sFilePath) throws IOException
    {
        final File gifFile = new File(sFilePath);
        FileInputStream fileInputStream = new FileInputStream(gifFile);
        // This constructor opened the stream, so it closes it in finally even when decoding
        // throws.
        try
        {
            this.readInputStream(fileInputStream, sFilePath);
        }
        finally
        {
            closeSafely(fileInputStream);
        }
    }

    public GifDrawable(File gifFile) throws IOException
    {
        this(gifFile.getAbsolutePath());
    }

    public GifDrawable(InputStream inputStream) throws IOException
    {
        // The caller opened this stream and keeps ownership; it is not closed here.
        this.readInputStream(inputStream);
    }

    private void readInputStream(InputStream inputStream) throws IOException
    {
        this.readInputStream(inputStream, null);
    }

    private void readInputStream(InputStream inputStream, String sPath) throws IOException
    {
        gifDecoder = new GifDecoder();
        // Any status other than 1 or 2 returns normally and leaves the decoded frames in
        // gifDecoder.
        int nErrorStatus = gifDecoder.read(inputStream);
        // 1 = invalid gif format, 2 = stream could not be opened
        if (nErrorStatus == 1)
        {
            // Without a path, as with the InputStream constructor, the exception carries no file
            // name.
            if (TextUtils.isEmpty(sPath))
                throw new GifDecoder.InvalidGifFile();
            else
                throw new GifDecoder.InvalidGifFile(sPath);
        }
        else if (nErrorStatus == 2)
        {
            if (TextUtils.isEmpty(sPath))
                throw new IOException("Error opening gif file");
            else
                throw new IOException("Error opening gif file " + sPath);
        }
    }

    /**
     * Call this after decoding and before frames are drawn at the wanted size. Each frame is
     * rescaled and replaced in the decoder, so a later call with a new size scales the already
     * scaled frames.
     */
    public void setSize(int nWidth, int nHeight)
    {
        this.nWidth = nWidth;
        this.nHeight = nHeight;

        final int nFrameCount = gifDecoder.getFrameCount();

        for (int i = 0; i < nFrameCount; i++)
        {
            final Bitmap bitmap = gifDecoder.getFrame(i);
            scaleBitmap(i, bitmap);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas)
    {
        if (bitmapTemp == null || bitmapTemp.isRecycled())
            return;

        // Draws at the canvas origin without scaling to the bounds, which is why setSize prescales
        // the frames.
        canvas.drawBitmap(bitmapTemp, 0, 0, null);
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }

    @Override
    public int getIntrinsicWidth()
    {
        return nWidth;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return nHeight;
    }

    private void scaleBitmap(int nIndex, Bitmap bitmap)
    {
        if (nIndex < 0)
            return;

        if (bitmap == null)
            return;

        if (bitmap.isRecycled())
            return;

        // Frames already at the target size are left as they are, so repeating setSize with the
        // same size does no work.
        if (bitmap.getWidth() == nWidth && bitmap.getHeight() == nHeight)
            return;

        // When either target side is zero, the size from PicturesUtils.getProportionalSize is
        // written back to both fields. Later frames in the same pass then scale to that size as
        // long as neither side is zero.
        if (nWidth == 0 || nHeight == 0)
        {
            final PicturesUtils.Size bitmapSize = PicturesUtils.getProportionalSize(bitmap, nWidth, nHeight);
            nWidth = bitmapSize.getWidth();
            nHeight = bitmapSize.getHeight();
        }

        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, false);

        // sameAs exists only from API 12, so below that the source frame is kept. From API 12 the
        // source is recycled unless its pixels equal the scaled copy's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            if (!bitmap.sameAs(scaledBitmap))
                bitmap.recycle();

        gifDecoder.setFrame(nIndex, scaledBitmap);
    }

    private void startPlaying()
    {
        // The previous thread is only interrupted, not joined, so it stops at its next sleep or
        // loop check.
        stopPlaying();
        animationThread = new Thread(this);
        animationThread.start();
    }

    private void stopPlaying()
    {
        if (animationThread == null)
            return;

        if (animationThread.isInterrupted())
            return;

        animationThread.interrupt();
    }

    private void closeSafely(FileInputStream fileInputStream)
    {
        if (fileInputStream == null)
            return;

        try
        {
            fileInputStream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart)
    {
        // The return value reports only a start or stop decided below. A restart done here is not
        // reported by itself.
        if (restart)
            startPlaying();

        if (visible)
        {
            // A thread that has finished its loops is no longer alive and gets replaced, so
            // becoming visible again replays the animation.
            if (animationThread == null || animationThread.isInterrupted() || !animationThread.isAlive())
            {
                startPlaying();
                return true;
            }
        }
        else
        {
            if (animationThread != null && !animationThread.isInterrupted())
            {
                stopPlaying();
                return true;
            }
        }

        return false;
    }

    @Override
    public void run()
    {
        try
        {
            // With a loop count of 0 the counter never advances, so the animation repeats until
            // the thread is interrupted. With 2 the counter goes 1, 2, 3, so three passes play.
            int nLoopCount = 0;
            final int nFrameCount = gifDecoder.getFrameCount();
            final int nRepeatCount = gifDecoder.getLoopCount();

            do
            {
                for (int i = 0; i < nFrameCount; i++)
                {
                    bitmapTemp = gifDecoder.getFrame(i);
                    final int nDelay = gifDecoder.getDelay(i);

                    if (bitmapTemp != null && !bitmapTemp.isRecycled())
                    {
                        if (handler == null)
                            handler = new Handler(Looper.getMainLooper());

                        if (runnableInvalidate == null)
                            runnableInvalidate = new InvalidateDrawableRunnable(this);

                        // The same runnable is reposted for each frame. invalidateSelf on the UI
                        // thread leads to draw, which reads bitmapTemp.
                        handler.post(runnableInvalidate);
                    }

                    // An interrupt during sleep throws InterruptedException, which ends the thread
                    // without output.
                    Thread.sleep(nDelay);
                }

                if (nRepeatCount != 0)
                    nLoopCount++;
            }
            while (nLoopCount <= nRepeatCount && !Thread.interrupted());
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * Holds the drawable weakly so a pending post does not keep it alive. If the drawable has been
     * collected, the post does nothing.
     */
    private static class InvalidateDrawableRunnable implements Runnable
    {
        private final WeakReference<Drawable> weakReferenceDrawable;

        private InvalidateDrawableRunnable(Drawable drawable)
        {
            weakReferenceDrawable = new WeakReference<Drawable>(drawable);
        }

        @Override
        public void run()
        {
            final Drawable drawable = weakReferenceDrawable.get();
            if (drawable == null)
                return;

            drawable.invalidateSelf();
        }
    }
}
