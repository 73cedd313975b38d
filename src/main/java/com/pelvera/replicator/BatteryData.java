package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

/**
 * Battery state read once at construction from the sticky ACTION_BATTERY_CHANGED intent. With a
 * null receiver nothing stays registered. Every value is -1 when there is no intent or the extra
 * is missing.
 */
public class BatteryData {

    private int nBatteryLevel = -1;
    private int nBatteryScale = -1;
    private int nBatteryTemperature = -1;
    private int nBatteryVoltage = -1;

    public BatteryData(@NonNull final Context context) {
        final Intent batteryIntent = context.getApplicationContext()
            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent == null) {
            return;
        }

        nBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        nBatteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        nBatteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        nBatteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
    }

    /**
     * Obtener el nivel de la bateria (en escala de #nBatteryScale)
     * @return nBatteryLevel
     */
    public int getBatteryLevel() {
        return nBatteryLevel;
    }

    /**
     * Obtener la escala del nivel de la bateria
     * @return nBatteryScale
     */
    public int getBatteryScale() {
        return nBatteryScale;
    }

    /**
     * Obtener la temperatura de la bateria (en décimas de grado centígrado)
     * @return nBatteryTemperature
     */
    public int getBatteryTemperature() {
        return nBatteryTemperature;
    }

    /**
     * Obtener el voltaje de la bateria (en milivoltios)
     * @return nBatteryVoltage
     */
    public int getBatteryVoltage() {
        return nBatteryVoltage;
    }

}
