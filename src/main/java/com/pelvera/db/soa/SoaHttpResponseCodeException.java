/*
 * Carries the message for a SOAP call that returned a given HTTP status. The constructor is
 * private, so instances come only from throwNew, which always throws: for code 500 the message is
 * the fixed prefix, 500 and the standard status text, then any non-empty status phrase on a new
 * line.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.HttpStatusCodes;

public class SoaHttpResponseCodeException extends Exception {

    public static void throwNew(int responseCode, @Nullable String statusPhrase) throws SoaHttpResponseCodeException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Error connecting to SOAP service. Http status code: ")
                .append(responseCode)
                .append(' ')
                .append(HttpStatusCodes.getStatusText(responseCode));

        if(!TextUtils.isEmpty(statusPhrase))
        {
            sb.append('\n').append(statusPhrase);
        }

        throw new SoaHttpResponseCodeException(sb.toString());
    }

    private SoaHttpResponseCodeException(String detailMessage) {
        super(detailMessage);
    }
}
