/*
 * Describes the operations an activity offers to the rest of the app, on top of the error handler:
 * refreshing with a set of child names, finding views by name, editing data objects, script and
 * loading dialogs, result codes, animating frames, views and properties, lifecycle listeners,
 * permissions, layout sizes and the photo path, as well as the handler, intent and window.
 */
package com.pelvera.interfaces;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.data.LoadingDialogStatus;

import java.io.File;
import java.util.HashSet;

public interface IXoneActivity extends IErrorHandler{
	
	void Refresh( boolean bForce, HashSet<String> _childs );
	void Refresh( HashSet<String> _childs );
	<T extends View> T findControlByName(String name);
	void editCustomObject(IXoneObject _xone_object);
	void editCustomObject(IXoneObject _xone_object, int request);
	Context getApplicationContext();
	void setPropSelected(String _propSelected);
	String getPropSelected();
	void setRefreshChildren(boolean _refreshChildren);
	void showScriptDialogs(LoadingDialogStatus _load_dialog);
	void hideScriptDialogs(LoadingDialogStatus _load_dialog);
	void HandleErrors(int _error, CharSequence _title, CharSequence _message);
	boolean isRefreshing();
	boolean isExecutingScript();
	void setIsExecutingScript(boolean _b_execute, boolean _b_set_visible);
	void setResultCodeAndData(int _code, Intent _data);
	void setResultCode(int _resultCode);
	void setScrollSeleted(int _scroll_id, int _selected_id);
	void finishEditViewActivity();
	/**
	 * Same signature as Activity.runOnUiThread, which runs the Runnable at once on the UI thread
	 * and posts it otherwise.
	 */
	void runOnUiThread(Runnable _runnable );
	void finishEditViewActivity( int _select_item );
	void UpdateDataObjecValue(IXoneObject _xone_object, String prop, CharSequence value);
	int getResultCode();
	IXoneViewDispatcher getDispatcher();
	boolean isVisible();
	<T extends ProgressDialog> T getProgressDialog();
	void setProgressDialog(ProgressDialog _progressDialog);
	ILoadingScreen getLoadingScreen();
	Typeface getDefaultTypeface();
	int pickFile(Object... args) throws Exception;
	void setSelectedView(View _view);
	/**
	 * Both data accessors may return null, so callers must check before use.
	 */
	@Nullable IXoneCollection getDataCollection();
	@Nullable IXoneObject getDataObject();
	/**
	 * The three Animate methods take a hide flag and the current visibility; AnimateView also
	 * takes in and out delays.
	 */
	void AnimateFrame(final Context context, final View view, final IXoneObject _frame, String sFrame, boolean bHide, int nCurrentVisibility);
	void AnimateView(final Context context, final View view, final String sAnimationIn, final String sAnimationOut, boolean bHide, int nCurrentVisibility, int nAnimationInDelay, int nAnimationOutDelay);
	void AnimateProp(final Context context, final View view, final IXoneObject dataobject, String _prop_name, boolean bHide, int nCurrentVisibility );
	Integer getActivityID();
	void startReplicator();
	void addLifecycleListener(IActivityLifecycleListener _listener);
	void removeLifecycleListener(IActivityLifecycleListener _listener);
	void requestNeededPermissions(PermissionsRequestTask _task) throws Exception;
	boolean isDestroyedCompat();
	int showGroup(Object... args) throws Exception;
	int relayout();
	int getMaxScreenHeight();
	int getMaxScreenWidth();
	File getPhotoPath();
	void setPhotoPath(File photoPath);
	/**
	 * Marked deprecated, so uses get a compiler warning.
	 */
	@Deprecated
	IXoneObject getCurrentXoneObject();
	Handler getHandler();
	Intent getIntent();
	Window getWindow();
}
