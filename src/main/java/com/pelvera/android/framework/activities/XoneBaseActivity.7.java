package com.pelvera.android.framework.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import java.util.ArrayList;
import java.util.HashSet;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;

@ScriptAllowed
@TargetApi(9)
public abstract class XoneBaseActivity extends FragmentActivity
		implements IXoneActivity,
		View.OnClickListener,
		IRuntimeObject,
		IBindable,
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener,
		Observer<DataObjectHolder> {

	protected IXoneCollection dataCollection;
	private IXoneObject dataObject;

	protected int _msgOptions = 0;
	protected String _msgSound = null;
	protected String _msgVibrate = null;
	protected int _msgRepeat = 0;

	private AlertDialog vErrorDialog = null;
	private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;

	/**
	 * Toggles only the first drawer child whose group id matches; an unknown id does nothing.
	 */
	public void toggleDrawerGroup(final String sGroupId) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;
				// Drawer state is read and changed on the UI thread, so open and close see the
				// same state.
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (vDrawerLayout.isDrawerOpen(vFDrawer))
							vDrawerLayout.closeDrawer(vFDrawer);
						else
							vDrawerLayout.openDrawer(vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	/**
	 * Locks the first drawer group with this id; an unknown id does nothing.
	 */
	public void lockDrawerGroup(final String sGroupId, Boolean bEnabled) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;

				// A null flag means keep the drawer in its current state, read at call time rather
				// than on the UI thread.
				if (bEnabled == null)
					bEnabled = !vDrawerLayout.isDrawerOpen(vFDrawer);

				// A false flag locks the drawer open and a true flag locks it closed; with a null
				// flag an open drawer stays locked open and a closed one stays locked closed.
				final int nMode = (!bEnabled ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(nMode, vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	/**
	 * Unlocks the first drawer group with this id, letting the user open or close it again.
	 */
	public void unlockDrawerGroup(final String sGroupId) {
		final DrawerLayout vDrawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

		final int nLen = vDrawerLayout.getChildCount();
		for (int i = 0; i < nLen; i++) {
			View vChild = vDrawerLayout.getChildAt(i);
			if (vChild instanceof EditGroupView && sGroupId.equals(((EditGroupView) vChild).getGroupId())) {
				final View vFDrawer = vChild;
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, vFDrawer);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	public void setDataObject(IXoneObject dataObject) {
		this.dataObject = dataObject;

		RefreshMode enumMode = xoneApp.get().getRefreshMode();
		// Only the Auto and FullAuto refresh modes bind the object to the view model; other modes
		// and other object types never get live per-field refreshes.
		if ((enumMode == RefreshMode.Auto || enumMode == RefreshMode.FullAuto)
				&& dataObject instanceof XoneDataObject) {
			XOneViewModel vm = ViewModelProviders.of(this).get(XOneViewModel.class);
			((XoneDataObject)dataObject).setViewModel(vm);
			// This activity is both lifecycle owner and observer, so updates stop on its own
			// destruction and arrive through onChanged.
			vm.getLiveData().observe(this, this);
		}
	}

	@Override
	public void onChanged(@Nullable DataObjectHolder dataObjectHolder) {
		if (dataObjectHolder == null)
			return;

		try {
			HashSet<String> setColumns = new HashSet<>();
			setColumns.add(dataObjectHolder.getFieldName());
			Refresh(setColumns);
		} catch (Exception e) {
			handleError(e);
		}
	}

	public IXoneObject getDataObject() {
		return this.dataObject;
	}

	public IXoneCollection getDataCollection() {
		return this.dataCollection;
	}

	/**
	 * @deprecated  Use {@link #getDataObject()} instead.
	 * @return the current IXoneObject
	 */
	@Deprecated
	public IXoneObject getCurrentXoneObject() {
		return getDataObject();
	}

	private static IntentFilter createIntentFilter() {

		IntentFilter filter = new IntentFilter();
		// Matches the broadcast used to finish every open activity at once.
		filter.addAction("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

		return filter;
	}

	public void setMessageSound(String value)  {
		_msgSound = value;
	}

	public void setMessageVibrate(String value)  {
		_msgVibrate = value;
	}

	public void setMessageRepeat(int value)  {
		_msgRepeat = value;
	}

	public void setMessageOptions(int value)  {
		_msgOptions = value;
	}

	@Override
	public final void addLifecycleListener(@NonNull IActivityLifecycleListener listener) {
		// Null listeners are ignored and a listener already present is not added twice.
		if (listener == null)
			return;

		// The list is created lazily on the first add.
		if (lstActivityLifecycleListeners == null)
			lstActivityLifecycleListeners = new ArrayList<>();
		else if (lstActivityLifecycleListeners.contains(listener))
			return;

		lstActivityLifecycleListeners.add(listener);
	}

	@Override
	public final void removeLifecycleListener(@NonNull IActivityLifecycleListener listener) {
		if (listener == null)
			return;

		// With no listener ever added there is nothing to remove.
		if (lstActivityLifecycleListeners == null)
			return;

		lstActivityLifecycleListeners.remove(listener);
	}

	public <T extends View> T findView(View vParent, int idControl) {
		if (vParent == null)
			return null;

		T vControl = vParent.findViewById(idControl);

		return vControl;
	}
	public <T extends View> T findView(int idControl) {
		return findViewById(idControl);
	}

	public <T extends View> T findControlByName(String sControlName) {
		View vContent = findViewById(android.R.id.content);
		// Throws instead of returning null so that a missing content view is told apart from a
		// missing control.
		if (vContent == null)
			throw new NullPointerException("Error, no main view found for this activity");

		// Frames are tagged with a prefix, look for them first
		View vControl = vContent.findViewWithTag("##FRAME##" + sControlName);
		if (vControl != null)
			return (T) vControl;

		vControl = vContent.findViewWithTag(sControlName);
		if (vControl != null)
			return (T) vControl;

		return null;
	}

	public int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	@Nullable
	public static IXoneCollection SafeGetCollection(@Nullable String sCollName) {
		final IXoneApp xoneApp = com.pelvera.android.framework.xoneApp.getAppData();
		if (xoneApp == null)
			return null;

		try {
			return xoneApp.GetCollection(sCollName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String SafeCollPropertyValue(IXoneCollection xoneCollection, String sPropName) {
		return SafeCollPropertyValue(xoneCollection, sPropName, "");
	}

	public static String SafeCollPropertyValue(IXoneCollection xoneCollection, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneCollection == null)
			return sDefaultValue;

		try {
			sResult = xoneCollection.CollPropertyValue(sPropName);
		} catch (Exception e) {
			e.printStackTrace();
			return sDefaultValue;
		}

		// An empty property value is treated the same as a missing one and yields the default.
		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	public static String SafeGroupPropertyValue(IXoneCollection xoneCollection, String groupName, String propName, String defaultValue) {
		String sResult;

		if (xoneCollection == null)
			return defaultValue;

		try {
			sResult = xoneCollection.GroupPropertyValue(groupName, propName);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return defaultValue;

		return sResult;
	}

	public static String SafeFieldPropertyValue(IXoneObject xoneObject, String sFieldName, String sPropName) {
		return SafeFieldPropertyValue(xoneObject, sFieldName, sPropName, "");
	}

	public static String SafeFieldPropertyValue(IXoneObject xoneObject, String sFieldName, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneObject == null)
			return sDefaultValue;

		// An empty field name returns the default without querying the object.
		if (TextUtils.isEmpty(sFieldName))
			return sDefaultValue;

		try {
			sResult = xoneObject.FieldPropertyValue(sFieldName, sPropName);
		} catch(Exception e) {
			// Lookup failures return the default without printing a stack trace.
			return sDefaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	public static String SafeFramePropertyValue(IXoneObject xoneObject, String sFrameName, String sPropName) {
		// Unlike the other single-value helpers, this one defaults to null rather than an empty
		// string.
		return SafeFramePropertyValue(xoneObject, sFrameName, sPropName, null);
	}

	public static String SafeFramePropertyValue(IXoneObject xoneObject, String sFrameName, String sPropName, String sDefaultValue) {
		String sResult;

		if (xoneObject == null)
			return sDefaultValue;

		try {
			// Frames are read as nodes of type "frame".
			sResult = xoneObject.NodePropertyValue("frame", sFrameName, sPropName);
		} catch(Exception e) {
			return sDefaultValue;
		}

		if (TextUtils.isEmpty(sResult))
			return sDefaultValue;

		return sResult;
	}

	public static void SafeDismissDialog(@Nullable Dialog oDialog) {
		if (oDialog == null)
			return;

		// dismiss may throw once the window is gone, so failures are only printed.
		try {
			if (oDialog.isShowing())
				oDialog.dismiss();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void SafeUnregisterReceiver(@Nullable BroadcastReceiver receiver) {
		if (receiver == null)
			return;

		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);

        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is ignored.
        try {
            mgr.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {

        }
	}

	@NonNull
	public static Intent getTargetEditView(@NonNull IXoneCollection xoneCollection) {
		String sBgColor =  SafeCollPropertyValue(xoneCollection, "bgcolor");
		// The collection's own orientation overrides the application-wide one.
		String sScreenOrientation =  SafeCollPropertyValue(xoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
		String sKeyboardBehaviour =  SafeCollPropertyValue(xoneCollection, "window-keyboard-behaviour", "");
		xoneApp XoneApp = xoneApp.get();

		Intent targetIntent;

		// Portrait and landscape pick fixed-orientation activities; any other value picks the
		// activity that follows the device.
		if (sScreenOrientation.compareTo("portrait")==0)
			targetIntent = new Intent (XoneApp, EditViewHyperPortrait.class);
		else if (sScreenOrientation.compareTo("landscape")==0)
			targetIntent = new Intent (XoneApp, EditViewHyperLandscape.class);
		else
			targetIntent = new Intent (XoneApp, EditViewHyper.class);

		// An empty keyboard behaviour is still passed, so the extra is always present.
		targetIntent.putExtra("window-keyboard-behaviour", sKeyboardBehaviour);
		targetIntent.putExtra("bgcolor", sBgColor);

		return targetIntent;
	}

	@NonNull
	public static Intent getTargetMainListCollection(@NonNull IXoneCollection xoneCollection) {
		String sScreenOrientation =  SafeCollPropertyValue(xoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
		return getTargetMainListCollection(sScreenOrientation);
	}

	@NonNull
	public static Intent getTargetMainListCollection(@NonNull String sScreenOrientation) {
		Intent targetIntent;
		xoneApp XoneApp = xoneApp.get();

		// The comparison is case-sensitive, so "Portrait" falls through to the default activity.
		if (sScreenOrientation.compareTo("portrait")==0)
			targetIntent = new Intent (XoneApp, MainListCollectionActivityPortrait.class);
		else if (sScreenOrientation.compareTo("landscape")==0)
			targetIntent = new Intent (XoneApp, MainListCollectionActivityLandscape.class);
		else
			targetIntent = new Intent (XoneApp, MainListCollectionActivity.class);

		return targetIntent;
	}

	@Override
	public void handleError(@NonNull Throwable cause) {
		// Layout errors are dropped only while hot-swapping; in every other case they go on to the
		// normal handling below.
		if (cause instanceof LayoutException) {
			if (xoneApp.get().isHotswappingCode())
			    return; // Layout errors are ignored while code is being hot-swapped
		}

		// A cause the app-data handler accepts stops here, before logging or any dialog.
		if (handleAppDataError(cause))
			return;

		cause.printStackTrace();
		// A dialog cannot be shown on a destroyed activity, so the error is only logged here.
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
			return;
		}

		// At most one error dialog from this overload is shown at a time; later errors are dropped
		// while it is visible, and only the stack trace is printed.
		if(vErrorDialog!=null && vErrorDialog.isShowing())
			return;

		// Dialogs must be built and shown on the UI thread; callers on other threads are posted
		// there.
		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialog(cause);
			vErrorDialog.show();

			// The message view only exists after show(), so the typeface is applied afterwards.
			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
	                // The activity may have been destroyed between posting this and running it, so
	                // the check is repeated before a window is created.
	                if(isDestroyedCompat()) {
	    				Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
	    				return;
	                }
					
					vErrorDialog = getErrorDialog(cause);
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	@Override
	public void handleError(@NonNull final CharSequence sMessage) {
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialog(sMessage);
			vErrorDialog.show();

			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					vErrorDialog = getErrorDialog(sMessage);
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	@Override
	public void handleError(@NonNull final Throwable cause, final DialogInterface.OnClickListener closeErrorListener) {
		cause.printStackTrace();

		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			// The listener passed in runs when the dialog is closed, letting the caller react to
			// the dismissal.
			vErrorDialog = getErrorDialogBuilder(this, cause, null, closeErrorListener).create();
			vErrorDialog.show();

			TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
			if (txtMessage != null)
				txtMessage.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder aBuilder = getErrorDialogBuilder(XoneBaseActivity.this, cause, null, closeErrorListener);
					vErrorDialog = aBuilder.create();
					vErrorDialog.show();

					TextView txtMessage = vErrorDialog.findViewById(android.R.id.message);
					if (txtMessage != null)
						txtMessage.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	@Override
	public void handleError(@NonNull final CharSequence sMessage, final DialogInterface.OnClickListener closeErrorListener) {
		if(isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, null, sMessage, closeErrorListener).create();
			vErrorDialog.show();
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder aBuilder = getErrorDialogBuilder(XoneBaseActivity.this, null, sMessage, closeErrorListener);
					vErrorDialog = aBuilder.create();
					vErrorDialog.show();
				}
			});
		}
	}

	private AlertDialog getErrorDialog(@NonNull Throwable cause) {
		return getErrorDialog(this, cause, null);
	}

	private AlertDialog getErrorDialog(@NonNull CharSequence sMessage) {
		return getErrorDialog(this, null, sMessage);
	}

	private AlertDialog getErrorDialog(@NonNull Throwable cause, @NonNull CharSequence sMessage) {
		return getErrorDialog(this, cause, sMessage);
	}

	public static AlertDialog getErrorDialog(@NonNull Activity oActivity, @Nullable Throwable cause, @Nullable CharSequence message) {
		AlertDialog.Builder builder = getErrorDialogBuilder(oActivity, cause, message, null);

		AlertDialog oDialog = builder.create();
		// Binds the dialog to the activity that shows it.
		oDialog.setOwnerActivity(oActivity);
		return oDialog;
	}
}
