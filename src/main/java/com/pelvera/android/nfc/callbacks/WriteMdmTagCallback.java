/*
 * Writes a prepared NDEF message to a discovered NDEF tag and then turns off reader mode on the
 * owning activity. Before writing, it checks that the tag is writable and that the message fits.
 * Any failure, including a device without an enabled NFC adapter, is shown to the user as a toast
 * of the exception's class name and message. No named callback is involved.
 */
package com.pelvera.android.nfc.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WriteMdmTagCallback implements NfcAdapter.ReaderCallback {
    private NdefMessage ndefMessage;
    private Context context;
    private Activity activity;

    public WriteMdmTagCallback(@NonNull final Activity activity, @NonNull final NdefMessage ndefMessage) {
        this.activity = activity;
        // The application context is kept for the toast and the adapter lookup, while the activity
        // itself is what disableReaderMode needs.
        this.context = activity.getApplicationContext();
        this.ndefMessage = ndefMessage;
    }

    /**
     * Callback when a tag is discovered.
     *
     * @param tag The discovered tag.
     */
    @Override
    public void onTagDiscovered(final Tag tag) {
        try {
            final Ndef ndef = Ndef.get(tag);
            ndef.connect();

            if (!ndef.isWritable()) {
                throw new IOException("NFC tag is not writable");
            }

            // getByteArrayLength is the encoded size of the message in bytes; a message larger
            // than getMaxSize is refused before any write.
            if (ndefMessage.getByteArrayLength() > ndef.getMaxSize()) {
                throw new IOException("Not enough space available on NFC tag.");
            }

            ndef.writeNdefMessage(ndefMessage);

            // Reached only after a successful write, so after a failure reader mode stays on and
            // another tag can be presented.
            final NfcAdapter nfcAdapter = getUnsafeNfcAdapter();
            nfcAdapter.disableReaderMode(activity);
        } catch (Exception ex) {
            ex.printStackTrace();

            // The toast reads, for example, "IOException: NFC tag is not writable", or only the
            // class name when the message is empty.
            String sError = ex.getClass().getSimpleName();

            if(!TextUtils.isEmpty(ex.getMessage()))
                sError += ": " + ex.getMessage();

            Utils.showToast(context, sError);
        }
    }

    @NonNull
    private NfcAdapter getUnsafeNfcAdapter() {
        final Context context = this.context.getApplicationContext();
        if (!context.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
            throw new UnsupportedOperationException("WriteMdmTagCallback(): Device does not have an NFC adapter");
        } else {
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter == null) {
                throw new NullPointerException("WriteMdmTagCallback(): Cannot obtain NFC adapter");
            } else if (!nfcAdapter.isEnabled()) {
                throw new IllegalStateException("WriteMdmTagCallback(): NFC adapter must be enabled to use this method");
            } else {
                return nfcAdapter;
            }
        }
    }
}
