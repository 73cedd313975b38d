/*
 * Reads from a MIFARE Ultralight tag, starting at one fixed page, when reader mode discovers it,
 * and reports the bytes as a single ASCII string to a named callback. A tag without that
 * technology, or a failed connect or read, goes to NfcUtils.onNfcReadError instead. The connection
 * is passed to Utils.closeSafely whatever the outcome.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ReadMifareUltralightCallback implements NfcAdapter.ReaderCallback {
    private final String sCallback;
    /**
     * Page offset passed to readPages; per the Android API that call returns 16 bytes, which is
     * four 4-byte pages.
     */
    private final int nPage;
    private final Context context;

    public ReadMifareUltralightCallback(final Context context, final String sCallback, final int nPage) {
        this.context = context;
        this.sCallback = sCallback;
        this.nPage = nPage;
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        Utils.DebugLog("XoneNFC", "Tag type MifareUltralight");

        // Obtained outside the try so the finally block can still reach it.
        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        try {
            if (mifareUltralight == null)
                throw new UnsupportedOperationException("MifareUltralight is not supported on this tag");

            mifareUltralight.connect();
            final ArrayList<String> lstData = new ArrayList<>();

            byte[] payload = mifareUltralight.readPages(nPage);
            // The result list handed to the callback always holds exactly one string here.
            lstData.add(new String(payload, Charset.forName("US-ASCII")));

            NfcUtils.onNfcReadSuccess(context, tag, sCallback, lstData);
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        } finally {
            Utils.closeSafely(mifareUltralight);
        }
    }
}
