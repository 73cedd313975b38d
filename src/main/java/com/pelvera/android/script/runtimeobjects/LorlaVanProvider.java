/*
 * Exposes a card payment provider to JavaScript running on Rhino: it configures the TPVV library,
 * starts web-view payments and delivers the outcome to script callbacks. Each instance publishes
 * every @ScriptAllowed method as a JS function property, while every VBScript-facing
 * IRuntimeObject member throws. payment and requestPaymentReference store the onResult/onError
 * callbacks and the script's current "self" in instance fields, then pass this instance to the
 * library as the IPaymentResult listener. When the library reports back, paymentResultOK or
 * paymentResultKO converts the response into a NativeObject with one fixed set of keys and queues
 * the callback on a shared single-thread executor, which runs it with "self" temporarily set to
 * the captured object. Each new request overwrites the stored callbacks and self, so a result
 * always goes to those of the latest request.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;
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
import xone.interfaces.XoneScriptException;

@ScriptAllowed
public class LorlaVanProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, IPaymentResult {
    private static final ArrayList<Method> lstScriptAllowedMethods;
    /**
     * Created on the first callback delivery and shared by all instances; with a single thread,
     * callbacks run one at a time in the order they were submitted.
     */
    private static ExecutorService executor;

    /**
     * Holds the application context rather than the caller's, so the provider does not keep an
     * activity alive; getApp casts it to IXoneAndroidApp.
     */
    private Context context;
    /**
     * Set by payment and requestPaymentReference; only the latest pair is kept, so any result,
     * even from an earlier request, goes to the most recently stored callbacks.
     */
    private Function jsOnResult, jsOnError;
    /**
     * The script's global "self" when the last request started, or null if it was not an
     * IXoneObject; it is put back as "self" while a callback runs.
     */
    private IXoneObject selfObject;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(LorlaVanProvider.class, ScriptAllowed.class);
    }

    public LorlaVanProvider(@NonNull Context context) {
        this.context = context.getApplicationContext();
        // Each instance gets its own function properties wrapping the shared method list.
        addJavascriptFunctions();
    }

    /**
     * This and the other IRuntimeObject members below all throw, so the object is usable only from
     * JavaScript through the properties added in the constructor.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) throws Exception {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public void paymentResultOK(ResultResponse result) {
        // Copied to a local so the null check and the call use the same reference, even if a new
        // request reassigns the field in between.
        Function jsOnResult = this.jsOnResult;
        if (jsOnResult == null) {
            // With no callback registered, the result is only logged and then dropped.
            Utils.DebugLog("XoneAndroidFramework", "Method LorlaVanProvider.paymentResultOK() invoked when onResult callback is null");
            return;
        }

        // selfObject is whatever the last payment() or requestPaymentReference() call captured; it
        // may be null.
        invokeCallback(jsOnResult, selfObject, toResult(result));
    }

    @Override
    public void paymentResultKO(ErrorResponse error) {
        // Same flow as paymentResultOK, but uses the error overload of toResult, so the script
        // gets empty payment fields plus the code and description in internalCode and errorCode.
        Function jsOnError = this.jsOnError;
        if (jsOnError == null) {
            Utils.DebugLog("XoneAndroidFramework", "Method LorlaVanProvider.paymentResultKO() invoked when onError callback is null");
            return;
        }

        invokeCallback(jsOnError, selfObject, toResult(error));
    }

    /**
     * <h1>LorlaVanProvider.SetupProvider</h1>
     * Sets up the provider parameters.
     * - appLicense: Application key
     * - appEnvironment: Application environment. Accepted values are: "integration", "test", "development", "real"
     * - appFuc: owner of the registered business number for the terminal.
     * - appTerminal: Local store identifier
     * - appCurrency: Currency ISO code
     */
    @Override
    @ScriptAllowed
    public void setupProvider(Object... params) {
        Utils.CheckIncorrectParamCount("SetupProvider", params, 1);

        // The single argument must be a JS object carrying the settings as properties; the cast
        // throws ClassCastException for anything else.
        NativeObject mapper = (NativeObject) params[0];
        String appLicense = RhinoUtils.SafeGetString(mapper, "appLicense", null);
        String appEnvironment = RhinoUtils.SafeGetString(mapper, "appEnvironment", null);
        // If "appEnvironment" is absent or empty, the key "appEnviroment" is read instead, so
        // scripts may use either spelling.
        appEnvironment = !TextUtils.isEmpty(appEnvironment) ? appEnvironment : RhinoUtils.SafeGetString(mapper, "appEnviroment", null);
        String appFuc = RhinoUtils.SafeGetString(mapper, "appFuc", null);
        String appTerminal = RhinoUtils.SafeGetString(mapper, "appTerminal", null);
        String appCurrency = RhinoUtils.SafeGetString(mapper, "appCurrency", null);

        // appTerminal is the only setting not checked for emptiness; it is passed to the
        // configuration as read, possibly null.
        if (TextUtils.isEmpty(appLicense))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app license argument");

        if (TextUtils.isEmpty(appEnvironment))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");

        if (TextUtils.isEmpty(appFuc))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app fuc argument");

        if (TextUtils.isEmpty(appCurrency))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");

        final String appEnvironmentValue;
        // Matching is case-sensitive: "test" becomes "3", but "Test" reaches the default branch
        // and throws. All checks finish before any setter runs, so a rejected call leaves the
        // previous configuration unchanged.
        switch (appEnvironment) {
            case "integration":
                appEnvironmentValue = "1";
                break;
            case "test":
                appEnvironmentValue = "3";
                break;
            case "development":
                appEnvironmentValue = "0";
                break;
            case "real":
                appEnvironmentValue = "2";
                break;
            default:
                throw new IllegalArgumentException("SetupProvider(): Invalid app environment value " + appEnvironment);
        }

        // These are static setters, so the settings apply process-wide rather than to this
        // instance.
        TPVVConfiguration.setLicense(appLicense);
        TPVVConfiguration.setEnvironment(appEnvironmentValue);
        TPVVConfiguration.setFuc(appFuc);
        TPVVConfiguration.setTerminal(appTerminal);
        TPVVConfiguration.setCurrency(appCurrency);
    }

    /**
     * <h1>LorlaVanProvider.RequestPaymentReference</h1>
     * Request card tokenization with the specified parameters. The onResult callback is invoked if the tokenization was successful and the onError callback is invoked otherwise
     * - orderNumber
     * - productDescription: Transaction description
     * - amount: Transaction amount
     * - onResult: Result callback method
     * - onError: Error callback method
     */
    @Override
    @ScriptAllowed
    public void requestPaymentReference(Object... params) {
        Utils.CheckIncorrectParamCount("RequestPaymentReference", params, 1);

        // Same single-object argument convention as setupProvider; a non-NativeObject argument
        // fails the cast.
        NativeObject mapper = (NativeObject) params[0];
        String orderNumber = RhinoUtils.SafeGetString(mapper, "orderNumber", null);
        String productDescription = RhinoUtils.SafeGetString(mapper, "productDescription", null);
        String amount = RhinoUtils.SafeGetString(mapper, "amount", null);
        jsOnResult = RhinoUtils.SafeGetFunction(mapper, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(mapper, "onError", null);

        if (TextUtils.isEmpty(orderNumber))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");

        if (TextUtils.isEmpty(productDescription))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");

        if (TextUtils.isEmpty(amount))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");

        if (jsOnResult == null)
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");

        if (jsOnError == null)
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");

        // Captured just before the payment starts so the callback later sees the same self as the
        // script that made the request.
        selfObject = getSelfObject();
        // Double.valueOf throws NumberFormatException for a non-numeric amount: "12.50" becomes
        // 12.5, but "12,50" throws. The literal "REQUIRED" goes where payment passes the reference
        // id, and this instance is the result listener.
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), "0", "REQUIRED", productDescription, this);
    }

    /**
     * <h1>LorlaVanProvider.PaymentWithReference</h1>
     * Do a card tokenized payment with the specified parameters. The onResult callback is invoked if the payment was successful and the onError callback is invoked otherwise
     * @deprecated
     * @see #payment(Object...)
     */
    @Override
    @ScriptAllowed
    @Deprecated
    public void paymentWithReference(Object... params) {
        // Delegates unchanged, so it takes the same parameter object and rules as payment.
        payment(params);
    }

    /**
     * <h1>LorlaVanProvider.Payment</h1>
     * Do a tokenized payment with the specified parameters. The onResult callback is invoked if the payment was successful and the onError callback is invoked otherwise
     * - orderNumber
     * - referencId: Payment reference value obtained from tokenization. To generate a tokenized payment reference, please refer to the RequestPaymentReference method
     * - productDescription: Transaction description
     * - amount: Transaction amount
     * - onResult: Result callback method
     * - onError: Error callback method
     */
    @Override
    @ScriptAllowed
    public void payment(Object... params) {
        Utils.CheckIncorrectParamCount("Payment", params, 1);

        NativeObject mapper = (NativeObject) params[0];
        String orderNumber = RhinoUtils.SafeGetString(mapper, "orderNumber", null);
        // Read from the key "referencId" exactly; the result objects report the identifier back
        // under "referenceId".
        String referenceId = RhinoUtils.SafeGetString(mapper, "referencId", null);
        String productDescription = RhinoUtils.SafeGetString(mapper, "productDescription", null);
        String amount = RhinoUtils.SafeGetString(mapper, "amount", null);
        jsOnResult = RhinoUtils.SafeGetFunction(mapper, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(mapper, "onError", null);

        if (TextUtils.isEmpty(referenceId))
            throw new IllegalArgumentException("Payment" + "(): Empty reference id number");

        if (TextUtils.isEmpty(productDescription))
            throw new IllegalArgumentException("Payment" + "(): Empty product description");

        if (TextUtils.isEmpty(amount))
            throw new IllegalArgumentException("Payment" + "(): Empty amount");

        if (jsOnResult == null)
            throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");

        if (jsOnError == null)
            throw new IllegalArgumentException("Payment" + "(): Empty onError callback");

        selfObject = getSelfObject();

        // Same library call as requestPaymentReference, differing in the reference id argument
        // taken from the script instead of the literal.
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), "0", referenceId, productDescription, this);
    }

    private void addJavascriptFunctions() {
        // There is nothing to publish when no method carries the annotation.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each property is a function named after the Java method, for example "payment", that
            // forwards its JS arguments to that method on this instance through
            // RuntimeObjectTools.invokeJsMethod.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(LorlaVanProvider.this, method, args);
                }
            });
        }
    }

    /**
     * Builds the object passed to onResult; the library's identifier is exposed as referenceId,
     * and internalCode and errorCode are empty strings, so success and error objects share the
     * same keys.
     */
    private NativeObject toResult(ResultResponse result) {
        NativeObject ret = new NativeObject();
        RhinoUtils.SafePutString(ret, "amount", result.getAmount());
        RhinoUtils.SafePutString(ret, "authorizationCode", result.getAuthorisationCode());
        RhinoUtils.SafePutString(ret, "cardBrand", result.getCardBrand());
        RhinoUtils.SafePutString(ret, "cardCountry", result.getCardCountry());
        RhinoUtils.SafePutString(ret, "cardNumber", result.getCardNumber());
        RhinoUtils.SafePutString(ret, "cardType", result.getCardType());
        RhinoUtils.SafePutString(ret, "currency", result.getCurrency());
        RhinoUtils.SafePutString(ret, "date", result.getDate());
        RhinoUtils.SafePutString(ret, "expiryDate", result.getExpiryDate());
        RhinoUtils.SafePutString(ret, "hour", result.getHour());
        RhinoUtils.SafePutString(ret, "referenceId", result.getIdentifier());
        RhinoUtils.SafePutString(ret, "language", result.getLanguage());
        RhinoUtils.SafePutString(ret, "merchantCode", result.getMerchantCode());
        RhinoUtils.SafePutString(ret, "merchantData", result.getMerchantData());
        RhinoUtils.SafePutString(ret, "order", result.getOrder());
        RhinoUtils.SafePutString(ret, "responseCode", result.getResponseCode());
        RhinoUtils.SafePutString(ret, "securePayment", result.getSecurePayment());
        RhinoUtils.SafePutString(ret, "terminal", result.getTerminal());
        RhinoUtils.SafePutString(ret, "transactionType", result.getTransactionType());
        RhinoUtils.SafePutString(ret, "internalCode", "");
        RhinoUtils.SafePutString(ret, "errorCode", "");
        return ret;
    }

    /**
     * Builds the object passed to onError with the same keys as the success overload; every
     * payment field is empty, the error code goes to internalCode and its description to
     * errorCode.
     */
    private NativeObject toResult(ErrorResponse error) {
        NativeObject ret = new NativeObject();
        RhinoUtils.SafePutString(ret, "amount", "");
        RhinoUtils.SafePutString(ret, "authorizationCode", "");
        RhinoUtils.SafePutString(ret, "cardBrand", "");
        RhinoUtils.SafePutString(ret, "cardCountry", "");
        RhinoUtils.SafePutString(ret, "cardNumber", "");
        RhinoUtils.SafePutString(ret, "cardType", "");
        RhinoUtils.SafePutString(ret, "currency", "");
        RhinoUtils.SafePutString(ret, "date", "");
        RhinoUtils.SafePutString(ret, "expiryDate", "");
        RhinoUtils.SafePutString(ret, "hour", "");
        RhinoUtils.SafePutString(ret, "referenceId", "");
        RhinoUtils.SafePutString(ret, "language", "");
        RhinoUtils.SafePutString(ret, "merchantCode", "");
        RhinoUtils.SafePutString(ret, "merchantData", "");
        RhinoUtils.SafePutString(ret, "order", "");
        RhinoUtils.SafePutString(ret, "responseCode", "");
        RhinoUtils.SafePutString(ret, "securePayment", "");
        RhinoUtils.SafePutString(ret, "terminal", "");
        RhinoUtils.SafePutString(ret, "transactionType", "");
        RhinoUtils.SafePutString(ret, "internalCode", error.getCode());
        RhinoUtils.SafePutString(ret, "errorCode", error.getDesc());
        return ret;
    }

    private IXoneAndroidApp getApp() {
        // Throws ClassCastException if the application does not implement IXoneAndroidApp.
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    @Nullable
    private IXoneActivity getLastEditView() {
        // Yields null when there is no last edit view, when it is not an IXoneActivity (instanceof
        // is also false for null), or when it has been destroyed.
        FragmentActivity fragmentActivity = getApp().getLastEditView();
        if (!(fragmentActivity instanceof IXoneActivity))
            return null;

        IXoneActivity activity = (IXoneActivity) fragmentActivity;
        if (activity.isDestroyedCompat())
            return null;

        return activity;
    }

    @Nullable
    private IXoneObject getSelfObject() {
        // Anything other than an IXoneObject, including a missing self, gives null.
        Object value = XOneJavascript.getGlobalScope().get("self");
        if (!(value instanceof IXoneObject))
            return null;

        return (IXoneObject) value;
    }

    private void invokeCallback(@NonNull Function jsCallback, @Nullable IXoneObject selfObject, NativeObject jsResult) {
        if (jsCallback == null)
            return;

        // Without a live activity the callback is dropped silently; the activity is kept only so
        // that exceptions thrown by the callback can be reported.
        IXoneActivity activity = getLastEditView();
        if (activity == null)
            return;

        if (executor == null)
            executor = Executors.newSingleThreadExecutor();

        // The returned Future is discarded; failures are handled inside call.
        CallableWrapper callable = new CallableWrapper<>(activity, jsCallback, selfObject, jsResult);
        executor.submit(callable);
    }

    /**
     * Runs one JS callback on the executor thread; the activity is held weakly so a queued
     * callback does not keep a closed screen alive.
     */
    private static class CallableWrapper<T> implements Callable<T> {

        @NonNull
        private final WeakReference<IXoneActivity> weakReferenceActivity;
        @NonNull
        private final Function jsCallback;
        @NonNull
        private final NativeObject jsResult;
        @Nullable
        private final IXoneObject selfObject;

        private CallableWrapper(@NonNull IXoneActivity activity, @NonNull Function jsCallback, @Nullable IXoneObject selfObject, @NonNull NativeObject jsResult) {
            this.weakReferenceActivity = new WeakReference<>(activity);
            this.jsCallback = jsCallback;
            this.selfObject = selfObject;
            this.jsResult = jsResult;
        }

        @Nullable
        private IXoneActivity getActivity() {
            // Null if the activity was garbage-collected or destroyed, in which case errors are
            // only printed.
            IXoneActivity activity = weakReferenceActivity.get();
            if (activity == null)
                return null;

            if (activity.isDestroyedCompat())
                return null;

            return activity;
        }

        @Override
        public T call() {
            try {
                ScriptableObject scope = XOneJavascript.getGlobalScope();
                // With no global scope the callback runs without the self swap.
                if (scope == null)
                    return XOneJavascript.run(jsCallback, jsResult);

                // Temporarily expose the stored self object while the callback runs
                Object currentSelf = ScriptableObject.getProperty(scope, "self");
                ScriptableObject.putProperty(scope, "self", selfObject);
                try {
                    return XOneJavascript.run(jsCallback, jsResult);
                } finally {
                    // Restores the previous self even when the callback throws, so later scripts
                    // do not keep seeing the payment's self.
                    ScriptableObject.putProperty(scope, "self", currentSelf);
                }
            } catch (Exception e) {
                // An exception goes to the activity's error handler while that activity is alive
                // and is printed otherwise; either way the call returns null.
                IXoneActivity activity = getActivity();
                if (activity != null) {
                    activity.handleError(e);
                } else {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }

}
