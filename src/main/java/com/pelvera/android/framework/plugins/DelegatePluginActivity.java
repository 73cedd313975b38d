/*
 * Hosts an activity whose behaviour comes from a plugin. onCreate reads the "pluginPackageName"
 * and "className" extras, asks xoneApp to load an IReflectedActivity, and runs the plugin's before
 * and after hooks around super.onCreate. Once that succeeds, each overridden callback passes this
 * activity and its arguments to the plugin first and then runs the framework's own implementation.
 * Every value a callback returns comes from super, and whatever the plugin returns is dropped. If
 * onCreate fails at any step, the activity finishes.
 */
package com.pelvera.android.framework.plugins;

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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IReflectedActivity;

public class DelegatePluginActivity extends Activity
{
	/**
	 * Set only in onCreate. Only the callbacks the platform delivers before onCreate or while a
	 * finishing activity is created and destroyed (onDestroy, onApplyThemeResource, onCreateView,
	 * onWindowAttributesChanged) check for null.
	 */
	private IReflectedActivity pluginActivity;
    
    /**
     * Every exit path calls super.onCreate before finish(), because the platform throws when
     * onCreate returns without it. A missing extras bundle is the exception: it throws
     * NullPointerException, and creation fails with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Bundle bundle = getIntent().getExtras();
    	
        if (bundle == null)
        {
            throw new NullPointerException("bundle == null");
        }
        
        String sPluginPackageName = bundle.getString("pluginPackageName");

        // An absent or empty package name, and below it an absent or empty class name, is logged
        // and ends the activity. TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(sPluginPackageName))
        {
			Utils.DebugLog(	"XoneAndroidFramework", 
							"Error DelegatePluginActivity.java onCreate: sPluginPackageName == null");

            super.onCreate(savedInstanceState);

            finish();
            return;
        }

        String sPluginActivityClassName = bundle.getString("className");
        
        if (TextUtils.isEmpty(sPluginActivityClassName))
        {
			Utils.DebugLog(	"XoneAndroidFramework", 
							"Error DelegatePluginActivity.java onCreate: sPluginActivityClassName == null");
			
            super.onCreate(savedInstanceState);

            finish();
            return;
        }
        
        xoneApp	appdata = xoneApp.get();
        pluginActivity = appdata.loadPluginActivity(sPluginPackageName, sPluginActivityClassName);

        // A null result from loadPluginActivity is handled the same way as the missing extras
        // above.
        if (pluginActivity == null)
        {
			Utils.DebugLog(	"XoneAndroidFramework", 
							"Error DelegatePluginActivity.java onCreate: pluginActivity == null");
			
            super.onCreate(savedInstanceState);

            finish();
            return;
        }

        // The plugin runs this hook before super.onCreate has been called, and a false result ends
        // creation there.
        if (!pluginActivity.doBeforeSuperOnCreate(this))
        {
        	super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        
        // The activity has already been created by the call above, so a false result here only
        // finishes it.
        if (!pluginActivity.doAfterSuperOnCreate(this))
        {
        	super.onCreate(savedInstanceState);
            finish();
        }
    }

    //region I AM A DELEGATING ACTIVITY!
    @Override
    protected void onDestroy()
    {
    	// Every failed onCreate path still reaches onDestroy, and on the paths before
    	// loadPluginActivity the field is still null. The plugin's teardown runs before the
    	// framework's own teardown.
    	if (pluginActivity != null)
    	{
    		pluginActivity.onDestroy(this);
    	}
    	super.onDestroy();
    }

    @Override
    protected void onStart()
    {
    	// The plugin's onStart, onResume, onPause and onStop hooks run ahead of the framework's
    	// own step. The same plugin-then-super order holds for every forwarded callback that
    	// follows.
    	pluginActivity.onStart(this);
    	super.onStart();
    }

    @Override
    protected void onStop()
    {
    	pluginActivity.onStop(this);
    	super.onStop();
    }
    
    @Override
    protected void onResume()
    {
    	pluginActivity.onResume(this);
    	super.onResume();
    }

    @Override
    protected void onPause()
    {
    	pluginActivity.onPause(this);
    	super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
    	// The plugin sees the new configuration before super handles it.
    	pluginActivity.onConfigurationChanged(this, newConfig);
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed()
    {
    	// super.onBackPressed runs after the plugin's hook whatever the plugin did, so the default
    	// back handling, which finishes this activity, still happens.
    	pluginActivity.onBackPressed(this);
    	super.onBackPressed();
    }

    @Override
    public void onActionModeFinished(ActionMode mode)
    {
    	pluginActivity.onActionModeFinished(this, mode);
    	super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode)
    {
    	pluginActivity.onActionModeStarted(this, mode);
    	super.onActionModeStarted(mode);
    }

    @Override
    protected void onApplyThemeResource(	Resources.Theme theme, 
											int resid, 
											boolean first)
    {
    	if (pluginActivity != null)
    	{
    		pluginActivity.onApplyThemeResource(this, theme, resid, first);
    	}
    	
    	super.onApplyThemeResource(theme, resid, first);
    }
    
    @Override
    public void onAttachedToWindow()
    {
    	pluginActivity.onAttachedToWindow(this);
    	super.onAttachedToWindow();
    }

    @Override
    public void onAttachFragment(Fragment fragment)
    {
    	pluginActivity.onAttachFragment(this, fragment);
    	super.onAttachFragment(fragment);
    }

    @Override
    protected void onChildTitleChanged(	Activity childActivity, 
    									CharSequence title)
    {
    	pluginActivity.onChildTitleChanged(this, childActivity, title);
    	super.onChildTitleChanged(childActivity, title);
    }

    @Override
	public View onCreatePanelView(int featureId)
	{
    	// The panel view the plugin returns is discarded, and only the view from super is
    	// returned.
    	pluginActivity.onCreatePanelView(this, featureId);
    	return super.onCreatePanelView(featureId);
	}
 
    @Override
    public void onCreateNavigateUpTaskStack(TaskStackBuilder builder)
    {
    	pluginActivity.onCreateNavigateUpTaskStack(this, builder);
    	super.onCreateNavigateUpTaskStack(builder);
    }

    @Override
    public void onContentChanged()
    {
    	pluginActivity.onContentChanged(this);
    	super.onContentChanged();
    }
    
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item)
    {
    	// The plugin's boolean is ignored, so whether the item counts as handled is decided only
    	// by the framework default.
    	pluginActivity.onContextItemSelected(this, item);
    	return super.onContextItemSelected(item);
    }

    @Override
	public void onContextMenuClosed(@NonNull Menu menu)
	{
    	pluginActivity.onContextMenuClosed(this, menu);
 	   	super.onContextMenuClosed(menu);
	}

    @Override
	public void onCreateContextMenu(	ContextMenu menu, 
										View v, 
										ContextMenu.ContextMenuInfo menuInfo)
	{
    	pluginActivity.onCreateContextMenu(this, menu, v, menuInfo);
 	   	super.onCreateContextMenu(menu, v, menuInfo);
	}
    
    @Override
    public CharSequence onCreateDescription()
    {
    	pluginActivity.onCreateDescription(this);
    	return super.onCreateDescription();
    }
 
    @Override
	@Deprecated
	protected Dialog onCreateDialog(int id)
	{
    	// The deprecated managed-dialog hooks are forwarded as well, and the dialog returned is
    	// the one from super.
    	pluginActivity.onCreateDialog(this, id);
    	return super.onCreateDialog(id);
	}

    @Override
	@Deprecated
	protected Dialog onCreateDialog(	int id, 
										Bundle args)
	{
    	pluginActivity.onCreateDialog(this, id, args);
    	return super.onCreateDialog(id, args);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	pluginActivity.onCreateOptionsMenu(this, menu);
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(	int featureId, 
    									@NonNull Menu menu)
    {
    	pluginActivity.onCreatePanelMenu(this, featureId, menu);
    	return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onCreateThumbnail(	Bitmap bitmap, 
    									Canvas canvas)
    {
    	// The plugin receives the same bitmap and canvas that super then receives, but the boolean
    	// result comes from super.
    	pluginActivity.onCreateThumbnail(this, bitmap, canvas);
    	return super.onCreateThumbnail(bitmap, canvas);
    }

    @Override
    public View onCreateView(	@NonNull String name, 
    							@NonNull Context context,
    							@NonNull AttributeSet attrs)
    {
    	// Any view the plugin creates here is ignored, and inflation uses whatever super returns
    	// for this tag name.
    	if (pluginActivity != null)
    		pluginActivity.onCreateView(this, name, context, attrs);
    	return super.onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(	View parent,
    							@NonNull String name,
								@NonNull Context context,
								@NonNull AttributeSet attrs)
    {
    	if (pluginActivity != null)
    		pluginActivity.onCreateView(this, parent, name, context, attrs);
    	return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onDetachedFromWindow()
    {
    	pluginActivity.onDetachedFromWindow(this);
    	super.onDetachedFromWindow();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
    	pluginActivity.onGenericMotionEvent(this, event);
    	return super.onGenericMotionEvent(event);
    }

    @Override
	public boolean onKeyDown(	int keyCode, 
								KeyEvent event)
	{
    	// The plugin sees every key event but cannot consume it. The value from super decides
    	// whether the event goes on to other handlers.
    	pluginActivity.onKeyDown(this, keyCode, event);
	   	return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onKeyLongPress(	int keyCode, 
    								KeyEvent event)
    {
    	pluginActivity.onKeyLongPress(this, keyCode, event);
    	return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(	int keyCode, 
    								int repeatCount, 
    								KeyEvent event)
    {
    	pluginActivity.onKeyMultiple(this, keyCode, repeatCount, event);
    	return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(	int keyCode, 
    								KeyEvent event)
    {
    	pluginActivity.onKeyShortcut(this, keyCode, event);
    	return super.onKeyShortcut(keyCode, event);
    }

    @Override
	public boolean onKeyUp(	int keyCode, 
							KeyEvent event)
	{
    	pluginActivity.onKeyUp(this, keyCode, event);
	   return super.onKeyUp(keyCode, event);
	}

    @Override
	public void onLowMemory()
	{
    	// Low-memory signals reach the plugin before the framework's own handling.
    	pluginActivity.onLowMemory(this);
 	   	super.onLowMemory();
	}

    @Override
	public boolean onMenuItemSelected(	int featureId,
                              			@NonNull MenuItem item)
	{
    	pluginActivity.onMenuItemSelected(this, featureId, item);
	   	return super.onMenuItemSelected(featureId, item);
	}
    
    @Override
	public boolean onMenuOpened(	int featureId, 
									@NonNull Menu menu)
	{
    	pluginActivity.onMenuOpened(this, featureId, menu);
	   	return super.onMenuOpened(featureId, menu);
	}

    @Override
    public boolean onNavigateUp()
    {
    	pluginActivity.onNavigateUp(this);
    	return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child)
    {
    	pluginActivity.onNavigateUpFromChild(this, child);
    	return super.onNavigateUpFromChild(child);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	pluginActivity.onNewIntent(this, intent);
    	super.onNewIntent(intent);
    }

    @Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
    	pluginActivity.onOptionsItemSelected(this, item);
	   	return super.onOptionsItemSelected(item);
	}
    
    @Override
	public void onOptionsMenuClosed(Menu menu)
	{
    	pluginActivity.onOptionsMenuClosed(this, menu);
 	   	super.onOptionsMenuClosed(menu);
	}

    @Override
	public void onPanelClosed(	int featureId,
								@NonNull Menu menu)
	{
    	pluginActivity.onPanelClosed(this, featureId, menu);
 	   	super.onPanelClosed(featureId, menu);
	}
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
    	// The plugin's post-create hook gets the same saved-state bundle that onCreate received,
    	// which is null on a fresh start.
    	pluginActivity.onPostCreate(this, savedInstanceState);
 	   	super.onPostCreate(savedInstanceState);
	}
    
    @Override
	protected void onPostResume()
	{
    	pluginActivity.onPostResume(this);
 	   	super.onPostResume();
	}

 	@Deprecated
    @Override  
   	protected void onPrepareDialog(	int id,
   									Dialog dialog)  
    {
    	pluginActivity.onPrepareDialog(this, id, dialog);
 	   	super.onPrepareDialog(id, dialog);
    }

    @Override  
   	protected void onPrepareDialog(	int id,
   									Dialog dialog,
   									Bundle args)  
    {
    	pluginActivity.onPrepareDialog(this, id, dialog, args);
 	   	super.onPrepareDialog(id, dialog, args);
    }

    @Override
	public void onPrepareNavigateUpTaskStack(TaskStackBuilder builder)
	{
    	pluginActivity.onPrepareNavigateUpTaskStack(this, builder);
 	   	// The plugin sees the builder before super adds to it.
 	   	super.onPrepareNavigateUpTaskStack(builder);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	pluginActivity.onPrepareOptionsMenu(this, menu);
	   	return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onPreparePanel(	int featureId,
									View view, 
									@NonNull Menu menu)
	{
    	pluginActivity.onPreparePanel(this, featureId, view, menu);
	   	return super.onPreparePanel(featureId, view, menu);
	}
    
    @Override
    public void onProvideAssistData(Bundle data)
    {
    	pluginActivity.onProvideAssistData(this, data);
    	super.onProvideAssistData(data);
    }
    
    @Override
   	protected void onRestart()  
    {
    	pluginActivity.onRestart(this);
 	   	super.onRestart();
    }
    
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
    	// The plugin reads the restored bundle before super restores the view hierarchy state from
    	// it.
    	pluginActivity.onRestoreInstanceState(this, savedInstanceState);
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	public Object onRetainNonConfigurationInstance()
	{
    	// Any object the plugin returns is dropped, so only super's value is kept across a
    	// configuration change.
    	pluginActivity.onRetainNonConfigurationInstance(this);
 	   	return super.onRetainNonConfigurationInstance();
	}

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
    	// The plugin writes into outState before super adds the view hierarchy state. Both end up
    	// in the same bundle, which later comes back to onRestoreInstanceState and onCreate.
    	pluginActivity.onSaveInstanceState(this, outState);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public boolean onSearchRequested()
    {
    	pluginActivity.onSearchRequested(this);
    	return super.onSearchRequested();
    }
    
    @Override
	protected void onTitleChanged(	CharSequence title, 
									int color)
	{
    	pluginActivity.onTitleChanged(this, title, color);
 	   	super.onTitleChanged(title, color);
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	// Touch and trackball events are shown to the plugin, but only super decides whether they
    	// are consumed.
    	pluginActivity.onTouchEvent(this, event);
	   	return super.onTouchEvent(event);
	}

    @Override
	public boolean onTrackballEvent(MotionEvent event)
	{
    	pluginActivity.onTrackballEvent(this, event);
	   	return super.onTrackballEvent(event);
	}
    
    @Override
	public void onTrimMemory(int level)
	{
    	// The plugin receives the same level constant that super receives.
    	pluginActivity.onTrimMemory(this, level);
	   	super.onTrimMemory(level);
	}
    
    @Override
	public void onUserInteraction()
	{
    	pluginActivity.onUserInteraction(this);
 	   	super.onUserInteraction();
	}
    
    @Override
   	protected void onUserLeaveHint()  
    {
    	pluginActivity.onUserLeaveHint(this);
 	    super.onUserLeaveHint();
    }

    @Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params)
	{
    	if (pluginActivity != null)
    		pluginActivity.onWindowAttributesChanged(this, params);
 	   	super.onWindowAttributesChanged(params);
	}
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
    	pluginActivity.onWindowFocusChanged(this, hasFocus);
 	   	super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
	{
    	// Any ActionMode the plugin builds here is ignored, and the mode from super is returned.
    	pluginActivity.onWindowStartingActionMode(this, callback);
	   	return super.onWindowStartingActionMode(callback);
	}
    
    //endregion
    
    @Override
    protected void onActivityResult(	int requestCode,
            							int resultCode, 
            							Intent data)
    {
    	// Results for activities started from this host go to the plugin first, with the request
    	// and result codes unchanged, before the framework's default handling.
    	pluginActivity.onActivityResult(this, requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
}
