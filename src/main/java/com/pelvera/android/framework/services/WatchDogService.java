/*
 * Checks periodically, through a repeating alarm, that the framework's mainEntry activity is still
 * alive, and relaunches it if not. startWatchdog() schedules an alarm that starts this service
 * with a marked intent. onStartCommand() then inspects the mainEntry held by xoneApp; when it is
 * missing or destroyed, it cancels the alarm with stopWatchdog() and schedules mainEntry to launch
 * through launchFramework(). Start and stop must build the same intent with the same request code,
 * or the cancel will not match the alarm.
 */
package com.pelvera.android.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import xone.utils.BundleUtils;

public class WatchDogService extends Service
{
	/**
	 * 20 seconds, used both as the delay before the first check and as the repeat interval.
	 */
	private final static long nWatchDogCheckInterval = 20 * 1000; // ms
	private final static int nAlarmId = 12537;

	@Override
	public IBinder onBind(Intent arg0) {return null;}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, such as when the system restarts the service, is not treated as a
		// watchdog check.
		if(intent == null) return super.onStartCommand(null, flags, startId);

		Bundle inputs = intent.getExtras();
		// Only intents built by getServiceLaunchIntent carry this flag; any other start passes
		// through unchecked.
		boolean someoneCalledMe = BundleUtils.SafeGetBoolean(inputs, "isFrameworkDeadScheduledTask", false);
		if (!someoneCalledMe)
			return super.onStartCommand(intent, flags, startId);

		boolean needsRestart = needsRestart(inputs);
		if (!needsRestart)
			Utils.DebugLog("XoneAndroidFramework", "WatchDog service: Framework OK...");
		else
		{
			Utils.DebugLog("XoneAndroidFramework", "WatchDog service: Someone has killed the framework, restarting.");
			// The alarm is cancelled before the relaunch, so no further checks run until
			// startWatchdog() is called again.
			stopWatchdog();
			launchFramework();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Checks for the framework to be working correctly. It checks that the MainEntry activity
     * is correctly running.
	 *
	 * @param inputs inputs to check wether someone has killed us
	 * @return true if needs restarting
	 */
	private boolean needsRestart(Bundle inputs)
	{
		int nParentProcessId = inputs.getInt("nOriginalProcessId", -1);
		// Both branches return the same value, so the outcome depends only on the mainEntry state,
		// not on which process scheduled the check.
		if (nParentProcessId != android.os.Process.myPid())
		{
			boolean mustRestart = !isMainEntryValid();

			return mustRestart;
		}
		else
			return !isMainEntryValid();
	}

    private boolean isMainEntryValid(){
        mainEntry mainEntry = xoneApp.get().getMainEntry();
        if(mainEntry == null) return false;
        return !mainEntry.isDestroyedCompat();
    }
	
	private static Intent getServiceLaunchIntent(Context context)
	{
		Intent intent = new Intent (context, WatchDogService.class);
        intent.putExtra("isFrameworkDeadScheduledTask", true);
		// Records the pid of the process that scheduled the alarm; needsRestart compares it with
		// the pid of the process that handles it.
		intent.putExtra("nOriginalProcessId",  android.os.Process.myPid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	
	/**
	 * Start this service periodically
	 */
	public static void startWatchdog()
	{
		Context ctx = xoneApp.getContext();

        PendingIntent pendingServiceIntent = PendingIntent.getService(
                ctx,
                nAlarmId,
                getServiceLaunchIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager manager = getAlarmManager();
		// Inexact repeating lets the system batch wakeups, so checks arrive roughly every 20 s on
		// the elapsed-realtime clock and wake the device if it is asleep.
		manager.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + nWatchDogCheckInterval,
				nWatchDogCheckInterval,
				pendingServiceIntent);
	}

	public static void stopWatchdog(){
        Context ctx = xoneApp.getContext();
        PendingIntent sender = PendingIntent.getService(
                ctx,
                nAlarmId,
                getServiceLaunchIntent(ctx),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = getAlarmManager();
        am.cancel(sender);
    }

	private void launchFramework(){
		Intent frameworkStartupIntent = new Intent(
				this.getApplicationContext(),
				mainEntry.class);
		frameworkStartupIntent.setAction(Intent.ACTION_MAIN);
		frameworkStartupIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		frameworkStartupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent restartFrameworkIntent = PendingIntent.getActivity(
				getApplicationContext(),
				R.id.launch_framework_pendingintent_id,
				frameworkStartupIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = getAlarmManager();
        // RTC schedules the launch 70 ms from now by wall-clock time and does not wake a sleeping
        // device.
        am.set(AlarmManager.RTC,
                System.currentTimeMillis() + 70,
                restartFrameworkIntent );
	}

	@NonNull
    private static AlarmManager getAlarmManager(){
		Object alarmService = xoneApp.get().getSystemService(ALARM_SERVICE);
		if(alarmService == null)
			throw new NullPointerException("Cannot obtain alarm manager service");
		return (AlarmManager)alarmService;
	}
}
