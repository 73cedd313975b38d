/*
 * Launcher activity that picks the app to run, gets it installed and loaded, takes the user
 * through login, then opens either the configured entry-point collection or a menu view, and tears
 * the app down on quit. doOnCreate resolves the app name and either installs the app from assets
 * or posts a CONTINUE_ON_CREATE message. continueOnCreate then reads the bLoadAppFinished and
 * bLoginFinished flags on the xoneApp singleton to start loading, start login, or show the menu.
 * Login runs through autologon, a login collection edit view (after any runtime permissions it
 * declares) or a local dialog, and the autologon and local-dialog successes end in doInitMainMenu
 * followed by doShowEntryPoint or doShowAppWizard. Child activities report back through
 * onActivityResult keyed by request code, and quitApp runs a logoff collection or onlogoff action
 * before finishApp waits for scripts and shuts things down.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.activities.EditViewHyperLandscape;
import com.pelvera.android.framework.activities.EditViewHyperPortrait;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.CreateAppFromAssetsAsyncTask;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.SilentLoadAppAsyncTask;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.handlers.MainEntryHandler;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.menus.VerticalListView;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.JavaScriptException;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

public class mainEntry extends ActivityGroup implements IMainEntry
{
	/**
	 * Request code for the mandatory permission requests declared by the login collection and by
	 * the entry-point collection; onRequestPermissionsResult looks up the waiting task by this
	 * code.
	 */
	private static final int REQUEST_CODE_PERMISSIONS = 7000;
	/**
	 * Request code for the storage permissions asked for before an embedded app is installed from
	 * assets.
	 */
	public static final int REQUEST_CODE_PERMISSIONS_ASSETS_APP = 7001;

	/**
	 * Message what sent by doShowEntryPoint, so the entry point is opened from the handler queue
	 * rather than inline.
	 */
	public static final int INIT_ENTRY_POINT = 4;
	/**
	 * Id of the managed login dialog built in onCreateDialog and later dismissed or removed by
	 * continueOnCreate and clickLogin.
	 */
	public static final int LOGIN_DIALOG = 2;
	/**
	 * Message what posted after a menu mode toggle, with arg2 holding the menu index that was
	 * selected before the view was rebuilt.
	 */
	public static final int MOVE_TO_SELECTED_MENU = 5;
	public static final int CHECKING_LIVE_SERVER = 6;
	/**
	 * Managed dialog id that makes onCreateDialog return a bare ProgressDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;

	private static final String LOG_TAG = "XoneAndroidFramework";

	/**
	 * Menu layout mode passed to VerticalWizardView. It is read per app from the SharedPreferences
	 * key menu_mode with 1 as the default, and the options menu flips it between 1 and 2.
	 */
	private int nMenusMode;
	/**
	 * Name of the running app, set in continueOnCreate or loadFromSavedInstance. It is the only
	 * value saved across recreation, and it prefixes the ##user key that holds the last user in
	 * lastexecuted.ini.
	 */
	private String sAppName;
	/**
	 * Bottom panel created by doPanelCheck; createMenuView tears it down before it rebuilds the
	 * layout.
	 */
	private TabHost panelTabHost;
	/**
	 * Set in the finally block of onDestroy and read by isDestroyedCompat on platforms older than
	 * API 17, where isDestroyed does not exist.
	 */
	private boolean bDestroyed;
	/**
	 * True while a login is in progress; ShowInfoMessageOnClick uses it to restart login instead
	 * of finishing, then clears it.
	 */
	private boolean bIsLoginProccess;
	/**
	 * Held so these dialogs can be dismissed later. onDestroy dismisses all of them except
	 * vLoginDialog, which is a managed dialog created through onCreateDialog.
	 */
	private AlertDialog vCustomUserErrorDialog;
	private AlertDialog vLoginErrorDialog;
	private AlertDialog vNoAppInstalledDialog;
	private AlertDialog vLoginDialog;
	private AlertDialog vFrameworkLockedDialog;
	private AlertDialog vErrorDialog;
	private boolean bIsLogoffColl;
	/**
	 * Set when this instance finished itself in hasShortcutBug. onDestroy then returns early,
	 * leaving the shared xoneApp state of the already registered main entry untouched.
	 */
	private boolean bShortcutBug;
	/**
	 * Progress dialog for an install from assets, created through onCreateDialog or handed in with
	 * setAssetDialog; doOnCreate clears it before any install starts.
	 */
	private ProgressDialog vInstallingFromAssetsDialog;
	/**
	 * Only one message box is kept; getNewMessageBoxDialog dismisses the previous one before
	 * creating the next.
	 */
	private MessageBoxDialog vMessageBoxDialog;

	/**
	 * Handler registered on xoneApp as the main entry handler. onDestroy empties its queue and
	 * sets it to null, so code that obtains messages from it must run while the activity is alive.
	 */
	private MainEntryHandler handler = new MainEntryHandler(this);

	/**
	 * Permission tasks waiting for onRequestPermissionsResult; requestNeededPermissions adds them
	 * and the result callback finds and removes the one matching the request code.
	 */
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();
	/**
	 * Maintenance actions gathered by initAllMaintenanceData and scheduled as jobs by
	 * runMaintenanceTasks.
	 */
	private final ArrayList<MaintenanceData> lstMaintenanceData = new ArrayList<>();

	/**
	 * Registers a task that awaits a permission result. A task already in the list, compared by
	 * equals, is not added again, so asking twice for the same task keeps a single entry.
	 */
	public void addOnPermissionsGrantedListener(@NonNull PermissionsRequestTask task)
	{
		if (lstPermissionsRequestTasks.contains(task))
			return;
		lstPermissionsRequestTasks.add(task);
	}

	/**
	 * Builds the non-cancelable horizontal progress dialog shown while an app is installed from
	 * assets, with a maximum of 5. It is stored in the field so getAssetDialog returns the same
	 * instance.
	 */
	private ProgressDialog newInstallingFromAssetsDialog()
	{
		vInstallingFromAssetsDialog = UiUtils.getNewThemedProgressDialog(this);
		vInstallingFromAssetsDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		vInstallingFromAssetsDialog.setCancelable(false);
		vInstallingFromAssetsDialog.setMax(5);
		vInstallingFromAssetsDialog.setMessage(getString(R.string.installing_from_assets));
		return vInstallingFromAssetsDialog;
	}

	/**
	 * Lets other code replace or read the shared install-from-assets progress dialog.
	 */
	public void setAssetDialog(ProgressDialog diag)
	{
		vInstallingFromAssetsDialog = diag;
	}

	public ProgressDialog getAssetDialog()
	{
		return vInstallingFromAssetsDialog;
	}

	public MainEntryHandler getHandler()
	{
		return handler;
	}

	/**
	 * Opens a collection chosen in the menu. Mode 0 opens its list, or the calendar activity when
	 * the collection's viewmode property is calendar; any other mode opens the edit view on a new
	 * object. Returns false when the collection does not exist; if app data is gone it quits
	 * without logoff and returns false. Example: nMode 0 with viewmode calendar starts
	 * MainCalendarViewActivity under ACTIVITY_MAINCOLL_ITEM.
	 */
	public boolean doAppWizardItemClick(String sColl, int nMode, int nMask) throws Exception
	{
		IXoneApp app = xoneApp.getAppData();

		if (app == null)
		{
			quitApp(true);
			return false;
		}

		if (nMode == 0)
		{
			IXoneCollection vColl = app.GetCollection(sColl);
			if (vColl == null)
				return false;

			Intent vIntent = null;
			if (TextUtils.equals(vColl.CollPropertyValue("viewmode"), "calendar"))
			{
				vIntent = new Intent(this, MainCalendarViewActivity.class);
			}
			else
			{
				vIntent = XoneBaseActivity.getTargetMainListCollection(vColl);
			}
			vIntent.setAction(Intent.ACTION_MAIN);
			vIntent.putExtra("collname", sColl);
			vIntent.putExtra("mode", nMode);
			vIntent.putExtra("mask", nMask);
			// The startActivityForResult override below also adds the request code as the extra
			// requestCode.
			startActivityForResult(vIntent, Utils.ACTIVITY_MAINCOLL_ITEM);
		}
		else
		{
			IXoneCollection vColl = app.GetCollection(sColl);
			if (vColl == null)
				return false;

			Intent vIntent = XoneBaseActivity.getTargetEditView(vColl);
			vIntent.setAction(Intent.ACTION_MAIN);
			vIntent.putExtra("collname", sColl);
			vIntent.putExtra("newobject", true);
			vIntent.putExtra("mode", nMode);
			vIntent.putExtra("mask", nMask);
			startActivityForResult(vIntent, Utils.ACTIVITY_EDIT_ITEM);
		}
		return true;
	}

	/**
	 * Publishes screen size, locale, density, OS, device model, device type, orientation and
	 * version numbers as global macros of the loaded app, and sets the device type and orientation
	 * visual conditions. Does nothing when no app data is loaded; doOnCreate calls it right after
	 * initAllApp.
	 */
	@SuppressWarnings("deprecation")
	private void setGlobalVariables()
	{
		IXoneApp app = xoneApp.getAppData();

		if (app == null)
			return;

		DisplayMetrics vDisplayMetrics = getResources().getDisplayMetrics();

		// From API 17 the real display size is used, which includes the areas taken by system
		// bars; older releases fall back to the resource metrics of the usable area.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			DisplayMetrics realMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
			app.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(realMetrics.widthPixels));
			app.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(realMetrics.heightPixels));
		}
		else
		{
			app.setGlobalMacro("##SCREEN_RESOLUTION_WIDTH##", String.valueOf(vDisplayMetrics.widthPixels));
			app.setGlobalMacro("##SCREEN_RESOLUTION_HEIGHT##", String.valueOf(vDisplayMetrics.heightPixels));
		}

		app.setGlobalMacro("##CURRENT_LANGUAGE##", LocalizationUtils.getCurrentLocale(this));
		app.setGlobalMacro("##CURRENT_COUNTRY_CODE##", Locale.getDefault().getCountry());

		int nDensityDpi = vDisplayMetrics.densityDpi;

		String sDensity;

		// Any density not listed falls to the default branch shared with medium. So 420 dpi or 560
		// dpi report mdpi, while 640 dpi reports xxxhdpi.
		switch (nDensityDpi)
		{
			case DisplayMetrics.DENSITY_LOW:
				sDensity = "ldpi";
				break;
			default:
			case DisplayMetrics.DENSITY_MEDIUM:
				sDensity = "mdpi";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				sDensity = "hdpi";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				sDensity = "xhdpi";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				sDensity = "xxhdpi";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				sDensity = "xxxhdpi";
				break;
		}

		app.setGlobalMacro("##CURRENT_DENSITY##", sDensity);
		// The density value is the scale factor times 160, as a float string; for example, 2.625
		// gives 420.0.
		app.setGlobalMacro("##CURRENT_DENSITY_VALUE##", String.valueOf(vDisplayMetrics.density * 160));
		app.setGlobalMacro("##DEVICE_OS##", "android");
		app.setGlobalMacro("##DEVICE_OSVERSION##", android.os.Build.VERSION.RELEASE);
		app.setGlobalMacro("##DEVICE_OSSDKCODE##", Integer.toString(android.os.Build.VERSION.SDK_INT));
		// Build.VERSION.SDK is the deprecated string form of the SDK level, which is why the
		// method suppresses deprecation warnings.
		app.setGlobalMacro("##DEVICE_OSSDK##", android.os.Build.VERSION.SDK);
		app.setGlobalMacro("##DEVICE_MODEL##", android.os.Build.MODEL);
		app.setGlobalMacro("##DEVICE_MANUFACTURER##", android.os.Build.MANUFACTURER);

		// Device type checks run in this order and the first match wins: watch (round or square),
		// tablet, mini, hiphone, then phone. The winner becomes both the android:<type> visual
		// condition and the DEVICE_TYPE macro.
		String sTypeDevice;
		if (Utils.isWatchDevice(this))
		{
			if (Utils.isRoundScreen(this))
			{
				sTypeDevice = "watchround";
			}
			else
			{
				sTypeDevice = "watchsquare";
			}
			app.SetVisualConditions("android:" + sTypeDevice, true);
		}
		else if (Utils.isTablet(this))
		{
			sTypeDevice = "tablet";
			app.SetVisualConditions("android:" + sTypeDevice, true);
		}
		else if (Utils.isMini(this))
		{
			sTypeDevice = "mini";
			app.SetVisualConditions("android:" + sTypeDevice, true);
		}
		else if (Utils.isHighPhone(this))
		{
			sTypeDevice = "hiphone";
			app.SetVisualConditions("android:" + sTypeDevice, true);
		}
		else
		{
			sTypeDevice = "phone";
			app.SetVisualConditions("android:" + sTypeDevice, true);
		}

		app.setGlobalMacro("##DEVICE_TYPE##", sTypeDevice);

		// Orientation is set as a visual condition and as a macro; onConfigurationChanged repeats
		// the same assignment when the device rotates.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			app.SetVisualConditions("vertical", false);
			app.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
		}
		else
		{
			app.SetVisualConditions("horizontal", false);
			app.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
		}

		// Version macros are set only when the package manager returns info for the package.
		final PackageInfo frameworkPackageInfo = SafeGetPackageInfo(getPackageName());
		if (frameworkPackageInfo != null)
		{
			app.setGlobalMacro("##FRAME_VERSION##", frameworkPackageInfo.versionName);
			app.setGlobalMacro("##FRAME_VERSION_CODE##", String.valueOf(frameworkPackageInfo.versionCode));
		}

		// When the live-services class is inside this package, its version is the framework's own.
		// Otherwise the separate package is queried, and the macros are skipped if it is not
		// installed.
		final PackageInfo liveUpdateInfo = isXOneLiveEmbedded() ? frameworkPackageInfo : SafeGetPackageInfo("com.pelvera.live.services");
		if (liveUpdateInfo != null)
		{
			app.setGlobalMacro("##LIVEUPDATE_VERSION##", liveUpdateInfo.versionName);
			app.setGlobalMacro("##LIVEUPDATE_VERSION_CODE##", String.valueOf(liveUpdateInfo.versionCode));
		}
	}

	/**
	 * Returns null instead of throwing when the package is not installed.
	 */
	@Nullable public PackageInfo SafeGetPackageInfo(String packageName) {
		PackageManager packageManager = getPackageManager();
		PackageInfo frameworkPackageInfo;
		try {
			frameworkPackageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException ex) {
			frameworkPackageInfo = null;
		}
		return frameworkPackageInfo;
	}

	/**
	 * Detects the embedded services purely by whether the class can be loaded through reflection.
	 */
	public static boolean isXOneLiveEmbedded() {
		return WrapReflection.SafeGetClass("com.pelvera.live.services.XOneLiveServicesApplication") != null;
	}

	/**
	 * A saved state restores only the app name and settings, while a fresh start runs doOnCreate.
	 * Any exception ends in the error dialog whose OK button finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		logActivityEvent("onCreate");

		bDestroyed = false;

		// Window features must be requested before content is set, so the no-title request comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);

		try
		{
			if (hasShortcutBug())
				return;

			if (savedInstanceState != null)
				loadFromSavedInstance(savedInstanceState);
			else
				doOnCreate();
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Finishes this new instance when another main entry is already registered on xoneApp and the
	 * launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, leaving the running instance in
	 * charge. Returns false if either condition is missing.
	 */
	private boolean hasShortcutBug()
	{
		if (xoneApp.get().getMainEntry() == null)
			return false;

		final Intent intent = getIntent();
		if (intent == null)
			return false;

		if (!IntentUtils.hasFlag(intent, Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
			return false;

		bShortcutBug = true;
		Utils.DebugLog(LOG_TAG, "Applying shortcut bug workaround to main entry activity");
		finish();
		return true;
	}

	/**
	 * Reads the locked flag from its own preferences file; it is false when never written.
	 */
	private boolean isFrameworkLockedBySecureProvisioning() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", MODE_PRIVATE);
		return preferences.getBoolean("locked", false);
	}

	/**
	 * The previous locked dialog is dismissed before a new one is created. Its OK button dismisses
	 * it and finishes the activity, so the app does not start while the lock is set.
	 */
	private void showFrameworkLockedBySecureProvisioning() {
		AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.message);
		builder.setMessage(R.string.secure_provisioning_in_progress_please_wait);
		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		SafeDismissDialog(vFrameworkLockedDialog);
		vFrameworkLockedDialog = builder.create();
		vFrameworkLockedDialog.setOwnerActivity(this);
		vFrameworkLockedDialog.show();
	}

	/**
	 * Only the app name is saved, and only when it is set; loadFromSavedInstance reads it back
	 * under the same appname key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		logActivityEvent("onSaveInstanceState");

		super.onSaveInstanceState(savedInstanceState);

		if (TextUtils.isEmpty(sAppName))
			return;

		savedInstanceState.putString("appname", sAppName);
	}

	/**
	 * Logs lifecycle events only in debuggable builds, as "mainEntry <event> event fired.", or as
	 * an unknown-event line when the name is empty.
	 */
	protected void logActivityEvent(@NonNull String eventName)
	{
		if (!Utils.isDebuggable(getApp()))
			return;

		final StringBuilder builder = new StringBuilder();
		builder.append("mainEntry");

		if (TextUtils.isEmpty(eventName))
		{
			builder.append(" unknown event fired.");
		}
		else
		{
			builder.append(' ');
			builder.append(eventName);
			builder.append(" event fired.");
		}

		Utils.DebugLog(LOG_TAG, builder);
	}

	@NonNull
	private static xoneApp getApp()
	{
		return xoneApp.get();
	}

	/**
	 * Opens the embedded mappings of an app. Returns null for an empty name or when none exist;
	 * the caller must close the returned stream.
	 */
	@Nullable
	private InputStream getAssetMappings(@Nullable String appName) throws IOException
	{
		if (TextUtils.isEmpty(appName))
			return null;

		final InputStream stream = findAssetMappings(appName);

		if (stream != null)
			return stream;

		// App folder names in the assets may differ in case from the installed app name
		String[] fileNames = getAssets().list("");

        if (fileNames != null && fileNames.length > 0)
        {
            for (String fileName : fileNames)
            {
                if (TextUtils.isEmpty(fileName))
                    continue;

                // Matching is by lowercased suffix, so the first top-level asset entry whose name
                // ends with the app name is taken. For app demo, an assets folder named Demo
                // matches and is retried by its real name.
                if (!fileName.toLowerCase(Locale.US).endsWith(appName.toLowerCase(Locale.US)))
                	continue;

                Utils.DebugLog(LOG_TAG, "Embedded app name directory differs from the installed app name directory. Always use lowercase paths while embedding an app.");
				return findAssetMappings(new File(fileName).getName());
            }
        }

        return null;
	}

	/**
	 * Prefers the encrypted mappings.xml.sec over the plain mappings.xml inside the app's asset
	 * folder.
	 */
	@Nullable
	private InputStream findAssetMappings(@NonNull String appName)
	{
		InputStream stream = SafeGetAssetFile(getAssetCryptoMappingsPath(appName));
		if (stream != null)
			return stream;

		stream = SafeGetAssetFile(getAssetMappingsPath(appName));
		if (stream != null)
			return stream;

		return null;
	}

	@NonNull private String getAssetCryptoMappingsPath(@NonNull String appName)
	{
		return appName + "/mappings.xml.sec";
	}

	@NonNull private String getAssetMappingsPath(@NonNull String appName)
	{
		return appName + "/mappings.xml";
	}

	/**
	 * Returns null instead of throwing when the asset path does not exist.
	 */
	@Nullable
	public InputStream SafeGetAssetFile(@NonNull String assetPath)
	{
		AssetManager assetManager = getAssets();
		try {
			return assetManager.open(assetPath);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Looks for installed mappings under the app_<name> folder beside the files directory: first
	 * at the path getCryptoFormatFile gives for true, then for false. Returns null when neither is
	 * an existing regular file.
	 */
	@Nullable
	private File getInstalledMappings(@Nullable String appName)
	{
		if (TextUtils.isEmpty(appName))
			return null;

		File installedAppMappings = new File(LocalizationUtils.getCryptoFormatFile(getFilesDir().getParent() + "/app_" + appName + "/mappings.xml", true));

		if (!installedAppMappings.exists() || !installedAppMappings.isFile())
		{
			installedAppMappings = new File(LocalizationUtils.getCryptoFormatFile(getFilesDir().getParent() + "/app_" + appName + "/mappings.xml", false));
		}

		if (!installedAppMappings.exists() || !installedAppMappings.isFile())
			return null;

		return installedAppMappings;
	}

	/**
	 * Defers the launch through the handler queue as a CONTINUE_ON_CREATE message instead of
	 * calling continueOnCreate directly; the bundle keys mirror continueOnCreate's parameters.
	 */
	private void launchXOneApplication(String appName, boolean executeOnRecovery, boolean executeOnMessage, Bundle intentBundle) {
		final Message msg = handler.obtainMessage();
		msg.what = Utils.CONTINUE_ON_CREATE;
		Bundle bundle = new Bundle();
		bundle.putString("appname", appName);
		bundle.putBoolean("executeOnRecovery", executeOnRecovery);
		bundle.putBoolean("executeOnMessage", executeOnMessage);
		bundle.putBundle("intentBundle", intentBundle);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * API 17 and later use the platform flag; older releases rely on bDestroyed, which turns true
	 * only at the end of onDestroy.
	 */
	@Override
    public boolean isDestroyedCompat()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        	return isDestroyed();
        
        return bDestroyed;
    }


    /**
     * Resumes the launch once the app name is known. Without an app_<name> directory it shows the
     * no-app dialog. Otherwise it branches on the shared flags: if the app is not loaded and no
     * load task runs, or there is no config file, it starts loading; if loaded but not logged in,
     * it starts login; if both are finished, it shows the entry point or the menu.
     */
    public void continueOnCreate(String appName, boolean executeOnRecovery, boolean executeOnMessage, Bundle intentBundle) throws Exception {
		File vPathFile = new File(getApplicationContext().getFilesDir().getParent(), "app_" + appName);
		if (vPathFile.exists() && vPathFile.isDirectory()) {
			String sLastAppExecuted = getLastAppExecutedField("appname", null);

			// lastexecuted.ini is rewritten only when the name changed, so doOnCreate can pick
			// this app on the next cold start.
			if (!StringUtils.StringsAreEqual(appName, sLastAppExecuted))
				setLastAppExecutedField(appName, "appname");

			sAppName = appName;
			xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
			IXoneApp app = xoneApp.getAppData();

			// Thrown to the caller when app data is not loaded.
			if (app == null)
				throw new NullPointerException("AppData is not loaded yet");

			nMenusMode = getAppWizardMenuMode(sAppName);

			app.setUserInterface(new XoneGlobalUI());

			try {
				xoneApp.setAppName(appName);
				// UseTranslation comes from app.ini, with true as the fallback. A failure here
				// shows a dialog whose OK starts login, while this method carries on.
				xoneApp.setUseTranslation(StringUtils.ParseBoolValue(Utils.getFieldFromFile(xoneApp.getExecutionPath(), "app.ini", "UseTranslation"), true));
			} catch (Exception e) {
				showCustomUserError(e);
			}

			// A missing config file forces a reload even when a load task exists or loading was
			// marked finished.
			if ((xoneApp.getLoadAppAsyncTask() == null && !xoneApp.bLoadAppFinished) || app.getConfigFile() == null) {
				// Recovery or message launches load silently with the original intent bundle; a
				// normal launch opens LoadAppActivity, whose result arrives in onActivityResult
				// under ACTIVITY_LOADAPP. Both flags are reset first so no later check sees a
				// stale finished state.
				if (executeOnRecovery || executeOnMessage) {
					xoneApp.bLoginFinished = false;
					xoneApp.bLoadAppFinished = false;
					new SilentLoadAppAsyncTask(executeOnRecovery, executeOnMessage, intentBundle).execute();
				} else {
					xoneApp.bLoginFinished = false;
					xoneApp.bLoadAppFinished = false;
					startActivityForResult(LoadAppActivity.getTargetLoadApp(), Utils.ACTIVITY_LOADAPP);
				}
			} else if (xoneApp.bLoadAppFinished && !xoneApp.bLoginFinished) {
				// dismissDialog throws when the dialog was never shown through the managed-dialog
				// API; the catch absorbs that before login restarts.
				if (vLoginDialog != null) {
					try {
						dismissDialog(LOGIN_DIALOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				doLoginProcess();
			} else {
				// When loading is not marked finished, this branch starts nothing.
				if (xoneApp.bLoadAppFinished)
				{
					if (doInitMainMenu())
						doShowEntryPoint();
					else
						doShowAppWizard();
				}
			}

			// Registered after every branch, including those that start a child activity.
			xoneApp.setMainEntryHandler(handler);

		} else {
			showNoAppInstalled();
		}
	}

	/**
	 * Reads the company's ##INACTIVITY_TIME## variable. A non-empty value enables inactivity
	 * tracking with that number, and non-numeric text throws NumberFormatException. With no
	 * current company the previous tracking setting is kept. Returns whether an entry-point
	 * collection is configured for the current visual conditions; every caller here then shows the
	 * entry point on true and the menu view on false.
	 */
	public boolean doInitMainMenu()
	{
		xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
		IXoneApp app = xoneApp.getAppData();

		if (app == null)
			throw new NullPointerException("appData is not loaded yet");

		if (app.getCurrentCompany() != null)
		{
			xoneApp.setHasInactivity(false);
			String sInactivityTime = StringUtils.SafeToString(app.getCurrentCompany().getVariables("##INACTIVITY_TIME##"));
			if (!TextUtils.isEmpty(sInactivityTime))
			{
				xoneApp.setInactivity(Integer.parseInt(sInactivityTime));
				xoneApp.setHasInactivity(true);
			}
		}

		if (xoneApp.getHasInactivity())
			xoneApp.startTimer();

		String entryPointColl = app.getEntryPointCollection(app.GetCurrentVisualConditions());
		return !TextUtils.isEmpty(entryPointColl);
	}

	/**
	 * Posts INIT_ENTRY_POINT rather than opening the collection inline; nothing is posted when no
	 * entry point is configured.
	 */
	public void doShowEntryPoint()
	{
		IXoneApp app = xoneApp.getAppData();
		if (app == null)
			throw new NullPointerException("appData is not loaded yet");
		String entryPointColl = app.getEntryPointCollection(app.GetCurrentVisualConditions());
		if (!TextUtils.isEmpty(entryPointColl))
		{
			Message m = getHandler().obtainMessage();
			m.what = mainEntry.INIT_ENTRY_POINT;
			getHandler().sendMessage(m);
		}
	}

	/**
	 * Clears the last edit view, builds the menu at index 0 and schedules the configured
	 * maintenance jobs.
	 */
	public void doShowAppWizard() throws Exception
	{
		xoneApp.get().setLastEditView(null);
		createMenuView(0);

		initAllMaintenanceData();
		runMaintenanceTasks();
	}

	/**
	 * A folder counts as an installed app only when it holds the license file named by
	 * R.string.license_file as a regular file.
	 */
	private boolean isApplicationFolder(@NonNull File folder) {

		if (!folder.isDirectory())
			return false;

		File licenseFile = new File(folder, getString(R.string.license_file));
		if (!licenseFile.exists())
			return false;
		return licenseFile.isFile();
	}

	/**
	 * Strips the app_ prefix, so app_demo gives demo; other names are returned as they are.
	 */
	@NonNull private String getAppNameFromFolder(@NonNull String folderName) {
		String prefix = "app_";

		if (folderName.startsWith(prefix))
			return folderName.substring(prefix.length());

		return folderName;
	}

	/**
	 * Scans the app data directory, the parent of the files directory, for the first app folder.
	 * File.listFiles returns entries in no guaranteed order, so with several apps installed the
	 * one picked depends on the file system.
	 */
	@Nullable private String getFirstAppNameFromFolder() {
		File filesDirectory = getApplicationContext().getFilesDir();
		File appDirectory = filesDirectory.getParentFile();
		if (appDirectory == null || !appDirectory.exists())
			return null;

		File[] appDirContents = appDirectory.listFiles();
		if (appDirContents == null)
			return null;

		for (File file : appDirContents) {
			if (!isApplicationFolder(file))
				continue;

			return getAppNameFromFolder(file.getName());
		}
		return null;
	}

	/**
	 * Every intent launched for a result from this activity gets its request code as the extra
	 * requestCode.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Routes child results by request code first. A load that finished OK starts login; any other
	 * load result cancels a running load task, resets the flags and finishes. A return from the
	 * entry point quits after 500 ms unless bExcludeMainEntry is set; an update finishes; a custom
	 * login finishes on the error code and otherwise goes to doCustomLogin. Only results of other
	 * requests are checked for ACTIVITY_RESULT_CODE_EXITAPP, so an exit from the entry point
	 * follows the entry-point branch.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		xoneApp xoneApp;
		LoadAppAsyncTask loadAppTask;

		if (requestCode == Utils.ACTIVITY_LOADAPP && resultCode == RESULT_OK)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 0);
			// Login is posted to the handler so it runs after this callback returns.
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					doLoginProcess();
				}
			});
		}
		else if (requestCode == Utils.ACTIVITY_LOADAPP)
		{
			xoneApp = com.pelvera.android.framework.xoneApp.get();
			loadAppTask = xoneApp.getLoadAppAsyncTask();

			if (loadAppTask != null) {
				if (loadAppTask.getStatus() == AsyncTask.Status.RUNNING)
					loadAppTask.cancel(true);
			}

			xoneApp.bLoadAppFinished = false;
			xoneApp.bLoginFinished = false;

			finish();				
		}
		else if (requestCode == Utils.ACTIVITY_ENTRY_POINT)
		{
			if(!IntentUtils.SafeGetBoolean(data, "bExcludeMainEntry", false))
			{
				// The quit is delayed 500 ms on the handler, which onDestroy empties, so it does
				// not run if the activity is destroyed first.
				handler.postDelayed(new Runnable() {
			        @Override
			        public void run() {
						sendQuitAppMessage(false);
			        }
			    }, 500);
			}
		}
		else if (requestCode == Utils.ACTIVITY_UPDATE)
		{			
			finish();				
		}
		else if (requestCode == Utils.ACTIVITY_CUSTOM_LOGIN)
		{
			if(resultCode == Utils.ACTIVITY_RESULT_CODE_ERROR)
			{				
				finish();
			}
			else
				doCustomLogin(resultCode, data);
		}
		else if (resultCode == Utils.ACTIVITY_RESULT_CODE_EXITAPP)
		{
			if (bIsLogoffColl) {
				sendQuitAppMessage(true);
			} else {
				sendQuitAppMessage(true);
			}
		}
		else if (requestCode == Utils.ACTIVITY_EDIT_ITEM && resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY)
		{
			// An edit that returns dirty data starts the replicator.
			Utils.startReplicator(getApp(), "MainEntryActivity", null, null);
		}
		
		// The logoff-collection flag is cleared after every result.
		bIsLogoffColl = false;
	}

	/**
	 * Returns the part after the first comma, so 0,alice gives alice. A value without a comma
	 * gives an empty string, and null stays null.
	 */
	@Nullable
	private static String getUserNameOrPasswordParameter(@Nullable String rawValue)
	{
		if (rawValue == null)
			return null;

		final int DELIMITER_INDEX = rawValue.indexOf(',');
		if (DELIMITER_INDEX == -1)
			return "";

		return rawValue.substring(DELIMITER_INDEX + 1);
	}

	/**
	 * Builds a message from the exception's simple class name and appends its text on a new line
	 * when present. For example: "A IOException has ocurred, check stack trace for details",
	 * followed by "disk full".
	 */
	public void showCustomUserError(@NonNull Exception e)
	{
		e.printStackTrace();

		String exceptionMessage = "A " + e.getClass().getSimpleName() + " has ocurred, check stack trace for details";

		if (!TextUtils.isEmpty(e.getMessage()))
		exceptionMessage += "\n" + e.getMessage();

		showCustomUserError(exceptionMessage);
	}

	/**
	 * Its OK button restarts login through doLoginProcess. The message view is looked up after
	 * show, when the dialog's views exist, and the null check covers a dialog without one.
	 */
	public void showCustomUserError(@Nullable String errorMessage)
	{
		AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
		alertDialogBuilder.setTitle(R.string.error);
		alertDialogBuilder.setMessage(errorMessage);
		alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doLoginProcess();
			}
		});
		vCustomUserErrorDialog = alertDialogBuilder.create();
		vCustomUserErrorDialog.show();

		final TextView messageTextView = (TextView) vCustomUserErrorDialog.findViewById(android.R.id.message);
		if (messageTextView != null)
			messageTextView.setTypeface(getDefaultTypeface());
	}

	/**
	 * The toast uses the application context, so it stays on screen for its 5 seconds after the
	 * activity finishes.
	 */
	public void showCheckingLiveServer()
	{
		Utils.showToastWithDuration(getApplicationContext(), R.string.checkingliveservices, 5000L);
		finish();
	}
	
	/**
	 * Developer builds open the setup activity, if its class is present, and finish. Otherwise the
	 * message names the app from the intent's appname extra when there is one, and adds the device
	 * id when runtime permission checks are not needed or READ_PHONE_STATE is granted. The dialog
	 * cannot be cancelled and its OK finishes the activity; off the UI thread it is shown through
	 * ShowNoAppInstalledRunnable.
	 */
	@Override
	public void showNoAppInstalled()
	{
        if (Utils.isPlayStoreDeveloperVersion())
        {
            launchHotswapActivity();
            finish();
            return;
        }

		StringBuilder message = new StringBuilder();

		Intent intent = getIntent();
		String appName = (intent != null) ? intent.getStringExtra("appname") : null;

		if (TextUtils.isEmpty(appName))
			message.append(getString(R.string.noappinstalled));
		else
			message.append(String.format(getString(R.string.noappinstalledappname), appName));

		final Context context = getApplicationContext();
		if (!PermissionManager.isRuntimePermissionCheckNeeded(context))
		{
			appendDeviceId(message);
		}
		else
		{
			final String permissionToCheck = Manifest.permission.READ_PHONE_STATE;
			if (PermissionManager.isPermissionGranted(context, permissionToCheck))
			{
				appendDeviceId(message);
			}
		}

		if (Utils.isUiThread())
		{
			AlertDialog.Builder alertDialogBuilder = getNewThemedAlertDialogBuilder(this);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			SafeDismissDialog(vNoAppInstalledDialog);

			vNoAppInstalledDialog = alertDialogBuilder.create();
			vNoAppInstalledDialog.show();

			final TextView messageTextView = (TextView) vNoAppInstalledDialog.findViewById(android.R.id.message);
			if (messageTextView != null)
				messageTextView.setTypeface(getDefaultTypeface());
		}
		else
		{
			runOnUiThread(new ShowNoAppInstalledRunnable(this, message));
		}
	}

	/**
	 * Appends a blank line, the device PIN label and the device id.
	 */
	private void appendDeviceId(@NonNull final StringBuilder message)
	{
		final Context context = getApplicationContext();
		String lineSeparator = System.getProperty("line.separator");

		message.append(lineSeparator);
		message.append(lineSeparator);
		message.append(getString(R.string.device_pin));
		message.append(" ");
		message.append(Utils.getDeviceId(context));
	}

	/**
	 * Static so that the static nested classes can build dialogs with the app theme.
	 */
	@NonNull
	public static AlertDialog.Builder getNewThemedAlertDialogBuilder(final Context context)
	{
		return UiUtils.getNewThemedAlertDialogBuilder(context, xoneApp.get().getAppTheme());
	}

	/**
	 * Only ACTIVITY_RESULT_CODE_DIRTY counts as a submitted login form; any other result quits
	 * without logoff. Missing data or extras are logged and nothing else happens. User and
	 * password arrive as prefix,value strings stripped by getUserNameOrPasswordParameter, and the
	 * index defaults to -1 when absent.
	 */
	private void doCustomLogin(int resultCode, @Nullable Intent data)
	{
		if (resultCode != Utils.ACTIVITY_RESULT_CODE_DIRTY) {
			quitApp(true);
			return;
		}

		if (data == null)
		{
			Utils.DebugLog(LOG_TAG, "doCustomLogin(): Cannot retrieve intent from activity result!");
			return;
		}

		Bundle extras = data.getExtras();
		if (extras == null)
		{
			Utils.DebugLog(LOG_TAG, "doCustomLogin(): Cannot retrieve intent extras from activity result!");
			return;
		}

		String user = BundleUtils.SafeGetString(extras, "##LOGIN_NEWUSER##", null);
		String password = BundleUtils.SafeGetString(extras, "##LOGIN_NEWPASS##", null);
		int index = BundleUtils.SafeGetInteger(extras, "##LOGIN_COLL_OBJECT_INDEX##", -1);

		user = getUserNameOrPasswordParameter(user);
		password = getUserNameOrPasswordParameter(password);

		xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();

		xoneApp.doCustomLogin(user, password, index);
	}
	
	/**
	 * Refreshes the orientation condition and macro, unless app data is missing or the last edit
	 * view is one of the hyper edit views.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		

		xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
		IXoneApp app = xoneApp.getAppData();
		if (app == null)
			return;

		FragmentActivity lastEditView = xoneApp.getLastEditView();
		if (lastEditView instanceof EditViewHyperPortrait || lastEditView instanceof EditViewHyperLandscape)
			return;

		try
		{
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				app.SetVisualConditions("vertical", false);
				app.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
				
			}
			else
			{
				app.SetVisualConditions("horizontal", false);
				app.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
			}			
		}
		catch (Exception e)
		{
			handleError(e);
		}			    
	}
		
	/**
	 * Asks the handler, through SHOW_LOGIN_DIALOG, to show the local login dialog rather than
	 * showing it here.
	 */
	private void showLocalLoginDialog()
	{
		Message msg = handler.obtainMessage();
		msg.what = Utils.SHOW_LOGIN_DIALOG;
		handler.sendMessage(msg);
	}	
	
	/**
	 * Logs on with credentials from the app node's autologon-username and autologon-password
	 * attributes, using admin and an empty password when they are empty. A failed logon shows a
	 * non-cancelable dialog whose OK falls back to the local login dialog. A success stores the
	 * user, marks login finished and shows the entry point or the menu.
	 */
	private void doAutoLoginProccess() throws Exception
	{
		IXoneApp vApp = xoneApp.getAppData();

		if (vApp == null)
			return;
		
		IXmlNode vNode = vApp.getAppNode();
		String sUserName = vNode.getAttrValue("autologon-username");
		String sUserPass = vNode.getAttrValue("autologon-password");

		if (TextUtils.isEmpty(sUserName))
			sUserName = "admin";

		if (TextUtils.isEmpty(sUserPass))
			sUserPass = "";

		IXoneObject vTmpColl = vApp.LogonUser(sUserName, sUserPass, getString(R.string.usererror));

		if (vTmpColl == null)
		{
			AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
			vBuilder.setTitle(R.string.usererror_title);
			vBuilder.setMessage(R.string.usererror);
			vBuilder.setCancelable(false);				
			vBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					showLocalLoginDialog();
				}
				
			});
			SafeDismissDialog(vLoginErrorDialog);
			vLoginErrorDialog = vBuilder.create();
			vLoginErrorDialog.show();
		}
		else
		{
			// The user is stored under <app>##user, so the next login form for this app is
			// prefilled with it.
			setLastAppExecutedField(sUserName, sAppName+"##user");
			xoneApp.get().bLoginFinished = true;
			
			if (doInitMainMenu())
				doShowEntryPoint();
			else
				doShowAppWizard();
		}
	}	

	/**
	 * Chooses a login path: autologon when enabled; the local dialog when no login collection is
	 * named; otherwise the login collection's edit view. That view opens at once when no runtime
	 * check is needed or the collection declares no permissions, and after a mandatory permission
	 * request when it does. Returns silently without app data; any exception shows an error whose
	 * OK finishes the activity.
	 */
	public void doLoginProcess()
	{
		try
		{
			xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
			IXoneApp app = xoneApp.appData();

			if (app == null)
				return;

			if (xoneApp.isAutologon())
			{
				doAutoLoginProccess();
				return;
			}

			String sLoginColl = app.getLoginCollectionName(app.GetCurrentVisualConditions());

			IXmlNode vNode = null;
			IXoneCollection vColl = null;
			if (!TextUtils.isEmpty(sLoginColl))
			{
				vColl = app.GetCollection(sLoginColl);
				vNode = vColl.getProperties();
			}

			// vNode stays null when no login collection is named, which selects the local dialog.
			if (vNode == null)
			{
				showLocalLoginDialog();
				return;
			}

			if (!PermissionManager.isRuntimePermissionCheckNeeded(getApplicationContext()))
			{
				doLaunchLoginCollection(vColl);
				return;
			}

			// XML -> <permissions><permission name="android.permission.READ_PHONE_STATE" /></permissions>
			IXmlNode permissionsNode = vColl.GetNode("permissions");
			if (permissionsNode == null)
			{
				doLaunchLoginCollection(vColl);
				return;
			}

			IXmlNodeList permissionsNodes = permissionsNode.getChildNodes();
			if (permissionsNodes == null || permissionsNodes.count() <= 0)
			{
				doLaunchLoginCollection(vColl);
				return;
			}

			// Be sure that we launch a dialog asking user permits only if the permissions group was declared to the collection.
			final LinkedHashSet<String> resolvedPermissions = new LinkedHashSet<>();
			for (IXmlNode node : permissionsNodes)
			{
				// A null child aborts with IllegalArgumentException, which the outer catch turns
				// into an error that finishes the activity.
				if (node == null)
					throw new IllegalArgumentException("Null permission node");

				String permission = node.getAttrValue("name"); // example: contacts
				// Each declared name may expand to several permissions; the LinkedHashSet keeps
				// first-seen order and drops duplicates.
				resolvedPermissions.addAll(PermissionManager.resolvePermissionGroup(permission));
			}

			// vColl is assigned twice, so it is copied into a final local that the anonymous task
			// below can capture.
			@SuppressWarnings("UnnecessaryLocalVariable")
			final IXoneCollection loginDataCollection = vColl;

			// A denial needs no handling here, because for a mandatory task
			// onRequestPermissionsResult shows an error whose OK asks again.
			requestNeededPermissions(new PermissionsRequestTask(
					true,
					REQUEST_CODE_PERMISSIONS,
					getString(R.string.you_must_enable_permissions_to_use_this_app),
					resolvedPermissions)
			{
				@Override
				public void onPermissionsGranted(@NonNull List<String> grantedPermissions)
				{
					try {
						doLaunchLoginCollection(loginDataCollection);
					} catch (Exception e) {
						handleError(e, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}

				@Override
				public void onPermissionsDenied(@NonNull List<String> deniedPermissions)
				{
				}
			});
		}
		catch (Exception e)
		{
			handleError(e, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	/**
	 * Seeds the login collection's variables before opening it: the last user from
	 * lastexecuted.ini or empty, a null password, ##LOGIN_LASTNOUSERIN## as 0, and the generic
	 * user-error text. The device id variable and the ##DEVICEID## macro are set only when
	 * READ_PHONE_STATE passes the full check. The edit view opens on a new object under
	 * ACTIVITY_CUSTOM_LOGIN, so its result reaches doCustomLogin.
	 */
	private void doLaunchLoginCollection(@NonNull IXoneCollection collectionData) throws IOException
	{
		IXoneApp app = xoneApp.getAppData();

		final String usernameVariableName = "##LOGIN_LASTUSER##";
		final String usernameDefaultValue = getLastAppExecutedField(sAppName + "##user", "");
		collectionData.setVariables(usernameVariableName, usernameDefaultValue);
		final String passwordVariableName = "##LOGIN_LASTPASS##";
		final String passwordDefaultValue = null;
		collectionData.setVariables(passwordVariableName, passwordDefaultValue);
		final String errorMessageVariableName = "##LOGIN_LASTNOUSERIN##";
		final String errorMessageDefaultValue = "0";
		collectionData.setVariables(errorMessageVariableName, errorMessageDefaultValue);
		final String errorDescriptionVariableName = "##LOGIN_ERRORDESCRIPTION##";
		final String errorDescriptionDefaultValue = getString(R.string.usererror);
		collectionData.setVariables(errorDescriptionVariableName, errorDescriptionDefaultValue);
		final String deviceIdVariableName = "DEVICEID";

		if (PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.READ_PHONE_STATE))
		{
			final String deviceIdDefaultValue = Utils.getDeviceId(getApplicationContext());
			collectionData.setVariables(deviceIdVariableName, deviceIdDefaultValue);
			if (app != null)
				app.setGlobalMacro("##DEVICEID##", deviceIdDefaultValue);
		}

		Intent intent = XoneBaseActivity.getTargetEditView(collectionData);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", collectionData.getName());
		intent.putExtra("mask", 0);
		intent.putExtra("newobject", true);
		startActivityForResult(intent, Utils.ACTIVITY_CUSTOM_LOGIN);
	}

	/**
	 * Stores value under key (note the argument order) in lastexecuted.ini inside the files
	 * directory, creating an empty file first. Throws IOException when the file cannot be created.
	 * The keys used here are appname and <app>##user.
	 */
	public void setLastAppExecutedField(@Nullable String value, @NonNull String key) throws IOException
	{
		File file = new File(getApplicationContext().getFilesDir(), "lastexecuted.ini");
		if (!file.exists() && !file.createNewFile())
			throw new IOException("Cannot create file "+file.getAbsolutePath());
		IniFileHandler fileHandler = new IniFileHandler(file);
		fileHandler.setValue(key, value);
		fileHandler.save(file);
	}

	/**
	 * Returns defaultValue when the file is missing or the stored value is empty.
	 */
	private String getLastAppExecutedField(@NonNull String key, @Nullable String defaultValue) throws IOException
	{
		File file = new File(getApplicationContext().getFilesDir(), "lastexecuted.ini");
		if (!file.exists())
			return defaultValue;

		String value = new IniFileHandler(file).getValue(key);
		return !TextUtils.isEmpty(value) ? value : defaultValue;
	}

	/**
	 * Creates the legacy managed dialogs by id. An unknown id, or an exception already shown
	 * through handleError, yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		try
		{
			switch (id)
			{
				case PROGRESS_DIALOG:
					return new ProgressDialog(this);
				// The login dialog is prefilled with the last user of this app. OK and the Enter
				// key on the password field both call clickLogin, Cancel quits without logoff, and
				// back cannot cancel the dialog.
				case LOGIN_DIALOG:
					String sUserName=getLastAppExecutedField(sAppName + "##user", "");

					LayoutInflater inflater = LayoutInflater.from(this);
					View layout =  inflater.inflate(R.layout.login , null);

					EditText vEditUsername = (EditText)layout.findViewById(R.id.username_edit);
					EditText vEditPassword = (EditText)layout.findViewById(R.id.password_edit);

					TextView vHeaderUsername = (TextView) layout.findViewById(R.id.username_view);
					TextView vHeaderPassword = (TextView) layout.findViewById(R.id.password_view);
					UiUtils.applyDialogThemeTextColor(vHeaderUsername.getContext().getTheme(), vHeaderUsername, vHeaderPassword);

					vEditUsername.setText(sUserName);

					AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
					vBuilder.setIcon(R.drawable.login);
					vBuilder.setTitle(R.string.login_title);
					vBuilder.setView(layout);
					vBuilder.setCancelable(false);
					vBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							clickLogin(dialog);
						}
					});

					vBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							quitApp(true);
						}
					});
					
					vLoginDialog = vBuilder.create();				
					
					vEditPassword.setOnKeyListener(new View.OnKeyListener() {
			            
						public boolean onKey(View v, int keyCode, KeyEvent event)
			            {
			                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) 
			                {
			                	// The field is read when Enter is pressed, by which time it holds
			                	// the dialog created above.
			                	clickLogin(vLoginDialog);			                    
			                    return true;
			                }
			                return false;
			            }
			        });

					// The window can be null, so the animation style is set only when there is
					// one.
					Window dialogWindow = vLoginDialog.getWindow();
					if (dialogWindow != null)
						dialogWindow.getAttributes().windowAnimations = R.style.PauseDialogAnimation;

					return vLoginDialog;
				case Utils.ASSET_PROGRESS_DIALOG:
					return newInstallingFromAssetsDialog();
				default:
					break;
			}
		}
		catch(Exception e)
		{
			handleError(e);
		}
		return null;
	}

	/**
	 * Walks the menu view for list views whose click listener is a one-off listener and resets
	 * each one. Other listeners are left alone, and a missing menu view ends the call.
	 */
	@Override
	public void resetOnOneOffClickListener()
	{
		final VerticalWizardView vertical = (VerticalWizardView) findViewById(R.id.appwizard_view);
		if (vertical == null)
			return;

		final ArrayList<VerticalListView> verticalListViews = findAllVerticalListViews(vertical);
		if (verticalListViews == null)
			return;

		for (VerticalListView listView : verticalListViews)
		{
			if (listView == null)
				continue;

			final AdapterView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();
			if (onItemClickListener == null)
				continue;

			if (!(onItemClickListener instanceof OnOneOffItemClickListener))
				continue;

			((OnOneOffItemClickListener)onItemClickListener).reset();
		}
	}

	/**
	 * While an app with a user interface is loaded, back opens the options menu instead of
	 * leaving; otherwise the default back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		IXoneApp app = xoneApp.getAppData();
		if (app == null)
		{
			super.onBackPressed();
			return;
		}

		if (app.getUserInterface() == null)
		{
			super.onBackPressed();
			return;
		}

		openOptionsMenu();
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);

		MenuItem item = menu.findItem(R.id.mainmenuback);
		if (item != null)
			item.setIcon(android.R.drawable.ic_menu_directions);
		
		item = menu.findItem(R.id.mainmenuquit);
		if (item != null)
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		item = menu.findItem(R.id.mainmenuinfo);
		if (item != null)
			item.setIcon(android.R.drawable.ic_menu_info_details);
		
		// Mode 1 shows the grid title and slideshow icon, and any other value shows the list title
		// and agenda icon, matching the toggle in onOptionsItemSelected.
		item = menu.findItem(R.id.mainmenumode);
		if (item != null)
		{
			if (nMenusMode == 1)
			{
				item.setTitle(R.string.modegrid);
				item.setIcon(android.R.drawable.ic_menu_slideshow);
			}
			else
			{
				item.setTitle(R.string.modelist);
				item.setIcon(android.R.drawable.ic_menu_agenda);
			}
		}
		return true;
	}	

	/**
	 * The interaction time is recorded only when doInitMainMenu enabled inactivity tracking.
	 */
	@Override
	public void onUserInteraction()
	{
	    super.onUserInteraction();
	    
	    // record the last user interaction time
	    if(xoneApp.get().getHasInactivity())
	    	xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
	}	
	
	/**
	 * Quits with logoff, result OK and no intent.
	 */
	@Override	   
	public void quitApp()
	{
		quitApp(false, RESULT_OK, null);
	}
	
	@Override
	public void quitApp(boolean bJustQuit)
	{
		quitApp(bJustQuit, RESULT_OK, null);
	}
	
	@Override
	public void quitApp(int resultCode, Intent data)
	{
		quitApp(false, resultCode, data);
	}

	/**
	 * Unless bJustQuit is true, a logoff collection or onlogoff action runs first; when one was
	 * started, doLogoffCollection returns true and finishing is left to that path. Otherwise
	 * finishApp runs right away with the given result, including when the logoff step threw and
	 * its error has been shown.
	 */
	@Override
	public void quitApp(boolean bJustQuit, int nResultCode, Intent retIntent)
	{
		boolean bRet = false;

		if (!bJustQuit)
		{
			try
			{
				bRet = doLogoffCollection();
			}
			catch(Exception e)
			{
				handleError(e);
			}
		}

		if (!bRet)
		{
			finishApp(nResultCode, retIntent);
		}
	}
	
	/**
	 * Registers this activity as xoneApp's current activity; onDestroy clears it.
	 */
	@Override	    
	protected void onResume()
	{        
		super.onResume();		        
		xoneApp.get().setCurrentActivity(this);
	}

	/**
	 * Tears down shared state unless this instance was a shortcut duplicate. It dismisses owned
	 * dialogs, clears posted notifications, empties and drops the handler, detaches from xoneApp,
	 * and stops sound, vibration and recording. It then calls closeApplication, cancels a running
	 * load task and resets the load and login flags. Failures are only printed, and bDestroyed
	 * turns true in every case.
	 */
	@Override	    
	protected void onDestroy()
	{
		logActivityEvent("onDestroy");

		super.onDestroy();

		if (bShortcutBug)
			return;

		try {
			xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
			IXoneApp app = xoneApp.getAppData();

			xoneApp.setIsHotswappingCode(false);

			SafeDismissDialog(vNoAppInstalledDialog);
			SafeDismissDialog(vCustomUserErrorDialog);
			SafeDismissDialog(vFrameworkLockedDialog);
			SafeDismissDialog(vErrorDialog);
			SafeDismissDialog(vLoginErrorDialog);
			SafeDismissDialog(vMessageBoxDialog);

			if (XOneNotificationManager.isInstantiated()) {
				XOneNotificationManager.getInstance().getPostedNotifications().clear();
			}

			// Removes every pending message and runnable, including a delayed quit from
			// onActivityResult, before the handler is dropped.
			handler.removeCallbacksAndMessages(null);
			handler = null;

			if (xoneApp.isDeletecacheonexit()) {
				deleteCacheOnExit();
			}

			xoneApp.setCurrentActivity(null);
			xoneApp.setLastEditView(null);
			xoneApp.setMainEntryHandler(null);
			xoneApp.setMainEntry(null);
			xoneApp.setExitApp(false);

			if (app != null && app.getUserInterface() instanceof XoneGlobalUI) {
				((XoneGlobalUI) app.getUserInterface()).stopPlaySoundAndVibrate();
			}

			if (MediaRecorderManager.isInstantiated())
			{
				final MediaRecorderManager mediaRecorderManager = MediaRecorderManager.getInstance();
				if (mediaRecorderManager.isRecording())
					mediaRecorderManager.stopAudioRecord();
			}

			if (xoneApp.isDeletecacheonexit()) {
				deleteCacheOnExit();
			}

			xoneApp.closeApplication("mainEntry.onDestroy()", false);

			final LoadAppAsyncTask loadAppTask = xoneApp.getLoadAppAsyncTask();
			if (loadAppTask != null && loadAppTask.getStatus() == AsyncTask.Status.RUNNING)
				loadAppTask.cancel(true);

			xoneApp.bLoadAppFinished = false;
			xoneApp.bLoginFinished = false;
			xoneApp.setLoadAppAsyncTask(null);

			// Closes the barcode port that doOnCreate opened under the same manufacturer and model
			// check.
			if (android.os.Build.MANUFACTURER.equals("SNOPOW") && android.os.Build.MODEL.equals("M9_LTE"))
				HardwareBarcodeScannerReceiver.closeSnopowComPort();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			bDestroyed = true;
		}
	}

	/**
	 * Info opens the replica console; quit runs quitApp with logoff; back moves the task to the
	 * background; mode toggles the menu layout, saves it for the app and rebuilds the menu.
	 * Exceptions show an error and return false, and other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		logActivityEvent("onOptionsItemSelected");

		try
		{
			int vItemID = item.getItemId();

			if (vItemID == R.id.mainmenuinfo)
			{
				showReplicaConsole();

				return true;
			}
			else if (vItemID == R.id.mainmenuquit)
			{
				quitApp();
				return true;
			}
			else if (vItemID == R.id.mainmenuback)
			{
				// With false, the task moves only when this activity is its root.
				moveTaskToBack(false);

				return true;
			}
			else if (vItemID == R.id.mainmenumode)
			{
				// 1 becomes 2, and any other value becomes 1.
				nMenusMode = nMenusMode == 1 ? 2 : 1; //Toggle

				if (nMenusMode == 1)
				{
					item.setTitle(getString(R.string.modegrid));
					item.setIcon(android.R.drawable.ic_menu_slideshow);
					nMenusMode = 1;
				}
				else
				{
					item.setTitle(R.string.modelist);
					item.setIcon(android.R.drawable.ic_menu_agenda);
					nMenusMode = 2;
				}
				
				saveAppWizardMenuMode(sAppName, nMenusMode);

				RelativeLayout vLayout = (RelativeLayout) findViewById(R.id.mainview);
				if (vLayout.getChildCount() > 0)
				{
					  // When the menu view is in place, its selected index is kept, the view is
					  // rebuilt with it, and MOVE_TO_SELECTED_MENU carries the index in arg2. Any
					  // other first child leads to a rebuild at index 0.
					  if (!(vLayout.getChildAt(0) instanceof VerticalWizardView))
					  {
						  createMenuView(0);
					  }
					  else
					  {
						  int nSelectedIndex = ((VerticalWizardView)vLayout.getChildAt(0)).getCurrentSelect();
						  createMenuView(nSelectedIndex);

						  Message msg = handler.obtainMessage();
						  msg.what = MOVE_TO_SELECTED_MENU;
						  msg.arg2 = nSelectedIndex;
						  handler.sendMessage(msg);
					  }
				}
				else
				{
					createMenuView(0);
				}

				return true;
			}
		
		}
		catch(Exception e)
		{	
			handleError(e);
			return false;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Uses an OK listener that finishes this activity, so an unexpected error ends the main entry.
	 */
	@Override
	public void handleError(@NonNull Throwable e)
	{
		handleError(e, new OnSendLogPositiveButtonClicked(this));
	}

	/**
	 * Prints the stack trace and shows the error dialog on the UI thread, posting it there when
	 * called from another thread.
	 */
	@Override
	public void handleError(@NonNull final Throwable t, final DialogInterface.OnClickListener onClickListener)
	{
		t.printStackTrace();

		if (Utils.isUiThread())
		{
			getErrorDialog(t, onClickListener).show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					getErrorDialog(t, onClickListener).show();
				}
			});
		}
	}

	@Override
	public void handleError(@NonNull CharSequence sMessage)
	{
		handleError(sMessage, null);
	}

	/**
	 * A null listener gives an OK button that only dismisses. The previous error dialog is
	 * dismissed first, and the new one replaces it in vErrorDialog.
	 */
	@Override
	public void handleError(@NonNull final CharSequence sMessage, @Nullable final DialogInterface.OnClickListener onClickListener)
	{
		SafeDismissDialog(vErrorDialog);
		
		if (Utils.isUiThread())
		{
			vErrorDialog = getErrorDialog(sMessage, onClickListener);
			vErrorDialog.show();
		}
		else
		{
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					vErrorDialog = getErrorDialog(sMessage, onClickListener);
					vErrorDialog.show();
				}
			});
		}
	}

	@Override
	public void setNoAppInstalledDialog(AlertDialog noAppInstalledDialog) {
		vNoAppInstalledDialog = noAppInstalledDialog;
	}

	@Override
	public AlertDialog getNoAppInstalledDialog() {
		return vNoAppInstalledDialog;
	}

	/**
	 * Bundled font applied to the message text of several dialogs after they are shown.
	 */
	@Override
	public Typeface getDefaultTypeface()
	{
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	/**
	 * Finds and removes the waiting task by request code, and ignores unknown codes. The result
	 * arrays are parallel, so grantResults[i] belongs to permissions[i]. Any denial calls
	 * onPermissionsDenied, and for a mandatory task an error whose OK asks again is shown first;
	 * with no denial, onPermissionsGranted gets the granted list. Example: results GRANTED and
	 * DENIED for CAMERA and READ_CONTACTS give a denied list of READ_CONTACTS and no granted
	 * callback.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		logActivityEvent("onRequestPermissionsResult");

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		final PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		if (task == null)
			return;

		final ArrayList<String> lstGrantedPermissions = new ArrayList<>();
		final ArrayList<String> lstDeniedPermissions = new ArrayList<>();

		if (grantResults != null)
		{
			for (int i = 0; i < grantResults.length; ++i)
			{
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					lstGrantedPermissions.add(permissions[i]);
				}
				else
				{
					lstDeniedPermissions.add(permissions[i]);
				}
			}
		}

		try
		{
			final int nDeniedPermissionsCount = lstDeniedPermissions.size();
			if (nDeniedPermissionsCount > 0)
			{
				if (task.isMandatory())
				{
					handleError(new PermissionsException(task.getRequestMessage()), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								requestNeededPermissions(task);
							}
							catch (Exception e)
							{
								handleError(e);
							}
						}
					});
				}

				task.onPermissionsDenied(lstDeniedPermissions);
			}
			else
			{
				task.onPermissionsGranted(lstGrantedPermissions);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Opens an existing object's edit view in a new task, with its collection index and
	 * saveandquit set; no result comes back here. When the object's collection has an owner
	 * object, the object is pushed onto xoneApp under a random integer key, which is passed as
	 * parentID. A null object is ignored.
	 */
	public void editCustomObject(IXoneObject XoneObj)
    {
		if (XoneObj == null)
			return;
		
    	IXoneCollection XoneColl = XoneObj.getOwnerCollection();

    	Intent intent = XoneBaseActivity.getTargetEditView(XoneColl);
    	intent.setAction(Intent.ACTION_MAIN);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.putExtra("collname", XoneColl.getName());
    	intent.putExtra("saveandquit", true);
    	intent.putExtra("index", Integer.valueOf(XoneColl.ObjectIndex(XoneObj)));
    	
    	if( XoneColl.getOwnerObject() != null)
    	{
    		intent.putExtra("pushobject", true);
    		Integer nParentID = xoneApp.get().getRandomNumberGenerator().nextInt();
    		intent.putExtra("parentID", nParentID);
    		xoneApp.get().pushObject(XoneObj, nParentID); 
    	}
    	
    	startActivity(intent);	    	
    }

	/**
	 * Looks for a collection marked logoff-coll="true" under collprops in the config. When found,
	 * its edit view opens on a new object under ACTIVITY_CUSTOM_LOGOFF and true is returned. When
	 * the marked collection cannot be loaded, false is returned; when none is marked, the
	 * company's onlogoff action is tried. False tells quitApp to finish at once.
	 */
	private boolean doLogoffCollection() throws Exception
	{
		IXoneApp vApp = xoneApp.getAppData();

		if (vApp == null)
			return false;

		IXmlNode vNode = vApp.getConfigFile();
		
		if (vNode == null)
			return false;

		vNode = vNode.SelectSingleNode("collprops");
		vNode = vNode.SelectSingleNode("coll", "logoff-coll", "true");

		if (vNode == null)
		{
			return executeLogoffNode();
		}
		else
		{
			String sCollName = vNode.getAttrValue("name");
			IXoneCollection vLogoffColl = vApp.GetCollection(sCollName);
			
			if (vLogoffColl == null)
				return false;
		
			Intent vIntent = XoneBaseActivity.getTargetEditView(vLogoffColl);
			vIntent.setAction(Intent.ACTION_MAIN);
			vIntent.putExtra("collname", sCollName);
			vIntent.putExtra("mask", 0);
			vIntent.putExtra("newobject", true);
			
			startActivityForResult(vIntent, Utils.ACTIVITY_CUSTOM_LOGOFF);
			return true;
		}
	}

	/**
	 * Runs the company collection's onlogoff action on a background thread and returns true, so
	 * quitApp does not finish the activity itself. Returns false when there is no app data, no
	 * company or no onlogoff node.
	 */
	private boolean executeLogoffNode()
	{
		final IXoneApp vApp = xoneApp.getAppData();
		if (vApp == null)
			return false;

		IXoneObject vCompanyObj = vApp.getCompany();
		
		if (vCompanyObj == null)
			return false;
		IXoneCollection vColl = vCompanyObj.getOwnerCollection();

		IXmlNode vNode = vColl.getProperties().SelectSingleNode("onlogoff");
		
		if (vNode == null)
			return false;

		Thread thread = new Thread(new Runnable() {
			
			public void run() {

				try
				{
					if (xoneApp.getAppData() == null)
						finishApp();

					// Polls every 50 ms until no script is running, so onlogoff does not start in
					// the middle of another script.
					while (vApp.IsScriptExecute())
						Thread.sleep(50);

					IXoneCollection vColl = vApp.getCompany().getOwnerCollection();
					vColl.ExecuteCollAction("onlogoff");
					finishApp();			    			
				}
				catch (InterruptedException ex)
				{

				}
				catch (Exception e)
				{
					IXoneError vlib_error = vApp.getError();
					if(vlib_error != null)
					{
						final int errorNum = vlib_error.getNumber(); 
						// Error -8100 without a description ends the thread silently. Other
						// library errors go to the handler as HANDLE_ERRORS with code, title and
						// message; exceptions without a library error go to handleError.
						if (errorNum == -8100 && TextUtils.isEmpty(vlib_error.getDescription())) {
							return;
						}
						Message msg = handler.obtainMessage();
						msg.what = Utils.HANDLE_ERRORS;
						Bundle bundle = new Bundle();
						bundle.putInt("code", errorNum);
						bundle.putString("title", "Logoff error");
						bundle.putString("message", vlib_error.getDescription());							
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
					else
						handleError(e);
				}
			}
		});
		thread.start();
		return true;
	   	
   }
	
	private void finishApp() {
		finishApp(RESULT_OK, null);
	}

	/**
	 * Hides the notification, waits for running scripts, asks xoneApp to close all activities,
	 * stops the foreground and watchdog services, and cancels a normal load task, finishing its
	 * LoadAppActivity. Failures are printed. The finally block still sets the result, only when an
	 * intent was given, and finishes this activity through runOnUiThread, since this may run on
	 * the logoff thread.
	 */
	private void finishApp(int resultCode, Intent retIntent) {
		final xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
		final IXoneApp app = xoneApp.getAppData();
		try {
			try
			{
				Utils.hideNotification(this);

				// Wait for running scripts to finish
				if (app != null) {
					final int nTimeOut = 60000; //milis
					int nWaitRemainingTime = nTimeOut;
					int nWaitIntervalTime = 100;
					int nWaitCount = 0;
					while (nWaitRemainingTime > 0 && app.IsScriptExecute()) {
						try {
							Thread.sleep(nWaitIntervalTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
						nWaitCount++;
						// Remaining time is the 60000 ms budget minus 100 ms per sleep. After 600
						// sleeps it reaches 0 and the wait gives up even if a script is still
						// running.
						nWaitRemainingTime = nTimeOut - (nWaitCount * nWaitIntervalTime);
					}
				}

				//Garantizar explícitamente el cierre de las actividades activas
				xoneApp.closeAllActivities();

				// Stop all services
				AppForegroundService.stopAppForegroundService();
				WatchDogService.stopWatchdog();

				// If a loading task is currently running, make sure to cancel it
				LoadAppAsyncTask loadAppTask = xoneApp.getLoadAppAsyncTask();
				if (loadAppTask instanceof NormalLoadAppAsyncTask) {
					loadAppTask.cancel(true);
					final LoadAppActivity loadAppActivity = ((NormalLoadAppAsyncTask) loadAppTask).getLoadAppActivity();
					if (loadAppActivity != null) {
						runOnUiThread(new FinishActivityRunnable(loadAppActivity));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			if (retIntent != null) {
				setResult(resultCode, retIntent);
			}
			runOnUiThread(new FinishActivityRunnable(this));
		}
	}

	/**
	 * Holds the activity weakly so a queued finish does not keep it in memory, and skips an
	 * activity that was already collected or is already finishing.
	 */
	private static final class FinishActivityRunnable implements Runnable
	{
		private final WeakReference<Activity> weakReferenceActivity;

		public FinishActivityRunnable(Activity activity)
		{
			this.weakReferenceActivity = new WeakReference<>(activity);
		}

		private Activity getActivity()
		{
			return weakReferenceActivity.get();
		}

		@Override
		public void run()
		{
			final Activity activity = getActivity();
			if (activity == null)
				return;
			if (activity.isFinishing())
				return;
			activity.finish();
		}
	}

	/**
	 * Builds /cache/media, trims the leading slash and resolves cache/media against the app's
	 * execution path, then deletes that folder when it exists. An empty resolved path deletes
	 * nothing.
	 */
	private void deleteCacheOnExit()
	{
		StringBuilder relPath = new StringBuilder();
		String mediaFolder = "cache/media";
		
		if (!TextUtils.isEmpty(mediaFolder))
		{
			relPath.append("/");
			relPath.append(mediaFolder);			
		}

		String path = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), StringUtils.TrimFirstString(relPath.toString(), "/"), false);
		if (TextUtils.isEmpty(path))
			return;

		File vFile = new File(path);
		
		if (vFile != null && vFile.exists())
		{
			Utils.deleteFolder(vFile);
		}
	}

	/**
	 * Opens the replica console in a new task, passing the app name.
	 */
	public void showReplicaConsole()
	{
		Intent vIntent = new Intent(this, ReplicaConsoleActivity.class);	
		vIntent.setAction(Intent.ACTION_MAIN);
		vIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	vIntent.putExtra("appname", sAppName);
    	
		startActivity(vIntent);
	}
	
	/**
	 * Reads the maintenance node of the current company's collection, or of the Empresas
	 * collection when no company is current. Each action child whose name attribute is not replica
	 * is converted by getMaintenanceData and appended when non-null. Example: actions named
	 * replica and purge add only purge.
	 */
	private void initAllMaintenanceData() throws Exception
	{
		IXoneApp app = xoneApp.getAppData();
		if (app == null)
			return;

		IXoneObject company = app.getCurrentCompany();
		IXmlNode properties;
		IXoneCollection collection;
		if (company != null) {
			collection = company.getOwnerCollection();
		}else
			collection = app.GetCollection("Empresas");
		properties = collection.getProperties();		
		
		if (properties == null)
			return;

		IXmlNode vNode = properties.SelectSingleNode("maintenance");

		if (vNode == null)
			return;
		
		IXmlNodeList vChildNodes = vNode.getChildNodes();
		for (int i = 0; i < vChildNodes.count(); i++)
		{
			IXmlNode vChildNode = vChildNodes.get(i);
			
			if (TextUtils.equals("action", vChildNode.getName()) 
					&& !TextUtils.equals("replica", XmlUtils.GetNodeAttr(vChildNode, "name")))
			{
				MaintenanceData data = xoneApp.get().getMaintenanceData(vChildNode, collection);
				if (data != null)
					lstMaintenanceData.add(data);
			}
		}
	}

	/**
	 * Schedules one MaintenanceJob per gathered entry, in list order.
	 */
	private void runMaintenanceTasks()
	{	
		for (MaintenanceData data : lstMaintenanceData) {
			MaintenanceJob.scheduleNew(data);
		}
	}

	public void setIsInLoginProccess(boolean bLoginProccess)
	{
		bIsLoginProccess = bLoginProccess;
	}

	public boolean isNotInLoginProcess()
	{
		return !bIsLoginProccess;
	}

	/**
	 * Logs on with the text typed into the login dialog. A null result shows the user error, whose
	 * OK reopens the local login, and dismisses the login dialog. On success it stores the user
	 * for this app, marks login finished, removes the managed dialog so the next one is rebuilt
	 * with the new last user, then shows the entry point or the menu. An exception shows its
	 * message, or its class name when the message is empty.
	 */
	private void clickLogin(@NonNull DialogInterface dialog)
	{
		IXoneApp vApp = xoneApp.getAppData();

		if (vApp == null)
			return;

		try
		{
			AlertDialog alert = (AlertDialog)dialog;
			EditText vEditUsername = (EditText)alert.findViewById(R.id.username_edit);
			EditText vEditPassword = (EditText)alert.findViewById(R.id.password_edit);
			String sUserName = vEditUsername.getText() == null ? null : vEditUsername.getText().toString();
			String sUserPass = vEditPassword.getText() == null ? null : vEditPassword.getText().toString();

			IXoneObject vTmpColl = vApp.LogonUser(sUserName, sUserPass, getString(R.string.usererror));

			if (vTmpColl == null)
			{
				showUserError();
				dialog.dismiss();
			}
			else
			{
				setLastAppExecutedField(sUserName, sAppName+"##user");
				xoneApp.get().bLoginFinished = true;
				removeDialog(LOGIN_DIALOG);
				if (doInitMainMenu())
					doShowEntryPoint();
				else
					doShowAppWizard();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String sErrorMsg = e.getMessage();
			showUserError(TextUtils.isEmpty(sErrorMsg) ? e.getClass().getSimpleName() : sErrorMsg);
		}
	}

	private void showUserError()
	{
		AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
		vBuilder.setTitle(R.string.usererror_title);
		vBuilder.setMessage(R.string.usererror);
		vBuilder.setCancelable(false);
		vBuilder.setPositiveButton(R.string.aceptar, new LocalLoginOnClickListener(this));
		vBuilder.create().show();
	}

	private void showUserError(@NonNull CharSequence sErrorMsg)
	{
		AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());
		vBuilder.setTitle(R.string.usererror_title);
		vBuilder.setMessage(sErrorMsg);
		vBuilder.setCancelable(false);
		vBuilder.setPositiveButton(R.string.aceptar, new LocalLoginOnClickListener(this));
		vBuilder.create().show();
	}

	/**
	 * Clears the main layout, tearing down any previous panel first. It then adds a full-size menu
	 * view for the current user with the current mode and selected index, followed by the optional
	 * bottom panel. Without app data the layout is left empty.
	 */
	private void createMenuView(int nSelectedIndex) throws Exception
	{
		RelativeLayout vLayout = (RelativeLayout) findViewById(R.id.mainview);
		if (vLayout.getChildCount() > 0)
		{
			if (panelTabHost != null)
			{
				panelTabHost.setup();
				panelTabHost.clearAllTabs();
				panelTabHost.removeAllViews();
				panelTabHost = null;
			}
			vLayout.removeAllViews();
		}
		
		IXoneApp vApp = xoneApp.getAppData();
		if (vApp == null)
			return;

		MenuParentItem vMenuParenItem = xoneApp.get().getMenusItem(vApp.getUser());
		// The measured width is 0 if the layout has not been measured yet.
		vLayout.addView(new VerticalWizardView(this, vMenuParenItem, nMenusMode, nSelectedIndex, vLayout.getMeasuredWidth()), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		doPanelCheck(vMenuParenItem, vLayout);
	}

	/**
	 * Depth-first search that does not look inside a VerticalListView once it finds one; a null
	 * group gives an empty list.
	 */
	private ArrayList<VerticalListView> findAllVerticalListViews(ViewGroup viewGroup)
	{
		ArrayList<VerticalListView> list = new ArrayList<>();
		if (viewGroup == null)
			return list;
		for (int i = 0; i < viewGroup.getChildCount(); i++)
		{
			View view = viewGroup.getChildAt(i);
			if (view instanceof VerticalListView)
			{
				list.add((VerticalListView)view);
			}
			else if (view instanceof ViewGroup)
			{
				list.addAll(findAllVerticalListViews((ViewGroup)view));
			}
		}
		return list;
	}
	
	/**
	 * Restores the app name, the last-executed record, the menu mode, the user interface, the app
	 * name on xoneApp and the translation setting, but starts neither loading nor login. A missing
	 * app directory shows the no-app dialog.
	 */
	private void loadFromSavedInstance(@NonNull Bundle savedInstanceState) throws IOException
	{
		String appName = savedInstanceState.getString("appname");

		File vPathFile = new File(getApplicationContext().getFilesDir().getParent() + "/app_" + appName + "/");
		if (vPathFile.exists() && vPathFile.isDirectory())
		{
			String sLastAppExecuted = getLastAppExecutedField("appname", null);

			if (!StringUtils.StringsAreEqual(appName, sLastAppExecuted))
				setLastAppExecutedField(appName, "appname");

			sAppName = appName;
			nMenusMode = getAppWizardMenuMode(sAppName);

			IXoneApp app = xoneApp.getAppData();
			if (app == null)
				return;

			if (TextUtils.isEmpty(appName))
			{
				return;
			}

			app.setUserInterface(new XoneGlobalUI());
			
			try 
    		{
				xoneApp.get().setAppName(appName);
				xoneApp.get().setUseTranslation(StringUtils.ParseBoolValue(Utils.getFieldFromFile(xoneApp.get().getExecutionPath(), "app.ini", "UseTranslation"), true));
			}
            catch (Exception e)
            {                   					
				showCustomUserError(e);
			}
		}
		else
		{
			showNoAppInstalled();
		}		
	}

	private AlertDialog getErrorDialog(@NonNull Throwable t, @Nullable final DialogInterface.OnClickListener listener)
	{
		return getErrorDialog(this, t, null, listener);
	}

	private AlertDialog getErrorDialog(@NonNull CharSequence sMessage, @Nullable final DialogInterface.OnClickListener listener)
	{
		return getErrorDialog(this, null, sMessage, listener);
	}

	/**
	 * Builds the error dialog and stores it in vErrorDialog after dismissing the previous one. A
	 * PermissionsException shows its message and cannot be cancelled; a script JavaScriptException
	 * shows only its message. Anything else, including a plain message with no throwable, adds a
	 * send-bug-report button carrying the message and the stack trace, which is empty without a
	 * throwable. A null listener gives an OK that only dismisses.
	 */
	private AlertDialog getErrorDialog(@NonNull Activity activity, @Nullable Throwable throwable, @Nullable CharSequence sMessage, @Nullable final DialogInterface.OnClickListener onClickListener)
	{
		final AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(activity);

		String sStackTrace = "";

		if (throwable instanceof PermissionsException) {
			sMessage = throwable.getMessage();
			alertDialogBuilder.setCancelable(false);
		}
		else if (throwable instanceof JavaScriptException)
		{
			sMessage = throwable.getMessage();
		}
		else // Other errors offer sending a bug report
		{
			if (throwable != null) {
				sMessage = Utils.getThrowableMessage(throwable);
				sStackTrace = Utils.getThrowableStackTrace(throwable);
			}

			alertDialogBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(activity, sMessage, sStackTrace));
		}
		
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle(R.string.error);
		alertDialogBuilder.setMessage(sMessage);
		alertDialogBuilder.setPositiveButton(R.string.aceptar, onClickListener != null ? onClickListener : new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		SafeDismissDialog(vErrorDialog);

		vErrorDialog = alertDialogBuilder.create();
		vErrorDialog.setOwnerActivity(activity);
		return vErrorDialog;
	}

	/**
	 * Accepts null and dismisses only a showing dialog, printing and swallowing any failure.
	 */
	private static void SafeDismissDialog(Dialog vDialog)
	{
		if (vDialog == null)
			return;

		try
		{
			if (vDialog.isShowing())
				vDialog.dismiss();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows a fresh message box, replacing any that is still open, either directly on the UI
	 * thread or by posting ShowMessageBoxRunnable.
	 */
	public void showMessageBox(int options, String messageTitle, String messageBody, String sound, String vibrate, int vibrationCount)
	{
		if (Utils.isUiThread())
		{
			final MessageBoxDialog dialog = getNewMessageBoxDialog();
			dialog.refresh(options, false, sound, vibrate, vibrationCount, messageTitle, messageBody);
			dialog.show();
		}
		else
		{
			runOnUiThread(new ShowMessageBoxRunnable(this, options, messageTitle, messageBody, sound, vibrate, vibrationCount));
		}
	}

	private MessageBoxDialog getNewMessageBoxDialog()
	{
		SafeDismissDialog(vMessageBoxDialog);
		vMessageBoxDialog = new MessageBoxDialog(this);
		return vMessageBoxDialog;
	}

	/**
	 * Holds the activity weakly and does nothing once it has been collected or destroyed.
	 */
	private static class ShowMessageBoxRunnable implements  Runnable
	{
		private final WeakReference<mainEntry> weakReferenceMainEntryActivity;
		private final int nOptions;
		private final CharSequence sTitle;
		private final CharSequence sMessage;
		private final String sSound;
		private final String sVibrate;
		private final int nRepeat;

		private ShowMessageBoxRunnable(@NonNull mainEntry mainEntry, int options, String messageTitle, String messageBody, String sound, String vibrate, int vibrationCount)
		{
			this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntry);
			this.nOptions = options;
			this.sTitle = messageTitle;
			this.sMessage = messageBody;
			this.sSound = sound;
			this.sVibrate = vibrate;
			this.nRepeat = vibrationCount;
		}

		@Nullable
		private mainEntry getActivity()
		{
			final mainEntry mainEntry = weakReferenceMainEntryActivity.get();
			if (mainEntry == null)
				return null;
			if (mainEntry.isDestroyedCompat())
				return null;
			return mainEntry;
		}

		@Override
		public void run()
		{
			final mainEntry mainEntry = getActivity();
			if (mainEntry == null)
				return;

			final MessageBoxDialog dialog = mainEntry.getNewMessageBoxDialog();
			dialog.refresh(nOptions, false, sSound, sVibrate, nRepeat, sTitle, sMessage);
			dialog.show();
		}
	}

	/**
	 * arg2 is 1 when the quit should log off, and 0 otherwise.
	 */
	private void sendQuitAppMessage(boolean shouldLogOff)
	{
		final Message msg = handler.obtainMessage(Utils.QUITAPP);
		msg.what = Utils.QUITAPP;
		msg.arg2 = shouldLogOff ? 1 : 0;
		handler.sendMessage(msg);
	}

	/**
	 * Opens the configured entry point. When runtime checks apply and the collection declares
	 * permissions, a mandatory permission request runs first, as doLoginProcess does for the login
	 * collection. Returns when app data or the entry point name is missing.
	 */
	public void initEntryPoint() throws Exception
	{		
		IXoneApp vApp = xoneApp.getAppData();

		if (vApp == null)
			return;

		String sLaunchCollection = vApp.getEntryPointCollection(vApp.GetCurrentVisualConditions());

		if (TextUtils.isEmpty(sLaunchCollection))
			return;

		final IXoneCollection dataCollectionEntryPoint = vApp.GetCollection(sLaunchCollection);

		if (!PermissionManager.isRuntimePermissionCheckNeeded(getApplicationContext()))
		{
			doLaunchEntryPoint(dataCollectionEntryPoint);
			return;
		}

		// XML -> <permissions><permission name="android.permission.READ_PHONE_STATE" /></permissions>
		IXmlNode permissionsNode = dataCollectionEntryPoint.GetNode("permissions");
		if (permissionsNode == null)
		{
			doLaunchEntryPoint(dataCollectionEntryPoint);
			return;
		}

		IXmlNodeList permissionsNodes = permissionsNode.getChildNodes();
		if (permissionsNodes == null || permissionsNodes.count() <= 0)
		{
			doLaunchEntryPoint(dataCollectionEntryPoint);
			return;
		}
		// Be sure that we launch a dialog asking user permits only if the permissions group was declared to the collection.
		final LinkedHashSet<String> resolvedPermissions = new LinkedHashSet<>();
		for (IXmlNode node : permissionsNodes)
		{
			if (node == null)
				throw new IllegalArgumentException("Null permission node");

			String permission = node.getAttrValue("name"); // example: contacts
			resolvedPermissions.addAll(PermissionManager.resolvePermissionGroup(permission));
		}

		requestNeededPermissions(new PermissionsRequestTask(
				true,
				REQUEST_CODE_PERMISSIONS,
				getString(R.string.you_must_enable_permissions_to_use_this_app),
				resolvedPermissions)
		{
			@Override
			public void onPermissionsGranted(@NonNull List<String> grantedPermissions)
			{
				try {
					doLaunchEntryPoint(dataCollectionEntryPoint);
				} catch (Exception e) {
					handleError(e);
				}
			}

			@Override
			public void onPermissionsDenied(@NonNull List<String> deniedPermissions) {}
		});
	}

	/**
	 * Schedules maintenance, then picks the activity by entry point mode, case-insensitively:
	 * empty, edit or an unknown mode open the edit view; calendar opens the calendar activity;
	 * grid opens the list activity. Example: Grid opens MainListCollectionActivity. It is launched
	 * under ACTIVITY_ENTRY_POINT, so its return quits the app unless it sets bExcludeMainEntry.
	 */
	public void doLaunchEntryPoint(IXoneCollection dataCollectionEntryPoint) throws Exception
	{
		initAllMaintenanceData();
		runMaintenanceTasks();

		Intent vIntent;
		String sEntryPointMode = xoneApp.get().getEntryPointMode();
		if (TextUtils.isEmpty(sEntryPointMode))
		{
			vIntent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
		}
		else if(sEntryPointMode.compareToIgnoreCase("calendar") == 0)
		{
			vIntent = new Intent(this, MainCalendarViewActivity.class);
		}
		else if(sEntryPointMode.compareToIgnoreCase("grid") == 0)
		{
			vIntent = new Intent(this, MainListCollectionActivity.class);
		}
		else if(sEntryPointMode.compareToIgnoreCase("edit") == 0)
		{
			vIntent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
		}
		else
		{
			Utils.DebugLog(LOG_TAG, "Loading entry point error, unknown collection mode " + sEntryPointMode);
			vIntent = XoneBaseActivity.getTargetEditView(dataCollectionEntryPoint);
		}

		vIntent.putExtra("collname", dataCollectionEntryPoint.getName());
		vIntent.putExtra("mask", 0);
		vIntent.putExtra("newobject", true);
		startActivityForResult(vIntent, Utils.ACTIVITY_ENTRY_POINT);
	}	
	
	/**
	 * Known codes: -666 shows nothing; -8100 with an empty message shows nothing; ##EXIT## and
	 * ##EXITAPP## finish the activity; other messages show a dialog, and an empty message shows NO
	 * DESCRIPTION. Unknown codes always show a dialog, with no body when the message is empty.
	 */
	public void HandleErrors(int errorCode, String errorTitle, String message)
	{
		if (ErrorsJobs.isKnownErrorCode(errorCode))
		{
			if (errorCode == -666)
			{
				// Known error code, nothing to show
			}
			else if (errorCode == -8100 && TextUtils.isEmpty(message))
			{
				// Known error code without description, ignored
			}
			else if (!StringUtils.IsEmptyString(message))
			{
				if ("##EXIT##".equals(message))
				{
					finish();
				}
				else if ("##EXITAPP##".equals(message))
				{
					finish();
				}
				else
				{
					showInfoMessageDialog(errorCode, errorTitle, message);
				}
			}
			else
			{
				showInfoMessageDialog(errorCode, errorTitle, "NO DESCRIPTION");
			}
		}
		else
		{
			showInfoMessageDialog(errorCode, errorTitle, message);
		}
	}

	private void showInfoMessageDialog(int errorCode, CharSequence messageTitle, CharSequence messageBody)
	{
		final AlertDialog dialog = getInfoMessageDialog(errorCode, messageTitle, messageBody);
		dialog.show();

		final TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
		if (messageTextView != null)
			messageTextView.setTypeface(getDefaultTypeface());
	}

	/**
	 * Code 0 gets the info icon and any other code the alert icon. Title and body are set only
	 * when non-empty, and OK goes to ShowInfoMessageOnClick.
	 */
	private AlertDialog getInfoMessageDialog(int errorCode, CharSequence messageTitle, CharSequence messageBody)
	{
		AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());

		if (errorCode == 0)
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		else
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		if (!TextUtils.isEmpty(messageTitle))
		alertDialogBuilder.setTitle(messageTitle);

		if (!TextUtils.isEmpty(messageBody))
			alertDialogBuilder.setMessage(messageBody);

		alertDialogBuilder.setPositiveButton(R.string.aceptar, new ShowInfoMessageOnClick(this));

		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.setOwnerActivity(this);
		return dialog;
	}

	/**
	 * Returns the panel of the item's parent menu when set; otherwise searches the child items
	 * depth-first and returns the first non-empty panel. An item without a parent menu returns
	 * null without looking at its children.
	 */
	@Nullable private String getPanelColl(@Nullable MenuParentItem menuParentItem)
	{
		if (menuParentItem == null)
			return null;

		@SuppressWarnings("UnnecessaryLocalVariable")
		final MenuParentItem tmpMenu = menuParentItem;

		if (tmpMenu.getParentMenu() == null)
			return null;

		String panelValue = tmpMenu.getParentMenu().getPanel();
		if (!TextUtils.isEmpty(panelValue))
			return panelValue;

		if (menuParentItem.getMenuList() != null)
		{
			for (int i = 0; i < menuParentItem.getMenuList().size(); i++)
			{
				MenuParentItem menu = menuParentItem.getMenuList().get(i);
				panelValue = getPanelColl(menu);
				if (!TextUtils.isEmpty(panelValue))
					return panelValue;
			}
		}

		return null;
	}

	/**
	 * Shows the panel collection's edit view for a new object in a one-tab TabHost, anchored full
	 * width to the bottom of the main layout. Intent tab content needs the LocalActivityManager
	 * passed to setup, which this ActivityGroup provides. Nothing is added when there is no panel
	 * or its collection cannot be loaded.
	 */
	private void doPanelCheck(MenuParentItem item, RelativeLayout mainLayout) throws Exception
	{
		if (item == null)
			return;

		IXoneApp app = xoneApp.getAppData();
		if (app == null)
			return;

		String panelColl = getPanelColl(item);
		if (TextUtils.isEmpty(panelColl))
			return;

		IXoneCollection collData = app.GetCollection(panelColl);
		if (collData == null)
			return;

		panelTabHost = (TabHost)ViewGroup.inflate(this, R.layout.panel, null);
		panelTabHost.setup(getLocalActivityManager());
		panelTabHost.setClickable(true);

		Intent intent = XoneBaseActivity.getTargetEditView(collData);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", panelColl);
		intent.putExtra("newobject", true);
		intent.putExtra("ispanel", true);

		panelTabHost.clearAllTabs();

		TabHost.TabSpec vPanelTabSpec = panelTabHost.newTabSpec("panel");
		vPanelTabSpec.setIndicator("panel");
		vPanelTabSpec.setContent(intent);
		panelTabHost.addTab(vPanelTabSpec);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainLayout.addView(panelTabHost, params);
	}

	/**
	 * Stores the mode in the app's own preferences file. apply writes asynchronously from API 9
	 * on; commit is used on older releases.
	 */
	private void saveAppWizardMenuMode(String appName, int menuMode)
	{
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(appName, MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("menu_mode", menuMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	private int getAppWizardMenuMode(String appName)
	{
		return getApplicationContext().getSharedPreferences(appName, MODE_PRIVATE).getInt("menu_mode", 1);
	}

	/**
	 * Starts a fresh launch, and a provisioning lock shows its dialog and stops it. The app name
	 * comes from the intent's appname extra, then lastexecuted.ini, then the first installed app
	 * folder. A saved language is applied, the activity and handler are registered on xoneApp, and
	 * initAllApp runs before the macros are set. Without a name, outside developer builds, the
	 * embedded app is installed from assets; with one, the app is launched, or reinstalled when
	 * its embedded mappings checksum differs from the installed one.
	 */
	private void doOnCreate() throws Exception {
		if (isFrameworkLockedBySecureProvisioning()) {
			showFrameworkLockedBySecureProvisioning();
			return;
		}

		Intent intent = getIntent();
		// getExtras returns a copy, so the flags written below stay in this bundle and are read
		// back from it later in this method.
		Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		ComponentName component = intent.getComponent();
		boolean executeOnRecovery;
		boolean executeOnMessage;
		// Launches through the message alias component are marked as message launches, not
		// recovery ones.
		if (component != null && component.getClassName().compareTo("com.pelvera.android.framework.MainEntryMessageAlias") == 0) {
			BundleUtils.SafePutBoolean(bundle, "executeOnRecovery", false);
			BundleUtils.SafePutBoolean(bundle, "executeOnMessage", true);
		}

		String appName = BundleUtils.SafeGetString(bundle, "appname");
		if (TextUtils.isEmpty(appName)) {
			appName = getLastAppExecutedField("appname", null);
		}
		if (TextUtils.isEmpty(appName)) {
			appName = getFirstAppNameFromFolder();
		}

		if (!TextUtils.isEmpty(appName)) {

			SharedPreferences prefs = getApplicationContext().getSharedPreferences(appName, MODE_PRIVATE);
			String sPreUsedLocale = prefs.getString("XOneAppLanguage", "");
			// A saved language such as es becomes the default locale and the app resources'
			// configuration before the app is initialized.
			if (sPreUsedLocale.compareTo("") != 0) {
				Locale locale = new Locale(sPreUsedLocale);
				Locale.setDefault(locale);
				Configuration config = getApplicationContext().getResources().getConfiguration();
				config.locale = locale;
				getApplicationContext().getResources().updateConfiguration(config, null);
			}
		}

		setAssetDialog(null);

		// Registration happens before initAllApp; setGlobalVariables runs after it and does
		// nothing if app data is still missing.
		xoneApp.get().setMainEntryHandler(handler); 
		xoneApp.get().setMainEntry(this);
		xoneApp.get().initAllApp();

		setGlobalVariables();
		setIsInLoginProccess(false);

		bIsLogoffColl = false;

		// Opens a hardware barcode port only on one manufacturer and model reported by Build;
		// onDestroy closes it under the same check.
		if (android.os.Build.MANUFACTURER.equals("SNOPOW") && android.os.Build.MODEL.equals("M9_LTE"))
			HardwareBarcodeScannerReceiver.openSnopowComPort();

		executeOnRecovery = BundleUtils.SafeGetBoolean(bundle, "executeOnRecovery", false);
		executeOnMessage = BundleUtils.SafeGetBoolean(bundle, "executeOnMessage", false);

		Bundle intentBundle = BundleUtils.SafeGetBundle(bundle, "intentBundle", null);

		if (TextUtils.isEmpty(appName) && !Utils.isPlayStoreDeveloperVersion())
		{
			// Storage permission is asked for only when an embedded app ships a files folder.
			if (!needsExternalStoragePermission())
			{
				installAppFromAssetsIfNeeded();
			}
			else
			{
				requestExternalStoragePermission();
			}
		} else {

			InputStream vAssetMappings = getAssetMappings(appName);

			if (vAssetMappings == null) {
				// Without embedded mappings, an incompletely installed app first tries
				// startXOneLive(0): true finishes this activity, and false continues with the
				// launch.
				if (!isAppFullyInstalled(appName)) {
					if (!xoneApp.get().startXOneLive(0)) {
						launchXOneApplication(appName, executeOnRecovery, executeOnMessage, intentBundle);
					} else {
						finish();
					}
				}
				else
					launchXOneApplication(appName, executeOnRecovery, executeOnMessage, intentBundle);
			}
			else
			{
				if (!Utils.isPlayStoreDeveloperVersion())
				{
					try
					{
						// A missing installed mappings file leaves the checksum empty, so any
						// embedded mappings differ from it and trigger an install from assets.
						String sMappingsInstalledChecksum = "";
						File vInstalledAppMappings = getInstalledMappings(appName);
						if (vInstalledAppMappings != null && vInstalledAppMappings.exists())
						{
							sMappingsInstalledChecksum = Utils.getFileChecksum(vInstalledAppMappings);
						}

						// Equal checksums mean the installed copy matches the embedded one, so the
						// app launches; the stream is closed either way.
						String sMappingsAssetChecksum = Utils.getInputStreamChecksum(vAssetMappings);
						if (!sMappingsAssetChecksum.equals(sMappingsInstalledChecksum))
							installAppFromAssetsIfNeeded();
						else
							launchXOneApplication(appName, executeOnRecovery, executeOnMessage, intentBundle);
					}
					finally
					{
						Utils.closeSafely(vAssetMappings);
					}
				}
			}
		}
	}

	/**
	 * Looks up the setup activity by class name and starts it in a new task; nothing happens when
	 * the class is absent.
	 */
	private void launchHotswapActivity()
	{
		Class activityClass = WrapReflection.SafeGetClass("com.pelvera.android.hotswap.activities.SetupActivity");
		if (activityClass == null) {
			return;
		}

		Intent intent = new Intent(this.getApplicationContext(), activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Runs CreateAppFromAssetsAsyncTask with this activity, the handler and the store path.
	 */
	private void installAppFromAssetsIfNeeded()
	{
		final CreateAppFromAssetsAsyncTask createTask = new CreateAppFromAssetsAsyncTask(this, handler, xoneApp.get().getStorePath());
		createTask.execute();
    }

	/**
	 * Mandatory request for read and write storage under REQUEST_CODE_PERMISSIONS_ASSETS_APP; the
	 * install starts once both are granted.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void requestExternalStoragePermission() throws Exception
	{
		requestNeededPermissions(new PermissionsRequestTask(
			true,
			REQUEST_CODE_PERMISSIONS_ASSETS_APP,
			getString(R.string.you_must_enable_permissions_to_use_this_app),
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
		{
			@Override
			public void onPermissionsGranted(@NonNull List<String> grantedPermissions)
			{
				installAppFromAssetsIfNeeded();
			}

			@Override
			public void onPermissionsDenied(@NonNull List<String> deniedPermissions) {}
		});
	}

	/**
	 * True only when a top-level asset folder that holds the license file contains an entry named
	 * files, in any letter case. For example, assets/demo with the license file and a Files folder
	 * needs the permission.
	 */
	private boolean needsExternalStoragePermission() throws IOException
	{
		final String[] fileTopList = xoneApp.getContext().getAssets().list("");

        if (fileTopList != null && fileTopList.length > 0)
        {
			final ArrayList<String> applicationFolders = new ArrayList<>();

			for (String top : fileTopList)
			{
				if (isAssetsApplicationFolder(top))
					applicationFolders.add(top);
			}

			for (String appFolder : applicationFolders)
			{
				if (appFolder == null)
					continue;

				final String[] appFileList = xoneApp.getContext().getAssets().list(appFolder);

				if (appFileList == null)
					continue;

				for (String appFile : appFileList)
				{
					if (appFile.toLowerCase().equals("files"))
						return true;
				}
			}
        }

        return false;
	}

	/**
	 * True when the asset path lists the license file directly inside it.
	 */
	private static boolean isAssetsApplicationFolder(String assetsRoot) throws IOException {
		final String[] rootFileList = xoneApp.getContext().getAssets().list(assetsRoot);

		if (rootFileList != null)
		{
			final CharSequence xoneAppFileName = xoneApp.getContext().getText(R.string.license_file);
			for (String assetFilePath : rootFileList)
			{
				if (TextUtils.equals(assetFilePath, xoneAppFileName))
					return true;
			}
		}

		return false;
	}

	/**
	 * Requires mappings.xml, license.ini and bd/gestion.db under app_<name> in the data directory;
	 * an empty name or any missing file gives false.
	 */
	public boolean isAppFullyInstalled(@Nullable String appName)
	{
		if (TextUtils.isEmpty(appName))
			return false;

		File appPath = new File(getApplicationContext().getApplicationInfo().dataDir, "app_"+appName);
		if (!appPath.exists())
			return false;

		File appMappings = new File(appPath, "mappings.xml");
		File appLicense = new File(appPath, "license.ini");
		File appGestionDB = new File(appPath, "bd/gestion.db");

		return appMappings.exists() && appLicense.exists() && appGestionDB.exists();
	}

	/**
	 * Collects the non-system permissions that are still not granted. If any were denied
	 * permanently, it shows an error whose OK opens the app's settings screen and finishes, and
	 * passes only those names to onPermissionsDenied. Otherwise the task is registered and the
	 * system prompt is shown. With nothing missing, onPermissionsGranted is called at once, before
	 * this method returns, with every requested permission.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void requestNeededPermissions(@NonNull final PermissionsRequestTask task) throws Exception
	{
		final ArrayList<PermissionStatus> lstNotGrantedNonSystemPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, task);
		if (lstNotGrantedNonSystemPermissions.size() > 0)
		{
			final ArrayList<String> lstPermissionsDeniedPermanently = new ArrayList<>();
			for (final PermissionStatus status : lstNotGrantedNonSystemPermissions)
			{
				String sPermissionName = status.getPermissionName();
				// An empty name is normalised only for the log line.
				if (TextUtils.isEmpty(sPermissionName)) sPermissionName = "";
				Utils.DebugLog(LOG_TAG, "Permission denied: " + sPermissionName);

				if (status.userHasDeniedPermissionPermanently())
					lstPermissionsDeniedPermanently.add(status.getPermissionName());
			}

			final int nNumPermanentlyDenied = lstPermissionsDeniedPermanently.size();
			if (nNumPermanentlyDenied > 0)
			{
				handleError(new PermissionsException(task.getRequestMessage()), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							final Intent dialogIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							final Uri uri = Uri.fromParts("package", getPackageName(), null);
							dialogIntent.setData(uri);
							startActivity(dialogIntent);
							finish();
						}
						catch (Exception e)
						{
							handleError(e);
						}
					}
				});

				task.onPermissionsDenied(lstPermissionsDeniedPermanently);
				return;
			}

			addOnPermissionsGrantedListener(task);
			PermissionManager.askPermissions(this, task);
			return;
		}

		// At this point all requested permissions are granted!
		task.onPermissionsGranted(Arrays.asList(task.getRequestedPermissions()));
	}

	/**
	 * Static, with a weak reference, so a posted dialog does not keep a destroyed activity alive.
	 * It works through the IMainEntry accessors for the dialog field and checks the activity again
	 * when OK is clicked.
	 */
	private static final class ShowNoAppInstalledRunnable implements Runnable
	{
		private final WeakReference<IMainEntry> weakReferenceMainEntryActivity;
		private final CharSequence sMessage;

		private ShowNoAppInstalledRunnable(IMainEntry mainEntry, CharSequence message)
		{
			this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntry);
			this.sMessage = message;
		}

		@Nullable
		private IMainEntry getMainEntryActivity()
		{
			final IMainEntry mainEntry = weakReferenceMainEntryActivity.get();
			if (mainEntry == null)
				return null;
			if (mainEntry.isDestroyedCompat())
				return null;
			return mainEntry;
		}

		@Override
		public void run()
		{
			final IMainEntry mainEntry = getMainEntryActivity();
			if (mainEntry == null)
				return;

			AlertDialog.Builder alertDialogBuilder = getNewThemedAlertDialogBuilder((Context) mainEntry);
			alertDialogBuilder.setMessage(sMessage);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final IMainEntry mainEntry = getMainEntryActivity();
					if (mainEntry != null)
						mainEntry.finish();
				}
			});

			SafeDismissDialog(mainEntry.getNoAppInstalledDialog());

			final AlertDialog alertDialog = alertDialogBuilder.create();
			mainEntry.setNoAppInstalledDialog(alertDialog);
			alertDialog.show();

			final TextView messageTextView = (TextView) alertDialog.findViewById(android.R.id.message);
			if (messageTextView != null)
				messageTextView.setTypeface(mainEntry.getDefaultTypeface());
		}
	}

	/**
	 * Default OK for unexpected errors: dismisses the dialog and finishes the activity, if it
	 * still exists and is not destroyed.
	 */
	private static class OnSendLogPositiveButtonClicked implements DialogInterface.OnClickListener
	{
		private final WeakReference<mainEntry> weakReferenceMainEntryActivity;

		private OnSendLogPositiveButtonClicked(@NonNull mainEntry mainEntry)
		{
			this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntry);
		}

		@Nullable
		private mainEntry getMainEntry()
		{
			final mainEntry mainEntry = weakReferenceMainEntryActivity.get();
			if (mainEntry == null)
				return null;
			if (mainEntry.isDestroyedCompat())
				return null;
			return mainEntry;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			final mainEntry mainEntry = getMainEntry();
			if (mainEntry == null)
				return;

			dialog.dismiss();
			mainEntry.finish();
		}
	}

	/**
	 * Dismisses the dialog, then finishes the activity outside a login or restarts login during
	 * one, and clears the login flag afterwards.
	 */
	private static class ShowInfoMessageOnClick implements DialogInterface.OnClickListener
	{
		private final WeakReference<mainEntry> weakReferenceMainEntry;

		private ShowInfoMessageOnClick(mainEntry mainEntry)
		{
			this.weakReferenceMainEntry = new WeakReference<>(mainEntry);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			final mainEntry mainEntry = weakReferenceMainEntry.get();
			if (mainEntry == null)
				return;
			if (mainEntry.isNotInLoginProcess())
				mainEntry.finish();
			else
				mainEntry.doLoginProcess();
			mainEntry.setIsInLoginProccess(false);
		}
	}

	/**
	 * OK handler for a failed local logon: reopens the login dialog through the handler while the
	 * activity is not destroyed.
	 */
	private static class LocalLoginOnClickListener implements DialogInterface.OnClickListener
	{
		private final WeakReference<mainEntry> mainEntryReference;

		public LocalLoginOnClickListener(@NonNull mainEntry mainEntry)
		{
			mainEntryReference = new WeakReference<>(mainEntry);
		}

		@Nullable
		private mainEntry getMainEntry()
		{
			final mainEntry mainEntry = mainEntryReference.get();
			return mainEntry.isDestroyedCompat() ? null : mainEntry;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			final mainEntry mainEntry = getMainEntry();
			if (mainEntry == null)
				return;

			mainEntry.showLocalLoginDialog();
		}
	}
}
