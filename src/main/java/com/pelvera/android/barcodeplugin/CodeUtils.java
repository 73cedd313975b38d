/*
 * Static helpers for the plugin: conversions that fall back to defaults, bitmap and closeable
 * release that prints errors instead of throwing, argument checks with Spanish messages, and file
 * path resolution. getFilePath normalises separators and rewrites placeholder and /rw/xone
 * prefixes. It then hands the result to getFormatPathFile, which resolves it against the app path,
 * or to getFilesPath, which resolves it against the app's files folder on external storage.
 */
package com.pelvera.android.barcodeplugin;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.util.Locale;

@SuppressWarnings("unused")
public class CodeUtils {

    public static final String EMPTY_STRING = "";

    /**
     * Null or empty messages are skipped; others go to the verbose log under the tag
     * "XOneBarcode".
     */
    public static void DebugLog(@NonNull CharSequence sMessage) {

        if (TextUtils.isEmpty(sMessage))
            return;
        Log.v("XOneBarcode", sMessage.toString());
    }
    /**
     * Returns null instead of throwing when the class cannot be loaded.
     */
    @Nullable
    public static Class<?> SafeGetClass(@NonNull String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Numbers convert directly, and anything else is parsed from its string; a parse failure
     * prints the stack trace and returns the default widened to double.
     */
    public static double SafeToDouble(Object obj, float flDefaultValue)
    {
        if (obj == null)
            return flDefaultValue;

        if (obj instanceof Number)
            return ((Number)obj).doubleValue();

        try {
            return Double.parseDouble(obj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return flDefaultValue;
        }
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3, but the string "3.9" fails parseInt and
     * returns the default.
     */
    public static int SafeToInt(Object obj, int iDefaultValue)
    {
        if (obj == null)
            return iDefaultValue;

        if (obj instanceof Number)
            return ((Number)obj).intValue();

        try {
            return Integer.parseInt(obj.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return iDefaultValue;
        }
    }

    public static int SafeToInt(Object obj)
    {
        return SafeToInt(obj, 0);
    }

    /**
     * Each element goes to the single-bitmap overload, which skips null and already-recycled
     * bitmaps.
     */
    public static void recycleBitmapSafely(@NonNull Bitmap... bitmaps)
	{
		if (bitmaps == null)
			return;
		for (Bitmap bitmap : bitmaps) {
			recycleBitmapSafely(bitmap);
		}
	}

	public static void recycleBitmapSafely(Bitmap bitmap) {
		if (bitmap == null)
			return;
		try {
			if (bitmap.isRecycled())
				return;
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Close failures are printed and the loop goes on; each slot is then set to null, so an array
     * passed in no longer references the closed objects.
     */
    public static void closeSafely(Closeable... closeables)
    {
        if (closeables == null)
            return;
        for (int i = 0; i < closeables.length; i++) {
            Closeable c = closeables[i];
            if (c == null)
                continue;
            try {
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeables[i] = null;
        }
    }

    /**
     * Must run before CheckIncorrectParamCount, which reads oParams.length without a null check.
     */
    public static void CheckNullParameters(@NonNull String sMethodName, Object[] oParams) {
        if (oParams == null) {
            throw new IllegalArgumentException(("Error de ejecución. Faltan parámetros para '" + sMethodName + "'"));
        }
    }

    public static void CheckIncorrectParamCount(@NonNull String sMethodName, Object[] oParams, int iExpectedParams) {
        if (oParams.length != iExpectedParams)
            throw new IllegalArgumentException(("Error de ejecución. Número incorrecto de parámetros para '" + sMethodName + "'"));
    }

    /**
     * The app path and the remainder are joined with no separator inserted, e.g. "./icons/a.png"
     * with "/data/app/" gives "/data/app/icons/a.png". Absolute paths return unchanged, and a
     * leading "../" is dropped instead of moving up a level.
     */
    @NonNull
	private static String getFormatPathFile(@NonNull String sAppPath, @NonNull String sOldPath) {
		StringBuilder ret = new StringBuilder(sAppPath);

		if (sOldPath == null)
			throw new NullPointerException("getFormatPathFile(): Empty parameter");

		if (sOldPath.startsWith("./")) {
			ret.append(sOldPath.substring(2));
		} else if (sOldPath.startsWith("/")) {
			return sOldPath;
		} else if (sOldPath.startsWith("../")) {
			ret.append(sOldPath.substring(3));
		} else {
			ret.append(sOldPath);
		}
		return ret.toString();
	}

    /**
     * Trace: "\rw\xone\iconos\a.png" becomes "/rw/xone/iconos/a.png", then "##APP##/icons/a.png",
     * then "./icons/a.png" under the app path. "##FILESPATH##" paths and bare names like "a.png"
     * resolve under the files folder. String.replace rewrites every occurrence, not only the
     * prefix.
     */
    @NonNull
	public static String getFilePath(@NonNull String applicationName, @NonNull String sAppPath,
				String sFilePath) {
		if (TextUtils.isEmpty(sFilePath))
			throw new NullPointerException("Empty value parameter");
		if (sFilePath.toLowerCase().startsWith("http://")
				|| sFilePath.toLowerCase().startsWith("https://"))
			return sFilePath;
		sFilePath = fixPath(sFilePath, false);
		if (sFilePath.startsWith("/" + "##APP##")) {
			sFilePath = sFilePath.replace("/" + "##APP##", "##APP##");
		}
		if (sFilePath.startsWith("/rw/xone/iconos")) {
			sFilePath = sFilePath.replace("/rw/xone/iconos", "##APP##" + "/icons");
		} else if (sFilePath.startsWith("/rw/xone")) {
			sFilePath = sFilePath.replace("/rw/xone", "##APP##");
		}
		if (sFilePath.startsWith("##APP##"))
			return getFormatPathFile(sAppPath, sFilePath.replace("##APP##", "."));
		else if (sFilePath.startsWith("##FILESPATH##"))
			return getFilesPath(applicationName, sFilePath.replace("##FILESPATH##", "."));

		if (!sFilePath.startsWith("./") && !sFilePath.startsWith("/")
				&& !sFilePath.startsWith("../"))
			return getFilesPath(applicationName, sFilePath);

		return getFormatPathFile(sAppPath, sFilePath);
	}

    @NonNull
	private static String getFilesPath(String applicationName, String sOldPath) {
		StringBuilder ret = new StringBuilder(getAbsoluteFilePath(applicationName));

		if (sOldPath == null)
			throw new NullPointerException("getFilesPath(): Empty parameter");

		// A bare "##FILESPATH##" arrives as "." and yields the files folder itself.
		if (sOldPath.equals("."))
			return ret.toString();

		if (sOldPath.startsWith("./")) {
			ret.append(sOldPath.substring(2));
		} else if (sOldPath.startsWith("/")) {
			return sOldPath;
		} else if (sOldPath.startsWith("../")) {
            ret.append(sOldPath.substring(3));
		} else {
			ret.append(sOldPath);
		}
		return ret.toString();
	}

	/**
	 * Throws IllegalStateException unless external storage is mounted; for the application name
	 * "Demo" it returns "<external root>/xone/app_Demo/files/", ending in a slash.
	 */
	@NonNull
	public static String getAbsoluteFilePath(String applicationName) {
		StringBuilder ret = new StringBuilder();
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			throw new IllegalStateException("External storage not available");
		}

		ret.append(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append("/xone/").append("app_").append(applicationName)
				.append("/files/");

		return ret.toString();
	}

    /**
     * One replace turns all backslashes into slashes, so the recursive call only applies the
     * optional lowercasing.
     */
    @NonNull
	public static String fixPath(String sPath, boolean bLowerCase) {
		if (sPath == null)
			throw new NullPointerException("fixPath(): Empty parameter");

		if (sPath.contains("\\"))
			return fixPath(sPath.replace("\\", "/"), bLowerCase);

		if (bLowerCase)
			return sPath.toLowerCase();

		return sPath;
	}

    public static String SafeToString(Object obj) {
        return SafeToString(obj, "");
    }

    public static String SafeToString(Object obj, String sDefault) {
        if (obj == null)
            return sDefault;
        return obj.toString();
    }

    /**
     * Booleans pass through; other values are trimmed, then "1", "0" and case-insensitive "true"
     * or "false" are recognised, so " TRUE " gives true. Empty, whitespace-only or other text such
     * as "yes" gives bDefaultValue.
     */
    public static boolean ParseBoolValue(Object data, boolean bDefaultValue) {
        if (data == null)
            return bDefaultValue;

        if (data instanceof Boolean)
            return (Boolean)data;

        String s = data.toString();
        if (TextUtils.isEmpty(s))
            return bDefaultValue;

        s = s.trim();

        // Only digit
        if (s.equals("1"))
            return true;
        if (s.equals("0"))
            return false;

        s = s.toLowerCase(Locale.US);

        //true or false
        if (s.equals("true"))
            return true;

        if (s.equals("false"))
            return false;

        return bDefaultValue;
    }
}
