package com.pelvera.tracking;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvera.android.utils.Utils;

/**
 * Helpers shared by the tracking and GPS services.
 */
public class TrackingUtils
{
    private static final String TAG = "XOneTracking";

    public static void DebugLog(final String sMessage)
    {
        Utils.DebugLog(TAG, sMessage);
    }

    // True when the task on top shows the system location settings screen (for example
    // com.android.settings.Settings$LocationSettingsActivity). Any failure reading the running
    // tasks counts as not visible.
    public static boolean isLocationSourcesWindowVisible(final ActivityManager activityManager)
    {
        try
        {
            // An empty task list throws IndexOutOfBoundsException and a null topActivity throws
            // NullPointerException; both land in the catch.
            final ComponentName cnTopActivity = activityManager.getRunningTasks(1).get(0).topActivity;

            // The class-name test is case-sensitive and accepts any settings activity with
            // "Location" in its name.
            return cnTopActivity.getPackageName().equals("com.android.settings")
                    && cnTopActivity.getClassName().contains("Location");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isGooglePlayServicesOK(@NonNull final Context context)
    {
        // Any other status, such as an update being required, counts as not OK.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
