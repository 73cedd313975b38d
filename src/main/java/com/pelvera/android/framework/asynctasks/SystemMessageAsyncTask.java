/*
 * Runs the application's sys-message script node on the company object in the background. The node
 * receives a code, the message text and a LiveSecureProvisioningResponse built from the database,
 * package, receiver, app and task values. The constructor resolves the company and the node on the
 * calling thread, and doInBackground does anything only when both were found, which canBeRun
 * reports. A script failure whose app error text contains ##EXITAPP## quits the app; other
 * failures reach onPostExecute and are shown as a toast.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.LiveSecureProvisioningResponse;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;

public class SystemMessageAsyncTask extends AsyncTask<Void, Void, Exception>
{
    private final static String TAG = "SystemMessageAsyncTask";
    private final static String NODE_SYS_MESSAGE = "sys-message";

    /**
     * company and sysMessageNode are resolved once in the constructor; if either is left null, the
     * task does nothing.
     */
    private IXoneObject company = null;
    private IXmlNode sysMessageNode = null;

    private final int nCode;
    private final CharSequence sMessage;
    private final String sDatabasePath;
    private final String sLivePackageName;
    private final String sLiveReceiver;
    private final String sAppName;
    private final String sIdTask;

    public SystemMessageAsyncTask(int nCode,
                                  CharSequence sMessage,
                                  String sDatabasePath,
                                  String sLivePackageName,
                                  String sLiveReceiver,
                                  String sAppName,
                                  String sIdTask)
    {
        this.nCode = nCode;
        this.sMessage = sMessage;
        this.sDatabasePath = sDatabasePath;
        this.sLivePackageName = sLivePackageName;
        this.sLiveReceiver = sLiveReceiver;
        this.sAppName = sAppName;
        this.sIdTask = sIdTask;

        // Each early return leaves company or sysMessageNode null, which makes canBeRun false.
        final IXoneApp iApp = xoneApp.get().appData();
        if (iApp == null)
            return;

        company = iApp.getCompany();
        if (company == null)
        {
            DebugLog("Company not found");

            return;
        }

        sysMessageNode = company.getOwnerCollection().GetNode(NODE_SYS_MESSAGE);
        if (sysMessageNode == null)
        {
            DebugLog("Message received, no sys-message node defined in application. Code: " + nCode + " Message: " + sMessage);
        }
    }

    @Override
    protected Exception doInBackground(Void... params)
    {
        Thread.currentThread().setName(TAG);

        // Returning null here means onPostExecute shows nothing for a skipped task.
        if (!canBeRun())
            return null;

        try
        {
            final LiveSecureProvisioningResponse rsp = new LiveSecureProvisioningResponse((IScriptRuntime) xoneApp.getAppData(), sDatabasePath, sLivePackageName, sLiveReceiver, sAppName, sIdTask);
            company.ExecuteNode(sysMessageNode, new Object[]{nCode, sMessage, rsp});
        }
        catch (Exception ex)
        {
            // A handled ##EXITAPP## returns null, so no toast follows the quit.
            if (handleErrors())
                return null;

            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception exception)
    {
        // A null result covers success, skipped runs and handled exits alike.
        if (exception == null)
            return;

        exception.printStackTrace();

        // Solo mostraremos mensaje y similares si no regresa de onSysMessage de forma correcta
        final String sMessage = Utils.getThrowableMessage(exception);
        Utils.showToast(xoneApp.get(), sMessage);
    }

    public boolean canBeRun()
    {
        return (company != null && sysMessageNode != null);
    }

    public int getCode()
    {
        return nCode;
    }

    /**
     * Only the ##EXITAPP## macro is acted on. It returns true after quitApp, and false when there
     * is no main entry, in which case the exception is still reported.
     */
    private boolean handleErrors()
    {
        final xoneApp thisApp = xoneApp.get();

        IXoneApp iApp = xoneApp.getAppData();
        if (iApp == null)
            return false;

        IXoneError iXError = iApp.getError();
        if (iXError == null)
            return false;

        String sError = iXError.getDescription();
        if (TextUtils.isEmpty(sError))
            return false;

        if (sError.contains("##EXITAPP##"))
        {
            thisApp.setExitApp(true);
            final mainEntry mainEntry = thisApp.getMainEntry();
            if (mainEntry == null)
                return false;

            mainEntry.quitApp(true);

            return true;
        }

        return false;
    }

    /**
     * Empty messages are skipped and not logged.
     */
    private void DebugLog(CharSequence sMessage)
    {
        if (TextUtils.isEmpty(sMessage))
            return;

        Utils.DebugLog(TAG, sMessage);
    }

    /**
     * The serial executor makes system messages run one at a time in the order they were started.
     */
    public void start()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            execute();
    }
}
