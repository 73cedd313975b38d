/*
 * Exposes an elliptic-curve key pair to Rhino scripts: the public key as Base64 text, the private
 * key as a wrapped object, SHA256withECDSA signing of Base64 data or files, and verification of
 * Base64 data or files against a public key that the script passes in. The constructor keeps the
 * application context and both keys, then registers each @ScriptAllowed method as a script
 * property that forwards to RuntimeObjectTools.invokeJsMethod on this instance. Calling the object
 * itself as a function returns a fresh instance holding the same key objects. File paths are
 * resolved through Utils.getFile, using the application's name and execution path. The
 * verification methods either return true or throw.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.objects.ScriptObjectWrapper;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticationResult extends BaseFunction
{
    /**
     * The reflective scan runs once, when the class loads, and every instance reuses the list to
     * register its script properties.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(FingerprintAuthenticationResult.class, ScriptAllowed.class);

    /**
     * Holds the application context taken in the constructor; getApp casts it, so the file-based
     * methods need the application object to implement IXoneAndroidApp.
     */
    private final Context appContext;
    private final PublicKey publicKey;
    private final PrivateKey privateKey;
    /**
     * Script arguments are ignored, and the new instance shares this instance's key objects rather
     * than making new keys.
     */
    @Override
    public Object call(org.mozilla.javascript.Context ctx, Scriptable s, Scriptable thisObj, Object[] args) {
        return new FingerprintAuthenticationResult(appContext, publicKey, privateKey);
    }

    public FingerprintAuthenticationResult(@NonNull Context context, @NonNull PublicKey publicKey, @NonNull PrivateKey privateKey) {
        this.appContext = context.getApplicationContext();
        this.publicKey = publicKey;
        this.privateKey = privateKey;

        // Registration runs for each instance because the properties are put on that instance, not
        // on a shared prototype.
        addJavascriptFunctions();
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        // A ClassCastException here means the application class does not implement
        // IXoneAndroidApp; only the file methods reach this cast.
        return (IXoneAndroidApp)appContext;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Each annotated method becomes a property named after its Java name, for example
        // "verify", and its function captures that Method and passes the script's arguments to
        // this instance.
        for (final Method method : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call (org.mozilla.javascript.Context ctx, Scriptable s, Scriptable thisObj, Object[] args)
                {
                    return RuntimeObjectTools.invokeJsMethod (FingerprintAuthenticationResult.this, method, args);
                }
            });
    }

    @ScriptAllowed
    public String getPublicKeyFormat() {
        return publicKey.getFormat();
    }

    @ScriptAllowed
    public String getPublicKeyAlgorithm() {
        return publicKey.getAlgorithm();
    }

    @ScriptAllowed
    public String getPublicKey(){
        // The encoded bytes are in the format that getPublicKeyFormat reports; NO_WRAP gives a
        // single line, which is the form verify and verifyFile decode with the same flag.
        return new String(Base64.encode(publicKey.getEncoded(), Base64.NO_WRAP));
    }

    @ScriptAllowed
    public ScriptObjectWrapper getPrivateKey(){
        // The private key goes to scripts only as a wrapped object; its key bytes are never
        // encoded to text here.
        return new ScriptObjectWrapper<>(privateKey);
    }

    /**
     * Expects three arguments: a Base64 public key, a Base64 signature and the Base64 data that
     * was signed. A mismatch throws SignatureException instead of returning false, so a script
     * sees either true or an exception.
     */
    @ScriptAllowed
    public boolean verify(Object...arguments)
            throws Exception
    {
        Utils.CheckNullParameters ("Verify", arguments);
        Utils.CheckIncorrectParamCount ("Verify", arguments, 3);

        final String publicKeyParam = StringUtils.SafeToString(arguments[0]);
        final String signedDataParam = StringUtils.SafeToString(arguments[1]);
        final String unsignedDataParam = StringUtils.SafeToString(arguments[2]);

        if (TextUtils.isEmpty(publicKeyParam))
            throw new IllegalArgumentException("Verify" + "(): Empty public key parameter");

        if (TextUtils.isEmpty(signedDataParam))
            throw new IllegalArgumentException("Verify" + "(): Empty signed data parameter");

        if (TextUtils.isEmpty(unsignedDataParam))
            throw new IllegalArgumentException("Verify" + "(): Empty unsigned data parameter");

        // Android's Base64.decode throws IllegalArgumentException on malformed input, so bad text
        // fails here, before any key is built.
        byte[] publicKeyBytes = Base64.decode(publicKeyParam, Base64.NO_WRAP);
        byte[] signatureData = Base64.decode(signedDataParam, Base64.NO_WRAP);
        byte[] unsignedData = Base64.decode(unsignedDataParam, Base64.NO_WRAP);

        // Uses the key from the first argument, not this instance's publicKey field; its bytes
        // must be an X.509-encoded EC key, such as the string getPublicKey returns.
        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));

        // Must be the same algorithm that signWithPrivateKey and signFileWithPrivateKey use, or
        // valid signatures will not match.
        final Signature signature = Signature.getInstance("SHA256withECDSA");

        // initVerify has to come before update, because update on an uninitialized Signature
        // throws SignatureException.
        signature.initVerify(publicKey);
        signature.update(unsignedData);

        final boolean verificationResult = signature.verify(signatureData);

        if (!verificationResult)
            throw new SignatureException("Verify" + "(): Signature verification failed");

        return true;
    }

    /**
     * Like verify, but the second and third arguments are file paths. The signature file must hold
     * raw signature bytes, as signFileWithPrivateKey writes them, not Base64 text; only the public
     * key is Base64.
     */
    @ScriptAllowed
    public boolean verifyFile(Object...arguments)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException
    {
        Utils.CheckNullParameters ("VerifyFile", arguments);
        Utils.CheckIncorrectParamCount ("VerifyFile", arguments, 3);

        final String publicKeyParam = StringUtils.SafeToString(arguments[0]);
        final String signedFileParam = StringUtils.SafeToString(arguments[1]);
        final String unsignedFileParam = StringUtils.SafeToString(arguments[2]);

        if (TextUtils.isEmpty(publicKeyParam))
            throw new IllegalArgumentException("VerifyFile" + "(): Empty public key parameter");

        if (TextUtils.isEmpty(signedFileParam))
            throw new IllegalArgumentException("VerifyFile" + "(): Empty signed file path parameter");

        if (TextUtils.isEmpty(unsignedFileParam))
            throw new IllegalArgumentException("VerifyFile" + "(): Empty unsigned file path parameter");

        final IXoneAndroidApp app = getApp();

        // A missing path and a path that is a directory raise different exceptions, so a script
        // can tell the two cases apart.
        File fSignedFile = Utils.getFile(app.getAppName(), app.getExecutionPath(),signedFileParam, false, 1);
        if (!fSignedFile.exists()) {
            throw new FileNotFoundException("Error, file " + fSignedFile.getAbsolutePath() + " not found");
        }
        else if (!fSignedFile.isFile()) {
            throw new IOException("Error, path " + fSignedFile.getAbsolutePath() + " is not a file");
        }

        File fUnsignedFile = Utils.getFile(app.getAppName(), app.getExecutionPath(),unsignedFileParam, false, 1);
        if (!fUnsignedFile.exists()) {
            throw new FileNotFoundException("Error, file " + fUnsignedFile.getAbsolutePath() + " not found");
        }
        else if (!fUnsignedFile.isFile()) {
            throw new IOException("Error, path " + fUnsignedFile.getAbsolutePath() + " is not a file");
        }

        byte[] publicKeyBytes = Base64.decode(publicKeyParam, Base64.NO_WRAP);
        // Both files are read whole into memory before verification starts.
        byte[] signatureData = Utils.readFileToByteArray(fSignedFile);
        byte[] unsignedData = Utils.readFileToByteArray(fUnsignedFile);

        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));

        final Signature signature = Signature.getInstance("SHA256withECDSA");

        signature.initVerify(publicKey);
        signature.update(unsignedData);

        final boolean verificationResult = signature.verify(signatureData);

        if (!verificationResult)
            throw new SignatureException("VerifyFile" + "(): File signature verification failed");

        return true;
    }

    /**
     * Takes one Base64 argument, signs the decoded bytes and returns the signature as single-line
     * Base64, which verify accepts as its second argument when the same bytes are given as its
     * third.
     */
    @ScriptAllowed
    public String signWithPrivateKey(Object...arguments) throws Exception {
        Utils.CheckNullParameters ("SignWithPrivateKey", arguments);
        Utils.CheckIncorrectParamCount ("SignWithPrivateKey", arguments, 1);

        final String dataParam = StringUtils.SafeToString(arguments[0]);

        if (TextUtils.isEmpty(dataParam))
            throw new IllegalArgumentException("SignWithPrivateKey" + "(): Empty data parameter");

        byte[] bytesToSign = Base64.decode(dataParam, Base64.NO_WRAP);

        final Signature signature = Signature.getInstance("SHA256withECDSA");

        signature.initSign(privateKey);
        signature.update(bytesToSign);

        byte[] signatureBytes = signature.sign();

        return new String(Base64.encode(signatureBytes,Base64.NO_WRAP));
    }

    /**
     * The first argument is the file to sign and the second is the destination; the raw file bytes
     * are signed and the raw signature bytes are written to the destination.
     */
    @ScriptAllowed
    public String signFileWithPrivateKey(Object...arguments) throws Exception {
        Utils.CheckNullParameters ("SignFileWithPrivateKey", arguments);
        Utils.CheckIncorrectParamCount ("SignFileWithPrivateKey", arguments, 2);

        final String fileParam = StringUtils.SafeToString(arguments[0]);
        final String signedFileParam = StringUtils.SafeToString(arguments[1]);

        if (TextUtils.isEmpty(fileParam))
            throw new IllegalArgumentException("SignFileWithPrivateKey" + "(): Empty file path parameter");

        final IXoneAndroidApp app = getApp();

        File fFile = Utils.getFile(app.getAppName(), app.getExecutionPath(),fileParam, false, 1);
        if (!fFile.exists()) {
            throw new FileNotFoundException("Error, file " + fFile.getAbsolutePath() + " not found");
        }
        else if (!fFile.isFile()) {
            throw new IOException("Error, path " + fFile.getAbsolutePath() + " is not a file");
        }

        // The destination is not checked for existence, because it is created or overwritten
        // below.
        File fSignedFile = Utils.getFile(app.getAppName(), app.getExecutionPath(),signedFileParam, false, 1);

        byte[] bytesToSign = Utils.readFileToByteArray(fFile);

        final Signature signature = Signature.getInstance("SHA256withECDSA");

        signature.initSign(privateKey);
        signature.update(bytesToSign);

        byte[] signatureBytes = signature.sign();

        // The stream opens only after sign() succeeds, so a signing failure leaves an existing
        // destination file untouched; append is false, so any earlier content is replaced.
        FileOutputStream fos =  new FileOutputStream(fSignedFile,false);
        try
        {
            fos.write(signatureBytes);
        }
        finally
        {
            // The finally block closes the stream even when write throws.
            Utils.closeSafely(fos);
        }

        // The signature is delivered through the destination file, so the return value carries
        // nothing.
        return "";
    }
}
