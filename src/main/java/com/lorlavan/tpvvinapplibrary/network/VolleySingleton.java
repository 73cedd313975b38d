/*
 * Holds one process-wide Volley RequestQueue. It is built on the first getInstance call, with a
 * 1048576-byte disk cache in the context's cache directory and a network layer over SslHurlStack.
 * The context from that first call is kept, and later contexts are ignored.
 */
package com.lorlavan.tpvvinapplibrary.network;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

public final class VolleySingleton {
    private static VolleySingleton instance;
    private static Context appContext;
    private static Network network;
    private RequestQueue requestQueue;
    private static Cache cache;

    private VolleySingleton(Context context) {
        appContext = context;
        this.requestQueue = this.getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }

        return instance;
    }


    public final RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            cache = new DiskBasedCache(appContext.getCacheDir(), 1048576);
            network = new BasicNetwork(new SslHurlStack());
            this.requestQueue = new RequestQueue(cache, network);
            // Starts the cache and network dispatcher threads right away, so callers can add
            // requests immediately.
            this.requestQueue.start();
        }

        return this.requestQueue;
    }
}
