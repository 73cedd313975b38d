package com.pelvera.tracking;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IDisposable;
import com.pelvera.maps.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * This is a process-wide singleton. It finds every application folder with tracking enabled and
 * writes each GPS and network update to all of their databases on one background thread.
 */
@SuppressWarnings({"unused", "InstantiationOfUtilityClass"})
public class XOneTracking
        implements IDisposable
{
    // Only the application context is kept, so the static instance does not hold on to an
    // activity.
    @SuppressLint("StaticFieldLeak")
    private static XOneTracking instance;

    private Context context;
    private LocationManager locationManager;
    private ActivityManager activityManager;

    private HandlerThread handlerThread;
    private Handler handler;

    private XOneLocationListener gpsLocationListener;
    private XOneLocationListener networkLocationListener;

    private ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;

    private int nLocationTrackingInterval = -1;
    private boolean bLocationTrackingEnabledWatchdog = false;

    private XOneTracking(@NonNull  final Context context)
    {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // The first caller's context creates the instance. Later calls return the same instance
    // whatever context they pass.
    public static XOneTracking getInstance(@NonNull final Context context)
    {
        if (instance != null)
            return instance;

        instance = new XOneTracking(context);
        return instance;
    }

    // Because dispose is called first, calling start again replaces the listeners, thread and app
    // list instead of registering a second set.
    public void start()
    {
        //Ante cualquier nueva llamada hacemos un dispose para limpiar los valores anteriores!
        dispose();

        lstTrackingEnabledApps = findTrackingEnabledApps(context);
        // If no application has tracking enabled, no thread is started and no listeners are
        // registered.
        if ((lstTrackingEnabledApps == null) || (lstTrackingEnabledApps.size() == 0))
            return;

        handlerThread = new HandlerThread(XOneTracking.class.getSimpleName(), 1);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        gpsLocationListener = new XOneLocationListener();
        networkLocationListener = new XOneLocationListener();

        // The interval is the smallest one found across all enabled applications. A minimum
        // distance of 0 means updates are not filtered by movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nLocationTrackingInterval, 0, gpsLocationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nLocationTrackingInterval, 0, networkLocationListener);
    }

    @Override
    public boolean dispose()
    {
        try
        {
            if (gpsLocationListener != null)
            {
                locationManager.removeUpdates(gpsLocationListener);
                gpsLocationListener = null;
            }

            if (networkLocationListener != null)
            {
                locationManager.removeUpdates(networkLocationListener);
                networkLocationListener = null;
            }

            if (handlerThread != null)
            {
                handlerThread.quit();
                handlerThread = null;
            }

            // The thread's looper has already quit at this point, so setting handler to null is
            // what makes postToHandlerThread drop any later callbacks.
            if (handler != null)
            {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            if (lstTrackingEnabledApps != null)
            {
                lstTrackingEnabledApps.clear();
                lstTrackingEnabledApps = null;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    // Returns null, not an empty list, when no folder qualifies. Folders whose gestion.db is
    // missing are logged and skipped.
    private ArrayList<UpdateTrackingHelper> findTrackingEnabledApps(@NonNull Context context)
    {
        ArrayList<UpdateTrackingHelper> retVal = null;

        final File mainFolder = new File(context.getApplicationInfo().dataDir);
        final File[] listFolders = mainFolder.listFiles();

        for (File appFolder : listFolders)
        {
            if (!isXOneApplicationFolder(appFolder))
                continue;

            final File appIniFile = new File(appFolder, "app.ini");
            final IniFileHandler ifhApp = new IniFileHandler();
            ifhApp.LoadFile(appIniFile);

            if (NumberUtils.SafeToBool(ifhApp.getValue("locationtrackingenabled"), false))
            {
                // The interval is in milliseconds and defaults to 10000 per application. Across
                // applications the lowest value wins; for example, 30000 and 5000 give 5000. The
                // value is not reset between calls to start, so it can only get smaller.
                if (nLocationTrackingInterval == -1)
                    nLocationTrackingInterval = NumberUtils.SafeToInt(ifhApp.getValue("locationtrackinginterval"), 10000);
                else
                {
                    // this is set to get the lowest interval of repeating
                    final int nAppLogTrackingInterval = NumberUtils.SafeToInt(ifhApp.getValue("locationtrackinginterval"), 10000);
                    if (nAppLogTrackingInterval < nLocationTrackingInterval)
                        nLocationTrackingInterval = nAppLogTrackingInterval;
                }
                // Each enabled application overwrites this flag, so the last one scanned decides.
                // On Lollipop and later it is always forced off.
                bLocationTrackingEnabledWatchdog = NumberUtils.SafeToBool(ifhApp.getValue("locationtrackingenabledwatchdog"), false);
                if (bLocationTrackingEnabledWatchdog && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                {
                    TrackingUtils.DebugLog("TrackingUtils, running on Android Lollipop or higher. Cannot enable watchdog.");
                    bLocationTrackingEnabledWatchdog = false;
                }

                final File licenseIniFile = new File(appFolder, "license.ini");
                final IniFileHandler ifhLicense = new IniFileHandler();
                ifhLicense.LoadFile(licenseIniFile);

                if (retVal == null)
                    retVal = new ArrayList<>();

                final File dbFile = new File(appFolder, "bd/gestion.db");
                try {
                    retVal.add(new UpdateTrackingHelper(context, dbFile, ifhApp, ifhLicense));
                }
                catch (FileNotFoundException fileNotFoundException)
                {
                    TrackingUtils.DebugLog("findTrackingEnabledApps(): Error, " + dbFile.getAbsolutePath() + " does not exist");
                }
            }
        }
        return retVal;
    }

    // Application folders are the "app_" folders in the data directory that hold an app.ini. The
    // app_data and app_webview folders are excluded by name.
    private static boolean isXOneApplicationFolder(@NonNull final File folder)
    {
        if (!folder.isDirectory())
            return false;

        final String sFolderName = folder.getName();
        if (!sFolderName.startsWith("app_"))
            return false;

        if (sFolderName.startsWith("app_data") || sFolderName.startsWith("app_webview"))
            return false;

        final File appIniFile = new File(folder, "app.ini");
        return appIniFile.exists();
    }

    private class XOneLocationListener implements LocationListener
    {
        /**
         * Callbacks that arrive after dispose are dropped because handler is null by then. All
         * database work runs on the single handler thread, one event at a time.
         */
        private void postToHandlerThread(Runnable r)
        {
            if (r == null)
                return;

            if (handler == null)
                return;

            handler.post(r);
        }

        @Override
        public void onLocationChanged(final Location location)
        {
            postToHandlerThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lstTrackingEnabledApps == null)
                        return;

                    // An exception from one application ends the loop, so applications later in
                    // the list get no row for this update.
                    try {
                        for (UpdateTrackingHelper tracking : lstTrackingEnabledApps)
                            if (tracking.hasMinimumAccuracy(location))
                                tracking.insertTrackingRow(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onStatusChanged(final String sProvider, final int nStatus, final Bundle extras)
        {
            postToHandlerThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lstTrackingEnabledApps == null)
                        return;

                    String sStatus;
                    switch (nStatus)
                    {
                        case LocationProvider.OUT_OF_SERVICE:
                            sStatus = "OUT_OF_SERVICE";
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            sStatus = "TEMPORARILY_UNAVAILABLE";
                            break;
                        case LocationProvider.AVAILABLE:
                            sStatus = "AVAILABLE";
                            break;
                        default:
                            sStatus = String.valueOf(nStatus);
                            break;
                    }

                    // The satellite count is appended to the status text whenever extras are
                    // present, even if it holds no satellites entry.
                    if (extras != null)
                        sStatus += " Satellites: " + StringUtils.SafeToString(extras.get("satellites"));

                    try {
                        for (UpdateTrackingHelper tracking : lstTrackingEnabledApps)
                            tracking.insertProviderStatusRow(sProvider, sStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onProviderEnabled(final String sProvider)
        {
            postToHandlerThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lstTrackingEnabledApps == null)
                        return;

                    try {
                        for (UpdateTrackingHelper tracking : lstTrackingEnabledApps)
                            tracking.insertProviderStatusRow(sProvider, "enabled");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onProviderDisabled(final String sProvider)
        {
            postToHandlerThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (lstTrackingEnabledApps == null)
                        return;

                    try {
                        for (UpdateTrackingHelper tracking : lstTrackingEnabledApps)
                            tracking.insertProviderStatusRow(sProvider, "disabled");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The watchdog check is scheduled only when a provider is disabled, and only when the
            // watchdog is on.
            postNextProvidersEnabledCheck();
        }
    }

    // Every 10 seconds, until both GPS and network are enabled, this shows a message and opens the
    // location settings screen. The loop stops at the first check that finds both providers
    // enabled.
    private void postNextProvidersEnabledCheck()
    {
        if (!bLocationTrackingEnabledWatchdog)
            return;

        if (handler == null)
            return;

        final Runnable runnableProviderDisabledCheck = new Runnable() {
            public void run() {
                final boolean bNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                final boolean bGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (bNetworkEnabled && bGpsEnabled)
                    return;

                int nStringResId = 0;
                // When both providers are off, the combined message is used. When only one is off,
                // exactly one of the two checks below sets the message.
                if (!bGpsEnabled && !bNetworkEnabled)
                    nStringResId = R.string.please_enable_all_location_services;
                else
                {
                    if (!bGpsEnabled)
                        nStringResId = R.string.please_enable_gps_location_services;

                    if (!bNetworkEnabled)
                        nStringResId = R.string.please_enable_wifi_location_services;
                }

                // Si se procede a invocar la ventana de settings, antes debemos comprobar que no estemos ya en la misma
                if (TrackingUtils.isLocationSourcesWindowVisible(activityManager))
                {
                    // If the settings screen is already showing, the check waits and runs again
                    // later instead of opening the screen a second time.
                    handler.postDelayed(this, 10000);
                    return;
                }

                if (nStringResId != 0)
                    Toast.makeText(context, nStringResId, Toast.LENGTH_LONG).show();

                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

                handler.postDelayed(this, 10000);
            }
        };
        handler.post(runnableProviderDisabledCheck);
    }
}
