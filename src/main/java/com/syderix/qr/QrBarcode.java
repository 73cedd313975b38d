package com.syderix.qr;

/**
 * The loop guard the QR segment encoders read; it stays false, so every loop runs to its end.
 */
class QrBarcode {
    /**
     * Package-private and not final, so only classes in com.syderix.qr can set it.
     */
    static boolean toggled = false;
}
