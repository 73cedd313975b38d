/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * data of a successful payment.
 */
package com.lorlavan.tpvvinapplibrary;

public final class ResultResponse {
    private String amount;
    private String authorisationCode;
    private String cardBrand;
    private String cardCountry;
    private String cardNumber;
    private String cardType;
    private String currency;
    private String date;
    private String expiryDate;
    private String hour;
    private String identifier;
    private String language;
    private String merchantCode;
    private String merchantData;
    private String order;
    private String responseCode;
    private String securePayment;
    private String signature;
    private String terminal;
    private String transactionType;

    public String getAmount() { return amount; }
    public String getAuthorisationCode() { return authorisationCode; }
    public String getCardBrand() { return cardBrand; }
    public String getCardCountry() { return cardCountry; }
    public String getCardNumber() { return cardNumber; }
    public String getCardType() { return cardType; }
    public String getCurrency() { return currency; }
    public String getDate() { return date; }
    public String getExpiryDate() { return expiryDate; }
    public String getHour() { return hour; }
    public String getIdentifier() { return identifier; }
    public String getLanguage() { return language; }
    public String getMerchantCode() { return merchantCode; }
    public String getMerchantData() { return merchantData; }
    public String getOrder() { return order; }
    public String getResponseCode() { return responseCode; }
    public String getSecurePayment() { return securePayment; }
    public String getTerminal() { return terminal; }
    public String getTransactionType() { return transactionType; }

    public void setAmount(String value) { amount = value; }
    public void setAuthorisationCode(String value) { authorisationCode = value; }
    public void setCardBrand(String value) { cardBrand = value; }
    public void setCardCountry(String value) { cardCountry = value; }
    public void setCardNumber(String value) { cardNumber = value; }
    public void setCurrency(String value) { currency = value; }
    public void setDate(String value) { date = value; }
    public void setExpiryDate(String value) { expiryDate = value; }
    public void setHour(String value) { hour = value; }
    public void setIdentifier(String value) { identifier = value; }
    public void setLanguage(String value) { language = value; }
    public void setMerchantCode(String value) { merchantCode = value; }
    public void setMerchantData(String value) { merchantData = value; }
    public void setOrder(String value) { order = value; }
    public void setResponseCode(String value) { responseCode = value; }
    public void setSecurePayment(String value) { securePayment = value; }
    public void setSignature(String value) { signature = value; }
    public void setTerminal(String value) { terminal = value; }
    public void setTransactionType(String value) { transactionType = value; }
}
