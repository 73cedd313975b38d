/*
 * Downloads a file from an http or https URL on a background AsyncTask while an ongoing
 * notification shows a progress bar in a custom RemoteViews layout. The constructor builds the
 * notification and its view. The optional setters must run before begin, which posts the
 * notification under a random id and starts the task. The task shares the builder, RemoteViews and
 * manager with this object, so each progress update rebuilds and re-posts the notification, and
 * the notification is removed when the task finishes.
 */
package com.pelvera.android.script.data;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import xone.utils.ByteArrayBuffer;

public class DownloadNotification {

    private final Context context;
    private final String sUrlToDownload;
    private final String sDestination;
    private final String sParentFile;

    private final NotificationManagerCompat notificationManager;
    private final NotificationCompat.Builder builder;

    private RemoteViews vRemoteViews;

    private boolean bUnzip;
    private String sTitle;
    private String sAcceptedMimeType;

    /**
     * Reports progress as a position from 0 to 100 plus an indeterminate flag, and returns any
     * caught exception instead of throwing it, so onPostExecute sees failures.
     */
    private static class DownloadFileAsyncTask extends AsyncTask<Object, Object, Exception> {
        private static final String TAG = "DownloadFileAsyncTask";

        private final RemoteViews vRemoteViews;
        private final NotificationManagerCompat notificationManager;
        private final int nNotificationId;
        private final NotificationCompat.Builder builder;
        private final String sAcceptedMimeType;

        public DownloadFileAsyncTask(
                String sAcceptedMimeType,
                RemoteViews vRemoteViews,
                NotificationManagerCompat notificationManager,
                int nNotificationId,
                NotificationCompat.Builder builder) {
            this.sAcceptedMimeType = sAcceptedMimeType;
            this.vRemoteViews = vRemoteViews;
            this.notificationManager = notificationManager;
            this.nNotificationId = nNotificationId;
            this.builder = builder;
        }

        @Override
        protected Exception doInBackground(Object... aValues) {
            FileOutputStream fos = null;
            InputStream is = null;
            HttpURLConnection urlConnection = null;
            BufferedInputStream bis = null;

            try {
                Thread.currentThread().setName(TAG);

                // Parameters arrive by position, in the order begin passes them: URL, destination
                // name, parent folder, unzip flag.
                String sUrlToDownload = (String) aValues[0];
                String sDestination = (String) aValues[1];
                String sParentFile = (String) aValues[2];
                boolean bUnzip = (boolean) aValues[3];

                // Only http and https URLs pass, which keeps the HttpURLConnection cast below
                // valid; anything else becomes an IllegalArgumentException returned to
                // onPostExecute.
                if (!sUrlToDownload.startsWith("http://") &&
                        !sUrlToDownload.startsWith("https://")) {
                    throw new IllegalArgumentException("Invalid URL");
                }

                Utils.DebugLog("XoneAndroidFramework", "Downloading file " + sUrlToDownload + " to " + sDestination + "...");

                URL url = new URL(sUrlToDownload);
                urlConnection = (HttpURLConnection) url.openConnection();
                is = urlConnection.getInputStream();
                int nResponseCode = urlConnection.getResponseCode();
                if (nResponseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Downloading file failed, http status code: " + nResponseCode);
                }

                if (!TextUtils.isEmpty(sAcceptedMimeType)) {
                    String sContentType = urlConnection.getContentType();
                    if (TextUtils.isEmpty(sContentType)) {
                        throw new IOException("Downloading file failed, response mime type is null");
                    }
                    // The match is exact, so a Content-Type carrying parameters such as a charset
                    // does not equal a bare MIME type.
                    if (sAcceptedMimeType.compareTo(sContentType) != 0) {
                        throw new IOException("Downloading file failed, response mime type is not an accepted one");
                    }
                }

                // getContentLength gives -1 when the length is unknown, and the bar is then made
                // indeterminate.
                int nFileSize = urlConnection.getContentLength();
                int nProgressPosition = 0;
                if (nFileSize != -1) {
                    publishProgress(nProgressPosition, false);
                } else {
                    // Unknown content length, show an indeterminate progress bar
                    publishProgress(nProgressPosition, true);
                }

                // With no destination name, one is guessed from the URL, the Content-Disposition
                // header and the URL's extension; a parent folder is then prefixed, e.g. parent
                // /data/files and name a.zip give /data/files/a.zip.
                if (TextUtils.isEmpty(sDestination)) {
                    sDestination = URLUtil.guessFileName(sUrlToDownload, urlConnection.getHeaderField("Content-Disposition"), MimeTypeMap.getFileExtensionFromUrl(sUrlToDownload));                }
                if (!TextUtils.isEmpty(sParentFile)) {
                    sDestination = new File(sParentFile, sDestination).getAbsolutePath();
                }

                bis = new BufferedInputStream(is);
                // The whole body is kept in memory and written to disk only after the stream ends.
                ByteArrayBuffer baf = new ByteArrayBuffer(100);
                // One progress step per hundredth of the size: 250000 bytes give a step of 2500,
                // so the bar rises by one every 2500 bytes and reaches 100. Sizes under 100 bytes
                // and the unknown size -1 both give 0, which turns these updates off.
                int nStep = nFileSize / 100;
                int nTemp = 0;
                int nCurrent;
                while ((nCurrent = bis.read()) != -1) {
                    ++nTemp;
                    baf.append((byte) nCurrent);

                    if (nStep != 0 && (nTemp % nStep) == 0) {
                        ++nProgressPosition;
                        publishProgress(nProgressPosition, false);
                    }
                }
                File destinationFile = new File(sDestination);
                File pFile = destinationFile.getParentFile();
                if (pFile != null && !pFile.isDirectory() && !pFile.mkdirs()) {
                    throw new IOException("Cannot create parent folder " + pFile.getAbsolutePath());
                }

                // An existing regular file passes the isFile check and is overwritten, because
                // FileOutputStream truncates it.
                if (destinationFile.createNewFile() || destinationFile.isFile()) {
                    fos = new FileOutputStream(destinationFile);
                } else {
                    throw new IOException("Cannot create destination dile " + destinationFile.getAbsolutePath());
                }
                fos.write(baf.toByteArray());

                if (nFileSize != -1) {
                    publishProgress(nProgressPosition, false);
                }

                Utils.DebugLog("XoneAndroidFramework", "Download OK!");

                // The file is unzipped only when the flag is set and Utils.isZippedFile accepts
                // it; otherwise just a log line is written.
                if (bUnzip) {
                    if (Utils.isZippedFile(destinationFile)) {
                        Utils.DebugLog("XoneAndroidFramework", "Unzipping file...");
                        Utils.unzipFile(destinationFile);
                        Utils.DebugLog("XoneAndroidFramework", "Unzip OK!");
                    } else {
                        Utils.DebugLog("XoneAndroidFramework", "Downloaded file is not zipped.");
                    }
                }


            } catch (Exception ex) {
                return ex;
            } finally {
                // Runs on success and on failure, so the connection and streams are released on
                // every path.
                Utils.disconnectSafely(urlConnection);
                Utils.closeSafely(fos, is, bis);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Runs on the main thread. Changing the shared RemoteViews does not refresh what is on
            // screen by itself, so the notification is rebuilt and re-posted under the same id.
            vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, (int) values[0], (boolean) values[1]);
            notificationManager.notify(nNotificationId, builder.build());

            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            notificationManager.cancel(nNotificationId);
        }

        @Override
        protected void onPostExecute(Exception ex) {
            // Errors are only printed; either way the ongoing notification is removed, and the
            // caller gets no other result.
            if (ex != null) {
                ex.printStackTrace();
            }
            notificationManager.cancel(nNotificationId);
        }
    }

    public DownloadNotification(Context context, String sUrlToDownload, String sDestination, String sParentFile) {
        this.context = context;
        this.sUrlToDownload = sUrlToDownload;
        this.sDestination = sDestination;
        this.sParentFile = sParentFile;

        this.builder = new NotificationCompat.Builder(context);
        this.notificationManager = NotificationManagerCompat.from(this.context);

        init();
    }

    /**
     * Makes the notification ongoing, with the custom layout and an empty progress bar whose
     * maximum is 100.
     */
    private void init() {
        builder.setTicker("");

        // Use the system download icon
        builder.setSmallIcon(getSystemDrawableId("stat_sys_download"));

        if (TextUtils.isEmpty(sTitle)) {
            sTitle = "Downloading...";
        }

        vRemoteViews = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);

        builder.setOngoing(true);
        builder.setContent(vRemoteViews);

        vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 0, false);
    }

    public int begin() {
        // The id is random and may be negative; it is returned so the caller can refer to this
        // notification.
        int nNotificationId = new Random().nextInt();
        Notification notification = builder.build();
        notificationManager.notify(nNotificationId, notification);

        vRemoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 75, false);


        // Setter values are read at this point, so later calls to setAcceptedMimeType or setUnzip
        // do not affect a download already running.
        new DownloadFileAsyncTask(
                sAcceptedMimeType,
                vRemoteViews,
                notificationManager,
                nNotificationId,
                builder).execute(
                    sUrlToDownload,
                    sDestination,
                    sParentFile,
                    bUnzip);

        return nNotificationId;
    }

    /**
     * Writes straight into the shared RemoteViews; the new title appears at the next notify.
     */
    public void setTitle(String sTitle) {
        this.sTitle = sTitle;
        vRemoteViews.setTextViewText(R.id.download_notification_title, this.sTitle);
    }

    public void setAcceptedMimeType(String sAcceptedMimeType) {
        this.sAcceptedMimeType = sAcceptedMimeType;
    }

    public void setUnzip(boolean bUnzip) {
        this.bUnzip = bUnzip;
    }

    // Helper method to find the android system drawables
    private static int getSystemDrawableId(String sDrawableName) {
        // getIdentifier returns 0 when the platform has no drawable with that name.
        return Resources.getSystem().getIdentifier(sDrawableName, "drawable", "android");
    }
}
