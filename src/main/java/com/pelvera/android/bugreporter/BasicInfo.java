/*
 * Gathers the app's package metadata, installer name, watch flag, device identifiers and phone
 * count once, in the constructor, and keeps them as final fields. toString then renders those
 * snapshots, together with Build values read at call time, as a plain-text report block that opens
 * with a header line. Each package lookup returns null instead of throwing, so toString checks
 * every snapshot for null or empty and prints a fallback or skips the section. Device identifier
 * formatting is delegated to DeviceIdInfo, whose text is spliced into the middle of the report.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;

import java.util.Date;

import xone.utils.BundleUtils;

public class BasicInfo {
    @Nullable
    private final ApplicationInfo appInfo;
    @Nullable
    private final PackageInfo packageInfo;
    @Nullable
    private final String sInstallerPackageName;
    private final boolean bIsWatchDevice;
    private final DeviceIdInfo deviceIdInfo;
    private final int nPhoneCount;

    public BasicInfo(@NonNull Context context) {
        // The order of these calls does not matter: each one reads from the context on its own,
        // and none uses another field.
        appInfo = getApplicationInfo(context);
        packageInfo = getPackageInfo(context);
        sInstallerPackageName = getInstallerPackage(context);
        bIsWatchDevice = Utils.isWatchDevice(context);
        deviceIdInfo = new DeviceIdInfo(context);
        nPhoneCount = Utils.getPhoneCount(context);
    }

    @Nullable
    private ApplicationInfo getApplicationInfo(@Nullable Context context) {
        if (context == null)
            return null;

        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        if (packageManager == null)
            return null;

        try {
            return packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    private PackageInfo getPackageInfo(@Nullable Context context) {
        if (context == null)
            return null;

        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        if (packageManager == null)
            return null;

        try {
            // Flags 0 request no extra sections; versionCode, versionName and the install and
            // update times are filled in anyway.
            return packageManager.getPackageInfo(appContext.getPackageName(), 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    private String getInstallerPackage(@Nullable Context context) {
        if (context == null)
            return null;

        Context appContext = context.getApplicationContext();
        PackageManager packageManager = appContext.getPackageManager();

        if (packageManager == null)
            return null;

        try {
            // The platform throws IllegalArgumentException for an unknown package, and may also
            // return null when no installer was recorded; toString prints "None." for both.
            return packageManager.getInstallerPackageName(appContext.getPackageName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("----------- DEVICE INFO -----------");

        if (appInfo != null) {
            if (!TextUtils.isEmpty(appInfo.packageName)) {
                builder.append("\nPackage name: ");
                builder.append(appInfo.packageName);
            } else
                builder.append("\nCannot obtain package name.");

            // ApplicationInfo.minSdkVersion exists only from API 24 (N), so on older devices the
            // line is left out.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                builder.append("\nMinimum SDK version: ");
                builder.append(appInfo.minSdkVersion);
            }

            builder.append("\nTarget SDK version: ");
            builder.append(appInfo.targetSdkVersion);

            builder.append("\nContains XOneFramework: ");
            builder.append(
                    BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false));

            builder.append("\nContains XOneLive: ");
            builder.append(
                    BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneLive", false));
        } else
            builder.append("\nCannot obtain application info.");

        // Unlike appInfo, there is no fallback line here: when the package info is null, the whole
        // section is silently omitted.
        if (packageInfo != null) {
            builder.append("\nShared user id: ");

            if (!TextUtils.isEmpty(packageInfo.sharedUserId))
                builder.append(packageInfo.sharedUserId);
            else
                builder.append("None");

            builder.append("\nVersion code: ");
            builder.append(packageInfo.versionCode);

            builder.append("\nVersion name: ");
            builder.append(packageInfo.versionName);

            // firstInstallTime and lastUpdateTime appeared in API 9; a value of 0 means unset and
            // is skipped, and Date.toString formats in the device's default time zone.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
            {
                if (packageInfo.firstInstallTime > 0)
                {
                    Date d = new Date(packageInfo.firstInstallTime);

                    builder.append("\nInstallation date: ");
                    builder.append(d.toString());
                }

                if (packageInfo.lastUpdateTime > 0) {
                    Date d = new Date(packageInfo.lastUpdateTime);

                    builder.append("\nLast update date: ");
                    builder.append(d.toString());
                }
            }
        }

        builder.append("\nInstaller package name: ");

        if (!TextUtils.isEmpty(sInstallerPackageName))
            builder.append(sInstallerPackageName);
        else
            builder.append("None.");

        builder.append("\nIs watch device: ");
        builder.append(bIsWatchDevice);

        builder.append("\nAndroid version: ");
        builder.append(Build.VERSION.RELEASE);

        builder.append("\nAPI level: ");
        builder.append(Build.VERSION.SDK_INT);
        builder.append("\nCodename: ");
        builder.append(Build.VERSION.CODENAME);

        builder.append("\nIncremental: ");
        builder.append(Build.VERSION.INCREMENTAL);

        // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT exist only from API 23 (M).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                builder.append("\nBase OS: ");
                builder.append(Build.VERSION.BASE_OS);
            }

            builder.append("\nSecurity patch level: ");
            builder.append(Build.VERSION.SECURITY_PATCH);

            if (android.os.Build.VERSION.PREVIEW_SDK_INT == 0) // Production/release build
                builder.append("\nThis is a production/release Android build.");
            else { // Preview of future Android version
                builder.append("\nThis is a beta/preview Android build. Preview API level: ");
                builder.append(android.os.Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        // DeviceIdInfo starts each of its lines with "\n" and omits empty values, so its text
        // appends directly here and may add nothing at all.
        builder.append(deviceIdInfo.toString());

        // This count comes from Utils, separately from DeviceIdInfo's own count, so the report can
        // hold two "Phone count" lines.
        builder.append("\nPhone count: ");
        builder.append(nPhoneCount);

        // Only 0, 1 and 2 get a specific label; for example 3, or a negative value, falls to
        // "Unknown SIM mode".
        switch (nPhoneCount) {
            case 0:
                builder.append(" (No telephony hardware detected)");
                break;
            case 1:
                builder.append(" (Single SIM mode)");
                break;
            case 2:
                builder.append(" (Dual SIM mode)");
                break;
            default:
                builder.append(" (Unknown SIM mode)");
                break;
        }

        builder.append("\nDevice codename: ");

        if (!TextUtils.isEmpty(Build.DEVICE))
            builder.append(Build.DEVICE);
        else
            builder.append("Unknown");

        builder.append("\nManufacturer: ");

        if (!TextUtils.isEmpty(Build.MANUFACTURER))
            builder.append(Build.MANUFACTURER);
        else
            builder.append("Unknown");

        builder.append("\nModel: ");

        if (!TextUtils.isEmpty(Build.MODEL))
            builder.append(Build.MODEL);
        else
            builder.append("Unknown");

        builder.append("\nBrand: ");

        if (!TextUtils.isEmpty(Build.BRAND))
            builder.append(Build.BRAND);
        else
            builder.append("Unknown");

        // The label has no trailing space because each ABI adds its own leading space, giving for
        // example "Supported ABIs: arm64-v8a armeabi-v7a".
        builder.append("\nSupported ABIs:");

        // SUPPORTED_ABIS, listed in order of preference, exists from API 21; older releases only
        // expose CPU_ABI and CPU_ABI2.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                for (String sAbi : Build.SUPPORTED_ABIS) {
                    if (!TextUtils.isEmpty(sAbi)) {
                        builder.append(' ');
                        builder.append(sAbi);
                    }
                }
            } else
                builder.append(" Unknown");
        } else {
            // On this older path, empty CPU_ABI and CPU_ABI2 leave nothing after the colon rather
            // than " Unknown".
            if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                builder.append(' ');
                builder.append(Build.CPU_ABI);
            }

            if (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO && !TextUtils.isEmpty(Build.CPU_ABI2)) {
                builder.append(' ');
                builder.append(Build.CPU_ABI2);
            }
        }

        return builder.toString();
    }
}
