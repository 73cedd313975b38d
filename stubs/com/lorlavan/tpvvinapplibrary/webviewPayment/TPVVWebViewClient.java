/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * web view client of the payment page, telling the page listener when a page has loaded.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class TPVVWebViewClient extends WebViewClient {
    private final PageListener listener;

    public TPVVWebViewClient(PageListener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinished(view);
    }

    public interface PageListener {
        void handleSuccess(String url);

        void handleError(String url);

        void showResultAlert();

        void onPageFinished(WebView webView);
    }
}
