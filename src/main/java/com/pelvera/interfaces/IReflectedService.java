/*
 * Mirrors a subset of Service callbacks, each taking the Service first, so its lifecycle can be
 * handled outside its class.
 */
package com.pelvera.interfaces;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public interface IReflectedService
{
void onCreate(Service service);
void onDestroy(Service service);
/**
 * The returned int follows the Service START_ constants.
 */
int onStartCommand(Service service, Intent intent, int flags, int startId);
IBinder onBind(Service service, Intent intent);

void onRebind(Service service, Intent intent);
void onStart(Service service, Intent intent, int startId);

void onLowMemory(Service service);
}
