/*
 * Runs one HTTP request on its own thread and keeps the response bytes for a caller that polls
 * isFinish. The constructor fixes the final URL, appending the body as a query string for GET, and
 * resolves the certificate file under the app's certificates folder. run opens the connection
 * through pinning, a local client certificate or a plain connection. It then writes the body for
 * POST and reads the response only on HTTP 200.
 */
package com.jaltemex.db.impl.http;

import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.ssl.SSLTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

public class CGSProxyDownloadThread extends Thread
{
	private static final String TAG = CGSProxyDownloadThread.class.getSimpleName();
	/**
	 * Static, so one application reference is shared by all instances. It is set only when a
	 * certificate option is on and the path is non-empty, and run passes it as the Context for
	 * pinning.
	 */
	private static IXoneAndroidApp app = null;

	private ByteArrayBuffer _db = null;
	private String _url = null;
	private String _request_body = null;

	public ByteArrayBuffer getBuffer()
	{
		return _db;
	}

	/**
	 * volatile so the polling thread sees the write made in run.
	 */
	private volatile boolean finish = false;

	public boolean isFinish()
	{
		return finish;
	}

	public CGSProxyDownloadThread(String url, String method, String request_body,
								  boolean bIsCertificatePinningEnabled,
								  boolean bIsUseLocalCertificate,
								  String sLocalCertPath)
	{
		super("CGSProxyDownloadThread");
		_url = url;
		_request_body = request_body;
		// Upper-casing makes the later GET and POST comparisons case-insensitive.
		_method = method.toUpperCase();
		if (_method.equals("GET"))
		{
			// Example with body "b=2": a URL ending in "?a=1" gets "&b=2" appended, one with no
			// '?' gets "?b=2", and one ending in '?' gets just "b=2".
			if (_url.indexOf('?') > 0 && !_url.endsWith("?"))
				_url = _url + "&" + _request_body;
			else if (!_url.endsWith("?"))
				_url = _url + "?" + _request_body;
			else
				_url += _request_body;
		}

		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		this.bIsUseLocalCertificate = bIsUseLocalCertificate;

		// Obtenemos el path donde se encuentra el cliente certificate
		if ((this.bIsCertificatePinningEnabled ||
				this.bIsUseLocalCertificate) && !TextUtils.isEmpty(sLocalCertPath))
		{
			app = (IXoneAndroidApp) Utils.getApplicationContext();
			if (app != null)
			{
				IXoneApp ixoneapp = app.appData();
				if (ixoneapp != null)
				{
					// With app path "/data/app" and file "client.cert", the result is
					// "/data/app/certificates/client.cert". If the app or its data is null,
					// sLocalCertPath stays null.
					String sCertLocalPath = ixoneapp.getAppPath();
					if (!sCertLocalPath.endsWith("/"))
						sCertLocalPath += "/";
					sCertLocalPath += "certificates/";

					this.sLocalCertPath = sCertLocalPath + sLocalCertPath;
				}
			}
		}
	}

	private String _method;
	private boolean bIsCertificatePinningEnabled;
	private boolean bIsUseLocalCertificate;
	private String sLocalCertPath = null;

	@Override
	public void run()
	{
		OutputStreamWriter out = null;
		OutputStream out_stream = null;
		try
		{
			URL url = new URL(_url);
			HttpURLConnection con;

			// Check whether certificate pinning is enabled or not
			if (isCertificatePinningEnabled())
			{
				// The pins used for the request will be obtained from
				// the .cert file
				String pins[] = PinningTools.getPinsFromCertificateFile(sLocalCertPath);
				// This method will use a custom secure client socket
				con = PinningTools.getPinnedHttpsURLConnection(
						(Context) app, pins, url, null);
			}
			else
			{
				// Pinning is checked first, so a local certificate is used only when pinning is
				// off.
				if (isUseLocalCertificate())
				{
					String sCertificatePath = sLocalCertPath;

					// Hemos de conectarnos con un cliente certificate usado para
					// realizar las peticiones.
					con = SSLTools.getSecureConnection(_url, new File(sCertificatePath));
				}
				else
				{
					con = (HttpURLConnection) url.openConnection();
					// Check if ssl is activated using SSLSocketFactoryEx if needed
					con = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(con);
				}
			}

			if (con != null)
			{
				// setDoOutput has to be set before getOutputStream is called further down, or
				// writing the POST body fails.
				if (_method.equals("POST"))
					con.setDoOutput(true);
				con.setRequestMethod(_method);
				con.setRequestProperty("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				con.setRequestProperty("Content-Language", "es");
				con.setRequestProperty("Cache-Control", "no-cache");

				con.setDefaultUseCaches(false);
				con.setConnectTimeout(60000);

				if (_method.equals("POST"))
				{
					if (_request_body != null)
					{
						// Both the length header and the OutputStreamWriter use the platform
						// default charset, so the declared length matches the bytes written.
						con.setRequestProperty("content-length",
								String.valueOf(_request_body.getBytes().length));
						con.setRequestProperty("content-type",
								"application/x-www-form-urlencoded");
						try
						{
							out_stream = con.getOutputStream();
							out = new OutputStreamWriter(out_stream);
							out.write(_request_body);
							out.flush();
						}
						finally
						{
							Utils.closeSafely(out, out_stream);
						}
					}
					else
					{
						con.setRequestProperty("content-type", "text/plain");
					}
				}
				// Any status other than 200 leaves _db null, and downloadData returns that null to
				// its caller.
				if (con.getResponseCode() == (HttpURLConnection.HTTP_OK))
				{
					InputStream is = con.getInputStream();
					_db = new ByteArrayBuffer(0);
					byte[] bbuf = new byte[255];
					while (true)
					{
						int nread = is.read(bbuf);
						if (-1 == nread)
							break;
						_db.append(bbuf, 0, nread);
					}
					is.close();
				}
				con.disconnect();
			}
			else
				finish = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Discards a partly filled buffer so that a failed read shows up as null rather than
			// as truncated data.
			_db = null;
		}
		finally
		{
			// Set on every path, including exceptions, so the polling loop in downloadData can
			// end.
			finish = true;
		}
	}

	public boolean isCertificatePinningEnabled()
	{
		return bIsCertificatePinningEnabled;
	}

	public boolean isUseLocalCertificate()
	{
		return bIsUseLocalCertificate;
	}
}
