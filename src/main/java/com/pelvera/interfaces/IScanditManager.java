/*
 * Drives a scanner view: code types may be null, prepare returns a View that is never null, and
 * start and stop control scanning.
 */
package com.pelvera.interfaces;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IScanditManager {
	void setCodeTypes(@Nullable String _codeTypes);

	@NonNull
	View prepare();
	void start();
	void stop();

}
