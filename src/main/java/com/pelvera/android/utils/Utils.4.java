package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Formatter;
import xone.utils.StringUtils;

public class Utils {
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstInstanceOfParent(View vista, String sClassName) {
        if (vista == null) {
            return null;
        }

        if (vista.getClass().getName().equals(sClassName)) {
            return (T) vista;
        }

        ViewParent parent = vista.getParent();

        if (parent instanceof View) {
            return getViewFirstInstanceOfParent((View) parent, sClassName);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getViewFirstTag(View vista, String sTag) {
        if (vista == null) {
            return null;
        }

        Object tag = vista.getTag();

        if ((tag instanceof String) &&
                StringUtils.StringsAreEqual((String) tag, sTag)) {
            return (T) vista;
        }

        if (vista instanceof ViewGroup) {
            View control = vista.findViewWithTag(sTag);

            if (control != null) {
                return (T) control;
            }
        }

        ViewParent parent = vista.getParent();

        if (parent instanceof View) {
            return getViewFirstTag((View) parent, sTag);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T getFirstChildByTag(@Nullable ViewGroup control, Object oTag) {
        if (control == null) {
            return null;
        }

        // Checks direct children only, not deeper descendants. oTag must not be null, or this
        // throws NullPointerException.
        for(int iChild=0; iChild < control.getChildCount(); iChild ++) {
            if (oTag.equals(control.getChildAt(iChild).getTag()))
                return (T) control.getChildAt(iChild);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends View> T findViewWithTag(@Nullable View control, Object oTag) {
        if (control == null) {
            return null;
        }

        return (T) control.findViewWithTag(oTag);
    }

    @SuppressWarnings({"unchecked","UnusedDeclaration"})
    @Nullable public static <T extends View> T findViewById(@Nullable View control, int resid)
    {
        if (control == null) {
            return null;
        }

        return (T) control.findViewById(resid);
    }

    @SuppressWarnings({"unchecked","UnusedDeclaration"})
    @Nullable public static <T extends View> T findViewById(@Nullable Activity control, int resid)
    {
        if (control == null) {
            return null;
        }

        return (T) control.findViewById(resid);
    }

    @Nullable public static CharSequence getValueFromView(@Nullable View control)
    {
        if (control instanceof TextView) {
            return ((TextView) control).getText();
        }

        return null;
    }

    @NonNull
    public static String getTagFormat(String sTag, String sValue) {
        return sTag + sValue;
    }

    /**
     * Returns the text after the first occurrence of sTag in sValue, or sValue unchanged when the
     * tag is absent or empty. A null sValue with a non-empty tag throws. The iIndex >= 0 fallback
     * returning "" is unreachable, since indexOf never returns an index at or past the length.
     */
    public static String getValueFromTagFormat(String sTag, String sValue) {
        if (TextUtils.isEmpty(sTag)) {
            return sValue;
        }

        int iIndex = sValue.indexOf(sTag);

        if (iIndex >=0 && iIndex < sValue.length()) {
            return sValue.substring(iIndex + sTag.length());
        }

        if (iIndex >= 0) {
            return "";
        }

        return sValue;
    }

    /**
     * Scales value from a design size of valueRelativeSize to TargetRelativeSize using integer
     * division. Example: 10 at 320 to 480 gives 15. A negative design size returns value
     * unchanged, but zero divides by zero and throws ArithmeticException.
     */
    public static int getRelativeDimension(int value, int valueRelativeSize, int TargetRelativeSize) {
        if (valueRelativeSize < 0) {
            return value;
        }

        return value * TargetRelativeSize / valueRelativeSize;
    }

    /**
     * Double variant, rounded to the nearest int. With a zero design size the double division
     * yields infinity or NaN, so the result saturates or becomes 0 instead of throwing.
     */
    public static int getRelativeDimension(double value, int valueRelativeSize, int TargetRelativeSize) {
        if (valueRelativeSize < 0) {
            return (int) Math.round(value);
        }

        return (int) Math.round(value * TargetRelativeSize / valueRelativeSize);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, -1, defaultValue, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, -1, defaultValue, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    @Deprecated
    public static int getDimesionFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    @Deprecated
    public static int getDimesionFromString(String sValue, int totalWidth)
    {
        return getDimensionFromString(sValue, totalWidth);
    }

    public static int getDimensionFromString(@NonNull Context context, String sValue, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, -1, defaultValue, defaultValue, -1);
    }

    public static int getDimensionFromString(@NonNull Context context, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    public static int getDimensionFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth, defaultValue);
    }

    public static int getDimensionFromString(Resources oResources, String sValue, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, -1, defaultValue, defaultValue, -1);
    }

    public static int getDimensionFromString(Resources oResources, String sValue, int parentWidth, int totalWidth, int defaultValue)
    {
        return getDimensionFromString(oResources, sValue, parentWidth, totalWidth, defaultValue, -1);
    }

    /**
     * Parses a size string with an optional "dp", "p" or "%" suffix into pixels. An empty or null
     * string returns defaultValue. A malformed number throws NumberFormatException rather than
     * falling back to the default.
     */
    public static int getDimensionFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        if (TextUtils.isEmpty(sValue)) {
            return defaultValue;
        }

        sValue = sValue.trim();

        // "dp" suffix: the number is scaled relative to the design size first, then converted from
        // density-independent units to pixels. Example: "10dp" with valueRelativeSize 320 and
        // totalWidth 640 gives 20 before density conversion.
        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return (int) toPixels(oResources,
                                  getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                                       valueRelativeSize,
                                                       totalWidth));
        }

        // A plain "p" suffix means pixels: the number is only rescaled, never density-converted.
        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            // A negative totalWidth means no reference size is known, so any percentage returns -2
            // instead of a computed size.
            if (totalWidth < 0) {
                return -2;
            }

            // The percentage is taken from parentWidth when it is known, else from totalWidth.
            // Example: "50%" with parentWidth -1 and totalWidth 800 gives 400.
            if (parentWidth < 0) {
                return (int) (totalWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
            }

            return (int) (parentWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
        }

        // A bare number must parse as an integer; "1.5" throws NumberFormatException here.
        int dimension = Integer.valueOf(sValue);

        // Negative bare values pass through unchanged, so callers can pass special size codes such
        // as -1 or -2 without scaling.
        if (dimension < 0) {
            return dimension;
        }

        // With a positive design size, the bare number is treated as pixels already scaled to the
        // target and is not density-converted.
        if (valueRelativeSize > 0) {
            return getRelativeDimension(dimension, valueRelativeSize, totalWidth);
        }

        return (int) toPixels(oResources, getRelativeDimension(dimension, valueRelativeSize, totalWidth));
    }

    /**
     * Same as getDimensionFromString, except a bare number is always density-converted and never
     * rescaled by valueRelativeSize.
     */
    public static int getDimensionFromStringCompat(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth, int defaultValue)
    {
        if (TextUtils.isEmpty(sValue)) {
            return defaultValue;
        }

        sValue = sValue.trim();

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return (int) toPixels(oResources,
                                  getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                          valueRelativeSize,
                                          totalWidth));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            if (totalWidth < 0) {
                return -2;
            }

            if (parentWidth < 0) {
                return (int) (totalWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
            }

            return (int) (parentWidth * (Double.valueOf(sValue.substring(0,iIndex))/100));
        }

        int dimension = Integer.valueOf(sValue);

        if (dimension < 0) {
            return dimension;
        }

        return (int) toPixels(oResources, dimension);
    }

    /**
     * Resource-free variant: "p" and bare values are returned as parsed, "%" is taken from
     * totalWidth, and an empty string gives -1. No trimming is done, so surrounding spaces make
     * the number parse fail.
     */
    public static int getDimensionFromString(String sValue, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return -1;
        }

        int iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return Integer.valueOf(sValue.substring(0,iIndex));
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {
            return (int) (totalWidth*Double.valueOf(sValue.substring(0,iIndex))/100);
        }

        return Integer.valueOf(sValue);
    }

    public static int getMarginFromString(@NonNull Context context, String sValue, int valueRelativeSize, int parentWidth, int totalWidth)
    {
        return getMarginFromString(context.getResources(), sValue, valueRelativeSize, parentWidth, totalWidth);
    }

    /**
     * Margin parser: unlike the dimension parsers, empty gives 0, the string is not trimmed, and a
     * bare value is a decimal multiplied by 10. For example, "1.5" gives 15 before scaling.
     */
    public static int getMarginFromString(Resources oResources, String sValue, int valueRelativeSize, int parentWidth, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return 0;
        }

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return convertFromDIPtoPixel(oResources,
                                         getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                                              valueRelativeSize,
                                                              totalWidth));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return getRelativeDimension(Integer.valueOf(sValue.substring(0,iIndex)),
                                        valueRelativeSize,
                                        totalWidth);
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            // Only the sign of totalWidth is checked here; the percentage itself is always taken
            // from parentWidth.
            if (totalWidth < 0) {
                return -2;
            }

            return (int) (parentWidth * Double.valueOf(sValue.substring(0,iIndex)) / 100);
        }

        int dimension = (int)(Double.valueOf(sValue)*10);

        if (dimension < 0) {
            return dimension;
        }

        if (valueRelativeSize > 0) {
            return getRelativeDimension(dimension, valueRelativeSize, totalWidth);
        }

        return convertFromDIPtoPixel(oResources, getRelativeDimension(dimension, valueRelativeSize, totalWidth));
    }

    public static int getMarginFromString(@NonNull Context context, String sValue, int totalWidth)
    {
        return getMarginFromString(context.getResources(), sValue, totalWidth);
    }

    /**
     * Simpler margin parser with no relative scaling. "%" needs an integer and uses totalWidth;
     * for example, "25%" of 400 gives 100.
     */
    public static int getMarginFromString(@NonNull Resources oResources, String sValue, int totalWidth)
    {
        if (TextUtils.isEmpty(sValue)) {
            return 0;
        }

        int iIndex = sValue.indexOf("dp");

        if (iIndex >=0) {
            return convertFromDIPtoPixel(oResources, Integer.valueOf(sValue.substring(0,iIndex)));
        }

        iIndex = sValue.indexOf("p");

        if (iIndex >=0) {
            return Integer.valueOf(sValue.substring(0,iIndex));
        }

        iIndex = sValue.indexOf("%");

        if (iIndex >=0) {

            if (totalWidth < 0) {
                return -2;
            }

            return totalWidth*Integer.valueOf(sValue.substring(0,iIndex))/100;
        }

        return (int) (Double.valueOf(sValue)*10);
    }

    public static boolean copyFileSafely(@NonNull File sourceFile, @NonNull File targetFile)
    {
        try {

            copyFile(sourceFile, targetFile);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(@NonNull String sourceFilePath, @NonNull String targetFilePath) throws IOException
    {
        if (TextUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (TextUtils.isEmpty(targetFilePath)) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(new File(sourceFilePath), new File(targetFilePath));
    }

    public static void copyFile(@NonNull File sourceFile, @NonNull String targetFilePath) throws IOException
    {
        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (TextUtils.isEmpty(targetFilePath)) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(sourceFile, new File(targetFilePath));
    }

    public static void copyFile(@NonNull String sourceFilePath, @NonNull File targetFile) throws IOException
    {
        if (TextUtils.isEmpty(sourceFilePath)) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        copyFile(new File(sourceFilePath), targetFile);
    }

    public static void copyFile(@NonNull File sourceFile, @NonNull File targetFile) throws IOException
    {
        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream sourceStream = null;
        FileOutputStream destinationStream = null;

        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        File containerDirectory = targetFile.getParentFile();

        if ((containerDirectory != null) &&
            (!containerDirectory.exists()) &&
            (!containerDirectory.mkdirs())) {
            throw new IOException("Cannot create target file parent folder " + containerDirectory.getAbsolutePath());
        }

        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Error, file " + sourceFile.getAbsolutePath() + " does not exist");
        }

        if (!sourceFile.isFile()) {
            throw new FileNotFoundException("Error, path " + sourceFile.getAbsolutePath() + " is not a file");
        }

        // Copying a file onto itself is a no-op. Without this check, opening the output stream
        // would truncate the source before it is read.
        if (sourceFile.getAbsolutePath().equals(targetFile.getAbsolutePath())) {
            return;
        }

        try {

            sourceStream = new FileInputStream(sourceFile);
            destinationStream = new FileOutputStream(targetFile);

            source = sourceStream.getChannel();
            destination = destinationStream.getChannel();

            // The parent folder was already created above, so by this point this check normally
            // finds it present.
            File targetFileDirectory = targetFile.getParentFile();

            if ((targetFileDirectory != null) &&
                (!targetFileDirectory.exists()) &&
                (!targetFileDirectory.mkdirs())) {
                throw new IOException("Error, cannot create parent directory " + targetFileDirectory.getAbsolutePath());
            }

            // An empty source skips the transfer but still leaves an empty target, because the
            // output stream already created or truncated it.
            if (source.size() > 0) {
                destination.transferFrom(source, 0, source.size());
            }

        } finally {
            // Channels and streams are closed even when the copy fails, so no file handles leak.
            closeSafely(source, destination, sourceStream, destinationStream);
        }
    }

    public static void renameFile(@NonNull File sourceFile, @NonNull File targetFile) throws IOException
    {
        if (sourceFile == null) {
            throw new IllegalArgumentException("Error, empty source file parameter");
        }

        if (targetFile == null) {
            throw new IllegalArgumentException("Error, empty target path parameter");
        }

        if (!sourceFile.exists()) {
            throw new FileNotFoundException("Error, file " + sourceFile.getAbsolutePath() + " does not exist");
        }

        if (!sourceFile.renameTo(targetFile)) {
            throw new IOException("Cannot rename file " + sourceFile.getAbsolutePath() + " to "+targetFile.getAbsolutePath());
        }
    }

    public static void copyDirectory(@NonNull File sourceDirectory, @NonNull File targetDirectory, boolean overwriteIfExists) throws IOException
    {
        if (sourceDirectory == null) {
            throw new IllegalArgumentException("Error, empty source directory parameter");
        }

        if (targetDirectory == null) {
            throw new IllegalArgumentException("Error, empty target directory parameter");
        }

        if (!sourceDirectory.exists()) {
            throw new FileNotFoundException("Error, source directory " + sourceDirectory.getAbsolutePath() + " does not exist");
        }

        if (!sourceDirectory.isDirectory()) {
            throw new FileNotFoundException("Error, source path " + sourceDirectory.getAbsolutePath() + " is not a directory");
        }

        // With overwriteIfExists set, the whole existing target tree is removed before copying,
        // not merged. Otherwise an existing target is an error.
        if (targetDirectory.exists()) {
            if (overwriteIfExists) {
                Utils.deleteFolder(targetDirectory);
            } else {
                throw new IOException("Error, target path " + targetDirectory.getAbsolutePath() + " already exists");
            }
        }

        if (!targetDirectory.mkdirs()) {
            throw new IOException("Cannot create directory " + targetDirectory.getAbsolutePath());
        }

        File[] files = sourceDirectory.listFiles();

        // listFiles returns null on an I/O error. The empty target directory is then left as is
        // and no error is raised.
        if (files == null) {
            return;
        }

        for(File file : files) {
            if (file.isFile()) {
                Utils.copyFile(file, new File(targetDirectory, file.getName()));
            } else if (file.isDirectory()) {
                // Recursion passes overwriteIfExists down, although the fresh subdirectories
                // normally do not exist yet.
                Utils.copyDirectory(file, new File(targetDirectory, file.getName()), overwriteIfExists);
            }
        }
    }

    public static void copyMediaFile(@NonNull InputStream sourceFileStream, @NonNull File targetFile) throws IOException
    {
        // For file streams, a channel transfer is used. The transfer reads from the channel's
        // start offset, and the caller still owns the source stream; only the destination is
        // closed here.
        if (sourceFileStream instanceof FileInputStream) {

            FileChannel source = null;
            FileChannel destination = null;
            FileOutputStream destinationStream = null;

            try {

                destinationStream = new FileOutputStream(targetFile);

                source = ((FileInputStream)sourceFileStream).getChannel();
                destination = destinationStream.getChannel();

                File targetFileDirectory = targetFile.getParentFile();

                if ((targetFileDirectory != null) &&
                        (!targetFileDirectory.exists()) &&
                        (!targetFileDirectory.mkdirs())) {
                    throw new IOException("Cannot create parent directory " + targetFileDirectory.getAbsolutePath());
                }

                if (source.size() > 0) {
                    destination.transferFrom(source, 0, source.size());
                }

            } finally {
                closeSafely(source, destination, destinationStream);
            }

        } else {

            FileOutputStream destinationStream = null;

            try {

                int read;
                // Other streams are copied in blocks of 1,000,000 bytes. The source stream is not
                // closed here.
                byte[] bytes = new byte[1000000];

                destinationStream = new FileOutputStream(targetFile);

                while ((read = sourceFileStream.read(bytes)) != -1) {
                    destinationStream.write(bytes, 0, read);
                }

            } finally {

                closeSafely(destinationStream);

            }
        }
    }

    /**
     * Left-pads sValue to length with zeros. Every space is replaced, including spaces inside the
     * value. Longer values are not truncated; for example, "42" with length 5 gives "00042".
     */
    @NonNull
    public static String ceroLeftPaddingString(String sValue, int length)
    {
        StringBuilder str = new StringBuilder();
        Formatter formatter = new Formatter(str);

        formatter.format("%"+length+"s", sValue);

        formatter.close();

        return str.toString().replace(" ", "0");
    }

    /**
     * Returns true when any of the checkValue bits are set in the integer value of sValue. A
     * non-numeric value throws. If the only shared bit is the sign bit, the result is negative, so
     * the check returns false.
     */
    public static boolean checkBit(@Nullable String sValue, int checkValue) {
        if (StringUtils.IsEmptyString(sValue)) {
            return false;
        }

        return ((Integer.valueOf(sValue) & checkValue) > 0);
    }

    /**
     * A zero percentage uses the pixel margin. Otherwise the percentage value is multiplied by 10
     * before conversion; for example, 1.5 gives 15. A null dMarginPctlg throws on unboxing.
     */
    public static int getMarginFixed(@NonNull Context oContext, Double dMarginPctlg, Integer iMarginPixels) {
        return (int) ((dMarginPctlg == 0)?toPixels(oContext, iMarginPixels):
                                          toPixels(oContext, (float) (dMarginPctlg * 10.0)));
    }

    /**
     * Gets the Android device Android Id
     */
    @SuppressLint("HardwareIds")
    @Nullable
    public static String getAndroidId(@NonNull Context appContext)
    {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Gets the Android device WiFi mac address
     * return null if WiFi service is not available
     *        or unable to retrieve a valid mac address
     */
    @SuppressLint("HardwareIds")
    @Nullable
    public static String getWifiMac(@NonNull Context appContext)
    {
        WifiManager wifiManager = getService(appContext, Context.WIFI_SERVICE);

        if (wifiManager == null) {
            return null;
        }

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return (wifiInfo == null)?null:wifiInfo.getMacAddress();
    }

    /** Gets the device ID with ':', '/' and '\' replaced by '_'
     * so it can be used as part of a file path */
    public static String getDeviceIdForPath(@NonNull Context appContext)
    {
        // getDeviceId must not return null, or this throws NullPointerException.
        return getDeviceId(appContext).replace(":", "_")
                                      .replace("/", "_")
                                      .replace("\\", "_");
    }

    @NonNull
    public static InputMethodManager getInputMethodManager(@NonNull Context context)
    {
        Object systemService = getService(context, Context.INPUT_METHOD_SERVICE);

        if (!(systemService instanceof InputMethodManager)) {
            throw new NullPointerException("Cannot obtain InputMethodManager service");
        }

        return (InputMethodManager) systemService;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(@NonNull Context context, String sServiceID)
    {
        // Uses the application context so the service does not hold on to an Activity. The
        // unchecked cast fails only at the caller's assignment if the type is wrong.
        return (T) context.getApplicationContext().getSystemService(sServiceID);
    }

    @NonNull
    public static PowerManager getPowerManager(@NonNull Context context)
    {
        Object systemService = getService(context, Context.POWER_SERVICE);

        if (!(systemService instanceof PowerManager)) {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }

        return (PowerManager) systemService;
    }

    @NonNull
    public static TelephonyManager getTelephonyManager(@NonNull Context context)
    {
        Context appContext = context.getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            throw new NullPointerException("Cannot obtain TelephonyManager service");
        }

        return telephonyManager;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @NonNull
    public static UsbManager getUsbManager(@NonNull Context context)
    {
        // UsbManager exists only from API 12 onward, so older devices fail fast here instead of
        // hitting a missing class.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");
        }

        UsbManager usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            throw new NullPointerException("Cannot obtain UsbManager service");
        }

        return usbManager;
    }
}
