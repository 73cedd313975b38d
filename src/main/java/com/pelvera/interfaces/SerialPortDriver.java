/*
 * Opens, reads, writes and configures a serial port, with a timeout on each read and write.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SerialPortDriver {
    void open(@Nullable String hint) throws Exception;
    void close() throws Exception;
    @NonNull
    byte [] read(int timeout,int maxSize) throws Exception;
    void write(@NonNull byte [] data,int timeout) throws Exception;
    boolean hasBlockingRead();
    /**
     * Baud rate and stop bits are ints, while data bits, parity and flow control are strings.
     */
    void setConfiguration(int aBaudRate, String aDataBits, String aParity, int aStopBits, String aFlowControl) throws Exception;
}
