/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary. The
 * DECLINED_* values are the stand-in's own: the answer its gateway client gives every payment.
 */
package com.lorlavan.tpvvinapplibrary;

public final class TPVVConstants {
    public static boolean FLAG_OVERRIDE_URL_WEBVIEW = true;

    public static final String DECLINED_CODE = "9999";
    public static final String DECLINED_DESCRIPTION = "Operación denegada";

    private TPVVConstants() {
    }
}
