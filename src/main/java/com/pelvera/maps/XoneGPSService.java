/*
 * Runs a bound-less Android service that collects location fixes from the network and GPS
 * providers and serves them as an XML-like string through getGpsPosition. onCreate optionally goes
 * foreground, opens the location settings screen when GPS hardware exists but is off, subscribes
 * to updates, and then registers itself with the application object. Each fix passes through
 * onLocationChanged into addLocationToList, which keeps two parallel lists, positions and their
 * provider names, trimmed to a short history. While GPS stays off, a one-second UI-thread retry
 * keeps checking for up to 60 attempts. onDestroy unregisters the service and removes every
 * listener.
 */
package com.pelvera.maps;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.tracking.TrackingUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.IntentUtils;
import xone.utils.StringUtils;

public class XoneGPSService extends Service implements IGpsService, LocationListener, GpsStatus.Listener {

	private static final String CERO_VALUE = "0";
	private static final String LATITUD_FIELD = "LATITUD";
	private static final String LONGITUD_FIELD = "LONGITUD";
	private static final String ALTITUD_FIELD = "ALTITUD";
	private static final String PRECISION_FIELD = "PRECISION";
	private static final String VELOCIDAD_FIELD = "VELOCIDAD";
	private static final String RUMBO_FIELD = "RUMBO";
	private static final String FGPS_FIELD = "FGPS";
	private static final String HGPS_FIELD = "HGPS";
	private static final String STATUS_FIELD = "STATUS";
	private static final String ID_FIELD = "ID";
	private static final String SATELITES_FIELD = "SATELITES";
	private static final String PROVIDER_FIELD = "FUENTE";
	/**
	 * addLocationToList removes the oldest entry as soon as a list reaches this size, so at most
	 * nine locations remain after each add.
	 */
	private static final int LOCATIONS_DEEP = 10;	//al alcanzar este tamaño se descarta la localización más antigua
	
	/**
	 * Static, so they must be set before the service is created. onCreate and onDestroy both read
	 * bIsForegroundService, and the notification text is read when the notification is first
	 * built.
	 */
	private static boolean bIsForegroundService;
	private static String sForegroundServiceNotificationTitle;
	private static String sForegroundServiceNotificationText;

	public final static String INTENT_MIN_METERS_DISTANCE_RANGE = "meters_distance_range";
	public final static String INTENT_MIN_TIME_BETWEEN_UPDATES = "time_between_updates";
	
	private ActivityManager activityManager = null;
	private LocationManager locationManager;
	protected int nSearchCounter;
	private int nSatellites;
	/**
	 * Parallel to lstLastProviders: both lists are appended and trimmed together, so index i in
	 * one matches index i in the other.
	 */
	private CopyOnWriteArrayList<Location> lstLastPositions;
	private CopyOnWriteArrayList<String> lstLastProviders;
	private Notification foregroundNotification = null;
	public final int FOREGROUND_NOTIFICATION_ID = 555;
	
	/**
	 * Only fixes farther than this many metres from the last stored fix of the same provider are
	 * appended. Updates are requested with a distance of 0, so this field does all the filtering.
	 */
	private int nMinMetersDistanceRange = 3;
	private int nMinTimeBetweenUpdates = 0;
	/**
	 * Volatile because it is written in onDestroy and read by a delayed runnable on the UI thread,
	 * which uses it to stop retrying.
	 */
	private volatile boolean bDestroyed = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Foreground start comes first, before any location work, so the notification is posted as
	    // soon as the service exists.
	    if(isForegroundService()){
	    	startGPSForeground();
	    }
	    
		nSatellites = 0;
		nSearchCounter = 0;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		
		// When GPS hardware is present but disabled, this asks the user to enable it.
		// initProviderListener makes the same request again, and both requests hit the early
		// return in showLocationSourceSettingsActivity when that window is already visible.
		if((Utils.isGpsHardwarePresent(getApplication())) && (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)))
		{
			if(Utils.isUiThread()){
				showLocationSourceSettingsActivity();
			}else{
				Utils.runOnUiThread(new ShowLocationSourceSettingsActivity(this));
			}
		}
		
		// The lists are created before listeners are registered and before the instance is
		// published, so getGpsPosition and addLocationToList never see them null.
		lstLastPositions = new CopyOnWriteArrayList<Location>();
		lstLastProviders = new CopyOnWriteArrayList<String>();
		initProviderListener();
		
		((IXoneAndroidApp)getApplicationContext()).setGpsInstance(this);
	}	

	@Override
	public void onDestroy() {
	    // The instance is cleared before the flag and listeners, so the application stops handing
	    // out this service first. The flag then makes any pending SearchForProviderRunnable return
	    // without re-subscribing.
	    super.onDestroy();
	    
	    ((IXoneAndroidApp)getApplicationContext()).setGpsInstance(null);
	    
	    bDestroyed = true;
	    cleanAllLocationListeners();
        if(isForegroundService()){
	    	stopGPSForeground();
        }
	}	
	
	@Override
	public StringBuilder getGpsPosition(){
		// With no stored fix, the caller still gets one row, with zero coordinates, STATUS 0 and
		// the current time.
		if(lstLastPositions.size() > 0)
		{
			return getFoundGpsPosition();
		}else{
			return getFailedGpsPosition();
		}
	}
	
    @Override public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// onCreate has already run by the time this is called, so the requests made in
		// initProviderListener used the field defaults (3 m, 0 ms). These intent values apply to
		// later retry requests and to the distance filter. A null intent or a missing extra gives
		// the same defaults.
		nMinMetersDistanceRange = IntentUtils.SafeGetInteger(intent, INTENT_MIN_METERS_DISTANCE_RANGE, 3);
		nMinTimeBetweenUpdates = IntentUtils.SafeGetInteger(intent, INTENT_MIN_TIME_BETWEEN_UPDATES, 0);

		return super.onStartCommand(intent,flags,startId);
    }
    
	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			// The fix is copied, so later changes such as setTime in addLocationToList touch only
			// the stored object, not the one the platform passed in.
			addLocationToList(new Location(location));
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onGpsStatusChanged(int nEvent) 
	{
		switch(nEvent){
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			try{
				// Recounts from zero on each status event and counts only satellites used in the
				// fix. If the query throws partway, the count stays at whatever was reached.
				Iterable<GpsSatellite> gpsStatusLst = locationManager.getGpsStatus(null).getSatellites();
				Iterator<GpsSatellite> iterator = gpsStatusLst.iterator();
				nSatellites = 0;
				while (iterator.hasNext())
				{
					GpsSatellite gpsItem = iterator.next();
					if(gpsItem.usedInFix()){
						nSatellites++;
					}
				}
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			break;
		}
	}
	
	private void cleanAllLocationListeners()
	{
		locationManager.removeGpsStatusListener(this);
		locationManager.removeUpdates(this);
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
        final Intent intent = new Intent(action);
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the match to activities that accept an implicit start, which
        // is how startActivity will launch the intent.
        final List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
	private void showLocationSourceSettingsActivity(){
		
		// Returns early when the settings window is already showing, so repeated calls from
		// onCreate, initProviderListener or the UI-thread runnable do not stack screens.
		if(TrackingUtils.isLocationSourcesWindowVisible(activityManager)){
			return;
		}
		
		Intent settingsIntent = null;
		
		if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (isIntentAvailable(getApplicationContext(), Settings.ACTION_LOCATION_SOURCE_SETTINGS))){
			settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		}
		
		if(settingsIntent == null){
			//Algunos dispositivos no tienen el intent para ir a los ajustes de la localización
			//Intentamos abrir primero la pantalla de seguridad del asistente y, de no estar disponible,
			//abrimos la de seguridad
			try {
				// getInt is used only as a probe. If it throws SettingNotFoundException,
				// settingsIntent stays null and the code falls through to the general security
				// settings.
				Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD" );
				settingsIntent = new Intent( "android.settings.SECURITY_SETTINGS_SETUPWIZARD" );
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if(settingsIntent == null){
			settingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}
		
		// A Service has no activity task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingsIntent);
	}
	
	private void addGpsListener(){
		locationManager.addGpsStatusListener(this);
	}
	
	private void searchForProvider()
	{
		// Each call schedules one check one second later. SearchForProviderRunnable calls this
		// again while GPS is still off, which forms a polling loop.
		Utils.runOnUiThreadDelayed(new SearchForProviderRunnable(this), 1000L);
	}

	private void initProviderListener() 
	{
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			// Network updates are requested only if that provider is enabled now. Nothing here
			// re-subscribes if it is enabled later.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nMinTimeBetweenUpdates, 0, this);
		}
		
		if(Utils.isGpsHardwarePresent(getApplication()))
		{
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				showLocationSourceSettingsActivity();
				// While GPS is off, GPS updates are not requested here. The retry loop requests
				// them once the provider is enabled.
				searchForProvider();
			}else{
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nMinTimeBetweenUpdates, 0, this);
			}
		}
		
	   	addGpsListener();
	}
	
	private static class ShowLocationSourceSettingsActivity implements Runnable {
		private final WeakReference<XoneGPSService> weakReferenceGpsService;
		
		public ShowLocationSourceSettingsActivity(XoneGPSService gpsService){
			// The weak reference keeps the queued runnable from holding a destroyed service in
			// memory.
			weakReferenceGpsService = new WeakReference<XoneGPSService>(gpsService);
		}
		
		@Override public void run() {
			XoneGPSService xoneGpsService = weakReferenceGpsService.get();
			if(xoneGpsService == null){
				return;
			}
			
			xoneGpsService.showLocationSourceSettingsActivity();
		}
	}
	
	private static class SearchForProviderRunnable implements Runnable {
		private final WeakReference<XoneGPSService> weakReferenceGpsService;
		
		public SearchForProviderRunnable(XoneGPSService gpsService){
			weakReferenceGpsService = new WeakReference<XoneGPSService>(gpsService);
		}
		
		@Override public void run() {
			XoneGPSService xoneGpsService = weakReferenceGpsService.get();
			if(xoneGpsService == null){
				return;
			}
			
			if(xoneGpsService.bDestroyed){
				return;
			}
			// The loop stops after 60 one-second attempts, about a minute. The counter is then
			// reset to 0, so a later searchForProvider call starts a fresh full run.
			xoneGpsService.nSearchCounter++;
			if(xoneGpsService.nSearchCounter <=60)
			{
				if(!xoneGpsService.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					xoneGpsService.searchForProvider();
				}else{
					xoneGpsService.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, xoneGpsService.nMinTimeBetweenUpdates, 0, xoneGpsService);
				}
			}else{
				xoneGpsService.nSearchCounter = 0;
			}
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private StringBuilder getFoundGpsPosition()
	{
		// Builds one <R> row per stored fix, newest first. ID is the list index, so with three
		// fixes the rows carry IDs 2, 1, 0. SATELITES is the current count for every row, not a
		// per-fix value.
		final StringBuilder sGps = new StringBuilder("<xml>");
		final int nValues = lstLastPositions.size();
		Location gpsLocation;
		GregorianCalendar currCalendar;
		SimpleDateFormat sdf;
		for(int i=nValues - 1;i >=0;i--)
		{
			gpsLocation = lstLastPositions.get(i);
			sGps.append("<R>");
			addField(sGps, ID_FIELD, String.valueOf(i));
			addField(sGps, LATITUD_FIELD, String.valueOf(gpsLocation.getLatitude()));
			addField(sGps, LONGITUD_FIELD, String.valueOf(gpsLocation.getLongitude()));
			addField(sGps, ALTITUD_FIELD, String.valueOf(gpsLocation.getAltitude()));
			addField(sGps, PRECISION_FIELD, String.valueOf(gpsLocation.getAccuracy()));
			addField(sGps, RUMBO_FIELD, String.valueOf(gpsLocation.getBearing()));
			addField(sGps, VELOCIDAD_FIELD, String.valueOf(gpsLocation.getSpeed()));
			currCalendar = new GregorianCalendar();
			currCalendar.setTimeInMillis(gpsLocation.getTime());
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			addField(sGps, FGPS_FIELD, sdf.format(currCalendar.getTime()));
			// FGPS holds the full date and time in a fixed pattern, while HGPS uses the device's
			// locale time format, such as 12- or 24-hour.
			addField(sGps, HGPS_FIELD, DateFormat.getTimeFormat(getApplicationContext()).format(currCalendar.getTime()));
			addField(sGps, STATUS_FIELD, "1");
			addField(sGps, SATELITES_FIELD, StringUtils.SafeToString(Integer.valueOf(nSatellites)));
			// The size guard gives an empty FUENTE value if the provider list is ever shorter than
			// the position list.
			if(lstLastProviders != null && lstLastProviders.size() > i) {
				addField(sGps, PROVIDER_FIELD, lstLastProviders.get(i));
			} else {
				addField(sGps, PROVIDER_FIELD, "");
			}
			sGps.append("</R>");
		}	
		
		sGps.append("</xml>");
		return sGps;
	}
	
	@SuppressLint("SimpleDateFormat")
	private StringBuilder getFailedGpsPosition()
	{
		final StringBuilder sGps = new StringBuilder("<xml>");
		sGps.append("<R>");
		addField(sGps, LATITUD_FIELD, CERO_VALUE);
		addField(sGps, LONGITUD_FIELD, CERO_VALUE);
		addField(sGps, ALTITUD_FIELD, CERO_VALUE);
		addField(sGps, RUMBO_FIELD, CERO_VALUE);
		addField(sGps, PRECISION_FIELD, CERO_VALUE);
		addField(sGps, VELOCIDAD_FIELD, CERO_VALUE);
		GregorianCalendar currCalendar = new GregorianCalendar();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		addField(sGps, FGPS_FIELD, sdf.format(currCalendar.getTime()));
		addField(sGps, HGPS_FIELD, DateFormat.getTimeFormat(getApplicationContext()).format(currCalendar.getTime()));
		addField(sGps, STATUS_FIELD, "0");
		addField(sGps, SATELITES_FIELD, "0");
		sGps.append("</R>");
		
		sGps.append("</xml>");
		return sGps;
	}

	/**
	 * Writes a field as <F N='name' V='value' />, with both values inserted as given. A null
	 * builder is ignored.
	 */
	private void addField(final StringBuilder sField, String nName, String sValue){
		if(sField == null){
			return ;
		}
		sField.append("<F ");
		sField.append("N='");
		sField.append(nName);
		sField.append("' ");
		sField.append("V='");
		sField.append(sValue);
		sField.append("' ");
		sField.append("/>");
	}
	
	public static boolean isForegroundService() {
		return bIsForegroundService;
	}

	public static void setForegroundService(boolean bIsForegroundService) {
		XoneGPSService.bIsForegroundService = bIsForegroundService;
	}
	
	public static void setForegroundServiceNotificationTitle(final String notificationTitle){
		XoneGPSService.sForegroundServiceNotificationTitle = notificationTitle;
	}
	
	public static void setForegroundServiceNotificationText(final String notificationText){
		XoneGPSService.sForegroundServiceNotificationText = notificationText;
	}

	/**
	 * Empty title or text is replaced by a single space before being passed to the builder.
	 */
	private void createForegroundNotification(){
		if (TextUtils.isEmpty(sForegroundServiceNotificationText)) {
			sForegroundServiceNotificationText = " ";
		}
		if (TextUtils.isEmpty(sForegroundServiceNotificationTitle)) {
			sForegroundServiceNotificationTitle = " ";
		}

		
	
			final String sChannelId = "xone_gps_service";
			// Notification channels exist only from Android O, where the builder's channel id must
			// refer to a created channel. IMPORTANCE_MIN and PRIORITY_MIN keep the notification as
			// unobtrusive as possible.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(new NotificationChannel(sChannelId, "GPS", NotificationManager.IMPORTANCE_MIN));
			}
			final NotificationCompat.Builder builder =
					new NotificationCompat.Builder(getApplicationContext(), sChannelId);
			builder.setSmallIcon(R.drawable.nothing);
			builder.setContentTitle(sForegroundServiceNotificationTitle);
			builder.setContentText(sForegroundServiceNotificationText);
			final Intent intent = new Intent();
			// FLAG_IMMUTABLE is passed only from API level M, the level where the constant was
			// added.
			builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
			builder.setPriority(NotificationCompat.PRIORITY_MIN);
			foregroundNotification = builder.build();
	}

	public void startGPSForeground(){
		// The notification is built once per service instance, so changing the static title or
		// text afterwards does not affect a running instance.
		if(foregroundNotification == null){
			createForegroundNotification();
		}

		startForeground(FOREGROUND_NOTIFICATION_ID, foregroundNotification);
	}

	public void stopGPSForeground(){
		// Passing true also removes the foreground notification.
		stopForeground(true);
	}
	
	/**
	 * Scans from the newest entry backwards and returns the stored object itself, not a copy, so
	 * the caller can update it in place. Returns null when the list is empty or the provider has
	 * no entry.
	 */
	private Location getLastLocationFromProvider(Location loc)
	{
		if(lstLastPositions == null || lstLastPositions.size() == 0){
			return null;
		}
			
		for (int nPos = lstLastPositions.size() - 1; nPos >= 0; nPos--)
		{
			if(lstLastPositions.get(nPos).getProvider().equals(loc.getProvider()))
			{	
				return lstLastPositions.get(nPos);
			}
			
		}
		
		return null;
		 
	}
	
	private void addLocationToList(Location loc)
	{	
		Location lastLocation = getLastLocationFromProvider(loc);
		
		if(lastLocation != null)
		{
			// The comparison is strict. With the default of 3, a fix 5 m from the last one from
			// the same provider is appended. A fix 2 m away, or exactly 3 m away, is dropped, and
			// only the stored fix's time is moved forward, so the position still reads as current.
			if(lastLocation.distanceTo(loc) > nMinMetersDistanceRange)
			{
				lstLastPositions.add(loc);
				lstLastProviders.add(loc.getProvider());
			}
			else
			{
				lastLocation.setTime(loc.getTime());
			}
		}
		else
		{
			lstLastPositions.add(loc);
			lstLastProviders.add(loc.getProvider());
		}
		
		// Checked after every append. Reaching ten drops index 0 from both lists together, which
		// keeps them aligned and leaves nine entries.
		if(lstLastPositions.size() == LOCATIONS_DEEP)
		{
			lstLastPositions.remove(0);
			lstLastProviders.remove(0);
		}
	}
}
