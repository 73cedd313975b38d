package com.syderix.sdk.core.symbology.databar;

/**
 * The loop guard the DataBar encoders read; it stays false, so every loop runs to its end.
 */
class Config {
    /**
     * Package-private and not final, so only classes in this databar package can set it.
     */
    static boolean flag = false;
}
