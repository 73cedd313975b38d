/*
 * Names the supported hash algorithms and parses a text name into one of them. Each constant's
 * toString returns its own constant name. getValue matches trimmed, upper-cased input against
 * those strings in declaration order.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Locale;

public enum  MessageDigestAlgorithm {

    MD5 {

        @Override
        @NonNull
        public String toString(){
            return "MD5";
        }
    },

    SHA1 {

        @Override
        @NonNull
        public String toString(){
            return "SHA1";
        }

    },

    SHA2 {

        @Override
        @NonNull
        public String toString(){
            return "SHA2";
        }
    },

    SHA3 {

        @Override
        @NonNull
        public String toString(){
            return "SHA3";
        }
    },

    SHA256 {

        @Override
        @NonNull
        public String toString(){
            return "SHA256";
        }
    },

    SHA384 {

        @Override
        @NonNull
        public String toString(){
            return "SHA384";
        }
    },

    SHA512 {

        @Override
        @NonNull
        public String toString(){
            return "SHA512";
        }
    },

    BCRYPT {

        @Override
        @NonNull
        public String toString(){
            return "BCRYPT";
        }
    },
    NONE {

        @Override
        @NonNull
        public String toString(){
            return "NONE";
        }
    };

    /**
     * Null, empty or blank input gives NONE; other text is trimmed and upper-cased, so " sha256 "
     * becomes "SHA256" and returns SHA256. Matching is exact, so "SHA-256" throws, and so does
     * "none", because NONE is not among the names compared.
     */
    public static MessageDigestAlgorithm getValue(String sValue){

        if (!TextUtils.isEmpty(sValue)){

            sValue = sValue.trim();
        }

        if (TextUtils.isEmpty(sValue)){

            return NONE;
        }

        // Locale.US keeps the case mapping independent of the device locale, so a lower-case i
        // always maps to I.
        sValue = sValue.toUpperCase(Locale.US);

        if (sValue.compareTo(MD5.toString()) == 0){

            return MD5;
        }

        if (sValue.compareTo(SHA1.toString()) == 0){

            return SHA1;
        }

        if (sValue.compareTo(SHA2.toString()) == 0){

            return SHA2;
        }

        if (sValue.compareTo(SHA3.toString()) == 0){

            return SHA3;
        }

        if (sValue.compareTo(SHA256.toString()) == 0){

            return SHA256;
        }

        if (sValue.compareTo(SHA384.toString()) == 0){

            return SHA384;
        }

        if (sValue.compareTo(SHA512.toString()) == 0){

            return SHA512;
        }

        if (sValue.compareTo(BCRYPT.toString()) == 0){

            return BCRYPT;
        }

        throw new UnsupportedOperationException("Unknown hash type " + sValue);
    }
}
