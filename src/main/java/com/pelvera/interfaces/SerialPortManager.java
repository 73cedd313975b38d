/*
 * Mirrors SerialPortDriver's open, close, read, write and configuration calls with do-prefixed
 * versions, and exposes the driver itself. hasBlockingRead has no counterpart here.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SerialPortManager {
    void doOpen(@Nullable String hint) throws Exception;
    void doClose() throws Exception;
    @NonNull
    byte [] doRead(int timeout,int maxSize) throws Exception;
    void doWrite(@NonNull byte [] data,int timeout) throws Exception;
    SerialPortDriver getDriver();
    void doSetConfiguration(int aBaudRate, String aDataBits, String aParity, int aStopBits, String aFlowControl) throws Exception;
}
