/*
 * A headless fragment that launches a scan activity as soon as it is attached and relays the scan
 * result back into the scripting app. Its configuration arrives through setArguments, which
 * RunScanWrapper calls before adding it, so the fields are set by the time onAttach reads them.
 * The scan activity is picked by screen orientation and by whether a separate plugin package is
 * installed. On the result, the fragment stores the intent, removes itself by tag and releases
 * RunScanWrapper's block flag. When a callback is wanted and the scan succeeded, it updates a
 * property or queues an async callback, then clears RunScanWrapper's static state.
 */
package com.pelvera.android.barcodeplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvera.android.barcodeplugin.asynctasks.ExecuteCallbackNodeAsyncTask;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.lang.ref.WeakReference;

import org.mozilla.javascript.Function;

public class RunScanFragment extends Fragment {

    private static final String SCAN_BASE_CLASS = "com.pelvera.android.barcodeplugin.ScanActivity";
    private static final String SCAN_LANDSCAPE_CLASS = "com.pelvera.android.barcodeplugin.ScanActivityLandscape";
    private static final String SCAN_PORTRAIT_CLASS = "com.pelvera.android.barcodeplugin.ScanActivityPortrait";
    /**
     * When a package with this name is installed, the scan activities are started from it instead
     * of from this app.
     */
    private static final String PLUGIN_PACKAGE_NAME = "com.pelvera.android.plugin.barcode";

    /**
     * onActivityResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_GET_CODE = 1000;

    /**
     * Keys of the Bundle passed from RunScanWrapper to setArguments; the extras sent on to the
     * scan activity use their own literal keys.
     */
    public static final String EXTRA_CODE_TYPE = "codeType";
    public static final String EXTRA_EXECUTE_CALLBACK = "executeCallback";
    public static final String EXTRA_CONFIRM_PICTURE = "confirmPicture";
    public static final String EXTRA_TARGET_NODE = "targetNode";
    public static final String EXTRA_USE_SCAN_RECTANGLE = "useScanRectangle";
    public static final String EXTRA_SAVE_FILE = "saveFile";
    public static final String EXTRA_TARGET_PROPERTY = "targetProperty";

    /**
     * Set only for a RESULT_OK answer to this request; otherwise it stays null and getCodeData and
     * getResultFilePath return null.
     */
    private Intent resultIntent;

    // object params
    private String sTargetNode;
    private String sCodeType;
    private boolean bExecuteCallback;
    private boolean bConfirmPicture;
    private boolean bUseScanRectangle;
    private boolean bSaveFile;
    private String sTargetProperty;

    /**
     * Each attach starts one scan immediately, so the fields must already hold the arguments.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);

        Intent intent = new Intent();
        intent.setComponent(this.getScanActivity());

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The code type is passed on only when it is non-empty, leaving the scan activity's
        // default otherwise.
        if (!TextUtils.isEmpty(sCodeType)) {
            intent.putExtra("sCodeType", sCodeType);
        }

        // A fresh target file is created for each scan; getNewResultFile throws if app data is
        // unavailable or the folder cannot be made, and that exception leaves onAttach.
        if (bSaveFile) {
            File mPhoto = getNewResultFile();
            intent.putExtra("mPhoto", mPhoto);
        }

        intent.putExtra("confirmPicture", bConfirmPicture);
        intent.putExtra("useScanRectangle", bUseScanRectangle);
        intent.putExtra("saveFile", bSaveFile);
        intent.putExtra("targetProperty", sTargetProperty);

        startActivityForResult(intent, REQUEST_CODE_GET_CODE);
    }

    /**
     * Only portrait gets the portrait activity; undefined (no host activity) and every other
     * orientation map to the landscape one.
     */
    private ComponentName getScanActivity() {

        int iOrientation = this.getActivityOrientation();

        if (iOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return getPortraitScanActivity();
        } else if (iOrientation == Configuration.ORIENTATION_UNDEFINED) {
            return getLandscapeScanActivity();
        }

        return getLandscapeScanActivity();
    }

    private ComponentName getPortraitScanActivity() {

        if (isInstalled(PLUGIN_PACKAGE_NAME)) {
            return new ComponentName(PLUGIN_PACKAGE_NAME, SCAN_PORTRAIT_CLASS);
        }

        // Fallback to the activity class bundled in this app, looked up by name.
        Class cClass = CodeUtils.SafeGetClass("com.pelvera.android.barcodeplugin.ScanActivityPortrait");

        return new ComponentName(this.getContext().getApplicationContext(), cClass);
    }

    private ComponentName getLandscapeScanActivity() {

        if (isInstalled(PLUGIN_PACKAGE_NAME)) {
            return new ComponentName(PLUGIN_PACKAGE_NAME, SCAN_LANDSCAPE_CLASS);
        }

        Class cClass = CodeUtils.SafeGetClass("com.pelvera.android.barcodeplugin.ScanActivityLandscape");

        return new ComponentName(this.getContext().getApplicationContext(), cClass);
    }

    private int getActivityOrientation() {

        FragmentActivity activity = this.getActivity();
        // A fragment that is not attached reports ORIENTATION_UNDEFINED, which getScanActivity
        // treats as landscape.
        if (activity == null) return Configuration.ORIENTATION_UNDEFINED;

        Resources resources = activity.getResources();
        return resources.getConfiguration().orientation;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Stored before anything else so getCodeData and getResultFilePath below see this result.
        if (requestCode == REQUEST_CODE_GET_CODE && resultCode == Activity.RESULT_OK) {
            resultIntent = data;
        }

        FragmentActivity activity = this.getActivity();
        // Returning here skips every later step, including the super call.
        if (activity == null) {
            CodeUtils.DebugLog("onActivityResult(), empty activity object! Cancelling script execution.");
            return;
        }

        final IXoneAndroidApp xoneApp = this.getApp();

        if (requestCode == REQUEST_CODE_GET_CODE) {

            try {
                FragmentManager fm = activity.getSupportFragmentManager();
                // Removes this fragment, which RunScanWrapper added under this tag, so it does not
                // stay in the host activity.
                Fragment fragment = fm.findFragmentByTag(RunScanWrapper.class.getSimpleName());
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }

                // Releases any thread polling in blockUntilResult; this happens for every result
                // code of this request, including a cancelled scan.
                RunScanWrapper.setBlockThread(false);

                // Callbacks run only on a successful scan; a cancelled one just unblocks and
                // clears nothing else.
                if (bExecuteCallback && (resultCode == Activity.RESULT_OK)) {

                    // The callback receives the scanned text and the saved image's absolute path,
                    // either of which can be null.
                    Object[] callbackArgs = new Object[] {
                            this.getCodeData(),
                            this.getResultFilePath()
                    };

                    ExecuteCallbackNodeAsyncTask eca = null;
                    IXoneObject oXoneObj;

                    // Thrown inside the try, so the catch below still resets the shared state.
                    if (xoneApp == null) throw new NullPointerException("Cannot obtain application object");

                    IXoneActivity xoneActivity = (IXoneActivity)xoneApp.getLastEditView();
                    Function jsFunction = RunScanWrapper.getJavascriptFunction();
                    oXoneObj = RunScanWrapper.getDataObject();

                    // With no JavaScript function, the property update and the node callback are
                    // independent and both may run; with a function, the target node and property
                    // are not used.
                    if (jsFunction == null) {

                        if (!TextUtils.isEmpty(sTargetProperty)) {
                            xoneActivity.UpdateDataObjecValue(oXoneObj, sTargetProperty, this.getCodeData());
                        }
                        if (!TextUtils.isEmpty(sTargetNode)) {
                            eca = new ExecuteCallbackNodeAsyncTask(this.getApp(), new WeakReference<IXoneActivity>(xoneActivity), oXoneObj, sTargetNode, callbackArgs);
                        }
                    } else {

                        eca = new ExecuteCallbackNodeAsyncTask(this.getApp(), new WeakReference<IXoneActivity>(xoneActivity), oXoneObj, jsFunction, callbackArgs);
                    }

                    // Cleared so the next scan does not reuse this scan's function, object or
                    // property.
                    RunScanWrapper.setJavascriptFunction(null);
                    RunScanWrapper.setDataObject(null);
                    RunScanWrapper.setTargetProperty(null);

                    if (eca != null) {
                        // A serial executor runs queued callbacks one at a time, in order.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            eca.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        } else {
                            eca.execute();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                RunScanWrapper.setBlockThread(false);
                RunScanWrapper.setJavascriptFunction(null);
                RunScanWrapper.setDataObject(null);
                RunScanWrapper.setTargetProperty(null);
            }
        }

        // Passes resultIntent, not data, so the superclass sees null unless this request returned
        // RESULT_OK.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    public IXoneApp getAppData() {

        IXoneAndroidApp app = this.getApp();
        if (app == null) return null;

        return app.appData();
    }

    @Nullable
    public IXoneAndroidApp getApp() {

        Context context = this.getContext();
        if (context == null) return null;

        Object oApp = context.getApplicationContext();

        // The application context must implement IXoneAndroidApp, or this cast throws
        // ClassCastException.
        return (IXoneAndroidApp)(oApp);
    }

    public String getCodeData() {
        if (resultIntent == null) return null;

        // Reads the "sCodeData" extra that the scan activity puts into its result.
        return resultIntent.getStringExtra("sCodeData");
    }

    public String getResultFilePath() {

        if (resultIntent == null) return null;

        // Reads back the same "mPhoto" key that onAttach sent, as a Serializable File.
        File mPhoto = (File) resultIntent.getSerializableExtra("mPhoto");
        if (mPhoto == null) return null;

        return mPhoto.getAbsolutePath();
    }

    private File getNewResultFile() {

        IXoneApp appData = this.getAppData();
        if (appData == null) throw new NullPointerException("Null appData object");

        // The name is code_ followed by the current milliseconds plus ".jpg" (e.g.
        // code_12345.jpg), resolved under the app path by CodeUtils.getFilePath.
        File result = new File(
                CodeUtils.getFilePath(appData.getApplicationName(), appData.getAppPath(),
                        CodeUtils.SafeToString("code_" + System.currentTimeMillis() + ".jpg")));

        File parent = result.getParentFile();

        // The folder is created on demand; if it is missing and mkdirs fails, the scan is not
        // started.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException("Cannot create parent folder for new file");
        }

        return result;
    }

    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Missing string keys become null; the three flags below default to true when their key is
        // absent, while bExecuteCallback defaults to false.
        sTargetNode = args.getString(EXTRA_TARGET_NODE);
        sCodeType = args.getString(EXTRA_CODE_TYPE);
        bExecuteCallback = args.getBoolean(EXTRA_EXECUTE_CALLBACK);
        bConfirmPicture = args.getBoolean(EXTRA_CONFIRM_PICTURE, true);
        bUseScanRectangle = args.getBoolean(EXTRA_USE_SCAN_RECTANGLE, true);
        bSaveFile = args.getBoolean(EXTRA_SAVE_FILE, true);
        sTargetProperty = args.getString(EXTRA_TARGET_PROPERTY);
    }

    /**
     * The parameter is a package name; PackageManager reports an unknown package by throwing
     * NameNotFoundException, which yields false here.
     */
    public boolean isInstalled(String uriString) {

        Context context = this.getContext();
        // Throws when the fragment is detached, since no PackageManager can be reached.
        if (context == null) throw new NullPointerException("Cannot obtain context object");

        Object oApp = context.getApplicationContext();
        PackageManager packageManager = ((Context)oApp).getPackageManager();

        boolean result = false;

        try {

            PackageInfo packageInfo = packageManager.getPackageInfo(uriString, 0);
            result = (packageInfo != null);

        } catch (PackageManager.NameNotFoundException ignore) {
        }

        return result;
    }
}
