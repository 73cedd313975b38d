/*
 * Covers hardware support checks, connection, Bluetooth device notice, barcode properties and
 * release; support and connection return int codes.
 */
package com.pelvera.interfaces;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public interface IHardware {
	
	boolean ActionReqEnable();
	void recycle();
	
	/**
	 * The hardware parameter is an untyped Object, and the int result is a code whose meaning the
	 * interface leaves open.
	 */
	int supportHardware(Context _value, Object _hardwareParam);
	int connectToHardware();
	void connectToDevice();
	void isConnectedToDevice(BluetoothDevice _connectedDevice);
	ArrayList<String> getBarcodeProp(Object selectedDevice);

}
