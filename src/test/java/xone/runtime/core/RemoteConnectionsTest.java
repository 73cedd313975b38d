package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.maps.XoneGPSServiceV2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.w3c.dom.Document;

/**
 * Collections whose &lt;connection&gt; names another DBMS, loaded through XoneDataCollection
 * from a server the test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionsTest {

	/**
	 * Holds the key stores and certificates made by makeCertificate.
	 */
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	private HttpServer m_server;
	/**
	 * Written on the server's threads and read by the tests, so each add is synchronized.
	 */
	private final List<String> m_lstRequests = new ArrayList<>();
	/**
	 * Volatile because the tests change these between loads while the handler reads them on
	 * another thread.
	 */
	private volatile int m_nStatus = 200;
	private volatile String m_sReply = "";
	private volatile String m_sContentType = "text/xml";
	private volatile long m_nDelay = 0;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port; url() reads the port actually bound.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", this::reply);
		m_server.start();
	}

	private void reply(HttpExchange exchange) throws IOException {
		// Each entry is "METHOD URI\nbody", so a GET with no body ends with "\n".
		String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (m_lstRequests) {
			m_lstRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + sBody);
		}
		try {
			// The delay lets a test outrun the client timeout; if interrupted, no reply is sent.
			Thread.sleep(m_nDelay);
		} catch (InterruptedException e) {
			return;
		}
		byte[] reply = m_sReply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", m_sContentType);
		// -1 means no body at all; passing 0 would make HttpServer send a chunked body.
		exchange.sendResponseHeaders(m_nStatus, reply.length == 0 ? -1 : reply.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(reply);
		}
	}

	@After
	public void tearDown() {
		m_server.stop(0);
	}

	private String url(String sPath) {
		return "http://127.0.0.1:" + m_server.getAddress().getPort() + sPath;
	}

	/** The shared test app with one more collection that reads through the given connection node. */
	private XoneApplication loadApp(String sConnection, String sSql) throws Exception {
		// The connection node goes inside the coll, and its name must match connection="remote".
		return TestApp.load("<coll name=\"Items\" objname=\"ITEMS\" idfieldname=\"ID\" connection=\"remote\" sql=\"" + sSql + "\">"
				+ sConnection + "<prop name=\"NAME\" type=\"T\"/></coll>", null);
	}

	private static String names(XoneDataCollection coll) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Names are joined with commas in collection order, so the asserts also check row order.
		for (int i = 0; i < coll.getCount(); i++)
			sb.append(i > 0 ? "," : "").append(coll.get(i).GetPropertyValue("NAME"));
		return sb.toString();
	}

	@Test
	public void httpProxyLoadsRowsForTheWhereClause() throws Exception {
		m_sReply = "<rows><R><F N=\"ID\" V=\"1\" T=\"N\"/><F N=\"NAME\" V=\"Ana\" T=\"\"/></R>"
				+ "<R><F N=\"ID\" V=\"2\" T=\"N\"/><F N=\"NAME\" V=\"Luis\" T=\"\"/></R></rows>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source="
				+ url("/items") + ";method=GET\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla' ");
		XoneDataCollection coll = app.GetCollection("Items");
		assertTrue(coll.LoadAll());
		assertEquals("Ana,Luis", names(coll));
		// The WHERE condition becomes the query string of the GET.
		assertEquals("GET /items?CITY=Sevilla\n", m_lstRequests.get(0));
	}

	@Test
	public void httpProxySendsConditionsWrittenWithSpaces() throws Exception {
		m_sReply = ROWS;
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source="
				+ url("/items") + ";method=GET\"/>", "SELECT * FROM ITEMS WHERE CITY = 'Sevilla' AND AGE >= 30");
		app.GetCollection("Items").LoadAll();
		// Spaces and AND are accepted; the >= condition goes out as the pair AGE=30.
		assertEquals("GET /items?CITY=Sevilla&AGE=30\n", m_lstRequests.get(0));
	}

	@Test
	public void httpProxyReadsRowsWhoseFirstFieldIsNested() throws Exception {
		m_sReply = "<rows><R><F N=\"LINES\" T=\"Z\"><R><F N=\"QTY\" V=\"3\" T=\"N\"/></R></F>"
				+ "<F N=\"ID\" V=\"1\" T=\"N\"/><F N=\"NAME\" V=\"Ana\" T=\"\"/></R></rows>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source="
				+ url("/items") + ";method=GET\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla' ");
		XoneDataCollection coll = app.GetCollection("Items");
		assertTrue(coll.LoadAll());
		// A nested first field does not displace the row's other fields.
		assertEquals("Ana", names(coll));
	}

	private static String loadError(XoneApplication app) {
		try {
			app.GetCollection("Items").LoadAll();
		} catch (Exception e) {
			// String.valueOf keeps a null message from failing contains().
			return String.valueOf(e.getMessage());
		}
		fail("LoadAll() did not fail");
		// Never reached, since fail() throws; the compiler still needs a return.
		return null;
	}

	private static final String ROWS = "<rows><R><F N=\"ID\" V=\"1\" T=\"N\"/><F N=\"NAME\" V=\"Ana\" T=\"\"/></R></rows>";

	@Test
	public void httpProxyErrorsAndOfflineCache() throws Exception {
		String sConn = "<connection name=\"remote\" dbms=\"http\" connstring=\"data source=" + url("/items")
				+ ";method=POST;timeout=1;cache=true\"/>";
		String sSql = "SELECT * FROM ITEMS WHERE CITY='Sevilla' ";

		// An HTTP error code gives no rows while nothing is cached
		m_nStatus = 500;
		m_sReply = ROWS;
		XoneDataCollection coll = loadApp(sConn, sSql).GetCollection("Items");
		coll.LoadAll();
		// With nothing cached, a 500 leaves the collection empty without throwing, since LoadAll
		// is called directly.
		assertEquals(0, coll.getCount());
		// With POST the condition goes in the body, not the query string.
		assertEquals("POST /items\nCITY=Sevilla", m_lstRequests.get(0));

		// A good reply is cached and then served while the server fails or is gone
		m_nStatus = 200;
		coll.LoadAll();
		assertEquals("Ana", names(coll));
		m_nStatus = 500;
		coll.LoadAll();
		assertEquals("Ana", names(coll));

		// alwaysusecache answers from the cache without asking the server
		int nRequests = m_lstRequests.size();
		m_nStatus = 200;
		m_sReply = "<rows><R><F N=\"ID\" V=\"2\" T=\"N\"/><F N=\"NAME\" V=\"Luis\" T=\"\"/></R></rows>";
		// A fresh app with alwaysusecache gets Ana from the cache written above, although the
		// server would now send Luis.
		XoneDataCollection collCached = loadApp(sConn.replace("cache=true", "cache=true;alwaysusecache=true"), sSql).GetCollection("Items");
		collCached.LoadAll();
		assertEquals("Ana", names(collCached));
		assertEquals(nRequests, m_lstRequests.size());

		// With the server gone, the first collection still loads from the cache.
		m_server.stop(0);
		coll.LoadAll();
		assertEquals("Ana", names(coll));
	}

	@Test
	public void httpProxyTimeoutServerErrorAndMalformedXml() throws Exception {
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source="
				+ url("/items") + ";timeout=1\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla' ");

		m_sReply = "<error>Unknown city</error>";
		// The text of an error reply ends up in the exception message.
		assertTrue(loadError(app).contains("Unknown city"));

		// A reply that is not XML is kept as a single VALUE
		m_sReply = "<rows><R>";
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals(1, coll.getCount());
		assertEquals("<rows><R>", coll.get(0).GetPropertyValue("VALUE"));

		// A 4 s delay exceeds timeout=1, and the message names the timeout.
		m_nDelay = 4000;
		assertTrue(loadError(app).contains("timeout"));
	}

	@Test
	public void rssLoadsFeedItems() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
				+ "<item><title>First</title><link>http://example.invalid/1</link><category>a</category></item>"
				+ "<item><title>Second</title><link>http://example.invalid/2</link><category>b</category></item>"
				+ "</channel></rss>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"rss\" connstring=\"data source="
				+ url("/feed") + "\"/>", "SELECT * FROM FEED WHERE LANG='es' ");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals(2, coll.getCount());
		assertEquals("First", coll.get(0).GetPropertyValue("title"));
		assertEquals("b", coll.get(1).GetPropertyValue("category"));
		// The second item gets the ID 2.
		assertEquals("2", String.valueOf(coll.get(1).GetPropertyValue("ID")));
		// The RSS connection also sends the WHERE condition as query parameters.
		assertEquals("GET /feed?LANG=es\n", m_lstRequests.get(0));

		// Malformed XML or an HTTP error gives an empty collection
		m_sReply = "<rss><channel><item><title>x";
		coll.LoadAll();
		// Unlike the http connection, a malformed feed empties the collection instead of throwing.
		assertEquals(0, coll.getCount());
	}

	@Test
	public void rssUsesItsCacheWhenTheServerIsDown() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><item><title>First</title></item></channel></rss>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"rss\" connstring=\"data source="
				+ url("/feed") + ";cache=true\"/>", "SELECT * FROM FEED WHERE LANG='es' ");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("First", coll.get(0).GetPropertyValue("title"));
		// The feed is saved again in the background
		for (int i = 0; i < 50 && m_lstRequests.size() < 2; i++)
			Thread.sleep(100);
		// A short pause after the second request, so the background save ends before the server is
		// stopped.
		Thread.sleep(300);

		m_server.stop(0);
		// Only the cached feed can answer now.
		coll.LoadAll();
		assertEquals(1, coll.getCount());
		assertEquals("First", coll.get(0).GetPropertyValue("title"));
	}

	@Test
	public void rssSendsEveryConditionAndReadsUtf8ItemsOnASpanishDevice() throws Exception {
		m_sReply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><item><title>Café</title>"
				+ "<pubDate>Tue, 10 Jun 2003 04:00:00 +0000</pubDate></item></channel></rss>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"rss\" connstring=\"data source="
				+ url("/feed") + "\"/>", "SELECT * FROM FEED WHERE LANG='es' AND CITY='San Juan'");
		Locale locale = Locale.getDefault();
		// The default locale is JVM-wide, so it is restored in finally; Spanish checks that the
		// English day and month names of pubDate still parse.
		Locale.setDefault(new Locale("es", "ES"));
		try {
			XoneDataCollection coll = app.GetCollection("Items");
			coll.LoadAll();
			// Every condition is sent, and the space in San Juan is form-encoded as +.
			assertEquals("GET /feed?LANG=es&CITY=San+Juan\n", m_lstRequests.get(0));
			assertEquals("Café", coll.get(0).GetPropertyValue("title"));
			assertTrue(String.valueOf(coll.get(0).GetPropertyValue("pubDate")).contains("2003"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void rssSendsAConditionWrittenWithSpaces() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><item><title>First</title></item></channel></rss>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"rss\" connstring=\"data source="
				+ url("/feed") + "\"/>", "SELECT * FROM FEED WHERE LANG = 'es'");
		app.GetCollection("Items").LoadAll();
		// Spaces around = do not reach the parameter name or value.
		assertEquals("GET /feed?LANG=es\n", m_lstRequests.get(0));
	}

	@Test
	public void xmlRpcReadsRowArraysOfALevelList() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data><value><array><data>"
				+ "<value><array><data><value><string>Ana</string></value><value><string>Sevilla</string></value></data></array></value>"
				+ "<value><array><data><value><string>Luis</string></value><value><string>Cadiz</string></value></data></array></value>"
				+ "</data></array></value></data></array></value></param></params></methodResponse>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"xmlrpc\" connstring=\"data source="
				+ url("/RPC2") + ";timeout=1;data level list=0\"/>", "SELECT * FROM items.list WHERE CITY='Sevilla' ");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals(2, coll.getCount());
		assertEquals("Luis", String.valueOf(coll.get(1).GetPropertyValue("##0")));
		assertEquals("Cadiz", String.valueOf(coll.get(1).GetPropertyValue("##1")));
	}

	@Test
	public void xmlRpcCallsTheTableMethodAndReadsStructs() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>"
				+ "<value><struct><member><name>ID</name><value><i4>1</i4></value></member>"
				+ "<member><name>NAME</name><value><string>Ana</string></value></member></struct></value>"
				+ "<value><struct><member><name>ID</name><value><i4>2</i4></value></member>"
				+ "<member><name>NAME</name><value><string>Luis</string></value></member></struct></value>"
				+ "</data></array></value></param></params></methodResponse>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"xmlrpc\" connstring=\"data source="
				+ url("/RPC2") + ";timeout=1\"/>", "SELECT * FROM items.list WHERE CITY='Sevilla' ");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana,Luis", names(coll));
		String sRequest = m_lstRequests.get(0);
		assertTrue(sRequest, sRequest.startsWith("POST /RPC2\n"));
		// The table name after FROM becomes the XML-RPC method name.
		assertTrue(sRequest, sRequest.contains("<methodName>items.list</methodName>"));
		assertTrue(sRequest, sRequest.contains("Sevilla"));

		m_sReply = "<?xml version=\"1.0\"?><methodResponse><fault><value><struct>"
				+ "<member><name>faultCode</name><value><int>4</int></value></member>"
				+ "<member><name>faultString</name><value><string>No such city</string></value></member>"
				+ "</struct></value></fault></methodResponse>";
		// The faultString of an XML-RPC fault ends up in the exception message.
		assertTrue(loadError(app).contains("No such city"));

		m_nStatus = 500;
		m_sReply = "";
		// A 500 with an empty body and a 3 s delay past timeout=1 must both throw.
		loadError(app);
		m_nStatus = 200;
		m_nDelay = 3000;
		loadError(app);
	}

	@Test
	public void xmlRpcSendsEveryConditionOfTheWhereClause() throws Exception {
		m_sReply = "<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>"
				+ "<value><struct><member><name>ID</name><value><i4>1</i4></value></member>"
				+ "<member><name>NAME</name><value><string>Ana</string></value></member></struct></value>"
				+ "</data></array></value></param></params></methodResponse>";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"xmlrpc\" connstring=\"data source="
				+ url("/RPC2") + ";timeout=1\"/>", "SELECT * FROM items.list WHERE CITY = 'Sevilla' AND ZONE='Sur'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana", names(coll));
		String sRequest = m_lstRequests.get(0);
		// Each condition value is sent as its own string parameter.
		assertTrue(sRequest, sRequest.contains("<string>Sevilla</string>"));
		assertTrue(sRequest, sRequest.contains("<string>Sur</string>"));
	}

	@Test
	public void jsonReadsDatesWithAZoneOffset() throws Exception {
		m_sContentType = "application/json";
		m_sReply = "[{\"ID\":1,\"BORN\":\"2020-01-31T10:20:30+05:30\"},{\"ID\":2,\"BORN\":\"2020-01-31T10:20:30.500-0300\"}]";
		XoneApplication app = TestApp.load("<coll name=\"Items\" objname=\"ITEMS\" idfieldname=\"ID\" connection=\"remote\" sql=\"SELECT * FROM ITEMS\">"
				+ "<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.json.JSONConnection\""
				+ " connstring=\"data source=" + url("/json") + ";timeout=2\"/><prop name=\"BORN\" type=\"DT\"/></coll>", null);
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		// 10:20:30+05:30 is 04:50:30Z; the offset -0300, written without a colon, gives
		// 13:20:30.500Z.
		assertEquals(Instant.parse("2020-01-31T04:50:30Z").toEpochMilli(), ((Calendar) coll.get(0).GetPropertyValue("BORN")).getTimeInMillis());
		assertEquals(Instant.parse("2020-01-31T13:20:30.500Z").toEpochMilli(), ((Calendar) coll.get(1).GetPropertyValue("BORN")).getTimeInMillis());
	}

	@Test
	public void jsonPostsTheSqlAndReadsRows() throws Exception {
		m_sContentType = "application/json";
		m_sReply = "[{\"ID\":1,\"NAME\":\"Ana\"},{\"ID\":2,\"NAME\":\"Luis\"}]";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.json.JSONConnection\""
				+ " connstring=\"data source=" + url("/json") + ";timeout=2\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana,Luis", names(coll));
		// The load is a POST to the same URL carrying the condition.
		assertTrue(m_lstRequests.get(0), m_lstRequests.get(0).startsWith("POST /json\n"));
		assertTrue(m_lstRequests.get(0), m_lstRequests.get(0).contains("Sevilla"));

		// A changed row is written back as SQL posted to the same URL
		m_sReply = "{\"rows\":1}";
		coll.get(1).put("NAME", "Eva");
		coll.get(1).Save();
		// Request 0 was the load, so the write is request 1; it must name the table, the new value
		// and the key ID=2.
		String sWrite = m_lstRequests.get(1);
		assertTrue(sWrite, sWrite.startsWith("POST /json\n") && sWrite.contains("UPDATE ITEMS") && sWrite.contains("Eva") && sWrite.contains("ID=2"));

		m_sReply = "{\"error\":\"No such city\"}";
		// An "error" key in the reply ends up in the exception message.
		assertTrue(loadError(app).contains("No such city"));
		// Truncated JSON, a 503 with no body, and a 4 s delay past timeout=2 must each throw.
		m_sReply = "{\"NAME\":";
		loadError(app);
		m_nStatus = 503;
		m_sReply = "";
		loadError(app);
		m_nStatus = 200;
		m_nDelay = 4000;
		loadError(app);
	}

	@Test
	public void jsonWritesAfternoonDatesInTheConnectionDatemask() throws Exception {
		m_sContentType = "application/json";
		m_sReply = "[{\"ID\":1,\"NAME\":\"Ana\"}]";
		XoneApplication app = TestApp.load("<coll name=\"Items\" objname=\"ITEMS\" idfieldname=\"ID\" connection=\"remote\" sql=\"SELECT * FROM ITEMS\">"
				+ "<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.json.JSONConnection\" datemask=\"CONVERT(datetime, dmy, 103)\""
				+ " connstring=\"data source=" + url("/json") + ";timeout=2\"/>"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"FECHA\" type=\"D\"/></coll>", null);
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();

		m_sReply = "{\"rows\":1}";
		Calendar date = Calendar.getInstance();
		// An afternoon hour checks that the date goes out in 24-hour form, 15 and not 03.
		date.set(2024, Calendar.MARCH, 5, 15, 7, 9);
		coll.get(0).put("FECHA", date);
		coll.get(0).Save();
		String sWrite = m_lstRequests.get(1);
		// dmy in the datemask is replaced by the quoted date as dd/MM/yyyy HH:mm:ss.
		assertTrue(sWrite, sWrite.contains("CONVERT(datetime, '05/03/2024 15:07:09', 103)"));
	}

	@Test
	public void jsonSendsEveryConditionOfTheFilterAsParameters() throws Exception {
		m_sContentType = "application/json";
		m_sReply = "[{\"ID\":1,\"NAME\":\"Ana\"}]";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.json.JSONConnection\""
				+ " connstring=\"data source=" + url("/json") + ";odataformat=true;timeout=2\"/>", "SELECT * FROM ITEMS WHERE CITY = 'Sevilla' AND ZONE='Sur'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana", names(coll));
		// With odataformat=true the conditions go out as form pairs in the POST body.
		assertEquals("POST /json\nCITY=Sevilla&ZONE=Sur", m_lstRequests.get(0));
	}

	@Test
	public void jsonGetPutsEveryFilterValueInThePath() throws Exception {
		m_sContentType = "application/json";
		m_sReply = "[{\"ID\":1,\"NAME\":\"Ana\"}]";
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.json.JSONConnection\""
				+ " connstring=\"data source=" + url("/json/") + ";method=GET;timeout=2\"/>", "SELECT * FROM ITEMS WHERE CITY = 'Sevilla' AND ZONE='Sur'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana", names(coll));
		// GET with a URL ending in "/" appends each filter value as a path segment, in WHERE
		// order.
		assertEquals("GET /json/Sevilla/Sur\n", m_lstRequests.get(0));
	}

	private static String soapEnvelope(String sBody) {
		// The namespace is the SOAP 1.2 envelope.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap:Body>" + sBody + "</soap:Body></soap:Envelope>";
	}

	@Test
	public void soapSendsTheEnvelopeWithUsernameTokenAndReadsRows() throws Exception {
		m_sContentType = "application/soap+xml";
		m_sReply = soapEnvelope("<m:ITEMSResponse xmlns:m=\"urn:items\">"
				+ "<Item><ID>1</ID><NAME>Ana</NAME></Item><Item><ID>2</ID><NAME>Luis</NAME></Item></m:ITEMSResponse>");
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.soa.SOAConnection\""
				+ " connstring=\"data source=" + url("/soap") + ";namespace=urn:items;soapaction=urn:items/ITEMS;timeout=2"
				+ ";username=ana;password=secret\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana,Luis", names(coll));
		String sRequest = m_lstRequests.get(0);
		assertTrue(sRequest, sRequest.startsWith("POST /soap\n"));
		assertTrue(sRequest, sRequest.contains("ITEMS"));
		assertTrue(sRequest, sRequest.contains(">Sevilla</"));
		// The password never travels in clear text, only as a digest.
		assertTrue(sRequest, !sRequest.contains("secret"));

		// The UsernameToken carries a password digest a WS-Security server can check
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Drops the "POST /soap" line the handler put before the body.
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(sRequest.substring(sRequest.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8)));
		String sWsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		String sWsu = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
		assertEquals("ana", doc.getElementsByTagNameNS(sWsse, "Username").item(0).getTextContent());
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// Digest = Base64(SHA-1(decoded nonce + Created text + password)); the nonce is
		// Base64-decoded first.
		sha1.update(Base64.getDecoder().decode(doc.getElementsByTagNameNS(sWsse, "Nonce").item(0).getTextContent()));
		sha1.update(doc.getElementsByTagNameNS(sWsu, "Created").item(0).getTextContent().getBytes(StandardCharsets.UTF_8));
		sha1.update("secret".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(sha1.digest()), doc.getElementsByTagNameNS(sWsse, "Password").item(0).getTextContent());

		// A SOAP fault, an HTTP error, malformed XML and a timeout all fail the load
		m_sReply = soapEnvelope("<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
				+ "<soap:Reason><soap:Text xml:lang=\"en\">No such city</soap:Text></soap:Reason></soap:Fault>");
		assertTrue(loadError(app).contains("No such city"));
		m_sReply = "<soap:Envelope";
		loadError(app);
		m_nStatus = 500;
		m_sReply = "";
		// An HTTP error puts its status code in the message.
		assertTrue(loadError(app).contains("500"));
		m_nStatus = 200;
		m_nDelay = 4000;
		loadError(app);
	}

	@Test
	public void soapSendsAConditionWithSpacesAroundTheEqualsSign() throws Exception {
		m_sContentType = "application/soap+xml";
		m_sReply = soapEnvelope("<m:ITEMSResponse xmlns:m=\"urn:items\"><Item><ID>1</ID><NAME>Ana</NAME></Item></m:ITEMSResponse>");
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.soa.SOAConnection\""
				+ " connstring=\"data source=" + url("/soap") + ";namespace=urn:items;timeout=2\"/>",
				"SELECT * FROM ITEMS WHERE ZONE = 'Sur' AND CITY='Sevilla'");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana", names(coll));
		String sRequest = m_lstRequests.get(0);
		// Conditions become child elements in WHERE order, ZONE before CITY, with the spaces
		// around = trimmed.
		assertTrue(sRequest, sRequest.contains(">Sur</ZONE><CITY") && sRequest.contains(">Sevilla</CITY>"));
	}

	@Test
	public void soapKeepsTheRowsAroundAnEmptyItem() throws Exception {
		m_sContentType = "application/soap+xml";
		m_sReply = soapEnvelope("<m:ITEMSResponse xmlns:m=\"urn:items\">"
				+ "<Item><ID>1</ID><NAME>Ana</NAME></Item><Item/><Item><ID>2</ID><NAME>Luis</NAME></Item></m:ITEMSResponse>");
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.soa.SOAConnection\""
				+ " connstring=\"data source=" + url("/soap") + ";namespace=urn:items;timeout=2\"/>", "SELECT * FROM ITEMS");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals("Ana,Luis", names(coll));
	}

	@Test
	public void soapReadsAnEmptyReplyAsNoRows() throws Exception {
		m_sContentType = "application/soap+xml";
		m_sReply = soapEnvelope("<m:ITEMSResponse xmlns:m=\"urn:items\"/>");
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"generic\" progid=\"com.pelvera.db.soa.SOAConnection\""
				+ " connstring=\"data source=" + url("/soap") + ";namespace=urn:items;timeout=2\"/>", "SELECT * FROM ITEMS");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		assertEquals(0, coll.getCount());
		// Browsing an empty collection leaves no current item.
		coll.StartBrowse(true);
		assertEquals(null, coll.getCurrentItem());
	}

	@Test
	public void gpsReadsTheRunningServicePosition() throws Exception {
		XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"gps\" connstring=\"data source=localhost\"/>", "SELECT * FROM GPS");
		XoneDataCollection coll = app.GetCollection("Items");
		coll.LoadAll();
		// With no GPS service registered, the collection has no rows.
		assertEquals(0, coll.getCount());

		// Without Play Services onCreate stops before the service registers itself; register it
		// as onCreate does when they are present
		ServiceController<XoneGPSServiceV2> service = Robolectric.buildService(XoneGPSServiceV2.class).create();
		((xoneApp) RuntimeEnvironment.getApplication()).setGpsInstance(service.get());
		Location location = new Location("gps");
		location.setLatitude(37.38);
		location.setLongitude(-5.98);
		location.setTime(1000L);
		service.get().onLocationChanged(location);
		coll.LoadAll();
		assertEquals(1, coll.getCount());
		assertEquals("37.38", String.valueOf(coll.get(0).GetPropertyValue("LATITUD")));
		assertEquals("-5.98", String.valueOf(coll.get(0).GetPropertyValue("LONGITUD")));
		// FUENTE holds the location's provider name.
		assertEquals("gps", String.valueOf(coll.get(0).GetPropertyValue("FUENTE")));
		// Destroys the service so it does not carry over to later tests.
		service.destroy();
	}

	/** A PKCS12 key store with a self-signed certificate for 127.0.0.1, and that certificate in PEM. */
	private File makeCertificate(String sName) throws Exception {
		// keytool comes from the JDK running the tests.
		String sKeytool = System.getProperty("java.home") + "/bin/keytool";
		File fStore = new File(m_tmp.getRoot(), sName + ".p12");
		File fCert = new File(m_tmp.getRoot(), sName + ".cert");
		assertEquals(0, new ProcessBuilder(sKeytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", fStore.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor());
		// -rfc exports the certificate as PEM text.
		assertEquals(0, new ProcessBuilder(sKeytool, "-exportcert", "-rfc", "-alias", "s", "-keystore", fStore.getPath(),
				"-storepass", "changeit", "-file", fCert.getPath()).inheritIO().start().waitFor());
		return fStore;
	}

	@Test
	public void httpProxyPinsTheServerCertificate() throws Exception {
		File fStore = makeCertificate("server");
		// This certificate is never served; it is only the wrong pin.
		makeCertificate("other");
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream is = new FileInputStream(fStore)) {
			keyStore.load(is, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// The server only needs its key; it asks for no client certificate, so no trust managers
		// are given.
		sslContext.init(kmf.getKeyManagers(), null, null);
		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		httpsServer.createContext("/", this::reply);
		httpsServer.start();
		try {
			m_sReply = ROWS;
			String sUrl = "https://127.0.0.1:" + httpsServer.getAddress().getPort() + "/items";
			XoneApplication app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source=" + sUrl
					+ ";enablecertificatepinning=true;localcertificatepath=server.cert\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla' ");
			// The certificates are looked up in the "certificates" folder of the running app
			File fCertificates = new File(app.getAppPath(), "certificates");
			fCertificates.mkdirs();
			assertTrue(new File(m_tmp.getRoot(), "server.cert").renameTo(new File(fCertificates, "server.cert")));
			assertTrue(new File(m_tmp.getRoot(), "other.cert").renameTo(new File(fCertificates, "other.cert")));
			XoneDataCollection coll = app.GetCollection("Items");
			coll.LoadAll();
			assertEquals("Ana", names(coll));

			// Pinned to another certificate the server is refused and nothing is sent
			m_lstRequests.clear();
			app = loadApp("<connection name=\"remote\" dbms=\"http\" connstring=\"data source=" + sUrl
					+ ";enablecertificatepinning=true;localcertificatepath=other.cert\"/>", "SELECT * FROM ITEMS WHERE CITY='Sevilla' ");
			coll = app.GetCollection("Items");
			coll.LoadAll();
			// A failed pin check leaves the collection empty without throwing.
			assertEquals(0, coll.getCount());
			// The handshake fails before any HTTP request reaches the handler.
			assertTrue(m_lstRequests.isEmpty());
		} finally {
			// Stops the HTTPS server even when an assert fails.
			httpsServer.stop(0);
		}
	}
}
