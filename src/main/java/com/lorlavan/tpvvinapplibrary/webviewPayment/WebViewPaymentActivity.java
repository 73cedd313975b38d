/*
 * Hosts the payment web view and acts as the View2 for PaymentPresenter. onCreate wires the
 * presenter to a PaymentTask built from the request encoder, picks the gateway endpoint from the
 * configured environment and starts the payment. The presenter then drives the progress bar, page
 * loading and result messages through the View2 methods. The back button is handed to the
 * presenter, which alone decides when to finish the activity.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.RequestManager;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.network.PayloadEncoder;
import com.lorlavan.tpvvinapplibrary.network.http.RequestFactory;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentMessages;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentTask;

public class WebViewPaymentActivity extends AppCompatActivity
        implements PaymentContract.View2 {
    private WebView webView;
    private ProgressBar progressBar;
    private PaymentContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_payment);
        webView = findViewById(R.id.wv_webviewPayment);
        progressBar = findViewById(R.id.pb_progressbar);

        // The encoder is built from this activity's context, and PaymentTask uses it to produce
        // the bytes later posted in loadPage.
        PayloadEncoder encoder = PayloadEncoder.encode(RequestFactory.create(this));

        presenter = new PaymentPresenter(this,
                new PaymentMessages(), new PaymentTask(encoder), RequestManager.getInstance());

        //Get URL depending on the Environment set
        String environment = TPVVConfiguration.getEnvironment();
        String url;
        // Each code from "0" to "3" selects a fixed endpoint. Any other value, including null,
        // leaves url empty, because equals is called on the literal.
        if ("3".equals(environment)) {
            url = "https://test.gateway.example:25443/sis/realizarPago";
        } else if ("2".equals(environment)) {
            url = "https://gateway.example/sis/realizarPago";
        } else if ("1".equals(environment)) {
            url = "https://integration.gateway.example:25443/sis/realizarPago";
        } else if ("0".equals(environment)) {
            url = "https://development.gateway.example:25443/sis/realizarPago";
        } else {
            url = "";
        }

        presenter.startPayment(url);

        //Set Progress bar color
        if (TPVVConfiguration.getProgressBarColor() != null) {
            // The MULTIPLY mode tints the indeterminate animation with the configured colour,
            // which must parse as a colour string.
            progressBar
                    .getIndeterminateDrawable()
                    .setColorFilter(Color.parseColor(TPVVConfiguration.getProgressBarColor()
                    ), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public final void onPaymentFinished() {
        // The presenter calls this before delivering the result callback, so the screen closes
        // first.
        finish();
    }

    @Override
    public final void loadPage(TPVVWebViewClient.PageListener listener, String url, byte[] data) {
        // JavaScript is enabled here because the presenter's onPageFinished runs
        // evaluateJavascript to scan the page. postUrl sends data as the POST body.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new TPVVWebViewClient(listener, this));
        webView.postUrl(url, data);
    }

    @Override
    public final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hideProgress() {
        // INVISIBLE hides the bar but keeps its layout space, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void showMessage(String buttonLabel, String result, int Color) {
        // The indefinite Snackbar stays until the user acts on it. Its action goes through
        // onBackPressed, so tapping it behaves like pressing back.
        Snackbar.make(findViewById(android.R.id.content), result, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color)
                .setAction(buttonLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).show();
    }

    @Override
    public final void loadUrl(String urlString) {
        webView.loadUrl(urlString);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity by itself. The activity finishes
        // only when cancelPayment finds a stored outcome.
        presenter.cancelPayment();
    }
}
