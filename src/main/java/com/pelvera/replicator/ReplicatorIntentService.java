/*
 * Runs one replica pass per incoming intent on the IntentService worker thread, optionally as a
 * foreground service with a low-importance notification. It holds a partial wake lock for the pass
 * and honours a provisioning lock stored in shared preferences. It then scans the framework data
 * directory, recursively, for application folders to build AppDescriptor entries, and runs each
 * application's RplService cycle. Every per-app pass, whether it succeeds or fails, ends by
 * setting an elapsed-realtime alarm that re-sends an intent to this same service. A failure
 * outside the per-app passes sets a single five-minute retry alarm for all applications instead.
 */
package com.pelvera.replicator;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import xone.utils.IntentUtils;

public class ReplicatorIntentService extends IntentService {

	private static final String TAG = "ReplicatorIntentService";
	/**
	 * Channel id looked up before creating the channel, so the channel is created only on the
	 * first foreground run on Android O and later.
	 */
	private static final String REPLICATOR_NOTIFICATION_CHANNEL_ID = "ReplicatorNotificationChannel";
	private static final CharSequence REPLICATOR_NOTIFICATION_CHANNEL = "Replicator notification channel";
	/**
	 * Fixed id, so every foreground run reuses and replaces the same notification.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 3501;

	public ReplicatorIntentService() {
        super("ReplicatorIntentService");
    }

    /**
     * Clean restart, foreground promotion, wake lock, lock check, descriptor scan and cycle run in
     * that order; the finally block releases the wake lock on every exit path, including the early
     * returns for LOCKED or no applications.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	PowerManager.WakeLock wakeLock = null;

		String action = IntentUtils.SafeGetAction(intent, "");
		// The "clean-restart" action drops every stored descriptor before the scan, so the scan
		// below rebuilds all of them from disk.
		if (action.compareTo("clean-restart") == 0) {
			AppDescriptor.deleteAll(getApplicationContext());
		}

    	try {
			// Foreground promotion happens only when the sender sets the "isForegroundService"
			// extra; without it the service runs as a plain background service.
			if (IntentUtils.SafeGetBoolean(intent, "isForegroundService", false)) {
				NotificationManager notificationManager = getNotificationManager();
				NotificationCompat.Builder builder;

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					if (notificationManager.getNotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID) == null) {
						NotificationChannel notificationChannel =
								new NotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID, REPLICATOR_NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW);

						notificationManager.createNotificationChannel(notificationChannel);
					}

					builder = new NotificationCompat.Builder(getApplicationContext(), REPLICATOR_NOTIFICATION_CHANNEL_ID);
				}
				else {
					builder = new NotificationCompat.Builder(getApplicationContext());
				}

				builder.setContentTitle(getString(R.string.labeliconreplicator));
				builder.setContentText(getString(R.string.synchronizing_data));

				builder.setSmallIcon(R.drawable.ic_notifications_replicator);

				Notification notification = builder.build();

				startForeground(FOREGROUND_NOTIFICATION_ID, notification);
			}

			// Acquired after the foreground step, so a failure while building the notification
			// leaves wakeLock null and the finally block skips the release.
			wakeLock = SafeAdquireWakeLock();

			RplLogger.LogVerbose("*** Starting replica cycle.");

    		String appname = IntentUtils.SafeGetString(intent, "com.pelvera.android.framework.appname", null);
    		String sourceIntention = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", null);

    		if (!TextUtils.isEmpty(appname)) {
    			RplLogger.LogVerbose("*** Starting replica cycle for application " + appname);
			}
    		RplLogger.LogVerbose(TextUtils.isEmpty(sourceIntention) ? "*** No source found." : "*** Started by: " + sourceIntention);

			// A LOCKED state ends the pass without scanning or scheduling anything, so no
			// follow-up alarm is set for this run.
			LockState lockStatus = getReplicatorLockStatus(intent);
			switch (lockStatus) {
				case LOCKED:
				{
					RplLogger.LogVerbose("*** Replicator is locked by secure provisioning. Cancelling cycle.");
					return;
				}
				case UNLOCKED:
				{
					RplLogger.LogVerbose("*** Replicator is unlocked. Proceeding to the next step.");
					break;
				}
				case UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING:
				{
					RplLogger.LogVerbose("*** Replicator is unlocked temporarily by secure provisioning. Proceeding to the next step.");
					break;
				}
			}

			// Passing null starts the scan at the framework data directory.
			createApplicationDescriptors(null);

            // When the scan found no application folder, the pass stops here and no alarm is
            // scheduled.
            if (AppDescriptor.getAll().size() <= 0) {
            	RplLogger.LogVerbose(" *** RPL: Could not load any applications yet.");
            	return;
            }
            doReplicaCycle(appname, sourceIntention);
    	} catch (Exception e) {
    		RplLogger.LogError(" *** RPL: Error running replica cycle: ", e);
    		// Any exception that escapes the steps above, such as a missing notification service,
    		// sets the global five-minute retry.
    		scheduleNextReplicaCycleByError();
    	}
    	finally {
			SafeReleaseWakeLock(wakeLock);
		}
    }

    /**
     * A folder counts as an application only if it exists, is a directory, has a name starting
     * with "app_" and contains a "license.ini" file.
     */
    private boolean isXOneApplication(@NonNull File filepath) {
		if (!filepath.exists()) {
			return false;
		}

		if (!filepath.isDirectory()) {
			return false;
		}

		if (!filepath.getName().startsWith("app_")) {
			return false;
		}

		File licenseFile = new File(filepath, "license.ini");

		return licenseFile.exists();
	}

	/**
	 * Walks the tree depth-first. Application folders are registered and not descended into. Other
	 * directories are scanned recursively, and plain files are skipped. A failure in one folder is
	 * logged and the scan continues with the next entry.
	 */
	private void createApplicationDescriptors(@Nullable String path) {
		Context context = getApplicationContext();

		File parent = path == null ? new File(Utils.getFrameworkDataDir(context)) : new File(path);

		File[] files = parent.listFiles();

		// listFiles returns null for a missing or unreadable directory, which ends that branch of
		// the scan.
		if (files == null) {
			return;
		}

		for (File f : files) {
			if (f.isFile()) {
				continue;
			}
			if (isXOneApplication(f)) {
				try {
					AppDescriptor appDescriptor = AppDescriptor.get(context, AppDescriptor.getAppName(f));
					if (appDescriptor == null) {
						AppDescriptor.loadNewApp(context, f);
					}
					else if (appDescriptor.isNewVersionAvailable(f)) {
						AppDescriptor.delete(context, appDescriptor);
						AppDescriptor.loadNewApp(context, f);
					}
				}
				catch (ReplicaDisabledException e) {
					/* Application Replicator disabled. We should not run the replica cycle
					 * for this application. Just log and continue. */
					RplLogger.LogDebug("*** RPL: Replica disabled for application " + f.getName());
				}
				catch (Exception e) {
					RplLogger.LogError("*** Error loading application descriptor for path " + f.getAbsolutePath() + "\n", e);
				}
			}
			else if (f.isDirectory()) {
				createApplicationDescriptors(f.getAbsolutePath());
			}
		}
	}

    /**
     * Turns any exception from the cycle into a false result, so the caller applies its error
     * backoff instead of aborting.
     */
    private boolean runAppCycle(RplService service, String sourceIntention) {
        boolean succeeded = false;
        try {
            BatteryData batData = new BatteryData(getApplicationContext());
            succeeded = service.runCycle(this, batData, sourceIntention);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succeeded;
    }

    /**
     * Computes the delay, logs the wall-clock target, and re-arms this app's alarm with an intent
     * carrying the app name and the target elapsed time.
     */
    private void scheduleNextReplicaCycle(@NonNull AppDescriptor descriptor, int intervalInMilliseconds) {
        Calendar c = Calendar.getInstance();

        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Power-saving hours are 22:00 through 05:59.
        boolean isPowerSaving = ((hour > 21) || (hour < 6));

        int nextHour;

        if (isPowerSaving && descriptor.isSaveBattery()) {
            // Hours before 06:00 are shifted by 24 so that 30 minus the shifted hour gives the
            // hours left until 06:00. At 23:15:00 that is 7 h minus 15 min, which is 24,300,000
            // ms. At 02:30:10 it is 4 h minus 30 min 10 s, which is 12,590,000 ms. Both land on
            // 06:00.
            nextHour = (c.get(Calendar.HOUR_OF_DAY) <= 6 ? c.get(Calendar.HOUR_OF_DAY)+24 : c.get(Calendar.HOUR_OF_DAY));
            int minTo24 = (30 - nextHour) * 60 * 60 * 1000;
            minTo24 -= c.get(Calendar.MINUTE) * 60 * 1000;
            minTo24 -= c.get(Calendar.SECOND) * 1000;
            intervalInMilliseconds = minTo24;
            RplLogger.LogVerbose("Saving Battery mode active.");
        }

        // Moves the calendar only for the log message; the alarm itself uses elapsed realtime.
        c.add(Calendar.MILLISECOND, intervalInMilliseconds);
        RplLogger.LogVerbose("Replica cycle scheduled for application " + descriptor.getAppName() + ". Next cycle in: " +
                SimpleDateFormat.getDateTimeInstance().format(c.getTime()));

        Intent intentN = new Intent(getApplicationContext(), ReplicatorIntentService.class);
        intentN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentN.putExtra("com.pelvera.android.framework.appname", descriptor.getAppName());
        intentN.setData(Uri.fromParts("replicator", descriptor.getAppName(), null));
        intentN.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + intervalInMilliseconds);

        // The per-app data in the intent's identity gives each app its own PendingIntent, so
        // scheduling one app leaves the other apps' alarms in place.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intentN, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        SafeCancelAlarm(pendingIntent);
        SafeSetNewAlarm(SystemClock.elapsedRealtime() + intervalInMilliseconds, pendingIntent);

        RplLogger.LogVerbose("Intent: " + intentN.toURI() + "\n" + "Interval:" + intervalInMilliseconds);
    }

    /**
     * The intent carries no app name or data, so the retry pass runs over all applications. Since
     * no data is set, repeated errors all match one PendingIntent, and the cancel leaves at most
     * one pending retry.
     */
    private synchronized void scheduleNextReplicaCycleByError() {
        Calendar c = Calendar.getInstance();
        int intervalInMilliseconds = 300000; // 5 min

        c.add(Calendar.MILLISECOND, intervalInMilliseconds);
        RplLogger.LogVerbose("Global Start. Next cycle in: " +
                SimpleDateFormat.getDateTimeInstance().format(c.getTime()));

        //Replicator Intent Service
        Intent intentN = new Intent(getApplicationContext(), ReplicatorIntentService.class);
        intentN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //Set intent time
        intentN.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + intervalInMilliseconds);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intentN, PendingIntent.FLAG_ONE_SHOT);

        SafeCancelAlarm(pendingIntent);
        SafeSetNewAlarm(SystemClock.elapsedRealtime() + intervalInMilliseconds, pendingIntent);
    }

    /**
     * Executes a replica cycle for one application or for all loaded applications.
     * @param appName Name of the application or null for all loaded applications
     * @param sourceIntention A String that identifies the source that invoked the replicator.
     */
    private void doReplicaCycle(@Nullable String appName, @Nullable String sourceIntention) {
		// With no network radio, the logon status is set to "radio off" and no alarm is scheduled
		// from this pass.
		boolean isRadioOn = RplUtils.isRadioOn(this);
		if (!isRadioOn) {
			RplLogger.LogError("*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***");
			if (!TextUtils.isEmpty(appName))
				DatabaseFilesHelper.updateLogonStatus(this, "radio off", appName);
			else
				DatabaseFilesHelper.updateLogonStatusForAllApps(this, "radio off");
			return;
        }

        AppDescriptor descriptor;
		
		// A named application is handled alone. An empty or null name falls through to the loop
		// over all loaded descriptors.
		if (!TextUtils.isEmpty(appName)) {
			descriptor = AppDescriptor.get(getApplicationContext(), appName);
			if (descriptor != null) {
				doReplicaCycle(descriptor, sourceIntention);
			} else {
				RplLogger.LogError("Received a new request to replicate for app " + appName + ", but app descriptor was not found");
			}
            return;
		}
		
		if (!TextUtils.isEmpty(appName)) {
			descriptor = AppDescriptor.get(getApplicationContext(), appName);
			if (descriptor != null) {
                doReplicaCycle(descriptor, sourceIntention);
            } else {
                RplLogger.LogError("*** RPL: Cannot obtain application descriptor");
            }
		} else {
			for (AppDescriptor appDescriptor : AppDescriptor.getAll()) {
                doReplicaCycle(appDescriptor, sourceIntention);
			}
		}
    }

    /**
     * Runs the app's cycle unless its service is already running, adjusts the next interval from a
     * persisted error counter, saves operation ids, queues the file work, and always schedules the
     * next cycle, even after an exception.
     */
    private void doReplicaCycle(@NonNull AppDescriptor descriptor, @Nullable String sourceIntention) {

        int intervalInMilliseconds = descriptor.getReplicaFrequency();

        try {
            RplService service = RplService.getInstance(descriptor);

            if (!service.isRunning()) {
                if (!runAppCycle(service, sourceIntention)) {
                    /*
                     * There was a problem during the replica cycle. We need to adjust the cycle time in order to try to connect
                     * later. The following block will adjust this time.
                     */
                    RplLogger.LogError("Error running replica cycle for application: " + descriptor.getAppName());
                    // Backoff tiers keyed on the persisted counter, starting from a 10-minute
                    // frequency: failures 1–5 retry in 5 s, failures 6–10 in 2 min, and failures
                    // 11–15 in 5 min. A tier only applies when the configured frequency is longer
                    // than its delay.
                    int timesErrorRepeat = RplUtils.getPreferenceValue(this, descriptor.getAppName(),
                            "com.pelvera.replicator.common", "error_repeat", 0);
                    if (timesErrorRepeat < 5 && intervalInMilliseconds > 5000){
                        intervalInMilliseconds = 5000;
                        timesErrorRepeat += 1;
                    } else if (timesErrorRepeat < 10 && intervalInMilliseconds > 120000){
                        intervalInMilliseconds = 120000;
                        timesErrorRepeat += 1;
                    } else if (timesErrorRepeat < 15 && intervalInMilliseconds > 300000){
                        intervalInMilliseconds = 300000;
                        timesErrorRepeat += 1;
                    } else {
						// Past the tiers, with the radio on, the interval is capped at 2 min and
						// the counter restarts at 1, so the next failure goes back to the 5 s
						// tier. With the radio off, the counter keeps growing.
						boolean isRadioOn = RplUtils.isRadioOn(this);
						if (isRadioOn) {
							if (intervalInMilliseconds > 120000) {
								intervalInMilliseconds = 120000;
							}
							timesErrorRepeat = 0;
						}
                        timesErrorRepeat += 1;
                    }
                    RplLogger.LogError("New replica cycle scheduled in " + intervalInMilliseconds + " milliseconds after an error happened.");
                    RplUtils.saveErrorRepeat(this, descriptor, timesErrorRepeat);
                } else {
                    int timesErrorRepeat = RplUtils.getPreferenceValue(this, descriptor.getAppName(),
                            "com.pelvera.replicator.common", "error_repeat", 0);
                    // A successful cycle clears a non-zero counter, so the next failure starts
                    // again at the first tier.
                    if (timesErrorRepeat > 0){
                        timesErrorRepeat = 0;
                        RplUtils.saveErrorRepeat(this, descriptor, timesErrorRepeat);
                    }
                }

            }
            // Persist the operation ids
            try {
            	// Failure to save the operation ids is only printed, and the file queue and
            	// scheduling still run.
            	descriptor.writeOperIds();
            }
			catch (Exception ex) {
                ex.printStackTrace();
			}

			ReplicatorIntentFiles.enqueueCycle(getApplicationContext(), descriptor);
        } catch (Exception e) {
			RplLogger.LogError("*** RPL: Error running replica cycle:", e);
        }
        // Placed after the outer catch, so the alarm is set even when getting the service or
        // queuing files throws.
        scheduleNextReplicaCycle(descriptor, intervalInMilliseconds);
    }

    /**
     * Throws when the service is missing or has another type; onHandleIntent catches this and
     * schedules the error retry.
     */
    @NonNull
    private NotificationManager getNotificationManager() {
		Object notificationService = getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		if (!(notificationService instanceof NotificationManager)) {
			throw new NullPointerException("Cannot obtain notification service");
		}

		return (NotificationManager)notificationService;
	}

	/**
	 * The lock flag lives in its own preferences file. When it is set, only a start whose source
	 * extra equals "replicator-source-secure-provisioning" may proceed; a missing or different
	 * source is LOCKED.
	 */
	private LockState getReplicatorLockStatus(Intent intent) {
		SharedPreferences sp = getApplicationContext().getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE);
		boolean locked = sp.getBoolean("locked", false);
		if (!locked) {
			return LockState.UNLOCKED;
		}

		String replicatorSource = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", null);
		if (TextUtils.isEmpty(replicatorSource)) {
			return LockState.LOCKED;
		}

		if (replicatorSource.compareTo("replicator-source-secure-provisioning") != 0) {
			return LockState.LOCKED;
		}

		return LockState.UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;
	}

    @NonNull
    private PowerManager getPowerManager() {
        Object powerService = getApplicationContext().getSystemService(POWER_SERVICE);
        if (powerService == null) {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }

        return (PowerManager)powerService;
    }

    @NonNull
    private AlarmManager getAlarmManager() {
        Object alarmService = getApplicationContext().getSystemService(ALARM_SERVICE);
        if (alarmService == null) {
            throw new NullPointerException("Cannot obtain AlarmManager instance");
        }
        return (AlarmManager)alarmService;
    }

    /**
     * Releases only a held lock and swallows release errors, so the finally block in
     * onHandleIntent cannot throw.
     */
    private void SafeReleaseWakeLock(@Nullable PowerManager.WakeLock wakeLock) {
    	if (wakeLock == null) {
    		return;
		}
    	try {
    		if (wakeLock.isHeld()) {
    			wakeLock.release();
			}
		}
		catch (Exception ex) {
    		ex.printStackTrace();
		}
	}

    @SuppressLint("WakelockTimeout")
	@NonNull
    private PowerManager.WakeLock SafeAdquireWakeLock() {
        PowerManager powerManager = getPowerManager();

        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":##XONEREPLICATORTAG##");
        // Not reference-counted, so a single release frees the lock whatever the number of
        // acquires.
        lock.setReferenceCounted(false);
        // No timeout is given; the lock stays held until SafeReleaseWakeLock runs in
        // onHandleIntent's finally block.
        lock.acquire();

        return lock;
	}

    /**
     * Cancels any alarm matching the same PendingIntent, so a reschedule never leaves two alarms
     * for one target.
     */
    private void SafeCancelAlarm(PendingIntent pendingIntent) {
        try {
            AlarmManager alarmManager = getAlarmManager();
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void SafeSetNewAlarm(long alarmTime, PendingIntent pendingIntent) {
        try {
            AlarmManager alarmManager = getAlarmManager();
            // ELAPSED_REALTIME_WAKEUP counts from boot, including deep sleep, and wakes the device
            // when the alarm fires; it does not follow wall-clock changes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
