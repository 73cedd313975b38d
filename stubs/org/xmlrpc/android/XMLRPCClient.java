/*
 * Stand-in for android-xmlrpc (org.xmlrpc.android.XMLRPCClient), which is not served. Real XML-RPC
 * over HTTP: writes the methodCall with kxml2's KXmlSerializer, POSTs it with HttpURLConnection and
 * reads the methodResponse (or fault) with KXmlParser. Types: i4/int, i8, boolean, string, double,
 * dateTime.iso8601, base64, struct (HashMap), array (Object[]) and nil. The boolean given to the
 * constructor lets an https server with an untrusted certificate through.
 */
package org.xmlrpc.android;

import android.util.Base64;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XMLRPCClient {
    private static final String DATETIME_FORMAT = "yyyyMMdd'T'HH:mm:ss";

    private final URI uri;
    private final boolean bAllowUnsafeCertificates;

    public XMLRPCClient(URI uri, boolean bAllowUnsafeCertificates) {
        this.uri = uri;
        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;
    }

    public Object callEx(String sMethod, Object[] params) throws XMLRPCException {
        HttpURLConnection conn = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            XmlSerializer writer = new KXmlSerializer();
            writer.setOutput(bos, "UTF-8");
            writer.startDocument("UTF-8", null);
            writer.startTag(null, "methodCall");
            writer.startTag(null, "methodName").text(sMethod).endTag(null, "methodName");
            if (params != null && params.length > 0) {
                writer.startTag(null, "params");
                for (Object param : params) {
                    writer.startTag(null, "param");
                    serialize(writer, param);
                    writer.endTag(null, "param");
                }
                writer.endTag(null, "params");
            }
            writer.endTag(null, "methodCall");
            writer.endDocument();

            conn = (HttpURLConnection) uri.toURL().openConnection();
            if (bAllowUnsafeCertificates && conn instanceof HttpsURLConnection)
                trustAll((HttpsURLConnection) conn);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml");
            OutputStream os = conn.getOutputStream();
            os.write(bos.toByteArray());
            os.close();

            int nStatus = conn.getResponseCode();
            if (nStatus != HttpURLConnection.HTTP_OK)
                throw new XMLRPCException("HTTP status code: " + nStatus + " != " + HttpURLConnection.HTTP_OK);

            XmlPullParser parser = new KXmlParser();
            parser.setInput(conn.getInputStream(), null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "methodResponse");
            parser.nextTag();
            String sTag = parser.getName();
            if ("params".equals(sTag)) {
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "param");
                parser.nextTag();
                return deserialize(parser);
            } else if ("fault".equals(sTag)) {
                parser.nextTag();
                Object fault = deserialize(parser);
                if (fault instanceof Map) {
                    Map<?, ?> mapFault = (Map<?, ?>) fault;
                    // A fault gives a plain XMLRPCException in this stub, with the fault string
                    // and code only in its message, unlike android-xmlrpc, which throws its
                    // XMLRPCFault subclass carrying both.
                    throw new XMLRPCException(mapFault.get("faultString") + " [code " + mapFault.get("faultCode") + "]");
                }
                throw new XMLRPCException("Bad XMLRPC fault: " + fault);
            }
            throw new XMLRPCException("Bad tag <" + sTag + "> in XMLRPC response - neither <params> nor <fault>");
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLRPCException(e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static void serialize(XmlSerializer writer, Object value) throws IOException {
        writer.startTag(null, "value");
        if (value == null) {
            writer.startTag(null, "nil").endTag(null, "nil");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            writer.startTag(null, "i4").text(value.toString()).endTag(null, "i4");
        } else if (value instanceof Long) {
            writer.startTag(null, "i8").text(value.toString()).endTag(null, "i8");
        } else if (value instanceof Double || value instanceof Float) {
            writer.startTag(null, "double").text(value.toString()).endTag(null, "double");
        } else if (value instanceof Boolean) {
            writer.startTag(null, "boolean").text((Boolean) value ? "1" : "0").endTag(null, "boolean");
        } else if (value instanceof String) {
            writer.startTag(null, "string").text((String) value).endTag(null, "string");
        } else if (value instanceof Date || value instanceof Calendar) {
            Date date = value instanceof Date ? (Date) value : ((Calendar) value).getTime();
            writer.startTag(null, "dateTime.iso8601").text(new SimpleDateFormat(DATETIME_FORMAT).format(date)).endTag(null, "dateTime.iso8601");
        } else if (value instanceof byte[]) {
            writer.startTag(null, "base64").text(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).endTag(null, "base64");
        } else if (value instanceof List || value instanceof Object[]) {
            Object[] items = value instanceof List ? ((List<?>) value).toArray() : (Object[]) value;
            writer.startTag(null, "array").startTag(null, "data");
            for (Object item : items)
                serialize(writer, item);
            writer.endTag(null, "data").endTag(null, "array");
        } else if (value instanceof Map) {
            writer.startTag(null, "struct");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writer.startTag(null, "member");
                writer.startTag(null, "name").text(String.valueOf(entry.getKey())).endTag(null, "name");
                serialize(writer, entry.getValue());
                writer.endTag(null, "member");
            }
            writer.endTag(null, "struct");
        } else {
            throw new IOException("Cannot serialize " + value);
        }
        writer.endTag(null, "value");
    }

    /**
     * Reads the value element the parser is on and leaves the parser on its end tag.
     */
    private static Object deserialize(XmlPullParser parser) throws Exception {
        parser.require(XmlPullParser.START_TAG, null, "value");
        int nEvent = parser.next();
        if (nEvent == XmlPullParser.END_TAG)
            return "";
        if (nEvent == XmlPullParser.TEXT) {
            String sText = parser.getText();
            // A value with no type element is a string
            if (parser.next() == XmlPullParser.END_TAG)
                return sText;
        }
        parser.require(XmlPullParser.START_TAG, null, null);
        String sType = parser.getName();
        Object value;
        if (sType.equals("nil")) {
            parser.nextTag();
            value = null;
        } else if (sType.equals("i4") || sType.equals("int")) {
            value = Integer.parseInt(parser.nextText().trim());
        } else if (sType.equals("i8")) {
            value = Long.parseLong(parser.nextText().trim());
        } else if (sType.equals("double")) {
            value = Double.parseDouble(parser.nextText().trim());
        } else if (sType.equals("boolean")) {
            value = "1".equals(parser.nextText().trim());
        } else if (sType.equals("string")) {
            value = parser.nextText();
        } else if (sType.equals("dateTime.iso8601")) {
            value = new SimpleDateFormat(DATETIME_FORMAT).parse(parser.nextText().trim());
        } else if (sType.equals("base64")) {
            value = Base64.decode(parser.nextText(), Base64.DEFAULT);
        } else if (sType.equals("array")) {
            ArrayList<Object> lstItems = new ArrayList<>();
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "data");
            parser.nextTag();
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                lstItems.add(deserialize(parser));
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, "data");
            parser.nextTag();
            value = lstItems.toArray();
        } else if (sType.equals("struct")) {
            HashMap<String, Object> mapMembers = new HashMap<>();
            parser.nextTag();
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "member");
                String sName = null;
                Object member = null;
                parser.nextTag();
                while (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("name".equals(parser.getName()))
                        sName = parser.nextText();
                    else
                        member = deserialize(parser);
                    parser.nextTag();
                }
                mapMembers.put(sName, member);
                parser.nextTag();
            }
            value = mapMembers;
        } else {
            throw new IOException("Cannot deserialize " + sType);
        }
        parser.require(XmlPullParser.END_TAG, null, sType);
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, null, "value");
        return value;
    }

    private static void trustAll(HttpsURLConnection conn) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String sAuthType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String sAuthType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        conn.setSSLSocketFactory(context.getSocketFactory());
        conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String sHostname, SSLSession session) {
                return true;
            }
        });
    }
}
