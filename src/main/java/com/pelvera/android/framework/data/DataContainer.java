/*
 * Holds one background image string, set in the constructor and only read afterwards.
 */
package com.pelvera.android.framework.data;

public class DataContainer {

	private String sImageBackground;
	
	public DataContainer(String sImageBackground) {
		this.sImageBackground = sImageBackground;
	}

	public String getImageBackground() {
		return this.sImageBackground;
	}
}
