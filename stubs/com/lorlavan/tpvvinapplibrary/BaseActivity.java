/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * base of its payment screens.
 */
package com.lorlavan.tpvvinapplibrary;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public void close() {
        finish();
    }

    public void onPaymentFinished() {
        close();
    }
}
