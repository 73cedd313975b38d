/*
 * Integrates the Honeywell AIDC barcode reader as a process-wide singleton. getInstance checks the
 * device manufacturer and model and returns null on devices that fail the check; otherwise it
 * starts the asynchronous AidcManager creation, and onCreated later builds and configures the
 * BarcodeReader and forwards each scanned value to HardwareBarcodeScannerReceiver. Until that
 * callback runs the reader is null, which reclaimIfNeeded tolerates by logging and returning.
 */
package com.pelvera.android.framework.features;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.utils.Utils;

import xone.utils.StringUtils;

public class HoneywellScannerManager implements AidcManager.CreatedCallback
{
	/**
	 * Null until onCreated runs; it is assigned only there.
	 */
	private BarcodeReader barcodeReader;
	
	private static HoneywellScannerManager instance;
	
	private HoneywellScannerManager(Context context)
	{
		// The application context is passed rather than the caller's context, since the manager
		// lives in a static field for the whole process.
		AidcManager.create(context.getApplicationContext(), this);
	}

	/**
	 * Returns true when manufacturer or model is empty, when the manufacturer matches neither
	 * accepted name, for a CN51 NCU on API 17, or when the model is not in the fixed list;
	 * manufacturer and list comparisons ignore case, while the CN51 API 17 check is exact.
	 */
	private static boolean isHoneywellScannerNotPresent()
	{
		if (TextUtils.isEmpty(Build.MANUFACTURER) || TextUtils.isEmpty(Build.MODEL))
			return true;
		
		if (Build.MANUFACTURER.compareToIgnoreCase("Honeywell") != 0 &&
			Build.MANUFACTURER.compareToIgnoreCase("Foxconn International Holdings Limited") != 0)
		{
			// Do a quick exit here.
			return true;
		}
		
		Utils.DebugLog("XoneAndroidFramework", "Device manufacturer: " 
													+ Build.MANUFACTURER + " Device model: " + Build.MODEL);
		
		// CN51 NCU devices on API level 17 are excluded.
		if (Build.MODEL.equals("CN51 NCU") && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			return true;
		}
		
		return !StringUtils.IsAnyStringEqualsIgnoreCase(Build.MODEL,
						"D75E",
						"CT50",
						"CN51 NCU",
						"EDA50",
						"EDA50-011",
						"ScanPal EDA50");
	}
	
	/**
	 * The device check runs before the cached instance is returned, so a device that fails it gets
	 * null each time. On the first successful call the returned manager has no reader yet, because
	 * creation completes in the callback.
	 */
	public static HoneywellScannerManager getInstance(Context context)
	{
		if (isHoneywellScannerNotPresent())
			return null;
		
		if (instance != null) {
			return instance;
		}
		
		Utils.DebugLog("XoneAndroidFramework", "Initiating Honeywell native barcode scanner integration");
	    
	    instance = new HoneywellScannerManager(context);
	    
	    return instance;
	}
	
	/**
	 * bDoClaim true claims the scanner and false releases it; a ScannerUnavailableException from
	 * claim is logged and swallowed. The manager is created if needed, so an early call may find
	 * no reader and only log.
	 */
	public static void reclaimIfNeeded(Context context, boolean bDoClaim)
	{
		Context appCtx;
		appCtx = context.getApplicationContext();
		
		if (isHoneywellScannerNotPresent())
			return;
		
		HoneywellScannerManager manager;
		manager = getInstance(appCtx);
		if (manager == null)
			return;
		
        BarcodeReader reader;
        reader = manager.getBarcodeReader();
        
        if (reader == null)
        {
        	Utils.DebugLog("XoneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): barcodeReader == null");
        	return;
        }
		
		if (!bDoClaim)
		{
			safeRelease(manager);
		}
		else
		{
			try {
				reader.claim();
			
	        	Utils.DebugLog("XoneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): Scanner reclaimed");
			} catch (ScannerUnavailableException e) {
				Utils.DebugLog("XoneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): ScannerUnavailableException");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any exception from release is printed and swallowed so the caller carries on.
	 */
	private static void safeRelease(HoneywellScannerManager manager)
	{
		BarcodeReader reader;
		reader = manager.getBarcodeReader();
		
		if (reader == null)
			return;
		
		try {
			reader.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private BarcodeReader getBarcodeReader()
	{
		return this.barcodeReader;
	}

	/**
	 * Runs once AidcManager is ready: creates the reader, forwards decoded data to the receiver,
	 * ignores failure events and applies the decoder settings.
	 */
	@Override
	public void onCreated(AidcManager aidcManager)
	{
		Utils.DebugLog("XoneAndroidFramework", "AidcManager onCreated()");
		
		barcodeReader = aidcManager.createBarcodeReader();
        
        //assign the listener
        barcodeReader.addBarcodeListener(new BarcodeReader.BarcodeListener() 
        {
        	@Override
            public void onBarcodeEvent(BarcodeReadEvent event)
        	{
        		HardwareBarcodeScannerReceiver.updateBarcodeProperty(event.getBarcodeData());
        	}
        	
        	@Override
            public void onFailureEvent(BarcodeFailureEvent e) { }
        });
        
        try {
			// If the trigger control property is unsupported, the stack trace is printed and
			// configuration continues.
			barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
		} catch (UnsupportedPropertyException e) {
			e.printStackTrace();
		}

		// The trigger listener does nothing; trigger events are not acted on here.
		barcodeReader.addTriggerListener(new BarcodeReader.TriggerListener() {
			
			@Override
			public void onTriggerEvent(TriggerStateChangeEvent event) { }
		});
		
		// All decoder settings are gathered in one map and applied in a single setProperties call
		// at the end.
		java.util.HashMap<String, Object> properties = new java.util.HashMap<String, Object>();

		properties.put("DEC_CODE128_ENABLED", true);
		properties.put("DEC_GS1_128_ENABLED", true);
		properties.put("DEC_QR_ENABLED", true);
		properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
		properties.put("DEC_UPCA_ENABLE", true);
		properties.put("DEC_EAN13_ENABLED", true);
		properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
		properties.put("DEC_AZTEC_ENABLED", true);
		properties.put("DEC_CODABAR_ENABLED", true);
		properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", true);
		
		//Set Max Code 39 barcode length
		properties.put("DEC_CODE39_MAX_LENGTH", 48);

		//Turn on center decoding
		properties.put("DEC_WINDOW_MODE", true);

		//Disable bad read response
		properties.put("NTF_BAD_READ_ENABLED", false); 
		
		//Apply the settings
		barcodeReader.setProperties(properties);
	}
}
