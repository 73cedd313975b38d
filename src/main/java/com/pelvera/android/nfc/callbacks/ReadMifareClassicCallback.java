/*
 * Reads chosen sectors and blocks from a MIFARE Classic tag when reader mode discovers one, and
 * hands the results to a named callback. Each entry of the request list is turned into text and
 * parsed into a sector number, a list of block offsets and an output format.
 * NfcUtils.readDataFromBlock then does the read for that entry. The strings are collected one per
 * entry, in list order, and passed to NfcUtils.onNfcReadSuccess. Any exception goes instead to
 * NfcUtils.onNfcReadError with the same context, tag and callback name.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

import xone.utils.NumberUtils;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ReadMifareClassicCallback implements NfcAdapter.ReaderCallback {
    /**
     * Name of the callback given to both the success and the error reporters; the constructor
     * rejects null or empty text.
     */
    private final String sCallback;
    /**
     * Request entries, each read through toString(), in a form such as "1(0,2)|hex|": the sector
     * comes before '(', block offsets sit between '(' and ')', and a format sits between '|'
     * marks.
     */
    private final ArrayList<?> lstBlocks;
    private final Context context;
    /**
     * Optional keys passed through to every block read; null is allowed.
     */
    private final MifareKeyMap mifareKeyMap;

    public ReadMifareClassicCallback(@NonNull final Context context,
                                     @NonNull final String sCallback,
                                     @NonNull final ArrayList<?> lstBlocks,
                                     @Nullable final MifareKeyMap mifareKeyMap){
        this.context = context;
        this.sCallback = sCallback;
        this.lstBlocks = lstBlocks;
        this.mifareKeyMap = mifareKeyMap;

        // The fields are assigned before these checks, but a failing check throws, so the caller
        // never receives the object.
        if(context == null)
            throw new IllegalArgumentException("No context object set");

        if(TextUtils.isEmpty(sCallback))
            throw new IllegalArgumentException("No callback set");

        if(lstBlocks == null)
            throw new IllegalArgumentException("No block list to read set");

    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        Utils.DebugLog("XoneNFC", "Tag type MifareClassic");

        try {
            // MifareClassic.get returns null when the tag lacks that technology; connect then
            // throws, and the catch below reports it as a read error.
            MifareClassic mifareClassic = MifareClassic.get(tag);
            mifareClassic.connect();
            final ArrayList<String> lstData = new ArrayList<>();
            // Exactly one result is added per entry, so lstData stays index-aligned with
            // lstBlocks.
            for (final Object item : lstBlocks) {
                final String sRequestedData = item.toString();
                final String sData = NfcUtils.readDataFromBlock(mifareClassic, getSector(sRequestedData), getBlocks(sRequestedData), getFormat(sRequestedData), mifareKeyMap);
                lstData.add(sData);
            }

            NfcUtils.onNfcReadSuccess(context, tag, sCallback, lstData);
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcReadError(context, tag, sCallback, e);
        }
    }

    /**
     * Returns the integer before '(', or parses the whole string when there is none: "3(0,1)"
     * gives 3, "5" gives 5, and "" gives -1.
     */
    private int getSector(final String sRequestedData) {
        if (TextUtils.isEmpty(sRequestedData))
            return -1;

        final int nSplitIndex = sRequestedData.indexOf('(');
        // A '(' at index 0 leaves no sector text, so that case also falls through to parsing the
        // whole string.
        if (nSplitIndex > 0) {
            final String sSector = sRequestedData.substring(0, nSplitIndex);
            return NumberUtils.SafeToInt(sSector);
        } else {
            return NumberUtils.SafeToInt(sRequestedData);
        }
    }

    /**
     * Example: "3(0,1,2)" gives [0,1,2], while "3" or "3()" gives an empty array, so
     * readDataFromBlock receives no block offsets.
     */
    private int[] getBlocks(final String sRequestedData) {
        if (TextUtils.isEmpty(sRequestedData)) {
            return new int[0];
        }

        final int nSplitStartIndex = sRequestedData.indexOf('(');
        if (nSplitStartIndex > 0) {
            int nSplitEndIndex = sRequestedData.indexOf(')', nSplitStartIndex);
            // A missing ')' makes indexOf return -1, which is below the start, so the list runs to
            // the end: "3(0,1" gives [0,1].
            if (nSplitEndIndex < nSplitStartIndex) {
                nSplitEndIndex = sRequestedData.length();
            }
            final String sBlocks = sRequestedData.substring(nSplitStartIndex + 1, nSplitEndIndex);
            if (TextUtils.isEmpty(sBlocks)) {
                return new int[0];
            }
            // Each comma-separated piece is parsed on its own and untrimmed; in "3(0, 2)" the
            // second piece is " 2".
            final String[] asBlocks = sBlocks.split(",");
            final int[] anBlocks = new int[asBlocks.length];

            for (int nCurrent = 0; nCurrent < asBlocks.length; nCurrent++) {
                anBlocks[nCurrent] = NumberUtils.SafeToInt(asBlocks[nCurrent]);
            }

            return anBlocks;
        } else {
            return new int[0];
        }
    }

    // 0 = text, 1 = hex, 2 = byte
    private int getFormat(final String sRequestedData) {
        if(TextUtils.isEmpty(sRequestedData))
            return 0;

        // The format is the text after the first '|' up to the next '|' or the end of the string;
        // "1(0)|HEX" lowercases to "hex" and gives 1.
        final int nSplitStartIndex = sRequestedData.indexOf('|');
        if (nSplitStartIndex > 0) {
            int nSplitEndIndex = sRequestedData.indexOf('|', nSplitStartIndex + 1);
            // With no closing '|', indexOf returns -1, so the end becomes the string length.
            if (nSplitEndIndex < nSplitStartIndex) {
                nSplitEndIndex = sRequestedData.length();
            }
            final String sFormat = sRequestedData.substring(nSplitStartIndex + 1, nSplitEndIndex);
            if(TextUtils.isEmpty(sFormat))
                return 0;

            final String sFormatLower = sFormat.toLowerCase();

            if(sFormatLower.equals("hex"))
                return 1;
            else if(sFormatLower.equals("byte"))
                return 2;
            else
                return 0;
        }
        // No '|' after index 0 selects the text format.
        return 0;
    }
}
