/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * look of the direct payment screen. Nothing sets it, so every value is null and the screen keeps
 * its layout defaults.
 */
package com.lorlavan.tpvvinapplibrary;

import android.graphics.Bitmap;

public final class UIDirectPaymentConfig {
    private UIDirectPaymentConfig() {
    }

    public static Bitmap getLogo() { return null; }
    public static String getProgressBarColor() { return null; }
    public static String getTopBarColor() { return null; }
    public static String getBackgroundColor() { return null; }
    public static String getCardHeadText() { return null; }
    public static String getCardHeadTextColor() { return null; }
    public static String getCardHeadTextBackgroundColor() { return null; }
    public static String getCardText() { return null; }
    public static String getCardTextError() { return null; }
    public static String getExpiryText() { return null; }
    public static String getExpiryTextError() { return null; }
    public static String getCvvText() { return null; }
    public static String getCvvTextError() { return null; }
    public static String getInfoText() { return null; }
    public static String getInfoTextColor() { return null; }
    public static String getBtnText() { return null; }
    public static String getBtnTextColor() { return null; }
    public static String getBtnBackgroundColor() { return null; }
}
