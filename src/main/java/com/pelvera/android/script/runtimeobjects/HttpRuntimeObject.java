/*
 * Exposes HTTP GET and POST to scripts: calling the object as a function yields a fresh instance,
 * and each @ScriptAllowed method is published as a script property that forwards to the Java
 * method. post() and get() read their arguments into a URL, timeouts, certificate list, headers
 * and body. They then hand everything to an HttpThread and return at once. The success or error
 * Function given by the script goes along to that thread with the request.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.script.threads.HttpThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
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
import xone.interfaces.XoneScriptException;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

@SuppressWarnings("java:S110")
@ScriptAllowed
public class HttpRuntimeObject extends BaseFunction
        implements IRuntimeObject {

    public final static String METHOD_GET = "GET";
    public final static String METHOD_POST = "POST";
    /**
     * Sixty seconds in milliseconds, used for both connect and read timeouts unless the request's
     * "parameters" object overrides them.
     */
    private final static int DEFAULT_TIMEOUT = 60 * 1000;

    /**
     * Built once per class by reflection; addJavascriptFunctions turns each entry into a
     * script-callable property of every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(HttpRuntimeObject.class, ScriptAllowed.class);
    private final static String NAME = HttpRuntimeObject.class.getSimpleName();
    /**
     * Passed to each instance created by call(); nothing else in this class reads it.
     */
    private final IXoneApp appData;
    private final Context context;

    /**
     * Invoking the object itself from script acts like a constructor, returning a new instance
     * that shares the same application context and app data.
     */
    @Override
    public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope,
                       final Scriptable thisObj, final Object[] args) {
        return new HttpRuntimeObject(context, appData);
    }

    public HttpRuntimeObject(@NonNull final Context context, @Nullable final IXoneApp appData) {
        // Only the application context is kept, so getApp() can cast it to IXoneAndroidApp and
        // HttpThread receives a long-lived context.
        this.context = context.getApplicationContext();
        this.appData = appData;
        addJavascriptFunctions();
    }

    /**
     * Registers one BaseFunction per annotated method under the method's own name, so a script
     * calling obj.get(...) reaches get() with the raw script arguments via
     * RuntimeObjectTools.invokeJsMethod.
     */
    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args)
                {

                    return RuntimeObjectTools.invokeJsMethod(HttpRuntimeObject.this, method, args);
                }
            });
        }
    }

    public Object Invoke(String FunctionName, int FunctionKind,
                         Object[] FunctionArguments) throws Exception {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String FunctionName,
                                     Object[] FunctionArguments) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * Accepts either (url, success, error) or (url, request, success, error); the 3-argument form
     * sends no body and uses default timeouts.
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public void post(final Object ... params) throws JSONException, IOException, CertificateException {

        Utils.CheckNullParameters("Post", params);
        // Rejects any call with fewer than 3 or more than 4 arguments before any index below is
        // read.
        Utils.CheckIncorrectParamRange("Post", params, 3, 4);

        final String url = StringUtils.SafeToString(params[0]);
        final ArrayList<Certificate> certs = new ArrayList<>();
        Function success;
        Function error;
        String data = null;
        JSONObject headers = null;
        JSONObject jsData = null;

        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;
        boolean allowUnsafeCertificates = false;

        if (params.length == 3) {
            success = (Function) params[1];
            error = (Function) params[2];
        } else {
            final String method = "Post";
            if (params[1] instanceof CharSequence) {
                data = params[1].toString();
            } else if (params[1] instanceof  NativeObject) {
                // A script object is serialized to JSON so the same keys can be read through
                // JsonUtils; data briefly holds the whole object until "data" replaces it below.
                data = RhinoUtils.toJson(params[1], false);
                final JSONObject oParams = new JSONObject(data);
                final JSONObject joParams = JsonUtils.SafeGetJsonObject(oParams, "parameters", null);
                if (joParams != null) {

                    // "timeout" sets both values first, then the specific keys override it:
                    // {timeout:5000, readTimeout:1000} gives connect 5000 and read 1000.
                    if (joParams.has("timeout")) {
                        connectTimeout = JsonUtils.SafeGetInt(joParams, "timeout", DEFAULT_TIMEOUT);
                        readTimeout = connectTimeout;
                    }

                    if (joParams.has("connectTimeout")) {
                        connectTimeout = JsonUtils.SafeGetInt(joParams, "connectTimeout", DEFAULT_TIMEOUT);
                    }

                    if (joParams.has("readTimeout")) {
                        readTimeout = JsonUtils.SafeGetInt(joParams, "readTimeout", DEFAULT_TIMEOUT);
                    }

                    allowUnsafeCertificates = JsonUtils.SafeGetBoolean(joParams, "allowUnsafeCertificates", false);

                    // Each entry is a file path resolved against the app name and execution path;
                    // every certificate read from each file is collected into certs.
                    if (joParams.has("certificates")) {
                        JSONArray certificates = (JSONArray) joParams.get("certificates");
                        int cnt = certificates.length();
                        IXoneAndroidApp app = getApp();
                        for (int idx = 0; idx < cnt; idx++) {
                            String filePath = certificates.getString(idx);
                            certs.addAll(SslTools.getCertificates(Utils.getFile(app.getAppName(), app.getExecutionPath(),
                                    filePath, false, 5)));
                        }
                    }
                }

                headers = JsonUtils.SafeGetJsonObject(oParams, "headers");
                // An object-valued "data" goes to HttpThread as jsData, otherwise "data" is read
                // as a string into data; both are passed and HttpThread decides how to send them.
                if (JsonUtils.IsInstance(oParams, "data", JSONObject.class)) {
                    jsData = JsonUtils.SafeGetJsonObject(oParams, "data");
                } else {
                    data = JsonUtils.SafeGetString(oParams, "data");
                }


            } else if (params[1] == null) {
                throw new NullPointerException(method + "(): Empty post request parameter");
            } else {
                throw new IllegalArgumentException(method + "(): Unknown class " + params[1].getClass().getSimpleName() +
                                " type for request parameter");
            }

            // In the 4-argument form the callbacks shift one slot right; a non-Function value here
            // fails the cast with ClassCastException.
            success = (Function) params[2];
            error = (Function) params[3];
        }

        // The request runs on its own thread, so post() returns before any response and results
        // reach the script only through success or error.
        new HttpThread(context, METHOD_POST, url, allowUnsafeCertificates, certs,
                connectTimeout, readTimeout, data, headers, jsData, success, error).start();
    }

    /**
     * Same argument shapes as post(); the request value turns into a query string instead of a
     * body.
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public void get(final Object ... params) throws IOException, CertificateException {

        Utils.CheckNullParameters("get", params);
        Utils.CheckIncorrectParamRange("get", params, 3, 4);

        String url = StringUtils.SafeToString(params[0]);
        final ArrayList<Certificate> certs = new ArrayList<>();

        Function success;
        Function error;

        int connectTimeout = DEFAULT_TIMEOUT;
        int readTimeout = DEFAULT_TIMEOUT;
        boolean allowUnsafeCertificates = false;


        if (params.length == 3) {
            success = (Function) params[1];
            error = (Function) params[2];
        } else {
            final String method = "get";
            if (params[1] instanceof CharSequence) {

                String data = params[1].toString();
                if (!url.endsWith("/")) {
                    url = url + "/";
                }

                url += "?" + data;

            } else if (params[1] instanceof NativeObject) {
                final NativeObject jsonParams = (NativeObject) params[1];
                final NativeObject jsonSubParams =
                        RhinoUtils.SafeGetNativeObject(jsonParams, "parameters", null);

                final NativeObject jsonData =
                        RhinoUtils.SafeGetNativeObject(jsonParams, "data", null);

                if (jsonSubParams != null) {

                    // Unlike post(), "timeout" here excludes the specific keys: {timeout:5000,
                    // readTimeout:1000} gives 5000 for both.
                    if (jsonSubParams.containsKey("timeout")) {
                        connectTimeout = RhinoUtils.SafeGetInt(jsonSubParams, "timeout", DEFAULT_TIMEOUT);
                        readTimeout = connectTimeout;
                    } else {
                        connectTimeout = RhinoUtils.SafeGetInt(jsonSubParams, "connectTimeout", DEFAULT_TIMEOUT);
                        readTimeout = RhinoUtils.SafeGetInt(jsonSubParams, "readTimeout", DEFAULT_TIMEOUT);
                    }

                    allowUnsafeCertificates = RhinoUtils.SafeGetBoolean(jsonSubParams, "allowUnsafeCertificates", false);

                    if (jsonSubParams.containsKey("certificates")) {
                        NativeArray certificates = (NativeArray) jsonSubParams.get("certificates");
                        int cnt = certificates.size();
                        IXoneAndroidApp app = getApp();
                        for (int idx = 0; idx < cnt; idx++) {
                            String filePath = certificates.get(idx).toString();
                            certs.addAll(SslTools.getCertificates(Utils.getFile(app.getAppName(), app.getExecutionPath(),
                                    filePath, false, 5)));
                        }
                    }
                }

                // Query parameters come from "data" when present, otherwise from the whole object
                final Uri.Builder builder = Uri.parse(url).buildUpon();
                if (jsonData != null) {
                    buildGetParameters(builder, jsonData);
                } else {
                    buildGetParameters(builder, jsonParams);
                }

                url = builder.build().toString();

            } else {
                throw new IllegalArgumentException(method + "(): Unknown class " + params[1].getClass().getSimpleName() +
                        "type for request parameter");
            }

            success = (Function) params[2];
            error = (Function) params[3];
        }

        new HttpThread(context, METHOD_GET, url, allowUnsafeCertificates, certs,
                connectTimeout, readTimeout, success, error).start();
    }

    /**
     * Each entry becomes one key=value pair via toString(), with Uri.Builder percent-encoding
     * both; {q:"a b"} appends q=a%20b.
     */
    private void buildGetParameters(@NonNull final Uri.Builder builder, @NonNull final NativeObject nativeObject) {

        for (Map.Entry<Object, Object> entry : nativeObject.entrySet()) {
            builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
        }
    }

    /**
     * Relies on the application object implementing IXoneAndroidApp; otherwise the cast throws
     * ClassCastException when certificates are requested.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.context.getApplicationContext();
    }
}
