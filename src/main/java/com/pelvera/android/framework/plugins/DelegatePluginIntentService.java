/*
 * Hosts plugin intent services: an IntentService that forwards its lifecycle callbacks to an
 * IReflectedIntentService, which xoneApp loads from the package and class names in each work
 * intent's extras. The plugin is loaded only in onHandleIntent, on the worker thread. Callbacks
 * that arrive before the first intent is handled, including onCreate and onBind, therefore find no
 * plugin and use only the IntentService behaviour. Each handled intent that names both a package
 * and a class replaces the plugin, and later main-thread callbacks use that latest one. Most
 * callbacks notify the plugin before the superclass; onBind and onUnbind return the plugin's
 * result instead of calling super.
 */
package com.pelvera.android.framework.plugins;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IReflectedIntentService;

public class DelegatePluginIntentService extends IntentService {
    /**
     * Written on the worker thread by initialize and read by main-thread callbacks; volatile makes
     * a newly loaded plugin visible to them without locking.
     */
    private volatile IReflectedIntentService pluginIntentService = null;

    public DelegatePluginIntentService(String name) {
        super(name);
    }

    /**
     * The system creates services through the public no-argument constructor; the class's simple
     * name becomes the worker thread name.
     */
    public DelegatePluginIntentService() {
        super(DelegatePluginIntentService.class.getSimpleName());
    }

    /**
     * A null intent keeps the current plugin, and an intent with no extras throws out of
     * onHandleIntent. Missing or empty names only log and keep the current plugin, while a null
     * load result clears it.
     */
    private void initialize(Intent intent){
        if (intent == null)
            return;

        Bundle bundle = intent.getExtras();

        if (bundle == null)
            throw new NullPointerException("bundle == null");

        String sPluginPackageName = bundle.getString("pluginPackageName");
        String sPluginActivityClassName = bundle.getString("className");

        if (TextUtils.isEmpty(sPluginPackageName)) {
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginIntentService.java onCreate: sPluginPackageName == null");
            return;
        }

        if (TextUtils.isEmpty(sPluginActivityClassName)) {
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginIntentService.java onCreate: sPluginActivityClassName == null");
            return;
        }

        pluginIntentService = xoneApp.get().loadPluginIntentService(sPluginPackageName, sPluginActivityClassName);

        if (pluginIntentService == null)
            Utils.DebugLog("XoneAndroidFramework", "Error DelegatePluginIntentService.java onCreate: mPluginActivity == null");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Loading first means the plugin that handles this intent is the one the intent itself
        // names.
        initialize(intent);
        if (pluginIntentService != null)
            pluginIntentService.onHandleIntent(this, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Before any intent has been handled there is no plugin, so IntentService's own binding
        // result is returned.
        if (pluginIntentService != null)
            return pluginIntentService.onBind(this, intent);
        else
            return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        if (pluginIntentService != null)
            pluginIntentService.onRebind(this, intent);

        super.onRebind(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (pluginIntentService != null)
            pluginIntentService.onConfigurationChanged(this, newConfig);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        if (pluginIntentService != null)
            pluginIntentService.onCreate(this);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (pluginIntentService != null)
            pluginIntentService.onDestroy(this);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        if (pluginIntentService != null)
            pluginIntentService.onLowMemory(this);

        super.onLowMemory();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (pluginIntentService != null)
            pluginIntentService.onStart(this, intent, startId);

        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand queues the intent for onHandleIntent, which loads the plugin the
        // intent names; a plugin loaded for an earlier intent gives the result.
        IReflectedIntentService plugin = pluginIntentService;
        int nResult = super.onStartCommand(intent, flags, startId);
        if (plugin != null)
            return plugin.onStartCommand(this, intent, flags, startId);
        else
            return nResult;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (pluginIntentService != null)
            pluginIntentService.onTaskRemoved(this, rootIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        if (pluginIntentService != null)
            pluginIntentService.onTrimMemory(this, level);

        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (pluginIntentService != null)
            return pluginIntentService.onUnbind(this, intent);
        else
            return super.onUnbind(intent);
    }
}
