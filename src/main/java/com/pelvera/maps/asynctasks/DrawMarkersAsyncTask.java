/*
 * Background task that keeps an app reference and an array of Rhino NativeObject markers given at
 * construction; its background step returns null at once, and dispose always reports true.
 */
package com.pelvera.maps.asynctasks;

import android.os.AsyncTask;

import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.NativeObject;

public class DrawMarkersAsyncTask extends AsyncTask<Void, Void, Void> implements IDisposable {

	private final IXoneAndroidApp xoneApp;
	private final NativeObject[] markers;



	public DrawMarkersAsyncTask(IXoneAndroidApp xoneApp, NativeObject[] markers) {
		super();
		this.xoneApp = xoneApp;
		this.markers = markers;
	}


	@Override
	public boolean dispose() {
		return true;
	}


	@Override
	protected Void doInBackground(Void... aVoid) {
		return null;
	}
}
