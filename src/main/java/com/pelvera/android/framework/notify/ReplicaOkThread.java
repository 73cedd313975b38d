/*
 * Runs, on a background thread, the current company's "replica-ok" script nodes: first the generic
 * one, then one per name in lstTables. It then looks through collections flagged notify="true" for
 * object IDs that have not been recorded yet and, if it finds any, posts a notification and opens
 * XoneNotifyActivity for them. run() chooses a path from getFrameworkStatus(): it runs directly
 * when a user is logged in, silently logs on the last user when app data exists without one, or
 * loads the whole app, logs on, runs and closes the application. App data is fetched again from
 * the singleton at many points because it can become null part way through.
 */
package com.pelvera.android.framework.notify;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import xone.runtime.core.XoneDataObject;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Executes the replica-ok nodes of the application and notifies
 * collections that have new items.
 */
public class ReplicaOkThread extends Thread {
	/**
	 * Used only by loadApp, when app data has to be created from scratch.
	 */
	private final String sAppName;
	/**
	 * Each entry forms the node name "replica-ok-<entry>", e.g. "orders" gives
	 * "replica-ok-orders"; null means only the generic node runs.
	 */
	private final ArrayList<String> lstTables;
	private final static String TAG = "ReplicaOkThread";
	private final static String NOTIFICATION_CHANNEL = "Replica Notification Channel";
	/**
	 * Only doNotifyLogon sets this, and nothing resets it; while true, refreshPanel sends nothing.
	 */
	private boolean bIsSilentMode;

	public ReplicaOkThread( @NonNull final String sAppName, final ArrayList<String> lstTables ){
		super( TAG );
		this.sAppName = sAppName;
		this.lstTables = lstTables;
		bIsSilentMode = false;
	}

	/**
	 * Posts REFRESH_PANEL to the main entry handler, so the refresh runs on that handler's thread
	 * and not on this worker; it does nothing in silent mode or when no handler exists.
	 */
	private void refreshPanel(){
		final Handler handler = getApp().getMainEntryHandler();
		if( !bIsSilentMode && handler != null ){
			final Message msg = handler.obtainMessage();
			msg.what = Utils.REFRESH_PANEL;
			handler.sendMessage( msg );
		}
	}

	/**
	 * Executes one named node on the current company while the app data is marked busy. A value
	 * popped afterwards is handed to editCustomObject. On failure it reports to the last edit view
	 * when that view is an IXoneActivity.
	 */
	private void doReplicaOk( @NonNull final String sNode, final boolean bRefreshPanel ){
		final xoneApp objApp = getApp();
		final IXoneApp objAppData = getAppData();

		if( objAppData == null )
			return;

		try{
			final IXoneObject objInternalCallCompany = objAppData.getCurrentCompany();
			if( objInternalCallCompany != null ){
				// Polls every 100 ms until no script is running; an exception during the sleep is
				// only printed, so polling goes on, and it returns if the app data disappears
				// meanwhile.
				while( objAppData.IsScriptExecute() ){
					try{
						Thread.sleep(100);
						if( getAppData() == null )
							return;
					}catch( Exception e ){
						e.printStackTrace();
					}
				}
				// Checks again because the app data may have been torn down during the wait; the
				// object used below is still the one captured on entry.
				if( getAppData() != null ){
					objAppData.setisbusy(true);
					objInternalCallCompany.ExecuteNode( sNode );
					// Any popped value that is not a XoneDataObject makes this cast throw, and the
					// catch below then handles it like a failed node.
					XoneDataObject objData = (XoneDataObject)objAppData.PopValue();
					if( objData != null ){
						objApp.editCustomObject( objData );
					}
					if( bRefreshPanel ) {
						refreshPanel();
					}
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
			// A null message becomes "" so that the isEmpty test further down alone decides
			// between passing text and passing the exception.
			String sExceptionMsg = e.getMessage();
			if( TextUtils.isEmpty( sExceptionMsg ) )
				sExceptionMsg = "";
			final IXoneApp objCurrentAppData = getAppData();
			if( objCurrentAppData == null )
				return;
			if( bRefreshPanel ) {
				refreshPanel();
			}
			// An error description, when present, replaces the exception message; if that
			// description is empty, the exception object itself is reported.
			final IXoneError objError = objCurrentAppData.getError();
			if( objError != null ){
				sExceptionMsg = objError.getDescription();
			}

			final FragmentActivity lastActivity = objApp.getLastEditView();
			if( lastActivity instanceof IXoneActivity ){
				if( !TextUtils.isEmpty( sExceptionMsg) )
					((IXoneActivity)lastActivity).handleError( sExceptionMsg );
				else
					((IXoneActivity)lastActivity).handleError( e );
			}
		}finally{
			// Runs on every exit, including the early returns during the wait, so busy is cleared
			// even when it was never set; the app data is fetched again in case it changed.
			final IXoneApp objAppDataFinal = getAppData();
			if( objAppDataFinal != null )
				objAppDataFinal.setisbusy(false);
		}
	}

	/**
	 * Full pass: it needs the app loaded, app data and a config file, and otherwise returns
	 * quietly. The generic node runs first, then the per-table nodes in list order, then the
	 * notification scan. Every exception ends the pass and is only printed.
	 */
	private void doReplicaOk(){
		try {
			final xoneApp objApp 		= getApp();
			final IXoneApp objAppData	= getAppData();

			if( !objApp.getAppisLoad() ) {
                return;
            }
			if( objAppData == null ) {
                return;
            }
			if( objAppData.getConfigFile() == null ){
				return;
			}

			final IXoneObject objInternalCallCompany = objAppData.getCurrentCompany();
			if( objInternalCallCompany != null ) {
				final IXmlNode objNodeReplicaOk = objInternalCallCompany.GetNode( "replica-ok" );
				if( objNodeReplicaOk != null ){
					Utils.DebugLog( "XoneAndroidFramework", " +++ REPLICA-OK Start Executed" );

					boolean bRefreshPanel;
					try{
						// A missing or unreadable panel-refresh attribute counts as true, and so
						// does a parse exception.
						bRefreshPanel = StringUtils.ParseBoolValue( objNodeReplicaOk.getAttrValue( "panel-refresh" ), true );
					} catch ( Exception e ){
						e.printStackTrace();
						bRefreshPanel = true;
					}
					doReplicaOk("replica-ok", bRefreshPanel);
				}

				// Nodes are looked up on a freshly fetched current company, and names with no
				// matching node are skipped.
				if( lstTables != null){
					for( int idx = 0; idx < lstTables.size(); idx++ ){
						final String sNodeName = "replica-ok-" + lstTables.get( idx );
						final IXmlNode objNode = objAppData.getCurrentCompany().GetNode( sNodeName );

						if( objNode != null ){
							Utils.DebugLog( "XoneAndroidFramework", "doReplicaOk(): executing <" + sNodeName +">." );
							boolean bRefreshPanel;
							try{
								bRefreshPanel = StringUtils.ParseBoolValue( objNode.getAttrValue( "panel-refresh" ), true );
							}catch ( Exception e ) {
								e.printStackTrace();
								bRefreshPanel = true;
							}
							doReplicaOk( sNodeName, bRefreshPanel);
						}
					}
				}
			}

			//Notifications
			IXmlNode objColls	= objAppData.getConfigFile().SelectSingleNode( "collprops" );
			// Reached even when there is no current company. getNotifyFromNode both tests a
			// collection and records its new IDs, so calling it has side effects.
			if( objColls != null ){
				final IXmlNodeList lstNodes = objColls.SelectNodes( "coll", "notify", "true" );
				if( lstNodes.count() == 0 )
					return;

				String 				sCollName;
				final ArrayList<String> 	lstNames = new ArrayList<>();

				String 		sTitle;
				String 		sTemp;
				final StringBuilder 	objStrBuilder = new StringBuilder();

				// Builds one line per collection with new items: notify_title, else title, else a
				// fixed default text, each followed by "\n". Example: "A" having notify_title
				// "Orders" and "B" having neither attribute gives "Orders\n" plus the default text
				// and "\n".
				for( int idx = 0; idx < lstNodes.count(); idx++ ){
					if( getNotifyFromNode( lstNodes.get( idx ) ) ){
						sCollName = lstNodes.get( idx ).getAttrValue( "name" );
						sTitle = lstNodes.get( idx ).getAttrValue( "notify_title" );
						if( !TextUtils.isEmpty( sTitle ) ){
							objStrBuilder.append( sTitle );
						}else{
							sTitle = lstNodes.get( idx ).getAttrValue( "title" );
							if( !TextUtils.isEmpty( sTitle ) ){
								objStrBuilder.append( sTitle );
							}else{
								objStrBuilder.append( "Tiene nuevos elementos." );
							}
						}
						objStrBuilder.append( "\n" );
						lstNames.add( sCollName );
					}
				}

				// lstNames keeps the same order as the text lines; collections with no new IDs
				// appear in neither.
				if( lstNames.size() > 0 ){
					sTemp = objStrBuilder.toString();
					showNotification( sTemp, lstNames );
				}
			}
		}catch( Exception e ){
			e.printStackTrace();
		}
	}

	/**
	 * Browses a clone of the named collection, narrowed by its notify-filter property when one is
	 * set. It builds a key with XmlNode.formatKey(name, "ID", id) for each item and adds unseen
	 * keys to the app's notify ID set. It returns true if at least one key was new, so an object
	 * already recorded does not count again. A missing name, missing app data or any exception
	 * gives false.
	 */
	private static boolean getNotifyFromNode( final IXmlNode objNode ){
		if( objNode == null )
			return false;

		final String sCollName = objNode.getAttrValue( "name" );
		if( TextUtils.isEmpty( sCollName ) )
			return false;

		final IXoneApp objAppData = getAppData();
		if( objAppData == null )
			return false;

		final IXoneCollection collection;
		try{
			// An unknown collection name makes this line throw, and the catch then returns false.
			collection = objAppData.GetCollection( sCollName ).CreateClone();

			if( collection != null ){
				final String sFilter = collection.getProperties().getAttrValue("notify-filter");
				if(!TextUtils.isEmpty(sFilter))
					collection.setFilter(sFilter); // add filter

				boolean bSave = false;

				collection.StartBrowse();
				while( collection.getCurrentItem() != null ){
					final String sObjectIDStr = collection.getCurrentItem().GetObjectIdString();
					// Items with an empty ID string are skipped and never recorded.
					if( !TextUtils.isEmpty( sObjectIDStr ) ){
						final String sKey = XmlNode.formatKey(sCollName, "ID", sObjectIDStr );
						if( !getApp().getNotifyIDs().contains( sKey ) ){
							getApp().getNotifyIDs().add( sKey );
							bSave = true;
						}
					}
					collection.MoveNext();
				}
				collection.EndBrowse();
				collection.Clear();
				return bSave;
			}
		}catch( Exception e ){
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * On API 26 and up, creates the high-importance channel once, using the constant as both id
	 * and name; it is called before every build because the builder names that channel.
	 */
	private static void addNotificationChannel(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager notificationManager = xoneApp.getNotificationManager();
			final NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL);
			if (channel == null) {
				notificationManager.createNotificationChannel(
						new NotificationChannel(NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_HIGH));
			}
		}
	}

	/**
	 * Posts a notification that opens XoneNotifyActivity with the collection names under
	 * "notifycollections", then starts that same activity straight away with the same extra.
	 */
	private void showNotification( final CharSequence text, final ArrayList<String> lstCollectionNames ){
		final Intent intent = new Intent();
		intent.setClass(getApp(),XoneNotifyActivity.class);
		intent.putStringArrayListExtra("notifycollections", lstCollectionNames );
		// Request code 0 makes each call reuse one PendingIntent for this activity, with its extras
		// replaced by the current ones.
		final int nPendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT;
		final PendingIntent contentIntent = PendingIntent
				.getActivity( getApp(), 0, intent, nPendingFlags);

		addNotificationChannel();
		final Notification notification = new NotificationCompat.Builder( getApp(), NOTIFICATION_CHANNEL )
			.setContentIntent( contentIntent )
			.setSmallIcon( R.drawable.notify )
			.setTicker( getString( R.string.xone_notifications )
					).setAutoCancel( true )
			.setContentTitle( getString( R.string.newnotify ) )
			.setContentText( text )
			.build();

		// The defaults are added after build(), turning on the default sound, vibration and
		// lights.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// A fixed id means a new notification replaces the previous one instead of stacking beside
		// it.
		getNotificationManager().notify(155555, notification);

		final Intent intentNotifyActivity = new Intent();
		intentNotifyActivity.setClass(getApp(),XoneNotifyActivity.class);
		intentNotifyActivity.putStringArrayListExtra( "notifycollections", lstCollectionNames );
		intentNotifyActivity.setAction( Intent.ACTION_MAIN );
		// NEW_TASK is required because the activity is started from the application Context, not
		// from an Activity.
		intentNotifyActivity.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		getApp().startActivity( intentNotifyActivity );
	}

	/**
	 * Creates the app data when absent, setting its name, a XoneGlobalUI and translation from
	 * app.ini's UseTranslation (default true). It then loads the license, the mapping and profile
	 * files and the SQLite database, and marks the app loaded. It returns false for a failed
	 * license init, a missing mappings.xml or a missing database file.
	 */
	public boolean loadApp(){
		final String LICENSE_NAME 	= 	"license.ini";
		final String MAPPING_NAME 	= 	"mappings.xml";
		final String NEW_MAPPING_NAME 	= 	"mappings.xne";
		final String APP_NAME 		= 	"app.xml";

		InputStream objFile 		= 	null;
		InputStream objFileProfiles = 	null;

		final xoneApp objApp 		= 	getApp();
		IXoneApp objAppData			= 	getAppData();

		String sMappingName			=	MAPPING_NAME;
		int	nTypeMapping			=	1;

		try{
			if( objAppData == null )
			{
				objApp.initAllApp();
				objApp.setAppName( sAppName );
				objAppData =  getAppData();
				objAppData.setUserInterface( new XoneGlobalUI() );
				objApp.setUseTranslation( StringUtils.ParseBoolValue( Utils.getFieldFromFile( objApp.getExecutionPath(), "app.ini", "UseTranslation" ), true ) );
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}

		try{
			objAppData.setDatemask("ymd");

			final int nRet;
			try {
				// A null stream from the license loader returns false; the finally block still
				// runs and closes it safely.
				objFile = objApp.LoadFileThrowsFileNotFoundException(objApp, LICENSE_NAME);
				if(objFile==null) {
					return false;
				}
				nRet = objAppData.InitMasterData(objFile);
			} finally {
				Utils.closeSafely( objFile );
			}

			// InitMasterData results -1 and -2 both abort; any other value continues the load.
			if(nRet==-1) {
                return false;
            }

			if(nRet==-2) {
                return false;
            }else{
				String sFileToInit = objApp.getFormatPathFile( MAPPING_NAME );
				sFileToInit = LocalizationUtils.getLocaleFileName( objApp, sFileToInit, objApp.useTranslation() );
				final File objPropFile = new File( sFileToInit );
				// The localized mappings.xml must exist even when mappings.xne is present,
				// although the .xne file is the one loaded below.
				if( !objPropFile.exists() ){
					return false;
				}

				final String sStartPath = objApp.getExecutionPath();
				final boolean bIsSecFile = objAppData.isEncryptFiles();

				// With encrypted files the name becomes "app.xml.sec" before the path is formatted
				// and localized.
				sFileToInit = APP_NAME + (bIsSecFile ? ".sec" : "");
				sFileToInit = objApp.getFormatPathFile( sFileToInit );
				sFileToInit = LocalizationUtils.getLocaleFileName( objApp, sFileToInit, getApp().useTranslation() );

				final File objAppFile = new File( sFileToInit );
				if( objAppFile.exists() ){
					// When the app file is absent the profiles stream stays null and
					// LoadConfigFile receives null.
					objFileProfiles = objApp.LoadFile(APP_NAME, bIsSecFile);
				}
				try {
					// mappings.xne takes precedence and switches the mapping type from 1 to 2.
					if(xoneApp.get().FileExist( NEW_MAPPING_NAME, objAppData.isEncryptFiles() )!=false)
					{
						sMappingName = NEW_MAPPING_NAME;
						nTypeMapping = 2;
					}
					objFile = objApp.LoadFile(sMappingName, objAppData.isEncryptFiles());
					objAppData.LoadConfigFile( sStartPath, objFileProfiles, objFile, objApp.useTranslation(), nTypeMapping );
				} finally {
					Utils.closeSafely( objFile );
					Utils.closeSafely(objFileProfiles);
				}

				objAppData.setObjectPrefix("gen");

				// The URL ends up as "sqlite:" followed by the absolute path of the database file.
				final StringBuilder dburlBuilder = new StringBuilder("sqlite:");
				final File objMainDBFile = new File( objApp.getFormatPathFile(objAppData.getDataBasePath()));

				if( !objMainDBFile.exists() ){
					return false;
				}
				dburlBuilder.append( objMainDBFile.getAbsolutePath() );

				objAppData.Initialize( dburlBuilder.toString() );

				objApp.runDebugguerIfNeeded();
				objApp.setAppisLoad(true);
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
			return true;
		}
	}

	@Nullable
	private String getAppLastUserName(){
        final String sAppName;
		try {
			final IniFileHandler handler = getLastAppExecutedIni();
			if( handler == null )
				return null;

			sAppName = getApp().getAppName() + "##user";
			if( !handler.hasValue( sAppName ) )
				return null;

			final String sUserCode = handler.getValue( sAppName );
			if( !TextUtils.isEmpty( sUserCode ) )
				return sUserCode;
		}catch( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	private IniFileHandler getLastAppExecutedIni() throws IOException {
		// The ini file is looked up in the app's internal files directory.
		final File objFile = new File( getApp().getFilesDir(), "lastexecuted.ini" );
		if( !objFile.exists() )
			return null;

		return new IniFileHandler( objFile );
	}

	@Nullable
	private IXoneObject doNotifyLogon(){
		bIsSilentMode = true;
		if( getAppData() == null ){
			//Load application
			if( !loadApp() ) {
                return null;
            }
		}

		final IXoneApp objAppData = getAppData();
		if( objAppData == null )
			return null;

		final String sAppUser;
		try{
			sAppUser = getAppLastUserName();
			if( sAppUser == null ){
				Utils.DebugLog( TAG, "User has never loggued in the app before" );
				return null;
			}

			return objAppData.LogonUser( sAppUser, "", "", bIsSilentMode );
		}catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void run(){
		try {
			// When logon fails in the not-running branch, the method returns before
			// closeApplication is called.
			switch( getFrameworkStatus() ){
				case Utils.FRAMEWORK_STATUS_RUNNING: // logged in
					doReplicaOk();
					break;

				case Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET: // not logged in yet
					final IXoneApp objAppData = getAppData();
					if( objAppData == null ){
						Utils.DebugLog("XoneDebug.log", "ReplicaOkThread.run(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null" );
						break;
					}

					final String sAppUser = getAppLastUserName();
					if( sAppUser == null ) {
						Utils.DebugLog(TAG, "ReplicaOkThread.run(): User has never loggued in the app before, skipping replica-ok node execution" );
						break;
					}

					// This logon passes silent true but leaves bIsSilentMode false, so panel
					// refresh messages are still sent on this path.
					final IXoneObject objUser = objAppData.LogonUser( sAppUser, "", "", true );
					if( objUser != null ){
						doReplicaOk();
					}else{
						Utils.DebugLog("XoneDebug.log", "ReplicaOkThread.run(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login" );
					}
					break;

				case Utils.FRAMEWORK_STATUS_NOT_RUNNING: // not initialized
					try{
						// Looper.prepare throws if this thread already has a looper; the exception
						// is only printed and the run goes on.
						Looper.prepare();
					}catch(Exception e){
						e.printStackTrace();
					}
					try{
						final IXoneObject objLogonUser = doNotifyLogon();
						if( objLogonUser == null ){
							Utils.DebugLog( TAG, "Cannot create application scope, skipping replica-ok node execution" );
							return;
						}
						doReplicaOk();
						// Closes the application scope that doNotifyLogon opened for this run.
						getApp().closeApplication( "ReplicaOkThread.run()", false );
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}


	/**
	 * <p>Returns the framework status basing on several variables that are used by the framework.</p>
	 *
	 * <p>Possible status values are: not initialized, not logged in yet or logged in.</p>
		@return 0 if not initialized, 1 if not logged in yet, 2 if logged in
	*/
	private static int getFrameworkStatus(){
		// Decision order: no app data means not running, and a logged-in user means running. With
		// no user, an unknown foreground package means not running and this app's own package
		// means not logged in yet. Any other foreground package counts as running, so doReplicaOk
		// then runs with no user.
		final IXoneApp objAppData = getAppData();
		if( objAppData == null )
			return Utils.FRAMEWORK_STATUS_NOT_RUNNING;

		final String sForegroundPackage = getVisibleActivityPackageName();
		if( objAppData.getUser() != null )
			return Utils.FRAMEWORK_STATUS_RUNNING;

		if( TextUtils.isEmpty( sForegroundPackage ) )
			return Utils.FRAMEWORK_STATUS_NOT_RUNNING;

		if( sForegroundPackage.compareTo( getApp().getPackageName() ) == 0 )
			return Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET;

		return Utils.FRAMEWORK_STATUS_RUNNING;
	}

	/**
	 * @return A String with the topmost activity package name or null if the information cannot be obtained
	 */
	@Nullable
	public static String getVisibleActivityPackageName(){
		try {
			// Takes the top activity of the single most recent task; an empty list, a null
			// component or a missing service all end in the catch and give null.
			final ComponentName cnTopActivity = getActivityManager().getRunningTasks(1).get(0).topActivity;
			return cnTopActivity.getPackageName();
		}catch( Exception e ){
			e.printStackTrace();
		}
		return null;
	}

	@NonNull
	private static ActivityManager getActivityManager(){
		final ActivityManager activityManager = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
		// The thrown exception is caught by getVisibleActivityPackageName, which then returns
		// null.
		if( activityManager == null )
			throw new NullPointerException( "Cannot obtain ActivityManager service" );
		return activityManager;
	}

	@NonNull
	private static NotificationManagerCompat getNotificationManager(){
		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApp());
		if( notificationManager == null )
			throw new NullPointerException( "Cannot obtain NotificationManager service" );
		return notificationManager;
	}

	@NonNull
	private static xoneApp getApp(){
		return xoneApp.get();
	}

	@Nullable
	private static IXoneApp getAppData(){
		// May return null at any moment, so callers fetch it again before each use instead of
		// caching it.
		return xoneApp.getAppData();
	}

	@NonNull
	private static String getString( int resId ){
		return getResources().getString( resId );
	}

	@NonNull
	private static Resources getResources(){
		return getApp().getResources();
	}
}
