/*
 * Shows a biometric authentication prompt on behalf of scripts and reports the outcome to script
 * callbacks. It is reachable from JavaScript through reflected @ScriptAllowed methods and from
 * VBScript through Invoke plus the type-info table. The required order is setCallback, which
 * stores onSuccess/onFailure and captures the current "self", then listen, which builds the prompt
 * against the last edit view and posts authenticate() to that activity's UI thread. Prompt results
 * arrive on a per-instance single-thread executor, where the callbacks run with the captured
 * "self" temporarily installed in the global scope. Exceptions from callbacks or from starting the
 * prompt go to the activity's error handlers, or to the stack trace when no activity is available.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
@TargetApi(23)
public class XOneBiometricsManager extends BaseFunction implements
        IRuntimeObject {

    /**
     * Keys are lower-cased names, which lets GetTypeInfo match member names case-insensitively.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final String TAG = "BiometricsManager";

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
        .SafeGetAnnotatedMethods(XOneBiometricsManager.class, ScriptAllowed.class);

    private final IXoneApp appData;
    // Holds an application context
    private final Context appContext;

    private Function jsOnSuccess;
    private Function jsOnFailure;
    private IXoneObject selfObject;
    private ExecutorService executorInstance;

    @SuppressWarnings("unused")
    public XOneBiometricsManager(Context context, IXoneApp baseClass) {
        // Only the application context is kept, so the manager holds no reference to any activity
        // between calls.
        appContext = context.getApplicationContext();
        appData = baseClass;
        addJavascriptFunctions();
    }

    @Override
    public XOneBiometricsManager call(org.mozilla.javascript.Context cx,
            Scriptable scope, Scriptable thisObj, Object[] args) {
        // Every script call yields a fresh manager sharing the same app data, so callbacks and
        // executor are per instance.
        return new XOneBiometricsManager(getContext(), appData);
    }

    @Override
    public Object Invoke(String controlName, int propid, Object[] params)
            throws IOException, CertificateException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchProviderException {

        // Lower-casing with Locale.US keeps the match independent of the device locale, so
        // "SetCallback" and "SETCALLBACK" both reach setCallback; only these two names are
        // dispatched.
        final String sLowerCaseMethod = controlName.toLowerCase(Locale.US);
        if (sLowerCaseMethod.equals("setcallback")) {
            return setCallback(params);
        }

        if (sLowerCaseMethod.equals("listen")) {
            return listen(params);
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + controlName
                + " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String arg0) {
        final String sLowerCaseMember = arg0.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sLowerCaseMember)) {
            return lstTypeInfoList.get(sLowerCaseMember);
        }

        return null;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction(){
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
                    // Each property forwards to the matching Java method on this instance.
                    return RuntimeObjectTools.invokeJsMethod(XOneBiometricsManager.this, method, args);
                }
            });
        }
    }

    private Context getContext() {
        return appContext;
    }

    private IXoneAndroidApp getApp() {
        // Casts the Application object; a non-IXoneAndroidApp application would throw
        // ClassCastException here.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    private String getString(int resId) { return getResources().getString(resId); }

    private Resources getResources() { return getContext().getResources(); }

    @NonNull
    private ExecutorService getExecutor() {
        if (executorInstance != null){
            return executorInstance;
        }
        executorInstance = Executors.newSingleThreadExecutor();
        return executorInstance;
    }

    /**
     * Messages carried by XoneFailWithMessageException are shown with their code; other exceptions
     * go to the activity's generic handler; with no last edit view they are only printed.
     */
    public void handleError(@NonNull Throwable e) {
        final IXoneActivity activity = (IXoneActivity)getApp().getLastEditView();
        if (activity == null){
            e.printStackTrace();
            return;
        }
        if (!(e instanceof XoneFailWithMessageException)) {
            activity.handleError(e);
            return;
        }
        XoneFailWithMessageException ex = (XoneFailWithMessageException)e;
        activity.HandleErrors(ex.getCode(), "Error", ex.getMessage());
    }

    @Nullable
    private IXoneActivity getActivity() {
        return (IXoneActivity)getApp().getLastEditView();
    }

    @Override
    public Object GetPropertyManager(String arg0, Object[] arg1) {
        return null;
    }

    @ScriptAllowed
    public XOneBiometricsManager setCallback(Object... args) {
        Utils.CheckNullParameters("SetCallback", args);
        Utils.CheckIncorrectParamCount("SetCallback", args, 1);

        // The argument must be a script object; anything else fails this cast with
        // ClassCastException.
        final NativeObject options = (NativeObject)args[0];
        this.jsOnSuccess = RhinoUtils.SafeGetFunction(options, "onSuccess");
        this.jsOnFailure = RhinoUtils.SafeGetFunction(options, "onFailure");

        if (jsOnSuccess == null) {
            throw new IllegalArgumentException("SetCallback" + "(): onSuccess callback not set");
        }

        if (jsOnFailure == null) {
            throw new IllegalArgumentException("SetCallback" + "(): onFailure callback not set");
        }

        // "self" is captured now, not when the prompt answers, so callbacks see the object current
        // at setCallback time.
        this.selfObject = getSelfObject();

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager listen(Object... args) {
        // Options are optional: listen() and listen({title: "Login"}) are both accepted.
        Utils.CheckIncorrectParamRange("Listen", args, 0, 1);

        NativeObject objJsOptions = Utils.SafeGetParameter(args, 0, null);

        String sTitle = "";
        String sDescription = "";
        String sSubtitle = "";
        String sNegativeButtonText = "";

        if (objJsOptions != null) {
            // Title and negative button text default to null, unlike description and subtitle, so
            // the fallbacks below apply when they are missing.
            sTitle = RhinoUtils.SafeGetString(objJsOptions, "title", null);
            sDescription = RhinoUtils.SafeGetString(objJsOptions, "description", "");
            sSubtitle = RhinoUtils.SafeGetString(objJsOptions, "subtitle", "");
            sNegativeButtonText = RhinoUtils.SafeGetString(objJsOptions, "negativeButtonText", null);
        }

        // BiometricPrompt's builder rejects an empty title, hence app name first and then the
        // literal as last resort.
        if (TextUtils.isEmpty(sTitle)) {
            sTitle = getApp().getAppName();
            if (TextUtils.isEmpty(sTitle)) {
                sTitle = "XOne";
            }
        }

        if (TextUtils.isEmpty(sNegativeButtonText)) {
            // The builder also requires negative button text, so the system "Cancel" string fills
            // it in.
            sNegativeButtonText = getString(android.R.string.cancel);
        }

        final IXoneActivity activity = getActivity();
        // The prompt must be attached to a FragmentActivity; a missing last edit view also lands
        // here, since null fails instanceof.
        if (!(activity instanceof FragmentActivity)) {
            throw new NullPointerException("Listen" + "(): No last edit view found");
        }

        final BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
        builder.setTitle(sTitle);
        builder.setDescription(sDescription);
        builder.setSubtitle(sSubtitle);
        builder.setNegativeButtonText(sNegativeButtonText);

        // A new prompt and callback per listen call, but all share this instance's executor and
        // stored callbacks.
        final BiometricPrompt prompt = new BiometricPrompt((FragmentActivity)activity, getExecutor(), new BiometricPromptCallback());
        final BiometricPrompt.PromptInfo promptInfo = builder.build();

        // Start the authentication on the UI thread
        activity.runOnUiThread(new RunAuthenticate(activity, prompt, promptInfo));

        return this;
    }

    /**
     * Static, and holding the activity only weakly, so a queued runnable keeps no outer manager
     * and does not by itself keep the activity alive.
     */
    private static class RunAuthenticate implements Runnable{
        private final BiometricPrompt prompt;
        private final BiometricPrompt.PromptInfo promptInfo;
        private final WeakReference<IXoneActivity> weakReferenceActivity;

        public RunAuthenticate(@NonNull IXoneActivity activity, @NonNull BiometricPrompt prompt, @NonNull BiometricPrompt.PromptInfo info){
            weakReferenceActivity = new WeakReference<>(activity);
            this.prompt = prompt;
            this.promptInfo = info;
        }

        @Override
        public void run() {
            try {
                // Any exception from starting authentication is reported to the activity instead
                // of escaping the UI-thread runnable.
                prompt.authenticate(promptInfo);
            } catch (Exception e) {
                handleError(e);
            }
        }

        @Nullable
        public IXoneActivity getActivity() {
            final IXoneActivity a = weakReferenceActivity.get();
            if (a == null) {
                return null;
            }

            // A destroyed activity is treated like a collected one, so errors are printed instead
            // of shown on a dead screen.
            if (a.isDestroyedCompat()) {
                return null;
            }

            return a;
        }

        public void handleError(@NonNull Throwable e) {
            final IXoneActivity a = getActivity();
            if (a == null){
                e.printStackTrace();
                return;
            }
            if (!(e instanceof XoneFailWithMessageException)) {
                a.handleError(e);
                return;
            }
            XoneFailWithMessageException ex = (XoneFailWithMessageException)e;
            a.HandleErrors(ex.getCode(), "Error", ex.getMessage());
        }
    }

    /**
     * Inner class, so it reads the manager's current callbacks and self object and uses its
     * handleError.
     */
    private class BiometricPromptCallback extends BiometricPrompt.AuthenticationCallback{
        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            try {
                // onSuccess receives no arguments; the authentication result is not passed to
                // script.
                invokeCallback(jsOnSuccess);
            } catch (Exception e) {
                handleError(e);
            }
        }

        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            try {
                // Guards against a null message despite the annotation, so the script always gets
                // a string.
                errString = (errString == null) ? "" : errString;
                invokeCallback(jsOnFailure, errorCode, errString);
            } catch (Exception e) {
                handleError(e);
            }
        }

        @Override
        public void onAuthenticationFailed() {
            try {
                // Called for a rejected attempt while the prompt stays open, so onFailure can fire
                // several times; -1 with an empty message marks this case apart from the error
                // codes passed by onAuthenticationError.
                invokeCallback(jsOnFailure, -1, "");
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> result = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("SetCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        // SetCallback is declared with one object parameter, the options object holding onSuccess
        // and onFailure; Listen is registered with no parameters.
        typeInfo.AddParam("callback", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Listen", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return result;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Nullable
    private IXoneObject getSelfObject() {
        // Non-IXoneObject values, including a missing "self", give null.
        final Object js_self = XOneJavascript.getGlobalScope().get("self");

        return (js_self instanceof IXoneObject) ? (IXoneObject)(js_self) : null;
    }

    private void invokeCallback(@NonNull Function jsCallback, @NonNull Object... args) {
        final ScriptableObject scope = XOneJavascript.getGlobalScope();
        // Without a global scope the callback runs without installing the captured "self".
        if (scope == null) {
            XOneJavascript.run(jsCallback, args);
            return;
        }

        // Run the callback with the stored self object, then restore the previous one
        final Object js_self = ScriptableObject.getProperty(scope, "self");
        // Runs on the executor thread; the shared scope shows the captured object as "self" only
        // for this call, and finally restores the previous value even if the callback throws.
        ScriptableObject.putProperty(scope, "self", selfObject);
        try {
            XOneJavascript.run(jsCallback, args);
        } finally {
            ScriptableObject.putProperty(scope, "self", js_self);
        }
    }
}
