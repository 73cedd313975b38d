/*
 * Pairs an app name with an icon file; both are set once in the constructor and only read
 * afterwards.
 */
package com.pelvera.android.utils;

import java.io.File;

public class IconCreationTask {

	private final String sAppName;
	private final File fIcon;

	public IconCreationTask(String sAppName, File fIcon){

		this.sAppName = sAppName;
		this.fIcon = fIcon;
	}

	public String getAppName(){

		return sAppName;
	}

	public File getIcon(){

		return fIcon;
	}
}
