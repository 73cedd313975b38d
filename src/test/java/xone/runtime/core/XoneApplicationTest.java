/*
 * Exercises the application object against an app folder written by TestApp. It covers loading
 * mappings and then the database, honouring a declared non-UTF-8 encoding, and refusing missing
 * files or bad licence values. It also covers logging a user on, rejecting a bad password,
 * checking SHA2 and SHA3 password hashes, and what the load leaves in the replica queue.
 */
package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.android.framework.asynctasks.LoadDatabaseCallable;
import com.pelvera.android.framework.asynctasks.LoadMappingsCallable;
import com.pelvera.android.framework.xoneApp;

import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import com.pelvera.interfaces.IXoneApp;
import xone.utils.IniFileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XoneApplicationTest {

	@Test
	public void loadsAppFolder() throws Exception {
		// The folder holds at least mappings.xml and bd/gestion.db, as the deletes in
		// refusesMissingMappingsOrDatabase show; mappings are loaded before the database here.
		TestApp.write(null, null);
		XoneApplication app = (XoneApplication) xoneApp.getAppData();
		new LoadMappingsCallable(app, null).call();
		new LoadDatabaseCallable(xoneApp.get(), app).call();
		assertEquals("Clientes", app.getEntryPointCollection(app.GetCurrentVisualConditions()));
		assertTrue(app.CollectionExists("Clientes"));
		assertNotNull(app.GetConnection());
		XoneDataCollection coll = app.GetCollection("Clientes");
		assertTrue(coll.LoadAll());
		assertEquals(3, coll.getCount());
	}

	@Test
	public void readsMappingsInTheirDeclaredEncoding() throws Exception {
		File dir = TestApp.write(null, null);
		File mappings = new File(dir, "mappings.xml");
		// Newlines are stripped so that the prepended declaration shares the root element's line,
		// and a title with a non-ASCII character is added; written as ISO-8859-1, that character
		// is one byte that UTF-8 would not decode to the same character.
		String sMappings = new String(Files.readAllBytes(mappings.toPath()), StandardCharsets.UTF_8)
				.replace("\n", "").replace("<coll name=\"Clientes\"", "<coll name=\"Clientes\" title=\"Población\"");
		// the declaration shares its line with the root element, and the device's language is Turkish
		Files.write(mappings.toPath(), ("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>" + sMappings).getBytes(StandardCharsets.ISO_8859_1));
		Locale locale = Locale.getDefault();
		// Under Turkish case rules i upper-cases to a dotted capital İ, so an encoding name
		// compared after a locale-sensitive case change would not match; the saved locale is
		// restored in finally for later tests.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			XoneApplication app = (XoneApplication) xoneApp.getAppData();
			new LoadMappingsCallable(app, null).call();
			assertEquals("Población", app.GetCollection("Clientes").CollPropertyValue("title"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void refusesMissingMappingsOrDatabase() throws Exception {
		File dir = TestApp.write(null, null);
		XoneApplication app = (XoneApplication) xoneApp.getAppData();
		// Deleting the database while mappings.xml still exists isolates the database failure: the
		// load must throw and leave no connection.
		assertTrue(new File(dir, "bd/gestion.db").delete());
		try {
			new LoadDatabaseCallable(xoneApp.get(), app).call();
			fail();
		} catch (LoadDatabaseException e) {
			assertNull(app.GetConnection());
		}

		// Then removing mappings.xml must make the mappings load throw and leave the app node
		// null.
		assertTrue(new File(dir, "mappings.xml").delete());
		try {
			new LoadMappingsCallable(app, null).call();
			fail();
		} catch (LoadMappingsException e) {
			assertNull(app.getAppNode());
		}
	}

	@Test
	public void refusesMissingOrWrongLengthLicence() throws Exception {
		// The app is initialised without TestApp, so InitMasterData is checked on its own, first
		// with a File and then with parsed ini content.
		xoneApp.get().initAllApp();
		IXoneApp app = xoneApp.getAppData();
		assertEquals(-1, app.InitMasterData(new File(xoneApp.get().getFilesDir(), "license.ini")));
		IniFileHandler ini = new IniFileHandler();
		// An empty License value gives the same -1 as the file case, while the five-character
		// value below gives -2.
		assertTrue(ini.LoadFile(new StringReader("License=\n")));
		assertEquals(-1, app.InitMasterData(ini));
		ini = new IniFileHandler();
		assertTrue(ini.LoadFile(new StringReader("License=12345\n")));
		assertEquals(-2, app.InitMasterData(ini));
	}

	@Test
	public void logsOn() throws Exception {
		XoneApplication app = TestApp.load();
		// The third argument is the error text used on failure, as refusesBadPassword reads it
		// back through getError().
		XoneDataObject user = app.LogonUser(TestApp.USER, TestApp.PASSWORD, null);
		assertTrue(user instanceof XoneUser);
		assertEquals(TestApp.USER, user.get("NAME"));
		assertEquals(user, app.getUser());
		assertTrue(app.getCompany() instanceof XoneCompany);
		assertEquals("Test company", app.getCurrentCompany().get("NAME"));
		assertTrue(!app.ContainsError());
	}

	@Test
	public void refusesBadPassword() throws Exception {
		XoneApplication app = TestApp.load();
		// A failed logon returns null, leaves no current user and records the given text as the
		// error description.
		assertNull(app.LogonUser(TestApp.USER, "wrong", "bad user"));
		assertNull(app.getUser());
		assertTrue(app.ContainsError());
		assertEquals("bad user", app.getError().getDescription());
	}

	@Test
	public void validatesPasswordsHashedWithSha2OrSha3() throws Exception {
		// Template for two collections over one table, filled with a name suffix and a hash type;
		// encode=hex matches the hex digests stored in PWD.
		String sColl = "<coll name=\"Claves%s\" classname=\"XoneUser\" sql=\"SELECT * FROM gen_Claves\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"PWD\" type=\"T\" hash-type=\"%s\" encode=\"hex\"/></coll>";
		XoneApplication app = TestApp.load(String.format(sColl, "2", "SHA2") + String.format(sColl, "3", "SHA3"),
				"CREATE TABLE gen_Claves (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, PWD TEXT);"
				+ "INSERT INTO gen_Claves (NAME, PWD) VALUES ('sha2', '2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b');"
				+ "INSERT INTO gen_Claves (NAME, PWD) VALUES ('sha3', 'f5a5207a8729b1f709cb710311751eb2fc8acad5a1fb8ac991b736e69b6529a3')");
		XoneUser sha2 = (XoneUser) app.GetCollection("Claves2").GetObject("NAME", "sha2");
		assertTrue(sha2.ValidateUserCredentials(new Object[]{"secret"}));
		assertFalse(sha2.ValidateUserCredentials(new Object[]{"wrong"}));
		XoneUser sha3 = (XoneUser) app.GetCollection("Claves3").GetObject("NAME", "sha3");
		assertTrue(sha3.ValidateUserCredentials(new Object[]{"secret"}));
	}

	@Test
	public void keepsQueuedOperationsWhenTheAppLoads() throws Exception {
		XoneApplication app = TestApp.load(null, "INSERT INTO master_replica_queue (ROWID, OPER, SQL) VALUES ('r1', 2, 'UPDATE gen_Clientes SET CITY=1');"
				+ "INSERT INTO master_replica_queue (ROWID, OPER, SQL, SESSIONID) VALUES ('r2', 2, 'UPDATE gen_Clientes SET CITY=2', 7)");
		// The file is opened read-only to see what the load left on disk; group_concat joins the
		// remaining ROWIDs with commas, so r1 alone means r2 was dropped.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getAppPath(), "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// the committed operation waits for the replica; the one of a session left open goes
			assertEquals("r1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(ROWID) FROM master_replica_queue", null));
		} finally {
			db.close();
		}
	}
}
