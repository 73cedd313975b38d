/*
 * Lets script code, or the app itself, handle a broadcast. Its extras are wrapped for the script
 * runtime. With a JavaScript callback, the callback runs on a new worker thread. Without one, the
 * app's launch activity is started with the extras when the application has no app data yet, and
 * otherwise the worker thread runs with no callback.
 */
package com.pelvera.android.script.receivers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.threads.ScriptBroadcastReceiverThread;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

public class ScriptBroadcastReceiverWrapper extends BroadcastReceiver {

	/**
	 * Stays null when the no-argument constructor is used, which sends every broadcast down the
	 * runAppIfDead path.
	 */
	private Function jsOnReceive = null;
	
	public ScriptBroadcastReceiverWrapper() {
		super();
	}
	
	public ScriptBroadcastReceiverWrapper(@NonNull final Function jsOnReceive) {
		super();
		this.jsOnReceive = jsOnReceive;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Bundle bundle = intent.getExtras();
		final ScriptBundleWrapper wrapped = new ScriptBundleWrapper(bundle);

		if (jsOnReceive != null) {
			// The callback runs on its own thread rather than on the thread that delivers
			// broadcasts.
			final Thread t = new ScriptBroadcastReceiverThread(context, jsOnReceive, wrapped);
			t.start();
		} else {
			ScriptBroadcastReceiverWrapper.runAppIfDead(context, bundle);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void runAppIfDead(@NonNull final Context context, final Bundle bundle) {
		final IXoneAndroidApp app = (IXoneAndroidApp) context.getApplicationContext();
		if (app.appData() == null) {
			final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (intent == null) {
				return;
			}
			
			// NEW_TASK is required to start an activity from a non-activity context, and
			// CLEAR_TASK, which needs API 11, drops any existing task; hence the TargetApi
			// annotation.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			//Parametri per l'activity di avvio.
			intent.putExtra("executeOnRecovery", false);
			// Asks the launch activity to handle a message instead of a recovery, and passes the
			// original extras in full.
			intent.putExtra("executeOnMessage", true);
			intent.putExtra("intentBundle", bundle);
			context.startActivity(intent);
		} else {
			final ScriptBundleWrapper wrapped = new ScriptBundleWrapper(bundle);
			// A null function lets the worker thread handle the extras without a script callback.
			final Thread t = new ScriptBroadcastReceiverThread(context, null, wrapped);
			t.start();
		}
	}
}
