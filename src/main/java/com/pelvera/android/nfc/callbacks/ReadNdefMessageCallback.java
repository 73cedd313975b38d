/*
 * Reads NDEF content from a discovered tag and reports it to a named callback. The tag's tech list
 * is scanned in order, and the first Ndef or NdefFormatable entry decides the path. An Ndef tag
 * yields the text of the well-known records in its cached message. A formattable tag yields only
 * its hex ID. An empty result or any exception goes to NfcUtils.onNfcReadError; if neither tech is
 * listed, no callback is called at all.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ReadNdefMessageCallback implements NfcAdapter.ReaderCallback {
    private final String sCallback;
    private final Context context;

    public ReadNdefMessageCallback(final Context context, final String sCallback) {
        this.context = context;
        this.sCallback = sCallback;
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {

        try {
            Utils.DebugLog("XoneNFC", "Tag type NDEF");

            // The break in each branch means only the first matching tech is handled.
            for (final String sTech : tag.getTechList()) {
                if (Ndef.class.getName().equals(sTech)) {
                    final ArrayList<String> lstResult = readNdef(tag);
                    // Thrown inside the try so an empty result reaches the error reporter like any
                    // other read failure.
                    if (lstResult.size() <= 0)
                        throw new Exception("No Data Found in NDEF Message Format.");
                    else
                        NfcUtils.onNfcReadSuccess(context, tag, sCallback, lstResult);
                    break;
                } else if (NdefFormatable.class.getName().equals(sTech)) {
                    final ArrayList<String> lstResult = readNdefFormatable(tag);
                    if (lstResult.size() <= 0)
                        throw new Exception("No Data Found in NDEF Message Format.");
                    else
                        NfcUtils.onNfcReadSuccess(context, tag, sCallback, lstResult);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        }
    }

    @NonNull
    private ArrayList<String> readNdef(final Tag tag) throws UnsupportedEncodingException {
        final ArrayList<String> lstResult = new ArrayList<>();
        final Ndef ndef = Ndef.get(tag);
        if (ndef == null)
            return lstResult;

        // The cached message is the one captured when the tag was discovered, so no connect is
        // needed first.
        final NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) {
            // A tag with no message yields this marker rather than an empty list, so it is
            // reported as a success.
            lstResult.add("##EMPTY_TAG##");
            return lstResult;
        }

        final NdefRecord[] ndefRecords = ndefMessage.getRecords();
        for (final NdefRecord record : ndefRecords) {
            // Only TNF_WELL_KNOWN records are decoded and the rest are skipped; a message with
            // none of them gives an empty list and therefore an error.
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN)
                lstResult.add(readText(record));
        }

        return lstResult;
    }

    @NonNull
    private ArrayList<String> readNdefFormatable(final Tag tag) {
        final ArrayList<String> lstResult = new ArrayList<>();
        final NdefFormatable ndef = NdefFormatable.get(tag);

        if (ndef == null)
            return lstResult;

        final Tag tagNdef = ndef.getTag();
        if(tagNdef != null)
            lstResult.add(NfcUtils.getHexTagId(tagNdef.getId()));
        return lstResult;
    }

    /**
     * Decodes a Text record: bit 7 of the status byte selects UTF-16 over UTF-8, and the low six
     * bits give the length of the language code that is skipped. For example, status 0x02 followed
     * by "en" and then "Hi" skips 3 bytes and returns "Hi" as UTF-8. An empty payload throws, and
     * that is reported as a read error.
     */
    private String readText(final NdefRecord record) throws UnsupportedEncodingException {
        final byte[] payload = record.getPayload();

        final String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
        final int languageCodeLength = payload[0] & 63;

        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }
}
