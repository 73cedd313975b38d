package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptBiometricsTest {

    /**
     * onFailure reports the error code and the message, as in "failure 12 No hardware".
     */
    private static final String LISTEN = "var out = {};"
            + "biometricsManager.setCallback({onSuccess: function() { out.result = 'success'; },"
            + " onFailure: function(c, e) { out.result = 'failure ' + c + ' ' + e; }}).listen({title: 'Sign in'});"
            + "out;";

    private static String await(Object out) throws InterruptedException {
        ScriptableObject o = (ScriptableObject) out;
        for (int i = 0; i < 200 && !o.has("result", o); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return String.valueOf(ScriptableObject.getProperty(o, "result"));
    }

    @Test
    public void biometricSuccessAndFailureReachTheCallbacks() throws Exception {
        TestApp.load();
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class).setup().get();
        xoneApp.get().setLastEditView(activity);

        Object out = run(LISTEN);
        // Idling lets the prompt show before the shadow acts on the current session.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("success", await(out));

        out = run(LISTEN);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "No hardware");
        // 12 is the value of BIOMETRIC_ERROR_NO_HARDWARE.
        assertEquals("failure 12 No hardware", await(out));
    }

    /** The device's AndroidKeyStore, which Robolectric lacks: an empty PKCS12 store and plain EC keys. */
    private static Provider androidKeyStore() throws Exception {
        // A real EC generator on secp256r1. The spec-taking initialize below ignores its argument,
        // so any parameter spec the caller passes is accepted.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        // The JVM's PKCS12 service, so the "AndroidKeyStore" store loads as an empty PKCS12 store.
        Provider.Service pkcs12 = KeyStore.getInstance("PKCS12").getProvider().getService("KeyStore", "PKCS12");
        return new Provider("AndroidKeyStore", "1", "") {{
            putService(new Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
                @Override
                public Object newInstance(Object o) throws NoSuchAlgorithmException {
                    return pkcs12.newInstance(o);
                }
            });
            putService(new Service(this, "KeyPairGenerator", "EC", "", null, null) {
                @Override
                public Object newInstance(Object o) {
                    return new KeyPairGeneratorSpi() {
                        public void initialize(int nSize, SecureRandom random) { }
                        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) { }
                        public KeyPair generateKeyPair() { return ec.generateKeyPair(); }
                    };
                }
            });
        }};
    }

    @Test
    public void fingerprintSuccessAndFailureReachTheCallbacks() throws Exception {
        TestApp.load();
        Context context = xoneApp.get();
        ShadowFingerprintManager fm = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        String sListen = "var out = {}; fingerprintManager.setCallback({onSuccess: function(r) { out.result = 'success ' + r.getPublicKeyAlgorithm(); },"
                + " onFailure: function() { out.result = 'failure'; }}).listen(); out;";
        // The checks fail in this order: first the lock screen, then enrolment. Each condition is
        // fixed before the next one is checked.
        assertTrue(failure(sListen).contains("Secure lock screen hasn't set up"));
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        assertTrue(failure(sListen).contains("No fingerprints have been enrolled"));
        fm.setDefaultFingerprints(1);
        // Added only after the failure checks, and removed in finally so later tests see the JVM's
        // usual providers.
        Security.addProvider(androidKeyStore());
        try {
            Object out = run(sListen);
            fm.authenticationSucceeds();
            // EC is the algorithm of the key pair made by the generator above.
            assertEquals("success EC", await(out));
            out = run(sListen);
            fm.authenticationFails();
            assertEquals("failure", await(out));
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }

    /**
     * Returns only the top exception's message, or "no error" when the script runs through.
     */
    private static String failure(String sScript) {
        try {
            run(sScript);
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
        return "no error";
    }
}
