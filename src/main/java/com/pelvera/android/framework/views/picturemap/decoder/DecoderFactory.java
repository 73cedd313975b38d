/*
 * A factory contract whose make() returns a T and may throw the checked exceptions of reflective
 * instantiation.
 */
package com.pelvera.android.framework.views.picturemap.decoder;

public interface DecoderFactory<T> {
    T make() throws IllegalAccessException, InstantiationException;
}
