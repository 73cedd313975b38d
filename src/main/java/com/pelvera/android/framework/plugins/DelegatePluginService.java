/*
 * Hosts plugin services: a Service that loads an IReflectedService through xoneApp from the
 * pluginPackageName and className extras of each bind or start intent, then forwards lifecycle
 * callbacks to it. Only onBind and onStartCommand load a plugin, so onCreate, which runs before
 * either, finds none. The other callbacks call the superclass first and then whichever plugin was
 * loaded last.
 */
package com.pelvera.android.framework.plugins;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IReflectedService;

public class DelegatePluginService extends Service{
    /**
     * Not volatile: Android calls Service lifecycle methods on the main thread, so reads and
     * writes stay on one thread.
     */
    private IReflectedService pluginService = null;

    /**
     * Returns true only when a plugin was loaded. A null intent or an empty name returns false and
     * leaves the field as it was, missing extras throw, and a null load result stores null.
     */
    private boolean initialize(Intent intent){
        if (intent == null)
            return false;

        Bundle bundle = intent.getExtras();

        if (bundle == null)
            throw new NullPointerException("bundle == null");

        String sPluginPackageName = bundle.getString("pluginPackageName");
        String sPluginActivityClassName = bundle.getString("className");

        if (TextUtils.isEmpty(sPluginPackageName)) {
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginService.java onCreate: sPluginPackageName == null");
            return false;
        }

        if (TextUtils.isEmpty(sPluginActivityClassName)) {
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginService.java onCreate: sPluginActivityClassName == null");
            return false;
        }

        pluginService = xoneApp.get().loadPluginService(sPluginPackageName, sPluginActivityClassName);

        if (pluginService == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginService.java onCreate: mPluginActivity == null");
            return false;
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A failed load refuses the bind with a null binder, even if an earlier plugin is still
        // held.
        if (!initialize(intent))
            return null;

        return pluginService != null ?
                        pluginService.onBind(this, intent) :
                                    null;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);

        if (pluginService != null)
            pluginService.onRebind(this, intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        if (pluginService != null)
            pluginService.onStart(this, intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The load result is ignored here. When the names are empty, an earlier plugin still
        // receives this start; with no plugin at all, Service's default start result is returned.
        initialize(intent);

        if (pluginService != null)
            return pluginService.onStartCommand(this, intent, flags, startId);
        else
            return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (pluginService != null)
            pluginService.onCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pluginService != null)
            pluginService.onDestroy(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (pluginService != null)
            pluginService.onLowMemory(this);
    }
}
