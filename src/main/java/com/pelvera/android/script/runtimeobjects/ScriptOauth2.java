/*
 * Lets scripts sign in through OAuth2/OpenID Connect with the AppAuth library and read the
 * resulting tokens. withOptions must run first: it stores client settings and endpoints, either as
 * given or discovered from the authority's openid-configuration document. authenticate then
 * launches the browser flow and registers a one-shot ResultsReceiver, which expects an
 * ACTION_RESULTS local broadcast wrapping the original result intent and routes it to doCompleted
 * or doCancelled. doCompleted stores the id token in SharedPreferences named after the client id
 * and prepares the request that requestToken exchanges for tokens. logout calls the end-session
 * endpoint and sets a flag so the next authenticate forces a fresh login; script callbacks run one
 * at a time on a single background thread.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.ScriptCallable;
import com.pelvera.android.script.receivers.ScriptOauth2Receiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.IntentUtils;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

/**
 * Also serves as AppAuth's token callback, so the results of requestToken arrive in
 * onTokenRequestCompleted on this same instance.
 */
@ScriptAllowed
public class ScriptOauth2 extends BaseFunction implements IRuntimeObject, AuthorizationService.TokenResponseCallback {
    private static final String TAG = "ScriptOauth2";
    /**
     * Action of the PendingIntent used when authorization finishes; ResultsReceiver matches the
     * wrapped intent's action against this and ACTION_ERROR.
     */
    public static final String ACTION_COMPLETED = "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_COMPLETED";
    public static final String ACTION_ERROR = "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_ERROR";
    /**
     * The only action ResultsReceiver accepts; the broadcast must carry AppAuth's result intent
     * under INTENT_EXTRA_WRAPPED_INTENT.
     */
    public static final String ACTION_RESULTS = "com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS";
    public static final String INTENT_EXTRA_WRAPPED_INTENT = "wrapped_intent";
    /**
     * Built once per class; each method annotated ScriptAllowed becomes a script property in
     * addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptOauth2.class, ScriptAllowed.class);
    /**
     * A single worker thread, so script callbacks run in submission order and never overlap; the
     * thread carries the TAG name.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            final Thread result = new Thread(r);
            result.setName(TAG);
            return result;
        }
    });
    /**
     * Gives each PendingIntent a random request code, so intents from successive authenticate
     * calls are normally distinct rather than updated in place.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Holds the application context rather than the caller's, so no Activity is kept alive by this
     * object.
     */
    private final Context context;
    private final IXoneApp appData;
    private final AuthorizationService authService;

    /**
     * Filled by withOptions; sClientId also names the SharedPreferences file holding the id token
     * and the pending-logout flag.
     */
    private String sClientId;
    private String sClientSecret;
    private String sScope;
    private String sResponseType;
    private String sResponseMode;

    /**
     * oauthUri and tokenUri come from the options or from discovery; endSessionUri is set only by
     * retrieveConfiguration.
     */
    private Uri authorityUri;
    private Uri oauthUri;
    private Uri tokenUri;
    private Uri redirectUri;
    private Uri endSessionUri;

    /**
     * Set by each authenticate call; a later call replaces them, so results always go to the
     * newest callbacks.
     */
    private IXoneObject selfObject;
    private Function jsOnError;
    private Function jsOnSuccess;
    /**
     * Created by doCompleted; requestToken throws until it exists.
     */
    private TokenRequest tokenExchangeRequest;

    /**
     * Runs when a script calls the object as a function or constructor, giving a new instance with
     * its own options and callbacks but the same context and app.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, final Object[] args) {
        return new ScriptOauth2(context, appData);
    }

    public ScriptOauth2(@NonNull final Context context, @Nullable final IXoneApp app) {
        this.context = context.getApplicationContext();
        appData = app;
        authService = new AuthorizationService(this.context);
        addJavascriptFunctions();
    }

    /**
     * Each wrapper passes the raw script arguments through RuntimeObjectTools.invokeJsMethod bound
     * to this instance, so scripts reach the annotated methods by their Java names.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptOauth2.this,
                            method,
                            args);
                }
            });
        }
    }

    /**
     * An exception wins over a response; on success onSuccess gets the full token response as a
     * JSON string, and if both are null nothing is called.
     */
    @Override
    public void onTokenRequestCompleted(@Nullable TokenResponse response, @Nullable AuthorizationException ex) {
        if (ex != null) {
            final String message = ex.getMessage();
            invokeCallback(jsOnError, message);
            return;
        }

        if (response != null) {
            final String jsonResponse = response.jsonSerializeString();
            invokeCallback(jsOnSuccess, jsonResponse);
            return;
        }
    }

    @ScriptAllowed
    public ScriptOauth2 withOptions(Object... args) throws Exception {
        Utils.CheckNullParameters("WithOptions",
                args);
        Utils.CheckIncorrectParamCount("WithOptions",
                args,
                1);

        final NativeObject options = (NativeObject) args[0];
        final String authorizationUrl = RhinoUtils.SafeGetString(options,
                "authority",
                null);
        final String sOauthUri = RhinoUtils.SafeGetString(options,
                "oauthUri",
                null);
        final String sTokenUri = RhinoUtils.SafeGetString(options,
                "tokenUri",
                null);

        // If only one of oauthUri and tokenUri is supplied, that value is ignored and discovery is
        // used instead.
        if (TextUtils.isEmpty(sOauthUri) || TextUtils.isEmpty(sTokenUri)) {
            if (TextUtils.isEmpty(authorizationUrl))
                throw new IllegalArgumentException(
                        "WithOptions" + "(): Missing authority url for discovery, or no token and oauth url was specified");

            authorityUri = Uri.parse(authorizationUrl);
            retrieveConfiguration();
        } else {
            oauthUri = Uri.parse(sOauthUri);
            tokenUri = Uri.parse(sTokenUri);
        }

        redirectUri = Uri.parse(RhinoUtils.SafeGetString(options,
                "redirectUri",
                null));
        sClientId = RhinoUtils.SafeGetString(options,
                "clientId",
                null);
        // Accepts the "clientID" spelling when "clientId" is absent or empty.
        if (TextUtils.isEmpty(sClientId))
            sClientId = RhinoUtils.SafeGetString(options,
                    "clientID",
                    null);
        sClientSecret = RhinoUtils.SafeGetString(options,
                "clientSecret",
                null);
        sScope = RhinoUtils.SafeGetString(options,
                "scope",
                null);
        sResponseType = RhinoUtils.SafeGetString(options,
                "responseType",
                null);

        sResponseMode = RhinoUtils.SafeGetString(options,
                "responseMode",
                null);

        return this;
    }

    /**
     * Needs withOptions first so endpoints, client id and redirect are set. Both callbacks are
     * required; the call returns at once and the outcome arrives later through ResultsReceiver and
     * invokeCallback.
     */
    @ScriptAllowed
    public ScriptOauth2 authenticate(Object... args) {
        Utils.CheckNullParameters("Authenticate",
                args);
        Utils.CheckIncorrectParamCount("Authenticate",
                args,
                1);

        final NativeObject options = (NativeObject) args[0];

        jsOnSuccess = RhinoUtils.SafeGetFunction(options,
                "onSuccess",
                null);
        jsOnError = RhinoUtils.SafeGetFunction(options,
                "onError",
                null);

        if (jsOnSuccess == null)
            throw new IllegalArgumentException("Authenticate" + "(): Missing onSuccess callback");
        if (jsOnError == null)
            throw new IllegalArgumentException("Authenticate" + "(): Missing onError callback");

        // Captured now because callbacks run later on the executor thread, where they still need
        // the script's self object.
        selfObject = getSelfObject();

        final AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                oauthUri,
                tokenUri);

        final AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                config,
                sClientId,
                sResponseType,
                redirectUri);

        authRequestBuilder.setScope(sScope);

        if (!TextUtils.isEmpty(sResponseMode))
            authRequestBuilder.setResponseMode(sResponseMode);

        // The flag is set by logout and cleared by doCompleted; prompt=login asks the server to
        // request credentials again instead of reusing its session.
        if (getPendingLogout(context,
                sClientId)) // Logout pending, force login
            authRequestBuilder.setPrompt("login");

        final AuthorizationRequest authRequest = authRequestBuilder.build();

        // Registered before the flow starts so the result broadcast cannot arrive before a
        // receiver exists; each call adds a new receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(new ResultsReceiver(this),
                new IntentFilter(ACTION_RESULTS));

        // Both outcomes target ScriptOauth2Receiver and differ only by action: ACTION_COMPLETED or
        // ACTION_ERROR.
        authService.performAuthorizationRequest(authRequest,
                getOnLoginCompletedIntent(),
                getOnLoginCancelledIntent());

        return this;
    }

    /**
     * Arguments are ignored. With a client secret the exchange uses HTTP Basic client
     * authentication, otherwise none; the result arrives asynchronously in
     * onTokenRequestCompleted.
     */
    @ScriptAllowed
    public ScriptOauth2 requestToken(Object... args) {
        if (tokenExchangeRequest == null)
            throw new IllegalArgumentException("RequestToken" + "(): Not yet authenticated");

        final ClientAuthentication auth = !TextUtils.isEmpty(sClientSecret) ?
                new ClientSecretBasic(sClientSecret) :
                NoClientAuthentication.INSTANCE;

        authService.performTokenRequest(tokenExchangeRequest,
                auth,
                this);

        return this;
    }

    /**
     * Returns {header, claims} as a script object; only the first two segments are decoded and the
     * signature segment is not read.
     */
    @ScriptAllowed
    public NativeObject parseJwt(Object... args) throws UnsupportedEncodingException, JSONException {
        Utils.CheckNullParameters("ParseJwt",
                args);
        Utils.CheckIncorrectParamCount("ParseJwt",
                args,
                1);

        final String sToken = StringUtils.SafeToString(args[0],
                null);
        if (TextUtils.isEmpty(sToken))
            throw new IllegalArgumentException("ParseJwt" + "(): Empty token parameter");

        return TypeConverter.toJavascript(parseJwtInternal(sToken));
    }

    /**
     * Needs one callback function. With no stored id token it returns "" and never calls back.
     * Otherwise it sends a blocking GET to the end-session endpoint with id_token_hint, sets the
     * pending-logout flag, runs the callback with the response body and returns that body.
     */
    @ScriptAllowed
    public String logout(Object... args) throws Exception {
        Utils.CheckNullParameters("Logout",
                args);
        Utils.CheckIncorrectParamCount("Logout",
                args,
                1);

        final Function callback = (Function) args[0];

        final AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        final String idToken = getIdToken(context,
                sClientId);

        if (TextUtils.isEmpty(idToken))
            return "";

        // Discovery needs authorityUri, so after withOptions with direct endpoints this path fails
        // inside retrieveConfiguration.
        if (endSessionUri == null) {
            retrieveConfiguration();
            if (endSessionUri == null)
                throw new IllegalStateException("Logout" + "(): End session endpoint not found");
        }

        final Uri.Builder uriBuilder = endSessionUri.buildUpon()
                .appendQueryParameter("id_token_hint", idToken);
        final Future<String> textResult = client.executeString(new AsyncHttpGet(uriBuilder.build()),
                null);
        // get() blocks the calling thread until the response arrives; a failed request throws
        // before the flag is set.
        final String result = textResult.get();

        // Only the flag changes; the stored id token stays in place.
        setPendingLogout(context,
                sClientId,
                true);

        XOneJavascript.run(callback,
                result);

        return result;
    }

    /**
     * Splits on literal dots, with the regex escaped. Example: "aaa.bbb.ccc" decodes "aaa" as
     * header and "bbb" as claims; a token without any dot throws.
     */
    @NonNull
    private static JSONObject parseJwtInternal(final String sToken) throws UnsupportedEncodingException, JSONException {
        final String[] split = sToken.split("\\.");
        if (split.length < 2)
            throw new IllegalArgumentException("Token is malformed");

        final JSONObject header = parseJwtSection(split[0]);
        final JSONObject claims = parseJwtSection(split[1]);

        final JSONObject result = new JSONObject();
        result.put("header", header);
        result.put("claims", claims);
        return result;
    }

    @TargetApi(8)
    private static JSONObject parseJwtSection(String sBase64Token) throws UnsupportedEncodingException, JSONException {
        // URL_SAFE selects the '-' and '_' alphabet that JWT segments use; each segment must
        // decode to a JSON object or JSONException is thrown.
        final byte[] decoded = Base64.decode(sBase64Token, Base64.URL_SAFE);
        final String sData = new String(decoded, "UTF-8");
        return new JSONObject(sData);
    }

    /**
     * The explicit class makes the broadcast reach ScriptOauth2Receiver only; FLAG_UPDATE_CURRENT
     * refreshes extras if a matching PendingIntent already exists.
     */
    private PendingIntent getOnLoginCompletedIntent() {
        final Intent intent = new Intent(ACTION_COMPLETED);
        intent.setClass(context, ScriptOauth2Receiver.class);
        return PendingIntent.getBroadcast(context,
                RANDOM.nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getOnLoginCancelledIntent() {
        final Intent intent = new Intent(ACTION_ERROR);
        intent.setClass(context, ScriptOauth2Receiver.class);
        return PendingIntent.getBroadcast(context,
                RANDOM.nextInt(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Yields null when the global "self" is missing or is not an IXoneObject.
     */
    @Nullable
    private IXoneObject getSelfObject() {
        final Object oSelfObject = XOneJavascript.getGlobalScope().get("self");
        return oSelfObject instanceof IXoneObject ?
                (IXoneObject) oSelfObject :
                null;
    }

    /**
     * Returns at once; the Future from submit is not kept, so the caller never learns the
     * callback's outcome. A null callback is skipped.
     */
    private void invokeCallback(@Nullable final Function callback, @NonNull Object... args) {
        if (callback == null)
            return;

        EXECUTOR.submit(new ScriptCallable(getApp(),
                selfObject,
                callback,
                args));
    }

    /**
     * Casts the application object, so it must implement IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return ((IXoneAndroidApp) context.getApplicationContext());
    }

    /**
     * Reports through the last edit view's activity when one exists, otherwise prints the stack
     * trace.
     */
    private void handleError(@NonNull final Exception e) {
        if (e == null)
            return;

        final IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        if (activity != null)
            activity.handleError(e);
        else
            e.printStackTrace();
    }

    /**
     * Keeps a strong reference to its ScriptOauth2 until it unregisters itself after handling a
     * matching broadcast.
     */
    private static class ResultsReceiver extends BroadcastReceiver {
        private final ScriptOauth2 scriptOauth2;

        public ResultsReceiver(@NonNull final ScriptOauth2 scriptOauth2) {
            this.scriptOauth2 = scriptOauth2;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String sAction = IntentUtils.SafeGetAction(intent,
                    null);
            // Other actions are ignored and the receiver stays registered.
            if (!TextUtils.equals(sAction,
                    ScriptOauth2.ACTION_RESULTS))
                return;

            final Intent wrappedIntent = IntentUtils.SafeGetIntent(intent,
                    ScriptOauth2.INTENT_EXTRA_WRAPPED_INTENT,
                    null);
            // These early returns sit outside the try, so the receiver stays registered and waits
            // for a later broadcast.
            if (wrappedIntent == null)
                return;

            String sWrappedAction = IntentUtils.SafeGetAction(wrappedIntent,
                    null);

            try {
                final JSONObject oAuthResponse = JsonUtils.SafeNewJsonObject(IntentUtils.SafeGetString(wrappedIntent,
                        "net.openid.appauth.AuthorizationResponse",
                        null));

                // A decoded exception overrides the wrapped action, so a failure delivered as
                // ACTION_COMPLETED still goes to doCancelled.
                final AuthorizationException authEx = AuthorizationException.fromIntent(wrappedIntent);
                if (authEx != null)
                    sWrappedAction = ACTION_ERROR;

                switch (sWrappedAction) {
                    case ScriptOauth2.ACTION_COMPLETED:
                        scriptOauth2.doCompleted(oAuthResponse);
                        break;
                    case ScriptOauth2.ACTION_ERROR:
                        scriptOauth2.doCancelled(authEx);
                        break;
                    default:
                        Utils.DebugLog("XoneAndroidFramework",
                                "Unknown action: " + sWrappedAction);
                        break;
                }
            } catch (Exception e) {
                // Any failure in doCompleted, such as an unparsable id token, reaches handleError,
                // and the script's onSuccess is not called.
                scriptOauth2.handleError(e);
            } finally {
                // Runs on every path inside the try, making the receiver one-shot.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }
    }

    /**
     * Saves the id token, possibly null, and clears the pending-logout flag before any parsing.
     * With no id_token the script gets an empty object but the exchange request is still prepared;
     * a token without a claims object throws before the callback.
     */
    private void doCompleted(final JSONObject oAuthResponse) throws UnsupportedEncodingException, JSONException {
        final String sIdToken = JsonUtils.SafeGetString(oAuthResponse,
                "id_token",
                null);

        saveIdToken(context,
                sClientId,
                sIdToken);
        setPendingLogout(context,
                sClientId,
                false);

        final NativeObject oResult = new NativeObject();

        if (!TextUtils.isEmpty(sIdToken)) {
            final JSONObject oIdToken = parseJwtInternal(sIdToken);
            if (JsonUtils.SafeGetJsonObject(oIdToken, "claims", null) == null)
                throw new NullPointerException("No claims object found in response");

            RhinoUtils.SafePutObject(oResult,
                    "idToken",
                    TypeConverter.toJavascript(oIdToken));
            RhinoUtils.SafePutString(oResult,
                    "idTokenRaw",
                    sIdToken);
        }

        // Rebuilds AppAuth's response from the stored JSON and derives the code exchange that
        // requestToken later sends.
        tokenExchangeRequest = AuthorizationResponse.jsonDeserialize(oAuthResponse).createTokenExchangeRequest();

        invokeCallback(jsOnSuccess,
                oResult);
    }

    /**
     * A null exception still calls onError, with an empty message.
     */
    private void doCancelled(@Nullable final Exception ex) {
        final String message = ex != null ?
                ex.getMessage() :
                "";

        invokeCallback(jsOnError,
                message);
    }

    @NonNull
    private AuthorizationServiceConfiguration retrieveConfiguration() throws Exception {
        if (authorityUri == null)
            throw new NullPointerException("Cannot retrieve OpenId configuration, authority uri is empty");

        final Uri openIdConfigurationUri = authorityUri.buildUpon()
                .appendPath(".well-known")
                .appendPath("openid-configuration")
                .build();
        final AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

        final Future<JSONObject> future = client.executeJSONObject(new AsyncHttpGet(openIdConfigurationUri),
                null);
        final JSONObject json;

        try {
            json = future.get();
        } catch (final ExecutionException e) {
            // Unwraps the cause so callers see the HTTP or JSON failure itself rather than
            // ExecutionException.
            final Throwable cause = e.getCause();

            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            else if (cause instanceof Exception)
                throw (Exception) cause;
            else
                throw e;
        }

        final AuthorizationServiceDiscovery discovery = new AuthorizationServiceDiscovery(json);
        final AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(discovery);

        oauthUri = config.authorizationEndpoint;
        tokenUri = config.tokenEndpoint;
        endSessionUri = config.endSessionEndpoint;

        return config;
    }

    //region Helpers
    public static void saveIdToken(final Context context,
                                   final String sClientId,
                                   final String sIdToken) {
        // One preferences file per client id. apply writes in the background on API 9 and later,
        // commit writes synchronously before that; putString with null removes the key.
        final SharedPreferences.Editor prefs = context.getApplicationContext()
                .getSharedPreferences(sClientId,
                        Context.MODE_PRIVATE)
                .edit();

        prefs.putString("id_token",
                sIdToken);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            prefs.apply();
        else
            prefs.commit();

    }

    /**
     * Returns "" when nothing is stored, which logout treats as signed out.
     */
    private static String getIdToken(final Context context, final String sClientId) {
        return context.getApplicationContext()
                .getSharedPreferences(sClientId, Context.MODE_PRIVATE)
                .getString("id_token", "");
    }

    private static void setPendingLogout(final Context context,
                                         final String sClientId,
                                         final boolean b) {
        // Written by logout and doCompleted and read by authenticate through getPendingLogout; it
        // defaults to false when unset.
        final SharedPreferences.Editor prefs = context.getApplicationContext()
                .getSharedPreferences(sClientId,
                        Context.MODE_PRIVATE)
                .edit();

        prefs.putBoolean("logout_pending",
                b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            prefs.apply();
        else
            prefs.commit();
    }

    private static boolean getPendingLogout(final Context context, final String sClientId) {
        return context.getApplicationContext()
                .getSharedPreferences(sClientId, Context.MODE_PRIVATE)
                .getBoolean("logout_pending", false);
    }
    //endregion

    @Override
    public String getName() {
        // The name reported to the scripting runtime is TAG.
        return TAG;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        return null;
    }
}
