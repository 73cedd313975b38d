/*
 * Static helpers for camera work on Android. Recording-quality names such as "720p" or
 * "time_lapse_low" become CamcorderProfile constants through getCamcorderProfileId.
 * getCamcorderProfile and hasCamcorderProfile build on that translation, so each name listed by
 * getAvailableCamcorderProfiles can be passed straight back in. Separately, preview frames are
 * packed from a three-plane Image into one NV21-ordered byte array and turned by quarter turns to
 * match the display rotation, and pixel-format codes become lower-case names. No state is kept
 * between calls.
 */
package com.com.xone.android.camera;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.CamcorderProfile;
import android.media.Image;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraTools {
    private CameraTools() {

    }

    /**
     * Resolves the name to a quality constant first, so an empty or unknown name fails with
     * IllegalArgumentException before any camera query. A known name the camera lacks fails with
     * UnsupportedOperationException from HONEYCOMB on. Example: (0, "1080p") looks up
     * QUALITY_1080P and returns that profile for camera 0.
     */
    @NonNull
    public static CamcorderProfile getCamcorderProfile(int cameraId, @NonNull String sCamcorderProfile) {
        return getCamcorderProfile(sCamcorderProfile, cameraId, getCamcorderProfileId(sCamcorderProfile));
    }

    @TargetApi(21)
    public static int getCamcorderProfileId(@NonNull String sCamcorderProfile) {
        if (TextUtils.isEmpty(sCamcorderProfile)) {
            throw new IllegalArgumentException("Empty quality argument");
        }

        int quality;

        switch (sCamcorderProfile) {
            case "low":
                quality = CamcorderProfile.QUALITY_LOW;
                break;

            case "high":
                quality = CamcorderProfile.QUALITY_HIGH;
                break;

            case "qcif":
                quality = CamcorderProfile.QUALITY_QCIF;
                break;

            case "cif":
                quality = CamcorderProfile.QUALITY_CIF;
                break;

            case "480p":
                quality = CamcorderProfile.QUALITY_480P;
                break;

            case "720p":
                quality = CamcorderProfile.QUALITY_720P;
                break;

            case "1080p":
                quality = CamcorderProfile.QUALITY_1080P;
                break;

            case "qvga":
                quality = CamcorderProfile.QUALITY_QVGA;
                break;

            case "2160p":
                quality = CamcorderProfile.QUALITY_2160P;
                break;

            case "high_speed_low":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
                break;

            case "high_speed_high":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
                break;

            case "high_speed_480p":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
                break;

            case "high_speed_720p":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                break;

            case "high_speed_1080p":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                break;

            case "high_speed_2160p":
                quality = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
                break;

            case "time_lapse_low":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_LOW;
                break;

            case "time_lapse_high":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_HIGH;
                break;

            case "time_lapse_qcif":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF;
                break;

            case "time_lapse_cif":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_CIF;
                break;

            case "time_lapse_480p":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_480P;
                break;

            case "time_lapse_720p":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_720P;
                break;

            case "time_lapse_1080p":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_1080P;
                break;

            case "time_lapse_qvga":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;
                break;

            case "time_lapse_2160p":
                quality = CamcorderProfile.QUALITY_TIME_LAPSE_2160P;
                break;

            // Every name outside the cases above ends here, including other capitalisation or
            // surrounding spaces.
            default:
                throw new IllegalArgumentException("Unknown quality " + sCamcorderProfile);
        }

        return quality;
    }

    /**
     * Chooses the CamcorderProfile call by platform level. From HONEYCOMB on, support is checked
     * first, so a missing profile becomes an UnsupportedOperationException that names the
     * requested quality. On GINGERBREAD the per-camera lookup runs without that check. Below
     * GINGERBREAD only the quality is passed, and cameraId is ignored.
     */
    private static CamcorderProfile getCamcorderProfile(@NonNull String sCamcorderProfile, int cameraId, int quality) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!CamcorderProfile.hasProfile(cameraId, quality))
                throw new UnsupportedOperationException("Selected camera does not support " + sCamcorderProfile + " recording profile");

            return CamcorderProfile.get(cameraId, quality);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return CamcorderProfile.get(cameraId, quality);


        return CamcorderProfile.get(quality);
    }

    /**
     * Tests each quality and collects the names of the supported ones in the fixed order of the
     * checks below, not sorted by resolution. Below HONEYCOMB every check reports false, so the
     * result is an empty list rather than null.
     */
    @NonNull
    public static ArrayList<String> getAvailableCamcorderProfiles(int iCameraId) {
        final ArrayList<String> listAvailableProfiles = new ArrayList<>();

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_480P)) {
            listAvailableProfiles.add("480p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_720P)) {
            listAvailableProfiles.add("720p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_1080P)) {
            listAvailableProfiles.add("1080p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_2160P)) {
            listAvailableProfiles.add("2160p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_CIF)) {
            listAvailableProfiles.add("cif");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH)) {
            listAvailableProfiles.add("high");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P)) {
            listAvailableProfiles.add("high_speed_480p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
            listAvailableProfiles.add("high_speed_720p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
            listAvailableProfiles.add("high_speed_1080p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P)) {
            listAvailableProfiles.add("high_speed_2160p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
            listAvailableProfiles.add("high_speed_high");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_HIGH_SPEED_LOW)) {
            listAvailableProfiles.add("high_speed_low");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_LOW)) {
            listAvailableProfiles.add("low");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_QCIF)) {
            listAvailableProfiles.add("qcif");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_QVGA)) {
            listAvailableProfiles.add("qvga");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
            listAvailableProfiles.add("time_lapse_480p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
            listAvailableProfiles.add("time_lapse_720p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P)) {
            listAvailableProfiles.add("time_lapse_1080p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)) {
            listAvailableProfiles.add("time_lapse_2160p");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF)) {
            listAvailableProfiles.add("time_lapse_cif");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QCIF)) {
            listAvailableProfiles.add("time_lapse_qcif");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA)) {
            listAvailableProfiles.add("time_lapse_qvga");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_LOW)) {
            listAvailableProfiles.add("time_lapse_low");
        }

        if (hasCamcorderProfile(iCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH)) {
            listAvailableProfiles.add("time_lapse_high");
        }

        return listAvailableProfiles;
    }

    /**
     * Unlike the int overload, an unknown or empty name throws IllegalArgumentException instead of
     * returning false.
     */
    public static boolean hasCamcorderProfile(int iCameraId, @NonNull String sCamcorderProfile) {
        return hasCamcorderProfile(iCameraId, getCamcorderProfileId(sCamcorderProfile));
    }

    /**
     * Below HONEYCOMB the platform query is skipped and false is returned, so on those devices no
     * profile appears available.
     */
    public static boolean hasCamcorderProfile(int iCameraId, int iCamcorderProfile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return CamcorderProfile.hasProfile(iCameraId, iCamcorderProfile);

        return false;
    }

    /**
     * Copies the plane buffers of an Image into one array in the order Y, then V, then U, which is
     * the NV21 chroma order. Plane 0 is taken as Y, plane 1 as U and plane 2 as V. Each buffer is
     * copied from its position to its limit. Example: remaining sizes of 307200, 153599 and 153599
     * give a 614398-byte array, with V at offset 307200 and U at 460799.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static byte[] toNv21FromYuv420888(Image image) {
        final ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        final ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        final ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        final int ySize = yBuffer.remaining();
        final int uSize = uBuffer.remaining();
        final int vSize = vBuffer.remaining();

        final byte[] bytes = new byte[ySize + uSize + vSize];

        yBuffer.get(bytes, 0, ySize);
        vBuffer.get(bytes, ySize, vSize);
        uBuffer.get(bytes, ySize + vSize, uSize);

        return bytes;
    }

    /**
     * ROTATION_0 turns the frame clockwise, ROTATION_180 turns it half around and ROTATION_270
     * turns it counter-clockwise. ROTATION_90 and any other value return the input array itself,
     * not a copy. A quarter turn swaps width and height. Each rotated result holds only the first
     * imageWidth*imageHeight bytes, which in an NV21 frame is the luminance plane.
     */
    public static byte[] rotateCameraPreview(int rotation, byte[] data, int imageWidth, int imageHeight) {
        byte[] rotatedData = null;
        switch (rotation) {
            case Surface.ROTATION_0:
                rotatedData = rotateCW(data, imageWidth, imageHeight);
                break;
            case Surface.ROTATION_90:
                rotatedData = data;
                break;
            case Surface.ROTATION_180:
                rotatedData = rotate180(data, imageWidth, imageHeight);
                break;
            case Surface.ROTATION_270:
                rotatedData = rotateCCW(data, imageWidth, imageHeight);
                break;
            default:
                rotatedData = data;
        }

        return rotatedData;
    }

    /**
     * Walks the source columns from left to right and, within each column, the rows from bottom to
     * top, writing the output in sequence. The output is imageHeight wide and imageWidth tall.
     * Example: with width 3, height 2 and rows [a b c][d e f], the output is d a e b f c, read as
     * rows [d a][e b][f c].
     */
    private static byte[] rotateCW(byte[] data, int imageWidth, int imageHeight) {
        final byte[] yuv = new byte[imageWidth * imageHeight];

        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }

        return yuv;
    }

    /**
     * Reverses the byte order, which flips a one-byte-per-pixel image both vertically and
     * horizontally: rows [a b c][d e f] become f e d c b a.
     */
    private static byte[] rotate180(byte[] data, int imageWidth, int imageHeight) {
        final byte[] yuv = new byte[imageWidth * imageHeight];

        int i = imageHeight * imageWidth - 1;

        for (int y = 0; y < imageHeight * imageWidth; y++) {
            yuv[i] = data[y];
            i--;
        }

        return yuv;
    }

    /**
     * Visits source pixels in the same order as rotateCW but fills the output from its end. The
     * result is the clockwise turn reversed, which is the counter-clockwise turn. Example: rows [a
     * b c][d e f] give c f b e a d, read as rows [c f][b e][a d].
     */
    private static byte[] rotateCCW(byte[] data, int imageWidth, int imageHeight) {
        final byte[] yuv = new byte[imageWidth * imageHeight];

        int i = imageHeight * imageWidth - 1;

        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * imageWidth + x];
                i--;
            }
        }

        return yuv;
    }

    /**
     * Returns a lower-case label for a pixel-format code. Codes that match no case fall to
     * "unknown", so the result is never null.
     */
    public static String toImageFormatString(int iPixelFormat) {
        String sPixelFormat;

        switch (iPixelFormat) {
            case ImageFormat.RGB_565:
                sPixelFormat = "rgb_565";
                break;

            // -1 gets the same "unknown" label as ImageFormat.UNKNOWN and the default branch.
            case -1:
            case ImageFormat.UNKNOWN:
                sPixelFormat = "unknown";
                break;

            // The JPEG case uses the PixelFormat constant, while all the other cases use
            // ImageFormat.
            case PixelFormat.JPEG:
                sPixelFormat = "jpeg";
                break;

            case ImageFormat.YUV_420_888:
                sPixelFormat = "yuv_420_888";
                break;

            case ImageFormat.YUV_422_888:
                sPixelFormat = "yuv_422_888";
                break;

            case ImageFormat.YUV_444_888:
                sPixelFormat = "yuv_444_888";
                break;

            case ImageFormat.FLEX_RGB_888:
                sPixelFormat = "flex_rgb_888";
                break;

            case ImageFormat.FLEX_RGBA_8888:
                sPixelFormat = "flex_rgba_8888";
                break;

            case ImageFormat.RAW_SENSOR:
                sPixelFormat = "raw_sensor";
                break;

            case ImageFormat.RAW10:
                sPixelFormat = "raw10";
                break;

            case ImageFormat.YV12:
                sPixelFormat = "yv12";
                break;

            case ImageFormat.NV16:
                sPixelFormat = "nv16";
                break;

            case ImageFormat.RAW12:
                sPixelFormat = "raw12";
                break;

            case ImageFormat.PRIVATE:
                sPixelFormat = "private";
                break;

            case ImageFormat.DEPTH_POINT_CLOUD:
                sPixelFormat = "depth_point_cloud";
                break;

            case ImageFormat.RAW_PRIVATE:
                sPixelFormat = "raw_private";
                break;

            case ImageFormat.DEPTH16:
                sPixelFormat = "depth16";
                break;

            case ImageFormat.YUY2:
                sPixelFormat = "yuy2";
                break;

            case ImageFormat.NV21:
                sPixelFormat = "nv21";
                break;

            default:
                sPixelFormat = "unknown";
                break;
        }

        return sPixelFormat;
    }

}
