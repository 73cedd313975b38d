/*
 * Builds a horizontal progress dialog for scripts that the user cannot cancel. It starts at 0 with
 * an empty message and no title, is sized to its content and is centered. The factories choose a
 * constructor by platform level, and the theme defaults to the application's theme. The class
 * tracks window attachment through the attach and detach callbacks.
 */
package com.pelvera.android.framework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.ui.runtime.UiUtils;

public class ScriptProgressDialog extends ProgressDialog
{

	/**
	 * Set true in onAttachedToWindow and false in onDetachedFromWindow, so it tells whether the
	 * dialog's window is currently attached.
	 */
	private boolean isAttachedToWindow = false;
	
	private ScriptProgressDialog(final Context context)
	{
		super( context );
		init();
	}
	
	private ScriptProgressDialog( final Context context, final int theme )
	{
		super( context, theme );
		init();
	}

	public static ScriptProgressDialog getNew(final Context context)
	{
		return getNew( context, xoneApp.get().getAppTheme() );
	}

	public static ScriptProgressDialog getNew(final Context context, final String sCurrentTheme)
	{
		final ScriptProgressDialog newDialog;
		
		// Up to Gingerbread MR1 the default theme is used; later levels resolve the given theme
		// name into a dialog theme.
		if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 )
		{
			newDialog = new ScriptProgressDialog( context );
		} else
		{
			newDialog = new ScriptProgressDialog( context, UiUtils.resolveAlertDialogTheme( sCurrentTheme ) );
		}
		
		return newDialog;
	}
	
	private void init()
	{
		setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		setProgress( 0 );
		setMessage( "" );
		setTitle( null );
		setCancelable( false );
		// Layout and gravity are applied to the dialog's window during construction, before the
		// dialog is shown.
		Window window = getWindow();
		window.setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		window.setGravity( Gravity.CENTER );
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow = true;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttachedToWindow = false;
	}
	
	public boolean isAttachedToWindow() {
		return isAttachedToWindow;
	}
}
