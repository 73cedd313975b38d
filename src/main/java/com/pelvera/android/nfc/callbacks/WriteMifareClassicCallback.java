/*
 * Writes text into chosen blocks of a MIFARE Classic tag, pairing the i-th block request with the
 * i-th data item. For each pair it authenticates the sector with key A, using the supplied key map
 * when there is one and otherwise NfcUtils.doAuthenticationWithDefaultKeysTypeA. It then writes
 * the data 16 bytes per block. After all pairs are done it closes the tag, reports success to the
 * named callback and turns off reader mode on the activity. Any exception goes to
 * NfcUtils.onNfcWriteError instead, and requests use the same "sector(block,block)" form that the
 * MIFARE Classic reader parses.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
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
import com.pelvera.interfaces.IXoneActivity;

import java.util.ArrayList;
import java.util.Arrays;

import xone.utils.NumberUtils;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WriteMifareClassicCallback implements NfcAdapter.ReaderCallback {
    private final String sCallback;
    private final ArrayList<?> lstBlocks;
    /**
     * Items are written through toString(); item i goes to the blocks named by entry i of
     * lstBlocks.
     */
    private final ArrayList<?> lstData;
    private final IXoneActivity activity;
    /**
     * Null selects default-key authentication for each sector.
     */
    private final MifareKeyMap mifareKeyMap;

    public WriteMifareClassicCallback(@NonNull final IXoneActivity activity,
                                      @NonNull final String sCallback,
                                      @NonNull final ArrayList<?> lstBlocks,
                                      @NonNull final ArrayList<?> lstData,
                                      @Nullable final MifareKeyMap mifareKeyMap){
        this.activity = activity;
        this.sCallback = sCallback;
        this.lstBlocks = lstBlocks;
        this.lstData = lstData;
        this.mifareKeyMap = mifareKeyMap;

        if(activity == null)
            throw new IllegalArgumentException("No activity object set");

        if(TextUtils.isEmpty(sCallback))
            throw new IllegalArgumentException("No callback set");

        if(lstBlocks == null)
            throw new IllegalArgumentException("No block list to write set");

        if(lstData == null)
            throw new IllegalArgumentException("No data list to write set");

        // Equal sizes let onTagDiscovered walk both lists with a single index.
        if(lstBlocks.size() != lstData.size())
            throw new IllegalArgumentException("Cannot write MifareClassic tag, the blocks array size and data to write array size do not match.\nBlocks array length: " + lstBlocks.size() + "\nData array length: " + lstData.size());
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        try {
            // A tag without MifareClassic goes to the else branch, and its exception is reported
            // as a write error.
            if(NfcUtils.isTechAvailable(tag, MifareClassic.class.getName())){
                MifareClassic mifareClassic = MifareClassic.get(tag);
                mifareClassic.connect();

                for (int nCurrent = 0; nCurrent < lstBlocks.size(); nCurrent++) {
                    final String sRequestedData = lstBlocks.get(nCurrent).toString();
                    final String sRawData = lstData.get(nCurrent).toString();

                    final int nSector = getSector(sRequestedData);
                    final int[] anBlocks = getBlocks(sRequestedData);
                    // The data is padded with zeros or cut to exactly 16 bytes per requested
                    // block. For example, "AB" with blocks (0,1) becomes 32 bytes: "AB" followed
                    // by 30 zeros. With no blocks the array is empty and nothing is written.
                    // getBytes uses the platform default charset.
                    final byte[] abData = Arrays.copyOf(sRawData.getBytes(), 16 * anBlocks.length);

                    // Authentication runs once per request, even when several requests name the
                    // same sector.
                    final boolean bAuth = mifareKeyMap != null ? mifareKeyMap.authenticateWithKeyA(mifareClassic, nSector) : NfcUtils.doAuthenticationWithDefaultKeysTypeA(mifareClassic, nSector);

                    // A failed authentication stops the loop, so pairs before it stay written and
                    // later pairs are not attempted.
                    if (!bAuth)
                        throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSector);

                    // Block numbers in a request are offsets within the sector: on a tag with
                    // 4-block sectors, sector 2 with offset 1 writes absolute block 8 + 1 = 9.
                    final int nFirstBlockOfSector = mifareClassic.sectorToBlock(nSector);
                    int nWrittenBlocks = 0;

                    while (nWrittenBlocks < anBlocks.length) {
                        // Slice i covers bytes 16*i to 16*i+15, matching the 16-byte block that
                        // writeBlock takes.
                        final byte[] abCurrentData = Arrays.copyOfRange(abData, nWrittenBlocks * 16, (nWrittenBlocks + 1) * 16);

                        // Checked before each block so a tag removed mid-write fails with a plain
                        // message; blocks already written stay written.
                        if(!mifareClassic.isConnected())
                            throw new IllegalStateException("NFC disconnected");
                        mifareClassic.writeBlock(nFirstBlockOfSector + anBlocks[nWrittenBlocks], abCurrentData);
                        nWrittenBlocks++;
                    }
                }

                mifareClassic.close();

                NfcUtils.onNfcWriteSuccess(activity, tag, sCallback);

                // Reader mode is turned off only after success, so after an error it stays on and
                // another tag can be tried.
                final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
                if(nfcAdapter != null)
                    nfcAdapter.disableReaderMode((Activity) activity);
                else
                    NfcUtils.DebugLog("Error, cannot disable NFC adapter after succesfully writing tag");
            } else {
                throw new UnsupportedOperationException("MifareClassic is not supported on this tag");
            }
        } catch (Exception e) {
            e.printStackTrace();
            NfcUtils.onNfcWriteError(activity, tag, sCallback, e);
        }
    }

    private Context getApplicationContext(){
        return activity.getApplicationContext();
    }

    /**
     * The same parsing as the reader uses: the text before '(' is the sector, the whole string is
     * parsed when there is no '(' after index 0, and empty text gives -1.
     */
    private int getSector(final String sRequestedData) {
        if (TextUtils.isEmpty(sRequestedData))
            return -1;

        final int nSplitIndex = sRequestedData.indexOf('(');
        if (nSplitIndex > 0) {
            final String sSector = sRequestedData.substring(0, nSplitIndex);
            return NumberUtils.SafeToInt(sSector);
        } else {
            return NumberUtils.SafeToInt(sRequestedData);
        }
    }

    /**
     * "1(0,2)" gives [0,2]; no '(' or empty parentheses give an empty array, so that request
     * writes nothing although its sector is still authenticated.
     */
    private int[] getBlocks(final String sRequestedData) {
        if (TextUtils.isEmpty(sRequestedData)) {
            return new int[0];
        }

        final int nSplitStartIndex = sRequestedData.indexOf('(');
        if (nSplitStartIndex > 0) {
            int nSplitEndIndex = sRequestedData.indexOf(')', nSplitStartIndex);
            // A missing ')' makes the block list run to the end of the string.
            if (nSplitEndIndex < nSplitStartIndex) {
                nSplitEndIndex = sRequestedData.length();
            }
            final String sBlocks = sRequestedData.substring(nSplitStartIndex + 1, nSplitEndIndex);
            if (TextUtils.isEmpty(sBlocks)) {
                return new int[0];
            }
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
}
