package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.StateRunnable;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import xone.utils.JsonUtils;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused", "ThrowFromFinallyBlock", "TryFinallyCanBeTryWithResources", "ResultOfMethodCallIgnored", "rawtypes"})
public class Utils {

    private static Context appContext;
    private static Method getApplicationContextMethod = null;
    private static Class<?> cXoneApp;
    private static String sCompilationFlavor;
    private static String sBuildType;

    /**
     * Close safely one or more cursors, if they aren't null
     */
    public static synchronized void closeCursorSafely(@Nullable Cursor... arrayCursor) {
        if (null == arrayCursor)
            return;

        if (arrayCursor.length <= 0)
            return;

        for (int i = 0; i < arrayCursor.length; i++) {
            try {
                if (null == arrayCursor[i])
                    continue;

                arrayCursor[i].close();
            } catch (Exception e) {
                //Ignore here, we try to close it, not worry if it does not work
                e.printStackTrace();
            }
            arrayCursor[i] = null;
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(@Nullable SQLiteDatabase db) {
        if (null == db)
            return;

        try {
            db.close();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }


    // Like the cursor variant, this clears each slot in the caller's array after closing it.
    public static synchronized void closeSQLiteDatabaseSafely(@Nullable SQLiteDatabase... arrayDb) {
        if (null == arrayDb)
            return;

        if (arrayDb.length <= 0)
            return;

        for (int i = 0; i < arrayDb.length; i++) {
            closeSQLiteDatabaseSafely(arrayDb[i]);
            arrayDb[i] = null;
        }
    }

    public static synchronized void closeSocketSafely(@Nullable Socket socket) {
        if (null == socket)
            return;

        try {
            if (!socket.isClosed())
                socket.close();

        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    // Slots are nulled in the caller's array. Sockets already closed are skipped by the
    // single-socket overload.
    public static synchronized void closeSocketSafely(@Nullable Socket... arraySocket) {
        if (null == arraySocket)
            return;

        if (arraySocket.length <= 0)
            return;

        for (int i = 0; i < arraySocket.length; i++) {
            closeSocketSafely(arraySocket[i]);
            arraySocket[i] = null;
        }
    }

    public static synchronized void closeServerSocketSafely(@Nullable ServerSocket... arraySocket) {
        if (null == arraySocket)
            return;

        for (ServerSocket serverSocket : arraySocket)
            closeServerSocketSafely(serverSocket);
    }

    public static synchronized void closeServerSocketSafely(@Nullable ServerSocket socket) {
        if (null == socket)
            return;

        try {
            socket.close();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    private static void closeZipOutputStreamEntrySafely(@Nullable ZipOutputStream stream) {
        if (null == stream)
            return;

        try {
            stream.closeEntry();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static void recycleBitmapSafely(@Nullable Bitmap... bitmaps) {
        if (null == bitmaps)
            return;

        for (Bitmap bitmap : bitmaps)
            recycleBitmapSafely(bitmap);
    }

    // An already recycled bitmap is left alone, so calling this twice on the same bitmap does
    // nothing the second time.
    public static void recycleBitmapSafely(@Nullable Bitmap bitmap) {
        if (null == bitmap)
            return;

        try {
            if (bitmap.isRecycled())
                return;

            bitmap.recycle();
        } catch (Exception e) {
            //Ignore here, we try to recycle it, not worry if we can't
            e.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(@Nullable HttpURLConnection httpUrlConnection) {
        if (null == httpUrlConnection)
            return;

        try {
            httpUrlConnection.disconnect();
        } catch (Exception e) {
            //Ignore here, we try to close it, not worry if it does not work
            e.printStackTrace();
        }
    }

    // A failed disconnect is printed and does not stop the loop. Every slot is nulled, including
    // those that were already null.
    public static synchronized void disconnectSafely(@Nullable HttpURLConnection... arrayHttpUrlConnection) {
        if (null == arrayHttpUrlConnection)
            return;

        if (arrayHttpUrlConnection.length <= 0)
            return;

        for (int i = 0; i < arrayHttpUrlConnection.length; i++) {
            try {
                if (null == arrayHttpUrlConnection[i])
                    continue;

                arrayHttpUrlConnection[i].disconnect();
            } catch (Exception e) {
                //Ignore here, we try to close it, not worry if it does not work
                e.printStackTrace();
            }
            arrayHttpUrlConnection[i] = null;
        }
    }

    // A thread without a looper is never the UI thread.
    public static boolean isUiThread() {
        Looper looper = Looper.myLooper();
        if (null == looper)
            return false;

        return looper.equals(Looper.getMainLooper());
    }

    public static void runOnUiThread(@NonNull final Runnable runnable, @Nullable Context context) {
        if (context instanceof Activity) {
            runOnUiThread(runnable, (Activity) context);
        } else {
            runOnUiThread(runnable);
        }
    }

    // This runs inline on the UI thread. Otherwise it relies on the view's handler.
    public static void runOnUiThread(@NonNull final Runnable runnable, @NonNull View view) {
        if (isUiThread()) {
            runnable.run();
        } else {
            view.post(runnable);
        }
    }

    // A destroyed or null activity falls back to the main-looper handler, so the runnable still
    // runs, just not tied to that activity.
    public static void runOnUiThread(@NonNull final Runnable runnable, @Nullable Activity activity) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        } else {
            runOnUiThread(runnable);
        }
    }

    // Below API 17 there is no isDestroyed, so any non-null activity is treated as alive.
    public static boolean isActivityAlive(@Nullable Activity activity) {
        if (null == activity)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isDestroyed();
        } else {
            return true;
        }
    }

    public static void runOnUiThread(@NonNull final Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.post(runnable);
        }
    }

    // On the UI thread the delay is ignored and the runnable runs at once.
    public static void runOnUiThreadDelayed(@NonNull final Runnable runnable, long delayMilis) {
        if (isUiThread()) {
            runnable.run();
        } else {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            mainHandler.postDelayed(runnable, delayMilis);
        }
    }

    // On the UI thread the runnable runs inline and null is returned instead of its result. From
    // any other thread the caller blocks, polling every 100 ms until the wrapped runnable reports
    // it finished, so this must never be called while the UI thread is waiting on the caller.
    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable, @NonNull Activity activity) throws Exception {
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        StateRunnable r = new StateRunnable(runnable);
        activity.runOnUiThread(r);

        while (!r.isFinished())
            Thread.sleep(100);

        // An exception captured while running on the UI thread is rethrown here on the calling
        // thread, so the caller sees it as if the work had run locally.
        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    // Same contract as the Activity variant, but posts through the view's handler.
    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable, @NonNull View view) throws Exception {
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        StateRunnable r = new StateRunnable(runnable);
        view.post(r);

        while (!r.isFinished())
            Thread.sleep(100);

        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    // Same contract as the Activity variant, but posts to the main looper directly, so it works
    // without any Activity or View.
    public static <T> T runOnUiThreadAndWait(@NonNull final RunnableWithException runnable) throws Exception {
        if (isUiThread()) {
            runnable.run();
            return null;
        }
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

        StateRunnable r = new StateRunnable(runnable);
        mainHandler.post(r);

        while (!r.isFinished())
            Thread.sleep(100);

        Exception e = r.getException();
        if (null != e)
            throw e;

        //noinspection unchecked
        return (T) runnable.getResult();
    }

    // The context is cached after the first successful lookup. It is fetched by reflection from
    // the static getContext method so this class needs no compile-time dependency on that class.
    // Any failure is printed and null is returned.
    @Nullable
    public static Context getApplicationContext() {
        if (null != appContext)
            return appContext;

        try {
            // This branch is reached only when the method was found but an earlier call returned
            // null. In that case it is invoked again on every call, and the result is not cached.
            if (null != getApplicationContextMethod)
                return (Context) getApplicationContextMethod.invoke(null);

            if (null == cXoneApp)
                cXoneApp = Class.forName("com.pelvera.android.framework.xoneApp");

            getApplicationContextMethod = cXoneApp.getDeclaredMethod("getContext");
            appContext = (Context) getApplicationContextMethod.invoke(null);
            return Utils.appContext;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Given an event that occurs a target (Table, Wiget, ...) events can be throw any thread so
     * we must do it safe to avoid concurrent access problems. This method allow us to use
     * event->target as key for a map
     */
    @NonNull
    public static String generateEventKey(String target, String event) {
        // For example, target "table" and event "onclick" give "table_$_onclick". The separator
        // keeps the two parts apart in the key.
        return target + "_$_" + event;
    }

    @NonNull
    public static String getOneFromMultipleValues(@Nullable String values) {
        return getOneFromMultipleValues(values, ";");
    }

    // The delimiter goes to String.split, so it is read as a regular expression. A null or empty
    // delimiter falls back to ";". For example, "a;b;c" gives "a", ";b" gives "" and ";;" gives ""
    // because split drops all trailing empty strings and leaves no elements.
    @NonNull
    public static String getOneFromMultipleValues(@Nullable String values, @Nullable String delimiter) {
        try {
            if (TextUtils.isEmpty(values))
                return "";

            if (TextUtils.isEmpty(delimiter))
                delimiter = ";";

            String[] src = values.split(delimiter);
            if (src.length == 0)
                return "";

            return src[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void doSignatureCheck(@NonNull Context context,
                                        @NonNull String signatureToCheck) {
        if (!isSignatureValid(context, signatureToCheck))
            throw new SecurityException("Signature verification failed");
    }

    public static boolean isSignatureValid(@NonNull Context context,
                                           @NonNull String signatureToCheck) {
        return isSignatureValid(context.getPackageManager(), context.getPackageName(), signatureToCheck);
    }

    // The third argument is looked up as a package name, not compared as a raw signature string.
    // Every signature of that package must also be among the signatures of packageName. A mismatch
    // throws SecurityException instead of returning false, so true is the only value ever
    // returned.
    public static boolean isSignatureValid(@NonNull PackageManager pm,
                                           @NonNull String packageName,
                                           @NonNull String signatureToCheck) {
        ArrayList<String> originalSignature = getSignatureArray(pm, signatureToCheck);
        ArrayList<String> generatedSignature = getSignatureArray(pm, packageName);

        for (String o : originalSignature)
            if (!generatedSignature.contains(o))
                throw new SecurityException("Signature is invalid");

        return true;
    }

    // Each signature is converted to its hex character form. An unknown package name is rethrown
    // as an unchecked RuntimeException, so callers get no empty list for a missing package.
    @SuppressLint("PackageManagerGetSignatures")
    @NonNull
    public static ArrayList<String> getSignatureArray(@NonNull PackageManager pm,
                                                      @NonNull String packageName) {
        try {
            Signature[] sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            ArrayList<String> retVal = new ArrayList<>(sigs.length);
            for (Signature sig : sigs)
                retVal.add(new String(sig.toChars()));

            return retVal;
        } catch (PackageManager.NameNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    // The destination is overwritten, not appended to. IOExceptions, including a failed open of
    // the asset, are wrapped in RuntimeException. Both streams are closed in every case, output
    // first.
    public static void copyAssetFile(@NonNull AssetManager assetManager,
                                     @NonNull String source,
                                     @NonNull File destination) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assetManager.open(source);
            out = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);

            // These checks run after the copy, so a path that could not be written as a regular
            // file is reported even when every write call succeeded.
            if (!destination.exists())
                throw new IOException("copyAssetFile(): Cannot copy file " + destination.getAbsolutePath());

            if (!destination.isFile())
                throw new IOException("copyAssetFile(): " + destination.getAbsolutePath() + " is not a file");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            closeSafely(out, in);
        }
    }

    @SuppressWarnings("unused")
    public static void showFlags(Intent intent) {
        try {
            Class c = Intent.class;
            for (Field f : c.getDeclaredFields()) {
                String name = f.getName();
                if (name.startsWith("FLAG_")) {
                    int value = f.getInt(null);
                    if ((value & intent.getFlags()) != 0)
                        DebugLog("XoneAndroidFramework", "Flag name: " + name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Traces are separated by a blank line. A null or empty list gives "".
    public static String getThrowableStackTrace(ArrayList<Throwable> throwables) {
        String retVal = "";

        if (null != throwables && throwables.size() > 0) {
            StringWriter stringWriter = null;
            PrintWriter printWriter = null;

            try {
                stringWriter = new StringWriter();
                printWriter = new PrintWriter(stringWriter);
                for (Throwable t : throwables) {
                    t.printStackTrace(printWriter);
                    printWriter.append('\n');
                }
                retVal = stringWriter.toString();
            } finally {
                closeSafely(printWriter, stringWriter);
            }
        }
        return retVal;
    }

    public static String getThrowableStackTrace(@NonNull Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;

        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            return stringWriter.toString();
        } finally {
            closeSafely(printWriter, stringWriter);
        }
    }

    // The output starts with a newline. A throwable or cause with an empty stack array contributes
    // no header or frames, but its causes are still walked. For example, an IOException caused by
    // an EOFException prints the IOException frames, then "Caused by:", then the EOFException
    // frames.
    public static String getThrowableFullStackTrace (@NonNull Throwable e) {
        if( null == e)
            return "";

        StringWriter sw = new StringWriter();
        sw.write('\n');

        StackTraceElement[] stackArray = e.getStackTrace();
        if( null != stackArray && stackArray.length > 0 ) {
            sw.write(e.getClass() + ": " + e.getMessage());
            sw.write('\n');

            for( StackTraceElement se : stackArray ) {
                sw.write("    at " + se.getClassName()+"."+se.getMethodName()+"("+se.getFileName()+":"+se.getLineNumber()+")");
                sw.write('\n');
            }
        }

        Throwable t = e.getCause();
        while( null != t ) {
            stackArray = t.getStackTrace();
            if( null != stackArray && stackArray.length > 0 ) {
                sw.write("Caused by:");
                sw.write('\n');
                sw.write(t.getClass() + ": " + t.getMessage());
                sw.write('\n');

                for( StackTraceElement se : stackArray ) {
                    sw.write("    at " + se.getClassName()+"."+se.getMethodName()+"("+se.getFileName()+":"+se.getLineNumber()+")");
                    sw.write('\n');
                }
            }
            t = t.getCause();
        }
        return sw.toString();
    }

    public static void printFullStackTrace (@NonNull Throwable e) {
        if( null == e )
            return;

        String stackTrace = getThrowableFullStackTrace(e);
        if( TextUtils.isEmpty(stackTrace))
            return;

        System.err.print(stackTrace);
    }

    // For example, an IOException with message "disk full" gives "IOException(): disk full". With
    // no message only the simple class name is returned.
    public static String getThrowableMessage(@Nullable Throwable e) {
        if (null == e)
            return "";

        String retVal = e.getClass().getSimpleName();
        String exMsg = e.getMessage();
        if (!TextUtils.isEmpty(exMsg))
            retVal += "(): " + exMsg;
        return retVal;
    }

    // Below API 16 an object holding only an "Error" key is returned, so callers must not assume
    // PSS, PRIV and SHARED exist. The values are those reported by Debug.MemoryInfo for this
    // process alone.
    public static JSONObject getProcessRamSize(@NonNull Context context) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new JSONObject().put("Error", "Android version not supported");
        }
        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfoArray = activityManager
                .getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        int PSS = memInfoArray[0].getTotalPss();
        int PRIV = memInfoArray[0].getTotalPrivateDirty();
        int SHARED = memInfoArray[0].getTotalSharedDirty();

        return new JSONObject()
                .put("PSS", PSS)
                .put("PRIV", PRIV)
                .put("SHARED", SHARED);
    }

    @NonNull
    public static JSONObject getProcessRamStack(Context context) throws JSONException {
        final JSONObject retVal = new JSONObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            retVal.put("Error", "Android version not supported");
            return retVal;
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);

        long nativeHeapSize = activityManager.getMemoryClass();
        Debug.MemoryInfo[] memInfoArray = activityManager
                .getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        int PSS = memInfoArray[0].getTotalPss();
        int PRIV = memInfoArray[0].getTotalPrivateDirty();
        int SHARED = memInfoArray[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long freeMemory = runtime.freeMemory();

        retVal.put("TOTAL", maxMemory);
        retVal.put("MAX", nativeHeapSize);
        retVal.put("USED", usedMemory);
        retVal.put("FREE", freeMemory);

        return retVal;
    }

    // Missing keys, as in the pre-API-16 error object, are read through JsonUtils.SafeGetLong
    // before formatting.
    @NonNull
    public static String formatMemoryResponse(Context context, String title) throws JSONException {
        JSONObject memoryMonitoring = getProcessRamStack(context);
        return title + "\r\n" +
                String.format("%s%12s%12s", "MAX", "USED", "FREE") +
                "\r\n" +
                String.format("%s%12s%12s",
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "MAX")),  //max
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "USED")), //used
                        Formatter.formatShortFileSize(context, JsonUtils.SafeGetLong(memoryMonitoring, "FREE"))  //free
                );
    }

    // "0" is shown for any key missing from the size object.
    @NonNull
    public static String formatMemoryResponseSize(Context context, String title) throws JSONException {
        JSONObject memoryMonitoring = getProcessRamSize(context);
        return title + "\r\n" +
                String.format("%s%12s%12s", "PSS", "PRIV", "SHARED") +
                "\r\n" +
                String.format("%s%12s%12s",
                        JsonUtils.SafeGetString(memoryMonitoring, "PSS", "0"),
                        JsonUtils.SafeGetString(memoryMonitoring, "PRIV", "0"),
                        JsonUtils.SafeGetString(memoryMonitoring, "SHARED", "0")
                );
    }

    public static CharSequence SafeGetText(TextView view) {
        return SafeGetText(view, null);
    }

    // An empty text is treated like a null view, and both return defaultValue.
    public static CharSequence SafeGetText(TextView view, CharSequence defaultValue) {
        if( null == view )
            return defaultValue;

        CharSequence value = view.getText();
        if(TextUtils.isEmpty(value))
            return defaultValue;

        return value;
    }

    public static void setCompilationFlavor( @NonNull  String flavor ) {
        sCompilationFlavor = flavor;
    }

    @NonNull
    public static String getCompilationFlavor() {
        // An unset or empty flavor is reported as "", never null.
        if (TextUtils.isEmpty(sCompilationFlavor))
            return "";

        return sCompilationFlavor;
    }

    // This is an exact, case-sensitive match. An unset flavor counts as false.
    public static boolean isPlayStoreDeveloperVersion() {
        if (TextUtils.isEmpty(sCompilationFlavor))
            return false;

        return sCompilationFlavor.equals( "playStoreDeveloper" );
    }

    public static void setBuildType( @NonNull  String buildType ) {
        sBuildType = buildType;
    }

    @NonNull
    public static String getBuildType() {
        // An unset or empty build type is reported as "", never null.
        if (TextUtils.isEmpty(sBuildType))
            return "";

        return sBuildType;
    }

    @NonNull
    public static StringBuilder readFile     (@NonNull String fileName, @NonNull String charsetName    ) throws IOException {
        return readFile     (new File(fileName), charsetName);
    }
    @NonNull
    public static byte[]        readFileToByteArray(@NonNull String pathName                            ) throws IOException {
        return readFileToByteArray(new File(pathName));
    }
    // The buffer is sized from file.length() cast to int, and the file is read with a single read
    // call. An empty file gives a zero-length buffer; read then returns 0, not -1, so an empty
    // array comes back without an exception.
    @NonNull
    public static byte[]        readFileToByteArray(@NonNull File file                                  ) throws IOException {
        byte[] bytes = new byte[(int) file.length()];

        FileInputStream in  = null;
        try {
            in = new FileInputStream(file);
            if (in.read(bytes) == -1)
                throw new IOException( "EOF reached while trying to read the whole file" );
        } finally {
            closeSafely(in);
        }

        return bytes;
    }

    // Any line terminator in the input becomes '\n', and one is appended after every line
    // including the last. For example, "a\r\nb" comes back as "a\nb\n".
    @NonNull
    public static StringBuilder readFile     (@NonNull File fileName, @NonNull String charsetName    ) throws IOException {
        StringBuilder sb = new StringBuilder();
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            inputStream = new FileInputStream(fileName);
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
            reader = new BufferedReader(inputStreamReader);

            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
        } finally {
            closeSafely(reader, inputStreamReader, inputStream);
        }
        return sb;
    }

    @NonNull
    @SuppressWarnings("unused")
    public static String readInputStreamToString(@NonNull InputStream inputStream) throws IOException {
        return readInputStreamToString(inputStream, "UTF-8");
    }

    // The buffer is sized from available() and filled with a single read. The stream is always
    // closed here, so the caller gives up ownership of it. When available() is 0 the read returns
    // 0 and an empty string comes back.
    @NonNull
    public static String readInputStreamToString(@NonNull InputStream inputStream,
                                                 @NonNull String charset) throws IOException {
        try {
            byte[] buffer = new byte[inputStream.available()];
            if( inputStream.read(buffer) == -1)
                throw new IOException( "EOF reached while trying to read the whole input stream" );

            return new String(buffer, charset);
        } finally {
            closeSafely(inputStream);
        }
    }

    // Write failures are only printed, so the caller cannot tell whether the file was written.
    public static void writeFileSafe(byte[] bytes, String fileName) {
        try {
            writeFile(bytes, new File(fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void writeFile(byte[] bytes, String pathname) throws IOException {
        writeFile(bytes, new File(pathname));
    }

}
