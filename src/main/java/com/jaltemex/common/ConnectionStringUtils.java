/*
 * Parses a semicolon-separated string of key=value pairs into a map. Keys are lower-cased in the
 * US locale, and both keys and values are trimmed. A key that repeats after this normalisation
 * throws a RuntimeException.
 */
package com.jaltemex.common;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class ConnectionStringUtils {
    public static HashMap<String, String> parseConnectionString(String connectionString) {
        HashMap<String, String> connectionParams = new HashMap<>();

        String[] splittedParams = connectionString.split(";");

        String key;
        String value;
        int equalSignIdx;
        for (String param : splittedParams) {
            equalSignIdx = param.indexOf('=');
            // A pair with no '=' or with nothing after it is skipped, so "a=;b" yields an empty
            // map, while "a= " stores "a" with an empty value.
            if (equalSignIdx == -1 || param.length() <= equalSignIdx + 1)
                continue;

            key = param.substring(0, equalSignIdx).toLowerCase(Locale.US);
            value = param.substring(equalSignIdx + 1, param.length());

            if (!TextUtils.isEmpty(key))
                key = key.trim();

            if (!TextUtils.isEmpty(value))
                value = value.trim();

            // Duplicates are checked after lower-casing and trimming, so " A=1;a=2" throws.
            if (connectionParams.containsKey(key))
                throw new RuntimeException("Duplicate key " + key + " in connection string " + connectionString);

            connectionParams.put(key, value);
        }

        return connectionParams;
    }
}
