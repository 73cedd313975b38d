/*
 * Exposes fingerprint authentication to scripts. A script first calls setCallback with an object
 * holding onSuccess and onFailure functions (onHelp is optional); this also captures the global
 * "self". listen then checks the lock screen and enrolment and, on first use, loads or creates an
 * EC signing key in AndroidKeyStore. It wraps a SHA256withECDSA Signature in a CryptoObject and
 * starts FingerprintManager.authenticate with the authentication callback built in the
 * constructor. The public invokeOn*Callback methods run the stored script functions with "self"
 * temporarily swapped. While listening, the instance is a lifecycle listener of the last edit view
 * and restarts listen on resume; stopListening cancels and unregisters.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.XOneFingerprintManagerAuthenticationCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.M)
public class XOneFingerprintManager extends BaseFunction implements IRuntimeObject,
																	IActivityLifecycleListener
{
	/**
	 * Returned by getName, and used as the prefix of the not-implemented error in Invoke.
	 */
	private static final String TAG="FingerprintManager";
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList=createTypeInfoData();
	private static ArrayList<Method> lstScriptAllowedMethods;
	/**
	 * On API 23 and later the list comes from the annotation scan. Below that it is built by name
	 * for seven methods; setCallback is looked up with Object[].class because a varargs parameter
	 * compiles to an array.
	 */
	static
	{
		if(isAndroidMarshmallowOrHigher())
			lstScriptAllowedMethods=WrapReflection.
					SafeGetAnnotatedMethods(XOneFingerprintManager.class,ScriptAllowed.class);
		else
		{
			lstScriptAllowedMethods=new ArrayList<Method>();
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"isHardwareAvailable"));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"hasEnrolledFingerprints"));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"listen"));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"launch"));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"stopListening"));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"setCallback", Object[].class));
			lstScriptAllowedMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class,
					"launchFingerprintSettings"));
		}
	}
	
	private final IXoneApp appData;
	private final Context appContext;
	/**
	 * Held as Object and cast on each use by getFingerprintManager; null below API 23, together
	 * with authenticationCallback.
	 */
	private final Object fingerprintManager;
	private final Object authenticationCallback;
	
	private final KeyguardManager keyguardManager;
	/**
	 * The activity this object registered with in listen; held weakly so this object does not keep
	 * that activity alive.
	 */
	private WeakReference<IXoneActivity> lastEditViewReference;
	
	/**
	 * Set only at the end of a successful init, so listen calls init until key setup succeeds
	 * once.
	 */
	private boolean bInitialized;
	/**
	 * Keystore alias shared by every instance of the same app, so init reuses a key pair created
	 * earlier instead of making a new one.
	 */
	private final String sKeyName;
	private PublicKey publicKey;
	private PrivateKey privateKey;
	/**
	 * Replaced on every listen; stopListening cancels it and clears it.
	 */
	private CancellationSignal cancellationSignal;
	/**
	 * Filled by setCallback; jsOnHelp may stay null, while the other two are required.
	 */
	private Function jsOnSuccess, jsOnFailure, jsOnHelp;
	/**
	 * True from listen until stopListening; onResume uses it to decide whether to restart
	 * authentication.
	 */
	private boolean bIsListening;
	/**
	 * The global "self" captured when setCallback ran; invokeCallback installs it while a script
	 * callback runs.
	 */
	private IXoneObject selfObject;
	
	@Override
	public XOneFingerprintManager call(org.mozilla.javascript.Context arg0, Scriptable arg1, Scriptable arg2,
							  Object[] args)
        {
                // A script call builds a fresh instance rather than returning this one.
                return new XOneFingerprintManager(getContext(),appData);
        }
	
	
	@SuppressWarnings("unchecked")
	public XOneFingerprintManager(Context appContext, IXoneApp appData)
	{
		this.appContext=appContext.getApplicationContext();
		this.appData=appData;
		
		if(isAndroidMarshmallowOrHigher())
		{
			this.fingerprintManager=this.getSystemService(Context.FINGERPRINT_SERVICE);
			// The callback is given this instance, alongside the context the caller passed.
			this.authenticationCallback=new XOneFingerprintManagerAuthenticationCallback(appContext, this);
		}
		else
		{
			this.fingerprintManager=null;
			this.authenticationCallback=null;
		}
		this.keyguardManager=(KeyguardManager)this.getSystemService(
				Context.KEYGUARD_SERVICE);
		// For an app named "Sales" the alias becomes "Sales_fingerprint_key".
		this.sKeyName=appData.getApplicationName() + "_fingerprint_key";
		this.addJavascriptFunctions();
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstResult=new Hashtable<String, IRuntimeTypeInfo>();
		
		// Keys are lower-cased to match GetTypeInfo; only SetCallback declares a parameter.
		XoneVBSTypeInfoHolder typeInfoSetCallback=new XoneVBSTypeInfoHolder("SetCallback",RuntimeTypeInfoType.RTTI_FUNCTION);
		typeInfoSetCallback.AddParam("callback",RuntimeParameterType.RTTI_PARAM_OBJECT,false);
		lstResult.put(typeInfoSetCallback.getName().toLowerCase(Locale.US), typeInfoSetCallback);
		
		XoneVBSTypeInfoHolder typeInfoIsHardwareAvailable=new XoneVBSTypeInfoHolder("IsHardwareAvailable",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoIsHardwareAvailable.getName().toLowerCase(Locale.US), typeInfoIsHardwareAvailable);
		
		XoneVBSTypeInfoHolder typeInfoHasEnrolledFingerprints=new XoneVBSTypeInfoHolder("HasEnrolledFingerprints",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoHasEnrolledFingerprints.getName().toLowerCase(Locale.US), typeInfoHasEnrolledFingerprints);
		
		XoneVBSTypeInfoHolder typeInfoListen=new XoneVBSTypeInfoHolder("Listen",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoListen.getName().toLowerCase(Locale.US), typeInfoListen);
		
		XoneVBSTypeInfoHolder typeInfoStopListening=new XoneVBSTypeInfoHolder("StopListening",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoStopListening.getName().toLowerCase(Locale.US), typeInfoStopListening);
		
		XoneVBSTypeInfoHolder typeInfoLaunchFingerprintSettings=new XoneVBSTypeInfoHolder("LaunchFingerprintSettings",RuntimeTypeInfoType.RTTI_FUNCTION);
		lstResult.put(typeInfoLaunchFingerprintSettings.getName().toLowerCase(Locale.US), typeInfoLaunchFingerprintSettings);
		
		return lstResult;
	}
	
	private void addJavascriptFunctions()
	{
		if(lstScriptAllowedMethods.size()<=0) return;
		for(final Method method:lstScriptAllowedMethods)
		{
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction()
			{
				@Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                				   Scriptable thisObj, Object[] args)
                {
                    return RuntimeObjectTools.invokeJsMethod(XOneFingerprintManager.this, method, args);
                }
			});
		}
	}
	
	@ScriptAllowed
	public XOneFingerprintManager setCallback(Object... args)
	{
		final String methodCall="SetCallback";
		Utils.CheckNullParameters(methodCall, args);
		int iIntendedParamCount=1;
		Utils.CheckIncorrectParamCount(methodCall, args,iIntendedParamCount);
		Object callbackParam=args[0];
		// A non-object argument makes this cast throw ClassCastException before any callback is
		// read.
		NativeObject callbacks=(NativeObject)callbackParam;
		
		jsOnSuccess = RhinoUtils.SafeGetFunction(callbacks, "onSuccess");
		jsOnFailure = RhinoUtils.SafeGetFunction(callbacks, "onFailure");
		// onHelp is read with an explicit null default, making it optional; the checks below
		// reject a missing onSuccess or onFailure.
		jsOnHelp = RhinoUtils.SafeGetFunction(callbacks, "onHelp", null);
		if(jsOnSuccess==null)
			throw new IllegalArgumentException(methodCall + "(): onSuccess callback not set");
		else if(jsOnFailure==null)
			throw new IllegalArgumentException(methodCall + "(): onFailure callback not set");
		
		// Captured now so that later callbacks, which fire outside the script call, run with the
		// same "self".
		this.selfObject=this.getSelfObject();
		
		return this;
	}
	
	private Context getContext() { return this.appContext; }
	private IXoneAndroidApp getApp() { return (IXoneAndroidApp)this.getContext().getApplicationContext(); }
	@SuppressWarnings("unchecked")
	private <T> T getSystemService(String name) { return (T)getContext().getSystemService(name); }
	private FingerprintManager getFingerprintManager() { return (FingerprintManager)this.fingerprintManager; }
	private static boolean isAndroidMarshmallowOrHigher()
	{
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M);
	}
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
	
	/**
	 * Signals problems by throwing rather than returning a value; the hardware check runs before
	 * the enrolment check.
	 */
	public void isFingerprintScannerReady()
	{
		if(!this.getFingerprintManager().isHardwareDetected()) 
			throw new UnsupportedOperationException( 
					"Fingerprint scanner hardware not found on this device");
		if(!this.getFingerprintManager().hasEnrolledFingerprints())
			throw new IllegalStateException("No fingerprints have been enrolled on this device");
	}
	
	private void isKeyguardSecure()
	{
		if(!this.keyguardManager.isKeyguardSecure())
			throw new IllegalStateException("Secure lock screen hasn't set up. "+
	                "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
	}
	
	@Override
	public Object Invoke(String name, int flags, Object[] args)
			throws IOException, CertificateException, NoSuchAlgorithmException,
				UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException,
				KeyStoreException, NoSuchProviderException
	{
		// Names are matched case-insensitively, as in GetTypeInfo.
		String methodLowerCase=name.toLowerCase(Locale.US);
		if(methodLowerCase.equals("setcallback"))
			return setCallback(args);
		else if(methodLowerCase.equals("ishardwareavailable"))
			return isHardwareAvailable();
		else if(methodLowerCase.equals("hasenrolledfingerprints"))
			return hasEnrolledFingerprints();
		else if(methodLowerCase.equals("listen"))
			return listen();
		else if(methodLowerCase.equals("launch"))
			return launch();
		else if(methodLowerCase.equals("stoplistening"))
			return stopListening();
		else if(methodLowerCase.equals("launchfingerprintsettings"))
			return launchFingerprintSettings();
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
	public IRuntimeScope getScope() { return null; }

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String methodName)
	{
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
	public boolean isHardwareAvailable()
	{
		// Below API 23 the manager is null, so this returns false without touching it.
		if(!isAndroidMarshmallowOrHigher()) return false;
		return this.getFingerprintManager().isHardwareDetected();
	}
		
	@ScriptAllowed
	public boolean hasEnrolledFingerprints()
	{
		if(!isAndroidMarshmallowOrHigher()) return false;
		// Unlike isHardwareAvailable, a device without a scanner throws here rather than returning
		// false.
		if(!this.getFingerprintManager().isHardwareDetected())
			throw new UnsupportedOperationException("HasEnrolledFingerprints" + "(): " + 
					"No fingerprint hardware found on this device." +
					" Please do a fingerprintManager.isHardwareAvailable() check first.");
		return this.getFingerprintManager().hasEnrolledFingerprints();
	}
	
	@ScriptAllowed
	public XOneFingerprintManager listen()
	throws IOException, CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException,
			NoSuchProviderException, KeyStoreException
	{
		// The lock screen and scanner are checked before any keystore work, so those errors
		// surface first.
		this.isKeyguardSecure();
		this.isFingerprintScannerReady();
		
		if(!this.bInitialized) this.init();
		
		// A new Signature is initialised with the private key on every listen, because a
		// CryptoObject is built for a single authenticate request.
		Signature signature=Signature.getInstance("SHA256withECDSA");
		signature.initSign(this.privateKey);
        FingerprintManager.CryptoObject cryptoObject=new FingerprintManager.CryptoObject(signature);
                
        // A fresh signal per request means stopListening cancels the most recent authenticate
        // call.
        this.cancellationSignal=new CancellationSignal();
		
        getFingerprintManager().authenticate(cryptoObject, this.cancellationSignal, 
				0, (FingerprintManager.AuthenticationCallback)this.authenticationCallback, null);
        // At this point, we wait for the callbacks to do their job
        
        // Listen for the activity lifecycle, so as to re-enable listening after
        // a full resume
        final IXoneActivity lastActivityView = (IXoneActivity)this.getApp().getLastEditView();
        // Registration happens only when a last edit view exists; otherwise onResume is never
        // called for this request.
        if(lastActivityView!=null)
        {
        	lastActivityView.addLifecycleListener(this);
        	this.lastEditViewReference=new WeakReference<IXoneActivity>(lastActivityView);
        }
        this.bIsListening=true;
		return this;
	}
	
	@ScriptAllowed
	public XOneFingerprintManager stopListening()
	{
		// Cancels only a signal that is still live, then clears the field, so a second
		// stopListening does nothing here.
		if(this.cancellationSignal!=null)
		{
			if(!this.cancellationSignal.isCanceled())
				this.cancellationSignal.cancel();
			this.cancellationSignal=null;
		}
		// May be null if listen found no activity or the activity has since been collected.
		IXoneActivity lastActivity=this.getActivity();
		if(lastActivity!=null) lastActivity.removeLifecycleListener(this);
		this.bIsListening=false;
		return this;
	}
	
	@ScriptAllowed
	public XOneFingerprintManager launchFingerprintSettings()
	{
		// Opens the system security settings from the last edit view.
		Intent intent=new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
		this.getApp().getLastEditView().startActivity(intent);
		return this;
	}
	
	@ScriptAllowed
	public XOneFingerprintManager launch()
	{
		return this;
	}
	
	private void init() throws KeyStoreException, UnrecoverableKeyException,
							   CertificateException, NoSuchAlgorithmException, IOException,
							   NoSuchProviderException, InvalidAlgorithmParameterException
	{
			// The AndroidKeyStore must be loaded with a null parameter before entries can be read.
			KeyStore keyStore=KeyStore.getInstance("AndroidKeyStore");
			this.isKeyguardSecure();
			if(!this.getFingerprintManager().hasEnrolledFingerprints()) 
			{
				throw new IllegalStateException("Go to 'Settings -> Security -> Fingerprint'" +
									" and register at least one fingerprint");
			}
			
			keyStore.load(null);
			// A certificate under the alias means the key pair already exists, so both keys are
			// reused.
			Certificate certificate=keyStore.getCertificate(this.getKeyName());
			if(certificate!=null)
			{
				this.publicKey=certificate.getPublicKey();
				// AndroidKeyStore entries take no password, hence null.
				this.privateKey=(PrivateKey)keyStore.getKey(this.getKeyName(), null);
			}
			else
			{
				// Otherwise a new P-256 EC key pair is generated for signing only. Its SHA-256
				// digest matches the SHA256withECDSA signature used in listen.
				KeyPairGenerator keyPairGenerator=KeyPairGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
				KeyGenParameterSpec.Builder keyBuilder= 
						new KeyGenParameterSpec.Builder(this.getKeyName(),
									KeyProperties.PURPOSE_SIGN);
				keyBuilder.setDigests(KeyProperties.DIGEST_SHA256);
				keyBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
				
				keyPairGenerator.initialize(keyBuilder.build());
				KeyPair keyPair=keyPairGenerator.generateKeyPair();
				this.publicKey=keyPair.getPublic();
				this.privateKey=keyPair.getPrivate();
			}
			// Reached only when no step above threw; after a failure the flag stays false and the
			// next listen retries.
			this.bInitialized=true;
	}
	
	@Nullable
	private IXoneActivity getActivity()
	{
		return (this.lastEditViewReference==null ? null : 
					this.lastEditViewReference.get());
	}
	
	private String getKeyName() { return this.sKeyName; }
	public Function getScriptOnSuccessCallback() { return this.jsOnSuccess; }
	public Function getScriptOnFailureCallback() { return this.jsOnFailure; }
	public Function getScriptOnHelpCallback() { return this.jsOnHelp; }
	@SuppressWarnings("unchecked")
	@Nullable
	private IXoneObject getSelfObject()
	{
		// Reads "self" from the global scope; any value that is not an IXoneObject becomes null.
		ScriptableObject scope=XOneJavascript.getGlobalScope();
		Object self=scope.get("self");
		return (self instanceof IXoneObject ? (IXoneObject)self : null);
	}
	
	/**
	 * With no global scope, the callback runs as is. Otherwise "self" is swapped for selfObject
	 * while the callback runs and restored in finally, so an exception inside the callback still
	 * puts back the previous value.
	 */
	private void invokeCallback(@NonNull Function callbackToInvoke,@NonNull Object... params)
	{
		// Save current self object reference (if it exists) - if none, 
		// invoke the callback function and that's it.
		ScriptableObject currentScope=XOneJavascript.getGlobalScope();
		if(currentScope==null)
		{
			XOneJavascript.run(callbackToInvoke,params);
			return;
		}
		Object currentSelfObject=ScriptableObject.getProperty(currentScope, "self");
		ScriptableObject.putProperty(currentScope, "self", this.selfObject);
		// 
		// 	set self to the last saved reference to IXoneObject to be used as
		//      this object in the callback function, execute it
		//      and finally restore the old value of self
		try { XOneJavascript.run(callbackToInvoke,params); }
		finally{ ScriptableObject.putProperty(currentScope, "self", currentSelfObject); }
	}
	
	public void invokeOnSuccessCallback(@NonNull Object... params)
	{
		this.invokeCallback(this.getScriptOnSuccessCallback(),params);
	}
	
	public void invokeOnFailureCallback(@NonNull Object... params)
	{
		this.invokeCallback(this.getScriptOnFailureCallback(),params);
	}
	
	public void invokeOnHelpCallback(@NonNull Object... params)
	{
		this.invokeCallback(this.getScriptOnHelpCallback(),params);
	}
	
	/**
	 * Both keys stay null until init has run.
	 */
	public PublicKey getPublicKey() { return this.publicKey; }
	public PrivateKey getPrivateKey() { return this.privateKey; }
	
	/**
	 * Listening is not stopped on pause; only onResume acts.
	 */
	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
		// Re-enable listening after a full resume
		try
		{
			// onResume declares no checked exceptions, so failures from restarting listen go to
			// handleError instead of propagating.
			if(this.bIsListening) this.listen();
		}
		catch(Exception ex)
		{
			this.handleError(ex);
		}
	}
}
