/*
 * Runs a named node of a data object on a background thread, with optional saving, screen closing
 * and view refresh around it. The constructor turns the node text into a bare node name and reads
 * the node's refresh attributes. It also shows the node's loading dialogs. doInBackground then
 * carries out the steps chosen by the save bit mask and routes any failure through handleError and
 * handleAppDataError, where marker strings in error descriptions can close screens or the whole
 * app. doFinishingTouch runs after both completion and cancellation: it refreshes the listed
 * fields, hides the dialogs, re-enables the button and calls dispose.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneApplication;
import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Void, Void, Exception> implements IDisposable {

    private static final String TAG = "ExecuteNodeAsyncTask";
    /**
     * Bit flags tested against nSave with a bitwise AND, so they can be combined; for example
     * 0x0001 | 0x0010 = 0x0011 saves first, runs the node and then returns before any save-after
     * or refresh.
     */
    private static final int EXECUTENODE_SAVE_BEFORE = 0x0001;
    private static final int EXECUTENODE_SAVE_AFTER = 0x0002;
    private static final int EXECUTENODE_QUIT_BEFORE = 0x0008;
    private static final int EXECUTENODE_QUIT_AFTER = 0x0010;
    private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x0020;
    private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x0040;
    /**
     * The activity and the button are held weakly so that a task outliving its screen does not
     * keep that screen alive; every use checks for null.
     */
    private final WeakReference<IXoneActivity> activityWeakReference;
    private final OnFinishedCallback onFinishedCallback;
    private WeakReference<Button> buttonWeakReference;
    private IXoneObject dataObject;
    private Handler handler;
    private Object[] params;
    private String sNodeWithParams;
    private String sNodeName;
    private int nSave;
    private boolean bCustomRefresh;
    /**
     * Set whenever a step closes the screen or the app; while true, the refresh message at the end
     * of doInBackground is not sent.
     */
    private boolean bExit;
    private boolean bIsUiEvent;
    private LoadingDialogStatus loadingDialogStatus;

    /**
     * Comes from the node's "refresh" attribute (default true). It can also be cleared in the
     * catch block of doInBackground.
     */
    private boolean bRefresh;
    /**
     * Comes from the node's "refresh-prop" attribute. When this set is non-empty,
     * refreshParentActivity refreshes just these fields after the task ends.
     */
    private HashSet<String> sRefreshFields;

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node) {
        this(context, dataObject, handler, node, 0, false, null, null);
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, Button button) {
        this(context, dataObject, handler, node, 0, false, null, null);
        // The button is attached after delegation because the main constructor has no button
        // parameter; doFinishingTouch makes it clickable again.
        buttonWeakReference = new WeakReference<>(button);
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, Object[] params) {
        this(context, dataObject, handler, node, 0, false, params, null);
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, boolean bIsUiEvent) {
        this(context, dataObject, handler, node, 0, false, null, null);
        // This must follow the delegated call, because the main constructor always resets
        // bIsUiEvent to false.
        this.bIsUiEvent = bIsUiEvent;
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, boolean bIsUiEvent,
                                Object[] params) {
        this(context, dataObject, handler, node, 0, false, params, null);
        this.bIsUiEvent = bIsUiEvent;
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, int save, Object[] params) {
        this(context, dataObject, handler, node, save, false, params, null);
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context, IXoneObject dataObject,
                                Handler handler, String node, int save,
                                boolean bCustomRefresh,
                                Object[] params) {
        this(context,dataObject,handler,node,save,bCustomRefresh,params,null);
    }

    public ExecuteNodeAsyncTask(@NonNull IXoneActivity context,
                                IXoneObject dataObject,
                                Handler handler,
                                String node,
                                int save,
                                boolean bCustomRefresh,
                                Object[] params,
                                OnFinishedCallback onFinishedCallback) {
        // Doing this work in the constructor means a bad node text or an unknown node fails on the
        // calling thread before execute is called. It also shows the loading dialogs up front.
        this.activityWeakReference = new WeakReference<>(context);
        this.dataObject = dataObject;
        this.handler = handler;
        // An input such as "executenode(save(1))" becomes "save(1)" here, and getOnlyNodeName then
        // reduces it to the name "save".
        this.sNodeWithParams = removeExecuteNode(node);
        bExit = false;
        nSave = save;
        this.bCustomRefresh = bCustomRefresh;

        this.bIsUiEvent = false;
        this.params = getParams(params);

        this.onFinishedCallback = onFinishedCallback;

        if (TextUtils.isEmpty(sNodeWithParams))
            throw new IllegalArgumentException("ExecuteNode error, method not found");

        sNodeName = getOnlyNodeName(sNodeWithParams);

        if (TextUtils.isEmpty(sNodeName))
            throw new IllegalArgumentException("ExecuteNode error, node name not found");

        IXmlNode nodeRefresh = dataObject.GetNode(sNodeName);
        if (nodeRefresh == null)
            throw new NullPointerException("ExecuteNode error, node " + sNodeName + " not found");

        // The same status object is handed to hideScriptDialogs in doFinishingTouch, so the
        // dialogs shown here are the ones later hidden.
        loadingDialogStatus = new LoadingDialogStatus(nodeRefresh);
        context.showScriptDialogs(loadingDialogStatus);

        bRefresh = StringUtils.ParseBoolValue(nodeRefresh.getAttrValue("refresh"), true);
        boolean bRefreshChildren = StringUtils.ParseBoolValue(nodeRefresh.getAttrValue("refresh-children"), false);
        sRefreshFields = Utils.getRefreshFields(nodeRefresh.getAttrValue("refresh-prop"), false);

        // The refresh-children choice reaches the activity only when specific refresh fields are
        // listed.
        if (sRefreshFields != null && sRefreshFields.size() > 0) {
            context.setRefreshChildren(bRefreshChildren);
        }
    }

    /**
     * Copies the argument array, wrapping each List argument in a new Vector and passing other
     * values through unchanged. A null array stays null, which later selects the string form of
     * ExecuteNode.
     */
    @Nullable
    private Object[] getParams(@Nullable Object[] sparams) {
        if (sparams == null)
            return null;

        ArrayList<Object> lparams = new ArrayList<>();
        for (Object param : sparams) {
            if (param instanceof List<?>) {
                lparams.add(new Vector<>((List<?>) param));
            } else {
                lparams.add(param);
            }
        }
        return lparams.toArray();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The task registers itself as a running thread here; dispose removes it again, so every
        // completed or cancelled run unregisters through doFinishingTouch.
        XoneApplication monoxoneApp = (XoneApplication) xoneApp.getAppData();
        if (monoxoneApp != null) {
            monoxoneApp.addToRunningThreads(this);
        }
    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The worker thread is renamed after the node, for example "ExecuteNodeAsyncTask::save",
        // so that it can be identified in thread listings.
        if (!TextUtils.isEmpty(sNodeName))
            Thread.currentThread().setName(TAG + "::" + sNodeName);
        else
            Thread.currentThread().setName(TAG);

        if (xoneApp.getAppData() == null) {
            return null;
        }

        if (dataObject == null) {
            return null;
        }

        // The order of the steps is: save before, quit before, run the node, consume an object
        // pushed by the node, handle app errors, save after, quit after, then post the refresh
        // message. Each early return skips every later step.
        try {
            if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0) {
                saveObject();
            }

            // Quit-edit-view-before closes the screen without ever running the node; any
            // save-before flag has already been applied by this point.
            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                bExit = true;

                IXoneActivity activity = getActivity();
                if (activity != null) {
                    activity.finishEditViewActivity(activity.getResultCode());
                }
                return null;
            }

            if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0) {
                return null;
            }

            if (TextUtils.isEmpty(sNodeWithParams)) {
                return null;
            } else {
                IXoneApp monoxoneApp = xoneApp.getAppData();
                if (monoxoneApp != null) {
                    monoxoneApp.setisbusy(true);
                }

                // With arguments, the node is looked up by its bare name and the copied arguments
                // are passed. Without arguments, the full text, possibly including its
                // parenthesised arguments, is passed as a string. UI events are looked up under
                // ui/events by their full text instead.
                if (!bIsUiEvent) {
                    if (this.params != null) {
                        dataObject.ExecuteNode(dataObject.GetNode(sNodeName), this.params);
                    } else {
                        dataObject.ExecuteNode(sNodeWithParams);
                    }

                } else {
                    dataObject.ExecuteNode(getUIEvent(sNodeWithParams), this.params);
                }

                // When the node leaves an IXoneObject on the app's value stack, it is popped and
                // opened for editing. The method then returns, skipping error handling, save-after
                // and refresh. If the push-exit flag is set, it is cleared and the current screen
                // is closed after the new edit starts.
                if (dataObject.getOwnerApp().checkStackValueClass(IXoneObject.class)) {
                    final IXoneObject data = (IXoneObject) dataObject.getOwnerApp().PopValue();

                    if(data != null) {
                        IXoneActivity activity = getActivity();
                        if (activity != null) {
                            if (dataObject.getOwnerApp().getPushExit()) {
                                activity.editCustomObject(data, 1);
                                dataObject.getOwnerApp().setPushExit(false);
                                activity.finishEditViewActivity(activity.getResultCode());
                            } else {
                                activity.editCustomObject(data);
                            }
                        }
                        return null;
                    }
                }

                // An error recorded by the app without any exception is passed only to
                // handleAppDataError. Its boolean result is ignored here, so an unhandled
                // description does not stop the save-after and refresh steps.
                if (dataObject.getOwnerApp().ContainsError()) {
                    IXoneError xoneError = dataObject.getOwnerApp().getError();

                    if (xoneError != null)
                        handleAppDataError(xoneError.getDescription(), xoneError, null);
                }

                if ((nSave & EXECUTENODE_SAVE_AFTER) > 0) {
                    saveObject();
                }

                if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                    bExit = true;

                    IXoneActivity activity = getActivity();
                    if (activity != null) {
                        activity.finishEditViewActivity(activity.getResultCode());
                    }
                    return null;
                }

                if ((nSave & EXECUTENODE_QUIT_AFTER) > 0) {
                    return null;
                }

                // hasMessages keeps the handler queue from collecting duplicate refresh requests
                // when several tasks finish close together.
                if (!bExit && bRefresh) {
                    if (bCustomRefresh) {
                        if (!handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM)) {
                            Message msgCustomRefresh = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
                            msgCustomRefresh.what = Utils.REFRESH_VIEW_CUSTOM;
                            msgCustomRefresh.arg2 = 2;
                            handler.sendMessage(msgCustomRefresh);
                        }
                    } else {
                        if (!handler.hasMessages(Utils.REFRESH_VIEW)) {
                            Message msgRefresh = handler.obtainMessage(Utils.REFRESH_VIEW);
                            msgRefresh.what = Utils.REFRESH_VIEW;
                            msgRefresh.arg2 = 2;
                            handler.sendMessage(msgRefresh);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Utils.DebugLog("XoneAndroidFramework", "ExecuteNodeAsyncTask interrupted before completion. The app was probably killed or closed normally.");
            return null;
        } catch (Exception e) {
            // With app error number -666, refresh is turned off unless the node text is exactly
            // "selecteditem". handleError below then still processes the exception.
            final IXoneError xoneError = SafeGetAppDataError();
            if (xoneError != null && xoneError.getNumber() == -666) {
                if (!sNodeWithParams.equals("selecteditem")) {
                    bRefresh = false;
                }
            }

            handleError(e);
            // Returning the exception passes it to onPostExecute, which reports it to the
            // onFailure callback.
            return e;
        } finally {
            // The busy flag is reset on every path, including early returns and failures, so the
            // app is not left marked busy.
            IXoneApp monoxoneApp = xoneApp.getAppData();
            if (monoxoneApp != null) {
                monoxoneApp.setisbusy(false);
            }

        }

        return null;
    }

    /**
     * Returns the app's current error only when the app exists and reports one; otherwise returns
     * null.
     */
    @Nullable
    private IXoneError SafeGetAppDataError() {
        final IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return null;

        if (!appData.ContainsError())
            return null;

        return appData.getError();
    }

    @Override
    protected void onPostExecute(Exception exception) {
        doFinishingTouch();
        if (onFinishedCallback != null) {
            if (exception == null) {
                onFinishedCallback.onSuccess();
            } else {
                onFinishedCallback.onFailure(exception);
            }
        }
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        doFinishingTouch();
    }

    /**
     * Shared by onPostExecute and onCancelled, so the dialogs are hidden, the button re-enabled
     * and the task unregistered whether the work finished or was cancelled.
     */
    private void doFinishingTouch() {
        refreshParentActivity();

        // The activity is cast to XoneBaseActivity here because hideScriptDialogs is called on
        // that type.
        XoneBaseActivity activity = (XoneBaseActivity)getActivity();
        if (activity != null) {
            activity.hideScriptDialogs(loadingDialogStatus);
        }

        Button button = getButton();
        if (button != null) {
            button.setClickable(true);
        }

        dispose();
    }

    @Nullable
    private Button getButton() {
        return buttonWeakReference != null ? buttonWeakReference.get() : null;
    }

    /**
     * Does nothing when there is no live activity or no refresh-prop fields. Otherwise it asks the
     * activity to refresh only the listed fields.
     */
    private void refreshParentActivity() {
        IXoneActivity context = getActivity();
        if (context == null)
            return;

        if (sRefreshFields == null)
            return;

        if (sRefreshFields.size() == 0)
            return;

        context.Refresh(true, sRefreshFields);
    }

    /**
     * When "executenode" appears anywhere, case-insensitively, the first 11 characters (the length
     * of that word) are dropped. The text between the first "(" and the last ")" is then kept. For
     * example, "ExecuteNode(a(1))" gives "(a(1))" and then "a(1)". Text without that word is only
     * trimmed.
     */
    private static String removeExecuteNode(String node) {

        String sRet = node.trim();

        if (sRet.toLowerCase().indexOf("executenode") != -1) {
            sRet = sRet.substring(11);

            int abier = sRet.toLowerCase().indexOf('(');
            if (abier != -1) {
                int acerr = sRet.toLowerCase().lastIndexOf(')');
                if (acerr != -1) sRet = sRet.substring(abier + 1, acerr);
            }
        }

        return sRet;
    }

    /**
     * Cuts at the first "(" only when it is past position 0, so "a(1)" gives "a", while "(a)" is
     * returned whole.
     */
    private static String getOnlyNodeName(String node) {
        String sRet = node.trim();

        int abier = sRet.indexOf('(');
        if (abier > 0) {
            sRet = sRet.substring(0, abier);
        }
        return sRet;
    }

    /**
     * When the app data is gone, this returns without saving. After a successful save, the
     * object's NEW variable is set to 0.
     */
    private void saveObject() throws Exception {

        IXoneApp monoxoneApp = xoneApp.getAppData();
        if (monoxoneApp == null) {
            return;
        }

        dataObject.Save();
        dataObject.setVariables("NEW", 0);
    }

    /**
     * Looks up ui/events/event by a name attribute equal to the full node text. It returns null at
     * the first missing level, and that null is then passed on to ExecuteNode.
     */
    @Nullable
    private IXmlNode getUIEvent(String sNodeWithParams) {
        IXmlNode nodeUi = dataObject.GetNode("ui");
        if (nodeUi == null)
            return null;

        IXmlNode nodeEvents = nodeUi.SelectSingleNode("events");
        if (nodeEvents == null)
            return null;

        IXmlNode node = nodeEvents.SelectSingleNode("event", "name", sNodeWithParams);
        if (node == null)
            return null;

        return node;
    }

    /**
     * XoneFailWithMessageException takes its description from the exception message; other
     * exceptions use the app error's description. Whatever handleAppDataError does not claim is
     * passed to the activity's error handler.
     */
    private void handleError(@NonNull final Exception e) {
        if (xoneApp.getAppData() == null) {
            return;
        }

        final IXoneError xoneError = SafeGetAppDataError();

        if (e instanceof XoneFailWithMessageException) {
            if (!handleAppDataError(e.getMessage(), xoneError, e)) {
                activityHandleError(e);
            }
            return;
        }

        if (xoneError != null) {
            if (!handleAppDataError(xoneError.getDescription(), xoneError, null)) {
                activityHandleError(e);
            }
        } else {
            activityHandleError(e);
        }
    }

    private void activityHandleError(@NonNull Exception e) {
        IXoneActivity activity = getActivity();
        if (activity != null) {
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the description or error number was dealt with here, and false to let the
     * caller report the exception. Markers are checked in order: exit/end, exit-app, then
     * login-start. After that come fail-with-message exceptions and the listed error numbers.
     * Handled paths clear the app error so that it is not processed again.
     */
    private boolean handleAppDataError(@Nullable String errorDescription, @Nullable IXoneError appDataError,
                                       @Nullable Exception e) {
        if (errorDescription == null) {
            errorDescription = "";
        }

        IXoneActivity activity = getActivity();

        // For exit or end, the app is quit if the screen was opened with the entry-point or
        // custom-login request code; any other screen is simply closed. A missing requestCode
        // extra gives -1 and also falls to closing the screen.
        if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##")) {
            if (errorDescription.contains("##STARTREPLICA##") && activity != null) {
                activity.startReplicator();
            }
            bExit = true;

            if (activity != null) {
                Intent intent = activity.getIntent();
                int requestCode = intent.getIntExtra("requestCode", -1);
                switch (requestCode) {
                    case Utils.ACTIVITY_ENTRY_POINT:
                    case Utils.ACTIVITY_CUSTOM_LOGIN: {
                        xoneApp.get().setExitApp(true);
                        IMainEntry iMainEntry = xoneApp.get().getMainEntry();
                        if(iMainEntry != null) {
                            iMainEntry.quitApp();
                        }
                    } break;

                    default: {
                        activity.finishEditViewActivity(activity.getResultCode());
                    } break;
                }
            }

            if(appDataError != null)
                appDataError.Clear();

            return true;
        }

        else if (errorDescription.contains("##EXITAPP##")) {
            if (errorDescription.contains("##STARTREPLICA##") && activity != null) {
                activity.startReplicator();
            }

            bExit = true;
            xoneApp.get().setExitApp(true);

            if (activity != null) {
                activity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
            }

            if(appDataError != null)
                appDataError.Clear();

            return true;
        }

        else if (errorDescription.contains("##LOGIN_START##")) {
            bExit = true;
            
            MacroTools.handleLoginStartMacro(this.dataObject, errorDescription, activity);

            if(appDataError != null)
                appDataError.Clear();

            return true;
        }

        else if( e instanceof XoneFailWithMessageException ) {
            return handleFailWithMessageException(activity, appDataError, e);
        }
        else
        {
            if(appDataError != null) {
                int errorNumber = appDataError.getNumber();
                String errorMessage = appDataError.getDescription();

                // These error numbers are rewrapped as XoneFailWithMessageException so they are
                // shown like that exception. Number -666 is treated as handled without showing
                // anything.
                if (errorNumber == -11888
                || errorNumber == -11822
                || errorNumber == -11811
                || errorNumber == -8100) {
                    return handleFailWithMessageException( activity, appDataError,
                            new XoneFailWithMessageException(errorNumber, errorMessage));
                } else if (errorNumber == -666) {
                    bExit = false;
                    return true;
                }
            }
            bExit = false;
        }

        return false;
    }

    /**
     * Shows the exception through the activity, or prints it when the activity is gone. It then
     * clears the app error and sets bExit so that no refresh follows.
     */
    private boolean handleFailWithMessageException(@Nullable IXoneActivity activity, final @Nullable IXoneError xoneError, @NonNull Exception e) {
        if (activity != null) {
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }

        if(xoneError != null)
            xoneError.Clear();

        bExit = true;
        return true;
    }

    public IXoneActivity getActivity() {
        return (activityWeakReference != null) ?  activityWeakReference.get() : null;
    }

    /**
     * Unregisters the task and drops its references to the data object, handler, arguments and
     * button. This makes the task unusable afterwards, so it runs only from doFinishingTouch once
     * the work is over.
     */
    @Override
    public boolean dispose() {
        try {
            XoneApplication application = (XoneApplication) xoneApp.getAppData();
            if (application != null) {
                application.removeFromRunningThreads(this);
            }

            sNodeWithParams = null;
            sNodeName = null;

            dataObject = null;
            handler = null;
            params = null;
            buttonWeakReference = null;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Optional listener called on the main thread from onPostExecute only; it is not called when
     * the task is cancelled.
     */
    public interface OnFinishedCallback {
        void onSuccess();
        void onFailure(@NonNull Exception e);
    }
}
