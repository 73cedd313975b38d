/*
 * Wraps an Android AuthenticatorDescription so scripts can read its package name, account type and
 * custom-token flag. Two dispatch paths reach the same three getters: Rhino JavaScript calls go
 * through function properties built per instance from the @ScriptAllowed methods, while the other
 * runtime uses GetTypeInfo and Invoke with lower-cased names. Type info and the annotated method
 * list are built once per class in the static initializer and shared by all instances.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.AuthenticatorDescription;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

public class ScriptAuthenticatorDescription extends BaseFunction implements IRuntimeObject
{
	/**
	 * Keys are lower-cased names, so every lookup must lower-case its input first.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
	private static final ArrayList<Method> lstScriptAllowedMethods;
	private final AuthenticatorDescription description;
	private IScriptRuntime scriptRuntime;
	
	/**
	 * Runs before any constructor, so addJavascriptFunctions always sees this list already
	 * assigned.
	 */
	static
	{
		lstTypeInfoList = createTypeInfoData();
		lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAuthenticatorDescription.class, ScriptAllowed.class);
	}
	
	public ScriptAuthenticatorDescription (@NonNull AuthenticatorDescription desc, @NonNull IScriptRuntime scriptRuntime) {
		// @NonNull is not enforced at runtime, so the null check is done by hand.
		if(desc == null) {
			throw new IllegalArgumentException("AuthenticatorDescription object cannot be null");
		}
		description = desc;
		this.scriptRuntime = scriptRuntime;
		addJavascriptFunctions();
	}
	
	@Override
	public ScriptAuthenticatorDescription call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		// Calling the object as a function is refused; instances come only from the constructor.
		throw new UnsupportedOperationException("Cannot instance objects of Account type");
	}
	
	// Exposes every @ScriptAllowed method as a JavaScript function property of this object.
	private void addJavascriptFunctions() {
		if(lstScriptAllowedMethods.size() <= 0) return;
		for(final Method method: lstScriptAllowedMethods) {
			// Each property is a closure bound to this instance, so a JavaScript call forwards its
			// raw arguments to invokeJsMethod with this wrapper as the target.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					return RuntimeObjectTools.invokeJsMethod(ScriptAuthenticatorDescription.this, method, args);
				}
			});
		}
	}
	
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData () {
		Hashtable<String, IRuntimeTypeInfo> hashtable = new Hashtable<>();
		XoneVBSTypeInfoHolder td;

		// Stored under the lower-cased key, for example "GetPackageName" becomes "getpackagename",
		// the same string Invoke compares against.
		td = new XoneVBSTypeInfoHolder ("GetPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
		hashtable.put (td.getName ().toLowerCase (), td);

		td = new XoneVBSTypeInfoHolder ("GetAccountType", RuntimeTypeInfoType.RTTI_FUNCTION);
		hashtable.put (td.getName ().toLowerCase (), td);

		td = new XoneVBSTypeInfoHolder ("HasCustomTokens", RuntimeTypeInfoType.RTTI_FUNCTION);
		hashtable.put (td.getName ().toLowerCase (), td);

		return hashtable;
	}

	@Override
	public String getName () {
		return ScriptAuthenticatorDescription.class.getSimpleName ();
	}

	@Override
	public IRuntimeScope getScope () {
		return scriptRuntime.getCurrentScope();
	}

	@Override
	public Object GetPropertyManager (String propName, Object [] args) throws XoneScriptException {
		// No named properties are served; every name yields null.
		return null;
	}

	@Override
	public String getDefaultMethod () {
		return "";
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo (String strName) {
		// For example "GETACCOUNTTYPE" finds the "getaccounttype" entry; unknown names return null
		// instead of throwing.
		String name = strName.toLowerCase();
		if ( lstTypeInfoList.containsKey ( name ) )
			return lstTypeInfoList.get ( name );

		return null;
	}

	@Override
	public Object Invoke ( String strProcName, int invocationKind, Object[] params ) {
		// Dispatch uses only the name; invocationKind and params are ignored, so "HasCustomTokens"
		// becomes "hascustomtokens" and calls hasCustomTokens().
		String proc = strProcName.toLowerCase(Locale.US);
		if( proc.equals("getpackagename")) {
			return getPackageName();
		} else if ( proc.equals("getaccounttype")) {
			return getAccountType();
		} else if ( proc.equals("hascustomtokens")) {
			return hasCustomTokens();
		}
		// The message keeps the caller's original spelling of the name.
		throw new IllegalArgumentException(getName()+": Function/method/property "+strProcName+" not implemented.");
	}
	
	@ScriptAllowed
	public String getPackageName(){
		return description.packageName;
	}
	
	@ScriptAllowed
	public String getAccountType(){
		return description.type;
	}
	
	@ScriptAllowed
	public boolean hasCustomTokens(){
		// The customTokens field exists only from Honeycomb on, so older devices report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return description.customTokens;
		} else {
			return false;
		}
	}
}
