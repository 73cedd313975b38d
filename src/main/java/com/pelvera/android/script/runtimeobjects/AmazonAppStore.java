/*
 * Exposes Amazon Appstore in-app purchasing to scripts. JavaScript reaches each @ScriptAllowed
 * method as a property. The other script runtime goes through Invoke and GetTypeInfo, which match
 * names without regard to case. The SDK answers asynchronously: one static listener writes each
 * response into a field of the most recently built instance. The request methods block their
 * thread, polling that field once a second for up to RESPONSE_TIMEOUT seconds, then wrap the
 * response in a NativeObjectWrapper and clear the field for the next request.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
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
import xone.utils.StringUtils;

/**
 * AmazonAppStore class
 * Note: works starting from Android 2.2 (Froyo)
 */
@ScriptAllowed
@TargetApi(Build.VERSION_CODES.FROYO)
public class AmazonAppStore extends BaseFunction implements IRuntimeObject {
  /**
   * Keyed by lowercase name so that GetTypeInfo lookups ignore case; built once for the class.
   */
  private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
  /**
   * Collected once per class; addJavascriptFunctions binds each method to every new instance.
   */
  private static final ArrayList<Method> lstScriptAllowedMethods =
    WrapReflection.SafeGetAnnotatedMethods(AmazonAppStore.class, ScriptAllowed.class);
    //Costanti
  public final static String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
  /**
   * The application context is kept, so an instance does not hold on to an activity.
   */
  private Context context;
  @Nullable
  private IScriptRuntime scriptRuntime;
  /**
   * Static so the SDK gets one listener per process; setStoreObject moves its output to whichever
   * instance was built last.
   */
  private static XOneAmazonAppStorePurchaseListener purchaseListener;
  /**
   * This and the next three fields are written by the listener and read, then set back to null, by
   * the matching waitFor method.
   */
  private PurchaseResponse purchaseResponse;
  private PurchaseUpdatesResponse purchaseUpdatesResponse;
  private ProductDataResponse productDataResponse;
  private UserDataResponse userDataResponse;
  /**
   * Counted in one-second polls, so a request waits at most about 60 seconds.
   */
  public final static int RESPONSE_TIMEOUT = 60;
    
  public final static String AMAZON_APP_STORE_DOWNLOAD_LINK = "https://amznadsi-a.akamaihd.net/public/AmazonApps-release.apk";
  
  /**
   * Function call from javascript.
   */
  @Override
  public Object call(final org.mozilla.javascript.Context context, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
      // Calling the object as a function from JavaScript builds a new instance with the same
      // context and runtime, which also makes it the listener's target.
      return new AmazonAppStore(this.context, this.scriptRuntime);
  }
  
  
  /**
   * The listener is registered before the methods are bound, so the new instance gets responses
   * before scripts can call it.
   */
  public AmazonAppStore(@NonNull final Context context, @Nullable final IScriptRuntime scriptRuntime) {
      super();
      this.context = context.getApplicationContext();
      this.scriptRuntime = scriptRuntime;
      //Registro il listener per la gestione degli acquisti
      registerPurchaseListener();
      //Registro i metodi annotati per l'esecuzione da javascript.
      addJavascriptFunctions();
  }
  
  @Override
  public String getName() {
      return AmazonAppStore.class.getSimpleName();
  }
  
  @Override
  public IRuntimeScope getScope() {
      if (scriptRuntime == null) {
          return null;
      }
      return scriptRuntime.getCurrentScope();
  }

  /**
   * Six functions are declared; only ValidateSKUs and Purchase take one parameter each.
   */
  private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
    final Hashtable<String, IRuntimeTypeInfo> lstInfo = new Hashtable<>();
    //isAmazonInstalled
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("IsAmazonAppStoreInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    //requestAmazonAppStoreInstallation
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("RequestAmazonAppStoreInstallation", RuntimeTypeInfoType.RTTI_FUNCTION);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    //isSandboxMode
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("IsSandboxMode", RuntimeTypeInfoType.RTTI_FUNCTION);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    //getUserData
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    //validateSKUs
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("ValidateSKUs", RuntimeTypeInfoType.RTTI_FUNCTION);
      info.AddParam("productskus", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    //purchase
    {
      final XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("Purchase", RuntimeTypeInfoType.RTTI_FUNCTION);
      info.AddParam("productsku", RuntimeParameterType.RTTI_PARAM_STRING, false);
      lstInfo.put(info.getName().toLowerCase(), info);
    }
    return lstInfo;
  }
  
  private void addJavascriptFunctions() {
      if (lstScriptAllowedMethods.size() <= 0) {
          return;
      }
      
      for (final Method m : lstScriptAllowedMethods) {
          // Each method is put under its Java name, and the closure captures m, so each JavaScript
          // call invokes that method on this instance with the raw arguments.
          ScriptableObject.putProperty(this, m.getName(), new BaseFunction() {
              @Override
              public Object call(org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                  return RuntimeObjectTools.invokeJsMethod(AmazonAppStore.this, m, args);
              }
          });
      }
  }

  @Override
  public Object Invoke(final String method, final int dispId, final Object[] args) throws Exception {
    // Lowercasing lets "ValidateSKUs" match "validateskus" and call validateSkus(args); any name
    // not listed throws UnsupportedOperationException.
    final String name = method.toLowerCase();
    if (name.compareTo("isamazonappstoreinstalled") == 0) {
      return isAmazonAppStoreInstalled();
    }
    
    if (name.compareTo("requestamazonappstoreinstallation") == 0) {
      return requestAmazonAppStoreInstallation();
    }
    
    if (name.compareTo("issandboxmode") == 0) {
      return isSandboxMode();
    }
    
    if (name.compareTo("getuserdata") == 0) {
      return getUserData();
    }
    
    if (name.compareTo("validateskus") == 0) {
      return validateSkus(args);
    }
    
    if (name.compareTo("purchase") == 0) {
      return purchase(args);
    }

    throw new UnsupportedOperationException (getName() + ": Function/method/property " + method + " not implemented.");
  }
  @Override
  public IRuntimeTypeInfo GetTypeInfo(final String method) {
    final String name = method.toLowerCase();
    // Unknown names give null instead of an exception.
    if (lstTypeInfoList.containsKey(name)) {
      return lstTypeInfoList.get(name);
    }

    return null;
  }
  
  @ScriptAllowed
  public boolean isAmazonAppStoreInstalled() {
    try {
      // The name only shapes the exception message, which is dropped here; a missing package gives
      // false.
      isAmazonAppStoreInstalled("IsAmazonAppStoreInstalled");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @ScriptAllowed
  public int requestAmazonAppStoreInstallation() throws Exception {
    // Any earlier copy in the public Downloads folder is removed first; delete returns false
    // harmlessly when there is none.
    final File amazonApkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AmazonAppStore.apk");
    amazonApkFile.delete();
    // The download runs synchronously, so the installer is only launched once the file is
    // complete, and download errors reach the script as exceptions.
    Utils.downloadFileSync(AMAZON_APP_STORE_DOWNLOAD_LINK, amazonApkFile.getAbsolutePath());
    Utils.launchInstallationIntent(this.context, amazonApkFile);
    return 0;
  }

  @ScriptAllowed
  public static boolean isSandboxMode() {
      // The SDK mode is compared to the enum constant's name as a string.
      return AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode());
  }

  @ScriptAllowed
  public NativeObjectWrapper getUserData() throws NameNotFoundException, InterruptedException {
      isAmazonAppStoreInstalled("GetUserData");
      // Only the request ID is available at this point; the user data comes later through
      // onUserDataResponse.
      final RequestId requestId = PurchasingService.getUserData();
      Utils.DebugLog("XoneAndroidFramework", "GetUserData() requestId: " + requestId.toString());
      return waitForUserDataResponse("GetUserData");
  }
  
  @ScriptAllowed
  @Deprecated
  public NativeObjectWrapper validateSKUs(final Object... params) throws NameNotFoundException, InterruptedException {
      return validateSkus(params);
  }
  
  @ScriptAllowed
  public NativeObjectWrapper validateSkus(final Object... params) throws NameNotFoundException, InterruptedException {
      isAmazonAppStoreInstalled("ValidateSKUs");
      
      Utils.CheckNullParameters("ValidateSKUs", params);
      Utils.CheckIncorrectParamCount("ValidateSKUs", params, 1);
      
      if (!(params[0] instanceof XoneVBSVariable)) {
          throw new IllegalArgumentException ("ValidateSKUs" + "(): Function parameter must be an array");
      }
      
      final XoneVBSVariable v = (XoneVBSVariable) params[0];
      final Vector<Object> vSkusList = v.GetContents();
      
      if (vSkusList == null) {
          throw new IllegalArgumentException ("ValidateSKUs" + "(): Function parameter must be an array");
      }
      
      if (vSkusList.size() == 0) {
          throw new IllegalArgumentException ("ValidateSKUs" + "(): Array must not be empty");
      }
      
      final Set<String> productSkus = new HashSet<String>(vSkusList.size());
      for (int i = 0; i < vSkusList.size(); i++) {
          final String sProductSKU = StringUtils.SafeToString(vSkusList.get(i));
          if (TextUtils.isEmpty(sProductSKU)) {
              throw new IllegalArgumentException ("ValidateSKUs" + "(): Empty SKUs in array");
          }

          productSkus.add(sProductSKU);
      }
      PurchasingService.getProductData(productSkus);
      return waitForProductDataResponse("ValidateSKUs");
  }
  
  @ScriptAllowed
  public NativeObjectWrapper purchase(final Object... params) throws InterruptedException, NameNotFoundException {
      isAmazonAppStoreInstalled("Purchase");
     
      Utils.CheckNullParameters("Purchase", params);
      Utils.CheckIncorrectParamCount("Purchase", params, 1);
      
      final String sProductSKU = StringUtils.SafeToString(params[0]);
      if (TextUtils.isEmpty(sProductSKU)) {
          throw new IllegalArgumentException ("Purchase" + "(): sProductSKU == null");
      }
      
      // The purchase result comes later through onPurchaseResponse, and purchase waits for it.
      PurchasingService.purchase(sProductSKU);
      return waitForPurchaseResponse("Purchase");
  }
  
  @SuppressWarnings("SameParameterValue")
private NativeObjectWrapper waitForUserDataResponse(final String sFunctionName) throws InterruptedException {
      int iCount = 0;
      while ((iCount < RESPONSE_TIMEOUT) && (userDataResponse == null)) {
          TimeUnit.SECONDS.sleep(1);
          iCount++;
      }
      
      if ((iCount == AmazonAppStore.RESPONSE_TIMEOUT) && (userDataResponse == null)) {
          throw new IllegalStateException(sFunctionName + "(): Timeout");
      }
      
      final NativeObjectWrapper individual = new NativeObjectWrapper(this.context, this.scriptRuntime, userDataResponse);
      userDataResponse = null;
      return individual;
  }

@SuppressWarnings("SameParameterValue")
private NativeObjectWrapper waitForPurchaseResponse(final String sFunctionName) throws InterruptedException {
      int iCount = 0;
      while ((iCount < AmazonAppStore.RESPONSE_TIMEOUT) && (purchaseResponse == null)) {
          TimeUnit.SECONDS.sleep(1);
          iCount++;
      }
      
      if ((iCount == AmazonAppStore.RESPONSE_TIMEOUT) && (purchaseResponse == null)) {
          throw new IllegalStateException(sFunctionName + "(): Timeout");
      }
      
      final NativeObjectWrapper individual = new NativeObjectWrapper(this.context, this.scriptRuntime, purchaseResponse);
      purchaseResponse = null;
      return individual;
  }
  
  @SuppressWarnings("unused")
private NativeObjectWrapper waitForPurchaseUpdatesResponse(final String sFunctionName) throws InterruptedException {
      int iCount = 0;
      while ((iCount < RESPONSE_TIMEOUT) && (purchaseUpdatesResponse == null)) {
          TimeUnit.SECONDS.sleep(1);
          iCount++;
      }
      
      if ((iCount == AmazonAppStore.RESPONSE_TIMEOUT) && (purchaseUpdatesResponse == null)) {
          throw new IllegalStateException(sFunctionName + "(): Timeout");
      }
      
      final NativeObjectWrapper individual = new NativeObjectWrapper(this.context, this.scriptRuntime, purchaseUpdatesResponse);
      purchaseUpdatesResponse = null;
      return individual;
  }
  
  @SuppressWarnings("SameParameterValue")
private NativeObjectWrapper waitForProductDataResponse(final String sFunctionName) throws InterruptedException {
      int iCount = 0;
      while ((iCount < RESPONSE_TIMEOUT) && (productDataResponse == null)) {
          TimeUnit.SECONDS.sleep(1);
          iCount++;
      }
      
      if ((iCount == AmazonAppStore.RESPONSE_TIMEOUT) && (productDataResponse == null)) {
          // A timeout here throws IllegalArgumentException, while the other waits throw
          // IllegalStateException, so callers catching timeouts must handle both.
          throw new IllegalArgumentException(sFunctionName + "(): Timeout");
      }
      
      final NativeObjectWrapper individual = new NativeObjectWrapper(this.context, this.scriptRuntime, productDataResponse);
      productDataResponse = null;
      return individual;
  }
  
private void isAmazonAppStoreInstalled(final String sFunctionName) throws NameNotFoundException {
    try {
      // Flags 0 ask for the basic application info; only whether the lookup throws matters.
      this.context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
    } catch (NameNotFoundException e) {
    	// The exception is thrown again with the calling function's name in its message.
    	throw new NameNotFoundException(sFunctionName + "(): Amazon App Store is not installed");
    }
  }
  
  /**
   * The listener is created and registered with the SDK only once per process; later instances
   * skip that step and only become its target. A failure on the UI thread is rethrown unchecked
   * from the constructor.
   */
  private void registerPurchaseListener() {
    if (purchaseListener == null) {
      purchaseListener = new XOneAmazonAppStorePurchaseListener();
      // The SDK only takes the listener on the main thread; scripts run on their own thread.
      try {
        Utils.runOnUiThreadAndWait(new RunnableWithException() {
          @Override
          public void run() {
            PurchasingService.registerListener(AmazonAppStore.this.context, purchaseListener);
          }
        });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      if (AppstoreSDKModes.SANDBOX.name().equals(LicensingService.getAppstoreSDKMode())) {
        Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode enabled");
      } else {
        Utils.DebugLog("XoneAndroidFramework", "AmazonAppStore sandbox mode disabled");
      }
    }

    // From here on, all responses are stored on this instance instead of any earlier one.
    purchaseListener.setStoreObject(this);
  }

    @Override
    public Object GetPropertyManager(final String method, final Object[] args) throws XoneScriptException {
      // No property manager is offered, so the runtime gets null.
      return null;
    }
    
    @Override
    public String getDefaultMethod() {
      return "";
    }

    

  /**
   * Each callback only logs and stores the response on the current store object; the waiting
   * request thread picks it up on its next poll.
   */
  private static class XOneAmazonAppStorePurchaseListener implements PurchasingListener {
    public final String TAG = XOneAmazonAppStorePurchaseListener.class.getSimpleName();
    private AmazonAppStore storeObject = null;
    
    public void setStoreObject(final AmazonAppStore storeObject){
      this.storeObject = storeObject;
    }
    
    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
      Utils.DebugLog(TAG, "onProductDataResponse()");
      storeObject.productDataResponse = response;
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
      Utils.DebugLog(TAG, "onPurchaseResponse()");
      storeObject.purchaseResponse = response;
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
      Utils.DebugLog(TAG, "onPurchaseUpdatesResponse()");
      storeObject.purchaseUpdatesResponse = response;
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
      Utils.DebugLog(TAG, "onUserDataResponse()");
      storeObject.userDataResponse = response;
    }
  }
}
