/*
 * Runs one HTTP request on a background thread and keeps the response body in memory for a caller
 * that polls it. run opens the connection, writes the request body if one was given, and reads the
 * whole response when the status is HTTP 200. It sets the finished flag in every case, including
 * failures. The caller checks isFinished and then reads getBuffer.
 */
package com.pelvera.db.impl.xmlrpc;

import com.pelvera.android.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

public class XMLRPCDownloadThread extends Thread {
	private volatile boolean bFinished = false;
	private static final String TAG = "XMLRPCDownloadThread";
	
	private volatile ByteArrayBuffer _db = null;

	
	private String _url;
	private String _request_body;
	private String _method;

	public XMLRPCDownloadThread(String url, String method, String request_body) {
		super("XMLRPCDownloadThread");
		_url = url;
		_request_body = request_body;
		_method = method;
	}

	public ByteArrayBuffer getBuffer() {
		return _db;
	}
	
	public boolean isFinished() {
		// The flag is volatile, so a polling thread sees the update.
		return bFinished;  
	}
	
	@Override 
	public void run() {
		InputStream in = null;
		OutputStreamWriter out = null;
		OutputStream os = null;
		
		HttpURLConnection conn = null;
		try
		{
			DebugLog(_url);
			
			conn = (HttpURLConnection) (new URL(_url).openConnection());
			
			if (conn == null)
			{
				bFinished = true;
				return;
			}

			// Output is turned on only when a body is sent.
			conn.setDoOutput(_request_body != null);
		    
			conn.setRequestMethod(_method);
			conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
		    conn.setRequestProperty("Content-Language", "en-US");  
			conn.setConnectTimeout(60 * 1000);
			
			// Without a body, a POST still gets a text/plain content type. With a body, the
			// request is sent form-encoded.
			if (_request_body == null) 
			{
				if (_method.toUpperCase().equals("POST"))
					conn.setRequestProperty("content-type", "text/plain");
			}
			else 
			{
				conn.setRequestProperty(
						"content-length", String.valueOf(_request_body.length()) );
				conn.setRequestProperty(
					"content-type", "application/x-www-form-urlencoded");
				os = conn.getOutputStream();
				out = new OutputStreamWriter(os);
				out.write(_request_body);
				out.flush();
			}
			
			
			// Any status other than 200 leaves _db null, the same result as an exception.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				in = conn.getInputStream();	
				
				_db = new ByteArrayBuffer(0);
				byte[] buffer = new byte[255];
				int nread = 0;
				// Reads in 255-byte chunks until the end of the stream, appending only the bytes
				// each read returned.
				while(-1 != (nread = in.read(buffer)))
				{
					_db.append(buffer, 0, nread);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			_db = null;
		} finally
		{
			Utils.closeSafely(in, out, os);
			Utils.disconnectSafely(conn);
			// The flag is set in finally so a waiting caller stops polling even after an
			// exception.
			bFinished = true;
		}
	
		bFinished = true;
	}

	private static void DebugLog(CharSequence message) {
		Utils.DebugLog("XoneAndroidFramework", message);
	}
}
