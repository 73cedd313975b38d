/*
 * Talks to a BLE device that offers one service with four characteristics: text and single bytes
 * are written to Rx, values are read from Tx, and RxCredits and TxCredits carry the credit
 * exchange. During discovery the inner GATT callback looks up the service and stores the four
 * characteristics in the outer fields, and it clears them again when services are invalidated.
 * After discovery, initialize subscribes to TxCredits and grants credits. The read and write
 * methods use the stored fields, so they depend on discovery having succeeded first. Reads either
 * block and return the value, or hand it to a script function later.
 */
package com.pelvera.android.script.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.ValueChangedCallback;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.MutableData;
import no.nordicsemi.android.ble.exception.BluetoothDisabledException;
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException;
import no.nordicsemi.android.ble.exception.InvalidRequestException;
import no.nordicsemi.android.ble.exception.RequestFailedException;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.ble.callbacks.StringReceivedSyncCallback;
import com.pelvera.android.script.ble.callbacks.Uint8ReceivedSyncCallback;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BleTelitManager extends LegacyBleManager<BleManagerCallbacks> {

    /**
     * Set only by isRequiredServiceSupported and cleared by onServicesInvalidated. They are null
     * before discovery and after a disconnect, and getCharacteristics dereferences all four.
     */
    private BluetoothGattCharacteristic charRx, charTx, charRxCredits, charTxCredits;

    // Created on first use: the BleManager constructor already asks for it, before fields are set
    private BleManagerTelitGattCallback mGattCallback;

    /**
     * Defaults to false, so DebugLog prints nothing until setDebugMode(true) is called.
     */
    private boolean bDebugMode;

    /**
     * A non-static inner class, so it can assign the outer characteristic fields and call
     * DebugLog. The constructor registers this same instance as the manager callbacks, so every
     * connection event ends up in one of the logging methods below.
     */
    public class BleManagerTelitGattCallback extends BleManagerGattCallback implements BleManagerCallbacks {

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceConnected");
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceDisconnected");
        }

        @Override
        public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
            DebugLog("onLinkLossOccurred");
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
            DebugLog("onServicesDiscovered");
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceReady");
        }

        @Override
        public void onBondingRequired(@NonNull BluetoothDevice device) {
            DebugLog("onBondingRequired");
        }

        @Override
        public void onBonded(@NonNull BluetoothDevice device) {
            DebugLog("onBonded");
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothDevice device) {
            DebugLog("onBondingFailed");
        }

        @Override
        public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            DebugLog("onError");
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            DebugLog("onDeviceNotSupported");
        }

        @Override
        public boolean shouldEnableBatteryLevelNotifications(@NonNull BluetoothDevice device) {
            // Returning false means the manager does not ask for battery level notifications from
            // this device.
            return false;
        }

        @Override
        public void onBatteryValueReceived(@NonNull final BluetoothDevice device, final int value) {
            DebugLog("onBatteryValueReceived");
        }

        @Override
        protected void initialize() {
            // These requests are queued in order: notifications on TxCredits, then indications on
            // TxCredits, then the credit write in refreshCredits. All three go through the library
            // queue, and none of them waits here.
            DebugLog("Enabling charTxCredits notifications and indications");
            enableNotifications(charTxCredits).enqueue();
            enableIndications(charTxCredits).enqueue();

            refreshCredits();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // All four characteristics are assigned before any null check. On a false return,
            // fields found so far stay set until services are invalidated. A false result makes
            // the library treat the device as unsupported.
            final BluetoothGattService service = gatt.getService(toUuid(TelitUuid.Service));
            if (service == null)
                return false;

            charRx = service.getCharacteristic(toUuid(TelitUuid.Rx));
            charTx = service.getCharacteristic(toUuid(TelitUuid.Tx));
            charRxCredits = service.getCharacteristic(toUuid(TelitUuid.RxCredits));
            charTxCredits = service.getCharacteristic(toUuid(TelitUuid.TxCredits));

            if (charRx == null)
                return false;
            if (charTx == null)
                return false;
            if (charRxCredits == null)
                return false;

            return charTxCredits != null;
        }

        @Override
        protected void onServicesInvalidated() {
            // Clearing the fields keeps later reads and writes from using characteristic objects
            // from an earlier connection.
            DebugLog("onDeviceDisconnected");

            charRx = null;
            charTx = null;
            charRxCredits = null;
            charTxCredits = null;
        }
    }

    public BleTelitManager(@NonNull final Context context) {
        super(context);

        // Passes the lazily created GATT callback as the BleManagerCallbacks receiver too, so
        // connection, bonding and error events are logged by it.
        setGattCallbacks(getGattCallback());
    }

    @Override
    @NonNull
    public BleManagerTelitGattCallback getGattCallback() {
        // Every call returns the same instance, so the object registered in the constructor is the
        // one that also handles discovery and initialization.
        if (mGattCallback == null)
            mGattCallback = new BleManagerTelitGattCallback();
        return mGattCallback;
    }

    public void setDebugMode(boolean bDebugMode) {
        this.bDebugMode = bDebugMode;
    }

    private void DebugLog(@NonNull String sMessage) {
        if (!bDebugMode)
            return;
        // Sent under a fixed tag, so all of this class's messages group together in the log.
        Utils.DebugLog("BleTelitManager", sMessage);
    }

    // Public here because BleSerialPort sets notification callbacks on its own characteristics
    @NonNull
    @Override
    public ValueChangedCallback setNotificationCallback(@Nullable final BluetoothGattCharacteristic characteristic) {
        return super.setNotificationCallback(characteristic);
    }

    @NonNull
    @Override
    public WriteRequest enableNotifications(@Nullable final BluetoothGattCharacteristic characteristic) {
        return super.enableNotifications(characteristic);
    }

    private enum TelitUuid {
        Service,
        Rx,
        Tx,
        RxCredits,
        TxCredits,
        TxAndTxCredits
    }

    /**
     * Builds a new UUID on each call. A constant added to TelitUuid without a matching case
     * reaches the default branch and throws IllegalArgumentException.
     */
    private static UUID toUuid(final TelitUuid telitUuid) {
        UUID uuid = null;

        switch (telitUuid) {
            case Service:
                uuid = UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
                break;
            case Rx:
                uuid = UUID.fromString("00000001-0000-1000-8000-008025000000");
                break;
            case Tx:
                uuid = UUID.fromString("00000002-0000-1000-8000-008025000000");
                break;
            case RxCredits:
                uuid = UUID.fromString("00000003-0000-1000-8000-008025000000");
                break;
            case TxCredits:
                uuid = UUID.fromString("00000004-0000-1000-8000-008025000000");
                break;
            case TxAndTxCredits:
                uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                break;
            default:
                throw new IllegalArgumentException("Unknown Telit UUID");
        }

        return uuid;
    }

    /**
     * A CRLF is appended and the result is encoded as UTF-8 before the 20-byte cut. For example,
     * "AB" becomes A, B, CR, LF followed by 16 zero bytes. A 25-character ASCII value keeps only
     * its first 20 bytes, which drops the CRLF. A null value is sent as the text null plus CRLF,
     * because of Java string concatenation. The write is enqueued and is not awaited.
     */
    public void writeString(final CharSequence value) {
        // Payload is always padded or cut to exactly 20 bytes
        byte[] data = Arrays.copyOf((value + "\r\n").getBytes(StandardCharsets.UTF_8), 20);

        MutableData mutableData = new MutableData();
        mutableData.setValue(data);
        writeCharacteristic(charRx, mutableData).enqueue();
    }

    public void writeUint8(final int value) {
        MutableData mutableData = new MutableData();
        // Stores a single byte at offset 0, then enqueues it to Rx in the same way as writeString.
        mutableData.setValue(value, Data.FORMAT_UINT8, 0);
        writeCharacteristic(charRx, mutableData).enqueue();
    }

    /**
     * If a script function is given, the read is enqueued and an empty string is returned right
     * away; the function receives the decoded text when the read finishes. Otherwise await blocks
     * the calling thread until the Tx read completes, and any failure propagates as one of the
     * declared exceptions. The returned string can be null if the data could not be decoded.
     */
    public String readString(@Nullable final Function readCallback)
            throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        StringReceivedSyncCallback stringReceivedSyncCallback = new StringReceivedSyncCallback();
        ReadRequest readRequest = readCharacteristic(charTx);
        if (readCallback != null) {
            readRequest.with(new JavascriptReadCallback(readCallback));
            readRequest.enqueue();
            return "";
        } else {
            readRequest.await(stringReceivedSyncCallback);
            return stringReceivedSyncCallback.getValue();
        }
    }

    /**
     * This works the same way as readString. In the callback form, the immediate 0 cannot be told
     * apart from a byte value of 0 read synchronously, and the script function still receives the
     * data as a string, not as a number.
     */
    public int readUint8(@Nullable final Function readCallback)
            throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Uint8ReceivedSyncCallback uint8ReceivedSyncCallback = new Uint8ReceivedSyncCallback();
        ReadRequest readRequest = readCharacteristic(charTx);
        if (readCallback != null) {
            readRequest.with(new JavascriptReadCallback(readCallback));
            readRequest.enqueue();
            return 0;
        } else {
            readRequest.await(uint8ReceivedSyncCallback);
            return uint8ReceivedSyncCallback.getValue();
        }
    }

    // Grants the device 250 receive credits
    private void refreshCredits() {
        // Called only from initialize, after the TxCredits subscriptions are queued. Each
        // connection therefore grants the same one-byte amount once.
        MutableData data = new MutableData();
        data.setValue(250, Data.FORMAT_UINT8, 0);
        writeCharacteristic(charRxCredits, data).enqueue();
    }

    @NonNull
    public ConcurrentHashMap<String, BluetoothGattCharacteristic> getCharacteristics() {
        // Builds a new map on each call, keyed by UUID.toString(), which gives lowercase text. The
        // four UUIDs differ, so the map always holds four entries. Calling this before discovery
        // or after a disconnect fails with a NullPointerException.
        ConcurrentHashMap<String, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();

        characteristics.put(charRx.getUuid().toString(), charRx);
        characteristics.put(charTx.getUuid().toString(), charTx);
        characteristics.put(charRxCredits.getUuid().toString(), charRxCredits);
        characteristics.put(charTxCredits.getUuid().toString(), charTxCredits);

        return characteristics;
    }
}
