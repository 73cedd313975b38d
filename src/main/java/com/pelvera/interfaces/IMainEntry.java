/*
 * Extends the error handler with activity-like operations: finishing and quitting, numbered
 * dialogs, a dialog kept for when no app is installed, starting activities, string lookup, the
 * default typeface and permission requests.
 */
package com.pelvera.interfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.pelvera.android.utils.PermissionsRequestTask;

public interface IMainEntry extends IErrorHandler{

	boolean isDestroyedCompat();
	void finish();
	Context getApplicationContext();
	void quitApp();
	void resetOnOneOffClickListener();
	void dismissDialog(int _id_dialogo);
	void removeDialog(int _id_dialogo);
	void showDialog(int _id_dialogo);
	AlertDialog getNoAppInstalledDialog();
	void setNoAppInstalledDialog(AlertDialog _view);
	void showNoAppInstalled();
	/**
	 * The quitApp overloads take a finish flag, a result code with its Intent, or both together.
	 */
	void quitApp(boolean finishApp);
	void quitApp(int resultCode, Intent data);
	void quitApp(boolean finishApp, int resultCode, Intent data);
	void startActivity(Intent _intent);
	String getString(int id);
	Typeface getDefaultTypeface();
	/**
	 * Permission requests are handed over as a PermissionsRequestTask and may throw.
	 */
	void requestNeededPermissions(PermissionsRequestTask _task) throws Exception;
}
