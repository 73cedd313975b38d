/*
 * Mirrors the Activity callbacks as methods that each take the activity as their first parameter,
 * so an object outside the activity class can handle its lifecycle, menus, dialogs, input, window
 * and memory events. Return types follow the matching Activity methods, so boolean results keep
 * their framework meaning of handled or shown.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public interface IReflectedActivity
{
/**
 * doBeforeSuperOnCreate and doAfterSuperOnCreate both return a boolean to the caller around the
 * activity's creation.
 */
boolean doAfterSuperOnCreate(Activity _activity);

boolean doBeforeSuperOnCreate(Activity _activity);

void onActionModeFinished(Activity activity, ActionMode mode);

void onActionModeStarted(Activity activity, ActionMode mode);

/**
 * As in Activity, requestCode is the one given when the activity was started for a result,
 * resultCode is what the finished activity set, and data may be null.
 */
void onActivityResult(Activity activity, int requestCode, int resultCode,
		Intent data);

void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid,
		boolean first);

void onAttachFragment(Activity activity, Fragment fragment);

void onAttachedToWindow(Activity activity);

void onBackPressed(Activity activity);

void onChildTitleChanged(Activity activity, Activity childActivity,
		CharSequence title);

void onConfigurationChanged(Activity activity, Configuration newConfig);

void onContentChanged(Activity activity);

boolean onContextItemSelected(Activity activity, MenuItem item);

void onContextMenuClosed(Activity activity, Menu menu);

void onCreateContextMenu(Activity activity, ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo);

CharSequence onCreateDescription(Activity activity);

/**
 * Two overloads follow the managed-dialog hooks: one takes only an id, the other also takes an
 * argument Bundle.
 */
Dialog onCreateDialog(Activity activity, int id);

Dialog onCreateDialog(Activity activity, int id, Bundle args);

void onCreateNavigateUpTaskStack(Activity activity, TaskStackBuilder builder);

/**
 * Per the Activity contract, returning true lets the menu be shown and false keeps it hidden.
 */
boolean onCreateOptionsMenu(Activity activity, Menu menu);

boolean onCreatePanelMenu(Activity activity, int featureId, Menu menu);

View onCreatePanelView(Activity activity, int featureId);

boolean onCreateThumbnail(Activity activity, Bitmap outBitmap, Canvas canvas);

/**
 * The two onCreateView forms match the LayoutInflater factory calls with and without a parent;
 * returning null lets default inflation go on.
 */
View onCreateView(Activity activity, View _parent, String name, Context _context, AttributeSet _attrs);

View onCreateView(Activity activity, String name, Context _context, AttributeSet _attrs);

void onDestroy(Activity activity);

void onDetachedFromWindow(Activity activity);

boolean onGenericMotionEvent(Activity activity, MotionEvent event);

/**
 * The key callbacks return true when the event is consumed, as Activity's own key handling does.
 */
boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);

boolean onKeyLongPress(Activity activity, int keyCode, KeyEvent event);

boolean onKeyMultiple(Activity activity, int keyCode, int repeatCount,
		KeyEvent event);

boolean onKeyShortcut(Activity activity, int keyCode, KeyEvent event);

boolean onKeyUp(Activity activity, int keyCode, KeyEvent event);

void onLowMemory(Activity activity);

boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item);

boolean onMenuOpened(Activity activity, int featureId, Menu menu);

boolean onNavigateUp(Activity activity);

boolean onNavigateUpFromChild(Activity activity, Activity child);

void onNewIntent(Activity activity, Intent _intent);

boolean onOptionsItemSelected(Activity activity, MenuItem item);

void onOptionsMenuClosed(Activity activity, Menu menu);

void onPanelClosed(Activity activity, int featureId, Menu menu);

void onPause(Activity activity);

void onPostCreate(Activity activity, Bundle savedInstanceState);

void onPostResume(Activity activity);

void onPrepareDialog(Activity activity, int id, Dialog dialog);

void onPrepareDialog(Activity activity, int id, Dialog dialog, Bundle args);

void onPrepareNavigateUpTaskStack(Activity activity, TaskStackBuilder builder);

boolean onPrepareOptionsMenu(Activity activity, Menu menu);

boolean onPreparePanel(Activity activity, int featureId, View view, Menu menu);

void onProvideAssistData(Activity activity, Bundle data);

void onRestart(Activity activity);

void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);

void onResume(Activity activity);

/**
 * As in Activity, the returned object is kept across a configuration change and is untyped.
 */
Object onRetainNonConfigurationInstance(Activity activity);

/**
 * outState is the Bundle the framework later passes back to onCreate and onRestoreInstanceState.
 */
void onSaveInstanceState(Activity activity, Bundle outState);

boolean onSearchRequested(Activity activity);

void onStart(Activity activity);

void onStop(Activity activity);

void onTitleChanged(Activity activity, CharSequence title, int color);

boolean onTouchEvent(Activity activity, MotionEvent event);

boolean onTrackballEvent(Activity activity, MotionEvent event);

/**
 * level is one of the ComponentCallbacks2 TRIM_MEMORY constants.
 */
void onTrimMemory(Activity activity, int level);

void onUserInteraction(Activity activity);

void onUserLeaveHint(Activity activity);

void onWindowAttributesChanged(Activity activity, WindowManager.LayoutParams params);

void onWindowFocusChanged(Activity activity, boolean hasFocus);

/**
 * Per the window callback contract, returning null lets the system present its standard action
 * mode.
 */
ActionMode onWindowStartingActionMode(Activity activity, ActionMode.Callback callback);
}
