package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.asynctasks.LoadDatabaseCallable;
import com.pelvera.android.framework.asynctasks.LoadMappingsCallable;
import com.pelvera.interfaces.IXoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class MainEntryStartTest {

    /** Launches mainEntry with the extra "appname" (as a shortcut does) and runs the start. */
    private static Activity launch(String sAppName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), mainEntry.class.getName());
        if (sAppName != null)
            intent.putExtra("appname", sAppName);
        return StartApp.run(Robolectric.buildActivity(mainEntry.class, intent).setup().get(), 30000);
    }

    private static String text(int nResId) {
        return RuntimeEnvironment.getApplication().getString(nResId);
    }

    @Test
    public void startRefusesWithoutLicence() throws Exception {
        // The application is xoneApp, and it is also installed as the default handler for uncaught
        // exceptions.
        assertTrue(RuntimeEnvironment.getApplication() instanceof xoneApp);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof xoneApp);

        // Debuggable build: the missing license.ini becomes raw/default_license, whose licence is empty
        StartApp.setDebuggable(true);
        File dir = TestApp.write(null, null);
        Activity top = launch("test");
        assertTrue(top instanceof LoadAppActivity);
        assertTrue(new File(dir, "license.ini").isFile());
        String sSeen = StartApp.seen(top);
        assertTrue(sSeen, sSeen.contains(text(R.string.errorloadinglicense)));
        assertFalse(xoneApp.get().getAppisLoad());

        // Not debuggable: no license.ini is a refusal of its own
        new File(dir, "license.ini").delete();
        // The first refusal's dialog is closed before the second launch.
        ShadowDialog.getLatestDialog().dismiss();
        StartApp.setDebuggable(false);
        top = launch("test");
        sSeen = StartApp.seen(top);
        assertTrue(sSeen, sSeen.contains(text(R.string.errorloadinglicensefilenotfound)));
        // Without a debuggable build, no default licence file is written.
        assertFalse(new File(dir, "license.ini").exists());
    }

    /**
     * Gives the application (and so its activities) an apk whose assets hold app "demo":
     * license.ini without a licence, the mappings given, app.ini.
     */
    private static void assets(String sMappings) throws Exception {
        File fApk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.apk");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fApk));
        // Robolectric lists as folders only the folder entries
        zos.putNextEntry(new ZipEntry("assets/demo/"));
        // Pairs of file name and contents, so the index moves by two.
        String[] asFiles = {"license.ini", "License=\n", "mappings.xml", sMappings, "app.ini", "Caption=Assets\n"};
        for (int i = 0; i < asFiles.length; i += 2) {
            zos.putNextEntry(new ZipEntry("assets/demo/" + asFiles[i]));
            zos.write(asFiles[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zos.close();
        // Robolectric loads the path as an apk, whatever the provider's kind
        ResourcesLoader loader = new ResourcesLoader();
        loader.addProvider(ResourcesProvider.loadFromDirectory(fApk.getPath(), null));
        // Once the loader is added, the application's resources, and so its activities, see the
        // assets in the apk.
        RuntimeEnvironment.getApplication().getResources().addLoaders(loader);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void installFromAssets() throws Exception {
        String sMappings = "<xonemappings><app name=\"demo\"/></xonemappings>";
        assets(sMappings);
        // The app folder is app_<name> in the data folder, the parent of files.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_demo");
        File fMappings = new File(dir, "mappings.xml"), fIni = new File(dir, "app.ini");

        // No app installed: the app in the assets is installed and started (up to its empty licence)
        Activity top = launch(null);
        assertTrue(top instanceof LoadAppActivity);
        assertEquals("demo", xoneApp.get().getAppName());
        assertEquals(sMappings, read(fMappings));
        String sSeen = StartApp.seen(top);
        assertTrue(sSeen, sSeen.contains(text(R.string.errorloadinglicense)));

        // The same mappings as the installed app: the installed app is kept
        ShadowDialog.getLatestDialog().dismiss();
        // app.ini is changed so the test can tell whether the next launch installed the app again.
        Files.write(fIni.toPath(), "Caption=Mine\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(launch("demo") instanceof LoadAppActivity);
        assertEquals("Caption=Mine\n", read(fIni));

        // Other mappings installed: the app is installed again from the assets
        ShadowDialog.getLatestDialog().dismiss();
        // Different mappings cause a full install again, which also restores app.ini from the
        // assets.
        Files.write(fMappings.toPath(), "<xonemappings/>".getBytes(StandardCharsets.UTF_8));
        assertTrue(launch("demo") instanceof LoadAppActivity);
        assertEquals(sMappings, read(fMappings));
        assertEquals("Caption=Assets\n", read(fIni));
    }

    @Test
    public void messageAliasLoadsSilently() throws Exception {
        StartApp.setDebuggable(true);
        File dir = TestApp.write(null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.pelvera.android.framework.MainEntryMessageAlias");
        intent.putExtra("appname", "test");
        mainEntry me = Robolectric.buildActivity(mainEntry.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // SilentLoadAppAsyncTask, not LoadAppActivity; it refuses the empty licence without a word
        assertNull(shadowOf(me).getNextStartedActivity());
        // The silent load runs off the main thread, so this polls up to 200 times 50 ms (10 s) for
        // license.ini to appear.
        for (int i = 0; i < 200 && !new File(dir, "license.ini").isFile(); i++)
            Thread.sleep(50);
        assertTrue(new File(dir, "license.ini").isFile());
        // Idling again runs what the load posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(xoneApp.get().bLoadAppFinished);
        // A refused load leaves no config file.
        assertNull(xoneApp.getAppData().getConfigFile());
    }

    /**
     * Starts app "test" (TestApp's folder, &lt;app&gt; node replaced) and, when mainEntry asks
     * LoadAppActivity for it, loads it behind the licence check as NormalLoadAppAsyncTask does
     * after InitMasterData; then hands the load's result back to mainEntry. asEdits: more edits of
     * the mappings, pairs of text and replacement.
     */
    private static mainEntry startBehindLicence(String sAppNode, String sWizard, String... asEdits) throws Exception {
        return startBehindLicence(TestApp.write(null, null), sAppNode, sWizard, asEdits);
    }

    /** The same start from an app folder that TestApp.write wrote. */
    public static mainEntry startBehindLicence(File dir, String sAppNode, String sWizard, String... asEdits) throws Exception {
        File fMappings = new File(dir, "mappings.xml");
        String sMappings = read(fMappings);
        for (int i = 0; i < asEdits.length; i += 2)
            sMappings = sMappings.replace(asEdits[i], asEdits[i + 1]);
        // The edits run on the original text first, and then the first self-closing <app .../> is
        // swapped, so an edit that rewrites that node can stop the swap from matching. asEdits
        // must have an even length; an odd one throws on asEdits[i + 1].
        Files.write(fMappings.toPath(), sMappings.replaceFirst("<app [^>]*/>", sAppNode).getBytes(StandardCharsets.UTF_8));
        if (sWizard != null)
            Files.write(new File(dir, "appwizard.xml").toPath(), sWizard.getBytes(StandardCharsets.UTF_8));

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), mainEntry.class.getName());
        intent.putExtra("appname", "test");
        mainEntry me = Robolectric.buildActivity(mainEntry.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult load = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(500, load.requestCode);
        assertEquals(LoadAppActivity.class.getName(), load.intent.getComponent().getClassName());

        IXoneApp appData = xoneApp.getAppData();
        // The load runs on the test thread in place of LoadAppActivity: mappings first, then the
        // database built from them.
        new LoadMappingsCallable(appData, null).call();
        new LoadDatabaseCallable(xoneApp.get(), appData).call();
        // The flag is set before the result goes back, as a finished load would have left it.
        xoneApp.get().bLoadAppFinished = true;
        shadowOf(me).receiveResult(load.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return me;
    }

    @Test
    public void autologonOpensEntryPointOrWizard() throws Exception {
        // The tag is left open so that each case can add attributes and then close it with "/>".
        String sApp = "<app name=\"test\" autologon=\"true\" autologon-password=\"" + TestApp.PASSWORD + "\" entry-point=\"Clientes\"";

        mainEntry me = startBehindLicence(sApp + "/>", null);
        assertTrue(StartApp.seen(me), xoneApp.get().bLoginFinished);
        assertNotNull(xoneApp.getAppData().getUser());
        ShadowActivity.IntentForResult entry = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(511, entry.requestCode);
        assertEquals("Clientes", entry.intent.getStringExtra("collname"));
        assertTrue(entry.intent.getComponent().getClassName(), entry.intent.getComponent().getClassName().contains("EditView"));

        me = startBehindLicence(sApp + " entry-point-mode=\"grid\"/>", null);
        entry = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(511, entry.requestCode);
        assertTrue(entry.intent.getComponent().getClassName(), entry.intent.getComponent().getClassName().contains("MainListCollectionActivity"));

        // No entry point: the app wizard's menu inside mainEntry
        me = startBehindLicence("<app name=\"test\" autologon=\"true\" autologon-password=\"" + TestApp.PASSWORD + "\"/>",
                "<appwizard><menus name=\"main\"><item name=\"page\"><props caption=\"Main\"/>"
                + "<item name=\"clientes\"><props caption=\"Customers\"/><coll name=\"Clientes\" mode=\"0\"/></item></item></menus></appwizard>");
        assertNull(shadowOf(me).getNextStartedActivityForResult());
        String sSeen = StartApp.seen(me);
        assertTrue(sSeen, sSeen.contains("Customers"));
    }

    @Test
    public void wizardMenuShowsWithSpacedCompanyColours() throws Exception {
        // The company colours written with a space after the comma
        mainEntry me = startBehindLicence("<app name=\"test\" autologon=\"true\" autologon-password=\"" + TestApp.PASSWORD + "\" companycolor=\"#FFB22C1B, #FFFFFFFF\"/>",
                "<appwizard><menus name=\"main\"><item name=\"page\"><props caption=\"Main\"/>"
                + "<item name=\"clientes\"><props caption=\"Customers\"/><coll name=\"Clientes\" mode=\"0\"/></item></item></menus></appwizard>");
        String sSeen = StartApp.seen(me);
        assertTrue(sSeen, sSeen.contains("Customers"));
    }

    @Test
    public void loginRefusesWrongPassword() throws Exception {
        // Autologon with a wrong password
        startBehindLicence("<app name=\"test\" autologon=\"true\" autologon-password=\"wrong\" entry-point=\"Clientes\"/>", null);
        assertFalse(xoneApp.get().bLoginFinished);
        String sSeen = StartApp.seen(xoneApp.get().getMainEntry());
        assertTrue(sSeen, sSeen.contains(text(R.string.usererror)));

        // The local login dialog: a wrong password, then the right one
        mainEntry me = startBehindLicence("<app name=\"test\" entry-point=\"Clientes\"/>", null);
        // With neither autologon nor a login collection, the local login dialog is shown.
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.username_edit)).setText(TestApp.USER);
        ((EditText) login.findViewById(R.id.password_edit)).setText("wrong");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(xoneApp.get().bLoginFinished);
        assertTrue(StartApp.seen(me).contains(text(R.string.usererror)));

        // The login collection's edit view answers with the user and password it took
        me = startBehindLicence("<app name=\"test\" login-coll=\"Usuarios\" entry-point=\"Clientes\"/>", null);
        ShadowActivity.IntentForResult edit = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(502, edit.requestCode);
        assertEquals("Usuarios", edit.intent.getStringExtra("collname"));
        Intent data = new Intent();
        data.putExtra("##LOGIN_NEWUSER##", "x," + TestApp.USER);
        data.putExtra("##LOGIN_NEWPASS##", "x,wrong");
        shadowOf(me).receiveResult(edit.intent, 10, data);
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong password leaves no user set.
        assertNull(xoneApp.getAppData().getUser());
        assertFalse(xoneApp.get().bLoginFinished);
    }

    @Test
    public void inactivityClosesApp() throws Exception {
        // login-ok gives the company an inactivity time; 0 minutes, so that the timer runs at once
        String sPwd = "<prop name=\"PWD\" type=\"T\"/>";
        mainEntry me = startBehindLicence("<app name=\"test\" login-coll=\"Usuarios\" entry-point=\"Clientes\"/>", null, sPwd,
                sPwd + "<login-ok><script language=\"vbscript\">appData.CurrentCompany.Variables(\"##INACTIVITY_TIME##\") = \"0\"</script></login-ok>");
        Intent data = new Intent();
        data.putExtra("##LOGIN_NEWUSER##", "x," + TestApp.USER);
        data.putExtra("##LOGIN_NEWPASS##", "x," + TestApp.PASSWORD);
        shadowOf(me).receiveResult(shadowOf(me).getNextStartedActivityForResult().intent, 10, data);
        // The inactivity timer posts to the main looper, so each round idles it and waits 50 ms,
        // for up to 10 s, until the process is marked killed.
        for (int i = 0; i < 200 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(xoneApp.get().getHasInactivity());
        // The timer closed the app and ended the process
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Closing the app drops the app data.
        assertNull(xoneApp.getAppData());
        assertFalse(xoneApp.get().bLoginFinished);
    }

    @Test
    public void missingDatabaseFailsLoad() throws Exception {
        File dir = TestApp.write(null, null);
        new File(dir, "bd/gestion.db").delete();
        try {
            new LoadDatabaseCallable(xoneApp.get(), xoneApp.getAppData()).call();
            throw new AssertionError("loaded without a database");
        } catch (Exception e) {
            assertEquals(text(R.string.database_file_not_found), e.getMessage());
        }
    }

    @Test
    public void noAppInstalledShowsDeviceId() throws Exception {
        // The refusal shows the device identifier, which needs this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Nothing installed and no app in the assets or Live installer: the install from assets ends here
        Activity top = launch(null);
        String sSeen = StartApp.seen(top);
        assertTrue(sSeen, sSeen.contains(text(R.string.noappinstalled)));
        assertTrue(sSeen, sSeen.contains(text(R.string.device_pin)));

        // A named app that isn't there; no Live installer app, so the start goes on and finds no folder
        top = launch("missing");
        assertTrue(top instanceof mainEntry);
        sSeen = StartApp.seen(top);
        assertTrue(sSeen, sSeen.contains(String.format(text(R.string.noappinstalledappname), "missing")));
        assertTrue(sSeen, sSeen.contains(text(R.string.device_pin)));
        // A missing app gets no folder.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_missing").exists());
    }

    @Test
    public void liveInstallerTakesOverMissingApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.pelvera.live";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // This meta-data flag is what makes the package count as the Live installer.
        info.applicationInfo.metaData.putBoolean("isXOneLive", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), mainEntry.class.getName());
        intent.putExtra("appname", "missing");
        mainEntry me = Robolectric.buildActivity(mainEntry.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // mainEntry finishes and hands the start over to the Live installer.
        assertTrue(me.isFinishing());
        // The start is recorded on the application, not on the activity.
        Intent live = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.pelvera.live", live.getComponent().getPackageName());
        assertEquals("com.pelvera.live.services.CheckServiceStatus", live.getComponent().getClassName());
        assertTrue(live.getBooleanExtra("launch_setup", false));
    }

    /** An installed app folder: license.ini, app.ini with the caption, icon.png. */
    private static void installApp(String sName, String sCaption) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "app_" + sName);
        dir.mkdirs();
        Files.write(new File(dir, "license.ini").toPath(), "License=\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.ini").toPath(), ("Caption=" + sCaption + "\n").getBytes(StandardCharsets.UTF_8));
        FileOutputStream fos = new FileOutputStream(new File(dir, "icon.png"));
        // A blank 48x48 PNG stands as the app icon.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    }

    @Test
    public void shortcutForInstalledApp() throws Exception {
        installApp("demo", "Demo shop");
        AppLauncherAndShortcuts activity = Robolectric.buildActivity(AppLauncherAndShortcuts.class).setup().get();
        // With a single app, the shortcut is made at once and the activity closes.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.creatingshortcutforapplication, "demo"), ShadowToast.getTextOfLatestToast());
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Demo shop", pinned.get(0).getShortLabel().toString());
        Intent intent = pinned.get(0).getIntent();
        assertEquals(mainEntry.class.getName(), intent.getComponent().getClassName());
        assertEquals("demo", intent.getStringExtra("appname"));

        // Two apps: a list to pick from; the icon tapped makes that app's shortcut
        installApp("zoo", "Zoo");
        activity = Robolectric.buildActivity(AppLauncherAndShortcuts.class).setup().get();
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(R.id.shortcuts_activity_app_list);
        // A RecyclerView only creates its item views after measure and layout, so without these
        // two calls getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            View item = list.getChildAt(i);
            // The title shows the folder name ("zoo"), not the caption.
            if (((TextView) item.findViewById(R.id.shortcuts_activity_item_title)).getText().toString().equals("zoo"))
                item.findViewById(R.id.shortcuts_activity_item_icon).performClick();
        }
        pinned = manager.getPinnedShortcuts();
        assertEquals(2, pinned.size());
        // The order of pinned shortcuts is not relied on.
        String sLabels = pinned.get(0).getShortLabel() + "," + pinned.get(1).getShortLabel();
        assertTrue(sLabels, sLabels.contains("Zoo"));
    }
}
