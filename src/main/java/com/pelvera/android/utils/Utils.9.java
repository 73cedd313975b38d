package com.pelvera.android.utils;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import xone.utils.BundleUtils;

import static android.os.Build.VERSION_CODES.O;

@SuppressWarnings({"WeakerAccess", "ResultOfMethodCallIgnored", "unused", "unchecked"})
public class Utils
{
    // Overwrites the file instead of appending, and closes the stream even if the write throws.
    public static void writeFile(byte[] total, File file) throws IOException
    {
        FileOutputStream stream = null;

        try
        {
            stream = new FileOutputStream(file, false);
            stream.write(total);
        }
        finally
        {
            closeSafely(stream);
        }
    }

    public static void printCertificate(@NonNull Certificate certificate) {
        printCertificate((X509Certificate) certificate);
    }

    public static void printCertificate(@NonNull X509Certificate certificate) {
        DebugLog("XoneAndroidFramework", "Version: " + certificate.getVersion());
        DebugLog("XoneAndroidFramework", "Serial number: " + certificate.getSerialNumber().toString(16));
        DebugLog("XoneAndroidFramework", "Subject DN: " + certificate.getSubjectDN());
        DebugLog("XoneAndroidFramework", "Issuer DN: " + certificate.getIssuerDN());
        DebugLog("XoneAndroidFramework", "Not before: " + certificate.getNotBefore());
        DebugLog("XoneAndroidFramework", "Not after: " + certificate.getNotAfter());
        DebugLog("XoneAndroidFramework", "Signature algorithm: " + certificate.getSigAlgName());

        byte[] signature = certificate.getSignature();
        if (signature != null) {
            // BigInteger reads the bytes as a signed two's-complement value, so a signature whose
            // first byte has its high bit set is printed with a leading '-'.
            DebugLog("XoneAndroidFramework", "Signature: " + new BigInteger(signature).toString(16));
        }

        PublicKey publicKey = certificate.getPublicKey();
        if (publicKey != null) {
            byte[] encoded = publicKey.getEncoded();
            if (encoded != null) {
                StringBuilder derBinaryString = new StringBuilder();
                // The public key's encoded bytes are printed as signed decimals separated by
                // commas, with no trailing comma. For example, {48, -126} prints as "48,-126".
                for (int i = 0; i < encoded.length; i++) {
                    derBinaryString.append(encoded[i]);
                    if (i == encoded.length - 1) continue;
                    derBinaryString.append(',');
                }
                DebugLog("XoneAndroidFramework", "Public key: " + derBinaryString);
            }
        }
    }

    // Any exception from release, such as releasing a lock that is not held, is logged and
    // swallowed.
    public static void releaseWakeLockSafely(@Nullable PowerManager.WakeLock wakeLock)
    {
        if(wakeLock == null)
            return;

        try
        {
            wakeLock.release();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Nullable
    public static SmsMessage[] getMessagesFromIntent(@NonNull Intent intent)
    {
        // The "pdus" extra holds an Object[] of byte[] PDUs, one per SMS segment. It returns null
        // when the extra is missing or empty.
        Object[] messages = (Object[])intent.getSerializableExtra("pdus");
        if(messages == null)
            return null;

        int count = messages.length;
        if(count == 0)
            return null;

        byte[][] pduObjs = new byte[messages.length][];
        for(int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[])messages[i];
        }

        byte[][] pdus = new byte[pduObjs.length][];
        SmsMessage[] msgs;
        int pduCount = pdus.length;
        msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++)
        {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }

        return msgs;
    }

    // Returns true when the manifest meta-data "isXOneFramework" is true, or when the framework
    // application class is on the classpath. A non-null context whose manifest has no meta-data at
    // all returns false without checking the class.
    public static boolean isXOneLiveEmbedded(@Nullable Context context) throws PackageManager.NameNotFoundException
    {
        if(context != null)
        {
            Context appContext = context.getApplicationContext();
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo
                    (appContext.getPackageName(), PackageManager.GET_META_DATA);

            if(ai != null)
            {
                Bundle bundle = ai.metaData;
                if (bundle == null)
                    return false;

                if (BundleUtils.SafeGetBoolean(bundle, "isXOneFramework", false))
                    return true;
            }
        }

        try
        {
            Class.forName("com.pelvera.android.framework.xoneApp");
            return true;
        }
        catch (ClassNotFoundException ex)
        {
            return false;
        }
    }

    public enum ScriptLanguage
    {
        JAVASCRIPT, VBSCRIPT
    }

    /**
     * Get PackageInfo from specified application using packageName
     * @param packageName — The name of the package whose application information is to be retrieved
     * @return PackageInfo of install application, or null if the package is not found.
     */
    @Nullable
    public static PackageInfo getPackageInfo(@NonNull PackageManager packageManager, @NonNull String packageName)
    {
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @NonNull
    private static ConnectivityManager getConnectivityManager(@NonNull Context context)
    {
        Object object = context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (object instanceof ConnectivityManager)
            return (ConnectivityManager) object;
        else
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");
    }

    // Any network without a connection, and any unlisted type or mobile subtype, counts as SLOW.
    @SuppressWarnings("deprecation")
    @NonNull
    public static ConnectionQuality getConnectionQuality(@NonNull Context context)
    {
        ConnectivityManager cm = getConnectivityManager(context.getApplicationContext());
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info == null) {
            return ConnectionQuality.SLOW;
        }
        if(!info.isConnected()) {
            return ConnectionQuality.SLOW;
        }

        int netType = info.getType();
        int netSubtype = info.getSubtype();

        //Heuristics
        if(netType == ConnectivityManager.TYPE_WIFI)
            return ConnectionQuality.VERY_FAST;
        else if(netType == ConnectivityManager.TYPE_ETHERNET)
            return ConnectionQuality.VERY_FAST;
        if(netType == ConnectivityManager.TYPE_WIMAX)
            return ConnectionQuality.VERY_FAST;
        if(netType == ConnectivityManager.TYPE_BLUETOOTH)
            return ConnectionQuality.SLOW;
        if(netType == ConnectivityManager.TYPE_VPN)
            return ConnectionQuality.FAST;
        if(netType == ConnectivityManager.TYPE_MOBILE){
            switch(netSubtype){
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_CDMA:
                return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_EDGE:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_GPRS:
                return ConnectionQuality.SLOW;

                case TelephonyManager.NETWORK_TYPE_HSDPA:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_HSPA:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_HSUPA:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_UMTS:
                return ConnectionQuality.FAST;

                case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionQuality.VERY_SLOW;

                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                return ConnectionQuality.VERY_FAST;

                case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionQuality.VERY_FAST;
            }
        }

        return ConnectionQuality.SLOW;
    }

    /**
     * Maps each character through a fixed substitution table; {@link #u(CharSequence)} maps it back.
     * Characters that are not in the table come out as '\0'.
     */
    @NonNull
    public static String o(@NonNull CharSequence text)
    {
        int length = text.length();
        char[] output = new char[length];
        for (int i = 0; i < length; i++)
        {
            // Looks the character up in the plain table and emits the character at the same index
            // in the other table. Both tables must keep the same length and order, or o and u stop
            // being inverses.
            int position = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&"
                    .indexOf(text.charAt(i));
            // A character not found in the table leaves the slot at the array default '\0', so the
            // output length always equals the input length.
            if (position != -1)
                output[i] = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+"
                        .charAt(position);
        }

        return new String(output);
    }

    /**
     * Reverses the substitution done by {@link #o(CharSequence)}.
     * Characters that are not in the table come out as '\0'.
     */
    @NonNull
    public static String u(@NonNull CharSequence text)
    {
        int length = text.length();
        char[] output = new char[length];
        for (int i = 0; i < length; i++)
        {
            // Same index mapping as o, with the two tables swapped.
            int position = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+"
                    .indexOf(text.charAt(i));
            if (position != -1)
                output[i] = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&"
                        .charAt(position);
        }

        return new String(output);
    }

    /**
     * Utility method to build a file url that takes into account the app personal dir if necessary.
     *
     * @param context the context.
     * @param file the file.
     * @return the build {@link Uri}.
     * @throws IOException if there was an exception when trying to build the Uri.
     */
    @NonNull
    public static Uri getFileUri(@NonNull Context context, @NonNull File file) throws IOException {
        Context appContext = context.getApplicationContext();
        // Both this path and the prefixes are canonical, so symlinks and ".." segments cannot
        // break the startsWith checks.
        String filePath = file.getCanonicalPath();

        // Private apps directory. Always use Android new approach regardless of targetSdkLevel
        if (filePath.startsWith(appContext.getFilesDir().getParentFile().getCanonicalPath())) {
            return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
        }

        int targetSdkVersion = getTargetSdkVersion(appContext);
        if (targetSdkVersion < 24) {
            // For apps targeting older than Android 7, continue using the file:/// scheme
            return Uri.fromFile(file);
        }
        else {
            // For apps targeting new versions of Android (7+), use the new paths, but only for external storage files.
            File extDir = Environment.getExternalStorageDirectory();
            if (extDir == null) {
                return Uri.fromFile(file);
            }
            else {
                String extPath = extDir.getCanonicalPath();
                // A plain prefix test also accepts sibling paths that share the prefix, for
                // example "/storage/emulated/0x" against "/storage/emulated/0".
                if (filePath.startsWith(extPath)) {
                    return FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".provider", file);
                }
                else {
                    return Uri.fromFile(file); // Fallback to the old approach.
                }
            }
        }
    }

    /**
     * Obtains the app target sdk version.
     * @param context the context
     * @return the Version Code as Android SDK.
     */
    public static int getTargetSdkVersion(@NonNull Context context) {
        // The null check runs even though the parameter is annotated @NonNull, so a null from
        // unchecked callers fails fast with a clear message.
        if (context == null) {
            throw new IllegalArgumentException("Context argument cannot be null");
        }

        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            throw new NullPointerException("Cannot obtain application context");
        }

        ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        if (applicationInfo == null) {
            throw new NullPointerException("Cannot obtain application info");
        }

        return applicationInfo.targetSdkVersion;
    }

    /**
     * Call the default Android package installer for the APK at the specified filePath.
     * @param context the context.
     * @param filePath the path to the APK file.
     * @throws IOException if a validation error occurs while trying to get the Uri for the specified file.
     */
    public static void launchInstallationIntent(Context context, String filePath) throws IOException {
        launchInstallationIntent(context, new File(filePath));
    }

    /**
     * Call the default Android package installer for the specified APK file.
     * @param context the context.
     * @param file the APK file.
     * @throws IOException if a validation error occurs while trying to get the Uri for the specified file.
     */
    public static void launchInstallationIntent(@NonNull Context context, @NonNull File file) throws IOException {
        // The Uri is resolved before the SDK check, so files under the app's private directory
        // always get a FileProvider Uri, even on the pre-24 ACTION_VIEW path.
        Uri uri = getFileUri(context, file);
        int targetSdkVersion = getTargetSdkVersion(context);

        // Both the app's target SDK and the device must be at 24 or higher to use
        // ACTION_INSTALL_PACKAGE. If either is lower, the ACTION_VIEW path below is used.
        if ((targetSdkVersion >= 24) && (Build.VERSION.SDK_INT >= 24)) {
            // use the Install intent for Android 7+ (N) devices
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(uri);
            // NEW_TASK is set because the context may be an application context, and that cannot
            // start an activity in its own task.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(installIntent);
        }
        else {
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                context.startActivity(viewIntent);
            }
            catch (ActivityNotFoundException ex) {
                DebugLog("XoneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(viewIntent);
            }
        }
    }

    /**
     * Execute a command in the Android system (only)
     * @param params — A complete system command, e.g. "ls -al /system/applications"
     * @return stdout if is OK, otherwise will throw an exception
     */
    public static StringBuilder runCommand(@NonNull CharSequence params) throws IOException, InterruptedException
    {
        // exec splits the string on whitespace, with no shell, so quoting, pipes and redirects are
        // not interpreted.
        Process proc = Runtime.getRuntime().exec(params.toString());
        // Blocks until the process exits. Stdout is read only after a zero exit code.
        int returnCode = proc.waitFor();
        if (returnCode != 0) {

            StringBuilder error = new StringBuilder();
            error.append("Command execution failed.\n");
            error.append("Command line: ");
            error.append(params);
            error.append("\n");
            error.append("Exit code: ");
            error.append(returnCode);

            StringBuilder errorText = getCommandErrorText(proc);
            if(!TextUtils.isEmpty(errorText))
            {
                error.append("\n");
                error.append("Error message: ");
                error.append(errorText);
            }

            // A non-zero exit becomes a RuntimeException whose message includes the command line,
            // the exit code, and the stderr text when there is any.
            throw new RuntimeException(error.toString());
        }

        return getCommandOutputText(proc);
    }

    @NonNull
    private static StringBuilder getCommandOutputText(Process process) throws IOException {
        InputStream inputStream = process.getInputStream();

        try
        {
            return getCommandText(inputStream);
        }
        finally
        {
            closeSafely(inputStream);
        }
    }

    @NonNull
    private static StringBuilder getCommandErrorText(Process process) throws IOException
    {
        InputStream inputStream = process.getErrorStream();

        try
        {
            return getCommandText(inputStream);
        }
        finally
        {
            closeSafely(inputStream);
        }
    }

    // Line breaks are dropped. Reading "a\nb" yields "ab".
    private static StringBuilder getCommandText(@NonNull InputStream inputStream) throws IOException
    {
        if(inputStream == null)
            return new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try
        {
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String read = bufferedReader.readLine();

            while (read != null)
            {
                sb.append(read);
                read = bufferedReader.readLine();
            }

            return sb;
        }
        finally
        {
            closeSafely(bufferedReader, inputStreamReader, inputStream);
        }
    }

    public static boolean isWatchDevice(@NonNull Context context) {
        // system feature android.hardware.type.watch was introduced in API 20
        if(Build.VERSION.SDK_INT < 20)
            return false;

        PackageManager pm = context.getApplicationContext().getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isRoundScreen(@NonNull Context context) {
        if(Build.VERSION.SDK_INT < 20)
            return false;

        Resources res = context.getApplicationContext().getResources();

        return res.getBoolean(R.bool.is_round_screen);
    }

    public static Typeface getDefaultTypeface(@NonNull Context context)
    {
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    // Example: {0x0A, 0xFF} becomes "(byte) 0x0A, (byte) 0xFF". The trailing separator is removed,
    // and an empty input gives "".
    public static String bytesToJavaHexArrayInitializer(byte[] bytes)
    {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();

        for (byte value : bytes)
        {
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and is printed as
            // "FF" rather than as a negative value.
            int unsigned = value & 0xFF;
            sb.append("(byte) 0x");
            sb.append(hexDigits[unsigned >>> 4]);
            sb.append(hexDigits[unsigned & 0x0F]);
            sb.append(", ");
        }

        String result = sb.toString();
        if (result.endsWith(", "))
            return result.substring(0, result.lastIndexOf(", "));

        return result;
    }

    // Produces uppercase hex, two characters per byte. Example: {1, -2} becomes "01FE".
    public static String bytesToHexString(byte[] bytes)
    {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();

        for (byte value : bytes)
        {
            int unsigned = value & 0xFF;
            sb.append(hexDigits[unsigned >>> 4]);
            sb.append(hexDigits[unsigned & 0x0F]);
        }

        return sb.toString();
    }

    public static byte[] reverseAsciiStringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "ASCII");
    }

    // Charset.forName throws UnsupportedCharsetException if the runtime provides no "UTF-7"
    // charset.
    public static byte[] reverseUtf7StringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "UTF-7");
    }

    public static byte[] reverseUtf8StringToBytes(String text) throws CharacterCodingException
    {
        return reverseStringToBytes(text, "UTF-8");
    }

    // REPORT makes unmappable or malformed input throw CharacterCodingException instead of being
    // silently replaced. For example, "ñ" under ASCII throws.
    public static byte[] reverseStringToBytes(String text, String charsetName) throws CharacterCodingException
    {
        CharsetEncoder encoder = Charset.forName(charsetName).newEncoder();
        encoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        encoder.onMalformedInput(CodingErrorAction.REPORT);

        // The buffer's backing array may be larger than the encoded data, so only remaining()
        // bytes are copied.
        ByteBuffer encoded = encoder.encode(CharBuffer.wrap(text));
        byte[] result = new byte[encoded.remaining()];
        encoded.get(result);

        return result;
    }

    // Returns true when the package is NOT installed, meaning the plugin has to be embedded in
    // this app. Returns false when it is installed separately.
    @Deprecated
    public static boolean isPluginEmbedded(@NonNull Context context, @NonNull String packageName)
    {
        PackageManager mgr = context.getPackageManager();

        try
        {
            PackageInfo pi = mgr.getPackageInfo(packageName, 0);

            if (pi != null)
                return false;
        }
        catch (PackageManager.NameNotFoundException ex)
        {}

        return true;
    }

    @Deprecated
    @NonNull
    public static Bitmap resizeBitmap(@NonNull Bitmap input, int newWidth, int newHeight)
    {
        int w = input.getWidth();
        int h = input.getHeight();

        Matrix matrix = new Matrix();
        // The scale factors are target size divided by source size. For example, 200x100 scaled to
        // 100x100 gives 0.5 and 1.0.
        matrix.postScale(((float) newWidth) / w, ((float) newHeight) / h);
        Bitmap output = Bitmap.createBitmap(input, 0, 0, w, h, matrix, false);

        // The input is recycled only when the size changes. With equal sizes, createBitmap may
        // return the same instance, and recycling it would invalidate the result.
        if(w != newWidth || h != newHeight)
            recycleBitmapSafely(input);

        return output;
    }

    public static boolean isLaunchedFromHome(Intent intent) {
        return (intent != null) && (intent.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    // A launch from the home screen (CATEGORY_LAUNCHER) starts the service even when it is already
    // running, so it gets the new "manual_launch" extra.
    public static boolean runLiveService(@NonNull Context context, @NonNull Class<?> serviceClass, @Nullable Intent intent, @NonNull String source)
    {
        boolean isManualLaunch = isLaunchedFromHome(intent);

        Context appContext = context.getApplicationContext();

        if(isLiveServiceRunning(appContext, serviceClass) && !isManualLaunch)
            return false;

        Intent liveSrv = new Intent(appContext, serviceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", isManualLaunch);

        // startService returns null when the service cannot be found, so the result is false
        // rather than an exception.
        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            // On API 26+ with target 26+, a background start throws IllegalStateException. Only in
            // that case is the start retried as a foreground service, with "isForegroundService"
            // set so the service knows it must call startForeground. Any other case rethrows.
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    // Starts a service by explicit package and class name. Unlike the Intent overload, it never
    // starts the service again when it is already running.
    public static boolean runLiveService(@NonNull Context context, @NonNull String packageName, @NonNull String liveServiceClass, boolean manualLaunch, @NonNull String source)
    {
        Context appContext = context.getApplicationContext();

        if(isLiveServiceRunning(appContext, liveServiceClass))
            return false;

        Intent liveSrv = new Intent();
        liveSrv.setClassName(packageName, liveServiceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", manualLaunch);

        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    // Same as the Intent overload, but the caller supplies manualLaunch directly, and an
    // already-running service is never restarted.
    public static boolean runLiveService(@NonNull Context context, @NonNull Class<?> serviceClass, boolean manualLaunch, @NonNull String source)
    {
        Context appContext = context.getApplicationContext();

        if(isLiveServiceRunning(appContext, serviceClass))
            return false;

        Intent liveSrv = new Intent(appContext, serviceClass);
        liveSrv.putExtra("source", source);
        liveSrv.putExtra("manual_launch", manualLaunch);

        try {
            ComponentName component = appContext.startService(liveSrv);
            return component != null;
        }
        catch (IllegalStateException e) {
            if ((getTargetSdkVersion(appContext) >= O) && (Build.VERSION.SDK_INT >= O)) {
                DebugLog("XoneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");

                liveSrv.putExtra("isForegroundService", true);
                ComponentName component = appContext.startForegroundService(liveSrv);
                return component != null;
            }
            else {
                throw e;
            }
        }
    }

    private static boolean isLiveServiceRunning(@NonNull Context context, @NonNull Class<?> serviceClass)
    {
        return isLiveServiceRunning(context, serviceClass.getName());
    }

    // Only services of this app's own package are matched, so a same-named class in another
    // package is not counted.
    private static boolean isLiveServiceRunning(@NonNull Context context, @NonNull String className)
    {
        Context appContext = context.getApplicationContext();

        ActivityManager manager = getActivityManager(appContext);
        // getRunningServices is passed Integer.MAX_VALUE so that no service is left out of the
        // list.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < runningServices.size(); i++)
        {
            if (appContext.getPackageName().equals(runningServices.get(i).service.getPackageName()))
            {
                if (className.equals(runningServices.get(i).service.getClassName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    public static ActivityManager getActivityManager(@NonNull Context context) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        if(manager == null)
            throw new NullPointerException("Cannot obtain ActivityManager service");

        return manager;
    }

    public static void DebugLogStackTrace()
    {
        // Prints the current call stack for debugging
        Throwable t = new StackTraceException();
        t.printStackTrace();
    }

    @SuppressWarnings("JavaDoc")
    private static class StackTraceException extends Throwable { /*for log*/}

    // True when at least one bit of flag is set in maskpar. hasFlag instead requires every bit of
    // flag.
    public static boolean checkMask(int maskpar, int flag)
    {
        return ((maskpar & flag) > 0);
    }

    // Scales a value by a percentage, truncating toward zero. For example, val 150 with zoom 50
    // gives 75. Values of zero or less are returned unchanged.
    public static int getZoom(int val, int zoom)
    {
        if (val <= 0)
            return val;

        return (int) ( val * ((float) zoom/100) );
    }

    public static boolean hasFlag(int value, int flag) { return ((value & flag) == flag); }

    static public boolean isTaskKillerInstalled(Context context) {
        return false;
    }
}
