/*
 * Relays every broadcast that has an action inside the process. The intent is logged when the app
 * is debuggable, then wrapped as the "wrapped_intent" extra of a new intent with a fixed results
 * action and sent through LocalBroadcastManager, so only receivers registered for that action in
 * this process get it.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

public class ScriptOauth2Receiver extends BroadcastReceiver {

	/**
	 * The suppression covers LocalBroadcastManager, which is deprecated in AndroidX.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final Context appContext = context.getApplicationContext();
		if (Utils.isDebuggable(appContext)) {
			/* Log dell'intent scatenante */
			Utils.inspectIntent("XoneAndroidFramework", intent);
		}
		
		// An empty string is the default when there is no action, so the following check catches
		// both cases.
		final String sAction = IntentUtils.SafeGetAction(intent, "");
		if (TextUtils.isEmpty(sAction)) {
			return;
		}
		
		/*
		 * Creo un intent e lo lancio con sendBroadcast.
		 * Gli passo l'intent originale, così lo recupero da ScriptOauth2.
		 */
		final Intent wrapperIntent = new Intent("com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS");
		wrapperIntent.putExtra("wrapped_intent", intent);
		
		// The application context is used to get the process-wide LocalBroadcastManager instance.
		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
		localBroadcastManager.sendBroadcast(wrapperIntent);
	}
}
