/*
 * Builds a bug report and uploads it to a log server. The report holds device info, an optional
 * error message and stack trace, a logcat dump and, when a view is still reachable, a screenshot
 * of that view. These are zipped under the app's files directory and sent as a multipart POST. As
 * an AsyncTask, doInBackground runs sendBugReportSync and onPostExecute shows the outcome as a
 * notification; callers may instead call sendBugReportSync directly and report the boolean through
 * the toast or log helpers. On the UI thread the StrictMode policy is relaxed for the upload and
 * put back in the finally block.
 */
package com.pelvera.android.bugreporter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import xone.utils.ByteArrayBuffer;

/**
 * Takes no parameters and reports no progress; the Boolean result is true only when the server
 * answers HTTP 200.
 */
public class SendBugReportTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SendBugReportTask";
    /**
     * Success and failure notifications both use this one ID.
     */
    private static final int SEND_BUG_REPORT_NOTIFICATION_ID = 3000;
    /**
     * Used in both the Content-Type header and the body delimiters, so the two always match.
     */
    private static final String BOUNDARY = "*****";
    private static final String TWO_HYPENS = "--";

    private final CharSequence sErrorMessage;
    private final CharSequence sStackTrace;
    private final String sLogServerUrl;

    @NonNull
    private final BasicInfo basicInfo;

    /**
     * Holds only the application context taken in the constructor, which is why the lint warning
     * is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context appContext;

    /**
     * The view is held weakly; once it has been collected, getRootView returns null and no
     * screenshot is taken.
     */
    private final WeakReference<View> rootViewReference;

    /**
     * Set only when sendBugReportSync runs on the UI thread; the finally block restores it.
     */
    private Object oldThreadPolicy;

    public SendBugReportTask(@NonNull Context context, @NonNull String stackTrace) {
        this(context, null, null, stackTrace);
    }

    public SendBugReportTask(@NonNull IXoneAndroidApp app, @Nullable String errorMessage, @Nullable String stackTrace) {
        this((Context) app, null, errorMessage, stackTrace);
    }

    /**
     * The view is wrapped even when null; getRootView then returns null.
     */
    public SendBugReportTask(@NonNull IXoneAndroidApp app, @Nullable View view, @Nullable CharSequence errorMessage, @Nullable CharSequence stackTrace) {
        this((Context) app, new WeakReference<>(view), errorMessage, stackTrace);
    }

    /**
     * BasicInfo gets the context as passed, but only its application context is stored. The server
     * URL is read from resources once, here.
     */
    public SendBugReportTask(@NonNull Context context, @Nullable WeakReference<View> rootViewReference, @Nullable CharSequence errorMessage, @Nullable CharSequence stackTrace) {
        Context appContext = context.getApplicationContext();

        this.appContext = appContext;
        this.rootViewReference = rootViewReference;
        this.sErrorMessage = errorMessage;
        this.sStackTrace = stackTrace;
        basicInfo = new BasicInfo(context);
        sLogServerUrl = getString(R.string.default_log_server_url);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Names the worker thread.
        Thread.currentThread().setName(TAG);

        return sendBugReportSync();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread with the result from doInBackground.
        doShowResultNotification(result);
    }

    public boolean sendBugReportSync() {
        // Off the UI thread StrictMode is left alone. On it, the builder copies the current
        // policy, so only network access is added and other settings are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Utils.isUiThread()) {
            oldThreadPolicy = StrictMode.getThreadPolicy();
            StrictMode.ThreadPolicy.Builder threadPolicyBuilder;
            if (oldThreadPolicy instanceof android.os.StrictMode.ThreadPolicy) {
                threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder((android.os.StrictMode.ThreadPolicy) oldThreadPolicy);
            } else {
                threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();
            }
            threadPolicyBuilder.permitNetwork();
            StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        }

        // "-d" dumps the current log buffer and exits; "-v time" prefixes each line with its
        // timestamp.
        String[] cmd = new String[]{"logcat", "-d", "-v", "time"};
        Process process;
        InputStream inputStream = null;
        HttpURLConnection httpClient = null;

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataOutputStream dos = null;

        try {
            final URL logServerUrl = getLogServerUrl();
            final File logDir = getTempDirectory();

            final File logFile = new File(logDir, "log.txt");
            final File screenShotFile = new File(logDir, "screenshot.png");
            final File zippedFile = getZippedFilePath();

            // Screenshot failures are only printed, so the report is still sent without the image.
            View rootView = getRootView();
            if (null != rootView) {
                try {
                    Utils.takeScreenshotFromView(rootView, screenShotFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Dump the current logcat contents
            process = Runtime.getRuntime().exec(cmd);
            inputStream = process.getInputStream();

            int maxToUse = Math.min(inputStream.available(), (64 * 1024));
            StringBuilder log = new StringBuilder();
            // The text is laid out as device info, a blank line, an exception section and a stack
            // trace section (each only if non-empty), then the raw logcat output.
            log.append(basicInfo.toString());
            log.append("\r\n");
            log.append("\r\n");

            if (!TextUtils.isEmpty(sErrorMessage)) {
                log.append("----------- EXCEPTION MESSAGE -----------");
                log.append("\r\n");
                log.append(sErrorMessage);
                log.append("\r\n");
                log.append("\r\n");
            }

            if (!TextUtils.isEmpty(sStackTrace)) {
                log.append("----------- FULL STACK TRACE -----------");
                log.append("\r\n");
                log.append(sStackTrace);
                log.append("\r\n");
                log.append("\r\n");
            }

            if (maxToUse >= 0) {
                byte[] buffer = new byte[65536];
                // Reads logcat in chunks of up to 64 KiB and pauses 100 ms after each one. It
                // stops when read returns 0 or -1, or when no bytes are ready after the pause, so
                // only output produced by then is kept.
                for (int readBytes = inputStream.read(buffer, 0, buffer.length);
                     readBytes > 0;
                     readBytes = inputStream.read(buffer, 0, buffer.length)) {
                    log.append(new String(buffer, 0, readBytes));
                    // Pausa entre lecturas
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (inputStream.available() == 0)
                        break;
                    buffer = new byte[65536]; // new buffer
                }
            }

            // Replaces any log.txt left by an earlier run.
            FileWriter fileWriter = new FileWriter(logFile);
            try {
                fileWriter.write(log.toString());
                fileWriter.flush();
            } finally {
                Utils.closeSafely(fileWriter);
            }

            try {
                // Only files that exist at this point go into the zip.
                ArrayList<File> files = new ArrayList<>();
                if (logFile.exists())
                    files.add(logFile);
                if (screenShotFile.exists())
                    files.add(screenShotFile);
                Utils.zipFiles(zippedFile, files);

                // Any failure while zipping or uploading is caught below and returns false. The
                // outer finally still closes streams and restores the thread policy.
                httpClient = (HttpURLConnection) logServerUrl.openConnection();
                httpClient.setDoInput(true);
                httpClient.setDoOutput(true);
                httpClient.setUseCaches(false);
                // Use a post method.
                httpClient.setRequestMethod("POST");
                httpClient.setRequestProperty("Connection", "Keep-Alive");
                httpClient.setRequestProperty("Accept-Encoding", "");
                // The multipart body is one boundary line, a part header naming field
                // "uploadedfile" with the zip name prefixed by "/", a blank line and the raw zip
                // bytes. It ends with CRLF and a closing boundary followed by "--".
                httpClient.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
                dos = new DataOutputStream(httpClient.getOutputStream());
                dos.writeBytes(TWO_HYPENS + BOUNDARY + "\r\n");

                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + "/" + zippedFile.getName() + "\"" + "\r\n");
                dos.writeBytes("\r\n");

                // create a buffer of maximum size
                fis = new FileInputStream(zippedFile);
                bis = new BufferedInputStream(fis);
                // A 128 KiB buffer; its backing array is filled directly by each read.
                ByteArrayBuffer buf = new ByteArrayBuffer(2 * 64 * 1024); // 64K * 2
                byte[] bytes = buf.buffer();

                int length = -1;
                while ((length = bis.read(bytes)) > 0) {
                    if (length > 0) {
                        dos.write(bytes, 0, length);
                    }
                }
                Thread.sleep(100);

                // send multipart form data necesssary after file data...
                dos.writeBytes("\r\n");
                dos.writeBytes(TWO_HYPENS + BOUNDARY + TWO_HYPENS + "\r\n");

                dos.flush();

                // Read Server Response
                int responseCode = httpClient.getResponseCode();
                String responseMsg = httpClient.getResponseMessage();
                // Only 200 counts as success; any other code, including other 2xx codes, returns
                // false.
                boolean bOk = (responseCode == HttpURLConnection.HTTP_OK);

                if (bOk) {
                    final String sServerResponse;
                    // The body is read in full only to log it; its content does not change the
                    // result.
                    InputStream httpInputStream = httpClient.getInputStream();
                    try {
                        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
                        byte[] buff = new byte[255];
                        int readCount = -1;
                        while (-1 != (readCount = httpInputStream.read(buff))) {
                            byteArrayBuffer.append(buff, 0, readCount);
                        }
                        sServerResponse = byteArrayBuffer.toString();
                        if (!TextUtils.isEmpty(sServerResponse)) {
                            DebugLog("Response: " + sServerResponse);
                        }
                    } finally {
                        Utils.closeSafely(httpInputStream);
                    }

                } else {
                    // On failure, the status code, the reason phrase and the error-stream body are
                    // combined into one log message, skipping empty parts.
                    String sErrorResponse = getErrorMessage(httpClient);

                    StringBuilder strMsg = new StringBuilder();
                    strMsg.append("HTTP status code: ");
                    strMsg.append(responseCode);
                    if (!TextUtils.isEmpty(responseMsg)) {
                        strMsg.append("\nServer response: ");
                        strMsg.append(responseMsg);
                    }
                    if (!TextUtils.isEmpty(sErrorResponse)) {
                        strMsg.append("\nServer error message: ");
                        strMsg.append(sErrorResponse);
                    }

                    DebugLog(strMsg);

                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // Reached only after a 200 response.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every return path, including the early returns from the inner try.
            Utils.closeSafely(inputStream, dos, bis, fis);
            Utils.disconnectSafely(httpClient);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                    && oldThreadPolicy instanceof android.os.StrictMode.ThreadPolicy) {
                StrictMode.setThreadPolicy((android.os.StrictMode.ThreadPolicy) oldThreadPolicy);
            }
        }
    }

    /**
     * Below Android M, and for any scheme other than http, the configured URL is used as is.
     * Otherwise the platform's cleartext rule decides: per host from N on, app-wide on M. When
     * cleartext is not allowed the URL is rewritten to https.
     */
    private URL getLogServerUrl() throws MalformedURLException {
        URL logServerUrl = new URL(sLogServerUrl);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return logServerUrl;
        }

        final String sProtocol = logServerUrl.getProtocol();
        if (TextUtils.isEmpty(sProtocol)
                || sProtocol.compareToIgnoreCase("http") != 0) {
            return logServerUrl;
        }

        NetworkSecurityPolicy sec = NetworkSecurityPolicy.getInstance();
        if (null == sec) {
            return logServerUrl;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return sec.isCleartextTrafficPermitted(logServerUrl.getHost())
                    ? logServerUrl
                    : toSsl(logServerUrl);
        } else {
            return sec.isCleartextTrafficPermitted()
                    ? logServerUrl
                    : toSsl(logServerUrl);
        }
    }

    private URL toSsl(@NonNull URL logServerUrl) throws MalformedURLException {
        String strUrl = logServerUrl.toString();
        return new URL(strUrl.replaceFirst("http", "https"));
    }

    /**
     * Both outcomes post to the "XOneAndroidFrameworkLowPriority" channel with the same ID; only
     * the title and text resources differ.
     */
    public void doShowResultNotification(boolean ok) {
        if (ok) {
            Utils.showNotification(getContext(),
                    "XOneAndroidFrameworkLowPriority",
                    SEND_BUG_REPORT_NOTIFICATION_ID,
                    getString(R.string.message),
                    getString(R.string.bug_report_successfully_sent),
                    R.drawable.iconfornotifications);
        } else {
            Utils.showNotification(getContext(),
                    "XOneAndroidFrameworkLowPriority",
                    SEND_BUG_REPORT_NOTIFICATION_ID,
                    getString(R.string.error),
                    getString(R.string.bug_report_error_sending),
                    R.drawable.iconfornotifications);
        }
    }

    /**
     * Another way to report the boolean from sendBugReportSync; this class itself never calls it.
     */
    public void doShowResultToast(boolean ok) {
        if (ok) {
            Utils.showToast(getContext(), R.string.bug_report_successfully_sent);
        } else {
            Utils.showToast(getContext(), R.string.bug_report_error_sending);
        }
    }

    /**
     * Writes the outcome to the debug log under the framework tag.
     */
    public void doLogResult(boolean ok) {
        if (ok) {
            Utils.DebugLog("XoneAndroidFramework", getString(R.string.bug_report_successfully_sent));
        } else {
            Utils.DebugLog("XoneAndroidFramework", getString(R.string.bug_report_error_sending));
        }
    }

    @NonNull
    private File getZippedFilePath() throws IOException {
        Context context = getContext();

        StringBuilder fileName = new StringBuilder("framework_");
        // The device ID is added only when READ_PHONE_STATE is granted.
        if (PermissionManager.isPermissionGrantedFullCheck(context, "android.permission.READ_PHONE_STATE")) {
            fileName.append(Utils.getDeviceId(getContext()))
                    .append('_');
        }

        // The context here is the application context, so the app name is added only when the
        // Application object implements IXoneAndroidApp.
        if (context instanceof IXoneAndroidApp) {
            IXoneAndroidApp xoneAndroidApp = (IXoneAndroidApp) context;
            String sAppName = xoneAndroidApp.getAppName();
            if (!TextUtils.isEmpty(sAppName)) {
                fileName.append(sAppName).append('_');
            }
        }
        fileName.append(System.currentTimeMillis())
                .append(".zip");

        return new File(getTempDirectory(), fileName.toString());
    }

    @NonNull
    private Context getContext() {
        return appContext;
    }

    @Nullable
    private View getRootView() {
        // Null when no reference was given or the view has been collected.
        return null == rootViewReference ? null : rootViewReference.get();
    }

    @NonNull
    private String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * The tempLogs folder under the app's files directory is created on demand. If it cannot be
     * made, the IOException ends the upload attempt and sendBugReportSync returns false.
     */
    private File getTempDirectory() throws IOException {
        final File tempDir = new File(appContext.getFilesDir(), "tempLogs");
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs())
                throw new IOException("Cannot create temporary directory" + tempDir.getAbsolutePath());
        }

        return tempDir;
    }

    @NonNull
    private String getErrorMessage(@Nullable HttpURLConnection httpClient) {
        if (null == httpClient) {
            return "";
        }

        InputStream inputStream = null;
        try {
            inputStream = httpClient.getErrorStream();
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            byte[] buff = new byte[255];
            int readCount = -1;
            while (-1 != (readCount = inputStream.read(buff))) {
                byteArrayBuffer.append(buff, 0, readCount);
            }
            String sServerResponse = byteArrayBuffer.toString();
            if (!TextUtils.isEmpty(sServerResponse)) {
                DebugLog("Response: " + sServerResponse);
            }

            return byteArrayBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Sends every message from this class under the "XoneAndroidFramework" tag.
     */
    private void DebugLog(@NonNull CharSequence message) {
        Utils.DebugLog("XoneAndroidFramework", message);
    }
}
