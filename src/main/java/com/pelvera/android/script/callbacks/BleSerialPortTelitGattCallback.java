/*
 * Runs a credit-based serial link over a Bluetooth LE GATT service, driving setup as a chain of
 * GATT callbacks. connect() stores its parameters and calls connectGatt with this object as
 * callback. Once connected, the services are discovered or reused, the four characteristics are
 * looked up, and enableTelitTxCredits, onDescriptorWrite, enableTelitTx and sendCredits run in
 * turn, each step starting only when the previous descriptor write is confirmed. The first
 * TxCredits change marks the link connected and invokes jsOnConnected. The flags bConnected and
 * bConnectOperationFinished are shared between these callbacks and blockUntilConnected, which
 * polls them from the caller's thread; writeString and writeUint8 write to the Rx characteristic,
 * and getCachedResponse reads the stored Tx value.
 */
package com.pelvera.android.script.callbacks;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.exceptions.ConnectionException;
import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Function;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSerialPortTelitGattCallback extends BluetoothGattCallback {
    private static final String TAG = "BleSerialPort";
    @NonNull
    private final Context context;
    @NonNull
    private final BluetoothAdapter btAdapter;
    @NonNull
    private final BleSerialPort bleSerialPort;
    /**
     * Set by connectAsync and cleared on disconnect or failed retries; the write methods throw
     * IOException while it is null.
     */
    private BluetoothGatt btGatt = null;
    private BluetoothGattCharacteristic charRx = null;
    /**
     * charRx, charTx, charRxCredits and charTxCredits are set only by getTelitCharacteristics, so
     * writeString, writeUint8 and getCachedResponse need that lookup to have succeeded first.
     */
    private BluetoothGattCharacteristic charTx = null;
    private BluetoothGattCharacteristic charRxCredits = null;
    private BluetoothGattCharacteristic charTxCredits = null;
    private String sMacAddress;
    private long nConnectTimeout;
    private boolean bAutoConnect;
    /**
     * False from the start of connectAsync until credits arrive, a retry fails, the wait gives up,
     * or disconnect() is called; while false, a disconnect event triggers a reconnect instead of
     * closing.
     */
    private boolean bConnectOperationFinished;
    private Function jsOnConnected;
    /**
     * Becomes true only on a TxCredits change, so a GATT connection alone does not count as
     * connected.
     */
    private boolean bConnected;
    /**
     * Last unsigned byte received on TxCredits.
     */
    private int nReceivedCredits;

    public BleSerialPortTelitGattCallback(@NonNull BleSerialPort bleSerialPort) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            throw new UnsupportedOperationException("BleSerialPortTelitGattCallback is not available on API levels below "
                    + Build.VERSION_CODES.JELLY_BEAN_MR2 + " (Android 4.3)");
        }
        this.bleSerialPort = bleSerialPort;
        this.btAdapter = bleSerialPort.getBluetoothAdapter();
        this.context = bleSerialPort.getContext();
    }

    /**
     * TxAndTxCredits is the descriptor UUID looked up on both charTx and charTxCredits to switch
     * on their updates.
     */
    private enum TelitUuid {
        Service,
        Rx,
        Tx,
        RxCredits,
        TxCredits,
        TxAndTxCredits
    }

    private UUID toUuid(TelitUuid telitUuid) {
        switch (telitUuid) {
            case Service:
                return UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb");
            case Rx:
                return UUID.fromString("00000001-0000-1000-8000-008025000000");
            case Tx:
                return UUID.fromString("00000002-0000-1000-8000-008025000000");
            case RxCredits:
                return UUID.fromString("00000003-0000-1000-8000-008025000000");
            case TxCredits:
                return UUID.fromString("00000004-0000-1000-8000-008025000000");
            case TxAndTxCredits:
                return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        }
        throw new IllegalArgumentException("Unknown Telit UUID");
    }

    /**
     * Reverse lookup; a UUID outside these six throws IllegalArgumentException, which callbacks
     * that wrap it in try pass to handleError.
     */
    private TelitUuid toTelitUuid(UUID uuid) {
        if (uuid.equals(toUuid(TelitUuid.Service))) {
            return TelitUuid.Service;
        }
        if (uuid.equals(toUuid(TelitUuid.Rx))) {
            return TelitUuid.Rx;
        }
        if (uuid.equals(toUuid(TelitUuid.Tx))) {
            return TelitUuid.Tx;
        }
        if (uuid.equals(toUuid(TelitUuid.RxCredits))) {
            return TelitUuid.RxCredits;
        }
        if (uuid.equals(toUuid(TelitUuid.TxCredits))) {
            return TelitUuid.TxCredits;
        }
        if (uuid.equals(toUuid(TelitUuid.TxAndTxCredits))) {
            return TelitUuid.TxAndTxCredits;
        }
        throw new IllegalArgumentException("Unknown UUID");
    }

    /**
     * Reads every integer and float format at offset 0; Android returns null for a format wider
     * than the value, so a 1-byte value logs "null" for the 16- and 32-bit readings.
     */
    private void DebugLogBleValues(BluetoothGattCharacteristic characteristic) throws UnsupportedEncodingException {
        if (!bleSerialPort.isDebugMode()) {
            return;
        }
        if (characteristic == null) {
            return;
        }
        final byte[] value = characteristic.getValue();
        if ((value == null) || (value.length == 0)) {
            DebugLog("DebugLogBleValues(): Empty value received");
            return;
        }
        final TelitUuid uuid = toTelitUuid(characteristic.getUuid());
        	DebugLog("New value for " + uuid + '\n' +
                    "Value as UTF-8 string: " + (new String(value,"UTF-8")) + '\n' +
                    "Value as 8-bit unsigned integer: " +   characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) + '\n' +
                    "Value as 16-bit unsigned integer: " +  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0) + '\n' +
                    "Value as 32-bit unsigned integer: " +  characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,0) + '\n' +
                    "Value as 8-bit signed integer: " +     characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,0) + '\n' +
                    "Value as 16-bit signed integer: " +    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0) + '\n' +
                    "Value as 32-bit signed integer: " +    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32,0) + '\n' +
                    "Value as 16-bit signed float: " +      characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT,0) + '\n' +
                    "Value as 32-bit float: " +             characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT,0) + '\n');
    }

    private void DebugLog(@Nullable CharSequence sMessage) {
        if (TextUtils.isEmpty(sMessage)) {
            return;
        }
        if (!bleSerialPort.isDebugMode()) {
            return;
        }
        Utils.DebugLog(TAG, sMessage);
    }

    private void handleError(Throwable ex) {
        if (bleSerialPort != null) {
            bleSerialPort.handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

    /**
     * Needs btGatt set; a missing service or any missing characteristic throws, and the caller's
     * catch sends it to handleError, so the link never reaches connected and blockUntilConnected
     * times out.
     */
    private void getTelitCharacteristics() {
        final BluetoothGattService telitTerminalIO = btGatt.getService(toUuid(TelitUuid.Service));
        if (telitTerminalIO == null) {
            throw new NullPointerException("Cannot obtain Telit Terminal IO service");
        }
        charRx = telitTerminalIO.getCharacteristic(toUuid(TelitUuid.Rx));
        charTx = telitTerminalIO.getCharacteristic(toUuid(TelitUuid.Tx));
        charRxCredits = telitTerminalIO.getCharacteristic(toUuid(TelitUuid.RxCredits));
        charTxCredits = telitTerminalIO.getCharacteristic(toUuid(TelitUuid.TxCredits));

        if (charRx == null) {
            throw new IllegalStateException("Cannot obtain RX characteristic");
        }
        if (charTx == null) {
            throw new IllegalStateException("Cannot obtain TX characteristic");
        }
        if (charRxCredits == null) {
            throw new IllegalStateException("Cannot obtain RX credits characteristic");
        }
        if (charTxCredits == null) {
            throw new IllegalStateException("Cannot obtain TX credits characteristic");
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            final String sRemoteAddress = gatt.getDevice().getAddress();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    DebugLog("Connecting to device " + sRemoteAddress);
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    DebugLog("Connected to device " + sRemoteAddress);
                    final List<BluetoothGattService> bleServices = gatt.getServices();
                    // Cached services skip discovery and go straight to the characteristic lookup
                    // and the first descriptor write.
                    if ((bleServices != null) && (bleServices.size() > 0)) {
                        DebugLog("Services already found previously. Service count: " + bleServices.size());
                        getTelitCharacteristics();
                        enableTelitTxCredits();
                    } else {
                        // Setup continues in onServicesDiscovered once discovery completes.
                        if (gatt.discoverServices()) {
                            DebugLog("Remote device service discovery has been started");
                        } else {
                            DebugLog("Remote device service discovery failed");
                        }
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    DebugLog("Disconnecting from device " + sRemoteAddress);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    DebugLog("Disconnected from device " + sRemoteAddress);
                    // A disconnect during setup reconnects with gatt.connect(); if that cannot
                    // start, the flags are set to finished so blockUntilConnected stops waiting
                    // and throws.
                    if (!bConnectOperationFinished) {
                        DebugLog("BLE disconnected state received, but connect operation didn't finish yet. Retrying connection");
                        if (gatt.connect()) {
                            DebugLog("Connection retry operation started successfully");
                        } else {
                            DebugLog("Connection retry operation failed. Clearing flags");
                            btGatt = null;
                            bConnected = false;
                            bConnectOperationFinished = true;
                        }
                    } else {
                        // After setup has finished, or after disconnect(), the GATT object is
                        // closed and the state reset.
                        DebugLog("Closing BluetoothGatt object and nullifying references");
                        gatt.close();
                        btGatt = null;
                        bConnected = false;
                        bConnectOperationFinished = true;
                    }
                    break;
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            // The status is only logged; the lookup runs regardless and throws if the
            // characteristics are absent.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog("Services discovered successfully");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                DebugLog("Service discovery failed");
            }
            getTelitCharacteristics();

        } catch (Exception ex) {
            handleError(ex);
            // Returning skips enableTelitTxCredits when the lookup failed.
            return;
        }
        enableTelitTxCredits();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            final TelitUuid uuid = toTelitUuid(characteristic.getUuid());

            if (status == BluetoothGatt.GATT_SUCCESS) {
                DebugLog("onCharacteristicRead() OK: " + uuid + " status: " + status);
            } else {
                DebugLog("onCharacteristicRead() error: " + uuid + " status: " + status);
            }
            // The read value is decoded as UTF-8 only for logging; nothing is stored.
            final byte[] valueBytes = characteristic.getValue();
            final String value = new String(valueBytes, "UTF-8");
            DebugLog("Value read as UTF-8 string: "+ value);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            final TelitUuid uuid = toTelitUuid(characteristic.getUuid());
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed write becomes an IOException that goes to handleError rather than being
                // rethrown to Android.
                throw new IOException("onCharacteristicWrite() error: " + uuid + " status: " + status);
            } else {
                DebugLog("onCharacteristicWrite() OK: " + uuid + " status: " + status);
                if (uuid == TelitUuid.RxCredits) {
                    DebugLog("Credits characteristic written");
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            final TelitUuid uuid = toTelitUuid(characteristic.getUuid());
            DebugLog("onCharacteristicChanged(): " + uuid);
            DebugLogBleValues(characteristic);
            // A TxCredits change ends the handshake. Example: the first change with value 5 sets
            // nReceivedCredits to 5, moves bConnected from false to true and invokes
            // jsOnConnected; later changes only update the count, because bWasConnected is then
            // true.
            if (uuid == TelitUuid.TxCredits) {
                nReceivedCredits = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                final boolean bWasConnected = bConnected;
                bConnected = true;
                bConnectOperationFinished = true;
                if (!bWasConnected && (jsOnConnected != null)) {
                    bleSerialPort.invokeCallback(jsOnConnected);
                }
            } else if (uuid == TelitUuid.Tx) {

            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Logs only.
        final TelitUuid uuid = toTelitUuid(descriptor.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog("onDescriptorRead() OK: " + uuid + " status: " + status);
        } else {
            DebugLog("onDescriptorRead() error: " + uuid + " status: " + status);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        try {
            final TelitUuid uuid = toTelitUuid(descriptor.getUuid());
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IOException("onDescriptorWrite() error: " + uuid + " status: " + status);
            } else {
                    DebugLog("onDescriptorWrite() OK: " + uuid + " status: " + status);
                    // Chooses the next step from the value just written: the indication value
                    // comes from enableTelitTxCredits and leads to enableTelitTx, and the
                    // notification value comes from enableTelitTx and leads to sendCredits.
                    // Android allows only one pending GATT operation per connection, so each write
                    // waits for the previous one to be confirmed.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                        enableTelitTx();
                    } else if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        sendCredits();
                    }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog("onReliableWriteCompleted() OK. Status: " + status);
        } else {
            DebugLog("onReliableWriteCompleted() error. Status: " + status);
        }
    }

    /**
     * First step: enables local TxCredits notifications, then writes the indication value to its
     * descriptor; onDescriptorWrite continues the chain.
     */
    private void enableTelitTxCredits() {
        final boolean bSetTxCreditsNotification = btGatt.setCharacteristicNotification(charTxCredits, true);
        DebugLog("Enabling TX credits characteristic notification: " + bSetTxCreditsNotification);
        final BluetoothGattDescriptor desc = charTxCredits.getDescriptor(toUuid(TelitUuid.TxAndTxCredits));
        desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        final boolean bWriteTxCreditsDescriptor = btGatt.writeDescriptor(desc);
        DebugLog("Enabling remotely TX credits characteristic indication: " + bWriteTxCreditsDescriptor);
    }

    /**
     * Second step: enables local Tx notifications and writes the notification value, whose
     * confirmation leads to sendCredits.
     */
    private void enableTelitTx() {
        final boolean bSetTxNotification = btGatt.setCharacteristicNotification(charTx, true);
        DebugLog("Enabling TX characteristic notification: " + bSetTxNotification);
        final BluetoothGattDescriptor desc = charTx.getDescriptor(toUuid(TelitUuid.TxAndTxCredits));
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        final boolean bWriteTxDescriptor = btGatt.writeDescriptor(desc);
        DebugLog("Enabling remotely TX characteristic notification: " + bWriteTxDescriptor);


    }

    /**
     * Last step: writes 25 as one unsigned byte to RxCredits; the TxCredits change that follows
     * completes the connection.
     */
    private void sendCredits() throws IOException {
        DebugLog("Sending 25 credits");
        doWriteUint8Internal(charRxCredits,25);
    }

    public int getReceivedCredits() {
        return nReceivedCredits;
    }

    /**
     * The parameter charRx hides the field of the same name; the write goes to the characteristic
     * passed in.
     */
    private void doWriteUint8Internal(BluetoothGattCharacteristic charRx, int value) throws IOException {
        if (btGatt == null) {
            throw new IOException("BLE device not connected");
        }
        // Clears charTx's stored value before each write, so getCachedResponse holds no earlier
        // response until charTx gets a new value.
        charTx.setValue((byte[]) null);

        DebugLog("writeUint8 for characteristic " + toTelitUuid(charRx.getUuid()));
        // FORMAT_UINT8 stores one byte, e.g. 25 is sent as the single byte 0x19.
        final boolean bCharSetValue = charRx.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8,0);
        DebugLog("setValue(): " + bCharSetValue);
        final boolean bWriteCharacteristic = btGatt.writeCharacteristic(charRx);
        DebugLog("writeCharacteristic(): " + bWriteCharacteristic);
    }

    private void doWriteStringInternal(BluetoothGattCharacteristic charRx, String sValue) throws IOException {

        if (btGatt == null) {
            throw new IOException("BLE device not connected");
        }
        charTx.setValue((byte[]) null);

        DebugLog("writeString for characteristic " + toTelitUuid(charRx.getUuid()));
        // Appends CRLF, encodes as UTF-8 and fits the result to 20 bytes: "AT" becomes 4 bytes
        // followed by 16 zero bytes, while a 25-byte string keeps only its first 20 bytes and so
        // loses the CRLF.
        sValue += "\r\n";
        final byte[] bytesToSend = sValue.getBytes("UTF-8");
        // Padded or truncated to exactly 20 bytes
        final byte[] value20bytes = Arrays.copyOf(bytesToSend, 20);
        final boolean bCharSetValue = charRx.setValue(value20bytes);
        DebugLog("setValue(): " + bCharSetValue);
        final boolean bWriteCharacteristic = btGatt.writeCharacteristic(charRx);
        DebugLog("writeCharacteristic(): " + bWriteCharacteristic);
    }

    public void writeUint8(int value) throws IOException {
        doWriteUint8Internal(charRx, value);
    }

    public void writeString(String value) throws IOException {
        doWriteStringInternal(charRx, value);
    }

    public String getCachedResponse() {
        // Decodes charTx's stored bytes from offset 0 as a string.
        return charTx.getStringValue(0);
    }

    public void connect(@NonNull String sMacAddress,
                        long nConnectTimeout,
                        boolean async,
                        boolean bAutoConnect,
                        @Nullable final Function jsOnConnected)
            throws InterruptedException {

        // An existing connection is kept, and the new address, timeout and callback are ignored.
        if (bConnected) {
            DebugLog("Connect() has been invoked, but the device is already connected. Nothing to do.");
            return;
        }
        this.sMacAddress = sMacAddress;
        this.nConnectTimeout = nConnectTimeout;
        this.bAutoConnect = bAutoConnect;
        this.jsOnConnected = jsOnConnected;

        // Async mode returns once connectGatt has been called; the caller can wait later with
        // blockUntilConnected(false).
        if (async) {
            connectAsync();
        } else {
            connectSync();
        }
    }

    private void connectSync()
            throws InterruptedException {
        // Sync mode is the async start followed by a forced wait, so it throws ConnectionException
        // when setup does not complete in time.
        connectAsync();
        blockUntilConnected(true);
    }

    private void connectAsync() {
        DebugLog("Initiating new BLE connection to device " + sMacAddress);
        // Rejected on the UI thread even in async mode.
        if (Utils.isUiThread()) {
            throw new IllegalStateException("Connect() cannot be called from the UI thread");
        }
        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException("Empty MAC address");
        }
        final BluetoothDevice btDevice = btAdapter.getRemoteDevice(sMacAddress);
        if (btDevice == null) {
            throw new IllegalStateException("Cannot obtain bluetooth device with MAC address " + sMacAddress);
        }
        // Reset before connectGatt so flags left from an earlier connection cannot end the new
        // wait early.
        bConnected = false;
        bConnectOperationFinished = false;
        btGatt = btDevice.connectGatt(context, bAutoConnect,this);
        if (btGatt == null) {
            throw new IllegalStateException("Cannot obtain bluetooth GATT device with MAC address " + sMacAddress);
        }
    }

    /**
     * With bForceWait false and setup already finished, no waiting happens. Otherwise it polls
     * every 50 ms until setup finishes or the summed sleep time reaches nConnectTimeout (5000 ms
     * gives at most 100 polls), then always sleeps another 500 ms. Time spent outside the sleeps
     * is not counted.
     */
    public void blockUntilConnected(boolean bForceWait)
            throws InterruptedException {

        if (bForceWait || !bConnectOperationFinished) {
            long nElapsedTimeMs = 0;
            while (!bConnectOperationFinished && (nElapsedTimeMs < nConnectTimeout)) {
                TimeUnit.MILLISECONDS.sleep(50);
                nElapsedTimeMs = nElapsedTimeMs + 50;
            }
            TimeUnit.MILLISECONDS.sleep(500);
        }
        // Not connected always throws ConnectionException; a connection still pending is first
        // marked finished and its GATT object disconnected, closed and dropped.
        if (!bConnected) {
            if (!bConnectOperationFinished && (btGatt != null)) {
                bConnectOperationFinished = true;
                btGatt.disconnect();
                btGatt.close();
                btGatt = null;
            }
            throw new ConnectionException("BLE connection to device " + sMacAddress + " failed");
        }
    }

    public void disconnect() {
        // Marking the operation finished first makes the resulting STATE_DISCONNECTED event close
        // the GATT object instead of reconnecting.
        bConnectOperationFinished = true;
        if (btGatt != null) {
            DebugLog("Disconnecting from device " + btGatt.getDevice().getAddress());
            btGatt.disconnect();
        }
    }
}
