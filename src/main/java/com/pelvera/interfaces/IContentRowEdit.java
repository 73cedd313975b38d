/*
 * Callback for a button press in a row, given the view, row handle and button name.
 */
package com.pelvera.interfaces;

import android.view.View;

public interface IContentRowEdit {
	void onButtonClick(final View view, final int rowHandle, final String buttonName);
}
