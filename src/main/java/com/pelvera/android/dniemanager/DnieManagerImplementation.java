/*
 * Reads an NFC identity card for script code. enableDnieReader stores the script callbacks and
 * read options in one shared instance and puts the activity's NFC adapter into reader mode. For
 * each tag, onTagDiscovered runs readDatagroups, which registers a card provider for the CAN,
 * loads the card keystore and fetches only the requested data groups, keys and certificate chains.
 * Progress, the DnieReadResult and error text go back to Rhino functions through invokeCallback. A
 * wrong PIN reaches onInvalidPassword, which stops reader mode and leaves an exception whose
 * message onTagDiscovered reports instead of the one it caught.
 */
package com.pelvera.android.dniemanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;

import es.gob.jmulticard.jse.provider.DnieKeyStore;
import es.gob.jmulticard.jse.provider.DnieProvider;
import es.gob.jmulticard.jse.provider.MrtdKeyStoreImpl;
import es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager;

import java.security.Key;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Arrays;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

/**
 * Reader-mode callbacks need API 19. The class is itself the ReaderCallback passed to
 * enableReaderMode, so onTagDiscovered runs for each detected tag while reader mode is on.
 */
@TargetApi(19)
public class DnieManagerImplementation implements NfcAdapter.ReaderCallback {
    /**
     * Keystore aliases under which readDatagroups asks for the private key and certificate chain
     * of each certificate.
     */
    private final static String CERT_ALIAS_AUTHENTICATION = "CertAutenticacion";
    private final static String CERT_ALIAS_SIGNATURE = "CertFirmaDigital";
    private Activity activity;
    private Function jsOnDnieRead;
    private Function jsOnDnieReadError;
    private Function jsOnProgressUpdated;
    private String sCanNumber;
    private boolean bReadProfileData;
    private boolean bReadUserImage;
    private boolean bReadSignatureImage;
    private boolean bReadAuthenticationCertificate;
    private boolean bReadSignatureCertificate;
    private String sPin;
    /**
     * Set by onInvalidPassword and cleared by onTagDiscovered once its message has been reported,
     * so a later failure does not reuse it.
     */
    private InvalidDniePasswordException invalidDniePasswordException;
    private IXoneObject selfObject;
    /**
     * One process-wide instance keeps the activity and callbacks between enableDnieReader and the
     * tag callbacks that arrive later.
     */
    @SuppressLint("StaticFieldLeak")
    private static DnieManagerImplementation instance;

    private DnieManagerImplementation()
    {
    }

    /**
     * Lazily creates the shared instance; every caller gets the same object and therefore the same
     * stored state.
     */
    public static DnieManagerImplementation getInstance(){
        if ( instance == null )
            instance = new DnieManagerImplementation();

        return instance;
    }

    /**
     * A null activity gives NullPointerException. From API 17 a destroyed activity gives
     * IllegalStateException; older versions skip that check because isDestroyed is not available
     * there.
     */
    private void doActivityCheck(Activity activity){
        if (activity == null)
            throw new NullPointerException("Error, activity not set yet");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())
            throw new IllegalStateException("Error, activity is destroyed");
    }

    /**
     * Overwrites every stored option and callback, so a second call replaces the first caller's.
     * An empty sPin is only rejected when a certificate flag is set, and that check happens in
     * readDatagroups when a tag arrives, not here.
     */
    @SuppressLint("NewApi")
    public void enableDnieReader(@NonNull Activity activity,
                                 @Nullable IXoneObject self,
                                 @NonNull Function jsOnDnieRead,
                                 @NonNull Function jsOnDnieReadError,
                                 @NonNull Function jsOnProgressUpdated,
                                 @NonNull String sCanNumber,
                                 boolean bReadProfileData,
                                 boolean bReadUserImage,
                                 boolean bReadSignatureImage,
                                 boolean bReadAuthenticationCertificate,
                                 boolean bReadSignatureCertificate,
                                 String sPin){
        // The check runs before anything is stored, so a bad activity leaves the previous state
        // untouched.
        doActivityCheck(activity);
        this.activity = activity;
        selfObject = self;
        this.jsOnDnieRead = jsOnDnieRead;
        this.jsOnDnieReadError = jsOnDnieReadError;
        this.jsOnProgressUpdated = jsOnProgressUpdated;
        this.sCanNumber = sCanNumber;
        this.bReadProfileData = bReadProfileData;
        this.bReadUserImage = bReadUserImage;
        this.bReadSignatureImage = bReadSignatureImage;
        this.bReadAuthenticationCertificate = bReadAuthenticationCertificate;
        this.bReadSignatureCertificate = bReadSignatureCertificate;
        this.sPin = sPin;

        // Passing null for the push message and its callback stops this activity from offering an
        // NDEF push while it reads.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        adapter.setNdefPushMessage(null, getActivity());
        adapter.setNdefPushMessageCallback(null, getActivity());

        // Only NFC-B tags are polled, and the NDEF check is skipped so the card goes straight to
        // onTagDiscovered.
        int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_B
                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

        Bundle bundle = new Bundle();
        // Presence checks every 250 ms decide when the card counts as removed.
        bundle.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

        adapter.enableReaderMode(getActivity(), this, READER_FLAGS, bundle);
    }

    /**
     * Uses the activity stored by enableDnieReader, so enableDnieReader must have been called
     * first; otherwise getActivity returns null and the adapter lookup fails. onInvalidPassword
     * also calls it.
     */
    @SuppressLint("NewApi")
    public void disableDnieReader(){
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        adapter.disableReaderMode(getActivity());
    }

    private Context getApplicationContext(){
        return getActivity().getApplicationContext();
    }

    private Activity getActivity(){
        return activity;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            // Any failure while reading the card, or inside the success callback, lands in the
            // catch below.
            DnieReadResult result = readDatagroups(tag);
            invokeCallback(jsOnDnieRead, result);
        } catch (Exception ex) {
            ex.printStackTrace();
            String sError;
            // The stored wrong-PIN exception's message is preferred to the caught exception's
            // message. The field is then reset so the next tag starts clean.
            if (invalidDniePasswordException != null) {
                sError = Utils.getThrowableMessage(invalidDniePasswordException);
                invalidDniePasswordException = null;
            } else {
                sError = Utils.getThrowableMessage(ex);
            }

            if (jsOnDnieRead == null)
                handleError(ex);
            else {
                // If the error callback itself throws, the original read failure, not the
                // callback's exception, goes to the app's error handler.
                try {
                    invokeCallback(jsOnDnieReadError, sError);
                } catch (Exception exHandler){
                    handleError(ex);
                }
            }
        }
    }

    private DnieReadResult readDatagroups(Tag tag) throws Exception {
        // Progress 0 is reported before the inputs are validated, so the script sees a start even
        // when the CAN or PIN check then throws.
        onProgressUpdated("Reading keystore...", 0);
        if ( TextUtils.isEmpty(sCanNumber) )
            throw new NullPointerException("CAN number cannot be null");

        if ( ( bReadAuthenticationCertificate || bReadSignatureCertificate) && TextUtils.isEmpty(sPin) )
            throw new NullPointerException("PIN code cannot be null when reading user certificates");


        // The property is set for the whole process before the provider is built, and it stays set
        // afterwards.
        System.setProperty("es.gob.jmulticard.fastmode", "true");
        DnieProvider dnieProvider = new DnieProvider();
        dnieProvider.setProviderTag(tag);

        // Left-pads the CAN with zeros to six characters: "1234" becomes "001234", while "123456"
        // or anything longer passes unchanged. The field itself is updated, so the padded value is
        // kept for later tags.
        while (sCanNumber.length() < 6)
            sCanNumber = "0" + sCanNumber;

        dnieProvider.setProviderCan(sCanNumber);
        // Position 1 makes this provider the most preferred JCA provider for the lookups that
        // follow.
        Security.insertProviderAt(dnieProvider, 1);

        MrtdKeyStoreImpl mrtdKsiDatagroups = new MrtdKeyStoreImpl();
        DnieKeyStore dnieKeyStore = new DnieKeyStore(mrtdKsiDatagroups, dnieProvider, "MRTD");
        // Loading with no stream and no password makes the keystore reach the card through the
        // provider set up above; every data-group and key read below depends on this step.
        dnieKeyStore.load(null, null);

        // A group is read only when its flag is set and the card lists it; otherwise the variable
        // stays null and DnieReadResult treats it as absent. Each step reports a fixed percentage,
        // so skipped steps leave gaps: with only the user image requested, the script sees 0, 20
        // and 100.
        DG1_Dnie dg1 = null;
        if (bReadProfileData && isDatagroupAvailable(dnieKeyStore, 1)) {
            onProgressUpdated("Reading user data...", 10);
            dg1 = dnieKeyStore.getDatagroup1();
        }

        DG2 dg2 = null;
        if (bReadUserImage && isDatagroupAvailable(dnieKeyStore, 2)) {
            onProgressUpdated("Reading user image...", 20);
            dg2 = dnieKeyStore.getDatagroup2();
        }

        DG7 dg7 = null;
        if (bReadSignatureImage && isDatagroupAvailable(dnieKeyStore, 7)) {
            onProgressUpdated("Reading user signature...", 30);
            dg7 = dnieKeyStore.getDatagroup7();
        }

        DG11 dg11 = null;
        // DG11 shares the profile-data flag with DG1.
        if (bReadProfileData && isDatagroupAvailable(dnieKeyStore, 11)){
            onProgressUpdated("Reading secondary user data...", 40);
            dg11 = dnieKeyStore.getDatagroup11();
        }

        java.security.Key keyAuth = null;
        Certificate[] certAuthChain = null;
        java.security.Key keySign = null;
        Certificate[] certSignChain = null;

        if ( (bReadAuthenticationCertificate || bReadSignatureCertificate) ) {
            // A PIN handler holding this manager and sPin is installed for the card library before
            // any key or certificate chain is requested.
            DNIeDialogManager.setDialogUIHandler(new PasswordHandler(this, sPin));

            if (bReadAuthenticationCertificate){
                onProgressUpdated("Reading authentication certificates...", 50);
                keyAuth = dnieKeyStore.getKey(CERT_ALIAS_AUTHENTICATION, null);
                certAuthChain = dnieKeyStore.getCertificateChain(CERT_ALIAS_AUTHENTICATION);
            }

            if (bReadSignatureCertificate){
                onProgressUpdated("Reading signature certificates...", 70);
                keySign = dnieKeyStore.getKey(CERT_ALIAS_SIGNATURE, null);
                certSignChain = dnieKeyStore.getCertificateChain(CERT_ALIAS_SIGNATURE);
            }
        }
        onProgressUpdated("Finished", 100);
        return new DnieReadResult(dg1, dg2, dg7, dg11, keyAuth, certAuthChain, keySign, certSignChain);
    }

    /**
     * Sorts the tag list from getEFCOM in place, because binarySearch needs sorted input, and then
     * searches for the fixed byte that belongs to the requested group. binarySearch returns a
     * negative index when the byte is absent. Any index other than 1, 2, 7 or 11 throws
     * IllegalArgumentException.
     */
    private boolean isDatagroupAvailable(DnieKeyStore dnieKeyStore, int datagroupIndex){
        if ( dnieKeyStore == null )
            throw new IllegalStateException("DNIe keystore not initialized yet");

        byte[] btaBbddDatagrams = dnieKeyStore.getEFCOM().getTagList();
        Arrays.sort(btaBbddDatagrams);

        int idx;
        switch (datagroupIndex){
            case 1:
                idx = Arrays.binarySearch(btaBbddDatagrams, (byte) 0x61);
                break;
            case 2:
                idx = Arrays.binarySearch(btaBbddDatagrams, (byte) 0x75);
                break;
            case 7:
                idx = Arrays.binarySearch(btaBbddDatagrams, (byte) 0x67);
                break;
            case 11:
                idx = Arrays.binarySearch(btaBbddDatagrams, (byte) 0x6B);
                break;
            default: throw new IllegalArgumentException("Unknown datagram index " + datagroupIndex);
        }

        return idx < 0 ? false : true;
    }

    /**
     * Progress reporting is optional; without a progress function the step is skipped silently.
     */
    private void onProgressUpdated(String sTitle, int iPercent){
        if ( jsOnProgressUpdated == null )
            return;

        invokeCallback(jsOnProgressUpdated, sTitle, iPercent);
    }

    /**
     * Clears the dialog handler and stops reader mode before throwing, so no more tags are read
     * until enableDnieReader is called again. The stored exception lets onTagDiscovered report
     * this message.
     */
    public void onInvalidPassword(){
        DNIeDialogManager.setDialogUIHandler(null);
        disableDnieReader();
        invalidDniePasswordException = new InvalidDniePasswordException("Invalid PIN, DNIe reader disabled");
        throw invalidDniePasswordException;
    }

    /**
     * Passes the error to the app's last edit view when there is one; otherwise nothing more
     * happens here.
     */
    private void handleError(Throwable th){
        IXoneActivity ixoneActivity = (IXoneActivity) getApp().getLastEditView();
        if ( ixoneActivity != null )
            ixoneActivity.handleError(th);
    }

    private IXoneAndroidApp getApp(){
        return (IXoneAndroidApp) getApplicationContext();
    }

    /**
     * Without a global scope the function simply runs. With one, the global self is set to the
     * stored object for the call and restored in finally, so other script code sees its previous
     * self even when the callback throws.
     */
    private void invokeCallback(@NonNull Function fCallback, @NonNull Object... params){
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if ( globalScope == null )
            XOneJavascript.run(fCallback, params);
        else {
            Object prevSelf = ScriptableObject.getProperty(globalScope, "self");
            ScriptableObject.putProperty(globalScope, "self", selfObject);
            try {
                XOneJavascript.run(fCallback, params);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", prevSelf);
            }
        }
    }
}
