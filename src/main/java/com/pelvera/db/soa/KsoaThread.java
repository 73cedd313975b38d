package com.pelvera.db.soa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import xone.utils.ByteArrayBuffer;

/**
 * Sends one SOAP 1.2 call straight to the endpoint as an HTTP POST of the envelope (what kSOAP's
 * HttpTransportSE does) and keeps the parsed reply in soapResponse until read through getBuffer().
 */
public class KsoaThread extends BaseThread {
	private static final String TAG = "KsoaThread";

	private List<Pair<String, Object>> _request_body;
	private SOAConnection _connection;
	private Context _context;
	private Proxy _proxy;
	private String _SOAEndPointUrl;
	private String _SOAAction;
	private String _SOANameSpace;
	private String _soapMethod;
	private SoapObject _soaObject;
	private String sUsername;
	private String sPassword;

	private boolean bIsCertificatePinningEnabled;
	private String sLocalCertPath = null;

	/**
	 * Written by this thread and read from the caller's thread through getBuffer, isFinish and
	 * clearLastException, hence volatile.
	 */
	private volatile Object soapResponse;
	private volatile boolean bFinished;
	private volatile Exception mException;

	public KsoaThread(SOAConnection connection, Context ctx, Proxy proxy,
			String SOAEndPointUrl, String SOANameSpace, String SOAAction,
			String soapMethod, List<Pair<String, Object>> request_body,
			boolean isCertPinningEnabled, String sCertificateFileName) {
		super(TAG);

		_connection = connection;
		_context = ctx;
		_proxy = proxy;
		_SOAEndPointUrl = SOAEndPointUrl;
		_SOANameSpace = SOANameSpace;
		_SOAAction = SOAAction;
		_soapMethod = soapMethod;
		_request_body = request_body;
		bIsCertificatePinningEnabled = isCertPinningEnabled;
		// Must follow the assignment above: getCertificatePath reads bIsCertificatePinningEnabled
		// and returns null while it is false.
		sLocalCertPath = getCertificatePath(sCertificateFileName);
	}

	/**
	 * This form takes a ready SoapObject, and may add HTTP basic authentication.
	 */
	public KsoaThread(SOAConnection connection, Context ctx, Proxy proxy,
			String SOAEndPointUrl, String SOAAction, SoapObject soaObject,
			boolean isCertPinningEnabled, String sCertificateFileName,
			String sUsername, String sPassword) {
		super(TAG);

		_connection = connection;
		_context = ctx;
		_proxy = proxy;
		_SOAEndPointUrl = SOAEndPointUrl;
		_SOAAction = SOAAction;
		_soaObject = soaObject;
		this.sUsername = sUsername;
		this.sPassword = sPassword;
		bIsCertificatePinningEnabled = isCertPinningEnabled;
		// Same order as in the other constructor: the pinning flag is set before the path is
		// resolved.
		sLocalCertPath = getCertificatePath(sCertificateFileName);
	}

	/**
	 * Like BrokerThread, the certificate file is looked up in the app's "certificates" folder, and
	 * only when pinning is on.
	 */
	private String getCertificatePath(String sCertificateFileName) {
		if (!bIsCertificatePinningEnabled || TextUtils.isEmpty(sCertificateFileName))
			return null;

		// The application context must implement IXoneAndroidApp, or this cast throws.
		IXoneAndroidApp app = (IXoneAndroidApp) Utils.getApplicationContext();
		String sAppPath = app.appData().getAppPath();
		// Exactly one slash between the two parts: "/data/app" and "/data/app/" both give
		// "/data/app/certificates/name".
		String certificatesPath = !sAppPath.endsWith("/") ? sAppPath + "/" : sAppPath;
		return certificatesPath + "certificates/" + sCertificateFileName;
	}

	@Override
	public void run() {
		HttpURLConnection httpConn = null;
		InputStream is = null;
		OutputStream os = null;
		// Cleared so a new run never exposes the reply of an earlier one.
		soapResponse = null;

		try {
			URL requestedUrl = new URL(_SOAEndPointUrl);
			Utils.DebugLog(TAG, "URL: " + requestedUrl.toString());

			// A ready SoapObject wins; otherwise one is built from the namespace and method, with
			// the body pairs added in list order.
			SoapObject soapObject = _soaObject;
			if (soapObject == null) {
				soapObject = new SoapObject(_SOANameSpace, _soapMethod);
				for (Pair<String, Object> entry : _request_body) {
					soapObject.addProperty(entry.first, entry.second);
				}
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.bodyOut = soapObject;
			envelope.headerOut = _connection.getSecurityHeader();

			byte[] requestData = createRequestData(envelope);
			Utils.DebugLog(TAG, "Request body: " + new String(requestData, "UTF-8"));

			// Pinning needs both the flag and a resolved file path; otherwise the proxy is used
			// when there is one.
			if (bIsCertificatePinningEnabled && sLocalCertPath != null) {
				String[] pins = PinningTools.getPinsFromCertificateFile(sLocalCertPath);
				httpConn = PinningTools.getPinnedHttpsURLConnection(_context, pins, requestedUrl, _proxy);
			} else if (_proxy != null) {
				httpConn = (HttpURLConnection) requestedUrl.openConnection(_proxy);
			} else {
				httpConn = (HttpURLConnection) requestedUrl.openConnection();
			}
			// Applied to whichever connection was opened above, pinned or not.
			httpConn = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(httpConn);

			// An interrupt here ends the run before anything is sent, with no response and no
			// exception recorded.
			if (interrupted()) {
				return;
			}

			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			// SOAP 1.2 carries the action as a parameter of the content type.
			String sContentType = "application/soap+xml;charset=utf-8";
			if (!TextUtils.isEmpty(_SOAAction))
				sContentType += ";action=\"" + _SOAAction + "\"";
			httpConn.setRequestProperty("Content-Type", sContentType);
			if (!TextUtils.isEmpty(sUsername)) {
				// A null password is sent as empty, so the credentials become "user:".
				String sCredentials = sUsername + ":" + (sPassword == null ? "" : sPassword);
				// NO_WRAP keeps the Base64 text on one line, as a header value must be.
				httpConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(sCredentials.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			// The byte count of the UTF-8 body, which differs from its character count once
			// non-ASCII text is present.
			httpConn.setRequestProperty("Content-Length", String.valueOf(requestData.length));
			httpConn.setDefaultUseCaches(false);
			// Only the connect timeout is set; reading the reply has no timeout here.
			httpConn.setConnectTimeout(60000);

			os = httpConn.getOutputStream();
			os.write(requestData);
			os.flush();

			int responseCode = httpConn.getResponseCode();
			// Any code but 200, other 2xx codes included, is thrown with the error body as text.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				SoaHttpResponseCodeException.throwNew(responseCode, readAll(httpConn.getErrorStream()));
			} else {
				is = httpConn.getInputStream();
				String sResponse = readAll(is);
				Utils.DebugLog(TAG, sResponse);

				XmlPullParser xmlParser = new KXmlParser();
				// Namespace processing must be on for the envelope parser to match the SOAP
				// elements by namespace.
				xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				xmlParser.setInput(new StringReader(sResponse));
				envelope.parse(xmlParser);
				soapResponse = envelope.getResponseSoaDB();
			}
		} catch (InterruptedIOException e) {
			// Interrupted transfers are not reported as errors, but a timed out one is
			if (e instanceof SocketTimeoutException)
				mException = e;
		} catch (Exception e) {
			mException = e;
		} finally {
			Utils.disconnectSafely(httpConn);
			Utils.closeSafely(is, os);
		}

		// Also reached after a caught error, so isFinish turns true on failure too; the error
		// waits in mException.
		bFinished = true;
	}

	/**
	 * The XML declaration followed by the serialized envelope, as UTF-8.
	 */
	private static byte[] createRequestData(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(bos, "UTF-8");
		// Writes the XML declaration with UTF-8 as encoding and no standalone attribute.
		writer.startDocument("UTF-8", null);
		envelope.write(writer);
		writer.endDocument();
		writer.flush();
		return bos.toByteArray();
	}

	/**
	 * Null or unreadable streams give an empty string.
	 */
	private static String readAll(InputStream is) {
		if (is == null)
			return "";

		ByteArrayBuffer baBuff = new ByteArrayBuffer(0);
		try {
			// Read in 255-byte chunks until the end of the stream.
			byte[] data = new byte[255];
			int len;
			while (-1 != (len = is.read(data))) {
				baBuff.append(data, 0, len);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return new String(baBuff.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// The stream is closed here, so the later closeSafely in run finds it already closed.
			Utils.closeSafely(is);
		}
	}

	@Override
	public Object getBuffer() {
		return soapResponse;
	}

	@Override
	public boolean isFinish() {
		return bFinished;
	}

	@Override
	public Exception clearLastException() {
		// The error is handed out once; a second call returns null until another run fails.
		Exception e = mException;
		mException = null;
		return e;
	}
}
