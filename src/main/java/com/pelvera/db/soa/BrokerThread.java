/*
 * Sends one SOAP call on a background thread, wrapped in a JSON message routed through the session
 * held by SOAConnection. run builds a SOAP 1.2 envelope from either a prebuilt SoapObject or
 * namespace, method and body pairs, and serializes it to XML. It then wraps the XML in a
 * WrapperMessage and, for POST, writes its JSON to a plain or pinned HTTPS connection. A 200 reply
 * is read as JSON whose "data" string is parsed back through the same envelope, and the result is
 * published in soapResponse. Callers start the thread, poll isFinish, then read getBuffer and
 * clearLastException; failures are stored in mException rather than thrown.
 */
package com.pelvera.db.soa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.soa.messages.WrapperMessage;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import xone.utils.ByteArrayBuffer;

public class BrokerThread extends BaseThread {
	private static final String TAG = "DownloadThread";

	/**
	 * Static, so every instance shares it; it is only assigned when pinning is on and a
	 * certificate file name is given.
	 */
	private static IXoneAndroidApp app = null;

	private final List<Pair<String, String>> lstHeaders;
	private String _httpMethod;
	private List<Pair<String, Object>> _request_body;
	private Context _context;
	private Proxy _proxy;
	private String _SOAEndPointUrl;
	private String _SOAAction;
	private String _SOANameSpace;
	private String _soapMethod;
	private SoapObject _soaObject;
	private Object _db = null;
	private String sUsername;
	private String sPassword;

	private Exception lastException = null;

	private boolean bIsCertificatePinningEnabled;
	private String sLocalCertPath = null;

	// Para el servicio
	private SOAConnection _cnn;

	/**
	 * Written by run on this thread and read by other threads through getBuffer, hence volatile;
	 * it stays null on any failure or empty reply.
	 */
	private volatile Object soapResponse;

	/**
	 * Set only at the very end of run, after the connection and streams are closed.
	 */
	private volatile boolean bFinished;

	public boolean finish = false;
	/**
	 * Holds the failure from the last run until clearLastException takes it.
	 */
	private volatile Exception mException;

	/**
	 * Variant that builds the SOAP body at run time from the namespace, the method name and the
	 * ordered name/value pairs in request_body.
	 */
	public BrokerThread(SOAConnection connection, Context ctx, Proxy proxy,
			String SOAEndPointUrl, String SOANameSpace, String SOAAction,
			String soapMethod, List<Pair<String, Object>> request_body,
			boolean isCertPinningEnabled, String httpMethod,
			List<Pair<String, String>> headers, String sCertificateFileName) {
		super(TAG);

		_cnn = connection;
		_request_body = request_body;
		_soapMethod = soapMethod;
		_httpMethod = httpMethod;
		_proxy = proxy;
		_context = ctx;
		lstHeaders = headers;
		_SOANameSpace = SOANameSpace;
		_SOAAction = SOAAction;
		_SOAEndPointUrl = SOAEndPointUrl;

		bIsCertificatePinningEnabled = isCertPinningEnabled;

		if (bIsCertificatePinningEnabled
				&& !TextUtils.isEmpty(sCertificateFileName)) {
			app = (IXoneAndroidApp) Utils.getApplicationContext();
			String sAppPath = app.appData().getAppPath();
			// Adds a slash only when the app path lacks one: an app path of "files" and a name of
			// "server.cer" give "files/certificates/server.cer".
			String certificatesPath = !sAppPath.endsWith("/") ? sAppPath + "/"
					: sAppPath;
			certificatesPath += "certificates/";
			sLocalCertPath = certificatesPath + sCertificateFileName;
		}
	}

	/**
	 * Variant that sends a prebuilt SoapObject, so the namespace and request pairs stay unset; it
	 * also stores the given credentials.
	 */
	public BrokerThread(SOAConnection connection, Context ctx, Proxy proxy,
			String SOAEndPointUrl, String SOAAction, SoapObject soaObject,
			String soapMethod, boolean isCertPinningEnabled, String httpMethod,
			List<Pair<String, String>> headers, String sCertificateFileName,
			String sUsername, String sPassword) {
		super(TAG);

		_cnn = connection;
		_soapMethod = soapMethod;
		_httpMethod = httpMethod;
		_soaObject = soaObject;
		_proxy = proxy;
		_context = ctx;
		lstHeaders = headers;
		this._SOAEndPointUrl = SOAEndPointUrl;
		this._SOAAction = SOAAction;

		this.sUsername = sUsername;
		this.sPassword = sPassword;

		bIsCertificatePinningEnabled = isCertPinningEnabled;

		if (bIsCertificatePinningEnabled
				&& !TextUtils.isEmpty(sCertificateFileName)) {
			app = (IXoneAndroidApp) Utils.getApplicationContext();
			String sAppPath = app.appData().getAppPath();
			String certificatesPath = !sAppPath.endsWith("/") ? sAppPath + "/"
					: sAppPath;
			certificatesPath += "certificates/";
			sLocalCertPath = certificatesPath + sCertificateFileName;
		}
	}

	@Override
	public Object getBuffer() {
		return soapResponse;
	}

	public boolean isFinished() {
		return bFinished;
	}

	/**
	 * Writes a hand-made UTF-8 XML declaration ahead of the serialized envelope and ends with
	 * CRLF, returning the whole document as a UTF-8 string.
	 */
	private String createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
						.getBytes());

		XmlSerializer writer = new KXmlSerializer();

		writer.setOutput(bos, null);

		envelope.write(writer);
		writer.flush();
		bos.write('\r');
		bos.write('\n');
		bos.flush();

		return bos.toString("UTF-8");
	}

	@Override
	public void run() {
		HttpURLConnection httpConn = null;
		InputStream is = null;
		OutputStream os = null;
		OutputStreamWriter osw = null;

		StringReader sr = null;
		// Cleared first so that a failed run leaves getBuffer returning null.
		soapResponse = null;
		String responseAsString = "";

		try {
			URL requestedUrl = new URL(_SOAEndPointUrl);

			Utils.DebugLog(TAG, "URL: " + requestedUrl.toString());
			Utils.DebugLog(TAG, "Soap Method: " + _soapMethod);

			SoapObject soapObject = _soaObject;

			// A prebuilt object wins; otherwise each request pair becomes a property in list
			// order.
			if (soapObject == null) {
				soapObject = new SoapObject(_SOANameSpace, _soapMethod);

				for (Pair<String, Object> entry : _request_body) {
					soapObject.addProperty(entry.first, entry.second);
				}
			}

			// The same envelope is reused later to parse the reply, so its version governs both
			// directions.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER12);
			envelope.bodyOut = soapObject;

			String sRequestData = createRequestData(envelope);

			// The SOAP XML travels as a field of a JSON wrapper addressed by the connection's
			// session id, mapped remote and destination, with the SOAP action alongside.
			WrapperMessage wmsg = new WrapperMessage(_cnn.getSessionId(),
					_cnn.getRemoteMapped(), _cnn.getRemoteDest(), sRequestData,
					_SOAAction, null);
			if (!TextUtils.isEmpty(sRequestData)) {
				Utils.DebugLog(TAG, "Request body: " + sRequestData);
			}

			// La conexión
			if (isCertificatePinningEnabled()) {
				String[] pins = PinningTools
						.getPinsFromCertificateFile(sLocalCertPath);
				httpConn = PinningTools.getPinnedHttpsURLConnection(_context,
						pins, requestedUrl, null);
			} else {
				httpConn = (HttpURLConnection) requestedUrl.openConnection();
			}

			// Runs after the pinned or plain connection is chosen, so both paths pass through it.
			httpConn = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(httpConn);
			// interrupted() also clears the thread's interrupt flag; returning here skips the
			// request entirely while finally still disconnects.
			if (interrupted()) {
				return;
			}

			if (httpConn != null) {
				// Output must be enabled before getOutputStream can be used for the POST body.
				if (_httpMethod.equals("POST")) {
					httpConn.setDoOutput(true);
				}

				httpConn.setRequestMethod(_httpMethod);
				httpConn.setRequestProperty("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				httpConn.setRequestProperty("Content-Language", "es");
				httpConn.setRequestProperty("Cache-Control", "no-cache");

				// Caller headers are applied after the defaults, so a header with the same name
				// replaces them.
				if (lstHeaders != null && lstHeaders.size() > 0) {
					for (int i = 0; i < lstHeaders.size(); i++) {
						httpConn.setRequestProperty(lstHeaders.get(i).first,
								lstHeaders.get(i).second);
					}
				}

				httpConn.setDefaultUseCaches(false);
				// Only the connect time is limited here; no read timeout is set.
				httpConn.setConnectTimeout(60000);

				String jsonMessage = wmsg.toJsonString();
				Utils.DebugLog(TAG, "Message JSON Body: " + jsonMessage);

				// Only POST sends a body; other methods send the request line and headers alone.
				if (_httpMethod.equals("POST")) {
					if (sRequestData == null) {
						httpConn.setRequestProperty("content-type",
								"text/plain");
					} else {
						// The length is counted over jsonMessage, which is what gets written, not
						// over the raw SOAP text.
						httpConn.setRequestProperty(
								"content-length",
								String.valueOf(jsonMessage.getBytes().length));
						httpConn.setRequestProperty("content-type",
								"application/x-www-form-urlencoded");

						os = httpConn.getOutputStream();
						osw = new OutputStreamWriter(os);
						osw.write(jsonMessage);
						osw.flush();
					}
				}

				int responseCode = 0;
				ByteArrayBuffer baBuff = new ByteArrayBuffer(0);

				//Recuperar el código de estado para tratarlo individualmente.
				responseCode = httpConn.getResponseCode();
				if(responseCode != HttpURLConnection.HTTP_OK){
					// Non-200 statuses go to SoaHttpResponseCodeException.throwNew with the error
					// body as message; anything thrown there is caught below into mException.
					SoaHttpResponseCodeException.throwNew(responseCode,
							getConnectionErrorMessage(httpConn));
				} else {
					is = httpConn.getInputStream();

					// Reads in 255-byte chunks until end of stream, appending each chunk to
					// baBuff.
					byte[] data = new byte[255];
					int len = 0;
					while (-1 != (len = is.read(data))) {
						baBuff.append(data, 0, len);
					}

					responseAsString = new String(baBuff.buffer()).trim();

					// The reply is itself a JSON wrapper; a missing "data" key throws and is
					// recorded in mException.
					JSONObject json = new JSONObject(responseAsString);
					responseAsString = json.getString("data");

					if (!TextUtils.isEmpty(responseAsString)) {
						Utils.DebugLog(TAG, responseAsString);

						XmlPullParser xmlParser = new KXmlParser();
						// Parse failures here are only printed, so they leave soapResponse null
						// without setting mException.
						try {
							// Esta propiedad permite tener xmlns en el xml
							xmlParser
									.setFeature(
											XmlPullParser.FEATURE_PROCESS_NAMESPACES,
											true);
							sr = new StringReader(responseAsString);
							xmlParser.setInput(sr);

							envelope.parse(xmlParser);
							soapResponse = envelope.getResponseSoaDB();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (sr != null) {
								sr.close();
							}
						}
					} else {
						Utils.DebugLog(TAG, "Empty response.");
					}
				}
			}
		} catch (InterruptedIOException e) {
			// Interrupted transfers are not reported as errors, but a timed out one is
			if (e instanceof SocketTimeoutException)
				mException = e;
		} catch (Exception e) {
			mException = e;
		} finally {
			// Runs on success, on failure and on the early interrupt return alike.
			Utils.disconnectSafely(httpConn);
			Utils.closeSafely(is, os, osw);
		}

		bFinished = true;
	}

	@Nullable
	private String getConnectionErrorMessage(@Nullable HttpURLConnection httpConn) {
		if (httpConn == null) {
			return null;
		}
		InputStream errStream = null;
		String responseMessage = null;
		try {

			errStream = httpConn.getErrorStream();
			byte[] data = new byte[255];
			int len = 0;
			ByteArrayBuffer baBuff = new ByteArrayBuffer(0);
			while (-1 != (len = errStream.read(data))) {
				baBuff.append(data, 0, len);
			}

			responseMessage = new String(baBuff.toByteArray());

		} catch (Exception ignored) {
			ignored.printStackTrace();
		} finally {
			Utils.closeSafely(errStream);
		}
		return responseMessage;
	}

	public boolean isCertificatePinningEnabled() {
		return bIsCertificatePinningEnabled;
	}

	@Override
	public boolean isFinish() {
		return bFinished;
	}

	@Override
	public Exception clearLastException() {
		Exception e = mException;
		mException = null;
		return e;
	}
}
