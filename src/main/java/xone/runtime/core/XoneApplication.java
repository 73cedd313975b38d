package xone.runtime.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.db.impl.xmlrpc.XoneXMLRPCConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneDebugContext;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.security.SecurityConfig;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import xone.develop.debugging.XoneDebugCommands;
import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IUserCredentialValidator;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.InvokeType;
import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

/**
 * Datos de la aplicación: licencia, mappings, conexiones, colecciones, usuario y empresa, y el
 * runtime de scripts (VBScript en XoneScriptingContext, JavaScript en XOneJavascript).
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, ILocale {

	/**
	 * The licence number is read by position (XoneReplicaConsole.getMid/getDatabaseId,
	 * UpdateTrackingHelper, RplService): chars 0-7 the database, 18-21 the MID, 22-23 the
	 * database id. Nothing is read past char 24, so a licence number has exactly 24 chars.
	 */
	public static final int LICENSE_NUMBER_LENGTH = 24;

	/**
	 * Relative to the app path; Initialize() joins the two into the main connection string.
	 */
	private static final String DATABASE_PATH = Utils.BD_PATH_NAME + "/gestion.db";
	private static final String USERS_COLLECTION = "Usuarios";
	private static final String COMPANIES_COLLECTION = "Empresas";
	private static final String USER_NAME_FIELD = "NAME";
	private static final String USER_PASSWORD_FIELD = "PWD";
	/**
	 * The key GetByConditions falls back to when no condition of the string has a value.
	 */
	private static final String DEFAULT_CONDITION = "##DEFAULT##";

	/**
	 * Static, so ids are unique across every instance in the process; the first id handed out is
	 * 1.
	 */
	private static final AtomicInteger m_nObjectCounter = new AtomicInteger(0);
	/**
	 * Built once when the class loads; this class only reads it afterwards.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = createTypeInfoData();

	private final IXoneAndroidApp m_androidApp;
	private final Context m_context;
	private final IXoneFileLoader m_fileLoader;
	private final IMessageHolder m_messages;
	private final XoneError m_error;
	private final ObjectDeveloper m_developer = new ObjectDeveloper();

	// Licencia
	private String m_strLicense;
	private int m_nMid;
	private int m_nDbId;
	private boolean m_bLicensed;
	private String m_strDownloadFileUrl;

	// Rutas y nombre
	private String m_strAppName;
	private String m_strAppPath;
	private String m_strFilesPath;
	private String m_strSDCardPath;

	// Mappings
	private IXmlDocument m_xmlDoc;
	private IXmlNode m_xmlRoot;
	private IXmlNode m_xmlCollprops;
	private IXmlNode m_xmlAppNode;
	private IXmlNode m_xmlProfiles;
	private int m_nMappingVersion;
	private boolean m_bEncrypt;
	/**
	 * Overwritten, lower-cased, by every LoadConfigFile; scripts and includes that name no
	 * language of their own use it.
	 */
	public String m_strDefaultLanguage = Utils.VBSCRIPT_LANGUAGE;

	// Conexiones
	private final ConcurrentHashMap<String, XoneConnectionData> m_lstConnections = new ConcurrentHashMap<String, XoneConnectionData>();
	/**
	 * Keys are lower-cased dbms names, and lookups lower-case too, so matching ignores case.
	 */
	private final Hashtable<String, XoneDbmsHolder> m_lstDbms = new Hashtable<String, XoneDbmsHolder>();
	/**
	 * Filled lazily by GetCollection and emptied by TerminateApp; keys are the names as callers
	 * pass them, so lookups are case-sensitive.
	 */
	private final ConcurrentHashMap<String, XoneDataCollection> m_lstCollections = new ConcurrentHashMap<String, XoneDataCollection>();
	private String m_strDatemask;
	private String m_strObjectPrefix;

	// Sesión
	private XoneDataObject m_user;
	private XoneDataObject m_company;
	private String m_strUserIdColl;
	private String m_strEntIdColl;
	private String m_strEntIdLevel;
	private String m_strEntIdOwner;

	// Cachés de las colecciones
	private final ConcurrentHashMap<String, Hashtable<String, String>> m_lstCollPropValueCaches = new ConcurrentHashMap<String, Hashtable<String, String>>();
	private final ConcurrentHashMap<String, Set<String>> m_lstCollPropUndefinedValues = new ConcurrentHashMap<String, Set<String>>();
	private final ConcurrentHashMap<String, Hashtable<String, String>> m_lstQualifyCaches = new ConcurrentHashMap<String, Hashtable<String, String>>();
	private final ConcurrentHashMap<String, CopyOnWriteArraySet<String>> m_lstEvaluatedAttributes = new ConcurrentHashMap<String, CopyOnWriteArraySet<String>>();
	/**
	 * Holds no duplicates because AddOpenColl checks before adding.
	 */
	private final Vector<XoneDataCollection> m_lstOpenColls = new Vector<XoneDataCollection>();

	// Entry point, login y condiciones visuales
	private final HashMap<String, String> m_lstEntryPoints = new HashMap<String, String>();
	private final HashMap<String, String> m_lstLoginColls = new HashMap<String, String>();
	private String m_strOverridenEntryPoint;
	/**
	 * This table is also the lock for m_lstFixedConditions and m_strVariableCondition.
	 */
	private final Hashtable<String, List<String>> m_lstVisualConditions = new Hashtable<String, List<String>>();
	private final List<String> m_lstFixedConditions = new ArrayList<String>();
	private String m_strVariableCondition;

	// Hojas de estilo
	private final Vector<XoneCssParser> m_lstCssParsers = new Vector<XoneCssParser>();

	// Pila de valores, macros globales, hilos en marcha
	private final Stack<Object> m_stkValues = new Stack<Object>();
	private final XoneObjectList m_lstGlobalMacros = new XoneObjectList();
	private final Vector<AsyncTask<?, ?, ?>> m_lstRunningThreads = new Vector<AsyncTask<?, ?, ?>>();
	/**
	 * One count per RunScript in progress, nested runs included; IsScriptExecute reads it.
	 */
	private final AtomicInteger m_nScriptsRunning = new AtomicInteger(0);
	private volatile boolean m_bBusy;

	// Scripts
	private XoneScriptingContext m_scriptContext;
	/**
	 * Both stacks are pushed and popped together under the lock on m_stkScriptContexts, so they
	 * always have the same depth.
	 */
	private final Stack<XoneScriptingContext> m_stkScriptContexts = new Stack<XoneScriptingContext>();
	private final Stack<ScriptContext> m_stkScriptHosts = new Stack<ScriptContext>();
	private final XoneVBSRuntimeFunction m_runtimeFunction;
	private final Hashtable<String, VbsScript> m_lstVbsIncludes = new Hashtable<String, VbsScript>();
	private final Hashtable<String, JavascriptIncludeFile> m_lstJavascriptIncludes = new Hashtable<String, JavascriptIncludeFile>();
	private Object m_userInterface;

	// Depuración
	private boolean m_bDebugMode;
	private CXoneDebugContext m_debugContext;
	private Object m_currentBlock;
	private final Hashtable<String, XoneVbsModuleBreakpointList> m_lstBreakpoints = new Hashtable<String, XoneVbsModuleBreakpointList>();

	// Opciones
	private int m_nTabsMode;
	private boolean m_bPushExit;
	private boolean m_bReplicaDebugMode;
	private boolean m_bCharWidthCompatibility;
	private final HashMap<String, Object> m_lstCryptoData = new HashMap<String, Object>();

	public XoneApplication(IXoneAndroidApp androidApp, Context context, IXoneFileLoader fileLoader) {
		m_androidApp = androidApp;
		m_context = context;
		m_fileLoader = fileLoader;
		// Messages follow the device language at construction; later locale changes don't reach
		// them.
		m_messages = new XoneMessageHolder(Locale.getDefault().getLanguage());
		m_error = new XoneError();
		m_scriptContext = new XoneScriptingContext(this);
		m_runtimeFunction = new XoneVBSRuntimeFunction(this);
		m_userInterface = new XoneUserInterface(this);
	}

	public static int getObjectId() {
		return m_nObjectCounter.incrementAndGet();
	}

	/* ***************************************************************************************
	 * Licencia
	 * *************************************************************************************** */

	/**
	 * Lee el valor License de license.ini. Devuelve -1 si falta, está vacío o su MID o id de base
	 * de datos no son números, -2 si no tiene LICENSE_NUMBER_LENGTH caracteres y 0 si es válido.
	 */
	@Override
	public int InitMasterData(IniFileHandler aIniFile) {
		// Cleared first, so every early return leaves the app unlicensed.
		m_bLicensed = false;

		if (aIniFile == null)
			return -1;

		String strLicense = aIniFile.getValue("License");
		if (TextUtils.isEmpty(strLicense))
			return -1;

		// Checked before the substrings below, which need all 24 characters.
		if (strLicense.length() != LICENSE_NUMBER_LENGTH)
			return -2;

		try {
			// The last six characters hold both numbers: a licence ending in 004207 gives MID 42
			// and database id 7.
			m_nMid = Integer.parseInt(strLicense.substring(18, 22));
			m_nDbId = Integer.parseInt(strLicense.substring(22, 24));
		} catch (NumberFormatException e) {
			return -1;
		}

		// The licence and download URL are stored only after both numbers parse.
		m_strLicense = strLicense;
		m_strDownloadFileUrl = aIniFile.getValue("filedownloadurl");
		m_bLicensed = true;

		// Las conexiones que ya existan toman los ids de la licencia
		for (XoneConnectionData conn : m_lstConnections.values())
			SetLicenseData(conn);

		return 0;
	}

	@Override
	public int InitMasterData(File aFile) {
		try {
			// An unreadable file counts as a missing licence (-1).
			return InitMasterData(new IniFileHandler(aFile));
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	public int InitMasterData(InputStream aFile) {
		IniFileHandler ini = new IniFileHandler();
		// A null stream, or one the ini parser cannot load, gives -1.
		if (aFile == null || !ini.LoadFile(aFile))
			return -1;

		return InitMasterData(ini);
	}

	public String getLicense() {
		return m_strLicense;
	}

	public int getMid() {
		return m_nMid;
	}

	public int getDatabaseId() {
		return m_nDbId;
	}

	/**
	 * Reads m_bLicensed, so a connection set up before the licence starts without replication
	 * until InitMasterData applies the ids again.
	 */
	private void SetLicenseData(XoneConnectionData conn) {
		conn.setMID(m_nMid);
		conn.setDBID(m_nDbId);
		// Solo las bases de datos locales encolan sus operaciones para la réplica
		conn.setIsReplicating(m_bLicensed && conn instanceof XoneDbConnectionData);
	}

	/* ***************************************************************************************
	 * Mappings
	 * *************************************************************************************** */

	/**
	 * Parses the mappings (configStream) and the optional app.xml (schemaStream). The callers
	 * pass the translation flag as aIsIncludedFile; it goes to the parser as such. The root of
	 * the mappings holds &lt;app&gt;, &lt;collprops&gt; with the &lt;coll&gt; nodes, and optional
	 * &lt;dbms&gt;, &lt;connection&gt; and &lt;include&gt; nodes.
	 */
	@Override
	public IXmlDocument LoadConfigFile(String aFileName, InputStream schemaStream, InputStream configStream, boolean aIsIncludedFile, int version) throws Exception {
		XmlDocument doc = XmlDocument.getInstance();
		doc.Deserialize(m_context, aFileName, configStream, aIsIncludedFile);

		IXmlNode xmlRoot = doc.getRootNode();
		// Thrown before any field changes, so the previous mappings stay in force.
		if (xmlRoot == null)
			throw new XoneGenericException(-1, m_messages.GetMessage("SYS_MSG_APP_NOMAPPINGS", "Cannot load mappings file. Empty document."));

		// The previous profiles are dropped even when no app.xml is given.
		m_xmlProfiles = null;
		if (schemaStream != null) {
			XmlDocument docProfiles = XmlDocument.getInstance();
			docProfiles.Deserialize(m_context, aFileName, schemaStream, aIsIncludedFile);
			m_xmlProfiles = docProfiles.getRootNode();
		}

		// The new document replaces the old one only after both streams have parsed.
		m_xmlDoc = doc;
		m_xmlRoot = xmlRoot;
		m_nMappingVersion = version;
		m_xmlCollprops = xmlRoot.SelectSingleNode(Utils.COLL_COLLPROPS);
		m_xmlAppNode = xmlRoot.SelectSingleNode(Utils.APP);
		// Sin <app> en los mappings, vale el nodo raíz de app.xml
		if (m_xmlAppNode == null && m_xmlProfiles != null && Utils.APP.equals(m_xmlProfiles.getName()))
			m_xmlAppNode = m_xmlProfiles;

		// Locale.US keeps the lower-casing independent of the device language.
		m_strDefaultLanguage = XmlUtils.GetNodeAttr(m_xmlAppNode, "language", Utils.VBSCRIPT_LANGUAGE).toLowerCase(Locale.US);

		// These caches were filled from the previous mappings; the entry-point and login tables
		// are emptied along with them.
		ClearCollPropValueCaches();
		m_lstEntryPoints.clear();
		m_lstLoginColls.clear();

		// Rebuilt from scratch; a dbms node without a name is skipped, and names are lower-cased
		// to match GetDbmsNode.
		m_lstDbms.clear();
		for (IXmlNode xmlDbms : xmlRoot.SelectNodes("dbms")) {
			XoneDbmsHolder dbms = new XoneDbmsHolder(xmlDbms);
			if (!TextUtils.isEmpty(dbms.getName()))
				m_lstDbms.put(dbms.getName().toLowerCase(Locale.US), dbms);
		}
		// La conexión principal puede haberse abierto antes que los mappings
		for (XoneConnectionData conn : m_lstConnections.values()) {
			// Only connections without a dbms get one; if the mappings define no sqlite dbms, this
			// assigns null.
			if (conn instanceof XoneDbConnectionData && ((XoneDbConnectionData) conn).m_dbms == null)
				((XoneDbConnectionData) conn).m_dbms = m_lstDbms.get("sqlite");
		}

		// Las conexiones con nombre de la raíz; la principal la abre Initialize()
		for (IXmlNode xmlConnection : xmlRoot.SelectNodes("connection")) {
			// Nodes without a name are skipped; the first one that fails aborts the load, and
			// connections already created keep their entries.
			String strName = xmlConnection.getAttrValue("name");
			if (!TextUtils.isEmpty(strName) && !LoadConnection(xmlConnection))
				throw new XoneGenericException(-1, "Cannot load connection " + strName);
		}

		// Includes de la aplicación
		for (IXmlNode xmlInclude : xmlRoot.SelectNodes("include")) {
			// Loaded after the connections; a failing include aborts the load and the remaining
			// includes are not read.
			if (!LoadIncludeNode(xmlInclude))
				throw new XoneGenericException(-1, "Cannot load include file " + xmlInclude.getAttrValue("file"));
		}

		return doc;
	}

	private boolean LoadIncludeNode(IXmlNode xmlInclude) throws Exception {
		String strFile = xmlInclude.getAttrValue("file");
		// A node without a file attribute counts as nothing to load.
		if (TextUtils.isEmpty(strFile))
			return true;

		String strLanguage = XmlUtils.GetNodeAttr(xmlInclude, "language", m_strDefaultLanguage);
		// Language defaults to the app's default script language, encoding to ISO-8859-1.
		String strEncoding = XmlUtils.GetNodeAttr(xmlInclude, "encoding", "ISO-8859-1");

		if (strLanguage.equalsIgnoreCase(Utils.JAVASCRIPT_LANGUAGE)) {
			// delay-compilation defaults to false and compile to true; failures surface as
			// exceptions, so this branch reports success.
			LoadJavascriptIncludeFile(strFile, strEncoding,
					StringUtils.ParseBoolValue(xmlInclude.getAttrValue("delay-compilation"), false),
					StringUtils.ParseBoolValue(xmlInclude.getAttrValue("compile"), true), null);
			return true;
		}
		// Hojas de estilo: <include file="x.css" language="css"/>
		if (strLanguage.equalsIgnoreCase("css")) {
			// A stylesheet that cannot be opened makes the include fail.
			InputStream is = m_fileLoader.LoadFile(strFile, m_bEncrypt);
			if (is != null)
				AddNewCssParserByFileName(new XoneCssParser(strFile, is, strEncoding, false));
			return is != null;
		}

		// Any other language is loaded as a VBScript include.
		return LoadIncludeFile(strFile, null, strLanguage, strEncoding) != null;
	}

	@Override
	public IXmlNode getConfigFile() {
		return m_xmlRoot;
	}

	@Override
	public IXmlNode GetConfigurationNode() {
		return m_xmlCollprops;
	}

	@Override
	public IXmlNode getAppNode() {
		return m_xmlAppNode;
	}

	public IXmlNode getProfilesNode() {
		return m_xmlProfiles;
	}

	public IXmlDocument getConfigDocument() {
		return m_xmlDoc;
	}

	@Override
	public int getMappingVersion() {
		return m_nMappingVersion;
	}

	@Override
	public boolean isEncryptFiles() {
		return m_bEncrypt;
	}

	@Override
	public void setIsEncrypt(boolean aValue) {
		m_bEncrypt = aValue;
	}

	@Override
	public String getDefaultScriptLanguage() {
		return m_strDefaultLanguage;
	}

	public String getPlatform() {
		return "android";
	}

	/**
	 * Layouts are built unless the &lt;app&gt; node says load-layouts="false".
	 */
	public boolean LoadLayouts() {
		return StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_xmlAppNode, "load-layouts"), true);
	}

	/**
	 * Parses the file named by the include-layout node's "file" attribute.
	 */
	public IXmlDocument LoadIncludeLayoutFile(IXmlNode xmlInclude) throws Exception {
		String strFile = xmlInclude.getAttrValue("file");
		// Throws rather than returning null when the file cannot be found.
		InputStream is = m_fileLoader.LoadFile(strFile, m_bEncrypt);
		if (is == null)
			throw new XoneGenericException(-1, "Cannot find include-layout file " + strFile);

		try {
			XmlDocument doc = XmlDocument.getInstance();
			// Translation applies only when an Android app is present and asks for it.
			doc.Deserialize(m_context, m_strAppPath, is, m_androidApp != null && m_androidApp.useTranslation());
			return doc;
		} finally {
			// The stream is closed whether or not parsing succeeds.
			Utils.closeSafely(is);
		}
	}

	/* ***************************************************************************************
	 * Base de datos y conexiones
	 * *************************************************************************************** */

	@Override
	public String getDataBasePath() {
		return DATABASE_PATH;
	}

	@Override
	public boolean Initialize() throws Exception {
		// The connection string is "sqlite:" followed by the absolute path of DATABASE_PATH under
		// the app path.
		return Initialize("sqlite:" + new File(m_strAppPath, getDataBasePath()).getAbsolutePath());
	}

	/**
	 * Opens the main connection. The callers pass "sqlite:" and the absolute database path.
	 */
	@Override
	public boolean Initialize(String appName) throws Exception {
		// Created with a null name; the connection's own getName() gives the map key.
		XoneDbConnectionData conn = new XoneDbConnectionData(m_context, null, this);
		conn.m_dbms = m_lstDbms.get("sqlite");
		conn.SetPlatform(getPlatform());
		conn.setConnString(appName);
		// Datemask and prefix are applied only when set; otherwise the connection keeps its own.
		if (!TextUtils.isEmpty(m_strDatemask))
			conn.setDatemask(m_strDatemask);
		if (!TextUtils.isEmpty(m_strObjectPrefix))
			conn.setPrefix(m_strObjectPrefix);
		SetLicenseData(conn);
		// Sin nodo solo comprueba la cola de réplica, lo que abre la base de datos
		conn.setNodeData(null);

		// Registered only after setNodeData succeeded, so a failure leaves any previous main
		// connection in place; the connection it replaces is terminated.
		XoneConnectionData old = m_lstConnections.put(conn.getName(), conn);
		if (old != null && old != conn)
			old.Terminate();

		return true;
	}

	@Override
	public boolean IniciarApp(String appName) throws Exception {
		setApplicationName(appName);
		return Initialize();
	}

	/**
	 * Creates the connection a &lt;connection&gt; node describes. Its "dbms" attribute picks the
	 * class: sqlite (the default), http, rss, gps, xmlrpc or generic (class in "progid").
	 */
	public boolean LoadConnection(IXmlNode xmlConnection) {
		String strName = xmlConnection.getAttrValue("name");
		// Matched lower-cased, so "SQLite" and "sqlite" pick the same class.
		String strDbms = XmlUtils.GetNodeAttr(xmlConnection, "dbms", "sqlite").toLowerCase(Locale.US);
		XoneConnectionData conn;

		switch (strDbms) {
			case "sqlite":
				XoneDbConnectionData connDb = new XoneDbConnectionData(m_context, strName, this);
				connDb.m_dbms = m_lstDbms.get(strDbms);
				conn = connDb;
				break;
			case "http":
				conn = new CXoneRemoteConnectionData(strName, this);
				break;
			case "rss":
				conn = new CXoneRSSConnectionData(strName, this, m_context);
				break;
			case "gps":
				conn = new CXoneGPSConnectionData(m_context, strName, this);
				break;
			case "xmlrpc":
				conn = new XoneXMLRPCConnectionData(strName, this, m_context);
				break;
			case "generic":
				conn = new CXoneReflectionConnectionData(xmlConnection.getAttrValue("progid"), strName, this, m_context);
				break;
			default:
				// An unknown dbms is logged and makes the load return false rather than throw.
				Utils.DebugLog("XoneAndroidFramework", "LoadConnection(): Unknown DBMS " + strDbms + " in connection " + strName);
				return false;
		}

		conn.SetPlatform(getPlatform());
		if (!TextUtils.isEmpty(m_strDatemask))
			conn.setDatemask(m_strDatemask);
		SetLicenseData(conn);

		try {
			// A connection that cannot open is logged, returns false and is never registered.
			conn.setNodeData(xmlConnection);
		} catch (Exception e) {
			Utils.DebugLog("XoneAndroidFramework", "LoadConnection(): Cannot open connection " + strName + ". " + e.getMessage());
			return false;
		}

		// A connection of the same name is replaced in the map.
		m_lstConnections.put(conn.getName(), conn);
		return true;
	}

	@Override
	public XoneConnectionData GetConnection() {
		return m_lstConnections.get(XoneConnectionData.MAIN_CONNECTION);
	}

	public XoneConnectionData GetConnection(String strName) {
		// An empty or null name means the main connection.
		if (TextUtils.isEmpty(strName))
			return GetConnection();

		return m_lstConnections.get(strName);
	}

	@Override
	public Object GetDbmsNode(String aNodedbms) {
		// Null gives null; other names are lower-cased to match the keys.
		if (aNodedbms == null)
			return null;

		return m_lstDbms.get(aNodedbms.toLowerCase(Locale.US));
	}

	@Override
	public void setObjectPrefix(String objectPrefix) {
		m_strObjectPrefix = objectPrefix;
	}

	@Override
	public String getDatemask() {
		return m_strDatemask;
	}

	@Override
	public void setDatemask(String datemask) {
		m_strDatemask = datemask;
	}

	/**
	 * Expands the global macros and then the company, user and id macros of the main connection.
	 */
	public String PrepareSqlString(String strSource) throws Exception {
		// Text without "##" holds no macro and is returned as is, null included.
		if (strSource == null || !strSource.contains("##"))
			return strSource;

		// Global macros go first, so their values may themselves contain macros that the main
		// connection expands next.
		for (Enumeration<String> keys = m_lstGlobalMacros.keys(); keys.hasMoreElements();) {
			String strKey = keys.nextElement();
			if (strSource.contains(strKey))
				strSource = StringUtils.Replace(strSource, strKey, StringUtils.SafeToString(m_lstGlobalMacros.get(strKey)));
		}

		XoneConnectionData conn = GetConnection();
		// Skipped when no "##" is left or there is no main connection yet.
		if (conn != null && strSource.contains("##"))
			strSource = conn.PrepareSqlString(strSource);

		return strSource;
	}

	@Override
	public String DevelopObjectValue(Object aObject, String value) {
		// An empty format falls back to the application datemask.
		return m_developer.DevelopObjectValue(aObject, TextUtils.isEmpty(value) ? m_strDatemask : value, true);
	}

	/* ***************************************************************************************
	 * Colecciones
	 * *************************************************************************************** */

	/**
	 * Devuelve la colección de la app, creada y cargada en la primera llamada.
	 */
	@Override
	@ScriptAllowed
	public XoneDataCollection GetCollection(String aCol) throws Exception {
		// Cached collections are returned without reading the mappings again.
		XoneDataCollection collOpen = m_lstCollections.get(StringUtils.SafeToString(aCol));
		if (collOpen != null)
			return collOpen;
		IXmlNode xmlColl = null;
		if (m_xmlCollprops != null && !TextUtils.isEmpty(aCol))
			xmlColl = m_xmlCollprops.SelectSingleNode(Utils.COLL_COLL, "name", aCol);

		// Missing mappings and a missing coll node both end here.
		if (xmlColl == null) {
			String strMessage = m_messages.GetMessage("SYS_MSG_APP_COLLNOTFOUND", "Collection '{0}' not found.").replace("{0}", StringUtils.SafeToString(aCol));
			throw new XoneCollectionNotFoundException(-1, strMessage, aCol);
		}

		XoneDataCollection coll = new XoneDataCollection(this, xmlColl, m_nMappingVersion);
		// A collection that fails to load is not cached, so the next call tries again.
		if (!coll.Load())
			throw new XoneGenericException(-1, "Cannot load collection " + aCol);

		m_lstCollections.put(aCol, coll);
		return coll;
	}

	public boolean CollectionExists(String strName) {
		// Checks the mappings only; it neither creates nor loads the collection.
		return m_xmlCollprops != null && m_xmlCollprops.SelectSingleNode(Utils.COLL_COLL, "name", strName) != null;
	}

	/**
	 * Nombre de la colección cuyo classname o progid da la clase; si no hay, el nombre por defecto.
	 */
	private String FindCollectionByClass(String strClassName, String strDefaultName) {
		if (m_xmlCollprops == null)
			return strDefaultName;

		// The first match in document order wins; classname takes precedence over progid, and the
		// comparison ignores case.
		for (IXmlNode xmlColl : m_xmlCollprops.SelectNodes(Utils.COLL_COLL)) {
			String strClass = xmlColl.getAttrValue("classname");
			if (TextUtils.isEmpty(strClass) && !TextUtils.isEmpty(xmlColl.getAttrValue("progid")))
				strClass = GetClassName(xmlColl.getAttrValue("progid"));

			if (strClassName.equalsIgnoreCase(strClass))
				return xmlColl.getAttrValue("name");
		}

		return strDefaultName;
	}

	/**
	 * Class name for a ProgID; an empty ProgID gives an empty name (a plain XoneDataObject).
	 */
	public String GetClassName(String strProgId) {
		if (TextUtils.isEmpty(strProgId))
			return "";

		return XoneProgIdToClassNameXlator.ProgIdToClassName(strProgId);
	}

	/**
	 * A classname attribute may also hold a ProgID; those are translated, other names are kept.
	 */
	public String CheckClassName(String strClassName) {
		// Only a name with a dot is taken as a ProgID, e.g. "ASGestion.CASUser"; a plain class
		// name is returned unchanged.
		if (TextUtils.isEmpty(strClassName) || strClassName.indexOf('.') == -1)
			return strClassName;

		return XoneProgIdToClassNameXlator.ProgIdToClassName(strClassName);
	}

	public void AddOpenColl(XoneDataCollection coll) {
		// Adding a collection that is already open does nothing.
		if (!m_lstOpenColls.contains(coll))
			m_lstOpenColls.add(coll);
	}

	public void RemoveOpenColl(XoneDataCollection coll) {
		m_lstOpenColls.remove(coll);
	}

	public Hashtable<String, String> GetCollPropValueCache(String strCollName) {
		return GetCache(m_lstCollPropValueCaches, strCollName);
	}

	public Hashtable<String, String> GetCollPropValueCache(String strCollName, String strTag, String strName) {
		// Per-node key: collection "Orders", tag "prop" and name "X" give "Orders|prop|X".
		return GetCache(m_lstCollPropValueCaches, strCollName + "|" + strTag + "|" + strName);
	}

	public Hashtable<String, String> GetQualifyCache(String strCollName) {
		return GetCache(m_lstQualifyCaches, strCollName);
	}

	public Set<String> GetCollPropUndefinedValues(String strCollName) {
		// Same null-key and putIfAbsent handling as GetCache.
		if (strCollName == null)
			return null;

		Set<String> set = m_lstCollPropUndefinedValues.get(strCollName);
		if (set == null) {
			m_lstCollPropUndefinedValues.putIfAbsent(strCollName, new CopyOnWriteArraySet<String>());
			set = m_lstCollPropUndefinedValues.get(strCollName);
		}

		return set;
	}

	private static Hashtable<String, String> GetCache(ConcurrentHashMap<String, Hashtable<String, String>> lstCaches, String strKey) {
		// ConcurrentHashMap rejects null keys, so a null key yields null instead.
		if (strKey == null)
			return null;

		Hashtable<String, String> cache = lstCaches.get(strKey);
		if (cache == null) {
			// putIfAbsent then get: when two threads race, both end up with the one table that was
			// stored.
			lstCaches.putIfAbsent(strKey, new Hashtable<String, String>());
			cache = lstCaches.get(strKey);
		}

		return cache;
	}

	@Override
	public void ClearCollPropValueCache(String CollPropValueCacheName) {
		if (CollPropValueCacheName == null)
			return;

		m_lstCollPropValueCaches.remove(CollPropValueCacheName);
		// Removing while iterating is allowed on a ConcurrentHashMap key set; the "|" keeps
		// clearing "Order" from also clearing "Orders|...".
		for (String strKey : m_lstCollPropValueCaches.keySet()) {
			if (strKey.startsWith(CollPropValueCacheName + "|"))
				m_lstCollPropValueCaches.remove(strKey);
		}
		m_lstCollPropUndefinedValues.remove(CollPropValueCacheName);
		m_lstQualifyCaches.remove(CollPropValueCacheName);
		m_lstEvaluatedAttributes.remove(CollPropValueCacheName);
	}

	@Override
	public void ClearCollPropValueCaches(String aCollName) {
		ClearCollPropValueCache(aCollName);
	}

	/**
	 * Clears the cache of one node of a collection: filterAttr is the node tag, filterValue its name.
	 */
	@Override
	public void ClearCollPropValueCaches(String CollPropValueCacheName, String filterAttr, String filterValue) {
		// Only that node's value cache goes; the collection's undefined values, qualify cache and
		// evaluated attributes stay.
		m_lstCollPropValueCaches.remove(CollPropValueCacheName + "|" + filterAttr + "|" + filterValue);
	}

	@Override
	public void ClearCollPropValueCaches() {
		m_lstCollPropValueCaches.clear();
		m_lstCollPropUndefinedValues.clear();
		m_lstQualifyCaches.clear();
		m_lstEvaluatedAttributes.clear();
	}

	public void addEvaluatedAttributesList(String strCollName, String strLabel) {
		CopyOnWriteArraySet<String> set = m_lstEvaluatedAttributes.get(strCollName);
		if (set == null) {
			// Same putIfAbsent pattern as GetCache.
			m_lstEvaluatedAttributes.putIfAbsent(strCollName, new CopyOnWriteArraySet<String>());
			set = m_lstEvaluatedAttributes.get(strCollName);
		}
		set.add(strLabel);
	}

	public CopyOnWriteArraySet<String> getEvaluatedAttributes(XoneDataCollection coll) {
		CopyOnWriteArraySet<String> set = m_lstEvaluatedAttributes.get(coll.getName());
		// The empty set returned when there is none is not stored, so adding to it changes nothing
		// here.
		return set == null ? new CopyOnWriteArraySet<String>() : set;
	}

	/* ***************************************************************************************
	 * Logon, usuario y empresa
	 * *************************************************************************************** */

	@Override
	public XoneDataObject LogonUser(String UserName, String Pwd, String aCompany) throws Exception {
		return LogonUser(UserName, Pwd, aCompany, false);
	}

	/**
	 * Busca el usuario por NAME en la colección de usuarios (classname XoneUser o progid
	 * ASGestion.CASUser, si no "Usuarios") y valida PWD. Los llamantes pasan en aCompany el texto
	 * de error para un logon fallido, que queda en getError(). Con aCompressed el usuario entra
	 * sin comprobar la contraseña (re-logon silencioso del último usuario). La empresa es el
	 * primer objeto de "Empresas"; al poner su MAP_IDCURRENTUSER se generan los ids del usuario.
	 */
	@Override
	public XoneDataObject LogonUser(String UserName, String Pwd, String aCompany, boolean aCompressed) throws Exception {
		// Cleared first, so the error after the call belongs to this attempt only.
		m_error.Clear();

		XoneDataCollection collUsers = GetCollection(FindCollectionByClass("XoneUser", USERS_COLLECTION));
		// An empty user name never matches a user, and the logon fails.
		XoneDataObject user = TextUtils.isEmpty(UserName) ? null : collUsers.GetObject(USER_NAME_FIELD, UserName);

		boolean bOk = user != null;
		if (bOk && !aCompressed) {
			// A user object that validates its own credentials takes precedence; otherwise PWD
			// must equal the password exactly, case included.
			if (user instanceof IUserCredentialValidator)
				bOk = ((IUserCredentialValidator) user).ValidateUserCredentials(new Object[]{StringUtils.SafeToString(Pwd)});
			else
				bOk = StringUtils.SafeToString(Pwd).equals(StringUtils.SafeToString(user.get(USER_PASSWORD_FIELD)));
		}

		// On failure m_user and m_company keep the previous session's values.
		if (!bOk) {
			m_error.setNumber(-1);
			m_error.setDescription(TextUtils.isEmpty(aCompany) ? m_messages.GetMessage("SYS_MSG_APP_LOGONFAIL", "Invalid user name or password.") : aCompany);
			return null;
		}

		// Set before the company gets its current user, so anything reached from that put sees the
		// new user through getUser().
		m_user = user;

		XoneDataObject company = null;
		String strCompanies = FindCollectionByClass("XoneCompany", COMPANIES_COLLECTION);
		if (CollectionExists(strCompanies)) {
			XoneDataCollection collCompanies = GetCollection(strCompanies);
			// Only the first company is used; an empty collection leaves the session without one.
			if (collCompanies.LoadAll() && collCompanies.getCount() > 0)
				company = collCompanies.get(0);
		}
		// Replaced even with null, so a previous session's company never lingers.
		m_company = company;

		// With no company to receive the user, OnLogon is called directly instead.
		if (company != null)
			company.put("MAP_IDCURRENTUSER", user.get(collUsers.getIdFieldName()));
		else
			OnLogon();

		return user;
	}

	/**
	 * The ids the user sees as ##USERIDCOLL##: its own id.
	 */
	public void GenerateUserIdString(long nId) {
		m_strUserIdColl = String.valueOf(nId);
	}

	/**
	 * Runs each time the company gets its current user; the logon has then succeeded, so the
	 * error of a previous failed attempt is dropped.
	 */
	public void OnLogon() {
		ClearError();
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getUser() {
		return m_user;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getCompany() {
		return m_company;
	}

	@Override
	@ScriptAllowed
	public XoneDataObject getCurrentCompany() {
		return m_company;
	}

	/**
	 * No currency collection is bound, so ##CURRID## develops as NULL.
	 */
	@Override
	public Object getCurrency() {
		return null;
	}

	@Override
	public String getLoginCollectionName(String aLoginRule) {
		return GetByConditions(m_lstLoginColls, aLoginRule);
	}

	@Override
	public void addLoginCollection(IXmlNode aXmlNode, String name) {
		XmlUtils.GetValuesByConditions(m_lstLoginColls, aXmlNode, name);
	}

	@Override
	public String getEntryPointCollection(String aOwnerColl) {
		// An overridden entry point wins over every condition.
		if (!TextUtils.isEmpty(m_strOverridenEntryPoint))
			return m_strOverridenEntryPoint;

		return GetByConditions(m_lstEntryPoints, aOwnerColl);
	}

	@Override
	public void addEntryPointCollection(IXmlNode xonenode, String id) {
		XmlUtils.GetValuesByConditions(m_lstEntryPoints, xonenode, id);
	}

	@Override
	public void setOverridenEntryPoint(String entryPoint) {
		m_strOverridenEntryPoint = entryPoint;
	}

	/**
	 * Value of the whole condition string, then of each ";" part, then of ##DEFAULT##.
	 */
	private static String GetByConditions(HashMap<String, String> lstValues, String strConditions) {
		if (!TextUtils.isEmpty(strConditions)) {
			// For "tablet;landscape" the order is the whole string, then "tablet", then
			// "landscape", then ##DEFAULT##; the result is null when none has a value.
			if (lstValues.containsKey(strConditions))
				return lstValues.get(strConditions);

			for (String strCondition : strConditions.split(";")) {
				if (lstValues.containsKey(strCondition))
					return lstValues.get(strCondition);
			}
		}

		return lstValues.get(DEFAULT_CONDITION);
	}

	@Override
	public String getUserIdColl() {
		return m_strUserIdColl;
	}

	@Override
	public void setUserIdColl(String userIdColl) {
		m_strUserIdColl = userIdColl;
	}

	public String getIdColl() {
		return m_strEntIdColl;
	}

	@Override
	public String getEntIdColl() {
		return m_strEntIdColl;
	}

	@Override
	public void setEntIdColl(String entIdColl) {
		m_strEntIdColl = entIdColl;
	}

	@Override
	public String getEntIdLevel() {
		return m_strEntIdLevel;
	}

	@Override
	public void setEntIdLevel(String entIdLevel) {
		m_strEntIdLevel = entIdLevel;
	}

	@Override
	public String getEntIdOwner() {
		return m_strEntIdOwner;
	}

	@Override
	public void setEntIdOwner(String entIdOwner) {
		m_strEntIdOwner = entIdOwner;
	}

	/* ***************************************************************************************
	 * Condiciones visuales
	 * *************************************************************************************** */

	/**
	 * aValue true adds a condition that stays (device type); false sets the one variable
	 * condition (orientation), replacing the previous one.
	 */
	@Override
	public void SetVisualConditions(String aName, boolean aValue) {
		if (TextUtils.isEmpty(aName))
			return;

		synchronized (m_lstVisualConditions) {
			if (aValue) {
				// Fixed conditions are never removed, and a repeated name is added once.
				if (!m_lstFixedConditions.contains(aName))
					m_lstFixedConditions.add(aName);
			} else {
				// Only the previous variable condition's descriptor is dropped; fixed ones stay.
				if (m_strVariableCondition != null)
					m_lstVisualConditions.remove(m_strVariableCondition);
				m_strVariableCondition = aName;
			}
			// The descriptor is the name split on ":", so "a:b" gives ["a", "b"].
			m_lstVisualConditions.put(aName, Arrays.asList(aName.split(":")));
		}
	}

	@Override
	public Hashtable<String, List<String>> GetVisualConditionsDescriptors() {
		// Returns the live table, not a copy.
		return m_lstVisualConditions;
	}

	@Override
	public List<String> GetCurrentVisualConditionsDescriptors() {
		synchronized (m_lstVisualConditions) {
			// A copy: fixed conditions in the order they were added, then the variable one last.
			List<String> lst = new ArrayList<String>(m_lstFixedConditions);
			if (m_strVariableCondition != null)
				lst.add(m_strVariableCondition);
			return lst;
		}
	}

	@Override
	public String GetCurrentVisualConditions() {
		// Joined with ";", the same separator GetByConditions splits on.
		return TextUtils.join(";", GetCurrentVisualConditionsDescriptors());
	}

	/* ***************************************************************************************
	 * Hojas de estilo
	 * *************************************************************************************** */

	@Override
	public void AddNewCssParserByFileName(XoneCssParser aXCP) {
		if (aXCP == null)
			return;

		// A parser with the same name is removed first, so the new one goes to the end and wins in
		// FindStylesheetByClassName.
		XoneCssParser old = FindCssParserByFileName(aXCP.getName());
		if (old != null)
			m_lstCssParsers.remove(old);
		m_lstCssParsers.add(aXCP);
	}

	public boolean hasStylesheets() {
		return !m_lstCssParsers.isEmpty();
	}

	@Override
	public XoneCssParser FindCssParserByFileName(String aCSS_fileName) {
		for (XoneCssParser parser : m_lstCssParsers) {
			if (TextUtils.equals(parser.getName(), aCSS_fileName))
				return parser;
		}
		return null;
	}

	/**
	 * The collections pass a selector ("coll.x", ".x", "prop.x:T") and the rule they need; the
	 * last loaded stylesheet whose selector holds that rule wins.
	 */
	@Override
	public XoneCssRule FindStylesheetByClassName(String aCSS_fileName, String aClassName) {
		// Newest first; a null class name accepts any rule for the selector.
		for (int i = m_lstCssParsers.size() - 1; i >= 0; i--) {
			XoneCssRule rule = m_lstCssParsers.get(i).getRuleBySelector(aCSS_fileName);
			if (rule != null && (aClassName == null || rule.contains(aClassName)))
				return rule;
		}
		return null;
	}

	@Override
	public XoneCssRule FindStylesheetByFileAndClassName(String aCSS_fileName, String aClassName) {
		XoneCssParser parser = FindCssParserByFileName(aCSS_fileName);
		// Here the class name serves as the selector within that one file.
		return parser == null ? null : parser.getRuleBySelector(aClassName);
	}

	/* ***************************************************************************************
	 * Pila de valores, macros globales, hilos, errores y mensajes
	 * *************************************************************************************** */

	@ScriptAllowed
	public void PushValue(Object value) {
		synchronized (m_stkValues) {
			m_stkValues.push(value);
		}
	}

	@Override
	@ScriptAllowed
	public Object PopValue() throws Exception {
		synchronized (m_stkValues) {
			// An empty stack yields null instead of EmptyStackException, so a pushed null and an
			// empty stack look the same.
			return m_stkValues.isEmpty() ? null : m_stkValues.pop();
		}
	}

	@Override
	public boolean checkStackValueClass(Class<?> className) {
		synchronized (m_stkValues) {
			// Peeks without popping; false on an empty stack or a null on top.
			return !m_stkValues.isEmpty() && className.isInstance(m_stkValues.peek());
		}
	}

	@Override
	@ScriptAllowed
	public void setGlobalMacro(String strName, String strValue) {
		m_lstGlobalMacros.put(strName, strValue);
	}

	@ScriptAllowed
	public String getGlobalMacro(String strName) {
		// A missing macro reads as null.
		return StringUtils.SafeToString(m_lstGlobalMacros.get(strName), null);
	}

	@Override
	public void addToRunningThreads(AsyncTask<?, ?, ?> aThread) {
		// Null and already tracked tasks are ignored.
		if (aThread != null && !m_lstRunningThreads.contains(aThread))
			m_lstRunningThreads.add(aThread);
	}

	@Override
	public void removeFromRunningThreads(AsyncTask<?, ?, ?> aThread) {
		m_lstRunningThreads.remove(aThread);
	}

	@Override
	public boolean isbusy() {
		return m_bBusy;
	}

	@Override
	public void setisbusy(boolean aBusy) {
		m_bBusy = aBusy;
	}

	@Override
	public boolean IsScriptExecute() {
		// Counts JavaScript runs as well as VBScript ones.
		return m_nScriptsRunning.get() > 0;
	}

	@Override
	@Nullable
	@ScriptAllowed
	public XoneError getError() {
		return m_error;
	}

	@Override
	public boolean ContainsError() {
		// Either a non-zero number or a description counts as an error.
		return m_error.getNumber() != 0 || !TextUtils.isEmpty(m_error.getDescription());
	}

	public void ClearError() {
		m_error.Clear();
	}

	@Override
	public IMessageHolder getMessageHolder() {
		return m_messages;
	}

	@Override
	public String GetMessage(String strCode, String strArgs) {
		return m_messages.GetMessage(strCode, strArgs);
	}

	public void WriteConsoleString(String strText) {
		Utils.DebugLog("XoneAndroidFramework", StringUtils.SafeToString(strText));
	}

	/* ***************************************************************************************
	 * Rutas, nombre y opciones
	 * *************************************************************************************** */

	@Override
	@ScriptAllowed
	public String getApplicationName() {
		return m_strAppName;
	}

	@Override
	public void setApplicationName(String applicationName) {
		m_strAppName = applicationName;
	}

	@Override
	public String GetApplicationId() {
		return m_strAppName;
	}

	@Override
	@ScriptAllowed
	public String getAppPath() {
		return m_strAppPath;
	}

	@Override
	public void setAppPath(String aPath) {
		m_strAppPath = aPath;
	}

	public String getFilesPath() {
		return m_strFilesPath;
	}

	@Override
	public void setFilesPath(String aPath) {
		m_strFilesPath = aPath;
	}

	public String getSDCardPath() {
		return m_strSDCardPath;
	}

	@Override
	public void setSDCardPath(String aPath) {
		m_strSDCardPath = aPath;
	}

	@Override
	public String CompeteFilename(String aFileName) {
		// Absolute and empty names are returned unchanged; "x.ini" under app path "/a" becomes
		// "/a/x.ini".
		if (TextUtils.isEmpty(aFileName) || aFileName.startsWith("/"))
			return aFileName;

		return new File(m_strAppPath, aFileName).getAbsolutePath();
	}

	@Override
	public String getDownloadFileURL() {
		return m_strDownloadFileUrl;
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return m_lstCryptoData;
	}

	@Override
	public SecurityConfig getSecurityConfig() {
		return null;
	}

	@Override
	public int getTabsMode() {
		return m_nTabsMode;
	}

	@Override
	public void setTabsMode(int tabsMode) {
		m_nTabsMode = tabsMode;
	}

	@Override
	public void setPushExit(boolean aValue) {
		m_bPushExit = aValue;
	}

	@Override
	public boolean getPushExit() {
		return m_bPushExit;
	}

	@Override
	public boolean isReplicaDebugMode() {
		return m_bReplicaDebugMode;
	}

	@Override
	public void setReplicaDebugMode(boolean aValue) {
		m_bReplicaDebugMode = aValue;
	}

	@Override
	public void setCharWidthCompatiblity(boolean CharWidthCompatiblity) {
		m_bCharWidthCompatibility = CharWidthCompatiblity;
	}

	@Override
	public boolean isCharWidthCompatiblity() {
		return m_bCharWidthCompatibility;
	}

	@Override
	public boolean isSqlProfilerMode() {
		return false;
	}

	/**
	 * Interpreted Rhino (no dex compilation), which runs on any host.
	 */
	@Override
	public int getScriptOptimizationLevel() {
		return -1;
	}

	@Override
	public int getMaxDexFiles() {
		return 0;
	}

	@Override
	public void setUserInterface(Object aValue) {
		m_userInterface = aValue;
	}

	@Override
	public IRuntimeObject getUserInterface() {
		// Null when the object given to setUserInterface is not an IRuntimeObject.
		return m_userInterface instanceof IRuntimeObject ? (IRuntimeObject) m_userInterface : null;
	}

	@Override
	public IXoneAndroidApp getAndroidApp() {
		return m_androidApp;
	}

	@Override
	public Context currentContext() {
		return m_context;
	}

	/**
	 * Closes what the app holds open: browses, running tasks, connections, and the session.
	 */
	@Override
	public void TerminateApp() throws Exception {
		// Iterates a copy so the list may change while browses end.
		for (XoneDataCollection coll : new ArrayList<XoneDataCollection>(m_lstOpenColls))
			coll.EndBrowse();
		m_lstOpenColls.clear();
		m_lstCollections.clear();

		// Tasks are cancelled, interrupting them if running, before their connections are
		// terminated.
		for (AsyncTask<?, ?, ?> task : new ArrayList<AsyncTask<?, ?, ?>>(m_lstRunningThreads))
			task.cancel(true);
		m_lstRunningThreads.clear();

		for (XoneConnectionData conn : m_lstConnections.values())
			conn.Terminate();
		m_lstConnections.clear();

		// Licence, mappings, stylesheets, visual conditions and breakpoints are kept; only session
		// and script state is reset.
		m_user = null;
		m_company = null;
		m_strUserIdColl = null;
		m_stkValues.clear();
		m_lstGlobalMacros.clear();
		m_lstVbsIncludes.clear();
		m_lstJavascriptIncludes.clear();
		ClearCollPropValueCaches();
		m_error.Clear();
		StopDebugging();
	}

	/* ***************************************************************************************
	 * Scripts
	 * *************************************************************************************** */

	/**
	 * Runs a script node for ctx's object or collection. JavaScript sees self, appData, user, ui
	 * and the node parameters by name; VBScript runs in a scope owned by the host.
	 */
	@SuppressWarnings("unchecked")
	public <T> T RunScript(String strName, String strLanguage, String strScript, ScriptContext ctx) throws Exception {
		if (TextUtils.isEmpty(strScript))
			return null;

		if (TextUtils.isEmpty(strLanguage))
			strLanguage = m_strDefaultLanguage;

		// Counted before any work and released in the outer finally, so IsScriptExecute stays true
		// for the whole run, failures included.
		m_nScriptsRunning.incrementAndGet();
		try {
			// JavaScript runs neither swap the VBScript context nor push a host, so "self" in
			// GetNamedItem does not see them.
			if (strLanguage.equalsIgnoreCase(Utils.JAVASCRIPT_LANGUAGE))
				return XOneJavascript.run(m_context, StringUtils.SafeToString(strName, "XoneScript"), strScript, GetScriptObjects(ctx), m_lstJavascriptIncludes);

			// A fresh context per run; a script that fails to parse returns null without running.
			XoneScriptingContext scriptContext = new XoneScriptingContext(this);
			if (!scriptContext.ParseScript(strName, strScript))
				return null;

			// App-wide includes first, then the local ones of ctx.
			for (VbsScript include : m_lstVbsIncludes.values())
				scriptContext.AddIncludedScript(include);
			if (ctx != null)
				for (VbsScript include : ctx.getLocalIncludes())
					scriptContext.AddIncludedScript(include);

			synchronized (m_stkScriptContexts) {
				// The current context is saved and the new one installed under the lock; the
				// finally below restores it, so nested runs unwind in order.
				m_stkScriptContexts.push(m_scriptContext);
				m_stkScriptHosts.push(ctx);
				m_scriptContext = scriptContext;
			}
			// The module name set here is popped in the finally.
			if (m_debugContext != null)
				m_debugContext.setCurrentModuleName(strName);
			try {
				IRuntimeObject host = GetHost(ctx);
				// The scope is entered before the parameters are added, so they become named items
				// of that scope.
				scriptContext.EnterScope(host);
				if (ctx != null && ctx.GetParams() != null) {
					for (Map.Entry<String, Object> param : ctx.GetParams().entrySet()) {
						XoneVBSVariable var = new XoneVBSVariable(param.getKey(), null, this);
						var.AssignValue(param.getValue());
						scriptContext.SetNamedItem(var);
					}
				}
				scriptContext.Execute();
				// If Execute throws, LeaveScope is skipped; the whole context is dropped in the
				// finally anyway.
				scriptContext.LeaveScope();
				// VBScript runs always return null.
				return null;
			} finally {
				if (m_debugContext != null)
					m_debugContext.popCurrentModuleName();
				synchronized (m_stkScriptContexts) {
					m_scriptContext = m_stkScriptContexts.pop();
					m_stkScriptHosts.pop();
				}
			}
		} finally {
			m_nScriptsRunning.decrementAndGet();
		}
	}

	private static IRuntimeObject GetHost(ScriptContext ctx) {
		if (ctx == null)
			return null;

		// An object host wins over a collection host.
		if (ctx.getObjectHost() != null)
			return ctx.getObjectHost();

		return ctx.getCollectionHost();
	}

	private Map<String, Object> GetScriptObjects(ScriptContext ctx) {
		HashMap<String, Object> lstObjects = new HashMap<String, Object>();
		lstObjects.put("appData", this);

		IRuntimeObject host = GetHost(ctx);
		if (host != null)
			lstObjects.put("self", host);
		if (m_user != null)
			lstObjects.put("user", m_user);
		if (getUserInterface() != null)
			lstObjects.put("ui", getUserInterface());
		// Parameters go in last, so one named self, user, ui or appData overrides the built-in
		// object.
		if (ctx != null && ctx.GetParams() != null)
			lstObjects.putAll(ctx.GetParams());

		return lstObjects;
	}

	/**
	 * Parses a VBScript include once; its functions are seen by every later VBScript run, and ctx,
	 * when given, also gets it as a local include. Returns null when the file cannot be read.
	 */
	public VbsScript LoadIncludeFile(String strFile, ScriptContext ctx, String strLanguage, String strEncoding) throws Exception {
		// Cached by the file name as given; later loads reuse the parsed script.
		VbsScript script = m_lstVbsIncludes.get(strFile);

		if (script == null) {
			InputStream is = m_fileLoader.LoadFile(strFile, m_bEncrypt);
			if (is == null)
				return null;

			StringBuilder sbScript = new StringBuilder();
			try {
				// Lines are rejoined with CRLF; the encoding defaults to ISO-8859-1.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, TextUtils.isEmpty(strEncoding) ? "ISO-8859-1" : strEncoding));
				String strLine;
				while ((strLine = reader.readLine()) != null)
					sbScript.append(strLine).append("\r\n");
			} finally {
				Utils.closeSafely(is);
			}

			VbsFScript parser = new VbsFScript(strFile, m_messages);
			parser.AddLines(sbScript.toString());
			script = parser.RunCode();
			// A script that fails to parse is not cached, so a later call reads the file again.
			if (script == null)
				return null;

			m_lstVbsIncludes.put(strFile, script);
		}

		// ctx gets the script on every call, cached or not.
		if (ctx != null)
			ctx.getLocalIncludes().addElement(script);

		return script;
	}

	/**
	 * Evaluates a JavaScript include in the global scope, once per file.
	 */
	public Object LoadJavascriptIncludeFile(String strFile, String strEncoding, boolean bDelayCompilation, boolean bCompile, ScriptContext ctx) throws Exception {
		File fInclude = new File(m_fileLoader.getIncludeFilePath(strFile, m_bEncrypt));
		// Keyed by absolute path; a file already loaded returns null without being evaluated
		// again.
		if (m_lstJavascriptIncludes.containsKey(fInclude.getAbsolutePath()))
			return null;

		JavascriptIncludeFile includeFile = new JavascriptIncludeFile(m_fileLoader, fInclude, m_bEncrypt,
				TextUtils.isEmpty(strEncoding) ? "ISO-8859-1" : strEncoding, bDelayCompilation, bCompile);
		// Registered before evaluation, so an include whose evaluation throws is not evaluated on
		// later calls.
		m_lstJavascriptIncludes.put(fInclude.getAbsolutePath(), includeFile);

		return XOneJavascript.evaluateIncludeFile(m_context, GetScriptObjects(ctx), includeFile);
	}

	/**
	 * Script form: file[, language[, encoding]].
	 */
	@Override
	public boolean WrapLoadIncludeFile(Object[] params) throws Exception {
		if (params == null || params.length < 1)
			throw new XoneGenericException(-1, GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", "LoadIncludeFile"));

		String strFile = StringUtils.SafeToString(params[0]);
		// A missing or null language or encoding falls back to the app language and ISO-8859-1.
		String strLanguage = params.length > 1 ? StringUtils.SafeToString(params[1], m_strDefaultLanguage) : m_strDefaultLanguage;
		String strEncoding = params.length > 2 ? StringUtils.SafeToString(params[2], "ISO-8859-1") : "ISO-8859-1";

		if (strLanguage.equalsIgnoreCase(Utils.JAVASCRIPT_LANGUAGE)) {
			// JavaScript includes report true; failures surface as exceptions.
			LoadJavascriptIncludeFile(strFile, strEncoding, false, true, null);
			return true;
		}

		return LoadIncludeFile(strFile, null, strLanguage, strEncoding) != null;
	}

	public XoneScriptingContext getCurrentContext() {
		return m_scriptContext;
	}

	@Override
	public IRuntimeScope getScope() {
		return m_scriptContext.getCurrentScope();
	}

	@Override
	public IRuntimeScope getCurrentScope() {
		return m_scriptContext.getCurrentScope();
	}

	@Override
	public int getCurrentCodeLine() {
		return m_scriptContext.getCurrentCodeLine();
	}

	@Override
	public void setCurrentCodeLine(int intLine) {
		m_scriptContext.setCurrentCodeLine(intLine);
		// The debug context follows the same line so the debugger sees where execution is.
		if (m_debugContext != null)
			m_debugContext.setCurrentCodeLine(intLine);
	}

	@Override
	public void AddVariable(String strVarName, int[] intDimensions) {
		m_scriptContext.getCurrentScope().SetNamedItem(new XoneVBSVariable(strVarName, intDimensions, this));
	}

	@Override
	public void EnterScope(IRuntimeObject script) {
		m_scriptContext.EnterScope(script);
	}

	@Override
	public void LeaveScope() throws Exception {
		m_scriptContext.LeaveScope();
	}

	@Override
	public void SetNamedItem(IRuntimeObject script) {
		m_scriptContext.SetNamedItem(script);
	}

	/**
	 * Looks in the current and global scopes, then the runtime functions, the user functions of
	 * the running and included scripts, and last appData, user, company, ui and self.
	 */
	@Override
	public IRuntimeObject GetNamedItem(String strItemName, int intCodeLine) {
		XoneScriptingContext ctx = m_scriptContext;

		// Current scope before global scope, so a local name shadows a global one.
		IRuntimeObject item = ctx.getCurrentScope().GetNamedItem(strItemName, intCodeLine);
		if (item == null)
			item = ctx.getGlobalScope().GetNamedItem(strItemName, intCodeLine);
		if (item != null)
			return item;

		// One runtime-function object answers for every runtime function name.
		if (m_runtimeFunction.isRuntimeFunction(strItemName))
			return m_runtimeFunction;

		ExecuteItem function = FindUserFunction(ctx.getCurrentScript(), strItemName);
		// The running script is searched first, then the included scripts in the order they were
		// added; the first match wins.
		for (int i = 0; function == null && i < ctx.GetIncludedScripts().size(); i++)
			function = FindUserFunction(ctx.GetIncludedScripts().get(i), strItemName);
		if (function != null)
			return new XoneVBSUserFunction(strItemName, function, this);

		switch (strItemName.toLowerCase(Locale.US)) {
			case "appdata":
				return this;
			case "user":
				return m_user;
			case "company":
				return m_company;
			case "ui":
				return getUserInterface();
			case "self":
				synchronized (m_stkScriptContexts) {
					// "self" is the host of the innermost VBScript run, or null when none is
					// running.
					return m_stkScriptHosts.isEmpty() ? null : GetHost(m_stkScriptHosts.peek());
				}
			default:
				return null;
		}
	}

	private static ExecuteItem FindUserFunction(VbsScript script, String strName) {
		if (script == null)
			return null;

		for (ExecuteItem function : script.getFunctions()) {
			// Names compare ignoring case, as VBScript does.
			if (function instanceof VbsDefFuncSub && strName.equalsIgnoreCase(((VbsDefFuncSub) function).getName()))
				return function;
		}
		return null;
	}

	@Override
	public void RegisterError(int intResult, String strResult) {
		m_error.setNumber(intResult);
		m_error.setDescription(strResult);
	}

	@Override
	public ILocale getLocale() {
		return this;
	}

	@Override
	public IXoneObjectFactory getObjectFactory() {
		return m_androidApp instanceof IXoneObjectFactory ? (IXoneObjectFactory) m_androidApp : null;
	}

	/**
	 * Propiedades de los objetos que preguntan aquí, con clave "objeto.miembro" en minúsculas: las
	 * que XoneDataCollection.Invoke pasa a WrapNormalProperty y WrapMacro, y las de appData. Su
	 * Invoke las lee con el flag 2 y las asigna con el 1.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<String, IRuntimeTypeInfo>();
		String[][] arrProperties = {
				{"XoneDataCollection", "Filter", "LinkFilter", "DevelopedFilter", "DevelopedLinkFilter", "Sort", "AccessString",
						"DevelopedAccessString", "OwnerObject", "Count", "BrowseLength", "Full", "GroupCount", "IdFieldName",
						"IdOutCurrency", "IsBrowsing", "IsLocked", "MacroCount", "MultipleKey", "Name", "OwnerApp",
						"PropertyCount", "StringKey", "UpdateIdFieldName"},
				{"XoneApplication", "User", "Company", "CurrentCompany", "Error", "AppName", "AppPath", "Datemask"}};
		for (String[] arrNames : arrProperties) {
			for (int i = 1; i < arrNames.length; i++)
				lstData.put((arrNames[0] + "." + arrNames[i]).toLowerCase(Locale.US), new XoneVBSTypeInfoHolder(arrNames[i], RuntimeTypeInfoType.RTTI_PROPERTY));
		}

		XoneVBSTypeInfoHolder xti = new XoneVBSTypeInfoHolder("Macro", RuntimeTypeInfoType.RTTI_PROPERTY);
		// Macro and Variables take an index; GlobalMacro and Collection take a string name.
		xti.AddParam("Index", 0, false);
		lstData.put("xonedatacollection.macro", xti);
		xti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("Index", 0, false);
		lstData.put("xonedatacollection.variables", xti);
		xti = new XoneVBSTypeInfoHolder("GlobalMacro", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("Name", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("xoneapplication.globalmacro", xti);
		xti = new XoneVBSTypeInfoHolder("Collection", RuntimeTypeInfoType.RTTI_PROPERTY);
		xti.AddParam("Name", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstData.put("xoneapplication.collection", xti);
		return lstData;
	}

	/**
	 * The properties come from the table; the other members are functions that take up to ten
	 * optional arguments, and the object's Invoke checks them.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String strMember1, String strMember2) {
		if (TextUtils.isEmpty(strMember2))
			return null;

		IRuntimeTypeInfo oTypeInfo = m_lstTypeInfoList.get((strMember1 + "." + strMember2).toLowerCase(Locale.US));
		if (oTypeInfo != null)
			return oTypeInfo;

		// A new function descriptor on every call, with ten optional parameters Param1 to Param10.
		XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder(strMember2, RuntimeTypeInfoType.RTTI_FUNCTION);
		for (int i = 1; i <= 10; i++)
			info.AddParam("Param" + i, 0, true);

		return info;
	}

	/* ***************************************************************************************
	 * IRuntimeObject (appData en VBScript)
	 * *************************************************************************************** */

	@Override
	public Object Invoke(String name, int callType, Object[] args) throws Exception {
		// Member names are matched ignoring case.
		String strName = name.toLowerCase(Locale.US);

		switch (strName) {
			case "getcollection":
			case "collection":
				return GetCollection(StringUtils.SafeToString(GetArgument(name, args, 0)));
			case "user":
				return getUser();
			case "company":
			case "currentcompany":
				return getCurrentCompany();
			case "error":
				return getError();
			case "pushvalue":
				PushValue(GetArgument(name, args, 0));
				return null;
			case "popvalue":
				return PopValue();
			case "globalmacro":
				// With two arguments it sets the macro and returns null; with one it reads it.
				if (args != null && args.length > 1) {
					setGlobalMacro(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
					return null;
				}
				return getGlobalMacro(StringUtils.SafeToString(GetArgument(name, args, 0)));
			case "appname":
				return getApplicationName();
			case "apppath":
				return getAppPath();
			case "datemask":
				// Only a property-set call changes the datemask; any other call type reads it.
				if (callType == InvokeType.INVOKE_TYPE_PROPERTY_SET) {
					setDatemask(StringUtils.SafeToString(GetArgument(name, args, 0)));
					return null;
				}
				return getDatemask();
			case "loadincludefile":
				return WrapLoadIncludeFile(args);
			default:
				// Unknown names fail with -90101.
				throw new XoneGenericException(-90101, GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", name));
		}
	}

	private Object GetArgument(String strName, Object[] args, int nIndex) throws XoneGenericException {
		// A missing argument fails with -92119 rather than an index exception.
		if (args == null || args.length <= nIndex)
			throw new XoneGenericException(-92119, GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", strName));

		return args[nIndex];
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		// appData's members are described under "XoneApplication".
		return GetTypeInfo("XoneApplication", name);
	}

	@Override
	public Object GetPropertyManager(String name, Object[] defaultValue) {
		XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(name, this, this, GetTypeInfo(name));
		propertyManager.setParameters(defaultValue);
		return propertyManager;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "appData";
	}

	/* ***************************************************************************************
	 * Depuración (IDebugger, IXoneDebuggingHost)
	 * *************************************************************************************** */

	@Override
	public void StartDebugging() {
		// The context is reused across stop and start.
		if (m_debugContext == null)
			m_debugContext = new CXoneDebugContext(CXoneDebugContext.MAIN_THREAD_NAME);
		m_debugContext.Activate();
		m_bDebugMode = true;
	}

	@Override
	public void StopDebugging() {
		// The context is kept, only deactivated, so a later StartDebugging reuses it.
		if (m_debugContext != null)
			m_debugContext.Deactivate();
		m_bDebugMode = false;
	}

	@Override
	public boolean isDebugMode() {
		return m_bDebugMode;
	}

	@Override
	public IXoneDebugContext getDebugContext() {
		return m_debugContext;
	}

	@Override
	public IDebugger getDebugger() {
		return this;
	}

	@Override
	public boolean SyncExecution() {
		return m_debugContext != null && m_debugContext.getWaitSync();
	}

	/**
	 * Answers the state queries and the run/break commands; the others have no reply.
	 */
	@Override
	public byte[] ProcessDebuggingCommand(int commandId, byte[] params) {
		// Null for every command when debugging never started.
		if (m_debugContext == null)
			return null;

		switch (commandId) {
			case XoneDebugCommands.GetCurrentCodeLine:
				// Replies are encoded in the platform default charset.
				return String.valueOf(m_debugContext.getCurrentCodeLine()).getBytes();
			case XoneDebugCommands.GetState:
				return String.valueOf(m_debugContext.getState()).getBytes();
			case XoneDebugCommands.GetCurrentModuleName:
				return StringUtils.SafeToString(m_debugContext.getCurrentModuleName(), "").getBytes();
			case XoneDebugCommands.BreakOnNextInstruction:
				m_debugContext.setBreakOnNextInstruction(true);
				m_debugContext.setBreakPending(true);
				return null;
			case XoneDebugCommands.FreeRun:
				m_debugContext.setBreakOnNextInstruction(false);
				m_debugContext.setBreakRequested(false);
				// FreeRun clears all three break flags; BreakOnNextInstruction sets two of them.
				m_debugContext.setBreakPending(false);
				return null;
			default:
				return null;
		}
	}

	@Override
	public Object getCurrentBlock() {
		return m_currentBlock;
	}

	@Override
	public void setCurrentBlock(Object currentBlock) {
		m_currentBlock = currentBlock;
	}

	@Override
	public boolean getCodeChanged() {
		return m_debugContext != null && m_debugContext.getCodeChanged();
	}

	@Override
	public boolean getBreakPending() {
		return m_debugContext != null && m_debugContext.getBreakPending();
	}

	@Override
	public boolean getPropagateBreak() {
		return m_debugContext != null && m_debugContext.getPropagateBreak();
	}

	@Override
	public void AddBreakpoint(String sNamespace, int nLine) {
		XoneVbsModuleBreakpointList lst = m_lstBreakpoints.get(sNamespace);
		if (lst == null) {
			// Each namespace gets its own breakpoint list, created on first use.
			lst = new XoneVbsModuleBreakpointList(sNamespace);
			m_lstBreakpoints.put(sNamespace, lst);
		}
		lst.AddBreakpoint(nLine);
	}

	@Override
	public boolean CheckBreakpoint(String sNamespace, int nLine) {
		XoneVbsModuleBreakpointList lst = m_lstBreakpoints.get(sNamespace);
		return lst != null && lst.CheckBreakpoint(nLine);
	}

	@Override
	public void InstructionReady() {
		// Ignored unless debugging is on and a context exists.
		if (m_bDebugMode && m_debugContext != null)
			m_debugContext.setInstructionReady(true);
	}

	@Override
	public void InstructionCompleted() {
		if (m_bDebugMode && m_debugContext != null)
			m_debugContext.setInstructionCompleted(true);
	}

	@Override
	public void Break(boolean bLevelChange) {
		// bLevelChange has no effect here; only debug mode and a context matter.
		if (m_bDebugMode && m_debugContext != null) {
			m_debugContext.setBreakRequested(true);
			m_debugContext.setBreakPending(true);
		}
	}

	@Override
	public void ScopeChanged() {
	}
}
