package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Handler;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils {
    @Nullable
    private static Class<?> clsReplicatorService;

    public static void inspectViewHierarchyTagsOnChildren(@Nullable final View vchild,
                                                          final boolean recursive) {
        if (vchild == null) return;

        // Reflection lets any object be inspected. Classes without getChildCount are treated as
        // having no children.
        final Method getChildCount = WrapReflection.SafeGetMethod(vchild.getClass(), "getChildCount");
        int iChildCount;

        if (getChildCount == null) {
            iChildCount = 0;
        } else {
            final Object result = WrapReflection.SafeInvoke(vchild, getChildCount);

            // If the invocation fails, the view is skipped completely.
            if (result == null) return;
            else iChildCount = (int) result;
        }

        if (iChildCount == 0) return;

        final Method getChildAt = WrapReflection.SafeGetMethod(vchild.getClass(), "getChildAt",
                new Class[]{int.class});

        if (getChildAt == null) {
            DebugLog("inspectViewHierarchyTags", "Objeto " + vchild.getClass().getSimpleName() +
                    " sin metodo getChildAt()");

            return;
        }

        View view;
        for (int i = 0; i < iChildCount; i++) {
            view = (View) WrapReflection.SafeInvoke(vchild, getChildAt, i);
            if (view == null) continue;

            final Method getTag = WrapReflection.SafeGetMethod(view, "getTag");

            if (getTag == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " sin metodo getTag()");

                continue;
            }

            final Object oTag = WrapReflection.SafeInvoke(view, getTag);

            if (oTag == null) {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " Tag: null");

            } else {
                DebugLog("inspectViewHierarchyTags", "Objeto " + view.getClass().getSimpleName() +
                        " Tag: " + oTag.toString());
            }
            // Recursion goes depth-first, so each child's subtree is logged before its next
            // sibling.
            if (recursive) inspectViewHierarchyTagsOnChildren(view, true);
        }
    }

    public static void inspectHeaderFields(@Nullable URLConnection urlConnection) {
        if (urlConnection == null) {
            DebugLog("XoneAndroidFramework", "inspectHeaderFields(): Empty urlConnection parameter");
            return;
        }

        final Map<String, List<String>> mapFields = urlConnection.getHeaderFields();
        List<String> lstValues;

        // HttpURLConnection can report the status line under a null key, which is logged as
        // "null".
        for (final String key : mapFields.keySet()) {

            lstValues = mapFields.get(key);

            if (lstValues == null) {
                DebugLog("XoneAndroidFramework", "Header field: " + key + " Value: Empty");
            } else {

                for (final String strValue : lstValues) {
                    DebugLog("XoneAndroidFramework", "Header field: " + key + " Value: " + strValue);
                }
            }
        }
    }

    public static void inspectAttributeSet(@Nullable AttributeSet attrSet) {
        if (attrSet == null) {
            DebugLog("XoneAndroidFramework", "inspectAttributeSet(): attributeSet == null");
            return;
        }

        final int attrCount = attrSet.getAttributeCount();

        if (attrCount <= 0) {
            DebugLog("XoneAndroidFramework", "inspectAttributeSet(): attributeSet.getAttributeCount()" +
                    " == 0");
            return;
        }

        final StringBuilder sbAttributes = new StringBuilder();

        for (int i = 0; i < attrCount; ++i) {
            sbAttributes.append('\n');


            // getAttributeNamespace is only available from API 28, so older devices omit the
            // namespace field.
            if (Build.VERSION.SDK_INT >= 28) {
                final String strNamespace = attrSet.getAttributeNamespace(i);

                sbAttributes.append("Namespace: ");

                if (!TextUtils.isEmpty(strNamespace)) sbAttributes.append(strNamespace);
                else sbAttributes.append("null");
            }

            sbAttributes.append(" Attribute: ");

            final String strName = attrSet.getAttributeName(i);

            if (!TextUtils.isEmpty(strName)) sbAttributes.append(strName);
            else sbAttributes.append("null");

            sbAttributes.append(" Value: ");

            final String strValue = attrSet.getAttributeValue(i);

            if (!TextUtils.isEmpty(strValue)) sbAttributes.append(strValue);
            else sbAttributes.append("null");

        }

        DebugLog("XoneAndroidFramework", sbAttributes);
    }

    public static boolean isDebuggable(@NonNull final Context context) {
        // Returns true if the manifest debuggable flag is set, or if the build flavor is
        // "playStoreDeveloper".
        if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) != 0) {
            return true;
        } else {

            final String compilationName = getCompilationFlavor();

            return (!TextUtils.isEmpty(compilationName) &&
                    compilationName.equals("playStoreDeveloper"));
        }
    }

    public static boolean isDebuggable() {
        // Unlike the Context overload, this one relies on the build type and never reads the
        // manifest flag.
        if (getBuildType().equals("debug")) {
            return true;
        } else {
            final String compilationName = getCompilationFlavor();

            if (!TextUtils.isEmpty(compilationName)) {
                return compilationName.equals("playStoreDeveloper");
            } else return false;
        }
    }

    @NonNull
    public static String getFrameworkPackageName(@NonNull final Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Retrieves the class name for the given entry point suffix.
     *
     * @param context              Context instance
     * @param frameworkPackageName Package whose activities are searched
     * @param entryPointSuffix     Entry point class suffix
     * @param getActivitiesFilter  Filter used by PackageManager
     * @return The entry point class name (fully qualified)
     * @throws PackageManager.NameNotFoundException If the package is not found
     * @throws NullPointerException                 If the class is not found
     */
    @NonNull
    public static String getFrameworkEntryPointClass(@NonNull final Context context,
                                                     final String frameworkPackageName,
                                                     final String entryPointSuffix,
                                                     final int getActivitiesFilter)
            throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        // activities is null when the flags do not include GET_ACTIVITIES. In that case the length
        // check throws NullPointerException.
        final ActivityInfo[] activityInfo = packageManager.getPackageInfo(frameworkPackageName, getActivitiesFilter).activities;

        if (activityInfo.length > 0) {
            for (final ActivityInfo tmpActivityInfo : activityInfo) {

                // The first activity whose name ends with the suffix is returned, in
                // PackageManager order.
                if (tmpActivityInfo.name.endsWith(entryPointSuffix))
                    return tmpActivityInfo.name;
            }
        }
        // Callers are expected to catch NullPointerException when no activity matches.
        throw new NullPointerException("Cannot find framework entry point class");
    }

    public static String getFrameworkDataDir(@NonNull final Context context) {
        return context.getApplicationInfo().dataDir;
    }

    public static boolean startReplicator(@NonNull final Context context,
                                          final String strSource,
                                          final String strAction,
                                          final Bundle bundle) {
        // The class is resolved once by reflection and cached. If it cannot be found, the lookup
        // is retried on each call and false is returned.
        if (clsReplicatorService == null) {

            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
            if (clsReplicatorService == null) return false;
        }

        final Context localContext = context.getApplicationContext();
        // A null or empty source defaults to "Framework".
        final String strValidSource = TextUtils.isEmpty(strSource) ? "Framework" : strSource;
        final Intent intentReplicator = new Intent();

        intentReplicator.setClass(localContext, clsReplicatorService);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", strValidSource);

        if (bundle != null) {
            intentReplicator.putExtra("com.pelvera.android.replicator.params", bundle);
        }

        if (!TextUtils.isEmpty(strAction)) {
            intentReplicator.setAction(strAction);
        }
        try {
            // startService returns null when the service cannot be found, so in that case this
            // method returns false.
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            // This retries only when both the target SDK and the running OS are 26 or higher,
            // where background startService throws IllegalStateException. In any other case the
            // exception is rethrown.
            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                // The extra tells the service it was started in the foreground.
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    public static boolean startReplicator(@NonNull final Context context,
                                          final String frameworkPackageName,
                                          final String frameworkEntryPointClass,
                                          final String strSource,
                                          final String strAction,
                                          final Bundle bundle) {
        final Context localContext = context.getApplicationContext();
        final String strValidSource = TextUtils.isEmpty(strSource) ? "Framework" : strSource;
        final Intent intentReplicator = new Intent();

        intentReplicator.setClassName(frameworkPackageName, frameworkEntryPointClass);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", strValidSource);

        if (bundle != null) {
            intentReplicator.putExtra("com.pelvera.android.replicator.params", bundle);
        }

        if (!TextUtils.isEmpty(strAction)) {
            intentReplicator.setAction(strAction);
        }
        try {
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    public static boolean stopReplicator(@NonNull final Context context) {
        // This shares the lazily cached replicator class with startReplicator.
        if (clsReplicatorService == null) {

            clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
            if (clsReplicatorService == null) return false;
        }

        final Context localContext = context.getApplicationContext();
        final Intent intentReplicator = new Intent();

        intentReplicator.setClass(localContext, clsReplicatorService);
        intentReplicator.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentReplicator.putExtra("com.pelvera.android.replicator.source", "Framework");
        // Stopping is done by sending the stop action to the service, not by calling stopService.
        intentReplicator.setAction("com.pelvera.android.framework.replica.stop");

        try {
            return localContext.startService(intentReplicator) != null;
        } catch (IllegalStateException ex) {

            if (getTargetSdkVersion(localContext) >= Build.VERSION_CODES.O &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException" +
                        " while starting replicator cyle, targetSdkVersion >= 26 and Android >= " +
                        "8.X, retrying as a foreground service");
                intentReplicator.putExtra("isForegroundService", true);
                return localContext.startForegroundService(intentReplicator) != null;
            }

            throw ex;
        }
    }

    public static void unbindDrawables(View view) {
        // Clearing the drawable callback breaks the drawable → view reference so the view tree can
        // be collected.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {

            final ViewGroup vgroup = (ViewGroup) view;

            for (int i = 0, count = vgroup.getChildCount(); i < count; i++) {
                unbindDrawables(vgroup.getChildAt(i));
            }
            // AdapterView subclasses throw UnsupportedOperationException from removeAllViews.
            // Their children have already been unbound at this point.
            try {
                vgroup.removeAllViews();
            } catch (final UnsupportedOperationException ignored) {
                //Al intentar limpiar un AdapterView puede dar esta excepcion.
            }
        }
    }

    public static boolean isGzipStream(@NonNull final byte[] bytes) {
        // GZIP streams begin with magic bytes 0x1f 0x8b. Read little-endian, they give 0x8b1f,
        // which is the value of GZIP_MAGIC. Arrays shorter than 2 bytes throw
        // ArrayIndexOutOfBoundsException.
        final int iHead = ((int) bytes[0] & 0xff) | ((bytes[1] << 8) & 0xff00);
        return GZIPInputStream.GZIP_MAGIC == iHead;
    }

    public static boolean isZippedFile(@NonNull final File file) {
        // A local ZIP file header begins with the bytes 'P' 'K' 0x03 0x04. DataInputStream.readInt
        // reads big-endian, so these four bytes compare equal to this constant.
        final int iMagicZipFileNumber = 0x504b0304;

        try {
            if (file.isDirectory())
                return false;

            if (!file.canRead())
                return false;

            // Files under 4 bytes would make readInt throw EOFException, so they are rejected
            // here.
            if (file.length() < 4L)
                return false;

            boolean bIsZipped = false;

            try (
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    DataInputStream dis = new DataInputStream(bis)
            ) {
                bIsZipped =
                        dis.readInt() == iMagicZipFileNumber;
            }
            return bIsZipped;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static void zipFile(@NonNull final File target) throws IOException {
        final String strParentTarget = target.getAbsolutePath();
        final String strDestFile = strParentTarget + ".zip";

        zipFiles(new File(strDestFile), target);
    }

    public static void zipFiles(@NonNull final File dest,
                                @NonNull final ArrayList<File> files) throws IOException {
        zipFiles(dest, files.toArray(new File[0]));
    }

    public static void zipFiles(@NonNull final File dest,
                                @NonNull final File... files) throws IOException {
        if (files == null || files.length <= 0) {
            throw new IllegalArgumentException("zipFiles(): No files to compress");
        }

        // The 3 MiB (3 * 1024 * 1024) buffer is shared across every file in the archive.
        final int BUFFER = 3145728;
        final byte[] buffer = new byte[BUFFER];
        ZipOutputStream zipOutputStream = null;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(dest);
            zipOutputStream = new ZipOutputStream(fos);

            // Every file is checked only at its own turn, so a missing later file throws after
            // earlier entries were already written. The dest file is then left partial.
            for (File file : files) {
                if ((!file.exists()) || (!file.isFile()))
                    throw new FileNotFoundException("zipFiles(): File " + file.getAbsolutePath() +
                            " not found");

                // Only the file name is stored, so two inputs with the same name in different
                // folders collide. ZipOutputStream throws ZipException on a duplicate entry name.
                ZipEntry zipEntry = new ZipEntry(file.getName());

                zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
                zipOutputStream.putNextEntry(zipEntry);

                FileInputStream in = new FileInputStream(file.getAbsolutePath());
                try {
                    int numRead;

                    while ((numRead = in.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, numRead);
                    }
                } finally {
                    closeSafely(in);
                }
            }
        } finally {
            // The current entry is closed before the streams, so finish and close run in the right
            // order even after a failure partway through.
            closeZipOutputStreamEntrySafely(zipOutputStream);
            // The ZipOutputStream is closed before the underlying FileOutputStream, so compressed
            // data and the central directory are flushed first. Closing fos a second time is
            // harmless.
            closeSafely(zipOutputStream, fos);
        }
    }

    public static int zipDirectory(@NonNull String srcDir, @NonNull String destFile) {
        return zipDirectory(new File(srcDir), new File(destFile));
    }

    public static int zipDirectory(@NonNull final File srcDir,
                                   @NonNull final File destFile) {
        int result = 0;
        ZipOutputStream zipObjStream = null;
        FileOutputStream streamFile = null;

        try {
            streamFile = new FileOutputStream(destFile);

            zipObjStream = new ZipOutputStream(streamFile);
            zipObjStream.setLevel(Deflater.BEST_COMPRESSION);

            // The source directory is passed as both the start path and the root, so the root
            // itself gets no entry and every path inside it is relative.
            addFolder(zipObjStream, srcDir.getAbsolutePath(), srcDir.getAbsolutePath());
        } catch (final Exception ex) {
            // Failures are reported only through the -1 return value; 0 means success. A partially
            // written destFile may be left behind.
            result = -1;
            ex.printStackTrace();
        } finally {
            closeSafely(zipObjStream, streamFile);
        }

        return result;
    }

    public static void unzipFile(File zipFile) throws IOException {
        unzipFile(zipFile, null);
    }

    public static void unzipFile(@NonNull final File zipFile,
                                 @Nullable final File destFolder) throws IOException {
        if (zipFile == null) throw new NullPointerException("unzipFile(): Empty file parameter");

        if (!zipFile.isFile())
            throw new FileNotFoundException("unzipFile(): File " + zipFile.getAbsolutePath() +
                    " not found");

        if (!Utils.isZippedFile(zipFile))
            throw new IOException("unzipFile(): File " + zipFile.getAbsolutePath() +
                    " is not zipped");


        byte[] buffer = new byte[1024];

        // This creates the zip file's own parent, even when a different destFolder is given
        // afterwards.
        File folder = zipFile.getParentFile();

        if ((folder != null) && (!folder.exists()) && (!folder.mkdirs())) {
            throw new IOException("unzipFile(): Cannot create parent directory " +
                    folder.getAbsolutePath());
        }

        if (destFolder == null) {
            folder = zipFile.getParentFile();
        } else {
            folder = destFolder;
        }

        // Canonical base path used for the containment check on each entry. With no parent and no
        // destination folder, the base is the current working directory.
        final String strBasePath = (folder == null ? new File("") : folder).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/outX" from passing a prefix test
        // against "/data/out".
        final String strBasePrefix = strBasePath.endsWith(File.separator) ? strBasePath :
                strBasePath + File.separator;

        try (FileInputStream fis = new FileInputStream(zipFile)) {

            try (ZipInputStream zis = new ZipInputStream(fis)) {
                ZipEntry ze = zis.getNextEntry();

                while (ze != null) {

                    String fileName = ze.getName();

                    // Backslash separators in entry names are turned into '/' on Unix-like systems
                    // so that nested paths resolve as directories.
                    if (File.separatorChar == '/') {

                        fileName = fileName.replace('\\', '/');
                    }

                    File newFile = new File(folder, fileName);

                    // Entries must stay inside the destination folder
                    final String strEntryPath = newFile.getCanonicalPath();
                    // Canonical resolution collapses ".." and symlinks first, so an entry like
                    // "../x" resolves outside the base and is rejected before anything is written.
                    if (!strEntryPath.equals(strBasePath) && !strEntryPath.startsWith(strBasePrefix)) {
                        throw new IOException("unzipFile(): Entry " + fileName +
                                " is outside the destination directory");
                    }

                    File parent = newFile.getParentFile();

                    if ((parent != null) && (!parent.exists()) && (!parent.mkdirs())) {
                        throw new IOException("unzipFile(): Cannot create parent directory " +
                                parent.getAbsolutePath());
                    }

                    // Directory entries carry no data, so the loop moves to the next entry right
                    // away instead of opening a stream.
                    if (ze.isDirectory()) {

                        if ((!newFile.exists()) && (!newFile.mkdirs())) {
                            throw new IOException("unzipFile(): Cannot create directory " +
                                    newFile.getAbsolutePath());
                        }

                        ze = zis.getNextEntry();
                        continue;
                    }

                    // An existing file at this path is overwritten without warning.
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }

                    ze = zis.getNextEntry();
                }

                // getNextEntry already closes the previous entry, so by this point there is
                // nothing left open for this call to close.
                zis.closeEntry();
            }
        }
    }

    private static void addFolder(final ZipOutputStream zipObjStream,
                                  final String srcFile,
                                  final String parentDir) throws java.io.IOException {
        final File fileSource = new File(srcFile);

        if (!fileSource.exists()) return;

        if (fileSource.isDirectory()) {

            // The comparison ignores case. Directory entries get a trailing separator, which
            // ZipEntry.isDirectory relies on.
            if ((!srcFile.equalsIgnoreCase(parentDir))) {
                // For example, with root "/a" and srcFile "/a/b/c", the relative name is "b/c",
                // because length + 1 skips the separator after the root.
                String relativeFileName = srcFile.substring(parentDir.length() + 1) + File.separatorChar;
                ZipEntry zendtryDir = new ZipEntry(relativeFileName);

                zipObjStream.putNextEntry(zendtryDir);
            }

            // listFiles returns null on an I/O error or when access is denied. Such a directory is
            // then silently skipped.
            final File subFiles[] = fileSource.listFiles();

            if (subFiles != null) {
                for (File subFile : subFiles) {
                    addFolder(zipObjStream, subFile.getAbsolutePath(), parentDir);
                }
            }
        } else {
            String relativeFileName = srcFile.substring(parentDir.length() + 1);

            ZipEntry zipEntry = new ZipEntry(relativeFileName);
            zipObjStream.putNextEntry(zipEntry);

            try (FileInputStream fin = new FileInputStream(srcFile)) {
                int len;
                final byte[] buffer = new byte[1024];

                while ((len = fin.read(buffer)) > 0) {
                    zipObjStream.write(buffer, 0, len);
                }
            }
            zipObjStream.closeEntry();
        }
    }

    public static void showToastWithDuration(final Toast toast, final long duration) {
        // A duration of zero or less falls back to 9000 ms.
        final long toastTimeout = (duration <= 0) ? 9000 : duration;
        final Runnable showToast = new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        };

        Utils.runOnUiThread(showToast);
        // The toast is shown again on every 1 s tick, so it stays visible for about toastTimeout
        // plus one short toast length.
        new CountDownTimer(toastTimeout, 1000) {
            public void onTick(long millisUntilFinished) {
                Utils.runOnUiThread(showToast);
            }

            public void onFinish() {
                Utils.runOnUiThread(showToast);
            }
        }.start();
    }

    @SuppressLint("ShowToast")
    public static void showToastWithDuration(Context context, int resId, long duration) {
        showToastWithDuration(Toast.makeText(context, resId, Toast.LENGTH_SHORT), duration);
    }

    @SuppressLint("ShowToast")
    public static void showToastWithDuration(Context context, CharSequence text, long duration) {
        showToastWithDuration(Toast.makeText(context, text, Toast.LENGTH_SHORT), duration);
    }

    @NonNull
    public static String getRandomAlphabeticString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // A new Random is created for each character. A negative length throws
            // NegativeArraySizeException from the StringBuilder.
            sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(new Random().nextInt(26)));
        }
        return sb.toString();
    }

    public static void closeSafely(Closeable closeable) {

        if (closeable == null)
            return;

        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void closeSafely(Closeable... closeables) {
        if (closeables == null)
            return;

        if (closeables.length <= 0)
            return;

        // Each item is closed in array order and its slot is nulled even if close fails, so the
        // caller's array is cleared afterwards. One failure does not stop the rest from closing.
        for (int iPosition = 0; iPosition < closeables.length; iPosition++) {
            try {
                if (closeables[iPosition] == null)
                    continue;

                closeables[iPosition].close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeables[iPosition] = null;
            }
        }
    }

    public static void closeEntrySafely(ZipOutputStream zipOutputStream) {
        if (zipOutputStream == null)
            return;

        try {
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This synchronizes on the Utils class, so it serializes with the other synchronized close
     * helpers.
     */
    public static synchronized void closeSafely(Handler handler) {
        if (handler == null)
            return;

        try {
            handler.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void closeSafely(Handler... handlers) {
        if (handlers == null)
            return;

        if (handlers.length <= 0)
            return;

        // This follows the same rules as the Closeable array overload: array order, the slot is
        // nulled in finally, and errors are only printed.
        for (int iPosition = 0; iPosition < handlers.length; iPosition++) {
            try {
                if (handlers[iPosition] == null)
                    continue;

                handlers[iPosition].close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                handlers[iPosition] = null;
            }
        }
    }

    public static synchronized void closeCursorSafely(@Nullable Cursor cursor) {
        if (cursor == null)
            return;

        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
