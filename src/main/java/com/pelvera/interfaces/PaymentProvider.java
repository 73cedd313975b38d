/*
 * Exposes payments to scripts through @ScriptAllowed on the type and on every method. Each method
 * takes untyped varargs.
 */
package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public interface PaymentProvider {

    @ScriptAllowed
    public void payment(Object... args) throws Exception;

    @ScriptAllowed
    public void requestPaymentReference(Object... args) throws Exception;

    /**
     * Marked Deprecated, so Java callers get a compiler warning.
     */
    @ScriptAllowed
    @Deprecated
    public void paymentWithReference(Object... args) throws Exception;

    @ScriptAllowed
    public void setupProvider(Object... args);

}
