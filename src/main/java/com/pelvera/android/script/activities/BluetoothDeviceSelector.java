/*
 * Activity that scans for nearby Bluetooth devices and lists them in a RecyclerView. onCreate
 * checks location and storage permissions; when all are granted it runs doOnCreate at once,
 * otherwise it asks through a PermissionsRequestTask whose grant callback runs doOnCreate.
 * doOnCreate either starts discovery right away or enables the adapter and starts discovery from a
 * state receiver once the radio reports on, then registers BluetoothDiscovery for found and
 * finished broadcasts. That receiver is built with this activity, whose getAdapter and
 * isForceAuthentication getters are public. Both receivers are registered on the application
 * context and removed in onDestroy according to their flags.
 */
package com.pelvera.android.script.activities;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.adapters.BluetoothListViewAdapter;
import com.pelvera.android.script.receivers.BluetoothDiscovery;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the Bluetooth devices detected in the area during discovery.
 */
public class BluetoothDeviceSelector extends DeviceSelectorBaseActivity implements View.OnClickListener {

    /**
     * Request code for the permission prompt; results carrying any other code are ignored.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 1000;

    //Member fields
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Created anew on each requestNeededPermissions call and read back in
     * onRequestPermissionsResult to report the outcome.
     */
    private PermissionsRequestTask permissionsTask;
    private BluetoothListViewAdapter deviceListViewAdapter;
    /**
     * Set when bluetoothDiscovery is registered, so onDestroy only unregisters what was registered
     * and doOnCreate does not register it twice.
     */
    private boolean bIsReceiverRegistered;
    private final BluetoothDiscovery bluetoothDiscovery = new BluetoothDiscovery(this);
    private boolean bForceAuthentication;
    /**
     * Same role as bIsReceiverRegistered, for bluetoothStateReceiver.
     */
    private boolean bStateReceiverRegistered;
    /**
     * Starts discovery only when the adapter reports STATE_ON; other states are ignored, and a
     * missing state extra is read as ERROR.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Setup the window
        setContentView(R.layout.bluetooth_layout);

        try {
            //Check for valid permissions
            if (arePermissionsGrantedFullCheck(getApplicationContext(), getNeededPermissions())) {
                doOnCreate();
            } else {
                requestNeededPermissions();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE_REQUEST_PERMISSIONS) {
            return;
        }

        final ArrayList<String> aDeniedPerms = new ArrayList<>();

        // grantResults and permissions are parallel arrays, so each denied result is matched to
        // its permission name by index.
        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    aDeniedPerms.add(permissions[i]);
                }
            }
        }

        try {
            if (aDeniedPerms.size() > 0) {
                // The message shown comes from the task created in requestNeededPermissions.
                StringBuilder errorMsg = new StringBuilder(permissionsTask.getRequestMessage());

                // For a mandatory task, clicking the error dialog asks for the permissions again,
                // so the user keeps being prompted until they grant them.
                if (permissionsTask.isMandatory()) {
                    handleError(new PermissionsException(errorMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                requestNeededPermissions();
                            } catch (Exception e) {
                                handleError(e);
                            }
                        }
                    });
                }

                // The denied callback of the task built here is empty, so denial does nothing
                // beyond the dialog above.
                permissionsTask.onPermissionsDenied(aDeniedPerms);
            } else {
                // All results granted; the task's grant callback then runs doOnCreate.
                List<String> allGranted = Arrays.asList(permissions);

                permissionsTask.onPermissionsGranted(allGranted);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            //Unregister the discovery receiver
            if (bIsReceiverRegistered) {
                getApplicationContext().unregisterReceiver(bluetoothDiscovery);

                bIsReceiverRegistered = false;
            }

            if (bStateReceiverRegistered) {
                getApplicationContext().unregisterReceiver(bluetoothStateReceiver);

                bStateReceiverRegistered = false;
            }
        } catch (Exception e) {
            handleError(e);
        }

        // super.onDestroy runs after the receivers are removed.
        super.onDestroy();
    }

    @Override
    public void onClick(@NonNull View v) {
        try {
            // Clearing the adapter and notifying it empties the on-screen list; discovery itself
            // keeps running.
            if (v.getId() == R.id.delete_list_button) {
                deviceListViewAdapter.clear();
                deviceListViewAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void doOnCreate() {
        //Be certain our device supports bluetooth
        if (bluetoothAdapter == null) {
            showToast(R.string.bluetooth_not_supported);
            //Device does not support Bluetooth
            finish();

            return;
        }

        //Turn bluetooth on if it is disabled
        if (!bluetoothAdapter.isEnabled()) {
            showToast(R.string.enablingbt);
            // enable() returns before the radio is on, so discovery is started once the adapter
            // reports that it is on.
            if (!bStateReceiverRegistered) {
                getApplicationContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                bStateReceiverRegistered = true;
            }
            // The state receiver registered just above starts discovery once this takes effect.
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.startDiscovery();
        }

        showToast(R.string.scan_text);

        // Read after discovery is started or scheduled; getter callers such as the discovery receiver see false
        // until this line runs.
        bForceAuthentication = getIntent().getBooleanExtra("forceauthentication", false);

        RecyclerView lvDevices = (RecyclerView) findViewById(R.id.printer_selector_devices_list);
        lvDevices.setLayoutManager(new LinearLayoutManager(this));
        deviceListViewAdapter = new BluetoothListViewAdapter(this);
        lvDevices.setAdapter(deviceListViewAdapter);

        IntentFilter filter;

        // The flag keeps a second doOnCreate run from registering the same receiver twice.
        if (!bIsReceiverRegistered) {
            //Register the broadcast receiver
            filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            getApplicationContext().registerReceiver(bluetoothDiscovery, filter);
            bIsReceiverRegistered = true;
        }

        // Only the clear button is wired to onClick.
        Button clearButton = (Button) findViewById(R.id.delete_list_button);
        clearButton.setOnClickListener(this);
    }

    /**
     * Each call replaces permissionsTask with a new mandatory task that uses the fixed request
     * code and the localized message.
     */
    private void requestNeededPermissions() {
        String manualRequestFormat = getString(R.string.you_must_enable_permissions_to_use_this_app);
        int manualRequestCode = REQUEST_CODE_REQUEST_PERMISSIONS;

        permissionsTask = new PermissionsRequestTask(true, manualRequestCode, manualRequestFormat, getNeededPermissions()) {
            @Override
            public void onPermissionsGranted(@NonNull List<String> grantedPerms) {
                doOnCreate();
            }

            @Override
            public void onPermissionsDenied(@NonNull List<String> deniedPerms) {

            }
        };

        askPermissions(this, permissionsTask);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    private String[] getNeededPermissions() {
        // Coarse location is the permission Android requires for discovery to report nearby
        // devices; the storage permissions are requested alongside it.
        return new String[]{
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    /**
     * Null until doOnCreate has run.
     */
    public BluetoothListViewAdapter getAdapter() {
        return deviceListViewAdapter;
    }

    /**
     * False until doOnCreate reads the forceauthentication extra from the starting intent.
     */
    public boolean isForceAuthentication() {
        return bForceAuthentication;
    }
}
