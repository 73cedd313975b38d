/*
 * Checks how the plugin loader lets scripts and the framework build objects and classid views from
 * another installed package, and when it refuses them. setUp signs the app's own package with a
 * fixed certificate and loads a collection whose ongreet script calls createObject. Each test then
 * uses the Robolectric package manager to install a fake plugin package, with or without that
 * certificate and an optional xone_plugins alias list, before calling CreateObject or
 * XoneViewFactory. The static creation counter on the plugin class shows whether a refused
 * plugin's constructor ever ran.
 */
package com.pelvera.android.script.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelvera.android.framework.views.XoneViewFactory;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneViewFactory;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * Plugins reached through CreateObject: "pkg,class,certs" from a script, xone_plugins aliases, and
 * the APK signature check that refuses a plugin whose certificate is not trusted, also on update;
 * and a classid view made by a plugin package's view factory.
 */
@RunWith(RobolectricTestRunner.class)
public class XOnePluginLoaderTest {

    /** A self-signed certificate (CN=test) the framework and the plugin package are signed with. */
    public static final String CERTIFICATE = "MIIBNzCB3aADAgECAggUj8JBy1riAzAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwR0ZXN0MCAXDTI2MTIxMzIw"
            + "MDgzNVoYDzIxMjYxMTE5MjAwODM1WjAPMQ0wCwYDVQQDEwR0ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcD"
            + "QgAE6GFJObB6zCduqIdHjSPiyjxzok9uKLscoltttRpNCZF4vndSOCkS3nXAWNrhtexzPDRev6vH6n4cwZvq"
            + "YuTi1KMhMB8wHQYDVR0OBBYEFB3DKyyKpjx4QWwFH/bm52m2W0maMAoGCCqGSM49BAMCA0kAMEYCIQD1sasl"
            + "kR1wvAEuwz25VaJYDS7NFltpjNheK+r1ShwhlgIhAMMA6/3oVRJMQHf8WHu2o0roY5GO+ctJeLW0OFRCOopt";

    /**
     * The loader resolves this package name in the "pkg,class,certs" form, and the VISTA classid
     * uses it as its package part.
     */
    private static final String PLUGIN_PACKAGE = "com.example.greeter";
    private static final String PLUGIN_CLASS = GreeterPlugin.class.getName();

    /** The plugin, embedded in the test class path; the installed package stands for its APK. */
    public static class GreeterPlugin {
        /**
         * A static count of constructor calls across all instances, reset in setUp, lets a test
         * prove that a refused plugin was never built.
         */
        static int nCreated;

        /**
         * This is the constructor shape the loader calls, with the app context and the app data;
         * both are ignored here.
         */
        public GreeterPlugin(Context context, IXoneApp appData) {
            nCreated++;
        }

        /**
         * Scripts call this as p.Greet('Ana'), and the wrapper reaches it by the lower-case name
         * "greet", so member lookup through the wrapper does not depend on case.
         */
        @ScriptAllowed
        public Object Greet(Object... args) {
            // Only the first argument is used, so Greet('Ana') gives "Hello Ana".
            return "Hello " + String.valueOf(args[0]);
        }
    }

    /** A classid view factory in the plugin package, set up before its first view. */
    public static class GreeterViews implements IXoneViewFactory {
        /**
         * Only init sets this, and getNewView reads it, so the view's text shows whether init ran
         * before the view was asked for.
         */
        private boolean bInit;

        public boolean isInitialized() {
            return bInit;
        }

        public void init(Context ctx) {
            bInit = true;
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T getNewView(Context ctx) {
            TextView view = new TextView(ctx);
            // "Hola" proves that init ran first; the other text would make both view tests fail.
            view.setText(bInit ? "Hola" : "not initialised");
            return (T) view;
        }
    }

    /**
     * Holds the Saludos collection, which carries the ongreet script and the VISTA classid
     * property.
     */
    private XoneApplication appData;
    private String sFingerprint;

    @Before
    public void setUp() throws Exception {
        GreeterPlugin.nCreated = 0;
        byte[] cert = Base64.getDecoder().decode(CERTIFICATE);
        // The SHA-1 fingerprint goes through the loader's own hex formatter, so it compares equal
        // to what the loader computes from an installed package's signature.
        sFingerprint = XOnePluginLoader.toHexFormattedString(MessageDigest.getInstance("SHA1").digest(cert));
        xoneApp app = xoneApp.get();
        PackageManager pm = app.getPackageManager();
        // The framework's own package gets the same certificate, so a plugin signed with it counts
        // as signed like the framework in the alias and classid cases.
        PackageInfo own = pm.getPackageInfo(app.getPackageName(), 0);
        own.signatures = new Signature[]{new Signature(cert)};
        shadowOf(pm).installPackage(own);
        // The script lists two fingerprints separated by ';': 00:11 matches nothing and
        // sFingerprint matches the plugin, so one listed match is enough to load it. VISTA's
        // classid has the form package:factoryClass.
        appData = TestApp.load("<coll name=\"Saludos\" sql=\"SELECT * FROM gen_Saludos\" idfieldname=\"ID\">"
                        + "<prop name=\"RESULT\" type=\"T\"/>"
                        + "<prop name=\"VISTA\" type=\"T\" classid=\"" + PLUGIN_PACKAGE + ":" + GreeterViews.class.getName() + "\"/>"
                        + "<ongreet><script language=\"javascript\">"
                        + "var p = createObject('" + PLUGIN_PACKAGE + ", " + PLUGIN_CLASS + ", 00:11;" + sFingerprint + "');"
                        + "self.setValue('RESULT', p.Greet('Ana'));"
                        + "</script></ongreet></coll>",
                "CREATE TABLE gen_Saludos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), RESULT TEXT)");
    }

    /**
     * Installs or replaces a package record. A null cert leaves the package with no signatures,
     * and a null sAliases leaves out the metadata bundle. The record is returned so a test can
     * change it and reinstall it as an update.
     */
    private static PackageInfo installPlugin(String sPackage, byte[] cert, String sAliases) {
        PackageInfo info = new PackageInfo();
        info.packageName = sPackage;
        info.versionName = "1";
        info.signatures = cert == null ? null : new Signature[]{new Signature(cert)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = sPackage;
        info.applicationInfo.sourceDir = "/nonexistent/" + sPackage + ".apk";
        if (sAliases != null) {
            info.applicationInfo.metaData = new Bundle();
            // Aliases sit under the xone_plugins meta-data key as comma-separated entries of the
            // form alias:class.
            info.applicationInfo.metaData.putString("xone_plugins", sAliases);
        }
        shadowOf(xoneApp.get().getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void scriptCreatesListedPluginAndCallsIt() throws Exception {
        // With no aliases, the plugin is reached only through the full name written in the script.
        installPlugin(PLUGIN_PACKAGE, Base64.getDecoder().decode(CERTIFICATE), null);
        XoneDataObject obj = appData.GetCollection("Saludos").CreateObject();
        obj.ExecuteNode("ongreet");
        assertEquals("Hello Ana", obj.get("RESULT"));
    }

    @Test
    public void aliasLoadsPluginSignedLikeTheFramework() throws Exception {
        // The "bad" entry has no colon, yet the greeter alias beside it still resolves.
        installPlugin(PLUGIN_PACKAGE, Base64.getDecoder().decode(CERTIFICATE), "greeter:" + PLUGIN_CLASS + ",bad");
        Object plugin = xoneApp.get().CreateObject("greeter");
        // CreateObject returns a wrapper, and Invoke with a member name, 0 and an argument array
        // calls Greet.
        assertEquals("Hello Luis", ((RuntimeObjectWrapper) plugin).Invoke("greet", 0, new Object[]{"Luis"}));

        // a second package taking the same alias stops the scan
        installPlugin("com.example.other", Base64.getDecoder().decode(CERTIFICATE), "greeter:x.Y");
        // The package that first declared the alias still loaded a moment ago, but once a second
        // package declares the same alias, the lookup fails with SecurityException.
        try {
            xoneApp.get().CreateObject("greeter");
            fail("duplicate alias accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void classIdViewComesFromThePackagesFactory() throws Exception {
        installPlugin(PLUGIN_PACKAGE, Base64.getDecoder().decode(CERTIFICATE), null);
        XoneDataObject obj = appData.GetCollection("Saludos").CreateObject();
        // A real activity is built so the factory gets an activity context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The framework finds GreeterViews in the package named by VISTA's classid and initialises
        // it before the first view.
        assertEquals("Hola", ((TextView) XoneViewFactory.getViewInstance(activity, obj, "VISTA")).getText().toString());
        // A second view still reads "Hola", so the factory is initialised again or kept
        // initialised between calls.
        assertEquals("Hola", ((TextView) XoneViewFactory.getViewInstance(activity, obj, "VISTA")).getText().toString());
    }

    @Test
    public void classIdViewFromAPackageNotSignedLikeTheAppIsRefused() throws Exception {
        // With a null certificate the package has no signatures, unlike the app's own package.
        installPlugin("com.example.other", null, null);
        try {
            // This overload names the package and the factory class directly, with no data object.
            XoneViewFactory.getViewInstance(xoneApp.get(), "com.example.other", GreeterViews.class.getName());
            fail("view made by an unsigned package");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void pluginWithUnlistedOrMissingCertificateIsRefused() throws Exception {
        installPlugin(PLUGIN_PACKAGE, Base64.getDecoder().decode(CERTIFICATE), null);
        try {
            // The package is signed, but the only listed fingerprint, 00:11:22, is not its own, so
            // loading is refused.
            xoneApp.get().CreateObject(PLUGIN_PACKAGE + "," + PLUGIN_CLASS + ",00:11:22");
            fail("plugin with an unlisted certificate loaded");
        } catch (SignatureException expected) {
        }

        // The same package is reinstalled without signatures; the right fingerprint is listed, but
        // there is nothing to match it against.
        installPlugin(PLUGIN_PACKAGE, null, null);
        try {
            xoneApp.get().CreateObject(PLUGIN_PACKAGE + "," + PLUGIN_CLASS + "," + sFingerprint);
            fail("unsigned plugin loaded");
        } catch (SignatureException expected) {
        }
        // A count of zero shows that the signature check runs before the plugin constructor.
        assertEquals(0, GreeterPlugin.nCreated);
    }

    @Test
    public void pluginUpdatedToAnUnsignedApkIsRefused() throws Exception {
        String sName = PLUGIN_PACKAGE + "," + PLUGIN_CLASS + "," + sFingerprint;
        PackageInfo info = installPlugin(PLUGIN_PACKAGE, Base64.getDecoder().decode(CERTIFICATE), null);
        // The first load succeeds and raises nCreated to 1.
        xoneApp.get().CreateObject(sName);
        info.versionName = "2";
        info.signatures = null;
        // The same record is reinstalled with a new version name and no signatures, as an update
        // of the package would be.
        shadowOf(xoneApp.get().getPackageManager()).installPackage(info);
        try {
            xoneApp.get().CreateObject(sName);
            fail("updated plugin loaded unsigned");
        } catch (SignatureException expected) {
        }
        // A count of one means only the first load built a plugin; the updated package was checked
        // again rather than accepted on the strength of the first check.
        assertEquals(1, GreeterPlugin.nCreated);
    }

    @Test
    public void missingPluginsAreReportedNotInstalled() throws Exception {
        // Three shapes of name are tried: a full name whose package is absent, an alias no package
        // declares, and a bare name. Each is reported as PluginNotInstalledException.
        for (String sName : new String[]{"com.example.absent," + PLUGIN_CLASS, "noSuchAlias", "XOnePrinter"}) {
            try {
                xoneApp.get().CreateObject(sName);
                fail(sName + " created");
            } catch (PluginNotInstalledException expected) {
            }
        }
        try {
            // Four comma-separated parts form a malformed name, rejected with
            // IllegalArgumentException rather than reported as not installed.
            xoneApp.get().CreateObject("a,b,c,d");
            fail("four parts accepted");
        } catch (IllegalArgumentException expected) {
        }
        // No case here gets as far as the plugin constructor.
        assertTrue(GreeterPlugin.nCreated == 0);
    }
}
