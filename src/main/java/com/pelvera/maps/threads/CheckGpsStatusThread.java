package com.pelvera.maps.threads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.maps.R;
import com.pelvera.tracking.TrackingUtils;

/**
 * Runs while the GPS service lives (the service interrupts it on destroy). Every 10 seconds, when
 * the device has GPS and it is switched off, it asks the user to enable it and opens the location
 * settings screen, unless that screen is already showing.
 */
public class CheckGpsStatusThread extends Thread {
	private static final long CHECK_INTERVAL = 10000;

	private final Context context;

	public CheckGpsStatusThread(@NonNull Context context) {
		super("CheckGpsStatusThread");
		// Application context, so this long-running thread holds no reference to an activity.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// Without a location manager or GPS hardware the thread ends at once and never prompts.
		if (locationManager == null || !Utils.isGpsHardwarePresent(context))
			return;

		while (!isInterrupted()) {
			// Skipping while the settings screen is visible keeps a new settings activity from
			// being stacked every 10 seconds while the user is still on it.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !TrackingUtils.isLocationSourcesWindowVisible(activityManager)) {
				Utils.showToast(context, R.string.please_enable_gps_location_services);

				final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Started from the application context, which has no task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			try {
				Thread.sleep(CHECK_INTERVAL);
			} catch (InterruptedException e) {
				// Interrupting the sleep clears the interrupted flag, so this return is what ends
				// the loop.
				return;
			}
		}
	}
}
