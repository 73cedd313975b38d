package com.pelvera.interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;

/**
 * Network layer of the hotswap server; lifecycle methods return this so calls can be chained.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public interface HotswapServerTransport {

    // keystoreLocation indicates where to find the keystore file
    enum KeyStoreLocation {
        AndroidKeyStore,
        FrameworkKeyStore,
        CloudKeyStore,
        ExternalKeyStore
    }

    /**
     * Default listening port.
     */
    public static final int DEFAULT_PORT = 8443;

    // start the server
    HotswapServerTransport start() throws Exception;

    // stop the server services
    HotswapServerTransport stop();

    // stop and close the server
    HotswapServerTransport close();

    // close all client resources
    HotswapServerTransport closeClientSocket();

    // starts a secure listener
    HotswapServerTransport listenSecure() throws Exception;

    // starts an insecure listener
    HotswapServerTransport listenInsecure() throws Exception;

    // acquire the internal implementation of the transport
    HotswapServer getImplementation();

    // check the server running status
    boolean isStarted();

    // validate if there is a client connection
    boolean isClientConnected();

    // check the current listening port
    int getPort();

    // retrieve the current application context
    Context getContext();


    // regenerate the local certificates
    void regenerateCertificates() throws Exception;

    // regenerate the local certificates using the given keystore location
    void regenerateCertificates(HotswapServerTransport.KeyStoreLocation kslLocation)
            throws Exception;

    // send a given message
    HotswapServerTransport send(HotswapMessage msgObj)
            throws IOException, JSONException;

    // send the given message, ignoring any thrown errors
    HotswapServerTransport sendSafe(HotswapMessage msgObj);

    // active application instance
    IXoneAndroidApp getApp();

    /**
     * Resources and text lookup for building localised replies.
     */
    Resources getResources();

    CharSequence getText(int nResId);
}
