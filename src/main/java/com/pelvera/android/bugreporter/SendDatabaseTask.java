/*
 * Zips the framework's local database files from the app's data directory and uploads the archive
 * as a multipart/form-data POST to the server URL held in a string resource, then posts a
 * notification with the outcome. doInBackground does the collecting, zipping and sending off the
 * UI thread. It returns true when there is no framework directory or the server answers 200, and
 * false when any exception is raised. Its finally block closes the streams and deletes the
 * temporary zip, and onPostExecute picks the success or error texts from the result.
 */
package com.pelvera.android.bugreporter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import xone.utils.ByteArrayBuffer;

public class SendDatabaseTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SendDatabaseTask";
    private static final int SEND_BUG_REPORT_NOTIFICATION_ID = 3000;
    @SuppressLint("StaticFieldLeak")
    private final IXoneAndroidApp app;
    private final String sAppName;

    public SendDatabaseTask(@NonNull IXoneAndroidApp app, @NonNull String sAppName) {
        this.app = app;
        this.sAppName = sAppName;

        // @NonNull is not enforced at run time, so a null app or a null or empty name is rejected
        // here by throwing from the constructor.
        if (this.app == null) {
            throw new IllegalArgumentException("SendDatabaseTask(): Empty context object parameter");
        }

        if (TextUtils.isEmpty(this.sAppName)) {
            throw new IllegalArgumentException("SendDatabaseTask(): Empty application name parameter");
        }
    }

    @Override protected Boolean doInBackground(Void... params) {
        Thread.currentThread().setName(TAG);
        // Declared before the try so the finally block can close them and delete the zip; file
        // stays null if the failure comes before the zip path is built, which deleteZippedDatabase
        // ignores.
        BufferedInputStream is = null;
        DataOutputStream os = null;
        FileInputStream fis = null;
        File file = null;

        try {
            final File dataDirectory = getDataDirectory();
            // <data dir>/app_<ApplName>
            final File appDataDirectory = new File(dataDirectory, "app_" + this.sAppName);
            // With no framework directory the task reports success, so the "sent" notification
            // appears without any upload.
            if (!appDataDirectory.exists()) {
                // There are no Framework data to send
                return true;
            }

            File fileToSend = new File(appDataDirectory, "bd/gestion.db");
            File pathWAL = new File(appDataDirectory, "bd/gestion.db-shm");
            File pathSHM = new File(appDataDirectory, "bd/gestion.db-wal");

            final File pathDatabasesFolder = new File(appDataDirectory, "databases");
            final File filesFile = new File(pathDatabasesFolder, "files.db");
            final File filesFileWal = new File(pathDatabasesFolder, "files.db-shm");
            final File filesFileShm = new File(pathDatabasesFolder, "files.db-wal");

            // File.length() gives 0 for a missing file, and the megabyte figure uses integer
            // division: 5000000 bytes gives 5000000/1024 = 4882, then 4882/1024 = 4.
            DebugLog("Uncompressed file size: " + fileToSend.length() + " bytes, " + fileToSend.length()/1024/1024 + " megabytes.");

            // Only existing files are added, so the archive holds zero to six entries:
            // bd/gestion.db and databases/files.db, each with its -shm and -wal companions.
            ArrayList<File> lstFiles = new ArrayList<>();

            if (fileToSend.exists()) {
                lstFiles.add(fileToSend);
            }

            if (pathWAL.exists()) {
                lstFiles.add(pathWAL);
            }

            if (pathSHM.exists()) {
                lstFiles.add(pathSHM);
            }

            if (filesFile.exists()) {
                lstFiles.add(filesFile);
            }

            if (filesFileWal.exists()) {
                lstFiles.add(filesFileWal);
            }

            if (filesFileShm.exists()) {
                lstFiles.add(filesFileShm);
            }

            file = getZippedFilePath();
            Utils.zipFiles(file, lstFiles);

            if (!file.exists()) {
                throw new FileNotFoundException("File " + file.getAbsolutePath() + " doesn't exist");
            }

            // From here on fileToSend is the archive, so the log, the part's filename and the
            // uploaded bytes all come from the zip.
            fileToSend = file;

            DebugLog("Compressed file size: " + fileToSend.length() + " bytes, " + fileToSend.length()/1024/1024 + " megabytes.");

            final String upLoadServerUri = app.getResources().getString(R.string.default_log_server_url);
            final HttpURLConnection conn = (HttpURLConnection) (new URL(upLoadServerUri)).openConnection();

            final String lineEnd = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "*****";

            // Connect timeout of 300000 ms, which is five minutes; no read timeout is set.
            conn.setConnectTimeout(300000);
            conn.setDoInput(true); // Allow Inputs
            conn.setDoOutput(true); // Allow Outputs
            conn.setUseCaches(false); // Don't use a Cached Copy
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Parts open with "--" plus this boundary, and the body ends with "--*****--",
            // matching the lines written below.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            os = new DataOutputStream(conn.getOutputStream());

            os.writeBytes(twoHyphens + boundary + lineEnd);
            os.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=" + "\"" + "/" + fileToSend.getName() + "\"" + lineEnd);
            os.writeBytes(lineEnd);

            fis = new FileInputStream(fileToSend);

            // create a buffer of maximum size
            final int bufferSize = 128 * 1024; // 128 Kilobytes
            is = new BufferedInputStream(fis);
            int read = -1;

            // Copies the zip into the request body in chunks of up to 128 KB with a fresh buffer
            // on each pass, and stops when read returns -1 at end of stream.
            while (true) {
                final ByteArrayBuffer buffer = new ByteArrayBuffer(bufferSize);
                read = is.read(buffer.buffer());

                if (read <= 0) {
                    break;
                }

                // write byte array
                os.write(buffer.buffer(), 0, read);
            }

            Utils.closeSafely(is, fis);

            os.writeBytes(lineEnd);
            os.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode completes the request and waits for the reply; only 200 counts as
            // success, so 201 or 204 also take the error branch.
            final int ch = conn.getResponseCode();
            final String message = conn.getResponseMessage();

            if (ch == 200) {
                InputStream inputStream = conn.getInputStream();
                try {
                    final ByteArrayBuffer buffer = new ByteArrayBuffer(0);
                    final byte[] b = new byte[255];
                    int bytesRead = -1;

                    while (true) {
                        bytesRead = inputStream.read(b);

                        if (-1 == bytesRead) {
                            break;
                        }
                        buffer.append(b, 0, bytesRead);
                    }
                } finally {
                    Utils.closeSafely(inputStream);
                }
            } else {
                // Builds text such as "HTTP status code: 500\nServer response: Internal Server
                // Error"; the throw sends control to the catch so the task returns false.
                final StringBuilder sb = new StringBuilder("HTTP status code: ");
                sb.append(ch);
                if (!TextUtils.isEmpty(message)) {
                    sb.append("\nServer response: ").append(message);
                }

                DebugLog(sb);
                throw new IOException(sb.toString());
            }

            os.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        } finally {
            Utils.closeSafely(is, fis, os);
            deleteZippedDatabase(file);
        }
    }

    @NonNull
    private File getZippedFilePath() throws IOException {
        StringBuilder filename = new StringBuilder("framework_");
        filename.append(Utils.getDeviceIdForPath((Context) app)).append('_');
        if (!TextUtils.isEmpty(this.sAppName)) {
            filename.append(this.sAppName).append('_');
        }
        filename.append(System.currentTimeMillis()).append(".db.zip");
        return new File(getTempDirectory(), filename.toString());
    }

    @NonNull
    private File getDataDirectory() {
        return new File(app.getApplicationInfo().dataDir);
    }

    /**
     * Does nothing for null, a missing path, a directory or a name not ending in ".zip", so only
     * zip archives are removed; a failed delete throws RuntimeException.
     */
    public static void deleteZippedDatabase(File file) {
        if (null == file) {
            return;
        }

        if (!file.exists()) {
            return;
        }

        if (!file.isFile()) {
            return;
        }

        final String sAbsolutePath = file.getAbsolutePath();
        if (!sAbsolutePath.endsWith(".zip")) {
            return;
        }

        final boolean bResult = file.delete();
        if (!bResult) {
            throw new RuntimeException("Cannot delete file " + sAbsolutePath);
        }
    }

    @NonNull
    private File getTempDirectory() throws IOException {
        //Directorio temporalmente persistente
        final File dirPath = new File(this.app.getFilesDir(), "tempLogs");

        if (dirPath.exists())
            return dirPath;
        else if (dirPath.mkdirs())
            return dirPath;
        else
            throw new IOException("Cannot create temporary directory" + dirPath.getAbsolutePath());
    }

    /**
     * result comes from doInBackground, which returns only true or false, so unboxing it cannot
     * meet null.
     */
    @Override protected void onPostExecute(Boolean result) {
        if (result) {
            Utils.showNotification((Context) this.app, "XOneAndroidFrameworkLowPriority",
                    SEND_BUG_REPORT_NOTIFICATION_ID,
                    getString(R.string.message),
                    getString(R.string.bug_report_successfully_sent),
                    R.drawable.iconfornotifications);
        } else {
            Utils.showNotification((Context) this.app, "XOneAndroidFrameworkLowPriority",
                    SEND_BUG_REPORT_NOTIFICATION_ID,
                    getString(R.string.error),
                    getString(R.string.bug_report_error_sending),
                    R.drawable.iconfornotifications);
        }
    }

    @NonNull
    private String getString(final int resId) {
        return this.app.getResources().getString(resId);
    }

    private void DebugLog(CharSequence sb) { Utils.DebugLog("XoneAndroidFramework", sb); }
}
