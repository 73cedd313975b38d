/*
 * Shows a modal message box whose buttons depend on a numeric type, and reports the pressed button
 * to the application's global UI object. The constructor picks a round-watch, square-watch or
 * regular layout, binds the views and registers this dialog as the click listener of all three
 * buttons. refresh must then be called to fill in the title, message and buttons; it also marks
 * the message box as created on the application and starts a background thread for sound and
 * vibration. onClick stores any typed input and the clicked button's numeric tag, clears the
 * created flag and dismisses.
 */
package com.pelvera.android.framework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public class MessageBoxDialog extends Dialog implements View.OnClickListener
{

	private boolean bInput;
	private String sMessageSound;
	private String sMessageVibrate;
	private int nMessageRepeat;

	private TextView vTextTitle;
	private TextView vTextMessage;
	private EditText vInput;

	private Button btPositive;
	private Button btCancel;
	private Button btNegative;
	
	public MessageBoxDialog(final Context context)
	{
		// Uses a translucent platform theme without a title bar, and turns off cancellation so the
		// box closes only through its buttons.
		super( context, android.R.style.Theme_Translucent_NoTitleBar );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setCancelable( false );

		final Window window = getWindow();
		if( window == null )
		{
			throw new NullPointerException( "Cannot obtain MessageBoxDialog window!" );
		}

		// Watch layouts fill the screen, while the regular layout wraps its content; both are
		// centered below.
		if( Utils.isWatchDevice( getContext() ) == true )
		{
			if( Utils.isRoundScreen( getContext() ) == true )
			{
				setContentView( R.layout.messagebox_layout_watch_round );
			} else
			{
				setContentView( R.layout.messagebox_layout_watch_square );
			}

			window.setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		} else
		{
			setContentView( R.layout.messagebox_layout );
			window.setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		}
		
		window.setGravity( Gravity.CENTER );

		vTextTitle = (TextView) findViewById( R.id.messagebox_title_text );
		vTextMessage = (TextView) findViewById(R.id.messagebox_message_text);
		// Title and message are capped at 5 and 15 visible lines and made scrollable, so long text
		// scrolls instead of growing the dialog.
		if( vTextTitle != null )
		{
            vTextTitle.setMaxLines( 5 );
            vTextTitle.setMovementMethod( new ScrollingMovementMethod() );
		}

		if( vTextMessage != null )
		{
		    vTextMessage.setMaxLines( 15 );
		    vTextMessage.setMovementMethod( new ScrollingMovementMethod() );
		}

		vInput = (EditText)findViewById(R.id.messagebox_input_text);
		
		// The button container and its three buttons are used without null checks, so every layout
		// chosen above must define them.
		final LinearLayout vContainer = (LinearLayout) findViewById( R.id.messagebox_button_container );
		btPositive = (Button) vContainer.findViewById( R.id.messagebox_positive_button );
		btNegative = (Button) vContainer.findViewById( R.id.messagebox_negative_button );
		btCancel = (Button) vContainer.findViewById( R.id.messagebox_cancel_button );

		btPositive.setOnClickListener( this );
		btNegative.setOnClickListener( this );
		btCancel.setOnClickListener( this );
	}


	/**
	 * Each call sets title, message, button visibility, labels and tags for type nIndex. Type 0
	 * shows OK only, 1 shows OK and Cancel, 3 shows Yes, No and Cancel, 4 shows Yes and No, 5
	 * shows Cancel only, and 10 shows OK, Cancel and the input field. The tags carry result codes:
	 * 1 for OK, 2 for Cancel, 6 for Yes and 7 for No.
	 */
	public void refresh( final int nIndex, final boolean bInputDialog, final String sSound, final String sVibrate, final int nRepeat, final CharSequence oTitle, final CharSequence oMessage )
	{
		final xoneApp oApp = xoneApp.get();
		oApp.setMessageBoxCreated( true );
		
		bInput = bInputDialog;
		sMessageSound = sSound;
		sMessageVibrate = sVibrate;
		nMessageRepeat = nRepeat;
		
		final int nMessageBoxTipo = nIndex;
		
		// Type 10 is the input dialog
		bInput = ( 10 == nMessageBoxTipo );
		
			// Scrolling back to the top matters because the same dialog is refreshed again, and an
			// earlier long text may have left the view scrolled.
			if( vTextTitle != null )
			{
				vTextTitle.scrollTo( 0, 0 );
				vTextTitle.setText( oTitle );
			}

			if( vTextMessage != null )
			{
				vTextMessage.scrollTo( 0, 0 );
				vTextMessage.setText( oMessage );
			}
			
			if( !bInput )
			{
				if( nMessageBoxTipo == 0 || nMessageBoxTipo == 1 )
				{
					btPositive.setText( R.string.aceptar );
					btPositive.setTag( "1" );
					hideButton( btNegative );
					showButton( btPositive );

					if( nMessageBoxTipo == 1 )
					{
						showButton( btCancel );
					}
					else
					{
						hideButton( btCancel );
					}
				}
				
				if( nMessageBoxTipo == 3 || nMessageBoxTipo == 4 )
				{
					showButtons( btPositive, btNegative );
					btPositive.setText( R.string.yes );
					btPositive.setTag( "6" );
					btNegative.setText( R.string.no );
					btNegative.setTag( "7" );					
				}
				
				if( nMessageBoxTipo == 5 )
				{
					hideButton( btPositive );
					hideButton( btNegative );
				}
				
				if( nMessageBoxTipo == 1 || nMessageBoxTipo == 5 
					|| nMessageBoxTipo == 3)
				{
					showButton( btCancel );
					btCancel.setText( R.string.cancel );
					btCancel.setTag( "2" );					
				}
				else
				{
					hideButton( btCancel );
				}
			} // if( !bInput )
			else
			{
				showButtons( btPositive, btCancel );
				btPositive.setText( R.string.aceptar );
				btPositive.setTag( "1" );
				btCancel.setText( R.string.cancel );
				btCancel.setTag( "2" );
				
				if( null != vInput)
					vInput.setVisibility( View.VISIBLE );
			}
		
			// Runs after all visibilities are settled, because margins are added only to buttons
			// that end up visible.
			addNeededLeftMargins();
		
		// Sound and vibration run on a separate thread so refresh returns without waiting for
		// them; failures there are only printed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
			try
			{
				SoundManager snManager = SoundManager.getMessageBoxInstance();
				snManager.refresh(sMessageVibrate, nMessageRepeat, false, sMessageSound);
				snManager.playSound();
				snManager.doDefaultVibration();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		}).start();
	}

	/**
	 * Gives the No and Cancel buttons a left margin of 16 pixels when they are visible, by
	 * changing their existing margin layout params.
	 */
	private void addNeededLeftMargins()
	{
		if ( btNegative.getVisibility() == View.VISIBLE )
		{
			ViewGroup.MarginLayoutParams oNegativeParams;
			oNegativeParams = (ViewGroup.MarginLayoutParams) btNegative.getLayoutParams();
			if( oNegativeParams != null )
			{
				oNegativeParams.leftMargin = 16;
			}
		}
		
		if ( btCancel.getVisibility() == View.VISIBLE )
		{
			ViewGroup.MarginLayoutParams oCancelParams;
			oCancelParams = (ViewGroup.MarginLayoutParams) btCancel.getLayoutParams();

			if( oCancelParams != null )
			{
				oCancelParams.leftMargin = 16;
			}
		}
	}


	/**
	 * The show and hide helpers ignore null buttons and change visibility only when it differs
	 * from the target.
	 */
	private static void showButtons(final Button... aButtons )
	{
		for ( Button oCurrent : aButtons )
		{
			if( oCurrent != null
			     && oCurrent.getVisibility() != View.VISIBLE )
			{
				oCurrent.setVisibility( View.VISIBLE );
			}
		}
	}

	private static void hideButton( final Button oButton )
	{
		if( oButton != null
		     && oButton.getVisibility() != View.GONE )
		{
			oButton.setVisibility( View.GONE );
		}
	}

	private static void showButton( final Button oButton )
	{
		if( oButton != null
		     && oButton.getVisibility() != View.VISIBLE )
		{
			oButton.setVisibility( View.VISIBLE );
		}
	}
	
	@Override
	public void onClick(final View view)
	{
		final xoneApp oApp = xoneApp.get();
		final IXoneApp oAppData = xoneApp.getAppData();
		
		// Without app data the click does nothing: the dialog stays open and the created flag
		// stays set.
		if( oAppData == null )
		{
			return;
		}
		
		try
		{
			XoneGlobalUI userInterface = (XoneGlobalUI) oAppData.getUserInterface();
			Utils.DebugLog( "XoneAndroidFramework", "+++ Edit Dialog Message Box OnClick" );
			// For input boxes the typed text is read from the input view and stored before the
			// button result.
			if(bInput)
				userInterface.setMessageBoxText(Utils.getValueFromView( findViewById(R.id.messagebox_input_text) ));

				
			// The tag is parsed as an integer result code, and a button without a tag reports 0; a
			// non-numeric tag throws, is printed, and no result is stored.
			if ( !TextUtils.isEmpty( (String)view.getTag() ))
				userInterface.setMessageBoxButtonClick( Integer.valueOf((String)view.getTag()) );
			else
				userInterface.setMessageBoxButtonClick( 0 );
		} // try
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Runs even after a caught exception, so once app data exists every click clears the flag
		// and closes the dialog.
		oApp.setMessageBoxCreated( false );
		dismiss();
	}
}
