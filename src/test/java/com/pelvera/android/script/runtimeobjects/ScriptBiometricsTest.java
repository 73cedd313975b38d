package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptBiometricsTest {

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
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("success", await(out));

        out = run(LISTEN);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, "No hardware");
        assertEquals("failure 12 No hardware", await(out));
    }
}
