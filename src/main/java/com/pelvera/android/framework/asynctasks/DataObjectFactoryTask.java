/*
 * Finds or creates the data object an edit screen will show, off the UI thread, and then hands the
 * result to the activity. doInBackground gets the collection and object from the saved bundle, or
 * else from intent extras. It then runs the collection's before-edit node and clones the view
 * layout. Failures come back as ProgressUpdateCommand values rather than being thrown.
 * onProgressUpdate and onPostExecute send each command through executeCommand on the UI thread.
 * onPostExecute then passes the fields filled in the background to initGlobalVariables and
 * createEditDistribution.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewManagerActivity;
import com.pelvera.android.framework.data.DataContainer;
import com.pelvera.android.framework.data.ErrorData;
import com.pelvera.android.framework.data.ProgressUpdateCommand;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.io.IOException;
import java.lang.ref.WeakReference;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * ProgressUpdateCommand is both the progress type and the result type, so a mid-way message and
 * the final outcome go through the same executeCommand switch.
 */
public class DataObjectFactoryTask extends AsyncTask<Void, ProgressUpdateCommand, ProgressUpdateCommand>
{
	private final static String TAG = "DataObjectFactoryTask";

	/**
	 * Held weakly so the running task does not keep the activity reachable; read it only through
	 * getActivity, which also filters out destroyed activities.
	 */
	private final WeakReference<EditViewManagerActivity> weakReferenceEditViewManager;
	private final Intent intent;

	/**
	 * This field and the ones below through viewDispatcher are written in doInBackground and read
	 * in onPostExecute on the UI thread.
	 */
	private IXoneCollection dataCollection;
	private IXoneObject dataObject;
	private XoneViewLayoutV2 dataLayout;
	private Bundle savedInstanceState;
	private final int nActivityId;
	private IXmlNode nodeExecuteNode;
	/**
	 * Starts at 16777215 in doInBackground; the collection's editmask property or the intent's
	 * mask extra can replace it.
	 */
	private int nEditMask;
	private ViewDispatcher viewDispatcher;

	public DataObjectFactoryTask (final EditViewManagerActivity editActivity,
								  final Intent intent,
								  final Bundle savedInstanceState,
								  final int nActivityId)
	{
		this.weakReferenceEditViewManager = new WeakReference<>(editActivity);
		this.intent = intent;
		this.savedInstanceState = savedInstanceState;
		this.nActivityId = nActivityId;
	}

	@Nullable
	private EditViewManagerActivity getActivity()
	{
		final EditViewManagerActivity editActivity = this.weakReferenceEditViewManager.get();
		if (editActivity == null)
			return null;

		if (editActivity.isDestroyedCompat())
			return null;

		return editActivity;
	}

	/**
	 * Returns true only when the bundle names a collection the app can resolve and holds a
	 * non-negative index. Bundle.getInt returns 0 for a missing key, so a bundle with only
	 * collname reopens object 0. Any exception or a negative index returns false, so
	 * doInBackground falls back to the intent.
	 */
	private boolean loadSavedState (Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
			return false;

		final int idx = savedInstanceState.getInt("index");

		final String coll = savedInstanceState.getString("collname");
		if (coll == null)
			return false;

		final IXoneApp xoneApp = getAppData();
		if (xoneApp == null)
			return false;

		try
		{
			this.dataCollection = xoneApp.GetCollection(coll);

			if(idx >= 0)
			{
				this.dataObject = dataCollection.get(idx);
				return true;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return false;
	}

	@Override
	protected void onProgressUpdate(ProgressUpdateCommand... values)
	{
		super.onProgressUpdate(values);

		// Progress can arrive after the activity is gone; then the commands are dropped.
		if (getActivity() == null)
			return;

		for (ProgressUpdateCommand progress : values)
			executeCommand(progress);
	}

	/**
	 * The result command runs first, and then the activity is initialised with whatever fields
	 * were filled, even when the result was an error command.
	 */
	@Override
	protected void onPostExecute(ProgressUpdateCommand result)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		super.onPostExecute(result);

		executeCommand(result);

		editActivity.initGlobalVariables(this.dataLayout, this.dataCollection, this.dataObject, this.nodeExecuteNode, this.nEditMask);
		editActivity.createEditDistribution();
	}

	/**
	 * Unknown command codes fall through and do nothing. Any exception a handler throws goes to
	 * the activity's handleError rather than crashing the UI thread.
	 */
	private void executeCommand(ProgressUpdateCommand command)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		try
		{
			switch (command.getCommand())
			{
				case ProgressUpdateCommand.FINISH_ACTIVITY_WITH_DIALOG:
					FinishDialogMessageError(command.getData());
					break;

				case ProgressUpdateCommand.SHOW_ERROR_COMMAND:
					ShowMessageError(editActivity.getHandler(), command.getData());
					break;

				case ProgressUpdateCommand.SHOW_SETSCREEN_ORIENTATION:
					// Uses the task's own dataObject, not the command data, so the dataObject must
					// already be set when this command is published.
					setForceScreenOrientation(editActivity, this.dataObject);
					break;

				case ProgressUpdateCommand.APPLY_FORMAT_TO_EDIT_ACTIVITY:
					applyFormatToMainEdit(command.getData());
					break;

				case ProgressUpdateCommand.RESET_MAINENTRY_ONONEOFFCLICK:
					resetMainEntryOnOneOffClickListener();
					break;

				case ProgressUpdateCommand.FIRE_EVENT_OBJECT:
					pushFireEventObject(command.getData());
					break;

				case ProgressUpdateCommand.FINISH_ACTIVITY:
					finishEditViewActivity(command.getData());
					break;

				case ProgressUpdateCommand.SHOW_TOAST:
					showToast(command.getData());
					break;
			}
		}
		catch (Exception e)
		{
			editActivity.handleError(e);
		}
	}

	/**
	 * Runs the event object's edit later on the activity handler. If the app's push-exit flag is
	 * set, it edits with the extra argument 1, clears the flag and finishes with the activity's
	 * result code. Data that is not an IXoneObject, such as the integer 12 built in
	 * createObjectIntern, fails the check and is ignored.
	 */
	private void pushFireEventObject (final Object data)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		if (!(data instanceof IXoneObject))
			return;

		final IXoneObject objFireEvent = (IXoneObject) data;
		editActivity.getHandler().post(new Runnable()
		{
			@Override
			public void run ()
			{
				if (DataObjectFactoryTask.this.dataObject.getOwnerApp().getPushExit())
				{
					editActivity.editCustomObject(objFireEvent, 1);
					DataObjectFactoryTask.this.dataObject.getOwnerApp().setPushExit(false);
					editActivity.finishEditViewActivity(editActivity.getResultCode());

				}
				else
				{
					editActivity.editCustomObject(objFireEvent);
				}
			}
		});
	}

	private void applyFormatToMainEdit (final Object data) throws IOException
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		if (!(data instanceof DataContainer))
			return;

		final DataContainer dataContainer = (DataContainer) data;
		// Only the background image value that createObjectIntern read from the collection's
		// load-imgbk property is forwarded.
		editActivity.applyFormatToMainEdit(dataContainer.getImageBackground());
	}

	private void showToast (final Object data)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		// Non-CharSequence data, such as an int resource id, is ignored.
		if (data instanceof CharSequence)
			Utils.showToast(editActivity, (CharSequence) data);
	}

	private void setForceScreenOrientation (Activity activity, IXoneObject dataObject) throws Exception
	{
		if (dataObject == null)
			return;

		IXoneCollection coll = dataObject.getOwnerCollection();
		// A null or empty screen-orientation property on the collection falls back to the app-wide
		// orientation.
		String strOrientation = coll.CollPropertyValue("screen-orientation");

		ControlsUtils.setScreenOrientation(activity, TextUtils.isEmpty(strOrientation) ? getApp().getScreenOrientation() : strOrientation);
	}

	private void ShowMessageError (final Handler handler, final Object data)
	{

		if (data instanceof ErrorData)
		{

			ErrorData errorData = (ErrorData) data;
			// ErrorData without an exception shows nothing.
			if (errorData.getException() != null)
			{
				ErrorsJobs.ErrorMessage(handler, "Error", errorData.getException(), getAppData());
			}

		}

	}

	private void FinishDialogMessageError (final Object data)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		if (data instanceof ErrorData)
		{
			final ErrorData errorData = (ErrorData) data;
			if (errorData.getException() != null)
			{
				// The dialog's click both dismisses it and closes the edit activity, so an error
				// here always ends the screen once the user answers.
				editActivity.handleError(errorData.getException(),
										 new DialogInterface.OnClickListener()
										 {
											 @Override
											 public void onClick (DialogInterface dialog, int which)
											 {
												 dialog.dismiss();
												 editActivity.finishEditViewActivity();
											 }
										 });
			}

		}
	}

	private void finishEditViewActivity (final Object data)
	{
		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return;

		// Only an Integer is treated as a result code; any other value leaves the activity open.
		if (data instanceof Integer)
			editActivity.finishEditViewActivity((Integer) data);

	}

	private void resetMainEntryOnOneOffClickListener ()
	{
		// The main entry may not exist, in which case there is no listener to reset.
		final mainEntry mainEntry = xoneApp.get().getMainEntry();
		if (mainEntry == null)
			return;

		mainEntry.resetOnOneOffClickListener();
	}

	@Override
	protected ProgressUpdateCommand doInBackground (Void... params)
	{
		// dataCollection is only assigned later in this method, so at this point it is still null
		// and the thread is named TAG.
		if (this.dataCollection == null)
			Thread.currentThread().setName(TAG);
		else
			Thread.currentThread().setName(TAG + "::" + this.dataCollection.getName());

		final EditViewManagerActivity editActivity = getActivity();
		if (editActivity == null)
			return null;

		try
		{
			// Saved state wins; the intent is read only when the bundle is absent or cannot be
			// resolved.
			if (!loadSavedState(savedInstanceState))
			{
				ProgressUpdateCommand errorData = createObjectIntern();
				if (errorData != null)
					return errorData;
			}

			// Queued before the rest of setup, so the orientation can be applied while the layout
			// is still being prepared.
			publishProgress(new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_SETSCREEN_ORIENTATION, null));

			boolean bShowAsync = StringUtils.ParseBoolValue(this.dataObject.getOwnerCollection().CollPropertyValue("show-async"), false);
			// With show-async true, a ViewDispatcher bound to the activity handler is started
			// here.
			if (bShowAsync)
				createDispatcher(editActivity.getHandler());

			// Stores the object's position in its collection as the IDX variable.
			this.dataObject.putVariables("IDX", this.dataObject.getOwnerCollection().ObjectIndex(this.dataObject));
			this.nEditMask = 16777215;

			// Precedence: a non-empty editmask property wins, otherwise the intent's mask extra.
			// For example, editmask "abc" throws NumberFormatException and leaves the mask at
			// 16777215.
			final String strEditMask = this.dataCollection.CollPropertyValue("editmask");
			try
			{
				if (StringUtils.IsEmptyString(strEditMask))
					nEditMask = this.intent.getIntExtra("mask", 16777215);
				else
					nEditMask = Integer.valueOf(strEditMask);
			}
			catch (NumberFormatException ignore)
			{
			}

			this.nodeExecuteNode = this.dataCollection.GetNode("ext-execute");

			// An ext-execute node with no children is treated as absent.
			if (this.nodeExecuteNode != null)
			{
				if (!this.nodeExecuteNode.hasChildNodes())
					this.nodeExecuteNode = null;
			}

			// The object is pushed under this activity's id and the activity is put on the app's
			// stack before before-edit runs.
			if (dataObject != null)
				getApp().pushObject(this.dataObject, nActivityId);

			xoneApp.get().addActivityToStack(editActivity, nActivityId);

			// A before-edit failure ends setup early, before any layout is cloned.
			ProgressUpdateCommand beforeEditErrorData = checkBeforeEditNode();
			if(beforeEditErrorData != null)
				return beforeEditErrorData;

			ProgressUpdateCommand errorData = createLayout();
			if (errorData != null)
				return errorData;

			// On success the result only resets the main entry's one-off click listener;
			// onPostExecute then builds the screen.
			return new ProgressUpdateCommand(ProgressUpdateCommand.RESET_MAINENTRY_ONONEOFFCLICK, null);
		}
		catch (Exception e)
		{
			// Any unexpected exception ends in an error dialog that closes the activity.
			return new ProgressUpdateCommand(ProgressUpdateCommand.FINISH_ACTIVITY_WITH_DIALOG, new ErrorData(e));
		}
	}

	/**
	 * Replacing a dispatcher cancels the old thread first, so at most one started by this task
	 * runs at a time. Start failures are only printed.
	 */
	public void createDispatcher (Handler handler)
	{
		try
		{
			if (this.viewDispatcher == null)
			{
				this.viewDispatcher = new ViewDispatcher(handler);

			}
			else
			{
				this.viewDispatcher.CancelThread();
				this.viewDispatcher = new ViewDispatcher(handler);
			}

			this.viewDispatcher.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Returns null once dataCollection and dataObject are set, or a command that doInBackground
	 * returns at once in place of building the screen. Sources are tried in this order: a pushed
	 * object, a parent's contents, then a named collection.
	 */
	private ProgressUpdateCommand createObjectIntern ()
	{
		IXoneApp appData = getAppData();

		try
		{
			boolean bPushObject = this.intent.getBooleanExtra("pushobject", false);

			if (bPushObject)
			{
				Integer nParentId = this.intent.getIntExtra("parentID", 0);
				// getEditObject followed by dropEditObject makes the pushed object one-shot for
				// this parent id.
				this.dataObject = getApp().getEditObject(nParentId);
				this.dataCollection = dataObject.getOwnerCollection();
				getApp().dropEditObject(nParentId);
			}
			else
			{
				final String contentName = this.intent.getStringExtra("contentName");
				if (contentName != null)
				{
					Integer nParentId = intent.getIntExtra("parentID", 0);
					final IXoneObject parentObject = getApp().getEditObject(nParentId);
					if (parentObject == null)
						throw new NullPointerException("Parent object not found");

					this.dataCollection = parentObject.Contents(contentName);
				}
				else
				{
					final String collName = intent.getStringExtra("collname");
					if (TextUtils.isEmpty(collName))
						throw new NullPointerException("Collection name not specified");

					if (appData != null)
						this.dataCollection = appData.GetCollection(collName);
				}

				// Covers both paths, including an unknown collection name and a missing appData.
				if (this.dataCollection == null)
					throw new NullPointerException("Collection name not specified");

				// Published before the object is chosen, so the background can show while loading
				// continues.
				publishProgress(new ProgressUpdateCommand(ProgressUpdateCommand.APPLY_FORMAT_TO_EDIT_ACTIVITY, new DataContainer(this.dataCollection.CollPropertyValue("load-imgbk"))));

				boolean bNewObject = this.intent.getBooleanExtra("newobject", false);

				if (bNewObject)
				{
					try
					{
						if (appData == null)
							throw new NullPointerException("appData == null");

						// Waits in 100 ms steps until no script is running before creating the
						// object.
						while (appData.IsScriptExecute())
							Thread.sleep(100);

						boolean bNavigation = StringUtils.ParseBoolValue(this.dataCollection.CollPropertyValue("navigationbutton"), false);
						// With navigationbutton true, an existing current item is reopened by its
						// id instead of creating a new object; only an empty browse creates one.
						if (bNavigation)
						{
							this.dataCollection.StartBrowse();
							if (this.dataCollection.getCurrentItem() != null)
							{
								String objectId = this.dataCollection.getCurrentItem().GetObjectIdString();

								this.dataCollection.EndBrowse();

								this.dataObject = dataCollection.get(objectId);
							}
							else
							{
								this.dataCollection.EndBrowse();

								this.dataObject = this.dataCollection.CreateObject();
								this.dataCollection.AddItem(this.dataObject);
								this.dataObject.putVariables("NEW", 1);
							}
						}
						else
						{
							this.dataObject = this.dataCollection.CreateObject();
							this.dataCollection.AddItem(this.dataObject);
							this.dataObject.putVariables("NEW", 1);

							XoneDataObject poppedObject = (XoneDataObject) this.dataObject.getOwnerApp().PopValue();
							// A value left on the app's stack makes the task return an event
							// command right after adding the new object, skipping the rest of
							// setup.
							if (poppedObject != null)
								return new ProgressUpdateCommand(ProgressUpdateCommand.FIRE_EVENT_OBJECT, poppedObject);
						}

					}
					catch (Exception ex)
					{
						if (appData != null)
						{
							IXoneError err = appData.getError();
							// Only this specific error number maps to an event command; any other
							// failure is shown as an error.
							if (err != null && err.getNumber() == -8100)
								return new ProgressUpdateCommand(ProgressUpdateCommand.FIRE_EVENT_OBJECT, 12);
						}

						return new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_ERROR_COMMAND, new ErrorData(ex));
					}
				}
				else
				{
					final String id = intent.getStringExtra("ID");
					final int index = intent.getIntExtra("index", -1);

					// A non-negative index takes precedence over the ID extra. index defaults to
					// -1 when absent.
					if (index >= 0)
						this.dataObject = this.dataCollection.get(index);
					else if (!TextUtils.isEmpty(id))
						this.dataObject = this.dataCollection.get(id);

					if (this.dataObject == null)
					{
						// Last resort: look the object up by the orphan hash code the caller
						// passed, default -1.
						final int hashCode = intent.getIntExtra("orphanObjectHashCode", -1);
						this.dataObject = xoneApp.get().getEditObject(hashCode);
					}

					if (this.dataObject == null)
					{
						DebugLog("New EditView launched but DataObject was not found.");
						// Queues a toast and then finishes the activity with its current result
						// code.
						publishProgress(new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_TOAST, R.string.object_not_found));
						final EditViewManagerActivity editActivity = getActivity();
						if (editActivity == null)
							return null;

						return new ProgressUpdateCommand(ProgressUpdateCommand.FINISH_ACTIVITY, editActivity.getResultCode());
					}
				}
			}
		}
		catch (Exception e)
		{
			return new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_ERROR_COMMAND, new ErrorData(e));
		}
		return null;
	}

	/**
	 * Runs the collection's before-edit node, if there is one, before the edit view is built.
	 */
	@Nullable
	private ProgressUpdateCommand checkBeforeEditNode ()
	{
		IXoneApp xoneApp = getAppData();
		if (xoneApp == null)
			return null;

		if (xoneApp.isDebugMode())
			DebugLog("Start BeforeEdit");

		// doBeforeEditNode returns null both when there is nothing to run and when the node
		// succeeds.
		ProgressUpdateCommand progressUpdateCommand = doBeforeEditNode();

		if (progressUpdateCommand == null)
		{
			if (xoneApp.isDebugMode())
				DebugLog("BeforeEdit OK");

			return null;
		}

		try
		{
			// On failure, pauses 500 ms before the error command is returned.
			Thread.sleep(500);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (xoneApp.isDebugMode())
			DebugLog("End BeforeEdit");

		return progressUpdateCommand;
	}

	private ProgressUpdateCommand doBeforeEditNode ()
	{
		// Returns null when there is no object, no app or no before-edit node, and also after a
		// successful run; only an exception produces a command.
		if (this.dataObject == null)
            return null;

		IXoneApp xoneApp = getAppData();
		if (xoneApp == null)
			return null;

		if (xoneApp.isDebugMode())
			DebugLog("doBeforeEdit Start");

		if (this.dataObject.getOwnerCollection().GetNode("before-edit") == null)
			return null;

		try
		{
			// The node is not started while another script is running; this polls every 100 ms.
			while (xoneApp.IsScriptExecute())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			if (xoneApp.isDebugMode())
				DebugLog("doBeforeEdit Executing");

			this.dataObject.ExecuteNode("before-edit");

			if (xoneApp.isDebugMode())
				DebugLog("doBeforeEdit Complete");

			return null;
		}
		catch (Exception e)
		{
			if (xoneApp.isDebugMode())
				DebugLog("BeforeEdit Failed: " + e.getMessage());

			return new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_ERROR_COMMAND, new ErrorData(e));
		}
	}

	private void DebugLog (@NonNull CharSequence cs) {
		// Empty messages are dropped before reaching the shared debug log.
		if (TextUtils.isEmpty(cs))
			return;

		Utils.DebugLog(TAG, cs);
	}

	@Nullable
	private ProgressUpdateCommand createLayout ()
	{
		try
		{
			final IXoneApp app = getAppData();
			// Without app data this returns null and leaves dataLayout unset, which onPostExecute
			// still passes on.
			if (app == null)
				return null;

			if (app.isDebugMode())
				DebugLog("StartTabAsync");

			if (this.dataCollection == null)
				throw new Exception("No datacoll found");

			// Each task gets its own clone of the collection's layout, hosted on the chosen
			// object.
			this.dataLayout = this.dataCollection.getViewLayout().clone(1);
			this.dataLayout.setHost(this.dataObject);

			return null;
		}
		catch (Exception e)
		{
			return new ProgressUpdateCommand(ProgressUpdateCommand.SHOW_ERROR_COMMAND, new ErrorData(e));
		}
	}


	@Nullable
	private IXoneApp getAppData ()
	{
		// May return null; callers in this task check it.
		return xoneApp.getAppData();
	}

	@NonNull
	private xoneApp getApp ()
	{
		// Annotated non-null, so callers use it without a check.
		return xoneApp.get();
	}
}
