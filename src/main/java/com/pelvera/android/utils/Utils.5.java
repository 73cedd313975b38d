package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.async.http.AsyncHttpClient;
import com.async.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;

public class Utils
{

    @SuppressLint("HardwareIds")
    @SuppressWarnings({"ConstantConditions", "MissingPermission"})
    public static void listDeviceIds(@NonNull Context context)
    {
        // The application context is used so that holding the system services cannot keep an
        // Activity alive.
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        StringBuilder builder = new StringBuilder();
        builder.append("Android API level: ").append(Build.VERSION.SDK_INT);

        String imei;

        // The IMEI and MEID lines are only logged on API 26 and up, where getImei() and getMeid()
        // exist. Below that only the getDeviceId() line appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            imei = telephonyManager.getImei();
            builder.append("\nTelephonyManager.getImei(): ");
            if (!TextUtils.isEmpty(imei))
            {
                builder.append(imei);
            }

            // Queries slots 0 to 4 whatever the real slot count, so slots that do not exist still
            // get a line in the log, with an empty value after the label.
            for (int i = 0; i < 5; ++i)
            {
                imei = telephonyManager.getImei(i);
                builder.append("\nTelephonyManager.getImei(").append(i).append("): ");
                if (!TextUtils.isEmpty(imei))
                {
                    builder.append(imei);
                }
            }

            imei = telephonyManager.getMeid();
            builder.append("\nTelephonyManager.getMeid(): ");
            if (!TextUtils.isEmpty(imei))
            {
                builder.append(imei);
            }
        }

        imei = telephonyManager.getDeviceId();
        builder.append("\nTelephonyManager.getDeviceId(): ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        imei = getWifiMac(context);
        builder.append("\nWiFi MAC: ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        imei = getAndroidId(context);
        builder.append("\nAndroid ID: ");
        if (!TextUtils.isEmpty(imei))
        {
            builder.append(imei);
        }

        DebugLog("XoneAndroidFramework", builder);
    }


    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static int getPhoneCount(@NonNull Context context)
    {
        TelephonyManager telephonyManager = getTelephonyManager(context.getApplicationContext());
        // From API 23 the slot count comes from the system. Before that a readable device id
        // counts as one phone and an empty one as zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return telephonyManager.getPhoneCount();
        }

        String imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei))
        {
            return 0;
        }

        return 1;
    }

    // Collects the available identifiers:
    // - device id of each phone slot (stops at the first access denial)
    // - MEID
    // - WiFi MAC (below Marshmallow)
    // - Android ID
    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    @NonNull
    public static HashSet<String> getMultipleDeviceIds(@NonNull Context context)
    {
        String deviceId = "";
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        HashSet<String> ids = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int phoneCount = telephonyManager.getPhoneCount();
            // If getPhoneCount() reports 0 slots, this falls back to the slot-less getDeviceId().
            // The SecurityException is caught there too, so a missing permission adds nothing.
            if (phoneCount > 0)
            {
                // Reads the device id of each slot in order. A SecurityException on one slot ends
                // the loop, so later slots are skipped even if they could be read.
                for (int i = 0; i < phoneCount; ++i)
                {
                    try
                    {
                        deviceId = telephonyManager.getDeviceId(i);
                        ids.add(deviceId);
                    }
                    catch (SecurityException ignore)
                    {
                        break;
                    }
                }
            }
            else
            {
                try
                {
                    deviceId = telephonyManager.getDeviceId();
                    ids.add(deviceId);
                }
                catch (SecurityException ignore)
                {}
            }
        }
        else
        {
            // Below Marshmallow there is no per-slot call and no try/catch, so a SecurityException
            // thrown here reaches the caller.
            deviceId = telephonyManager.getDeviceId();
            ids.add(deviceId);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            deviceId = getWifiMac(context);
            // The MAC "02:00:00:00:00:00" is left out of the set, so it is never counted as a
            // device id.
            if (!TextUtils.equals(deviceId, "02:00:00:00:00:00"))
            {
                ids.add(deviceId);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            try
            {
                deviceId = telephonyManager.getMeid();
                ids.add(deviceId);
            }
            catch (SecurityException ignore)
            {
            }
        }

        deviceId = getAndroidId(context);
        ids.add(deviceId);

        // The HashSet drops duplicate ids from different sources. Empty and null entries are
        // removed last, so the set holds only real values and may be empty.
        ids.remove("");
        ids.remove(null);

        return ids;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public static String getDeviceId(@NonNull Context context)
    {
        String deviceId;
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);

        // On API 26 and up the IMEI is tried first and the MEID only when the IMEI is empty. A
        // SecurityException leaves deviceId as "".
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //26
        {
            deviceId = "";
            try
            {
                deviceId = telephonyManager.getImei();
                if(TextUtils.isEmpty(deviceId))
                    deviceId = telephonyManager.getMeid();
            }
            catch (SecurityException e)
            {}
        }
        else
            deviceId = telephonyManager.getDeviceId();

        //Por debajo de Marshmallow, si no hay identificador usamos la MAC
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Fallback order: telephony id, then WiFi MAC (only below Marshmallow), then Android
            // ID. An empty value or the all-zero "000000000000000" id counts as no id at all.
            if(TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000"))
                deviceId = getWifiMac(context);
        }


        if(TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000"))
            deviceId = getAndroidId(context);

        // Any non-empty value found so far is returned here, so the code below only runs when
        // deviceId is still empty.
        if(!TextUtils.isEmpty(deviceId))
            return deviceId;

        //Si la app es depurable, envío un identificador ficticio
        if ((!TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, "000000000000000"))
                || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return "";

        return "1234567890";
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static String getSimSerialNumber(Context context)
    {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager =
                (TelephonyManager)getService(context, Context.TELEPHONY_SERVICE);

        // A missing permission gives "" instead of an exception, so callers cannot tell it apart
        // from a device without a SIM serial.
        try
        {
            return telephonyManager.getSimSerialNumber();
        }
        catch (SecurityException ignore)
        {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    @SuppressWarnings("MissingPermission")
    public static String getPhoneNumber(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager)getService(context, Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static void hideNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)getService(context, Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with id 155555. Any other notification stays.
        notificationManager.cancel(155555);
    }

    /**
     * iPart picks a field of "H:M:S.f" or "H:M:S:f": 0 hours, 1 minutes, 2 seconds, 3 fraction.
     * For example, "10:20:30.5" gives 10, 20, 30, 5. Missing parts and empty input return -1. A
     * non-numeric part throws NumberFormatException.
     */
    public static int getTimePartFromString(String stringTime, int iPart)
    {
        int retValue = -1;
        if (TextUtils.isEmpty(stringTime))
            return retValue;

        String parts[] = stringTime.split(":");
        switch (iPart)
        {
            case 0:
                if (parts.length > 0)
                    retValue = Integer.valueOf(parts[0]);
                break;
            case 1:
                if (parts.length > 1)
                    retValue = Integer.valueOf(parts[1]);
                break;
            case 2:
                if (parts.length > 2)
                {
                    String tmpParts[] = parts[2].split("\\.");
                    // The seconds field may carry a fractional part after a dot. Only the part
                    // before the dot is returned as seconds.
                    if (tmpParts.length == 1)
                        retValue = Integer.valueOf(parts[2]);
                    else
                        retValue = Integer.valueOf(tmpParts[0]);
                }
                break;
            // Part 3 can be a fourth colon field or the digits after the dot in the seconds field.
            // The colon field wins when both are present.
            case 3:
                if (parts.length > 3)
                    retValue = Integer.valueOf(parts[3]);
                else if (parts.length > 2)
                {
                    String tmpParts[] = parts[2].split("\\.");
                    if (tmpParts.length > 1)
                        retValue = Integer.valueOf(tmpParts[1]);
                }
        }

        return retValue;
    }

    @NonNull
    public static File getDataFilePath(Context context)
    {
        String dataFilePath = context.getFilesDir().getAbsolutePath() + "/repexchange";
        return new File(dataFilePath);
    }

    public static String getWellFormedFilePath(String filePath)
    {
        // The order matters. "?" becomes "$" and "=" becomes "$$", so for example "a?b=c" gives
        // "a$b$$c". This mapping cannot be undone, because the resulting "$" sequences can be
        // ambiguous.
        return filePath.replace(" ", "_").replace("?", "$").replace("=", "$$").replace("&", "$_");
    }

    /**
     * Deletes depth-first: children first, then the folder itself, since a directory can only be
     * deleted once it is empty. Failures are logged, not thrown.
     */
    public static void deleteFolder(File folder)
    {
        if (!folder.exists())
            return;
        if (!folder.isDirectory())
            return;

        // listFiles() can return null on an I/O error. The loop is then skipped, and the folder
        // delete below fails and is logged if the folder is not empty.
        File[] files = folder.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteFolder(file);
                }
                else if (!file.delete())
                {
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + file.getAbsolutePath());
                }
            }
        }
        if (!folder.delete())
        {
            DebugLog("XoneAndroidFramework", "Error, cannot delete " + folder.getAbsolutePath());
        }

    }

    /**
     * Returns true when the folder had entries and deletion was attempted, even if some deletes
     * failed. Returns false for a missing folder, a non-folder, or an empty folder. The folder
     * itself is kept.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean deleteFolderContents(File folder)
    {
        if (!folder.exists())
            return false;
        if (!folder.isDirectory())
            return false;

        File[] files = folder.listFiles();
        if (files != null && files.length > 0)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    deleteFolder(file);
                }
                else if (!file.delete())
                {
                    DebugLog("XoneAndroidFramework", "Error, cannot delete " + file.getAbsolutePath());
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void deleteFolder(String sFileName)
    {
        File f = new File(sFileName);
        deleteFolder(f);
    }


    /**
     * Sums the offsets of each ancestor up to the direct child of the root view. This assumes
     * every parent in the chain is a View, since the cast throws otherwise.
     */
    public static int getRelativeLeft(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();

        return myView.getLeft() + getRelativeLeft((View)myView.getParent());
    }

    public static int getRelativeTop(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();

        return myView.getTop() + getRelativeTop((View)myView.getParent());
    }

    /**
     * Adds each ancestor's bottom edge rather than its top edge, so the result is not the same
     * kind of sum as getRelativeTop.
     */
    public static int getRelativeBottom(View myView)
    {
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();

        return myView.getBottom() + getRelativeBottom((View)myView.getParent());
    }

    public static String getFileExtension(String sFileName)
    {
        String sExtension = "";

        if (TextUtils.isEmpty(sFileName))
            return sExtension;

        // The extension is everything after the last dot, in lower case: "A.tar.GZ" gives "gz". A
        // name with no dot gives "". A trailing dot also gives "".
        int lastPoint = sFileName.lastIndexOf(".");

        if (lastPoint >= 0)
        {
            sExtension = sFileName.substring(lastPoint + 1).toLowerCase();
        }

        return sExtension;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public static String getSafeStringIntentExtra(@NonNull Intent intent, String sExtraName)
    {
        // Returns null when the extra is absent, rather than relying on getStringExtra to do so.
        if (!intent.hasExtra(sExtraName))
            return null;

        return intent.getStringExtra(sExtraName);
    }

    @Nullable
    @SuppressWarnings({ "WeakerAccess", "UnusedReturnValue" })
    public static String getFieldFromFile(String folderName, String fileName, String fieldName)
    {
        return getFieldFromFile(new File(folderName + "/" + fileName), fieldName);
    }

    @Nullable
    public static String getFieldFromFile(@NonNull File file, String fieldName)
    {
        // A missing file gives null before the ini handler is ever created.
        if (!file.exists())
            return null;
        IniFileHandler iniFileHandler = new IniFileHandler();
        iniFileHandler.LoadFile(file);
        return iniFileHandler.getValue(fieldName);
    }

    public static boolean isReplicatorServiceRunning(@NonNull Context context)
    {
        ActivityManager manager = (ActivityManager) getService(context, Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the class-name match cannot miss
        // one because of a limit.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningServices.size(); i++)
        {
            if("com.pelvera.replicator.ReplicatorIntentService".equals(
                    runningServices.get(i).service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * The unchecked cast fails only where the caller uses the result, with a ClassCastException if
     * the element has another type. A null element is returned as null, not replaced by the
     * default.
     */
    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static <T> T SafeGetParameter(Object[] arguments, int paramIndex, T valorDefecto)
    {
        if (arguments == null)
            return valorDefecto;
        if (arguments.length <= paramIndex)
            return valorDefecto;
        else
            return (T) arguments[paramIndex];

    }

    @SuppressWarnings("WeakerAccess")
    public static int SafeGetInteger(Object[] arguments, int paramIndex, int valorDefecto)
    {
        if (arguments == null)
            return valorDefecto;
        if (arguments.length <= paramIndex)
            return valorDefecto;
        // A null element returns the default here, before it ever reaches NumberUtils.
        if (arguments[paramIndex] == null)
            return valorDefecto;

        return NumberUtils.SafeToInt(arguments[paramIndex], valorDefecto);
    }

    public static void CheckNullParameters(@NonNull String methodName, @Nullable Object[] arguments)
    {
        if (arguments == null)
            throw new IllegalArgumentException("Error de ejecución. Faltan parámetros para '" + methodName + "'");
    }

    public static void CheckIncorrectParamCount(@NonNull String methodName, @Nullable Object[] arguments, int numPar)
    {
        if (arguments == null)
        {
            if (numPar != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        }
        else if (arguments.length != numPar)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");

    }

    public static void CheckIfUserInterfaceThread(@NonNull String methodName)
    {
        if (isUiThread())
            throw new IllegalStateException(methodName + " cannot be called from the UI thread");
    }

    /**
     * numPar2 = -1 means no upper limit. For example, (1, -1) accepts one or more arguments.
     */
    @SuppressWarnings("SameParameterValue")
    public static void CheckIncorrectParamRange(@NonNull String methodName, @Nullable Object[] arguments, int numPar1, int numPar2)
    {
        if (arguments == null)
        {
            if (numPar1 != 0)
                throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        }
        else if (arguments.length < numPar1)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");
        else if (arguments.length > numPar2 && numPar2 != -1)
            throw new IllegalArgumentException("Error de ejecución. Número incorrecto de parámetros para '" + methodName + "'");

    }

    public static void CheckMinimumParamCount(@NonNull String methodName, @Nullable Object[] arguments, int numPar)
    {
        if (arguments == null)
        {
            if (numPar != 0)
                throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + numPar + " parámetros para '" + methodName + "'");
        }
        else if (arguments.length < numPar)
            throw new IllegalArgumentException("Error de ejecución. Se necesita un mínimo de " + numPar + " parámetros para '" + methodName + "'");

    }

    public static void takeScreenshotFromView(@NonNull final View rootView, @NonNull final File file) throws Exception
    {
        boolean drawingCacheEnabled = rootView.isDrawingCacheEnabled();
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rootView.setDrawingCacheEnabled(true);

        // The drawing cache is built on the UI thread. A call from another thread blocks until
        // runOnUiThreadAndWait has run it.
        if (isUiThread())
            rootView.buildDrawingCache();
        else
        {
            runOnUiThreadAndWait(new RunnableWithException() {
                @Override
                public void run() {
                    rootView.buildDrawingCache();
                }
            });
        }

        Bitmap viewBitmap = rootView.getDrawingCache();
        if (viewBitmap != null)
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try
            {
                viewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            }
            finally
            {
                closeSafely(fileOutputStream);
            }
        }

        // The cache is switched off again only if it was off before, so a caller's own caching is
        // left as it was.
        if (!drawingCacheEnabled)
            rootView.setDrawingCacheEnabled(false);
    }

    @SuppressWarnings("deprecation")
    public static void takeScreenshotFromView(@NonNull View view, @NonNull Bitmap.CompressFormat format, int width, int height, String sFileName) throws FileNotFoundException
    {

        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);

        Bitmap viewBitmap = view.getDrawingCache();
        if (viewBitmap == null)
            return;

        // Scales only when the size differs from width by height. The cached bitmap is recycled
        // after scaling, so it is not reused.
        if (viewBitmap.getWidth() != width || viewBitmap.getHeight() != height)
        {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(viewBitmap, width, height, false);
            if (!viewBitmap.isRecycled())
                viewBitmap.recycle();

            viewBitmap = resizedBitmap;
        }

        File file = new File(sFileName);
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try
        {
            viewBitmap.compress(format, 100, fileOutputStream);
        }
        finally
        {
            closeSafely(fileOutputStream);
        }

        // Caching is switched off here whatever its earlier state, and only after the file is
        // written, because the cached bitmap is still in use until then.
        view.setDrawingCacheEnabled(false);

        if (!viewBitmap.isRecycled())
            viewBitmap.recycle();
    }

    public static Bitmap takeScreenshotFromView(@NonNull View rootView)
    {
        boolean drawingCacheEnabled = rootView.isDrawingCacheEnabled();
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rootView.setDrawingCacheEnabled(true);

        Bitmap originalBitmap = rootView.getDrawingCache();
        // The cached bitmap is copied before caching is restored and the original recycled, so the
        // caller gets a bitmap that outlives the cache. A null cache makes createBitmap throw.
        Bitmap clonedBitmap = Bitmap.createBitmap(originalBitmap);

        rootView.setDrawingCacheEnabled(drawingCacheEnabled);
        PicturesUtils.recycleBitmapSafely(originalBitmap);

        return clonedBitmap;
    }

    public static void downloadFileSync(@NonNull String sUrl, @NonNull File destFile) throws Exception {
        downloadFileSync(Uri.parse(sUrl), destFile);
    }

    public static void downloadFileSync(@NonNull String sUrl, @NonNull String sDestFile) throws Exception {
        File destFile = new File(sDestFile);
        downloadFileSync(Uri.parse(sUrl), destFile);
    }

    public static void downloadFileSync(@NonNull URL url, @NonNull String sDestFile) throws Exception {
        File destFile = new File(sDestFile);
        downloadFileSync(Uri.parse(url.toString()), destFile);
    }

    public static void downloadFileSync(@NonNull URL url, @NonNull File destFile) throws Exception {
        downloadFileSync(Uri.parse(url.toString()), destFile);
    }

    public static void downloadFileSync(@NonNull Uri uri, @NonNull String destFilePath) throws Exception {
        downloadFileSync(uri, new File(destFilePath));
    }

    public static void downloadFileSync(@NonNull Uri uri, @NonNull File destFile) throws Exception {
        // The parent folder is created up front. If mkdirs fails, the download is not attempted.
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs())
                throw new IOException("Download failed! Cannot create parent folder " + parent.getAbsolutePath());
        }
        String sUrl = uri.toString();
        // Only http and https are accepted. Any other scheme throws IllegalArgumentException
        // before a request is made.
        if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
            DebugLog("XoneAndroidFramework", "Downloading file " + sUrl + " to " + destFile.getAbsolutePath() + "...");
            AsyncHttpGet get = new AsyncHttpGet(uri);
            get.setTimeout(15000);

            DownloadFileCallback callback = new DownloadFileCallback();
            Future<File> future = AsyncHttpClient.getDefaultInstance().executeFile(get, destFile, callback);
            File file;
            try {
                file = future.get();
            } catch (ExecutionException e) {
                // The cause inside the ExecutionException is thrown instead, so callers see the
                // original error type.
                Throwable underlyingException = e.getCause();
                if (underlyingException instanceof RuntimeException) {
                    throw (RuntimeException) underlyingException;
                }
                if (underlyingException instanceof Exception) {
                    throw (Exception) underlyingException;
                }
                throw e;
            }

            while (callback.isFinished() == false) Thread.sleep(100);

            if (file == null)
                throw new NullPointerException("Download failed, file == null");
            if (!file.exists())
                throw new IOException("Download failed, file doesn't exist");
            if (!file.isFile())
                throw new NullPointerException("Download failed, path " + file.getAbsolutePath() + " is not a file");

            DebugLog("XoneAndroidFramework", "Download OK!");
        } else
            throw new IllegalArgumentException("Invalid URL");
    }

    public static Intent getFrameworkIntent(Context context, String packageName, String appName) throws PackageManager.NameNotFoundException
    {
        Intent intent = new Intent();
        if(TextUtils.isEmpty(packageName))
            packageName = getFrameworkPackageName(context);

        String sEntryPoint = getFrameworkEntryPointClass(context, packageName,
                "mainEntry",
                PackageManager.GET_ACTIVITIES);
        if (TextUtils.isEmpty(sEntryPoint))
            throw new NullPointerException("Cannot get framework entry point class");

        intent.setComponent(new ComponentName(packageName, sEntryPoint));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", appName);
        return intent;

    }

    @SuppressLint("NewApi")
    public static Bitmap getShortcutBitmap(@NonNull Context context, @NonNull File imageFile)
    {
        // decodeFile returns null for a missing or undecodable file, and the setDensity call that
        // follows then throws.
        Bitmap sourceBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        WindowManager wManager = (WindowManager) getService(context, Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(metrics);
        sourceBitmap.setDensity(metrics.densityDpi);

        Bitmap scaledBitmap;
        // The icon size follows the density bucket: up to 120 dpi gives 36 px, 160 gives 48, 240
        // gives 72, 320 gives 96. Anything above 320 dpi gives 144.
        if (metrics.densityDpi <= 120)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 36, 36, true);
        else if (metrics.densityDpi <= 160)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 48, 48, true);
        else if (metrics.densityDpi <= 240)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 72, 72, true);
        else if (metrics.densityDpi <= 320)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 96, 96, true);
        else if (metrics.densityDpi <= 480)
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 144, 144, true);
        else
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, 144, 144, true);
        // The source is recycled only when scaling made a new bitmap, because createScaledBitmap
        // can return the source itself when the size already matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                && !scaledBitmap.sameAs(sourceBitmap))
            sourceBitmap.recycle();

        return scaledBitmap;
    }

    public static ArrayList<IconCreationResult> createAllAppsShortcut(@NonNull Context context, String iconsFolder) throws PackageManager.NameNotFoundException, IOException
    {
        File dataFolder = new File(context.getFilesDir().getParent());
        File[] subDirs = dataFolder.listFiles();
        ArrayList<IconCreationTask> iconTasks = new ArrayList<>();
        if (subDirs != null)
        {
            for (File file : subDirs)
            {
                if (isXoneAppFolder(file))
                {
                    // Drops the "app_" prefix checked in isXoneAppFolder, so "app_demo" gives the
                    // app name "demo".
                    String sAppName = file.getName().substring(4);
                    File appIcon = getAppIcon(context, iconsFolder, sAppName);
                    iconTasks.add(new IconCreationTask(sAppName, appIcon));
                }
            }
        }

        // Every app folder found gives exactly one result. A missing icon or a failed shortcut
        // gives false, so results match the folders one to one.
        ArrayList<IconCreationResult> executedTasks = new ArrayList<>();
        for (IconCreationTask task : iconTasks)
        {
            String sAppName = task.getAppName();
            File appIcon = task.getIcon();
            if (appIcon.exists() && appIcon.isFile())
            {
                boolean bRes = createAppShortcut(context, appIcon, iconsFolder, sAppName);
                if (bRes)
                    executedTasks.add(new IconCreationResult(sAppName, true));
                else
                    executedTasks.add(new IconCreationResult(sAppName, false));
            }
            else
            {
                executedTasks.add(new IconCreationResult(sAppName, false));
            }
        }

        return executedTasks;
    }

    public static boolean isXoneAppFolder(@Nullable File folder)
    {
        if (folder == null)
            return false;
        if (!folder.exists())
            return false;

        // A folder counts as an app folder only if its name starts with "app_" and it holds a
        // regular license.ini file.
        if (!folder.getName().startsWith("app_"))
            return false;
        File licenseFile = new File(folder, "license.ini");
        return licenseFile.exists() && licenseFile.isFile();
    }

}
