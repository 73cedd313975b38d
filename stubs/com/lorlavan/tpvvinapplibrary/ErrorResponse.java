/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: a
 * failed payment's code and description.
 */
package com.lorlavan.tpvvinapplibrary;

public final class ErrorResponse {
    private final String code;
    private final String desc;

    public ErrorResponse(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
