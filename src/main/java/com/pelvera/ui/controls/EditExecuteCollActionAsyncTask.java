/*
 * Runs a collection action on a background thread, then, on the UI thread, either reports the
 * failure or refreshes the parent view. The constructor strips an "executenode(...)" wrapper from
 * the node string. doInBackground reads the node's refresh attribute, executes the action, and
 * opens any object popped from the app data for editing. handleErrors reads exit and login markers
 * in the app error, sets bExit and clears the error; onPostExecute uses bExit and bRefresh to
 * decide whether to refresh.
 */
package com.pelvera.ui.controls;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.MacroTools;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import xone.utils.StringUtils;

public class EditExecuteCollActionAsyncTask extends AsyncTask<Void, Void, Exception>
{
	private static final String TAG = "EditExecuteCollActionAsyncTask";

	private final IXoneAndroidApp app;
	private final IXoneCollection dataCollection;
	private final Handler handler;
	private final String sNodeName;
	private final String sOnlyNodeName;
	private final Object[] params;
	/**
	 * Set by handleErrors; when true, onPostExecute skips the refresh.
	 */
	private boolean bExit;
	/**
	 * Starts true and is overridden by the node's "refresh" attribute.
	 */
	private boolean bRefresh;
	/**
	 * Held weakly so the pending task does not keep the activity alive; getActivity also treats a
	 * destroyed activity as absent.
	 */
	private final WeakReference<IXoneActivity> weakReferenceBaseActivity;

	public EditExecuteCollActionAsyncTask(@NonNull final IXoneAndroidApp app, @NonNull final IXoneActivity baseActivity,
										  @NonNull final IXoneCollection dataCollection,
										  @NonNull final Handler progressHandler, @NonNull final String sNodeName,
										  @Nullable final Object ...params)
	{
		weakReferenceBaseActivity = new WeakReference<>(baseActivity);
		this.dataCollection = dataCollection;
		this.app = app;
		this.handler = progressHandler;
		this.sNodeName = sNodeName;
		this.params = params;
		this.sOnlyNodeName = getNodeName(sNodeName);

		this.bRefresh = true;
	}

	@Nullable
	@Override
	protected Exception doInBackground(Void... args)
	{
		// The thread name carries the node name to tell concurrent tasks apart.
		if (TextUtils.isEmpty(sOnlyNodeName))
			Thread.currentThread().setName(TAG);
		else
			Thread.currentThread().setName(TAG + "::" + sOnlyNodeName);

		if (null == app)
			return null;

		final IXoneApp appData = app.appData();
		if (null == appData)
			return null;

		if (null == this.dataCollection)
			return null;

		if (!TextUtils.isEmpty(sOnlyNodeName))
		{
			IXmlNode collNode = dataCollection.GetNode(sOnlyNodeName);
			if (null != collNode)
				bRefresh = StringUtils.ParseBoolValue(collNode.getAttrValue("refresh"), true);
		}

		// An empty node name returns null without executing anything, so onPostExecute takes the
		// refresh branch.
		if (TextUtils.isEmpty(sOnlyNodeName))
			return null;

		try
		{
			// Java varargs give an empty array when no arguments are passed, so null appears only
			// if a caller passes an explicit null.
			if (this.params != null)
				this.dataCollection.ExecuteCollAction(sOnlyNodeName, null, this.params);
			else
				this.dataCollection.ExecuteCollAction(sOnlyNodeName, null);

			Object oPoppedValue = appData.PopValue();
			// A popped object is opened for editing, and the error check below is skipped.
			if (oPoppedValue instanceof IXoneObject)
			{
				IXoneActivity baseActivity = getActivity();
				if (baseActivity != null)
					baseActivity.editCustomObject((IXoneObject) oPoppedValue);

				return null;
			}

			// Errors reported here are not returned, so onPostExecute still refreshes unless
			// handleErrors set bExit.
			if (appData.getError() != null)
				handleErrors(null);

			return null;
		}
		catch(Exception e)
		{
			return e;
		}
	}

	@Override
	protected void onPostExecute(final Exception e)
	{
		if (e != null)
		{
			if (checkAppDataErrorExist())
			{
				final IXoneError xoneError = this.app.appData().getError();

				if (null != xoneError)
				{
					// A -666 error ends here without reporting, unless the raw node string is
					// exactly "selecteditem".
					if ((xoneError.getNumber() == -666) && !this.sNodeName.equals("selecteditem"))
						return;
				}
			}

			handleErrors(e);
		}
		else
		{
			if (!bExit && bRefresh)
				refreshParentView();
		}
	}

	@Nullable
	private IXoneActivity getActivity()
	{
		IXoneActivity activity = weakReferenceBaseActivity.get();
		if (activity == null)
			return null;

		if (activity.isDestroyedCompat())
			return null;

		return activity;
	}

	/**
	 * Example: "ExecuteNode(save)" has "(" at 11 and ")" at 16, giving "save". Names without the
	 * keyword, or with empty parentheses, come back unchanged.
	 */
	@NonNull
	private static String getNodeName(@NonNull final String sNodeName)
	{
		int start = sNodeName.toLowerCase().indexOf("executenode");
		if (start >= 0)
		{
			start = sNodeName.indexOf("(", start);
			final int end = sNodeName.lastIndexOf(")");
			if ((start > 10) && (start < end))
			{
				final String onlyNodeName = sNodeName.substring(start + 1, end);
				if (!StringUtils.IsEmptyString(onlyNodeName))
					return onlyNodeName;
			}
		}

		return sNodeName;
	}

	private void refreshParentView()
	{
		IXoneActivity activity = getActivity();
		if (activity == null)
			return;

		if (!TextUtils.isEmpty(sOnlyNodeName))
		{
			IXmlNode nodeData = dataCollection.GetNode(sOnlyNodeName);
			if (nodeData != null)
			{
				final String refreshedProperties = nodeData.getAttrValue("refresh-prop");
				final HashSet<String> colIntMutations
					= Utils.getRefreshFields(refreshedProperties, false);

				// Only the first entry from the set's iterator is parsed. A numeric entry skips
				// the field refresh; any other entry refreshes the activity with the whole set.
				if ((colIntMutations != null) && (colIntMutations.size() > 0))
				{
					try
					{
						Integer.parseInt(colIntMutations.iterator().next());
					}
					catch(NumberFormatException ignored)
					{
						activity.Refresh(true, colIntMutations);
					}
				}
			}
		}

		// REFRESH_VIEW is sent whenever the activity is still alive, whether or not the fields
		// were refreshed.
		Message progressMessage = this.handler.obtainMessage(Utils.REFRESH_VIEW);

		progressMessage.what = Utils.REFRESH_VIEW;
		progressMessage.arg2 = 14;
		this.handler.sendMessage(progressMessage);
	}

	private boolean checkAppDataErrorExist()
	{
		if (null == app)
			return false;

		final IXoneApp appData = app.appData();
		if (null == appData)
			return false;

		return appData.getError() != null;
	}

    /**
     * Without an activity, only the stack trace is printed. A missing error or an empty
     * description gets a generic message that includes the exception; these early returns leave
     * the error set.
     */
    private void handleErrors(Throwable e)
	{
		IXoneActivity activity = getActivity();
		if (activity == null)
		{
			if (e != null)
				e.printStackTrace();
			return;
		}

		if (null == app)
			return;

		final IXoneApp appData = app.appData();
		if (null == appData)
			return;

		final IXoneError xoneError = appData.getError();
		if (null == xoneError)
		{
			ErrorsJobs.ErrorMessage(this.handler, "", e, appData);
			return;
		}
		
		final String errorDescription = xoneError.getDescription();
		if (StringUtils.IsEmptyString(errorDescription))
		{
			ErrorsJobs.ErrorMessage(this.handler, "", e, appData);
			return;
		}

		// ##EXIT## or ##END## finishes with the activity's own result code, while ##EXITAPP## also
		// flags the app to exit.
		if (errorDescription.contains("##EXIT##") || errorDescription.contains("##END##"))
		{
			bExit = true;
			activity.finishEditViewActivity(activity.getResultCode());
		}
		else if (errorDescription.contains("##EXITAPP##"))
		{
			bExit = true;
			this.app.setExitApp(true);
			activity.finishEditViewActivity(14);
			
		}
		else if (errorDescription.contains("##LOGIN_START##"))
		{
			bExit = true;

			MacroTools
				.handleLoginStartMacro(dataCollection, errorDescription, activity);

		}
		else
		{
			bExit = false;
			ErrorsJobs.ErrorMessage(this.handler, "", null, this.app.appData());
		}

		// Cleared so later checks such as checkAppDataErrorExist do not see the same error again.
		xoneError.Clear();
	}
}
