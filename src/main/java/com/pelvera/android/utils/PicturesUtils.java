/*
 * Loads, scales, rotates and recompresses images with Android's BitmapFactory, and keeps decoded
 * bitmaps in one static map of soft references keyed by file path or URL plus the requested size.
 * The getPicture overloads look in that map through get before decoding and store what they decode
 * through add, while remove and clearBitmapCache recycle and evict entries. The resize-and-save
 * methods read pixel bounds with a bounds-only decode and read EXIF orientation through
 * ExifInterface. They then compute a target Size, decode with a power-of-two sample size, scale,
 * rotate when needed and write a JPEG. The byte-limited resizers lower JPEG quality by 10 on each
 * recursion until the result fits or quality would drop below zero.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every member is static, so the bitmap cache is shared by the whole process and no instance is
 * needed.
 */
public class PicturesUtils {

    /**
     * Indexed by the EXIF orientation value; callers accept only indexes 1 to 12.
     * ORIENTATION_ROTATE_180 (3), ORIENTATION_ROTATE_90 (6) and ORIENTATION_ROTATE_270 (8) map to
     * degrees. Every other entry is below 90, so resizeAndRotateImage does not rotate for those
     * orientations.
     */
    private static final int[] ORIENTATION_VALUE = {
            0, 0, 1, 180, 2, 0, 90, 0, 270, 0, 0, 0, 0
    };

    /**
     * Soft references let the garbage collector reclaim cached bitmaps under memory pressure. A
     * reclaimed entry then resolves to null and get treats it as a miss, but its key stays in the
     * map until it is overwritten or cleared.
     */
    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();

    /**
     * Replaces any existing entry for the key without recycling the bitmap it held. A null bitmap
     * is stored as a reference to null, which get reports as a miss.
     */
    private static void add(String key, Bitmap bitmap) {

        cache.put(key, new SoftReference<>(bitmap));
    }

    /**
     * Returns null for an unknown key, a cleared reference or a recycled bitmap. Only the recycled
     * case also evicts the key, so a caller that recycles a bitmap it got from getPicture causes
     * the next lookup to drop that entry.
     */
    @Nullable
    private static Bitmap get(String key) {

        SoftReference<Bitmap> reference = cache.get(key);

        if (reference == null)
            return null;

        Bitmap bitmap = reference.get();

        if (bitmap == null)
            return null;

        if (bitmap.isRecycled()) {

            cache.remove(key);
            return null;
        }

        return bitmap;
    }

    /**
     * Finds the first entry whose live bitmap equals the argument, recycles it and evicts its key.
     * If no entry matches, the bitmap is left alone and is not recycled.
     */
    public static void remove(Bitmap bitmap) {

        String key = null;

        for (Map.Entry<String, SoftReference<Bitmap>> entry : cache.entrySet()) {

            Bitmap b = entry.getValue().get();

            if ((b != null) && (b.equals(bitmap))) {

                key = entry.getKey();
                recycleBitmapSafely(bitmap);
                break;
            }
        }

        // The key is removed after the loop because removing from the map inside a for-each over
        // entrySet would throw ConcurrentModificationException on the next step.
        if (key != null)
            cache.remove(key);
    }

    /**
     * Recycles every live bitmap and empties the map, so any bitmap a caller still holds from
     * getPicture becomes unusable.
     */
    public static void clearBitmapCache() {

        try {

            for (Iterator<Map.Entry<String, SoftReference<Bitmap>>> iterator = cache.entrySet().iterator(); iterator.hasNext();) {

                Map.Entry<String, SoftReference<Bitmap>> item = iterator.next();

                SoftReference<Bitmap> ref = item.getValue();

                if (ref != null) {

                    Bitmap bitmap = ref.get();

                    if ((bitmap != null) && !bitmap.isRecycled())
                        bitmap.recycle();
                }

                // Removal goes through the iterator, the only way to delete entries while
                // iterating a HashMap without ConcurrentModificationException.
                iterator.remove();
            }

        } catch (Exception e) {

            // On an exception the method returns early, so the entries not yet visited stay in the
            // cache.
            e.printStackTrace();
            return;
        }

        cache.clear();
    }

    @Nullable
    @SuppressLint("NewApi")
    public static Bitmap getPicture(String strPath, int nWidth, int nHeight, boolean original) {

        // Going through a File gives the same absolute-path cache key as the File overload, so
        // both share cached entries.
        return getPicture(new File(strPath), nWidth, nHeight, original);
    }

    /**
     * Returns the cached bitmap when present, otherwise decodes the file and caches the result
     * under the same key. Any exception, including a missing file, is logged and yields null after
     * the partly built bitmap is recycled. The returned bitmap is also held by the cache.
     */
    @Nullable
    public static Bitmap getPicture(File file, int width, int height, boolean original) {

        Bitmap bitmap = null;

        try {

            // The cache key combines the absolute path, the requested size and the original flag,
            // so each size of the same file is cached separately.
            String key = (file.getAbsolutePath() + "_" + width + "X" + height + (original ? "_original" : ""));

            bitmap = get(key);

            if (bitmap != null)
                return bitmap;

            // Both sizes negative means no size was asked for, so the full image is returned
            // unscaled. The key was built before this step, so it still carries the caller's
            // original flag.
            if ((width < 0) && (height < 0))
                original = true;

            // Exact-size path: the whole file is decoded and stretched to width x height, without
            // keeping the aspect ratio.
            if ((width > 0) && (height > 0) && !original) {

                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                if (bitmap != null) {

                    Bitmap 	scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    boolean sameBitmap;

                    // On API 12 and later sameAs compares size, config and pixels; on older
                    // versions equals compares identity. If createScaledBitmap hands back the
                    // source itself, both checks report true, so the bitmap being returned is not
                    // recycled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                        sameBitmap = scaledBitmap.sameAs(bitmap);
                    else
                        sameBitmap = scaledBitmap.equals(bitmap);

                    if (!sameBitmap)
                        bitmap.recycle();

                    add(key, scaledBitmap);
                    return scaledBitmap;
                }
                else
                    return null;

            } else {

                // Proportional path: a bounds-only decode fills outWidth and outHeight without
                // allocating pixels, and the stream is closed before the full decode, which reads
                // by path.
                BitmapFactory.Options bitmapOptions 	= new BitmapFactory.Options();
                FileInputStream inputStream 			= new FileInputStream(file);

                try {

                    bitmapOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

                } finally {

                    Utils.closeSafely(inputStream);
                }

                boolean sameBitmap = true;
                float widthScale;
                float heightScale = 1;

                // Height drives the scale when only height is given or height exceeds width,
                // otherwise width drives it, and the other requested side is overwritten. For a
                // 4000x3000 image, 0x600 gives 800x600, and 1000x500 gives 1000x750 because the
                // 500 is replaced.
                if (((width == 0) && (height > 0))
                        || (height > width)) {

                    widthScale 	= (float) height / bitmapOptions.outHeight;
                    width 	= (int) ((float) bitmapOptions.outWidth * widthScale);

                } else {

                    heightScale 		= (float) width / bitmapOptions.outWidth;
                    widthScale 		= 1;
                    height 		= (int) ((float) bitmapOptions.outHeight * heightScale);
                }

                // Fallbacks for sides still not positive. A 0x0 request takes the width branch
                // with scale 0, so height becomes 0 and width becomes 4000 here; the last check
                // then sets height to 3000, giving the image's own size.
                if (width <= 0)
                    width 	= (int) ((float) bitmapOptions.outWidth * widthScale);

                if (height <= 0)
                    height 	= (int) ((float) bitmapOptions.outHeight * heightScale);

                if (width <= 0)
                    width 	= bitmapOptions.outWidth;

                if (height <= 0)
                    height 	= bitmapOptions.outHeight;

                // The full-resolution image is decoded with no sample size, so all its pixels are
                // in memory before scaling.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                if (!original && (bitmap != null)) {

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                        sameBitmap = scaledBitmap.sameAs(bitmap);
                    else
                        sameBitmap = scaledBitmap.equals(bitmap);

                    if (!sameBitmap)
                        bitmap.recycle();

                    add(key, scaledBitmap);
                    return scaledBitmap;
                }
                else {

                    // Reached when original is set or the decode gave null; a null result is
                    // cached and later treated as a miss.
                    add(key, bitmap);
                    return bitmap;
                }
            }

        } catch (Exception e) {

            if ((bitmap != null) && !bitmap.isRecycled())
                bitmap.recycle();

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same sizing rules as getPicture(File) but reads through streams, skips the cache
     * and lets IOException, such as FileNotFoundException, reach the caller instead of returning
     * null. Negative sizes are not turned into original here, yet the fallbacks still end at the
     * image's own size: -1x-1 on a 4000x3000 image gives 4000x3000.
     */
    @SuppressLint("NewApi")
    @Nullable
    public static Bitmap getPictureNoCache(File file, int width, int height, boolean original) throws IOException {

        Bitmap bitmap;

        if ((width > 0) && (height > 0) && !original) {

            FileInputStream inputStream = new FileInputStream(file);

            try {

                bitmap = BitmapFactory.decodeStream(inputStream, null, null);

            } finally {

                Utils.closeSafely(inputStream);
            }

            if (bitmap != null) {

                Bitmap 	scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                boolean sameBitmap;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    sameBitmap = scaledBitmap.sameAs(bitmap);
                else
                    sameBitmap = scaledBitmap.equals(bitmap);

                if (!sameBitmap)
                    bitmap.recycle();

                return scaledBitmap;

            } else
                return null;

        } else {

            // getBitmapParameters opens and closes its own stream, so the file is read twice: once
            // for bounds and once for pixels.
            BitmapFactory.Options bitmapOptions 	= getBitmapParameters(file);
            boolean sameBitmap 						= true;
            float widthScale;
            float heightScale 							= 1;

            if (((width == 0) && (height > 0))
                    || (height > width)) {

                widthScale 	= (float) height / bitmapOptions.outHeight;
                width 	= (int) ((float) bitmapOptions.outWidth * widthScale);

            } else {

                heightScale 		= (float) width / bitmapOptions.outWidth;
                widthScale 		= 1;
                height 		= (int) ((float) bitmapOptions.outHeight * heightScale);
            }

            if (width <= 0)
                width 	= (int) ((float) bitmapOptions.outWidth * widthScale);

            if (height <= 0)
                height 	= (int) ((float) bitmapOptions.outHeight * heightScale);

            if (width <= 0)
                width 	= bitmapOptions.outWidth;

            if (height <= 0)
                height 	= bitmapOptions.outHeight;

            FileInputStream inputStream = new FileInputStream(file);

            try {

                bitmap = BitmapFactory.decodeStream(inputStream, null, null);

            } finally {

                Utils.closeSafely(inputStream);
            }

            if (!original && (bitmap != null)) {

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
                    sameBitmap = scaledBitmap.sameAs(bitmap);
                else
                    sameBitmap = scaledBitmap.equals(bitmap);

                if (!sameBitmap)
                    bitmap.recycle();

                return scaledBitmap;
            }
            else
                return bitmap;
        }
    }

    /**
     * The key is built from the stream object's hashCode and the two numbers, so only the same
     * stream object with the same sizes hits the cache. The sizes affect only the key; the bitmap
     * is decoded at full size.
     */
    public static Bitmap getPicture(InputStream inputStream, int nWidth, int nHeight) {

        String strKey = (Integer.toString(inputStream.hashCode()) + nWidth + nHeight);
        Bitmap bitmap = get(strKey);

        if (bitmap == null) {

            BitmapFactory.Options bitmapOptions 	= new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds 		= true;

            // A mark-capable stream is needed so it can be rewound after the bounds decode. With
            // limit Integer.MAX_VALUE a BufferedInputStream keeps every byte read so far, and a
            // failed reset returns null.
            if (!inputStream.markSupported())
                inputStream = new BufferedInputStream(inputStream);

            inputStream.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(inputStream, null, bitmapOptions);

            try {

                inputStream.reset();

            } catch (IOException e) {

                e.printStackTrace();
                return null;
            }

            // A failed decode yields null, which is cached and also returned.
            bitmap = BitmapFactory.decodeStream(inputStream, null, null);
            add(strKey, bitmap);
        }

        return bitmap;
    }

    /**
     * Returns the cached bitmap for the URL and size, otherwise opens a connection and decodes the
     * whole response. Connection or read errors propagate as IOException with nothing cached, and
     * the stream is closed in finally either way.
     */
    public static Bitmap getPicture(final URL url, final int nWidth, final int nHeight) throws IOException {

        InputStream inputStream = null;
        Bitmap bitmap;
        String strKey = (url.toExternalForm() + nWidth + nHeight);

        bitmap = get(strKey);

        if (bitmap != null)
            return bitmap;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.outWidth 	= nWidth;
        option.outHeight 	= nHeight;

        try {

            inputStream = url.openConnection().getInputStream();
            bitmap 		= BitmapFactory.decodeStream(inputStream, null, option);

            add(strKey, bitmap);
            return bitmap;

        } finally {

            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Estimates decoded memory at two bytes per pixel and compares it with size, for example
     * 1000x800 needs 1,600,000. The bounds decode consumes the stream, so callers that read it
     * again must reset it first.
     */
    public static boolean isSizeCorrect(@NonNull final InputStream inputStream, final long size) {

        BitmapFactory.Options options = getNewDefaultBitmapOptions();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(inputStream, null, options);

        return (options.outWidth * options.outHeight * 2) <= size;
    }

    /**
     * A file whose byte length already fits is copied unchanged; otherwise recompression starts at
     * JPEG quality 90.
     */
    @SuppressLint("NewApi")
    public static void resizeImageBySize(@NonNull final File source, @NonNull final File target, final long size) throws Exception {

        if (source.length() <= size)
            Utils.copyFile(source, target);
        else
            resizeImageBySize(source, target, size, 90);
    }

    /**
     * Null source or target returns silently, and size 0 or less copies the file unchanged.
     * Quality falls 90, 80 and so on down to 0, at most ten compress rounds. Each round re-decodes
     * the already recompressed source, and a round whose source fits copies it. After the quality
     * 0 round, whatever was reached is copied even if still too large.
     */
    public static void resizeImageBySize(final File source, final File target, final long size, final int quality) throws Exception {

        Bitmap bitmap 							= null;
        BitmapFactory.Options options 			= null;
        FileInputStream 	inputStream 		= null;
        FileOutputStream 	outputStream 		= null;

        try {

            if ((source == null) || (target == null))
                return;

            if (size <= 0) {

                Utils.copyFile(source, target);
                return;
            }

            inputStream = new FileInputStream(source);

            if (source.length() > size) {

                options 							= new BitmapFactory.Options();
                options.inJustDecodeBounds 			= false;
                options.inSampleSize 				= 1;
                options.inPurgeable 				= true;
                options.inInputShareable 			= true;

                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                if (bitmap == null)
                    throw new IOException("resizeImageBySize(): Cannot decode image input stream");

                // The source is recompressed in place and checked again with a lower quality
                outputStream = new FileOutputStream(source);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                // The bitmap is freed and both streams closed before recursing, so the next round
                // can reopen the source and one decoded bitmap is alive at a time. The finally
                // repeats the recycle, which does nothing for an already recycled bitmap.
                recycleBitmapSafely(bitmap);
                Utils.closeSafely(inputStream, outputStream);

                if (quality - 10 >= 0)
                    resizeImageBySize(source, target, size, quality - 10);
                else
                    Utils.copyFile(source, target);

            } else
                Utils.copyFile(source, target);

        } finally {

            recycleBitmapSafely(bitmap);
            Utils.closeSafely(inputStream, outputStream);
        }
    }

    /**
     * Reads the EXIF orientation as degrees, fits the image into maxWidth x maxHeight as it will
     * be displayed, then resizes, rotates and saves it as JPEG. Example: a stored 4000x3000 image
     * tagged 90 in a 1000x800 box is sized to 800x600, then rotated to 600x800, which fits the
     * box.
     */
    @SuppressLint("NewApi")
    public static void resizeImageByWidthAndHeight(@NonNull final File inputFile, @NonNull final File targetFile, final int maxWidth, final int maxHeight, final int quality) throws Exception {

        int rotation = 0;
        ExifInterface exifInterface = readExifInterface(inputFile);

        if (exifInterface != null) {

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Orientation 0, negative or 13 and above leaves rotation at 0, which also keeps the
            // table index in range.
            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                rotation = ORIENTATION_VALUE[orientation];
        }

        Size proportionalSize = getSizeByWidthAndHeight(getOriginalSize(inputFile), maxWidth, maxHeight, rotation);
        int nProportionalWidth = proportionalSize.getWidth();
        int nProportionalHeight = proportionalSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidthAndHeight():" +
                "\nTarget width: " + nProportionalWidth +
                "\nTarget height: " + nProportionalHeight +
                "\nOrientation: " + rotation);

        resizeAndRotateImage(inputFile, targetFile, rotation, nProportionalWidth, nProportionalHeight, quality);
    }

    /**
     * Same steps as the File overload, reading orientation, bounds and pixels from the byte array;
     * only targetFile is written.
     */
    public static void resizeImageByWidthAndHeight(@NonNull final byte[] inputbytes, @NonNull final File targetFile, final int maxWidth, final int maxHeight, final int quality) throws Exception {

        int rotation = 0;
        ExifInterface exifInterface = readExifInterface(inputbytes);

        if (exifInterface != null) {

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                rotation = ORIENTATION_VALUE[orientation];
        }

        Size proportionalSize = getSizeByWidthAndHeight(getOriginalSize(inputbytes), maxWidth, maxHeight, rotation);
        int nProportionalWidth = proportionalSize.getWidth();
        int nProportionalHeight = proportionalSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidthAndHeight():" +
                "\nTarget width: " + nProportionalWidth +
                "\nTarget height: " + nProportionalHeight +
                "\nOrientation: " + rotation);

        resizeAndRotateImage(inputbytes, targetFile, rotation, nProportionalWidth, nProportionalHeight, quality);
    }

    /**
     * Rejects sizes not above zero, resizes in the stored orientation, rotates only for 90 degrees
     * or more, and writes the JPEG. With no rotation both variables name one bitmap, and the two
     * finally blocks recycle it twice; the second call does nothing because recycleBitmapSafely
     * skips recycled bitmaps.
     */
    private static void resizeAndRotateImage(@NonNull final File inputFile, @NonNull final File targetFile, final int rotation, final int resizeWidth, final int resizeHeight, final int quality) throws IOException {

        if (resizeWidth <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

        if (resizeHeight <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

        Bitmap reSizedBitmap = resizeBitmap(inputFile, resizeWidth, resizeHeight);

        if (reSizedBitmap == null)
            throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap." +
                    "\nTarget width: " + resizeWidth +
                    "\nTarget height: " + resizeHeight);

        try {

            Bitmap rotatedBitmap;

            if (rotation >= 90) {

                rotatedBitmap = rotateBitmap(reSizedBitmap, rotation);
                // The resized bitmap is freed as soon as the rotated copy exists, so only one full
                // bitmap stays in memory during saving.
                recycleBitmapSafely(reSizedBitmap);

            } else
                rotatedBitmap = reSizedBitmap;

            if (rotatedBitmap == null)
                throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap." +
                        "\nOrientation: " + rotation);

            try {

                saveBitmap(targetFile, rotatedBitmap, quality);
            } finally {

                recycleBitmapSafely(rotatedBitmap);
            }

        } finally {

            recycleBitmapSafely(reSizedBitmap);
        }
    }

    /**
     * Same steps as the File overload, taking its pixels from the byte array.
     */
    private static void resizeAndRotateImage(@NonNull final byte[] inputbytes, @NonNull final File targetFile, final int rotation, final int resizeWidth, final int resizeHeight, final int quality) throws IOException {

        if (resizeWidth <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

        if (resizeHeight <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

        Bitmap reSizedBitmap = resizeBitmap(inputbytes, resizeWidth, resizeHeight);

        if (reSizedBitmap == null)
            throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap." +
                    "\nTarget width: " + resizeWidth +
                    "\nTarget height: " + resizeHeight);

        try {

            Bitmap rotatedBitmap;

            if (rotation >= 90) {

                rotatedBitmap = rotateBitmap(reSizedBitmap, rotation);
                recycleBitmapSafely(reSizedBitmap);

            } else
                rotatedBitmap = reSizedBitmap;

            if (rotatedBitmap == null)
                throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap." +
                        "\nOrientation: " + rotation);

            try {

                saveBitmap(targetFile, rotatedBitmap, quality);
            } finally {

                recycleBitmapSafely(rotatedBitmap);
            }

        } finally {

            recycleBitmapSafely(reSizedBitmap);
        }
    }

    /**
     * Two passes: a bounds read picks a power-of-two sample size, then a subsampled decode is
     * scaled to exactly reqWidth x reqHeight. A decode failure throws IOException.
     */
    private static Bitmap resizeBitmap(final File file, final int reqWidth, final int reqHeight) throws IOException {

        BitmapFactory.Options options = getBitmapParameters(file);
        options.inSampleSize = getInSampleSizeValue(options.outWidth, options.outHeight, reqWidth, reqHeight);

        Utils.DebugLog("XoneAndroidFramework", "resizeBitmap(), inSampleSize: " + options.inSampleSize);

        FileInputStream inputStream = new FileInputStream(file);

        try {

            // getBitmapParameters returns options with inJustDecodeBounds still set, so it must be
            // cleared here or the decode would return no pixels.
            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (bitmap == null)
                throw new IOException("resizeBitmap(): Cannot decode image input stream");

            // When subsampling already gives the exact size, the decoded bitmap is returned as is
            // and nothing is recycled.
            if ((bitmap.getWidth() == reqWidth) && (bitmap.getHeight() == reqHeight))
                return bitmap;

            Bitmap finalBitmap = null;

            try {

                finalBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);

            } finally {

                // The subsampled source is recycled in finally, even if scaling throws, so it is
                // freed on every path once the scale is tried.
                recycleBitmapSafely(bitmap);
            }

            return finalBitmap;

        } finally {

            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Same as the File overload, but bounds come from decodeByteArray and pixels from a stream
     * over the same array.
     */
    private static Bitmap resizeBitmap(final byte[] srcBitmap, final int reqWidth, final int reqHeight) throws IOException {

        BitmapFactory.Options options = getBitmapParameters(srcBitmap);
        options.inSampleSize = getInSampleSizeValue(options.outWidth, options.outHeight, reqWidth, reqHeight);

        Utils.DebugLog("XoneAndroidFramework", "resizeBitmap(), inSampleSize: " + options.inSampleSize);

        InputStream inputStream = new ByteArrayInputStream(srcBitmap);

        try {

            options.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            if (bitmap == null)
                throw new IOException("resizeBitmap(): Cannot decode image input stream");

            if ((bitmap.getWidth() == reqWidth) && (bitmap.getHeight() == reqHeight))
                return bitmap;

            Bitmap finalBitmap = null;

            try {

                finalBitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);

            } finally {

                recycleBitmapSafely(bitmap);
            }

            return finalBitmap;

        } finally {

            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Returns the largest power of two that keeps both sampled dimensions at or above the
     * requested ones, or 1 when the image is no larger. For 4000x3000 to 800x600 the halves are
     * 2000x1500; sample 2 gives 1000x750, still enough, so it doubles to 4, then 500x375 fails, so
     * the result is 4 and the decode is 1000x750.
     */
    public static int getInSampleSizeValue(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {

                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Rotates about the origin with a Matrix; createBitmap sizes the result to the rotated bounds,
     * so 90 or 270 swaps width and height. Values below 90 are rejected because callers treat them
     * as no rotation.
     */
    private static Bitmap rotateBitmap(final Bitmap srcBitmap, final int rotation) {
        if (rotation < 90)
            throw new IllegalArgumentException("rotateBitmap(): Orientation must not be lower than 90");

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    }

    /**
     * Creates missing parent directories, failing with FileNotFoundException if that fails. It
     * always writes JPEG whatever the target's extension, overwriting any existing file.
     */
    private static void saveBitmap(@NonNull final File targetFile, @NonNull final Bitmap bitmap, final int quality) throws FileNotFoundException {
        File parent = targetFile.getParentFile();

        if ((parent != null) && (!parent.exists()) && (!parent.mkdirs()))
            throw new FileNotFoundException("saveBitmap(): Cannot create parent directory " + targetFile.getAbsolutePath());

        FileOutputStream fout = new FileOutputStream(targetFile);

        try {

            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fout);
        } finally {

            Utils.closeSafely(fout);
        }
    }

    /**
     * Scales to the requested display width and returns the output's display height. For a stored
     * 4000x3000 image tagged 90, the size is swapped to 3000x4000, width 600 gives stored 800x600,
     * and rotation yields 600x800, so 800 is returned.
     */
    public static int resizeImageByWidth(@NonNull final File source, @NonNull final File target, final int width, final int quality) throws IOException {

        int currentRotation;
        Size originalSize        = getOriginalSize(source);
        ExifInterface exif      = readExifInterface(source);

        if (exif != null) {

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Swapping makes width and height describe the image as displayed, which is the form
            // getProportionalSizeByWidth expects when the rotation is 90 or 270.
            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                currentRotation = ORIENTATION_VALUE[orientation];
            else
                currentRotation = 0;

        } else
            currentRotation = 0;

        Size reSizedSize    = getProportionalSizeByWidth(originalSize.getWidth(), originalSize.getHeight(), width, currentRotation);
        int nNewWidth       = reSizedSize.getWidth();
        int nNewHeight      = reSizedSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidth(), target width: " + nNewWidth + ", target height: " + nNewHeight);

        resizeAndRotateImage(source, target, currentRotation, nNewWidth, nNewHeight, quality);

        // For 90 or 270 the stored width becomes the displayed height after rotation, so that
        // value is returned; otherwise the stored height is.
        return ((currentRotation == 90) || (currentRotation == 270)) ? nNewWidth : nNewHeight;
    }

    /**
     * Same steps and return value as the File overload, with the image taken from the byte array.
     */
    public static int resizeImageByWidth(@NonNull final byte[] srcBitmap, @NonNull final File targetFile, final int width, final int quality) throws IOException {

        int currentRotation;
        Size originalSize        = getOriginalSize(srcBitmap);
        ExifInterface exif      = readExifInterface(srcBitmap);

        if (exif != null) {

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                currentRotation = ORIENTATION_VALUE[orientation];
            else
                currentRotation = 0;

        } else
            currentRotation = 0;

        Size reSizedSize    = getProportionalSizeByWidth(originalSize.getWidth(), originalSize.getHeight(), width, currentRotation);
        int nNewWidth       = reSizedSize.getWidth();
        int nNewHeight      = reSizedSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByWidth(), target width: " + nNewWidth + ", target height: " + nNewHeight);

        resizeAndRotateImage(srcBitmap, targetFile, currentRotation, nNewWidth, nNewHeight, quality);

        return ((currentRotation == 90) || (currentRotation == 270)) ? nNewWidth : nNewHeight;
    }


    /**
     * Scales to the requested display height and returns the output's display width. A stored
     * 4000x3000 image tagged 90 swaps to 3000x4000; height 800 gives stored 800x600, rotated to
     * 600x800, so 600 is returned.
     */
    public static int resizeImageByHeight(@NonNull final File source, @NonNull final File target, final int height, final int quality) throws IOException {

        int currentRotation;
        Size originalSize        	= getOriginalSize(source);
        ExifInterface exif          = readExifInterface(source);

        if (exif != null) {

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                currentRotation = ORIENTATION_VALUE[orientation];
            else
                currentRotation = 0;

        } else
            currentRotation = 0;

        Size reSizedSize    = getProportionalSizeByHeight(originalSize.getWidth(), originalSize.getHeight(), height, currentRotation);
        int nNewWidth       = reSizedSize.getWidth();
        int nNewHeight      = reSizedSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByHeight(), target width: " + nNewWidth + ", target height: " + nNewHeight);

        resizeAndRotateImage(source, target, currentRotation, nNewWidth, nNewHeight, quality);

        return ((currentRotation == 90) || (currentRotation == 270)) ? nNewHeight : nNewWidth;
    }

    /**
     * Same steps and return value as the File overload, with the image taken from the byte array.
     */
    public static int resizeImageByHeight(@NonNull final byte[] srcBitmap, @NonNull final File targetFile, final int height, final int quality) throws IOException {

        int currentRotation;
        Size originalSize           = getOriginalSize(srcBitmap);
        ExifInterface exif          = readExifInterface(srcBitmap);

        if (exif != null) {

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if ((orientation == ExifInterface.ORIENTATION_ROTATE_90) || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            if ((orientation > 0) && (orientation < ORIENTATION_VALUE.length))
                currentRotation = ORIENTATION_VALUE[orientation];
            else
                currentRotation = 0;

        } else
            currentRotation = 0;

        Size reSizedSize    = getProportionalSizeByHeight(originalSize.getWidth(), originalSize.getHeight(), height, currentRotation);
        int nNewWidth       = reSizedSize.getWidth();
        int nNewHeight      = reSizedSize.getHeight();

        Utils.DebugLog("XoneAndroidFramework", "resizeImageByHeight(), target width: " + nNewWidth + ", target height: " + nNewHeight);

        resizeAndRotateImage(srcBitmap, targetFile, currentRotation, nNewWidth, nNewHeight, quality);

        return ((currentRotation == 90) || (currentRotation == 270)) ? nNewHeight : nNewWidth;
    }

    /**
     * The first check estimates decoded pixel memory against size, while later rounds compare the
     * written file's byte length with it.
     */
    public static void resizeImageBySize(InputStream inputStream, File target, long size) throws Exception {

        // The stream is rewound after each size check, so it is marked here at its start.
        if (!inputStream.markSupported())
            inputStream = new BufferedInputStream(inputStream);

        inputStream.mark(Integer.MAX_VALUE);
        resizeImageBySize(inputStream, target, size, 90);
    }

    /**
     * Null stream or target returns silently, and size 0 or less copies the stream unchanged. Each
     * recursive round first repeats the pixel estimate on the same data, gets the same result and
     * recompresses again. The outer round's bitmap is recycled only after the inner call returns,
     * so one bitmap per level can be alive.
     */
    private static void resizeImageBySize(InputStream inputStream, File target, long size, int quality) throws IOException {

        Bitmap bitmap 						= null;
        FileOutputStream outputStream;
        BitmapFactory.Options options;

        try {

            if ((inputStream == null) || (target == null))
                return;

            if (size <= 0) {

                Utils.copyMediaFile(inputStream, target);
                return;
            }

            // isSizeCorrect reads part of the stream, which is why both branches call reset before
            // reading again.
            if (!isSizeCorrect(inputStream, size)) {

                options 							= new BitmapFactory.Options();
                options.inJustDecodeBounds 			= false;
                options.inSampleSize 				= 1;
                options.inPurgeable 				= true;
                options.inInputShareable 			= true;

                inputStream.reset();
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                if (bitmap != null) {

                    outputStream = new FileOutputStream(target);

                    try {

                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

                    } finally {

                        Utils.closeSafely(outputStream);
                    }

                    // While the written JPEG is still larger than the limit, this rewinds the
                    // stream and recurses with quality 10 lower. Each round rewrites the target
                    // from the original stream.
                    if ((target.length() > size) && (quality - 10 >= 0)) {

                        inputStream.reset();
                        resizeImageBySize(inputStream, target, size, quality - 10);
                    }

                } else
                    throw new IOException("resizeImageBySize(): Cannot decode bitmap");

            } else {

                inputStream.reset();
                Utils.copyMediaFile(inputStream, target);
            }

        } finally {

            recycleBitmapSafely(bitmap);
        }
    }

    /**
     * Bounds-only decode, so no pixel memory is allocated; a missing file throws
     * FileNotFoundException before anything is read.
     */
    @NonNull
    public static Size getOriginalSize(File inputFile) throws FileNotFoundException {

        FileInputStream inputStream = new FileInputStream(inputFile);

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            return new Size(options.outWidth, options.outHeight);

        } finally {

            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Same bounds-only read over the byte array.
     */
    @NonNull
    public static Size getOriginalSize(final byte[] srcBitmap) {

        InputStream inputStream = new ByteArrayInputStream(srcBitmap);

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            return new Size(options.outWidth, options.outHeight);

        } finally {

            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Returns null when EXIF data cannot be read, and callers then use rotation 0. From API 24 it
     * reads through a stream, which is closed once the constructor has returned; earlier versions
     * pass the path.
     */
    @Nullable
    public static ExifInterface readExifInterface(final File picture) {

        FileInputStream fin = null;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                fin = new FileInputStream(picture);

                return new ExifInterface(fin);

            } else
                return new ExifInterface(picture.getAbsolutePath());

        } catch (IOException ioe) {

            ioe.printStackTrace();
            return null;

        } finally {

            if (fin != null)
                Utils.closeSafely(fin);
        }
    }

    /**
     * Returns null on an IOException, which callers treat as no rotation.
     */
    @Nullable
    public static ExifInterface readExifInterface(final byte[] picture) {

        ByteArrayInputStream bin = null;

        try {

            bin = new ByteArrayInputStream(picture);

            return new ExifInterface(bin);

        } catch (IOException ioe) {

            ioe.printStackTrace();
            return null;

        } finally {

            if (bin != null)
                Utils.closeSafely(bin);
        }
    }

    /**
     * The result is in stored orientation. For 90 or 270 the box is swapped so the size fits the
     * requested box after rotation.
     */
    @NonNull
    private static Size getSizeByWidthAndHeight(final Size originalSize, final int maxWidth, final int maxHeight, final int rotation) {

        if ((rotation == 90) || (rotation == 270))
            return getSizeByWidthAndHeight(originalSize, maxHeight, maxWidth, 0);

        // The image keeps its proportion and fills the box on its relatively longer side. For
        // example, 4000x3000 in a 1000x1000 box gives 1000x750.
        if ((long) originalSize.getWidth() * maxHeight >= (long) originalSize.getHeight() * maxWidth)
            return getProportionalSizeByWidth(originalSize.getWidth(), originalSize.getHeight(), maxWidth, 0);

        // Taller-than-box images fit by height: 3000x4000 in 1000x1000 gives 3000*1000 less than
        // 4000*1000, so height 1000 and width 750.
        return getProportionalSizeByHeight(originalSize.getWidth(), originalSize.getHeight(), maxHeight, 0);
    }

    /**
     * Integer arithmetic truncates: 4000x3000 to width 1000 gives 1000x750. For 90 or 270 the
     * inputs are the displayed size, and the result is swapped back to stored orientation:
     * 3000x4000 to width 600 gives 800x600.
     */
    @NonNull
    private static Size getProportionalSizeByWidth (final int originalWidth, final int originalHeight, final int maxWidth, final int rotation) {

        if ((rotation == 90) || (rotation == 270)) {

            int resizeWidth = originalHeight * maxWidth / originalWidth;
            int resizeHeight = maxWidth;

            return new Size(resizeWidth, resizeHeight);
        }

        int resizeHeight = originalHeight * maxWidth / originalWidth;
        int resizeWidth = maxWidth;

        return new Size(resizeWidth, resizeHeight);
    }

    /**
     * For 90 or 270 the result has maxHeight as its width, which is stored orientation: displayed
     * 3000x4000 at height 800 becomes 800x600 and is displayed as 600x800 after rotation.
     */
    @NonNull
    private static Size getProportionalSizeByHeight (final int originalWidth, final int originalHeight, final int maxHeight, final int rotation) {

        if ((rotation == 90) || (rotation == 270)) {

            int resizeHeight = maxHeight;
            int resizeWidth = originalWidth * maxHeight / originalHeight;

            return new Size(resizeHeight, resizeWidth);
        }

        int resizeHeight = maxHeight;
        int resizeWidth = originalWidth * maxHeight / originalHeight;

        return new Size(resizeWidth, resizeHeight);
    }

    /**
     * Does nothing for null or an already recycled bitmap, which lets finally blocks release the
     * same bitmap more than once. A single Bitmap argument resolves to this overload, not the
     * varargs one.
     */
    public static void recycleBitmapSafely(Bitmap bitmap) {

        if (bitmap == null)
            return;

        if (!bitmap.isRecycled())
            bitmap.recycle();
    }

    /**
     * Null entries are skipped, and each bitmap recycled here is set to null in the array, which
     * callers see only when they pass an array explicitly.
     */
    public static void recycleBitmapSafely(Bitmap ... bitmaps) {

        if (bitmaps == null)
            return;

        if (bitmaps.length <= 0)
            return;

        for (int i = 0; i < bitmaps.length; i++) {

            Bitmap bitmap = bitmaps[i];

            if (bitmap == null)
                continue;

            if (!bitmap.isRecycled()) {

                bitmap.recycle();
                bitmaps[i] = null;
            }
        }
    }


    /**
     * Computes, without scaling anything, the same proportional size as getPicture's proportional
     * path but from a decoded bitmap. For 4000x3000, 1000x500 gives 1000x750 and 0x0 gives
     * 4000x3000.
     */
    @NonNull
    public static Size getProportionalSize(final Bitmap bitmap, int nWidth, int nHeight) {

        float widthScale;
        float heightScale = 1;

        if (((nWidth == 0) && (nHeight > 0))
                || (nHeight > nWidth)) {

            widthScale 		= (float) nHeight / bitmap.getHeight();
            nWidth 		= (int) ((float) bitmap.getWidth() * widthScale);

        } else {

            heightScale 		= (float) nWidth / bitmap.getWidth();
            widthScale 		= 1;
            nHeight 	= (int) ((float) bitmap.getHeight() * heightScale);
        }

        if (nWidth <= 0)
            nWidth 	= (int) ((float) bitmap.getWidth() * widthScale);

        if (nHeight <= 0)
            nHeight 	= (int) ((float) bitmap.getHeight() * heightScale);

        if (nWidth <= 0)
            nWidth 	= bitmap.getWidth();

        if (nHeight <= 0)
            nHeight 	= bitmap.getHeight();

        return new Size(nWidth, nHeight);
    }

    /**
     * Options for a full decode; isSizeCorrect switches them to bounds-only before use.
     */
    @NonNull
    private static BitmapFactory.Options getNewDefaultBitmapOptions() {

        BitmapFactory.Options finalOptions 	= new BitmapFactory.Options();

        finalOptions.inJustDecodeBounds = false;
        finalOptions.inPurgeable 		= true;
        finalOptions.inInputShareable 	= true;

        return finalOptions;
    }

    /**
     * The returned options still have inJustDecodeBounds set, so a caller reusing them for a pixel
     * decode must clear it first, as resizeBitmap does.
     */
    @NonNull
    private static BitmapFactory.Options getBitmapParameters(File inputFile) throws FileNotFoundException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        FileInputStream inputStream = new FileInputStream(inputFile);

        options.inJustDecodeBounds = true;

        try {

            BitmapFactory.decodeStream(inputStream, null, options);

        } finally {

            Utils.closeSafely(inputStream);
        }

        return options;
    }

    /**
     * Reads bounds straight from the array; a null array throws NullPointerException at
     * srcImage.length.
     */
    @NonNull
    private static BitmapFactory.Options getBitmapParameters(final byte[] srcImage) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(srcImage, 0, srcImage.length, options);
        return options;
    }

    /**
     * Immutable width and height pair with no validation, so it can hold zero or negative values
     * from a failed bounds read.
     */
    public static class Size {

        private int nWidth;
        private int nHeight;

        public Size(int width, int height) {

            this.nWidth = width;
            this.nHeight = height;
        }

        public int getWidth() {

            return nWidth;
        }

        public int getHeight() {

            return nHeight;
        }
    }
}
