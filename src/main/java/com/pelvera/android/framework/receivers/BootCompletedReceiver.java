/*
 * Starts xoneApp's hotswap server when the device finishes booting. Any other or empty action is
 * ignored, and an exception from the start is printed instead of escaping onReceive.
 */
package com.pelvera.android.framework.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * The lint check for an unchecked protected action is suppressed because the action is
     * compared against ACTION_BOOT_COMPLETED below.
     */
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        String sAction = IntentUtils.SafeGetAction(intent);

        if (TextUtils.isEmpty(sAction))
            return;

        try {
            if (sAction.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                Utils.DebugLog("XoneAndroidFramework", "Device boot completed");
                xoneApp.get().startHotswapServer();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
