/*
 * Handles NFC tag intents in a short-lived activity that reads from or writes to the tag and then
 * finishes. resolveIntent accepts tech- or tag-discovered actions and passes them to readTag,
 * which records the tag id. readTag takes a write path when the runtime check flag is "1";
 * otherwise it takes a read path chosen by the configured tech class name. Block, page and format
 * choices come from a semicolon-separated spec string parsed by getSector, getBlocks, getPage and
 * getFormat. Outcomes are reported through sendMessage as a Bundle posted to the application's
 * current Handler, with an empty error text meaning success.
 */
package com.pelvera.android.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

import xone.utils.NumberUtils;

/**
 * Entry point for tags dispatched by the NFC system. The behaviour is chosen by runtime values set
 * under the "com.pelvera.nfc.*" keys: a write is done if a check flag is set, otherwise a read is
 * done according to the configured tech type. Results are posted to the app's current Handler.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class XoneNFCDriverActivity extends Activity {

	/**
	 * Id of the tag being handled, set in readTag before any read or write so that sendMessage can
	 * put its hex form under "id"; it stays null until a tag arrives.
	 */
	private byte[] tagId = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainnfc);
		// All work happens synchronously here, and resolveIntent finishes the activity afterwards,
		// so the layout is only shown briefly.
		resolveIntent(getIntent());
	}

	private void resolveIntent(Intent intent) {
		if (intent == null) {
			finish();
			return;
		}

		String action = intent.getAction();

		// Both discovery actions carry EXTRA_TAG; any other action is logged and ignored, but the
		// activity still finishes below.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			readTag(intent);
		} else {
			NfcUtils.DebugLog("Unknown intent " + intent);
		}

		// Reached on every path, so the activity never stays open after one tag has been handled.
		finish();
	}

	private void readTag(@NonNull Intent intent) {
		Tag intentTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		if (intentTag != null) {
			tagId = intentTag.getId();

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("TAG ID: Len("
						+ String.valueOf(tagId.length) + ") value in HEX="
						+ NfcUtils.getHexTagId(tagId));

			String sCheck = XoneNFCRuntime.getValue(this,
					"com.pelvera.nfc.ViewTag.check");
			// A pending write takes priority over reading. The flag is reset to "0" only when the
			// write reports success, so a failed write is retried on the next tag tapped.
			if ("1".equals(sCheck)) {
				if (writeDataFromPersist(intentTag)) {
					XoneNFCRuntime.setValue(this,
							"com.pelvera.nfc.ViewTag.check",
							"0");
				}

				// Returning here means a tapped tag is never both written and read.
				return;
			}

			String value = XoneNFCRuntime.getValue(this,
					"com.pelvera.nfc.type");

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("NFC tag type: " + value);

			// Compared against full class names, e.g. "android.nfc.tech.Ndef". Any name that
			// matches none of them falls back to the MIFARE Classic reader.
			if (value.equals(Ndef.class.getName()))
				readNdefRecords(intentTag);
			else if (value.equals(MifareClassic.class.getName()))
				readMifareClassicDataFromTag(intentTag);
			else if (value.equals(MifareUltralight.class.getName()))
				readMifareUltralightDataFromTag(intentTag);
			else
				readMifareClassicDataFromTag(intentTag);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Keeps getIntent() pointing at the latest tag intent rather than the one that first
		// started the activity.
		setIntent(intent);
		resolveIntent(intent);
	}

	// 0(BLOCK)|AAAAAAAAAA|;1(0,1,2)|AAAAAAAAAA|;2(0, 3)|AAAAAAAAAA|;3|AAAAAAAAAA|;5(0)|hex|AAAAAAAAAA|
	private int getSector(String sString) {
		int iPos;
		if (TextUtils.isEmpty(sString))
			return -1;

		// For "2(0, 3)|AAAA|" this finds the '(' at index 1, so the sector is parsed from "2". A
		// '(' at index 0, or none at all, sends the whole string to SafeToInt instead.
		iPos = sString.indexOf('(');

		if (iPos > 0)
			return NumberUtils.SafeToInt(sString.substring(0, iPos));
		else
			return NumberUtils.SafeToInt(sString);
	}

	// 0(BLOCK)|AAAAAAAAAA|;1(0,1,2)|AAAAAAAAAA|;2(0, 3)|AAAAAAAAAA|;3|AAAAAAAAAA|;5(0)|hex|AAAAAAAAAA|
	private int[] getBlocks(String sString) {
		int iPos, iPosEnd;

		if (TextUtils.isEmpty(sString))
			return new int[0];

		iPos = sString.indexOf('(');

		if (iPos > 0) {
			// indexOf returns -1 when there is no ')', which is less than iPos, so the block list
			// then runs to the end of the string.
			iPosEnd = sString.indexOf(')', iPos);

			if (iPosEnd < iPos)
				iPosEnd = sString.length();

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("getBlocks(): String value " + sString
						+ " - Read block from position " + String.valueOf(iPos + 1)
						+ " to position " + String.valueOf(iPosEnd));

			sString = sString.substring(iPos + 1, iPosEnd);

			if (TextUtils.isEmpty(sString))
				return new int[0];

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("getBlocks(): Block value " + sString);

			// For "1(0,1,2)" the text "0,1,2" gives {0, 1, 2}. These are block offsets inside the
			// sector, not absolute block numbers; the write path adds sectorToBlock later. With no
			// '(' the result is empty, so nothing is written for that entry.
			String[] sArray = sString.split(",");
			int[] iBlocks = new int[sArray.length];

			for (int i = 0; i < sArray.length; i++)
				iBlocks[i] = NumberUtils.SafeToInt(sArray[i]);

			return iBlocks;
		} else
			return new int[0];
	}

	// Formato hexadecimal o string
	// 0(BLOCK)|AAAAAAAAAA|;1(0,1,2)|AAAAAAAAAA|;2(0, 3)|AAAAAAAAAA|;3|AAAAAAAAAA|;5(0)|hex|AAAAAAAAAA|
	private int getFormat(String sString) {
		int iPos, iPosEnd;

		if (TextUtils.isEmpty(sString))
			return 0;

		// The format is the text between the first and second '|'. "5(0)|hex|AAAA|" gives "hex",
		// which maps to 1; "0(BLOCK)|AAAAAAAAAA|" gives "AAAAAAAAAA", which maps to 0.
		iPos = sString.indexOf('|');

		if (iPos > 0) {
			iPosEnd = sString.indexOf('|', iPos + 1);

			if (iPosEnd < iPos)
				iPosEnd = sString.length();

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("getFormat(): String value " + sString
						+ " - from position " + String.valueOf(iPos + 1)
						+ " to position " + String.valueOf(iPosEnd));

			sString = sString.substring(iPos + 1, iPosEnd);

			if (Utils.isDebuggable(getApplicationContext()))
				NfcUtils.DebugLog("getFormat(): Format string is " + sString);

			if (TextUtils.isEmpty(sString))
				return 0;

			String sFormatLow = sString.toLowerCase();

			// Codes: 0 for text, 1 for hex, 2 for "byte". Matching is case-insensitive because of
			// the toLowerCase above.
			if (sFormatLow.equals("hex"))
				return 1;
			else if (sFormatLow.equals("byte"))
				return 2;
			else
				return 0;
		}

		return 0;
	}

	private int getPage(String sString) {
		int iPos;
		if (TextUtils.isEmpty(sString))
			return -1;

		// Ultralight entries put the page number before the first '|', e.g. "4|hex|" gives page 4
		// and format 1.
		iPos = sString.indexOf('|');

		if (iPos > 0)
			return NumberUtils.SafeToInt(sString.substring(0, iPos));
		else
			return NumberUtils.SafeToInt(sString);
	}

	private MifareKeyMap getMifareKeys() throws JSONException {
		String value = XoneNFCRuntime.getValue(this,
				"com.pelvera.nfc.mifare.keys");

		// A null result tells callers to authenticate with the default keys instead of a JSON key
		// map.
		if (TextUtils.isEmpty(value))
			return null;

		return new MifareKeyMap(value);
	}

	private void readMifareClassicDataFromTag(Tag intentTag) {
		NfcUtils.DebugLog("NFC tag type MifareClassic");

		try {
			MifareClassic mfc = MifareClassic.get(intentTag);
			mfc.connect();
			String sBlocks = XoneNFCRuntime.getValue(this,
					"com.pelvera.nfc.ViewTag.blocks");

			// With no block spec configured this returns without posting any message.
			if (TextUtils.isEmpty(sBlocks))
				return;

			MifareKeyMap keyMap = getMifareKeys();
			String[] sArrayBlock = sBlocks.split(";");
			ArrayList<String> sValues = new ArrayList<String>();
			// Each ';'-separated entry yields one string, so the order of the data list matches
			// the order of the spec.
			for (String sBlock : sArrayBlock)
				sValues.add(NfcUtils.readDataFromBlock(mfc, getSector(sBlock), getBlocks(sBlock), getFormat(sBlock), keyMap));

			// "readerror" names the Bundle key holding the error text; an empty text together with
			// the data list signals a successful read.
			sendMessage("readerror", "", "data", sValues);
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("readerror", e.getMessage(), "data", null);
		}
	}

	private void readMifareUltralightDataFromTag(Tag intentTag) {
		NfcUtils.DebugLog("NFC tag type MifareUltralight");

		try {
			MifareUltralight mfc = MifareUltralight.get(intentTag);
			mfc.connect();
			String sPages = XoneNFCRuntime.getValue(this,
					"com.pelvera.nfc.ViewTag.blocks");

			if (TextUtils.isEmpty(sPages))
				return;

			String[] sArrayPage = sPages.split(";");
			ArrayList<String> sValues = new ArrayList<String>();
			// Each entry reads from its own page number; the entry's format controls whether the
			// bytes come back as hex or as text.
			for (String sPage : sArrayPage)
				sValues.add(readDataFromUltralight(mfc, getPage(sPage), getFormat(sPage)));

			sendMessage("readerror", "", "data", sValues);
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("readerror", e.getMessage(), "data", null);
		}
	}

	// leer data
	private String readDataFromUltralight(MifareUltralight mfc, int iPage,
										  int iFormat)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Now read the blocks
			if (mfc.isConnected()) {
				// readPages returns four pages (16 bytes) starting at iPage.
				baos.write(mfc.readPages(iPage));

				// Only format 1 produces hex. Formats 0 and 2 both decode the bytes with the
				// platform charset and trim the result.
				if (iFormat == 1)
					return NfcUtils.getHexTagId(baos.toByteArray());
				else
					return baos.toString().trim();
			} else
				throw new IllegalStateException("NFC disconnected");
		} finally {
			Utils.closeSafely(baos);
		}
	}

	private boolean writeDataFromPersist(Tag intentTag) {

		//Writte Persist
		String sTechnology = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.type");

		// Only MifareClassic and the two NDEF names are accepted. Any other value throws out of
		// readTag, so the check flag stays "1".
		if (sTechnology.equals(MifareClassic.class.getName()))
			return writeMifareClassicDataFromPersist(intentTag);
		else if (sTechnology.equals(NdefFormatable.class.getName()) || sTechnology.equals(NdefMessage.class.getName()))
			return writeNdefDataFromPersist(intentTag);
		else
			throw new IllegalArgumentException("Unknown tag type set when writing data: " + sTechnology);
	}

	private boolean writeMifareClassicDataFromPersist(Tag intentTag) {
		try {
			if (NfcUtils.isTechAvailable(intentTag, MifareClassic.class.getName())) {
				MifareClassic mfc = MifareClassic.get(intentTag);
				mfc.connect();
				String sBlocks = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.blocks");

				// An empty spec counts as success: the check flag is cleared but no message is
				// sent.
				if (TextUtils.isEmpty(sBlocks))
					return true;

				int iStart;
				boolean bAuth;
				String[] sBlockArray = sBlocks.split(";");

				for (int i = 0; i < sBlockArray.length; i++) {
					int iSector = getSector(sBlockArray[i]);
					int[] iBlocks = getBlocks(sBlockArray[i]);

					// The i-th data value is paired with the i-th block entry by passing the loop
					// index.
					String sData = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data", i);

					if (TextUtils.isEmpty(sData))
						sData = "";

					// The bytes are padded with zeros or cut to 16 bytes per listed block. For
					// "3(0,1)" and data "abc", msg is 32 bytes: "abc" followed by 29 zeros.
					byte[] msg = Arrays.copyOf(sData.getBytes(), iBlocks.length * 16);
					MifareKeyMap keyMap = getMifareKeys();

					// Authentication is per sector and is repeated for every entry, so entries can
					// target different sectors with their own keys.
					if (keyMap != null)
						bAuth = keyMap.authenticateWithKeyA(mfc, iSector);
					else
						bAuth = NfcUtils.doAuthenticationWithDefaultKeysTypeA(mfc, iSector);

					if (bAuth) {
						// On a 1K card sector 3 starts at block 12, so offsets {0,1} are written
						// to blocks 12 and 13.
						iStart = mfc.sectorToBlock(iSector);

						for (int iBlock = 0; iBlock < iBlocks.length; iBlock++) {
							byte[] buffer16Bytes = Arrays.copyOfRange(msg, iBlock * 16, (iBlock + 1) * 16);

							if (mfc.isConnected())
								mfc.writeBlock(iBlocks[iBlock] + iStart, buffer16Bytes);
							else
								throw new IllegalStateException("NFC disconnected");
						}
					} else
						throw new SecurityException("No tag access permission.");
				}

				// A single success message is sent after all entries have been written.
				sendMessage("writeerror", "", null, null);
			} else
				throw new UnsupportedOperationException("MifareClassic is not supported on this tag");
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("writeerror", e.getMessage(), null, null);
			return false;
		}

		return true;
	}

	private boolean writeNdefDataFromPersist(Tag intentTag) {
		// The checks run in this order: Ndef first, then NdefFormatable, and finally plain NfcA as
		// a last attempt through the Ndef writer.
		if (NfcUtils.isTechAvailable(intentTag, Ndef.class))
			return writeNdefMessageDataFromPersist(intentTag);
		else if (NfcUtils.isTechAvailable(intentTag, NdefFormatable.class))
			return writeNdefFormatableDataFromPersist(intentTag);
		else if (NfcUtils.isTechAvailable(intentTag, NfcA.class))
			// Try a write on the tag in case it is NDEF compatible
			return writeNdefMessageDataFromPersist(intentTag);
		else {
			String sMsg = "Incompatible tag. Available tech on tag: " + NfcUtils.getAllTechsAvailable(intentTag);
			NfcUtils.DebugLog(sMsg);
			sendMessage("writeerror", sMsg, null, null);
			return false;
		}
	}

	private boolean writeNdefMessageDataFromPersist(Tag intentTag) {
		Ndef ndefTag = Ndef.get(intentTag);

		try {
			ndefTag.connect();
			// The whole data value becomes one text NDEF message that replaces the tag's current
			// content.
			ndefTag.writeNdefMessage(XoneNFCRuntime.getTextNdefMessage(XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data")));
			sendMessage("writeerror", "", null, null);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("writeerror", e.getMessage(), null, null);
			return false;
		} finally {
			// The connection is closed on success and on failure.
			Utils.closeSafely(ndefTag);
		}
	}

	private boolean writeNdefFormatableDataFromPersist(Tag intentTag) {
		NdefFormatable formatTag = NdefFormatable.get(intentTag);

		try {
			formatTag.connect();
			// format() writes the initial NDEF message while formatting, so a blank tag is
			// formatted and filled in one step.
			formatTag.format(XoneNFCRuntime.getTextNdefMessage(XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.data")));
			sendMessage("writeerror", "", null, null);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("writeerror", e.getMessage(), null, null);
			return false;
		} finally {
			Utils.closeSafely(formatTag);
		}
	}

	private void sendMessage(String sError, String sErrorDesc, String sDataParam, ArrayList<String> data) {

		Application app = getApplication();
		// The Application must implement IXoneAndroidApp or this cast throws. With no current
		// handler the result is silently dropped.
		Handler h = ((IXoneAndroidApp) app).getCurrentHandler();

		if (h != null) {
			String sNode = XoneNFCRuntime.getValue(this, "com.pelvera.nfc.ViewTag.CallBackNode");
			Message msg = h.obtainMessage();
			msg.what = Utils.GENERIC_EXECUTE_NODE;

			Bundle b = new Bundle();
			b.putString("nodename", sNode);

			String[] sParam;

			// "params" lists the Bundle keys the callback node should read: the error key and
			// "id", plus the data key when a list is sent.
			if (TextUtils.isEmpty(sDataParam))
				sParam = new String[]{sError, "id"};
			else {
				sParam = new String[]{sError, "id", sDataParam};
				b.putStringArrayList("data", data);
			}

			b.putStringArray("params", sParam);
			b.putString(sError, sErrorDesc);
			// Taken from the field set in readTag.
			b.putString("id", NfcUtils.getHexTagId(tagId));

			msg.setData(b);
			h.sendMessage(msg);
		}
	}

	private void readNdefRecords(Tag intentTag) {
		try {
			NfcUtils.DebugLog("NFC tag type NDEF");

			// Techs are checked in the tag's own list order. The first matching branch handles the
			// tag and breaks out of the loop, except for NfcA without records, which lets the loop
			// move on to later techs.
			for (String sTech : intentTag.getTechList()) {
				if (Ndef.class.getName().equals(sTech)) {
					ArrayList<String> arNdefMessage = readNdef(intentTag);

					// readNdef adds a marker for a tag with no cached message, so an empty list
					// here means no Ndef tech was present or no well-known records were found.
					if (arNdefMessage.size() > 0)
						sendMessage("readerror", "", "data", arNdefMessage);
					else
						throw new Exception("No Data Found in NDEF Message Format.");

					break;
				} else if (NdefFormatable.class.getName().equals(sTech)) {
					// readNdefFormatable returns the tag id in hex, not any stored content.
					String sNdef = readNdefFormatable(intentTag);

					if (!TextUtils.isEmpty(sNdef)) {
						ArrayList<String> arNdefMessage = new ArrayList<String>();
						arNdefMessage.add(sNdef);
						sendMessage("readerror", "", "data", arNdefMessage);
					} else
						throw new Exception("No Data Found in NDEF Message Format.");

					break;
				} else if (NfcA.class.getName().equals(sTech)) {
					// Check for NDEF format if it's a non-NDEF compatible tag
					ArrayList<String> arNdefMessage = readNdef(intentTag);

					if (arNdefMessage.size() > 0) {
						sendMessage("readerror", "", "data", arNdefMessage);
						break;
					}
				} else if (MifareClassic.class.getName().equals(sTech)) {
					readMifareClassicDataFromTag(intentTag);
					break;
				} else if (MifareUltralight.class.getName().equals(sTech)) {
					readMifareUltralightDataFromTag(intentTag);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("readerror", e.getMessage(), "data", null);
		}
	}

	@NonNull
	private ArrayList<String> readNdef(Tag intentTag) throws UnsupportedEncodingException {
		ArrayList<String> arNdefMessage = new ArrayList<String>();
		Ndef ndef = Ndef.get(intentTag);

		if (ndef == null)
			return arNdefMessage;

		// The cached message is the one read at discovery time, so no connect() is needed here.
		NdefMessage ndefMessage = ndef.getCachedNdefMessage();

		// The marker lets callers tell a blank NDEF tag apart from a read failure.
		if (ndefMessage == null)
			arNdefMessage.add("##EMPTY_TAG##");
		else {
			NdefRecord[] records = ndefMessage.getRecords();

			for (NdefRecord currentMessage : records) {
				// Only well-known records are kept, and every one of them is decoded as a text
				// record by readText.
				if (currentMessage.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
					String sText = readText(currentMessage);
					arNdefMessage.add(sText);
				}
			}
		}

		return arNdefMessage;
	}

	private String readNdefFormatable(Tag intentTag) {
		NdefFormatable ndef = NdefFormatable.get(intentTag);

		if (ndef == null)
			return null;

		Tag nfctag = ndef.getTag();

		if (nfctag != null)
			return NfcUtils.getHexTagId(nfctag.getId());

		return null;
	}

	private String readText(NdefRecord record)
			throws UnsupportedEncodingException {
		/*
		 * See NFC forum specification for "Text Record Type Definition" at 3.2.1
		 *
		 * bit_7 defines encoding
		 * bit_6 reserved for future use, must be 0
		 * bit_5..0 length of IANA language code
		 */
		byte[] payload = record.getPayload();

		// Octal 0200 is 0x80, bit 7; octal 0077 is 0x3F, bits 5..0. For a status byte of 0x02
		// followed by "en" and then "hi", the encoding is UTF-8, the language length is 2, and
		// decoding starts at offset 3 for 2 bytes, which gives "hi".
		String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
				: "UTF-16";
		int languageCodeLength = payload[0] & 0077;

		return new String(payload, languageCodeLength + 1, payload.length
				- languageCodeLength - 1, textEncoding);

	}

}
