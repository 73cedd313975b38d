package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplUtils;

/**
 * Replica console opened from the main menu: shows the replicator's last status, the records sent
 * and received for the app named by the "appname" extra, the records waiting to be sent and the
 * log of the last cycle, with buttons to start or stop the replicator and to read them again.
 */
public class ReplicaConsoleActivity extends Activity implements View.OnClickListener {
    /**
     * Null when the intent has no "appname" extra; refresh() then reads a preferences file whose
     * name ends in "null".
     */
    private String sAppName;
    private XoneReplicaConsole replicaConsole;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replica_console);
        setTitle(R.string.labeliconreplicator);

        sAppName = getIntent().getStringExtra("appname");
        replicaConsole = new XoneReplicaConsole(xoneApp.get(), null);

        findViewById(R.id.replicaconsolestart).setOnClickListener(this);
        findViewById(R.id.replicaconsolestop).setOnClickListener(this);
        findViewById(R.id.replicaconsolerefresh).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading again on every resume shows what the replicator changed while the console was
        // hidden.
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.replicaconsolestart) {
            Utils.startReplicator(getApplicationContext(), "ReplicaConsoleActivity", null, null);
            Toast.makeText(this, R.string.startingreplicacycle, Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.replicaconsolestop) {
            Utils.stopReplicator(getApplicationContext());
        }

        // Every button ends here, so the refresh button needs no branch of its own.
        refresh();
    }

    /**
     * The status is the text the replicator keeps for its widget; the counters are kept per app.
     */
    private void refresh() {
        // Until the replicator has stored a status, the "waiting" text is shown.
        SharedPreferences spStatus = getSharedPreferences("com.pelvera.replicator.shared", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.replicaconsolestatus)).setText(spStatus.getString(RplUtils.SHARED_DATA, getString(R.string.waiting)));

        // Per-app file. Missing counters read as 0, so an app that has not replicated yet shows
        // zeros rather than failing.
        SharedPreferences spRecords = getSharedPreferences("com.pelvera.replicator.shared." + sAppName, Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.replicaconsolerecords)).setText(getString(R.string.replica_console_records,
                spRecords.getInt("txsession", 0), spRecords.getInt("tx", 0),
                spRecords.getInt("rxsession", 0), spRecords.getInt("rx", 0),
                replicaConsole.getRecordsPend()));

        ((TextView) findViewById(R.id.replicaconsolelog)).setText(replicaConsole.getLog());
    }
}
