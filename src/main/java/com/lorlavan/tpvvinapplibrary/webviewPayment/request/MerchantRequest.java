/*
 * Holds the payment request fields that are serialized inside RequestEnvelope, each mapped to its
 * wire key by a Gson SerializedName. Every field is filled by PaymentTask.execute except module,
 * which keeps its fixed initial value.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.request;

import com.google.gson.annotations.SerializedName;

/**
 * Clase donde se mapean todos los datos de la petición del Pago Seguro.
 */
public final class MerchantRequest {

    @SerializedName("Ds_Merchant_ConsumerLanguage")
    public String consumerLanguage;

    @SerializedName("Ds_Merchant_UrlKO")
    public String urlKo;

    @SerializedName("Ds_Merchant_Terminal")
    public String terminal;

    /**
     * The key spells "merchant" in lower case, unlike the other keys; serialized names are
     * case-sensitive, so it must stay exactly as written.
     */
    @SerializedName("Ds_merchant_MerchantDescriptor")
    public String merchantDescriptor;

    @SerializedName("Ds_Merchant_TransactionType")
    public String transactionType;

    @SerializedName("Ds_Merchant_PayMethods")
    public String payMethods;

    @SerializedName("Ds_Merchant_MerchantName")
    public String merchantName;

    @SerializedName("Ds_Merchant_Amount")
    public String amount;

    @SerializedName("Ds_Merchant_Identifier")
    public String identifier;

    @SerializedName("Ds_Merchant_Titular")
    public String titular;

    @SerializedName("Ds_Merchant_Order")
    public String order;

    @SerializedName("Ds_Merchant_MerchantData")
    public String merchantData;

    @SerializedName("Ds_Merchant_Currency")
    public String currency;

    @SerializedName("Ds_Merchant_MerchantCode")
    public String merchantCode;

    /**
     * PaymentTask always sets this to the string "false".
     */
    @SerializedName("Ds_Merchant_DirectPayment")
    public String directPayment;

    @SerializedName("Ds_Merchant_MerchantURL")
    public String merchantUrl;

    @SerializedName("Ds_Merchant_Group")
    public String group;

    @SerializedName("Ds_Merchant_UrlOK")
    public String urlOk;

    @SerializedName("Ds_Merchant_ProductDescription")
    public String productDescription;

    /**
     * This field is private and never assigned elsewhere, so every request carries this fixed
     * module value.
     */
    @SerializedName("Ds_Merchant_Module")
    private String module = "PSis_Android";
}
