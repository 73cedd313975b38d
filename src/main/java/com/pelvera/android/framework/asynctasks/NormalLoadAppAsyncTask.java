/*
 * Starts an app in the background. It checks the license file and applies the optional app.ini
 * display flags to the loading screen. It then initializes master data from the license and runs
 * mappings and database loading as two queued tasks, waiting for both. onPostExecute handles three
 * outcomes. A missing database starts the update check and quits. Any other error goes to the
 * loading activity. Success marks the app as loaded and notifies the loading screen.
 */
package com.pelvera.android.framework.asynctasks;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import xone.utils.IniFileHandler;

public class NormalLoadAppAsyncTask extends LoadAppAsyncTask {
    private final WeakReference<LoadAppActivity> loadAppActivityReference;

    public NormalLoadAppAsyncTask(LoadAppActivity loadAppActivity) {
        loadAppActivityReference = new WeakReference<>(loadAppActivity);
    }

    @Override
    protected Throwable doInBackground(Void... voids) {
        Thread.currentThread().setName("NormalLoadAppAsyncTask");
        xoneApp appContext = xoneApp.get();

        try {
            IXoneApp appData = xoneApp.getAppData();
            if (appData == null)
                throw new NullPointerException("AppData is not loaded yet");

            appData.setDatemask("ymd");
            // load app licence
            File licFile = new File(LocalizationUtils.getLocaleFileName(appContext, appContext.getExecutionPath() + "license.ini", appContext.useTranslation()));
            File appFile =  new File(LocalizationUtils.getLocaleFileName(appContext, appContext.getExecutionPath() + "app.ini", appContext.useTranslation()));
            // With no license file, debuggable builds copy a default one from raw resources; the
            // second check fails both when the build is not debuggable and when the copy did not
            // produce a file.
            if (! licFile.isFile()) {
                if (Utils.isDebuggable(appContext))
                    Utils.copyRawResource(appContext, R.raw.default_license, licFile);

                if (! licFile.isFile())
                    throw new FileNotFoundException(getString(R.string.errorloadinglicensefilenotfound));
            }

            IniFileHandler iniFileHandler = new IniFileHandler(licFile);

            // app.ini is optional; when present, the progress views are hidden unless
            // HideLoadAppProgressBar is false, and the splash is shown unless HideSplash is true.
            if (appFile.exists()) {
                IniFileHandler appIniFileHandler = new IniFileHandler(appFile);

                LoadAppActivity loadAppActivity = getLoadAppActivity();
                if (loadAppActivity != null) {
                    if (appIniFileHandler.getBooleanValue("HideLoadAppProgressBar", true)) {
                        loadAppActivity.hideProgressViews();
                    }
                    else {
                        loadAppActivity.showProgressViews();
                    }

                    if (appIniFileHandler.getBooleanValue("HideSplash", false))
                        loadAppActivity.hideSplash();
                    else
                        loadAppActivity.showSplash();
                }
            }

            if (TextUtils.isEmpty(iniFileHandler.getValue("License"))) {
                Utils.startReplicator(appContext, "NormalLoadAppAsyncTask", null, null);
            }

            // -1 and -2 are mapped to errors with their matching messages; any other return value
            // lets loading continue.
            int nValue = appData.InitMasterData(iniFileHandler);
            if (nValue == -1)
                throw new IOException(getString(R.string.errorloadinglicense));
            else if (nValue == -2)
                throw new IllegalArgumentException(getString(R.string.errorloadinglicenseincorrectlicensenumberlength));

        } catch (Exception ex) {
            // Setup failures are returned so onPostExecute reports them on the UI thread, and the
            // loading tasks below are never queued.
            return ex;
        }

        // start async operations in app background
        Future<Void> appMappingsCallableFuture = addNewTask(new LoadMappingsCallable(getAppData(), getLoadAppActivityReference()));
        Future<Void> appDatabaseCallableFuture = addNewTask(new LoadDatabaseCallable(appContext, getAppData()));

        try {
            blockUntilFinished(appMappingsCallableFuture);
        } catch (Throwable throwable) {
            return throwable;
        }

        try {
            blockUntilFinished(appDatabaseCallableFuture);
        } catch (Throwable th) {
            return th;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Throwable th) {
        xoneApp appContext = xoneApp.get();

        // A database-not-found failure is handled apart from other errors: the update check starts
        // and the main entry, if present, quits.
        if (isDatabaseNotFoundException(th)) {
            appContext.startXOneLive(R.string.database_not_found_checking_updates);
            mainEntry me = appContext.getMainEntry();
            if (me != null)
                me.quitApp(true);
        } else if (th != null) {
            StringBuilder sb = new StringBuilder();
            th.printStackTrace();
            String sError = th.getMessage();
            if (TextUtils.isEmpty(sError))
                sb.append(th.getClass().getSimpleName());
            else
                sb.append(sError);

            handleError(th);
        } else {
            // On success the debugger hook runs first, then the loaded flags are set before the
            // loading screen is notified.
            getApp().runDebugguerIfNeeded();
            appContext.setAppisLoad(true);
            appContext.bLoadAppFinished = true;
            LoadAppActivity.notifyLoadAppFinished();
        }
    }

    public WeakReference<LoadAppActivity> getLoadAppActivityReference() {
        return loadAppActivityReference;
    }

    private void handleError(@NonNull Throwable th) {
        LoadAppActivity loadAppActivity = getLoadAppActivity();

        if (loadAppActivity == null)
            return;

        loadAppActivity.handleError(th);
    }

    /**
     * A destroyed activity is reported as null, so callers never act on a torn-down screen.
     */
    @Nullable
    public LoadAppActivity getLoadAppActivity() {
        LoadAppActivity loadAppActivity = loadAppActivityReference.get();
        if (loadAppActivity == null)
            return null;

        if (loadAppActivity.isDestroyedCompat())
            return null;

        return loadAppActivity;
    }
}
