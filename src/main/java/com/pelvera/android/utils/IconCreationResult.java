/*
 * Immutable pair of an app name and a boolean outcome, fixed in the constructor and read back by
 * the getters.
 */
package com.pelvera.android.utils;

import androidx.annotation.NonNull;

public class IconCreationResult{
    private final String sAppName;
    private final boolean bResult;

	public IconCreationResult(@NonNull String sAppName, boolean bResult) {
		this.sAppName=sAppName;
		this.bResult=bResult;
	}

	@NonNull
	public String getAppName(){
		return sAppName;
	}

	public boolean getResult(){
		return bResult;
	}
}
