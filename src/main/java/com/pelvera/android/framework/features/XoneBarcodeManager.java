/*
 * Launches barcode scanning for an activity using the module chosen by name: an external scanner
 * app, a plugin runtime object, or a device hardware scanner. The external app paths build a scan
 * intent, ask the PackageManager which installed activities handle it, and pick a matching
 * package. They launch it with startActivityForResult under Utils.ACTIVITY_SCAN_BARCODE. When no
 * match is found, the ZXing and QuickMark paths offer a dialog that opens the market page for the
 * missing app. Each launch path checks the thread's interrupt flag just before starting, and
 * throws InterruptedException instead of launching if it is set.
 */
package com.pelvera.android.framework.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.ShowDialogRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import xone.interfaces.IRuntimeObject;

@SuppressWarnings({"WeakerAccess", "MismatchedQueryAndUpdateOfCollection"})
public class XoneBarcodeManager
{
    //Package names of available apps for barcode reading
    private static final String ZXING_SCANNER_PACKAGE_NAME = "com.google.zxing.client.android";
    // Used both as the activity-name prefix to match and as the package id in the market link.
    private static final String QUICKMARK_SCANNER_PACKAGE_NAME = "tw.com.quickmark";

    // Keys
    private static final String INTENT_KEY_MODE = "SCAN_MODE";

    @NonNull
    private static Collection<String> list(String... states)
    {
        return Collections.unmodifiableCollection(Arrays.asList(states));
    }

    // Matched by exact package name in the two-argument findTargetAppPackage; the ZXing path
    // relies on it.
    private static final Collection<String> TARGET_ALL_KNOWN = list(
            ZXING_SCANNER_PACKAGE_NAME, "com.srowen.bs.android",
            "com.srowen.bs.android.simple");

    private XoneBarcodeManager() {}

    /**
     * Look for a known barcode reader in the device that handles the given intent
     */
    @Nullable
    private static String findTargetAppPackage(@Nullable Activity activity, @NonNull Intent intent)
    {
        PackageManager pm = getPackageManager(activity);
        if (pm == null)
            return null;

        // Checking if there exists a barcode reader
        List<ResolveInfo> availableApps = pm.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableApps == null)
            return null;

        for (ResolveInfo availableApp : availableApps)
        {
            final String packageName = availableApp.activityInfo.packageName;
            if (TARGET_ALL_KNOWN.contains(packageName))
                return packageName;
        }

        return null;
    }

    @Nullable
    private static PackageManager getPackageManager(@Nullable Activity activity)
    {
        if (activity == null)
            return null;

        return activity.getPackageManager();
    }

    @Nullable
    private static String findTargetAppPackage(@Nullable Activity activity, @NonNull Intent intent, @NonNull String sCommandSequence)
    {
        PackageManager pm = getPackageManager(activity);
        if (pm == null)
            return null;

        // Checking if there exists a barcode reader
        List<ResolveInfo> availableApps = pm.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableApps == null)
            return null;

        for (ResolveInfo availableApp : availableApps)
        {
            final String packageName = availableApp.activityInfo.packageName;

            if (availableApp.activityInfo.name.startsWith(sCommandSequence))
            {
                return packageName;
            }
        }

        return null;
    }

    /**
     * Opens the barcode module of the app.
     *
     * @param sModule module (scanner) to use
     */
    public static void doScan(@Nullable Activity activity, @NonNull String sModule) throws Exception
    {
        if (activity == null)
            return;

        // Lower-casing makes names such as "ZXing" or "Plugin" select the same branch as their
        // lower-case forms.
        switch (sModule.toLowerCase())
        {
            case "plugin":
                doBarcodePluginScan(activity);
                break;
            case "zxing":
                doZxingScan(activity);
                break;
            case "quickmark":
                doQuickMarkScan(activity);
                break;
            case "quickmark1d":
                doQuickMark1dScan(activity);
                break;
            default:
                // Any unrecognized module uses ZXing, unless both the manufacturer and the model
                // match this one device, which uses its hardware scanner receiver instead.
                if (!Build.MANUFACTURER.equals("SNOPOW") || !Build.MODEL.equals("M9_LTE"))
                {
                    doZxingScan(activity);
                }
                else
                {
                    HardwareBarcodeScannerReceiver.requestSnopowScan("manual", null);
                }
        }
    }

    private static void doZxingScan(@Nullable Activity activity) throws InterruptedException
    {
        if (activity == null)
            return;

        final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final String packageName = findTargetAppPackage(activity, intent);

        // No known ZXing-compatible app is installed, so the user is offered the ZXing market page
        // instead of a scan.
        if (packageName == null)
        {
            showDownloadDialog(activity, ZXING_SCANNER_PACKAGE_NAME);
            return;
        }

        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // isInterrupted leaves the flag set, so the caller can still see the interruption after
        // catching the exception.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

        activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
    }

    private static void doQuickMark1dScan(@Nullable Activity activity) throws InterruptedException
    {
        if (activity == null){
            return;
        }

        final Intent intent = new Intent("com.pelvera.android.quickmark1D.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final String packageName = findTargetAppPackage(activity, intent, "com.pelvera.android.quickmark1D");

        // Unlike the other app paths, a missing QuickMark 1D app ends the call quietly, without
        // any dialog.
        if (packageName == null)
        {
            return;
        }

        intent.setPackage(packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

        activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
    }

    private static void doQuickMarkScan(@Nullable Activity activity) throws InterruptedException
    {
        if (activity == null)
            return;

        // Reuses the ZXing SCAN action with product mode; the package found below only confirms
        // QuickMark is present, because the intent is never pinned to it.
        final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra(INTENT_KEY_MODE, "PRODUCT_MODE");

        final String packageName = findTargetAppPackage(activity, intent, QUICKMARK_SCANNER_PACKAGE_NAME);
        if (packageName == null)
        {
            showDownloadDialog(activity, QUICKMARK_SCANNER_PACKAGE_NAME);
            return;
        }

        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

        activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
    }

    private static void doBarcodePluginScan(@Nullable Activity activity) throws Exception
    {
        if (activity == null)
            return;

        // The plugin is looked up by reserved object name; when it is absent, the call throws
        // instead of showing a dialog.
        IRuntimeObject robj = xoneApp.get().GetReservedObject("CodeScanner");
        if (robj == null)
            throw new PluginNotInstalledException(xoneApp.get().getString(R.string.barcode_generator_module_not_installed));

        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException();

        // The activity is cast to XoneBaseActivity to fetch its data object's barcode property, so
        // this path expects that activity type.
        robj.Invoke("InternalStartCamera", 0, new Object[]{
                activity,
                XoneBaseActivity.getPropertyWithBarcode(((XoneBaseActivity)activity).getDataObject())
        });
    }

    private static void showDownloadDialog(@Nullable Activity activity, String sPackageName)
    {
        if (activity == null)
            return;

        AlertDialog.Builder downloadDialog = UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());
        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_question);
        downloadDialog.setPositiveButton(R.string.yes, new OnYesClicked(activity, sPackageName));
        downloadDialog.setNegativeButton(R.string.no, new OnNoClicked());
        // Builds and shows the dialog directly on the UI thread; from any other thread, the
        // builder is posted to the activity's UI thread.
        if (Utils.isUiThread())
            downloadDialog.create().show();
        else
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
    }

    // Informational variant with a single OK button and no download offer.
    private static void showNoScannerAppFound(@Nullable Activity activity)
    {
        if (activity == null)
            return;

        AlertDialog.Builder downloadDialog = UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());
        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_long);
        downloadDialog.setPositiveButton(R.string.ok, new OnYesDoNothingClicked());
        if (Utils.isUiThread())
            downloadDialog.create().show();
        else
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
    }

    private static class OnYesClicked implements DialogInterface.OnClickListener
    {
        /**
         * The weak reference lets the dialog's listener outlive the activity without keeping it
         * alive; a click after the activity is gone does nothing.
         */
        private final WeakReference<Activity> weakReferenceActivity;
        private final String sPackageName;

        public OnYesClicked(Activity activity, String sPackageName)
        {
            this.weakReferenceActivity = new WeakReference<>(activity);
            this.sPackageName = sPackageName;
        }

        @SuppressWarnings("unchecked")
        @Nullable
        private <T extends Activity> T getActivity()
        {
            return (T)weakReferenceActivity.get();
        }

        @Override
        public void onClick(DialogInterface arg0, int arg1)
        {
            Activity activity = getActivity();
            if (activity == null)
                return;

            Uri uri = Uri.parse("market://details?id=" + this.sPackageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try
            {
                activity.startActivity(intent);
            }
            catch (ActivityNotFoundException anfe)
            {
                anfe.printStackTrace();
                Utils.DebugLog("XoneAndroidFramework", "Play Store is not installed; cannot install Barcode Scanner");
            }
        }
    }

    private static class OnNoClicked implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Do nothing
        }
    }

    private static class OnYesDoNothingClicked implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Closes the informational dialog on OK.
            if (dialog != null)
                dialog.dismiss();
        }
    }
}
