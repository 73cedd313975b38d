/*
 * Receives the result of an asynchronous HTTP download saved to a file and passes it to optional
 * JavaScript functions run through XOneJavascript. onConnect clears the finished flag, and
 * onProgress reports rising whole percentages. onCompleted takes one of two paths. On an
 * exception, a non-200 status or a Content-Type mismatch, it deletes the file and reports an
 * error. Otherwise it hands the file to the success path, which may unzip it first. The finished
 * flag is set in a finally block, so isFinished turns true once onCompleted has run, even if an
 * error callback throws.
 */
package com.pelvera.android.script.callbacks;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;

import java.io.File;

import org.mozilla.javascript.Function;

public class DownloadFileCallback extends AsyncHttpClient.FileCallback {
    @Nullable
    private final Function jsOnSuccess;

    @Nullable
    private final Function jsOnProgress;

    @Nullable
    private final Function jsOnError;

    /**
     * Exact Content-Type a 200 response must carry; null or empty turns the check off.
     */
    private final String sAcceptedMimeType;

    /**
     * When true, Utils.unzipFile runs on the downloaded file before the success function receives
     * its path.
     */
    private final boolean bUnzip;

    /**
     * Cleared in onConnect and set at the end of onCompleted; callers poll it through isFinished.
     */
    private boolean bFinished;

    /**
     * Last whole percentage passed to the progress function; it starts at 0.
     */
    private int nPercent;

    /**
     * Progress-only form: success and error functions are null and no unzip happens, so only
     * progress reaches the script.
     */
    public DownloadFileCallback(final String sAcceptedMimeType, @NonNull final Function jsOnProgress) {
        this.sAcceptedMimeType = sAcceptedMimeType;

        this.jsOnSuccess = null;
        this.jsOnProgress = jsOnProgress;
        this.jsOnError = null;
        this.bUnzip = false;
    }

    public DownloadFileCallback(final String sAcceptedMimeType, @Nullable final Function jsOnSuccess, @Nullable final Function jsOnProgress, @Nullable final Function jsOnError, final boolean bUnzip) {
        this.sAcceptedMimeType = sAcceptedMimeType;

        this.jsOnSuccess = jsOnSuccess;
        this.jsOnProgress = jsOnProgress;
        this.jsOnError = jsOnError;
        this.bUnzip = bUnzip;
    }

    @Override
    public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
        try {
            // A transport failure removes any partial file and reports code 0 with the exception's
            // message.
            if (e != null) {
                e.printStackTrace();

                if(result != null && result.exists()) {
                    if (!result.delete()) {
                        DebugLog("Cannot delete file " + result.getAbsolutePath() + "!");
                    }
                }

                invokeOnError(0, Utils.getThrowableMessage(e));
            }
            else {
                int nResponseCode;
                if(source != null) {
                    nResponseCode = source.code();
                }
                else {
                    // A missing response gets -1, which is not 200 and so is handled as an HTTP
                    // error.
                    nResponseCode  = -1;
                }

                if (nResponseCode == 200) {
                    if (TextUtils.isEmpty(sAcceptedMimeType)) {
                        invokeOnSuccess(result);
                    } else {
                        final String sResponseMimeType = source.headers().get("Content-Type");
                        if(TextUtils.isEmpty(sResponseMimeType)) {
                            DebugLog("Error, server didn't return Content-Type header in the response, skipping mime type check");
                            invokeOnSuccess(result);
                        }
                        else {
                            // compareTo needs the whole header string to match exactly, so a
                            // header with extra parameters after the type counts as a mismatch.
                            if (sResponseMimeType.compareTo(sAcceptedMimeType) != 0) {
                                DebugLog("Mime type doesn't match the accepted one, deleting file");
                                if (result != null) {
                                    if (result.exists()) {
                                        if (!result.delete()) {
                                            DebugLog("Error, cannot delete file " + result.getAbsolutePath());
                                        }
                                    } else {
                                        DebugLog("Error, cannot delete file " + result.getAbsolutePath() + ", file doesn`t exist");
                                    }
                                }
                                // A mime mismatch is reported with code -1, after the file has
                                // been removed.
                                invokeOnError(-1, "Mime type " + sResponseMimeType + " doesn't match the accepted one " + sAcceptedMimeType);
                            }
                            else {
                                invokeOnSuccess(result);
                            }
                        }
                    }
                }
                else {
                    DebugLog("Error, HTTP status code " + nResponseCode);
                    if (result.exists() && !result.delete()) {
                        DebugLog("Cannot delete file " + result.getAbsolutePath() + "!");
                    }

                    // The status code goes to the script together with its standard reason text.
                    invokeOnError(nResponseCode, HttpStatusCodes.getStatusText(nResponseCode));
                }
            }
        }
        finally {
            bFinished = true;
        }
    }

    /**
     * An unzip failure, or an exception thrown by the success function, is turned into an error
     * callback with code -1 and the exception's message.
     */
    private void invokeOnSuccess(final File f) {
        try {
            if (bUnzip) {
                Utils.unzipFile(f);
            }

            invokeCallback(jsOnSuccess, f.getAbsolutePath());
        } catch(Exception e) {
            e.printStackTrace();
            invokeOnError(-1, Utils.getThrowableMessage(e));
        }
    }

    private void invokeOnProgress(final int nPercent) {
        invokeCallback(jsOnProgress, nPercent);
    }

    private void invokeOnError(final int nCode, final String sMessage) {
        invokeCallback(jsOnError, nCode, sMessage);
    }

    /**
     * A null function is skipped, so any of the three script callbacks may be left out.
     */
    private void invokeCallback(@Nullable final Function jsCallback, @Nullable final Object... params) {
        if(jsCallback == null) {
            return;
        }

        XOneJavascript.run(jsCallback, params);
    }

    @Override
    public void onConnect(AsyncHttpResponse response) {
        bFinished = false;
    }

    @Override
    public void onProgress(AsyncHttpResponse source, long downloaded, long total) {
        if(jsOnProgress == null) {
            return;
        }

        // Example: 512 of 2048 bytes gives 25.0; if 24 was stored, 25 is stored and reported, and
        // a later call still at 25.0 is not above 25, so it is skipped.
        final double dPercent = ((double)downloaded / (double)total) * 100d;
        if(dPercent > nPercent) {
            nPercent = (int) dPercent;
            invokeOnProgress(nPercent);
        }
    }

    public boolean isFinished() {
        return bFinished;
    }

    private static void DebugLog(final CharSequence sMessage) {
        Utils.DebugLog("XoneAndroidFramework", sMessage);
    }
}
