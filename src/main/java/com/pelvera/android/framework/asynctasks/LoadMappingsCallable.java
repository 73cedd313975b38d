/*
 * Loads the app's mapping configuration on a background thread and applies the settings of its app
 * node to the application singleton. call() picks mappings.xne (compiler version 2) or falls back
 * to mappings.xml (version 1), and checks that the file or its ".sec" encrypted form exists. It
 * then opens the file together with an optional app.xml, hands both streams to the app data's
 * LoadConfigFile, and passes the resulting document to loadAppNodeConfigValues. If no entry point
 * results, it queues a wizard task and waits for it. The app data is held weakly, so call() does
 * nothing once it has been collected.
 */
package com.pelvera.android.framework.asynctasks;

import android.Manifest;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class LoadMappingsCallable implements Callable<Void> {
    private static final String TAG = LoadMappingsCallable.class.getSimpleName();

    private final WeakReference<IXoneApp> weakReferenceAppData;
    private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

    public LoadMappingsCallable(@NonNull IXoneApp data, @Nullable WeakReference<LoadAppActivity> loadAppActivity) {
        weakReferenceAppData = new WeakReference<>(data);
        // The activity reference is stored as given and may be null; loadAppNodeConfigValues
        // checks for that before dereferencing it.
        weakReferenceLoadAppActivity = loadAppActivity;
    }

    @Nullable
    private IXoneApp getAppData() {
        return weakReferenceAppData.get();
    }

    @Override
    public Void call() throws LoadMappingsException {
        // Naming the worker thread after this class makes its work identifiable in thread dumps
        // and logs.
        Thread.currentThread().setName(TAG);

        try {
            xoneApp appContext = xoneApp.get();
            IXoneApp appData = getAppData();

            // If the app data has already been garbage-collected there is nothing to configure, so
            // the task completes normally without loading anything.
            if (appData == null)
                return null;

            // The compiled form is tried first; when mappings.xne is absent (FileExist also
            // considers the encryption flag), the name and compiler version switch to mappings.xml
            // and 1.
            String filename = "mappings.xne";
            int nXMLCompilerVersion = 2;
            LoadAppActivity.sendLoadAppMessage(R.string.loadingfiles);

            if (! xoneApp.get().FileExist(filename, appData.isEncryptFiles())) {
                filename = "mappings.xml";
                nXMLCompilerVersion = 1;
            }

            // A ".sec" sibling of the chosen file, resolved through the locale-aware path, marks
            // the mappings as encrypted; for example, if mappings.xml.sec exists, encryption is
            // set to true and the plain-file check below is skipped.
            boolean bCryptMappingPath = new File(LocalizationUtils.getLocaleFileName(appContext, appContext.getFormatPathFile(filename + ".sec"), appContext.useTranslation())).exists();
            appData.setIsEncrypt(bCryptMappingPath);

            // check if main mappings file exists.
            if ( !bCryptMappingPath && (!new File(LocalizationUtils.getLocaleFileName(appContext, appContext.getFormatPathFile(filename), appContext.useTranslation())).exists()   )) {
                // Reached only when neither the plain file nor its ".sec" form exists at the
                // localized path.
                throw new LoadMappingsException(xoneApp.get().getString(R.string.mappings_file_not_found));
            }

            // Both streams start null, so the finally block receives null for any stream that was
            // never opened, including when an exception is thrown midway.
            InputStream appInputStream = null;
            InputStream mappingsStream = null;
            try {
                // app.xml file is optional
                if (new File(LocalizationUtils.getLocaleFileName(appContext, appContext.getFormatPathFile("app.xml" + (appData.isEncryptFiles() ? ".sec" : "")), appContext.useTranslation())).exists()) {
                    // When app.xml is absent, appInputStream stays null and LoadConfigFile
                    // receives null for it.
                    appInputStream = appContext.LoadFile("app.xml", appData.isEncryptFiles());
                }

                // An empty mappings file is rejected before parsing with a specific message,
                // instead of failing inside the XML loader.
                if (new File(appContext.getIncludeFilePath(filename, appData.isEncryptFiles())).length() == 0)
                    throw new LoadMappingsException("File mappings.xml is malformed, file size is 0 bytes");

                mappingsStream = appContext.LoadFile(filename, appData.isEncryptFiles());
                IXmlDocument appRepos = appData.LoadConfigFile(appContext.getExecutionPath(), appInputStream, mappingsStream, appContext.useTranslation(), nXMLCompilerVersion);
                Utils.createNoMediaFile(appContext, appContext.getAppName(), appContext.getExecutionPath());
                // The loading activity's reference is forwarded so the configured screen
                // orientation can also be applied to the loading screen.
                loadAppNodeConfigValues(weakReferenceLoadAppActivity, appRepos, appData.getAppNode());
            } finally {
                Utils.closeSafely(mappingsStream, appInputStream);
            }

            LoadAppActivity.sendLoadAppMessage(R.string.finished);

            // if an entry point is not defined, try to show the wizard.
            if (TextUtils.isEmpty(appData.getEntryPointCollection(appData.GetCurrentVisualConditions()))) {
                Future<Void> appWizardCallableFuture = LoadAppAsyncTask.addNewTask(new LoadAppWizardCallable());
                // Blocking keeps this callable from completing until the wizard callable has
                // finished, and rethrows its failure so a LoadAppWizardException reaches whoever
                // waits on this task.
                blockUntilFinished(appWizardCallableFuture);
            }
        } catch (LoadMappingsException | LoadAppWizardException ex) {
            throw ex;
        } catch (Throwable th) {
            throw new LoadMappingsException(th);
        }

        return null;
    }

    /**
     * Waits for the task to finish and rethrows the original cause if it failed.
     */
    private void blockUntilFinished(@NonNull Future<Void> future) throws Throwable {
        try {
            future.get();
        } catch (ExecutionException ex) {
            // The original failure is unwrapped; if the ExecutionException carries no cause, the
            // wrapper itself is rethrown so the failure is not lost.
            Throwable realThrowable = ex.getCause();
            if (realThrowable != null)
                throw realThrowable;
            else
                throw ex;
        }
    }

    /**
     * Copies attributes of the app node into the application singleton and the app data, mostly
     * with a default when an attribute is absent. It does nothing when docMappings is null;
     * otherwise a missing root node, app node or app data raises a NullPointerException. The app
     * data used here comes from appContext.appData(), not from a caller's reference.
     */
    public static void loadAppNodeConfigValues(WeakReference<LoadAppActivity> weakReferenceLoadAppActivity, IXmlDocument docMappings, IXmlNode NodeMapping) {
        xoneApp appContext = xoneApp.get();
        IXoneApp appData = appContext.appData();
        String name = null;
        if (docMappings != null) {
            if (docMappings.getRootNode() == null) {
                throw new NullPointerException("Cannot find mappings root node");
            }

            if (NodeMapping == null) {
                throw new NullPointerException("Cannot find <app> root node");
            }

            if (appData == null) {
                throw new NullPointerException("AppData is null");
            }

            // CustomLog.nLogLevel is static, so the log level read here, falling back to 6,
            // applies to all logging afterwards.
            CustomLog.nLogLevel = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(NodeMapping, "loglevel"), 6);

            appContext.setAppTheme(XmlUtils.GetNodeAttr(NodeMapping, "theme", ""));
            // debug-socket is read without a default, and ParseBoolValue is given true as its
            // fallback.
            appContext.setDebugSocket(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "debug-socket"), true));

            appContext.setCompanyColor(XmlUtils.GetNodeAttr(NodeMapping, "companycolor", "#FFB22C1B"));
            appContext.setDefaultForecolor(XmlUtils.GetNodeAttr(NodeMapping, "forecolor", "#FF000000"));
            appContext.setCompanyExtraColor(XmlUtils.GetNodeAttr(NodeMapping, "companyextracolor", ""));
            appContext.setCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "compatibility-mode", "false"), false));
            appContext.setEmsCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "labelwidth-fieldsize-compatibility-mode", "false"), false));
            appContext.setScaleFontsize(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "scale-fontsize", "false"), false));

            name = XmlUtils.GetNodeAttr(NodeMapping, "entry-point", null);
            // Both the attribute value and an entry-point child node are handed over, and either
            // may be null when the mappings omit it.
            appData.addEntryPointCollection(NodeMapping.SelectSingleNode("entry-point"), name);
            name = XmlUtils.GetNodeAttr(NodeMapping, "entry-point-mode", "edit");
            appContext.setEntryPointMode(name);

            name = XmlUtils.GetNodeAttr(NodeMapping, "login-coll", null);
            appData.addLoginCollection(NodeMapping.SelectSingleNode("login-coll"), name);

            appContext.setDeletecacheonexit(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "delete-cache-media-onexit", "false"), false));

            appContext.setAutologon(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "autologon", "false"), false));
            appContext.setAppVersion(XmlUtils.GetNodeAttr(NodeMapping, "version", "1.0"));
            appContext.setRefreshMode(XmlUtils.GetNodeAttr(NodeMapping, "refresh-mode", "manual"));
            appData.setGlobalMacro("##VERSION##", appContext.getAppVersion());

            // The ICCID and DEVICEID macros are set only when READ_PHONE_STATE is granted;
            // otherwise they are not touched here.
            if (PermissionManager.isPermissionGrantedFullCheck(appContext, Manifest.permission.READ_PHONE_STATE)) {
                appData.setGlobalMacro("##ICCID##", StringUtils.SafeToString(Utils.getSimSerialNumber(appContext), ""));
                appData.setGlobalMacro("##DEVICEID##", Utils.getDeviceId(appContext));
            }

            appData.setReplicaDebugMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "replica-debug", "false"), false));
            appData.setCharWidthCompatiblity(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "charwidth-compatibility", "false"), false));
            appData.setTabsMode(NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(NodeMapping, "tabs-mode", "0"), 0));
            appContext.setScreenOrientation(XmlUtils.GetNodeAttr(NodeMapping, "screen-orientation", "sensor"));

            // The loading activity may be null or already collected, in which case only the main
            // entry gets the orientation.
            LoadAppActivity loadAppActivity = weakReferenceLoadAppActivity != null ? weakReferenceLoadAppActivity.get() : null;
            if (loadAppActivity != null) {
                ControlsUtils.setScreenOrientation(loadAppActivity, xoneApp.get().getScreenOrientation());
            }
            ControlsUtils.setScreenOrientation(xoneApp.get().getMainEntry(), xoneApp.get().getScreenOrientation());

            // -1 is used for a missing width or height.
            appContext.setBaseResolution(
                    NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(NodeMapping, "resolution-width", null), -1),
                    NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(NodeMapping, "resolution-height", null), -1));

            name = XmlUtils.GetNodeAttr(NodeMapping, "load-imgbk", null);
            appContext.setLoadImgBK(name);

            appContext.setLoadWait(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "load-wait", "true"), true));

            name = XmlUtils.GetNodeAttr(NodeMapping, "gps-service-version");
            appContext.setGpsServiceVersion(StringUtils.SafeToString(name, "v2"));

            appContext.setIsHoneywellScannerEnabled(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(NodeMapping, "use-honeywell-scanner-integration", "true"), true));

            // The foreground service and watchdog are stopped first and restarted only when their
            // flag is set, so reloading with a flag switched off leaves them stopped;
            // Boolean.parseBoolean treats a missing attribute as false.
            AppForegroundService.stopAppForegroundService();
            if (Boolean.parseBoolean(XmlUtils.GetNodeAttr(NodeMapping, "application-max-priority"))) {
                AppForegroundService.startAppForegroundService(XmlUtils.GetNodeAttr(NodeMapping, "application-notification-title"),
                        XmlUtils.GetNodeAttr(NodeMapping, "application-notification-text"));
            }

            WatchDogService.stopWatchdog();
            if (Boolean.parseBoolean(XmlUtils.GetNodeAttr(NodeMapping, "enable-watchdog")))
                WatchDogService.startWatchdog();
        }
    }
}
