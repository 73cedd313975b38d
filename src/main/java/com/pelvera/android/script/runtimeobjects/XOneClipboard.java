/*
 * Exposes the system clipboard to the script runtime as an object that stores plain text and reads
 * back the text of the first clip item. Scripts reach it in two ways: Invoke dispatches by
 * case-insensitive name, and the constructor adds one Rhino function property per @ScriptAllowed
 * method, each forwarding to RuntimeObjectTools.invokeJsMethod. Type info for SetText and GetText
 * is built once into a static table keyed by lower-case name, which GetTypeInfo reads.
 * Construction needs API level 11 or later and a non-null clipboard service. Calling the object as
 * a JavaScript function returns a new instance built on the same application context and app data.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class XOneClipboard extends BaseFunction implements IRuntimeObject
{
	/**
	 * Returned by getName, and used as the prefix of the error Invoke throws for unknown names.
	 */
	private static final String TAG="Clipboard";
	/**
	 * Built once when the class loads, so every instance shares one lookup table.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList=createTypeInfoData();
	/**
	 * The methods WrapReflection returns for the ScriptAllowed annotation; addJavascriptFunctions
	 * turns each one into a script property.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods=WrapReflection.
			SafeGetAnnotatedMethods(XOneClipboard.class,ScriptAllowed.class);
	
	private final IXoneApp appData;
	private final Context appContext;
	private final ClipboardManager clipboardManager;
	
	public XOneClipboard(Context appContext, IXoneApp appData)
	{
		// Only the application context is kept, so the object holds no reference to an activity;
		// getContext and getApp both read this field.
		this.appContext=appContext.getApplicationContext();
		this.appData=appData;
		
		// Checked before the service lookup, so on older API levels construction fails with this
		// message instead of a missing-class error.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			throw new UnsupportedOperationException("ClipboardManager is not available on API levels below 11 (Android 3.0)");
		
		this.clipboardManager=(ClipboardManager)this.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
		
		if(this.clipboardManager==null) 
			throw new NullPointerException("Cannot obtain ClipboardManager instance");
		
		// Runs last, after clipboardManager is assigned, so every registered function finds a
		// usable manager.
		this.addJavascriptFunctions();
	}
	
	@Override
	public XOneClipboard call(org.mozilla.javascript.Context arg0, Scriptable arg1, Scriptable arg2,
							  Object[] args)
        {
                // A script call such as Clipboard() builds a fresh instance rather than returning
                // this one.
                return new XOneClipboard(getContext(),appData);
        }
	
	
	@Override
	public Object Invoke(String name, int flags, Object[] args)
		throws IOException, CertificateException, NoSuchAlgorithmException,
			   UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException,
			   KeyStoreException, NoSuchProviderException
	{
		// Lower-casing with Locale.US avoids locale-specific case rules, so "SetText", "SETTEXT"
		// and "settext" all match the branch below.
		String methodLowerCase=name.toLowerCase(Locale.US);
		if(methodLowerCase.equals("settext"))
			return setText(args);
		else if(methodLowerCase.equals("gettext"))
			return getText();
		else
			throw new IllegalArgumentException(this.getName()
					+ ": Function/method/property " + name + " not implemented.");
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public IRuntimeScope getScope() 
	{
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String methodName)
	{
		// Uses the same Locale.US lower-casing as the keys in createTypeInfoData; any unknown name
		// returns null.
		String lowerCaseName=methodName.toLowerCase(Locale.US);
		if(lstTypeInfoList.containsKey(lowerCaseName)) return lstTypeInfoList.get(lowerCaseName);
		return null;
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args) 
	{
		return null;
	}

	@Override
	public String getDefaultMethod() 
	{
		return null;
	}
	// /***************** INVOKE METHODS *******************
	
	@ScriptAllowed
	public XOneClipboard setText(Object... args)
	{
		final String methodName="SetText";
		// Both checks run before args[0] is read; the count check expects exactly one argument,
		// the text.
		Utils.CheckNullParameters(methodName, args);
		int iIntendedParamCount=1;
		Utils.CheckIncorrectParamCount(methodName, args,iIntendedParamCount);
		
		// Store the text as a plain text clip
		ClipData clipData=ClipData.newPlainText("",
				StringUtils.SafeToString(args[0], ""));
		this.clipboardManager.setPrimaryClip(clipData);
		
		// Returns this so script calls can be chained.
		return this;
	}
	
	@ScriptAllowed
	public CharSequence getText()
	{
		ClipData lastClipData=this.clipboardManager.getPrimaryClip();
		if(lastClipData==null)
		{
			// The clipboard is empty, so we return an empty value
			return "";
		}
		
		// Guards getItemAt(0) below, which would be out of range on a clip with no items.
		if(lastClipData.getItemCount()<=0)
		{
			// The clipboard contains an empty ClipData object.
			return "";
		}
		
		// Only the first item is returned
		ClipData.Item lastClipDataItem=lastClipData.getItemAt(0);
		
		// ClipData.Item.getText returns null when the item holds only a URI or intent, so callers
		// may receive null as well as "".
		return lastClipDataItem.getText();
	}
	
	// ***************** INVOKE METHODS *******************/
	
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstResult=new Hashtable<String, IRuntimeTypeInfo>();
		
		// Only SetText declares a parameter; GetText takes none. Both names are stored lower-cased
		// to match the GetTypeInfo lookup.
		XoneVBSTypeInfoHolder typeInfoSetCallback=new XoneVBSTypeInfoHolder("SetText",RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfoSetCallback.AddParam("text",RuntimeParameterType.RTTI_PARAM_OBJECT,false);
		lstResult.put(typeInfoSetCallback.getName().toLowerCase(Locale.US), typeInfoSetCallback);
		
		XoneVBSTypeInfoHolder typeInfoetCallback=new XoneVBSTypeInfoHolder("GetText",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoetCallback.getName().toLowerCase(Locale.US), typeInfoetCallback);
		
		return lstResult;
	}
	
	private void addJavascriptFunctions()
	{
		if(lstScriptAllowedMethods.size()<=0) return;
		for(final Method method:lstScriptAllowedMethods)
		{
			// Each anonymous function captures its own Method, so the script sees a property named
			// after the Java method (for example "setText") that forwards to this instance.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction()
			{
				@Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                				   Scriptable thisObj, Object[] args)
                {
                    return RuntimeObjectTools.invokeJsMethod(XOneClipboard.this, method, args);
                }
			});
		}
	}
	
	private Context getContext() { return this.appContext; }
	/**
	 * Assumes the application object implements IXoneAndroidApp; any other application class makes
	 * this cast throw.
	 */
	private IXoneAndroidApp getApp() { return (IXoneAndroidApp)this.getContext().getApplicationContext(); }
	/**
	 * Sends the error to the last edit view. A XoneFailWithMessageException is shown with its code
	 * and message under the title "Error", and any other throwable is passed on whole. With no
	 * view, the stack trace is printed.
	 */
	public void handleError(final Throwable e)
	{
		IXoneActivity lastActivity=((IXoneActivity)getApp().getLastEditView());
		if(lastActivity!=null)
		{
			if(e instanceof XoneFailWithMessageException)
			{
				XoneFailWithMessageException xoneFailWithMessageException=(XoneFailWithMessageException)e;
				lastActivity.HandleErrors(xoneFailWithMessageException.getCode(), 
							"Error", xoneFailWithMessageException.getMessage());
			}
			else
				lastActivity.handleError(e);
		}
		else e.printStackTrace();
	}
}
