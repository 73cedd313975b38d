/*
 * Keeps one SqliteConnection per database file in a static table, opening it on first request and
 * reusing it afterwards. getConnection opens a new connection, reopens a cached one that was
 * closed, or raises the open-instance count of one still open. disposeConnection disposes a
 * connection and drops its entry. String paths may start with "sqlite:", which is removed before
 * lookup. The dispose and get methods synchronize on the class; isConnectionOpen does not.
 */
package com.jaltemex.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.util.Hashtable;

public class DriverManager {
	
	/**
	 * getConnection stores entries under File.getAbsolutePath; the String lookups use the path
	 * exactly as given once the prefix is removed.
	 */
	private static final Hashtable<String, SqliteConnection> mapConnectionsCache = new Hashtable<String, SqliteConnection>();

	private DriverManager() {
	}


    public static synchronized void disposeConnection(@NonNull File database)
    {
        disposeConnection(database.getAbsolutePath());
    }

    public static synchronized void disposeConnection(@NonNull String databasePath)
    {
        if (TextUtils.isEmpty(databasePath))
            return;

        // Strip the "sqlite:" scheme prefix
        if (databasePath.startsWith("sqlite:"))
            databasePath = databasePath.substring(7);

        if (!mapConnectionsCache.containsKey(databasePath))
            return;

        SqliteConnection xc = mapConnectionsCache.get(databasePath);

        if (xc != null)
            xc.dispose();

        // The entry is removed after dispose, so the next getConnection for this path builds and
        // opens a fresh connection.
        mapConnectionsCache.remove(databasePath);
    }

    @Nullable
    public static synchronized SQLiteDatabase getRealConnection(@NonNull File database)
    {
        if (database == null)
            return null;

        SqliteConnection connection = mapConnectionsCache.get(database.getAbsolutePath());

        // Returns null when the file has no cached connection; it never opens one.
        return connection == null ? null : connection.getDatabase();
    }

	@Nullable
	public synchronized static SqliteConnection getConnection(@NonNull File database)
    {
        if (database == null)
            return null;

		SqliteConnection cached = mapConnectionsCache.get(database.getAbsolutePath());

		if (cached == null) {
			
			cached = new SqliteConnection(database);
			cached.open();
			
			mapConnectionsCache.put(database.getAbsolutePath(), cached);
		} else {
			// A closed entry is reopened in place rather than replaced, so callers holding the
			// same object see it open again.
			if (cached.isClosed()) {
				Utils.DebugLog("XoneAndroidFramework", "Cached connection " + database.getAbsolutePath()
						+ " was closed, recreating.");
				cached.open();
			} else {
				// Only a cached connection that is still open passes through this increment; new
				// and reopened connections do not.
				cached.incrementOpenInstanceCount();
			}
		}

		return cached;
	}

	@Nullable
	public static SqliteConnection getConnection(@NonNull String databasePath)
	{
		if (TextUtils.isEmpty(databasePath))
			return null;
		
		// Strip the "sqlite:" scheme prefix
		if (databasePath.startsWith("sqlite:"))
			databasePath = databasePath.substring(7);
		
		// Going through File makes the key an absolute path, e.g. "sqlite:/a/b.db" becomes
		// "/a/b.db".
		return getConnection(new File(databasePath));
	}

	public static boolean isConnectionOpen(@NonNull String databasePath)
	{
		if (TextUtils.isEmpty(databasePath))
			return false;
		
		// Strip the "sqlite:" scheme prefix
		if (databasePath.startsWith("sqlite:")) {
			databasePath = databasePath.substring(7);
		}
		
		SqliteConnection cached = mapConnectionsCache.get(databasePath);
		
		if (cached == null) {
			return false;
		}
		
		// A closed connection can stay in the table, so having an entry is not enough and isClosed
		// decides.
		return !cached.isClosed();
	}

	public static boolean isConnectionOpen(@NonNull File mainFile)
	{
		return isConnectionOpen(mainFile.getAbsolutePath());
	}
}
