package com.lorlavan.tpvvinapplibrary.webviewPayment;

import com.lorlavan.tpvvinapplibrary.CloseableView;

/**
 * Contract of Presenter and View of Payment MVP module.
 */
public interface PaymentContract {

    /**
     * Interface that the Presenter must implement.
     * The Presenter interacts with the Model and sends data to the View.
     */
    interface Presenter {

        /**
         * Start the payment execution.
         *
         * @param url to be loaded
         */
        void startPayment(String url);

        /**
         * Cancel the payment execution.
         */
        void cancelPayment();

    }

    /**
     * Interface that the View must implement.
     * The View only contains operations for showing data info.
     */
    interface View2 extends CloseableView {

        /**
         * Load an URL in the webView.
         *
         * @param url             of the page
         * @param listener        which will handle the URL after loading the page
         * @param encryptedParams parameters to be posted to the page
         */
        void loadPage(TPVVWebViewClient.PageListener listener, String url, byte[] encryptedParams);

        /**
         * Load an URL in the webView.
         *
         * @param urlString of the page
         */
        void loadUrl(String urlString);

        /**
         * Show an alert with the success or error result message from the transaction,
         * and a button to allow the user to return to the merchant application.
         *
         * @param TextButton text in the button that let to return to merchant app.
         * @param textAlert string that contains an information message.
         * @param color of the text
         */
        void showMessage(String TextButton, String textAlert, int color);

        /**
         * Show the webview.
         */
        void showWebView();

        /**
         * Hide a progress bar.
         */
        void hideProgress();
        /**
         * Show a progress bar.
         */
        void showProgress();
    }
}
