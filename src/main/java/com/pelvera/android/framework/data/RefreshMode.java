/*
 * Three refresh modes; their ordinals 0 to 2 match the trailing comments.
 */
package com.pelvera.android.framework.data;

public enum RefreshMode {
	Manual, //0
	Auto, //1
	FullAuto //2
}
