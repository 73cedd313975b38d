/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.Wallet), which is not
 * served. The client it hands out answers unpaid (see PaymentsClient).
 */
package com.google.android.gms.wallet;

import android.content.Context;

public final class Wallet {
    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    /**
     * The stand-in client answers the same in every environment, so the options keep nothing.
     */
    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            public Builder setEnvironment(int nEnvironment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
