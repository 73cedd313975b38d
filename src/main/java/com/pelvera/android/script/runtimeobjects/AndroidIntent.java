/*
 * Exposes an Android Intent to scripts as a chainable builder. Each instance owns one Intent: the
 * setter and put-extra methods fill it in and return the instance, and a launch method then starts
 * an activity or service, or sends a broadcast, with it. Scripts reach the methods in two ways.
 * JavaScript calls go through function properties that addJavascriptFunctions binds to every
 * @ScriptAllowed method, and the other runtime calls Invoke with a case-insensitive name described
 * by the static type-info table. Constants named as class plus field are resolved by reflection
 * and cached in static maps shared by all instances. Broadcast receivers live in one static map
 * keyed by action, so one instance can unregister a receiver that another instance registered.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.receivers.ScriptBroadcastReceiverWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IAndroidIntent;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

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
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends BaseFunction so that a script can call the object itself, which makes call() act as a
 * constructor. It implements IRuntimeObject for the Invoke and type-info path, and IDisposable so
 * the runtime can release it.
 */
@SuppressWarnings("UnusedDeclaration")
@ScriptAllowed
public class AndroidIntent extends BaseFunction implements IRuntimeObject, IDisposable, IAndroidIntent {
	/**
	 * Built once at class load by createTypeInfoData. Its keys are lower-cased method names, read
	 * by GetTypeInfo.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(AndroidIntent.class, ScriptAllowed.class);
	/**
	 * Static caches of reflected constant values, keyed "className.fieldName" and shared by all
	 * instances for the life of the process. Actions and categories hold strings and flags hold
	 * integers, so each class and field pair is looked up by reflection only once.
	 */
	private static final HashMap<String, String> mapCachedActions = new HashMap<>();
	private static final HashMap<String, String> mapCachedCategories = new HashMap<>();
	private static final HashMap<String, Integer> mapCachedFlags = new HashMap<>();

	/**
	 * Receivers registered through registerBroadcastReceiver, keyed by action string. Because the
	 * map is static, only one receiver per action can exist across all instances, and
	 * unregistering works from any instance.
	 */
	private static final HashMap<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = new HashMap<>();

	/**
	 * The application context set by the constructor. It is used for services, broadcasts and
	 * receivers, and it is cast to IXoneAndroidApp to find the current activity.
	 */
	private Context context;
	/**
	 * The intent being built. Every builder method mutates it in place, getLaunchIntentForPackage
	 * replaces it outright, and dispose sets it to null.
	 */
	private Intent targetIntent;
	private IScriptRuntime scriptRuntime;


	/**
	 Always returns a new instance of this class, so it can be used as a constructor from javascript
	 */
	@Override
	public Object call(
			org.mozilla.javascript.Context arg0,
			Scriptable arg1, Scriptable arg2, Object[] arg3) {
		// The JavaScript arguments and the this object are ignored. The new instance shares this
		// one's context and runtime but starts with its own blank Intent, so nothing set on this
		// instance carries over.
		return new AndroidIntent(context, scriptRuntime);
	}

	public AndroidIntent(Context context, IScriptRuntime scriptRuntime) {
		// Only the application context is kept, so the object holds no activity. getActivity later
		// casts this context to IXoneAndroidApp, so the application class must implement that
		// interface.
		this.context = context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;
		this.targetIntent = new Intent();
		// Each instance gets its own set of function properties, bound to this instance through
		// AndroidIntent.this.
		addJavascriptFunctions();
	}

	private void addJavascriptFunctions() {
		// Expose every @ScriptAllowed method as a javascript function
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}

		for (final Method method : lstScriptAllowedMethods) {
			// The property name is the Java method name exactly as declared, such as "setAction"
			// or "putStringExtra". JavaScript names are therefore case-sensitive camelCase, while
			// Invoke accepts any case.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				@Override
				public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					// The JavaScript argument array is handed to
					// RuntimeObjectTools.invokeJsMethod, which calls the bound Method on this
					// instance. The result is returned to the script, and the builder methods
					// return the instance itself so that calls can be chained.
					return RuntimeObjectTools.invokeJsMethod(AndroidIntent.this, method, args);
				}
			});
		}
	}

	@Override
	public String getName() {
		return AndroidIntent.class.getSimpleName();
	}

	@Override
	public IRuntimeScope getScope() {
		return scriptRuntime.getCurrentScope();
	}

	/**
	 * Describes each Invoke-callable method by name, function type and parameters (name, type and
	 * a boolean flag). Entries are keyed by the name lower-cased in the default locale and are
	 * only metadata: Invoke does its own dispatch and does not consult this table.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

		{
			String methodName = "SetAction";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("action", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("field", RuntimeParameterType.RTTI_PARAM_STRING, true);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "SetData";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("uri", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "SetType";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("type", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "SetDataAndType";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("uri", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("type", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "SetPackage";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("packagename", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "SetClassName";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("packagename", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("classname", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "AddCategory";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("category", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "AddFlag";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("flags", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// PutExtra methods
		{
			String methodName = "PutStringExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutStringArrayExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutIntegerExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_INT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutIntegerArrayExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_INT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutFloatExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_FLOAT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutFloatArrayExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_FLOAT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutDoubleExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_FLOAT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutDoubleArrayExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_FLOAT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutBooleanExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutBooleanArrayExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "PutBundleExtra";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("value", RuntimeParameterType.RTTI_PARAM_OBJECT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}


		{
			String methodName = "GetLaunchIntentForPackage";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("packagename", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		{
			String methodName = "GetMyPackageName";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Launch activity
		{
			String methodName = "StartActivity";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Start new activity, catch result
		{
			// This entry matches the Invoke form handled by WrapStartActivityForResult, which
			// takes an object and node name, and not the JavaScript startActivityForResult, which
			// takes a function.
			String methodName = "StartActivityForResult";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("callbackObjItem", RuntimeParameterType.RTTI_PARAM_OBJECT, false); // Accepts: IXoneObject objItem, String sNodeName, optional start options bundle
			methodTypeInfo.AddParam("callbackNodeName", RuntimeParameterType.RTTI_PARAM_STRING, false);
			methodTypeInfo.AddParam("bundleExtras", RuntimeParameterType.RTTI_PARAM_OBJECT, true);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Launch service
		{
			String methodName = "StartService";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Stop service
		{
			String methodName = "StopService";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Send broadcast
		{
			String methodName = "SendBroadcast";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("receiverpermission", RuntimeParameterType.RTTI_PARAM_STRING, true);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Send ordered broadcast
		{
			String methodName = "SendOrderedBroadcast";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("receiverpermission", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Register broadcast receiver. Example action: android.net.wifi.STATE_CHANGE
		{
			String methodName = "RegisterBroadcastReceiver";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("params", RuntimeParameterType.RTTI_PARAM_OBJECT, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Unregister broadcast receiver. Example action: android.net.wifi.STATE_CHANGE
		{
			String methodName = "UnregisterBroadcastReceiver";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("action", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		// Is a broadcast receiver registered for an action
		{
			String methodName = "IsReceiverRegistered";
			XoneVBSTypeInfoHolder methodTypeInfo = new XoneVBSTypeInfoHolder(methodName, RuntimeTypeInfoType.RTTI_FUNCTION);
			methodTypeInfo.AddParam("action", RuntimeParameterType.RTTI_PARAM_STRING, false);

			lstTypeInfoList.put(methodTypeInfo.getName().toLowerCase(), methodTypeInfo);
		}

		return lstTypeInfoList;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sFunctionName) {
		// Lower-cases with the default locale, the same way createTypeInfoData built the keys.
		// Names with no entry yield null rather than an exception.
		String sFunctionKey = sFunctionName.toLowerCase();

		if (lstTypeInfoList.containsKey(sFunctionKey)) {
			return lstTypeInfoList.get(sFunctionKey);
		}

		return null;
	}

	@Override
	public Object Invoke(String sFunctionName, int iFlags, Object[] Arguments) throws IllegalAccessException {
		String sFunctionToLower = sFunctionName.toLowerCase(Locale.US);

		if (sFunctionToLower.equals("setpackage")) {
			return this.setPackage(Arguments);
		} else if (sFunctionToLower.equals("setclassname")) {
			return this.setClassName(Arguments);
		} else if (sFunctionToLower.equals("setaction")) {
			return this.setAction(Arguments);
		} else if (sFunctionToLower.equals("setdata")) {
			return this.setData(Arguments);
		} else if (sFunctionToLower.equals("settype")) {
			return this.setType(Arguments);
		} else if (sFunctionToLower.equals("setdataandtype")) {
			return this.setDataAndType(Arguments);
		} else if (sFunctionToLower.equals("addcategory")) {
			return this.addCategory(Arguments);
		} else if (sFunctionToLower.equals("addflag")) {
			return this.addFlag(Arguments);
		} else if (sFunctionToLower.equals("putstringextra")) {
			return this.putStringExtra(Arguments);
		} else if (sFunctionToLower.equals("putstringarrayextra")) {
			return this.putStringArrayExtra(Arguments);
		} else if (sFunctionToLower.equals("putintegerextra")) {
			return this.putIntegerExtra(Arguments);
		} else if (sFunctionToLower.equals("putintegerarrayextra")) {
			return this.putIntegerArrayExtra(Arguments);
		} else if (sFunctionToLower.equals("putfloatextra")) {
			return this.putFloatExtra(Arguments);
		} else if (sFunctionToLower.equals("putfloatarrayextra")) {
			return this.putFloatArrayExtra(Arguments);
		} else if (sFunctionToLower.equals("putdoubleextra")) {
			return this.putDoubleExtra(Arguments);
		} else if (sFunctionToLower.equals("putdoublearrayextra")) {
			return this.putDoubleArrayExtra(Arguments);
		} else if (sFunctionToLower.equals("putbooleanextra")) {
			return this.putBooleanExtra(Arguments);
		} else if (sFunctionToLower.equals("putbooleanarrayextra")) {
			return this.putBooleanArrayExtra(Arguments);
		} else if (sFunctionToLower.equals("putbundleextra")) {
			return this.putBundleExtra(Arguments);
		} else if (sFunctionToLower.equals("getlaunchintentforpackage")) {
			return this.getLaunchIntentForPackage(Arguments);
		} else if (sFunctionToLower.equals("getmypackagename")) {
			return this.getMyPackageName();
		} else if (sFunctionToLower.equals("sendbroadcast")) {
			return this.sendBroadcast(Arguments);
		} else if (sFunctionToLower.equals("startactivity")) {
			return this.startActivity();
		} else if (sFunctionToLower.equals("startactivityforresult")) {
			// Invoke callers reach the node-based variant, which reports the result by running a
			// node on an IXoneObject, not the JavaScript-function variant.
			return this.WrapStartActivityForResult(Arguments);
		} else if (sFunctionToLower.equals("startservice")) {
			return this.startService();
		} else if (sFunctionToLower.equals("stopservice")) {
			return this.stopService();
		} else if (sFunctionToLower.equals("sendorderedbroadcast")) {
			return this.sendOrderedBroadcast(Arguments);
		} else if (sFunctionToLower.equals("registerbroadcastreceiver")) {
			return this.registerBroadcastReceiver(Arguments);
		} else if (sFunctionToLower.equals("unregisterbroadcastreceiver")) {
			return this.unregisterBroadcastReceiver(Arguments);
		} else if (sFunctionToLower.equals("isreceiverregistered")) {
			return this.isReceiverRegistered(Arguments);
		} else {
			// Any name not in the chain fails here, including names that have type info but no
			// branch.
			throw new IllegalArgumentException(getName() + ": Function/method/property " + sFunctionName + " not implemented.");
		}
	}

	@ScriptAllowed
	public AndroidIntent setPackage(Object... params) {
		final String FUNCTION_NAME = "SetPackage";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		// The argument is converted to a string before the emptiness check, so a null or empty
		// value is rejected before the intent is touched.
		String packageName = StringUtils.SafeToString(params[0]);
		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty package name parameter");
		}
		targetIntent.setPackage(packageName);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent setClassName(Object... params) {
		final String FUNCTION_NAME = "SetClassName";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String packageName = StringUtils.SafeToString(params[0]);
		String className = StringUtils.SafeToString(params[1]);

		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty package name parameter");
		}

		if (TextUtils.isEmpty(className)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty class name parameter");
		}

		// Sets an explicit component, so Android delivers the intent only to that class in that
		// package.
		targetIntent.setClassName(packageName, className);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent setAction(Object... params) throws IllegalAccessException {
		final String FUNCTION_NAME = "SetAction";

		Utils.CheckNullParameters(FUNCTION_NAME, params);

		// A count other than 1 or 2 is handed to the count check with an expected count of 1, so
		// its error message reports 1.
		if ((params.length != 1) && (params.length != 2))
			Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		// With one argument the string becomes the action as it is, with no emptiness check in
		// this branch.
		if (params.length == 1) { // Just an action parameter in string
			String action = StringUtils.SafeToString(params[0]);
			targetIntent.setAction(action);

		} else if (params.length == 2) { //Class and String parameters
			String className = StringUtils.SafeToString(params[0]);
			String fieldName = StringUtils.SafeToString(params[1]);

			if (TextUtils.isEmpty(className)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty class parameter");
			}
			if (TextUtils.isEmpty(fieldName)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty field parameter");
			}

			// For example, ("android.content.Intent", "ACTION_VIEW") gives the key
			// "android.content.Intent.ACTION_VIEW", whose static String is read by reflection the
			// first time and then from the cache.
			String cacheKey = className + "." + fieldName;
			String cachedAction = mapCachedActions.get(cacheKey);

			// The cache is checked with isEmpty rather than a null test, so a field whose value is
			// an empty string is looked up again on every call.
			if (TextUtils.isEmpty(cachedAction)) { // Not cached, check by reflection
				cachedAction = findStaticStringValue(FUNCTION_NAME, className, fieldName);
				mapCachedActions.put(cacheKey, cachedAction);
			}

			targetIntent.setAction(cachedAction);
		}

		return this;
	}

	@ScriptAllowed
	public AndroidIntent setData(Object... params) {
		final String FUNCTION_NAME = "SetData";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		String url = StringUtils.SafeToString(params[0]);
		// Uri.parse does not validate its input; any string becomes a Uri. Android's setData also
		// clears a type set earlier, so use SetDataAndType when both are needed.
		targetIntent.setData(Uri.parse(url));
		return this;
	}


	@ScriptAllowed
	public AndroidIntent setType(Object... params) {
		final String FUNCTION_NAME = "SetType";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		String dataType = StringUtils.SafeToString(params[0]);
		// Android's setType clears any data Uri set earlier, so calling SetData and then SetType
		// leaves only the type.
		targetIntent.setType(dataType);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent setDataAndType(Object... params) {
		final String FUNCTION_NAME = "SetDataAndType";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String uriFile = StringUtils.SafeToString(params[0]);
		String dataType = StringUtils.SafeToString(params[1]);

		File file = new File(uriFile);
		Uri uri = file.exists() ? Uri.fromFile(file) : Uri.parse(uriFile);

		targetIntent.setDataAndType(uri, dataType);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent addCategory(Object... params) throws IllegalAccessException {
		final String FUNCTION_NAME = "AddCategory";

		Utils.CheckNullParameters(FUNCTION_NAME, params);

		// As in setAction, any count other than 1 or 2 is reported against an expected count of 1.
		if ((params.length != 1) && (params.length != 2))
			Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		if (params.length == 1) { // Just a category parameter in string
			String category = StringUtils.SafeToString(params[0]);
			if (TextUtils.isEmpty(category)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty category parameter");
			}

			targetIntent.addCategory(category);

		} else if (params.length == 2) { //Class and String parameters
			String className = StringUtils.SafeToString(params[0]);
			String fieldName = StringUtils.SafeToString(params[1]);

			if (TextUtils.isEmpty(className)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty class parameter");
			}
			if (TextUtils.isEmpty(fieldName)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty field parameter");
			}

			// For example, ("android.content.Intent", "CATEGORY_DEFAULT") is resolved once by
			// reflection and then served from mapCachedCategories under
			// "android.content.Intent.CATEGORY_DEFAULT".
			String cacheKey = className + "." + fieldName;
			String cachedCategory = mapCachedCategories.get(cacheKey);

			if (TextUtils.isEmpty(cachedCategory)) { // Not cached, check by reflection
				cachedCategory = findStaticStringValue(FUNCTION_NAME, className, fieldName);
				mapCachedCategories.put(cacheKey, cachedCategory);
			}

			targetIntent.addCategory(cachedCategory);
		}

		return this;
	}


	@ScriptAllowed
	public AndroidIntent addFlag(Object... params) throws IllegalAccessException {
		final String FUNCTION_NAME = "AddFlag";

		Utils.CheckNullParameters(FUNCTION_NAME, params);

		// Accept a flag value, or class+field parameters (static fields)
		if ((params.length != 1) && (params.length != 2))
			Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		if (params.length == 1) { // Just a flag parameter in int
			// -1 is the fallback when the value cannot be converted, so a real flag value of -1 is
			// also rejected as empty.
			int flag = NumberUtils.SafeToInt(params[0], -1);
			if (flag == -1) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty flag parameter");
			}

			// addFlags ORs the value into the existing flags, so repeated calls accumulate bits.
			// For example, adding 1 and then 2 leaves flags equal to 3.
			targetIntent.addFlags(flag);

		} else if (params.length == 2) { //Class and String parameters
			String className = StringUtils.SafeToString(params[0]);
			String fieldName = StringUtils.SafeToString(params[1]);

			if (TextUtils.isEmpty(className)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty class parameter");
			}
			if (TextUtils.isEmpty(fieldName)) {
				throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty field parameter");
			}

			String cacheKey = className + "." + fieldName;
			Integer cachedFlag = mapCachedFlags.get(cacheKey);

			// The cache is tested for null rather than emptiness, so a constant whose value is 0
			// is cached like any other value.
			if (cachedFlag == null) { // Not cached, check by reflection
				cachedFlag = findStaticIntegerValue(FUNCTION_NAME, className, fieldName);
				mapCachedFlags.put(cacheKey, cachedFlag);
			}

			targetIntent.addFlags(cachedFlag);
		}

		return this;
	}

	@ScriptAllowed
	public AndroidIntent putStringExtra(Object... params) {
		final String FUNCTION_NAME = "PutStringExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		String value = StringUtils.SafeToString(params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putStringArrayExtra(Object... params) {
		final String FUNCTION_NAME = "PutStringArrayExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// The second argument must be a JavaScript array; any other type fails the NativeArray
		// cast. The conversion runs before the name check, so a conversion error surfaces first.
		String[] value = TypeConverter.toJava((NativeArray) params[1], String[].class);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putIntegerExtra(Object... params) {
		final String FUNCTION_NAME = "PutIntegerExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// -1 doubles as the failure value, so a script cannot store the integer -1 through this
		// method, and the check below rejects it.
		int value = NumberUtils.SafeToInt(params[1], -1);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		if (value == -1) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty value parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putIntegerArrayExtra(Object... params) {
		final String FUNCTION_NAME = "PutIntegerArrayExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// Converted before the name is checked, so a bad array fails ahead of an empty name.
		int[] value = TypeConverter.toJavaIntArray((NativeArray) params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putFloatExtra(Object... params) {
		final String FUNCTION_NAME = "PutFloatExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// As with integers, -1F is both the conversion fallback and a rejected value.
		float value = NumberUtils.SafeToFloat(params[1], -1F);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		if (value == -1F) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty value parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putFloatArrayExtra(Object... params) {
		final String FUNCTION_NAME = "PutFloatArrayExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		float[] value = TypeConverter.toJavaFloatArray((NativeArray) params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putDoubleExtra(Object... params) {
		final String FUNCTION_NAME = "PutDoubleExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// -1D is both the conversion fallback and a rejected value.
		double value = NumberUtils.SafeToDouble(params[1], -1D);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		if (value == -1D) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty value parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putDoubleArrayExtra(Object... params) {
		final String FUNCTION_NAME = "PutDoubleArrayExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		double[] value = TypeConverter.toJavaDoubleArray((NativeArray) params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putBooleanExtra(Object... params) {
		final String FUNCTION_NAME = "PutBooleanExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// The value is converted to a string first so that an empty value can be rejected. Only
		// then is it turned into a boolean by NumberUtils.SafeToBool.
		String sValue = StringUtils.SafeToString(params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		if (TextUtils.isEmpty(sValue)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty value parameter");
		}

		boolean value = NumberUtils.SafeToBool(sValue);

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putBooleanArrayExtra(Object... params) {
		final String FUNCTION_NAME = "PutBooleanArrayExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		boolean[] value = TypeConverter.toJavaBooleanArray((NativeArray) params[1]);

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		targetIntent.putExtra(name, value);
		return this;
	}

	@ScriptAllowed
	public AndroidIntent putBundleExtra(Object... params) {
		final String FUNCTION_NAME = "PutBundleExtra";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 2);

		String name = StringUtils.SafeToString(params[0]);
		// The value must be a ScriptBundleWrapper; any other non-null object fails this cast
		// before the null check below runs. Only the wrapped Bundle is stored.
		ScriptBundleWrapper bundleWrapper = (ScriptBundleWrapper) params[1];

		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty name parameter");
		}

		if (bundleWrapper == null) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty value parameter");
		}

		targetIntent.putExtra(name, bundleWrapper.getBundle());
		return this;
	}

	@ScriptAllowed
	public AndroidIntent getLaunchIntentForPackage(Object... params) {
		final String FUNCTION_NAME = "GetLaunchIntentForPackage";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		String packageName = StringUtils.SafeToString(params[0]);

		if (TextUtils.isEmpty(packageName)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, empty package name parameter");
		}

		// Replaces the whole intent with the package manager's launch intent, discarding
		// everything set before. Configure extras and flags after this call, not before.
		targetIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (targetIntent == null) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, package name " + packageName + " not found");
		}

		return this;
	}

	@ScriptAllowed
	public String getMyPackageName() {
		return context.getPackageName();
	}

	@ScriptAllowed
	public int startActivity() {
		final String FUNCTION_NAME = "StartActivity";

		// The intent is started from the current activity, as found by getActivity, rather than
		// from the application context.
		Activity activity = getActivity();

		if (activity == null) {
			throw new NullPointerException(FUNCTION_NAME + "(): No activity present to launch intent");
		}

		activity.startActivity(targetIntent);

		return 0;
	}

	@ScriptAllowed
	@TargetApi(16)
	public int startActivityForResult(final Object... FunctionParams) {
		final String FUNCTION_NAME = "StartActivityForResult";

		Utils.CheckNullParameters(FUNCTION_NAME, FunctionParams);
		// Takes a JavaScript callback function and an optional ScriptBundleWrapper of start
		// options.
		Utils.CheckIncorrectParamRange(FUNCTION_NAME, FunctionParams, 1, 2);

		// The callback runs when the activity result arrives, at some point after this method has
		// returned. It reports the result code to the script function, along with the result
		// extras when there are any.
		IStartActivityForResultCallback callback = new IStartActivityForResultCallback() {

			@Override
			public void onActivityResult(int resultCode, Intent data) {
				try {
					Bundle returnedBundle = null;

					// A result delivered with no data intent, or with data that carries no extras,
					// calls the function with the result code only.
					if (data != null)
						returnedBundle = data.getExtras();

					if (returnedBundle != null) {
						XOneJavascript.run((Function) FunctionParams[0], resultCode,
								new ScriptBundleWrapper(returnedBundle));
					} else {
						XOneJavascript.run((Function) FunctionParams[0], resultCode);
					}

				} catch (Exception ex) {
					// Errors thrown by the script callback are shown as a toast and not rethrown
					// into the activity's result handling.
					Utils.showToast(context, Utils.getThrowableMessage(ex));
				}
			}

			@Override
			public int getRequestCode() {
				// Every callback created here and in WrapStartActivityForResult reports the same
				// shared request code, which is also the code passed when the activity is started.
				return Utils.ANDROID_INTENT_REQUEST_CODE_CALLBACK;
			}
		};

		// With one argument no start options are passed; with two, the second is cast to
		// ScriptBundleWrapper.
		if (FunctionParams.length == 1) {
			return internalStartActivityForResult(callback, null);
		} else {
			return internalStartActivityForResult(callback, (ScriptBundleWrapper) FunctionParams[1]);
		}
	}

	@ScriptAllowed
	public int startService() {
		// Uses the application context, so no activity needs to be present.
		context.startService(targetIntent);
		return 0;
	}

	@ScriptAllowed
	public int stopService() {
		context.stopService(targetIntent);
		return 0;
	}

	@ScriptAllowed
	public int sendBroadcast(Object... params) {
		final String FUNCTION_NAME = "SendBroadcast";

		// When params is null the broadcast is sent without a permission. Otherwise exactly one
		// argument is required, and an empty permission string also falls back to a plain
		// broadcast.
		String permission = null;
		if (params != null) {
			Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);
			permission = StringUtils.SafeToString(params[0]);
		}

		if (TextUtils.isEmpty(permission)) {
			context.sendBroadcast(targetIntent);
		} else {
			context.sendBroadcast(targetIntent, permission);
		}

		return 0;
	}

	@ScriptAllowed
	public int sendOrderedBroadcast(Object... params) {
		final String FUNCTION_NAME = "SendOrderedBroadcast";

		String permission = null;
		if (params != null) {
			Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);
			permission = StringUtils.SafeToString(params[0]);
		}

		if (TextUtils.isEmpty(permission)) {
			// The explicit null selects the two-argument ordered broadcast with no receiver
			// permission.
			context.sendOrderedBroadcast(targetIntent, null);
		} else {
			context.sendOrderedBroadcast(targetIntent, permission);
		}

		return 0;
	}

	@ScriptAllowed
	public int registerBroadcastReceiver(Object... params) {
		final String FUNCTION_NAME = "RegisterBroadcastReceiver";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		// Expects one JavaScript object such as { action: "...", permission: "...", onReceive:
		// function }. permission is optional, but action and onReceive are required.
		if (!(params[0] instanceof NativeObject)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Invalid parameter type");
		}

		NativeObject actionParams = (NativeObject) params[0];
		String action = RhinoUtils.SafeGetString(actionParams, "action", null);
		String permission = RhinoUtils.SafeGetString(actionParams, "permission", null);
		Function onReceive = RhinoUtils.SafeGetFunction(actionParams, "onReceive");

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty action parameter");
		}

		if (onReceive == null) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty onReceive parameter");
		}

		// Only one receiver per action may exist across all instances. Registering the same action
		// twice fails until it is unregistered.
		if (mapRegisteredReceivers.containsKey(action)) {
			throw new IllegalStateException(FUNCTION_NAME + "(): Receiver for action " + action + " already registered");
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);

		// The wrapper holds the script function, and the map keeps a reference to the wrapper,
		// which unregisterBroadcastReceiver needs in order to find the same receiver object again.
		ScriptBroadcastReceiverWrapper receiver = new ScriptBroadcastReceiverWrapper(onReceive);

		if (TextUtils.isEmpty(permission)) {
			context.registerReceiver(receiver, intentFilter);
		} else {
			// The permission restricts which senders may deliver to this receiver. The null
			// scheduler lets Android deliver callbacks on the main thread.
			context.registerReceiver(receiver, intentFilter, permission, null);
		}

		// The receiver is recorded only after registration returns, so a registration that throws
		// leaves no entry in the map.
		mapRegisteredReceivers.put(action, receiver);
		return 0;
	}

	@ScriptAllowed
	public int unregisterBroadcastReceiver(Object... params) {
		final String FUNCTION_NAME = "UnregisterBroadcastReceiver";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		String action = StringUtils.SafeToString(params[0], null);

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty action parameter");
		}

		// Unregistering an action that was never registered, or was already removed, is a silent
		// no-op that returns 0.
		if (!mapRegisteredReceivers.containsKey(action))
			return 0;

		ScriptBroadcastReceiverWrapper receiver = mapRegisteredReceivers.get(action);
		// The receiver is unregistered before its map entry is removed, so if unregisterReceiver
		// throws, the action still reads as registered.
		context.unregisterReceiver(receiver);
		mapRegisteredReceivers.remove(action);
		return 0;
	}

	@ScriptAllowed
	public boolean isReceiverRegistered(Object... params) {
		final String FUNCTION_NAME = "IsReceiverRegistered";

		Utils.CheckNullParameters(FUNCTION_NAME, params);
		Utils.CheckIncorrectParamCount(FUNCTION_NAME, params, 1);

		String action = StringUtils.SafeToString(params[0], null);

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty action parameter");
		}

		// Reflects only this class's static map, so receivers registered by other means are not
		// seen.
		return mapRegisteredReceivers.containsKey(action);
	}

	private int WrapStartActivityForResult(Object... FunctionParams) {
		final String FUNCTION_NAME = "StartActivityForResult";

		Utils.CheckNullParameters(FUNCTION_NAME, FunctionParams);
		// Two or three arguments are expected: the object to notify, the node name, and optional
		// start options.
		Utils.CheckIncorrectParamRange(FUNCTION_NAME, FunctionParams, 2, 3);

		// The first argument must be an IXoneObject and fails the cast otherwise. The node name is
		// converted to a string once, when this method runs, not when the result arrives.
		final IXoneObject objItem = (IXoneObject) FunctionParams[0];
		final String sNodeName = StringUtils.SafeToString(FunctionParams[1]);

		IStartActivityForResultCallback callback = new IStartActivityForResultCallback() {

			@Override
			public void onActivityResult(int resultCode, Intent data) {
				try {
					Bundle returnedBundle = null;

					if (data != null)
						returnedBundle = data.getExtras();

					// The node receives the result code, followed by the wrapped extras when the
					// result carried any.
					Object[] os;
					if (returnedBundle != null) {
						os = new Object[]{resultCode, new ScriptBundleWrapper(returnedBundle)};
					} else {
						os = new Object[]{resultCode};
					}

					// The named node is executed on the object with those values as its arguments.
					objItem.ExecuteNode(sNodeName, os);

				} catch (Exception ex) {
					Utils.showToast(context, Utils.getThrowableMessage(ex));
				}
			}

			@Override
			public int getRequestCode() {
				return Utils.ANDROID_INTENT_REQUEST_CODE_CALLBACK;
			}
		};

		if (FunctionParams.length == 2) {
			return internalStartActivityForResult(callback, null);
		} else {
			return internalStartActivityForResult(callback, (ScriptBundleWrapper) FunctionParams[2]);
		}
	}

	private int internalStartActivityForResult(IStartActivityForResultCallback callback, ScriptBundleWrapper startOptions) {
		final String FUNCTION_NAME = "StartActivityForResult";

		// The activity found by getActivity must implement IStartActivityForResult, or this cast
		// fails.
		IStartActivityForResult activity = (IStartActivityForResult) getActivity();

		if (activity == null) {
			throw new NullPointerException(FUNCTION_NAME + "(): No activity present to launch intent");
		}

		// The callback is added before the launch so that it is already in place when the activity
		// delivers its result.
		activity.addStartActivityForResultCallback(callback);

		if (startOptions == null) {
			activity.startActivityForResult(targetIntent, Utils.ANDROID_INTENT_REQUEST_CODE_CALLBACK);
		} else {
			// The options overload of startActivityForResult needs API 16. Older devices throw
			// here instead of dropping the options.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				throw new UnsupportedOperationException(FUNCTION_NAME + "(): Cannot use startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) on API levels below 16 (Jelly Bean)");
			}
			Bundle options = startOptions.getBundle();
			activity.startActivityForResult(targetIntent, Utils.ANDROID_INTENT_REQUEST_CODE_CALLBACK, options);
		}

		return 0;
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity() {
		// The last edit view is preferred. The main entry is used only when there is no edit view,
		// and null is returned when there is neither.
		FragmentActivity lastEditView = ((IXoneAndroidApp) context).getLastEditView();
		if (lastEditView != null)
			return (T) lastEditView;

		IMainEntry mainEntry = ((IXoneAndroidApp) context).getMainEntry();
		if (mainEntry != null)
			return (T) mainEntry;

		return null;
	}

	@Override
	public Intent getTargetIntent() {
		return targetIntent;
	}

	/**
	 * getDeclaredField finds only fields declared directly on the named class, not inherited ones.
	 * get(null) works only for static fields, and a field that is not accessible raises
	 * IllegalAccessException to the caller.
	 */
	private static String findStaticStringValue(String FUNCTION_NAME, String className, String fieldName) throws IllegalAccessException {
		Field staticField;
		try {
			Class clazz = Class.forName(className);
			staticField = clazz.getDeclaredField(fieldName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, class " + className + " not found.");
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, field " + fieldName + " not found.");
		}

		// The field's value must be a String; any other type fails this cast.
		return (String) staticField.get(null);
	}

	private static Integer findStaticIntegerValue(String FUNCTION_NAME, String className, String fieldName) throws IllegalAccessException {
		Field staticField;
		try {
			Class clazz = Class.forName(className);
			staticField = clazz.getDeclaredField(fieldName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, class " + className + " not found.");
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(FUNCTION_NAME + "(): Error, field " + fieldName + " not found.");
		}

		// getInt reads an int-compatible static field and auto-boxes it. Other field types are
		// rejected by reflection.
		return staticField.getInt(null);
	}

	@Override
	public boolean dispose() {
		this.context = null;
		this.scriptRuntime = null;
		this.targetIntent = null;
		return true;
	}

	@Override
	public Object GetPropertyManager(String sPropertyName, Object[] arramGetPropVBSParams)
			throws XoneScriptException {
		// No properties are provided through this path, so every lookup yields null.
		return null;
	}

	@Override
	public String getDefaultMethod() {
		// An empty name: the object declares no default method.
		return "";
	}
}
