/*
 * A worker thread that asks the app's GPS service for the current position and stores its text as
 * ISO-8859-1 bytes in a buffer. The owner starts it, polls isFinished, and then reads getBuffer.
 * The finished flag is set in a finally block, so it becomes true even if run returns early or
 * throws. When the app has no GPS service, the buffer stays null.
 */
package com.jaltemex.db.impl.gps;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import xone.utils.ByteArrayBuffer;

public class CGSGPSDownloadThread extends Thread {

    private static final String TAG = "CGSGPSDownloadThread";

	/**
	 * Volatile, so the polling thread sees the write made in run.
	 */
	private volatile boolean bIsFinished = false;
	private String sUrl = null;
	private ByteArrayBuffer babResponse = null;
	private int nPort = 0;
    private final IXoneAndroidApp app;

	public CGSGPSDownloadThread(Context context, String sUrl, int nPort) {
		super("CGSGPSDownloadThread");

        // The application object must implement IXoneAndroidApp, or this cast throws
        // ClassCastException.
        app = (IXoneAndroidApp) context.getApplicationContext();
		this.sUrl = sUrl;
		this.nPort = nPort;
	}
	
	public ByteArrayBuffer getBuffer() {
		return babResponse;
	}
	
	public boolean isFinished() {
		return bIsFinished;
	}
	
	@Override
	public void run() {

    	try {

            IGpsService gpsService = app.getGpsInstance();
            if(gpsService == null)
                return;

                // ISO-8859-1 matches the encoding that CGSGPSResultSet declares when it parses
                // these bytes as XML.
                byte[] btContent = gpsService.getGpsPosition().toString().getBytes(Charset.forName("ISO-8859-1"));
                final int bufferSize = 1300;
                babResponse = new ByteArrayBuffer(bufferSize);
                babResponse.append(btContent, 0, btContent.length);

    	} finally {
    		bIsFinished = true;
    	}
	}

    private InetSocketAddress getSocketAddress() throws UnknownHostException {

        if (TextUtils.equals(sUrl, "localhost") || TextUtils.equals(sUrl, "127.0.0.1")) {
            if (Build.MANUFACTURER.compareTo("Zebra Technologies") == 0
                    && Build.DEVICE.compareTo("TC55") == 0) {
                return new InetSocketAddress("127.0.0.1", nPort);
            } else {
                return new InetSocketAddress(InetAddress.getLocalHost(), nPort);
            }
        } else {
            return new InetSocketAddress(sUrl, nPort);
        }
    }

}
