/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * payment settings, kept process-wide. The merchant sets its own through the setters; TPVV sets
 * the payment's order, amount, type, identifier and description. Settings the code never sets
 * (optional request fields, redirection, result alert, colours) read as unset.
 */
package com.lorlavan.tpvvinapplibrary;

public final class TPVVConfiguration {
    private static String environment;
    private static String fuc;
    private static String terminal;
    private static String currency;
    private static String packageName;
    static String order;
    static String amount;
    static String operationType;
    static String identifier;
    static String description;

    private TPVVConfiguration() {
    }

    /**
     * The stand-in gateway checks no licence, so the value is not kept.
     */
    public static void setLicense(String value) { }
    public static void setEnvironment(String value) { environment = value; }
    public static void setFuc(String value) { fuc = value; }
    public static void setTerminal(String value) { terminal = value; }
    public static void setCurrency(String value) { currency = value; }
    public static void setPackageName(String value) { packageName = value; }

    public static String getEnvironment() { return environment; }
    public static String getFuc() { return fuc; }
    public static String getTerminal() { return terminal; }
    public static String getCurrency() { return currency; }
    public static String getPackageName() { return packageName; }
    public static String getOrder() { return order; }
    public static String getAmount() { return amount; }
    public static String getOperationType() { return operationType; }
    public static String getIdentifier() { return identifier; }
    public static String getDescription() { return description; }

    public static String getLanguage() { return null; }
    public static String getMerchantUrl() { return null; }
    public static String getMerchantDescriptor() { return null; }
    public static String getGroup() { return null; }
    public static String getPaymentMethods() { return null; }
    public static String getMerchantName() { return null; }
    public static String getMerchantData() { return null; }
    public static String getTitular() { return null; }
    public static String getUrlOK() { return null; }
    public static String getUrlKO() { return null; }
    public static boolean isEnableRedirection() { return false; }
    public static boolean isEnableResultAlert() { return false; }
    public static String getResultAlertTextOk() { return null; }
    public static String getResultAlertTextKo() { return null; }
    public static String getResultAlertTextButtonOk() { return null; }
    public static String getResultAlertTextButtonKo() { return null; }
    public static String getResultAlertButtonColor() { return null; }
    public static String getProgressBarColor() { return null; }
    public static UIDirectPaymentConfig getUiDirectPaymentConfig() { return null; }
}
