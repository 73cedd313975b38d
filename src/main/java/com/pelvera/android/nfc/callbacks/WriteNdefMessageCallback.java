/*
 * Writes one string as a text NDEF message to a discovered tag and reports the outcome to a named
 * callback. writeNdefData picks the path. An Ndef tag has the message written directly. A tag that
 * is only NdefFormatable is formatted with the message. Any other tag is reported as incompatible
 * along with its tech list. onTagDiscovered turns off reader mode only when the chosen write
 * succeeds, so after a failure the reader keeps waiting for another tag.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WriteNdefMessageCallback implements NfcAdapter.ReaderCallback {
    private final String sCallback;
    private final IXoneActivity activity;
    /**
     * Text given to XoneNFCRuntime.getTextNdefMessage to build the message.
     */
    private final String sData;

    public WriteNdefMessageCallback(final IXoneActivity activity,
                                    final String sCallback,
                                    final String sData) {
        this.activity = activity;
        this.sCallback = sCallback;
        this.sData = sData;
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        // Every failure has already been reported to the callback inside writeNdefData, so
        // returning early skips only the reader-mode shutdown.
        if (!writeNdefData(tag))
            return;

            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            if(nfcAdapter != null)
                nfcAdapter.disableReaderMode((Activity) activity);
            else
                NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");

    }

    private boolean writeNdefData(final Tag tag) {
        // Ndef is checked first, so a tag listing both techs is written to, not formatted.
        if (NfcUtils.isTechAvailable(tag, Ndef.class))
            return writeNdefMessageData(tag);
        else if (NfcUtils.isTechAvailable(tag, NdefFormatable.class))
            return writeNdefFormatableData(tag);
        else {
            final String sAvailableTechs = "Incompatible tag. Available tech on tag: " + NfcUtils.getAllTechsAvailable(tag);
            NfcUtils.DebugLog(sAvailableTechs);
            NfcUtils.onNfcWriteError(activity, tag, sCallback, new UnsupportedOperationException(sAvailableTechs));
        }

        // Reached only from the incompatible branch; both write paths return their own result.
        return false;
    }

    private boolean writeNdefMessageData(final Tag tag) {
        final Ndef ndef = Ndef.get(tag);
        // Starts true and is cleared only in the catch, so it records whether connect and write
        // both finished.
        boolean bResult = true;

        try {
            ndef.connect();
            // The message is built inside the try, so a failure while building it is reported like
            // a write failure.
            ndef.writeNdefMessage(XoneNFCRuntime.getTextNdefMessage(sData));

            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
        } finally {
            Utils.closeSafely(ndef);
        }

        return bResult;
    }

    private boolean writeNdefFormatableData(final Tag tag) {
        final NdefFormatable ndef = NdefFormatable.get(tag);
        boolean bResult = true;

        try {
            ndef.connect();
            // format prepares the tag for NDEF and writes the message as one operation.
            ndef.format(XoneNFCRuntime.getTextNdefMessage(sData));

            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);
        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
        } finally {
            Utils.closeSafely(ndef);
        }

        return bResult;
    }

    /**
     * Used only to look up the default NFC adapter.
     */
    private Context getApplicationContext() {
        return activity.getApplicationContext();
    }
}
