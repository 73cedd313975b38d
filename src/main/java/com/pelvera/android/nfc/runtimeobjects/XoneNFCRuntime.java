/*
 * Exposes NFC operations to the app's script engines: reading and writing Mifare Classic, Mifare
 * Ultralight and NDEF tags, building device-owner provisioning payloads for NFC, Android Beam or a
 * QR code, and handing identity-card reading to a module loaded by reflection. Scripts reach the
 * same methods two ways: through Invoke, which dispatches on the lowercased name and is described
 * by the type-info table, or through Rhino properties created for each ScriptAllowed method. On
 * API 19 and later, tag operations enable reader mode on the last edit view with a callback object
 * that receives the parameters. On older levels they persist the pending request under fixed keys
 * in one private preferences file, and onResume routes discovered tags to XoneNFCDriverActivity
 * through foreground dispatch. Script callbacks run with the global "self" swapped to the object
 * captured at registration and then restored.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.nfc.callbacks.ReadMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.ReadMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.ReadNdefMessageCallback;
import com.pelvera.android.nfc.callbacks.WriteMdmTagCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.WriteNdefMessageCallback;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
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
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Description:
 * This class refers to the implementation for NFC interface. It will work with Mifare Tags protocol.
 */
@ScriptAllowed
@TargetApi(10)
public class XoneNFCRuntime extends BaseFunction implements IRuntimeObject, IActivityLifecycleListener  {

    /**
     * Name of the single private preferences file used by every setValue and getValue overload;
     * clearAllPendingOperations empties this whole file, so every key below lives and dies
     * together.
     */
    private static final String PREFERENCES_TAG = "com.pelvera.nfc.ViewTag";

    //region Class Members
    private static final Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = createTypeInfoData();
    /**
     * Built once when the class loads by scanning for ScriptAllowed methods;
     * addJavascriptFunctions turns each entry into a JavaScript property on every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneNFCRuntime.class, ScriptAllowed.class);
    /**
     * Used for preference access and passed to read callbacks; getApp derives the application
     * object from it, so its application context must implement IXoneAndroidApp.
     */
    private final Context context;
    /**
     * May be null: getScope then returns null. It is also handed to each tag wrapper created by
     * setOnTagDiscoveredCallback.
     */
    private final IXoneApp appData;
    /**
     * Set only by the three-argument constructor; while it is null, onResume and onPause return
     * without touching the adapter.
     */
    private Activity activity;
    /**
     * Filled by initDnieManager on the first identity-card call and reused by later calls on the
     * same instance.
     */
    private Object dnieManager;
    /**
     * Cached reflective handle to the module's 12-parameter enable method; looked up together with
     * dnieManager.
     */
    private Method enableDnieReader;
    /**
     * Cached reflective handle to the module's parameterless disable method.
     */
    private Method disableDnieReader;

    /**
     * Holds the fully qualified class name of the technology the pending request targets, for
     * example the MifareClassic class name for a Classic read or write and the NdefMessage class
     * name for an NDEF write.
     */
    public static final String NFC_TYPE = "com.pelvera.nfc.type";
    public static final String TAG_ID_FIELD = "id";
    /**
     * For Classic requests, the block numbers joined with ";", for example [0,1] becomes "0;1";
     * for Ultralight reads, the single page number as text.
     */
    public static final String BLOCKS_TAG = "com.pelvera.nfc.ViewTag.blocks";
    /**
     * Name of the script node to raise when a stored request completes.
     */
    public static final String CALLBACK_NODE_TAG = "com.pelvera.nfc.ViewTag.CallBackNode";
    /**
     * Used both plain, for a single NDEF message, and indexed as "<key>.<n>" for per-block or
     * per-page data.
     */
    public static final String DATA_TAG = "com.pelvera.nfc.ViewTag.data";
    /**
     * JSON produced by MifareKeyMap.toJsonString, written only when a keys file was given.
     */
    public static final String MIFARE_KEYS = "com.pelvera.nfc.mifare.keys";
    /**
     * Distinguishes stored requests: every read method writes "0" and every write method writes
     * "1".
     */
    public static final String NFC_WRITE_CHECK = "com.pelvera.nfc.ViewTag.check";

    public static final int STRING_FORMAT = 0;
    public static final int HEX_FORMAT = 1;
    public static final int BYTEARRAY_FORMAT = 2;
    //endregion

    //region Constructors
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Rhino calls this when the object is used as a function; it returns a new instance
        // sharing context and appData but without an activity, so that instance's lifecycle hooks
        // do nothing.
        return new XoneNFCRuntime(context, appData);
    }

    /**
     * Constructor
     */
    public XoneNFCRuntime(@NonNull Context context, @Nullable IXoneApp appData) {
        this.context = context;
        this.appData = appData;

        // Registering here means every instance, including those produced by call(), exposes the
        // script methods as JavaScript properties.
        addJavascriptFunctions();
    }

    /**
     * Constructor
     *
     * @param activity The activity associated to the object.
     */
    public XoneNFCRuntime(@NonNull Context context, @Nullable IXoneApp appData, @NonNull Activity activity) {
        // Chaining runs the JavaScript registration before the activity is stored.
        this(context, appData);

        // This is the only path that enables foreground dispatch in onResume and onPause.
        this.activity = activity;
    }
    //endregion

    //region Helpers
    private IXoneApp getAppData() {
        // Goes through the application object rather than the appData field, so it does not depend
        // on the constructor argument, which may be null.
        return getApp().appData();
    }
    //endregion

    //region Context and application
    private IXoneAndroidApp getApp() {
        // The cast throws ClassCastException when the application context does not implement
        // IXoneAndroidApp; every method that needs the app relies on it.
        return (IXoneAndroidApp) getApplicationContext();
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @NonNull
    private Context getContext() {
        return context;
    }
    //endregion

    //region NFC related
    /**
     * Gets an NfcAdapter instance ensuring the following:
     * - System has NfcAdapter
     * - NfcAdapter is properly initialized
     * - NfcAdapter is enabled
     * <p/>
     * If all these conditions are not met, it will throw an exception.
     *
     * @param sCallerMethod The caller method name
     * @return The NfcAdapter instance
     */
    @NonNull
    private NfcAdapter getUnsafeNfcAdapter(String sCallerMethod) {
        // Checks run in a fixed order and each failure has its own exception type: missing
        // hardware gives UnsupportedOperationException, no adapter gives NullPointerException, a
        // disabled adapter gives IllegalStateException, each message prefixed with the caller
        // name, such as "WriteMdmTag(): ...".
        IXoneAndroidApp application = getApp();
        PackageManager packageManager = application.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC))
            throw new UnsupportedOperationException(sCallerMethod + "(): Device does not have an NFC adapter");

        // The feature flag alone is not enough, since getDefaultAdapter can still return null,
        // hence the second check.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) application);
        if (nfcAdapter == null)
            throw new NullPointerException(sCallerMethod + "(): Cannot obtain NFC adapter");
        // A present but switched-off adapter is rejected here, so callers can use reader mode or
        // Beam without further checks.
        if (!nfcAdapter.isEnabled())
            throw new IllegalStateException(sCallerMethod + "(): NFC adapter must be enabled to use this method");

        return nfcAdapter;
    }

    /**
     * Gets an NfcAdapter instance.
     * <p/>
     * This method is safe to call, returning either an NfcAdapter instance or null
     *
     * @return the NfcAdapter instance or null if the device doesn't have NFC hardware
     */
    @Nullable
    private NfcAdapter getSafeNfcAdapter() {
        // Below API 10 it returns null instead of throwing, which makes onResume and onPause
        // silent no-ops on those devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            return null;
        return NfcAdapter.getDefaultAdapter((Context) getApp());
    }

    /**
     * @see com.pelvera.interfaces.IActivityLifecycleListener#onResume()
     */
    @Override
    public void onResume() {
        // Foreground dispatch needs both an adapter and an activity; without either nothing is
        // registered and no tag intents are redirected.
        NfcAdapter nfcAdapter = getSafeNfcAdapter();
        if (nfcAdapter == null || activity == null)
            return;

        // Tag intents are delivered to the driver activity; FLAG_ACTIVITY_SINGLE_TOP lets an
        // instance already on top receive them through onNewIntent instead of stacking a new one.
        Intent intent = new Intent(getContext(), XoneNFCDriverActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and flags 0, so repeated resumes reuse the same pending intent identity.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);

        // Two filters: the first matches NDEF tags of any MIME type, the second any tag delivered
        // with the generic tag-discovered action.
        IntentFilter[] filters = new IntentFilter[2];
        // One inner array, so under Android's tech-list matching a tag must support NfcA,
        // MifareUltralight and Ndef all together to match it.
        String[][] techList = new String[][]{new String[]{NfcA.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType("*/*");
        } catch (MalformedMimeTypeException e) {
            throw new RuntimeException("Check your mime type.");
        }

        filters[1] = new IntentFilter();
        filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[1].addCategory(Intent.CATEGORY_DEFAULT);

        // Must be called while the activity is resumed; onPause disables it under the same guard,
        // so enable and disable stay paired.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * @see com.pelvera.interfaces.IActivityLifecycleListener#onPause()
     */
    @Override
    public void onPause() {
        // Same null guard as onResume, so dispatch is only disabled when it could have been
        // enabled.
        NfcAdapter nfcAdapter = getSafeNfcAdapter();
        if (nfcAdapter != null && activity != null)
            nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Set value to application preferences
     * @param key The key
     * @param value The value
     * @param index The index
     */
    public static void setValue(@NonNull Context context, @NonNull String key, @Nullable String value, int index) {
        // Opens the shared file fresh on each call; the null check returns quietly instead of
        // failing when no preferences are available.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        // Indexed keys have the form "<key>.<index>". For example, DATA_TAG with index 0 is stored
        // as "com.pelvera.nfc.ViewTag.data.0".
        editor.putString(key + "." + index, value);
        // commit writes synchronously, so a later getValue or clearAllPendingOperations sees the
        // value as soon as this returns.
        editor.commit();
    }

    /**
     * Sets a value, given a key, to application preferences
     *
     * @param key The preference's key
     * @param value The value to store
     */
    public static void setValue(@NonNull Context context, @NonNull String key, @Nullable String value) {
        // Same as the indexed overload but stores under the bare key, for example
        // CALLBACK_NODE_TAG itself.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        // Under the SharedPreferences contract, a null value removes the key instead of storing
        // anything.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Gets the value of an application preference, given a key and an index
     *
     * @param key The preference's key
     * @param index The preference's index
     * @return The preference's value
     */
    @NonNull
    public static String getValue(@NonNull Context context, @NonNull String key, int index) {
        // Reads "<key>.<index>", for example DATA_TAG with index 2 reads
        // "com.pelvera.nfc.ViewTag.data.2"; a missing entry yields "".
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs == null)
            return "";

        return prefs.getString(key + "." + index, "");
    }

    /**
     * Gets the value of an application preference, given a key
     *
     * @param key The preference key
     * @return The preference's value
     */
    @NonNull
    public static String getValue(@NonNull Context context, @NonNull String key) {
        // Missing keys and an unavailable preferences object both yield "", so callers cannot tell
        // an absent value from an empty one.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs == null)
            return "";

        return prefs.getString(key, "");
    }
    //endregion

    //region Reflection related
    /**
     * Creates the type information table
     *
     * @return The type information table
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        // Keys are lowercased function names so GetTypeInfo can look them up case-insensitively.
        Hashtable<String, IRuntimeTypeInfo> lstRet = new Hashtable<String, IRuntimeTypeInfo>();
        XoneVBSTypeInfoHolder tmpHolder;

        /*Prototype: ReadMifareClassicAsync( ReadBlocks, CallBackNode, [ KeysFile ] )
               Example: ReadMifareClassicAsync([0,1], "NfcCallbackEvent", "./keysfile.txt")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("ReadMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // The third AddParam argument is true only for parameters shown bracketed in the
        // prototypes, here the trailing KeysFile.
        tmpHolder.AddParam("ReadBlocks", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("KeysFile", RuntimeParameterType.RTTI_PARAM_STRING, true);
        // Stored under "readmifareclassicasync", the same lowercase form Invoke dispatches on.
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: ReadMifareUltralightAsync( Page, CallBackNode )
               Example: ReadMifareUltralightAsync(0, "NfcCallbackEvent")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("ReadMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Declared as a string, while readMifareUltralightAsync converts it with
        // NumberUtils.SafeToInt, so "4" and 4 both address page 4.
        tmpHolder.AddParam("Page", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: WriteMifareClassicAsync( WriteBlocks, WriteData, CallBackNode, [ KeysFile ] )
               Example: WriteMifareClassicAsync([1,2], ["info to write", "additional info"], "WriteCallback", "./keysfile.txt")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("WriteMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Blocks and data are parallel arrays: the n-th data entry is meant for the n-th block.
        tmpHolder.AddParam("WriteBlocks", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        tmpHolder.AddParam("WriteData", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("KeysFile", RuntimeParameterType.RTTI_PARAM_STRING, true);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: WriteMifareUltralightAsync( WriteData, CallBackNode )
               Example: WriteMifareUltralightAsync(["1","2","3","4"], "WriteCallback")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("WriteMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        tmpHolder.AddParam("WriteData", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: WriteNdefMessageAsync( sMessage, NodeCallback )
               Example: WriteNdefMessageAsync("Hello World :)", "WriteCallback")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("WriteNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Message and node are both plain strings; the message is written as-is by the write
        // callback or stored for the driver activity.
        tmpHolder.AddParam("Message", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: WriteNdefFormatableAsync( sData, NodeCallback )
               Example: WriteNdefFormatableAsync("Hello World :)", "WriteCallback")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("WriteNdefFormatableAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Same shape as WriteNdefMessageAsync; the two differ in the NFC_TYPE stored for the
        // request.
        tmpHolder.AddParam("Message", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: SetOnTagDiscoveredCallback( function callback )
               Example: SetOnTagDiscoveredCallback(function(tag) { [...] })

         */
        tmpHolder = new XoneVBSTypeInfoHolder("SetOnTagDiscoveredCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        // The entry names a string, while the method casts its single argument to a Rhino
        // Function.
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: ReadNdefMessageAsync( NodeCallback )
               Example: ReadNdefMessageAsync("ReadCallback")

         */
        tmpHolder = new XoneVBSTypeInfoHolder("ReadNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
        // A single node name is all the read needs; the read callback raises it with the data.
        tmpHolder.AddParam("CallBackNode", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: InstallMdm( sData )
               Example: InstallMdm({"downloadUrl":"https://files.example/mdm.apk", "mdmExecutablePath":"/sdcard/mdm/mdm.apk", "fileChecksum":"<checksum>", "wifiSsid":"example-wifi", "wifiPassword":"<password>", "wifiSecurityType":"WPA", "serverSource":"203.0.113.10", "wsTransportUrl":"ws://203.0.113.10:9999/wsTransport"})

         */
        tmpHolder = new XoneVBSTypeInfoHolder("InstallMdm", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Both provisioning functions are declared with the same two string parameters.
        tmpHolder.AddParam("DownloadUrl", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("ApkPath", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: WriteMdmTag( sData )
               Example: WriteMdmTag({"downloadUrl":"https://files.example/mdm.apk", "mdmExecutablePath":"/sdcard/mdm/mdm.apk", "fileChecksum":"<checksum>", "wifiSsid":"example-wifi", "wifiPassword":"<password>", "wifiSecurityType":"WPA", "serverSource":"203.0.113.10", "wsTransportUrl":"ws://203.0.113.10:9999/wsTransport"})

         */
        tmpHolder = new XoneVBSTypeInfoHolder("WriteMdmTag", RuntimeTypeInfoType.RTTI_FUNCTION);
        tmpHolder.AddParam("DownloadUrl", RuntimeParameterType.RTTI_PARAM_STRING, false);
        tmpHolder.AddParam("ApkPath", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: EnableDnieReader(...)
               Example: EnableDnieReader({...})

         */
        tmpHolder = new XoneVBSTypeInfoHolder("EnableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        // A single object carrying callbacks and flags, read field by field in enableDnieReader.
        tmpHolder.AddParam("Params", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: DisableDnieReader();
        Example: DisableDnieReader()

         */
        tmpHolder = new XoneVBSTypeInfoHolder("DisableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Declared with no parameters; disableDnieReader ignores whatever it receives.
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: ClearAllPendingOperations()
               Example: ClearAllPendingOperations()

         */
        tmpHolder = new XoneVBSTypeInfoHolder("ClearAllPendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
        // No parameters; the method wipes the whole preferences file.
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        /*Prototype: IsEnabled()
               Example: IsEnabled()

         */
        tmpHolder = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        // No parameters; returns false rather than throwing when NFC is missing or off.
        lstRet.put(tmpHolder.getName().toLowerCase(), tmpHolder);

        // Built once into a static table shared by all instances.
        return lstRet;
    }

    /**
     * Exposes the script allowed methods as JavaScript functions of this object
     */
    private void addJavascriptFunctions() {
        // With no annotated methods nothing is exposed to JavaScript and the object only answers
        // through Invoke.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each method name becomes a property holding a small function; a later method with
            // the same name would replace an earlier property.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Bound to the outer instance, so a call like nfc.isEnabled() runs on this
                    // object whatever thisObj Rhino passes.
                    return RuntimeObjectTools.invokeJsMethod(XoneNFCRuntime.this, method, args);
                }
            });
        }
    }

    /**
     * @see xone.interfaces.IRuntimeObject#GetPropertyManager(String, Object[])
     */
    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] pParams) {
        // No properties are exposed through this path; every lookup yields null.
        return null;
    }

    /**
     * @see xone.interfaces.IRuntimeObject#getName()
     */
    @Override
    public String getName() {
        // Also used as the prefix of Invoke's "not implemented" error message.
        return "NFCRuntime";
    }

    /**
     * @see xone.interfaces.IRuntimeObject#getDefaultMethod()
     */
    @Override
    public String getDefaultMethod() {
        return "";
    }

    /**
     * @see xone.interfaces.IRuntimeObject#getScope()
     */
    @Override
    public IRuntimeScope getScope() {
        // Without app data there is no script runtime to ask, so no scope is reported.
        if (appData == null)
            return null;

        // Assumes the app data object also implements IScriptRuntime; otherwise the cast throws.
        IScriptRuntime scriptRuntime = (IScriptRuntime) appData;
        return scriptRuntime.getCurrentScope();
    }

    //region Script invokes
    /**
     * @see xone.interfaces.IRuntimeObject#Invoke(String, int, Object[])
     */
    @Override
    public Object Invoke(String sFunctionName, int dispID, Object[] pCallParams) throws IOException, XoneScriptException, JSONException, InvocationTargetException, IllegalAccessException {
        // Keeps the caller's spelling for the error message, since the name is lowercased next.
        final String sRequestedName = sFunctionName;
        // Lowercasing makes dispatch case-insensitive: "WriteNdefMessageAsync" and
        // "writendefmessageasync" reach the same method.
        sFunctionName = sFunctionName.toLowerCase();

        if (sFunctionName.equals("readmifareclassicasync"))
            return readMifareClassicAsync(pCallParams);

        if (sFunctionName.equals("readmifareultralightasync"))
            return readMifareUltralightAsync(pCallParams);

        if (sFunctionName.equals("readndefmessageasync"))
            return readNdefMessageAsync(pCallParams);

        if (sFunctionName.equals("writemifareclassicasync"))
            return writeMifareClassicAsync(pCallParams);

        if (sFunctionName.equals("writemifareultralightasync"))
            return writeMifareUltralightAsync(pCallParams);

        if (sFunctionName.equals("writendefmessageasync"))
            return writeNdefMessageAsync(pCallParams);

        if (sFunctionName.equals("writendefformatableasync"))
            return writeNdefFormatableAsync(pCallParams);

        if (sFunctionName.equals("setontagdiscoveredcallback"))
            return setOnTagDiscoveredCallback(pCallParams);

        if (sFunctionName.equals("installmdm"))
            return installMdm(pCallParams);

        if (sFunctionName.equals("writemdmtag"))
            return writeMdmTag(pCallParams);

        if (sFunctionName.equals("enabledniereader"))
            return enableDnieReader(pCallParams);

        if (sFunctionName.equals("disabledniereader"))
            return disableDnieReader(pCallParams);

        if (sFunctionName.equals("clearallpendingoperations"))
            return clearAllPendingOperations();

        // isAvailable is reachable here even though the type-info table has no entry for it.
        if (sFunctionName.equals("isavailable"))
            return isAvailable();

        if (sFunctionName.equals("isenabled"))
            return isEnabled();

        // Any other name fails; generateMdmQrCode is reached only through its JavaScript property,
        // not through this chain.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sRequestedName + " not implemented.");
    }

    /**
     * @see xone.interfaces.IRuntimeObject#GetTypeInfo(String)
     */
    @Override
    @Nullable
    public IRuntimeTypeInfo GetTypeInfo(String sFunctionName) {
        // Lowercases to match the keys written by createTypeInfoData.
        sFunctionName = sFunctionName.toLowerCase();

        // Returns null for names not in the table, such as "isavailable".
        if (m_lstTypeInfoList.containsKey(sFunctionName))
            return m_lstTypeInfoList.get(sFunctionName);
        return null;
    }

    /**
     * Description:
     * Method to read information from a list of Mifare Classic blocks.
     * Prototype: ReadMifareClassicAsync( ReadBlocks, CallbackNode, [KeysFile] )
     * Example: ReadMifareClassicAsync([0,1], "NfcCallbackEvent", "./keysfile.txt")
     *
     * @param pParams the blocks to read, the node raised once data is read and optionally the keys file
     */
    @SuppressWarnings("unchecked")
    @ScriptAllowed
    public XoneNFCRuntime readMifareClassicAsync(Object... pParams) throws XoneScriptException, FileNotFoundException, JSONException {
        // Parameters are validated before anything touches the adapter: nulls first, then a count
        // of 2 or 3.
        Utils.CheckNullParameters("ReadMifareClassicAsync", pParams);
        Utils.CheckIncorrectParamRange("ReadMifareClassicAsync", pParams, 2, 3);

        // fromScriptArray accepts script variables and Rhino arrays; any other value yields an
        // empty list rather than an error.
        ArrayList<Object> lstBlockList = (ArrayList<Object>) fromScriptArray(pParams[0]);

        // Node name is taken as text whatever type the script passed.
        String sCallBackNode = StringUtils.SafeToString(pParams[1]);
        MifareKeyMap mifareKeyMap = null;
        // Keys are only loaded when a third argument exists; getMifareKeys throws on an empty path
        // or a missing file, so a bad keys file fails before reader mode starts.
        if (pParams.length > 2)
            mifareKeyMap = getMifareKeys("ReadMifareClassicAsync", StringUtils.SafeToString(pParams[2], null));

        // API 19 and later use reader mode; older levels store the request in preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is for Ndef devices (KitKat)
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // Reader mode is bound to the last edit view, which must be an Activity; the callback
            // receives the block list and keys and listens for NFC-A and NFC-B tags.
            getUnsafeNfcAdapter("ReadMifareClassicAsync").enableReaderMode((Activity) currentActivity, new ReadMifareClassicCallback(context, sCallBackNode, lstBlockList, mifareKeyMap), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            StringBuilder builder = new StringBuilder();
            // Joins blocks with ";", for example [0,1,4] becomes "0;1;4"; an empty list stores "".
            for (int aux = 0; aux < lstBlockList.size(); aux++) {
                if (builder.length() > 0)
                    builder.append(";");
                builder.append(StringUtils.SafeToString(lstBlockList.get(aux)));
            }

            // Marks the pending request as a Classic operation; the unqualified setValue is the
            // same static method as the qualified calls below.
            setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
            XoneNFCRuntime.setValue(getContext(), BLOCKS_TAG, builder.toString());
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            // "0" marks this stored request as a read.
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "0");

            // Save mapping so that it can later be invoked back from within XoneNFCDriverActivity
            if (mifareKeyMap != null)
                setValue(getContext(), MIFARE_KEYS, mifareKeyMap.toJsonString());
        }

        // Returns the instance so script calls can be chained.
        return this;
    }

    /**
     * Description.
     * This method reads a page from an ultralight tag.
     * Prototype: ReadMifareUltralightAsync( Page, CallbackNode )
     * Example: ReadMifareUltralightAsync(0, "NfcCallbackEvent")
     *
     * @param pParams the page to read and the node raised once data is read
     */
    @ScriptAllowed
    public XoneNFCRuntime readMifareUltralightAsync(Object... pParams) {
        // Exactly two parameters: page and callback node.
        Utils.CheckNullParameters("ReadMifareUltralightAsync", pParams);
        Utils.CheckIncorrectParamCount("ReadMifareUltralightAsync", pParams, 2);

        // Converted with NumberUtils.SafeToInt, so the page may come from the script as number or
        // text.
        int nPageList = NumberUtils.SafeToInt(pParams[0]);
        String sCallBackNode = StringUtils.SafeToString(pParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is for Ndef devices (KitKat)
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // Reader-mode callback receives only the single page number.
            getUnsafeNfcAdapter("ReadMifareUltralightAsync").enableReaderMode((Activity) currentActivity, new ReadMifareUltralightCallback(context, sCallBackNode, nPageList), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            XoneNFCRuntime.setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            // Stores the page as text, for example 4 becomes "4", in the same key Classic reads
            // use for block lists.
            XoneNFCRuntime.setValue(getContext(), BLOCKS_TAG, String.valueOf(nPageList));
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

        return this;
    }

    /**
     * Description.
     * This method reads an NDEF formatted message from tag
     * Prototype: ReadNdefMessageAsync( NodeCallback )
     * Example: ReadNdefMessageAsync("ReadCallback")
     *
     * @param pParams the node to callback once tag is read
     */
    @ScriptAllowed
    public XoneNFCRuntime readNdefMessageAsync(Object... pParams) {
        // The API check comes before parameter validation, so devices below API 10 get
        // UnsupportedOperationException even for malformed calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new UnsupportedOperationException("ReadNdefMessageAsync" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.GINGERBREAD_MR1);

        Utils.CheckNullParameters("ReadNdefMessageAsync", pParams);
        Utils.CheckIncorrectParamCount("ReadNdefMessageAsync", pParams, 1);

        // The only parameter is the callback node name.
        String sCallBackNode = StringUtils.SafeToString(pParams[0]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // Same reader-mode setup as the other reads, with a callback that only needs the node
            // name.
            getUnsafeNfcAdapter("ReadNdefMessageAsync").enableReaderMode((Activity) currentActivity, new ReadNdefMessageCallback(context, sCallBackNode), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            XoneNFCRuntime.setValue(getContext(), NFC_TYPE, Ndef.class.getName());
            // No block or data keys are written for an NDEF read; type, node and the read marker
            // describe the whole request.
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

        return this;
    }

    /**
     * Description. Writes data to a Mifare Classic tag using a list of blocks as reference.
     * Prototype: WriteMifareClassicAsync( WriteBlocks, WriteData, CallbackNode, [ KeysFile ] )
     * Example: WriteMifareClassicAsync([1,2], ["info to write", "additional info"], "WriteCallback", "./keysfile.txt")
     *
     * @param pParams the blocks to write, the data for each block, the node raised once the data
     *                has been written and optionally the keys file containing the keys to access the tag
     */
    @SuppressWarnings("unchecked")
    @ScriptAllowed
    public XoneNFCRuntime writeMifareClassicAsync(Object... pParams) throws FileNotFoundException, XoneScriptException, JSONException {
        // Writes need API 10 or later; the check comes before parameter validation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new UnsupportedOperationException("WriteMifareClassicAsync" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.GINGERBREAD_MR1);

        Utils.CheckNullParameters("WriteMifareClassicAsync", pParams);
        // Three or four parameters: blocks, data, node and optionally the keys file.
        Utils.CheckIncorrectParamRange("WriteMifareClassicAsync", pParams, 3, 4);

        // Both lists go through fromScriptArray, so a non-array argument silently becomes an empty
        // list.
        ArrayList<Object> lstBlockList = (ArrayList<Object>) fromScriptArray(pParams[0]);
        ArrayList<Object> lstData = (ArrayList<Object>) fromScriptArray(pParams[1]);
        String sCallBackNode = StringUtils.SafeToString(pParams[2]);
        MifareKeyMap mifareKeyMap = null;
        // Keys file is optional, as in the read; when given it must resolve to an existing file.
        if (pParams.length > 3)
            mifareKeyMap = getMifareKeys("WriteMifareClassicAsync", StringUtils.SafeToString(pParams[3], null));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is for Ndef devices (KitKat)
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // Unlike the read callbacks, write callbacks get the edit view itself rather than the
            // runtime's context.
            getUnsafeNfcAdapter("WriteMifareClassicAsync").enableReaderMode((Activity) currentActivity, new WriteMifareClassicCallback(currentActivity, sCallBackNode, lstBlockList, lstData, mifareKeyMap), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            StringBuilder builder = new StringBuilder();
            // Same ";" joining as readMifareClassicAsync, e.g. [1,2] becomes "1;2".
            for (int aux = 0; aux < lstBlockList.size(); aux++) {
                if (builder.length() > 0)
                    builder.append(";");
                builder.append(StringUtils.SafeToString(lstBlockList.get(aux)));
            }
            // The data list is walked by block count: extra data entries are dropped and missing
            // ones become "", e.g. blocks [1,2,3] with data ["a"] store data.0="a", data.1="" and
            // data.2="".
            for (int aux = 0; aux < lstBlockList.size(); aux++) {
                if (lstData.size() > aux)
                    XoneNFCRuntime.setValue(getContext(), DATA_TAG, StringUtils.SafeToString(lstData.get(aux)), aux);
                else
                    XoneNFCRuntime.setValue(getContext(), DATA_TAG, "", aux);
            }

            XoneNFCRuntime.setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
            XoneNFCRuntime.setValue(getContext(), BLOCKS_TAG, builder.toString());
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            // "1" marks this stored request as a write.
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "1");

            // Keys are stored only when supplied, so a keys map from an earlier request stays
            // until overwritten or cleared.
            if (mifareKeyMap != null)
                setValue(getContext(), MIFARE_KEYS, mifareKeyMap.toJsonString());
        }

        return this;
    }

    /**
     * Description.
     * This method writes a list of texts to a mifare ultralight chip.
     * Prototype: WriteMifareUltralightAsync( WriteData, CallbackNode )
     * Example: WriteMifareUltralightAsync(["1","2","3","4"], "WriteCallback")
     *
     * @param pParams the data list to write and the node raised once the data has been written
     */
    @ScriptAllowed
    public XoneNFCRuntime writeMifareUltralightAsync(Object... pParams) throws XoneScriptException {
        // Requires API 10 or later, checked before parameters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new UnsupportedOperationException("WriteMifareUltralightAsync" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.GINGERBREAD_MR1);

        Utils.CheckNullParameters("WriteMifareUltralightAsync", pParams);
        // Exactly two parameters: the list of texts and the node.
        Utils.CheckIncorrectParamCount("WriteMifareUltralightAsync", pParams, 2);

        @SuppressWarnings("unchecked")
        ArrayList<Object> lstData = (ArrayList<Object>) fromScriptArray(pParams[0]);
        String sCallBackNode = StringUtils.SafeToString(pParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is for Ndef devices (KitKat)
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // The callback receives the raw data list; page layout is left to it.
            getUnsafeNfcAdapter("WriteMifareUltralightAsync").enableReaderMode((Activity) currentActivity, new WriteMifareUltralightCallback(currentActivity, sCallBackNode, lstData), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            for (int aux = 0; aux < lstData.size(); aux++) {
                // A null or empty entry is stored as "", so every position keeps its index.
                String text = StringUtils.SafeToString(lstData.get(aux));
                if (TextUtils.isEmpty(text))
                    text = "";
                // Entries go to data.0, data.1 and so on, e.g. ["1","2"] writes data.0="1" and
                // data.1="2"; only indices below the list size are written, and higher indices
                // from earlier requests stay until cleared.
                XoneNFCRuntime.setValue(getContext(), DATA_TAG, text, aux);
            }

            // No block key is stored for Ultralight writes; positions come only from the data
            // indices.
            XoneNFCRuntime.setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "1");
        }

        return this;
    }

    /**
     * Description.
     * This method writes an NDEF formatted message into an RFID tag
     * Prototype: WriteNdefMessageAsync( sMessage, NodeCallback )
     * Example: WriteNdefMessageAsync("Hello World :)", "WriteCallback")
     *
     * @param pParams the message to write and the callback node when the tag is written
     */
    @ScriptAllowed
    public XoneNFCRuntime writeNdefMessageAsync(Object... pParams) {
        // Requires API 10 or later, checked before parameters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new UnsupportedOperationException("WriteNdefMessageAsync" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.GINGERBREAD_MR1);

        Utils.CheckNullParameters("WriteNdefMessageAsync", pParams);
        Utils.CheckIncorrectParamCount("WriteNdefMessageAsync", pParams, 2);

        // Both parameters are converted to text, so a number message such as 42 is written as
        // "42".
        String sMessage = StringUtils.SafeToString(pParams[0]);
        String sCallBackNode = StringUtils.SafeToString(pParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This is for Ndef devices (KitKat)
            IXoneActivity currentActivity = (IXoneActivity) getApp().getLastEditView();
            // The callback carries the message text and the node name to raise.
            getUnsafeNfcAdapter("WriteNdefMessageAsync").enableReaderMode((Activity) currentActivity, new WriteNdefMessageCallback(currentActivity, sCallBackNode, sMessage), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
        } else {
            // ICS compatibility
            XoneNFCRuntime.setValue(getContext(), NFC_TYPE, NdefMessage.class.getName());
            // Stored under the bare DATA_TAG key, not an indexed one.
            XoneNFCRuntime.setValue(getContext(), DATA_TAG, sMessage);
            XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "1");
        }

        return this;
    }

    /**
     * Description.
     * This method writes an NDEF formatable message into an RFID tag
     * Prototype: WriteNdefFormatableAsync( sMessage, NodeCallback )
     * Example: WriteNdefFormatableAsync("Hello World :)", "WriteCallback")
     *
     * @param pParams the message to write and the callback node when the tag is written
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public XoneNFCRuntime writeNdefFormatableAsync(Object... pParams) {
        // Requires API 10 or later, checked before parameters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
            throw new UnsupportedOperationException("WriteNdefFormatableAsync" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.GINGERBREAD_MR1);

        Utils.CheckNullParameters("WriteNdefFormatableAsync", pParams);
        Utils.CheckIncorrectParamCount("WriteNdefFormatableAsync", pParams, 2);

        // This method has no reader-mode branch: on every API level the request is stored in
        // preferences only.
        XoneNFCRuntime.setValue(getContext(), NFC_TYPE, NdefFormatable.class.getName());
        XoneNFCRuntime.setValue(getContext(), DATA_TAG, StringUtils.SafeToString(pParams[0]));
        XoneNFCRuntime.setValue(getContext(), CALLBACK_NODE_TAG, StringUtils.SafeToString(pParams[1]));
        XoneNFCRuntime.setValue(getContext(), NFC_WRITE_CHECK, "1");

        return this;
    }

    /**
     * Description.
     * Sets a callback function that will be called when a tag is discovered
     * Prototype: SetOnTagDiscoveredCallback( function callback )
     * Example: SetOnTagDiscoveredCallback(function(tag) { [...] })
     *
     * @param pParams the callback function to be called when a tag is discovered
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public XoneNFCRuntime setOnTagDiscoveredCallback(Object... pParams) {
        // Reader mode exists only from API 19, so older levels are rejected outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            throw new UnsupportedOperationException("SetOnTagDiscoveredCallback" + "(): Unsupported method on Android API levels below " + Build.VERSION_CODES.KITKAT);

        Utils.CheckNullParameters("SetOnTagDiscoveredCallback", pParams);
        Utils.CheckIncorrectParamCount("SetOnTagDiscoveredCallback", pParams, 1);

        // The argument is cast to a Rhino Function; any other type fails here with
        // ClassCastException.
        final Function jsCallback = (Function) pParams[0];
        // Reader mode needs a live activity, so the last edit view must exist and not be
        // destroyed.
        final IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
        if (lastEditView == null)
            throw new IllegalStateException("SetOnTagDiscoveredCallback" + "(): An edit view must be visible in order to use this method");

        if (lastEditView.isDestroyedCompat())
            throw new IllegalStateException("SetOnTagDiscoveredCallback" + "(): An edit view must be visible in order to use this method, but the last edit view is destroyed");

        // self is captured now, so later tag callbacks run with the object current at
        // registration, not at discovery.
        final IXoneObject selfObject = getSelfObject();
        // Takes the adapter directly rather than through getUnsafeNfcAdapter, so the feature and
        // enabled checks are not applied here.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Bundle extras = new Bundle();
        // A callback enables reader mode; a null callback turns reader mode off for the edit view.
        if (jsCallback != null) {
            // Listens for every reader technology flag, including barcode, unlike the tag read and
            // write methods, which use only NFC-A and NFC-B.
            nfcAdapter.enableReaderMode((Activity) lastEditView, new NfcAdapter.ReaderCallback() {

                @Override
                public void onTagDiscovered(Tag tag) {
                    try {
                        // Each discovered tag is wrapped in a fresh NfcTagScriptWrapper before it
                        // reaches the script.
                        NfcTagScriptWrapper tagWrapper = new NfcTagScriptWrapper(context, appData, tag);
                        invokeCallback(jsCallback, selfObject, tagWrapper);
                    } catch (Exception e) {
                        // Failures inside the script callback are routed to the edit view's error
                        // handler instead of escaping the NFC callback.
                        lastEditView.handleError(e);
                    }
                }

            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE, extras);
        } else
            nfcAdapter.disableReaderMode((Activity) lastEditView);

        return this;
    }

    /**
     * Description.
     * Invokes Android Beam with a provisioning NDEF message
     *
     * @param pParams The params to provision MDM with
     * @return self
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.M)
    public XoneNFCRuntime installMdm(Object... pParams) throws IOException, JSONException {
        // Exactly one parameter, which must be a JavaScript object with the provisioning fields.
        Utils.CheckNullParameters("InstallMdm", pParams);
        Utils.CheckIncorrectParamCount("InstallMdm", pParams, 1);

        if (!(pParams[0] instanceof NativeObject))
            throw new IllegalArgumentException("InstallMdm" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");

        NativeObject nativeObj = (NativeObject) pParams[0];
        final FragmentActivity lastEditView = getApp().getLastEditView();
        // The adapter must be present and enabled before the payload is built.
        NfcAdapter nfcAdapter = getUnsafeNfcAdapter("InstallMdm");

        // Crear y enviar el NDEF mensaje con BEAM
        NdefMessage ndefMessage = getMdmNdefMessage("InstallMdm", nativeObj);
        // Registers the provisioning message for Beam on the edit view, then asks the system to
        // start Beam; a false return becomes an IOException.
        nfcAdapter.setNdefPushMessage(ndefMessage, lastEditView);
        if (!nfcAdapter.invokeBeam(lastEditView))
            throw new IOException("InstallMdm" + "(): Cannot invoke Android Beam!");

        return this;
    }

    /**
     * Description.
     * Generates a QR code image that contains MDM NFC provisioning properties
     *
     * @param pParams The params to provision MDM with and the targetFile to write the QR code image to
     * @return self
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.M)
    public XoneNFCRuntime generateMdmQrCode(Object... pParams) throws Exception {
        // Same single-object contract as InstallMdm, plus a targetFile field in that object.
        Utils.CheckNullParameters("GenerateMdmQrCode", pParams);
        Utils.CheckIncorrectParamCount("GenerateMdmQrCode", pParams, 1);

        if (!(pParams[0] instanceof NativeObject))
            throw new IllegalArgumentException("GenerateMdmQrCode" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");

        NativeObject nativeObj = (NativeObject) pParams[0];
        // targetFile is read from the same object as the provisioning fields; null or empty aborts
        // before any validation of those fields.
        String sTargetFile = RhinoUtils.SafeGetString(nativeObj, "targetFile", null);
        if (TextUtils.isEmpty(sTargetFile))
            throw new IllegalArgumentException("GenerateMdmQrCode" + "(): Empty target file");

        IXoneAndroidApp app = getApp();
        // Resolves the target relative to the app's execution path.
        File outputFile = Utils.getFile(app.getAppName(), app.getExecutionPath(), sTargetFile, false, 1);

        IXoneObjectFactory factory = (IXoneObjectFactory) app;
        String sContent = unescapeSlashes(getMdmJson("GenerateMdmQrCode", nativeObj));

        //Generar QRCode
        IRuntimeObject barcodeGenerator = factory.CreateObject("BarcodeGenerator");
        barcodeGenerator.Invoke("SetType", 0, new Object[]{"qrcode"});
        barcodeGenerator.Invoke("SetResolution", 0, new Object[]{"640", "480"});
        barcodeGenerator.Invoke("SetDestinationFile", 0, new Object[]{outputFile.getAbsolutePath()});
        barcodeGenerator.Invoke("Generate", 0, new Object[]{sContent});

        return this;
    }

    /**
     * Description.
     * Writes a provisioning NDEF Message into an NFC tag
     *
     * @param pParams The properties necessary to provision an NFC tag
     * @return self
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.M)
    public XoneNFCRuntime writeMdmTag(Object... pParams) throws IOException, JSONException {
        // One JavaScript object, validated the same way as InstallMdm.
        Utils.CheckNullParameters("WriteMdmTag", pParams);
        Utils.CheckIncorrectParamCount("WriteMdmTag", pParams, 1);

        if (!(pParams[0] instanceof NativeObject))
            throw new IllegalArgumentException("WriteMdmTag" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");

        NativeObject nativeObj = (NativeObject) pParams[0];
        final FragmentActivity lastEditView = getApp().getLastEditView();
        NfcAdapter nfcAdapter = getUnsafeNfcAdapter("WriteMdmTag");

        // The message is built and validated before reader mode starts, so invalid input never
        // arms the reader.
        NdefMessage ndefMessage = getMdmNdefMessage("WriteMdmTag", nativeObj);

        // Only NFC-A tags are listened for, with platform sounds disabled; the callback receives
        // the ready message to write.
        nfcAdapter.enableReaderMode(lastEditView, new WriteMdmTagCallback(lastEditView, ndefMessage), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null);
        return this;
    }

    /**
     * Description.
     * Enables application read from DNIe
     *
     * @param pParams The parameters to configure the DNIe reading
     * @return self
     */
    @ScriptAllowed
    public XoneNFCRuntime enableDnieReader(Object... pParams) throws InvocationTargetException, IllegalAccessException {
        // Count is checked before the API level, so a wrong count fails even on old devices.
        Utils.CheckNullParameters("EnableDnieReader", pParams);
        Utils.CheckIncorrectParamCount("EnableDnieReader", pParams, 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            throw new UnsupportedOperationException("EnableDnieReader" + "(): Method not available on Android versions lower than 4.4.X (KitKat)");

        // Loads the optional module before reading parameters, so a missing module is reported
        // before any parameter problem.
        initDnieManager();

        // Read parameters
        NativeObject params = (NativeObject) pParams[0];
        Function onDnieRead = RhinoUtils.SafeGetFunction(params, "onDnieRead");
        Function onDnieReadError = RhinoUtils.SafeGetFunction(params, "onDnieReadError");
        // onProgressUpdated and pin are optional and are passed on as null when absent; the
        // boolean flags default to false.
        Function onProgressUpdated = RhinoUtils.SafeGetFunction(params, "onProgressUpdated");
        String canNumber = RhinoUtils.SafeGetString(params, "canNumber", null);
        boolean readProfileData = RhinoUtils.SafeGetBoolean(params, "readProfileData", false);
        boolean readUserImage = RhinoUtils.SafeGetBoolean(params, "readUserImage", false);
        boolean readSignatureImage = RhinoUtils.SafeGetBoolean(params, "readSignatureImage", false);
        boolean readAuthenticationCertificate = RhinoUtils.SafeGetBoolean(params, "readAuthenticationCertificate", false);
        boolean readSignatureCertificate = RhinoUtils.SafeGetBoolean(params, "readSignatureCertificate", false);
        String pin = RhinoUtils.SafeGetString(params, "pin", null);

        // Validate parameters
        if (onDnieRead == null)
            throw new IllegalArgumentException("EnableDnieReader" + "(): onDnieRead callback function not set");
        if (onDnieReadError == null)
            throw new IllegalArgumentException("EnableDnieReader" + "(): onDnieReadError callback function not set");
        if (TextUtils.isEmpty(canNumber))
            throw new IllegalArgumentException("EnableDnieReader" + "(): canNumber not set");

        // The module is bound to the current edit view, which must exist.
        FragmentActivity activity = getApp().getLastEditView();
        if (activity == null)
            throw new IllegalStateException("EnableDnieReader" + "(): Application must be in foreground to use this method");

        // Called only for its checks: it throws if NFC is missing or disabled; the adapter itself
        // is not used.
        getUnsafeNfcAdapter("EnableDnieReader");

        // Invoke method
        invokeEnableDnieReader(activity, getSelfObject(), onDnieRead, onDnieReadError, onProgressUpdated, canNumber, readProfileData, readUserImage, readSignatureImage, readAuthenticationCertificate, readSignatureCertificate, pin);
        return this;
    }

    /**
     * Description.
     * Disables reading from DNIe
     *
     * @param pParams Not used
     * @return self
     */
    @ScriptAllowed
    public XoneNFCRuntime disableDnieReader(Object... pParams) throws InvocationTargetException, IllegalAccessException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            throw new UnsupportedOperationException("DisableDnieReader" + "(): Method not available on Android versions lower than 4.4.X (KitKat)");

        // Initialisation is repeated here so disabling works even if this instance never enabled
        // the reader.
        initDnieManager();
        invokeDisableDnieReader();
        return this;
    }
    //endregion

    /**
     * Description:
     * Returns a Java ArrayList containing the values inside a JavaScript array
     *
     * @param oVariable the JavaScript array to get values from
     * @return the ArrayList containing the values inside the JavaScript array
     * @throws XoneScriptException
     */
    @NonNull
    private ArrayList<?> fromScriptArray(Object oVariable) throws XoneScriptException {
        // Always returns a new list; callers cast it to ArrayList<Object>.
        ArrayList<Object> retArray = new ArrayList<Object>();

        // Script variables contribute their contents vector; a null vector yields an empty list.
        if (oVariable instanceof IVariable) {
            Vector<Object> vReturnValues = ((IVariable) oVariable).GetContents();
            if (vReturnValues != null)
                retArray.addAll(vReturnValues);
            return retArray;
        }

        // Rhino's NativeArray implements java.util.List, so addAll copies its elements; any other
        // input yields an empty list without error.
        if (oVariable instanceof NativeArray)
            retArray.addAll((NativeArray) oVariable);
        return retArray;
    }

    /**
     * Clears all the pending Mifare Classic read/write operations
     *
     * @return boolean indicating if all pending operations were cleared
     */
    @ScriptAllowed
    public boolean clearAllPendingOperations() {
        // Clears the whole preferences file, so stored types, blocks, data, nodes and Mifare keys
        // all disappear at once.
        SharedPreferences prefs = getContext().getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (prefs == null)
            return true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        // Returns true in both branches; there is no failure result.
        return true;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean isAvailable() {
        // Uses API 9 as its threshold, while getSafeNfcAdapter uses API 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return false;
        // Reports hardware presence only; the adapter may still be disabled.
        return NfcAdapter.getDefaultAdapter((Context) getApp()) != null;
    }

    /**
     * Check whether NFC is enabled
     * @return To check whether NFC is enabled
     */
    @ScriptAllowed
    public boolean isEnabled() {
        // Never throws: an old API level, missing adapter or disabled adapter all give false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return false;

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter((Context) getApp());
        if (nfcAdapter == null)
            return false;
        return nfcAdapter.isEnabled();
    }

    /**
     * Creates an NdefMessage given a text message
     *
     * @param sMessage The message to write
     * @return The NdefMessage created
     */
    @NonNull
    public static NdefMessage getTextNdefMessage(String sMessage) throws UnsupportedEncodingException {
        // Builds an NFC Forum Text record payload: a status byte holding the language code length
        // with the high bit clear (UTF-8), the code "en", then the message; message bytes use the
        // default charset, UTF-8 on Android. For "Hi" the payload is [2,'e','n','H','i'], five
        // bytes.
        byte[] messageBytes = sMessage.getBytes();
        byte[] textBytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            textBytes = "en".getBytes(StandardCharsets.US_ASCII);
        else
            textBytes = "en".getBytes("US-ASCII");

        // Status byte value equals the language code length, 2 for "en".
        int statusByte = textBytes.length;
        int messageLength = messageBytes.length;
        // Buffer size is 1 + 2 + message length, e.g. 5 for "Hi".
        byte[] data = new byte[1 + statusByte + messageLength];
        data[0] = (byte) textBytes.length;
        System.arraycopy(textBytes, 0, data, 1, statusByte);
        System.arraycopy(messageBytes, 0, data, 1 + statusByte, messageLength);
        // Well-known Text type with an empty id; the result holds a single record.
        NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
        return new NdefMessage(new NdefRecord[]{ndefRecord});
    }

    @TargetApi(23)
    @NonNull
    private NdefMessage getMdmNdefMessage(String methodName, NativeObject nativeObj) throws JSONException, IOException {
        // Rejects API 21 and below; on API 22 and later the payload is built.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException(methodName + "(): Unsupported Android version");

        IXoneApp application = getAppData();

        // The script object is converted to JSON so all fields are read with one set of helpers,
        // using null or false when absent.
        JSONObject jsonObject = RhinoUtils.toJsonObject(nativeObj);
        String sDownloadUrl = JsonUtils.SafeGetString(jsonObject, "downloadUrl", null); // Debe ser una URL (http/https)
        // mdmExecutablePath is resolved against the app path, so a relative path points inside the
        // app's storage.
        String sMdmExecutablePath = Utils.getAbsolutePath(application.getApplicationName(), application.getAppPath(), JsonUtils.SafeGetString(jsonObject, "mdmExecutablePath", null), false, 1);
        String sFileChecksum = JsonUtils.SafeGetString(jsonObject, "fileChecksum", null);
        String sWifiSsid = JsonUtils.SafeGetString(jsonObject, "wifiSsid", null);
        String sWifiPassword = JsonUtils.SafeGetString(jsonObject, "wifiPassword", null);
        String sWifiSecurityType = JsonUtils.SafeGetString(jsonObject, "wifiSecurityType", null);
        boolean bIsWifiSsidHidden = JsonUtils.SafeGetBoolean(jsonObject, "isWifiSsidHidden", false);
        boolean bSkipEncryption = JsonUtils.SafeGetBoolean(jsonObject, "skipEncryption", false);
        String sServerSource = JsonUtils.SafeGetString(jsonObject, "serverSource", null);
        String sWsTransportUrl = JsonUtils.SafeGetString(jsonObject, "wsTransportUrl", null);
        boolean bKioskMode = JsonUtils.SafeGetBoolean(jsonObject, "kioskMode", false);
        String sKioskUrl = JsonUtils.SafeGetString(jsonObject, "kioskUrl", null);

        // Validar parámetros
        if (TextUtils.isEmpty(sDownloadUrl))
            throw new IllegalArgumentException(methodName + "(): Download URL is empty");
        // URLUtil.isNetworkUrl accepts only http and https URLs.
        if (!URLUtil.isNetworkUrl(sDownloadUrl))
            throw new IllegalArgumentException(methodName + "(): Invalid URL");
        if (TextUtils.isEmpty(sMdmExecutablePath))
            throw new IllegalArgumentException(methodName + "(): MDM executable path is empty");
        File mdmExecutable = new File(sMdmExecutablePath);
        // The APK must exist locally, because its package name and receivers are read from this
        // file below.
        if (!mdmExecutable.exists() || !mdmExecutable.isFile())
            throw new FileNotFoundException(methodName + "(): MDM executable not found on path " + mdmExecutable.getAbsolutePath());
        if (TextUtils.isEmpty(sFileChecksum))
            throw new IllegalArgumentException(methodName + "(): File checksum is empty");

        // Preparar parámetros
        if (TextUtils.isEmpty(sWifiSsid))
            throw new IllegalArgumentException(methodName + "(): WiFi SSID is empty");
        // SSID is normalised into double quotes, e.g. example-wifi becomes "example-wifi".
        String sWifiSsidParsed = prepareSsid(sWifiSsid);
        if (TextUtils.isEmpty(sWifiPassword))
            throw new IllegalArgumentException(methodName + "(): WiFi password is empty");
        if (TextUtils.isEmpty(sWifiSecurityType))
            throw new IllegalArgumentException(methodName + "(): WiFi security type is empty");

        // Uppercasing makes the value case-insensitive: "wpa" is accepted and written as "WPA";
        // only NONE, WEP and WPA pass.
        String sWifiSecurityTypeParsed = sWifiSecurityType.toUpperCase();
        if ((sWifiSecurityTypeParsed.compareTo("NONE") != 0) && (sWifiSecurityTypeParsed.compareTo("WEP") != 0) && (sWifiSecurityTypeParsed.compareTo("WPA") != 0))
            throw new IllegalArgumentException(methodName + "(): Unknown WiFi security " + sWifiSecurityTypeParsed);

        // Kiosk mode needs only a kiosk URL; otherwise both server source and transport URL are
        // required.
        if (bKioskMode) {
            if (TextUtils.isEmpty(sKioskUrl))
                throw new IllegalArgumentException(methodName + "(): Kiosk URL is empty");
        } else if (TextUtils.isEmpty(sServerSource))
            throw new IllegalArgumentException(methodName + "(): Server source is empty");
        else if (TextUtils.isEmpty(sWsTransportUrl))
            throw new IllegalArgumentException(methodName + "(): Websocket transport URL is empty");

        // Obtener el nombre del paquete administrador y buscar el device admin receiver
        PackageInfo packageInfo = getContext().getPackageManager().getPackageArchiveInfo(sMdmExecutablePath, PackageManager.GET_RECEIVERS);
        if (packageInfo == null)
            throw new IllegalStateException(methodName + "(): Cannot obtain info from APK file " + sMdmExecutablePath);

        String sMdmPackageName = packageInfo.packageName;
        String sAdminReceiverName = findDeviceAdminReceiver(packageInfo);

        Properties properties = new Properties();
        properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", sMdmPackageName);
        // flattenToShortString abbreviates a receiver inside its own package, e.g. package
        // com.example.mdm with receiver com.example.mdm.Admin becomes "com.example.mdm/.Admin".
        properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", new ComponentName(sMdmPackageName, sAdminReceiverName).flattenToShortString());
        // The provisioning local time is the sender's clock in milliseconds when the payload is
        // built.
        properties.setProperty("android.app.extra.PROVISIONING_LOCAL_TIME", String.valueOf(System.currentTimeMillis()));
        properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", sDownloadUrl);
        properties.setProperty("android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", sFileChecksum);
        properties.setProperty("android.app.extra.PROVISIONING_WIFI_SSID", sWifiSsidParsed);
        properties.setProperty("android.app.extra.PROVISIONING_WIFI_PASSWORD", sWifiPassword);
        properties.setProperty("android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", sWifiSecurityTypeParsed);
        properties.setProperty("android.app.extra.PROVISIONING_WIFI_HIDDEN", String.valueOf(bIsWifiSsidHidden));
        properties.setProperty("android.app.extra.PROVISIONING_SKIP_ENCRYPTION", String.valueOf(bSkipEncryption));

        // kioskMode is stored as a boolean; URL fields are Base64-encoded before entering the
        // bundle.
        HashMap<String, Object> adminExtras = new HashMap<String, Object>();
        adminExtras.put("kioskMode", bKioskMode);
        if (bKioskMode)
            adminExtras.put("kioskUrl", toBase64(sKioskUrl));
        else {
            adminExtras.put("source", toBase64(sServerSource));
            adminExtras.put("wsTransportUrl", toBase64(sWsTransportUrl));
        }
        // The extras become one nested properties text stored under a single key.
        addAdminExtras(properties, adminExtras);
        // store serialises all properties into the byte payload of the record.
        byte[] aPropertiesData = store(properties);

        // The record's MIME type is the one Android's managed provisioning flow expects for NFC
        // provisioning.
        return new NdefMessage(NdefRecord.createMime("application/com.android.managedprovisioning", aPropertiesData));
    }

    @TargetApi(23)
    @NonNull
    private JSONObject getMdmJson(String methodName, NativeObject nativeObj) throws JSONException, IOException {
        // Same checks and same fields as getMdmNdefMessage; only the output differs, a JSONObject
        // rather than properties bytes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            throw new UnsupportedOperationException(methodName + "(): Unsupported Android version");

        IXoneApp application = getAppData();

        JSONObject jsonObject = RhinoUtils.toJsonObject(nativeObj);
        String sDownloadUrl = JsonUtils.SafeGetString(jsonObject, "downloadUrl", null); // Debe ser una URL (http/https)
        String sMdmExecutablePath = Utils.getAbsolutePath(application.getApplicationName(), application.getAppPath(), JsonUtils.SafeGetString(jsonObject, "mdmExecutablePath", null), false, 1);
        String sFileChecksum = JsonUtils.SafeGetString(jsonObject, "fileChecksum", null);
        String sWifiSsid = JsonUtils.SafeGetString(jsonObject, "wifiSsid", null);
        String sWifiPassword = JsonUtils.SafeGetString(jsonObject, "wifiPassword", null);
        String sWifiSecurityType = JsonUtils.SafeGetString(jsonObject, "wifiSecurityType", null);
        boolean bIsWifiSsidHidden = JsonUtils.SafeGetBoolean(jsonObject, "isWifiSsidHidden", false);
        boolean bSkipEncryption = JsonUtils.SafeGetBoolean(jsonObject, "skipEncryption", false);
        String sServerSource = JsonUtils.SafeGetString(jsonObject, "serverSource", null);
        String sWsTransportUrl = JsonUtils.SafeGetString(jsonObject, "wsTransportUrl", null);
        boolean bKioskMode = JsonUtils.SafeGetBoolean(jsonObject, "kioskMode", false);
        String sKioskUrl = JsonUtils.SafeGetString(jsonObject, "kioskUrl", null);

        // Validar parámetros
        if (TextUtils.isEmpty(sDownloadUrl))
            throw new IllegalArgumentException(methodName + "(): Download URL is empty");
        if (!URLUtil.isNetworkUrl(sDownloadUrl))
            throw new IllegalArgumentException(methodName + "(): Invalid URL");
        if (TextUtils.isEmpty(sMdmExecutablePath))
            throw new IllegalArgumentException(methodName + "(): MDM executable path is empty");
        File mdmExecutable = new File(sMdmExecutablePath);
        if (!mdmExecutable.exists() || !mdmExecutable.isFile())
            throw new FileNotFoundException(methodName + "(): MDM executable not found on path " + mdmExecutable.getAbsolutePath());
        if (TextUtils.isEmpty(sFileChecksum))
            throw new IllegalArgumentException(methodName + "(): File checksum is empty");

        // Preparar parámetros
        if (TextUtils.isEmpty(sWifiSsid))
            throw new IllegalArgumentException(methodName + "(): WiFi SSID is empty");
        String sWifiSsidParsed = prepareSsid(sWifiSsid);
        if (TextUtils.isEmpty(sWifiPassword))
            throw new IllegalArgumentException(methodName + "(): WiFi password is empty");
        if (TextUtils.isEmpty(sWifiSecurityType))
            throw new IllegalArgumentException(methodName + "(): WiFi security type is empty");

        String sWifiSecurityTypeParsed = sWifiSecurityType.toUpperCase();
        if ((sWifiSecurityTypeParsed.compareTo("NONE") != 0) && (sWifiSecurityTypeParsed.compareTo("WEP") != 0) && (sWifiSecurityTypeParsed.compareTo("WPA") != 0))
            throw new IllegalArgumentException(methodName + "(): Unknown WiFi security " + sWifiSecurityTypeParsed);

        if (bKioskMode) {
            if (TextUtils.isEmpty(sKioskUrl))
                throw new IllegalArgumentException(methodName + "(): Kiosk URL is empty");
        } else if (TextUtils.isEmpty(sServerSource))
            throw new IllegalArgumentException(methodName + "(): Server source is empty");
        else if (TextUtils.isEmpty(sWsTransportUrl))
            throw new IllegalArgumentException(methodName + "(): Websocket transport URL is empty");

        // Obtener el nombre del paquete administrador y buscar el device admin receiver
        PackageInfo packageInfo = getContext().getPackageManager().getPackageArchiveInfo(sMdmExecutablePath, PackageManager.GET_RECEIVERS);
        if (packageInfo == null)
            throw new IllegalStateException(methodName + "(): Cannot obtain info from APK file " + sMdmExecutablePath);

        String sMdmPackageName = packageInfo.packageName;
        String sAdminReceiverName = findDeviceAdminReceiver(packageInfo);

        // Values are written as strings, including the booleans ("true"/"false") and the time.
        JSONObject properties = new JSONObject();
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME", sMdmPackageName);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME", new ComponentName(sMdmPackageName, sAdminReceiverName).flattenToShortString());
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_LOCAL_TIME", String.valueOf(System.currentTimeMillis()));
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION", sDownloadUrl);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM", sFileChecksum);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_WIFI_SSID", sWifiSsidParsed);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_WIFI_PASSWORD", sWifiPassword);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_WIFI_SECURITY_TYPE", sWifiSecurityTypeParsed);
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_WIFI_HIDDEN", String.valueOf(bIsWifiSsidHidden));
        JsonUtils.SafePutString(properties, "android.app.extra.PROVISIONING_SKIP_ENCRYPTION", String.valueOf(bSkipEncryption));

        HashMap<String, Object> adminExtras = new HashMap<String, Object>();
        adminExtras.put("kioskMode", bKioskMode);
        if (bKioskMode)
            adminExtras.put("kioskUrl", toBase64(sKioskUrl));
        else {
            adminExtras.put("source", toBase64(sServerSource));
            adminExtras.put("wsTransportUrl", toBase64(sWsTransportUrl));
        }

        // Extras are nested as a JSON object rather than as properties text.
        addAdminExtras(properties, adminExtras);
        return properties;
    }

    /**
     * Finds the device admin receiver given a package's info
     *
     * @param packageInfo the package's info
     * @return the name of the device admin receiver
     * @throws IllegalArgumentException if the package has no device admin receiver
     */
    @NonNull
    private String findDeviceAdminReceiver(@NonNull PackageInfo packageInfo) {
        // A package with no receivers cannot be a device policy controller, so this throws.
        if (packageInfo.receivers == null)
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        if (packageInfo.receivers.length <= 0)
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        // Returns the first receiver protected by BIND_DEVICE_ADMIN; if none matches, the method
        // throws after the loop.
        for (ActivityInfo activityInfo : packageInfo.receivers) {
            if (!TextUtils.isEmpty(activityInfo.permission) && (activityInfo.permission.compareTo("android.permission.BIND_DEVICE_ADMIN") == 0))
                return activityInfo.name;
        }
        throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
    }

    /**
     * Prepares the wifi ssid surrounding it with the proper quotes
     *
     * @param ssid the original ssid
     * @return the prepared ssid
     */
    @NonNull
    private String prepareSsid(@NonNull String ssid) {
        // Strips at most one leading and one trailing quote of either kind, then wraps in double
        // quotes: 'Office' and "Office" both become "Office", and an unquoted Office also becomes
        // "Office".
        if (ssid.startsWith("\"") || ssid.startsWith("'"))
            ssid = ssid.substring(1);
        if (ssid.endsWith("\"") || ssid.endsWith("'"))
            ssid = ssid.substring(0, ssid.length() - 1);
        return "\"" + ssid + "\"";
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addAdminExtras(@NonNull Properties properties, @NonNull HashMap<String, Object> extras) throws IOException {
        // Values are converted to text, so kioskMode true becomes "true".
        Set<String> keySet = extras.keySet();
        Properties extrasProps = new Properties();

        for (String key : keySet)
            extrasProps.put(key, StringUtils.SafeToString(extras.get(key), null));

        StringWriter stringWriter = new StringWriter();
        // Properties.store writes the comment line, a timestamp line and escaped key=value lines
        // into the writer.
        extrasProps.store(stringWriter, "admin extras bundle");

        // The whole text becomes a single property value; store later escapes its line breaks as
        // \n, so it fits on one line.
        properties.setProperty("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", stringWriter.toString());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void addAdminExtras(@NonNull JSONObject properties, @NonNull HashMap<String, Object> extras) {
        // JSON counterpart of the overload above; values are stored as strings in a nested object.
        Set<String> keySet = extras.keySet();
        JSONObject extrasProps = new JSONObject();

        for (String key : keySet)
            JsonUtils.SafePutString(extrasProps, key, StringUtils.SafeToString(extras.get(key), null));

        JsonUtils.SafePutJsonObject(properties, "android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE", extrasProps);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private String toBase64(String sValue) {
        // UTF-8 bytes, no line wrapping, URL-safe alphabet ("-" and "_" instead of "+" and "/"),
        // padding kept: "ab" becomes "YWI=".
        return Base64.encodeToString(sValue.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
    //endregion

    private static final char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Masks to the low four bits, so toHex(0x2A) gives 'A'.
     */
    private static char toHex(int nibble) {
        return hexDigit[(nibble) & 0xF];
    }

    /**
     * Unboxes the collected bytes into a primitive array of the same length.
     */
    private static byte[] toByteArray(ArrayList<Byte> byteList) {
        byte[] aBytes = new byte[byteList.size()];
        for (int aux = 0; aux < byteList.size(); aux++)
            aBytes[aux] = byteList.get(aux);
        return aBytes;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    private static synchronized byte[] store(Properties p) {
        ArrayList<Byte> bytes = new ArrayList<Byte>();

        // First line is an empty comment, followed by the date comment.
        addAll(bytes, "#");
        addAll(bytes, sLineSeparator);
        addAll(bytes, "#" + new Date().toString());
        addAll(bytes, sLineSeparator);
        // Each entry is read as a String key and value; saveConvert escapes spaces in keys but
        // only a leading space in values.
        Enumeration<?> e = p.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) p.get(key);
            String line = saveConvert(key, true) + "=" + saveConvert(val, false);
            addAll(bytes, line);
            addAll(bytes, sLineSeparator);
        }

        // Converts the collected list into the final payload.
        return toByteArray(bytes);
    }

    /**
     * Line separator read from the system property; it is used only when store runs, after class
     * initialisation has set it.
     */
    private static final String sLineSeparator = System.getProperty("line.separator");

    /**
     * Encodes with the default charset; saveConvert has already turned non-ASCII characters into
     * escapes.
     */
    private static void addAll(ArrayList<Byte> arrayList, String sValue) {
        for (byte sub : sValue.getBytes())
            arrayList.add(sub);
    }

    /*
     * Converts unicodes to encoded &#92;uxxxx and escapes special characters
     * with a preceding slash
     */
    @NonNull
    private static String saveConvert(String theString, boolean escapeSpace) {
        final int len = theString.length();
        // Reserves twice the input length; if doubling overflows to a negative value the capacity
        // is clamped to Integer.MAX_VALUE.
        int bufLen = len * 2;
        if (bufLen < 0)
            bufLen = Integer.MAX_VALUE;
        StringBuilder outBuffer = new StringBuilder(bufLen);

        for (int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);
            // Handle common case first, selecting largest block that
            // avoids the specials below
            if ((aChar > 61) && (aChar < 127)) {
                // A backslash is doubled so the reader does not treat it as an escape.
                if (aChar == '\\') {
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                    continue;
                }
                outBuffer.append(aChar);
                continue;
            }
            switch (aChar) {
                // Spaces are escaped in keys, or at the first position of any string: key "a b"
                // becomes "a\ b", value " x" becomes "\ x", value "a b" stays.
                case ' ':
                    if ((x == 0) || escapeSpace)
                        outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                // Tab, newline, carriage return and form feed become two-character escapes, e.g. a
                // line break becomes "\n".
                case '\t':
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                case '\f':
                    outBuffer.append('\\');
                    outBuffer.append('f');
                    break;
                // Characters that delimit keys or start comments are escaped, e.g. "a=b" becomes
                // "a\=b" and "#x" becomes "\#x".
                case '=': // Fall through
                case ':': // Fall through
                case '#': // Fall through
                case '!':
                    outBuffer.append('\\');
                    outBuffer.append(aChar);
                    break;
                default:
                    if ((aChar < 0x0020) || (aChar > 0x007e)) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >> 8) & 0xF));
                        outBuffer.append(toHex((aChar >> 4) & 0xF));
                        outBuffer.append(toHex(aChar & 0xF));
                    } else
                        outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }

    /**
     * Gets a MifareKeyMap from a keysfile
     *
     * @param methodName the name of the caller method
     * @param sKeysFile the keysfile
     * @return the MifareKeyMap
     * @throws FileNotFoundException if the keysfile is not found on the expected execution path
     */
    @NonNull
    private MifareKeyMap getMifareKeys(String methodName, String sKeysFile) throws FileNotFoundException, JSONException {
        // An empty or null path is rejected before any file lookup.
        if (TextUtils.isEmpty(sKeysFile))
            throw new IllegalArgumentException(methodName + "(): sKeysFile == null");

        IXoneAndroidApp application = getApp();
        // The keys file is resolved against the app's execution path, so "./keysfile.txt" is
        // looked up there.
        File file = Utils.getFile(application.getAppName(), application.getExecutionPath(), sKeysFile, false, 1);
        if (!file.exists() || !file.isFile())
            throw new FileNotFoundException(methodName + "(): Keys file " + file.getAbsolutePath() + " not found");

        // The file's full text is parsed into a MifareKeyMap, which may throw JSONException as
        // declared.
        String keys = readFile(file);
        return new MifareKeyMap(keys);
    }

    @NonNull
    public static String readFile(File file) {
        // Kept outside the try so the finally block can close it when reading fails after opening.
        FileInputStream fileinputstream = null;
        try {
            fileinputstream = new FileInputStream(file);
            // Sizes the buffer with available() and reads once; the checks below reject a short
            // read and reject data left after it.
            byte[] data = new byte[fileinputstream.available()];
            int read = fileinputstream.read(data);
            if (read != data.length)
                throw new IOException("Error, unexpected number of bytes read");
            // One extra read must report end of file, otherwise the file was longer than the
            // buffer.
            if (fileinputstream.read() != -1)
                throw new IOException("Error, end of file not reached");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                return new String(data, StandardCharsets.UTF_8);
            else
                return new String(data, "UTF-8");
        } catch (Exception exception) {
            // Every failure, including a missing file, is rethrown as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(exception);
        } finally {
            Utils.closeSafely(fileinputstream);
        }
    }

    //region Javascript invocations
    //region Scoping
    @Nullable
    private static IXoneObject getSelfObject() {
        // Reads "self" from the global JavaScript scope; anything other than an IXoneObject,
        // including an absent value, gives null.
        Object selfObject = XOneJavascript.getGlobalScope().get("self");
        if (selfObject instanceof IXoneObject)
            return (IXoneObject) selfObject;
        return null;
    }

    private static void invokeCallback(@NonNull Function callback, @Nullable IXoneObject self, @NonNull Object... arguments) {
        // Without a global scope the callback runs as-is; otherwise "self" is swapped for the
        // call.
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null)
            XOneJavascript.run(callback, arguments);
        else {
            // Saves the current self, e.g. B, installs the captured one, e.g. A, for the callback,
            // and restores B in finally even if the callback throws.
            Object oldSelf = ScriptableObject.getProperty(globalScope, "self");
            ScriptableObject.putProperty(globalScope, "self", self);
            try {
                XOneJavascript.run(callback, arguments);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", oldSelf);
            }
        }
    }
    //endregion

    //region DNIe
    private void initDnieManager() {
        // Runs only once per instance; later calls reuse the cached manager and methods.
        if (dnieManager == null) {
            // Loads the module by class name; absence means the optional module is not in the
            // build and the call fails.
            Class<?> clazz = WrapReflection.SafeGetClass("com.pelvera.android.dniemanager.DnieManagerImplementation");
            if (clazz == null)
                throw new UnsupportedOperationException("DnieManager module is not present");

            // The manager comes from the class's static getInstance.
            dnieManager = WrapReflection.SafeStaticInvoke(clazz, "getInstance");
            if (dnieManager == null)
                throw new IllegalStateException("Could not instance DnieManager implementation");

            // Signature must match exactly: activity, self, three functions, card number, five
            // booleans and pin, in that order.
            enableDnieReader = WrapReflection.SafeGetMethod(clazz, "enableDnieReader", new Class[]{Activity.class, IXoneObject.class, Function.class, Function.class, Function.class, String.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, String.class});
            if (enableDnieReader == null)
                throw new IllegalStateException("Could not get method enableDnieReader()");

            disableDnieReader = WrapReflection.SafeGetMethod(clazz, "disableDnieReader");
            if (disableDnieReader == null)
                throw new IllegalStateException("Could not get method disableDnieReader()");
        }
    }

    private void invokeEnableDnieReader(@NonNull Activity activity, @Nullable IXoneObject self, @NonNull Function onDnieRead, @NonNull Function onDnieReadError, @NonNull Function onProgressUpdated,
                                        @NonNull String canNumber, boolean readProfileData, boolean readUserImage, boolean readSignatureImage, boolean readAuthenticationCertificate,
                                        boolean readSignatureCertificate, String pin) throws InvocationTargetException, IllegalAccessException {
        // Boolean arguments are boxed by reflection; exceptions thrown by the module arrive
        // wrapped in InvocationTargetException.
        enableDnieReader.invoke(dnieManager, activity, self, onDnieRead, onDnieReadError, onProgressUpdated, canNumber, readProfileData, readUserImage, readSignatureImage, readAuthenticationCertificate, readSignatureCertificate, pin);
    }

    private void invokeDisableDnieReader() throws InvocationTargetException, IllegalAccessException {
        // Invoked on the cached manager instance with no arguments.
        disableDnieReader.invoke(dnieManager);
    }
    //endregion

    @NonNull
    private static String unescapeSlashes(JSONObject json) {
        // A null object yields "" instead of failing.
        if (json == null)
            return "";
        return unescapeSlashes(json.toString());
    }

    @NonNull
    private static String unescapeSlashes(CharSequence text) {
        // Null or empty text yields "".
        if (TextUtils.isEmpty(text))
            return "";
        // Turns every "\/" into "/", e.g. "a\/b" becomes "a/b"; other escapes are left untouched.
        return text.toString().replace("\\/", "/");
    }
    //endregion
}
