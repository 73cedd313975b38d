/*
 * Parses a JSON object of hexadecimal MIFARE Classic keys into a lookup table and uses it to
 * authenticate sectors of a MifareClassic tag. The constructor parses once and keeps both the
 * table and the raw JSON. getKeyA and getKeyB read the table, and the authenticate methods pass
 * their result straight to the tag. Malformed JSON makes the constructor throw JSONException.
 */
package com.pelvera.android.nfc.data;

import android.annotation.TargetApi;
import android.nfc.tech.MifareClassic;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class MifareKeyMap
{
	/**
	 * Filled only in the constructor; no method adds or removes entries afterwards.
	 */
	private final HashMap<String , byte[]> hashMapKeys;
	private final String sJson;
	
	public MifareKeyMap(String sJson)
		throws JSONException
	{
		this.sJson = sJson;
		hashMapKeys = initKeysHashMap(sJson);
	}
	
	// Keys are stored as "A<sector>" / "B<sector>", the sector being the index in each array
	private static HashMap<String , byte[]> initKeysHashMap(String sJson)
		throws JSONException
	{
		HashMap<String , byte[]> hashMapKeys = new HashMap<>();				
		JSONObject oJSONKeyMap = new JSONObject(sJson);
		JSONArray oTypeAArray = JsonUtils.SafeGetJsonArray(oJSONKeyMap, "typeA", null);	
		JSONArray oTypeBArray = JsonUtils.SafeGetJsonArray(oJSONKeyMap, "typeB", null);	
		
		// A null array adds no entries, so every later lookup of that key type throws.
		if(oTypeAArray != null)
		{
			for(int i=0;i<oTypeAArray.length();i++)
			{		
				String sKeyA = JsonUtils.SafeGetString(oTypeAArray, i);
				// The array index is the sector: with typeA ["112233445566", ...], index 0 becomes
				// key "A0" holding six bytes.
				hashMapKeys.put("A"+i, toByteArray(sKeyA));
			}
		}
		if(oTypeBArray != null)
		{
			for(int i=0;i<oTypeBArray.length();i++)
			{		
				String sKeyB = JsonUtils.SafeGetString(oTypeBArray, i);
				hashMapKeys.put("B"+i, toByteArray(sKeyB));
			}
		}
		
		return hashMapKeys;
	}
	
	public byte[] getKeyA(int iSector)
	{
		// Sectors above 15 are rejected before the lookup, and a missing key also throws
		// IllegalArgumentException, so a null result never reaches the caller.
		doInvalidSectorCheck(iSector);
		
		String sKey = "A"+iSector;
		byte[] bytes = null;
		if(hashMapKeys.containsKey(sKey))
		{
			bytes = hashMapKeys.get(sKey);
		}
		else
		{
			throw new IllegalArgumentException("Key A not found for sector " + iSector);
		}
		return bytes;
	}
	
	public byte[] getKeyB(int iSector)
	{
		doInvalidSectorCheck(iSector);
		
		String sKey = "B"+iSector;
		byte[] bytes = null;
		if(hashMapKeys.containsKey(sKey))
		{
			bytes = hashMapKeys.get(sKey);
		}
		else
		{
			throw new IllegalArgumentException("Key B not found for sector " + iSector);
		}
		return bytes;
	}
	
	public boolean authenticateWithKeyA(MifareClassic mfc, int iSector) throws IOException
	{
		// A missing key throws IllegalArgumentException here before the tag is contacted, so false
		// only means the tag rejected the key.
		return mfc.authenticateSectorWithKeyA(iSector, getKeyA(iSector));
	}
	
	public boolean authenticateWithKeyB(MifareClassic mfc, int iSector) throws IOException
	{
		return mfc.authenticateSectorWithKeyB(iSector, getKeyB(iSector));
	}
	
	private void doInvalidSectorCheck(int iSector)
	{
		if(iSector > 15)
		{
			throw new IllegalArgumentException("Invalid sector " + iSector);	
		}
	}
	
	// Converts a hexadecimal string into its bytes
	private static byte[] toByteArray(String sValue)
	{
		// Digits are read in pairs, so the string needs an even length; "1A2B" gives {0x1A, 0x2B}.
		int len = sValue.length();
		byte[] array = new byte[len / 2];
		for (int i = 0; i < len; i += 2) 
		{
			array[i / 2] = (byte) ((Character.digit(sValue.charAt(i), 16) << 4) + Character.digit(sValue.charAt(i + 1), 16));
		}
		
		return array;
	}

	public String toJsonString()
	{
		// Returns the exact input string, not one rebuilt from the key table.
		return sJson;
	}
	
}
