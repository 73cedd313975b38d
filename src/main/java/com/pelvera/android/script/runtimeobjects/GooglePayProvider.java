/*
 * Exposes Google Pay to the app's Rhino JavaScript scripts. The constructor binds each
 * @ScriptAllowed method as a JavaScript property. setupProvider must run first: it picks the
 * wallet environment and currency and creates the PaymentsClient. payment then builds a JSON
 * payment request, checks readiness, and opens the payment sheet from the last visible edit view.
 * The outcome comes back through onActivityResult, which turns success, cancel or error into a
 * JavaScript object for the onResult or onError callback stored by the latest call. Callbacks run
 * on a shared single-thread executor while the script's "self" is temporarily set to the object
 * captured when payment was called.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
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

import org.json.JSONArray;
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

/**
 * Extends BaseFunction so Rhino sees an instance as a scriptable object whose properties are the
 * function wrappers added in the constructor; as an IStartActivityForResultCallback it receives
 * the payment sheet's result from the hosting activity.
 */
@ScriptAllowed
public class GooglePayProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, IStartActivityForResultCallback {

    /**
     * Passed to AutoResolveHelper and returned by getRequestCode, so the activity can match the
     * returned result to this callback.
     */
    private static final int REQUEST_CODE_LOAD_PAYMENT_DATA = 12002;
    /**
     * Shared by all instances and created on the first callback; with one thread, JavaScript
     * callbacks run one after another in submission order.
     */
    private static ExecutorService executor;
    /**
     * Collected once when the class loads; addJavascriptFunctions turns each of these methods into
     * a script-callable property.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(GooglePayProvider.class, ScriptAllowed.class);
    /**
     * Null until setupProvider succeeds; payment and checkIfReadyToPay dereference it, so
     * setupProvider has to be called before them.
     */
    private PaymentsClient paymentsClient;
    /**
     * Set by setupProvider and copied into transactionInfo.currencyCode of every payment request.
     */
    private String sAppCurrency;
    /**
     * Each payment or requestPaymentReference call overwrites this and jsOnError. onActivityResult
     * uses whatever is stored when the result arrives, so a second call before the first result
     * returns replaces the handlers.
     */
    private Function jsOnResult;
    private Function jsOnError;
    /**
     * Holds the application context rather than an activity, so keeping it does not keep an
     * activity alive; getApp casts it to IXoneAndroidApp.
     */
    private Context context;
    /**
     * Captured in payment and installed as the script's "self" while the result callback runs.
     */
    private IXoneObject selfObject;

    @Override
    public String getName() {
        // Each VBScript-facing IRuntimeObject method throws, so only JavaScript can use this
        // object.
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String sMethodOrPropertyName, int InvokeFlags, Object[] Args) throws Exception {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String sProperty, Object[] Args) throws XoneScriptException {
        throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
    }

    public GooglePayProvider(@NonNull Context context) {
        // Scripts can call the provider's methods right after construction because
        // addJavascriptFunctions runs here.
        this.context = context.getApplicationContext();
        addJavascriptFunctions();
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        try {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    PaymentData paymentData;
                    NativeObject jsPaymentData;

                    paymentData = PaymentData.getFromIntent(data);

                    // Throwing here sends an intent without payment data to the catch block below,
                    // where the edit view reports it.
                    if (paymentData == null) {
                        throw new NullPointerException("Empty payment data response");
                    } else {
                        // Going through JSON gives the script a plain object with the same fields
                        // as the Google Pay response.
                        jsPaymentData = TypeConverter.toJavascript(new JSONObject(paymentData.toJson()));
                    }

                    // The callback check comes after parsing, so a parse failure still reaches
                    // handleError even when no callback is stored.
                    if (jsOnResult == null) {
                        Utils.DebugLog("XoneAndroidFramework","Method GooglePayProvider.onActivityResult() with RESULT_OK invoked when onResult callback is null");
                        return;
                    }

                    invokeCallback(jsOnResult, selfObject, jsPaymentData);
                    break;

                case Activity.RESULT_CANCELED:
                    if (jsOnError == null) {
                        Utils.DebugLog("XoneAndroidFramework","Method GooglePayProvider.onActivityResult() with RESULT_CANCELED invoked when onError callback is null");
                        return;
                    }

                    invokeCallback(jsOnError, selfObject, toJavascriptError("0", "cancelled"));
                    break;

                case AutoResolveHelper.RESULT_ERROR:
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    String sStatusCode = "0",
                            sErrorMessage = "unknown";

                    if (status != null) {
                        sStatusCode = String.valueOf(status.getStatusCode());
                        sErrorMessage = status.getStatusMessage();
                    }

                    if (jsOnError == null) {
                        Utils.DebugLog("XoneAndroidFramework","Method GooglePayProvider.onActivityResult() with RESULT_ERROR invoked when onError callback is null");
                        return;
                    }

                    invokeCallback(jsOnError, selfObject, toJavascriptError(sStatusCode, sErrorMessage));
                    break;

                default:
                    // Any other result code also ends in the catch block below instead of escaping
                    // to the caller.
                    throw new IllegalArgumentException("Unknown status code: " + resultCode);
            }
        } catch (Exception e) {
            // Errors are shown by the last edit view if it is still alive; otherwise they are only
            // printed.
            IXoneActivity activity = getLastEditView();

            if (activity != null) {
                activity.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    @ScriptAllowed
    @Override
    public void setupProvider(Object ... oArgs) {
        Utils.CheckIncorrectParamCount("SetupProvider", oArgs, 1);
        // Throws ClassCastException if the script passes anything other than a JavaScript object.
        final NativeObject jsSetupSettings = (NativeObject) oArgs[0];
        String sAppEnviroment = RhinoUtils.SafeGetString(jsSetupSettings, "appEnvironment", null);

        sAppCurrency = RhinoUtils.SafeGetString(jsSetupSettings, "appCurrency", null);

        // Fall back to the misspelled key
        if (TextUtils.isEmpty(sAppEnviroment))
            sAppEnviroment = RhinoUtils.SafeGetString(jsSetupSettings, "appEnviroment", null);

        // These local codes only carry the string into the second switch. An unmatched string
        // leaves INCORRECT, which lands in default.
        final int DEVELOPMENT = 1;
        final int TEST = 2;
        final int REAL = 3;
        final int INCORRECT = -1;
        final int INTEGRATION = 0;

        int nEnviroment = INCORRECT;

        Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();

        // Both values are validated before the switch, because switching on a null String throws
        // NullPointerException.
        if (TextUtils.isEmpty(sAppEnviroment))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");
        else if (TextUtils.isEmpty(sAppCurrency))
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");

        switch (sAppEnviroment)
        {
            case "real":
                nEnviroment = REAL;
                break;

            case "development":
                nEnviroment = DEVELOPMENT;
                break;

            case "integration":
                nEnviroment = INTEGRATION;
                break;

            case "test":
                nEnviroment = TEST;
                break;
        }

        switch (nEnviroment) {
            case INTEGRATION:
                throw new IllegalArgumentException("SetupProvider" + "(): Integration environment is not available with Google Pay provider");

            case DEVELOPMENT:
                throw new IllegalArgumentException("SetupProvider" + "(): Development environment is not available with Google Pay provider");

            case TEST:
                builder.setEnvironment(WalletConstants.ENVIRONMENT_TEST);
                break;

            case REAL:
                builder.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION);
                break;

            default:
                throw new IllegalArgumentException("SetupProvider" + "(): Invalid app environment value " + sAppEnviroment);
        }

        // Replaces any earlier client, so calling setup again changes the environment for later
        // payments.
        paymentsClient = Wallet.getPaymentsClient(context, builder.build());
    }

    @ScriptAllowed
    @Override
    public void requestPaymentReference(Object... oArgs) {
        Utils.CheckIncorrectParamCount("RequestPaymentReference", oArgs, 1);
        final NativeObject jsRequestPaymentReferenceArgs = (NativeObject) oArgs[0];
        final String sOrderNumber = RhinoUtils.SafeGetString(jsRequestPaymentReferenceArgs, "orderNumber", null);
        final String sProductDescription = RhinoUtils.SafeGetString(jsRequestPaymentReferenceArgs, "productDescription", null);
        final String sTotalAmount = RhinoUtils.SafeGetString(jsRequestPaymentReferenceArgs, "amount", null);

        // The callbacks are stored before validation, so even a call rejected below replaces the
        // ones stored earlier.
        jsOnResult = RhinoUtils.SafeGetFunction(jsRequestPaymentReferenceArgs, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(jsRequestPaymentReferenceArgs, "onError", null);

        if (TextUtils.isEmpty(sOrderNumber))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");
        else if (TextUtils.isEmpty(sProductDescription))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");
        else if (TextUtils.isEmpty(sTotalAmount))
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");
        else if (jsOnResult == null)
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");
        else if (jsOnError == null)
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");
    }

    @Deprecated
    @ScriptAllowed
    @Override
    public void paymentWithReference(Object ... oArgs) throws Exception  {
        // Forwards the same argument array, so the object it takes follows payment's rules.
        payment(oArgs);
    }

    @ScriptAllowed
    @Override
    public void payment(Object... oArgs) throws Exception {
        Utils.CheckIncorrectParamCount("Payment", oArgs, 1);
        final NativeObject jsPaymentDataRequest = (NativeObject) oArgs[0];
        final String sTotalAmount = RhinoUtils.SafeGetString(jsPaymentDataRequest, "amount", null);
        final String sProductDescription = RhinoUtils.SafeGetString(jsPaymentDataRequest, "productDescription", null);

        jsOnResult = RhinoUtils.SafeGetFunction(jsPaymentDataRequest, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(jsPaymentDataRequest, "onError", null);

        if (TextUtils.isEmpty(sTotalAmount))
            throw new IllegalArgumentException("Payment" + "(): Empty amount");
        else if (jsOnResult == null)
            throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");
        else if (jsOnError == null)
            throw new IllegalArgumentException("Payment" + "(): Empty onError callback");

        // Captured now because the global "self" may differ when the result arrives later;
        // CallableWrapper reinstalls this value for the callback.
        selfObject = getSelfObject();

        IXoneActivity activity = getLastEditView();

        if (activity == null) {
            throw new IllegalStateException("Payment" + "(): No edit view is visible");
        }

        // Blocks until the readiness check completes and throws when not ready, so no sheet is
        // shown in that case.
        checkIfReadyToPay();
        // The amount string is copied unchanged into totalPrice; for example, "12.50" stays
        // "12.50".
        PaymentDataRequest request = PaymentDataRequest.fromJson(getPaymentDataRequest(sProductDescription, sTotalAmount).toString());

        if (request != null) {
            ((IStartActivityForResult) activity).addStartActivityForResultCallback(this);
            // AutoResolveHelper shows the payment sheet, and its outcome reaches onActivityResult
            // through the activity.
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), (Activity)activity, REQUEST_CODE_LOAD_PAYMENT_DATA);
        }
    }

    private void addJavascriptFunctions() {
        // Registers each annotated method under its Java name, such as "payment" or
        // "setupProvider", as a function that forwards the script's arguments to
        // RuntimeObjectTools.invokeJsMethod on this provider.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

                @Override
                public Object call(org.mozilla.javascript.Context jsContext, Scriptable scope, Scriptable thisObj,
                                   Object[] args) {
                    // Ignores scope and thisObj, so every call goes to the enclosing provider
                    // whatever object the script calls it through.
                    return RuntimeObjectTools.invokeJsMethod(GooglePayProvider.this, method, args);
                }
            });
        }
    }

    @NonNull
    private JSONObject getBaseRequest() throws JSONException {
        // Version fields shared by the readiness request and the payment data request (API version
        // 2.0).
        JSONObject r = new JSONObject();
        r.put("apiVersion", 2);
        r.put("apiVersionMinor", 0);
        return r;
    }

    @NonNull
    private JSONObject getTokenizationSpecification() throws JSONException {
        // Asks Google Pay for a token aimed at a payment gateway, using the fixed gateway and
        // gatewayMerchantId values below.
        JSONObject tokenizationSpecification = new JSONObject();
        tokenizationSpecification.put("type", "PAYMENT_GATEWAY");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gateway", "example");
        jsonObject.put("gatewayMerchantId", "exampleMerchantId");
        tokenizationSpecification.put("parameters", jsonObject);
        return tokenizationSpecification;
    }

    @NonNull
    private JSONArray getAllowedCardNetworks() {
        JSONArray a = new JSONArray();
        a.put("AMEX");
        a.put("DISCOVER");
        a.put("JCB");
        a.put("MASTERCARD");
        a.put("VISA");

        return a;
    }

    @NonNull
    private JSONArray getAllowedCardAuthMethods() {
        JSONArray a = new JSONArray();
        a.put("PAN_ONLY");
        a.put("CRYPTOGRAM_3DS");
        return a;
    }

    @NonNull
    private JSONObject getBaseCardPaymentMethod() throws JSONException {
        // Card method without tokenization. checkIfReadyToPay sends this bare form, while
        // getCardPaymentMethod adds tokenizationSpecification for real payment requests.
        JSONObject cardPaymentMethod = new JSONObject();
        cardPaymentMethod.put("type", "CARD");

        JSONObject parameters = new JSONObject();
        parameters.put("allowedAuthMethods", getAllowedCardAuthMethods());
        parameters.put("allowedCardNetworks", getAllowedCardNetworks());
        cardPaymentMethod.put("parameters", parameters);

        return cardPaymentMethod;
    }

    @NonNull
    private JSONObject getCardPaymentMethod() throws JSONException {
        JSONObject r = getBaseCardPaymentMethod();
        r.put("tokenizationSpecification", getTokenizationSpecification());
        return r;
    }

    @NonNull
    private JSONObject getTransactionInfo(String sTotalPrice) throws JSONException {
        // FINAL marks totalPrice as the exact amount to charge; currencyCode comes from
        // setupProvider.
        JSONObject transactionInfo = new JSONObject();
        transactionInfo.put("totalPrice", sTotalPrice);
        transactionInfo.put("totalPriceStatus", "FINAL");
        transactionInfo.put("currencyCode", sAppCurrency);
        return transactionInfo;
    }

    @NonNull
    private JSONObject getMerchantInfo(String sProductDescription) throws JSONException {
        // If the description is null, JSONObject.put removes the key, leaving merchantInfo empty.
        JSONObject merchantInfo = new JSONObject();
        merchantInfo.put("merchantName", sProductDescription);
        return merchantInfo;
    }

    @NonNull
    private JSONObject getPaymentDataRequest(String sProductDescription, String sTotalPrice) throws JSONException {
        // Produces, for example,
        // {"apiVersion":2,"apiVersionMinor":0,"allowedPaymentMethods":[card],"transactionInfo":{"totalPrice":"12.50","totalPriceStatus":"FINAL","currencyCode":"EUR"},"merchantInfo":{"merchantName":"Shoes"}}.
        JSONObject paymentDataRequest = getBaseRequest();


        paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
        paymentDataRequest.put("transactionInfo", getTransactionInfo(sTotalPrice));
        paymentDataRequest.put("merchantInfo", getMerchantInfo(sProductDescription));
        return paymentDataRequest;
    }

    private void checkIfReadyToPay() throws Exception {
        JSONObject isReadyToPayJson = getBaseRequest();
        isReadyToPayJson.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        // Tasks.await blocks the calling thread until the check finishes and throws if the task
        // failed. A completed task that reports false or null falls through to "Not ready to pay".
        Tasks.await(task);
        Boolean result = task.getResult();
        if (result == null || !result) {
            Exception exception = task.getException();
            if (exception != null) {
                throw exception;
            }
            throw new IllegalStateException("Not ready to pay");
        }
    }

    private NativeObject toJavascriptError(String sErrorCode, String sDescription) {
        // Builds the {errorCode, description} object, with both values as strings, that the cancel
        // and error paths pass to onError.
        NativeObject errorJavascriptContainer = new NativeObject();

        RhinoUtils.SafePutString(errorJavascriptContainer, "errorCode", sErrorCode);
        RhinoUtils.SafePutString(errorJavascriptContainer, "description", sDescription);

        return errorJavascriptContainer;
    }

    private IXoneAndroidApp getApp() {
        return ((IXoneAndroidApp) context.getApplicationContext());
    }

    @Nullable
    private IXoneActivity getLastEditView() {
        // Returns null when there is no last edit view, when it is not an IXoneActivity, or when
        // it is destroyed; callers treat null as having nowhere to run or report.
        FragmentActivity activity = getApp().getLastEditView();

        if (!(activity instanceof IXoneActivity)) {
            return null;
        }

        if (((IXoneActivity) activity).isDestroyedCompat()) {
            return null;
        }

        return (IXoneActivity) activity;
    }

    @Nullable
    private IXoneObject getSelfObject() {
        // Anything in the global "self" that is not an IXoneObject, including a missing value,
        // yields null.
        Object object = XOneJavascript.getGlobalScope().get("self");

        if (object instanceof IXoneObject) {
            return (IXoneObject) object;
        }

        return null;
    }

    private void invokeCallback(@NonNull Function jsCallback, @Nullable IXoneObject selfObject, NativeObject jsResult) {
        if (jsCallback == null) {
            return;
        }

        // With no live edit view the callback is dropped silently. The activity is passed on only
        // so CallableWrapper can report errors.
        IXoneActivity activity = getLastEditView();

        if (activity == null) {
            return;
        }

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        CallableWrapper<Object> oCallableWrapper = new CallableWrapper<>(activity, jsCallback, selfObject, jsResult);
        executor.submit(oCallableWrapper);
    }

    @Override
    public int getRequestCode() {
        // The host activity uses this code to route the payment sheet's result to
        // onActivityResult.
        return REQUEST_CODE_LOAD_PAYMENT_DATA;
    }

    /**
     * Runs one JavaScript callback with its result object on the executor thread. It holds the
     * activity weakly, so a pending callback does not keep a closed screen alive.
     */
    private static class CallableWrapper<T> implements Callable<T> {
        @NonNull
        private final WeakReference<IXoneActivity> weakReferenceActivity;
        @NonNull
        private final Function jsCallback;
        @Nullable
        private final IXoneObject selfObject;
        @NonNull
        private final NativeObject jsResult;

        private CallableWrapper(@NonNull IXoneActivity activity, @NonNull Function jsCallback, @Nullable IXoneObject selfObject, @NonNull NativeObject jsResult) {
            this.weakReferenceActivity = new WeakReference<>(activity);
            this.jsCallback = jsCallback;
            this.selfObject = selfObject;
            this.jsResult = jsResult;
        }

        @Nullable
        private IXoneActivity getActivity() {
            // Returns null when the activity has been collected or destroyed, and the caller then
            // only prints the error.
            IXoneActivity activity = weakReferenceActivity.get();

            if (activity == null) {
                return null;
            }

            if (activity.isDestroyedCompat()) {
                return null;
            }

            return activity;
        }

        @Override
        public T call() {
            try {
                ScriptableObject globalScope = XOneJavascript.getGlobalScope();

                // Without a global scope the callback runs with no swap of "self".
                if (globalScope == null) {
                    return XOneJavascript.run(jsCallback, jsResult);
                }

                // Saves the current "self" and installs the one captured by payment, which may be
                // null. The finally block restores it even if the callback throws, so later
                // scripts see their own "self".
                Object self = ScriptableObject.getProperty(globalScope, "self");
                ScriptableObject.putProperty(globalScope, "self", selfObject);

                try {
                    return XOneJavascript.run(jsCallback, jsResult);
                } finally {
                    ScriptableObject.putProperty(globalScope, "self", self);
                }
            } catch (Exception e) {
                // Errors from the callback go to the activity if it is still alive, otherwise they
                // are printed; either way call returns null.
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
