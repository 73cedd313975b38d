package com.lorlavan.tpvvinapplibrary.webviewPayment.response;

import com.google.gson.annotations.SerializedName;

/**
 * Clase que contiene los datos de la respuesta de un pago con el Pago Seguro.
 */
public class ResponseEnvelope {

    /**
     * The request data here is what a successful payment hands on as bytes; code "0" marks success
     * and desc carries the error text otherwise.
     */
    @SerializedName("datosPeticion")
    public RequestData requestData;

    @SerializedName("code")
    public String code;

    @SerializedName("desc")
    public String description;
}
