/*
 * Runs one script node on a single data object for an edit-view activity held by weak reference,
 * with save and quit steps chosen by the same bit flags as the collection action. Instances come
 * from getRunnable, or from getThread, which wraps one in an EditViewExecuteNodeThread. run()
 * resolves the node name, shows the node's loading dialogs, applies the before-flags, executes the
 * node, opens any pushed object, handles app errors and applies the after-flags. A finally block
 * hides the dialogs. With no exit and refresh enabled, the run ends by refreshing the view field
 * by field through the activity, or by posting REFRESH_VIEW_CUSTOM to the handler.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.threads.EditViewExecuteNodeThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditViewExecuteNode implements Runnable {

    /**
     * Each constant is a distinct bit (1, 2, 8, 16, 32, 64), combined in nSave and tested with &
     * in run().
     */
    public static int EXECUTENODE_SAVE_BEFORE = 1;
    public static int EXECUTENODE_SAVE_AFTER = 2;

    public static int EXECUTENODE_QUIT_BEFORE = 8;
    public static int EXECUTENODE_QUIT_AFTER = 16;

    public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
    public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

    private final WeakReference<IXoneActivity> weakReferenceActivity;
    private IXoneObject dataObject;
    private Handler handler;
    private String sNodeName;
    private boolean bExit;
    private int nSave;
    private Object[] params;
    private boolean bCustomRefresh;
    /**
     * Fields supplied by the caller. When the first entry is not numeric, they take precedence
     * over the node's refresh-prop list in refreshParentView.
     */
    private HashSet<String> sRefreshFields;

    /**
     * Private, so instances are built only through the static factories; the activity is kept
     * weakly.
     */
    private EditViewExecuteNode(@NonNull IXoneActivity editViewActivity,
                                @NonNull IXoneObject dataObject,
                                @NonNull Handler handler,
                                @NonNull String sNodeName,
                                int nSave,
                                boolean bCustomRefresh,
                                Object[] params,
                                HashSet<String> sRefreshFields) {
        weakReferenceActivity = new WeakReference<>(editViewActivity);
        this.dataObject = dataObject;
        this.handler = handler;
        this.sNodeName = sNodeName;
        this.bExit = false;
        this.nSave = nSave;
        this.bCustomRefresh = bCustomRefresh;
        this.params = params;
        this.sRefreshFields = sRefreshFields;
    }

    /**
     * Builds the runnable through getRunnable and wraps it in an EditViewExecuteNodeThread.
     */
    public static @NonNull
    EditViewExecuteNodeThread getThread(@NonNull IXoneActivity activity,
                                        @NonNull IXoneObject dataObject,
                                        @NonNull Handler handler,
                                        @NonNull String sNodeName,
                                        int nSave,
                                        boolean bCustomRefresh,
                                        Object[] params,
                                        HashSet<String> sRefreshFields) {
        EditViewExecuteNode editViewExecuteNode = getRunnable(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
        return new EditViewExecuteNodeThread(editViewExecuteNode);
    }

    public static @NonNull
    EditViewExecuteNode getRunnable(@NonNull IXoneActivity activity,
                                    @NonNull IXoneObject dataObject,
                                    @NonNull Handler handler,
                                    @NonNull String sNodeName,
                                    int nSave,
                                    boolean bCustomRefresh,
                                    Object[] params,
                                    HashSet<String> sRefreshFields) {
        return new EditViewExecuteNode(activity, dataObject, handler, sNodeName, nSave, bCustomRefresh, params, sRefreshFields);
    }

    private @NonNull
    IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    private @Nullable IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    // Extracts the node name from an "executenode(...)" expression, or returns the input unchanged
    private @NonNull
    String getNodeName(@NonNull String sNode) {
        String sRetNodeName = sNode;
        String sStartToken = "(";
        String sEndToken = ")";
        // The keyword is matched case-insensitively through this copy, while the substring comes
        // from the original text and keeps the name's case.
        String sTokenAuxLower = sNode.toLowerCase();
        String sExecuteNodeToken = "executenode";
        int nTokenPos = sTokenAuxLower.indexOf(sExecuteNodeToken);
        if (nTokenPos >= 0) {
            int nStart = sNode.indexOf(sStartToken, nTokenPos);
            int nEnd = sNode.lastIndexOf(sEndToken);
            // For "executeNode(Save)", this yields "Save". For "executenode(x", lastIndexOf gives
            // -1, so the input is returned whole.
            if (nStart > sExecuteNodeToken.length() - 1 && nStart < nEnd) {
                nStart += sStartToken.length();
                String sNodeAux = sNode.substring(nStart, nEnd);
                if (!StringUtils.IsEmptyString(sNodeAux)) {
                    sRetNodeName = sNodeAux;
                }
            }
        }
        return sRetNodeName;
    }

    /**
     * Uses three sources in order: the caller's fields, then refresh-prop (only if the caller's
     * fields did not refresh), then refresh-owner. refreshGlobal does a full refresh only when
     * none of them refreshed anything.
     */
    private void refreshParentView() {
        String sNode = getNodeName(sNodeName);
        if (TextUtils.isEmpty(sNode)) return;

        // Text from the first '(' onward is dropped, so "executenode(save(1))" resolves to
        // "save(1)" and is looked up as "save".
        int pos = sNode.indexOf("(");
        String sNodeName = (pos != -1) ? sNode.substring(0,pos): sNode;
        IXmlNode node = dataObject.GetNode(sNodeName);
        if (node != null) {
            boolean bRefreshFields = refreshFields(sRefreshFields);
            boolean bRefreshProps = false;
            if (!bRefreshFields)
                bRefreshProps = refreshProps(node);
            boolean bRefreshOwner = refreshOwner(node);

            refreshGlobal(node, bRefreshFields, bRefreshProps, bRefreshOwner);
        }
    }

    /**
     * Returns true when the set is non-empty and its iterator's first entry does not parse as an
     * integer, even if the activity is already gone. For example, {"total"} gives true, while
     * {"5"}, an empty set or null gives false.
     */
    private boolean refreshFields(@Nullable HashSet<String> sRefreshFields) {
        if (sRefreshFields != null && sRefreshFields.size() > 0) {
            try {
                Integer.parseInt(sRefreshFields.iterator().next());
            } catch (NumberFormatException e) {
                IXoneActivity activity = getActivity();
                if (activity != null)
                    activity.Refresh(true, sRefreshFields);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the same test to the list parsed from the node's refresh-owner attribute and
     * refreshes those fields when it passes.
     */
    private boolean refreshOwner(@NonNull IXmlNode node) {
        boolean bRefreshGlobal = false;
        String sRefreshOwnerProps = node.getAttrValue("refresh-owner");
        HashSet<String> refreshOwnerFields = Utils.getRefreshFields(sRefreshOwnerProps, false);
        if (refreshOwnerFields != null && refreshOwnerFields.size() > 0) {
            try {
                Integer.parseInt(refreshOwnerFields.iterator().next());
                bRefreshGlobal = false;
            } catch (NumberFormatException e) {
                IXoneActivity activity = getActivity();
                if (activity != null)
                    activity.Refresh(true, refreshOwnerFields);
                bRefreshGlobal = true;
            }
        }
        return bRefreshGlobal;
    }

    private @Nullable IXoneActivity getActivity() {
        return weakReferenceActivity.get();
    }

    /**
     * Applies the same test to the node's refresh-prop list; it is only reached when the caller's
     * fields did not trigger a refresh.
     */
    private boolean refreshProps(@NonNull IXmlNode node) {
        boolean bRefreshGlobal = false;
        String sRefreshProps = node.getAttrValue("refresh-prop");
        HashSet<String> refreshFields = Utils.getRefreshFields(sRefreshProps, false);
        if (refreshFields != null && refreshFields.size() > 0) {
            try {
                Integer.parseInt(refreshFields.iterator().next());
                bRefreshGlobal = false;
            } catch (NumberFormatException e) {
                IXoneActivity activity = getActivity();
                if (activity != null)
                    activity.Refresh(true, refreshFields);
                bRefreshGlobal = true;
            }
        }
        return bRefreshGlobal;
    }

    /**
     * A full refresh with a null field set happens only when nothing was refreshed by field and
     * the node's refresh attribute parses as true, with true as the default.
     */
    private void refreshGlobal(@NonNull IXmlNode node,
                               boolean bRefreshFields,
                               boolean bRefreshProps,
                               boolean bRefreshOwner) {
        IXoneActivity activity = getActivity();
        if (activity == null) return;
        if (!bRefreshFields && !bRefreshProps && !bRefreshOwner && StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true)) {
            activity.Refresh(true, null);
        }
    }

    /**
     * Sends arg2 = 4, where the collection action sends 3, and leaves the refresh work to the
     * handler.
     */
    private void refreshParentViewCustom() {
        Message msg = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
        msg.what = Utils.REFRESH_VIEW_CUSTOM;
        msg.arg2 = 4;
        handler.sendMessage(msg);
    }

    /**
     * Returns null both when there is no app data and when no error is stored.
     */
    private static @Nullable
    IXoneError getAppDataError() {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) return null;

        return appData.getError();
    }

    /**
     * Checks the macros in the same order as the collection action. Unlike that version, a missing
     * activity does not stop the handling: bExit is still set and the error is still cleared, and
     * only the activity calls are skipped. With no stored error, or an empty description, the
     * passed exception is shown.
     */
    private void handleError(@Nullable Exception exc) {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null)
            return;

        IXoneActivity activity = getActivity();
        IXoneError error = getAppDataError();
        if (error != null) {
            String msgError = error.getDescription();
            if (!StringUtils.IsEmptyString(msgError)) {
                if (msgError.contains("##EXIT##") || msgError.contains("##END##")) {
                    bExit = true;
                    if (activity != null)
                        activity.finishEditViewActivity(activity.getResultCode());
                } else if (msgError.contains("##EXITAPP##")) {
                    // When ##STARTREPLICA## appears alongside ##EXITAPP##, the replicator is
                    // started before app exit is flagged.
                    if (activity != null && msgError.contains("##STARTREPLICA##")) {
                        activity.startReplicator();
                    }
                    bExit = true;
                    getApp().setExitApp(true);
                    if (activity != null)
                        activity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
                } else if (msgError.contains("##LOGIN_START##")) {
                    bExit = true;
                    MacroTools.handleLoginStartMacro(dataObject, msgError, activity);
                } else {
                    bExit = false;
                    ErrorsJobs.ErrorMessage(handler, "", null, xoneApp);
                }
                error.Clear();
            } else
                ErrorsJobs.ErrorMessage(handler, "", exc, xoneApp);
        } else {
            ErrorsJobs.ErrorMessage(handler, "", exc, xoneApp);
        }
    }

    /**
     * Saves the single object at once, without the script wait used by the collection action. With
     * no app data, nothing is saved.
     */
    private void saveObject() throws Exception {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null)
            return;
        dataObject.Save();
    }

    @Override
    public void run() {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null) return;

        if (dataObject == null) return;

        String sNode = getNodeName(this.sNodeName);
        // An empty name ends the run before any dialog or flag is handled.
        if (TextUtils.isEmpty(sNode)) return;

        IXmlNode node = dataObject.GetNode(sNode);
        // A node name that the object cannot resolve ends the run, with no dialog and no refresh,
        // after the save and exit asked before the node (the save item of a form with no ext-execute).
        if (node == null && (nSave & (EXECUTENODE_QUIT_BEFORE | EXECUTENODE_QUIT_EDITVIEW_BEFORE)) == 0) return;

        // Dialogs and refresh come only from a resolved node. A null node continues only for a
        // quit-before flag, which returns before execution, so it never shows a dialog or
        // refreshes.
        LoadingDialogStatus loadingDialogStatus = node == null ? null : new LoadingDialogStatus(node);
        boolean bRefresh = node != null && StringUtils.ParseBoolValue(node.getAttrValue("refresh"), true);
        IXoneActivity activity = getActivity();
        // Dialogs shown here are hidden in the finally block, which also runs for each return
        // inside the try.
        if (activity != null && loadingDialogStatus != null)
            activity.showScriptDialogs(loadingDialogStatus);
        try {

            // For example, nSave = 33 (1 | 32) saves the object, closes the edit view with its
            // result code and returns, and the dialogs are still hidden.
            if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
                saveObject();
            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
                bExit = true;
                if (activity != null)
                    activity.finishEditViewActivity(activity.getResultCode());
                return;
            }
            if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0) {
                return;
            }

            // App data is read again after the before-steps; if it is gone by now, the node is not
            // executed.
            xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
            if (xoneApp == null)
                return;
            if (TextUtils.isEmpty(sNode)) return;

            if (dataObject == null) return;

            // With params, the node object is looked up again and passed with them; otherwise the
            // node is executed by name.
            if (params != null) {
                dataObject.ExecuteNode(dataObject.GetNode(sNode), params);
            } else {
                dataObject.ExecuteNode(sNode);
            }

            // A pushed object is opened for editing. If the app's push-exit flag is set, the flag
            // is cleared, the object is opened with the extra argument 1 and this activity is
            // closed. Either way, error handling, after-flags and refresh are skipped.
            IXoneObject result = (IXoneObject) dataObject.getOwnerApp().PopValue();
            if (result != null) {
                if (dataObject.getOwnerApp().getPushExit()) {
                    dataObject.getOwnerApp().setPushExit(false);
                    if (activity != null) {
                        activity.editCustomObject(result, 1);
                        activity.finishEditViewActivity(activity.getResultCode());
                    }
                    return;
                } else if (activity != null)
                    activity.editCustomObject(result);
                return;
            }
            if (dataObject == null) return;

            // Handles an error left by a node that did not throw; a macro here sets bExit and so
            // suppresses the refresh.
            if (dataObject.getOwnerApp().getError() != null) {
                handleError(null);
            }
            // After-flags run only when execution did not throw, because an exception jumps
            // straight to the catch.
            if ((nSave & EXECUTENODE_SAVE_AFTER) > 0)
                saveObject();
            if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
                bExit = true;
                if (activity != null)
                    activity.finishEditViewActivity(activity.getResultCode());
                return;
            }
            if ((nSave & EXECUTENODE_QUIT_AFTER) > 0) {
                return;
            }
        } catch (Exception exc) {
            // Error -666 turns the refresh off unless the raw name passed in is exactly
            // "selecteditem"; any other error keeps it.
            IXoneError error = getAppDataError();
            if (error != null && (error.getNumber() == -666)
                    && !this.sNodeName.equals("selecteditem"))
                bRefresh = false;

            handleError(exc);
        } finally {
            // Runs on every path out of the try, including returns and exceptions.
            if (activity != null && loadingDialogStatus != null)
                activity.hideScriptDialogs(loadingDialogStatus);
        }
        // A refresh needs no exit and a true refresh attribute. bCustomRefresh selects the handler
        // message over the field-by-field refresh.
        if (!bExit) {
            if (bRefresh) {
                if (!bCustomRefresh)
                    refreshParentView();
                else
                    refreshParentViewCustom();
            }
        }
    }
}
