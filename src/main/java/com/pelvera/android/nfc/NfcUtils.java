/*
 * Helpers for NFC tags. They read selected blocks of one MIFARE Classic sector after key A
 * authentication, using a caller key map or three well-known default keys, and return the bytes as
 * trimmed text or hex. They also query a tag's technology list. Read and write outcomes are posted
 * to the app's current Handler as a Bundle naming a node to execute, so the result reaches the app
 * through that handler rather than as a return value.
 */
package com.pelvera.android.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import xone.utils.StringUtils;

public class NfcUtils {
    private static final String TAG = "XOneNFC";

    private NfcUtils() {
        super();
    }

    @SuppressLint("NewApi")
    public static String readDataFromBlock(MifareClassic mifareClassic, int sectorNumber, int[] blockOffsets, int maxBlockSize, MifareKeyMap mapKeys) throws Exception {
        boolean isAuthenticated;
        if (mapKeys != null) {
            isAuthenticated = mapKeys.authenticateWithKeyA(mifareClassic, sectorNumber);
        } else {
            isAuthenticated = doAuthenticationWithDefaultKeysTypeA(mifareClassic, sectorNumber);
        }

        if (!isAuthenticated) {
            throw new SecurityException("No valid keys found for Mifare Classic tag sector " + sectorNumber);
        }

        // sectorToBlock gives the sector's first block, and each offset is added to it. On a 1K
        // tag, sector 2 starts at block 8, so offsets {0, 1} read blocks 8 and 9.
        int nSectorIndex = mifareClassic.sectorToBlock(sectorNumber);
        byte[] data;
        String nfcRawData;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            for (int nBlockOffset : blockOffsets) {
                if (!mifareClassic.isConnected()) {
                    throw new IllegalStateException("NFC disconnected");
                }
                // Each readBlock returns one 16-byte block, and they are appended in offset order.
                data = mifareClassic.readBlock(nSectorIndex + nBlockOffset);
                byteArrayOutputStream.write(data);
            }
            if (maxBlockSize == 1) {
                return getHexTagId(byteArrayOutputStream.toByteArray());
            }
            // Decoded with the platform default charset. trim removes characters up to U+0020 at
            // both ends, so zero-filled padding at the end of the blocks is dropped.
            nfcRawData = byteArrayOutputStream.toString();
            nfcRawData = nfcRawData.trim();
        } finally {
            Utils.closeSafely(byteArrayOutputStream);
        }
        return nfcRawData;
    }

    @TargetApi(10)
    public static boolean doAuthenticationWithDefaultKeysTypeA(MifareClassic mifareClassic, int sectorIndex) throws IOException {
        if (mifareClassic == null) {
            throw new IllegalArgumentException("mifareClassic == null");
        }

        // Only sectors 0 to 15 are accepted, which rejects the higher sectors of larger tags.
        if (sectorIndex < 0 || sectorIndex > 15) {
            throw new IllegalArgumentException("Invalid sector index " + sectorIndex + ", cannot authenticate tag");
        }

        boolean isAuthenticated;
        // Keys are tried in a fixed order, and the first success returns true; false means none of
        // the three worked.
        isAuthenticated = mifareClassic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_DEFAULT);

        if (isAuthenticated) {
            return true;
        }
        isAuthenticated = mifareClassic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
        if (isAuthenticated) {
            return true;
        }

        isAuthenticated = mifareClassic.authenticateSectorWithKeyA(sectorIndex, MifareClassic.KEY_NFC_FORUM);

        return isAuthenticated;
    }

    @TargetApi(10)
    public static boolean doAuthenticationWithDefaultKeysTypeB(MifareClassic mifareClassic, int sectorIndex) throws IOException {
        if (mifareClassic == null) {
            throw new IllegalArgumentException("mifareClassic == null");
        }

        if (sectorIndex < 0 || sectorIndex > 15) {
            throw new IllegalArgumentException("Invalid sector index " + sectorIndex + ", cannot authenticate tag");
        }

        boolean isAuthenticated;
        isAuthenticated = mifareClassic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_DEFAULT);

        if (isAuthenticated) {
            return true;
        }
        isAuthenticated = mifareClassic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
        if (isAuthenticated) {
            return true;
        }

        isAuthenticated = mifareClassic.authenticateSectorWithKeyB(sectorIndex, MifareClassic.KEY_NFC_FORUM);

        return isAuthenticated;
    }

    public static String getHexTagId(byte[] bytes) {
        return StringUtils.getHexStringFromByteArray(bytes);
    }

    @TargetApi(10)
    public static String getAllTechsAvailable(Tag tagNFC) {
        String[] techArray = tagNFC.getTechList();
        StringBuilder sbTechList = new StringBuilder();

        for (String tech : techArray) {
            sbTechList.append(tech);
        }

        return sbTechList.toString();
    }

    public static boolean isTechAvailable(Tag tagNFC, Class<?> theClass) {
        // getName yields the fully qualified name, e.g. MifareClassic.class gives
        // "android.nfc.tech.MifareClassic", which is the form getTechList reports.
        return isTechAvailable(tagNFC, theClass.getName());
    }

    @TargetApi(10)
    public static boolean isTechAvailable(Tag tagNFC, String theTech) {
        String[] techArray = tagNFC.getTechList();

        for (String sTech : techArray) {
            // The match is exact and case-sensitive.
            if (sTech.equals(theTech)) {
                return true;
            }
        }

        return false;
    }

    public static void onNfcWriteSuccess(@NonNull IXoneActivity xoneActivity, @NonNull Tag tag, @NonNull String nfcNodeName) {
        // Success and error share the "writeerror" key; success is told apart only by its empty
        // message.
        NfcUtils.sendMessage(xoneActivity.getApplicationContext(), tag, nfcNodeName, "writeerror", "", new ArrayList<>());
    }

    public static void onNfcWriteError(@NonNull IXoneActivity xoneActivity, @NonNull Tag tag, @NonNull String nfcNodeName, @NonNull Throwable throwable) {
        NfcUtils.sendMessage(xoneActivity.getApplicationContext(), tag, nfcNodeName, "writeerror", Utils.getThrowableMessage(throwable), new ArrayList<>());
    }

    public static void onNfcReadSuccess(@NonNull Context context, @NonNull Tag tag, @NonNull String nfcNodeName, @NonNull ArrayList<String> sRecordsUTF8) {
        // Only this read path passes records; the others send an empty list under "data".
        NfcUtils.sendMessage(context, tag, nfcNodeName, "readerror", "", sRecordsUTF8);
    }

    public static void onNfcReadError(@NonNull Context context, @NonNull Tag tag, @NonNull String nfcNodeName, @NonNull Throwable throwable) {
        NfcUtils.sendMessage(context, tag, nfcNodeName, "readerror", Utils.getThrowableMessage(throwable), new ArrayList<>());
    }

    @TargetApi(10)
    private static void sendMessage(@NonNull Context context, @NonNull Tag tag, @NonNull String nfcNodeName, @NonNull String error, @NonNull String message, @NonNull ArrayList<String> records) {
        // The application context must implement IXoneAndroidApp, or the cast throws
        // ClassCastException. With no current handler the event is dropped silently.
        Handler handler = ((IXoneAndroidApp) context.getApplicationContext()).getCurrentHandler();

        if (handler != null) {
            Message msgKeyboard = handler.obtainMessage();
            // NFC event message code
            msgKeyboard.what = Utils.GENERIC_EXECUTE_NODE;

            Bundle data = new Bundle();
            data.putString("nodename", nfcNodeName);

            // params lists the Bundle keys the receiver reads, in order: the error key, "id", then
            // "data". Each is filled below.
            String[] params = new String[3];
            params[0] = error;
            params[1] = "id";
            params[2] = "data";

            data.putStringArrayList("data", records);
            data.putStringArray("params", params);

            data.putString(error, message);
            // The tag id is sent as hex, the same encoding readDataFromBlock returns when
            // maxBlockSize is 1.
            data.putString("id", NfcUtils.getHexTagId(tag.getId()));

            msgKeyboard.setData(data);
            handler.sendMessage(msgKeyboard);
        }
    }


    /**
     * Logs under the "XOneNFC" tag through Utils.
     */
    public static void DebugLog(CharSequence sMessage) {
        Utils.DebugLog(TAG, sMessage);
    }
}
