/*
 * Shows the Google Play services error dialog for the status code passed in the intent extra
 * "resultCode", then closes itself when the dialog's resolution activity returns. If the extra is
 * absent, it finishes at once without showing anything.
 */
package com.pelvera.replicator.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;

import xone.utils.IntentUtils;

public class PopupInstallPlayServices extends Activity {

    /**
     * Request code for the dialog's resolution activity; onActivityResult does not check it and
     * finishes on any result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 888;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        int resultCode = IntentUtils.SafeGetInteger(intent, "resultCode", -1);
        if (resultCode == -1) {
            finish();
            return;
        }
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability
                .getInstance();
        Dialog dialog = googleApiAvailability.getErrorDialog(this, resultCode,
                PLAY_SERVICES_RESOLUTION_REQUEST);
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
