/*
 * Builds a payment-signature request from the values held in TPVVConfiguration, serializes it to
 * JSON and posts it to an endpoint chosen by the configured environment. The reply passes through
 * a ForwardingCallback that wraps the encoder and an inner ServiceCallback. That callback turns a
 * ResponseEnvelope whose code is "0" into a success carrying request bytes. Any other code, and
 * any error it is handed, becomes a failure carrying an ErrorResponse. Both outcomes go to
 * resultCallback.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.payment;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.PaymentOperation;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.network.ForwardingCallback;
import com.lorlavan.tpvvinapplibrary.network.PayloadEncoder;
import com.lorlavan.tpvvinapplibrary.network.mapping.json.JsonSerializer;
import com.lorlavan.tpvvinapplibrary.webviewPayment.request.MerchantRequest;
import com.lorlavan.tpvvinapplibrary.webviewPayment.request.RequestEnvelope;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.ResponseEnvelope;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase interna de la librera, implementa la lgica para realizar la comunicacin con el Pago Seguro.
 *
 */
public final class PaymentTask extends PaymentOperation {

    /**
     * Its sender performs the network call, and the same encoder is handed to ForwardingCallback
     * with the reply handler.
     */
    private final PayloadEncoder serviceRequest;

    public PaymentTask(PayloadEncoder serviceRequest) {
        this.serviceRequest = serviceRequest;
    }

    @Override
    public final void execute(final PaymentListener callback) {
        RequestEnvelope requestEnvelope = new RequestEnvelope();
        MerchantRequest request = new MerchantRequest();
        // These mandatory fields are copied without a null check, so a missing setting is sent as
        // null.
        request.merchantCode = TPVVConfiguration.getFuc();
        request.transactionType = TPVVConfiguration.getOperationType();
        request.terminal = TPVVConfiguration.getTerminal();
        // When no redirect URL is configured, a fixed literal is used instead, so both redirect
        // fields are always non-null.
        request.urlOk = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        request.urlKo = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        request.amount = TPVVConfiguration.getAmount();
        request.currency = TPVVConfiguration.getCurrency();
        request.order = TPVVConfiguration.getOrder();
        request.directPayment = "false";
        // Optional fields are assigned only when configured and otherwise stay null in the
        // request.
        if (TPVVConfiguration.getLanguage() != null)
            request.consumerLanguage = TPVVConfiguration.getLanguage();
        if (TPVVConfiguration.getMerchantUrl() != null)
            request.merchantUrl = TPVVConfiguration.getMerchantUrl();
        if (TPVVConfiguration.getMerchantDescriptor() != null)
            request.merchantDescriptor = TPVVConfiguration.getMerchantDescriptor();
        if (TPVVConfiguration.getGroup() != null)
            request.group = TPVVConfiguration.getGroup();
        if (TPVVConfiguration.getIdentifier() != null)
            request.identifier = TPVVConfiguration.getIdentifier();
        if (TPVVConfiguration.getPaymentMethods() != null)
            request.payMethods = TPVVConfiguration.getPaymentMethods();
        if (TPVVConfiguration.getMerchantName() != null)
            request.merchantName = TPVVConfiguration.getMerchantName();
        if (TPVVConfiguration.getMerchantData() != null)
            request.merchantData = TPVVConfiguration.getMerchantData();
        if (TPVVConfiguration.getTitular() != null)
            request.titular = TPVVConfiguration.getTitular();
        if (TPVVConfiguration.getDescription() != null)
            request.productDescription = TPVVConfiguration.getDescription();
        // The outer envelope repeats the terminal and merchant code beside the nested request and
        // adds the app package name.
        requestEnvelope.request = request;
        requestEnvelope.terminal = TPVVConfiguration.getTerminal();
        requestEnvelope.merchantCode = TPVVConfiguration.getFuc();
        requestEnvelope.packageName = TPVVConfiguration.getPackageName();

        PayloadEncoder.ServiceCallback serviceOperationCallback = new PayloadEncoder.ServiceCallback() {
            @Override
            public final void onResponse(Object o) {
                ResponseEnvelope response = (ResponseEnvelope) o;
                // throws NumberFormatException on a non-numeric code
                Integer.parseInt(response.code);
                // Only the exact string "0" counts as success; "00" parses as a number but still
                // takes the failure branch.
                Boolean responseOK = response.code.equals("0");

                if (Boolean.TRUE.equals(responseOK)) {
                    // A success carries only the bytes of the returned requestData, not the rest
                    // of the envelope.
                    PaymentResult paymentResult = new PaymentResult(response.requestData.toBytes());
                    resultCallback.onSuccess(paymentResult);
                } else {
                    // A rejected payment keeps the server's code and description so the caller can
                    // tell failure reasons apart.
                    PaymentResult paymentResult = new PaymentResult(new ErrorResponse(response.code, response.description));
                    resultCallback.onFailure(paymentResult);
                }
            }

            @Override
            public final void onError(Object o) {
                // Errors reach this handler already as an ErrorResponse and are wrapped unchanged.
                ErrorResponse error = (ErrorResponse) o;
                PaymentResult paymentResult = new PaymentResult(error);
                resultCallback.onFailure(paymentResult);
            }
        };


        JSONObject requestBody = null;
        try {
            // Mapping errors and encoding or digest-algorithm errors share code "5548" and differ
            // only in their description.
            requestBody = new JsonSerializer<>(RequestEnvelope.class).serialize(requestEnvelope);
        } catch (JSONException e) {
            serviceOperationCallback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            serviceOperationCallback.onError(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
        }
        String environment = TPVVConfiguration.getEnvironment();
        String URL = "";
        final String URL_PRODUCTION = "https://sis.lorlavan.es/sis/virtualControllerV2/generaFirmaPagoVirtual";
        final String URL_TEST = "https://sis-i.lorlavan.es:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        final String URL_PRE_PRODUCTION = "https://sis-t.lorlavan.es:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        final String URL_SANDBOX = "https://sis-d.lorlavan.es:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        // Environment "2" selects production, "1" test, "3" pre-production and "0" sandbox; the
        // values differ, so at most one check matches.
        if ("2".equals(environment))
            URL = URL_PRODUCTION;
        if ("1".equals(environment))
            URL = URL_TEST;
        if ("3".equals(environment))
            URL = URL_PRE_PRODUCTION;
        if ("0".equals(environment))
            URL = URL_SANDBOX;
        this.serviceRequest.sender.send(URL, requestBody, new ForwardingCallback(this.serviceRequest, serviceOperationCallback));
    }

    /**
     * Exactly one of data or error is set, depending on the constructor used; the other stays
     * null.
     */
    public static final class PaymentResult implements PaymentOutcome {
		public byte[] data;
        public ErrorResponse error;

        public PaymentResult(byte[] data) {
            this.data = data;
        }

        public PaymentResult(ErrorResponse error) {
            this.error = error;
        }
    }

    public static final class PaymentCallback implements PaymentListener {
    }

}
