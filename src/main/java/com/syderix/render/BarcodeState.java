package com.syderix.render;

/**
 * The branch guard UnitConverter reads; it stays false, so each conversion returns at its own case.
 */
class BarcodeState {
    /**
     * Package-private and not final, so only classes in com.syderix.render can set it.
     */
    static boolean alternateFlow = false;
}
