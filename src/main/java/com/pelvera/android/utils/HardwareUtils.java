/*
 * Integer codes for reader support status, request results, connection states and message types,
 * plus the key device. Values repeat across groups, so CONNECTED and
 * ACTION_REQUEST_ENABLE_BT_RESULT are both 2, and a code means something only within its group.
 */
package com.pelvera.android.utils;

public class HardwareUtils {
	/**
	 * Unlike the other groups, these support codes are not final.
	 */
	public static int OBSARA_SUPPORT_OK=4;	
	public static int OBSARA_WAIT_FOR_PAIRED=3;
	public static int OBSARA_WAIT_FOR_BLUETOOTH=2;
	public static int OBSARA_NOT_SUPPORT=0;
	public static int BLUETOOTH_NOT_SUPPORT=1;
	
	//estados interfaz
	public final static int ACTION_REQUEST_SEARCH_DEVICES_RESULT=1;
	public final static int ACTION_REQUEST_ENABLE_BT_RESULT=2;
	
	//estados conexion
	public final static int CONNECTED=2;
	public final static int CONNECTING=1;
	public final static int DISCONNECTED=0;
	
	//eventos mensajes
	public final static int MESSAGE_ON_READER_CHANGED=1;
	public final static int MESSAGE_ON_CONNECTION_STATE_CHANGED=2;
	public final static int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED=3;
	public final static int MESSAGE_ON_DATA_READ=4;
	public final static int MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK=5;
	public final static int MESSAGE_GET_INTERFACE_FINISH=6;
	public final static int SHOW_OBSARA_ICON=7;
	
	public final static String EXTRA_DEVICE="device";
}
