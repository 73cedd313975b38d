/*
 * Gives JavaScript access to payment providers. The constructor registers each @ScriptAllowed
 * method as a Rhino function property that forwards to RuntimeObjectTools.invokeJsMethod, and
 * every IRuntimeObject member throws. getProvider creates at most one provider of each kind per
 * PaymentManager and caches it. Both providers are built with the application context.
 * setPackageName passes a string to TPVVConfiguration.setPackageName, found by reflection.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.PaymentProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

@ScriptAllowed
public class PaymentManager extends BaseFunction implements IRuntimeObject {
    /**
     * Filled by reflection once per class load and shared by all instances; addJavascriptFunctions
     * walks it for each new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(PaymentManager.class, ScriptAllowed.class);

    private LorlaVanProvider lorlaVanProvider;
    private GooglePayProvider googlePayProvider;
    /**
     * Holds the application context rather than the caller's, and is passed to each provider on
     * creation.
     */
    private Context context;

    public PaymentManager(Context ctx) {
        context = ctx.getApplicationContext();

        addJavascriptFunctions();
    }

    /**
     * All six IRuntimeObject members throw UnsupportedOperationException, so VBScript cannot use
     * this object.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public Object Invoke(String sFieldAndOrMethod, int cbType, Object[] parameters) throws Exception {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sFieldAndOrMethod) {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String sTypeInfo, Object[] parameters) throws XoneScriptException{
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    /**
     * Each property is named after the Java method, such as "getProvider". The wrapper captures
     * its Method and this instance and ignores Rhino's thisObj, so a call always runs on the
     * registering PaymentManager. An empty list returns early and registers nothing.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(final org.mozilla.javascript.Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(PaymentManager.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public PaymentProvider getProvider(final Object... parameters) {
        // Exactly one argument is required; it becomes a string and an empty result is rejected.
        Utils.CheckIncorrectParamCount("GetProvider", parameters, 1);
        final String provider = StringUtils.SafeToString(parameters[0]);

        if (TextUtils.isEmpty(provider)) {
            throw new IllegalArgumentException("GetProvider" + "(): Empty provider argument");
        }

        // Provider names are matched exactly and case-sensitively: "LorlaVan" or "GooglePay".
        if (TextUtils.equals(provider, "LorlaVan")) {
            // Created on first request and then reused, so calling getProvider("LorlaVan") twice
            // returns the same object.
            if (lorlaVanProvider == null) {
                lorlaVanProvider = new LorlaVanProvider(context);
            }

            return lorlaVanProvider;
        } else if (TextUtils.equals(provider, "GooglePay")) {
            if (googlePayProvider == null) {
                googlePayProvider = new GooglePayProvider(context);
            }

            return googlePayProvider;
        } else {
            // Any other spelling, including a different case such as "googlepay", ends here.
            throw new IllegalArgumentException("GetProvider(): Unknown provider " + provider);
        }
    }

    @ScriptAllowed
    public void setPackageName(final Object... parameters)
            throws InvocationTargetException, IllegalAccessException {

        final String currentMethod = "SetPackageName";
        Utils.CheckIncorrectParamCount(currentMethod, parameters, 1);
        final String packageName = StringUtils.SafeToString(parameters[0], null);

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(currentMethod + "(): Empty package name");
        }

        // Looks for a method that takes a single String; a null result becomes
        // IllegalStateException.
        final Method method = WrapReflection.SafeGetMethod(TPVVConfiguration.class, "setPackageName", new Class[] {String.class});
        if (method == null)
            throw new IllegalStateException(currentMethod + "(): Method not found");

        // The null receiver means the target must be static. An exception thrown inside it reaches
        // the caller as InvocationTargetException, which this method declares.
        method.invoke(null, packageName);
    }
}
