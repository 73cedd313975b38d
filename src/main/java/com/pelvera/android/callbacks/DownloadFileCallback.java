/*
 * Receives the outcome of an AsyncHttpClient file download and deletes the downloaded file when
 * the request failed or the status was not 200. The volatile finished flag is cleared on connect
 * and set in a finally block. A thread polling isFinished therefore sees completion after success,
 * failure or an exception.
 */
package com.pelvera.android.callbacks;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.utils.Utils;

import java.io.File;

public class DownloadFileCallback extends AsyncHttpClient.FileCallback {
	private volatile boolean bFinished;

	public DownloadFileCallback() {
		bFinished = false;
	}

	@Override
	public void onCompleted(Exception e, AsyncHttpResponse source, File result) {
		try {
			if (e != null) {
				e.printStackTrace();
				deleteFile(result);
				return;
			}

			// Any other status, such as 404 or even 206, also deletes the file.
			int imageResponseCode = source.code();
			if (imageResponseCode != 200) {
				DebugLog("Error, HTTP status code " + imageResponseCode);
				deleteFile(result);
			}
		} finally {
			bFinished = true;
		}
	}

	private void deleteFile(File file) {
		if (file != null) {
			if (file.exists()) {
				if (!file.delete()) {
					DebugLog("Error, cannot delete file " + file.getAbsolutePath()
							+ " after an exception happened while downloading");
				}
			}
		}
	}

	@Override
	public void onConnect(AsyncHttpResponse response) {
		bFinished = false;
	}

	public boolean isFinished() {
		return bFinished;
	}

	private static void DebugLog(CharSequence strMsg) {
		Utils.DebugLog("XoneAndroidFramework", strMsg);
	}
}
