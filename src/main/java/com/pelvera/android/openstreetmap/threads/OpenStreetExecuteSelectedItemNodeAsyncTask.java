/*
 * Runs the "selecteditem" node of an item object on a background thread, then opens the object
 * that the node produced for editing, or acts on markers found in the application's error
 * description. onPreExecute reads the node's "refresh" and "refresh-prop" attributes and refreshes
 * any listed fields at once. doInBackground executes the node, pops its result from the owner app,
 * and finally posts one REFRESH_VIEW message to the handler unless an error set the exit flag or
 * refresh is off. Both onPostExecute and onCancelled dispose of the task, dropping its item,
 * handler and activity references. The activity is held weakly and is fetched again before each
 * use.
 */
package com.pelvera.android.openstreetmap.threads;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;

import xone.utils.StringUtils;

public class OpenStreetExecuteSelectedItemNodeAsyncTask extends AsyncTask<Void, Void, Void> implements IDisposable {

    private IXoneObject objItem;

    private Handler handler;
    /**
     * Set to true by HandleErrors when an exit or login marker is found, which stops the refresh
     * message from being sent.
     */
    private Boolean bExit;
    /**
     * Starts out true and is reset in onPreExecute, so a node without a "refresh" attribute still
     * causes a refresh.
     */
    private boolean bRefresh = true;
    private static final String TAG = "ExecuteSelectedItemNodeAsyncTask";

    private IXoneAndroidApp app;

    private WeakReference<IXoneActivity> activityWeakReference;

    public OpenStreetExecuteSelectedItemNodeAsyncTask(IXoneAndroidApp app,
                                                WeakReference<IXoneActivity> activityWeakReference,
                                                IXoneObject objItem,
                                                Handler handler) {
        this.app = app;
        this.activityWeakReference = activityWeakReference;
        this.objItem = objItem;
        this.handler = handler;
        bExit = false;
    }

    /**
     * AsyncTask calls this on the UI thread before doInBackground, so the field refresh below
     * happens before the node runs.
     */
    protected void onPreExecute() {
        bRefresh = true;

        IXmlNode nodeSelectedItem = objItem.GetNode("selecteditem");

        if (nodeSelectedItem == null) {
            return;
        }

        // A missing or unreadable "refresh" attribute falls back to true.
        bRefresh = StringUtils.ParseBoolValue(nodeSelectedItem.getAttrValue("refresh"), true);
        HashSet<String> fieldsToRefresh = Utils.getRefreshFields(nodeSelectedItem.getAttrValue("refresh-prop"), false);

        if (fieldsToRefresh != null && fieldsToRefresh.size() > 0) {
            if (getXOneActivity() != null) {
                getXOneActivity().Refresh(true, fieldsToRefresh);
            }
        }
    }

    public IXoneActivity getXOneActivity() {
        return activityWeakReference == null ? null : activityWeakReference.get();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Names the worker thread after TAG so it can be identified while it runs.
        Thread.currentThread().setName(TAG);

        if (app.appData() != null && objItem != null) {

            try {
                objItem.ExecuteNode("selecteditem");
                // The node leaves its result on the owner app's value stack, and PopValue takes it
                // off; the cast assumes that value is an IXoneObject or null.
                IXoneObject objResult = (IXoneObject) objItem.getOwnerApp().PopValue();
                if (objResult != null) {
                    // With the push-exit flag set, the result opens in edit mode 1, the flag is
                    // cleared, and the current activity then finishes with its own result code.
                    if (objItem.getOwnerApp().getPushExit()) {
                        if (getXOneActivity() != null) {
                            getXOneActivity().editCustomObject(objResult, 1);
                        }

                        objItem.getOwnerApp().setPushExit(false);

                        if (getXOneActivity() != null) {
                            getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                        }
                    } else {
                        if (getXOneActivity() != null) {
                            getXOneActivity().editCustomObject(objResult);
                        }
                    }

                    // Returning here skips the refresh message, since an edit screen was opened
                    // instead.
                    return null;
                }

                // With no result but an error set, the error is handled with no exception, so an
                // empty description shows no message.
                if (objItem.getOwnerApp().getError() != null)
                    HandleErrors(null);

            } catch (Exception e) {

                if (isAppDataError()) {
                    IXoneError error = app.appData().getError();
                    if (error != null) {
                        // Error -666 suppresses the refresh afterwards
                        if (error.getNumber() == -666)
                            bRefresh = false;
                    }
                }

                HandleErrors(e);
            }

            // Ask the handler to refresh unless one refresh is already queued
            if (!bExit && bRefresh && handler != null && !handler.hasMessages(Utils.REFRESH_VIEW)) {
                Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
                msg.what = Utils.REFRESH_VIEW;
                handler.sendMessage(msg);
            }
        }
        return null;

    }

    /**
     * Runs on the UI thread after doInBackground, like onCancelled, and both end in dispose.
     */
    protected void onPostExecute(Void result) {
        finishTheTask();
    }

    protected void onCancelled() {
        super.onCancelled();
        finishTheTask();
    }

    public void finishTheTask() {
        dispose();
    }

    /**
     * Any exception raised while reading appData is swallowed and counts as no error.
     */
    private boolean isAppDataError() {
        boolean bRet = false;

        try {
            if (app.appData() != null)
                bRet = app.appData().getError() != null;
        } catch (Exception ignored) {
        }

        return bRet;
    }

    /**
     * Checks the markers in this order: ##EXIT## or ##END##, then ##EXITAPP##, then
     * ##LOGIN_START##, and otherwise shows a general error message. ##STARTREPLICA## can be added
     * to either exit marker to start the replicator first.
     */
    private void HandleErrors(Exception e) {
        if (app.appData() == null)
            return;

        if (app.appData().getError() != null) {
            IXoneError error = app.appData().getError();

            String errorDesc = null;
            if (error != null)
                errorDesc = error.getDescription();

            // An empty description only produces a message when an exception was passed in,
            // because ErrorMessage is skipped when e is null.
            if (StringUtils.IsEmptyString(errorDesc)) {
                if (handler != null) {
                    if (e != null)
                        ErrorsJobs.ErrorMessage(handler, "", e, app.appData());
                }
            } else {
                if (errorDesc.contains("##EXIT##") || errorDesc.contains("##END##")) {
                    if (errorDesc.contains("##STARTREPLICA##") && getXOneActivity() != null) {
                        getXOneActivity().startReplicator();
                    }

                    bExit = true;
                    if (getXOneActivity() != null) {
                        // The request code comes from the activity's launching intent, with -1
                        // when it is missing. The entry-point and custom-login screens quit the
                        // whole app, and any other screen closes only itself.
                        int requestCode = getXOneActivity().getIntent().getIntExtra("requestCode", -1);
                        if (requestCode == Utils.ACTIVITY_ENTRY_POINT ||
                                requestCode == Utils.ACTIVITY_CUSTOM_LOGIN) {
                            app.setExitApp(true);
                            invokeQuitApp();
                        } else {
                            getXOneActivity().finishEditViewActivity(getXOneActivity().getResultCode());
                        }
                    }
                } else if (errorDesc.contains("##EXITAPP##")) {

                    if (errorDesc.contains("##STARTREPLICA##") && getXOneActivity() != null) {
                        getXOneActivity().startReplicator();
                    }

                    bExit = true;
                    app.setExitApp(true);
                    invokeQuitApp();

                } else if (errorDesc.contains("##LOGIN_START##")) {
                    bExit = true;
                    MacroTools.handleLoginStartMacro(objItem, errorDesc, getXOneActivity());
                } else {
                    // An unrecognised description leaves bExit false, so the refresh message is
                    // still sent after the error is shown.
                    bExit = false;
                    if (handler != null)
                        ErrorsJobs.ErrorMessage(handler, "", null, app.appData());
                }

                // The error is cleared after any branch that had a description, so the same error
                // is not handled twice.
                error = app.appData().getError();
                if (error != null)
                    error.Clear();
            }
        }
    }

    /**
     * getDeclaredMethod finds only a "quitApp" declared directly on the main entry's runtime
     * class, not an inherited one. A missing main entry does nothing, and any reflection failure
     * is printed and then ignored.
     */
    private void invokeQuitApp() {
        try {
            IMainEntry mainEntry = app.getMainEntry();
            if (mainEntry == null) {
                return;
            }

            Method method = mainEntry.getClass().getDeclaredMethod("quitApp");
            method.invoke(mainEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the item, handler, exit flag and activity reference but keeps app, and returns true
     * unless clearing them throws.
     */
    @Override
    public boolean dispose() {
        try {
            this.objItem = null;
            this.handler = null;
            this.bExit = null;
            this.activityWeakReference = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
