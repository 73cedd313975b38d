/*
 * Exposes the Android account service to the app's script engines, with JavaScript (Rhino) and
 * VBScript reaching the same work by different routes. For JavaScript, every @ScriptAllowed method
 * found by reflection is installed on each instance as a Rhino function property. For VBScript,
 * GetTypeInfo answers from a lowercase-keyed table and Invoke dispatches by lowercased name. Both
 * routes share the doInternal helpers, which wrap platform Account and AuthenticatorDescription
 * objects for script use. The picker, add-account and auth-token calls either report through
 * JavaScript callbacks run on the account-manager executor or, with blockUntilResult, wait on the
 * platform future and return the result bundle.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.callbacks.AccountManagerCallable;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.Callable;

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
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

/**
 * Script-visible account manager; calling the object itself as a JavaScript function yields a
 * fresh instance bound to the same context and runtime.
 */
@ScriptAllowed
public class ScriptAccountManager extends BaseFunction implements IRuntimeObject {

    /**
     * Passed to startActivityForResult and also returned by the registered callback's
     * getRequestCode, so the activity can route the picker's result back to that callback.
     */
    public static final int ACCOUNT_PICK_REQUEST_CODE_CALLBACK = 38701;
    /**
     * Lowercased method name to VBScript type info, built once for the class and shared by all
     * instances.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    /**
     * Collected once by reflection; each constructor turns these into JavaScript function
     * properties.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods;
    static {
        lstTypeInfoList = createTypeInfoData();
        // Se generan dinamicamente las funciones JS
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAccountManager.class, ScriptAllowed.class);
    }
    /**
     * Ignores args and always builds a new instance from this object's context and runtime, so
     * script code can use this object as a factory.
     */
    @Override
    public ScriptAccountManager call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new ScriptAccountManager(context, scriptRuntime);
    }
    /**
     * Always the application context, so an instance does not hold on to whichever activity
     * created it; getApp relies on it being the app object.
     */
    private final Context context;
    private final IScriptRuntime scriptRuntime;
    private final AccountManager accountManager;
    /**
     * scriptRuntime may be null, in which case getScope returns null while the accounts calls
     * still work.
     */
    public ScriptAccountManager(@NonNull Context context, @Nullable IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        // Resolved once here and reused by every account call on this instance.
        this.accountManager = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);
        // Runs last, after the fields are set, because the installed functions call back into this
        // instance.
        addJavascriptFunctions();
    }
    private void addJavascriptFunctions() {
        // With no annotated methods there is nothing to expose to JavaScript.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        for (final Method method : lstScriptAllowedMethods) {
            // The property name is the Java method name, e.g. "getAccounts", and each function
            // captures its own Method; the call is forwarded with the raw JavaScript args to this
            // outer instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptAccountManager.this, method, args);
                }
            });
        }
    }
    /**
     * Six entries, each stored under its lowercased name; e.g. "GetUserData" is keyed
     * "getuserdata" and declares an object parameter followed by a string parameter. Methods
     * absent here, such as chooseAccount, have no VBScript metadata.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        // GetAccounts
        XoneVBSTypeInfoHolder getAccounts = new XoneVBSTypeInfoHolder("GetAccounts", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(getAccounts.getName().toLowerCase(), getAccounts);
        // GetAccountsByType
        XoneVBSTypeInfoHolder getAccountsByType = new XoneVBSTypeInfoHolder("GetAccountsByType", RuntimeTypeInfoType.RTTI_FUNCTION);
        getAccountsByType.AddParam("type", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(getAccountsByType.getName().toLowerCase(), getAccountsByType);
        // AddAcount
        XoneVBSTypeInfoHolder AddAcount = new XoneVBSTypeInfoHolder("AddAcount", RuntimeTypeInfoType.RTTI_FUNCTION);
        AddAcount.AddParam("params", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstTypeInfoList.put(AddAcount.getName().toLowerCase(), AddAcount);
        // GetUserData
        XoneVBSTypeInfoHolder getUserData = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
        getUserData.AddParam("account", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        getUserData.AddParam("type", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstTypeInfoList.put(getUserData.getName().toLowerCase(), getUserData);
        // GetAuthToken
        XoneVBSTypeInfoHolder getAuthToken = new XoneVBSTypeInfoHolder("GetAuthToken", RuntimeTypeInfoType.RTTI_FUNCTION);
        getAuthToken.AddParam("params", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstTypeInfoList.put(getAuthToken.getName().toLowerCase(), getAuthToken);
        // GetAuthenticatorTypes
        XoneVBSTypeInfoHolder getAuthenticatorTypes = new XoneVBSTypeInfoHolder("GetAuthenticatorTypes", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(getAuthenticatorTypes.getName().toLowerCase(), getAuthenticatorTypes);
        return lstTypeInfoList;
    }
    /**
     * Nombre de la clase dentro de Script
     */
    @Override
    public String getName() {
        // Yields "ScriptAccountManager", which also prefixes Invoke's "not implemented" message.
        return ScriptAccountManager.class.getSimpleName();
    }
    /**
     * Ambito donde estamos
     */
    @Override
    public IRuntimeScope getScope() {
        IScriptRuntime runtime = scriptRuntime;
        // Without a runtime there is no current scope to report.
        if (runtime == null) {
            return null;
        }
        return runtime.getCurrentScope();
    }
    /**
     * Informacion sobre los metodos/propiedades del objeto
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sEntry) {
        // Lowercasing makes the lookup case-insensitive: "GETACCOUNTS" and "GetAccounts" both find
        // the "getaccounts" entry; unknown names give null.
        String lowerEntry = sEntry.toLowerCase();
        if (lstTypeInfoList.containsKey(lowerEntry)) {
            return lstTypeInfoList.get(lowerEntry);
        }
        return null;
    }
    @Override
    public Object GetPropertyManager(String sEntry, Object[] aArgs) throws XoneScriptException {
        // This object exposes no properties, so every property request gets null.
        return null;
    }
    /**
     * Implementacion de llamada a funcion para VBScript
     */
    @Override
    public Object Invoke(String sEntry, int wFlags, Object[] aArgs) throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        // wFlags is not consulted. The list getters go through the Vbs wrappers that build
        // VBScript arrays; the other names reuse the JavaScript-facing methods with aArgs as
        // given. chooseAccount has no branch, so any name not matched here ends in
        // IllegalArgumentException.
        final String sLowerEntry = sEntry.toLowerCase(Locale.US);
        if (sLowerEntry.equals("getaccounts")) {
            return getAccountsVbs();
        } else if (sLowerEntry.equals("getaccountsbytype")) {
            return getAccountsByTypeVbs(aArgs);
        } else if (sLowerEntry.equals("addaccount") || sLowerEntry.equals("addacount")) {
            return addAccount(aArgs);
        } else if (sLowerEntry.equals("getuserdata")) {
            return getUserData(aArgs);
        } else if (sLowerEntry.equals("getauthtoken")) {
            return getAuthToken(aArgs);
        } else if (sLowerEntry.equals("getauthenticatortypes")) {
            return getAuthenticatorTypesVbs();
        }
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sEntry + " not implemented.");
    }
    @Override
    public String getDefaultMethod() {
        // Empty, so no method is invoked by default.
        return "";
    }
    @ScriptAllowed
    public NativeArray getAccounts() {
        // Wrapped accounts are placed in a Rhino array so scripts can index them directly.
        ScriptAccount[] accounts = doInternalGetAccounts();
        return new NativeArray(accounts);
    }
    @ScriptAllowed
    public NativeArray getAccountsByType(Object... FunctionParams) {
        ScriptAccount[] accounts = doInternalGetAccountsByType(FunctionParams);
        return new NativeArray(accounts);
    }
    @ScriptAllowed
    public void chooseAccount(Object... FunctionParams) {
        // Only FunctionParams[0] is read, and it must be a script object; any other kind fails the
        // cast with ClassCastException.
        Utils.CheckNullParameters("ChooseAccount", FunctionParams);
        Utils.CheckIncorrectParamCount("ChooseAccount", FunctionParams, 1);
        final NativeObject params = (NativeObject) FunctionParams[0];
        String accountType = RhinoUtils.SafeGetString(params, "type", null);
        final Function jsOnAccountChosen = RhinoUtils.SafeGetFunction(params, "onAccountChosen", null);
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure", null);
        // All three inputs are checked before the API level and before any view lookup, so a bad
        // call fails without touching the UI.
        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty account type argument");
        }
        if (jsOnAccountChosen == null) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onAccountChosen callback");
        }
        if (jsOnFailure == null) {
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onFailure callback");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException("ChooseAccount" + "(): Not implemented on API levels below 14 (Ice Cream Sandwich)");
        }
        // Limits the system picker to the single requested type; with alwaysPromptForAccount false
        // the platform may skip the chooser when only one account qualifies.
        Intent intent = android.accounts.AccountManager.newChooseAccountIntent(
                null,
                null,
                new String[]{accountType},
                false,
                null,
                null,
                null,
                null
        );
        // The picker needs an on-screen activity to start from; it must also implement
        // IStartActivityForResult to take the callback and be a FragmentActivity for the launch,
        // or a ClassCastException follows.
        IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
        if (lastEditView == null) {
            throw new IllegalStateException("ChooseAccount" + "(): No edit view is visible");
        }
        if (!(lastEditView instanceof IStartActivityForResult)) {
            throw new IllegalStateException("ChooseAccount(): Object of type " + lastEditView.getClass().getSimpleName() + " is not an instance of IStartActivityForResult");
        }
        final IStartActivityForResult activity = (IStartActivityForResult) lastEditView;
        // Registered before the launch so the result is already routed when the picker returns.
        activity.addStartActivityForResultCallback(new IStartActivityForResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Missing extras default to "". The match is by name among accounts of the
                // returned type; if several match, the last one wins, and if none match
                // onAccountChosen receives null. Any other result code, cancellation included,
                // calls onFailure with no arguments.
                if (resultCode == Activity.RESULT_OK) {
                    String name = IntentUtils.SafeGetString(data, AccountManager.KEY_ACCOUNT_NAME, "");
                    String type = IntentUtils.SafeGetString(data, AccountManager.KEY_ACCOUNT_TYPE, "");
                    Account[] accounts = accountManager.getAccountsByType(type);
                    ScriptAccount scriptAccount = null;
                    for (Account account : accounts) {
                        if (TextUtils.equals(name, account.name)) {
                            scriptAccount = new ScriptAccount(account, scriptRuntime);
                        }
                    }
                    invokeCallback(jsOnAccountChosen, scriptAccount);
                } else {
                    invokeCallback(jsOnFailure);
                }
            }
            @Override
            public int getRequestCode() {
                return ACCOUNT_PICK_REQUEST_CODE_CALLBACK;
            }
        });
        ((FragmentActivity) lastEditView).startActivityForResult(intent, ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
    }
    /**
     * Alternate spelling kept for existing scripts; it behaves exactly like addAccount.
     */
    @ScriptAllowed
    @Deprecated
    public ScriptBundleWrapper addAcount(Object... FunctionParams) throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        return addAccount(FunctionParams);
    }
    /**
     * In non-blocking mode all three callbacks are required and null is returned at once. With
     * blockUntilResult true they are optional and the call waits for the platform result,
     * returning it wrapped.
     */
    @ScriptAllowed
    public ScriptBundleWrapper addAccount(final Object... FunctionParams) throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        Utils.CheckNullParameters("AddAccount", FunctionParams);
        Utils.CheckIncorrectParamCount("AddAccount", FunctionParams, 1);
        final NativeObject params = (NativeObject) FunctionParams[0];
        boolean blockUntilResult = RhinoUtils.SafeGetBoolean(params, "blockUntilResult", false);
        String accountType = RhinoUtils.SafeGetString(params, "accountType", null);
        String authTokenType = RhinoUtils.SafeGetString(params, "authTokenType", null);
        String[] requiredFeatures = RhinoUtils.SafeGetStringArray(params, "requiredFeatures", null);
        // Never null: a missing "options" object becomes an empty Bundle.
        Bundle options = toBundle(params, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(params, "onSuccess");
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(params, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure");
        if (TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("AddAccount" + "(): Empty account type parameter");
        }
        if (!blockUntilResult) {
            if (jsOnSuccess == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onSuccess callback");
            }
            if (jsOnCancelled == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onCancelled callback");
            }
            if (jsOnFailure == null) {
                throw new IllegalArgumentException("AddAccount" + "(): Empty onFailure callback");
            }
        }
        // May be null; the platform then returns the authenticator's intent in the result bundle
        // instead of launching it.
        FragmentActivity activity = getApp().getLastEditView();
        // The callback is always registered, even in blocking mode, so invokeCallbacks runs with
        // whatever functions were supplied. A null handler delivers it on the main thread, and
        // invokeCallbacks then moves the work to the executor.
        AccountManagerFuture<Bundle> future = this.accountManager.addAccount(accountType, authTokenType, requiredFeatures, options, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "addAcount", FunctionParams);
            }
        }, null);
        if (!blockUntilResult) {
            return null;
        }
        // Blocks until the authenticator finishes and must not run on the main thread;
        // authenticator, cancellation and I/O exceptions propagate to the script caller.
        Bundle result = future.getResult();
        if (result == null) {
            result = new Bundle();
        }
        return new ScriptBundleWrapper(result);
    }
    /**
     * Expects a ScriptAccount followed by a key that is turned into a string; returns the value
     * stored under that key, or null if the account has none.
     */
    @ScriptAllowed
    public String getUserData(Object... FunctionParams) {
        Utils.CheckNullParameters("GetUserData", FunctionParams);
        Utils.CheckIncorrectParamCount("GetUserData", FunctionParams, 2);
        ScriptAccount account = (ScriptAccount) FunctionParams[0];
        String dataKey = StringUtils.SafeToString(FunctionParams[1]);
        Account wrappedAccount = account.getWrappedAccount();
        return this.accountManager.getUserData(wrappedAccount, dataKey);
    }
    /**
     * Same two modes as addAccount. This platform overload needs API 14, so lower levels throw
     * before any argument is checked.
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public Object getAuthToken(final Object... FunctionParams) throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException();
        }
        Utils.CheckNullParameters("GetAuthToken", FunctionParams);
        Utils.CheckIncorrectParamCount("GetAuthToken", FunctionParams, 1);
        final NativeObject params = (NativeObject) FunctionParams[0];
        boolean blockUntilResult = RhinoUtils.SafeGetBoolean(params, "blockUntilResult", false);
        ScriptAccount account = RhinoUtils.SafeGetObject(params, "account", null);
        String authTokenType = RhinoUtils.SafeGetString(params, "authTokenType", null);
        Bundle options = toBundle(params, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(params, "onSuccess", null);
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(params, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(params, "onFailure", null);
        if (account == null) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty account parameter");
        }
        if (TextUtils.isEmpty(authTokenType)) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty auth token type parameter");
        }
        if (!blockUntilResult) {
            if (jsOnSuccess == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onSuccess callback");
            }
            if (jsOnCancelled == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onCancelled callback");
            }
            if (jsOnFailure == null) {
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onFailure callback");
            }
        }
        // Checked after the callbacks so a wrapper holding no platform account is rejected before
        // reaching the service.
        Account wrappedAccount = account.getWrappedAccount();
        if (wrappedAccount == null) {
            throw new IllegalArgumentException("GetAuthToken" + "(): Wrapped account must not be empty");
        }
        // notifyAuthFailure is true, so when the user must intervene the platform posts a
        // notification and the bundle carries an intent instead of a token.
        AccountManagerFuture<Bundle> future = this.accountManager.getAuthToken(wrappedAccount, authTokenType, options, true, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "getAuthToken", FunctionParams);
            }
        }, null);
        if (!blockUntilResult) {
            return null;
        }
        Bundle result = future.getResult();
        if (result == null) {
            result = new Bundle();
        }
        return new ScriptBundleWrapper(result);
    }
    @ScriptAllowed
    public NativeArray getAuthenticatorTypes() {
        // Each platform description is wrapped for script use.
        ScriptAuthenticatorDescription[] descriptions = doInternalGetAuthenticatorTypes();
        return new NativeArray(descriptions);
    }
    /**
     * The VBScript array is named "GetAccounts.result"; the other two wrappers follow the same
     * naming pattern.
     */
    private XoneVBSVariable getAccountsVbs() {
        ScriptAccount[] accounts = doInternalGetAccounts();
        return toXOneVBScriptArray("GetAccounts", accounts);
    }
    private XoneVBSVariable getAccountsByTypeVbs(Object... FunctionParams) {
        ScriptAccount[] accounts = doInternalGetAccountsByType(FunctionParams);
        return toXOneVBScriptArray("GetAccountsByType", accounts);
    }
    private XoneVBSVariable getAuthenticatorTypesVbs() {
        ScriptAuthenticatorDescription[] descriptions = doInternalGetAuthenticatorTypes();
        return toXOneVBScriptArray("GetAuthenticatorTypes", descriptions);
    }
    @NonNull
    private ScriptAccount[] doInternalGetAccounts() {
        // Never returns null: a null platform result becomes an empty array, and each account is
        // wrapped with this object's runtime.
        Account[] accounts = this.accountManager.getAccounts();
        if (accounts == null) {
            return new ScriptAccount[0];
        }
        ScriptAccount[] scriptAccounts = new ScriptAccount[accounts.length];
        for (int i=0; i<accounts.length; i++) {
            scriptAccounts[i] = new ScriptAccount(accounts[i], scriptRuntime);
        }
        return scriptAccounts;
    }
    @NonNull
    private ScriptAccount[] doInternalGetAccountsByType(Object[] FunctionParams) {
        // The first argument is converted to a string and an empty type is rejected before the
        // service is queried.
        Utils.CheckNullParameters("GetAccountsByType", FunctionParams);
        Utils.CheckIncorrectParamCount("GetAccountsByType", FunctionParams, 1);
        String type = StringUtils.SafeToString(FunctionParams[0]);
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("GetAccountsByType" + "(): Empty account type parameter");
        }
        Account[] accounts = this.accountManager.getAccountsByType(type);
        if (accounts == null) {
            return new ScriptAccount[0];
        }
        ScriptAccount[] scriptAccounts = new ScriptAccount[accounts.length];
        for (int i=0; i<accounts.length; i++) {
            scriptAccounts[i] = new ScriptAccount(accounts[i], scriptRuntime);
        }
        return scriptAccounts;
    }
    private ScriptAuthenticatorDescription[] doInternalGetAuthenticatorTypes() {
        // A null platform result becomes an empty array, so the callers always receive an array.
        AuthenticatorDescription[] authenticatorTypes = this.accountManager.getAuthenticatorTypes();
        if (authenticatorTypes == null) {
            return new ScriptAuthenticatorDescription[0];
        }
        ScriptAuthenticatorDescription[] descriptions = new ScriptAuthenticatorDescription[authenticatorTypes.length];
        for (int i=0; i<authenticatorTypes.length; i++) {
            descriptions[i] = new ScriptAuthenticatorDescription(authenticatorTypes[i], scriptRuntime);
        }
        return descriptions;
    }
    @NonNull
    private static Bundle toBundle(NativeObject params, String prop, NativeObject def) throws JSONException {
        NativeObject object = RhinoUtils.SafeGetNativeObject(params, prop, def);
        if (object == null) {
            return new Bundle();
        }
        String json = RhinoUtils.toJson(object);
        if (TextUtils.isEmpty(json)) {
            return new Bundle();
        }
        JSONObject jsonObject = new JSONObject(json);
        return BundleUtils.toBundle(jsonObject);
    }
    /**
     * Casts the application object, so the app class must implement IXoneAndroidApp or a
     * ClassCastException follows.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.context.getApplicationContext();
    }
    @Nullable
    private static XoneVBSVariable toXOneVBScriptArray(@NonNull String name, @Nullable Object[] FunctionParams) {
        if (FunctionParams == null) {
            return null;
        }
        int len = FunctionParams.length;
        final int[] dimension = new int[] { len };
        XoneVBSVariable vbsArray = new XoneVBSVariable(name + ".result", dimension, null);
        for (int i = 0; i < FunctionParams.length; i++) {
            try {
                dimension[0] = i;
                vbsArray.GetEvaluator(dimension).AssignValue(FunctionParams[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vbsArray;
    }
    /**
     * Packs the future, the callbacks, the method name and the original script arguments into an
     * AccountManagerCallable and hands it to the shared account-manager executor; the submit
     * result is not kept.
     */
    private void invokeCallbacks(AccountManagerFuture<Bundle> future, Function jsOnSuccess, Function jsOnCancelled, Function jsOnFailure, String methodName, Object[] FunctionParams) {
        AccountManagerCallable callable = new AccountManagerCallable(context, this, future, jsOnSuccess, jsOnCancelled, jsOnFailure, methodName, FunctionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }
    /**
     * Used for both outcomes of chooseAccount: onAccountChosen with the account, and onFailure
     * with no arguments.
     */
    private void invokeCallback(Function jsOnAccountChosen, Object... FunctionParams) {
        SimpleCallbackCallable callable = new SimpleCallbackCallable(context, jsOnAccountChosen, FunctionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }
    /**
     * Runs one JavaScript function with fixed arguments; any exception goes to the visible edit
     * view's error handler, or is printed when no such view exists.
     */
    public static class SimpleCallbackCallable implements Callable<Void> {
        private final Context context;
        private final Function jsCallback;
        private final Object[] parameters;
        public SimpleCallbackCallable(Context context, Function jsCallback, Object[] FunctionParams) {
            // Stored as the application context so getLastEditView can test it for
            // IXoneAndroidApp.
            this.context = context.getApplicationContext();
            this.jsCallback = jsCallback;
            this.parameters = FunctionParams;
        }
        @Override
        public Void call() {
            try {
                // Exceptions are caught here rather than left in the discarded executor future, so
                // script errors still reach the UI.
                XOneJavascript.run(this.jsCallback, this.parameters);
            } catch (Exception e) {
                handleError(e);
            }
            return null;
        }
        @Nullable
        private IXoneActivity getLastEditView() {
            // The stored context is the application object; anything that is not an
            // IXoneAndroidApp, or a last view that is not an IXoneActivity, yields null.
            Object app = this.context;
            if (app instanceof IXoneAndroidApp) {
                Activity lastEditView = ((IXoneAndroidApp) app).getLastEditView();
                if (lastEditView instanceof IXoneActivity) {
                    return (IXoneActivity) lastEditView;
                }
            }
            return null;
        }
        private void handleError(Exception e) {
            // Errors are looked up against the view visible when the failure happens, not the one
            // present when the callback was created.
            IXoneActivity lastEditView = getLastEditView();
            if (lastEditView != null) {
                lastEditView.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
}
