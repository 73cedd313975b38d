/*
 * Exposes file-system, download, upload, zip and directory-watch operations to scripts through two
 * entry routes. For Rhino JavaScript, addJavascriptFunctions attaches every @ScriptAllowed method
 * as a function property on the instance. For the VBScript-style runtime, Invoke dispatches on a
 * lower-cased name and GetTypeInfo returns parameter metadata built once in the static block.
 * Script-supplied paths are resolved against the current application's folders by
 * getFilePath/getFile, or with a different final argument for database files, before any File is
 * created. Many operations report 0 for success and -1 for failure instead of throwing. Downloads
 * and uploads go through the AndroidAsync client, with the app's security configuration applied on
 * the download paths.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.AllowSubdomainsHostnameVerifier;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.DownloadFileCallback;
import com.pelvera.android.script.callbacks.FileManagerDirectoryObserver;
import com.pelvera.android.script.data.DownloadNotification;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.security.Domain;
import com.pelvera.security.NetworkConfiguration;
import com.pelvera.security.SecurityConfig;
import com.pelvera.security.SslConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneFileManager extends BaseFunction implements IRuntimeObject {

	/**
	 * Parameter signatures keyed by lower-cased method name, filled once by createTypeInfoData in
	 * the static initializer and only read afterwards by GetTypeInfo.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
	private static final ArrayList<Method> lstScriptAllowedMethods;
	/**
	 * Active directory observers keyed by the path string exactly as the script passed it, not by
	 * the resolved path. The map is static, so a listener added through one manager instance can
	 * be removed through another, and two spellings of the same folder give two separate
	 * observers. Hashtable synchronizes each individual get, put and remove.
	 */
	private static final Hashtable<String, FileManagerDirectoryObserver> mapOnDirectoryChangedListeners;

	/**
	 * Holds the application context, because the constructor calls getApplicationContext; getApp
	 * relies on this when it casts the context to IXoneAndroidApp.
	 */
	private final Context context;
	/**
	 * Passed on to the new instance created by call; path resolution itself reads app data through
	 * getAppData rather than from this field.
	 */
	private final IXoneApp appData;
	/**
	 * Set by doUploadFileInternal from the global JavaScript "self" and installed by
	 * invokeCallback around each callback, so upload callbacks that run on the HTTP thread see the
	 * self that was current when the upload started.
	 */
	private IXoneObject selfObject;

	/**
	 * Multipart framing pieces used by doUploadFileInternalOld: each part opens with "--" +
	 * boundary + CRLF, and the body is closed with "--" + boundary + "--" + CRLF.
	 */
	private static final String TWO_HYPENS = "--";
	private static final String WINDOWS_MOBILE_BOUNDARY = "123456789XONEFILE987654321";
	private static final String LINE_END = "\r\n";

	static {
		// Runs before any instance can be built, so the constructor's call to
		// addJavascriptFunctions always finds the list filled.
		lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneFileManager.class, ScriptAllowed.class);
		mapOnDirectoryChangedListeners = new Hashtable<>();
		lstTypeInfoList = createTypeInfoData();
	}

	public XOneFileManager(@NonNull Context ctx, @Nullable IXoneApp oAppData){
		context = ctx.getApplicationContext();
		appData = oAppData;
		// Publishes the JavaScript functions on this instance immediately, so a freshly
		// constructed object is callable from scripts without further setup.
		addJavascriptFunctions();
	}

	/**
	 * Calling the object itself as a JavaScript function creates a new manager that shares the
	 * same context and app data; the arguments are ignored.
	 */
	public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		return new XOneFileManager(context, appData);
	}

	/**
	 * Builds the VBScript signatures: each holder lists the parameters in order, and the third
	 * AddParam argument marks a parameter as optional. Keys are lower-cased with Locale.US so the
	 * lookup in GetTypeInfo is case-insensitive and does not depend on the device locale.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData(){
		Hashtable<String, IRuntimeTypeInfo> lstRetVal = new Hashtable<String, IRuntimeTypeInfo>();

		XoneVBSTypeInfoHolder typeInfo;

		typeInfo = new XoneVBSTypeInfoHolder("Download", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
		// The title is optional, so Download validates with only url and destination present.
		typeInfo.AddParam("title", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("DownloadIfUpdated", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		// AsyncDownload and AsynchronousDownload carry the same signature because Invoke sends
		// both names to asynchronousDownload.
		typeInfo = new XoneVBSTypeInfoHolder("AsyncDownload", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("title", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("AsynchronousDownload", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("title", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("DownloadDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("FileExists", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("DirectoryExists", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ListFiles", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ListDirectories", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("CreateDirectory", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Rename", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("source", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("dest", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Copy", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("source", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("dest", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("DeleteDirectory", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Move", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("source", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("destination", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("DeleteDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Zip", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ZipAll", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("target", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("Unzip", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("OpenFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("GetChecksum", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		// Optional; getChecksum falls back to "crc32" when only the file is given.
		typeInfo.AddParam("checksumtype", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("UploadFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("url", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		// Optional string of colon-separated key/value pairs, parsed by
		// doUploadFileInternalVbscript.
		typeInfo.AddParam("params", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ToBase64", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ToFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("base64string", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("GetSize", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("ReadFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("encoding", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("SaveFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
		typeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
		// Both trailing parameters are optional; saveFile then overwrites the file and writes
		// UTF-8.
		typeInfo.AddParam("append", RuntimeParameterType.RTTI_PARAM_BOOLEAN, true);
		typeInfo.AddParam("encoding", RuntimeParameterType.RTTI_PARAM_STRING, true);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("AddOnDirectoryChangedListener", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("RemoveOnDirectoryChangedListener", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		typeInfo = new XoneVBSTypeInfoHolder("GetLastModifiedDate", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
		lstRetVal.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

		return lstRetVal;
	}

	private void addJavascriptFunctions() {
		// With no annotated methods there is nothing to attach.
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}

		for (final Method method : lstScriptAllowedMethods) {
			// Each function closes over its own Method and forwards the raw JavaScript arguments
			// to RuntimeObjectTools.invokeJsMethod with this manager as target. The property name
			// is the Java method name, so JavaScript sees camelCase names such as "fileExists",
			// while VBScript goes through Invoke instead.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return RuntimeObjectTools.invokeJsMethod(XOneFileManager.this, method, args);
				}
			});
		}
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#GetPropertyManager(java.lang.String, java.lang.Object[])
	 */
	public Object GetPropertyManager(String sPropertyName, Object[] arrParameters) throws XoneScriptException {
		// No properties are exposed through this interface; every name yields null.
		return null;
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#getDefaultMethod()
	 */
	public String getDefaultMethod() {
		return null;
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#getName()
	 */
	public String getName() {
		// Also used as the prefix of the "not implemented" message that Invoke throws.
		return "FileManager";
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#getScope()
	 */
	public IRuntimeScope getScope() {
		return null;
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#Invoke(java.lang.String, int, java.lang.Object[])
	 */
	public Object Invoke(String sMethod, int nRequestType, Object[] arrParameters) throws Exception {
		// Lower-cased with Locale.US so matching is case-insensitive and locale-independent; for
		// example "FileExists", "FILEEXISTS" and "fileexists" all reach the same branch.
		String sMethodUpper = sMethod.toLowerCase(Locale.US);

		if (sMethodUpper.equals("download")) {
			return download(arrParameters);
		}

		if (sMethodUpper.equals("downloadifupdated")) {
			return downloadIfUpdated(arrParameters);
		}

		// Both spellings map to the same method.
		if (sMethodUpper.equals("asynchronousdownload") || sMethodUpper.equals("asyncdownload")) {
			return asynchronousDownload(arrParameters);
		}

		if (sMethodUpper.equals("downloaddatabase")) {
			return downloadDatabase(arrParameters);
		}

		if (sMethodUpper.equals("fileexists")) {
			return fileExists(arrParameters);
		}

		if (sMethodUpper.equals("directoryexists")) {
			return directoryExists(arrParameters);
		}

		// VBScript callers get XoneVBSVariable arrays from the *Vbs variants, whereas JavaScript
		// gets NativeArray from listFiles and listDirectories.
		if (sMethodUpper.equals("listfiles")) {
			return listFilesVbs(arrParameters);
		}

		if (sMethodUpper.equals("listdirectories")) {
			return listDirectoriesVbs(arrParameters);
		}

		if (sMethodUpper.equals("createdirectory")) {
			return createDirectory(arrParameters);
		}

		if (sMethodUpper.equals("rename")) {
			return rename(arrParameters);
		}

		if (sMethodUpper.equals("copy")) {
			return copy(arrParameters);
		}

		if (sMethodUpper.equals("delete")) {
			return delete(arrParameters);
		}

		if (sMethodUpper.equals("deletedirectory")) {
			return deleteDirectory(arrParameters);
		}

		if (sMethodUpper.equals("move")) {
			return move(arrParameters);
		}

		if (sMethodUpper.equals("deletedatabase")) {
			return deleteDatabase(arrParameters);
		}

		if (sMethodUpper.equals("zip")) {
			return zip(arrParameters);
		}

		if (sMethodUpper.equals("zipall")) {
			return zipAll(arrParameters);
		}

		if (sMethodUpper.equals("unzip")) {
			return unzip(arrParameters);
		}

		if (sMethodUpper.equals("openfile")) {
			return openFile(arrParameters);
		}

		if (sMethodUpper.equals("getchecksum")) {
			return getChecksum(arrParameters);
		}

		if (sMethodUpper.equals("uploadfile")) {
			return uploadFile(arrParameters);
		}

		if (sMethodUpper.equals("tobase64")) {
			return toBase64(arrParameters);
		}

		if (sMethodUpper.equals("tofile")) {
			return toFile(arrParameters);
		}

		if (sMethodUpper.equals("getsize")) {
			return getSize(arrParameters);
		}

		if (sMethodUpper.equals("readfile")) {
			return readFile(arrParameters);
		}

		if (sMethodUpper.equals("savefile")) {
			return saveFile(arrParameters);
		}

		if (sMethodUpper.equals("addondirectorychangedlistener")) {
			return addOnDirectoryChangedListener(arrParameters);
		}

		if (sMethodUpper.equals("removeondirectorychangedlistener")) {
			return removeOnDirectoryChangedListener(arrParameters);
		}

		// Returns the java.util.Date directly; the JavaScript getLastModifiedDate converts the
		// same value through TypeConverter.
		if (sMethodUpper.equals("getlastmodifieddate")) {
			return doGetLastModifiedDateInternal(arrParameters);
		}

		// Any name without a branch above ends here, including getfileinfo, so GetFileInfo is
		// reachable only from JavaScript.
		throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethod + " not implemented.");
	}

	/*
	 * @see xone.interfaces.IRuntimeObject#GetTypeInfo
	 */
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		// Uses the same Locale.US lower-casing as createTypeInfoData; unknown names give null.
		String sName = name.toLowerCase(Locale.US);
		if (lstTypeInfoList.containsKey(sName)) {
			return lstTypeInfoList.get(sName);
		}

		return null;
	}

	/*
	 * URL, Destination file, mime type, javascript callback, javascript progress callback, javascript error callback, unzip (0/1)
	 */
	@ScriptAllowed
	public int download(final Object... params) throws IOException {
		// Two forms share this entry point: a single options object, which starts an asynchronous
		// download reported through callbacks, or positional arguments, which block until the
		// download ends.
		Utils.CheckNullParameters("Download", params);
		Utils.CheckIncorrectParamRange("Download", params, 1, 4);

		// The single argument must be a NativeObject carrying source, target, mimeType, onSuccess,
		// onProgress, onError and unzip. The method returns 0 as soon as the request is queued;
		// success or failure arrives later through the callbacks.
		if (params.length == 1) {
			if (!(params[0] instanceof NativeObject)) {
				throw new IllegalArgumentException("Download" + "(): Invalid argument type");
			}

			final NativeObject param = (NativeObject)params[0];

			final String sUrl = RhinoUtils.SafeGetString(param, "source", "");
			// The target is resolved before the emptiness check, so an empty result from
			// getFilePath is rejected as well.
			final String sDestinationPath = getFilePath(RhinoUtils.SafeGetString(param, "target", ""));
			final String sMimeType = RhinoUtils.SafeGetString(param, "mimeType", "");
			final Function jsOnSuccess = RhinoUtils.SafeGetFunction(param,"onSuccess", null);
			final Function jsOnProgress = RhinoUtils.SafeGetFunction(param,"onProgress", null);
			final Function jsOnError = RhinoUtils.SafeGetFunction(param,"onError", null);

			final boolean bUnzip = RhinoUtils.SafeGetBoolean(param, "unzip", false);

			if (TextUtils.isEmpty(sUrl)) {
				throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
			}

			if (TextUtils.isEmpty(sDestinationPath)) {
				throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
			}

			// Parent folder creation and URL scheme checks inside downloadFileAsync throw to the
			// caller before anything is queued.
			downloadFileAsync(sUrl, sDestinationPath, sMimeType, jsOnSuccess, jsOnProgress, jsOnError, bUnzip);

			return 0;
		} else {
			// Reached only with two to four arguments, since a single argument takes the branch
			// above, so params[1] is always present here.
			final String sUrl = StringUtils.SafeToString(params[0]);
			final String sDestinationPath = getFilePath(params[1]);
			final String sMimeType = StringUtils.SafeToString(params, 2, "");
			// The fourth argument, when given, is handed to downloadFileSync as its callback.
			final Function jsOnSuccess = Utils.SafeGetParameter(params, 3, null);

			if (TextUtils.isEmpty(sUrl)) {
				throw new IllegalArgumentException("Download" + "(): Empty URL parameter");
			}

			if (TextUtils.isEmpty(sDestinationPath)) {
				throw new IllegalArgumentException("Download" + "(): Empty destination file parameter");
			}

			// 0 when a regular file exists at the destination after the download, -1 otherwise; a
			// non-http(s) URL throws instead.
			if (downloadFileSync(sUrl, sDestinationPath, sMimeType, jsOnSuccess)) {
				return 0;
			}

			return -1;
		}
	}

	@ScriptAllowed
	public int downloadIfUpdated(final Object... params) throws IOException, NoSuchAlgorithmException {
		Utils.CheckNullParameters("DownloadIfUpdated", params);
		// Two to four arguments are accepted; index 0 is the URL, index 1 the destination and
		// index 3, when present, the progress function, while index 2 is not read.
		Utils.CheckIncorrectParamRange("DownloadIfUpdated", params, 2, 4);

		// The result code comes straight from downloadFileSyncIfUpdatedAsync: 0 replaced, 1 error,
		// 2 unchanged, 3 timed out. params[3] must be a Rhino Function or the cast throws.
		return downloadFileSyncIfUpdatedAsync(StringUtils.SafeToString(params[0]), getFilePath(params[1]), (params.length >= 4 ? ((Function)params[3]) : null));
	}

	@ScriptAllowed
	public int asyncDownload(final Object... params) {
		return asynchronousDownload(params);
	}

	/*
	 * URL, Destination file, Title, Accepted mime type
	 */
	@ScriptAllowed
	public int asynchronousDownload(Object... params) {
		// Hands the download to a DownloadNotification and returns whatever its begin() returns; a
		// URL that URLUtil rejects gives -1 without throwing.
		Utils.CheckNullParameters("AsynchronousDownload", params);
		Utils.CheckIncorrectParamRange("AsynchronousDownload", params, 1, 4);

		final String sUrl = StringUtils.SafeToString(params[0]);

		if (!URLUtil.isValidUrl(sUrl)) {
			return -1;
		}

		String sDestinationPath = null;
		String sDestinationDir = null;
		String sTitle = null;
		String sAcceptedMimeType = null;

		// With a destination argument the full file path is passed and the directory is left null;
		// with only a URL, the path stays null and the app's files folder is passed as the
		// directory.
		if (params.length >= 2) {
			sDestinationPath = getFilePath(params[1]);

			if (params.length >= 3) {
				sTitle = StringUtils.SafeToString(params[2]);
			}

			if (params.length >= 4) {
				sAcceptedMimeType = StringUtils.SafeToString(params[3]);
			}
		} else {
			sDestinationDir = FileUtils.getFilesPath(getApp().getAppName(), "");
		}

		final DownloadNotification notification = new DownloadNotification(context, sUrl, sDestinationPath, sDestinationDir);
		// Unzipping is always turned off on this route.
		notification.setUnzip(false);

		if (!TextUtils.isEmpty(sTitle)) {
			notification.setTitle(sTitle);
		}

		if (!TextUtils.isEmpty(sAcceptedMimeType)) {
			notification.setAcceptedMimeType(sAcceptedMimeType);
		}

		return notification.begin();
	}

	@ScriptAllowed
	public int downloadDatabase(Object... params) {
		Utils.CheckNullParameters("DownloadDatabase", params);
		Utils.CheckIncorrectParamCount("DownloadDatabase", params, 1);

		final String url = StringUtils.SafeToString(params[0]);

		final Uri uri = Uri.parse(url);
		final String sourcePath = uri.getLastPathSegment();

		if (TextUtils.isEmpty(sourcePath) || !sourcePath.endsWith(".db")) {
			throw new IllegalArgumentException("DownloadDatabase" + "(): File " + sourcePath + " not a database file");
		}

		final IXoneApp app = getAppData();

		// Resolved with final argument 4, as deleteDatabase does, instead of the 1 used by
		// getFilePath, so both database methods agree on where a given database name lives.
		final String targetPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), sourcePath, false, 4);

		if (TextUtils.isEmpty(targetPath)) {
			return -1;
		}

		final File targetFile = new File(targetPath);
		final StringBuilder sbConn = new StringBuilder();
		// Builds the "sqlite:<absolute path>" key format that the other database methods also pass
		// to DriverManager.getConnection.
		sbConn.append("sqlite").append(":").append(targetFile.getAbsolutePath());

		// An existing database is closed before it is deleted, so no open handle remains on the
		// file being replaced.
		if (targetFile.exists()) {
			SqliteConnection conn;
			conn = DriverManager.getConnection(sbConn.toString());
			if (conn != null) {
				final SQLiteDatabase db = conn.getDatabase();
				if (db != null && db.isOpen()) {
					db.close();
				}
			}

			if (targetFile.delete()) {
				// SQLite keeps its write-ahead log and shared-memory files beside the database
				// with these suffixes; they are removed only when the main file was deleted, so
				// they are not left paired with the new file.
				final String sWalFilePath = targetPath + "-wal";

				if (!TextUtils.isEmpty(sWalFilePath)) {
					new File(sWalFilePath).delete();
				}

				final String sShmFilePath = targetPath + "-shm";

				if (!TextUtils.isEmpty(sShmFilePath)) {
					new File(sShmFilePath).delete();
				}
			}
		}

		// The already-absolute target path is passed through Utils.getFile again to obtain the
		// File written by the download.
		final File destinationFile = Utils.getFile(app.getApplicationName(), app.getAppPath(), targetPath, false, 4);
		final String absoluteDestinationFilePath = destinationFile.getAbsolutePath();

		// Any download exception gives -1; by then the previous database file, if there was one,
		// has already been deleted.
		try {
			Utils.downloadFileSync(url, absoluteDestinationFilePath);

			return 0;
		} catch (Exception e) {
			e.printStackTrace();

			return -1;
		}
	}

	@ScriptAllowed
	public int fileExists(Object... params) {
		Utils.CheckNullParameters("FileExists", params);
		Utils.CheckIncorrectParamCount("FileExists", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		final File f = new File(sFilePath);

		if (f.exists() && f.isFile()) {
			return 0;
		}

		return -1;
	}

	@ScriptAllowed
	public int directoryExists(Object... params) {
		Utils.CheckNullParameters("DirectoryExists", params);
		Utils.CheckIncorrectParamCount("DirectoryExists", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		final File f = new File(sFilePath);

		if (f.exists() && f.isDirectory()) {
			return 0;
		}

		return -1;
	}

	@ScriptAllowed
	public NativeArray listFiles(Object... params) {
		// Null, not an empty array, when the folder is missing, unreadable or holds no files.
		final File[] listFiles = internalListFiles(params);

		if (listFiles == null) {
			return null;
		}

		final String[] arrFiles = new String[listFiles.length];

		for (int i = 0; i < listFiles.length; i++) {
			arrFiles[i] = listFiles[i].getAbsolutePath();
		}

		// Absolute paths of the files, in the order File.listFiles returned them.
		return new NativeArray(arrFiles);
	}

	/**
	 * Same listing as a one-dimensional VBScript array named "ListFiles.result"; null passes
	 * through when nothing was listed.
	 */
	public XoneVBSVariable listFilesVbs(Object... params) {
		return toXOneVBScriptArray("ListFiles", internalListFiles(params));
	}

	public File[] internalListFiles(Object... params) {
		final String sFolderPath;

		// Only a null array selects the app's default folder; a non-null array, including an empty
		// one, must hold exactly one path.
		if (params != null) {
			Utils.CheckIncorrectParamCount("ListFiles", params, 1);
			sFolderPath = StringUtils.SafeToString(params[0]);
		} else {
			sFolderPath = FileUtils.getAbsoluteFilePath(getAppData().getApplicationName());
		}

		// Even the default absolute folder goes through getFilePath before use.
		final String sFilePath = getFilePath(sFolderPath);

		if (TextUtils.isEmpty(sFilePath)) {
			return null;
		}

		final File f = new File(sFilePath);

		if (!f.exists()) {
			return null;
		}

		// Only regular files are kept; File.listFiles returns null when the path is not a
		// directory or cannot be read, and that null is returned unchanged.
		final File[] listFiles = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		});

		// An empty listing also becomes null, so callers see the same value for "no files" and "no
		// folder".
		if (listFiles != null && listFiles.length == 0) {
			return null;
		}

		return listFiles;
	}

	@ScriptAllowed
	public NativeArray listDirectories(Object... params) {
		final File[] listFiles = internalListDirectories(params);

		if (listFiles == null) {
			return null;
		}

		final String[] arrFiles = new String[listFiles.length];

		for (int i = 0; i < listFiles.length; i++) {
			arrFiles[i] = listFiles[i].getAbsolutePath();
		}

		return new NativeArray(arrFiles);
	}

	public XoneVBSVariable listDirectoriesVbs(Object... params) {
		return toXOneVBScriptArray("ListDirectories", internalListDirectories(params));
	}

	public File[] internalListDirectories(Object... params) {
		final String sFolderPath;

		if (params != null) {
			Utils.CheckIncorrectParamCount("ListDirectories", params, 1);
			sFolderPath = StringUtils.SafeToString(params[0]);
		} else {
			sFolderPath = FileUtils.getAbsoluteFilePath(getAppData().getApplicationName());
		}

		// Unlike internalListFiles, an empty folder string is rejected here before it is resolved.
		if (TextUtils.isEmpty(sFolderPath)) {
			return null;
		}

		final String sFilePath = getFilePath(sFolderPath);

		if (TextUtils.isEmpty(sFilePath)) {
			return null;
		}

		final File f = new File(sFilePath);

		if (!f.exists()) {
			return null;
		}

		final File[] listFiles = f.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		if (listFiles != null && listFiles.length == 0) {
			return null;
		}

		return listFiles;
	}

	@ScriptAllowed
	public int createDirectory(Object... params) {
		Utils.CheckNullParameters("CreateDirectory", params);
		Utils.CheckIncorrectParamCount("CreateDirectory", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		final File f = new File(sFilePath);

		if (f.exists() && f.isDirectory()) {
			return 1; //ya existe
		}

		if (f.exists() && f.isFile()) {
			return 2; //existe como fichero
		}

		// For paths inside this app's external files area, these context calls are made for their
		// side effect of having the system create the app-specific directories; their return
		// values are discarded.
		if (sFilePath.contains("Android/data/" + getContext().getPackageName() + "/files")){
			getContext().getFilesDir();
			final int sdk = android.os.Build.VERSION.SDK_INT;

			if (sdk >= android.os.Build.VERSION_CODES.KITKAT) {
				getContext().getExternalFilesDirs(null);
			} else if (sdk >= android.os.Build.VERSION_CODES.FROYO) {
				getContext().getExternalFilesDir(null);
			}
		}

		if (f.mkdirs()) {
			return 0;
		}

		return -1;
	}

	@ScriptAllowed
	public int rename(Object... params) {
		Utils.CheckNullParameters("Rename", params);
		Utils.CheckIncorrectParamCount("Rename", params, 2);

		final String sSourcePath = getFilePath(params[0]);
		final String sDestPath = getFilePath(params[1]);

		if (TextUtils.isEmpty(sSourcePath) || TextUtils.isEmpty(sDestPath)) {
			return -1;
		}

		final File source = new File(sSourcePath);
		final File dest = new File(sDestPath);

		if (!source.exists()) {
			DebugLog("Rename" + "(): File does not exist");
			return -1;
		}

		return source.renameTo(dest) ? 0 : -1;
	}

	@ScriptAllowed
	public int copy(Object... params) throws IOException {
		Utils.CheckNullParameters("Copy", params);
		Utils.CheckIncorrectParamCount("Copy", params, 2);

		final String sSourcePath = getFilePath(params[0]);
		final String sDestPath = getFilePath(params[1]);

		if (TextUtils.isEmpty(sSourcePath) || TextUtils.isEmpty(sDestPath)) {
			return -1;
		}

		final File source = new File(sSourcePath);
		final File dest = new File(sDestPath);

		if (!source.exists()) {
			DebugLog("Copy(): File " + source.getAbsolutePath() + " does not exist");
			return -1;
		} 

		// compareTo equal to 0 is an exact, case-sensitive match, so a destination named
		// "Gestion.db" takes the plain copy branch.
		if (0 == dest.getName().compareTo("gestion.db")) {
			final StringBuilder sbConn = new StringBuilder();
			sbConn.append("sqlite").append(":");
			final IXoneApp app = getAppData();
			// The connection key is built from the app path plus its database path, not from dest,
			// so it targets the app's own database whichever folder dest lies in.
			sbConn.append(new File(app.getAppPath() + app.getDataBasePath()).getAbsolutePath());
			SqliteConnection conn;
			conn = DriverManager.getConnection(sbConn.toString());
			if (conn != null) {
				final SQLiteDatabase db = conn.getDatabase();
				db.close();
			}
			
			Utils.copyFile(source, dest);
			
			conn = DriverManager.getConnection(sbConn.toString());
		} else {
			Utils.copyFile(source, dest);
		}

		// Copy failures surface as IOException from Utils.copyFile; reaching this line means the
		// copy returned normally.
		return 0;
	}

	@ScriptAllowed
	public int delete(Object... params) {
		Utils.CheckNullParameters("Delete", params);
		Utils.CheckIncorrectParamCount("Delete", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		final File f = new File(sFilePath);

		if (!f.exists()) {
			DebugLog("Delete(): File " + f.getAbsolutePath() + " does not exist");
			return -1;
		}

		if (f.delete()) {
			return 0;
		}

		return -1;
	}

	@ScriptAllowed
	public int deleteDirectory(Object... params) {
		Utils.CheckNullParameters("DeleteDirectory", params);
		Utils.CheckIncorrectParamCount("DeleteDirectory", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		File f = new File(sFilePath);

		if (!f.exists() || !f.isDirectory()) {
			DebugLog("DeleteDirectory(): Directory " + f.getAbsolutePath() + " does not exist");
			return -1;
		}

		// The File overload performs the recursion and supplies the result code.
		return deleteDirectory(f);
	}

	@ScriptAllowed
	public XOneFileManager addOnDirectoryChangedListener(Object... params) throws IOException {
		Utils.CheckNullParameters("AddOnDirectoryChangedListener", params);
		Utils.CheckIncorrectParamCount("AddOnDirectoryChangedListener", params, 2);

		final String sDirectoryPath = StringUtils.SafeToString(params[0]);
		// The second argument must be a Rhino Function; any other type fails this cast.
		final Function jsFunction = (Function)params[1];

		if (TextUtils.isEmpty(sDirectoryPath)) {
			throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Empty directory path");
		}

		if (jsFunction == null) {
			throw new IllegalArgumentException("AddOnDirectoryChangedListener" + "(): Null callback parameter");
		}

		// The resolved directory is what gets watched, while the map key below stays the
		// unresolved string.
		File oDir = getFile(sDirectoryPath);

		if (!oDir.exists()) {
			throw new FileNotFoundException("AddOnDirectoryChangedListener" + "(): Directory " + oDir.getAbsolutePath() + " does not exists");
		}

		if (!oDir.isDirectory()) {
			throw new IOException("AddOnDirectoryChangedListener" + "(): Path " + oDir.getAbsolutePath() + " is not a directory");
		}

		FileManagerDirectoryObserver oObserver = mapOnDirectoryChangedListeners.get(sDirectoryPath);

		if (oObserver != null) {
			oObserver.setJsCallback(jsFunction);

			return this;
		}

		oObserver = new FileManagerDirectoryObserver(getApp(), oDir, jsFunction);
		// The observer starts watching before it is stored, and it is stored under the same key
		// that removeOnDirectoryChangedListener looks up.
		oObserver.startWatching();

		mapOnDirectoryChangedListeners.put(sDirectoryPath, oObserver);

		return this;
	}

	@ScriptAllowed
	public XOneFileManager removeOnDirectoryChangedListener(Object... params) {
		Utils.CheckNullParameters("RemoveOnDirectoryChangedListener", params);
		Utils.CheckIncorrectParamCount("RemoveOnDirectoryChangedListener", params, 1);

		final String sDirectoryPath = StringUtils.SafeToString(params[0]);

		if (TextUtils.isEmpty(sDirectoryPath)) {
			throw new IllegalArgumentException("RemoveOnDirectoryChangedListener" + "(): Empty directory path");
		}

		FileManagerDirectoryObserver oObserver = mapOnDirectoryChangedListeners.remove(sDirectoryPath);
		
		if (oObserver != null) {
			oObserver.stopWatching();
		}

		return this;
	}

	@ScriptAllowed
	public Scriptable getLastModifiedDate(Object... params) throws FileNotFoundException {
		// Wraps the same Date that VBScript receives into a JavaScript-side value through
		// TypeConverter.
		return TypeConverter.toJavascript(doGetLastModifiedDateInternal(params));
	}

	@ScriptAllowed
	public NativeObject getFileInfo(Object... params) throws IOException {
		Utils.CheckIncorrectParamCount("GetFileInfo", params, 1);

		final String sFilePath = StringUtils.SafeToString(params[0], null);

		if (TextUtils.isEmpty(sFilePath)) {
			throw new IllegalArgumentException("GetFileInfo" + "(): Empty path argument");
		}

		final IXoneApp app = getAppData();
		File oFile = Utils.getFile(app.getApplicationName(), app.getAppPath(), sFilePath, false, 1);

		if (!oFile.exists()) {
			throw new FileNotFoundException("GetFileInfo" + "(): File " + oFile.getAbsolutePath() + " does not exist");
		}

		final long nFileSize = oFile.length();
		long dCreationTime = 0;

		// Creation time comes from NIO file attributes only on API 26 and later; below that,
		// creationDate is filled from 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BasicFileAttributes attrs = Files.readAttributes(Paths.get(oFile.getAbsolutePath()), BasicFileAttributes.class);
			FileTime time = attrs.creationTime();
			dCreationTime = time.toMillis();
		}

		final long dModifiedTime = oFile.lastModified();
		final boolean bIsHidden = oFile.isHidden();
		final boolean bCanRead = oFile.canRead();
		final boolean bCanWrite = oFile.canWrite();
		boolean bCanExecute = false;

        // File.canExecute exists from API 9; on older devices the flag stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			bCanExecute = oFile.canExecute();
        }

		NativeObject result = new NativeObject();
		RhinoUtils.SafePutLong(result, "size", nFileSize);
		RhinoUtils.SafePutDate(result, "creationDate", dCreationTime);
		RhinoUtils.SafePutDate(result, "modificationDate", dModifiedTime);
		RhinoUtils.SafePutBoolean(result, "isHidden", bIsHidden);
		RhinoUtils.SafePutBoolean(result, "canRead", bCanRead);
		RhinoUtils.SafePutBoolean(result, "canExecute", bCanExecute);
		RhinoUtils.SafePutBoolean(result, "canWrite", bCanWrite);

		return result;
	}

	/**
	 * Converts any script value to a string first, so numbers and null reach the string overload
	 * below.
	 */
	public String getFilePath(final Object o) {
		return getFilePath(StringUtils.SafeToString(o));
	}

	/**
	 * Resolves against the current app's name and path with final argument 1, the same mode
	 * getFilePath uses for plain file operations.
	 */
	public File getFile(final String sFilePath) {
		final IXoneApp app = getAppData();
		return Utils.getFile(app.getApplicationName(), app.getAppPath(), sFilePath, false, 1);
	}

	/**
	 * Central path resolver for most methods here; database methods call Utils.getAbsolutePath
	 * directly with 4 instead.
	 */
	public String getFilePath(final String sFilePath) {
		final IXoneApp app = getAppData();
		return Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), sFilePath, false, 1);
	}

	/**
	 * Depth-first: children are removed before their parent, and a plain file falls straight
	 * through to delete. The walk stops at the first entry that cannot be deleted and returns -1,
	 * leaving the remaining entries in place; null input also gives -1.
	 */
	private static int deleteDirectory(File f) {
		if (f != null) {
			if (f.exists() && f.isDirectory()) {
				final String[] children = f.list();
				if (children != null) {
					for (String child : children) {
						File sub = new File(f, child);
						final int nRes = deleteDirectory(sub);
						if (nRes == -1) {
							return nRes;
						}
					}
				}
			}

			if (f.delete()) {
				return 0;
			}
		}

		return -1;
	}

	@ScriptAllowed
	public int move(Object... params) {
		Utils.CheckNullParameters("Move", params);
		Utils.CheckIncorrectParamCount("Move", params, 2);

		final String sSourcePath = getFilePath(params[0]);
		final String sDestPath = getFilePath(params[1]);

		if (TextUtils.isEmpty(sSourcePath) || TextUtils.isEmpty(sDestPath)) {
			return -1;
		}

		File source = new File(sSourcePath);
		File dest = new File(sDestPath);

		if (!source.exists()) {
			DebugLog("Move" + "(): Source file does not exist");
			return -1;
		}

		try {
			if (0 == dest.getName().compareTo("gestion.db")) {
				final StringBuilder sbConn = new StringBuilder();
				sbConn.append("sqlite").append(":");
				final IXoneApp app = getAppData();
				sbConn.append(new File(app.getAppPath() + app.getDataBasePath()).getAbsolutePath());
				SqliteConnection conn;
				conn = DriverManager.getConnection(sbConn.toString());
				if (conn != null) {
					final SQLiteDatabase db = conn.getDatabase();
					db.close();
				}
				
				Utils.copyFile(source, dest);

				conn = DriverManager.getConnection(sbConn.toString());
			} else {
				Utils.copyFile(source, dest);
			}
		} catch (Exception e) {
			e.printStackTrace();

			// Copy exceptions are caught and logged here, unlike in copy, which lets them
			// propagate.
			DebugLog("Move" + "(): Error copying file to target path");
			return -1;
		}
		
		if (source.delete()) {
			return 0;
		}
		
		DebugLog("Move" + "(): Error deleting source file");

		return -1;
	}

	@ScriptAllowed
	public int deleteDatabase(Object... params) {
		Utils.CheckNullParameters("DeleteDatabase", params);
		Utils.CheckIncorrectParamCount("DeleteDatabase", params, 1);

		final String sDestinationPath = StringUtils.SafeToString(params[0]);

		final IXoneApp app = getAppData();
		final String absoluteDestinationPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), sDestinationPath, false, 4);

		if (TextUtils.isEmpty(absoluteDestinationPath)) {
			return -1;
		}

		File destinationFile = new File(absoluteDestinationPath);

		if (!destinationFile.exists()) {
			DebugLog("DeleteDatabase(): File " + destinationFile.getAbsolutePath() + " does not exist");
			return -1;
		}

		// Cerramos la conexión de base de datos
		final StringBuilder sbConn = new StringBuilder();
		// Same "sqlite:<absolute path>" key format as downloadDatabase uses.
		sbConn.append("sqlite").append(":").append(destinationFile.getAbsolutePath());
		final SqliteConnection connection = DriverManager.getConnection(sbConn.toString());
		if (connection != null) {
			SQLiteDatabase db = connection.getDatabase();
			db.close();
		}
		
		// If the main file cannot be deleted, the companion files are left untouched and -1 is
		// returned.
		if (!destinationFile.delete()) {
			return -1;
		}

		String absoluteDestinationWalPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), sDestinationPath + "-wal", false, 4);
		String absoluteDestinationShmPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), sDestinationPath + "-shm", false, 4);

		// Borramos ficheros wal y shm si existen...
		if (!TextUtils.isEmpty(absoluteDestinationWalPath)) {
			new File(absoluteDestinationWalPath).delete();
		}

		if (!TextUtils.isEmpty(absoluteDestinationShmPath)) {
			new File(absoluteDestinationShmPath).delete();
		}

		return 0;
	}

	@ScriptAllowed
	public int zip(Object... params) {
		Utils.CheckNullParameters("Zip", params);
		Utils.CheckIncorrectParamRange("Zip", params, 1, 2);

		final String sSourcePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sSourcePath)) {
			return -1;
		}

		File source = new File(sSourcePath);
		File dest;

		if (params.length > 1) {
			// An explicit destination is resolved through getFilePath like the source.
			dest = new File(getFilePath(params[1]));
		} else {
			String destPath = sSourcePath + ".zip";
			dest = new File(destPath);
		}

		if (!source.exists()) {
			return -1;
		}

		if (source.isFile()) {
			try {
				Utils.zipFiles(dest, source);

				return 0;
			} catch (Exception e) {
				e.printStackTrace();

				return -1;
			}
		} else if (source.isDirectory()) {
			// For directories the result code of Utils.zipDirectory is returned unchanged.
			return Utils.zipDirectory(source, dest);
		}

		return -1;
	}

	@ScriptAllowed
	public int zipAll(Object... params) {
		Utils.CheckNullParameters("ZipAll", params);
		Utils.CheckIncorrectParamRange("ZipAll", params, 1, -1);

		// Resolved outside the try, so failures during resolution propagate instead of becoming
		// -1.
		final String sDestinationPath = getFilePath(params[0]);

		// Every exception inside, including the argument errors thrown on purpose below, is logged
		// and turned into -1.
		try {
			if (TextUtils.isEmpty(sDestinationPath)) {
				throw new IllegalArgumentException("ZipAll" + "(): Empty target zip file");
			}

			final File fDestination = new File(sDestinationPath);
			final IXoneApp app = getAppData();
			final ArrayList<File> sourceFiles = new ArrayList<>();

			// All sources are resolved and checked before zipping starts, so a missing source
			// aborts before the archive is written.
			for (int i = 1; i < params.length; i++) {
				String sSourcePath = StringUtils.SafeToString(params[i], null);

				if (TextUtils.isEmpty(sSourcePath)) {
					throw new IllegalArgumentException("ZipAll" + "(): Empty source file");
				}

				File sourceFile = Utils.getFile(app.getApplicationName(), app.getAppPath(), sSourcePath, false, 1);

				if (!sourceFile.exists()) {
					throw new FileNotFoundException("ZipAll" + "(): File " + sourceFile.getAbsolutePath() + " does not exist");
				}

				sourceFiles.add(sourceFile);
			}

			Utils.zipFiles(fDestination, sourceFiles);

			return 0;
		} catch (Exception e) {
			e.printStackTrace();

			return -1;
		}
	}

	@ScriptAllowed
	public int unzip(Object... params) {
		Utils.CheckNullParameters("Unzip", params);
		Utils.CheckIncorrectParamCount("Unzip", params, 1);

		final String sSourcePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sSourcePath)) {
			throw new NullPointerException("Unzip" + "(): Empty source path");
		}

		File sourceFile = new File(sSourcePath);

		try {
			Utils.unzipFile(sourceFile);

			return 0;
		} catch (IOException e) {
			e.printStackTrace();

			return -1;
		}
	}

	@ScriptAllowed
	public int openFile(Object... params) throws IOException {
		Utils.CheckNullParameters("OpenFile", params);
		Utils.CheckIncorrectParamCount("OpenFile", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (TextUtils.isEmpty(sFilePath)) {
			return -1;
		}

		final File f = new File(sFilePath);

		if (!f.exists() || !f.isFile()) {
			return -1;
		}

		final String extension = Utils.getFileExtension(f.getAbsolutePath());
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		final Intent open = new Intent();

		// Required because the activity is started from the application context rather than from
		// an Activity.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		open.setAction(Intent.ACTION_VIEW);
		open.setDataAndType(Utils.getFileUri(context, f), mimeType);
		// Lets the receiving app read the URI produced by Utils.getFileUri.
		open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Returns 0 once the intent is sent; ActivityNotFoundException from startActivity
		// propagates when no app can handle the type.
		context.getApplicationContext().startActivity(open);

		return 0;
	}

	@ScriptAllowed
	public String getChecksum(Object... params) throws IOException, NoSuchAlgorithmException {
		Utils.CheckNullParameters("GetChecksum", params);
		Utils.CheckIncorrectParamRange("GetChecksum", params, 1, 2);

		final String sSourceFilePath = getFilePath(params[0]);
		final String sChecksumType = (params.length == 2 ? StringUtils.SafeToString(params[1]) : "crc32");

		if (TextUtils.isEmpty(sSourceFilePath)) {
			throw new IllegalArgumentException("sSource == null");
		}

		File source = new File(sSourceFilePath);

		if (!source.exists()) {
			throw new FileNotFoundException("File " + source.getAbsolutePath() + " does not exist");
		}

		if (source.isDirectory()) {
			throw new IOException("File " + source.getAbsolutePath() + " is a directory");
		}

		return Utils.getFileChecksum(source, sChecksumType);
	}
	
	@ScriptAllowed
	public String uploadFile(Object... params) throws Exception {
		Utils.CheckNullParameters("UploadFile", params);
		Utils.CheckIncorrectParamRange("UploadFile", params, 1, 3);

		if (params[0] instanceof NativeObject) {
			return doUploadFileInternalJavascript("UploadFile", (NativeObject)params[0]);
		} else {
			return doUploadFileInternalVbscript("UploadFile", params);
		}
	}

	@ScriptAllowed
	@TargetApi(8)
	public String toBase64(Object... params) throws IOException {
		Utils.CheckNullParameters("ToBase64", params);
		Utils.CheckIncorrectParamCount("ToBase64", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (sFilePath == null) {
			throw new IllegalArgumentException("ToBase64" + "(): Error, sFilePath == null");
		}

		final File sourceFile = new File(sFilePath);
		// The buffer is sized from the file length at this moment.
		final int nSize = (int)sourceFile.length();
		final byte[] bytes = new byte[nSize];
		final FileInputStream fis = new FileInputStream(sourceFile);

		try {
			int nResult = fis.read(bytes, 0, nSize);

			// After the bulk read, one more read must hit end of file; a file that is longer than
			// the buffer makes this throw.
			nResult = fis.read();
			if (nResult != -1) {
				throw new IOException("ToBase64" + "(): nResult == " + nResult);
			}
		} finally {
			Utils.closeSafely(fis);
		}

		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	@ScriptAllowed
	@TargetApi(8)
	public int toFile(Object... params) throws IOException {
		Utils.CheckNullParameters("ToFile", params);
		Utils.CheckIncorrectParamCount("ToFile", params, 2);

		// Base64.DEFAULT decoding accepts line breaks in the input, and android.util.Base64 throws
		// IllegalArgumentException on malformed text.
		final byte[] bytes = Base64.decode(StringUtils.SafeToString(params[0]), Base64.DEFAULT);
		final String sDestinationPath = getFilePath(params[1]);

		if (sDestinationPath == null) {
			throw new IllegalArgumentException("ToFile" + "(): Error, sDestinationPath == null");
		}

		// Creates or truncates the destination; its parent folder must already exist.
		final FileOutputStream fos = new FileOutputStream(sDestinationPath);

		try {
			fos.write(bytes, 0, bytes.length);
		} finally {
			Utils.closeSafely(fos);
		}

		return 0;
	}

	@ScriptAllowed
	public long getSize(Object... params) {
		Utils.CheckNullParameters("GetSize", params);
		Utils.CheckIncorrectParamCount("GetSize", params, 1);

		final String sFilePath = getFilePath(params[0]);

		if (sFilePath == null) {
			throw new IllegalArgumentException("GetSize" + "(): Error, sFilePath == null");
		}

		File oFile = new File(sFilePath);

		return oFile.length();
	}

	@ScriptAllowed
	public String readFile(Object... params) throws IOException {
		Utils.CheckNullParameters("ReadFile", params);
		Utils.CheckIncorrectParamRange("ReadFile", params, 1, 2);

		final String sFilePath = getFilePath(params[0]);

		if (sFilePath == null) {
			throw new IllegalArgumentException("ReadFile" + "(): Error, sFilePath == null");
		}

		final String sCharset = params.length > 1 ? StringUtils.SafeToString(params[1], "UTF-8") : "UTF-8";

		File oFile = new File(sFilePath);

		if (!oFile.exists() || !oFile.isFile()) {
			throw new IllegalArgumentException("ReadFile" + "(): Error, file " + oFile.getAbsolutePath() + " doesn't exist");
		}

		final StringBuilder stringBuilder = Utils.readFile(oFile, sCharset);

		return stringBuilder.toString();
	}

	@ScriptAllowed
	public boolean saveFile(Object... params) throws IOException {
		Utils.CheckNullParameters("SaveFile", params);
		Utils.CheckIncorrectParamRange("SaveFile", params, 2, 4);

		final String sDestinationFile = getFilePath(params[0]);
		final String sContent = StringUtils.SafeToString(params[1]);
		final boolean bAppend = params.length > 2 ? NumberUtils.SafeToBool(params[2], false) : false;

		if (sDestinationFile == null) {
			throw new IllegalArgumentException("SaveFile" + "(): Error, sFilePath == null");
		}

		final String sCharset = params.length > 3 ? StringUtils.SafeToString(params[3], "UTF-8") : "UTF-8";

		File oFile = new File(sDestinationFile);

		FileOutputStream os = null;
		OutputStreamWriter oWriter = null;
		BufferedWriter oBw = null;

		try {
			os = new FileOutputStream(oFile, bAppend);
			oWriter = new OutputStreamWriter(os, sCharset);
			oBw = new BufferedWriter(oWriter);
			oBw.write(sContent);
		} finally {
			// The buffered writer is closed first so its pending characters are flushed before the
			// underlying stream closes.
			Utils.closeSafely(oBw, oWriter, os);
		}

		return true;
	}

	/**
	 * Builds a one-dimensional VBScript array sized to the input, then assigns each element
	 * through an evaluator; the same indexes array is reused to select the current element. For
	 * three files the dimension is {3}, then indexes {0}, {1} and {2}. An element that fails to
	 * assign is logged and skipped.
	 */
	private static XoneVBSVariable toXOneVBScriptArray(String sVariableName, Object[] arrValues) {
		if (arrValues == null) {
			return null;
		}

		final int[] indexes = new int[]{ arrValues.length };
		final XoneVBSVariable retVal = new XoneVBSVariable(sVariableName + ".result", indexes, null);

		for (int i = 0; i < arrValues.length; i++) {
			try {
				indexes[0] = i;
				retVal.GetEvaluator(indexes).AssignValue(arrValues[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return retVal;
	}

	/**
	 * Blocking download: waits for the AndroidAsync future and then polls every 100 ms until the
	 * callback reports it has finished. The parent folder is created first, and a non-http(s) URL
	 * throws before the request is sent; network errors are logged and give false.
	 */
	public boolean downloadFileSync(final String sUrl, final String sDestinationFilePath, final String sMimeType, final Function jsOnFinishBeforeRefresh) {
		final File destinationFile = new File(sDestinationFilePath);
		final File destinationDir = destinationFile.getParentFile();

		if (destinationDir != null && !destinationDir.exists() && !destinationDir.mkdirs()) {
			DebugLog("Cannot create parent folder!");
			return false;
		}

		if (!(sUrl.startsWith("http://") || sUrl.startsWith(("https://")))) {
			throw new IllegalArgumentException("Invalid URL");
		}

		DebugLog("Downloading file " + sUrl + " to " + sDestinationFilePath + "...");

		try {
			final Uri uri = Uri.parse(sUrl);
			final AsyncHttpGet get = new AsyncHttpGet(uri);
			// Request timeout of 15 seconds, expressed in milliseconds.
			get.setTimeout(15 * 1000);

			DownloadFileCallback callback = new DownloadFileCallback(sMimeType, jsOnFinishBeforeRefresh);
			AsyncHttpClient client = new AsyncHttpClient(AsyncServer.getDefault());
			// Applies the app's cleartext and hostname rules to this client before the request
			// runs.
			applySecurityConfig(client);
			Future<File> future = client.executeFile(get, destinationFile.getAbsolutePath(), callback);
			File download = future.get();

			while (!callback.isFinished()) {
				Thread.sleep(100);
			}

			// Success is judged by a regular file existing at the returned location, not by the
			// HTTP status.
			if (download != null && download.exists() && download.isFile()) {
				DebugLog("Download OK!");

				return true;
			}

			DebugLog("Download failed!");

			return false;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
        }

		return false;
    } // downloadFileSync

	/**
	 * Non-blocking variant: the same preconditions throw to the caller, and the outcome is
	 * reported only through the callbacks held by DownloadFileCallback, which also receives the
	 * unzip flag.
	 */
	public void downloadFileAsync(final String sUrl,
							      final String sDestinationFilePath,
								  final String sMimeType,
							      final Function jsOnSuccess,
								  final Function jsOnProgress,
								  final Function jsOnError,
								  final boolean bUnzip) throws IOException {
		File destinationFile = new File(sDestinationFilePath);
		File destinationFolder = destinationFile.getParentFile();

		if (destinationFolder != null && !destinationFolder.exists() && !destinationFolder.mkdirs()) {
			throw new IOException("Cannot create parent folder " + destinationFolder.getAbsolutePath());
		}

		if (!(sUrl.startsWith("http://") || sUrl.startsWith(("https://")))) {
			throw new IllegalArgumentException("Invalid URL");
		}

		final Uri uri = Uri.parse(sUrl);
		final AsyncHttpGet get = new AsyncHttpGet(uri);
		get.setTimeout(15 * 1000);

		DownloadFileCallback callback = new DownloadFileCallback(sMimeType, jsOnSuccess, jsOnProgress, jsOnError, bUnzip);

		final AsyncHttpClient client = new AsyncHttpClient(AsyncServer.getDefault());
		applySecurityConfig(client);
		client.executeFile(get, destinationFile.getAbsolutePath(), callback);
	} // downloadFileAsync

	/**
	 * Logs a throwable's message through the string overload; null is ignored.
	 */
	private static void DebugLog(@NonNull Throwable ex) {
		if (ex == null) {
			return;
		}

		DebugLog(Utils.getThrowableMessage(ex));
	}

	/**
	 * Writes to the framework log under the "XoneAndroidFramework" tag; empty text is skipped.
	 */
	private static void DebugLog(@NonNull CharSequence data) {
		if (TextUtils.isEmpty(data)) {
			return;
		}

		Utils.DebugLog("XoneAndroidFramework", data);
	}

	/**
	 * Download a file from a URL
	 * @param sUrl URL where the file is located
	 */
	public static int downloadFileSyncIfUpdatedAsync(final String sUrl, final String sDestinationFilePath, final Function callback) throws IOException, NoSuchAlgorithmException {
		final File destinationFile = new File(sDestinationFilePath);
		final File destinationDir = destinationFile.getParentFile();

		if (destinationDir != null && !destinationDir.exists() && !destinationDir.mkdirs()) {
			DebugLog("Cannot create parent folder!");
			return 1;
		}

		if (!(sUrl.startsWith("http://") || sUrl.startsWith(("https://")))) {
			throw new IllegalArgumentException("Invalid URL");
		}

		// comprobamos si el fichero existe
		String query = sUrl;
		// Without a local file no hash is sent, so the server is asked for a full download.
		if (destinationFile.exists()) {
			// si existe le hacemos un hash
			final String hash = Uri.encode(Utils.getSha1FileChecksum(destinationFile));

			// si no tiene querystring se la añadimos, si la tiene se añade el hash al final
			if (sUrl.contains("?")) {
				query += "&";
			} else {
				query += "?";
			}
			query += "hash=" + hash;
		}

		DebugLog("Downloading file " + query + " to " + sDestinationFilePath + "...");

		final String sTargetTmpFileName = "tmp$$" + generateRandomPassword() + "$$" + destinationFile.getName();
		final File tmpTarget = new File(destinationFile.getParentFile().getAbsolutePath() + "/" + sTargetTmpFileName);

		try {
			// Shared between the HTTP callback thread and the waiting task: oFinished is set in
			// the callback's finally block and oError holds the result code.
			final AtomicBoolean oFinished = new AtomicBoolean(false);
			final AtomicInteger oError = new AtomicInteger(0);
			final Uri uri = Uri.parse(query);
			FutureTask<Boolean> downloadTask = new FutureTask<>(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					AsyncHttpGet get = new AsyncHttpGet(uri);
					get.setTimeout(15 * 1000);

					AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

					client.executeFile(get, tmpTarget.getAbsolutePath(), new AsyncHttpClient.FileCallback() {
						private int nPercent = 0;

						@Override
						public void onCompleted(Exception ex, AsyncHttpResponse source, File result) {
							try {
								if (ex != null) {
									DebugLog(ex);
									oError.set(1);
									return;
								}

								// Both 425 and "x-changed: false" give code 2 and leave the
								// destination untouched; a missing header counts as changed
								// because ParseBoolValue defaults to true.
								if (source != null && source.code() == 425) {
									oError.set(2);
									return;
								}

								if (source != null) {
									String changedHeader = source.headers().get("x-changed");
									if (!StringUtils.ParseBoolValue(changedHeader, true)) { // si vale false es que el fichero no ha cambiado
										oError.set(2);
										return;
									}
								}

								// The destination is replaced by copying; the temporary file is
								// deleted in finally whatever the outcome.
								Utils.copyFile(tmpTarget, destinationFile);
							} catch (Exception e) {
								e.printStackTrace();
								DebugLog(e);

								oError.set(1);
							} finally {
								Utils.deleteFileSafely(tmpTarget);
								oFinished.set(true);
							}
						}

						@Override
						public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
							if (callback == null) {
								return;
							}

							// Reports only when the integer percent rises: 512 of 2048 bytes gives
							// 25.0, which exceeds 0, so the callback gets 25, and later values
							// between 25 and 26 are skipped.
							double dPercent = ((double)downloaded / (double)total) * (double)100;

							if (dPercent > nPercent) {
								nPercent = (int)dPercent;

								try {
									XOneJavascript.run(callback, nPercent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onConnect(AsyncHttpResponse response) {
						}
					});

					// Wait up to 20 seconds for the download to finish
					int i = 0;
					// 200 checks at 100 ms allow about 20 seconds; on expiry the temporary file is
					// removed and the code becomes 3.
					for (; i < 200; i++) {
						if (oFinished.get()) {
							break;
						}

						Thread.sleep(100);
					}

					if (i == 200) {
						try {
							if (tmpTarget.exists() && !tmpTarget.delete()) {
								DebugLog("Cannot delete temp file " + tmpTarget.getAbsolutePath());
							}

							oError.set(3);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					return oFinished.get();
				}
			});

			// The task runs on a single-thread pool while this thread polls isDone every 100 ms,
			// so the method blocks until the task ends; interrupts during the sleep are logged and
			// polling continues.
			Executors.newFixedThreadPool(1).execute(downloadTask);
			while(!downloadTask.isDone()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The code set by the callback or by the timeout branch; 0 if neither set it.
			return oError.get();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
        }

		// Reached only when setting up or running the task throws.
		return 1;
    } // downloadFileSyncIfUpdatedAsync()

	@NonNull
	private Date doGetLastModifiedDateInternal(final Object... params) throws FileNotFoundException {
		Utils.CheckNullParameters("GetLastModifiedDate", params);
		Utils.CheckIncorrectParamCount("GetLastModifiedDate", params, 1);

		final File oDir = getFile(StringUtils.SafeToString(params[0]));

		if (!oDir.exists()) {
			throw new FileNotFoundException("GetLastModifiedDate" + "(): File " + oDir.getAbsolutePath() + " does not exists");
		}

		return new Date(oDir.lastModified());
	}

	@NonNull
	private String doUploadFileInternalJavascript(@NonNull final String sMethod, @NonNull final NativeObject requestData) throws Exception {
		// esta version usa javascript y por tanto puede usar callbacks para notificar los resultados
		// por lo que va a otro thread y guarda una referencia a self para evitar problemas de ámbito.
		// pero el efecto secundario indeseable es que al ejecutarse en otro thread los errores no se lanzan, si no que salen por consola
		// por eso hay que usar una función onError para capturar los errores que pudiesen suceder

		final String sUrl = RhinoUtils.SafeGetString(requestData, "url");

		// Only http and https URLs are accepted.
		if (!URLUtil.isHttpUrl(sUrl) && !URLUtil.isHttpsUrl(sUrl)) {
			throw new IllegalArgumentException(sMethod + "(): Invalid URL");
		}

		final Uri destinationUri = Uri.parse(sUrl);
		final String sFilePath = getFilePath(RhinoUtils.SafeGetString(requestData,"file"));

		if (TextUtils.isEmpty(sFilePath)) {
			throw new FileNotFoundException(sMethod + "(): Source file path not found");
		}

		final File sourceFile = new File(sFilePath);

		if (!sourceFile.exists()) {
			throw new FileNotFoundException(sMethod + "(): File " + sourceFile.getAbsolutePath() + " does not exist");
		}

		final NativeObject fields = RhinoUtils.SafeGetNativeObject(requestData, "parameters", null);

		final boolean bAllowUnsafeCertificates = RhinoUtils.SafeGetBoolean(requestData, "allowUnsafeCertificates", false);
		final int nVersion = RhinoUtils.SafeGetInt(requestData, "version", 2);
		final HashMap<String, String> parametersMap = new HashMap<>();

		if (fields != null) {
			Set<Map.Entry<Object,Object>> entrySet = fields.entrySet();
			final Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();

			// Walks the entries with a single iterator bounded by the set size; keys and values
			// are converted to strings, with null values stored as null.
			for (int i = 0; i < entrySet.size(); i++) {
				final Map.Entry<Object, Object> entry = iterator.next();
				final String key = StringUtils.SafeToString(entry.getKey(), null);
				final String value = StringUtils.SafeToString(entry.getValue(), null);

				parametersMap.put(key, value);
			}
		}

		final Function jsOnSuccess = RhinoUtils.SafeGetFunction(requestData, "onSuccess", null);
		final Function jsOnError = RhinoUtils.SafeGetFunction(requestData, "onError", null);
		final Function jsOnProgress = RhinoUtils.SafeGetFunction(requestData, "onProgress", null);

		if (nVersion == 1) {
			return doUploadFileInternalOld(sourceFile, destinationUri, parametersMap, bAllowUnsafeCertificates, jsOnSuccess, jsOnError, jsOnProgress);
		} else {
			return doUploadFileInternal(sourceFile, destinationUri, parametersMap, bAllowUnsafeCertificates, jsOnSuccess, jsOnError, jsOnProgress);
		}
	}

	@NonNull
	private String doUploadFileInternalVbscript(@NonNull final String sMethod, @NonNull final Object[] params) throws Exception {
		Utils.CheckIncorrectParamRange(sMethod, params, 2, 3);

		final String sUrl = StringUtils.SafeToString(params[0]);

		if (!URLUtil.isHttpUrl(sUrl) && !URLUtil.isHttpsUrl(sUrl)) {
			throw new IllegalArgumentException(sMethod + "(): Invalid URL");
		}

		final Uri destinationUri = Uri.parse(sUrl);
		final String sFilePath = getFilePath(params[1]);

		if (TextUtils.isEmpty(sFilePath)) {
			throw new FileNotFoundException(sMethod + "(): Source file path not found");
		}

		final File sourceFile = new File(sFilePath);

		if (!sourceFile.exists()) {
			throw new FileNotFoundException(sMethod + "(): File " + sourceFile.getAbsolutePath() + " does not exist");
		}

		final HashMap<String, String> fields = new HashMap<>();

		if (params.length > 2) {
			String sFields = StringUtils.SafeToString(params[2]);
			String[] arrFields = sFields.split(":");

			if (arrFields.length % 2 != 0) {
				throw new IllegalArgumentException(sMethod + "(): Incorrect URL parameter count, it must be an even number");
			}

			// The index advances twice per pair: once by ++i in the body and once by the loop.
			for (int i = 0; i < arrFields.length - 1; i++) {
				String key = arrFields[i];
				String value = arrFields[++i];
				fields.put(key, value);
			}
		}

		return doUploadFileInternal(sourceFile, destinationUri, fields, false, null, null, null);
	}

	/**
	 * Builds a multipart body with the file part named after the file plus one string part per
	 * field. If any callback is given the upload runs asynchronously and "" is returned at once;
	 * otherwise the call blocks on the future and returns the response body.
	 */
	private String doUploadFileInternal(@NonNull final File sourceFile,
										@NonNull final Uri destinationUri,
										@NonNull final HashMap<String, String> fields,
										final boolean bAllowUnsafeCertificates,
										@Nullable final Function jsOnSuccess,
										@Nullable final Function jsOnError,
										@Nullable final Function jsOnProgress) throws Exception {
		final AsyncHttpClient client = new AsyncHttpClient(AsyncServer.getDefault());
		final String scheme = getScheme(destinationUri);

		// Certificate checks are relaxed only when the caller asked for it and the scheme is
		// https.
		if (bAllowUnsafeCertificates && 0 == scheme.compareTo("https")) {
			SslTools.doTrustAllHosts(client);
		}

		final AsyncHttpPost post = new AsyncHttpPost(destinationUri);
		final MultipartFormDataBody body = new MultipartFormDataBody();
		body.addFilePart(sourceFile.getName(), sourceFile);

		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			body.addStringPart(key, value);
		}

		post.setBody(body);

		// Captures the JavaScript self now, on the calling thread, so invokeCallback can install
		// it later on the HTTP thread.
		selfObject = getSelfObject();

		final boolean bAsync = !(jsOnSuccess == null && jsOnError == null && jsOnProgress == null);
		final AsyncHttpClient.StringCallback callback = (!bAsync ? null : new AsyncHttpClient.StringCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, String result) {
				try {
					if (e != null) {
						e.printStackTrace();
						// Any transport error is reported to onError as code 404 with a fixed
						// message, whatever the actual cause.
						invokeCallback(jsOnError, 404, "No hay fichero");
						return;
					}

					invokeCallback(jsOnSuccess, result);
				} catch (Exception ex) { 
					handleError(ex);
				}
			}

			@Override
			public void onProgress(AsyncHttpResponse response, long downloaded, long total) {
				try {
					// Integer percent, for example 300 of 1200 bytes gives 25.
					long percent = downloaded * 100 / total;
					invokeCallback(jsOnProgress, percent);
				} catch (Exception e) { 
					handleError(e);
				}
			}
		});

		final Future<String> oFuture = client.executeString(post, callback);

		try {
			if (!bAsync) {
				return oFuture.get();
			}

			return "";
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();

			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}

			if (cause instanceof Exception) {
				throw (Exception)cause;
			}

			throw e;
		}
	}

	@NonNull
	private static String getScheme(@NonNull final Uri uri) {
		final String scheme = uri.getScheme();

		if (TextUtils.isEmpty(scheme)) {
			return "";
		}

		return scheme.trim().toLowerCase(Locale.US);
	}

	/**
	 * Sends callback failures to the last edit view's error handler, or prints the stack trace
	 * when there is no such view.
	 */
	private void handleError(@NonNull Throwable e) {
		if (e == null) {
			return;
		}

		final IXoneActivity xoneActivity = (IXoneActivity)getApp().getLastEditView();

		if (xoneActivity == null) {
			e.printStackTrace();
			return;
		}

		xoneActivity.handleError(e);
	}

	/**
	 * Applies the app's security configuration to a client. When cleartext traffic is disallowed
	 * on API 23 or later, a StrictMode VM policy is installed that terminates the process on any
	 * cleartext network use; this policy is process-wide and remains in force after this call. A
	 * null configuration leaves the client unchanged.
	 */
	private void applySecurityConfig(@NonNull final AsyncHttpClient client) {
		final SecurityConfig securityConfig = getAppData().getSecurityConfig();

		if (securityConfig == null) {
			return;
		}

		final NetworkConfiguration networkConfiguration = securityConfig.getNetworkConfiguration();

		if (!networkConfiguration.isCleartextTrafficAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Cleartext traffic is not allowed: make any cleartext connection fail
			StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
			// Building on the current policy keeps detections already configured by others in
			// place.
			StrictMode.VmPolicy.Builder vmPolicyBuilder = vmPolicy != null ? new StrictMode.VmPolicy.Builder(vmPolicy) : new StrictMode.VmPolicy.Builder();
			vmPolicyBuilder.detectCleartextNetwork();
			vmPolicyBuilder.penaltyDeathOnCleartextNetwork();

			StrictMode.setVmPolicy(vmPolicyBuilder.build());
		}

		// Restrict each configured domain to its allowed hostnames
		final SslConfig sslConfig = networkConfiguration.getSslConfig();

		if (sslConfig == null) {
			return;
		}

		// AndroidAsync 3.1.0 takes a single verifier, so the allowed hostnames of every domain are joined
		final HashSet<String> allowedHosts = new HashSet<>();
		// Merges the allowed hostnames of every configured domain into one set, since a single
		// verifier is installed on the client.
		for (Domain domain : sslConfig.getDomains()) {
			HashSet<String> hosts = domain.getAllowedHostnames();

			allowedHosts.addAll(hosts);
		}
		client.getSSLSocketMiddleware().setHostnameVerifier(new AllowSubdomainsHostnameVerifier(allowedHosts));
	}

	@Nullable
	private static String getMimeType(@NonNull final File file){
		if (file == null) {
			return null;
		}

		final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

		if (TextUtils.isEmpty(extension)) {
			return null;
		}

		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * 130 random bits from SecureRandom rendered in hexadecimal, at most 33 digits; used here only
	 * to make temporary file names unique.
	 */
	private static String generateRandomPassword() {
		final SecureRandom oRandom = new SecureRandom();
		return new BigInteger(130, oRandom).toString(16);
	}

	@NonNull
	private IXoneApp getAppData() {
		final IXoneApp retVal = getApp().appData();

		if (retVal == null) {
			throw new NullPointerException("appData == null");
		}

		return retVal;
	}

	@Nullable
	private IXoneObject getSelfObject() {
		// Reads "self" from the global JavaScript scope; any value that is not an IXoneObject
		// yields null.
		final Object selfObj = XOneJavascript.getGlobalScope().get("self");

		if (selfObj instanceof IXoneObject) {
			return (IXoneObject)selfObj;
		}

		return null;
	}

	/**
	 * Runs a JavaScript function with "self" in its parent scope temporarily set to selfObject,
	 * restoring the previous value in finally even when the function throws. A function without a
	 * parent scope runs without the swap, and a null function is a no-op, so optional callbacks
	 * can be passed straight through.
	 */
	private void invokeCallback(@Nullable Function jsFunction, @NonNull Object... params) {
		if (jsFunction == null) {
			return;
		}

		final Scriptable scope = jsFunction.getParentScope();

		if (scope == null) {
			XOneJavascript.run(jsFunction, params);
			return;
		}

		final Object oldSelf = ScriptableObject.getProperty(scope, "self");

		ScriptableObject.putProperty(scope, "self", selfObject);

		try {
			XOneJavascript.run(jsFunction, params);
		} finally {
			ScriptableObject.putProperty(scope, "self", oldSelf);
		}
	}

	// se manda como multipart manualmente
	@NonNull
	private String doUploadFileInternalOld(@NonNull final File sourceFile,
										   @NonNull final Uri destinationUri,
										   @Nullable final HashMap<String, String> fields,
										   final boolean bAllowUnsafeCertificates,
										   @Nullable final Function onSuccess,
										   @Nullable final Function onError,
										   @Nullable final Function onProgress) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		OutputStream writer = null;
		FileInputStream istr = null;

		try {
			final URL url = new URL(destinationUri.toString());
			istr = new FileInputStream(sourceFile);
			connection = (HttpURLConnection)url.openConnection();

			if (bAllowUnsafeCertificates) {
				// Relaxes certificate checks on this connection only when requested by the caller.
				SslTools.doTrustAllHosts(connection);
			}

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + WINDOWS_MOBILE_BOUNDARY);
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(1000 * 30);

			writer = connection.getOutputStream();
			outputStream = new DataOutputStream(writer);

			if (fields != null) {
				for (Map.Entry<String, String> entry : fields.entrySet()) {
					final String key = entry.getKey();
					final String value = entry.getValue();

					outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
					outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END + LINE_END + value + LINE_END + TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
				}
			}

			outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + sourceFile.getName() + "\"" + LINE_END);

			String mimeType = getMimeType(sourceFile);

			if (!TextUtils.isEmpty(mimeType)) {
				outputStream.writeBytes("Content-Type: " + mimeType + LINE_END);
			}

			outputStream.writeBytes(LINE_END);

			// The file is read in chunks of at most 1 MB, sized from what the stream reports as
			// available.
			int nMaxBufferSize = 1024 * 1024;
			int bytesAvailable = Math.min(istr.available(), nMaxBufferSize);
			byte[] data = new byte[bytesAvailable];
			int nResult = istr.read(data, 0, bytesAvailable);

			while (nResult > 0) {
				outputStream.write(data, 0, bytesAvailable);
				bytesAvailable = Math.min(istr.available(), nMaxBufferSize);
				nResult = istr.read(data, 0, bytesAvailable);
			}

			outputStream.writeBytes(LINE_END);
			outputStream.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + TWO_HYPENS + LINE_END);

			// flush
			outputStream.flush();

			// The response is read only after the body has been flushed; readResponse throws for
			// any status other than 200.
			return readResponse(connection);
		} finally {
			Utils.disconnectSafely(connection);
			Utils.closeSafely(outputStream, writer, istr);
		}
	}

	@NonNull
	private String readResponse(@NonNull final HttpURLConnection connection) throws IOException {
		InputStream is = null;
		DataInputStream inputStream = null;
		BufferedReader reader = null;
		InputStreamReader oReader = null;

		try {
			StringBuilder responseBuffer = new StringBuilder();
			int nHttpCode = connection.getResponseCode();

			if (nHttpCode == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
			} else {
				is = connection.getErrorStream();
			}

			if (is == null) {
				if (nHttpCode != HttpURLConnection.HTTP_OK)
					throw new IOException("Connection was not completed successfully, server returned HTTP status code " + nHttpCode);

				return "";
			}

			inputStream = new DataInputStream(is);
			oReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(oReader);
			String line = null;

			while ((line = reader.readLine()) != null) {
				responseBuffer.append(line).append(LINE_END);
			}

			if (nHttpCode != HttpURLConnection.HTTP_OK) {
				StringBuilder exceptionMessageBuilder = new StringBuilder();
				exceptionMessageBuilder.append("Connection was not completed successfully, server returned HTTP status code ")
						.append(nHttpCode)
						.append(' ')
						.append(HttpStatusCodes.getStatusText(nHttpCode));

				if (responseBuffer.length() != 0) {
					exceptionMessageBuilder.append(".")
							.append("\nError response: ")
							.append(responseBuffer);
				}

				throw new IOException(exceptionMessageBuilder.toString());
			}

			return responseBuffer.toString();
		} finally {
			Utils.closeSafely(is, inputStream, oReader, reader);
		}
	}

	private Context getContext() {
		// Returns the application context that the constructor already stored in the context
		// field.
		return context.getApplicationContext();
	}

	private IXoneAndroidApp getApp() {
		// Casts the application object to IXoneAndroidApp; an Application that does not implement
		// it causes ClassCastException.
		return (IXoneAndroidApp)getContext();
	}
}
