/*
 * Receives an activity result, and reports the request code it is tied to.
 */
package com.pelvera.interfaces;

import android.content.Intent;

public interface IStartActivityForResultCallback {
	void onActivityResult( int _request_code, Intent _data );
	int getRequestCode( );
}
