/*
 * Exposes SMS sending to scripts as an object named SmsService, reachable through the runtime's
 * Invoke dispatch by name and as JavaScript properties built from the ScriptAllowed methods. Send
 * hands the text straight to SmsManager, or opens the messaging app when no number is given or the
 * selector is requested. SendRetry instead queues the text in SmsDatabase and starts
 * SmsSenderService, whose per-part results come back through SmsSentResult. SmsSenderService gets
 * its wait by calling GetRetryInterval on the app's reserved object named SmsService.
 */
package com.pelvera.android.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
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
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class SmsService extends BaseFunction implements IRuntimeObject {

    /**
     * Built by reflection once for the class. Each listed method becomes a JavaScript function on
     * every new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SmsService.class, ScriptAllowed.class);
    /**
     * Describes each callable's parameters for the runtime, keyed by lower-cased name to match
     * GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = createTypeInfoData();

    private final IXoneAndroidApp app;
    private final IXoneApp appData;
    /**
     * Kept per instance and starts at 30 seconds in each new instance. SetRetryInterval changes
     * it.
     */
    private long nRetryInterval = 30L;

    public SmsService(Context context, IXoneApp appData) {
        app = (IXoneAndroidApp) context.getApplicationContext();
        this.appData = appData;
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a JavaScript function builds a fresh instance for the same app, so
        // that instance's retry interval starts again at 30.
        return new SmsService((Context) app, this.appData);
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> list = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("SetRetryInterval", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("interval", RuntimeParameterType.RTTI_PARAM_LONG, false);
        list.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetRetryInterval", RuntimeTypeInfoType.RTTI_FUNCTION);
        list.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Send", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("phone", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("text", RuntimeParameterType.RTTI_PARAM_STRING, false);
        // showSelector is the only parameter flagged true here, which matches send accepting
        // either two or three arguments.
        typeInfo.AddParam("showSelector", RuntimeParameterType.RTTI_PARAM_BOOLEAN, true);
        list.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SendRetry", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("phone", RuntimeParameterType.RTTI_PARAM_STRING, false);
        typeInfo.AddParam("text", RuntimeParameterType.RTTI_PARAM_STRING, false);
        list.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("DeleteUnsentSms", RuntimeTypeInfoType.RTTI_FUNCTION);
        list.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return list;
    }

    private void addJavascriptFunctions() {
        /* Expose ScriptAllowed annotated methods as callable JavaScript properties */
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            BaseFunction befunc = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Passes the arguments to invokeJsMethod with this instance as the target, so
                    // JavaScript calls reach the same methods and state as Invoke does.
                    return RuntimeObjectTools.invokeJsMethod(SmsService.this, method, args);
                }
            };
            // Properties take the Java method names, so JavaScript uses names such as sendRetry,
            // while Invoke accepts any casing.
            ScriptableObject.putProperty(this, method.getName(), befunc);
        }
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // Lookup is case-insensitive, and an unknown name returns null instead of throwing.
        String szName = name.toLowerCase();
        if (m_lstTypeInfoList.containsKey(szName)) {
            return m_lstTypeInfoList.get(szName);
        } else {
            return null;
        }
    }

    @Override
    public Object Invoke(String name, int flags, Object[] args) {
        // Names are compared lower-cased, so SEND and send both match. Any other name reaches the
        // IllegalArgumentException below.
        String functionName = name.toLowerCase(Locale.US);
        if (functionName.equals("setretryinterval")) {
            return setRetryInterval(args);
        } else if (functionName.equals("getretryinterval")) {
            return getRetryInterval();
        } else if (functionName.equals("send")) {
            return send(args);
        } else if (functionName.equals("sendretry")) {
            return sendRetry(args);
        } else if (functionName.equals("deleteunsentsms")) {
            return deleteUnsentSms();
        }
        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        return null;
    }

    @ScriptAllowed
    public boolean setRetryInterval(Object... args) {
        final String functionName = "SetRetryInterval";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);
        // A value SafeToLong cannot convert falls back to 30 seconds.
        nRetryInterval = NumberUtils.SafeToLong(args[0], 30L);

        return true;
    }

    @ScriptAllowed
    public long getRetryInterval() {
        return nRetryInterval;
    }

    @ScriptAllowed
    public int send(Object... args) {
        final String functionName = "Send";

        Utils.CheckNullParameters(functionName, args);

        // Phone and text are read before any count check, so send needs at least two arguments.
        String phone = StringUtils.SafeToString(args[0]);
        String text = StringUtils.SafeToString(args[1]);
        boolean bForceSelector = false;

        if (args.length == 3) {
            // Only a string equal to true, ignoring case, turns the selector on. Any other value
            // leaves it off.
            bForceSelector = Boolean.parseBoolean(StringUtils.SafeToString(args[2]));
        }

        // An empty phone also opens the messaging app, because SmsManager needs a destination.
        if (TextUtils.isEmpty(phone) || bForceSelector == true) {
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            smsIntent.putExtra("sms_body", text);

            if (!TextUtils.isEmpty(phone)) {
                smsIntent.putExtra("address", phone);
            }

            smsIntent.setType("vnd.android-dir/mms-sms");

            // Tries the current activity, then the last edit view, then the main entry. The first
            // one that is not null opens the app, and 1 is returned.
            Activity activity = app.getCurrentActivity();
            if (activity != null) {
                activity.startActivity(smsIntent);
                return 1;
            }

            FragmentActivity fragmentActivity = app.getLastEditView();
            if (fragmentActivity != null) {
                fragmentActivity.startActivity(smsIntent);
                return 1;
            }

            IMainEntry mainEntry = app.getMainEntry();
            if (mainEntry != null) {
                mainEntry.startActivity(smsIntent);
                return 1;
            }

            // Reached only when all three candidates are null.
            throw new IllegalStateException(String.format("%s(): Cannot find suitable activity to send SMS", functionName));
        } else {
            SmsManager smsManager = SmsManager.getDefault();
            // Sent immediately with no sent or delivery intents, so this path has no queue, no
            // retry and no report of failure.
            if (smsManager.divideMessage(text).size() <= 1) {
                smsManager.sendTextMessage(phone, null, text, null, null);
                return 1;
            } else {
                ArrayList<String> parts = smsManager.divideMessage(text);
                int nParts = parts.size();
                Utils.DebugLog("XoneAndroidFramework", "Sending long SMS in " + nParts + " parts");
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
                // Returns the part count: for example, 3 when divideMessage yields three parts. A
                // single-part send returns 1.
                return nParts;
            }
        }
    }

    @ScriptAllowed
    public int sendRetry(Object... args) {
        final String functionName = "SendRetry";
        Utils.CheckNullParameters(functionName, args);
        // SendRetry requires exactly two arguments.
        Utils.CheckIncorrectParamCount(functionName, args, 2);

        String phone = StringUtils.SafeToString(args[0]);
        String text = StringUtils.SafeToString(args[1]);

        SmsDatabase smsDb = SmsDatabase.getInstance(this.app);
        smsDb.addNewSms(phone, text);
        // A wait of 0 makes the service send at once instead of after the retry interval. The
        // returned 0 says nothing about delivery, which happens later.
        SmsSenderService.start(this.app, false,0);

        return 0;
    }

    @ScriptAllowed
    public int deleteUnsentSms() {
        SmsDatabase smsDb = SmsDatabase.getInstance(this.app);
        // Returns the count of removed queued or failed rows. Messages with parts in flight are
        // kept.
        return smsDb.deleteUnsentSms();
    }

    @Override
    public String getName() {
        return "SmsService";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

}
