/*
 * Provides an indeterminate loading dialog that the user cannot cancel, and the rest of the code
 * reaches it through the loading-screen interface. The factory picks a constructor by platform
 * level and sets the default text. show and dismiss first find the owning activity by unwrapping
 * the dialog's context. They return silently when that activity is missing or destroyed, and pass
 * any exception to its error handler. Text updates always go through the UI-thread helper, and
 * visibility is derived from whether the dialog is showing.
 */
package com.pelvera.android.framework.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.ShowDialogRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.ui.runtime.UiUtils;

public class LoadingScreenDialog extends ProgressDialog implements ILoadingScreen
{

	public static LoadingScreenDialog getNew( final Context cContext, final String sCurrentTheme )
	{
		final LoadingScreenDialog newDialog;

		// On platform levels up to Gingerbread MR1 the dialog uses the default theme; later levels
		// get a theme resolved from the given theme name.
		if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 )
		{
			newDialog = new LoadingScreenDialog( cContext );
		} else
		{
			newDialog = new LoadingScreenDialog( cContext, UiUtils.resolveAlertDialogTheme( sCurrentTheme ) );
		}

		newDialog.setIndeterminate( true );
		newDialog.setCancelable( false );
		newDialog.setCanceledOnTouchOutside( false );
		newDialog.setLoadingText( R.string.loading );

		return newDialog;
	}

	private LoadingScreenDialog( final Context context )
	{
		super( context );
	}

	private LoadingScreenDialog( final Context context, final int theme )
	{
		super( context, theme );
	}

	@Override
	public void show()
	{
		// The owning activity decides both whether the dialog may be shown and who receives any
		// error raised while showing.
		final XoneBaseActivity owner = getActivity();
		if( owner == null )
		{
			return;
		}

		if( owner.isDestroyedCompat() )
		{
			return;
		}

		try
		{
			// Off the UI thread, the show is posted to the activity through ShowDialogRunnable
			// instead of calling the superclass directly.
			if( Utils.isUiThread() )
			{
				super.show();
			} else
			{
				owner.runOnUiThread( new ShowDialogRunnable( this ) );
			}

		} catch( final Exception e )
		{
			owner.handleError( e );
		}

	}

	@Override
	public void dismiss()
	{
		final XoneBaseActivity owner = getActivity();
		
		if( owner == null )
		{
			return;
		}

		if( owner.isDestroyedCompat() )
		{
			return;
		}

		try
		{
			super.dismiss();
		} catch( final Exception e )
		{
			owner.handleError( e );
		}
	}

	@Override
	public int getVisibility()
	{
		// Maps the showing state onto view visibility constants: showing gives VISIBLE, anything
		// else gives GONE, never INVISIBLE.
		return isShowing() ? View.VISIBLE : View.GONE;
	}

	@Override
	public void setLoadingText( final CharSequence sText )
	{
		com.pelvera.android.utils.Utils.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				setMessage( sText );
			}
		} );
	}

	@Override
	public void setLoadingText( final int textResid )
	{
		// Resolves the resource against the dialog's context and delegates to the CharSequence
		// overload, so this text is also applied on the UI thread.
		setLoadingText( getContext().getText( textResid ) );
	}

	@SuppressWarnings( "unchecked" )
	private <T extends Activity> T getActivity()
	{
		// Walks the chain of wrapped contexts, taking each ContextWrapper's base, until an
		// Activity is found; returns null for a null context or when the chain ends at a context
		// that is not a wrapper.
		Context context = getContext();
		
		if( context == null )
		{
			return null;
		}
		
		if( context instanceof Activity )
		{
			return (T) context;
		}
		
		while( (context instanceof ContextWrapper) )
		{
			if( (context instanceof Activity) )
			{
				return (T) context;
			}

			context = ( (ContextWrapper) context ).getBaseContext();
		}
		
		return null;
	}
}
