/*
 * Supplies a socket connection; as written, getConnection returns null.
 */
package com.pelvera.replicator;

import androidx.annotation.Nullable;

import java.net.Socket;

public class ConnectionDescriptor {

    @Nullable
    public Socket getConnection() {
        return null;
    }

}
