/*
 * Locates, verifies and loads one plugin class, then creates instances of it on demand. The
 * constructor runs loadPlugin once. It first tries an installed package, whose signatures are
 * checked against the allowed certificate fingerprints before its classes load through a
 * PathClassLoader. Only if that package is not installed does it try a class on the app's own
 * class path, then an APK copied from assets into the cache directory. Whichever path succeeds
 * fills pluginClass, pluginConstructor, packageInfo and nFileSize, which getNewObject and update
 * then rely on. The static helpers read installed apps' metadata to map plugin aliases to package
 * and class names.
 */
package com.pelvera.android.script.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.BundleUtils;
import xone.utils.StringUtils;

/**
 * Responsible for loading the plugins into memory.
 * Plugins can be embedded as assets or contained externally in another APK, always with the same structure.
 *
 */
public class XOnePluginLoader
{

    private static final boolean USE_PATH_CLASS_LOADER = true;

    private final @NonNull String sPackageName;
    private final @NonNull String sClassName;
    private @NonNull final Context context;

    /**
     * Ends up true only after a successful installed-package load; loadPlugin sets it to false
     * when an embedded source succeeds, and update then does nothing.
     */
    private boolean bIsExternalPlugin;
    private Class<?> pluginClass;
    private Constructor<?> pluginConstructor;
    private AssetManager assetPluginAssetManager;
    private Resources assetPluginResources;

    /**
     * APK size in bytes recorded at load, or 0 when unknown; areDifferentVersions compares against
     * it to catch a changed APK whose version name stayed the same.
     */
    private long nFileSize;
    /**
     * Stays null for a class-path plugin, because the installed-package lookup throws before
     * assigning it; update returns early while it is null.
     */
    private PackageInfo packageInfo;
    private boolean bLoaded;

    /**
     * Loads at once. A SignatureException or IllegalAccessException escapes the constructor, while
     * a missing package, class or constructor only leaves isLoaded false.
     */
    public XOnePluginLoader(@NonNull Context _context, @NonNull String _sPackageName, @NonNull String _sClassName, @NonNull HashSet<String> _certsHashes)
            throws IllegalAccessException
    {
        context = _context.getApplicationContext();
        sPackageName = _sPackageName;
        sClassName = _sClassName;
        bLoaded = loadPlugin(_certsHashes);
    }

    private boolean isExternalPlugin()
    {
        return bIsExternalPlugin;
    }

    public boolean isLoaded()
    {
        return bLoaded;
    }

    /**
     * Main method in the class, its called when first instancing the class or when upgrading the plugin in the event installing.
     * @throws IllegalAccessException
     */
    private boolean loadPlugin(HashSet<String> certificateHashes) throws IllegalAccessException
    {
        // Guards against loading over an existing plugin; update clears pluginConstructor before
        // calling back in.
        if (pluginConstructor != null)
            throw new IllegalArgumentException("pluginConstructor != null");

        try
        {
            loadExternalPlugin(certificateHashes);
            return true;
        }
        catch (ClassNotFoundException | NoSuchMethodException e)
        {
            // A package that is installed but lacks the class or its constructor ends loading
            // here, with no fallback to the embedded sources.
            e.printStackTrace();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Only a package that is not installed falls back to the embedded sources.
            Utils.DebugLog("XoneAndroidFramework", String.format(getString(R.string.plugindoesnotexistasexternal), sPackageName));
            if (loadEmbeddedPlugin())
            {
                // Set after loadEmbeddedPlugin succeeds, overriding the true that the assets path
                // stores, so embedded plugins are never reloaded by update.
                bIsExternalPlugin = false;
                return true;
            }
        }
        return false;
    }

    private void loadExternalPlugin(HashSet<String> certificateHashes)
            throws PackageManager.NameNotFoundException,
            ClassNotFoundException,
            NoSuchMethodException,
            IllegalAccessException
    {
        bIsExternalPlugin = true;
        // Requests signatures here because the check below needs them; getApkPath later reads
        // sourceDir from this same object.
        packageInfo = getPluginPackageInfo(sPackageName, true);
        updateFileSize();

        // The check runs before any class is loaded, so a rejected APK's code never reaches
        // loadClass.
        doApkSecuritySignatureCheck(packageInfo.signatures, certificateHashes);
        pluginClass = getExternalPluginClassLoader().loadClass(sClassName);
        // The plugin class must declare a public (Context, IXoneApp) constructor, because
        // getConstructor finds only public ones and getNewObject calls exactly this one.
        pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
    }

    private void loadAssetsPlugin(File pluginApk)
            throws
            ClassNotFoundException,
            NoSuchMethodException
    {
        bIsExternalPlugin = true;
        // Reads package info straight from the cached file; if it cannot be parsed and comes back
        // null, updateFileSize records 0.
        packageInfo = getApkPackageInfo(pluginApk, true);
        updateFileSize();

        ClassLoader loader = getAssetsPluginClassLoader(pluginApk);
        pluginClass = loader.loadClass(sClassName);
        pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);

        // Only this path builds separate Resources and an AssetManager for the plugin APK; on
        // every other path getResources and getAssetManager return null.
        instanceExternalApkResources(loader, pluginApk);
    }

    private @NonNull ClassLoader getExternalPluginClassLoader()
            throws PackageManager.NameNotFoundException, IllegalAccessException
    {
        ClassLoader sysLoader = getContext().getClassLoader();

        // The app's class loader is the parent, so classes shared with the host, such as IXoneApp,
        // resolve to the host's own copies under normal parent-first delegation.
        return new PathClassLoader(
                getApkPath(),
                sysLoader
        );
    }

    public @Nullable Resources getResources()
    {
        return assetPluginResources;
    }

    public @Nullable AssetManager getAssetManager()
    {
        return assetPluginAssetManager;
    }

    private @NonNull ClassLoader getAssetsPluginClassLoader(@NonNull File pluginApk)
    {
        ClassLoader sysLoader = getContext().getClassLoader();

        return new PathClassLoader(
                pluginApk.getAbsolutePath(),
                sysLoader
        );
    }

    /**
     * Every signature must give a SHA-1 digest of its encoded X.509 certificate that appears in
     * certificateHashes, and the first mismatch throws. Missing algorithm or certificate errors
     * are rethrown as SignatureException, which is unchecked and so escapes the loader's
     * constructor.
     */
    public static void doApkSecuritySignatureCheck(Signature[] signatures, HashSet<String> certificateHashes)
    {
        try
        {
            // A null or empty signature array counts as a rejection, not a pass.
            if (signatures == null || signatures.length <= 0)
                throw new SignatureException("Error, no signatures found on plugin APK");

            for (Signature signature : signatures)
            {
                byte[] rawCert = signature.toByteArray();

                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                InputStream certStream = new ByteArrayInputStream(rawCert);
                try
                {
                    X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(certStream);
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    byte[] publickey = md.digest(x509Cert.getEncoded());
                    // Produces uppercase, colon-separated bytes such as "0A:AB", so the entries in
                    // certificateHashes must use the same form to match.
                    String hexString = toHexFormattedString(publickey);

                    if (!StringUtils.IsAnyStringEquals(hexString, false, certificateHashes))
                        throw new SignatureException("Error, security exception raised when loading plugin. Installed plugin signatures does not match with the one specified by the app. Has the APK been tampered?");
                }
                finally
                {
                    // Closed on every iteration, whether or not the certificate matched.
                    Utils.closeSafely(certStream);
                }
            }
        }
        catch (NoSuchAlgorithmException | CertificateException ignored)
        {
            throw new SignatureException(
                    "Error, security exception raised when loading plugin. Cannot check APK signatures",
                    ignored
            );
        }
    }

    /**
     * Example: the bytes {0x0A, (byte)0xAB} produce "0A:AB". Integer.toHexString(0x0A) gives "a",
     * which is padded to "0a"; the sign-extended -85 gives "ffffffab", which is cut to its last
     * two digits, "ab".
     */
    public static @NonNull String toHexFormattedString(@NonNull byte[] hashInBytes)
    {
        StringBuilder sb = new StringBuilder(hashInBytes.length * 2);

        for (int i = 0; i < hashInBytes.length; i++)
        {
            String sHex = Integer.toHexString(hashInBytes[i]);
            int length = sHex.length();

            // A zero byte gives "0", which becomes "00", so every byte takes exactly two digits.
            if (length == 1)
                sHex = "0" + sHex;
            if (length > 2)
                sHex = sHex.substring(length - 2, length);

            sb.append(sHex.toUpperCase());
            // Colons go only between bytes, never after the last one.
            if (i < hashInBytes.length - 1)
                sb.append(':');
        }

        return sb.toString();
    }

    private boolean loadEmbeddedPlugin()
    {
        // A class on the app's class path takes priority over an APK stored in assets.
        if (loadPluginEmbeddedAsLibrary())
            return true;
        return loadAssetsPlugin();
    }

    private boolean loadPluginEmbeddedAsLibrary()
    {
        try
        {
            pluginClass = WrapReflection.SafeGetClass(sClassName);
            // A null class passes loading on to the assets copy.
            if (pluginClass == null)
                return false;

            pluginConstructor = pluginClass.getConstructor(Context.class, IXoneApp.class);
            return true;
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
        }
        return false;
    }

    private boolean loadAssetsPlugin()
    {
        try
        {
            // The cache copy is named after the package, for example "pkg.apk" for package "pkg".
            File pluginApk = new File(getContext().getCacheDir(), sPackageName + ".apk");

            // An existing cached file is reused as is, without comparing it to the asset.
            if (!pluginApk.exists())
            {
                boolean bResult = copyPluginFromAssets(pluginApk);
                if (!bResult)
                    return false;
            }

            // Any exception from parsing, class loading or the constructor lookup is caught below
            // and reported as false.
            loadAssetsPlugin(pluginApk);
            return true;
        }
        catch (Exception ignored)
        {
            ignored.printStackTrace();
            return false;
        }
    }

    private boolean copyPluginFromAssets(File pluginApk)
    {
        // copy from assets to private dir
        InputStream assetPlugin = getAssetFile(sPackageName);

        // No asset named after the package plus ".apk" means there is nothing to copy.
        if (assetPlugin == null)
            return false;
        try
        {
            copyFile(assetPlugin, pluginApk);
        }
        catch (RuntimeException e)
        {
            //noinspection ResultOfMethodCallIgnored
            pluginApk.delete();
            // The partial file was deleted above, so a later load copies it again instead of
            // reusing a truncated APK; the rethrown exception reaches loadAssetsPlugin, which
            // returns false.
            throw e;
        }
        finally
        {
            // The asset stream is closed here because copyFile closes only its output stream.
            Utils.closeSafely(assetPlugin);
        }
        return true;
    }

    /**
     * Builds a new instance on each call, which requires a successful load; otherwise
     * pluginConstructor is null and the call throws NullPointerException. A plugin that implements
     * IRuntimeObject is returned directly, and any other object is wrapped in
     * RuntimeObjectWrapper.
     */
    public IRuntimeObject getNewObject(Context context, IXoneApp appData)
            throws
            InstantiationException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException
    {
        Object object = pluginConstructor.newInstance(context, appData);
        if (object instanceof IRuntimeObject)
            return (IRuntimeObject) object;
        else
            return new RuntimeObjectWrapper(context, appData, object);
    }

    /**
     * Reloads an installed-package plugin when its version name or APK size has changed since the
     * last load. A NameNotFoundException propagates if the package is no longer installed.
     */
    public void update(HashSet<String> certificateHashes)
            throws
            PackageManager.NameNotFoundException,
            IllegalAccessException
    {
        if (isExternalPlugin() == false)
            return;
        if (packageInfo == null)
            return;

        // Signatures are not needed just to compare versions; loadPlugin requests them again if a
        // reload happens.
        PackageInfo newPackageInfo = getPluginPackageInfo(sPackageName, false);

        String newVersionName = newPackageInfo.versionName;

        // If either version name is empty, no comparison is made and the current plugin stays
        // loaded.
        if (TextUtils.isEmpty(newVersionName))
        {
            Utils.DebugLog("XoneAndroidFramework", "update(): newPackageInfo.versionName == null");
            return;
        }
        if (TextUtils.isEmpty(packageInfo.versionName))
        {
            Utils.DebugLog("XoneAndroidFramework", "update(): packageInfo.versionName == null");
            return;
        }

        if (areDifferentVersions(newPackageInfo, packageInfo))
        {
            // Cleared so that the guard in loadPlugin passes and no stale class remains if the
            // reload fails.
            pluginClass = null;
            pluginConstructor = null;
            packageInfo = null;
            nFileSize = 0;
            System.gc();
            // The reload repeats the full signature check, so an updated APK signed with an
            // unknown certificate throws SignatureException from here.
            bLoaded = loadPlugin(certificateHashes);
        }
    }

    /**
     * Example: version names "1.2" and "1.3" differ, so the result is true at once. With "1.2" on
     * both sides, a new APK of 2048000 bytes against a stored 2047000 also returns true.
     */
    private boolean areDifferentVersions(PackageInfo newPackageInfo, PackageInfo packageInfo)
    {
        if (newPackageInfo.versionName.compareTo(packageInfo.versionName) != 0)
            return true;

        // Same version name, compare the APK size
        File file = new File(newPackageInfo.applicationInfo.sourceDir);
        return file.length() != nFileSize;
    }

    /**
     * Builds a Resources object backed only by the plugin APK, through hidden framework APIs
     * reached by reflection. Any missing class, method or constructor makes the method return
     * quietly, leaving both fields null.
     */
    private void instanceExternalApkResources(ClassLoader loader, File pluginApk)
    {
        Resources defaultResources = getContext().getResources();

        AssetManager assets = (AssetManager) WrapReflection.SafeNewInstance(AssetManager.class);
        if (assets == null)
            return;
        Method meth = WrapReflection.SafeGetMethod(AssetManager.class, "addAssetPath", String.class);
        if (meth == null)
            return;
        // addAssetPath returns an int, and zero is treated as a failure to add the APK.
        if (WrapReflection.SafeInvoke(assets, meth, pluginApk.getAbsolutePath()) == Integer.valueOf(0)) // return type is an int
            return;

        Class<?> resourcesImplClass = WrapReflection.SafeGetClass("android.content.res.ResourcesImpl");
        if (resourcesImplClass == null)
            return;
        Class<?> displayAdjustmentsClass = WrapReflection.SafeGetClass("android.view.DisplayAdjustments");
        if (displayAdjustmentsClass == null)
            return;
        Constructor<?> resourcesImplConstructor = WrapReflection.SafeGetConstructor(
                resourcesImplClass,
                AssetManager.class,
                DisplayMetrics.class,
                Configuration.class,
                displayAdjustmentsClass
        );
        if (resourcesImplConstructor == null)
            return;
        Object displayAdjustments = WrapReflection.SafeNewInstance(displayAdjustmentsClass);
        if (displayAdjustments == null)
            return;
        // The new implementation takes the host's display metrics and configuration, so plugin
        // resources resolve for the same screen and locale as the app.
        Object resourcesImpl = WrapReflection.SafeNewInstance(
                resourcesImplConstructor,
                assets,
                defaultResources.getDisplayMetrics(),
                defaultResources.getConfiguration(),
                displayAdjustments
        );
        if (resourcesImpl == null)
            return;

        Constructor<?> constructorResources = WrapReflection.SafeGetConstructor(Resources.class, ClassLoader.class);
        if (constructorResources == null)
            return;
        // Resources is created with the plugin's class loader, then its implementation is replaced
        // by the ResourcesImpl built above.
        Resources resources = (Resources) WrapReflection.SafeNewInstance(constructorResources, loader);
        if (resources == null)
            return;

        meth = WrapReflection.SafeGetMethod(Resources.class, "setImpl", resourcesImplClass);
        if (meth == null)
            return;
        // The result of setImpl is not checked; the fields are assigned regardless.
        WrapReflection.SafeInvoke(resources, meth, resourcesImpl);

        // Both fields are assigned together, only after every earlier step has succeeded, so they
        // are either both set or both null.
        assetPluginAssetManager = assets;
        assetPluginResources = resources;
    }

    @SuppressLint("PackageManagerGetSignatures")
    private PackageInfo getPluginPackageInfo(String sPackageName, boolean bGetIncludedCertificates)
            throws
            PackageManager.NameNotFoundException
    {
        // GET_SIGNATURES is requested only when a signature check follows.
        return bGetIncludedCertificates
                ? getPackageManager().getPackageInfo(sPackageName, PackageManager.GET_SIGNATURES)
                : getPackageManager().getPackageInfo(sPackageName, 0);
    }

    @SuppressLint("PackageManagerGetSignatures")
    private PackageInfo getApkPackageInfo(File pluginApk, boolean bGetIncludedCertificates)
    {
        return bGetIncludedCertificates
                ? getPackageManager().getPackageArchiveInfo(pluginApk.getAbsolutePath(), PackageManager.GET_SIGNATURES)
                : getPackageManager().getPackageArchiveInfo(pluginApk.getAbsolutePath(), 0);
    }

    /**
     * Scans every installed app on each call and returns the first entry whose alias equals sAlias
     * exactly, with case counted, or null.
     */
    public static @Nullable PluginInfo findPluginByAlias(@NonNull Context _context, @NonNull String sAlias)
    {
        Context context = _context.getApplicationContext();

        // An empty alias is rejected as well as a null one, both with NullPointerException.
        if (TextUtils.isEmpty(sAlias))
            throw new NullPointerException("findPluginByAlias(): sAlias == null");

        // A duplicate alias anywhere among installed apps makes findAllPlugins throw, so the
        // lookup fails even for an unrelated alias.
        ArrayList<PluginInfo> lstPlugins = findAllPlugins(context);
        for(PluginInfo pluginInfo : lstPlugins)
        {
            if (pluginInfo.getAlias().compareTo(sAlias) == 0)
                return pluginInfo;
        }
        return null;
    }

    private static @NonNull ArrayList<PluginInfo> findAllPlugins(@NonNull Context _context)
    {
        Context context = _context.getApplicationContext();
        ArrayList<PluginInfo> result = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packageList)
        {
            if (packageInfo == null)
                continue;
            Bundle metaData = packageInfo.metaData;
            if (metaData == null)
                continue;

            // Expects the "xone_plugins" metadata value in the form "alias:class,alias:class", for
            // example "scan:pkg.Scanner,pay:pkg.Pay". Whitespace is not trimmed, so it becomes
            // part of the alias or class name.
            String sPlugins = BundleUtils.SafeGetString(metaData, "xone_plugins", "");
            if (TextUtils.isEmpty(sPlugins))
                continue;

            String[] lstPlugins = sPlugins.split(",");
            for (String sPlugin : lstPlugins)
            {
                String[] s = sPlugin.split(":");
                // Malformed entries such as "scan" or "a:b:c" are skipped silently.
                if (s.length != 2)
                    continue;

                String alias = s[0];
                String pluginClass = s[1];

                for (PluginInfo pluginInfo : result)
                {
                    // Aliases must be unique across all installed apps, and a clash stops the
                    // whole scan with SecurityException.
                    if (pluginInfo.getAlias().compareTo(alias) == 0)
                        throw new SecurityException("Error, multiple plugins define the same alias " + alias);
                }
                result.add(new PluginInfo(packageInfo.packageName, alias, pluginClass));
            }
        }
        return result;
    }

    private @NonNull Context getContext()
    {
        return context;
    }

    private @NonNull String getString(int resId)
    {
        return getContext().getString(resId);
    }

    private PackageManager getPackageManager()
    {
        return getContext().getPackageManager();
    }

    /**
     * Returns null when no asset with that name exists, since the IOException from open is
     * swallowed.
     */
    private @Nullable InputStream getAssetFile(@NonNull String sPluginName)
    {
        AssetManager	_iAssets = getContext().getAssets();

        try
        {
            return _iAssets.open(sPluginName + ".apk");
        }
        catch (IOException _eIOException)
        {
        }
        return null;
    }

    private static void copyFile(@NonNull InputStream in, @NonNull File dst)
    {
        FileOutputStream out = null;

        try
        {
            // The destination is created or overwritten; the caller deletes it if anything below
            // throws.
            out = new FileOutputStream(dst);

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);

            if (!dst.exists())
                throw new IOException("copyAssetFile(): Cannot copy file " + dst.getAbsolutePath());
            if (!dst.isFile())
                throw new IOException("copyAssetFile(): " + dst.getAbsolutePath() + " is not a file");
        }
        catch (IOException _eIOException)
        {
            // Wrapped as unchecked so that copyPluginFromAssets can delete the partial file and
            // rethrow the exception.
            throw new RuntimeException(_eIOException);
        }
        finally
        {
            Utils.closeSafely(out);
        }
    }

    private String getApkPath()
    {
        // Valid only after packageInfo has been set from an installed package, as
        // loadExternalPlugin does just before calling this.
        return packageInfo.applicationInfo.sourceDir;
    }

    /**
     * Records 0 whenever the package info, its application info, its source path or the file
     * itself is missing or not a regular file; otherwise records the APK's length in bytes.
     */
    private void updateFileSize()
    {
        if (packageInfo == null)
        {
            nFileSize = 0;
            return;
        }

        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        if (applicationInfo == null)
        {
            nFileSize = 0;
            return;
        }
        if (TextUtils.isEmpty(applicationInfo.sourceDir))
        {
            nFileSize = 0;
            return;
        }

        File source = new File(applicationInfo.sourceDir);
        if (!source.exists())
        {
            nFileSize = 0;
            return;
        }
        if (!source.isFile())
        {
            nFileSize = 0;
            return;
        }
        nFileSize = source.length();
    }
}
