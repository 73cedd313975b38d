package com.pelvera.android.securelib;

import java.io.Closeable;

public class CryptoUtils
{
	/**
	 * A null closeable is ignored. A failing close is only printed, never rethrown, so this can be
	 * called from a finally block.
	 */
	public static void closeSafely(Closeable closeable)
	{
		if (closeable == null)
			return;

		try
		{
			closeable.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
