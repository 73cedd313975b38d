/*
 * Writes a list of strings to a MIFARE Ultralight tag when reader mode discovers one, and reports
 * the result to a named callback. On success it also turns off reader mode on the activity. A tag
 * without that technology, or a failed connect or page write, goes to NfcUtils.onNfcWriteError
 * instead. The connection is passed to Utils.closeSafely in every case.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Writes each list item as ASCII to consecutive pages, starting at the first user page (page 4).
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class WriteMifareUltralightCallback implements NfcAdapter.ReaderCallback {
    private final String sCallback;
    /**
     * Items are written through toString(); each item takes one page, so item i lands on page i +
     * 4.
     */
    private final ArrayList<?> lstData;
    private final IXoneActivity activity;

    public WriteMifareUltralightCallback(final IXoneActivity activity,
                                         final String sCallback,
                                         final ArrayList<?> lstData) {
        this.activity = activity;
        this.sCallback = sCallback;
        this.lstData = lstData;

        if(activity == null)
            throw new IllegalArgumentException("No activity object set");

        if(TextUtils.isEmpty(sCallback))
            throw new IllegalArgumentException("No callback set");

        if(lstData == null)
            throw new IllegalArgumentException("No data list to read set");
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        Utils.DebugLog("XoneNFC", "Tag type MifareUltralight");

        MifareUltralight mifareUltralight = MifareUltralight.get(tag);
        try {
            if (mifareUltralight == null)
                throw new UnsupportedOperationException("MifareUltralight is not supported on this tag");

            mifareUltralight.connect();

            for(int nCurrent = 0; nCurrent < lstData.size(); nCurrent++){
                // Each item is meant to fill one four-byte page. Characters outside ASCII are
                // encoded by the US-ASCII charset as replacement bytes.
                byte[] abCurrentPageData = lstData.get(nCurrent).toString().getBytes(Charset.forName("US-ASCII"));
                // Pages 0-3 hold serial, lock and one-time bytes, so writes start at page 4.
                // Earlier pages remain written if a later one fails.
                mifareUltralight.writePage(nCurrent + 4, abCurrentPageData);
            }

            // Success is reported before the adapter lookup, so if no adapter is found afterwards,
            // that only gets logged.
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);

            // Reached only after every page is written; after an error reader mode stays on, so
            // another tag can be presented.
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
            if(nfcAdapter != null)
                nfcAdapter.disableReaderMode((Activity) activity);
            else
                NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
        } finally {
            Utils.closeSafely(mifareUltralight);
        }
    }

    /**
     * Used only to look up the default NFC adapter.
     */
    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }
}
