/*
 * Runs as a started Android service that gets fused location fixes through GoogleApiClient, keeps
 * the last few fixes in a short buffer, and returns them as an XML-style string through
 * getGpsPosition. onCreate checks Play Services, may go foreground, starts the status-check thread
 * and builds the client. The asynchronous connect then reaches onConnected, which seeds the buffer
 * with the last known fix and requests updates. Each fix goes through addLocationToList, which may
 * launch the callback node given in the start intent. The static foreground settings must be set
 * before the service is created, because onCreate reads them.
 */
package com.pelvera.maps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.threads.CheckGpsStatusThread;
import com.pelvera.tracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.IntentUtils;

public class XoneGPSServiceV2 extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, IGpsService {

    //=================================================================================================
    // Constants
    //=================================================================================================

    private final static int LOCATIONS_DEEP = 5;
    /**
     * New fixes within this many meters of the previous fix from the same provider are replaced by
     * a copy of that previous fix, so small jitter doesn't move the reported position.
     */
    private final static float METERS_VALID = 3f;

    /**
     * Extras read by onStartCommand. A missing interval or flag reads as 0 from the Bundle, which
     * means a zero interval and high-accuracy priority.
     */
    public static final String INTENT_EXTRA_CALLBACK_NODENAME = "callback_nodename";
    public static final String INTENT_EXTRA_FLAG = "gps_flag";
    public static final String INTENT_EXTRA_INTERVAL = "gps_interval";

    //=================================================================================================
    // Notification IDs
    //=================================================================================================

    public final int FOREGROUND_NOTIFICATION_ID = 555;
    /**
     * Channel id, created once on Android O and later by addNotificationChannels and used by the
     * foreground notification.
     */
    private static final String NOTIFICATION_CHANNEL_LOCATION_SERVICE = "LocationServiceNotificationChannel";

    //=================================================================================================
    // Global variables
    //=================================================================================================

    private final CopyOnWriteArrayList<Location> lstPositions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> lstProviders = new CopyOnWriteArrayList<>();
    /**
     * These are static, so they are shared by every instance. onCreate and onDestroy both read the
     * foreground flag, so changing it while the service runs can leave startForeground and
     * stopForeground unmatched.
     */
    private static boolean bIsForegroundService;
    private static String sForegroundServiceNotificationTitle;
    private static String sForegroundServiceNotificationText;
    private CheckGpsStatusThread checkGpsStatusThread;
    private GoogleApiClient googleApiClient;
    /**
     * True after requestLocationUpdates succeeds. It stops onConnected from registering the
     * listener twice after a reconnect.
     */
    private boolean bRequestingLocationUpdates;
    /**
     * Blocks node callbacks and the status-thread start. It is set on Play Services or connection
     * failure, after a one-shot node run (flag 2), and in onDestroy. It does not remove the fused
     * updates by itself.
     */
    private boolean bStopLocationUpdates;
    /**
     * Greater than zero while a node task is pending. doExecuteNodeAction refuses to start another
     * while it is above zero, and the counter is handed to the task.
     */
    private final AtomicInteger nCounter = new AtomicInteger();
    private String sNodeName;
    private long nInterval;
    private int nFlag;

    public XoneGPSServiceV2() {
    }

    //=================================================================================================
    // Service
    //=================================================================================================

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground mode is entered before the Play Services check, so the notification is posted
        // even if creation returns early below.
        if (isForegroundService())
            startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int nResult = googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext());
        // Without Play Services, no client is built and the instance is not registered with the
        // application. Later lifecycle calls must therefore tolerate a null googleApiClient.
        if (nResult != ConnectionResult.SUCCESS) {
            googleApiAvailability.showErrorNotification(getApplicationContext(), nResult);
            bStopLocationUpdates = true;
            return;
        }
        bStopLocationUpdates = false;

        startGpsStatusCheckThread();

        buildGoogleApiClient();

        ((IXoneAndroidApp)getApplicationContext()).setGpsInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!TrackingUtils.isGooglePlayServicesOK(getApplicationContext()))
            return super.onStartCommand(intent, flags, startId);
        // Node name, interval and flag keep their earlier values when the intent carries no
        // extras. getNewLocationRequest reads them only when updates start, so a later start
        // command doesn't change a request that is already running.
        Bundle extras = IntentUtils.SafeGetExtras(intent);
        if (extras != null) {
            this.sNodeName = extras.getString(INTENT_EXTRA_CALLBACK_NODENAME);
            this.nInterval = extras.getLong(INTENT_EXTRA_INTERVAL);
            this.nFlag = extras.getInt(INTENT_EXTRA_FLAG);
        }
        // Re-enables node callbacks, including after a flag-2 one-shot run, and restarts the
        // status thread if it has ended.
        bStopLocationUpdates = false;
        startGpsStatusCheckThread();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((IXoneAndroidApp)getApplicationContext()).setGpsInstance(null);

        interruptThreadSafely(checkGpsStatusThread);
        // The stop flag is set before the updates are removed, so a fix that arrives late does not
        // launch a node task.
        bStopLocationUpdates = true;
        // The updates must be removed while the client is still connected, because
        // stopLocationUpdates does nothing on a disconnected client. That is why it runs before
        // the disconnect.
        stopLocationUpdates();
        SafeDisconnectGoogleApiClient(googleApiClient);
        googleApiClient = null;

        if (isForegroundService())
            stopForeground(true);
    }

    //=================================================================================================
    // ConnectionCallbacks implementation
    //=================================================================================================

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // getLastLocation may return null; addLocationToList ignores null, so the buffer is
            // only seeded when a cached fix exists.
            addLocationToList(LocationServices.FusedLocationApi.getLastLocation(googleApiClient));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!this.bRequestingLocationUpdates)
            startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    //=================================================================================================
    // OnConnectionFailedListener implementation
    //=================================================================================================

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only blocks node callbacks; no retry or reconnect is attempted here.
        bStopLocationUpdates = true;
    }

    //=================================================================================================
    // LocationListener implementation
    //=================================================================================================

    @Override
    public void onLocationChanged(Location location) {
        addLocationToList(location);
    }

    //=================================================================================================
    // IGpsService implementation
    //=================================================================================================

    @Override
    public StringBuilder getGpsPosition() {
        // A non-empty buffer is drained into the reply, so each call returns only the fixes
        // received since the previous call. An empty buffer gives a single placeholder record with
        // STATUS 0.
        if (lstPositions.size() > 0)
            return getFoundGpsPosition();

        return getFailedGpsPosition();
    }

    //=================================================================================================
    // Private methods
    //=================================================================================================

    /**
     * Adds the location to the list.
     * If it is near the last location from the same provider, that older position is reused with the
     * new time to avoid jumps in the location received from the provider.
     */
    private synchronized void addLocationToList(Location newLocation) {

        // Synchronized because both onConnected and onLocationChanged feed this method. Example:
        // the last fused fix was at A and a new fix lands 2 m away, so a copy of A with the new
        // timestamp is appended. If it lands 10 m away, the new fix is appended as it is. Either
        // way, one entry is added per call.
        try {
            if (newLocation == null || TextUtils.isEmpty(newLocation.getProvider()))
                return;

            Location oldLocation = getLastLocationFromProvider(newLocation);
            if (oldLocation != null) {
                if (oldLocation.distanceTo(newLocation) > METERS_VALID) {
                    lstPositions.add(newLocation);
                    lstProviders.add(newLocation.getProvider());
                }
                else {
                    // The copy keeps the old coordinates, accuracy and extras; only the time is
                    // taken from the new fix.
                    Location foundGpsPosition = new Location(oldLocation);
                    foundGpsPosition.setTime(newLocation.getTime());
                    lstPositions.add(foundGpsPosition);
                    lstProviders.add(foundGpsPosition.getProvider());
                }
            }
            else {
                lstPositions.add(newLocation);
                lstProviders.add(newLocation.getProvider());
            }

            if (lstPositions.size() == LOCATIONS_DEEP) {
                lstPositions.remove(0);
                lstProviders.remove(0);
            }

            // Runs after every accepted fix, but doExecuteNodeAction filters out most calls.
            doExecuteNodeAction();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Location getLastLocationFromProvider(Location location) {
        try {
            if (lstPositions.size() == 0)
                return null;

            // Scans from newest to oldest, so the most recent fix from the same provider is
            // returned.
            for (int i = lstPositions.size() - 1; i >= 0; i--) {
                Location pos = lstPositions.get(i);
                if (pos == null)
                    continue;
                String provider = pos.getProvider();
                if (provider != null && provider.equals(location.getProvider()))
                    return lstPositions.get(i);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void doExecuteNodeAction() {
        // No node is configured, or callbacks are stopped.
        if (TextUtils.isEmpty(sNodeName) || bStopLocationUpdates)
            return;

        // A task is still pending, so the fix is buffered but no new task starts.
        if (nCounter.get() > 0)
            return;

        // Flag 2 allows a single node run: the stop flag is set before launching, so later fixes
        // are skipped until the next start command.
        if (nFlag == 2)
            bStopLocationUpdates = true;

        IXoneAndroidApp myApplication = (IXoneAndroidApp) getApplication();
        IXoneApp app = myApplication.appData();
        if (app == null)
            return;

        try {
            IXoneObject application = app.getCurrentCompany();
            if (application != null) {
                // Incremented before the task is built so that fixes arriving meanwhile see a
                // pending task.
                nCounter.incrementAndGet();

                GpsServiceExecuteNodeAsyncTask task = new GpsServiceExecuteNodeAsyncTask(myApplication, application, sNodeName, null, nCounter);

                // The serial executor runs node tasks one after another on Honeycomb and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    task.execute(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = Utils.getThrowableMessage(e);
            Utils.showToast(getApplicationContext(), error);
        } finally {
            // Clears the app's busy state on every path past the null check, including when no
            // company is found or the launch throws.
            app.setisbusy(false);
        }
    }

    private synchronized void buildGoogleApiClient() {
        // connect() is asynchronous; the outcome arrives through onConnected or onConnectionFailed
        // on this service.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
        // A new client has no registered listener yet, so the next onConnected will request
        // updates.
        bRequestingLocationUpdates = false;
    }

    private LocationRequest getNewLocationRequest() {
        LocationRequest lr = LocationRequest.create();
        // The fastest interval equals the interval. Priority follows the flag: 2 is low power, 1
        // is balanced, and any other value is high accuracy.
        lr.setInterval(nInterval);
        lr.setFastestInterval(nInterval);
        if (nFlag == 2)
            lr.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        else if (nFlag == 1)
            lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        else
            lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return lr;
    }

    private void startLocationUpdates() {
        // When the client is not connected, nothing is registered and the flag stays false, so a
        // later onConnected retries.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, getNewLocationRequest(), this);
            bRequestingLocationUpdates = true;
        }
    }

    private void stopLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            bRequestingLocationUpdates = false;
        }
    }

    private void startGpsStatusCheckThread() {
        if (bStopLocationUpdates)
            return;
        // Repeated start commands reuse a running thread instead of starting another.
        if (checkGpsStatusThread != null && checkGpsStatusThread.isAlive())
            return;

        checkGpsStatusThread = new CheckGpsStatusThread(getApplicationContext());
        checkGpsStatusThread.start();
    }

    private static boolean isForegroundService() {
        return bIsForegroundService;
    }

    public static void setForegroundService(boolean value) {
        bIsForegroundService = value;
    }

    public static void setForegroundServiceNotificationTitle(String value) { sForegroundServiceNotificationTitle = value; }

    public static void setForegroundServiceNotificationText(String value) { sForegroundServiceNotificationText = value; }

    @Nullable
    public <T> T getService(String name) {
        // Unchecked cast to whatever type the caller expects; the result is null when the service
        // name is unknown.
        return (T) getApplicationContext().getSystemService(name);
    }

    @NonNull
    private NotificationManager getNotificationManager() {
        NotificationManager notificationManager = getService(Context.NOTIFICATION_SERVICE);
        // Fails loudly instead of returning null, so the callers in channel setup don't need their
        // own null checks.
        if (notificationManager == null)
            throw new NullPointerException("Cannot get notification manager service");
        return notificationManager;
    }

    private void addNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager();
            NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_LOCATION_SERVICE);
            // Only creates the channel when it does not exist yet; an existing channel keeps its
            // settings.
            if (channel == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_LOCATION_SERVICE,
                        getApplicationContext().getString(R.string.location_service_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private Notification getForegroundNotification() {

        // Blank title or text is replaced by a single space and stored back into the static
        // fields, so later notifications reuse that value.
        if (TextUtils.isEmpty(sForegroundServiceNotificationText))
            sForegroundServiceNotificationText = " ";
        if (TextUtils.isEmpty(sForegroundServiceNotificationTitle))
            sForegroundServiceNotificationTitle = " ";

        addNotificationChannels();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                NOTIFICATION_CHANNEL_LOCATION_SERVICE);

        notificationBuilder.setSmallIcon(R.drawable.iconfornotifications)
            .setContentTitle(sForegroundServiceNotificationTitle)
            .setContentText(sForegroundServiceNotificationText)
            .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
            .setPriority(NotificationCompat.PRIORITY_MIN);

        return notificationBuilder.build();
    }

    private static void interruptThreadSafely(Thread thread) {
        // Null or already finished threads are skipped; any exception from interrupt is only
        // logged.
        if (thread == null)
            return;
        if (!thread.isAlive())
            return;
        try {
            thread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void SafeDisconnectGoogleApiClient(GoogleApiClient googleApiClient) {
        // Null happens when Play Services was missing in onCreate or the client was already
        // released.
        if (googleApiClient == null)
            return;
        try {
            googleApiClient.disconnect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one field element, for example addField(ret, "ID", "3") appends <F N='ID' V='3' />.
     * The name and value are inserted as they are.
     */
    private void addField(StringBuilder ret, String name, String value) {
        if (ret == null)
            return;
        ret.append("<F ");
        ret.append("N='").append(name).append("' ");
        ret.append("V='").append(value).append("' ");
        ret.append("/>");
    }

    //=================================================================================================
    // Private methods for creating xml message
    //=================================================================================================

    @SuppressLint("SimpleDateFormat")
    private StringBuilder getFoundGpsPosition() {
        StringBuilder ret = new StringBuilder("<xml>");
        // Walks from the newest index down, so the newest fix is written first with the highest
        // ID. Removing entry i after writing it doesn't shift the lower indices still to be
        // visited, and the loop empties both lists.
        for (int i = lstPositions.size() - 1; i >= 0; i--)
            try {
                Location location = lstPositions.get(i);

                ret.append("<R>");
                addField(ret, "ID", String.valueOf(i));
                addField(ret, "LATITUD", String.valueOf(location.getLatitude()));
                addField(ret, "LONGITUD", String.valueOf(location.getLongitude()));
                addField(ret, "ALTITUD", String.valueOf(location.getAltitude()));
                addField(ret, "PRECISION", String.valueOf(location.getAccuracy()));
                addField(ret, "RUMBO", String.valueOf(location.getBearing()));
                addField(ret, "VELOCIDAD", String.valueOf(location.getSpeed()));

                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(location.getTime());
                // Formatted in the device's default time zone with a fixed pattern. HGPS below
                // follows the device's 12- or 24-hour setting.
                String sDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                addField(ret, "FGPS", sDateTime);
                String sTimeValue = DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime());
                addField(ret, "HGPS", sTimeValue);
                addField(ret, "STATUS", "1");

                Bundle bundle = location.getExtras();
                // SATELITES is written only when the provider put a "satellites" key in the
                // extras; otherwise the field is left out.
                if (bundle != null && bundle.containsKey("satellites"))
                    addField(ret, "SATELITES", bundle.getString("satellites"));

                // The provider at the same index is written and then removed, keeping both lists
                // aligned while they drain.
                if (lstProviders.size() > i) {
                    addField(ret, "FUENTE", lstProviders.get(i));
                    lstProviders.remove(i);
                } else
                    addField(ret, "FUENTE", "");

                ret.append("</R>");

                lstPositions.remove(i);
            } catch (Exception e) {
                e.printStackTrace();
            }

        return ret.append("</xml>");
    }

    @SuppressLint("SimpleDateFormat")
    private StringBuilder getFailedGpsPosition() {
        StringBuilder ret = new StringBuilder("<xml>");
        ret.append("<R>");

        addField(ret, "LATITUD", "0");
        addField(ret, "LONGITUD", "0");
        addField(ret, "ALTITUD", "0");
        addField(ret, "RUMBO", "0");
        addField(ret, "VELOCIDAD", "0");
        addField(ret, "PRECISION", "0");
        // The placeholder uses the current time, zero coordinates, STATUS 0 and SATELITES 0. It
        // has no ID or FUENTE fields, unlike real records.
        GregorianCalendar cal = new GregorianCalendar();
        String sDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
        addField(ret, "FGPS", sDateTime);
        String sTimeValue = DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime());
        addField(ret, "HGPS", sTimeValue);
        addField(ret, "STATUS", "0");
        addField(ret, "SATELITES", "0");

        return ret.append("</R>").append("</xml>");
    }

}
