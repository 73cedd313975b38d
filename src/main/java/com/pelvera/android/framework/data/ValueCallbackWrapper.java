/*
 * Keeps a raw WebView ValueCallback together with the class of the value it expects. The raw type
 * carries no parameter type at runtime, so the stored class is the only record of what the
 * callback accepts.
 */
package com.pelvera.android.framework.data;

import android.webkit.ValueCallback;

import androidx.annotation.NonNull;

public class ValueCallbackWrapper {

    @NonNull
    @SuppressWarnings("rawtypes")
    private final ValueCallback valueCallback;

    @NonNull
    private final Class<?> clsParameterType;

    @SuppressWarnings("rawtypes")
    public ValueCallbackWrapper(@NonNull ValueCallback valueCallback, @NonNull Class<?> cls){
        this.valueCallback = valueCallback;
        this.clsParameterType = cls;
    }

    @NonNull
    @SuppressWarnings("rawtypes")
    public ValueCallback getValueCallback(){
        return this.valueCallback;
    }

    @NonNull
    public Class<?> getParameterType(){
        return this.clsParameterType;
    }

}
