/*
 * Loads the application in the background without any screen of its own. It reads the license
 * file, initialises the master data, and loads the mappings and the database in parallel. If the
 * task was started for recovery, for a message or with a notification intent, it then runs the
 * matching script node on the first company object. doInBackground drives this flow, and each doOn
 * helper checks that its node exists on the company's collection before executing it. Script
 * failures go to handleOnRecoveryErrors, and every other failure is returned as the task's
 * Throwable result instead of being thrown.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Future;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class SilentLoadAppAsyncTask extends LoadAppAsyncTask
{
    /**
     * Set by the constructor and never changed; together with intentBundle, these choose which
     * script nodes doInBackground runs after loading.
     */
    private final boolean bExecuteOnRecovery;
    private final boolean bExecuteOnMessage;
    private final Bundle intentBundle;

    public SilentLoadAppAsyncTask(boolean bExecuteOnRecovery, boolean bExecuteOnMessage, Bundle intentBundle)
    {
        this.bExecuteOnRecovery = bExecuteOnRecovery;
        this.bExecuteOnMessage = bExecuteOnMessage;
        this.intentBundle = intentBundle;
    }

    /**
     * Returns true only when the onrecovery script threw and handleOnRecoveryErrors handled the
     * resulting macro. A missing node or a script that completes normally both return false, so
     * the caller still runs the normal login process.
     */
    private boolean doOnRecovery(IXoneObject dataobj, Bundle bundle)
    {
        if (dataobj.getOwnerCollection().GetNode("onrecovery") == null)
        {
            Utils.DebugLog("XoneAndroidFramework", "Application resetted, no onrecovery node available. Proceeding with normal login method");

            return false;
        }

        try
        {
            dataobj.ExecuteNode("onrecovery", getParameters(bundle));
        }
        catch (Exception ex)
        {
            boolean bHandled = handleOnRecoveryErrors(dataobj);
            if (!bHandled)
            {
                ex.printStackTrace();
            }

            return bHandled;
        }

        return false;
    }

    /**
     * Builds the script arguments. A notification id switches to the three-value form {id, reply,
     * parameters}; otherwise the whole bundle is wrapped. For example, with notificationId absent
     * and notificationButtonId 7 the result is {7, reply, parameters}, while a bundle with neither
     * key gives a single ScriptBundleWrapper.
     */
    private Object[] getParameters(Bundle bundle)
    {
        // A null bundle is still wrapped, so the script always receives exactly one argument in
        // this case.
        if (bundle == null)
            return new Object[]{new ScriptBundleWrapper((Bundle) null)};

        int nIdLocalNotification = BundleUtils.SafeGetInteger(bundle, "notificationId", -1);
        // -1 is the default returned for a missing key, so the button id is consulted only when
        // notificationId is absent.
        if (nIdLocalNotification == -1)
        {
            nIdLocalNotification = BundleUtils.SafeGetInteger(bundle, "notificationButtonId", -1);
        }

        String sNotificationButtonReply = BundleUtils.SafeGetString(bundle, "notificationButtonReply", null);
        String sNotificationParameters = BundleUtils.SafeGetString(bundle, "notificationParameters", null);


        if (nIdLocalNotification != -1)
            return new Object[]{nIdLocalNotification, sNotificationButtonReply, sNotificationParameters};

        return new Object[]{new ScriptBundleWrapper(bundle)};
    }

    /**
     * Unlike onrecovery, the bundle is always passed wrapped, with no notification parsing. The
     * result of the error handler is ignored here because the caller does not branch on it.
     */
    private void doOnMessage(IXoneObject dataobj, Bundle bundle)
    {
        if (dataobj.getOwnerCollection().GetNode("onmessage") == null)
        {
            Utils.DebugLog("XoneAndroidFramework", "Application resetted, no onmessage node available.");

            return;
        }

        try
        {
            dataobj.ExecuteNode("onmessage", new Object[]{new ScriptBundleWrapper(bundle)});
        }
        catch (Exception ex)
        {
            if (!handleOnRecoveryErrors(dataobj))
                ex.printStackTrace();
        }
    }

    /**
     * Uses the intentBundle field rather than a parameter, so it sees the same bundle given to the
     * constructor.
     */
    private void doOnPushNotificationClick(IXoneObject dataobj)
    {
        if (dataobj.getOwnerCollection().GetNode("onpushnotificationclick") == null)
        {
            Utils.DebugLog("XoneAndroidFramework", "Application resetted, no onpushnotificationclick node available. Proceeding with normal login method");

            return;
        }

        try
        {
            dataobj.ExecuteNode("onpushnotificationclick", new Object[]{new ScriptBundleWrapper(intentBundle)});
        }
        catch (Exception ex)
        {
            if (!handleOnRecoveryErrors(dataobj))
                ex.printStackTrace();
        }
    }

    /**
     * Returns the text after the first comma. "a,b" gives "b", "a,b,c" gives "b", "a" gives "",
     * and null gives null. String.split drops trailing empty strings, so "a," splits into one
     * element and also gives "".
     */
    private String getSplitParameter(String sFulLString)
    {
        if (sFulLString == null)
            return null;

        String[] newUsers = sFulLString.split(",");

        if (newUsers.length == 1)
            return "";

        return newUsers[1];
    }

    /**
     * Reads the script error text and acts on control macros: ##LOGIN_START## logs in again with
     * the new credentials, and ##EXIT##/##EXITAPP## quits. Returns true only when a login path
     * finished showing the entry point or, failing, quit the app.
     */
    private boolean handleOnRecoveryErrors(IXoneObject dataObj)
    {
        mainEntry entryPoint;
        IXoneApp iApp = xoneApp.getAppData();

        if (iApp == null)
            return false;

        IXoneError iError = iApp.getError();
        if (iError == null)
            return false;

        String sError = iError.getDescription();

        if (StringUtils.IsEmptyString(sError))
            return false;

        if (sError.contains("##LOGIN_START##"))
        {
            // The new user and password variables are read in "x,y" form, and only the second
            // field is used as the credential.
            String sNewUser = getSplitParameter((String) dataObj.getVariables("##LOGIN_NEWUSER##"));
            String sNewPass = getSplitParameter((String) dataObj.getVariables("##LOGIN_NEWPASS##"));

            try
            {
                // A null result from LogonUser counts as a failed login: the exit flag is set and
                // the app quits, returning true once quitApp has been called.
                if (iApp.LogonUser(sNewUser, sNewPass, getString(R.string.usererror)) == null)
                {
                    xoneApp.get().setExitApp(true);
                    entryPoint = xoneApp.get().getMainEntry();

                    if (entryPoint == null)
                        return false;

                    entryPoint.quitApp(true);
                    return true;
                }
                else
                {
                    try
                    {
                        // The after-recovery-login node runs only after a successful logon. If it
                        // fails, the failure is only logged and the menu is still shown.
                        dataObj.ExecuteNode("after-recovery-login");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Login succeeded; the menu or wizard is shown once, after this try block.
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                xoneApp.get().setExitApp(true);
                entryPoint = xoneApp.get().getMainEntry();

                if (entryPoint == null)
                    return false;

                entryPoint.quitApp(true);
                return true;
            }
            // Reached only after a successful login.
            xoneApp.get().bLoginFinished = true;
            entryPoint = xoneApp.get().getMainEntry();
            // With no main entry there is nothing to show, but the successful login still counts
            // as handled.
            if (entryPoint == null)
                return true;

            try
            {
                // If the main menu initialises, the entry point is shown; otherwise the
                // application wizard is shown instead.
                if (entryPoint.doInitMainMenu())
                    entryPoint.doShowEntryPoint();
                else
                    entryPoint.doShowAppWizard();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                return false;
            }

            return true;

        }
        else if (sError.contains("##EXIT##") || sError.contains("##EXITAPP##"))
        {
            // Sets the exit flag and quits through the main entry; this branch then falls through
            // to return false.
            xoneApp.get().setExitApp(true);
            entryPoint = xoneApp.get().getMainEntry();

            if (entryPoint == null)
                return false;

            entryPoint.quitApp(true);
        }

        return false;
    }

    @Override
    protected Throwable doInBackground(Void... params)
    {
        // Names the worker thread so it can be identified in thread dumps and logs.
        Thread.currentThread().setName("SilentLoadAppAsyncTask");

        try
        {
            xoneApp thisApp = xoneApp.get();
            IXoneApp iApp = xoneApp.getAppData();
            // Thrown inside the try, so it is caught below and returned as the task result.
            if (iApp == null)
                throw new NullPointerException("AppData is not loaded yet");

            // We load dates as yyyy/mm/dd (ymd)
            iApp.setDatemask("ymd");

            // Initial license
            final File licenseFile = new File(LocalizationUtils.getLocaleFileName(thisApp, thisApp.getExecutionPath() + "license.ini", thisApp.useTranslation()));
            // If the license file is missing, debug builds copy the bundled default license into
            // place before the file is checked again.
            if (!licenseFile.isFile())
            {
                if (Utils.isDebuggable(thisApp))
                    Utils.copyRawResource(thisApp, R.raw.default_license, licenseFile);

                if (!licenseFile.isFile())
                    throw new FileNotFoundException(getString(R.string.errorloadinglicensefilenotfound));
            }

            IniFileHandler iniMasterData = new IniFileHandler(licenseFile);

            // Sin licencia, arrancamos el replicador
            final String sMasterData = iniMasterData.getValue("License");
            // An empty License value starts the replicator, but loading still continues to
            // InitMasterData.
            if (TextUtils.isEmpty(sMasterData))
            {
                Utils.startReplicator(thisApp, "NormalLoadAppAsyncTask", null, null);
            }

            // -1 and -2 are turned into distinct errors; any other value lets loading continue.
            int nResult = iApp.InitMasterData(iniMasterData);
            if (nResult == -1)
            {
                throw new IOException(getString(R.string.errorloadinglicense));
            }
            else if (nResult == -2)
            {
                throw new IllegalArgumentException(getString(R.string.errorloadinglicenseincorrectlicensenumberlength));
            }

            // Both futures are submitted before either is awaited, so mappings and database load
            // concurrently. They are awaited in order, and the first failure is returned as the
            // result.
            final Future loadMappingsFuture = addNewTask(new LoadMappingsCallable(iApp, null));

            final Future loadDatabaseFuture = addNewTask(new LoadDatabaseCallable(thisApp, iApp));

            try
            {
                blockUntilFinished(loadMappingsFuture);
            }
            catch (Throwable task)
            {
                return task;
            }

            try
            {
                blockUntilFinished(loadDatabaseFuture);
            }
            catch (Throwable task)
            {
                return task;
            }

            // A plain load with no recovery, message or intent ends here, once the data is loaded.
            if (!bExecuteOnRecovery && !bExecuteOnMessage && intentBundle == null)
                return null;

            IXoneCollection colXone = iApp.GetCollection("Empresas");
            if (colXone == null)
            {
                Utils.DebugLog("XoneAndroidFramework", "Application resetted, collection Empresas not found. Proceeding with normal login method");

                return null;
            }

            // LoadAll must run first, because getCount and get(0) only see objects that have been
            // loaded.
            colXone.LoadAll();
            if (colXone.getCount() <= 0)
            {
                Utils.DebugLog("XoneAndroidFramework", "Application resetted, no company found. Proceeding with normal login method");

                return null;
            }
            IXoneObject dataobj = colXone.get(0);

            if (dataobj == null)
            {
                Utils.DebugLog("XoneAndroidFramework", "Application resetted, company object not found. Proceeding with normal login method");

                return null;
            }

            // The normal login is skipped only when doOnRecovery reports that its macro handling
            // already logged in or quit.
            boolean bDoLoginProcess = true;

            if (bExecuteOnRecovery)
            {
                bDoLoginProcess = !doOnRecovery(dataobj, intentBundle);
            }

            if (bDoLoginProcess)
            {
                final mainEntry entryPoint = xoneApp.get().getMainEntry();
                if (entryPoint == null)
                    return null;

                entryPoint.doLoginProcess();
            }

            if (bExecuteOnMessage)
            {
                doOnMessage(dataobj, intentBundle);
            }

            // A push-notification click is dispatched only when the task was not started for a
            // message, so a message bundle never also fires onpushnotificationclick.
            if (!bExecuteOnMessage && intentBundle != null)
            {
                doOnPushNotificationClick(dataobj);
            }
        }
        catch (Exception ex)
        {
            // Any exception, including the ones thrown above, becomes the task result instead of
            // propagating.
            return ex;
        }


        return null;
    }
}
