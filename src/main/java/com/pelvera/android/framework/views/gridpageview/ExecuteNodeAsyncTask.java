/*
 * Runs one scripted node of a data object on a background thread, then acts on the result in the
 * hosting activity. onPreExecute resolves the node name and reads the node's refresh attributes.
 * doInBackground can save first, waits for the app's script engine to go idle, executes the node
 * and opens any object the script left on the app's value stack. It then handles app errors and
 * finally posts a view refresh to the handler. The nSave bit flags decide whether saving and
 * quitting happen before or after execution, and bExit, set by error handling, suppresses the
 * refresh.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> {

    /**
     * Used as the worker thread name, with "::" and the node name appended when one is known.
     */
    private static final String TAG = "GridPageViewExecuteNodeAsyncTask";
    /**
     * Whether a refresh message is posted after execution; onPreExecute sets it from the node's
     * refresh attribute, which defaults to true.
     */
    private boolean bRefresh = true;
    private Handler handler;
    private IXoneObject dataObject;
    private IXoneActivity vParent;
    private String sNodeName;
    private boolean bIsUiEvent;
    private String sOnlyNodeName;
    /**
     * Set once the task has closed the edit view or the app; while true, the closing refresh is
     * skipped.
     */
    private boolean bExit;
    /**
     * Combination of the EXECUTENODE_* bits below, received as nFlags.
     */
    private int nSave;
    private boolean bCustomRefresh;
    //! ----- consts save
    private static final int EXECUTENODE_SAVE_BEFORE = 0x1;
    private static final int EXECUTENODE_SAVE_AFTER = 0x2;
    private static final int EXECUTENODE_QUIT_BEFORE = 0x8;
    private static final int EXECUTENODE_QUIT_AFTER = 0x10;
    private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x20;
    private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x40;

    /**
     * Arguments forwarded to the node; null means the node is executed by its name alone.
     */
    private Object[] params;

    /**
     * Snapshots the argument array. Each List argument is copied into a new Vector, so later
     * changes to the caller's list do not reach the node, while other arguments are kept as the
     * same references. A null args leaves params null.
     */
    public ExecuteNodeAsyncTask(final IXoneActivity parent, final IXoneObject dataObject, final Handler handler, final String sNodeName, int nFlags, boolean bCustomRefresh, Object[] args) {
        this.vParent = parent;
        this.dataObject = dataObject;
        this.handler = handler;
        this.sNodeName = sNodeName;
        this.bExit = false;
        this.nSave = nFlags;
        this.bCustomRefresh = bCustomRefresh;
        this.bIsUiEvent = false;

        if (args != null) {
            List<Object> lst = new ArrayList<>();

            for (Object arg : args) {
                if (arg instanceof List) {
                    List<?> orig = (List<?>) arg;
                    lst.add(new Vector<>(orig));
                } else {
                    lst.add(arg);
                }
            }

            this.params = lst.toArray();
        } else {
            this.params = null;
        }
    }

    /**
     * Same as the main constructor with bCustomRefresh false, so a finished run posts the plain
     * REFRESH_VIEW message.
     */
    public ExecuteNodeAsyncTask(final IXoneActivity parent, final IXoneObject dataObject, final Handler handler, final String sNodeName, int nFlags, Object[] args) {
        this(parent, dataObject, handler, sNodeName, nFlags, false, args);
    }

    /**
     * Runs on the UI thread before doInBackground. For a source such as "executenode(save)" it
     * resolves sOnlyNodeName to "save". Any fields listed in the node's refresh-prop attribute are
     * refreshed at once, before the node runs.
     */
    @Override
    protected void onPreExecute() {
        bRefresh = true;
        sOnlyNodeName = getNodeName(sNodeName);
        if (!TextUtils.isEmpty(sOnlyNodeName)) {
            IXmlNode node = dataObject.GetNode(getOnlyNodeName(sOnlyNodeName));
            if (node != null) {
                bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
                HashSet<String> refreshFields = Utils.getRefreshFields(node.getAttrValue("refresh-prop"), false);
                if ((refreshFields != null) && (refreshFields.size() > 0)) {
                    vParent.Refresh(true, refreshFields);
                }
            }
        }
    }
    
    /**
     * Returns false when a quit flag ends the task or there is no node to run, and true after a
     * run (including a failed one) or after opening a report object. Returns false without doing
     * any work when app data or dataObject is missing.
     */
    @Override    
    protected Boolean doInBackground(Boolean... unused) {
        if (!TextUtils.isEmpty(sOnlyNodeName)) {
            Thread.currentThread().setName(TAG + "::" + sOnlyNodeName);    

        } else {
            Thread.currentThread().setName(TAG);    
        }

        IXoneApp App = xoneApp.getAppData();
        if (App != null && dataObject != null) {
            try {
                Thread.sleep(100);

                // The BEFORE flags are checked in order: save, then close the edit view, then
                // plain quit. A save requested together with a quit therefore still happens.
                if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0) {
                    saveObject();
                }

                if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                    bExit = true;
                    vParent.finishEditViewActivity(vParent.getResultCode());
                    return false;
                }

                if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0) {
                    return false;
                }

                // Nothing left to run, although the flags above may already have saved the object.
                if (TextUtils.isEmpty(sOnlyNodeName))
                    return false;

                // Polls every 50 ms until the app reports no running script, so this node never
                // starts while another script executes; there is no timeout.
                while (App.IsScriptExecute()) {
                    Thread.sleep(50);
                }

                // Marks the app busy while the node runs; the finally block clears the flag,
                // including on the early returns above.
                App.setisbusy(true);

                // With arguments, the node is looked up by its bare name (the text before any
                // "("); without them, the name is passed as it is. The UI-event branch instead
                // runs the ui/events/event entry whose name matches sNodeName.
                if (!bIsUiEvent) {
                    if (params != null) {
                        dataObject.ExecuteNode(dataObject.GetNode(getOnlyNodeName(sOnlyNodeName)), params);
                    } else {
                        dataObject.ExecuteNode(sOnlyNodeName);
                    }
                } else {
                    dataObject.ExecuteNode(getUiEvent(sNodeName), params);
                }

                // An object left on the owner app's value stack is opened for editing. When the
                // push-exit flag is set, it is opened with an extra argument of 1, the flag is
                // reset and the edit view is closed. Either way the task ends here, skipping the
                // after flags and the refresh.
                IXoneObject report = (IXoneObject) dataObject.getOwnerApp().PopValue();
                if (report != null) {
                    if(dataObject.getOwnerApp().getPushExit()){
                        vParent.editCustomObject(report, 1);
                        dataObject.getOwnerApp().setPushExit(false);
                        vParent.finishEditViewActivity(vParent.getResultCode());
                    } else {
                        vParent.editCustomObject(report);
                    }
                    return true;
                }

                // Handles an error the script recorded without throwing; this may set bExit and so
                // suppress the refresh below.
                if (dataObject.getOwnerApp().getError() != null)
                    handleErrors(null);

                if ((nSave & EXECUTENODE_SAVE_AFTER) > 0) {
                    saveObject();
                }

                if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                    bExit = true;
                    vParent.finishEditViewActivity(vParent.getResultCode());
                    return false;
                }

                if ((nSave & EXECUTENODE_QUIT_AFTER) > 0) {
                    return false;
                }

                // The hasMessages check avoids queueing a second pending refresh of the same kind.
                // bCustomRefresh picks REFRESH_VIEW_CUSTOM over REFRESH_VIEW.
                if (!bExit && (bRefresh)) {
                    if (bCustomRefresh) {
                        if (!handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM)) {
                            Message refreshMsg = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
                            refreshMsg.what = Utils.REFRESH_VIEW_CUSTOM;
                            refreshMsg.arg2 = 11;
                            handler.sendMessage(refreshMsg);
                        }
                    } else {
                        if (!handler.hasMessages(Utils.REFRESH_VIEW)) {
                            Message refreshMsg = handler.obtainMessage(Utils.REFRESH_VIEW);
                            refreshMsg.what = Utils.REFRESH_VIEW;
                            refreshMsg.arg2 = 12;
                            handler.sendMessage(refreshMsg);
                        }
                    }
                }

            } catch (Exception e) {
                // Exceptions from saving or from the node go to handleErrors, which prefers the
                // app's recorded error description over the exception itself.
                if (isAppDataError() && (App.getError().getNumber() == -666) && !sNodeName.equals("selecteditem")) {
                    bRefresh = false;
                }
                handleErrors(e);
            } finally {
                App.setisbusy(false);
            }
            return true;
        }
        return false;
    }

    /**
     * True only when app data exists and holds an error; any exception during the check counts as
     * no error.
     */
    private boolean isAppDataError(){
        IXoneApp App = xoneApp.getAppData();
        try {
            if (App != null) {
                if (App.getError() != null) {
                    return true;
                }
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /**
     * Extracts the text between the first "(" and the next ")" after an "executenode" keyword,
     * matched case-insensitively, so "ExecuteNode(myNode)" gives "myNode". The input is returned
     * unchanged when the keyword or either parenthesis is missing, or when the text between them
     * is empty.
     */
    private String getNodeName(final String srcNode){
        String sObjValue;
        final String sOri = "executenode";

        int nIndex = srcNode.toLowerCase().indexOf(sOri);
        if(nIndex >= 0){
            final String sOpenParen = "(";
            final String sClosedParen = ")";

            int nOpenParen = srcNode.indexOf(sOpenParen, nIndex);
            int nClosedParen = srcNode.indexOf(sClosedParen, nOpenParen);

            if ((nOpenParen > (sOri.length() - 1)) && (nOpenParen < nClosedParen)) {
                sObjValue = srcNode.substring(nOpenParen + 1, nClosedParen);
            } else {
                sObjValue = srcNode;
            }

            if (!StringUtils.IsEmptyString(sObjValue)) {
                return sObjValue;
            }
        }
        return srcNode;
    }


    /**
     * Cuts the name at its first "(", so "myNode(1,2)" becomes "myNode". A "(" at index 0, or none
     * at all, leaves the name as it is; a null name returns null after the caught exception.
     */
    private static String getOnlyNodeName(final String sNodeName){
        String sRetValue;

        try{
            int index = sNodeName.indexOf('(');
            if (index > 0) {
                sRetValue = sNodeName.substring(0, index);
            } else {
                sRetValue = sNodeName;
            }

        }catch(Exception e) {
            e.printStackTrace();
            sRetValue = sNodeName;
        }
        return sRetValue;
    }

    /**
     * Waits for the script engine like doInBackground, saves dataObject and resets its NEW
     * variable to 0. Does nothing when app data is missing; a failed save propagates to the
     * caller's catch.
     */
    private void saveObject() throws Exception {
        IXoneApp App = xoneApp.getAppData();
        if (App == null)
            return;

        while (App.IsScriptExecute()) {
            Thread.sleep(50);
        }

        dataObject.Save();
        dataObject.setVariables("NEW", 0);
    }

    @Nullable
    private IXmlNode getUiEvent(String srcEvent) {
        IXmlNode _node = dataObject.GetNode("ui");
        if (_node == null)
            return null;

        _node = _node.SelectSingleNode("events");
        if (_node == null)
            return null;

        _node = _node.SelectSingleNode("event", "name", srcEvent);
        if (_node == null)
            return null;

        return _node;
    }
    
    /**
     * Acts first on the app's recorded error description, testing the markers in order: ##EXIT##
     * or ##END##, then ##EXITAPP##, then ##LOGIN_START##. Any other description is shown through
     * ErrorsJobs, and every branch that has a description clears the error afterwards. The
     * exception e, if any, is shown only when no description is available.
     */
    private void handleErrors(Exception e) {
        IXoneApp App = xoneApp.getAppData();
        if (App == null) {
            if (e!=null)
                e.printStackTrace();
            return;
        }

        if (App.getError() != null) {
            String sError = App.getError().getDescription();
            if (!StringUtils.IsEmptyString(sError)){
                // "##EXITAPP##" does not contain "##EXIT##", so it skips this test and reaches its
                // own branch; ##STARTREPLICA## starts the replicator before either exit.
                if (sError.contains("##EXIT##") || sError.contains("##END##")){
                    if (sError.contains("##STARTREPLICA##")){
                        vParent.startReplicator();
                    }
                    bExit = true;
                    vParent.finishEditViewActivity(vParent.getResultCode());
                } else if (sError.contains("##EXITAPP##")){
                    if(sError.contains("##STARTREPLICA##")){
                        vParent.startReplicator();
                    }
                    bExit = true;
                    xoneApp.get().setExitApp(true);
                    // Sets the app-wide exit flag before closing with result code 14.
                    vParent.finishEditViewActivity(14);
                }
                else if (sError.contains("##LOGIN_START##")){
                    bExit = true;
                    MacroTools.handleLoginStartMacro(dataObject, sError, vParent);
                } else {
                    // Leaving bExit false keeps the refresh after a plain error message.
                    bExit = false;
                    ErrorsJobs.ErrorMessage(handler, "", null, App);
                }

                App.getError().Clear();
            } else if (e != null) {
                ErrorsJobs.ErrorMessage(handler, "", e, App);
            }
        } else if (e != null) {
            ErrorsJobs.ErrorMessage(handler, "", e, App);
        }
    }
}
