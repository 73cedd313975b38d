/*
 * Starts activities for a result, with or without an options Bundle, and adds or removes callbacks
 * for those results.
 */
package com.pelvera.interfaces;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public interface IStartActivityForResult {
	void startActivityForResult(Intent _intent, int _request_code, @Nullable Bundle options);
	void startActivityForResult(Intent _intent, int _request_code);
	/**
	 * Each callback reports its own request code through getRequestCode.
	 */
	void addStartActivityForResultCallback(IStartActivityForResultCallback _callback);
	void removeStartActivityForResultCallback(IStartActivityForResultCallback _callback);
}
