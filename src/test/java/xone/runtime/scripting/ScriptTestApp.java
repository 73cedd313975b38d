package xone.runtime.scripting;

import com.pelvera.android.framework.xoneApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;

/**
 * The shared TestApp with one more collection "Items" (table gen_items) holding the script
 * nodes and formula props of the scripting tests.
 */
public final class ScriptTestApp {

	private ScriptTestApp() {
	}

	public static XoneApplication Load(String sNodes) throws Exception {
		// Items provides the NAME and TOTAL props that the scripts write. The nodes are placed
		// inside the coll.
		return TestApp.load("<coll name=\"Items\" sql=\"SELECT * FROM gen_items\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/><prop name=\"TOTAL\" type=\"N\"/>" + sNodes + "</coll>\n",
				"CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT, TOTAL NUMERIC)");
	}

	/** A file of the app folder, such as an include. */
	public static void WriteFile(String sName, String sText) throws Exception {
		// Written in ISO-8859-1, one byte per character. Characters outside that set are written
		// as '?'.
		Files.write(new File(xoneApp.get().getExecutionPath(), sName).toPath(), sText.getBytes(StandardCharsets.ISO_8859_1));
	}
}
