/*
 * Exposes push messaging to two script runtimes: a Rhino JavaScript runtime and a VBScript-style
 * runtime that calls Invoke by name. At construction, each method that
 * WrapReflection.SafeGetAnnotatedMethods returns for the ScriptAllowed annotation becomes a
 * JavaScript property forwarding to RuntimeObjectTools.invokeJsMethod. The other runtime reaches
 * methods through Invoke and reads parameter metadata from a static, lowercase-keyed type-info
 * table. sendMessageGcm builds a GCM data message from paired key and value arrays and sends it to
 * one device. sendUpstreamMessage sends a Firebase upstream message built from a JavaScript
 * object's fields.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.MulticastResult;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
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
public class PushMessage extends BaseFunction implements IRuntimeObject {

    private final Context context;
    private final IXoneApp appData;

    /**
     * Calling the object as a JavaScript function ignores its arguments and returns a new instance
     * that shares this one's context and appData.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new PushMessage(context, appData);
    }

    public PushMessage(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;

        // Static fields are initialised when the class loads, before any constructor runs, so
        // lstScriptAllowedMethods is already filled when this loop reads it.
        addJavascriptFunctions();
    }

    /**
     * Keys are lowercased names, so GetTypeInfo lookups ignore case; only SendMessageGCM is
     * described here.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfo();

    /**
     * Reflection runs once per class load, and every instance reuses the resulting list.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(PushMessage.class, ScriptAllowed.class);

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfo() {
        Hashtable<String, IRuntimeTypeInfo> lstInfo = new Hashtable<>();

        XoneVBSTypeInfoHolder info;

        info = new XoneVBSTypeInfoHolder("SendMessageGCM", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Parameter order matches the args indices read in sendMessageGcm; the optional sixth
        // high-priority flag that method also accepts is not declared here.
        info.AddParam("apikey", RuntimeParameterType.RTTI_PARAM_STRING, false);
        info.AddParam("pushdeviceid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        info.AddParam("retries", RuntimeParameterType.RTTI_PARAM_INT, false);
        info.AddParam("keysarray", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        info.AddParam("dataarray", RuntimeParameterType.RTTI_PARAM_ARRAY, false);
        lstInfo.put(info.getName().toLowerCase(Locale.US), info);
        return lstInfo;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for(final Method method:lstScriptAllowedMethods)
        {
            // Each property captures its own Method. The property name is the Java name as
            // written, such as "sendMessageGcm", so JavaScript lookup is case-sensitive, unlike
            // Invoke.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(PushMessage.this, method, args);
                }
            });
        }
    }

    @Override
    public String getName() {
        return PushMessage.class.getSimpleName();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        // For example, "SENDMESSAGEGCM" becomes "sendmessagegcm" and finds the entry; any unknown
        // name returns null.
        final String nameLC = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(nameLC))
            return lstTypeInfoList.get(nameLC);

        return null;
    }

    @Override
    public Object Invoke(String methodName, int dispId, Object[] args) throws IOException, JSONException {

        // dispId is ignored and only "sendmessagegcm" dispatches, so sendUpstreamMessage is
        // reachable from JavaScript alone; any other name raises IllegalArgumentException.
        final String methodNameLC = methodName.toLowerCase(Locale.US);
        if (methodNameLC.equals("sendmessagegcm"))
            return sendMessageGcm(args);

        throw new IllegalArgumentException("Method '" + methodName + "' not implemented");
    }

    @ScriptAllowed
    public static boolean sendMessageGcm(final Object... args) throws IOException, JSONException {
        Utils.CheckNullParameters("SendMessageGcm", args);
        // The range check bounds the argument count to 5 or 6; the sixth is the optional
        // high-priority flag.
        Utils.CheckIncorrectParamRange("SendMessageGcm", args, 5, 6);

        final String apiKey = StringUtils.SafeToString(args[0]);
        final String deviceId = StringUtils.SafeToString(args[1]);

        // A retry count of zero or less later selects sendNoRetry instead of send.
        int nRetries = NumberUtils.SafeToInt(args[2]);
        if (args[3] == null)
            throw new NullPointerException("keysArrayVariable == null");

        if (args[4] == null)
            throw new NullPointerException("dataArrayVariable == null");

        Vector<Object> keysParamArray;

        // Arrays may arrive as VBScript variables, whose contents are used directly, or as Rhino
        // NativeArrays converted to a Vector.
        if (args[3] instanceof XoneVBSVariable)
            keysParamArray = ((XoneVBSVariable) args[3]).GetContents();
        else if (args[3] instanceof NativeArray)
            keysParamArray = TypeConverter.toJavaVector((NativeArray) args[3]);
        else
            throw new IllegalArgumentException("SendMessageGcm" +
                    "(): keysParamArray is not an object of a recognized type");

        Vector<Object> dataParamArray;

        if (args[4] instanceof XoneVBSVariable)
            dataParamArray = ((XoneVBSVariable) args[4]).GetContents();
        else if (args[4] instanceof NativeArray)
            dataParamArray = TypeConverter.toJavaVector((NativeArray) args[4]);
        else
            throw new IllegalArgumentException("SendMessageGcm" +
                    "(): dataParamArray is not an object of a recognized type");

        boolean bHighPriority = false;
        // When the flag is present, its text is parsed with false as the fallback value.
        if (args.length > 5)
            bHighPriority = StringUtils.ParseBoolValue(args[5].toString(), false);

        final Message.Builder messageBuilder = new Message.Builder();

        int nKeysParamCount = keysParamArray.size();

        // An empty key list is rejected before anything is sent.
        if (nKeysParamCount == 0)
            throw new ArrayIndexOutOfBoundsException("SendMessageGcm" + "(): nKeysParamCount == 0");

        // The key count drives the loop, so the data array needs at least as many elements, or
        // Vector.get throws. Blank keys drop their paired value: keys ["a","","b"] with data
        // [1,2,3] yield a=1 and b=3.
        for (int index = 0; index < nKeysParamCount; index++) {
            final String key = StringUtils.SafeToString(keysParamArray.get(index));

            if (!TextUtils.isEmpty(key))
                messageBuilder.addData(key, StringUtils.SafeToString(dataParamArray.get(index)));
        }

        if(bHighPriority) { // gcm-server 1.0.2 has no priority: delay_while_idle is its urgency switch
            messageBuilder.delayWhileIdle(false);
        }else {
            messageBuilder.delayWhileIdle(true);
        }

        final Sender sender = new Sender(apiKey);
        final Message message = messageBuilder.build();

        // The multicast API is given a one-element list, so results hold one entry for this
        // device.
        final ArrayList<String> toSend = new ArrayList<>();
        toSend.add(deviceId);

        MulticastResult reponse;

        if (nRetries > 0)
            reponse = sender.send(message, toSend, nRetries);
        else
            reponse = sender.sendNoRetry(message, toSend);

        // A null response is turned into an IOException, so callers see failures only as
        // exceptions.
        if (reponse == null)
            throw new IOException(
                    "SendMessageGcm" +
                            "(): Empty result received");

        List<Result> results = reponse.getResults();

        // The whole call fails if any result carries an error code name.
        for (Result result : results) {

            String errorCodeName = result.getErrorCodeName();

            if (!TextUtils.isEmpty(errorCodeName))
                throw new IOException("SendMessageGcm" +
                        "(): Server returned error: " + errorCodeName);

        }

        // Reached only when no result carried an error code name; this method never returns false.
        return true;
    }


    /**
     * Sends through the FirebaseMessaging singleton; the three arguments are sender id, message id
     * and a JavaScript object of data fields.
     */
    @ScriptAllowed
    public static boolean sendUpstreamMessage(final Object... args) {
        Utils.CheckNullParameters("SendUpstreamMessage", args);
        Utils.CheckIncorrectParamCount("SendUpstreamMessage", args, 3);

        final String senderId = StringUtils.SafeToString(args[0], "");
        final String messageId = StringUtils.SafeToString(args[1], "");
        // The cast throws ClassCastException for anything other than a Rhino NativeObject.
        final NativeObject messageData = (NativeObject) args[2];

        // Empty ids are rejected before the Firebase instance is obtained.
        if (TextUtils.isEmpty(senderId))
            throw new IllegalArgumentException("SendUpstreamMessage" +
                    "(): Empty sender id parameter");

        if (TextUtils.isEmpty(messageId))
            throw new IllegalArgumentException("SendUpstreamMessage" +
                    "(): Empty message id parameter");

        final Set<Map.Entry<Object, Object>> dataFields = messageData.entrySet();

        final FirebaseMessaging fm = FirebaseMessaging.getInstance();

        final RemoteMessage.Builder builder = new RemoteMessage.Builder(senderId + "@gcm.googleapis.com");

        builder.setMessageId(messageId);

        for (Map.Entry<Object, Object> entry : dataFields) {
            // Both keys and values are converted with toString, so every field is sent as text.
            builder.addData(entry.getKey().toString(), entry.getValue().toString());
        }

        // FirebaseMessaging.send only queues the message, so the returned true does not confirm
        // delivery.
        fm.send(builder.build());

        return true;
    }

    /**
     * This object exposes no scope, property manager or default method, so each of these members
     * returns null.
     */
    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] args) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

}
