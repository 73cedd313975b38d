/*
 * Runs a payment inside a web view and reports the outcome through TPVV.mCallback. startPayment
 * runs PaymentTask through RequestManager to get the encrypted parameters, then asks the view to
 * POST them with this presenter as the page listener. The listener methods parse the result,
 * decide whether to redirect and record the outcome in okResponse, errorResponse and wrongData.
 * cancelPayment, reached through the back button or the result alert, later reads those fields to
 * close the screen and deliver the deferred result. The global
 * TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW is set to true before each request and to false only
 * when a redirect page is about to be loaded.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.RequestManager;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.callback.ResultCallback;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentMessages;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentTask;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.PaymentResponse;

/**
 * Presenter for making payments.
 */
public final class PaymentPresenter implements TPVVWebViewClient.PageListener, PaymentContract.Presenter {

    /**
     * View used to interact with.
     */
    final PaymentContract.View2 view;
    private final PaymentMessages paymentModel;
    private final PaymentTask requestModel;
    private final RequestManager executor;
    /**
     * These hold the outcome parsed in handleSuccess. They stay null until a result arrives and
     * are read by showResultAlert, onPageFinished and cancelPayment.
     */
    ErrorResponse errorResponse = null;
    ResultResponse okResponse = null;
    /**
     * This is only ever set to true, from the page-HTML scan in onPageFinished. cancelPayment
     * reads it to report a data error.
     */
    Boolean wrongData = false;

    public PaymentPresenter(PaymentContract.View2 view,
                            PaymentMessages paymentModel,
                            PaymentTask requestModel,
                            RequestManager executor) {
        this.view = view;
        this.paymentModel = paymentModel;
        this.requestModel = requestModel;
        this.executor = executor;
    }

    @Override
    public final void startPayment(final String url) {
        // The progress bar shown here stays visible until onPageFinished or the task error hides
        // it.
        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
        view.showProgress();
        executor.<PaymentTask.PaymentResult, PaymentTask.PaymentCallback>execute(
                requestModel,
                new PaymentTask.PaymentCallback(),
                new ResultCallback<PaymentTask.PaymentResult>() {

                    @Override
                    public final void onSuccess(PaymentTask.PaymentResult result) {
                        // result.data holds the encrypted bytes that the view posts as the request
                        // body to url.
                        view.loadPage(PaymentPresenter.this, url, result.data);
                    }

                    @Override
                    public final void onError(PaymentTask.PaymentResult result) {
                        view.hideProgress();
                        view.onPaymentFinished();
                        // The error code and description come straight from the task's error, and
                        // the screen is closed before the callback fires.
                        TPVV.mCallback.paymentResultKO(new ErrorResponse(result.error.getCode(), result.error.getDesc()));
                    }
                }
        );

    }

    @Override
    public final void handleSuccess(final String url) {
        // The URL reached by the web view is handed to PaymentMessages, which turns it into either
        // a PaymentResponse or an ErrorResponse.
        executor.<PaymentMessages.Response, PaymentMessages.Request>execute(
                paymentModel,
                new PaymentMessages.Request(url),
                new ResultCallback<PaymentMessages.Response>() {
                    @Override
                    public final void onSuccess(PaymentMessages.Response result) {
                        PaymentResponse data = result.data;
                        // Each PaymentResponse field is copied one to one. merchantIdentifier maps
                        // to setIdentifier and consumerLanguage maps to setLanguage.
                        ResultResponse response = new ResultResponse();
                        response.setDate(data.date);
                        response.setHour(data.hour);
                        response.setSecurePayment(data.securePayment);
                        response.setAmount(data.amount);
                        response.setCurrency(data.currency);
                        response.setOrder(data.order);
                        response.setMerchantCode(data.merchantCode);
                        response.setTerminal(data.terminal);
                        response.setResponseCode(data.responseCode);
                        response.setTransactionType(data.transactionType);
                        response.setMerchantData(data.merchantData);
                        response.setAuthorisationCode(data.authorisationCode);
                        response.setCardNumber(data.cardNumber);
                        response.setExpiryDate(data.expiryDate);
                        response.setIdentifier(data.merchantIdentifier);
                        response.setLanguage(data.consumerLanguage);
                        response.setCardCountry(data.cardCountry);
                        response.setCardBrand(data.cardBrand);
                        response.setSignature(data.signature);
                        okResponse = response;
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                        // The redirect happens only when an OK URL is configured and redirection
                        // is enabled. In that case the page is reloaded with the flag false, and
                        // the OK callback waits until cancelPayment runs.
                        if (okResponse != null && TPVVConfiguration.getUrlOK()!= null && TPVVConfiguration.isEnableRedirection()){
                            TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                            view.loadUrl(url);
                        } else {
                            // Without redirection, the screen closes and the merchant gets the
                            // result at once, so cancelPayment never sees it.
                            TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                            view.onPaymentFinished();
                            TPVV.mCallback.paymentResultOK(okResponse);
                        }
                    }

                    @Override
                    public final void onError(PaymentMessages.Response result) {
                        errorResponse = result.error;
                        TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                        // This mirrors the success branch, but it checks the KO URL. Example: with
                        // a KO URL set and redirection enabled, the page reloads and
                        // paymentResultKO waits for cancelPayment.
                        if (errorResponse != null && TPVVConfiguration.getUrlKO()!= null && TPVVConfiguration.isEnableRedirection()){
                            TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = false;
                            view.loadUrl(url);
                        } else {
                            TPVVConstants.FLAG_OVERRIDE_URL_WEBVIEW = true;
                            view.onPaymentFinished();
                            TPVV.mCallback.paymentResultKO(result.error);
                        }


                    }
                }
        );
    }

    @Override
    public final void handleError(String url) {
        view.onPaymentFinished();
        // The failing URL is passed as the error description together with a fixed code.
        TPVV.mCallback.paymentResultKO(new ErrorResponse("5548", url));
    }

    @Override
    public final void showResultAlert() {
        // When both outcomes are set, the OK message takes priority. When neither is set, nothing
        // is shown. The configured button colour must be a string that Color.parseColor accepts,
        // or it throws.
        if (TPVVConfiguration.isEnableResultAlert()) {
            if (okResponse != null) {
                view.showMessage(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (errorResponse != null) {
                view.showMessage(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }
    }

    @Override
    public final void cancelPayment() {
        // When none of the three fields is set, this method does nothing, so the back button
        // leaves the payment screen open.
        if (okResponse != null) {
            view.onPaymentFinished();
            TPVV.mCallback.paymentResultOK(okResponse);
        }
        if (errorResponse != null) {
            view.onPaymentFinished();
            TPVV.mCallback.paymentResultKO(errorResponse);
        }
        // This catches the case where the gateway page itself showed the data-error text but no
        // result URL was parsed.
        if (wrongData) {
            view.onPaymentFinished();
            TPVV.mCallback.paymentResultKO(new ErrorResponse("5548", "No se pudo realizar la operación: Error en datos enviados."));
        }
    }

    @Override
    public final void onPageFinished(WebView webView) {
        // Each finished page load hides the progress bar and reveals the web view, which the
        // activity does not show before this.
        view.hideProgress();
        view.showWebView();
        if (TPVVConfiguration.isEnableResultAlert()) {
            if (okResponse != null) {
                view.showMessage(TPVVConfiguration.getResultAlertTextButtonOk(), TPVVConfiguration.getResultAlertTextOk(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            } else if (errorResponse != null) {
                view.showMessage(TPVVConfiguration.getResultAlertTextButtonKo(), TPVVConfiguration.getResultAlertTextKo(), Color.parseColor(TPVVConfiguration.getResultAlertButtonColor()));
            }
        }
        // evaluateJavascript returns the page's HTML asynchronously as a JSON-encoded string. The
        // contains check therefore runs on that encoded text after this method has already
        // returned.
        webView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String html) {
                        if (html.contains("Error en datos enviados. Contacte con su comercio.")){
                            wrongData = true;
                        }
                    }});
    }
}
