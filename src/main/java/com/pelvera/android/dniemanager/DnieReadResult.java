/*
 * Holds what one card read produced and exposes it to Rhino script. Because it is a BaseFunction,
 * it gets one script property per @ScriptAllowed method, and each property forwards its arguments
 * to that Java method through RuntimeObjectTools. Data groups are kept as given and may be null;
 * keys and certificate chains are always wrapped in ScriptObjectWrapper, even when the wrapped
 * value is null. Profile getters read DG1 or DG11, the image getters write decoded images to PNG
 * files, and validateCertificates checks the signature chain against the device's CA store.
 */
package com.pelvera.android.dniemanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.dniemanager.jpeg2000.J2kStreamDecoder;
import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

@ScriptAllowed
public class DnieReadResult extends BaseFunction {
    /**
     * Collected once by reflection when the class loads; addJavascriptFunctions reuses this list
     * for every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            DnieReadResult.class, ScriptAllowed.class);

    private final DG1_Dnie profileData1;
    private final DG2 userImage;
    private final DG7 signatureImage;
    private final DG11 profileData2;
    private final ScriptObjectWrapper<Key> authenticationKey;
    private final ScriptObjectWrapper<Certificate[]> authenticationCertificateChain;

    private final ScriptObjectWrapper<Key> signatureKey;
    private final ScriptObjectWrapper<Certificate[]> signatureCertificateChain;
    /**
     * Resolved once in the constructor from whichever profile group was read.
     */
    private final String sDocumentNumber;

    public DnieReadResult(DG1_Dnie dg1,
                          DG2 dg2,
                          DG7 dg7,
                          DG11 dg11,
                          java.security.Key keyAuth,
                          Certificate[] certChainAuth,
                          java.security.Key keySign,
                          Certificate[] certChainSign){
        profileData1 = dg1;
        userImage = dg2;
        signatureImage = dg7;
        profileData2 = dg11;
        authenticationKey = new ScriptObjectWrapper<>(keyAuth);
        authenticationCertificateChain = new ScriptObjectWrapper<>(certChainAuth);
        signatureKey = new ScriptObjectWrapper<>(keySign);
        signatureCertificateChain = new ScriptObjectWrapper<>(certChainSign);

        // DG11's personal number is preferred. Without DG11 the DG1 document number is used, and
        // with neither group the number is null.
        if (profileData2 != null)
            sDocumentNumber = profileData2.getPersonalNumber();
        else if (profileData1 != null)
            sDocumentNumber = profileData1.getDocNumber();
        else sDocumentNumber = null;

        addJavascriptFunctions();
    }

    /**
     * Each listed method becomes a property with the exact Java name, for example getName. Calling
     * that property passes this result, the Method and the raw script arguments to invokeJsMethod.
     * An empty list adds nothing.
     */
    private void addJavascriptFunctions(){
        if ( lstScriptAllowedMethods.size() <= 0  )
            return;

        for ( final Method m : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, m.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(DnieReadResult.this, m, args);
                }
            });
        }
    }

    @ScriptAllowed
    public String getDniNumber(){
        return sDocumentNumber;
    }

    /**
     * DG1 getters need profileData1, which is null when profile data was not requested or the card
     * did not list the group; calling them then throws NullPointerException.
     */
    @ScriptAllowed
    public String getDocumentType(){
        return profileData1.getDocType();
    }

    @ScriptAllowed
    public String getName(){
        return profileData1.getName();
    }

    @ScriptAllowed
    public String getSurname(){
        return profileData1.getSurname();
    }

    @ScriptAllowed
    public String getDateOfBirth(){
        return profileData1.getDateOfBirth();
    }

    @ScriptAllowed
    public String getDateOfExpiry(){
        return profileData1.getDateOfExpiry();
    }

    @ScriptAllowed
    public String getNationality(){
        return profileData1.getNationality();
    }

    @ScriptAllowed
    public String getIssuer(){
        return profileData1.getIssuer();
    }

    @ScriptAllowed
    public String getOptionalData(){
        return profileData1.getOptData();
    }

    @ScriptAllowed
    public String getSex(){
        return profileData1.getSex();
    }

    /**
     * The same rule applies to DG11: these getters need profileData2 to be present.
     */
    @ScriptAllowed
    public String getBirthPlace(){
        return profileData2.getBirthPlace();
    }

    @ScriptAllowed
    public String getAddress(){
        // Only the address entry at index 0 is returned.
        return profileData2.getAddress(0);
    }

    @ScriptAllowed
    public String getCustodyInfo(){
        return profileData2.getCustodyInfo();
    }

    @ScriptAllowed
    public String getIcaoName(){
        return profileData2.getIcaoName();
    }

    @ScriptAllowed
    public String getOtherInfo(){
        return profileData2.getOtherInfo();
    }

    @ScriptAllowed
    public String getProfession(){
        return profileData2.getProfession();
    }

    @ScriptAllowed
    public String getPhone(){
        return profileData2.getPhone();
    }

    @ScriptAllowed
    public String getTitle(){
        return profileData2.getTitle();
    }

    @ScriptAllowed
    public String getSummary(){
        return profileData2.getSummary();
    }

    /**
     * Writes DG2 as a PNG at the single path argument and returns its absolute path. It returns
     * null without touching the path when no image was read, and null when the image cannot be
     * decoded or written.
     */
    @ScriptAllowed
    public String getUserImage(Object... oParams){
        final String fmtMethodName= "SetUserImage";
        // Exactly one non-null argument is required. These checks run before the no-image case, so
        // a missing argument fails even when no image was read.
        Utils.CheckNullParameters(fmtMethodName, oParams);
        Utils.CheckIncorrectParamCount(fmtMethodName, oParams, 1);
        String sTargetPath = StringUtils.SafeToString(oParams[0], null);

        // When no image was read, null is returned before the path is checked, so an empty path is
        // only an error when there is something to write.
        if (userImage == null)
            return null;

        if (TextUtils.isEmpty(sTargetPath))
            throw new IllegalArgumentException(fmtMethodName + "(): Target image path not set");

        InputStream is = null;
        FileOutputStream fos = null;
        File fOutput = new File(sTargetPath);
        byte[] raw = userImage.getImageBytes();

        // The stored bytes are decoded by J2kStreamDecoder into a Bitmap and written as PNG; PNG
        // is lossless, so the quality value 100 has no effect.
        try {
            is = new ByteArrayInputStream(raw);
            // Opening the stream creates or truncates the target file before decoding starts.
            fos = new FileOutputStream(fOutput);
            // Decoding or write failures are printed and null is returned; the file may then be
            // empty or partial.
            if (!J2kStreamDecoder.decode(is).compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new IOException(fmtMethodName + "(): Cannot write image");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            // Both streams are closed whether or not the write succeeded.
            Utils.closeSafely(is, fos);
        }

        // The path is made absolute, so a relative target is returned resolved against the
        // process's working directory.
        return fOutput.getAbsolutePath();
    }


    /**
     * Works like getUserImage but for the DG7 signature image, with the same argument checks and
     * the same null returns.
     */
    @ScriptAllowed
    public String getSignatureImage(Object... oParams){
        final String fmtMethodName= "GetSignatureImage";
        Utils.CheckNullParameters(fmtMethodName, oParams);
        Utils.CheckIncorrectParamCount(fmtMethodName, oParams, 1);
        String sTargetPath = StringUtils.SafeToString(oParams[0], null);

        if (signatureImage == null)
            return null;

        if (TextUtils.isEmpty(sTargetPath))
            throw new IllegalArgumentException(fmtMethodName + "(): Target image path not set");

        InputStream is = null;
        FileOutputStream fos = null;
        File fOutput = new File(sTargetPath);
        byte[] raw = signatureImage.getImageBytes();

        try {
            is = new ByteArrayInputStream(raw);
            fos = new FileOutputStream(fOutput);
            // Same handling as the user image: a failure returns null.
            if (!J2kStreamDecoder.decode(is).compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new IOException(fmtMethodName + "(): Cannot write image");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            Utils.closeSafely(is, fos);
        }

        return fOutput.getAbsolutePath();
    }

    /**
     * The wrappers themselves are never null, but the object inside is null when the matching
     * certificate flag was off.
     */
    @ScriptAllowed
    public ScriptObjectWrapper<Key> getAuthenticationKey(){
        return authenticationKey;
    }

    @ScriptAllowed
    public ScriptObjectWrapper<Key> getSignatureKey(){
        return signatureKey;
    }

    @ScriptAllowed
    public ScriptObjectWrapper<Certificate[]> getAuthenticationCertificateChain(){
        return authenticationCertificateChain;
    }

    @ScriptAllowed
    public ScriptObjectWrapper<Certificate[]> getSignatureCertificateChain(){
        return signatureCertificateChain;
    }

    /**
     * Validates only the signature chain and returns null when it passes. A failing chain throws
     * CertPathValidatorException, and below API 24 the call throws UnsupportedOperationException
     * because PKIXRevocationChecker requires that level.
     */
    @ScriptAllowed
    @TargetApi(24)
    public Object validateCertificates()
            throws InvalidAlgorithmParameterException, KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, CertPathValidatorException {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("ValidateCertificates(): Method not implemented on Android versions below Nougat");


        // The chain keeps the order in which it came from the card and is used as the certificate
        // path in that order.
        Certificate[] certChain = signatureCertificateChain.getObject();

        List<Certificate> certificateList = Arrays.asList(certChain);
        CertPath cp = CertificateFactory.getInstance("X.509").generateCertPath(certificateList);
        String alias;
        Certificate ca;

        CertPathValidator cpv = CertPathValidator.getInstance("PKIX");

        // Loaded with no stream and no password, AndroidCAStore lists the device's system and
        // user-installed CA certificates.
        KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
        androidCAStore.load(null, null);

        // The validator's default revocation checker is added to the parameters, so revocation is
        // checked as part of validation.
        PKIXRevocationChecker rc = (PKIXRevocationChecker) cpv.getRevocationChecker();

        Set<TrustAnchor> trustAnchors = new HashSet<>();
        Enumeration<String> aliases = androidCAStore.aliases();
        // Only certificate entries that hold an X509Certificate become trust anchors, with no name
        // constraints; all other entries are skipped.
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            if ( !androidCAStore.isCertificateEntry(alias))
                continue;

            ca = androidCAStore.getCertificate(alias);
            if ( ca instanceof X509Certificate)
                trustAnchors.add(new TrustAnchor((X509Certificate)ca, null));
        }

        // PKIXParameters throws InvalidAlgorithmParameterException when the trust anchor set is
        // empty.
        PKIXParameters params =
                new PKIXParameters(trustAnchors);
        params.addCertPathChecker(rc);

        cpv.validate(cp, params);
        return null;
    }
}
