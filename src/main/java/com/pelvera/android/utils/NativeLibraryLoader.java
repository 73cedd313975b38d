/*
 * Loads a native library by name and, when the system loader can't find it, falls back to a copy
 * of that library taken from another installed package. The fallback first tries previously copied
 * files under the app cache directory, which holds one subdirectory per ABI. If none of those
 * load, it reads the plugin package's APK as a zip and indexes its lib/<abi>/lib*.so entries. It
 * then extracts the matching library for each supported ABI into that cache layout, with the
 * suffix added to the file name, and tries loading again. Copied files stay in the cache and are
 * reused by later calls without being extracted again.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NativeLibraryLoader {

    /**
     * Tries the system library path, then a cached copy, then extracts and retries; if all fail,
     * the original UnsatisfiedLinkError is rethrown. The plugin package name is only required once
     * the system load has failed.
     */
    public static void loadNativeLibrary(@NonNull Context context, @Nullable String sPluginPackageName, @NonNull String sLibraryName, @NonNull String sSuffix) throws IOException {

        if (TextUtils.isEmpty(sLibraryName)) {
            return;
        }

        try {
            System.loadLibrary(sLibraryName);

        } catch (UnsatisfiedLinkError err) {

            if (TextUtils.isEmpty(sPluginPackageName)) {
                throw new IllegalArgumentException("Plugin package name must not be empty", err);
            }

            // An existing cached copy is loaded as is, without comparing it to the current APK.
            if (!loadLibraryHack(context, sLibraryName, sSuffix)) {

                copyNativeLibrary(context, sPluginPackageName, sLibraryName, sSuffix);
                if (!loadLibraryHack(context, sLibraryName, sSuffix)) {
                    throw err;
                }
            }
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private static boolean loadLibraryHack(@NonNull Context context, @NonNull String sLibraryName, @NonNull String sSuffix) {

        boolean bLoaded = false;
        // ABIs come in device preference order, so the first loadable file wins; for example, name
        // foo, suffix _p and ABI arm64-v8a look for native_libraries_hack/arm64-v8a/libfoo_p.so in
        // the cache dir.
        final String[] abis = getSupportedAbis();
        final File fLibraryDirectory = getNativeLibrariesDirectory(context);

        for (String sAbi : abis) {

            final File fAbiDirectory = new File(fLibraryDirectory, sAbi);
            final File libraryFile = new File(fAbiDirectory, "lib" + sLibraryName + sSuffix + ".so");

            if (libraryFile.exists()) {

                try {
                    System.load(libraryFile.getAbsolutePath());
                } catch (UnsatisfiedLinkError e) {
                    // A file that exists but fails to load, such as one built for another ABI,
                    // moves the search on to the next ABI.
                    continue;
                }
                bLoaded = true;

                break;
            }
        }

        return bLoaded;
    }

    /**
     * Extracts the plugin's library for every supported ABI the APK ships, not just the preferred
     * one, so loadLibraryHack can fall back across ABIs.
     */
    private static void copyNativeLibrary(@NonNull Context context, @NonNull String sPluginPackageName, @NonNull String sLibraryName, @NonNull String sSuffix) throws IOException {

        final String[] abis = getSupportedAbis();

        if (abis.length <= 0) {
            throw new RuntimeException("Cannot find a supported ABI");
        }

        final File fLibraryDirectory = getNativeLibrariesDirectory(context);
        // A failed mkdirs is only an error when the directory is still missing.
        if (!fLibraryDirectory.exists() && !fLibraryDirectory.mkdirs()) {
            throw new RuntimeException("Cannot create native libraries directory");
        }

        final String apkPath;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // Signatures are requested so they can be checked before anything is extracted from
            // the APK; an unknown package name surfaces as a RuntimeException.
            final PackageInfo info = packageManager.getPackageInfo(sPluginPackageName, PackageManager.GET_SIGNATURES);
            // Requires the application context to implement IXoneAndroidApp; the check runs before
            // the APK path is read, so a throw here stops the copy.
            XOnePluginLoader.doApkSecuritySignatureCheck(info.signatures, ((IXoneAndroidApp) context.getApplicationContext()).getTrustedSigningCertificates());
            apkPath = info.applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        final NativeLibraryInfo libraries = getNativeLibraries(apkPath);
        for (String sAbi : abis) {

            // The lookup passes no suffix, since entries in the APK carry the plain lib<name>.so
            // file name; the suffix is added only to the copied file.
            final LibraryData libraryData = libraries.findLibrary(sLibraryName, null, sAbi);
            if (libraryData != null) {
                copyNativeLibrary(apkPath, libraryData, fLibraryDirectory, sSuffix);
            }
        }
    }

    private static File getNativeLibrariesDirectory(@NonNull Context context) {
        final Context appContext = context.getApplicationContext();
        return new File(appContext.getCacheDir(), "native_libraries_hack");
    }

    /**
     * Scans the zip in order until the entry whose full path equals the library's relative path,
     * writes it out and stops; if no entry matches, nothing is written and no error is raised.
     */
    private static void copyNativeLibrary(String sApkPath, LibraryData libraryData, File fOutputDirectory, @NonNull String sSuffix) throws IOException {

        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            fileInputStream = new FileInputStream(sApkPath);
            zipInputStream = new ZipInputStream(fileInputStream);

            while (true) {

                final ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    break;

                } else {

                    final String sEntryName = entry.getName();
                    if (TextUtils.isEmpty(sEntryName)) {
                        zipInputStream.closeEntry();
                        continue;
                    }

                    if (!sEntryName.equals(libraryData.getLibraryRelativePath())) {

                        zipInputStream.closeEntry();
                        continue;
                    }

                    final File outLibraryFile;
                    {
                        String sLibraryName = entry.getName();
                        // Normalize backslashes in the entry name to '/'
                        if (File.separatorChar == '/') {
                            sLibraryName = sLibraryName.replace('\\', '/');
                        }

                        // The part after the last slash is the file name; an entry with no slash
                        // is rejected.
                        final int nSeparatorIndex = sLibraryName.lastIndexOf('/');
                        if (nSeparatorIndex < 0) {
                            throw new IllegalArgumentException("Malformed native library path");
                        }

                        sLibraryName = sLibraryName.substring(nSeparatorIndex + 1);

                        final int extensionIndex = sLibraryName.lastIndexOf(".so");
                        if (extensionIndex < 0) {
                            throw new IllegalArgumentException("Malformed native library path, invalid extension");
                        }
                        // Inserts the suffix before the extension: lib/arm64-v8a/libfoo.so with
                        // suffix _p becomes libfoo_p.so in the arm64-v8a subdirectory of the
                        // output directory.
                        sLibraryName = sLibraryName.substring(0, extensionIndex) + sSuffix + ".so";

                        final File outAbiDirectory = new File(fOutputDirectory, libraryData.getAbi());
                        outLibraryFile = new File(outAbiDirectory, sLibraryName);
                    }

                    final File fParent = outLibraryFile.getParentFile();

                    if (!fParent.exists() && !fParent.mkdirs()) {
                        throw new IOException("copyNativeLibrary(): Cannot create parent directory " + fParent.getAbsolutePath());
                    }

                    // An existing file at this path is truncated and overwritten.
                    final FileOutputStream fileOutputStream = new FileOutputStream(outLibraryFile);
                    try {
                        final byte[] buf = new byte[1024];
                        int nRead;
                        // Reads only the current entry; read returns -1 at its end, which ends the
                        // loop.
                        while ((nRead = zipInputStream.read(buf)) > 0) {

                            fileOutputStream.write(buf, 0, nRead);
                        }
                    } finally {
                        closeSafely(fileOutputStream);
                    }

                    zipInputStream.closeEntry();
                    break;
                }
            }

        } finally {

            // Closes the zip stream before the file stream it wraps.
            Utils.closeSafely(zipInputStream, fileInputStream);
        }
    }

    /**
     * One lib*.so entry found in an APK: its file name (e.g. libfoo.so), its ABI directory name
     * and its full entry path.
     */
    public static class LibraryData {

        private final String sName;
        private final String sAbi;
        private final String sLibraryRelativePath;

        public LibraryData(String sName, String sAbi, String sLibraryRelativePath) {

            this.sName = sName;
            this.sAbi = sAbi;
            this.sLibraryRelativePath = sLibraryRelativePath;
        }

        public String getName() {
            return sName;
        }

        public String getAbi() {
            return sAbi;
        }

        public String getLibraryRelativePath() {
            return sLibraryRelativePath;
        }

    }

    /**
     * List of the native libraries found in one APK, searched by file name and ABI.
     */
    public static class NativeLibraryInfo extends ArrayList<LibraryData> {

        /**
         * Builds lib<name><suffix>.so, or lib<name>.so without a suffix, and returns the first
         * entry with that exact file name and ABI, or null when none matches or the name is empty.
         */
        public LibraryData findLibrary(@NonNull String sLibraryName, @Nullable String sSuffix, @NonNull String sAbi) {

            if (TextUtils.isEmpty(sLibraryName)) {
                return null;
            }

            final String path = !TextUtils.isEmpty(sSuffix) ? "lib" + sLibraryName + sSuffix + ".so" : "lib" + sLibraryName + ".so";

            for (LibraryData library : this) {
                if (library.getName().equals(path) && library.getAbi().equals(sAbi)) {
                    return library;
                }
            }

            return null;
        }
    }

    /**
     * Lists every entry under lib/ whose file name starts with lib and ends with .so, taking the
     * ABI from the entry's immediate parent directory, so lib/armeabi-v7a/libfoo.so gives ABI
     * armeabi-v7a. Read errors are rethrown unchecked.
     */
    private static NativeLibraryInfo getNativeLibraries(String sApkPath) {

        final NativeLibraryInfo libraries = new NativeLibraryInfo();

        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;

        try {
            fileInputStream = new FileInputStream(sApkPath);
            zipInputStream = new ZipInputStream(fileInputStream);

            while (true) {

                final ZipEntry entry = zipInputStream.getNextEntry();
                if (entry == null) {
                    break;

                } else {

                    final String sEntryName = entry.getName();
                    if (TextUtils.isEmpty(sEntryName)) {

                        zipInputStream.closeEntry();
                        continue;
                    }

                    final File libraryFile = new File(sEntryName);
                    final String sLibraryFileName = libraryFile.getName();
                    if (sEntryName.startsWith("lib/") && sLibraryFileName.startsWith("lib") && sLibraryFileName.endsWith(".so")) {

                        final String sAbi = libraryFile.getParentFile().getName();
                        libraries.add(new LibraryData(sLibraryFileName, sAbi, sEntryName));
                    }

                    zipInputStream.closeEntry();
                }
            }

        } catch (IOException e) {

            throw new RuntimeException(e);
        } finally {

            closeSafely(zipInputStream, fileInputStream);
        }

        return libraries;
    }

    /**
     * Uses SUPPORTED_ABIS from Lollipop on when it is non-empty; otherwise returns CPU_ABI, plus
     * CPU_ABI2 when that is set. The returned order is the device's preference order.
     */
    @TargetApi(8)
    private static String[] getSupportedAbis() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (android.os.Build.SUPPORTED_ABIS.length > 0) {
                return Build.SUPPORTED_ABIS;
            }
        }

        final String sAbi2 = Build.CPU_ABI2;

        //noinspection ConstantConditions
        if (!TextUtils.isEmpty(sAbi2)) {
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};

        } else {
            return new String[]{Build.CPU_ABI};
        }
    }

    /**
     * Closes each non-null resource in turn, printing any exception so the rest are still closed,
     * and clears the array slots; with varargs the array is new for each call, so the caller's own
     * variables are not changed.
     */
    public static void closeSafely(Closeable... resources) {

        if (resources == null) {
            return;
        }

        if (resources.length <= 0) {
            return;
        }

        for (int nIndex = 0; nIndex < resources.length; nIndex++) {

            try {
                if (resources[nIndex] == null) {
                    continue;
                }

                resources[nIndex].close();

            } catch (Exception e) {

                e.printStackTrace();
            }

            resources[nIndex] = null;
        }
    }
}
