package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.directPayment.DirectPaymentActivity;
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import xone.runtime.core.TestApp;

/**
 * The scripts' paymentManager as XOneJavascript reserves it, over the stand-ins of the gateway
 * client (declined) and of Google Pay (not ready unless the test sets a payment).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /**
     * Each callback writes out.result with its own prefix, 'paid ' or 'error ', so the test can
     * tell which one fired. The scripts end with `out;` so run returns the object that the
     * callbacks fill later.
     */
    private static final String CALLBACKS = "onResult: function(r) { out.result = 'paid ' + JSON.stringify(r); },"
            + " onError: function(e) { out.result = 'error ' + JSON.stringify(e); }";
    private static final String LORLAVAN_PAYMENT = "var out = {}; var p = paymentManager.getProvider('LorlaVan');"
            + "p.setupProvider({appLicense: 'merchant-key', appEnvironment: 'test', appFuc: '999008881', appTerminal: '1', appCurrency: '978'});"
            + "p.payment({orderNumber: '0001', referencId: 'REF1', productDescription: 'Socks', amount: '12.50', " + CALLBACKS + "}); out;";
    private static final String GOOGLE_PAY = "var out = {}; var p = paymentManager.getProvider('GooglePay');"
            + "p.setupProvider({appEnvironment: 'test', appCurrency: 'EUR'});"
            + "p.payment({amount: '12.50', productDescription: 'Socks', " + CALLBACKS + "}); out;";

    private EditViewHyper activity;

    @Before
    public void setUp() throws Exception {
        TestApp.load();
        activity = Robolectric.buildActivity(EditViewHyper.class).setup().get();
        // The Google Pay test later delivers its activity result to this activity through
        // onActivityResult.
        xoneApp.get().setLastEditView(activity);
    }

    @After
    public void tearDown() {
        // The test payment data is static, so it is reset here. Otherwise one test's payment would
        // make Google Pay ready in the next test.
        PaymentsClient.setTestPaymentData(null);
    }

    @Test
    public void lorlaVanPaymentDeclinedReachesOnError() throws Exception {
        Object out = run(LORLAVAN_PAYMENT);

        // The payment is started from the application context, so the started intent is read
        // there. Building the activity from that intent is what produces the declined result.
        Intent intent = shadowOf(xoneApp.get()).getNextStartedActivity();
        assertEquals(WebViewPaymentActivity.class.getName(), intent.getComponent().getClassName());
        WebViewPaymentActivity payment = Robolectric.buildActivity(WebViewPaymentActivity.class, intent).setup().get();

        String sResult = await(out);
        assertTrue(sResult, sResult.startsWith("error "));
        assertTrue(sResult, sResult.contains("\"internalCode\":\"9999\""));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void lorlaVanDirectFormDeclinesTypedCardAndBackCancels() throws Exception {
        Object out = run(LORLAVAN_PAYMENT);

        // The card the test types, key by key
        DirectPaymentActivity form = Robolectric.buildActivity(DirectPaymentActivity.class).setup().get();
        TextInputLayout card = form.findViewById(R.id.it_cardNumber);
        // Appending one character at a time fires the field's text watchers on each key, as typing
        // would. "4111111111111111" shows as four groups of four joined by dashes, and "1299"
        // shows as "12/99".
        type(card, "4111111111111111");
        type((TextInputLayout) form.findViewById(R.id.it_expiryDate), "1299");
        type((TextInputLayout) form.findViewById(R.id.it_cvv), "123");
        assertEquals("4111-1111-1111-1111", card.getEditText().getText().toString());
        assertEquals("12/99", ((TextInputLayout) form.findViewById(R.id.it_expiryDate)).getEditText().getText().toString());
        form.findViewById(R.id.btn_accept).performClick();
        String sResult = await(out);
        assertTrue(sResult, sResult.contains("\"internalCode\":\"9999\""));
        assertTrue(form.isFinishing());

        // A payment the user cancels with the back button
        ScriptableObject.deleteProperty((ScriptableObject) out, "result");
        // result was deleted just above, so await waits for the cancel rather than returning the
        // decline.
        form = Robolectric.buildActivity(DirectPaymentActivity.class).setup().get();
        form.findViewById(R.id.ic_backButton).performClick();
        sResult = await(out);
        assertTrue(sResult, sResult.contains("\"errorCode\":\"Operación cancelada\""));
        assertTrue(form.isFinishing());
    }

    private static void type(TextInputLayout layout, String sKeys) {
        for (char c : sKeys.toCharArray())
            layout.getEditText().append(String.valueOf(c));
    }

    @Test
    public void googlePayNotReadyToPay() throws Exception {
        // Without test payment data the client is not ready. The failure comes out as an exception
        // from the script, not through onError.
        Throwable e = runOffMainThread(GOOGLE_PAY);
        assertNotNull(e);
        assertTrue(messages(e), messages(e).contains("Not ready to pay"));
    }

    @Test
    public void googlePayTestPaymentGoesThroughAndCancelReachesOnError() throws Exception {
        PaymentsClient.setTestPaymentData("{\"apiVersion\":2,\"paymentMethodData\":{\"description\":\"Visa 1111\"}}");
        AtomicReference<Object> out = new AtomicReference<Object>();
        // null means the script itself threw nothing. The payment result arrives later through the
        // callbacks.
        assertEquals(null, runOffMainThread(GOOGLE_PAY, out));
        String sResult = await(out.get());
        assertTrue(sResult, sResult.startsWith("paid "));
        assertTrue(sResult, sResult.contains("Visa 1111"));

        // The payment sheet comes back cancelled
        ScriptableObject.deleteProperty((ScriptableObject) out.get(), "result");
        // onActivityResult is protected in Activity, so it is reached by reflection.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        onActivityResult.invoke(activity, 12002, Activity.RESULT_CANCELED, null);
        // Cancelling the sheet reaches onError with errorCode "0" and description "cancelled".
        assertEquals("error {\"errorCode\":\"0\",\"description\":\"cancelled\"}", await(out.get()));
    }

    @Test
    public void errorPaths() throws Exception {
        // An empty merchant key
        try {
            run("paymentManager.getProvider('LorlaVan').setupProvider({appLicense: '', appEnvironment: 'test', appFuc: '999008881', appTerminal: '1', appCurrency: '978'});");
            fail();
        } catch (Exception e) {
            // Rhino wraps the Java exception, so the message is searched along the whole cause
            // chain.
            assertTrue(messages(e), messages(e).contains("Empty app license argument"));
        }

        // An unknown provider
        try {
            run("paymentManager.getProvider('PayPal');");
            fail();
        } catch (Exception e) {
            assertTrue(messages(e), messages(e).contains("Unknown provider PayPal"));
        }
    }

    private static Throwable runOffMainThread(String sScript) throws InterruptedException {
        return runOffMainThread(sScript, new AtomicReference<Object>());
    }

    /** Runs the script on a worker thread, as scripts run, while the main looper keeps turning. */
    private static Throwable runOffMainThread(final String sScript, final AtomicReference<Object> out) throws InterruptedException {
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    out.set(JsRunner.run(sScript));
                } catch (Throwable e) {
                    error.set(e);
                }
            }
        });
        thread.start();
        // Waits at most 200 × 25 ms, about 5 s. The looper is idled between joins so that
        // main-thread work the script waits on can run. After the timeout the recorded error is
        // returned even if the thread is still alive.
        for (int i = 0; i < 200 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(25);
        }
        return error.get();
    }

    /**
     * Polls for up to 200 × 25 ms, about 5 s. On a timeout it returns whatever getProperty gives
     * for the absent key, so the assert fails instead of hanging.
     */
    private static String await(Object out) throws InterruptedException {
        ScriptableObject o = (ScriptableObject) out;
        for (int i = 0; i < 200 && !o.has("result", o); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return String.valueOf(ScriptableObject.getProperty(o, "result"));
    }

    /**
     * Gives each throwable's toString, one per line, from the outer exception to the root cause.
     */
    private static String messages(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause())
            sb.append(t).append('\n');
        return sb.toString();
    }
}
