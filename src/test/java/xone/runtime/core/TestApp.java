package xone.runtime.core;

import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.sms.SmsDatabase;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplService;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

/**
 * Shared test fixture: an app folder with mappings.xml and bd/gestion.db, loaded into the
 * XoneApplication that xoneApp.initAllApp creates, with the XoneGlobalUI that mainEntry sets,
 * behind the licence check (no license.ini).
 * Users: "Usuarios" (ID, NAME, PWD), user admin / secret; "Empresas" with one company;
 * "Clientes" (ID, NAME, CITY, AMOUNT) with three rows. Tables carry the "gen_" prefix.
 */
public final class TestApp {

	/**
	 * Logon credentials; the seed SQL inserts this same user into gen_Usuarios.
	 */
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";

	private static final String MAPPINGS_START = "<xonemappings>\n"
			+ "<app name=\"test\" entry-point=\"Clientes\"/>\n"
			+ "<collprops>\n"
			+ "<coll name=\"Usuarios\" progid=\"ASGestion.CASUser\" sql=\"SELECT * FROM gen_Usuarios\" idfieldname=\"ID\">\n"
			+ " <prop name=\"NAME\" type=\"T\"/><prop name=\"PWD\" type=\"T\"/>\n"
			+ "</coll>\n"
			+ "<coll name=\"Empresas\" progid=\"ASGestion.CASEmpresa\" sql=\"SELECT * FROM gen_Empresas\" idfieldname=\"ID\">\n"
			+ " <prop name=\"NAME\" type=\"T\"/>\n"
			+ "</coll>\n"
			+ "<coll name=\"Clientes\" sql=\"SELECT * FROM gen_Clientes\" idfieldname=\"ID\">\n"
			+ " <prop name=\"NAME\" type=\"T\"/><prop name=\"CITY\" type=\"T\"/><prop name=\"AMOUNT\" type=\"N2\"/>\n"
			+ "</coll>\n";

	/**
	 * Runs in this order on a fresh file: the tables first, then the seed rows. Clientes gets IDs
	 * 1 to 3, and tests rely on new IDs being above 3. Madrid has two rows (Ana, Marta) and
	 * Sevilla has one (Luis).
	 */
	private static final String[] SQL = {
			"CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, ROWID VARCHAR(255), OPERID VARCHAR(255), "
					+ "TIMESTAMP VARCHAR(50), OPER INTEGER, MID INTEGER, SQL TEXT, DMID INTEGER, CONDITIONAL INTEGER, TBL VARCHAR(255), "
					+ "TYPE INTEGER, APPNAME VARCHAR(150), SESSIONID INTEGER)",
			"CREATE TABLE gen_Usuarios (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, PWD TEXT)",
			"CREATE TABLE gen_Empresas (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)",
			"CREATE TABLE gen_Clientes (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, CITY TEXT, AMOUNT NUMERIC)",
			"INSERT INTO gen_Usuarios (NAME, PWD) VALUES ('" + USER + "', '" + PASSWORD + "')",
			"INSERT INTO gen_Empresas (NAME) VALUES ('Test company')",
			"INSERT INTO gen_Clientes (NAME, CITY, AMOUNT) VALUES ('Ana', 'Madrid', 10)",
			"INSERT INTO gen_Clientes (NAME, CITY, AMOUNT) VALUES ('Luis', 'Sevilla', 20)",
			"INSERT INTO gen_Clientes (NAME, CITY, AMOUNT) VALUES ('Marta', 'Madrid', 30)",
	};

	private TestApp() {
	}

	/** What LoadMappingsCallable copies from an &lt;app&gt; node without attributes, which the screens need. */
	public static void screenDefaults() {
		// These are the values the screens expect when the <app> node carries no attributes.
		xoneApp.get().setScreenOrientation("sensor");
		xoneApp.get().setCompanyColor("#FFB22C1B");
		xoneApp.get().setDefaultForecolor("#FF000000");
		xoneApp.get().setBaseResolution(-1, -1);
	}

	/** The loaded app, not logged on. */
	public static XoneApplication load() throws Exception {
		// Null adds no extra collections and no extra SQL.
		return load(null, null);
	}

	/** The loaded app, logged on as admin. */
	public static XoneApplication logon() throws Exception {
		XoneApplication app = load();
		// The third argument is the error description used if the logon fails.
		app.LogonUser(USER, PASSWORD, null);
		return app;
	}

	/**
	 * Writes the app folder (sExtraColls: more &lt;coll&gt; nodes for &lt;collprops&gt;;
	 * sExtraSql: more statements split on ';') and loads it.
	 */
	public static XoneApplication load(String sExtraColls, String sExtraSql) throws Exception {
		File dir = write(sExtraColls, sExtraSql);
		return load(dir);
	}

	/**
	 * A device process keeps its one application's context, databases, replicator and script
	 * scope in these statics; each test has an application of its own, in a data folder of its own.
	 */
	private static void forgetPreviousApplication() throws Exception {
		XOneJavascript.reset();
		AppDescriptor.deleteAll(xoneApp.get());
		RplService.clearAllInstances();
		// Cleared by reflection so no test sees the context or database helpers of the previous
		// test's application.
		Object[][] fields = {{Utils.class, "appContext"}, {DatabaseFilesHelper.class, "instance"}, {SmsDatabase.class, "instance"}};
		for (Object[] field : fields) {
			Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Waits for the replica-ok threads that a test's replicator broadcast started: one that ran on
	 * into the next test would load its app into that test's application.
	 */
	public static void awaitReplicaOkThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are matched by name only. The timeout keeps a thread that never ends from
			// hanging the suite.
			if ("ReplicaOkThread".equals(thread.getName()))
				thread.join(20000);
		}
	}

	/** Writes the app folder of the test app "test" and returns it. */
	public static File write(String sExtraColls, String sExtraSql) throws Exception {
		// This must run before initAllApp, so the new application isn't built on the previous
		// test's statics.
		forgetPreviousApplication();
		xoneApp androidApp = xoneApp.get();
		androidApp.initAllApp();
		xoneApp.getAppData().setUserInterface(new XoneGlobalUI());
		androidApp.setAppName("test");
		File dir = new File(androidApp.getExecutionPath());
		// The bd folder must exist before openOrCreateDatabase creates gestion.db in it.
		new File(dir, "bd").mkdirs();
		// the files folder, which the app's load makes with its .nomedia (LoadMappingsCallable)
		new File(dir, "files").mkdirs();

		// Extra <coll> nodes go inside <collprops>, after the three built-in collections.
		String sMappings = MAPPINGS_START + (sExtraColls == null ? "" : sExtraColls) + "</collprops>\n</xonemappings>\n";
		FileOutputStream fos = new FileOutputStream(new File(dir, "mappings.xml"));
		try {
			fos.write(sMappings.getBytes(StandardCharsets.UTF_8));
		} finally {
			fos.close();
		}

		File fDb = new File(dir, "bd/gestion.db");
		// The previous test used the same path. Its connection is disposed before the file is
		// deleted, so the seed SQL runs on an empty database.
		DriverManager.disposeConnection(fDb);
		fDb.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fDb, null);
		try {
			for (String sSql : SQL)
				db.execSQL(sSql);
			if (sExtraSql != null) {
				// The split is on every ';', so a statement must not hold one inside a literal.
				// Empty pieces, as after a trailing ';', are skipped.
				for (String sSql : sExtraSql.split(";")) {
					if (sSql.trim().length() > 0)
						db.execSQL(sSql);
				}
			}
		} finally {
			db.close();
		}
		return dir;
	}

	/** Loads an app folder as LoadMappingsCallable and LoadDatabaseCallable do. */
	public static XoneApplication load(File dir) throws Exception {
		XoneApplication app = (XoneApplication) xoneApp.getAppData();
		InputStream is = new FileInputStream(new File(dir, "mappings.xml"));
		try {
			app.LoadConfigFile(dir.getAbsolutePath(), null, is, false, 1);
		} finally {
			is.close();
		}
		// The "gen" prefix matches the gen_ tables of SQL.
		app.setObjectPrefix("gen");
		// The connection string is "sqlite:" plus the absolute database path inside the app
		// folder.
		app.Initialize("sqlite:" + new File(dir, app.getDataBasePath()).getAbsolutePath());
		return app;
	}
}
