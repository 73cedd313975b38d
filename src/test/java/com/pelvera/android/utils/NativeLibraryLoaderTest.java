/*
 * Checks that NativeLibraryLoader refuses a native library from an installed package not signed
 * like the app, and that the cache folder holds no copy after the refusal.
 */
package com.pelvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.plugins.XOnePluginLoaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibraryLoaderTest {

    @Test
    public void libraryOfAPackageNotSignedLikeTheAppIsNotCopied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "other.apk");
        // The APK is a zip whose only entry is libplugged.so under lib/ and the device's first
        // supported ABI. The entry holds just the four ELF header bytes, and the test asks for the
        // library as plugged.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libplugged.so"));
            zip.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the app's own package gets a signature, from the shared test certificate; the other
        // package has none to match it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures
                = new Signature[]{new Signature(Base64.getDecoder().decode(XOnePluginLoaderTest.CERTIFICATE))};
        try {
            NativeLibraryLoader.loadNativeLibrary(app, info.packageName, "plugged", "");
            fail("library taken from an unsigned package");
        } catch (SignatureException expected) {
        }
        // list() returns null for a missing folder, so this line also needs the folder to exist.
        // Zero entries means the .so was not copied.
        assertEquals(0, new File(app.getCacheDir(), "native_libraries_hack").list().length);
    }
}
