/*
 * Unpacks application folders bundled in the APK assets into the app's private data directory,
 * then decides what the entry screen does next. doInBackground lists the top-level assets. A
 * folder counts as an application when it holds the license file named by a string resource, and
 * it is copied recursively into "app_<name>". copyFilesFromAssets publishes progress; the first
 * update opens a progress dialog, and each update sends the running total to the handler. When no
 * application folder is found, the task tries embedded live mode, then installed live apps, then
 * the "no app installed" screen. Exceptions are returned, not thrown, so onPostExecute reports
 * them on the UI thread.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.utils.IniFileHandler;

public class CreateAppFromAssetsAsyncTask extends AsyncTask<Void, Integer, Exception> {

    private static final String TAG = "CreateAppFromAssetsAsyncTask";

    /**
     * Running counters shared by all recursive copyFilesFromAssets calls; nMaxFilesCount grows as
     * each folder is listed, so the published total rises while copying goes on.
     */
    private int nCurrentFileCount;
    private int nMaxFilesCount;
    private final Handler handler;
    private final String sStoragePath;
    private final WeakReference<IMainEntry> weakReferenceMainEntryActivity;

    /**
     * Set on the first progress update so that onPostExecute dismisses and removes the dialog only
     * if it was opened.
     */
    private boolean bIsAssetProgressDialogShown;

    public CreateAppFromAssetsAsyncTask(@NonNull final IMainEntry mainEntryInterface,
                                        final Handler handler,
                                        final String sStoragePath) {
        // Held weakly so the task does not keep the screen alive; it is read only through
        // getMainEntryActivity.
        this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntryInterface);
        this.handler = handler;
        this.sStoragePath = sStoragePath;
    }

    protected Exception doInBackground(Void... unused) {

        // Holds the last application name found; if several folders qualify, all are copied but
        // only the last name reaches the handler.
        String sAppName = "";
        Thread.currentThread().setName(TAG);

        try {
            // Parent of the files directory, i.e. the app's private data directory, where each
            // "app_<name>" folder is created.
            final String sAppDataDataPath = xoneApp.get().getFilesDir().getParent();
            final String[] asAssets = getAssets().list("");

            if (asAssets != null) {
                for (String s : asAssets) {
                    if (isAssetsApplicationFolder(s)) {

                        // Example: asset folder "App_Demo" gives "Demo" after the prefix check,
                        // then "demo", so the target is "<data>/app_demo"; a folder "demo" without
                        // the prefix maps to the same target.
                        sAppName = getAppNameFromFolder(s).toLowerCase();
                        if (!TextUtils.isEmpty(sAppName)) {

                            final File fileAppFolder = new File(sAppDataDataPath + "/app_" + sAppName);
                            if (!fileAppFolder.exists()) {
                                if (!fileAppFolder.mkdirs()) {
                                    throw new IOException("doInBackground(): Error, cannot create directory " +
                                            fileAppFolder.getAbsolutePath());
                                }
                            }

                            copyFilesFromAssets(s, fileAppFolder.getAbsolutePath());
                        }
                    }
                }
            }

            // Si hemos instalado ya la aplicacion "sAppName", salimos fuera de aqui
            if (!TextUtils.isEmpty(sAppName)) {
                // Tells the handler to carry on with start-up for the installed app, passing its
                // lower-cased name under "appname".
                final Message message = handler.obtainMessage();
                message.what = Utils.CONTINUE_ON_CREATE;

                final Bundle bundle = new Bundle();
                bundle.putString("appname", sAppName);

                message.setData(bundle);
                handler.sendMessage(message);

                return null;
            }

            // Fallbacks run only when no asset folder held a license file.
            xoneApp app = xoneApp.get();
            if (app.isXOneLiveEmbedded()) {
                app.startXOneLive(0);
                mainEntry mainEntryActivity = app.getMainEntry();
                if (mainEntryActivity != null) {
                    mainEntryActivity.finish();
                }
                return null;
            }

            final ArrayList<ApplicationInfo> alXOneLiveApps = xoneApp.getXOneLiveApps();
            if (alXOneLiveApps.size() > 0) {

                // Sent before the live apps are launched so the handler can report that the live
                // server is being checked.
                final Message message = handler.obtainMessage();
                message.what = mainEntry.CHECKING_LIVE_SERVER;
                handler.sendMessage(message);

                try {
                    for (ApplicationInfo liveAppInfo : alXOneLiveApps) {
                        final Intent intent = new Intent();
                        intent.setClassName(liveAppInfo.packageName, "com.pelvera.live.activities.LiveSetupActivity");
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        xoneApp.get().startActivity(intent);
                    }
                }
                catch (Exception e) {
                    // Imposible hacer nada
                }

                return null;
            }

            final IMainEntry mainEntryActivity = getMainEntryActivity();
            if (mainEntryActivity != null) {
                mainEntryActivity.showNoAppInstalled();
            }

            return null;
        }
        catch (Exception ex) {
            return ex;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread. Only values[0], the running total, is forwarded under "assetmax".
        super.onProgressUpdate(values);

        final IMainEntry mainEntryActivity = getMainEntryActivity();
        if (mainEntryActivity == null) {
            return;
        }

        if (!bIsAssetProgressDialogShown) {
            mainEntryActivity.showDialog(Utils.ASSET_PROGRESS_DIALOG);
            bIsAssetProgressDialogShown = true;
        }

        final Message message = handler.obtainMessage();
        message.what = Utils.UPDATE_ASSET_DIALOG;

        final Bundle bundle = new Bundle();
        bundle.putString("assettitle", "Copiando datos....");
        bundle.putInt("assetmax", values[0]);

        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    protected void onPostExecute(Exception e) {

        final IMainEntry mainEntryActivity = getMainEntryActivity();
        if (mainEntryActivity != null) {

            // Dismissed and removed only if onProgressUpdate opened it, which happens only when at
            // least one asset entry was processed.
            if (bIsAssetProgressDialogShown) {
                mainEntryActivity.dismissDialog(Utils.ASSET_PROGRESS_DIALOG);
                mainEntryActivity.removeDialog(Utils.ASSET_PROGRESS_DIALOG);
            }

            if (e != null) {
                // The error dialog's button closes the dialog and finishes the entry screen; if
                // the screen is already gone, the error is only printed.
                mainEntryActivity.handleError(e, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        mainEntryActivity.finish();
                    }
                });
            }
        }
        else {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private IMainEntry getMainEntryActivity() {
        // Returns null when the screen was garbage-collected or is destroyed, so callers skip all
        // UI work.
        IMainEntry mainEntryActivity = weakReferenceMainEntryActivity.get();

        if (mainEntryActivity == null) {
            return null;
        }

        if (mainEntryActivity.isDestroyedCompat()) {
            return null;
        }

        return mainEntryActivity;
    }

    private static String getAppNameFromFolder(@NonNull final String sFolder) {

        // "app_demo" gives "demo"; names without the prefix come back unchanged.
        if (sFolder.startsWith("app_")) {
            return sFolder.substring(4);
        }

        return sFolder;
    }

    private static boolean isAssetsApplicationFolder(String sFolderName)
            throws IOException {

        // True only when one entry of the folder's listing equals the license_file string; a plain
        // file lists no entries and so gives false.
        String[] asContents = getAssets().list(sFolderName);
        if (asContents != null) {

            final CharSequence sLicense = xoneApp.getContext().getText(R.string.license_file);
            for (String sAsset : asContents) {
                if (TextUtils.equals(sAsset, sLicense)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void copyFile(final String sFilename,
                                 final String sDestinationFile)
            throws IOException {

        // An existing destination file is truncated and overwritten by FileOutputStream, unless
        // handleSpecialCases has already written it.
        Utils.DebugLog(TAG, " Copying " + sFilename + " to " + sDestinationFile);

        if (handleSpecialCases(sFilename, sDestinationFile)) {
            return;
        }

        final InputStream inputStream = getAssets().open(sFilename);
        final FileOutputStream outputStream = new FileOutputStream(sDestinationFile);

        try {
            // Copies in 1 KB chunks until read returns -1; both streams are closed even if a write
            // fails.
            byte[] bBuffer = new byte[1024];
            int nLength;

            while ((nLength = inputStream.read(bBuffer)) != -1) {
                outputStream.write(bBuffer, 0, nLength);
            }
        }
        finally {
            Utils.closeSafely(outputStream, inputStream);
        }
    }

    @NonNull
    private static AssetManager getAssets() {
        return xoneApp.get().getAssets();
    }

    // Proceso especial para combinar el fichero license.ini
    // existente con el de los assets
    private static boolean handleSpecialCases(final String sAssetFile,
                                              final String sLocalFilePath) throws IOException {

        // Returns true only when the local license.ini loads, the asset's "license" value is empty
        // and the local one is not. In that case the asset's contents are saved over the local
        // file with the local license kept, and the plain copy is skipped. Example: local
        // license=ABC, asset license empty gives the asset file plus license=ABC. Otherwise it
        // returns false and copyFile overwrites the local file.
        if (TextUtils.isEmpty(sLocalFilePath)) {
            return false;
        }

        if (!sLocalFilePath.endsWith("license.ini")) {
            return false;
        }

        final File fileLicense = new File(sLocalFilePath);

        final IniFileHandler iniFileHandlerLicense = new IniFileHandler();
        // LoadFile fails when there is no local license.ini yet, as on a first install; the asset
        // is then copied as is.
        if (iniFileHandlerLicense.LoadFile(fileLicense)) {

            final IniFileHandler iniFileHandlerAsset = new IniFileHandler();

            final InputStream inputStream = getAssets().open(sAssetFile);
            try {
                iniFileHandlerAsset.LoadFile(inputStream);
            }
            finally {
                Utils.closeSafely(inputStream);
            }

            final String sLicenseValue = iniFileHandlerLicense.getValue("license");
            final String sAssetValue = iniFileHandlerAsset.getValue("license");

            if (TextUtils.isEmpty(sAssetValue)) {
                if (!TextUtils.isEmpty(sLicenseValue)) {
                    iniFileHandlerAsset.setValue("license", sLicenseValue);
                    iniFileHandlerAsset.save(fileLicense);
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isAssetsFolder(final String sAssetName) {

        InputStream stream = null;
        try {
            // Directories cannot be opened as asset streams, so any failure to open, including a
            // missing name, is treated as a folder.
            stream = getAssets().open(sAssetName);
        }
        catch (Exception e) {
            return true;
        }
        finally {
            Utils.closeSafely(stream);
        }

        return false;
    }

    private void copyFilesFromAssets(final String sAssetName,
                                     final String sRelativePath)
            throws IOException {

        // sRelativePath is the absolute target directory for this asset folder; each listed entry
        // counts one step of progress.
        final String[] asAssets = getAssets().list(sAssetName);
        if (asAssets == null) {
            return;
        }

        int nAssetsCount = asAssets.length;
        // Example: a root folder with 3 entries, one of them a folder with 2 entries, publishes
        // totals 3, 3, 3, then 5, 5.
        nMaxFilesCount += nAssetsCount;

        File fileToCreate;
        for (String sAssetFile : asAssets) {

            this.nCurrentFileCount++;
            publishProgress(nMaxFilesCount, nCurrentFileCount);

            // Es directorio? Recorremos los ficheros, si no, los copiamos
            if (isAssetsFolder(sAssetName + "/" + sAssetFile)) {

                // A "files" folder directly under an application folder goes to sStoragePath +
                // appFolder + "/files" rather than inside the private app folder; sStoragePath is
                // joined without a separator.
                if (sAssetFile.toLowerCase().equals("files") && !sAssetName.contains("/")) {
                    fileToCreate = new File(this.sStoragePath + sAssetName + "/" + sAssetFile);
                }
                else {
                    fileToCreate = new File(sRelativePath + "/" + sAssetFile);
                }

                if (!fileToCreate.exists()) {
                    if (!fileToCreate.mkdirs()) {
                        throw new IOException("copyFilesFromAssets(): Error, cannot create directory " +
                                fileToCreate.getAbsolutePath());
                    }
                }

                // Recurses with the extended asset path; deeper "files" folders keep mirroring
                // under sRelativePath.
                copyFilesFromAssets(sAssetName + "/" + sAssetFile, fileToCreate.getAbsolutePath());
            }
            else {

                // Si es un fichero de video, lo instalamos en sStoragePath sin mirar el sPath relativo
                final String sFileLowerCase = sAssetFile.toLowerCase();
                // Top-level .3gp and .mp4 files go to sStoragePath + appFolder; videos in
                // subfolders follow the normal mirrored path.
                if ((sFileLowerCase.endsWith(".3gp") || sFileLowerCase.endsWith(".mp4")) &&
                        !sAssetName.contains("/")) {

                    fileToCreate = new File(this.sStoragePath + sAssetName);
                    if (!fileToCreate.exists()) {
                        if (!fileToCreate.mkdirs()) {
                            throw new IOException("copyFilesFromAssets(): Error, cannot create directory " +
                                    fileToCreate.getAbsolutePath());
                        }
                    }

                    copyFile(sAssetName + "/" + sAssetFile,
                             fileToCreate.getAbsolutePath() + "/" + sAssetFile);
                }
                else {
                    copyFile(sAssetName + "/" + sAssetFile, sRelativePath + "/" + sAssetFile);
                }
            }
        }
    }
}
