/*
 * Runs the "selecteditem" node of a data object and acts on what the node leaves behind.
 * onPreExecute reads the node's refresh settings and may refresh chosen properties at once.
 * doInBackground executes the node and hands any result object to the activity. Otherwise it turns
 * the error description's markers into exits, a login start or an error report. It then asks the
 * handler to refresh the view unless an exit happened or refresh was turned off. The bExit and
 * bRefresh flags carry these decisions between steps, and dispose drops the held references after
 * the task finishes or is cancelled.
 */
package com.pelvera.maps.asynctasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class ExecuteSelectedItemNodeAsyncTask extends AsyncTask<Void, Void, Void> implements IDisposable {

    private static final String TAG = "ExecuteSelectedItemNodeAsyncTask";

    private WeakReference<IXoneActivity> activityWeakReference;

    private IXoneObject objItem;
    private Handler handler;
    /**
     * Set by HandleErrors when an exit, app-exit or login marker is seen; when true it blocks the
     * final refresh message.
     */
    private Boolean bExit;
    /**
     * Starts true; the node's refresh attribute and a -666 error number can turn it off.
     */
    private boolean bRefresh = true;

    private IXoneAndroidApp app;


    public ExecuteSelectedItemNodeAsyncTask(
            IXoneAndroidApp app,
            WeakReference<IXoneActivity> activityWeakReference,
            IXoneObject objItem,
            Handler handler
    ) {
        this.app = app;
        this.activityWeakReference = activityWeakReference;
        this.objItem = objItem;
        this.handler = handler;
        bExit = false;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        bRefresh = true;
        // Without a selecteditem node, bRefresh stays true and no partial refresh happens.
        final IXmlNode edcard = objItem.GetNode("selecteditem");

        if (edcard == null) {
            return;
        }

        // Parsed with true as the fallback value.
        bRefresh = StringUtils.ParseBoolValue(edcard.getAttrValue("refresh"), true);

        // When refresh-prop names properties, only those are refreshed on the activity here,
        // before the node has run.
        final HashSet<String> refreshFields = Utils.getRefreshFields(edcard.getAttrValue("refresh-prop"), false);

        if (refreshFields != null && refreshFields.size() > 0) {
            //Refrescar sólo las propiedades indicadas en refresh-prop
            if (getXOneActivity() != null) {
                getXOneActivity().Refresh(true, refreshFields);
            }
        }
    }


    /**
     * Null when no reference was passed, after dispose has cleared it, or once the activity is
     * collected; callers check it again before each use.
     */
    public IXoneActivity getXOneActivity() {
        if (activityWeakReference == null) {
            return null;
        }

        return activityWeakReference.get();
    }


    @Override
    protected Void doInBackground(Void... aVoid) {
        Thread.currentThread().setName(TAG);

        if (app.appData() != null && objItem != null) {
            try {

                //Execute the select item node
                objItem.ExecuteNode("selecteditem");

                // The node leaves its result on the owner app's value stack. A non-null value is
                // cast to XoneDataObject, and a value of another type throws ClassCastException,
                // which is handled in the catch below.
                final Object ouputData = objItem.getOwnerApp().PopValue();

                //Manage specific results
                if (ouputData != null) {
                    final XoneDataObject customObject = ((XoneDataObject)ouputData);

                    //Pass the returned object to the activity
                    if (objItem.getOwnerApp().getPushExit()) {
                        // With push-exit set, the object is passed with mode 1, and the flag is
                        // reset so later runs do not exit. The edit view then closes with the
                        // activity's result code. In both branches the method returns before the
                        // refresh step.
                        if (getXOneActivity() != null) {
                            getXOneActivity().editCustomObject(customObject, 1);
                        }

                        //Exit the edit view
                        objItem.getOwnerApp().setPushExit(false);

                        if (getXOneActivity() != null) {
                            getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                        }
                    }
                    else {
                        if (getXOneActivity() != null) {
                            getXOneActivity().editCustomObject(customObject);
                        }
                    }

                    //Return from the function
                    return null;
                }
                else {
                    // Check if there are results or errors from the DataObject
                    if (objItem.getOwnerApp().getError() != null) {
                        // The error is treated by the HandleErrors method()
                        HandleErrors(null);
                    }
                }
            }
            catch (Exception ex) {
                // A -666 error number suppresses the later refresh; the error itself is then
                // handled like any other.
                if (isAppDataError()) {
                    if (app.appData().getError().getNumber() == -666) {
                        bRefresh = false;
                    }
                }

                HandleErrors(ex);
            }

            //If the bExit is not true and bRefresh action, ask the handler to refresh the view
            if (!bExit && bRefresh) {
                // The hasMessages check keeps at most one REFRESH_VIEW pending, so repeated
                // selections do not queue extra refreshes.
                if (handler != null && !handler.hasMessages(Utils.REFRESH_VIEW)) {
                    final Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
                    msg.what = Utils.REFRESH_VIEW;
                    handler.sendMessage(msg);
                }
            }
        }

        return null;
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        finishTheTask();
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        finishTheTask();
    }


    public void finishTheTask() {
        dispose();
    }


    /**
     * Any exception while reading the error is swallowed and counted as no error.
     */
    private boolean isAppDataError() {
        boolean hasError = false;

        try {
            if (app.appData() != null) {
                if (app.appData().getError() != null) {
                    hasError = true;
                }
            }
        }
        catch (Exception ex) {
        }

        return hasError;
    }


    /**
     * Returns the name inside the first parentheses after "executenode". The macro is matched
     * ignoring case, but the name keeps its case. For example, "ExecuteNode(doSave)" gives
     * macroPos 0, "(" at 11 and ")" at 18, and returns "doSave". Input without the macro, without
     * both parentheses, or with empty parentheses comes back unchanged. Empty input returns null,
     * and so does an exception, which is also printed.
     */
    public static String getNodeName(String nodeName) {
        if (TextUtils.isEmpty(nodeName)) {
            return null;
        }

        try {
            final String macro = "executenode";
            final int macroPos = nodeName.toLowerCase().indexOf(macro);

            if (macroPos >= 0) {
                final int openParentheses = nodeName.indexOf("(", macroPos);
                final int closeParentheses = nodeName.indexOf(")", openParentheses);

                if (openParentheses > 10 && openParentheses < closeParentheses) {
                    final String innerName = nodeName.substring(openParentheses + 1, closeParentheses);
                    if (!StringUtils.IsEmptyString(innerName))
                        return innerName;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return nodeName;
    }


    /**
     * Does nothing unless the app data holds an error. The description is checked for ##EXIT## or
     * ##END## first, then ##EXITAPP##, then ##LOGIN_START##, so text with several markers takes
     * the first matching branch. Other text is reported through ErrorsJobs with the handler.
     * Whenever the description is non-empty, the error is cleared afterwards. An empty description
     * with an exception reports the exception instead and leaves the error in place.
     */
    private void HandleErrors(Exception ex) {
        if (app.appData() == null || app.appData().getError() == null) {
            return;
        }

        // Check if there is an error message
        final String strErrorMessage = app.appData().getError().getDescription();

        if (!StringUtils.IsEmptyString(strErrorMessage)) {
            if (strErrorMessage.contains("##EXIT##") || strErrorMessage.contains("##END##")) {
                //Exit the EditView
                if (strErrorMessage.contains("##STARTREPLICA##")) {
                    //Start the replicator
                    if (getXOneActivity() != null) {
                        getXOneActivity().startReplicator();
                    }
                }

                bExit = true;

                if (getXOneActivity() != null) {
                    //Check the requestCode action
                    final int nRequestCode = getXOneActivity().getIntent().getIntExtra("requestCode", -1);

                    if (nRequestCode == Utils.ACTIVITY_ENTRY_POINT
                            || nRequestCode == Utils.ACTIVITY_CUSTOM_LOGIN) {
                        //Exit the application
                        app.setExitApp(true);
                        invokeQuitApp();
                    }
                    else {
                        getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                    }
                }
            }
            else if (strErrorMessage.contains("##EXITAPP##")) {
                // When ##STARTREPLICA## also appears, the replicator is started before the app is
                // told to exit.
                if (strErrorMessage.contains("##STARTREPLICA##")) {
                    //Start the replicator
                    if (getXOneActivity() != null) {
                        getXOneActivity().startReplicator();
                    }
                }

                bExit = true;

                //Exit the app from the current activity
                app.setExitApp(true);
                invokeQuitApp();
            }
            else if (strErrorMessage.contains("##LOGIN_START##")) {
                bExit = true;

                MacroTools.handleLoginStartMacro(objItem, strErrorMessage, getXOneActivity());
            }
            else {
                // Errors without a marker keep bExit false, so the view is still refreshed after
                // the report.
                bExit = false;

                // Report the error
                if (handler != null) {
                    ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
                }
            }

            //Clear the error
            app.appData().getError().Clear();
        }
        else if (handler != null && ex != null) {
            // Report the error
            ErrorsJobs.ErrorMessage(handler, "", ex, app.appData());
        }
    }


    private void invokeQuitApp() {
        try {
            // quitApp is looked up by reflection on the main entry's class and called on the main
            // entry; any failure is only printed.
            app.getMainEntry().getClass().getDeclaredMethod("quitApp")
                    .invoke(app.getMainEntry());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Drops the object, handler, flag and activity reference, after which getXOneActivity returns
     * null; it returns false only if that throws.
     */
    @Override
    public boolean dispose() {
        try {
            objItem = null;
            handler = null;
            bExit = null;
            activityWeakReference = null;

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }
}
