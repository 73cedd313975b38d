/*
 * Asks the user for credentials when a web view receives an HTTP authentication request, then
 * answers the platform's HttpAuthHandler. The constructor only stores the host, realm and handler.
 * onCreate inflates the layout, binds the views and wires the buttons, so refresh and clear need
 * the dialog to have been created first. OK passes the username and password to the handler and
 * dismisses; the Cancel button and any other cancellation both cancel the handler and clear the
 * fields.
 */
package com.pelvera.android.framework.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvera.android.framework.R;

public class WebAuthDialog extends AlertDialog implements DialogInterface.OnCancelListener
{
	private TextView vLoginTitle;
	private EditText vUsername;
	private EditText vPassword;
	private Button buttonOK;
	private Button buttonCancel;
	
	private String sHost;
	private String sRealm;
	private HttpAuthHandler mHttpAuthHandler;

	public WebAuthDialog( final Context context, final String sHost, final String sRealm, final HttpAuthHandler oHttpAuthHandler )
	{
		super( context );
		vLoginTitle = null;
		vUsername = null;
		vPassword = null;
		buttonOK = null;
		buttonCancel = null;
		this.sHost = null;
		this.sRealm = null;
		mHttpAuthHandler = null;
		
		this.sHost = sHost;
		this.sRealm = sRealm;
		mHttpAuthHandler = oHttpAuthHandler;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		setContentView( R.layout.webviewlogin );
		vLoginTitle = (TextView) findViewById( R.id.logintitle_text );
		vUsername = (EditText) findViewById( R.id.username_edit );
		vPassword = (EditText) findViewById( R.id.password_edit );
		buttonOK = (Button) findViewById( R.id.webviewloginok );
		buttonCancel = (Button) findViewById( R.id.webviewlogincancel );	
		
		init();
	}
	
	
	private void init()
	{
		// OK does not clear the fields, so their text stays in place unless clear is called.
		buttonOK.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				mHttpAuthHandler.proceed( vUsername.getText().toString(), vPassword.getText().toString() );
				dismiss();
			}			
		});
        // Cancel clears the fields after cancelling the handler, so typed credentials are not left
        // in them.
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(final View v)
            {
				mHttpAuthHandler.cancel();
				clear();
				dismiss();
            }
        });
        
        
        // The title string takes the host and realm as its first and second format arguments.
        vLoginTitle.setText( String.format( getResources().getString( R.string.webpagerequiresauthentication ), sHost, sRealm ) );

		setOnCancelListener( this );
	}
	
	
	
	/**
	 * Lets one dialog instance serve a new request: the new handler replaces the old one, so later
	 * button presses answer the new request.
	 */
	public void refresh( final String sUpdatedHost, final String sUpdatedRealm, final HttpAuthHandler oHttpAuthHandler )
	{
		sHost = sUpdatedHost;
		sRealm = sUpdatedRealm;
		mHttpAuthHandler = oHttpAuthHandler;
		
		vLoginTitle.setText( String.format( getResources().getString( R.string.webpagerequiresauthentication ), sUpdatedHost, sUpdatedRealm ) );
	}
	
	
	
	public void clear()
	{
		vUsername.setText( "" );
		vPassword.setText( "" );
	}
	
	
	
	/**
	 * Handles cancellation other than the Cancel button, such as the back key, since this dialog
	 * leaves cancellation enabled.
	 */
	public void onCancel(final DialogInterface dialog)
	{
		clear();
		mHttpAuthHandler.cancel();
	}

	private Resources getResources()
	{
		return getContext().getResources();
	}
}
