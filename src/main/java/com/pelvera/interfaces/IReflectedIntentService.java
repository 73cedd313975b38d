/*
 * Mirrors IntentService callbacks as methods that take the service first. These include
 * onHandleIntent, which IntentService runs on its worker thread one Intent at a time.
 */
package com.pelvera.interfaces;

import android.app.IntentService;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public interface IReflectedIntentService
{
void onConfigurationChanged(IntentService intentService, Configuration newConfig);
void onCreate(IntentService intentService);
void onDestroy(IntentService intentService);
/**
 * The int result uses the Service START_ constants, which tell the system whether and how to
 * restart the service after it is killed.
 */
int onStartCommand(IntentService intentService, Intent intent, int flags, int startId);
/**
 * Per the Service contract, a null IBinder means clients cannot bind.
 */
IBinder onBind(IntentService intentService, Intent intent);
void onHandleIntent(IntentService intentService, Intent _intent);

boolean onUnbind(IntentService intentService, Intent intent);
void onRebind(IntentService intentService, Intent intent);
void onStart(IntentService intentService, Intent intent, int startId);

void onTaskRemoved(IntentService intentService, Intent rootIntent);
void onTrimMemory(IntentService intentService, int level);
void onLowMemory(IntentService intentService);
}
