/*
 * Holds the typed payment result fields, each bound to its wire key through a Gson SerializedName.
 * Most fields are public strings. cardType and nsu are private and are read only by toString.
 * toString writes every field, plus the map and raw-response fields, as one labelled string.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Clase que contine todos los datos tipados que devuelve el Pago Segurro.
 */
public class PaymentResponse {

    @SerializedName("Ds_Amount")
    public String amount;

    @SerializedName("Ds_Currency")
    public String currency;

    @SerializedName("Ds_Order")
    public String order;

    @SerializedName("Ds_MerchantCode")
    public String merchantCode;

    @SerializedName("Ds_Terminal")
    public String terminal;

    /**
     * The Ds_Response key is stored as responseCode.
     */
    @SerializedName("Ds_Response")
    public String responseCode;

    @SerializedName("Ds_AuthorisationCode")
    public String authorisationCode;

    @SerializedName("Ds_TransactionType")
    public String transactionType;

    @SerializedName("Ds_SecurePayment")
    public String securePayment;

    @SerializedName("Ds_ConsumerLanguage")
    public String consumerLanguage;

    @SerializedName("Ds_Card_Number")
    public String cardNumber;

    /**
     * Private with no accessor, so outside code can see it only through toString.
     */
    @SerializedName("Ds_Card_Type")
    private String cardType;

    @SerializedName("Ds_MerchantData")
    public String merchantData;

    @SerializedName("Ds_Card_Country")
    public String cardCountry;

    @SerializedName("Ds_Date")
    public String date;

    @SerializedName("Ds_Hour")
    public String hour;

    @SerializedName("Ds_Merchant_Identifier")
    public String merchantIdentifier;

    /**
     * Also private; it appears in toString under the label responseNSU.
     */
    @SerializedName("Ds_Nsu")
    private String nsu;

    @SerializedName("Ds_Signature")
    public String signature;

    @SerializedName("Ds_Card_Brand")
    public String cardBrand;

    @SerializedName("Ds_ExpiryDate")
    public String expiryDate;

    /**
     * This field and rawResponse carry no SerializedName and are assigned nowhere in this class,
     * so in this code they appear only in toString.
     */
    private Map<String, String> mapResponse;

    private String rawResponse;

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null'. The labels
        // differ from the wire keys, for example responseResponse for responseCode, so read a log
        // against this method rather than the JSON.
        return "DatosRespuestaWVPayment{" +
                "responseAmount='" + amount + "'" +
                ", responseCurrency='" + currency + "'" +
                ", responseOrder='" + order + "'" +
                ", responseMerchantCode='" + merchantCode + "'" +
                ", responseTerminal='" + terminal + "'" +
                ", responseResponse='" + responseCode + "'" +
                ", responseAuthorisationCode='" + authorisationCode + "'" +
                ", responseTransactionType='" + transactionType + "'" +
                ", responseSecurePayment='" + securePayment + "'" +
                ", responseLanguage='" + consumerLanguage + "'" +
                ", responseCardNumber='" + cardNumber + "'" +
                ", responseCardType='" + cardType + "'" +
                ", responseMerchantData='" + merchantData + "'" +
                ", responseCardCountry='" + cardCountry + "'" +
                ", responseDate='" + date + "'" +
                ", responseHour='" + hour + "'" +
                ", responseIdentifier='" + merchantIdentifier + "'" +
                ", responseNSU='" + nsu + "'" +
                ", responseSignature='" + signature + "'" +
                ", responseCardBrand='" + cardBrand + "'" +
                ", responseExpiryDate='" + expiryDate + "'" +
                ", mapResponse=" + mapResponse +
                ", response='" + rawResponse + "'" +
                '}';
    }
}
