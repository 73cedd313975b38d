/*
 * Builds the error raised when the JSON service answers with a status other than 200; the
 * constructor is private, so instances come only from throwNew, which always throws.
 */
package com.pelvera.db.json;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.HttpStatusCodes;

public class JsonHttpResponseCodeException extends Exception {
    public static void throwNew(int iResponseCode, @Nullable String sErrorMessage) throws JsonHttpResponseCodeException {
        // For status 404 and server text "missing", the message ends "Http status code: 404 " plus
        // the HttpStatusCodes text, then a newline and "missing"; an empty text adds nothing.
        StringBuilder sbMessage = new StringBuilder("Error connecting to JSON service. Http status code: ")
                .append(iResponseCode)
                .append(' ')
                .append(HttpStatusCodes.getStatusText(iResponseCode));

        if (!TextUtils.isEmpty(sErrorMessage))
            sbMessage.append('\n').append(sErrorMessage);

        throw new JsonHttpResponseCodeException(sbMessage.toString());
    }

    private JsonHttpResponseCodeException(String sMessage) {
        super(sMessage);
    }
}
