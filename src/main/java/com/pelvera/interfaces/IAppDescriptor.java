/*
 * Describes logon and replica access. doLogon returns a boolean and declares cryptographic, I/O
 * and concurrency checked exceptions that callers must handle; the getters give a timeout, an
 * array of addresses and one port.
 */
package com.pelvera.interfaces;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface IAppDescriptor {
    boolean doLogon() throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, ExecutionException, InterruptedException;
    int getTimeOut();
    String[] getReplicaAddress();
    int getReplicaPort();

}
