package com.pelvera.android.utils;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.core.app.NotificationCompat;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class Utils {

	@NonNull
	public static File getAppIcon(@NonNull Context context, @NonNull String sXoneLiveName, @NonNull String sGxpName ) throws PackageManager.NameNotFoundException
	{
		String sPathIcon = "";
		// When embedded, the app data lives under this package's own data directory; otherwise it
		// is looked up in the separate package, which throws NameNotFoundException if that package
		// is not installed.
		if( isXOneLiveEmbedded( context )) {
			sPathIcon = context.getFilesDir()
					.getParent() + "/app_" +
					sGxpName;
		} else {
			PackageInfo xonePack = context.getPackageManager().getPackageInfo(sXoneLiveName, 0);
			String sDataDir = xonePack.applicationInfo.dataDir;
			sPathIcon = sDataDir + "/app_" + sGxpName;
		}
		return new File(sPathIcon, "icon.png");
	}

	public static boolean createAppShortcut(@NonNull Context context, @NonNull File fileXoneAppIcon, @NonNull String sXoneLiveName, @NonNull String sGxpPath) throws PackageManager.NameNotFoundException, IOException
	{
		if (!fileXoneAppIcon.exists()) {
			throw new FileNotFoundException("File " + fileXoneAppIcon.getAbsolutePath() + " does not exist");
		}

		String sAppName = sGxpPath;
		if (!fileXoneAppIcon.isFile()) {
			throw new IOException("Path " + fileXoneAppIcon.getAbsolutePath() + " is not a file");
		}

		// Get the caption from the app.ini
		String sCaption = getFieldFromFile(fileXoneAppIcon.getParent(), "app.ini", "Caption");

		// If the caption is not provided, use the app name instead
		if( TextUtils.isEmpty(sCaption)) {
			sCaption = sAppName;
		}

		// Get the bitmap image from the icon file
		Bitmap btmAppIcon = getShortcutBitmap(context, fileXoneAppIcon);

		// Obtain the intent to be used in the shortcut creation process
		Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLiveName, sGxpPath);

		//If SDK >= 26 create a ShortcutInfo in order to use the ShortcutManager to add the shortcut
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ShortcutManager shortcutManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);

			// Some launchers do not support pinning; returning false lets the caller tell this
			// apart from a request that was sent.
			if( !shortcutManager.isRequestPinShortcutSupported())
			{
				DebugLog("XoneAndroidFramework", "Cannot create shortcut for app " + sAppName + ", shortcuts are disabled on this launcher application, or they are not supported.");
				return false;
			}

			// The shortcut id is the app path, so a second request for the same path refers to the
			// same pinned shortcut.
			ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sAppName )
					.setIntent(intentAppToLaunch)
					.setShortLabel(sCaption)
					.setIcon(Icon.createWithBitmap(btmAppIcon));

			// requestPinShortcut throws IllegalStateException when the app is not in the
			// foreground; the failure is only logged and the method still returns true.
			try {
				shortcutManager.requestPinShortcut( builder.build(), null);
			} catch (IllegalStateException e)
			{
				DebugLog("XoneAndroidFramework", "Cannot create new shortcut for application " + sAppName + ", no activity or service in foreground.");
			}
		} else {
			//SDK < 26
			//Add the shortcut through the launcher's install shortcut broadcast
			Intent broadcastShortcutIntent = new Intent();
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, btmAppIcon);
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
			broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
			// Before API 26 the shortcut is installed through the launcher broadcast; there is no
			// delivery result, so success is always reported.
			broadcastShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

			context.sendBroadcast(broadcastShortcutIntent);
		}
		return true;
	}

	public static boolean createCustomShortcut(@NonNull Context context, String sFullPath, String sCaption, File IconShortcut, boolean bIgnoreExisting, Bundle bundleParams) throws PackageManager.NameNotFoundException {
		boolean bRet = false;
		PackageManager pcm = context.getPackageManager();
		String sXoneLivePackage = context.getPackageName();
		PackageInfo xonePack = pcm.getPackageInfo(sXoneLivePackage, 0);
		String sDataDir = xonePack.applicationInfo.dataDir;

		File fileDataDir = new File(sDataDir, "/app_" + sFullPath);
		// Fall back to the app's own icon when no usable icon file is given
		if( null == IconShortcut || !IconShortcut.exists() || !IconShortcut.isFile() ) {
			IconShortcut = new File(fileDataDir, "/icon.png");
		}
		// Caption order: explicit argument, then Caption from app.ini, then the app path itself.
		if( TextUtils.isEmpty( sCaption )) {
			sCaption = getFieldFromFile( fileDataDir.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sCaption)) {
				sCaption = sFullPath;
			}
		}
		if ( IconShortcut.exists() && IconShortcut.isFile() ) {
			Bitmap btmAppIcon = getShortcutBitmap(context, IconShortcut);

			// Obtain the intent to be used in the shortcut creation process
			Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLivePackage, sFullPath);
			// Caller parameters travel as extras of the launched intent.
			intentAppToLaunch.putExtras(bundleParams);

			//If SDK >= 26 create a ShortcutInfo in order to use the ShortcutManager to add the shortcut
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ShortcutManager shortcutManager = (ShortcutManager) getService(context, Context.SHORTCUT_SERVICE);
				ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, sFullPath )
						.setIntent(intentAppToLaunch)
						.setShortLabel(sCaption)
						.setIcon(Icon.createWithBitmap(btmAppIcon));
				shortcutManager.requestPinShortcut(builder.build(), null);
			} else {
				//SDK < 26
				//Add the shortcut through the launcher's install shortcut broadcast
				Intent broadcastShortcutIntent = new Intent();
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, btmAppIcon);
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
				broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
				if (bIgnoreExisting) {
					// The "duplicate" extra asks the legacy launcher not to add a second copy; it
					// applies only to the broadcast path.
					broadcastShortcutIntent.putExtra("duplicate", false);
				}
				broadcastShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				context.sendBroadcast(broadcastShortcutIntent);
			}
			bRet = true;
		}
		return bRet;
	}

	public static boolean deleteCustomShortcut(@NonNull Context context, String sFullPath, String sCaption) throws PackageManager.NameNotFoundException {
		String sXoneLivePackage = context.getPackageName();
		if( TextUtils.isEmpty( sCaption )) {
			PackageManager pcm = context.getPackageManager();
			PackageInfo xonePack = pcm.getPackageInfo(sXoneLivePackage, 0);
			String sDataDir = xonePack.applicationInfo.dataDir;

			File fileDataDir = new File(sDataDir, "/app_" + sFullPath);
			sCaption = getFieldFromFile( fileDataDir.getAbsolutePath(), "app.ini", "Caption");
			if (TextUtils.isEmpty(sCaption)) {
				sCaption = sFullPath;
			}
		}

		// Removal matches by name and launch intent, so the caption and intent must resolve to the
		// same values used at creation; the result is always true since the broadcast has no
		// reply.
		Intent intentAppToLaunch = getFrameworkIntent(context, sXoneLivePackage, sFullPath);

		Intent broadcastShortcutIntent = new Intent();
		broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentAppToLaunch);
		broadcastShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sCaption);
		broadcastShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");

		context.sendBroadcast(broadcastShortcutIntent);
		return true;
	}

	public static boolean isInstalled( @NonNull Context context, String sPackageName ) {
		PackageManager pcm = context.getApplicationContext().getPackageManager();
		boolean flgInstalled = false;
		try {
			// NameNotFoundException is the not-installed case and leaves the result false.
			if( pcm.getPackageInfo( sPackageName, 0 ) != null )
				flgInstalled	 = true;
		} catch ( PackageManager.NameNotFoundException e ) {
		}
		return flgInstalled;
	}

	public static void showToast(@NonNull final Context context, final int nMessageId) {
		// Toasts must be shown from the UI thread; off it, the toast is posted there, through the
		// Activity when one is given.
		if(isUiThread()) {
			// The application context is used so the toast does not hold a reference to a
			// short-lived Activity.
			Toast msg = Toast.makeText( context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG);
			msg.show();
		} else {
			Runnable toast = new Runnable() {
				@Override
				public void run() {
					Toast msg = Toast.makeText( context.getApplicationContext(), nMessageId, Toast.LENGTH_LONG);
					msg.show();
				}
			};
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(toast);
			} else {
				Utils.runOnUiThread(toast);
			}
		}
	}

	public static void showToast( @NonNull View origin, CharSequence sMessage){
		showToast( origin.getContext().getApplicationContext(), sMessage );
	}

	public static void showToast( @NonNull final Context context, final CharSequence sMessage) {
		if(isUiThread()) {
			Toast msg = Toast.makeText( context.getApplicationContext(), sMessage, Toast.LENGTH_LONG);
			msg.show();
		} else {
			Runnable toast = new Runnable() {
				@Override
				public void run() {
					Toast msg = Toast.makeText( context.getApplicationContext(), sMessage, Toast.LENGTH_LONG);
					msg.show();
				}
			};
			if(context instanceof Activity) {
				((Activity)context).runOnUiThread(toast);
			} else {
				Utils.runOnUiThread(toast);
			}
		}
	}

	public static void showNotification(@NonNull final Context context, final int nId, final CharSequence sTitle, final CharSequence sDescription, final int iIcon)
	{
		showNotification( context, null, nId, sTitle, sDescription, iIcon);
	}

	public static void showNotification(@NonNull final Context context, @Nullable String channel, final int nId, final CharSequence sTitle, final CharSequence sDescription, final int iIcon)
	{
		Context applicationContext = context.getApplicationContext();
		NotificationManager notMgr = (NotificationManager)getService( applicationContext, Context.NOTIFICATION_SERVICE);

		String channelTmp = addNotificationChannelsIfNeeded( applicationContext, channel );

		NotificationCompat.Builder nBuilder;
		// A null channel means addNotificationChannelsIfNeeded had nothing to register (empty
		// name, unknown name, or API below 26); the channel-less builder is then used.
		if( TextUtils.isEmpty( channelTmp ) ) {
			nBuilder = new NotificationCompat.Builder( applicationContext );
		} else {
			nBuilder = new NotificationCompat.Builder( applicationContext, channelTmp );
		}

		nBuilder.setSmallIcon( iIcon );
		nBuilder.setContentText( sDescription );
		nBuilder.setContentTitle( sTitle );
		nBuilder.setAutoCancel(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			nBuilder.setPriority( NotificationCompat.PRIORITY_MAX);
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			nBuilder.setLights(0xffffffff, 1000, 1000);
		}

		nBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText( sDescription ) );

		// The notification id doubles as the PendingIntent request code, and FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent with the same id. The intent carries no target, so
		// tapping only dismisses the notification through setAutoCancel.
		PendingIntent pendingIntent = PendingIntent.getBroadcast( applicationContext, nId, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT );
		nBuilder.setContentIntent( pendingIntent );
		notMgr.notify( nId, nBuilder.build() );
	}

	@Nullable
	public static String addNotificationChannelsIfNeeded( @NonNull Context context, @Nullable String nameChannel )
	{
		if( TextUtils.isEmpty( nameChannel ) )
			return null;

		NotificationManager notificationManager = (NotificationManager)getService( context, Context.NOTIFICATION_SERVICE );
		// Channels exist only from API 26. Below that every name yields null, so the caller builds
		// without a channel.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			if( nameChannel.compareTo( "XOneAndroidFrameworkHighPriority" ) == 0 ) {
				//check if we need to create it
				NotificationChannel channel = notificationManager.getNotificationChannel( "XOneAndroidFrameworkHighPriority" );
				// Channel settings are fixed once created; an existing channel is reused as is, so
				// changing lights, vibration or importance here has no effect on devices that
				// already have it.
				if( null == channel ) {
					channel = new NotificationChannel( "XOneAndroidFrameworkHighPriority", "XOneAndroidFramework high priority channel", NotificationManager.IMPORTANCE_HIGH );
					channel.enableLights( true );
					channel.enableVibration( true );
					channel.setLightColor( Color.GREEN );
					notificationManager.createNotificationChannel( channel );
				}
				return nameChannel;
			} else if( nameChannel.compareTo( "XOneAndroidFrameworkLowPriority" ) == 0 ) {
				NotificationChannel channel = notificationManager.getNotificationChannel( "XOneAndroidFrameworkLowPriority" );
				if( null == channel ) {
					channel = new NotificationChannel( "XOneAndroidFrameworkLowPriority", "XOneAndroidFramework low priority channel", NotificationManager.IMPORTANCE_LOW );
					channel.enableLights( true );
					channel.enableVibration( true );
					channel.setLightColor( Color.GREEN );
					// Clearing the sound keeps the low-priority channel silent while still
					// allowing lights and vibration.
					channel.setSound(null, null);
					notificationManager.createNotificationChannel( channel );
				}
				return nameChannel;
			}
			// Only the two channel ids above are recognised; any other name is logged and treated
			// as no channel.
			DebugLog("XoneAndroidFramework", "Cannot add notification channel " + nameChannel + ", it is not defined, ignoring." );
		}

		return null;
	}

	public static void dismissNotification(@NonNull Context context, int id) {
		NotificationManager notificationManager = (NotificationManager)getService( context, Context.NOTIFICATION_SERVICE );
		notificationManager.cancel( id );
	}

	public static boolean isDeviceRooted(@NonNull Context context) {
		String buildTags = android.os.Build.TAGS;
		// Any single hit below counts as rooted; checks are ordered cheapest first and stop at the
		// first match.
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}

		if (isInstalled(context, "eu.chainfire.supersu")) return true;
		if (isInstalled(context, "com.noshufou.android.su")) return true;
		if ((new File("/system/app/Superuser.apk")).exists()) return true;
		if ((new File("/system/xbin/su")).exists()) return true;
		if ((new File("/system/sbin/su")).exists()) return true;
		if ((new File("/bin/su")).exists()) return true;
		if ((new File("/sbin/su")).exists()) return true;
		return false;
	}

	public static boolean isIgnoringBatteryOptimizations( @NonNull Context context ) {
		context = context.getApplicationContext();
		return isIgnoringBatteryOptimizations( context, context.getPackageName() );
	}

	public static boolean isIgnoringBatteryOptimizations( @NonNull Context context, @NonNull String sPackageName ) {
		context = context.getApplicationContext();
		// Before API 23 there are no battery optimizations, so the app is reported as already
		// exempt.
		boolean flgIgnoringBattery = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			PowerManager powerManager = getPowerManager( context );
			// TODO: Revisar si cuando la app esta dentro de la whiteList, realmente, escapa al ignoreBatreryOptimization
			flgIgnoringBattery = powerManager.isIgnoringBatteryOptimizations( sPackageName );
		}
		return flgIgnoringBattery;
	}

	@NonNull
	public static String getInputStreamChecksum( InputStream inputStream ) throws IOException {
		return getInputStreamChecksum( inputStream, "adler32" );
	}

	@NonNull
	public static String getInputStreamChecksum( @NonNull InputStream inputStream, @NonNull String TypeCheck ) throws IOException {
		CheckedInputStream check = null;
		byte[] buf = new byte[128];
		long lngCheck = 0L;
		try {
			Checksum checksum;
			if ( TypeCheck.compareTo( "adler32" ) == 0) {
				checksum = new Adler32();
			} else if (TypeCheck.compareTo( "crc32" ) == 0) {
				checksum = new CRC32();
			} else {
				checksum = new CRC32();
			}
			check = new CheckedInputStream( inputStream, checksum );
			// Reading to end of stream is what feeds every byte into the checksum; the buffer
			// contents are discarded. read returns -1 only at end of stream, so a zero-length read
			// keeps looping.
			while(check.read(buf) >= 0) {}
			lngCheck = check.getChecksum().getValue();
		} finally {
			closeSafely( check );
		}
		// The checksum is returned as the decimal text of the unsigned 32-bit value held in a
		// long, e.g. "4294967295" at most, never negative.
		return String.valueOf(lngCheck);
	}

	@NonNull
	public static String getFileChecksum( @NonNull File fileOrigin ) throws IOException, NoSuchAlgorithmException {
		return getFileChecksum( fileOrigin, "adler32" );
	}

	@TargetApi( android.os.Build.VERSION_CODES.FROYO )
	@NonNull
	public static String getFileChecksum( @NonNull File fileOrigin, @Nullable String TypeCheck ) throws IOException, NoSuchAlgorithmException {
		// An empty or null type means CRC32 here, while the one-argument overload passes
		// "adler32", so the two defaults differ.
		String TypeCheckTmp = TextUtils.isEmpty( TypeCheck ) ? "crc32" : TypeCheck;

		// Only these exact lowercase names take the digest path; "sha2" is upper-cased to "SHA2",
		// which MessageDigest must support or getInstance throws NoSuchAlgorithmException.
		if( TypeCheckTmp.equals( "sha1" )
				|| TypeCheckTmp.equals( "sha2" )
				|| TypeCheckTmp.equals( "sha256" )
				|| TypeCheckTmp.equals( "sha512" )) {
			MessageDigest md;
			md = MessageDigest.getInstance(TypeCheckTmp.toUpperCase(Locale.US));
			//get the bytes
			md.update(getFileBytes(fileOrigin));

			byte[] btmSHA = md.digest();

			// Digest results are Base64 text without line breaks, unlike the decimal output of the
			// CRC32 and Adler-32 path.
			return Base64.encodeToString(btmSHA, Base64.NO_WRAP);
		} else {
			FileInputStream fDatabase = null;
			try {
				fDatabase = new FileInputStream(fileOrigin);
				return getInputStreamChecksum(fDatabase, TypeCheckTmp);
			} finally {
				closeSafely(fDatabase);
			}
		}
	}

	@TargetApi( android.os.Build.VERSION_CODES.FROYO )
	@NonNull
	public static String getSha1FileChecksum( @NonNull File file ) throws NoSuchAlgorithmException, IOException  {
		return getFileChecksum( file, "sha1" );
	}


	@NonNull
	public static byte[] getFileBytes(@NonNull File fileOrigin) throws IOException {
		FileInputStream fin = null;
		ByteArrayOutputStream bos = null;

		try {
			fin = new FileInputStream(fileOrigin);
			bos = new ByteArrayOutputStream();
			copy(fin, bos);
			return bos.toByteArray();
		} finally {
			// Both streams are closed even when reading fails; the byte array is returned before
			// the finally block runs.
			closeSafely( fin, bos );
		}
	}

	public static long copy(InputStream input, OutputStream output)  throws IOException {
		long count = copyLarge(input, output);
		// copyLarge returns the full byte count; anything above Integer.MAX_VALUE (2147483647) is
		// reported as -1, so callers cannot tell a 3 GB copy from an error-free empty result
		// without calling copyLarge directly.
		if (count > 2147483647L) {
			count = -1L;
		}
		return count;
	}

	public static long copyLarge(@NonNull InputStream input, @NonNull OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		long count = 0L;
		int n = 0;
		while ( -1 != ( n = input.read( buffer ) )) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static void copyRawResource(@NonNull Context context, @RawRes int resourceId, @NonNull File destination) throws IOException {
		// These checks guard callers that ignore the @NonNull annotations.
		if (context == null)
			throw new IllegalArgumentException("Null context object");

		Resources res = context.getApplicationContext().getResources();
		copyRawResource( res, resourceId, destination );
	}

	public static void copyRawResource(@NonNull Resources resources, @RawRes int resourceId, @NonNull File destination) throws IOException {
		if (resources == null)
			throw new IllegalArgumentException("Null resources object");

		if (null == destination)
			throw new IllegalArgumentException("Empty target parameter");

		InputStream in = null;
		OutputStream out = null;

		try {
			in = resources.openRawResource( resourceId );
			out = new FileOutputStream( destination );
			copyLarge( in, out );
		} finally {
			// The output is closed first so written data is flushed before the resource stream is
			// released.
			Utils.closeSafely( out, in );
		}
	}

	public static void inspectList(@Nullable List<?> data) {
		if( data == null || data.size() == 0 ) {
			DebugLog("XoneAndroidFramework", "inspectList(): List is empty");
		} else {
			int nSize = data.size();
			for( int i = 0; i < nSize; i++ ) {
				Object dataTmp = data.get( i );
				if (dataTmp == null )
					dataTmp ="";
				DebugLog("XoneAndroidFramework", "Item: " + i + " Value: " + dataTmp.toString() );
			}
		}
	}

	public static void inspectIntent( @NonNull String TAG, @Nullable Intent intent ) {
		DebugLog( TAG, inspectIntentInternal( intent ) );
	}

	public static void inspectBundle( @NonNull String TAG, @Nullable Bundle bundle ) {
		DebugLog( TAG, inspectBundleInternal( bundle ) );
	}

	@CheckResult
	@NonNull
	private static StringBuilder inspectIntentInternal(@Nullable Intent intent) {
		StringBuilder stringBuilder = new StringBuilder();

		if (null == intent)
			return stringBuilder.append("inspectIntent(): intent == null");

		StringBuilder stringBuilderFlags = inspectIntentFlagsInternal(intent);
		StringBuilder stringBuilderBundle = inspectBundleInternal(intent.getExtras());

		return stringBuilder.append(stringBuilderFlags).append(stringBuilderBundle);
	}

	@CheckResult
	@NonNull
	private static StringBuilder inspectIntentFlagsInternal(@Nullable Intent intent) {
		StringBuilder stringBuilder = new StringBuilder();

		if (null == intent)
			return stringBuilder.append("inspectIntentFlags(): intent == null");

		List<Field> flags = WrapReflection.SafeGetFields(Intent.class);
		ArrayList<Field> options = new ArrayList<>();
		for (Field currentFlag : flags) {
			if (currentFlag.getName().startsWith("FLAG_ACTIVITY_"))
				options.add(currentFlag);
		}

		int nIntentFlags = intent.getFlags();
		int iValue;
		for (Field currentFlag : options) {
			// Assumes every FLAG_ACTIVITY_ field is an int constant; a null from the reflective
			// read would fail on unboxing.
			iValue = (Integer) WrapReflection.SafeStaticInvokeGetField(currentFlag);
			// A flag counts as set only when all of its bits are present, so multi-bit constants
			// are not reported from a partial match.
			if ((nIntentFlags & iValue) == iValue)
				appendNewFlag(stringBuilder, currentFlag.getName());
		}

		if (stringBuilder.length() <= 0)
			stringBuilder.append("No flags were set on this intent");

		return stringBuilder;
	}

	private static void appendNewFlag(@NonNull StringBuilder stringBuilder, @Nullable String sFlagDescription) {
		if (stringBuilder.length() != 0)
			stringBuilder.append("\n");

		stringBuilder.append(sFlagDescription);
	}

	@CheckResult
	@NonNull
	private static StringBuilder inspectBundleInternal(@Nullable Bundle data) {
		StringBuilder stringBuilder = new StringBuilder();

		if (data == null) {
			return stringBuilder.append("No extras found for this bundle");
		} else {
			Set<String> keys = data.keySet();
			if ((keys == null || keys.size() <= 0))
				return stringBuilder.append("Bundle is empty");

			for (String key : keys) {
				Object dataTmp = data.get(key);
				String sType = "";
				if (dataTmp != null)
					sType = dataTmp.getClass().getCanonicalName();
				StringBuilder sb = new StringBuilder();
				sb.append("Extra ").
						append(TextUtils.isEmpty(sType) ? "" : sType).
						append(' ').
						append(key).
						append(" -> ");
				if (dataTmp == null) {
					sb.append("null");
				} else if (dataTmp.getClass().isArray()) {
					if (dataTmp instanceof byte[]) {
						// Byte arrays are shown as text in the platform charset rather than as
						// numbers.
						sb.append(new String((byte[]) dataTmp));
					} else {
						// Arrays of primitives other than byte would fail this cast with
						// ClassCastException.
						Object[] sArray = (Object[]) dataTmp;
						for (Object aSArray : sArray) {
							sb.append(aSArray).append(',');
						}
					}
				} else if (dataTmp instanceof Intent) {
					// Nested intents and bundles are expanded recursively, so a bundle that
					// contains itself would recurse without end.
					StringBuilder stringBuilderInternalData = inspectIntentInternal((Intent) dataTmp);
					sb.append("Child intent values: ").append(stringBuilderInternalData);
				} else if (dataTmp instanceof Bundle) {
					StringBuilder stringBuilderInternalData = inspectBundleInternal((Bundle) dataTmp);
					sb.append("Child bundle values: ").append(stringBuilderInternalData);
				} else {
					sb.append(dataTmp);
				}
				stringBuilder.append('\n').append(sb);
			}
		}

		return stringBuilder;
	}

	public static void inspectMap( @Nullable Map<?, ?> data ) {
		if( data == null || data.size() <= 0 ) {
			DebugLog("XoneAndroidFramework", "No data found for this map");
		} else {
			Set<?> keysData = data.keySet();
			for ( Object keyTmp: keysData ) {
				Object dataTmp = data.get( keyTmp );
				String sType = "";
				if( dataTmp != null )
					sType = dataTmp.getClass().getCanonicalName();
				StringBuilder sb = new StringBuilder();
				sb.append( "Extra " ).
						append( TextUtils.isEmpty( sType ) ? "" : sType ).
						append( ' ' ).
						append( keyTmp ).
						append( " -> " );
				if ( dataTmp == null ) {
					sb.append( "null" );
				} else if ( dataTmp.getClass().isArray() ) {
					if( dataTmp instanceof byte[] ) {
						sb.append( new String( (byte[]) dataTmp ) );
					} else {
						Object[] sArray = (Object[]) dataTmp;
						for (Object aSArray : sArray) {
							sb.append(aSArray).append(',');
						}
					}
				} else {
					sb.append( dataTmp );
				}
				DebugLog( "XoneAndroidFramework", sb );
			}
		}
	}

	public static void inspectViewHierarchyTagsOnParents( @Nullable ViewParent vw ) {
		String TAG = "inspectViewHierarchyTags";
		if( vw == null ) {
			DebugLog( TAG, "Cima de la jerarquía de views alcanzada." );
			return;
		}
		try {
			// getTag is looked up reflectively because ViewParent does not declare it; parents
			// that are not Views fall into the NoSuchMethodException branch.
			Object oTag = vw.getClass().getMethod( "getTag" ).invoke( vw );
			if( oTag == null) {
				DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " Tag: null" );
			} else {
				DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " Tag: " + oTag.toString() );
			}
		} catch ( NoSuchMethodException e ) {
			DebugLog( TAG, "Objeto " + vw.getClass().getSimpleName() + " sin método getTag()" );
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Subir nivel
		inspectViewHierarchyTagsOnParents( vw.getParent() );
	}
}
