/*
 * Turns hardware barcode scanner broadcasts into barcode input for the app. The broadcast action
 * selects which extra holds the text, and the text then goes either to a JavaScript callback on a
 * new thread or to the last edit view's barcode update task. The static sMode and jsCallback
 * fields, set through requestSnopowScan, choose the route: with both set the callback wins,
 * otherwise the edit view must be a XoneBaseActivity. Input is dropped when it is empty or when
 * getFrameworkStatus reports 0. The remaining static methods drive a serial scanner module by
 * broadcasting power and UART write intents whose command bytes come from hex strings.
 */
package com.pelvera.android.framework.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Function;

import java.util.List;

public class HardwareBarcodeScannerReceiver extends BroadcastReceiver {

    /**
     * Actions recognised by getBarcodeData; any other action yields no data.
     */
    public static final String UNITECH_SCANNER_RESULT_ACTION = "unitech.scanservice.data";
    public static final String DATAWEDGE_SCANNER_RESULT_ACTION = "com.symbol.datawedge.DWDEMO";
    public static final String ITOS_SCANNER_RESULT_ACTION = "com.syderix.sendBroadcast";
    public static final String SNOPOW_SCANNER_RESULT_ACTION = "com.android.tdc.uart.answer";

    /**
     * Set by requestSnopowScan and cleared by its stop mode or after one callback run in manual
     * mode. Both fields are static, so every receiver instance and the callback thread share them.
     */
    private static String sMode;
    private static Function jsCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive() has been invoked");

        HardwareBarcodeScannerReceiver.updateBarcodeProperty(getBarcodeData(intent));
    }

    @Nullable
    private static String getBarcodeData(Intent intent) {
        Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData() has been invoked");

        String sAction = intent.getAction();

        if (TextUtils.isEmpty(sAction)) {
            Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getAction() is empty. Ignoring intent");
            return null;
        }

        Bundle extras = intent.getExtras();

        if (extras == null) {
            Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getExtras() == null. Ignoring intent");
            return null;
        }

        String sData = null;

        if (sAction.compareTo(UNITECH_SCANNER_RESULT_ACTION) == 0) {
            sData = extras.getString("text");
        } else if (sAction.compareTo(ITOS_SCANNER_RESULT_ACTION) == 0) {
            sData = extras.getString("BARCODE");
        } else if (sAction.compareTo(DATAWEDGE_SCANNER_RESULT_ACTION) == 0) {
            sData = extras.getString("com.symbol.datawedge.data_string");
            if (TextUtils.isEmpty(sData))
                sData = extras.getString("com.motorolasolutions.emdk.datawedge.data_string");
            if (TextUtils.isEmpty(sData))
                sData = extras.getString("data");
        } else if (sAction.compareTo(SNOPOW_SCANNER_RESULT_ACTION) == 0) {
            // The byte payload is decoded with the platform default charset and cut at the first
            // CRLF, so 123 followed by CRLF yields 123. A non-empty result without CRLF leaves
            // sData null and the scan is dropped, and a missing or empty result is also skipped
            // later.
            byte [] bData = intent.getByteArrayExtra("result");
            String sResult = null;

            if (bData != null)
                sResult = new String(bData);

            if (!TextUtils.isEmpty(sResult)) {
                int iCRLF = sResult.indexOf("\r\n");

                if (iCRLF != -1)
                    sData = sResult.substring(0, iCRLF);
            } else
                sData = sResult;
        }

        return sData;
    }

    public static void updateBarcodeProperty(String sData) {
        Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty() invoked");

        if (TextUtils.isEmpty(sData)) {
            Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), empty barcode data received, skipping");
            return;
        }

        // Only one trailing newline is removed: ABC\n becomes ABC, while ABC\r\n becomes ABC\r.
        if (sData.endsWith("\n"))
            sData = sData.substring(0, sData.lastIndexOf("\n"));

        int frameworkStatus = getFrameworkStatus();

        if (frameworkStatus == 0) {
            Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), framework is not running, skipping");
            return;
        }

        // Running the callback on its own thread keeps script execution off the caller's thread.
        if (!TextUtils.isEmpty(sMode) && jsCallback != null) {
            new RunJsCallback(sData).start();
        } else {

            // The cast assumes getLastEditView returns an IXoneActivity or null; activities that
            // are not XoneBaseActivity are skipped silently.
            IXoneActivity currentEditActivity = (IXoneActivity) xoneApp.get().getLastEditView();

            if (currentEditActivity == null) {
                Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), no edit view is visible, skipping");
                return;
            }

            if (currentEditActivity instanceof XoneBaseActivity)
                ((XoneBaseActivity) currentEditActivity).updateBarcodePropertySerialTask(sData);
        }
    }

    /**
     * Returns 0 when there is no app data, or when there is no user and no readable top task; 1
     * when there is no user but the top task belongs to this app; 2 otherwise. For example, with
     * app data, no user and another app's activity on top, neither early return applies and the
     * result is 2.
     */
    private static int getFrameworkStatus() {
        xoneApp app = xoneApp.get();

        IXoneApp xoneAppData = app.appData();

        if (xoneAppData == null)
            return 0;

        String sVisibleActivityPackageName = getVisibleActivityPackageName();

        if (xoneAppData.getUser() == null) {
            if (TextUtils.isEmpty(sVisibleActivityPackageName))
                return 0;
            else if (sVisibleActivityPackageName.compareTo(app.getPackageName()) == 0)
                return 1;
        }

        return 2;
    }

    @Nullable
    public static String getVisibleActivityPackageName() {
        try {
            ActivityManager activityManager = getActivityManager();
            List lstTasks = activityManager.getRunningTasks(1);
            ActivityManager.RunningTaskInfo topTask = (ActivityManager.RunningTaskInfo) lstTasks.get(0) ;
            return topTask.topActivity.getPackageName();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @NonNull
    private static ActivityManager getActivityManager() {
        ActivityManager activityManager = (ActivityManager) xoneApp.get().getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null)
            throw new NullPointerException("Cannot get ActivityManager instance");

        return activityManager;
    }

    public static void openSnopowComPort(){
        Utils.DebugLog("XoneAndroidFramework", "openSnopowComPort");
        Intent intent = new Intent("com.android.tdc.module.poweron");
        xoneApp.get().sendBroadcast(intent);
    }

    public static void closeSnopowComPort(){
        Utils.DebugLog("XoneAndroidFramework", "closeSnopowComPort");
        Intent intent = new Intent("com.android.tdc.module.poweroff");
        xoneApp.get().sendBroadcast(intent);
    }

    /**
     * Stores the mode and callback before sending. Stop sends its command and then clears both,
     * manual and continuous keep them for RunJsCallback, and any other mode throws.
     */
    public static void requestSnopowScan(@NonNull String sScannerMode, @Nullable Function js_ScannerCallback) {
        sMode = sScannerMode;
        jsCallback = js_ScannerCallback;

        if (sScannerMode.compareTo("stop") == 0) {
            sendNewHexadecimal("1b30");
            sMode = null;
            jsCallback = null;
        } else if (sScannerMode.compareTo("manual") == 0) {
            sendNewHexadecimal("1b31");
        } else if (sScannerMode.compareTo("continuous") == 0) {
            sendNewHexadecimal("1b32");
        } else {
            throw new IllegalArgumentException("Unknown scan mode " + sScannerMode);
        }
    }

    private static void sendNewHexadecimal(@NonNull String hexadecimal) {
        sendNew(hexadecimalToByteArray(hexadecimal));
    }

    /**
     * Packs the serial device path, a 9600 baud rate and the command bytes into the extras of a
     * UART write broadcast.
     */
    private static void sendNew(byte[] bytes){
        Intent intent = new Intent("com.android.tdc.uart.write");
        Bundle b = new Bundle();

        b.putString("device", "/dev/ttyMT2");
        b.putInt("baudrate", 9600);
        b.putByteArray("command", bytes);
        intent.putExtras(b);
        xoneApp.get().sendBroadcast(intent);
    }

    /**
     * Parses two hex digits; values above 7f wrap when narrowed, so ff gives 255 and then byte -1.
     * Non-hex input throws NumberFormatException.
     */
    private static byte hexadecimalToByte(@NonNull String hexadecimal) {
        return (byte)Integer.parseInt(hexadecimal, 16);
    }

    /**
     * An odd-length string gets a leading zero so the digits pair from the right. For example, abc
     * becomes 0abc and the array holds (4 + 1) / 2 = 2 bytes, 0x0a and 0xbc.
     */
    private static byte[] hexadecimalToByteArray(@NonNull String hexadecimalVal)
    {
        byte byteArray[];
        int shift = isOdd(hexadecimalVal.length());

        if (shift == 1) {
            StringBuilder zeroPaddedString = new StringBuilder();
            zeroPaddedString.append("0");
            zeroPaddedString.append(hexadecimalVal);

            hexadecimalVal = zeroPaddedString.toString();
            byteArray = new byte[(hexadecimalVal.length() + shift) / 2];
        } else
            byteArray = new byte[hexadecimalVal.length() / 2];

        int i = 0;

        for (int j = 0; j < hexadecimalVal.length(); j += 2) {
            String eachByte = hexadecimalVal.substring(j, j + 2);
            byteArray[i++] = hexadecimalToByte(eachByte);
        }
        return byteArray;
    }

    private static int isOdd(int val) {
        return val & 0x01;
    }

    /**
     * Runs the script callback with the scanned text on a named thread. In manual mode it clears
     * the mode and callback after one run, so the next scan goes to the edit view unless
     * requestSnopowScan is called again. Exceptions are printed, not rethrown.
     */
    private static class RunJsCallback extends Thread {
        private final String sData;
        private static final String TAG = "RunJsCallbackThread";

        private RunJsCallback(String sData) {
            super(TAG);
            this.sData = sData;
        }

        @Override
        public void run() {
            try {
                XOneJavascript.run(jsCallback, sData);

                if (sMode.compareTo("manual") == 0)
                {
                    jsCallback = null;
                    sMode = null;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
