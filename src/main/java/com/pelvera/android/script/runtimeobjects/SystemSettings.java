/*
 * Exposes device settings and several device services to the app's scripting engines as a single
 * object named SystemSettings, usable from Rhino JavaScript and from the VBS-style runtime.
 * JavaScript calls the annotated public methods through function properties added to each
 * instance. The VBS side resolves names through the static type-info table and then calls Invoke,
 * which routes property reads and writes to GetProperty and SetProperty and method names to the
 * same public methods. Properties named after the public constants of Settings.Global
 * (Settings.System before API 17) read and write the matching setting, while the two GMT
 * properties are computed from the default time zone. The static tables are built once at class
 * load and shared by all instances; the result and finished flags are per instance and link
 * isPasswordSecured to its broadcast receiver.
 */
package com.pelvera.android.script.runtimeobjects;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instacart.library.truetime.TrueTime;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.exceptions.PropertyNotFoundException;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utils.XOne;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends BaseFunction so Rhino can treat an instance both as a callable and as a property bag,
 * and overrides get and put so that settings names reach the system settings store before the
 * ordinary Rhino slots are searched.
 */
@ScriptAllowed
@SuppressWarnings("unused")
public class SystemSettings extends BaseFunction implements IRuntimeObject {

    /**
     * Serves as both the class name and the object name, and prefixes every "not implemented"
     * error message.
     */
    private static final String NAME = "SystemSettings";

    /**
     * Collected once by reflection; addJavascriptFunctions turns each entry into a JavaScript
     * function. This list also holds methods that Invoke does not dispatch, such as
     * getDeclaredPermissions, so those are reachable from JavaScript only.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SystemSettings.class, ScriptAllowed.class);
    /**
     * Keys keep the case they were registered with: settings constant names as declared, function
     * names in lower case. GetTypeInfo falls back to a case-insensitive scan.
     */
    private static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

    /**
     * Maps a settings constant's field name, for example AIRPLANE_MODE_ON, to its Field. Reading
     * that static field gives the key string used with the settings content resolver.
     */
    private static HashMap<String, Field> publicFields;
    /**
     * Matched case-sensitively in GetProperty, unlike the lower-cased method names in Invoke.
     */
    private static final String PROPERTY_GMT_OFFSET = "GMT_OFFSET";
    private static final String PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME = "GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME";

    /**
     * May be null, in which case getScope returns null.
     */
    private final IScriptRuntime scriptRuntime;
    /**
     * Holds the application context, so an instance never keeps an Activity alive.
     */
    private final Context context;

    /**
     * The receiver writes this before it writes the volatile bFinished. Under the Java memory
     * model, a thread that sees bFinished as true also sees this value.
     */
    private boolean bResult;
    /**
     * Volatile because the receiver sets it on the thread that delivers the broadcast, while
     * isPasswordSecured polls it from the calling thread.
     */
    private volatile boolean bFinished;
    /**
     * Only its first action string is used, as the prefix of the unique per-call action built in
     * isPasswordSecured.
     */
    private final IntentFilter intentFilter = new IntentFilter("target_message_result_action");
    /**
     * One receiver per instance. It is registered again on each isPasswordSecured call and
     * unregisters itself after its first broadcast.
     */
    private final SystemSettingsBroadcastReceiver receiver = new SystemSettingsBroadcastReceiver(this);
    /**
     * One-shot receiver for the reply to the isPasswordSecured broadcast. It copies the boolean
     * "result" extra into the owning instance and then releases that instance's wait loop.
     */
    private static class SystemSettingsBroadcastReceiver extends BroadcastReceiver {

        private final SystemSettings systemSettings;

        public SystemSettingsBroadcastReceiver(SystemSettings systemSettings) {
            this.systemSettings = systemSettings;
        }

        @Override
        public void onReceive(@NonNull Context context, @Nullable Intent intent) {
            // A reply without an intent or without extras leaves the result at the false value
            // reset before sending. The finally block still ends the wait.
            try {
                if(intent != null) {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null) {
                        // Bundle.getBoolean yields false when the "result" key is absent.
                        boolean bSuccess = bundle.getBoolean("result");
                        systemSettings.setResult(bSuccess);
                    }
                }
            }
            finally {
                // Unregistering here makes each registration answer exactly one broadcast.
                // setFinished must come after setResult so that the polling loop never sees
                // finished with a stale result.
                context.unregisterReceiver(this);
                systemSettings.setFinished(true);
            }
        }
    }

    /**
     * Millisecond lengths used by the calendar helpers: 1000 per second, 60000 per minute, 3600000
     * per hour and 86400000 per day.
     */
    private static final double msPerSecond = 1000.0;
    private static final double msPerMinute = 60.0 * msPerSecond;
    private static final double msPerHour = 60.0 * msPerMinute;
    private static final double msPerDay = 24.0 * msPerHour;

    /**
     * Unit counts in seconds, minutes and hours. SecondsPerDay works out to 86400 and
     * SecondsPerHour to 3600.
     */
    private static final double SecondsPerMinute = 60.0;
    private static final double MinutesPerDay = 24.0* SecondsPerMinute;
    private static final double MinutesPerHour = 60.0;

    private static final double SecondsPerDay = 24.0 * MinutesPerHour * SecondsPerMinute;
    private static final double SecondsPerHour = MinutesPerHour * SecondsPerMinute;

    private static final double HoursPerDay = 24.0;

    /**
     * Keeps the application context and installs the JavaScript functions on this instance. getApp
     * later casts this same context, so the Application object must implement IXoneAndroidApp.
     */
    public SystemSettings(@NonNull Context context, @Nullable IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;

        addJavascriptFunctions();
    }

    /**
     * Calling the object from JavaScript ignores the arguments and returns a new instance with the
     * same context and runtime.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new SystemSettings(getContext(), scriptRuntime);
    }

    @NonNull
    private android.content.Context getContext() {
        return context;
    }

    @NonNull
    private String getPackageName() {
        return getContext().getPackageName();
    }

    @NonNull
    private android.content.pm.PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Casts the application context; this throws ClassCastException if the Application does not
     * implement IXoneAndroidApp.
     */
    @NonNull
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext();
    }

    private android.content.ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * ScriptableObject.putProperty lands in this class's put override. SetProperty finds no
     * settings field for a method name and throws PropertyNotFoundException, so put falls back to
     * super.put and stores the function in an ordinary slot. get later finds it through the same
     * fallback. A method whose name equaled a settings constant would instead be treated as a
     * settings write.
     */
    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0)
            return;

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, final Object[] args) {
                    // The anonymous function captures this instance, so each instance's JavaScript
                    // functions run against its own context and flags.
                    return RuntimeObjectTools.invokeJsMethod(SystemSettings.this, method, args);
                }
            });
        }
    }

    static {
        // Static initializers run in textual order, so the field initializers above are already
        // done when this runs, once per class load.
        initTypeInfoData();
    }

    /**
     * Fills the shared tables: one property entry per public settings constant, the two GMT
     * properties, and the function entries used by the VBS runtime.
     */
    private static void initTypeInfoData() {
        publicFields = new HashMap<>();
        lstTypeInfoList = new Hashtable<>();

        Field[]  fields;
        // Settings.Global was added in API 17 (JELLY_BEAN_MR1). GetProperty and SetProperty make
        // the same version choice, so the names registered here match the store they use.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            fields = android.provider.Settings.System.class.getFields();
        else
            fields = android.provider.Settings.Global.class.getFields();

        for (final Field field : fields) {
            final String fieldName = field.getName();
            publicFields.put(fieldName, field);

            // Each settings constant becomes a property with no parameters.
            XoneVBSTypeInfoHolder valueTypeInfo = new XoneVBSTypeInfoHolder(fieldName, RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(valueTypeInfo.getName(), valueTypeInfo);
        }

        XoneVBSTypeInfoHolder gmtOffsetTypeInfo = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(gmtOffsetTypeInfo.getName(), gmtOffsetTypeInfo);

        XoneVBSTypeInfoHolder gmtOffsetWithDaylightSavingTypeInfo = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(gmtOffsetWithDaylightSavingTypeInfo.getName(), gmtOffsetWithDaylightSavingTypeInfo);

        // Function names are registered in lower case to match the strings in Invoke's switch.
        XoneVBSTypeInfoHolder ispasswordsecuredTypeInfo = new XoneVBSTypeInfoHolder("ispasswordsecured", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(ispasswordsecuredTypeInfo.getName(), ispasswordsecuredTypeInfo);

        XoneVBSTypeInfoHolder getbrightnessTypeInfo = new XoneVBSTypeInfoHolder("getbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(getbrightnessTypeInfo.getName(), getbrightnessTypeInfo);

        XoneVBSTypeInfoHolder setbrightnessTypeInfo = new XoneVBSTypeInfoHolder("setbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        setbrightnessTypeInfo.AddParam("brightness", RuntimeParameterType.RTTI_PARAM_INT, false);
        lstTypeInfoList.put(setbrightnessTypeInfo.getName(), setbrightnessTypeInfo);

        XoneVBSTypeInfoHolder setbrightnessmodeTypeInfo = new XoneVBSTypeInfoHolder("setbrightnessmode", RuntimeTypeInfoType.RTTI_FUNCTION);
        setbrightnessmodeTypeInfo.AddParam("brightnessmode", RuntimeParameterType.RTTI_PARAM_INT, false);
        lstTypeInfoList.put(setbrightnessmodeTypeInfo.getName(), setbrightnessmodeTypeInfo);

        XoneVBSTypeInfoHolder gethardwareidsTypeInfo = new XoneVBSTypeInfoHolder("gethardwareids", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(gethardwareidsTypeInfo.getName(), gethardwareidsTypeInfo);

        XoneVBSTypeInfoHolder addpinshortcutTypeInfo = new XoneVBSTypeInfoHolder("addpinshortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
        addpinshortcutTypeInfo.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstTypeInfoList.put(addpinshortcutTypeInfo.getName(), addpinshortcutTypeInfo);

        XoneVBSTypeInfoHolder getnetworktimeTypeInfo = new XoneVBSTypeInfoHolder("getnetworktime", RuntimeTypeInfoType.RTTI_FUNCTION);
        getnetworktimeTypeInfo.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstTypeInfoList.put(getnetworktimeTypeInfo.getName(), getnetworktimeTypeInfo);

        XoneVBSTypeInfoHolder ispermissiongrantedTypeInfo = new XoneVBSTypeInfoHolder("ispermissiongranted", RuntimeTypeInfoType.RTTI_FUNCTION);
        ispermissiongrantedTypeInfo.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstTypeInfoList.put(ispermissiongrantedTypeInfo.getName(), ispermissiongrantedTypeInfo);

        XoneVBSTypeInfoHolder ignoringbatteryTypeInfo = new XoneVBSTypeInfoHolder("isignoringbatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        ignoringbatteryTypeInfo.AddParam("packageName", RuntimeParameterType.RTTI_PARAM_STRING, true);
        lstTypeInfoList.put(ignoringbatteryTypeInfo.getName(), ignoringbatteryTypeInfo);

        XoneVBSTypeInfoHolder requestIgnoreTypeInfo = new XoneVBSTypeInfoHolder("requestignorebatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(requestIgnoreTypeInfo.getName(), requestIgnoreTypeInfo);

        XoneVBSTypeInfoHolder mergeJavascriptCacheTypeInfo = new XoneVBSTypeInfoHolder("mergejavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(mergeJavascriptCacheTypeInfo.getName(), mergeJavascriptCacheTypeInfo);

        XoneVBSTypeInfoHolder clearJavascriptCacheTypeInfo = new XoneVBSTypeInfoHolder("clearjavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(clearJavascriptCacheTypeInfo.getName(), clearJavascriptCacheTypeInfo);
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public String getDefaultMethod() {
        // This object has no default method, so null is returned.
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return scriptRuntime == null ? null : scriptRuntime.getCurrentScope();
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Tries an exact key first, then a linear case-insensitive scan that skips empty keys. For
     * example, "GetBrightness" misses the exact lookup and then matches "getbrightness". A null
     * name throws NullPointerException from Hashtable.containsKey.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        if (lstTypeInfoList.containsKey(name))
            return lstTypeInfoList.get(name);

        for (String key: lstTypeInfoList.keySet()) {
            if(TextUtils.isEmpty(key))
                continue;

            if (name.compareToIgnoreCase(key) == 0)
                return lstTypeInfoList.get(key);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String methodName, Object[] arguments) {
        // The type info is null for names not in the table; the manager is still created and given
        // the arguments.
        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(methodName, this, scriptRuntime, GetTypeInfo(methodName));
        propertyManager.setParameters(arguments);
        return  propertyManager;
    }

    @Override
    public Object Invoke(String name, int invokeType, Object[] arguments) throws IllegalAccessException, Settings.SettingNotFoundException, InterruptedException, IOException {
        // 2: property getter
        if(invokeType == 2)
            return GetProperty(name);
        // 1: property setter
        if(invokeType == 1) {
            SetProperty(name, arguments);
            return null;
        }

        // 0: method call
        if(invokeType == 0) {
            // Lower-casing with Locale.US keeps ASCII mapping in every default locale. For
            // example, "IsPasswordSecured" becomes "ispasswordsecured" even where the locale has
            // dotted and dotless i.
            switch (name.toLowerCase(Locale.US)) {
                case "ispasswordsecured":
                    return isPasswordSecured();
                case "getbrightness":
                    return getBrightness();
                case "setbrightness":
                    return setBrightness(arguments);
                case "getbrightnessmode":
                    return getBrightnessMode();
                case "setbrightnessmode":
                    return setBrightnessMode(arguments);
                case "gethardwareids":
                    return getHardwareIds();
                case "addpinshortcut":
                    return addPinShortcut(arguments);
                case "getnetworktime":
                    return getNetworkTime(arguments);
                case "ispermissiongranted":
                    return isPermissionGranted(arguments);
                case "isignoringbatteryoptimizations":
                    return isIgnoringBatteryOptimizations(arguments);
                case "requestignorebatteryoptimizations":
                    return requestIgnoreBatteryOptimizations(arguments);
                case "mergejavascriptcache":
                    return mergeJavascriptCache();
                case "clearjavascriptcache":
                    return clearJavascriptCache();
            }
        }

        // Reached for unknown method names and for any invokeType other than 0, 1 or 2.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    /**
     * Resolves a property read: a settings constant name reads that setting as a string, the two
     * GMT names compute offsets, and anything else throws PropertyNotFoundException. get relies on
     * that exception to fall back to Rhino slots.
     */
    private Object GetProperty(String name) throws IllegalAccessException {
        Field field = publicFields.get(name);
        if(field != null) {
            // The static constant's value is the settings key, so the name "AIRPLANE_MODE_ON"
            // reads the key that constant holds.
            String strKey = (String) field.get(null);
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                return android.provider.Settings.System.getString(getContentResolver(), strKey);

            // Returns the stored value as a string, or null when the key has no value.
            return android.provider.Settings.Global.getString(getContentResolver(), strKey);
        }
        else if(name.compareTo(PROPERTY_GMT_OFFSET) == 0)
            return getGmtOffset();
        else if(name.compareTo(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME) == 0) {
            // Both GMT properties are read-only; SetProperty throws for them because they have no
            // entry in publicFields.
            return getGmtOffsetWithDaylightSaving();

        }
        else
            throw new PropertyNotFoundException(getName() + ": Property " + name + " not implemented.");
    }

    /**
     * Writes one value to the setting named by a settings constant, choosing the put method by the
     * value's runtime type. Unknown names throw PropertyNotFoundException, which put catches to
     * fall back to Rhino slots.
     */
    private void SetProperty(String name, Object[] arguments) throws IllegalAccessException {
        Utils.CheckIncorrectParamCount(name, arguments, 1);

        Field field = publicFields.get(name);
        if(field != null) {
            String strKey = (String) field.get(null);
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Float, Integer and Long are stored as they are. Double is narrowed to float, so
                // 0.1 is stored as the nearest float. A String is stored as text. Any other type,
                // such as Boolean, writes nothing and raises no error. The boolean results of the
                // put calls are ignored.
                if (arguments[0] instanceof Float)
                    android.provider.Settings.System.putFloat(getContentResolver(), strKey, ((Float) arguments[0]));
                else if (arguments[0] instanceof Integer)
                    android.provider.Settings.System.putInt(getContentResolver(), strKey, ((Integer) arguments[0]));
                else if (arguments[0] instanceof Long)
                    android.provider.Settings.System.putLong(getContentResolver(), strKey, ((Long) arguments[0]));
                else if (arguments[0] instanceof Double)
                    android.provider.Settings.System.putFloat(getContentResolver(), strKey, ((Double) arguments[0]).floatValue());
                else if (arguments[0] instanceof String)
                    android.provider.Settings.System.putString(getContentResolver(), strKey, ((String) arguments[0]));

            } else {
                // The same type dispatch as above, against Settings.Global on API 17 and later.
                if (arguments[0] instanceof Float)
                    android.provider.Settings.Global.putFloat(getContentResolver(), strKey, ((Float) arguments[0]));
                else if (arguments[0] instanceof Integer)
                    android.provider.Settings.Global.putInt(getContentResolver(), strKey, ((Integer) arguments[0]));
                else if (arguments[0] instanceof Long)
                    android.provider.Settings.Global.putLong(getContentResolver(), strKey, ((Long) arguments[0]));
                else if (arguments[0] instanceof Double)
                    android.provider.Settings.Global.putFloat(getContentResolver(), strKey, ((Double) arguments[0]).floatValue());
                else if (arguments[0] instanceof String)
                    android.provider.Settings.Global.putString(getContentResolver(), strKey, ((String) arguments[0]));
            }

        }
        else
            throw new PropertyNotFoundException(getName() + ": Property " + name + " not implemented.");
    }

    /**
     * Returns the offset the default zone had 15 ms after the epoch, in hours, so the current
     * daylight saving time is not included. For example, 19800000 ms / 1000 / 60 / 60 gives 5.5.
     */
    public double getGmtOffset() {
        return TimeZone.getDefault().getOffset(15) / 1000.0 / 60.0 / 60.0;
    }

    /**
     * Computes the current offset, including daylight saving time, in hours. With a raw offset of
     * 3600000 ms and daylight time active, getLocalTime adds 7200000. The difference is then
     * -7200000, which becomes -120 minutes, then -2 hours, and the method returns 2.0.
     */
    public double getGmtOffsetWithDaylightSaving() {
        double time = (new Date()).getTime();
        // time == time is false only for NaN, which passes through unchanged.
        double ms = time == time ? time - getLocalTime(time) : time;

        ms = ms/ msPerMinute;
        ms = ms/ MinutesPerHour;

        // The sign is flipped because time minus local time is negative for zones east of UTC.
        return ms * -1;
    }

    /**
     * Rhino property reads try the settings store first.
     */
    @Override
    public Object get(String name, Scriptable start) {
        try {
            return GetProperty(name);
        }
        catch (PropertyNotFoundException ex) {
            // Names that are not settings, including the functions added by
            // addJavascriptFunctions, come from the ordinary BaseFunction slots.
            return super.get(name, start);
        }
        catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rhino property writes also go to the settings store first, wrapping each value into a
     * one-element argument array.
     */
    @Override
    public void put(String name, Scriptable start, Object value) {
        try {
            SetProperty(name, new Object[] {value});
        }
        catch (PropertyNotFoundException ex) {
            // This fallback is what stores the script functions that addJavascriptFunctions
            // installs.
            super.put(name, start, value);
        }
        catch (Exception ex) {
            // Checked failures such as IllegalAccessException are rethrown unchecked because put
            // cannot declare them.
            throw new RuntimeException(ex);
        }
    }

    //region ispasswordsecured
    @Nullable
    private DevicePolicyManager getDpm() {
        // DevicePolicyManager does not exist before API 8 (FROYO), so callers must handle null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return null;
        }

        return this.getService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Reports whether the device password is sufficient. When this app is a profile or device
     * owner, it asks DevicePolicyManager directly. Otherwise it asks an external management
     * component by broadcast and blocks until that component replies. It must not run on the main
     * thread: the reply is delivered there, so waiting on it would keep the reply from ever
     * arriving.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @ScriptAllowed
    public boolean isPasswordSecured() throws InterruptedException {
        if(XOne.isProfileOrDeviceOwner(getContext())) {
            DevicePolicyManager dpm = getDpm();
            return (dpm != null && dpm.isActivePasswordSufficient());
        }
        else {
            // Resetting both flags first makes every path that sends nothing return false.
            setFinished(false);
            setResult(false);

            if (XOne.isMdmManagedProfileOrDeviceOwnerActive(getContext())) {

                // The action is unique per call, so a late reply to an earlier call cannot satisfy
                // this one.
                String strTargetAction = intentFilter.getAction(0) + "_" + UUID.randomUUID().toString();
                // Registered before sending so that a fast reply is not missed.
                getContext().registerReceiver(receiver, new IntentFilter(strTargetAction));
                Intent i = new Intent();
                // Explicit component in another package. The "target" extra tells it which action
                // to answer on.
                i.setClassName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver");
                i.putExtra("message", "isPasswordSecured");
                i.putExtra("target", strTargetAction);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The broadcast and the wait happen only if some receiver resolves for the intent.
                // Otherwise the method returns false at once instead of waiting for a reply that
                // cannot come.
                List<ResolveInfo> lstReceivers = getContext().getPackageManager().queryBroadcastReceivers(i, 0);
                if (lstReceivers != null && lstReceivers.size() > 0) {
                    getContext().sendBroadcast(i);
                    // Polls every 100 ms until the receiver's finally block sets the finished
                    // flag. An interrupt ends the wait by throwing InterruptedException.
                    while (!getFinished())
                        Thread.sleep(100);
                }
            }
            return getResult();
        }
    }
    //endregion

    //region getbrightness/setbrightness
    @ScriptAllowed
    public double getBrightness() throws Settings.SettingNotFoundException {
        // SCREEN_BRIGHTNESS holds 0 to 255. This throws SettingNotFoundException when the setting
        // is missing.
        int value = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
        // Scales to a percentage; for example, 128 / 255 * 100 is about 50.2.
        return ((double) value / 255.0) * 100.0;
    }

    @ScriptAllowed
    public boolean setBrightness(Object... params) {
        Utils.CheckNullParameters("SetBrightness", params);
        Utils.CheckIncorrectParamCount("SetBrightness", params, 1);
        // Expects exactly one non-null argument, taken as a percentage.
        double dValue = NumberUtils.SafeToDouble(params[0]);

        // Clamps to 0..100, so -5 becomes 0 and 150 becomes 100.
        if(dValue < 0)
            dValue = 0;
        else if(dValue > 100)
            dValue = 100;

        // Maps the percentage onto 0..255, and the int cast truncates: 50 gives 127.5, stored as
        // 127, while 100 gives 255.
        double newBrightness = ((dValue / 100.0) * 255.0);
        android.content.ContentResolver cResolver = getContentResolver();

        // A true result means the write is blocked. The settings screen has been requested,
        // nothing is written and false is returned, so scripts must call again once the user has
        // granted access.
        if(doWriteSettingsPermissionCheck())
            return false;

        // Returns the platform's report of whether the value was stored.
        return android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, (int) newBrightness);
    }
    //endregion

    //region getbrightnessmode/setbrightnessmode
    @TargetApi(Build.VERSION_CODES.FROYO)
    @ScriptAllowed
    public String getBrightnessMode() throws Settings.SettingNotFoundException {
        // Maps the stored mode to "automatic" or "manual". Any other stored value throws
        // IllegalArgumentException, and a missing setting throws SettingNotFoundException.
        int mode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

        switch(mode) {
            case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC: //Automatic brightness
                return "automatic";
            case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL: //Manual brightness
                return "manual";
            default:
                throw new IllegalArgumentException("GetBrightnessMode(): Unknown brightness mode " + mode);
        }

    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @ScriptAllowed
    public boolean setBrightnessMode(Object... params) {
        Utils.CheckNullParameters("SetBrightnessMode", params);
        Utils.CheckIncorrectParamCount("SetBrightnessMode", params, 1);

        int mode;

        // Matching is case-sensitive, so "Manual" is rejected as an unknown mode.
        String strMode = StringUtils.SafeToString(params[0]);
        if(TextUtils.isEmpty(strMode))
            throw new IllegalArgumentException("SetBrightnessMode" + "(): Empty brightness mode");

        if(strMode.compareTo("manual") == 0)
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        else if(strMode.compareTo("automatic") == 0)
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        else
            throw new IllegalArgumentException("SetBrightnessMode(): Unknown brightness mode " + strMode);

        android.content.ContentResolver cResolver = getContentResolver();
        // Same blocking rule as in setBrightness: without write access, the settings screen is
        // requested and false is returned without writing.
        if(doWriteSettingsPermissionCheck())
            return false;

        return android.provider.Settings.System.putInt(cResolver, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }
    //endregion

    //region gethardwareids
    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public NativeObject getHardwareIds() {
        // Builds an object with deviceIdCount, deviceId0 through deviceId(count-1), wifiMacAddress
        // and androidId.
        NativeObject nativeObject = new NativeObject();
        String deviceId;
        TelephonyManager tManager = getService(Context.TELEPHONY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 one entry is made per phone slot, so a dual-SIM device yields deviceId0
            // and deviceId1. An entry may hold null when a slot reports no id.
            int count = tManager.getPhoneCount();
            ScriptableObject.putProperty(nativeObject, "deviceIdCount", count);

            for(int i = 0; i < count; i++) {
                deviceId = tManager.getDeviceId(i);
                ScriptableObject.putProperty(nativeObject, "deviceId" + i, deviceId);
            }
        }
        else {
            // Before API 23 only one id is available; an empty or null id gives a count of 0 and
            // no deviceId0 entry.
            deviceId = tManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId))
                ScriptableObject.putProperty(nativeObject, "deviceIdCount", 0);
            else {
                ScriptableObject.putProperty(nativeObject, "deviceIdCount", 1);
                ScriptableObject.putProperty(nativeObject, "deviceId0", deviceId);
            }
        }

        ScriptableObject.putProperty(nativeObject, "wifiMacAddress", Utils.getWifiMac(getContext()));
        ScriptableObject.putProperty(nativeObject, "androidId", Utils.getAndroidId(getContext()));

        return nativeObject;
    }
    //endregion

    //region addpinshortcut
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public Object addPinShortcut(Object... params) throws FileNotFoundException {
        // Takes one JavaScript object with id, label and icon, plus optional extras, and creates a
        // launcher shortcut that reopens the app with those extras.
        Utils.CheckNullParameters("AddPinShortcut", params);
        Utils.CheckIncorrectParamCount("AddPinShortcut", params, 1);
        NativeObject nativeObject;

        if (!(params[0] instanceof NativeObject))
            throw new IllegalArgumentException("Invalid parameter type");

        nativeObject = (NativeObject) params[0];
        String strId = RhinoUtils.SafeGetString(nativeObject, "id", null);
        String strLabel = RhinoUtils.SafeGetString(nativeObject, "label", null);
        File fl = RhinoUtils.SafeGetIconFile(getContext(), nativeObject, "icon", null);
        Bundle oIntentBundle = RhinoUtils.SafeGetNativeObjectAsBundle(nativeObject, "extras", null);

        // Arguments are validated in this order, all before the API level check, so on older
        // devices bad arguments still report their own errors first.
        if(TextUtils.isEmpty(strId))
            throw new IllegalArgumentException("AddPinShortcut" + "(): Empty id parameter");
        if(TextUtils.isEmpty(strLabel))
            throw new IllegalArgumentException("AddPinShortcut" + "(): Empty label parameter");
        if(fl == null)
            throw new IllegalArgumentException("AddPinShortcut" + "(): Empty icon parameter");

        // The icon must be an existing regular file; directories are rejected.
        if(!fl.exists())
            throw new FileNotFoundException("AddPinShortcut(): File " + fl.getAbsolutePath() + " doesn't exists");
        else if(!fl.isFile())
            throw new FileNotFoundException("AddPinShortcut(): Path " + fl.getAbsolutePath() + " is not a file");

        // Extras are optional; an empty bundle still carries the id added below.
        if(oIntentBundle == null)
            oIntentBundle = new Bundle();

        // The shortcut id is added so the launch intent carries it, replacing any "id" entry from
        // the extras.
        oIntentBundle.putSerializable("id", strId);

        // decodeFile returns null for unreadable or non-image files, which is reported as an
        // argument error.
        Bitmap bmp = BitmapFactory.decodeFile(fl.getAbsolutePath());
        if(bmp == null)
            throw new IllegalArgumentException("AddPinShortcut(): Cannot decode icon " + fl.getAbsolutePath());

        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException("AddPinShortcut" + "(): Not available on API levels below 25");

        ShortcutManager shortcutManager = getService(Context.SHORTCUT_SERVICE);
        // Pinning needs API 26 and a launcher that supports it. On API 25 only the dynamic
        // shortcut is added.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!shortcutManager.isRequestPinShortcutSupported())
                throw new UnsupportedOperationException("AddPinShortcut" + "(): Pin shortcuts not available on this launcher app");
        }

        // The label fills both the short and the long label.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), strId);
        builder.setShortLabel(strLabel);
        builder.setLongLabel(strLabel);
        builder.setIcon(Icon.createWithBitmap(bmp));
        builder.setIntent(getPinShortcutIntent(oIntentBundle));

        List<ShortcutInfo> pinShortcutInfoList = new ArrayList<>();
        pinShortcutInfoList.add(builder.build());
        // The shortcut is published as a dynamic shortcut first; a false result is reported as
        // failure before any pin request is made.
        if(!shortcutManager.addDynamicShortcuts(pinShortcutInfoList))
            throw new IllegalStateException("AddPinShortcut" + "(): Failed adding shortcut. Is the shortcut limit reached?");
        // No callback is passed, so the method returns before the user accepts or declines the
        // pin.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            shortcutManager.requestPinShortcut(pinShortcutInfoList.get(0), null);

        return null;
    }
    //endregion

    //region getnetworktime
    @ScriptAllowed
    public Scriptable getNetworkTime(Object... params) throws IOException {
        // Accepts zero or one options object and returns the current network time converted for
        // JavaScript.
        NativeObject options;

        Utils.CheckIncorrectParamRange("GetNetworkTime", params, 0, 1);
        options = Utils.SafeGetParameter(params, 0, null);

        if(!TrueTime.isInitialized()) {
            // The default server is used only when no options object is given. An options object
            // without ntpServer yields "", which throws.
            String strNtpServer = options != null ? RhinoUtils.SafeGetString(options, "ntpServer", "") : "time.google.com";
            if(TextUtils.isEmpty(strNtpServer))
                throw new IllegalArgumentException("GetNetworkTime" + "(): Empty NTP server argument");

            // TrueTime keeps its state for the whole process, so this runs only until the first
            // successful initialization; later ntpServer options have no effect.
            TrueTime builder = TrueTime.build();
            builder.withNtpHost(strNtpServer);
            // Performs a blocking NTP exchange and can throw IOException.
            builder.initialize();
        }

        return TypeConverter.toJavascript(TrueTime.now());
    }
    //endregion

    //region getdeclaredpermissions
    @ScriptAllowed
    public NativeArray getDeclaredPermissions() {
        // Lists the permissions declared by the app, as a JavaScript array.
        List<String> lstDeclaredPermissions = PermissionManager.getDeclaredPermissions(getContext());
        return new NativeArray(lstDeclaredPermissions.toArray());
    }
    //endregion

    //region getgrantedpermissions
    @ScriptAllowed
    public NativeArray getGrantedPermissions() {
        // Keeps only the declared permissions that pass the full grant check.
        List<String> lstDeclaredPermissions = PermissionManager.getDeclaredPermissions(getContext());
        List<String> lstGrantedPermissions = new ArrayList<>();

        for (String permission: lstDeclaredPermissions)
            if(PermissionManager.isPermissionGrantedFullCheck(getContext(), permission))
                lstGrantedPermissions.add(permission);

        return new NativeArray(lstGrantedPermissions.toArray());
    }
    //endregion

    //region getnotgrantedpermissions
    @ScriptAllowed
    public NativeArray getNotGrantedPermissions() {
        // The complement of getGrantedPermissions: declared permissions that fail the full check.
        List<String> lstDeclaredPermissions = PermissionManager.getDeclaredPermissions(getContext());
        List<String> lstGrantedPermissions = new ArrayList<>();

        for (String permission: lstDeclaredPermissions)
            if(!PermissionManager.isPermissionGrantedFullCheck(getContext(), permission))
                lstGrantedPermissions.add(permission);

        return new NativeArray(lstGrantedPermissions.toArray());
    }
    //endregion

    //region ispermissiongranted
    @ScriptAllowed
    public boolean isPermissionGranted(Object... params) {
        // Accepts one permission or group name, or a JavaScript array of them, expands group names
        // into member permissions, and reports whether every resulting permission is granted,
        // through arePermissionsGranted on the combined set.
        Utils.CheckIncorrectParamCount("IsPermissionGranted", params, 1);
        HashSet<String> setPermissions = new HashSet<>();
        Object firstParameter = params[0];

        android.content.pm.PackageManager packageManager = getPackageManager();

        // A single string must not be empty.
        if(firstParameter instanceof CharSequence) {
            String permission = firstParameter.toString();
            if(TextUtils.isEmpty(permission))
                throw new IllegalArgumentException("IsPermissionGranted" + "(): Empty permission argument");

            try {
                // A name the package manager knows as a permission is checked as it is.
                if(packageManager.getPermissionInfo(permission, 0) != null)
                    setPermissions.add(permission);
            }
            catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                // An unknown permission name is treated as a group name and replaced by its member
                // permissions.
                setPermissions.addAll(PermissionManager.resolvePermissionGroup(permission));
            }
        }
        else if(firstParameter instanceof NativeArray) {
            NativeArray nArray = (NativeArray) firstParameter;

            // Each array element must be a non-null CharSequence, or the error names its position.
            // Duplicates collapse in the set.
            for(int i = 0; i < nArray.size(); i++) {
                Object objPermissionName = nArray.get(i);
                if(objPermissionName == null)
                    throw new IllegalArgumentException("IsPermissionGranted" + "(): Empty permission group value found in array position: " + i);
                else if(!(objPermissionName instanceof CharSequence))
                    throw new IllegalArgumentException("IsPermissionGranted" + "(): Invalid argument of type " + objPermissionName.getClass().getSimpleName() + " found in array position: " + i);
                else {
                    String permission = objPermissionName.toString();
                    try {
                        if(packageManager.getPermissionInfo(permission, 0) != null)
                            setPermissions.add(permission);
                    }
                    catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                        setPermissions.addAll(PermissionManager.resolvePermissionGroup(permission));
                    }
                }
            }
        }
        else
            throw new IllegalArgumentException("IsPermissionGranted" + "(): Invalid argument of type " + firstParameter.getClass().getSimpleName());

        return PermissionManager.arePermissionsGranted(getContext(), setPermissions);
    }
    //endregion

    //region isignoringbatteryoptimizations/requestignorebatteryoptimizations
    @ScriptAllowed
    public boolean isIgnoringBatteryOptimizations(Object... params) {
        // An optional package name defaults to this app's package. The argument count is checked
        // before the API level, so a wrong count throws on every version.
        Utils.CheckIncorrectParamRange("IsIgnoringBatteryOptimizations", params, 0, 1);
        String packageName = (params != null && params.length > 0) ? StringUtils.SafeToString(params[0]) : getPackageName();
        // Before API 23 no battery optimization applies, so true is returned.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return getPowerManager().isIgnoringBatteryOptimizations(packageName);
    }

    @ScriptAllowed
    public boolean requestIgnoreBatteryOptimizations(Object... params) {
        Utils.CheckIncorrectParamRange("RequestIgnoreBatteryOptimizations", params, 0, 1);
        // The optional flag defaults to true when it is absent or cannot be converted.
        boolean usePermission = (params != null && params.length > 0) ? NumberUtils.SafeToBool(params[0], true) : true;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        Utils.DebugLog("XoneAndroidFramework", this.getName() + ".requestIgnoreBatteryOptimizations() has been invoked");
        // An Activity from the app is needed to start the settings screen; without a visible edit
        // view, nothing is shown and false is returned.
        Activity activity = getApp().getLastEditView();
        if(activity == null) {
            Utils.DebugLog("XoneAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }

        Intent oIntent;
        // With the flag off or the permission not granted, the general optimization list opens.
        // Otherwise the per-app request dialog for this package opens.
        if(!usePermission || !PermissionManager.isPermissionGranted((Context) getApp(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            oIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        else
            oIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));

        // true means the screen was started, not that the user agreed.
        activity.startActivity(oIntent);
        return true;
    }
    //endregion

    //region mergejavascriptcache
    @ScriptAllowed
    public boolean mergeJavascriptCache() throws IOException {
        // Returns true whenever the merge finishes without throwing.
        XOneJavascript.mergeDexFiles();
        return true;
    }
    //endregion

    //region clearjavascriptcache
    @ScriptAllowed
    public boolean clearJavascriptCache() {
        // Returns true whenever clearing finishes without throwing.
        XOneJavascript.clearAllClassCaches(getApp());
        return true;
    }
    //endregion

    //region Private methods
    @NonNull
    private PowerManager getPowerManager() {
        // Checks the type instead of relying on getService's unchecked cast, so a null or
        // unexpected service raises a NullPointerException with a clear message.
        Object objPowerManager = getService(Context.POWER_SERVICE);
        if(!(objPowerManager instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");

        return (PowerManager) objPowerManager;
    }

    /**
     * Builds the intent the pinned shortcut launches: a view action aimed at a fixed entry class
     * in this app, carrying the shortcut bundle as a nested extra.
     */
    private Intent getPinShortcutIntent(@NonNull Bundle bundle) {
        Intent oIntent = new Intent();
        // ShortcutInfo rejects an intent without an action, so one is always set.
        oIntent.setAction(Intent.ACTION_VIEW);
        // setClassName with a Context targets the class inside this app's own package.
        oIntent.setClassName(getContext(), "com.pelvera.android.framework.MainEntryMessageAlias");

        oIntent.putExtra("executeOnMessage", true);
        oIntent.putExtra("intentBundle", bundle);

        return oIntent;
    }

    /**
     * Adds the raw zone offset and the one-hour daylight saving adjustment. For example, t = 0 in
     * a zone at +3600000 ms without daylight time gives 3600000.
     */
    private static double getLocalTime(double d) {
        return  d + TimeZone.getDefault().getRawOffset() + DaylightSavingTA(d);
    }

    /**
     * Turns a year, a zero-based month and a day of month into a day count since the epoch, first
     * carrying whole years out of the month. For example, year 1999 with month 14 becomes year
     * 2000 with month 2, March.
     */
    private static double MakeDay(double year, double month, double date) {
        double y = year + Math.floor(month / 12);
        double m = month % 12;
        if (m < 0)
            m += 12;

        // Now y is year, m is month (0-origin)
        // compute gettime() value at start of y and m
        double t = TimeFromYear(y);
        // Month offsets within the year come from DayFromMonth; the year start is floored to whole
        // days.
        double monthStartDay = DayFromMonth((int) m, (int) y);
        t = Math.floor(t / msPerDay);
        return t + monthStartDay + date - 1;
    }

    /**
     * Returns the day of the year on which zero-based month m starts, using 30-day steps plus a
     * correction. For example, m = 1 gives 31, m = 2 gives 59, m = 7 gives 210 + 2 = 212 and m =
     * 11 gives 334, with one more day in leap years from March on.
     */
    private static double DayFromMonth(int m, int year) {
        int day = m * 30;
        if (m >= 7) {
            day += m / 2 - 1;
        }
        else if (m >= 2) {
            day += (m - 1)/2 - 1;
        }
        else {
            day += m;
        }

        if (m >= 2) {
            // are we in a leap year?
            if (IsLeapYear(year)) {
                day += 1;
            }
        }
        return day;
    }

    /**
     * Returns a fixed 3600000 ms when the default zone is in daylight time at t, and 0 otherwise,
     * so zones with other daylight savings amounts are still counted as one hour.
     */
    private static double DaylightSavingTA(double t) {
        // Times before the epoch are moved to an equivalent year with the same month, date and
        // time of day, so the check runs on a date after 1970.
        if (t < 0) {
            t = MakeDate(
                MakeDay(EquivalentYear(YearFromTime(t)),
                        MonthFromTime(t),
                        DateFromTime(t)),
                TimeWithinDay(t));
        }

        Date d = new Date((long) t);
        TimeZone tz = TimeZone.getDefault();

        if (tz.inDaylightTime(d))
            return msPerHour;
        else
            return 0;
    }

    /**
     * Returns the zero-based month of t. Day 0 is March 1 in a common year, so the day count is
     * shifted by 59. For example, day of year 100 in a common year gives 41; the estimate 41 / 30
     * = 1 has its start at 31, and 41 >= 31 gives 3, April.
     */
    private static int MonthFromTime(double t) {
        int year = YearFromTime(t);
        int day = (int) (Day(t) - DayFromYear(year));
        day -= 59; // day 0 is March 1st in a common year
        // After the shift, January days lie below -28 and February days lie in -28..-1.
        if (day < 0) {
            // January or February
            return day < -28 ? 0 : 1;
        }

        // are we in a leap year?
        if (IsLeapYear(year)) {
            // In leap years, shifted day 0 is February 29, and later days are moved back one so
            // the common-year month starts still apply.
            if (day == 0)
                return 1;  // February 29
            day--;
        }

        // Thirty-day steps from March can run one month ahead or behind, so each estimate is
        // checked against its month start.
        int estimate = day / 30;
        int monthStart;
        switch (estimate) {
            case 0:         return 2; // March
            case 1:         monthStart = 31; break;
            case 2:         monthStart = 61; break;
            case 3:         monthStart = 92; break;
            case 4:         monthStart = 122; break;
            case 5:         monthStart = 153; break;
            case 6:         monthStart = 184; break;
            case 7:         monthStart = 214; break;
            case 8:         monthStart = 245; break;
            case 9:         monthStart = 275; break;
            case 10:        return 11;// December
            // shouldn't happen
            default:        throw Kit.codeBug();
        }
        return day >= monthStart ? estimate + 2 : estimate + 1;
    }

    /**
     * Floors rather than truncating, so t = -1 falls on day -1, the last day before the epoch.
     */
    private static double Day(double t) {
        return Math.floor(t / msPerDay);
    }

    /**
     * Returns the 1-based day of month of t using the same March-based shift as MonthFromTime. For
     * example, shifted day 41 in a common year has month estimate 1; subtracting the start 31
     * leaves 10, and the method returns 11, April 11.
     */
    private static int DateFromTime(double t) {
        int year = YearFromTime(t);
        int day = (int) (Day(t) - DayFromYear(year));
        day -= 59;  // day 0 is March 1st in a common year
        // January and February: day of year 10 gives -49, then -21 after adding 28, then 10 after
        // adding 31, and the method returns January 11.
        if (day < 0) {
            // January or February
            day += 28;
            if (day < 0) {
                // in january: 0..30
                day += 31;
            }
            return day + 1;
        }
        // are we in a leap year?
        if (IsLeapYear(year)) {
            if (day == 0)
                return 29;
            day--;
        }
        // The estimate can be one month ahead. When subtracting monthStart goes negative, adding
        // monthDays, the length of the previous month, corrects it.
        int month = day / 30;

        // offset of the estimated month from March 1st and length of the month before it
        int monthStart = 31;
        int monthDays = 30;
        switch (month) {
            case 0:
                return day + 1;
            case 1:
                monthDays = 31;
                break;
            case 2:
                monthStart = 61;
                break;
            case 3:
                monthStart = 92;
                monthDays = 31;
                break;
            case 4:
                monthStart = 122;
                break;
            case 5:
                monthStart = 153;
                monthDays = 31;
                break;
            case 6:
                monthStart = 184;
                monthDays = 31;
                break;
            case 7:
                monthStart = 214;
                break;
            case 8:
                monthStart = 245;
                monthDays = 31;
                break;
            case 9:
                monthStart = 275;
                break;
            case 10:
                // December starts 275 days after March 1, so shifted day 300 returns 26, December
                // 26.
                return day - 275 + 1;
            default:
                throw Kit.codeBug();
        }
        // For example, estimate 9 with day 270 gives -5; adding November's 30 days gives 25, and
        // the method returns November 26.
        day -= monthStart;
        if (day < 0)
            day += monthDays;

        // day starts with 1
        day++;
        return day;
    }

    /**
     * Finds the calendar year containing t by binary search. Dividing the day count by 366 and by
     * 365 gives the lower and upper bounds; for day 400 both bounds are 1971.
     */
    private static int YearFromTime(double t) {
        double d = t / (86400.0 * 1000.0);
        // For negative t, the 366-day bound is the larger, hence the swap below.
        int yle = (int) Math.floor(d / 366) + 1970;
        int yae = (int) Math.floor(d / 365) + 1970;
        int hi;
        int lo;
        if (yae >= yle) {
            hi = yae;
            lo = yle;
        }
        else {
            hi = yle;
            lo = yae;
        }
        // Narrows the bounds until the year whose start is at or before t, with the next year
        // starting after t, is found.
        while (hi > lo)
        {
            int y = (hi + lo) / 2;
            if (TimeFromYear(y) > t)
            {
                hi = y - 1;
            }
            else
            {
                lo = y + 1;
                if (TimeFromYear(lo) > t)
                {
                    return y;
                }
            }
        }
        return lo;
    }

    /**
     * Gives the epoch millisecond at January 1 of year y.
     */
    private static double TimeFromYear(double y) {
        return DayFromYear(y) * 86400.0 * 1000.0;
    }

    /**
     * Counts days from 1970 to January 1 of year y, applying the 4, 100 and 400 year leap rules.
     * For example, 1972 gives 730 and 1973 gives 1096.
     */
    private static double DayFromYear(double y) {
        double commonYearDays = 365 * (y - 1970);
        return commonYearDays + Math.floor((y - 1969) / 4)
            - Math.floor((y - 1901) / 100)
            + Math.floor((y - 1601) / 400);
    }

    private static int EquivalentYear(int year) {
		/*
		 * Returns an equivalent year in the range [1952-2000] The returned year
		 * has the same leap-year law and the same starting week day as the
		 * original year.
		 */
        int day = (int) DayFromYear(year);
        int weekday = (day + 4) % 7; // day 0 is thursday
        // Java's % keeps the sign of the dividend, so weekdays for years before 1970 are shifted
        // back into 0..6.
        if (weekday < 0) weekday +=7;

        // Year has the same properties if:
        // (leap(year) == leap(year1)) and (week(year) == week(year1))
        // regardless 100 and 400 years rule

        if (IsLeapYear(year)) {
            // For example, 1970 starts on day 0, weekday 4 in a common year, so 1981 is returned,
            // since it also starts on a Thursday.
            switch (weekday) {
                case 0:
                    return 1984;
                case 1:
                    return 1996;
                case 2:
                    return 1980;
                case 3:
                    return 1992;
                case 4:
                    return 1976;
                case 5:
                    return 1988;
                case 6:
                    return 1972;
            }
        }
        else {
            switch (weekday) {
                case 0:
                    return 1978;
                case 1:
                    return 1973;
                case 2:
                    return 1985;
                case 3:
                    return 1986;
                case 4:
                    return 1981;
                case 5:
                    return 1971;
                case 6:
                    return 1977;
            }
        }
        // Not reached, since weekday is always in 0..6.
        throw Kit.codeBug();
    }

    private static boolean IsLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, while 2000 and 1996 are.
        return (year % 4 == 0) && (((year % 100) != 0) || ((year % 400) == 0));
    }
    //endregion

    //region private methods
    private <T> T getService(String service) {
        // The unchecked cast takes the caller's expected type, so a mismatch shows up as
        // ClassCastException where the result is assigned.
        return (T) getContext().getSystemService(service);
    }

    private boolean getResult() {
        return bResult;
    }

    private void setResult(boolean bResult) {
        this.bResult = bResult;
    }

    private boolean getFinished() {
        return bFinished;
    }

    private void setFinished(boolean bFinished) {
        this.bFinished = bFinished;
    }

    /**
     * The return value is inverted: true means writing is not allowed yet. In that case the grant
     * screen has been requested, or skipped if no activity is available.
     */
    private boolean doWriteSettingsPermissionCheck() {
        if(canWriteSettings())
            return false;

        launchEnableWriteSettings();
        return true;
    }

    /**
     * Before API 23 the write access check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite((Context) getApp());
    }

    /**
     * Opens the system screen where the user can let this app write settings, but only when an
     * edit view Activity is available to start it from; otherwise nothing happens.
     */
    private void launchEnableWriteSettings() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        Activity activity = getApp().getLastEditView();
        if (activity == null)
            return;

        Intent oIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        oIntent.setData(Uri.parse("package:" + getPackageName()));
        oIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(oIntent);
    }

    /**
     * Combines a day count and a time of day; for example, day 1 plus 1000 gives 86401000.
     */
    private static double MakeDate(double day, double time) {
        return day * msPerDay + time;
    }

    /**
     * Keeps the result in 0..86399999 even for negative times: -1000 % 86400000 is -1000, so
     * 86399000 is returned.
     */
    private static double TimeWithinDay(double t) {
        t = t % msPerDay;
        if (t < 0)
            t += msPerDay;

        return t;
    }
    //endregion
}
