/*
 * Reads telephony and hardware identifiers once, at construction. The IMEI-style reads are gated
 * on READ_PHONE_STATE and on API level, and the empty string marks any value that is unavailable.
 * toString prints only the non-empty values, each on its own line starting with "\n", which is the
 * shape BasicInfo splices into its report.
 */
package com.pelvera.android.bugreporter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;

public class DeviceIdInfo {
    private final String sDeviceId;
    private final int nPhoneCount;
    private final String sPrimaryDeviceId;
    private final String sSecondaryDeviceId;
    private final String sWifiMac;
    private final String sAndroidId;

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public DeviceIdInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)Utils.getService(context, Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE the value stays "", and toString then drops its line.
        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE))
            sDeviceId = Utils.getDeviceId(context);
        else
            sDeviceId = "";

        // getPhoneCount exists from API 23; -1 marks "unknown" and is hidden by the count > 0
        // check in toString.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            nPhoneCount = telephonyManager.getPhoneCount();
        else
            nPhoneCount = -1;

        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE)) {
            // From API 29 the per-slot IDs are not readable by ordinary apps, so a fixed
            // explanation is stored and the report still shows why they are missing.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                sPrimaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
                sSecondaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Slot indices are 0-based: a count of 1 reads only slot 0, a count of 2 reads
                // slots 0 and 1, and a count of 0 reads neither.
                if (nPhoneCount >= 1) {
                    sPrimaryDeviceId = telephonyManager.getDeviceId(0);
                    if (nPhoneCount >= 2) {
                        sSecondaryDeviceId = telephonyManager.getDeviceId(1);
                    } else
                        sSecondaryDeviceId = "";
                } else {
                    sPrimaryDeviceId = "";
                    sSecondaryDeviceId = "";
                }
            } else {
                sPrimaryDeviceId = "";
                sSecondaryDeviceId = "";
            }
        } else {
            sPrimaryDeviceId = "";
            sSecondaryDeviceId = "";
        }

        // The MAC address and Android ID are read regardless of permission or API level.
        sWifiMac = Utils.getWifiMac(context);
        sAndroidId = Utils.getAndroidId(context);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // When every field is empty or the count is not positive, the result is the empty string.
        if (!TextUtils.isEmpty(sDeviceId)) {
            builder.append("\nDevice ID: ");
            builder.append(sDeviceId);
        }

        if (!TextUtils.isEmpty(sPrimaryDeviceId)) {
            builder.append("\nPrimary device ID: ");
            builder.append(sPrimaryDeviceId);
        }

        if (!TextUtils.isEmpty(sSecondaryDeviceId)) {
            builder.append("\nSecondary device ID: ");
            builder.append(sSecondaryDeviceId);
        }

        if (nPhoneCount > 0) {
            builder.append("\nPhone count: ");
            builder.append(nPhoneCount);
        }

        if (!TextUtils.isEmpty(sWifiMac)) {
            builder.append("\nWiFi MAC address: ");
            builder.append(sWifiMac);
        }

        if (!TextUtils.isEmpty(sAndroidId)) {
            builder.append("\nAndroid ID: ");
            builder.append(sAndroidId);
        }

        return builder.toString();
    }
}
