/*
 * Launcher activity with no UI: on creation it starts the replicator with source "Launcher", shows
 * a long toast that a cycle is starting, and finishes at once.
 */
package com.pelvera.replicator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvera.android.utils.Utils;

public class XoneReplicator extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
    	Context context = getApplicationContext();

    	Utils.startReplicator(context, "Launcher", null, null);

    	Toast.makeText(context, R.string.startingreplicacycle, Toast.LENGTH_LONG).show();
    	
    	this.finish();
	}
}
