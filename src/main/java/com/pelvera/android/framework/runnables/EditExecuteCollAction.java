/*
 * Runs a named action on a whole data collection for an activity held by weak reference, with save
 * and quit steps chosen by bit flags in nSave. run() resolves the node name, unwrapping an
 * executenode(...) expression, and reads the node's refresh attribute. It then goes in order
 * through save before, close edit view before, stop before, waiting for running scripts, executing
 * the action, opening any pushed object, handling app errors, save after and quit after. Errors
 * are read from the shared app data and may close the activity, exit the app or start login. A run
 * that reaches its end with no exit and refresh enabled posts a refresh message to the handler.
 */
package com.pelvera.android.framework.runnables;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditExecuteCollAction implements Runnable {

	/**
	 * Each constant is a distinct bit tested with & in run(). For example, nSave = 1 | 64 = 65
	 * saves before the action and closes the edit view after it.
	 */
	public static int EXECUTENODE_SAVE_BEFORE = 1;
	public static int EXECUTENODE_SAVE_AFTER = 2;

	public static int EXECUTENODE_QUIT_BEFORE = 8;
	public static int EXECUTENODE_QUIT_AFTER = 16;

	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;

	private final IXoneCollection dataCollection;
	private final Handler handler;
	private final WeakReference<IXoneActivity> weakReferenceParent;
	private final boolean bIsUiEvent;
	private final String sNodeName;
	/**
	 * Set when a quit flag or an error macro closes the activity or app; run() reads it last to
	 * skip the refresh.
	 */
	private boolean bExit;
	private final int nSave;
	private final Object[] params;
	private final boolean bCustomRefresh;

	private @Nullable IXoneActivity getActivity() {
		return weakReferenceParent.get();
	}

	private @NonNull
	IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	public EditExecuteCollAction(IXoneActivity activity,
								 @NonNull IXoneCollection dataCollection,
								 Handler handler,
								 String sNodeName,
								 int nSave,
								 boolean bCustomRefresh,
								 Object[] params) {
		weakReferenceParent = new WeakReference<>(activity);
		this.dataCollection = dataCollection;
		this.bIsUiEvent = false;
		this.params = params;
		this.handler = handler;
		this.sNodeName = sNodeName;
		this.bExit = false;
		this.nSave = nSave;
		this.bCustomRefresh = bCustomRefresh;
	}

	// Extracts the node name from an "executenode(...)" expression, or returns the input unchanged
	private @NonNull
	String getNodeName(String sNode) {
		String sRetNodeName = sNode;
		String sStartToken = "(";
		String sEndToken = ")";
		// The lower-cased copy is used only to find the keyword case-insensitively, while the
		// substring is cut from the original text so the node name keeps its case.
		String sTokenAuxLower = sNode.toLowerCase();
		String sExecuteNodeToken = "executenode";
		int nTokenPos = sTokenAuxLower.indexOf(sExecuteNodeToken);
		if (nTokenPos >= 0) {
			int nStart = sNode.indexOf(sStartToken, nTokenPos);
			int nEnd = sNode.lastIndexOf(sEndToken);
			// For "ExecuteNode(save)", '(' is at 11 and the last ')' is at 16, so substring(12,
			// 16) returns "save". Without a ')' after the '(', the input comes back unchanged.
			if (nStart > sExecuteNodeToken.length() - 1 && nStart < nEnd) {
				nStart += sStartToken.length();
				String sNodeAux =  sNode.substring(nStart, nEnd);
				if (!StringUtils.IsEmptyString(sNodeAux)) {
					sRetNodeName = sNodeAux;
				}
			}
		}
		return sRetNodeName;
	}

	/**
	 * Refreshes the fields listed in the node's refresh-prop attribute, then posts REFRESH_VIEW
	 * with arg2 = 3. The message is sent even when the name is empty or the node is not found.
	 */
	private void refreshParentView() {
		String sNodeName = getNodeName(this.sNodeName);
		if (!TextUtils.isEmpty(sNodeName)) {
			IXmlNode node = dataCollection.GetNode(sNodeName);
			if (node != null) {
				String sRefreshProps = node.getAttrValue("refresh-prop");
				HashSet<String> sRefreshFields = Utils.getRefreshFields(sRefreshProps, false);
				if (sRefreshFields != null && sRefreshFields.size() > 0) {
					// Only the first entry returned by the set's iterator is tested. If it parses
					// as an integer, the field refresh is skipped; otherwise the activity
					// refreshes the set. For example, a set yielding "name" refreshes, and one
					// yielding "3" does not.
					try {
						Integer.parseInt(sRefreshFields.iterator().next());
					} catch (NumberFormatException e) {
						IXoneActivity activity = getActivity();
						if (activity != null) {
							activity.Refresh(true, sRefreshFields);
						}
					}
				}
			}
		}
		Message msg = handler.obtainMessage(Utils.REFRESH_VIEW);
		msg.what = Utils.REFRESH_VIEW;
		msg.arg2 = 3;
		handler.sendMessage(msg);
	}

	/**
	 * Posts only REFRESH_VIEW_CUSTOM with arg2 = 3, leaving the node's refresh-prop list unread.
	 */
	private void refreshParentViewCustom() {
		Message msg = handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
		msg.what = Utils.REFRESH_VIEW_CUSTOM;
		msg.arg2 = 3;
		handler.sendMessage(msg);
	}

	/**
	 * Any exception raised while asking counts as no error, so the catch block in run() can still
	 * call handleErrors.
	 */
	private boolean checkAppDataErrorExist() {
		IXoneAndroidApp app = getApp();
		try {
			return app.appData() != null && app.appData().getError() != null;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Searches the stored error description for macros in this order: ##EXIT## or ##END## (close
	 * with the activity's result code), ##EXITAPP## (flag app exit, close with the exit-app code),
	 * then ##LOGIN_START## (hand off to MacroTools). Any other text is shown through ErrorsJobs.
	 * With no stored error, or an empty description, the passed exception is shown instead.
	 */
	private void handleErrors(Exception exc) {
		IXoneAndroidApp app = getApp();
		IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
		if (xoneApp == null)
			return;
		if (xoneApp.getError() != null) {
			String msgError = xoneApp.getError().getDescription();
			if (!StringUtils.IsEmptyString(msgError)) {
				IXoneActivity activity = getActivity();
				if (activity == null) return;
				if (msgError.contains("##EXIT##") || msgError.contains("##END##")) {
					bExit = true;
					activity.finishEditViewActivity(activity.getResultCode());
				} else if (msgError.contains("##EXITAPP##")) {
					bExit = true;
					app.setExitApp(true);
					activity.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				} else if (msgError.contains("##LOGIN_START##")) {
					bExit = true;
					MacroTools.handleLoginStartMacro(dataCollection, msgError, activity);
				} else {
					bExit = false;
					ErrorsJobs.ErrorMessage(handler, "", null,
							app.appData());
				}
				// Cleared only after a non-empty description has been acted on; a missing activity
				// returns earlier and leaves the error stored.
				app.appData().getError().Clear();
			} else
				ErrorsJobs.ErrorMessage(handler, "", exc,
						app.appData());
		} else {
			ErrorsJobs.ErrorMessage(handler, "", exc, app.appData());
		}
	}

	/**
	 * Blocks in 50 ms sleeps while a script is running, with no time limit, then calls SaveAll on
	 * the collection. With no app data nothing is saved, and an interrupt during the wait throws
	 * InterruptedException to run().
	 */
	private void saveObject() throws Exception {
		IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
		if (xoneApp == null)
			return;
		while (xoneApp.IsScriptExecute()) {
			Thread.sleep(50L);
		}
		dataCollection.SaveAll();
	}
	
	/**
	 * Passes true as the default to ParseBoolValue, and a null node also gives true.
	 */
	private @NonNull
	Boolean getShowWaitDialog(IXmlNode node) {
		Boolean bShowWaitDialog = true;
		if (node != null) {
			bShowWaitDialog = StringUtils.ParseBoolValue(node.getAttrValue("show-wait-dialog"),true);
		}		
		return bShowWaitDialog;
	}
	
	private @NonNull
	Boolean getRefresh(IXmlNode node) {
		Boolean bRefresh = true;
		if (node != null) {
			bRefresh = StringUtils.ParseBoolValue(node.getAttrValue("refresh"),true);
		}
		return bRefresh;
	}
	
	@Override
	public void run() {
		IXoneActivity activity = getActivity();
		if (activity == null) return;

		IXoneAndroidApp app = getApp();
		if (xoneApp.getAppData() == null)
			return;
		if (dataCollection == null) return;
		String sNodeName = getNodeName(this.sNodeName);
		IXmlNode node = null;
		// Refresh stays true when the name is empty or the collection has no such node.
		boolean bRefresh = true;
		if (!TextUtils.isEmpty(sNodeName)) {
			node = dataCollection.GetNode(sNodeName);
			if (node != null) {
				getShowWaitDialog(node);
				bRefresh = getRefresh(node);				
			}			
		}
		try {
			
			// For example, nSave = 9 (1 | 8) saves and then returns, with no action and no
			// refresh.
			if ((nSave & EXECUTENODE_SAVE_BEFORE) > 0)
				saveObject();
			if ((nSave & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
				bExit = true;
				activity.finishEditViewActivity(activity.getResultCode());
				return;
			}
			if ((nSave & EXECUTENODE_QUIT_BEFORE) > 0) {
				return;
			}

			// An empty name ends the run here, after the before-flags have run but before any
			// action.
			if (sNodeName.length() == 0) {
				return;
			}
			// Waits for a running script to finish so the action does not start while it runs.
			while (app.appData().IsScriptExecute()) {
				Thread.sleep(50L);
			}
			if (!bIsUiEvent) {
				if (params != null)
					dataCollection.ExecuteCollAction(sNodeName, null, params);
				else
					dataCollection.ExecuteCollAction(sNodeName, null);
			} else
				dataCollection.ExecuteCollAction(this.sNodeName, null);

			// If the action pushed an object onto the app's value stack, that object is opened for
			// editing and the run ends, skipping save-after, quit-after and refresh.
			IXoneObject result = (IXoneObject) dataCollection.getOwnerApp().PopValue();
			if (result != null) {
				activity.editCustomObject(result);
				return;
			}
			// Handles an error left in app data by a call that did not throw, with no exception to
			// show.
			if (dataCollection.getOwnerApp().getError() != null) {
				handleErrors(null);
			}
			if ((nSave & EXECUTENODE_SAVE_AFTER) > 0)
				saveObject();
			if ((nSave & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
				bExit = true;
				activity.finishEditViewActivity(activity.getResultCode());
				return;
			}
			if ((nSave & EXECUTENODE_QUIT_AFTER) > 0) {
				return;
			}
		} catch (Exception exc) {
			// Error number -666 turns the refresh off unless the unresolved name is exactly
			// "selecteditem".
			boolean bExistError = checkAppDataErrorExist();
			if (bExistError
					&& (app.appData().getError().getNumber() == -666)
					&& !this.sNodeName.equals("selecteditem"))
				bRefresh = false;
			handleErrors(exc);
		}
		// bCustomRefresh chooses REFRESH_VIEW_CUSTOM over the field-aware refresh.
		if (!bExit) {
			if (bRefresh)
			{	
				if (!bCustomRefresh)
					refreshParentView();
				else
					refreshParentViewCustom();
			}
		}
	}
}
