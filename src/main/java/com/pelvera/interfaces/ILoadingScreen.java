/*
 * Controls a loading overlay: show, dismiss, text from a CharSequence or resource id, and
 * visibility.
 */
package com.pelvera.interfaces;

public interface ILoadingScreen {

	void show();
	void dismiss();
	void setLoadingText(CharSequence charSequence);
	void setLoadingText(int _id_res_loading_text);
	int getVisibility();

}
